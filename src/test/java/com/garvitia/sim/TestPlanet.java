/*
 * Holds one lazily generated planet and its terrain for a whole test run, so the slow simulation
 * runs only once. data() and terrain() cache their results under the class lock.
 * terrain(PlanetData) builds a fresh Terrain from any data with the same seed and settings, as the
 * game does at server start.
 */
package com.garvitia.sim;

/** One small planet, simulated once and shared by the tests of a run. */
final class TestPlanet {
    static final long SEED = 42;
    /**
     * Both generation and terrain(PlanetData) read these settings, so loaded copies build terrain
     * the same way.
     */
    static final PlanetSettings SETTINGS = new PlanetSettings(256, 6, 0.7f, 1f, 1, 1f, 50, 1f);

    private static PlanetData data;
    private static Terrain terrain;

    private TestPlanet() {}

    /**
     * synchronized so tests running at once still generate the planet only once.
     */
    static synchronized PlanetData data() {
        if (data == null) data = PlanetData.generate(SEED, SETTINGS, progress -> {});
        return data;
    }

    /** The terrain built the way the game builds it at server start. */
    static synchronized Terrain terrain() {
        if (terrain == null) terrain = terrain(data());
        return terrain;
    }

    /**
     * Not cached: each call builds a new Terrain, which suits loaded or altered copies of the
     * data.
     */
    static Terrain terrain(PlanetData d) {
        PlanetSettings s = SETTINGS;
        return new Terrain(d, SEED, s.mountainScale(), s.zoom(), s.riverWidth(), s.cliffHeight(), s.startPlace());
    }
}
