/*
 * Uses the shared test planet to check that Terrain's views of one place agree. Cell-to-block and
 * block-to-map conversions return to cell centres, column and biome lookups match, and open sea is
 * painted in its biome and rock colours. The deposit map must agree with block deposits. Further
 * checks: the poles frame the map's top and bottom, and longitude wraps once per circumference.
 */
package com.garvitia.sim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The terrain answers the same place the same way, whichever question is asked. */
class TerrainTest {
    @Test
    void answersConsistentlyForTheSamePlace() {
        Terrain t = TestPlanet.terrain();
        PlanetData d = t.data;
        int[] biomes = t.mapColors(false), geology = t.mapColors(true);
        assertEquals(d.w * d.h, biomes.length);
        int sea = 0;
        // Sampling every 37th cell keeps the test quick; at least 101 samples must still be open
        // sea.
        for (int i = 0; i < biomes.length; i += 37) {
            int g = i;
            int[] b = t.blockOf(g);
            // mapPosition takes the block from blockOf back to the centre of cell g: column g % w
            // + 0.5, row g / w + 0.5.
            double[] p = t.mapPosition(b[0], b[1]);
            assertEquals(g % d.w + 0.5, p[0], 1e-9);
            assertEquals(g / d.w + 0.5, p[1], 1e-9);
            Terrain.Column c = t.column(b[0], b[1]);
            assertEquals(c.biome(), t.biomeAt(b[0], b[1]));
            // Open sea is painted flat in its biome's colour, or its rock's on the geology map.
            boolean openSea = c.water() == 62 && c.ground() < 62 && c.ice() == Integer.MIN_VALUE
                    && c.lava() == Integer.MIN_VALUE && d.volcanoes.stream()
                    .noneMatch(v -> Math.abs((int) v.u() - g % d.w) <= 1 && Math.abs((int) v.v() - g / d.w) <= 1);
            // Open sea here is water at 62 over lower ground, with no ice or lava and no volcano
            // within one cell; only such cells must show flat colours.
            if (openSea) {
                sea++;
                assertEquals(c.biome().color, biomes[g]);
                assertEquals(c.rock().color, geology[g]);
            }
        }
        assertTrue(sea > 100, "sea cells checked: " + sea);

        // The map's ore layer and the blocks' deposits agree on the stocks, and mostly on the beds
        // (the first 24 of them: each block's deposit builds a whole tile of relaxed columns).
        byte[] cells = t.depositCells();
        int beds = 0, bedsAgree = 0;
        for (int g = 0; g < cells.length; g++) {
            // A negative entry marks a cell with no deposit.
            if (cells[g] < 0) continue;
            Deposits.Kind mapped = Deposits.Kind.values()[cells[g]];
            // Porphyry cells are always checked, iron and coal only until 24 beds are counted, and
            // every other kind is skipped.
            if (mapped != Deposits.Kind.PORPHYRY && (beds == 24 || mapped != Deposits.Kind.IRON && mapped != Deposits.Kind.COAL)) continue;
            int[] b = t.blockOf(g);
            Deposits.Kind here = t.depositAt(b[0], b[1]);
            if (mapped == Deposits.Kind.PORPHYRY) assertEquals(mapped, here);
            else {
                beds++;
                if (here == mapped) bedsAgree++;
            }
        }
        // Beds pass with at least 18 of 24 agreeing, three in four.
        assertTrue(beds == 24 && bedsAgree >= 18, bedsAgree + " of " + beds);
    }

    @Test
    void polesAndLatitudeFrameTheMap() {
        Terrain t = TestPlanet.terrain();
        // The poles are the map's top and bottom edges, half a cell beyond the outer rows' centres.
        assertEquals(0, t.mapPosition(0, t.northPoleZ())[1], 1.0 / t.blocksPerCell);
        // The tolerance is one block, measured in map cells.
        assertEquals(t.data.h, t.mapPosition(0, t.southPoleZ())[1], 1.0 / t.blocksPerCell);
        assertEquals(90, t.latitude(t.northPoleZ()), 1);
        assertEquals(-90, t.latitude(t.southPoleZ()), 1);
        // Longitude wraps once round the circumference.
        assertEquals(t.longitude(100), t.longitude(100 + t.circumference), 1e-9);
        // A quarter of the circumference west of the origin reads −90 and three quarters read +90,
        // since −270 wraps round to 90.
        assertEquals(-90, t.longitude(-0.25 * t.circumference), 1e-9);
        assertEquals(90, t.longitude(-0.75 * t.circumference), 1e-9);
    }
}
