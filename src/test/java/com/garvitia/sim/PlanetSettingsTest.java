/*
 * Checks which PlanetSettings changes call for a new simulation, how medium continents scale the
 * plate count, and which settings have a start place. sameSimulation must hold for changes that
 * only shape terrain from the same data. It must fail for plate, width, ocean, volcano, step and
 * Earth changes.
 */
package com.garvitia.sim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlanetSettingsTest {
    private static final PlanetSettings S = PlanetSettings.DEFAULT;

    @Test
    void onlyTectonicSettingsMakeAnotherSimulation() {
        // Mountain scale, zoom, river width, cliff height and start only change how terrain is
        // built from the data.
        for (PlanetSettings same : new PlanetSettings[] {S.withMountainScale(2), S.withZoom(4), S.withRiverWidth(3),
                S.withCliffHeight(40), S.withStart(3)})
            assertTrue(S.sameSimulation(same), same.toString());
        for (PlanetSettings other : new PlanetSettings[] {S.withPlates(20), S.withWidth(2048), S.withOceanFraction(0.6f),
                S.withVolcanoes(2), S.withSteps(400), S.withEarth(true), S.withWidth(4096).withMediumContinents(true)})
            assertFalse(S.sameSimulation(other), other.toString());
        // Earth planets compare their width alone.
        PlanetSettings earth = S.withEarth(true);
        // Plates, steps and medium continents are ignored for Earth, but a new width still counts.
        assertTrue(earth.sameSimulation(earth.withPlates(40).withSteps(100).withMediumContinents(true)));
        assertFalse(earth.sameSimulation(earth.withWidth(2048)));
    }

    @Test
    void mediumContinentsScaleThePlateCount() {
        // At width 4096 the default 14 plates become 224, sixteen times as many; at width 512
        // medium continents leave 14.
        assertEquals(224, S.withWidth(4096).withMediumContinents(true).plateCount());
        assertEquals(14, S.withWidth(4096).plateCount());
        assertEquals(14, S.withWidth(512).withMediumContinents(true).plateCount());
        // Scaling 60 plates would exceed the cap, so the count is held at MAX_PLATES.
        assertEquals(PlanetSettings.MAX_PLATES, S.withWidth(4096).withPlates(60).withMediumContinents(true).plateCount());
        // Earth always simulates at full width.
        assertEquals(4096, S.withWidth(4096).withMediumContinents(true).withEarth(true).scaleWidth());
    }

    @Test
    void onlyEarthHasAStartPlace() {
        // With Earth on, the default start gives 51.5 latitude and 0 longitude; start 0 gives
        // null.
        assertArrayEquals(new double[] {51.5, 0}, S.withEarth(true).startPlace());
        assertNull(S.startPlace());
        assertNull(S.withEarth(true).withStart(0).startPlace());
    }
}
