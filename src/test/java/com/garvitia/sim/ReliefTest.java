/*
 * Checks Relief.render's sky and ground colours, and Dome.lift's falloff, including its wrap
 * across the map's east–west seam.
 */
package com.garvitia.sim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ReliefTest {
    @Test
    void groundBelowTheHorizonAndSkyAbove() {
        int[] rgb = new int[16 * 8];
        Arrays.fill(rgb, 0x336699);
        int[] out = Relief.render(rgb, new float[rgb.length], 16, 8, 8, 4, 0, 0.5, 2, 10, 10);
        // 100 pixels, 10 by 10, as set by the last two arguments.
        assertEquals(100, out.length);
        assertEquals(Relief.SKY, out[0]);
        // Index 95 is row 9, column 5: the bottom row keeps the uniform ground colour.
        assertEquals(0x336699, out[95]);
    }

    @Test
    void domesLiftMostAtTheirCentreAndWrapAcrossTheSeam() {
        Dome d = new Dome(1, 50, 10, 10, 0, 500);
        assertEquals(1, d.lift(1, 50, 256), 1e-6);
        // The expected values fit (1 − (d/10)²)²: d = 5 gives 0.75² = 0.5625. x = 252 is also 5
        // cells from x = 1 across a 256-wide seam, and d = 11 gives 0.
        assertEquals(0.5625, d.lift(6, 50, 256), 1e-6);
        assertEquals(0.5625, d.lift(252, 50, 256), 1e-6);
        assertEquals(0, d.lift(1, 61, 256));
    }
}
