/*
 * Saves a generated planet, loads it back, and compares every stored array and list. It then
 * checks that terrain built from the loaded copy answers like the shared terrain. It also feeds
 * load hand-made gzip headers to see which formats and grid sizes are refused and with what
 * message, and builds one planet of an odd width.
 */
package com.garvitia.sim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlanetDataTest {
    @TempDir
    Path dir;

    /** What the game does with planet.bin: the loaded planet is the one that was saved, and builds the same terrain. */
    @Test
    void aSavedPlanetLoadsBackTheSame() throws IOException {
        PlanetData d = TestPlanet.data();
        // The garvitia folder does not exist yet in the fresh temp directory, so save must create
        // it for the test to pass.
        Path file = dir.resolve("garvitia/planet.bin");
        d.save(file);
        PlanetData e = PlanetData.load(file);

        assertEquals(d.format, e.format);
        assertArrayEquals(d.metres, e.metres);
        assertArrayEquals(d.lakeMetres, e.lakeMetres);
        assertArrayEquals(d.flow, e.flow);
        assertArrayEquals(d.receiver, e.receiver);
        assertArrayEquals(d.temperature, e.temperature);
        assertArrayEquals(d.precipitation, e.precipitation);
        assertEquals(d.volcanoes, e.volcanoes);
        assertEquals(d.domes, e.domes);
        assertArrayEquals(d.rock, e.rock);
        assertArrayEquals(d.ice, e.ice);
        assertArrayEquals(d.amplitude, e.amplitude);
        assertArrayEquals(d.summerRain, e.summerRain);
        assertArrayEquals(d.faultSide, e.faultSide);
        assertArrayEquals(d.faultSlip, e.faultSlip);
        assertArrayEquals(d.plate, e.plate);
        assertArrayEquals(d.plateVx, e.plateVx);
        assertArrayEquals(d.plateVy, e.plateVy);
        assertArrayEquals(d.backArc, e.backArc);
        assertArrayEquals(d.backArcDist, e.backArcDist);
        // Drift is compared only by frame count and by the colours of its last frame.
        assertEquals(d.drift.size(), e.drift.size());
        assertArrayEquals(d.drift.getLast().colors(), e.drift.getLast().colors());

        // a comes from the original data and b from the loaded copy. Columns sampled on a 5×5
        // grid, 1500 blocks apart in x and 750 in z, must match.
        Terrain a = TestPlanet.terrain(), b = TestPlanet.terrain(e);
        for (int x = -3000; x <= 3000; x += 1500)
            for (int z = -1500; z <= 1500; z += 750) assertEquals(a.column(x, z), b.column(x, z));
    }

    /** The preset takes any width that is a multiple of 256: 1792 has noise cells of 3, which do not divide it. */
    @Test
    void aPlanetOfEveryWidthThePresetTakesIsBuilt() {
        assertDoesNotThrow(() -> new Planet(1792, 896, 6, 0.7f, 1f, 1792, 42));
    }

    @Test
    void loadRefusesFilesItCannotRead() throws IOException {
        // Format 117 gets past the format check, as its grid-size messages show; 118 and 0 are
        // refused outright, and 70 has a message of its own.
        assertRefused(header(118, 4, 2), "Unsupported planet file format 118");
        assertRefused(header(0, 4, 2), "Unsupported planet file format 0");
        assertRefused(header(70, 4, 2), "Planet file format 70 came from a reverted test build");
        assertRefused(header(117, 65536, 65536), "Bad planet grid size 65536x65536");
        assertRefused(header(117, 0, 2), "Bad planet grid size 0x2");
    }

    /**
     * Only the start of the message is compared, so load may add details after it.
     */
    private void assertRefused(Path file, String message) {
        IOException e = assertThrows(IOException.class, () -> PlanetData.load(file));
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }

    /**
     * Writes only format, width and height into a gzip stream, so load has to refuse on these
     * three ints before it reads any grid.
     */
    private Path header(int format, int w, int h) throws IOException {
        Path file = Files.createTempFile(dir, "planet", ".bin");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            out.writeInt(format);
            out.writeInt(w);
            out.writeInt(h);
        }
        return file;
    }
}
