/*
 * Checks Survey's compass direction, its wrapping of a difference into a signed range and its
 * plate speed. It also checks that a planet whose format predates plate data gets a survey with no
 * plate or volcano lines.
 */
package com.garvitia.sim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurveyTest {
    @Test
    void directionsDistancesAndSpeeds() {
        assertEquals("E", Survey.compass(1, 0));
        // Negative y is north; (−1, −1.1) still falls in the NW sector.
        assertEquals("N", Survey.compass(0, -1));
        assertEquals("SW", Survey.compass(-1, 1));
        assertEquals("NW", Survey.compass(-1, -1.1));
        // wrap brings a value within half the period of zero: 350 of 360 becomes −10, and −350
        // becomes 10.
        assertEquals(-10, Survey.wrap(350, 360), 1e-9);
        assertEquals(10, Survey.wrap(-350, 360), 1e-9);
        // 40075 / 360 is the length of one degree of the equator in kilometres.
        assertEquals(0.28, Survey.cmPerYear(.01, 40075 / 360.), 0.005);
    }

    @Test
    void aPlanetSavedBeforePlatesGetsNoPlateDetails(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("planet.bin");
        TestPlanet.data().save(file);
        PlanetData old = PlanetData.load(file);
        // Setting format to 63 makes the loaded copy look older than plate details without writing
        // an old file.
        old.format = 63;
        List<String> lines = Survey.at(TestPlanet.terrain(old), 0, 0);
        assertTrue(lines.getLast().contains("no plate details"), lines.getLast());
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("Plate") || l.contains("volcano")), lines.toString());
    }
}
