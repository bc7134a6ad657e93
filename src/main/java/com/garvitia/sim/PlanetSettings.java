package com.garvitia.sim;

/// Everything that defines a world, as chosen at creation time.
public record PlanetSettings(int width, int plates, float oceanFraction, float mountainScale, int zoom, float volcanoes, int steps, float riverWidth, boolean earth, boolean mediumContinents, float cliffHeight, int start) {

    /// Default cliff height.
    public static final float CLIFF_HEIGHT = 24f;
    /// Where the spawn is put in real mode, indexed by {@link #start}.
    public static final String[] START_NAMES = {"Anywhere", "Europe", "North America", "South America", "Africa", "Asia", "Australia"};
    /**
     * Parallel to START_NAMES; index 0 is null, so "Anywhere" gives no start place even in real
     * mode.
     */
    static final double[][] START_PLACES = {null, {51.5, 0}, {39, -98}, {-15, -55}, {5, 20}, {35, 105}, {-30, 145}};
    /**
     * Index into START_PLACES that the shorter constructors use as the start.
     */
    static final int EUROPE = 1;
    public static final PlanetSettings DEFAULT = new PlanetSettings(1024, 14, 0.7f, 1.0f, 1, 1.0f, 300, 2.0f, false);

    /// The widest simulated grid behind medium continents in a generated world.
    static final int MEDIUM = 1024;

    /// How many plates the simulation supports.
    public static final int MAX_PLATES = 256;

    /**
     * Medium continents off, default cliff height, start at EUROPE.
     */
    public PlanetSettings(int width, int plates, float oceanFraction, float mountainScale, int zoom, float volcanoes, int steps, float riverWidth, boolean earth) {
        this(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, false, CLIFF_HEIGHT, EUROPE);
    }

    /**
     * A generated world, not a real one.
     */
    public PlanetSettings(int width, int plates, float oceanFraction, float mountainScale, int zoom, float volcanoes, int steps, float riverWidth) {
        this(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, false);
    }

    /// Medium continents in a generated world simulate on a grid no wider than {@link #MEDIUM}.
    public int scaleWidth() {
        // Real worlds always use the full width. E.g. width 4096 with medium continents simulates
        // at 1024.
        return mediumContinents && !earth ? Math.min(width, MEDIUM) : width;
    }

    /// The plate count grows with the square of how much wider the world is than its simulated scale, capped at
    /// {@link #MAX_PLATES}.
    public int plateCount() {
        // Integer division, so a zero width divides by zero. E.g. width 4096 over 1024 gives k 4,
        // so 14 plates become 224; width 512 gives k 1.
        int k = width / scaleWidth();
        return Math.min(MAX_PLATES, plates * k * k);
    }

    public int height() {
        return width / 2;
    }

    /// True when two settings produce the same tectonic simulation.
    public boolean sameSimulation(PlanetSettings other) {
        // Real worlds compare only width. Mountain scale, zoom, river width, cliff height and
        // start never count, so changing them keeps the simulation.
        return width == other.width && earth == other.earth
            && (earth || (plates == other.plates && oceanFraction == other.oceanFraction && volcanoes == other.volcanoes && steps == other.steps && scaleWidth() == other.scaleWidth()));
    }

    /**
     * Every wither passes all twelve components in order; a new component must go into each one.
     */
    public PlanetSettings withWidth(int width) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withPlates(int plates) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withOceanFraction(float oceanFraction) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withMountainScale(float mountainScale) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withZoom(int zoom) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withVolcanoes(float volcanoes) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withSteps(int steps) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withEarth(boolean earth) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withMediumContinents(boolean mediumContinents) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withCliffHeight(float cliffHeight) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    /// Where the spawn is put, in real mode; null otherwise. It is not part of {@link #sameSimulation}.
    public double[] startPlace() { return earth ? START_PLACES[start] : null; }
    /**
     * Not range-checked; in real mode startPlace() indexes START_PLACES with it.
     */
    public PlanetSettings withStart(int start) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }
    public PlanetSettings withRiverWidth(float riverWidth) { return new PlanetSettings(width, plates, oceanFraction, mountainScale, zoom, volcanoes, steps, riverWidth, earth, mediumContinents, cliffHeight, start); }

    /**
     * Each is 512 or a multiple of MEDIUM, so plateCount() divides exactly.
     */
    public static final int[] WIDTHS = {512, 1024, 2048, 4096};
    public static final int[] ZOOMS = {1, 2, 4};

}
