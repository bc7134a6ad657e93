/*
 * Builds an Earth planet 512 cells wide and probes known places by latitude and longitude: lake
 * cells carry a lakeMetres value, and height thresholds mark mountains, plateaus, desert and
 * ocean. It then places the world origin for two start regions. Each spawn must land within 10
 * degrees of its region's latitude and longitude.
 */
package com.garvitia.sim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The Earth planet, built from the Earth data that ships with the mod. */
class EarthTest {
    /**
     * Turns latitude and longitude into a row-major cell index. The column is linear in longitude
     * from −180, and the row is linear in the sine of latitude, so row 0 is the north pole and the
     * equator is row h/2. For example, lon 0 on a 512-wide grid gives column 256.
     */
    private static int cell(PlanetData d, double lat, double lon) {
        return (int) ((lon + 180) / 360 * d.w) + (int) ((1 - Math.sin(Math.toRadians(lat))) * d.h / 2) * d.w;
    }

    @Test
    void earthHasEarthsLandSeasAndLakesAndStartsInTheChosenRegion() {
        PlanetSettings europe = PlanetSettings.DEFAULT.withWidth(512).withEarth(true).withStart(1);
        PlanetData d = PlanetData.generate(1, europe, p -> {});
        assertFalse(Float.isNaN(d.lakeMetres[cell(d, 42, 50.5)]), "the Caspian is a lake");
        assertTrue(d.metres[cell(d, 28, 86.5)] > 3000, "the Himalaya are high");
        assertTrue(d.metres[cell(d, 33, 88)] > 3000, "Tibet is high");
        assertTrue(d.metres[cell(d, 0, -150)] < -3000, "the Pacific is deep");
        assertTrue(d.metres[cell(d, 23, 10)] > 0, "the Sahara is land");
        assertTrue(d.metres[cell(d, 40, -35)] < -2000, "the Atlantic is sea");
        assertTrue(Float.isNaN(d.lakeMetres[cell(d, 23, 10)]));

        for (PlanetSettings s : new PlanetSettings[] {europe, europe.withStart(6)}) {
            // Built like TestPlanet.terrain but with each settings' own start place, so the origin
            // moves with the chosen start.
            Terrain t = new Terrain(d, 1, s.mountainScale(), s.zoom(), s.riverWidth(), s.cliffHeight(), s.startPlace());
            // Where the world's origin lies on the map, as latitude and the Earth data's longitude.
            double[] spawn = t.mapPosition(0, 0), place = s.startPlace();
            // The second map coordinate is a row, turned back into latitude by Climate.latitudeAt;
            // the first is a column, turned into longitude linearly as in cell.
            assertEquals(place[0], Climate.latitudeAt(spawn[1], d.h), 10, PlanetSettings.START_NAMES[s.start()]);
            assertEquals(place[1], spawn[0] / d.w * 360 - 180, 10, PlanetSettings.START_NAMES[s.start()]);
        }
    }
}
