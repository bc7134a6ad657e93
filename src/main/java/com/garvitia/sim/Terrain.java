/*
 * Turns the coarse simulated planet grid into per-block terrain columns, with block (0, 0) at the
 * centre of a chosen spawn cell. The constructor computes per-cell fields once: block heights,
 * blurred land, lake, sediment and fold masks, river surfaces, glacier thickness, and lists of
 * cones, deltas, fans, atolls and horns filed by cell. Block queries warp x and z into cell space
 * and sample those fields bicubically. surface builds the ground shape, and column adds water,
 * lava, ice, biome and cover on top of it. relaxTile then moves material down steep slopes over
 * padded 256-block tiles assembled from cached 64-block base blocks; both caches are bounded maps
 * of futures shared between threads. Most shapers are switched on by flags that hold only when the
 * data's format number reaches a threshold.
 */
package com.garvitia.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Converts the coarse simulated planet into block terrain, with the world origin
 * placed at a chosen spawn cell. Per-cell fields are derived once here and
 * upscaled to blocks on demand.
 */
public final class Terrain {

    /** Discrete surface layer: ground top, water surface, lava surface and ice top
     *  ({@link #NO_WATER} where absent), plus the column's {@link Biome}, {@code fold},
     *  {@code volcanic} flag, exposed {@link Rock} and top-surface {@link Cover}. */
    public record Column(int ground, int water, int lava, int ice, Biome biome, int fold, boolean volcanic, Rock rock,
            Cover cover) {
        /**
         * Shared sentinel for every absent level in a Column. Water, lava and ice all use it, and
         * much of the code tests Integer.MIN_VALUE directly, so that code depends on the sentinel
         * staying equal to it.
         */
        public static final int NO_WATER = Integer.MIN_VALUE;
    }

    /** Lists of things per cell; the bit set answers empty cells without a map lookup. */
    private static final class CellMap<T> {
        private final Map<Integer, List<T>> lists = new HashMap<>();
        private final BitSet any = new BitSet();
        /**
         * A thing that spans several cells is added to each cell's list separately. The same
         * object therefore sits in many lists, and a caller sees it once for each cell it queries.
         */
        void add(int cell, T thing) {
            lists.computeIfAbsent(cell, k -> new ArrayList<>()).add(thing);
            any.set(cell);
        }
        /**
         * Cells that were never added answer List.of(), an immutable empty list. Callers can loop
         * over any cell without a null check, but they must never add to the list they get back.
         */
        List<T> get(int cell) { return any.get(cell) ? lists.get(cell) : List.of(); }
    }

    /**
     * Spring origin in real blocks, a unit downhill direction (the negated ground gradient), fan
     * length in blocks, and one ground level for each 4-block terrace band. levels is null only
     * for the shared no-site placeholder.
     */
    private record Travertine(int x, int z, float dx, float dz, float len, int[] levels) {}

    /** {@code rim} is a one-slot cache for {@link #maarRim} (NaN until computed). */
    private record Maar(double x, double z, float r, boolean lake, float[] rim) {}

    /** A horn peak, a square-based spire turned by its angle. */
    private record Horn(double x, double z, double angle, float height) { }

    public final PlanetData data;
    public final int circumference;
    /**
     * Real blocks per unzoomed block. Public block queries divide by zoom first, so most internal
     * x and z values are unzoomed positions, and the noise, cones and hashed grids all work in
     * those units.
     */
    public final int zoom;
    public final int blocksPerCell; // blocks per sim cell
    /**
     * Unzoomed blocks once around the world, at 32 per cell. wrapBlocks, the noise lattice periods
     * and the hashed feature grids all wrap with this length; circumference is the same length in
     * real blocks.
     */
    private final int span;  // blocks per wrap period
    private final int w;            // coarse sim dimensions
    private final int h;
    /** Elevation the blocks are actually built from, in block units. */
    private final float[] groundY;
    /**
     * Starts as 1 on land and 0 at sea and is blurred three times. surface uses cubic(land) minus
     * 0.5 as its signed shore value, which is zero on the coastline, positive inland and negative
     * offshore.
     */
    private final float[] land;     // coarse land mask (0..1), blurred
    /**
     * Hard lake mask blurred twice. surface and column read cubic(lakes) against thresholds such
     * as 0.02, 0.15 and 0.5 as a measure of how far into a lake a point lies.
     */
    private final float[] lakes;
    /** Lake surface per cell, {@code NaN} where there is none. */
    private final float[] lakeY;
    /**
     * Cell coordinates of the spawn cell. Block (0, 0) lies at the centre of this cell, and every
     * conversion from blocks to cells adds it back.
     */
    private final int originX;      // sim cell at world x=0,z=0
    private final int originY;
    private final long seed;
    /**
     * Land metres per block, 15 divided by the mountain scale. A scale of 1.5 gives 10 metres per
     * block, so the same mountain stands half again as tall in blocks.
     */
    private final float landMetresPerBlock; // vertical scale
    /**
     * Number of blocks just below sea level that take 20 metres each in toY before the 40-metre
     * steps begin; 0 removes that band.
     */
    private final float shallowBlocks;
    /**
     * Beach-ramp drop in blocks per unit of negative shore value in surface. 60 gives a steep
     * plunge offshore and 16 a gentle shelf.
     */
    private final float offshoreSlope;
    // Per cell: atolls near it
    private final CellMap<Atoll> atollsByCell = new CellMap<>();
    private final float iceCapBelow;
    private final boolean lowlandRivers;
    private final float riverWidth;  // user multiplier on river width
    private final float tableStep;
    private final boolean organic;
    /** Whether the landform shapers (waterfalls, springs, banks, dunes, fans, karst) apply. */
    private final boolean landforms;
    private final boolean richBiomes;
    private final boolean forestVariety;
    private final boolean gullies;
    private final boolean massifs;
    private final boolean wildRivers;
    private final boolean folds;
    public final boolean snowLine;
    private final boolean talus;
    private final boolean perchedBanks;
    private final boolean calderas;
    private final boolean simCalderas;
    private final boolean glacierFlow;
    private final boolean seasons;
    public final boolean gentleShores;
    private final boolean ownCraters;
    private final boolean iceSheets;
    private final boolean allTroughs;
    private final boolean nearestLakes;
    public final boolean rockfall;
    private final boolean solidShores; // slows slope relaxation
    private final boolean rampShores;
    private final boolean faults;
    private final boolean simGullies;  // runs the gully pass on relaxed tiles
    public final boolean foldedStrata;
    private final boolean deepTrenches;
    private final boolean variedVolcanoes;
    private final boolean variedShores;
    private final boolean wetBanks;
    private final boolean flowingIce;
    private final boolean spreadFlow;
    private final byte[] iceNear;
    /**
     * cell() wraps x with a bitmask when this is not negative. For w = 1024 the mask is 1023, and
     * x = -1 maps to 1023, the same result as floorMod.
     */
    private final int widthMask; // w - 1 for a power-of-two sim width, else -1
    private final boolean softBadlands;
    private final boolean longWinters;

    private final boolean activeSummits;
    private final boolean baseLevel;
    public final boolean noGravel;
    private final boolean openMouths;
    private final boolean noDeltas;
    private final boolean openChannels;
    private final boolean flatOxbows;
    private final boolean deepBraids;
    public final boolean plainGround;
    public final boolean stillSteps;
    private final boolean drapedIce;
    private final boolean blurredIce;  // caps ice sheets above a blurred bed
    public final boolean firn;
    private final boolean magmaVents;
    public final boolean noiseCaves;
    public final boolean undergroundBiomes;
    public final boolean openCaves;
    private final boolean lakeOutlets;
    private final boolean wetGorges;
    private final boolean faultBlocks;
    private final boolean grabens;      // allows travertine springs on fault blocks
    private final boolean tablelands;
    private final float fjordArea;
    private final boolean sunkAtolls;
    private final boolean volcanoKinds;
    private final boolean lakeRivers;
    private final boolean realCraters;
    private final boolean summitFloor;
    /**
     * Per-cell cap on how much hill relief may be added above sea level, blurred. It is null below
     * format 80, and then surface applies no cap.
     */
    private final float[] hillRoom;
    /**
     * Top of the fjord wall per cell, zero off fjords. When it is null, column shapes fjords with
     * the plain trough instead of fjordCut.
     */
    private final float[] fjordRim;
    private final float[] sediment; // blurred basin-rock mask (null without tablelands)
    /**
     * Copy of the back-arc distance field, blurred six times. faultBlock and tiltBlock read it for
     * smooth step positions and gradients; it is null without grabens.
     */
    private final float[] arcDist;
    static final int ARC_DIST_SMOOTHING = 6;
    private final boolean baseFade;
    private final boolean wrappedRims;
    private final boolean calderaWalls;
    public final boolean fastMath;
    private final boolean smoothCones;
    private final int coneStyle;
    private final boolean blownFlanks;
    private final boolean ashFall;
    private final boolean hotCraters;
    private final boolean maars;
    private final boolean raggedMaars;
    private final boolean raggedCraters;
    private final boolean calmRims;
    private final boolean mesaWoods;
    private final boolean ignimbrites;
    private final float[] tuff;
    private final boolean chimneys;     // grows chimney spires on dry land
    private final boolean travertines;  // places terraced travertine springs
    public final boolean deposits;
    public final boolean raggedMoraine;
    private final boolean tongueRivers;
    private final boolean lakeBanks;
    private final boolean flatErgs;
    private final boolean oases;
    private final boolean variedCenotes;
    private final boolean naturalCones;
    public final boolean deepCaves;
    public final boolean newBiomes;
    private final boolean valleys;
    private final boolean raggedBadlands;
    private final boolean lakeMouths;
    private final boolean riverHeads;
    private final boolean slopeCraters;
    private final boolean domes;
    private final boolean tiltBlocks;
    private final float valleyDepth;
    private final float valleyCap;
    private final Valleys valleyGrid;
    /**
     * Placer gold strength per cell, at most 0.04, laid along river paths below ore-bearing
     * volcanoes. lode and depositCells read it.
     */
    private final float[] placer;
    /**
     * Deposit kinds per cell, built lazily. It is volatile so that a thread which sees the array
     * also sees its filled contents.
     */
    private volatile byte[] depositCells;
    /**
     * One Travertine for each hashed 256-block site key, computed once by travertineSite. Sites
     * without a spring hold NO_TRAVERTINE, so they are not probed again.
     */
    private final ConcurrentHashMap<Integer,Travertine> springSites = new ConcurrentHashMap<>();
    private final List<float[]> sheets = new ArrayList<>(); // supervolcano sheets: {u, v, superBlocks, baseMetres}
    /**
     * Land mask blurred six more times. High values mark sea inside sheltered bays, and beachWidth
     * turns them into wider beaches.
     */
    private final float[] bay;
    /**
     * Blurred share of river flow entering the sea at each cell, scaled so that a flow of 1600 or
     * more reads 1 before blurring. beachWidth adds sand where it is high.
     */
    private final float[] silt;

    // Relaxed 256×256 tiles, bounded and evicted oldest first.
    private final ConcurrentHashMap<Long, CompletableFuture<Column[]>> relaxedTiles = new ConcurrentHashMap<>();
    /**
     * Insertion order of the relaxedTiles keys. cached() polls from its head to evict the oldest
     * tiles once more than 24 are held.
     */
    private final ConcurrentLinkedQueue<Long> tileOrder = new ConcurrentLinkedQueue<>();
    // Unrelaxed 64×64 blocks of columns, bounded the same way.
    private final ConcurrentHashMap<Long, CompletableFuture<Column[]>> baseBlocks = new ConcurrentHashMap<>();
    /**
     * Same bookkeeping for baseBlocks, with a limit of 192 blocks.
     */
    private final ConcurrentLinkedQueue<Long> baseOrder = new ConcurrentLinkedQueue<>();
    /**
     * Ice surface per cell in blocks. Glacier cells hold the glacier top; other cells sit 12 below
     * ground, so interpolation dips under the land away from the ice. It is null without ice
     * sheets.
     */
    private final float[] iceTop;
    /**
     * Glacier thickness per cell in blocks from glaciers(), null without glacier flow. Every
     * reader treats a cell with 1 block or less as ice-free.
     */
    private final float[] glacier;
    private final boolean[] merged;   // glacier confluence at or upstream of this cell
    /**
     * Ground height floored at sea level and blurred six times. Its contours set the fold phase in
     * foothills and strataFold, and grabens uses it as the plain floor.
     */
    private final float[] rangeY;
    private final float[] foothill;   // highest rise within 3 cells, blurred
    /**
     * Mountain-belt weight per cell: 1 on orogen rock or ground above 1500 m, cleared around
     * volcanoes, then blurred eight times.
     */
    private final float[] orogen;
    private final boolean[] glacialHead;         // first cell of a flowing glacier
    private final boolean[] glacialEnd;          // last glacier cell before open land
    private final CellMap<Horn> hornsByCell = new CellMap<>();
    /**
     * Cliff-coast weight, spread onto adjacent sea and blurred. coast and the shore biome rule
     * compare it with thresholds.
     */
    private final float[] cliffy;                // hard, hilly coast
    private final float[] barriers;              // soft, low, warm coast with barrier islands
    /**
     * Surface height of the river through each cell in blocks. It equals groundY unless canyons()
     * lowered it.
     */
    private final float[] riverLevel;            // the water surface each cell's river carries
    /**
     * Donor cell with the greatest flow for each cell, or -1 where nothing drains in. It is used
     * to find glacier heads and headwaters and as a spline control point for rivers.
     */
    private final int[] mainDonor;               // each land cell's dominant upstream neighbour
    /**
     * Strength of the strongest arid seep within one cell, from 0 to 1. pond reads it bilinearly
     * to decide where oases form.
     */
    private final float[] oasisField;
    private final boolean[] oasisNear; // an oasis within 4 cells
    // Per cell: deltas near it
    private final CellMap<Delta> deltasByCell = new CellMap<>();
    /**
     * Alluvial fans filed in a 7x7 square of cells around each fan cell. column scans only the
     * list for the cell it stands in.
     */
    private final CellMap<Fan> deltasByCellFans = new CellMap<>();
    /**
     * Index of the chosen spawn cell, u + v * w.
     */
    public final int spawnCell;

    /**
     * Apex cell in cell units, a unit vector toward the receiver, a radius in blocks already
     * scaled by zoom, and the apex height in block Y.
     */
    private record Fan(double u, double v, double dirU, double dirV, float radius, float apex) {}

    /**
     * River mouth cell in cell units, a unit vector toward the sea cell, the radius of the delta
     * front in blocks, and the channel half-width in blocks.
     */
    private record Delta(double u, double v, double dirU, double dirV, float radius, float half) {}

    /** A delta's answer at a point: whether it lies on the plain, in a channel, and how far off the front or axis. */
    private record DeltaSpot(boolean plain, boolean channel, float channelHalf, float beyondFront, float fromAxis) { }

    /** A volcanic cone, its crater and the features around it. */
    private record Cone(Volcano v, double x, double z, float radius, float craterRadius, float craterDepth,
            float height, boolean legacy, boolean caldera, float[][] cinders, boolean collapsed,
            float rim, float lobes, float baseY, float kept, float dome, float domeTop, float[] edge,
            Maar[] maars, int style) {
        /** How far the cone's body reaches: the radius for legacy cones, otherwise scaled by style and lobes. */
        double reach() {
            // Example: a cone that is neither legacy nor tuya, with radius 200 and lobes 2,
            // reaches 0.4 * 200 * 2 = 160 blocks; a tuya with the same numbers reaches 400.
            return legacy ? radius : (style == Volcano.TUYA ? 1.0 : 0.4) * radius * lobes;
        }
    }

    /**
     * Each shorter constructor supplies one default and forwards: mountain scale 1, zoom 1, river
     * width 1, the settings' cliff height, and no start position.
     */
    public Terrain(PlanetData data, long seed) { this(data, seed, 1.0f, 1); }
    public Terrain(PlanetData data, long seed, float mountainScale, int zoom) { this(data, seed, mountainScale, zoom, 1.0f); }
    public Terrain(PlanetData data, long seed, float mountainScale, int zoom, float riverWidth) { this(data, seed, mountainScale, zoom, riverWidth, PlanetSettings.CLIFF_HEIGHT); }
    public Terrain(PlanetData data, long seed, float mountainScale, int zoom, float riverWidth, float cliffHeight) { this(data, seed, mountainScale, zoom, riverWidth, cliffHeight, null); }

    /** One atoll: its centre in world X/Z blocks and its radius. */
    private record Atoll(double x, double z, float radius) {}

    public Terrain(PlanetData data, long seed, float mountainScale, int zoom, float riverWidth, float cliffHeight,
            double[] start) {
        // Construction order matters. The flags come first, then the height and mask fields, then
        // the fields derived from them, then the origin, and only after the origin the features
        // that store block positions relative to it.
        this.riverWidth = riverWidth;
        this.tableStep = cliffHeight;
        this.data = data;
        this.seed = seed;
        this.zoom = zoom;
        this.landMetresPerBlock = 15f / mountainScale;
        // From format 6 the sea floor gets a shelf: 10 blocks of 20 m each near the coast and a
        // gentler offshore ramp of 16 instead of 60.
        boolean shelves = data.format >= 6;
        this.shallowBlocks = shelves ? 10f : 0f;
        this.offshoreSlope = shelves ? 16f : 60f;
        this.lowlandRivers = data.format >= 7;
        this.organic = data.format >= 10;
        this.landforms = data.format >= 11;
        this.richBiomes = data.format >= 12;
        this.forestVariety = data.format >= 13;
        this.gullies = data.format >= 14;
        this.massifs = data.format >= 15;
        this.wildRivers = data.format >= 16;
        this.folds = data.format >= 17;
        this.talus = data.format >= 19;
        this.perchedBanks = data.format >= 20;
        this.calderas = data.format >= 21;
        this.simCalderas = data.format >= 22;
        this.glacierFlow = data.format >= 23;
        this.seasons = data.format >= 24;
        this.gentleShores = data.format >= 25;
        this.ownCraters = data.format >= 26;
        this.iceSheets = data.format >= 27;
        // One threshold sets both flags through a chained assignment.
        this.allTroughs = this.nearestLakes = data.format >= 28;
        this.rockfall = data.format >= 29;
        this.solidShores = data.format >= 30;
        this.rampShores = data.format >= 31;
        this.faults = data.format >= 32;
        this.simGullies = data.format >= 33;
        this.foldedStrata = data.format >= 34;
        this.deepTrenches = data.format >= 35;
        this.variedVolcanoes = data.format >= 36;
        this.variedShores = data.format >= 37;
        this.wetBanks = data.format >= 38;
        this.flowingIce = data.format >= 40;
        this.spreadFlow = data.format >= 41;
        this.smoothCones = data.format >= 42;
        this.fastMath = data.format >= 43;
        this.softBadlands = data.format >= 44;
        this.longWinters = data.format >= 45;
        this.activeSummits = data.format >= 45;
        this.baseLevel = data.format >= 46;
        this.noGravel = data.format >= 47;
        this.openMouths = data.format >= 48;
        this.noDeltas = data.format >= 49;
        this.openChannels = data.format >= 50;
        this.flatOxbows = data.format >= 51;
        this.deepBraids = data.format >= 52;
        this.plainGround = data.format >= 53;
        this.stillSteps = data.format >= 54;
        this.drapedIce = data.format >= 55;
        this.blurredIce = data.format >= 56;
        this.firn = data.format >= 57;
        this.magmaVents = data.format >= 58;
        this.noiseCaves = data.format >= 59;
        this.openCaves = data.format >= 72;
        this.lakeOutlets = data.format >= 73;
        this.wetGorges = data.format >= 74;
        this.faultBlocks = data.format >= 75;
        this.grabens = data.format >= 76;
        // A copy, so the smoothing below leaves data.backArcDist untouched. faultBlocks reads that
        // unsmoothed field directly, while faultBlock reads the smoothed copy.
        this.arcDist = grabens ? data.backArcDist.clone() : null;
        this.tablelands = data.format >= 77;
        this.fjordArea = data.format >= 78 ? 5f : 20f;
        this.sunkAtolls = data.format >= 79;
        this.volcanoKinds = data.format >= 81;
        this.lakeRivers = data.format >= 82;
        this.realCraters = data.format >= 83;
        this.summitFloor = data.format >= 84;
        // The loop condition carries the grabens test, so with grabens off no pass runs and the
        // null arcDist is never touched.
        for (int pass = 0; grabens && pass < ARC_DIST_SMOOTHING; pass++) {
            blur3x3(arcDist);
        }
        this.undergroundBiomes = data.format >= 60;
        this.baseFade = data.format >= 61;
        this.wrappedRims = data.format >= 62;
        this.calderaWalls = data.format >= 63;
        // x & (x - 1) is zero only for powers of two, so the mask path is taken exactly when
        // wrapping can be done with a single AND.
        this.widthMask = (data.w & data.w - 1) == 0 ? data.w - 1 : -1;
        this.blownFlanks = data.format >= 85;
        this.ashFall = data.format >= 86;
        this.hotCraters = data.format >= 87;
        this.maars = data.format >= 88;
        this.raggedMaars = data.format >= 113;
        this.raggedCraters = data.format >= 114;
        this.calmRims = data.format >= 115;
        this.mesaWoods = data.format >= 117;
        this.ignimbrites = data.format >= 89;
        this.chimneys = data.format >= 90;
        this.travertines = data.format >= 91;
        this.deposits = data.format >= 92;
        this.raggedMoraine = data.format >= 93;
        this.tongueRivers = data.format >= 93;
        this.lakeBanks = data.format >= 93;
        this.flatErgs = data.format >= 94;
        this.oases = data.format >= 95;
        this.variedCenotes = data.format >= 96;
        this.naturalCones = data.format >= 97;
        this.deepCaves = data.format >= 98;
        this.newBiomes = data.format >= 99;
        // Valleys also need a grid no wider than 1024 cells. Otherwise valleyGrid stays null and
        // surface uses the ridgeline massifs instead.
        this.valleys = data.format >= 100 && data.w <= 1024;
        this.raggedBadlands = data.format >= 101;
        this.lakeMouths = data.format >= 103;
        this.riverHeads = data.format >= 104;
        this.slopeCraters = data.format >= 105;
        this.domes = data.format >= 107;
        this.tiltBlocks = data.format >= 108 && grabens;
        this.valleyDepth = data.format >= 111 ? 1.5f : 1.0f;
        // Float.MAX_VALUE leaves the valley depth in valleyLand uncapped when the cap is off.
        this.valleyCap = data.format >= 112 ? 60f : Float.MAX_VALUE;
        // The highest enabled style wins, in the order BLOWN, SMOOTH_SCARS, VARIED, ROUND. cones()
        // replaces it for each volcano when naturalCones is on.
        this.coneStyle = blownFlanks ? Volcano.BLOWN : smoothCones ? Volcano.SMOOTH_SCARS : variedVolcanoes ? Volcano.VARIED : Volcano.ROUND;
        this.snowLine = data.format >= 18;
        this.iceCapBelow = data.format >= 8 ? Biome.ICE_CAP_BELOW : Biome.OLD_ICE_CAP_BELOW;
        this.w = data.w;
        this.h = data.h;
        // Example: w = 512 and zoom 2 give a span of 16384 unzoomed blocks, 64 real blocks per
        // cell, and a circumference of 32768 real blocks.
        this.span = w * 32;
        this.blocksPerCell = 32 * zoom;
        this.circumference = span * zoom;
        this.groundY = new float[w * h];
        this.land = new float[w * h];
        this.lakes = new float[w * h];
        this.lakeY = new float[w * h];
        // lakeY stays NaN where lakeMetres is NaN, because toY and floor both pass NaN through.
        // Every later lake test relies on that NaN.
        for (int g = 0; g < groundY.length; g++) {
            groundY[g] = toY(data.metres[g]);
            land[g] = data.metres[g] >= 0f ? 1f : 0f;
            lakes[g] = Float.isNaN(data.lakeMetres[g]) ? 0f : 1f;
            lakeY[g] = (float) Math.floor(toY(data.lakeMetres[g]));
        }
        // Talus runs before any derived field reads groundY, so hill room, fjord rims, fold fields
        // and river levels all see the relaxed heights.
        if (talus) {
            talus();
        }
        for (int pass = 0; pass < 3; pass++) {
            blur3x3(land);
        }
        // Both are null without varied shores. beachWidth returns 1 before it touches them in that
        // case.
        this.bay = variedShores ? land.clone() : null;
        this.silt = variedShores ? new float[w * h] : null;
        // silt comes from land cells draining straight into the sea
        for (int g = 0; variedShores && g < w * h; g++) {
            // Example: a land cell draining straight into the sea with flow 800 gets 0.5, one with
            // flow 3000 is capped at 1, and cells that drain to land get 0.
            silt[g] = data.metres[g] >= 0f && data.receiver[g] >= 0 && data.metres[data.receiver[g]] < 0f
                    ? Math.min(1f, data.flow[g] / 1600f) : 0f;
        }
        for (int pass = 0; variedShores && pass < 6; pass++) {
            blur3x3(bay);
            blur3x3(silt);
        }
        for (int pass = 0; pass < 2; pass++) {
            blur3x3(lakes);
        }
        // Basin-rock mask blurred three times. tableland and the badlands and mesa rules read it
        // as a sediment thickness.
        this.sediment = tablelands ? new float[w * h] : null;
        for (int g = 0; tablelands && g < w * h; g++) {
            sediment[g] = data.rock[g] == Rock.BASIN.ordinal() ? 1f : 0f;
        }
        for (int pass = 0; tablelands && pass < 3; pass++) {
            blur3x3(sediment);
        }
        // ignimbrite tuff around each supervolcano
        this.tuff = ignimbrites ? new float[w * h] : null;
        // When ignimbrites is off, the loop iterates an empty list and does nothing, so no
        // separate flag test is needed. The same idiom gates every feature loop below.
        for (Volcano v : ignimbrites ? data.volcanoes : List.<Volcano>of()) {
            if (!v.supervolcano()) {
                continue;
            }
            // Apron radius in cells: SUPER_APRON times the caldera radius in cells, which is
            // superBlocks divided by 32.
            float r = Hydrology.SUPER_APRON * v.superBlocks() / 32f;
            for (int dy = -(int) r; dy <= r; dy++) {
                for (int dx = -(int) r; dx <= r; dx++) {
                    // Rows off the north or south edge are skipped rather than clamped, while x
                    // wraps through cell(). The row test uses the fractional centre, while the
                    // index truncates it.
                    if (Math.hypot(dx, dy) < r && v.v() + dy >= 0f && v.v() + dy < h) {
                        tuff[cell((int) v.u() + dx, (int) v.v() + dy)] = 1f;
                    }
                }
            }
        }
        for (int pass = 0; ignimbrites && pass < 2; pass++) {
            blur3x3(tuff);
        }
        // sheet base level: mean ground height in the ring between 1 and 1.8 radii
        for (Volcano v : chimneys ? data.volcanoes : List.<Volcano>of()) {
            if (!v.supervolcano()) {
                continue;
            }
            // Caldera radius in cells. The ring covers 1 to SUPER_APRON radii and skips off-map
            // rows; when no cell qualifies, the volcano's own base metres is used as the mean.
            float r = v.superBlocks() / 32f;
            float sum = 0f;
            int k = 0;
            for (int dy = -(int) (Hydrology.SUPER_APRON * r); dy <= Hydrology.SUPER_APRON * r; dy++) {
                for (int dx = -(int) (Hydrology.SUPER_APRON * r); dx <= Hydrology.SUPER_APRON * r; dx++) {
                    double e = Math.hypot(dx, dy) / r;
                    if (!(e < 1.0) && !(e >= Hydrology.SUPER_APRON) && !(v.v() + dy < 0f) && !(v.v() + dy >= h)) {
                        sum += data.metres[cell((int) v.u() + dx, (int) v.v() + dy)];
                        k++;
                    }
                }
            }
            // Each sheet is stored as {u, v, radius in unzoomed blocks, base in metres};
            // plainLevel and chimney read it in that layout.
            sheets.add(new float[]{v.u(), v.v(), v.superBlocks(), k > 0 ? sum / k : v.baseMetres()});
        }
        // Example: ground 150 on craton with the lowest ground within 4 cells at 100 gives max(150
        // - 100, 0.6 * 87) = 52.2. Any rock other than craton or basin adds 767, which lifts the
        // cap well above most heights there.
        this.hillRoom = data.format >= 80 ? new float[w * h] : null;
        for (int g = 0; hillRoom != null && g < w * h; g++) {
            float low = groundY[g];
            for (int dy = -4; dy <= 4; dy++) {
                for (int dx = -4; dx <= 4; dx++) {
                    low = Math.min(low, groundY[cell(g % w + dx, g / w + dy)]);
                }
            }
            boolean calm = data.rock[g] == Rock.CRATON.ordinal() || data.rock[g] == Rock.BASIN.ordinal();
            hillRoom[g] = Math.max(groundY[g] - Math.max(63f, low), 0.6f * (groundY[g] - 63f)) + (calm ? 0 : 767);
        }
        for (int pass = 0; hillRoom != null && pass < 3; pass++) {
            blur3x3(hillRoom);
        }
        // Only fjord cells get a value: the highest ground in their 3x3 neighbourhood, capped at
        // block 143.
        this.fjordRim = data.format >= 78 ? new float[w * h] : null;
        for (int c = 0; fjordRim != null && c < w * h; c++) {
            if (data.ice[c] == Hydrology.FJORD) {
                float top = groundY[c];
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        top = Math.max(top, groundY[cell(c % w + dx, c / w + dy)]);
                    }
                }
                fjordRim[c] = Math.min(top, 143f);
            }
        }
        this.rangeY = folds ? new float[w * h] : null;
        this.foothill = folds ? new float[w * h] : null;
        this.orogen = folds ? new float[w * h] : null;
        for (int g = 0; folds && g < w * h; g++) {
            // rangeY is floored at sea level before blurring so the sea does not drag range
            // contours down. foothill is the rise from this cell to the highest ground within 3
            // cells.
            rangeY[g] = Math.max(groundY[g], 63f);
            orogen[g] = data.rock[g] != Rock.OROGEN.ordinal() && !(data.metres[g] > 1500f) ? 0f : 1f;
            float top = groundY[g];
            for (int dy = -3; dy <= 3; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    top = Math.max(top, groundY[cell(g % w + dx, g / w + dy)]);
                }
            }
            foothill[g] = top - groundY[g];
        }
        for (int pass = 0; folds && pass < 6; pass++) {
            blur3x3(rangeY);
        }
        for (int pass = 0; folds && pass < 2; pass++) {
            blur3x3(foothill);
        }
        // no folds under volcanoes
        for (Volcano v : folds ? data.volcanoes : List.<Volcano>of()) {
            // Square radius in cells around each volcano, one more than its block radius covers.
            // orogen is cleared there before blurring, so folds fade out toward cones instead of
            // stopping sharply.
            int r = (int) Math.ceil(v.radiusBlocks() / 32f) + 1;
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    orogen[cell(Math.round(v.u()) + dx, Math.round(v.v()) + dy)] = 0f;
                }
            }
        }
        for (int pass = 0; folds && pass < 8; pass++) {
            blur3x3(orogen);
        }
        // Only a strictly greater flow replaces the current donor, so when flows tie the lowest
        // cell index wins.
        this.mainDonor = new int[w * h];
        Arrays.fill(mainDonor, -1);
        for (int c = 0; c < w * h; c++) {
            int r = data.receiver[c];
            if (r >= 0 && (mainDonor[r] < 0 || data.flow[c] > data.flow[mainDonor[r]])) {
                mainDonor[r] = c;
            }
        }
        // The origin is fixed here. glacialForms, cones and the atoll loop store block positions
        // relative to it, so they must run after this line.
        this.spawnCell = spawnCell(start);
        this.originX = spawnCell % w;
        this.originY = spawnCell / w;
        // A copy of groundY that canyons() lowers. Without landforms it stays equal to the ground.
        this.riverLevel = groundY.clone();
        if (landforms) {
            canyons();
        }
        this.cliffy = new float[w * h];
        this.barriers = new float[w * h];
        if (landforms) {
            coastTypes();
        }
        this.glacialHead = new boolean[w * h];
        this.glacialEnd = new boolean[w * h];
        if (landforms) {
            glacialForms();
        }
        // strongest ice class of any glacier-carrying channel within 3 cells
        this.iceNear = new byte[w * h];
        // A cell counts as a glacier channel when it drains somewhere, lies on land, has an ice
        // class, and carries more flow than the glacier threshold; for fjords the threshold is the
        // smaller of fjordArea and that value. Its class is stamped into a 7x7 square, skipping
        // off-map rows.
        for (int c = 0; c < w * h; c++) {
            if (data.receiver[c] >= 0 && !(data.metres[c] < 0f) && data.ice[c] != 0
                    && !(data.flow[c] <= (data.ice[c] == Hydrology.FJORD ? Math.min(fjordArea, Hydrology.GLACIER_AREA) : Hydrology.GLACIER_AREA))) {
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        int y = c / w + dy;
                        if (y >= 0 && y < h) {
                            int k = cell(c % w + dx, y);
                            iceNear[k] = (byte) Math.max(iceNear[k], data.ice[c]);
                        }
                    }
                }
            }
        }
        // flowingIce and iceSheets both have higher thresholds than glacierFlow, so glacier is
        // non-null wherever the merge pass and iceTop below read it.
        this.glacier = glacierFlow ? glaciers() : null;
        this.merged = flowingIce ? new boolean[w * h] : null;
        if (flowingIce) {
            // donors counts, for each receiver, the glacier cells (over 1 block thick) that feed
            // it from another glacier cell. Two or more donors make a confluence.
            int[] donors = new int[w * h];
            Integer[] high = new Integer[w * h];
            for (int g = 0; g < w * h; g++) {
                high[g] = g;
                int r = data.receiver[g];
                if (glacier[g] > 1f && r >= 0 && glacier[r] > 1f) {
                    donors[r]++;
                }
            }
            // highest first, so confluences pass downstream
            Arrays.sort(high, (a, b) -> Float.compare(data.metres[b], data.metres[a]));
            // When each receiver lies lower than its donor, a flag set on a cell reaches its
            // receiver before that receiver is visited, so the flag runs to the glacier's end.
            // Example: two tributaries at 2000 m and 1900 m meet at an 1800 m cell, which is
            // marked and then marks its 1700 m receiver.
            for (int g : high) {
                merged[g] |= donors[g] >= 2;
                int r = data.receiver[g];
                if (merged[g] && r >= 0 && glacier[r] > 1f) {
                    merged[r] = true;
                }
            }
        }
        // Example: ground 120 under 30 blocks of ice gives 150, unless a lake level below that
        // caps it. Cells off the glacier sit 12 blocks below ground.
        this.iceTop = iceSheets ? new float[w * h] : null;
        for (int g = 0; iceSheets && g < w * h; g++) {
            iceTop[g] = glacier[g] > 1f
                    ? Math.min(groundY[g] + glacier[g], Float.isNaN(lakeY[g]) ? Float.MAX_VALUE : lakeY[g])
                    : groundY[g] - 12f;
        }
        // smooth the ice surface over neighbouring glacier cells
        for (int pass = 0; flowingIce && iceSheets && pass < 3; pass++) {
            // Each pass writes into a copy, so every cell averages the previous pass's values. n
            // is at least 1 because the cell itself is a glacier cell.
            float[] next = iceTop.clone();
            for (int g = 0; g < w * h; g++) {
                if (!(glacier[g] <= 1f)) {
                    float sum = 0f;
                    float n = 0f;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int c = cell(g % w + dx, g / w + dy);
                            if (glacier[c] > 1f) {
                                sum += iceTop[c];
                                n += 1f;
                            }
                        }
                    }
                    next[g] = Math.min(sum / n, Float.isNaN(lakeY[g]) ? Float.MAX_VALUE : lakeY[g]);
                }
            }
            System.arraycopy(next, 0, iceTop, 0, next.length);
        }
        cones();
        // placer deposits fade along 24 cells downstream of ore-bearing volcanoes
        this.placer = deposits ? new float[w * h] : null;
        // The walk goes at most 24 steps down the receiver chain and stops at a cell with no
        // receiver. The k-th cell gets 0.04 * (1 - k/24), so the 12th gets 0.02, and max keeps the
        // strongest of overlapping trails.
        for (Volcano v : deposits ? data.volcanoes : List.<Volcano>of()) {
            if (!v.gone() && (porphyry(v) || veins(v))) {
                int g = cell(Math.round(v.u()), Math.round(v.v()));
                for (int k = 0; k < 24 && g >= 0; k++, g = data.receiver[g]) {
                    placer[g] = Math.max(placer[g], 0.04f * (1f - k / 24f));
                }
            }
        }
        // atolls on low tropical hotspot volcanoes
        for (Volcano v : landforms ? data.volcanoes : List.<Volcano>of()) {
            float summit = v.surfaceMetres(0.0);
            // An atoll needs a hotspot volcano that is still present, a summit between -2500 and
            // 100 m, a latitude within 35 degrees and, with sunkAtolls, ground at its cell no
            // higher than 100 m.
            if (v.hotspot() && !v.gone() && !(summit > 100f) && !(summit < -2500f)
                    && !(Math.abs(Climate.latitude((int) v.v(), h)) > 35.0)
                    && (!sunkAtolls || !(data.metres[cell(Math.round(v.u()), Math.round(v.v()))] > 100f))) {
                Atoll a = new Atoll(wrapBlocks((v.u() - originX) * 32f), (v.v() - originY) * 32f,
                        0.4f * v.radiusBlocks());
                // The filing radius in cells leaves room for the noisy ring, its reef band and the
                // 12-block outer slope. Example: radius 100 gives ceil(147 / 32) + 1 = 6 cells
                // each way.
                int reach = (int) Math.ceil((a.radius * 1.3 + 5.0 + 12.0) / 32.0) + 1;
                int cu = Math.round(v.u());
                int cv = Math.round(v.v());
                for (int dy = -reach; dy <= reach; dy++) {
                    for (int dx = -reach; dx <= reach; dx++) {
                        atollsByCell.add(cell(cu + dx, cv + dy), a);
                    }
                }
            }
        }
        // alluvial fans where a steep dry channel meets flatter land
        for (int c = 0; landforms && c < w * h; c++) {
            int r = data.receiver[c];
            int up = mainDonor[c];
            // A fan forms below a channel with flow of at least 50, no ice, no more than 700 rain,
            // a land receiver, a main donor at least 6 blocks higher, and a receiver no more than
            // 4 blocks lower: a steep reach feeding flatter ground.
            if (r >= 0 && up >= 0 && !(data.flow[c] < 50f) && data.ice[c] == 0 && !(data.precipitation[c] > 700f)
                    && !(data.metres[r] < 0f) && !(groundY[up] - groundY[c] < 6f)
                    && !(groundY[c] - groundY[r] > 4f)) {
                // wrap gives the shortest x step across the seam, so a fan on the last column
                // points correctly at a receiver in column 0.
                double du = wrap(r % w - c % w);
                double dv = r / w - c / w;
                double len = hyp(du, dv);
                Fan fan = new Fan(c % w, c / w, du / len, dv / len, 90f * zoom, groundY[c] + 2f);
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        deltasByCellFans.add(cell(c % w + dx, c / w + dy), fan);
                    }
                }
            }
        }
        this.oasisField = oases ? new float[w * h] : null;
        this.oasisNear = oases ? new boolean[w * h] : null;
        if (oases) {
            // seeps: small warm dry-land streams in arid cells
            float[] seep = new float[w * h];
            for (int c = 0; c < w * h; c++) {
                if (!(data.metres[c] < 0f) && data.ice[c] == 0 && Float.isNaN(data.lakeMetres[c])
                        && !(data.flow[c] >= 200f) && !(data.temperature[c] < 5f)) {
                    // Example: rain 175 and flow 6 give smoothstep(0.75) * smoothstep(2) = 0.84 *
                    // 1 = 0.84. Rain of 250 or more, or flow of 2 or less, gives 0.
                    seep[c] = smoothstep((250f - data.precipitation[c]) / 100f)
                            * smoothstep(data.flow[c] / 2f - 1f);
                }
            }
            // Each cell takes the strongest seep in its 3x3 neighbourhood. Then every cell within
            // 4 of a nonzero field is flagged, so column tries ponds near oases even in dry
            // climates.
            for (int c = 0; c < w * h; c++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        oasisField[c] = Math.max(oasisField[c], seep[cell(c % w + dx, c / w + dy)]);
                    }
                }
            }
            for (int c = 0; c < w * h; c++) {
                for (int dy = -4; oasisField[c] > 0f && dy <= 4; dy++) {
                    for (int dx = -4; dx <= 4; dx++) {
                        oasisNear[cell(c % w + dx, c / w + dy)] = true;
                    }
                }
            }
        }
        // deltas where large rivers enter shallow sea
        for (int c = 0; lowlandRivers && !noDeltas && c < w * h; c++) {
            int r = data.receiver[c];
            // A delta needs a land cell draining into sea no deeper than 150 m, flow above 500, no
            // fjord ice, and no lake.
            if (r >= 0 && !(data.metres[c] < 0f) && !(data.metres[r] >= 0f) && !(data.metres[r] < -150f)
                    && !(data.flow[c] <= 500f) && data.ice[c] != Hydrology.FJORD && Float.isNaN(data.lakeMetres[c])) {
                double du = wrap(r % w - c % w);
                double dv = r / w - c / w;
                double len = hyp(du, dv);
                // Example: flow 2500 gives a radius of min(224, 64 + 100) = 164 blocks times zoom,
                // a half-width of 2 + 6 = 8 blocks times riverWidth, and a filing reach of
                // ceil(164 / 32) + 2 = 8 cells.
                float radius = Math.min(224f, 64f + 2f * (float) Math.sqrt(data.flow[c])) * zoom;
                Delta delta = new Delta(c % w, c / w, du / len, dv / len, radius,
                        riverWidth * Math.min(40f, 2f + 0.12f * (float) Math.sqrt(data.flow[c])));
                int reach = (int) Math.ceil(radius / blocksPerCell) + 2;
                for (int dy = -reach; dy <= reach; dy++) {
                    for (int dx = -reach; dx <= reach; dx++) {
                        deltasByCell.add(cell(c % w + dx, c / w + dy), delta);
                    }
                }
            }
        }
        // valleyLand supplies the samples, and the predicate marks cells with more than 20 blocks
        // of both hill room and height above sea level. hillRoom always exists here because its
        // threshold is lower than the valleys threshold.
        this.valleyGrid = valleys
                ? new Valleys(this::valleyLand, w, h, 32, originX, originY, 4, zoom,
                c -> Math.min(hillRoom[c], groundY[c] - 63f) > 20f) : null;
    }

    // Half-angle of a delta's fan on either side of its axis.
    static final double DELTA_SPREAD = Math.toRadians(55);

    private final CellMap<Cone> conesByCell = new CellMap<>(); // cells the cone touches

    /**
     * Per-build memo for surfaceAt. values holds surface, smooth, shore and rough for each block,
     * known marks the filled slots, and owner stops a different Terrain from reading it.
     */
    private record SurfaceGrid(Terrain owner, int x0, int z0, int size, float[] values, boolean[] known) {}

    // Per-thread surface grid around the block being built.
    private static final ThreadLocal<SurfaceGrid> SURFACES = new ThreadLocal<>();

    /** Builds a cone for every remaining volcano and files it under the cells it reaches. */
    private void cones() {
        for (Volcano v : data.volcanoes) {
            if (v.gone()) continue;
            // Legacy volcanoes are the ones that carry NaN base metres.
            boolean legacy = Float.isNaN(v.baseMetres());
            int style = naturalCones ? (v.tuya(h) ? Volcano.TUYA : Volcano.NATURAL) : coneStyle;
            // A legacy volcano has no base height; take it from the ground under it.
            Volcano placed = legacy ? v.withBase(toMetres(cubic(groundY, v.u(), v.v()))) : v;
            float radius = placed.radiusBlocks();
            float height = toY(placed.surfaceMetres(0)) - toY(placed.baseMetres());
            // Cones less than 8 blocks above their base are skipped, so nothing is filed or drawn
            // for them.
            if (height < 8) continue;
            // Centre in unzoomed blocks relative to the origin, with x wrapped to the nearest copy
            // of the world.
            double cx = wrapBlocks((v.u() - originX) * 32f);
            double cz = (v.v() - originY) * 32f;
            // Per-volcano hash key built from its position. Offsets from this key seed every
            // random choice below, so a volcano always gets the same shape.
            int key = Math.round(v.u() * 7919f) ^ Math.round(v.v() * 104729f);
            boolean collapsed = simCalderas && (v.caldera() || (volcanoKinds && v.supervolcano()));
            // Hashed calderas apply only with calderas on and simCalderas off, and only to cones
            // at least 40 blocks high that are not active. Hotspot cones use CALDERA_SHIELDS as
            // the chance while younger than CALDERA_AGE and never after; other cones have a 45%
            // chance.
            boolean caldera = !calderas ? false : simCalderas ? false
                    : height < 40 || v.active() ? false
                    : hash01(key) < (v.hotspot() ? (v.age() < Volcano.CALDERA_AGE ? Volcano.CALDERA_SHIELDS : 0f)
                    : 0.45f);
            // Example: a 300-block arc cone gets a crater of 0.06 * 300 + 5 = 23 blocks, or 48
            // blocks as a hashed caldera. Collapsed cones and tuyas get no crater.
            float craterRadius = (collapsed || style == Volcano.TUYA) ? 0
                    : caldera ? radius * 0.16f
                    : radius * (v.hotspot() ? 0.08f : 0.06f) + 5;
            // Example: a 100-block cone gets a 10-block-deep crater, or a 30-block one as a
            // caldera.
            float craterDepth = caldera ? Math.min(70f, 0.30f * height) : Math.min(25f, 0.10f * height);
            // Young volcanoes get cinder cones when calderas are on.
            boolean young = v.hotspot() ? v.age() < 60 : v.active();
            // Young volcanoes get two to five cinder cones. Each is stored as {x, z, radius 13.2
            // to 30.8, height of half the radius} and placed 0.3 to 0.8 of the cone radius from
            // its centre.
            float[][] cinders = !calderas || !young ? new float[0][] : new float[2 + (int) (hash01(key + 1) * 4)][];
            for (int i = 0; i < cinders.length; i++) {
                double a = 2 * Math.PI * hash01(key + 10 + i);
                double d = radius * (0.30 + 0.5 * hash01(key + 20 + i));
                float cr = 22 * (0.6f + 0.8f * hash01(key + 30 + i));
                cinders[i] = new float[] {(float) (cx + d * Math.cos(a)), (float) (cz + d * Math.sin(a)), cr, cr * 0.5f};
            }
            // Maars ring young volcanoes in wet places; the wettest hold lakes.
            float wet = bilinear(data.precipitation, v.u(), v.v());
            // Young volcanoes with over 400 rain get one to three maars, holding lakes where rain
            // exceeds 700. They sit evenly spaced in angle from a hashed start, about three maar
            // radii inside the cone's edge.
            Maar[] maarField = !maars || !young || !(wet > 400) ? new Maar[0]
                    : new Maar[1 + (int) (3 * hash01(key + 50))];
            for (int i = 0; i < maarField.length; i++) {
                float r = 24 * (0.7f + 0.6f * hash01(key + 60 + i));
                double a = 2 * Math.PI * (hash01(key + 70) + (i + 0.3 * hash01(key + 71 + i)) / maarField.length);
                double d = Math.max(0, radius - 3 * r) * (0.8 + 0.2 * hash01(key + 80 + i));
                // The last field is a one-slot cache that maarRim fills on first use.
                maarField[i] = new Maar(cx + d * Math.cos(a), cz + d * Math.sin(a), r, wet > 700, new float[] {Float.NaN});
            }
            // With varied volcanoes the rim is the lowest point around the crater edge.
            float rim = toY(placed.surfaceMetres(craterRadius));
            // Without varied volcanoes the rim is the single radial sample above.
            for (int i = 0; variedVolcanoes && i < 16; i++)
                rim = Math.min(rim, toY(placed.surfaceMetres(
                        craterRadius * Math.cos(i * Math.PI / 8), craterRadius * Math.sin(i * Math.PI / 8), style)));
            float baseY = toY(placed.baseMetres());
            float topY = toY(placed.surfaceMetres(0));
            float kept = (smoothCones && !legacy) // share of the cone's height the ground field already holds
                    ? Math.clamp((groundY[cell(Math.round(v.u()), Math.round(v.v()))] - baseY)
                    / Math.max(1f, topY - baseY), 0f, 1f) : 1f;
            // Example: if the ground field holds 40 blocks of an 80-block cone, kept is 0.5 and
            // the rim sits halfway between the base and its full height, matching the scaled
            // profile in coneY.
            rim = baseY + kept * (rim - baseY);
            // Lava domes in some arc craters, and in blown active ones.
            float dome = !volcanoKinds || v.hotspot() || collapsed || style == Volcano.TUYA
                    || (hash01(key + 40) >= 0.4f && (!blownFlanks || !v.blown() || !v.active()))
                    ? 0
                    : craterRadius * 0.5f * (0.8f + 0.4f * hash01(key + 41));
            // domeTop lands between 0.2 crater depths below the rim and 0.4 above it. edge is the
            // craterRim cache slot and stays NaN until it is first computed.
            Cone cone = new Cone(placed, cx, cz, radius, craterRadius, craterDepth, height, legacy, caldera,
                    cinders, collapsed, softCeiling(rim), (naturalCones ? Volcano.NATURAL_LOBE_MAX : variedVolcanoes ? Volcano.LOBE_MAX : 1f),
                    baseY, kept, dome, softCeiling(rim) - craterDepth * (1 - (0.8f + 0.6f * hash01(key + 42))), new float[] {Float.NaN}, maarField, style);
            // With landforms the filing covers radius times lobes. Example: radius 200 with lobes
            // 1 files the cone under ceil(200 / 32) + 1 = 8 cells each way.
            int reach = (int) Math.ceil((landforms ? cone.radius * cone.lobes : cone.reach()) / 32.0) + 1;
            int cu = Math.round(v.u()), cv = Math.round(v.v());
            for (int dy = -reach; dy <= reach; dy++)
                for (int dx = -reach; dx <= reach; dx++)
                    conesByCell.add(cell(cu + dx, cv + dy), cone);
        }
    }

    private DeltaSpot deltaAt(double x, double z, double u, double v) {
        // Among the deltas filed under the nearest cell, keeps the one whose front the point lies
        // furthest inside (the smallest beyond). Returns null where none of them covers the
        // bearing.
        DeltaSpot best = null;
        float bestBeyond = Float.MAX_VALUE;
        for (Delta d : deltasByCell.get(cell((int) Math.round(u), (int) Math.round(v)))) {
            // Offsets in blocks from the mouth, with x wrapped across the seam.
            double pu = wrapCells(u - d.u) * blocksPerCell, pv = (v - d.v) * blocksPerCell;
            double along = pu * d.dirU + pv * d.dirV;          // along the delta's axis
            double across = pu * d.dirV - pv * d.dirU;         // across it
            double r = hyp(pu, pv);
            // noise bends the bearing so the fan's edge wanders
            double wander = organic
                    ? 0.35 * (noise(x, z, 64, 14) + 0.5 * noise(x, z, 32, 20))
                    : 0.12 * noise(x, z, 64, 14);
            double angle = Math.atan2(across, along) + wander;
            // Between the spread and the extra 0.3 rad, spread exceeds 1 and front drops to 0, so
            // the point counts as beyond the front rather than on the plain.
            if (Math.abs(angle) > DELTA_SPREAD + 0.3) continue;
            float spread = (float) (Math.abs(angle) / DELTA_SPREAD);
            float ragged = organic
                    ? 0.3f * (noise(x, z, 64, 13) + 0.5f * noise(x, z, 32, 21))
                    : 0.2f * noise(x, z, 64, 13);
            // The front shrinks as sqrt(1 - spread²): at spread 0.6 it reaches 0.8 of the radius,
            // and at the edge of the spread it reaches 0.
            float front = d.radius * (1 + ragged)
                    * (float) Math.sqrt(Math.max(0, 1 - spread * spread));
            float beyond = (float) r - front;
            if (beyond >= bestBeyond) continue;
            // four distributary channels spread evenly across the fan
            double branches = 4, gap = 2 * DELTA_SPREAD * 0.8 / branches;
            double offset = angle + DELTA_SPREAD * 0.8;
            double nearest = Math.abs(offset - gap * (Math.floor(offset / gap) + 0.5));
            float half = Math.max(2f, d.half * 0.6f);
            bestBeyond = beyond;
            // nearest times r turns the angular gap into an arc length in blocks, which is
            // compared with the channel half-width.
            best = new DeltaSpot(beyond < 0 && spread <= 1, nearest * r < half,
                    half, beyond, (float) (nearest * r));
        }
        return best;
    }

    /** Signed shortest offset in cells on the wrapping cylinder. */
    private double wrapCells(double du) {
        // Example: w = 512 and du = 500 give -12, the shorter way round.
        return du - w * Math.floor(du / w + 0.5);
    }

    private List<Atoll> atollsNear(double x, double z) {
        // Adding 0.5 before flooring rounds x/32 to the nearest cell, the same rounding the
        // constructor used when filing atolls and cones.
        return atollsByCell.get(cell(
                (int) Math.floor(originX + 0.5 + x / 32), (int) Math.floor(originY + 0.5 + z / 32)));
    }

    private List<Cone> conesNear(double x, double z) {
        return conesByCell.get(cell(
                (int) Math.floor(originX + 0.5 + x / 32), (int) Math.floor(originY + 0.5 + z / 32)));
    }

    /**
     * 15 metres per block above sea level and 40 below, with no shelf or trench handling. Example:
     * -400 m is -10 blocks.
     */
    static float defaultBlocks(float metres) { return metres / (metres >= 0 ? 15f : 40f); }
    static float defaultMetres(float blocks) { return blocks * (blocks >= 0 ? 15f : 40f); }

    /** Depth of a gully cut into a cone's flank; none near maars. */
    private float coneGully(Cone c, double x, double z, double d) {
        // No gully is cut within twice a maar's radius plus 6 blocks of any nearby maar; with
        // ragged maars the radius is first scaled by 1.25.
        for (Cone o : conesNear(x, z))
            for (Maar m : o.maars)
                if (hyp(wrapBlocks(x - m.x), z - m.z) < 2 * m.r * (raggedMaars ? 1.25f : 1f) + 6) return 0f;
        double t = d / c.radius;
        // Gullies follow spokes around the cone, bent a little by noise.
        double a = Math.atan2(z - c.z, wrapBlocks(x - c.x)) + 0.25 * fine(x, z, 64, 109);
        // Noise sampled on a 48-block circle at angle a depends only on the direction, so each
        // value runs outward as a spoke. axis peaks where that noise crosses 0 and is 0 once |n|
        // reaches 0.25.
        float n = noise(48 * Math.cos(a), 48 * Math.sin(a), 8, 110);
        float axis = Math.max(0, 1 - 4 * Math.abs(n));
        float own = noise(48 * Math.cos(a), 48 * Math.sin(a), 16, 112);
        // deep grows from 0 at own = -0.5 to 1 at 0.7. It deepens a spoke and lengthens it: the
        // fade below runs from t = 0.15 to 0.45 for shallow spokes and from 0.375 to 1.125 for the
        // deepest.
        float deep = smoothstep((own + 0.5f) / 1.2f);
        // Gullies start beyond the crater and fade out down the flank, deeper spokes reaching further.
        return 6 * Math.min(1f, c.height / 100f) * deep * axis * axis
                * smoothstep((float) ((d - 2 * c.craterRadius) / (c.craterRadius + 8)))
                * (1 - smoothstep((float) (t - (0.3f + 0.45f * deep) * 0.5f)
                / (0.3f + 0.45f * deep)));
    }

    private float coneY(Cone c, double d) {
        // Radial profile only, without the kept scaling. column uses it for flanks when
        // simCalderas is off.
        return softCeiling(toY(c.v.surfaceMetres(d)));
    }

    /**
     * Example: base 70, kept 0.5 and a full profile 40 blocks above the base give 90.
     */
    private float coneY(Cone c, double x, double z) {
        // The profile above the base is scaled by the kept fraction.
        return softCeiling(c.baseY + c.kept * (toY(c.v.surfaceMetres(
                wrapBlocks(x - c.x), z - c.z, c.style)) - c.baseY));
    }

    /** Signed shortest offset along x on the wrapping cylinder. */
    private double wrapBlocks(double dx) {
        // Example: span 16384 and dx 16000 give -384, the short way across the seam. Results
        // always lie in [-span/2, span/2).
        double m = ((dx % span) + span + span / 2.0) % span;
        return m - span / 2.0;
    }

    // metres → y: land at landMetresPerBlock, sea at 20 and then 40 metres per block.
    public float toY(float metres) {
        // Example at 15 m per block: 1500 m gives 163.
        if (metres >= 0) return 63 + metres / landMetresPerBlock;
        // With deep trenches, depths beyond 3 km take 100 metres per block.
        float shallow = shallowBlocks * 20f;
        if (deepTrenches && metres < -3000)
            return 63 - shallowBlocks - (3000 - shallow) / 40f + (metres + 3000) / 100f;
        // The first shallowBlocks below sea level take 20 metres each.
        return metres > -shallow ? 63 + metres / 20f : 63 - shallowBlocks + (metres + shallow) / 40f;
    }

    /** Inverse of {@link #toY}. */
    public float toMetres(float y) {
        float b = y - 63;
        if (b >= 0) return b * landMetresPerBlock;
        // abyss is the block depth where -3000 m lands, 80 blocks with 10 shelf blocks, so this
        // branch inverts the trench branch of toY exactly.
        float abyss = shallowBlocks + (3000 - shallowBlocks * 20f) / 40f;
        if (deepTrenches && b < -abyss) return -3000 + (b + abyss) * 100f;
        return b > -shallowBlocks ? b * 20f : -shallowBlocks * 20f + (b + shallowBlocks) * 40f;
    }

    /**
     * A column after rockfall relaxation, read from its cached 256×256 tile;
     * without rockfall, the plain column.
     */
    public Column relaxedColumn(int x, int z) {
        // Coordinates are real blocks. floorDiv keeps negative coordinates in the tile to their
        // west or north, so x = -1 is tile -1 at local 255.
        if (!rockfall) return column(x, z);
        int tx = Math.floorDiv(x, 256), tz = Math.floorDiv(z, 256);
        return tile(tx, tz)[(x - tx * 256) + (z - tz * 256) * 256];
    }

    /**
     * Relaxed {@code w×h} region anchored at {@code (x0,z0)}, indexed
     * {@code x + z*w}, copied row by row from the cached tiles it overlaps.
     */
    public Column[] relaxedColumns(int x0, int z0, int w, int h) {
        // Here w and h are the requested region size, shadowing the planet-grid fields of the same
        // names.
        Column[] out = new Column[w * h];
        for (int z = 0; z < h; z++) {
            int x = 0;
            while (x < w) {
                int bx = x0 + x, bz = z0 + z;
                int tx = Math.floorDiv(bx, 256), tz = Math.floorDiv(bz, 256);
                if (!rockfall) { out[x + z * w] = column(bx, bz); x++; continue; }
                Column[] tile = tile(tx, tz);
                int lx = bx - tx * 256, lz = bz - tz * 256;
                // the rest of this row that lies inside the tile
                int run = Math.min(w - x, 256 - lx);
                // A whole run is copied from one tile in one step, so each tile is looked up once
                // for each row it covers.
                System.arraycopy(tile, lx + lz * 256, out, x + z * w, run);
                x += run;
            }
        }
        return out;
    }

    /** Relaxed tile of a 256×256 block at tile coords, bounded by {@link #tileOrder}. */
    private Column[] tile(int tx, int tz) {
        // At most 24 relaxed tiles stay cached. A missing tile is built by relaxTile on the
        // calling thread.
        return cached(relaxedTiles, tileOrder, 24, tx, tz,
                () -> relaxTile(tx * 256, tz * 256));
    }

    private Column[] baseBlock(int bx, int bz) {
        // Builds 64x64 unrelaxed columns, keeping at most 192 blocks. An 88x88 SurfaceGrid (a
        // 12-block margin) is installed for this thread during the build, so column's nearby
        // surface probes reuse earlier results.
        return cached(baseBlocks, baseOrder, 192, bx, bz, () -> {
            Column[] b = new Column[64 * 64]; int r = 12, size = 64 + 2 * r;
            SurfaceGrid previous = SURFACES.get();
            SURFACES.set(new SurfaceGrid(this, bx * 64 - r, bz * 64 - r, size,
                    new float[4 * size * size], new boolean[size * size]));
            // The previous grid is restored in finally, so a nested build on the same thread, or
            // an exception, leaves the outer grid in place.
            try {
                for (int z = 0; z < 64; z++) for (int x = 0; x < 64; x++)
                    b[x + z * 64] = column(bx * 64 + x, bz * 64 + z);
            } finally { SURFACES.set(previous); }
            return b;
        });
    }

    /**
     * Computes a value once per key and shares it through a future; past the
     * limit the oldest keys are evicted. A failed computation is dropped from the map.
     */
    private static <T> T cached(ConcurrentHashMap<Long, CompletableFuture<T>> map,
                                ConcurrentLinkedQueue<Long> order, int limit,
                                int kx, int kz, Supplier<T> compute) {
        // kx fills the high 32 bits and kz, masked so it does not sign-extend, the low 32 bits, so
        // negative coordinates give distinct keys.
        long key = (long) kx << 32 | kz & 0xffffffffL;
        CompletableFuture<T> f = map.get(key);
        if (f == null) {
            CompletableFuture<T> mine = new CompletableFuture<>();
            // Only the thread whose putIfAbsent succeeds computes the value. Threads that race it
            // get its future and block in join until it completes.
            f = map.putIfAbsent(key, mine);
            if (f == null) { f = mine;
                order.add(key);
                // Eviction polls the oldest keys first. A future already handed out still
                // completes, and its holders keep using it after it has left the map.
                while (order.size() > limit) {
                    Long o = order.poll(); if (o != null) map.remove(o);
                }
                // The computation runs on the calling thread. A RuntimeException removes the key
                // so a later call can retry, and join rethrows the failure wrapped in a
                // CompletionException.
                try { mine.complete(compute.get()); }
                catch (RuntimeException e) { map.remove(key); mine.completeExceptionally(e); }
            }
        }
        return f.join();
    }
    /** What, if anything, covers a column's surface. */
    public enum Cover {
        NONE,
        SALT,
        GRAVEL,
        SINTER,
        SPRING,
        CLIFF,
        BANK,
        SCREE,
        POND,
        BARE_ICE,
        MORAINE,
        ASH,
        IGNIMBRITE,
        CHIMNEY,
        CHIMNEY_CAP,
        TRAVERTINE,
        CENOTE
    }

    /** Runs the parallel copy of a tile's base blocks, so that it stays off the common pool. */
    private static final ForkJoinPool TILE_POOL = new ForkJoinPool();

    /** Builds one 256x256 tile of relaxed columns from a padded window of base blocks. */
    Column[] relaxTile(int x0, int z0) {
        // The padding gives slope relaxation and gully flow room beyond the 256-block tile.
        // Example: with both options on it is 60, so the window is 376 blocks square.
        int m = 24 + (simGullies ? 28 : 0) + (spreadFlow ? 8 : 0); // padding
        int n = 256 + 2 * m;
        Column[] cs = new Column[n * n];
        float[] hgt = new float[n * n];
        float[] fallen = new float[n * n];       // material received from steeper neighbours
        float[] strength = new float[n * n];

        // build the columns block by 64² block, each block generated on its own
        int bx0 = Math.floorDiv(x0 - m, 64), bz0 = Math.floorDiv(z0 - m, 64);
        // Example: x0 = 0 and m = 60 start at base block -1 and end at floorDiv(315, 64) = 4, so
        // nb = 6 base blocks per side.
        int nb = Math.floorDiv(x0 - m + n - 1, 64) - bx0 + 1;
        Runnable blocks = () -> IntStream.range(0, nb * nb).parallel().forEach(k -> {
            int bx = bx0 + k % nb, bz = bz0 + k / nb;
            Column[] b = baseBlock(bx, bz);
            // from, to and the z bounds clip each 64-block row to the part that falls inside the
            // window.
            int ox = bx * 64 - (x0 - m), oz = bz * 64 - (z0 - m);
            int from = Math.max(0, -ox), to = Math.min(64, n - ox);
            for (int z = Math.max(0, -oz); z < Math.min(64, n - oz); z++)
                System.arraycopy(b, from + z * 64, cs,
                        ox + from + (oz + z) * n, to - from);
        });
        // Submitting to TILE_POOL makes the parallel stream run on that pool's workers rather than
        // on the common pool.
        TILE_POOL.submit(blocks).join();

        for (int i = 0; i < n * n; i++) {
            hgt[i] = cs[i].ground();
            // noise-varied slope limit per site
            double ux = (x0 - m + i % n) / (double) zoom, uz = (z0 - m + i / n) / (double) zoom;
            // Each site's slope limit is scaled around 1 by two octaves of noise sampled at
            // unzoomed positions, so some slopes hold steeper than others.
            strength[i] = 1.0f + 0.45f *
                    (0.7f * fine(ux, uz, 32, 73) + 0.3f * fine(ux, uz, 8, 74));
        }
        boolean[] fixed = new boolean[n * n];
        for (int i = 0; i < n * n; i++) {
            int x = i % n, z = i / n;
            // Fixed sites are the window border, any site with water or lava in its 3x3
            // neighbourhood, and any site with ice on itself. Fixed sites never lose height and
            // never receive it.
            if (x == 0 || z == 0 || x == n - 1 || z == n - 1) fixed[i] = true;
            else for (int dz = -1; dz <= 1 && !fixed[i]; dz++)
                for (int dx = -1; dx <= 1 && !fixed[i]; dx++) {
                    Column c = cs[i + dx + dz * n];
                    fixed[i] = c.water() != Column.NO_WATER || c.lava() != Column.NO_WATER
                            || (dx == 0 && dz == 0 && c.ice() != Integer.MIN_VALUE);
                }
        }

        // Flat-index steps to the eight neighbours, orthogonal ones first; limit and the gully
        // dist array use the same order.
        int[] off = {1, -1, n, -n, n + 1, n - 1, -n + 1, -n - 1};
        if (simGullies) hgt = gullies(hgt, fixed, cs, n, off);
        float[] limit = new float[8];
        // A drop of 2 blocks per orthogonal step, or about 2.83 per diagonal step, is allowed
        // before material starts to move.
        for (int k = 0; k < 8; k++) limit[k] = 2f * (k < 4 ? 1.0f : 1.4142f);
        float[] spare = new float[n * n];
        for (int s = 0; s < 23; s++) {
            float[] next = spare;
            System.arraycopy(hgt, 0, next, 0, n * n);
            boolean moved = false;
            // The first and last rows are skipped. Border columns are fixed, so j never leaves the
            // array.
            for (int i = n + 1; i < n * n - n - 1; i++) {
                if (fixed[i]) continue;
                for (int k = 0; k < 8; k++) {
                    int j = i + off[k];
                    // Each pass reads only hgt and writes only next, so the order of sites within
                    // a pass does not matter. Each move is 20% of the excess (5% with solid
                    // shores), for at most 23 passes or until nothing moves.
                    float excess = hgt[i] - hgt[j] - limit[k] * strength[i];
                    if (excess <= 0f) continue;
                    float move = excess * (solidShores ? 0.05f : 0.2f);
                    moved = true;
                    next[i] -= move;
                    if (!fixed[j]) { next[j] += move; fallen[j] += move; }
                }
            }
            spare = hgt; hgt = next; // swap buffers
            if (!moved) break;
        }

        // blurred bed under the ice, computed once if any ice is present
        float[] bed = null;
        // Two box means of radius 8 smooth the bed, built only once the first ice column is found.
        for (int i = 0; blurredIce && bed == null && i < n * n; i++)
            if (cs[i].ice() != Integer.MIN_VALUE) {
                bed = new float[n * n];
                for (int k = 0; k < n * n; k++) bed[k] = cs[k].ground();
                bed = boxMean(boxMean(bed, n, 8), n, 8);
            }

        Column[] tile = new Column[256 * 256];
        for (int z = 0; z < 256; z++) for (int x = 0; x < 256; x++) {
            int i = (x + m) + (z + m) * n;
            Column c = cs[i];
            int ground = Math.round(hgt[i]);
            // ice is capped 12 blocks above the blurred bed
            int ice = bed == null || c.ice() == Integer.MIN_VALUE ? c.ice()
                      : Math.min(c.ice(), Math.round(bed[i] + 12f));
            // Bare ground that received more than 4 blocks of fallen material turns to scree.
            Cover cover = bare(c.cover()) && fallen[i] > 4f ? Cover.SCREE : c.cover();
            int spire = chimneys && c.water() == Column.NO_WATER
                    && c.lava() == Column.NO_WATER && c.ice() == Integer.MIN_VALUE
                    ? chimney(cs, n, x0 - m, z0 - m, x0 + x, z0 + z) : 0;
            // chimney packs the height into the upper bits and a cap flag into bit 0. Example: 13
            // adds 6 blocks and sets a cap.
            if (spire > 0) { ground += spire >> 1; cover = (spire & 1) != 0
                             ? Cover.CHIMNEY_CAP : Cover.CHIMNEY; }
            int water = c.water();
            // A travertine terrace replaces the ground and water and clears ice. It applies only
            // to columns with no water and no lava.
            int[] terrace = travertines && water == Column.NO_WATER && c.lava() == Column.NO_WATER
                    ? travertine(x0 + x, z0 + z) : null;
            if (terrace != null) {
                ground = terrace[0]; water = terrace[1];
                ice = Integer.MIN_VALUE; cover = Cover.TRAVERTINE;
            }
            // Unchanged columns reuse the cached record. Otherwise a new one is built, and ice
            // that no longer stands above the ground is dropped.
            tile[x + z * 256] = ground == c.ground() && cover == c.cover()
                    && ice == c.ice() && water == c.water() ? c
                : new Column(ground, water, c.lava(),
                    ice > ground ? ice : Integer.MIN_VALUE, c.biome(), c.fold(), c.volcanic(), c.rock(), cover);
        }
        return tile;
    }

    /** Whether a cover counts as bare ground that can turn to scree. */
    private boolean bare(Cover c) {
        // Ash and ignimbrite count as bare only when chimneys is on.
        return c == Cover.NONE || chimneys && (c == Cover.ASH || c == Cover.IGNIMBRITE);
    }

    /** Highest plain level of the sheets reaching this spot, or NaN where none does. */
    private float plainLevel(double x, double z) {
        float level = Float.NaN;
        for (float[] s : sheets) {
            // e is the distance in sheet radii. Within the apron the level is the base plus the
            // full SUPER_RIM inside e = 1, falling linearly to none at e = 1.8 (e = 1.4 gives
            // half). The result is in metres, like the stored base.
            double e = hyp(wrapBlocks(x - (s[0] - originX) * 32f),
                              z - (s[1] - originY) * 32f) / s[2];
            if (e < Hydrology.SUPER_APRON) level = Math.max(Float.isNaN(level) ? -Float.MAX_VALUE : level,
                                          s[3] + Hydrology.SUPER_RIM * (float) Math.min(1, 1 - (e - 1) / 0.8f));
        }
        return level;
    }

    /**
     * Whether an extinct volcano away from hotspots hosts a porphyry stock;
     * shared by {@link #depositCells} and {@link #lode}.
     */
    private boolean porphyry(Volcano v) {
        // The key matches the one cones() builds, offset by 90, so every caller picks the same
        // volcanoes; about 60% of eligible volcanoes qualify.
        return !v.hotspot() && !v.active() && !v.supervolcano()
            && hash01(((Math.round(v.u() * 7919f) ^ Math.round(v.v() * 104729f)) + 90)) < 0.6f;
    }

    private boolean veins(Volcano v) {
        return v.hotspot() ? v.age() < 80 : v.active();
    }

    /** The ore body at a block, or null where there is none. */
    public Deposits.Lode lode(int x, int z, Column c) {
        if (!deposits) return null;
        // sx and sz are unzoomed positions. Distances are multiplied back by zoom so the radii
        // below are in real blocks.
        double sx = x / (double) zoom, sz = z / (double) zoom;
        float stock = 1f; int stockTop = 0; boolean vein = false;
        for (Cone k : conesNear(sx, sz)) {
            double d = hyp(wrapBlocks(sx - k.x), sz - k.z) * zoom;
            int key = Math.round(k.v.u() * 7919f) ^ Math.round(k.v.v() * 104729f);
            // Stock radius is 16 to 32 real blocks. stock keeps the smallest distance-over-radius
            // below 1 among porphyry cones; a value of 1 means none was found.
            float r = 16f * (1f + hash01(key + 91));
            if (porphyry(k.v) && d < r * stock) {
                stock = (float) (d / r);
                stockTop = Math.round(k.baseY - 60f * k.kept * hash01(key + 92));
            }
            // A vein needs a young or active cone, a spot between the crater and 0.6 of the
            // radius, a thin zero band of 64-block noise, and positive 256-block noise.
            vein |= veins(k.v) && d > k.craterRadius * zoom && d < 0.6f * k.radius * zoom
                  && Math.abs(fine(sx, sz, 64, 96)) < 0.025f && fine(sx, sz, 256, 97) > 0.1f;
        }
        // Kimberlite pipes use a 1024-real-block grid. 30% of squares get one pipe at a jittered
        // position with radius 5 to 9, kept only if the cell under the pipe centre is craton.
        int gx = Math.floorDiv(x, 1024), gz = Math.floorDiv(z, 1024);
        // gx wraps by the number of grid squares around the world, so squares on both sides of the
        // seam share keys.
        int key = Math.floorMod(gx, span * zoom / 1024) * 3301 + gz * 61991 + 37;
        float pipe = Float.MAX_VALUE, pipeRadius = 5f * (1f + 0.8f * hash01(key + 3));
        if (hash01(key) < 0.3f) {
            double px = (gx + 0.1 + 0.8 * hash01(key + 1)) * 1024;
            double pz = (gz + 0.1 + 0.8 * hash01(key + 2)) * 1024;
            double d = hyp(wrapBlocks((x - px) / zoom) * zoom, z - pz);
            if (d < pipeRadius && Rock.of(data.rock[cell((int) Math.round(warpU(px / zoom, pz / zoom)),
                    (int) Math.round(warpV(px / zoom, pz / zoom)))]) == Rock.CRATON)
                pipe = (float) d;
        }
        Deposits.Ore bed = switch (c.rock()) {
            case CRATON -> fine(sx, sz, 2048, 98) > 0.4f ? Deposits.Ore.IRON : Deposits.Ore.NONE;
            case BASIN  -> fine(sx, sz, 2048, 99) > 0.35f ? Deposits.Ore.COAL : Deposits.Ore.NONE;
            case OROGEN -> fine(sx, sz, 1024, 100) > 0.45f ? Deposits.Ore.LAPIS : Deposits.Ore.NONE;
            default -> Deposits.Ore.NONE;
        };
        // the placer lies under any standing water at or above level 63
        float gold = c.water() == Column.NO_WATER || c.water() < 63 || c.water() <= c.ground() ? 0
                : placer[cell((int) Math.round(warpU(sx, sz)), (int) Math.round(warpV(sx, sz)))];
        // With no ore of any kind the result is null, which depositAt reads as no deposit.
        if (stock >= 1f && !vein && pipe == Float.MAX_VALUE && bed == Deposits.Ore.NONE && gold == 0)
            return null;
        return new Deposits.Lode(bed, stock, stockTop, pipe, pipeRadius, vein, gold);
    }

    /** The deposit kind at a block, or null. */
    public Deposits.Kind depositAt(int x, int z) {
        Deposits.Lode l = lode(x, z, relaxedColumn(x, z));
        if (l == null) return null;
        // Precedence: porphyry, then kimberlite, then veins, then placer, then bedded ore.
        if (l.stock() < 1f) return Deposits.Kind.PORPHYRY;
        if (l.pipe() < l.pipeRadius()) return Deposits.Kind.KIMBERLITE;
        if (l.vein()) return Deposits.Kind.VEINS;
        if (l.placer() > 0) return Deposits.Kind.PLACER;
        return switch (l.bed()) {
            case IRON -> Deposits.Kind.IRON;
            case COAL -> Deposits.Kind.COAL;
            case LAPIS -> Deposits.Kind.LAPIS;
            default -> null;
        };
    }

    /** Deposit kind ordinal per map cell (-1 for none), computed once and cached. */
    public byte[] depositCells() {
        byte[] k = depositCells;
        // Threads that find the array unset at the same time each build a copy. The copies are
        // equal, and the volatile write publishes a fully filled array.
        if (k == null && deposits) {
            byte[] cells = new byte[w * h];
            IntStream.range(0, h).parallel().forEach(cy -> {
                for (int cx = 0; cx < w; cx++) {
                    int g = cx + cy * w;
                    // Cell centres in unzoomed blocks, with x wrapped to the near side of the
                    // origin, so the noise matches what lode samples at the same place.
                    double sx = wrap(cx - originX) * 32.0, sz = (cy - originY) * 32.0;
                    Rock r = Rock.of(data.rock[g]);
                    // Sea cells get nothing. Placer wins where flow is at least 200, then the
                    // rock-specific ore bands apply.
                    Deposits.Kind kind =
                        data.metres[g] < 0 ? null :
                        placer[g] > 0 && data.flow[g] >= 200 ? Deposits.Kind.PLACER :
                        r == Rock.CRATON && fine(sx, sz, 2048, 98) > 0.4f ? Deposits.Kind.IRON :
                        r == Rock.BASIN  && fine(sx, sz, 2048, 99) > 0.35f ? Deposits.Kind.COAL :
                        r == Rock.OROGEN && fine(sx, sz, 1024, 100) > 0.45f ? Deposits.Kind.LAPIS : null;
                    cells[g] = (byte) (kind == null ? -1 : kind.ordinal());
                }
            });
            // Land cells that hold an ore-bearing volcano are then overwritten with porphyry or
            // veins.
            for (Volcano v : data.volcanoes) {
                if (!v.gone() && (porphyry(v) || veins(v))
                        && data.metres[cell(Math.round(v.u()), Math.round(v.v()))] >= 0)
                    cells[cell(Math.round(v.u()), Math.round(v.v()))] =
                        (byte) (porphyry(v) ? Deposits.Kind.PORPHYRY : Deposits.Kind.VEINS).ordinal();
            }
            // 1024/zoom unzoomed blocks equals lode's 1024-real-block grid. gz runs over every row
            // of the map.
            int grid = 1024 / zoom;
            for (int gz = Math.floorDiv(-originY * 32, grid);
                     gz * grid < (h - originY) * 32; gz++)
                for (int gx = 0; gx < span / grid; gx++) {
                    int key = gx * 3301 + gz * 61991 + 37;
                    if (hash01(key) >= 0.3f) continue;
                    double px = (gx + 0.1 + 0.8 * hash01(key + 1)) * grid;
                    double pz = (gz + 0.1 + 0.8 * hash01(key + 2)) * grid;
                    int g = cell((int) Math.round(warpU(px, pz)), (int) Math.round(warpV(px, pz)));
                    if (Rock.of(data.rock[g]) == Rock.CRATON)
                        cells[g] = (byte) Deposits.Kind.KIMBERLITE.ordinal();
                }
            depositCells = cells;
            return cells;
        }
        return k;
    }

    public int[] depositColors() {
        byte[] k = depositCells();
        int[] rgb = new int[w * h];
        // Cells without a deposit show a dark blue at sea and a grey on land.
        for (int g = 0; g < rgb.length; g++)
            rgb[g] = k != null && k[g] >= 0 ? Deposits.Kind.values()[k[g]].color
                : data.metres[g] < 0 ? 0x1a2a40 : 0x4a5048;
        return rgb;
    }

    private static final Travertine NO_TRAVERTINE = new Travertine(0, 0, 0f, 0f, 0f, null);

    /** Ground and pool water of a travertine terrace at a block, or null off any terrace. */
    private int[] travertine(int x, int z) {
        // Sites sit on a 256-real-block grid. The 3x3 squares around the block are tried in turn,
        // and the first site whose fan covers the block decides.
        int gx = Math.floorDiv(x, 256), gz = Math.floorDiv(z, 256);
        int cells = span * zoom / 256;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                int key = Math.floorMod(gx + dx, cells) * 5953 + (gz + dz) * 81799 + 31;
                if (hash01(key) > 1f) continue;
                int sx = (gx + dx) * 256, sz = (gz + dz) * 256;
                // Sites whose square centre is more than 224 real blocks away are skipped before
                // the costly site search.
                if (hyp(wrapBlocks((x - sx - 128) / (double) zoom) * zoom, z - sz - 128) > 224) continue;
                // computeIfAbsent runs travertineSite once per key and caches the result,
                // including the no-site placeholder.
                Travertine t = springSites.computeIfAbsent(key, site -> travertineSite(site, sx, sz));
                int k = t.levels == null ? -1 : terrace(t, x, z);
                if (k < 0) continue;
                int high = t.levels[k];
                boolean rim = false;
                // A block is a rim when any 4-neighbour lies off the fan or in a lower pool. Rims
                // stand at the highest neighbouring level, so each pool is walled.
                for (int[] o : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int n = terrace(t, x + o[0], z + o[1]);
                    rim |= n < 0 || n > k;
                    if (n >= 0) high = Math.max(high, t.levels[n]);
                }
                // rim blocks stand dry at the highest neighbouring level; inner blocks hold a pool
                return rim ? new int[] {high, Integer.MIN_VALUE} : new int[] {t.levels[k] - 1, t.levels[k]};
            }
        return null;
    }

    /** Index of the terrace pool a block falls in, or -1 outside the spring's fan. */
    private int terrace(Travertine t, int x, int z) {
        // a is the distance along the flow and c the distance across it. The fan widens by 0.35
        // per block from a 4-block start, with noise on both values.
        double ox = wrapBlocks((x - t.x) / (double) zoom) * zoom, oz = z - t.z;
        double a = ox * t.dx + oz * t.dz;            // along the flow
        double c = Math.abs(oz * t.dx - ox * t.dz);  // across it
        double sx = x / (double) zoom, sz = z / (double) zoom;
        if (a < 0 || a >= t.len || c >= 4.0 + 0.35f * a + 2f * fine(sx, sz, 16, 95)) return -1;
        // Pools are 4-block bands along the flow; a = 10 with no noise falls in pool 2. The clamp
        // keeps noise from running past the last level.
        return Math.clamp((int) Math.floor((a + 1.5 * fine(sx, sz, 8, 94)) / 4.0), 0, t.levels.length - 1);
    }

    /** Finds a spring on a stretched fault block in a 256-block cell and levels its terraces. */
    private Travertine travertineSite(int key, int cx, int cz) {
        if (!grabens) return NO_TRAVERTINE;
        // Probes an 8x8 grid with 16-block steps inside the square's middle 128 blocks, starting
        // from a hashed index so that sites differ.
        int px = 0, pz = 0, n = 8;
        int start = (int) (n * n * hash01(key + 1));
        float sx = 0f, sz = 0f, g = 0f;
        // probe an 8x8 grid from a hashed start for a steep enough spot
        for (int i = 0; i < n * n && g == 0f; i++) {
            px = cx + 64 + (start + i) % (n * n) % n * 16;
            pz = cz + 64 + (start + i) % (n * n) / n * 16;
            double x = px / (double) zoom, z = pz / (double) zoom;
            double u = warpU(x, z), v = warpV(x, z);
            float stretch = cubic(data.backArc, u, v);
            if (stretch < 0.05f) continue;
            float[] b = faultBlock(x, z, u, v, stretch);
            // A site needs back-arc stretch of at least 0.05, a fault block lifted by 8 or more, a
            // rise fraction between 0.15 and 0.85, and a slope of at least 2 blocks over 12.
            if (b[0] < 8f || b[1] < 0.15f || b[1] > 0.85f) continue;
            sx = column(px + 6, pz).ground() - column(px - 6, pz).ground();
            sz = column(px, pz + 6).ground() - column(px, pz - 6).ground();
            if (Math.hypot(sx, sz) >= 2.0) g = (float) Math.hypot(sx, sz);
        }
        if (g == 0f) return NO_TRAVERTINE;
        // Length is 33.6 to 62.4 blocks, with one level per 4-block band plus two spare.
        float len = 48f * (0.7f + 0.6f * hash01(key + 3));
        Travertine t = new Travertine(px, pz, -sx / g, -sz / g, len, new int[(int) (len / 4f) + 2]);
        int pools = t.levels.length;
        float[] sum = new float[pools];
        int[] count = new int[pools];
        List<int[]> seen = new ArrayList<>();
        // sample the fan; any water, lava, ice or volcanic ground spoils the site
        for (float a = -4f; a < len + 4f; a += 2f)
            for (float c = -4f - 0.35f * len - 5f; c <= 4f + 0.35f * len + 5f; c += 2f) {
                // Sample points lie every 2 blocks over the fan plus a margin. Any water, lava,
                // ice or volcanic ground anywhere in the fan rejects the site.
                if (Math.abs(c) > 4f + 0.35f * Math.max(a, 0f) + 5f) continue;
                int qx = Math.round(px + a * t.dx - c * t.dz);
                int qz = Math.round(pz + a * t.dz + c * t.dx);
                Column s = column(qx, qz);
                if (s.water() != Column.NO_WATER || s.lava() != Integer.MIN_VALUE
                        || s.ice() != Integer.MIN_VALUE || s.volcanic())
                    return NO_TRAVERTINE;
                int k = terrace(t, qx, qz);
                if (k >= 0) {
                    sum[k] += s.ground();
                    count[k]++;
                    seen.add(new int[] {k, s.ground()});
                }
            }
        if (count[0] == 0) return NO_TRAVERTINE;
        // each pool sits at its mean ground, never above the pool before it
        for (int k = 0; k < pools; k++) {
            // A pool with no samples copies the level before it. count[0] was checked above, so k
            // = 0 never takes that branch.
            int level = count[k] > 0 ? Math.round(sum[k] / count[k]) : t.levels[k - 1];
            t.levels[k] = k > 0 ? Math.min(level, t.levels[k - 1]) : level;
        }
        // The last pool must stand above 65, and every sample must lie within 4 blocks of its
        // pool's level, or the site is dropped.
        if (t.levels[pools - 1] <= 65) return NO_TRAVERTINE;
        for (int[] s : seen)
            if (Math.abs(s[1] - t.levels[s[0]]) > 4f) return NO_TRAVERTINE;
        return t;
    }
    /**
     * Chimney spire at a block from jittered sites on an 8-real-block grid, where 35% of squares
     * hold a site. Returns twice the height plus a cap flag, or 0. A site needs ignimbrite cover,
     * a slope of at least 0.3, room in the window for its neighbours, and a sheet level 30 to 600
     * metres above its ground.
     */
    private int chimney(Column[] cs, int n, int wx, int wz, int x, int z) {
        int gx = Math.floorDiv(x, 8), gz = Math.floorDiv(z, 8);
        int cells = span * zoom / 8;
        int best = 0;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                int key = Math.floorMod(gx + dx, cells) * 4513 + (gz + dz) * 70139 + 29;
                if (hash01(key) > 0.35f) continue;
                int px = (gx + dx) * 8 + 2 + (int) (4 * hash01(key + 1));
                int pz = (gz + dz) * 8 + 2 + (int) (4 * hash01(key + 2));
                float r = 1.3f * (1 + hash01(key + 3));
                float d = (float) Math.hypot(x - px, z - pz);
                int i = (px - wx) + (pz - wz) * n;
                if (d >= r || px - wx < 1 || pz - wz < 1 || px - wx >= n - 1 || pz - wz >= n - 1
                        || cs[i].cover() != Cover.IGNIMBRITE) continue;
                float slope = 0.5f * Math.max(Math.abs(cs[i + 1].ground() - cs[i - 1].ground()),
                        Math.abs(cs[i + n].ground() - cs[i - n].ground()));
                float below = plainLevel(px / (double) zoom, pz / (double) zoom) - toMetres(cs[i].ground());
                if (slope < 0.3f || below <= 30 || below >= 600) continue;
                float q = d / r;
                // Height is 6 to 12 blocks at the centre, falling as 1 - q⁴ to 0 at the edge; the
                // inner half of the radius carries the cap flag.
                int up = Math.round(6 * (1 + hash01(key + 4)) * (1 - q * q * q * q));
                best = Math.max(best, (up << 1) | (q < 0.5f ? 1 : 0));
            }
        return best;
    }
    /**
     * Carves gullies into the relaxation heights. Flow directions come from a smoothed copy,
     * upstream area accumulates over 24 rounds, cut depth follows area and slope, and the widened
     * cut never drops a site below its receiver.
     */
    private float[] gullies(float[] hgt, boolean[] fixed, Column[] cs, int n, int[] off) {
        float[] src = hgt.clone();
        float[] dist = {1, 1, 1, 1, 1.4142f, 1.4142f, 1.4142f, 1.4142f};
        // spreadFlow smooths with two radius-2 box means; otherwise one weighted 3x3 pass is used.
        if (spreadFlow) src = boxMean(boxMean(hgt, n, 2), n, 2);
        for (int pass = 0; !spreadFlow && pass < 1; pass++) {
            float[] t = src.clone();
            for (int i = n + 1; i < n * n - n - 1; i++) {
                float sum = t[i] * 4;
                for (int k = 0; k < 8; k++) sum += t[i + off[k]] * (k < 4 ? 1f : 0.5f) / 1.5f;
                src[i] = sum / 8;
            }
        }
        int[] recv = new int[n * n];
        float[] sl = new float[n * n];
        Arrays.fill(recv, -1);
        for (int i = n + 1; i < n * n - n - 1; i++) {
            if (i % n == 0 || i % n == n - 1) continue;                // skip the left and right edges
            for (int k = 0; k < 8; k++) {
                float drop = (src[i] - src[i + off[k]]) / dist[k];
                // Steepest-descent receiver for each site. Sites with no lower neighbour keep -1
                // and receive no cut.
                if (drop > sl[i]) { sl[i] = drop; recv[i] = i + off[k]; }
            }
        }
        float[] share = spreadFlow ? new float[n * n * 8] : null;
        for (int i = n + 1; spreadFlow && i < n * n - n - 1; i++) {
            if (i % n == 0 || i % n == n - 1) continue;                // skip the left and right edges
            float sum = 0;
            for (int k = 0; k < 8; k++) {
                float drop = (src[i] - src[i + off[k]]) / dist[k];
                // spreadFlow splits flow among all lower neighbours in proportion to drop^1.1,
                // normalised so the shares sum to 1.
                if (drop > 0) { float f = (float) Math.pow(drop, 1.1f); share[i * 8 + k] = f; sum += f; }
            }
            for (int k = 0; k < 8 && sum > 0; k++) share[i * 8 + k] /= sum;
        }
        float[] area = new float[n * n], next = new float[n * n];
        Arrays.fill(area, 1f);
        // Compressed rows: the edges of site i run from first[i] to first[i + 1] and list target
        // sites and shares.
        int[] first = new int[n * n + 1];                              // CSR: receivers of each cell
        int[] to = null;  float[] part = null;
        if (spreadFlow) {
            int edges = 0;
            for (int i = 0; i < n * n * 8; i++) if (share[i] > 0) edges++;
            to = new int[edges];  part = new float[edges];
            int e = 0;
            for (int i = 0; i < n * n; i++) {
                first[i] = e;
                for (int k = 0; k < 8; k++)
                    if (share[i * 8 + k] > 0) { to[e] = i + off[k]; part[e++] = share[i * 8 + k]; }
                first[i + 1] = e;
            }
        }
        // Each round sets area to 1 plus the previous round's inflow, so after 24 rounds a site
        // counts upstream sites up to 24 steps away. On a straight line, the k-th site reaches k +
        // 1.
        for (int round = 0; round < 24; round++) {
            Arrays.fill(next, 1f);
            for (int i = 0; i < n * n; i++)
                if (spreadFlow) {
                    for (int e = first[i]; e < first[i + 1]; e++) next[to[e]] += area[i] * part[e];
                } else if (recv[i] >= 0) next[recv[i]] += area[i];
            float[] t = area;
            area = next;
            next = t;
        }
        float[] cut = new float[n * n];
        float[] out = hgt.clone();
        for (int i = 0; i < n * n; i++) {
            if (recv[i] < 0 || fixed[i] || !bare(cs[i].cover())) continue;
            // Cut is 0.8 * sqrt(area) * slope, at most 12; area 100 and slope 0.5 give 4. With
            // varied shores 1.5 is subtracted, and cuts fade out within 6 blocks above sea level.
            cut[i] = Math.min(12, variedShores
                    ? Math.max(0, 0.8f * (float) Math.sqrt(area[i]) * sl[i] - 1.5f)
                    * smoothstep((hgt[i] - 63f - 2) / 4)
                    : 0.8f * (float) Math.sqrt(area[i]) * sl[i]);
        }
        if (spreadFlow) {
            float[] mean = boxMean(cut, n, 4);
            // Keeps only the excess over the radius-4 mean, times 4, so separate channels deepen
            // and broad, even cutting vanishes.
            for (int i = 0; i < n * n; i++) cut[i] = Math.min(12, 4 * Math.max(0, cut[i] - mean[i]));
        }
        float[] wide = cut.clone();
        for (int i = n + 1; i < n * n - n - 1; i++) {
            if (fixed[i] || !bare(cs[i].cover())) continue;
            float sum = cut[i] * 2;
            for (int k = 0; k < 8; k++) sum += cut[i + off[k]] * (k < 4 ? 0.5f : 0.25f);
            // Spreads each cut onto its neighbours with a weighted mean, keeping at least 60% of
            // the site's own cut.
            wide[i] = Math.max(sum / 5, 0.6f * cut[i]);
        }
        cut = wide;
        // A cut site never goes below its receiver's cut height, so it cannot sink below the site
        // it drains to and no pits form.
        for (int i = 0; i < n * n; i++)
            if (cut[i] > 0) out[i] = Math.max(hgt[i] - cut[i],
                    recv[i] < 0 ? hgt[i] : hgt[recv[i]] - cut[recv[i]]);
        return out;
    }
    /**
     * Relative beach width, 1 without varied shores. Sheltered bays and silt widen it, and the
     * ramp in surface is 60 over this width.
     */
    private float beachWidth(double x, double z, double u, double v) {
        if (!variedShores) return 1f;
        float sheltered = smoothstep((cubic(bay, u, v) - 0.3f) / 0.4f);
        float sand = Math.min(1, 4 * cubic(silt, u, v));
        // Example: with no shelter, no silt and zero noise the width is 0.4; a fully sheltered,
        // silty bay reaches 5.
        return (0.4f + 2.6f * sheltered + 2 * sand) * (0.6f + 0.4f * (1 + fine(x, z, 256, 81)));
    }
    /**
     * Heat is 1 inside an active crater and falls to 0 one and a half crater radii beyond its
     * edge.
     */
    private float craterHeat(double x, double z) {
        float heat = 0;
        for (Cone c : conesNear(x, z)) {
            if (!c.v.active() || c.collapsed || c.craterRadius <= 0) continue;
            double d = hyp(wrapBlocks(x - c.x), z - c.z);
            heat = Math.max(heat, 1 - smoothstep((float) ((d - c.craterRadius) / (1.5f * c.craterRadius))));
        }
        return heat;
    }
    /**
     * Whether a real block shows magma. Heat near active cones lowers a noise threshold, so
     * patches grow denser toward the vents.
     */
    public boolean magmaPatch(int realX, int realZ) {
        if (!magmaVents) return false;
        double x = realX / (double) zoom, z = realZ / (double) zoom;
        float heat = 0;
        for (Cone c : conesNear(x, z)) {
            if (!c.v.active() || c.collapsed) continue;
            double d = hyp(wrapBlocks(x - c.x), z - c.z);
            // Flank heat fades to 0 at 0.6 of the reach. With hot craters the crater and its
            // surroundings out to twice its radius stay hot.
            float flank = 1 - smoothstep((float) (d / (0.6 * c.reach())));
            if (hotCraters)
                flank = Math.max(0.15f * flank, 1 - smoothstep((float) (d / (2 * c.craterRadius))));
            heat = Math.max(heat, flank);
        }
        return heat > 0 && fine(x, z, 8, 91) + 0.5f * fine(x, z, 4, 92) > 1.1f - 0.6f * heat;
    }
    /**
     * Separable box mean of radius r. Windows are clipped at the edges and divide by the number of
     * cells actually summed.
     */
    private static float[] boxMean(float[] f, int n, int r) {
        float[] rows = new float[n * n], out = new float[n * n];
        for (int z = 0; z < n; z++)
            for (int x = 0; x < n; x++) {
                float s = 0;  int c = 0;
                for (int k = Math.max(0, x - r); k <= Math.min(n - 1, x + r); k++) { s += f[k + z * n]; c++; }
                rows[x + z * n] = s / c;
            }
        for (int z = 0; z < n; z++)
            for (int x = 0; x < n; x++) {
                float s = 0;  int c = 0;
                for (int k = Math.max(0, z - r); k <= Math.min(n - 1, z + r); k++) { s += rows[x + k * n]; c++; }
                out[x + z * n] = s / c;
            }
        return out;
    }
    /**
     * Real block coordinates become unzoomed positions here.
     */
    public Column column(int x, int z) {
        return column(x / (double) zoom, z / (double) zoom);
    }
    private float surfaceAt(double x, double z, double u, double v, float[] keep) {
        // Returns the memoised value when this thread's grid belongs to this Terrain and the point
        // is a whole real block inside it; keep is filled from the memo as well.
        SurfaceGrid g = SURFACES.get();
        double rx = x * zoom, rz = z * zoom;                         // position in ground blocks
        int gx = (int) Math.floor(rx) - (g == null ? 0 : g.x0);
        int gz = (int) Math.floor(rz) - (g == null ? 0 : g.z0);
        boolean inGrid = g != null && g.owner == this && rx == Math.floor(rx) && rz == Math.floor(rz)
                && gx >= 0 && gz >= 0 && gx < g.size && gz < g.size;
        if (inGrid && g.known[gx + gz * g.size]) {
            int i = 4 * (gx + gz * g.size);
            keep[0] = g.values[i + 1];  keep[1] = g.values[i + 2];  keep[2] = g.values[i + 3];
            return g.values[i];
        }
        // A NaN u or v asks for the warp to be computed here.
        float natural = surface(x, z,
                Double.isNaN(u) ? warpU(x, z) : u, Double.isNaN(v) ? warpV(x, z) : v, keep);
        if (inGrid) {
            int i = 4 * (gx + gz * g.size);
            g.values[i] = natural;
            g.values[i + 1] = keep[0];  g.values[i + 2] = keep[1];  g.values[i + 3] = keep[2];
            g.known[gx + gz * g.size] = true;
        }
        return natural;
    }
    private float surface(double x, double z, double u, double v, float[] keep) {
        float natural = cubic(groundY, u, v);
        float shore = cubic(land, u, v) - 0.5f;
        // Beach ramp through 61.5 at the coastline. On land it rises 60 divided by beachWidth per
        // unit of shore; at sea it drops offshoreSlope. Example: width 1 and shore 0.1 give 67.5.
        float beach = 61.5f + shore * (shore > 0 ? 60f / beachWidth(x, z, u, v) : offshoreSlope);
        // Land may not sit below the ramp and sea may not sit above it, so the coast always
        // crosses sea level.
        natural = shore > 0 ? Math.max(natural, beach) : Math.min(natural, beach);
        // Within 0.25 of the coast the height blends toward the ramp, which it equals exactly on
        // the coastline.
        natural = beach + smoothstep(Math.abs(shore) / 0.25f) * (natural - beach);
        float rough = detail(x, z);
        float smooth = natural;
        // keep returns the smoothed height, the shore value and the roughness, so callers need not
        // recompute them.
        keep[0] = smooth;  keep[1] = shore;  keep[2] = rough;
        float room = hillRoom != null ? cubic(hillRoom, u, v) : Float.MAX_VALUE;
        // Detail grows with height above sea level, but only as far as the hill room allows.
        float above = Math.max(0, Math.min(room, natural - 63f));
        natural += rough * (organic ? 5f + 0.06f * above : 3f + 0.05f * above);
        if (organic) {   // ridged noise, growing with height
            float ridge = 1f - Math.abs(fine(x, z, 128, 26)) - 0.5f * Math.abs(fine(x, z, 64, 27));
            // Ridged noise adds up to 12% of the height, at most 30 blocks with talus.
            natural += ridge * (talus ? Math.min(0.12f * above, 30) : 0.12f * above)
                    * smoothstep(above / 60);
        }
        if (zoom > 1) {   // extra relief when zoomed in
            above = Math.max(0, Math.min(room, natural - 63f));
            // Zoomed worlds get extra relief that grows with zoom and is absent near sea level.
            natural += (zoom - 1) * 4f * (noise(x, z, 128, 18) + 0.5f * noise(x, z, 64, 19))
                    * (1 + 0.02f * above) * smoothstep(above / 12);
        }
        if (landforms && Math.abs(shore) < 0.3f)
            natural = coast(x, z, u, v, shore, natural);
        if (folds && natural > 65f) natural += foothills(x, z, u, v, natural);
        float ridgeness = 0;
        if (valleyGrid != null) {
            natural += valleyGrid.at(x, z);
        } else if (massifs && Math.min(room, natural - 63f) > 20) {
            // Ridge relief reaches 80 blocks with talus, 120 without. Example: 80 blocks of room
            // give 36, and ridgeness 0.5 with talus gives 36 * -0.1 = -3.6.
            ridgeness = ridgeline(x, z);
            float high = Math.min(room, natural - 63f);
            float relief = Math.min(talus ? 80 : 120, 0.45f * high) * smoothstep((high - 20) / 60);
            natural += relief * (2 * ridgeness - (talus ? 1.1f : 0.8f));
        }
        // Gullies weaken on ridges by a factor of 1 - ridgeness³.
        if (gullies && !simGullies && natural > 83f)
            natural += gullies(x, z, u, v, natural - 63f) * (1 - ridgeness * ridgeness * ridgeness);
        if (faults) natural += faultScarp(x, z, u, v, natural);
        if (faultBlocks) natural += grabens ? grabens(x, z, u, v, natural)
                                            : faultBlocks(x, z, u, v, natural);
        if (tiltBlocks) natural += tiltBlock(x, z, u, v, natural);
        // keep[0], the smoothed height, is the reference for tableland's cap.
        if (tablelands) natural = tableland(x, z, u, v, natural, keep[0]);
        natural = softCeiling(natural);
        float lakeness = cubic(lakes, u, v);
        // overLake fades cone fronts out over lakes; it is 1 without smoothCones.
        float overLake = smoothCones ? 1 - smoothstep((lakeness - 0.02f) / 0.15f) : 1;
        float inside = calderaWalls ? insideCaldera(x, z, 128)
                                    : (insideCaldera(x, z, 0) > 0 ? 1f : 0f);
        // low marks points inside a collapsed caldera (or, without smoothCones, over a lake),
        // where cones are not drawn here.
        boolean low = solidShores && (smoothCones ? inside >= 1f
                                                  : (lakeness > 0.02f || inside >= 1f));
        float open = 1 - (calderaWalls ? inside : 0f);
        // Cones are drawn in surface only with simCalderas; otherwise column draws them.
        for (Cone c : (simCalderas && !low) ? conesNear(x, z) : List.<Cone>of()) {
            double d = hyp(wrapBlocks(x - c.x), z - c.z);
            // Debris hummocks apply to each blown cone nearby before the reach test.
            if (blownFlanks && !c.collapsed && c.style != Volcano.TUYA) natural += hummocks(c, x, z);
            if (c.collapsed || c.legacy || d >= c.reach()) continue;
            float s = coneY(c, x, z);
            s += rough * (1 + 0.02f * c.height);
            // The fade covers the last tenth of a radius inside the reach, or with natural cones a
            // quarter of a radius inside a noisy edge.
            float fade = open * overLake
                    * smoothstep((float) ((c.reach() - d) / (0.1 * c.radius)));
            if (naturalCones)  // ragged outer edge, wider fade
                fade = open * overLake
                        * smoothstep((float) ((c.reach()
                                * (0.88 + 0.12 * fine(x, z, 64, 111)) - d) / (0.25 * c.radius)));
            float gully = naturalCones && c.style == Volcano.NATURAL ? coneGully(c, x, z, d) : 0;
            natural -= fade * gully;
            s -= gully;
            // Ground below the cone rises toward it by the fade.
            if (s > natural) {
                natural += fade * (s - natural);
            } else if (activeSummits && c.v.active()) {   // lower the ground toward the cone near the summit
                float buried = natural - open * (natural - s) * (1
                        - smoothstep((float) ((d - 2 * c.craterRadius) / (0.3 * c.radius))));
                // summitFloor keeps the ground at least at the lower of itself and the smoothed
                // height.
                natural = summitFloor ? Math.max(buried, Math.min(natural, smooth)) : buried;
            }
        }
        return natural;
    }
    private boolean ash(double x, double z) {
        // Ash falls within twice the radius of a clean maar, and around active arc cones. There it
        // covers the area within half a radius, plus a plume reaching 1.6 radii downwind: eastward
        // between latitudes 30 and 60, westward elsewhere.
        for (Cone c : conesNear(x, z)) {
            for (Maar m : c.maars)
                if (maarDistance(m, x, z) < 2
                        && maarRim(m) != Float.NEGATIVE_INFINITY) return true;
            if (!c.v.active() || c.v.hotspot() || c.collapsed) continue;
            double lat = Math.abs(Climate.latitude(Math.round(c.v.v()), h));
            double dx = wrapBlocks(x - c.x) / c.radius, dz = (z - c.z) / c.radius;
            double along = lat > 30 && lat < 60 ? dx : -dx;     // downwind
            float near = 1 - (float) (Math.hypot(dx, dz) / 0.5);
            // The plume widens from half a radius at the cone to 0.9 at its far end and fades
            // toward that end.
            float half = 0.5f + 0.25f * (float) along;
            float plume = along > 0 && along < 1.6f
                    ? (1 - (float) along / 1.6f) * (1 - smoothstep((float) Math.abs(dz) / half)) : 0;
            if (Math.max(near, plume) + 0.3f * fine(x, z, 16, 93) > 0.35f) return true;
        }
        return false;
    }
    private int maar(Maar m, double x, double z, int ground) {
        // e is the distance in maar radii; at 2 or beyond the ground is unchanged.
        double e = maarDistance(m, x, z);
        if (e >= 2) return ground;
        float rim = maarRim(m);
        if (rim == Float.NEGATIVE_INFINITY) return ground;
        if (e >= 1) {                                       // ejecta blanket, thinning outward
            float s = (float) (e - 1);
            float t = 1 - s;
            // Example: r 20, rim 70 and e 1.2 cap the ground at 72.4 and add a 0.96-block lip.
            return Math.round(Math.min(ground, rim + 0.6f * s * m.r)
                    + 0.15f * m.r * Math.min(1, s / 0.4f) * t * t);
        }
        // Inside, the floor dips to 0.45 radii below the rim at the centre and meets the rim at e
        // = 1. Example: r 20 and rim 70 give 61 at the centre.
        return Math.min(ground, Math.round(
                rim - 0.45f * m.r * (1 - (float) (e * e * e * e))));   // flat floor at e=0
    }

    private double maarDistance(Maar m, double x, double z) {
        double dx = wrapBlocks(x - m.x), dz = z - m.z;
        // Ragged maars divide by a lobed reach and add noise, so their outline wanders.
        return raggedMaars
                ? hyp(dx, dz) / m.r / maarReach(m, Math.atan2(dz, dx))
                  + 0.1f * fine(x, z, 16, 140)
                : hyp(dx, dz) / m.r;
    }

    private float maarReach(Maar m, double a) {
        return raggedMaars ? 1 + 0.25f * lobes(m.x, m.z, a) : 1f;
    }

    private float lobes(double cx, double cz, double a) {
        // Keyed by the floored centre, so every caller sees the same lobes. The weights sum to 1,
        // keeping the result within [-1, 1].
        int key = (int) Math.floor(cx) * 7919 + (int) Math.floor(cz) * 104729;
        return (float) (0.5 * Math.sin(2 * a + 2 * Math.PI * hash01(key + 1))
                + 0.3 * Math.sin(3 * a + 2 * Math.PI * hash01(key + 2))
                + 0.2 * Math.sin(5 * a + 2 * Math.PI * hash01(key + 3)));
    }

    private float craterReach(Cone c, double a) {
        return raggedCraters && !c.caldera ? 1 + 0.2f * lobes(c.x, c.z, a) : 1f;
    }

    private float craterOut(Cone c) {
        // Outer bound of a crater, used in spacing checks.
        return raggedCraters && !c.caldera ? 1.3000001f * c.craterRadius : c.craterRadius;
    }

    /** Per-thread re-entry guard: the rim probes read columns, which may ask for a maar rim again. */
    private static final ThreadLocal<boolean[]> RIMMING = ThreadLocal.withInitial(() -> new boolean[1]);

    /** Crater distance with a ragged, noise-edged outline (plain distance for calderas and craterless cones). */
    private double craterDistance(Cone c, double x, double z, double d) {
        if (!raggedCraters || c.caldera || c.craterRadius <= 0f) return d;
        return d / craterReach(c, Math.atan2(z - c.z, wrapBlocks(x - c.x)))
                + 0.1f * c.craterRadius * fine(x, z, 16, 141);
    }

    private int maarLake(Maar m, double x, double z) {
        if (!m.lake() || maarDistance(m, x, z) >= 1) return Integer.MIN_VALUE;
        float rim = maarRim(m);
        // The lake surface sits one block below the clean rim.
        return rim == Float.NEGATIVE_INFINITY ? Integer.MIN_VALUE : Math.round(rim) - 1;
    }

    /** The maar's lowest rim top, or negative infinity where the rim isn't clean (wet or icy
     *  probes, rim at or below sea level, a nearby crater, or too much rim relief). */
    private float maarRim(Maar m) {
        boolean[] busy = RIMMING.get();
        // When asked while a rim is being probed on this thread, answers negative infinity and
        // caches nothing.
        if (busy[0]) return Float.NEGATIVE_INFINITY;
        float rim = m.rim[0];
        if (!Float.isNaN(rim)) return rim;
        rim = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        busy[0] = true;
        try {
            // Probes 32 directions at 1.05 radii, scaled by the lobe reach, and every other
            // direction at half a radius too. The probe columns skip ponds and springs.
            for (int i = 0; i < 32; i++) {
                double a = i * Math.PI / 16.0;
                double ca = Math.cos(a) * maarReach(m, a);
                double sa = Math.sin(a) * maarReach(m, a);
                Column at = column(m.x + 1.05 * m.r * ca, m.z + 1.05 * m.r * sa, false);
                Column in = i % 2 == 0 ? column(m.x + m.r * ca / 2.0, m.z + m.r * sa / 2.0, false) : at;
                if (wet(at) || wet(in) || at.ice() != Integer.MIN_VALUE || in.ice() != Integer.MIN_VALUE
                        || at.ground() <= 64) {
                    // Once rim is negative infinity, the min below keeps it there.
                    rim = Float.NEGATIVE_INFINITY;
                }
                rim = Math.min(rim, at.ground());
                top = Math.max(top, at.ground());
            }
        } finally {
            busy[0] = false;
        }
        // With natural cones, a maar too close to any crater is spoiled.
        for (Cone o : naturalCones ? conesNear(m.x, m.z) : List.<Cone>of()) {
            if (o.craterRadius > 0f && hyp(wrapBlocks(o.x - m.x), o.z - m.z) < craterOut(o) + 2f * m.r) {
                rim = Float.NEGATIVE_INFINITY;
            }
        }
        // Relief over 0.8 radii around the rim also spoils it. The answer is stored in the cache
        // slot either way.
        return m.rim[0] = top - rim > 0.8f * m.r ? Float.NEGATIVE_INFINITY : rim;
    }

    private float hummocks(Cone c, double x, double z) {
        // Hummocks scale with the square root of the debris fraction, up to about 8 blocks where
        // noise is positive.
        double f = c.v.debris(wrapBlocks(x - c.x), z - c.z);
        if (f <= 0) return 0;
        return 8f * (float) Math.sqrt(f) * Math.max(0f, fine(x, z, 16, 91) + 0.5f * fine(x, z, 8, 92));
    }

    /** Fault scarp: a noise-signed step across the fault line, scaled by slip, on land only. */
    private float faultScarp(double x, double z, double u, double v, float natural) {
        float slip = cubic(data.faultSlip, u, v);
        // Scarps form only where slip is at least 0.01 and the ground is at or above sea level.
        if (slip < 0.01f || natural < 63f) return 0f;
        // d is the signed distance to the fault in blocks; beyond 2 blocks either side there is no
        // step.
        float d = cubic(data.faultSide, u, v) * 32f / 2f;
        if (Math.abs(d) > 2f) return 0f;
        // Step height reaches 10 blocks at slip 0.4 and is signed by large-scale noise, so either
        // side may stand high.
        float height = 10f * Math.min(1f, slip / 0.4f) * Math.clamp(2f * noise(x, z, 512, 43), -1f, 1f);
        return height * (smoothstep(d + 0.5f) - 0.5f) * smoothstep((natural - 63f) / 8f);
    }

    /** Back-arc fault blocks: raised bands spaced along the back-arc distance, on dry land. */
    private float faultBlocks(double x, double z, double u, double v, float natural) {
        float stretch = cubic(data.backArc, u, v);
        if (stretch < 0.02f || natural < 65f) return 0f;
        // Bands repeat every 192 blocks of back-arc distance, shifted by noise.
        double phase = cubic(data.backArcDist, u, v) * 32f / 192f + 0.25 * fine(x, z, 512, 79);
        float t = (float) Math.cos(2 * Math.PI * phase);
        float along = smoothstep((fine(x, z, 512, 80) + 0.35f) / 0.5f);
        float onLand = smoothstep((natural - 63f - 2f) / 8f) * (1f - smoothstep(cubic(lakes, u, v) / 0.3f));
        float lift = 16f * Math.min(1f, 2f * stretch) * along * onLand;
        // A band rises to the higher of half its lift above the ground and the full lift above the
        // smoothed range height, capped at 2.5 lifts above the ground.
        float top = Math.max(natural + 0.5f * lift, cubic(rangeY, u, v) + lift);
        return Math.min(top - natural, 2.5f * lift) * smoothstep((t - 0.1f) / 0.25f);
    }

    /**
     * Graben offset: raises the ground toward a plain floor plus the current fault-block rise,
     * using the shared faultBlock geometry.
     */
    private float grabens(double x, double z, double u, double v, float under) {
        float k = cubic(data.backArc, u, v);
        if (k < 0.02f || under < 63f + 2f) return 0f;
        float coast = smoothstep((under - 63f - 2f) / 8f)
                * (1f - smoothstep(cubic(lakes, u, v) / 0.3f));
        // depth is the block lift faded near sea level and lakes; seg is the part already risen at
        // this point.
        float[] b = faultBlock(x, z, u, v, k);
        float depth = b[0] * coast, seg = depth * b[1];
        float plain = cubic(rangeY, u, v) - 2f;
        float floor = plain + seg + 2f * b[1];
        // The clamp keeps the adjustment between half the rise and twice the rise plus a share of
        // the depth.
        return Math.clamp(floor - under, 0.5f * seg, 2f * seg + 8f * depth / 40f);
    }

    /** Sediment tablelands: stepped shelves on thick sediment, plus stair-stepped rings around domes. */
    private float tableland(double x, double z, double u, double v, float under, float surface) {
        // Weight comes from sediment, faded in between 40 and 70 blocks above sea level.
        float k = cubic(sediment, u, v) * smoothstep((surface - 63f - 40f) / 30f);
        // Summed dome uplift, and the strongest ring band of any dome covering the point.
        float capped = 0f, ring = 0f;
        for (Dome d : domes ? data.domes : List.<Dome>of()) {
            float l = d.lift(u + 0.5, v + 0.5, w);
            if (l <= 0f) continue;
            capped += d.metres() * l / landMetresPerBlock;
            // The ring band is full where a dome's lift fraction lies between 0.1 and 0.4 and
            // falls to 0 by 0.5.
            ring = Math.max(ring, smoothstep(l / 0.1f) * (1f - smoothstep((l - 0.5f + 0.1f) / 0.1f)));
        }
        if (ring > 0f) { // 64-block stairs above the domed base
            float top = 63f + capped, s = (under - top) / 64f,
                    fl = (float) Math.floor(s);
            // Stair treads are 64 blocks tall above the uplifted top, with risers over the first
            // quarter of each step.
            float step = top + (fl + smoothstep((s - fl) / 0.25f)) * 64f;
            under += ring * 0.35f * Math.clamp(step - under, 0f, 64f);
        }
        k *= 1f - ring; // no tables on dome rings
        if (k <= 0.01f) return under;
        // no tables under lakes, nor where the ground stands well above the smoothed surface
        float cap = 1f - smoothstep((under - surface - tableStep / 2f) / (tableStep / 2f));
        k *= (1f - smoothstep(cubic(lakes, u, v) / 0.3f)) * cap;
        // dip tilts the step base by up to a step over 2048-block noise. Example with tableStep
        // 20: ground 95 and dip 63 give s = 1.6 and a step top of 103, so the ground rises 8
        // blocks to the next tread.
        float dip = 63f + tableStep * fine(x, z, 2048, 81),
                s = (under - dip) / tableStep, fl = (float) Math.floor(s);
        float step = dip + (fl + smoothstep((s - fl) / 0.06f)) * tableStep;
        return under + k * Math.clamp(step - under, 0f, tableStep);
    }

    /** Tilted back-arc block: uplift rising behind the arc and ending in a scarp. */
    private float tiltBlock(double x, double z, double u, double v, float natural) {
        // dist is in cells from the arc, with noise. Uplift starts 3.5 cells out, is full from
        // 6.5, and drops in a scarp 0.4375 cells wide.
        float dist = cubic(arcDist, u, v) + 0.6f * fine(x, z, 256, 83);
        float back = (dist - 3.5f) / 3f;
        float scarp = 0.4375f;
        if (back <= 0f || dist >= 6.5f + scarp || natural < 65f) return 0f;
        float e = 0.5f;
        float du = cubic(arcDist, u + e, v) - cubic(arcDist, u - e, v);
        float dv = cubic(arcDist, u, v + e) - cubic(arcDist, u, v - e);
        float len = (float) Math.max(hyp(du, dv), 1e-6);
        float ahead = 9f - dist;
        // Stretch is read 9 cells out along the gradient, ahead of the block.
        float stretch = cubic(data.backArc, u + ahead * du / len, v + ahead * dv / len);
        float along = smoothstep((fine(x, z, 1024, 82) + 0.1f) / 0.3f);
        float onLand = smoothstep((natural - 63f - 2f) / 8f) * (1f - smoothstep(cubic(lakes, u, v) / 0.3f));
        float up = Math.min(back, 1f) * (1f - smoothstep((dist - 6.5f) / scarp));
        float peaks = 0.65f + 0.7f * (fine(x, z, 128, 84) + 0.5f * fine(x, z, 64, 85));
        // Uplift is at most 80 blocks, and the peaks noise keeps at least 30% of it.
        return 80f * Math.min(1f, 2f * stretch) * up * along * onLand * Math.max(0.3f, peaks);
    }

    /**
     * Current height of the fault block, lift times rise fraction; column subtracts it from the
     * strata fold so strata ride up with the block.
     */
    private float faultUplift(double x, double z, double u, double v) {
        float k = cubic(data.backArc, u, v);
        if (k < 0.02f) return 0f;
        float[] b = faultBlock(x, z, u, v, k);
        return b[0] * b[1];
    }

    /** Shared fault-block geometry: {lift, rise fraction}, stepped along the back-arc distance. */
    private float[] faultBlock(double x, double z, double u, double v, float stretch) {
        float dist = cubic(arcDist, u, v);
        float e = 0.5f;
        float du = cubic(arcDist, u + e, v) - cubic(arcDist, u - e, v);
        float dv = cubic(arcDist, u, v + e) - cubic(arcDist, u, v - e);
        // Gradient of arcDist per cell, by central differences.
        float grad = (float) hyp(du, dv) / (2f * e);
        double phase = dist * 32f / 192f + 0.25 * fine(x, z, 512, 79);
        float scarp = Math.max(0.02f, 15f * grad / 192f);
        // off is the distance of the phase from the nearest whole band, measured in bands.
        float off = (float) Math.abs(phase - Math.rint(phase));
        // Three sub-steps across the scarp, each with a smoothed riser.
        float k = Math.clamp((off - 0.2f) / scarp, 0f, 1f) * 3f;
        float step = (float) Math.floor(k);
        float down = Math.min(1f, (step + smoothstep((k - step - 0.5f) / 0.5f)) / 3f);
        // Lift grows from 16 toward 40 with stretch and is scaled down where stretch is under 0.5.
        float lift = (16f + 24f * smoothstep((stretch - 0.5f) / 0.4f)) * Math.min(1f, 2f * stretch);
        // back shifts the lift noise along the gradient, so each band's lift stays constant across
        // it.
        double back = (phase - Math.rint(phase)) * 192.0 / Math.max(grad, 0.05f) * smoothstep((grad - 0.1f) / 0.3f);
        double len = Math.max(hyp(du, dv), 1e-6);
        // Returns {lift, 1 - down}: the lift where noise allows it, and the fraction of the block
        // still risen.
        return new float[]{lift * smoothstep((fine(x - back * du / len, z - back * dv / len, 512, 80) + 0.2f) / 0.1f),
                1f - down};
    }

    /** Shapes ground and water at a lake shore; returns {ground, water, salt flat (1) or not (0)}. */
    private int[] lakeShore(float lakeness, float rain, float ly, float sill, int ground, int water, int floor) {
        // Returns {ground, water, salt flag}. A sill, a higher lake about as near, raises the
        // ground to its level and dams the two lakes apart.
        int salt = 0;
        if (!Float.isNaN(sill)) {
            ground = Math.max(ground, Math.round(sill));
        } else if (!Float.isNaN(ly)) {
            // kept is how much of the ground's own height survives. With rampShores it rises over
            // 48 blocks above the lake; with solidShores it jumps to 1 beyond 48.
            float kept = rampShores ? smoothstep((ground - ly) / 48f)
                    : solidShores && ground > ly + 48f ? 1f : 0f;
            boolean standing = kept >= 1f;
            int uncut = ground;
            if (gentleShores && !standing && lakeness > 0.15f && lakeness <= 0.5f) {
                // Gentle shores cap the ground between ly - 1 and ly + 23. Example: lakeness 0.325
                // caps it at ly + 11.
                ground = Math.min(ground, Math.round(ly - 1f + 24f * smoothstep((0.5f - lakeness) / 0.35f)));
                ground = Math.round(ground + kept * (uncut - ground));
            }
            // Flooded floors sink one block per 0.125 of lakeness beyond 0.5 below the level and
            // take water when they lie below it.
            boolean flooded = !standing && (lakeness > 0.5f || simCalderas && lakeness > 0.15f && ground < (int) ly);
            if (flooded) {
                ground = Math.min(ground, (int) ly - 1 - Math.max(0, Math.round((lakeness - 0.5f) * 8f)));
                ground = Math.round(ground + kept * (uncut - ground));
                if (ground < (int) ly) water = Math.max(water, (int) ly);
            } else if (!gentleShores || lakeness <= 0.15f || standing) {
                // Off the lake, the ground is raised to the level minus a taper of up to 40 blocks
                // with folds, so basins fill. With lakeOutlets, a river at or below the level
                // keeps its bed.
                float taper = folds ? 40f * smoothstep((0.15f - lakeness) / 0.13000001f) : 0f;
                if (!lakeOutlets || water == Integer.MIN_VALUE || water > ly) {
                    ground = Math.max(ground, Math.round(ly - taper));
                }
                // Dry lakes with under 350 rain become salt flats at the lake level.
                if (landforms && rain < 350f && lakeness > 0.08f && ground <= ly + 3f
                        && (!folds || ground >= ly - 3f)) {
                    ground = (int) ly;
                    salt = 1;
                }
            }
            // floor holds a bank beside a river just below the river surface when no water stands
            // here.
            if (water == Integer.MIN_VALUE) ground = Math.max(ground, Math.min(uncut, floor));
        }
        return new int[]{ground, water, salt};
    }

    private Column column(double x, double z) {
        return column(x, z, true);
    }

    static final double FAN_SPREAD = Math.toRadians(75);

    /** A river at a point: distance to its edge, half width, surface and the reach it belongs to. */
    private record River(float edge, float half, float y, byte ice, float flow, float top, float bottom,
            float t, int cell, float incision) {
        /** This river with its channel widened by {@code k} about its centreline. */
        River widened(float k) {
            // Widening keeps the centreline: half grows by k, and edge drops by the added
            // half-width. NO_RIVER is returned unchanged.
            return this == NO_RIVER ? this
                    : new River(edge - half * (k - 1), half * k, y, ice, flow, top, bottom, t, cell, incision);
        }
    }

    /** The no-river answer, with an edge so far away that edge comparisons need no special case. */
    private static final River NO_RIVER = new River(Float.MAX_VALUE, 0, 0, (byte) 0, 0, 0, 0, 0, -1, 0);

    /**
     * Builds one full column at an unzoomed position. ponds false skips hot springs, ponds and
     * varied cenotes, so the rim and site probes that call it do not recurse into those features.
     */
    private Column column(double x, double z, boolean ponds) {
        // Warped cell position. Every field lookup in this method uses it, while noise uses x and
        // z.
        double u = warpU(x, z), v = warpV(x, z);
        float[] keep = new float[3];
        float natural = surfaceAt(x, z, u, v, keep);
        float smooth = keep[0];
        float shore = keep[1];
        float rough = keep[2];

        // Scree: on high ground, a spot with a steep rise next to it and no steep drop is marked for scree.
        // With seasons, frost makes the patches more common.
        boolean scree = false;
        // Frost of 1 lowers the threshold to -0.2, so scree is far more common where temperatures
        // sit near freezing.
        float screePatch = seasons ? 0.1f - 0.6f * (frost(u, v, natural) - 0.5f) : 0.1f;
        if (folds && natural > 103 && fine(x, z, 16, 72) > screePatch) {
            // Samples 12 real blocks away in four directions. A rise of more than 12 with no drop
            // of half that marks the foot of a slope.
            double r = 12.0 / zoom;
            float up = 0, down = 0;
            for (int k = 0; k < 4; k++) {
                double sx = x + (k == 0 ? r : k == 1 ? -r : 0), sz = z + (k == 2 ? r : k == 3 ? -r : 0);
                float d = surfaceAt(sx, sz, Double.NaN, Double.NaN, keep) - natural;
                up = Math.max(up, d);
                down = Math.max(down, -d);
            }
            scree = up > 12 && down < up / 2;
        }

        int ground = Math.round(natural);
        int water = Column.NO_WATER;
        River river;

        int iu = (int) Math.round(u), iv = (int) Math.round(v);
        river = riverAt(x, z, u, v);
        // At or above sea level, hold the ground near a river up to just above its surface, rising with distance.
        if (baseLevel && river != NO_RIVER && river.y >= 63) {
            // Example: river surface 70 and edge 20 give a floor of 73, never above the smoothed
            // height. Base fade lets it go between 16 and 48 blocks from the edge.
            float floor = Math.min(smooth, river.y + 1 + 0.1f * Math.max(0, river.edge));
            if (baseFade && floor > ground) {
                floor = ground + (floor - ground) * (1 - smoothstep((river.edge - 16) / 32f));
            }
            ground = Math.max(ground, Math.round(floor));
        }
        // Nearest glaciated segment carrying glacier flow, or NO_RIVER where none lies near.
        River valley = nearestRiver(u, v, Hydrology.GLACIATED, Hydrology.GLACIER_AREA);
        // Both levels are floored and held at 62 or above.
        int ry = Math.max((int) Math.floor(river.y), 62);
        int vy = Math.max((int) Math.floor(valley.y), 62);
        int ice = Column.NO_WATER;
        boolean inFjord = false;
        Cover cover = Cover.NONE;
        if (valley != NO_RIVER) {
            float width = 1 + 0.3f * noise(x, z, 256, 10);
            // t is 0 on the valley axis and 1 at the trough edge.
            float t = troughFraction(valley, width);
            // With glacier flow, a trough widens where the ground rises high above its floor.
            if (glacierFlow && valley != NO_RIVER) {
                // Example: ground 200, floor 100 and a 50-block trough give (200 - 101) / 50 =
                // 1.98, capped at 1.5.
                float wide = Math.min(1.5f, Math.max(1f, (ground - vy - 1) / (troughWidth(valley) * width)));
                t /= wide;
            }
            // Cirque: a bowl at the head of a glacial valley.
            if (landforms && valley.t == 0 && glacialHead[valley.cell]) {
                // The cirque bowl reaches 1.4 trough widths at the head segment and follows a
                // cubic.
                float bowl = t / 1.4f;
                if (bowl < 1) {
                    ground = Math.min(ground, Math.round(vy + 1 + (ground - vy - 1) * bowl * bowl * bowl));
                }
            }
            // End moraine: a gravel ridge across the valley near the glacier's end.
            if (landforms && t < 1 && valley.t > 0.75f && glacialEnd[valley.cell]) {
                // The ridge is up to 10 blocks high, centred 88% along the end segment and lower
                // away from the axis.
                float ridge = 10 * smoothstep(1 - Math.abs(valley.t - 0.88f) / 0.1f) * (1 - t * t);
                if (ridge >= 1) {
                    ground += Math.round(ridge);
                    cover = Cover.GRAVEL;
                }
            }
            if (allTroughs) {
                ground = Math.min(ground, troughCut(u, v, ground, width));
            }
            if (t < 1) {
                if (!allTroughs) {
                    ground = Math.min(ground, trough(vy + 1, ground, t));
                }
                // Valley ice: thickness from the glacier along the reach, or else from cold; thinner toward the walls.
                float thick = glacierFlow
                        ? glacier[valley.cell]
                                + valley.t * (glacier[Math.max(0, data.receiver[valley.cell])] - glacier[valley.cell])
                        : Math.min(30, (-1 - temperature(u, v, vy + 1)) * 6);
                // Thickness is interpolated between this cell and its receiver with glacier flow,
                // or else 6 blocks per degree below -1, up to 30. Valley ice needs no ice sheets,
                // no fjord, more than a block of thickness and, without glacier flow, at least 300
                // rain; it thins to half at the trough edge.
                if (!iceSheets && valley.ice != Hydrology.FJORD && thick > 1 && (glacierFlow || bilinear(data.precipitation, u, v) >= 300)) {
                    ice = Math.round(vy + 1 + thick * (1 - 0.5f * t * t));
                }
            }
        }

        // A fjord is searched for only when a valley was found or fjordArea is below 20: a fjord
        // then needs less flow than the valley search asks for, so no valley says nothing.
        River fjord = valley == NO_RIVER && !(fjordArea < Hydrology.GLACIER_AREA) ? NO_RIVER
                : nearestRiver(u, v, Hydrology.FJORD, fjordArea);
        // With a rim, the trough fraction is taken over 1.4 times the width, so fjordCut can shape
        // the wall out to twice the inner fjord.
        float tf = troughFraction(fjord, (1 + 0.3f * noise(x, z, 256, 10)) * (fjordRim != null ? 1.4f : 1));
        if (tf < 1) {
            inFjord = fjordRim == null || tf * 2 < 1; // with a rim, only the inner half counts as fjord
            int sea = 61;
            if (fjordRim != null) {
                ground = fjordCut(fjord, ground, tf * 2);
            } else {
                // Larger flow cuts a deeper fjord, down to 40 blocks below sea level.
                ground = Math.min(ground, trough(sea - Math.min(40, 16 + 0.1f * (float) Math.sqrt(fjord.flow)), ground, tf));
            }
            // Low valley ice does not reach into the fjord.
            if (fjordArea < Hydrology.GLACIER_AREA && ice != Column.NO_WATER && ice < 87) {
                // When fjords need less flow than valleys, valley ice below 87 is dropped inside
                // the fjord.
                ice = Column.NO_WATER;
            }
        }

        // Waterfalls: on a steep reach the surface steps down at a ledge, and the ground near the river
        // follows the shifted level. Steep reaches become gorges, incised ones canyons, each with its own bank.
        float bank = 8 + 2 * river.half;
        float drop = river.top - river.bottom;
        boolean gorge = false, canyon = false, wetGorge = false;
        if (landforms && !inFjord && river != NO_RIVER) {
            // A drop of 8 or more falls in 40% of reaches by hash, and every drop of 20 or more
            // falls.
            boolean falls = drop >= 8 && (hash01(river.cell) < 0.4f || drop >= 20);
            if (falls && river.edge < 2 * bank) {
                float side = Math.clamp((river.edge + river.half) / (2 * bank), 0f, 1f);
                // ledge is where along the reach the fall stands, from 0.15 to 0.9. It is set by
                // hash and noise and sits nearer the top beside the channel.
                float ledge = 0.35f + 0.3f * hash01(river.cell + 1) - 0.12f * (1 - side * side)
                        + 0.05f * noise(x, z, 32, 30) + (river.edge > 0 ? 0.15f : 0);
                float ease = 0.15f * drop;
                ledge = Math.clamp(ledge, 0.15f, 0.9f);
                // Above the ledge the surface eases down 15% of the drop from the top; below it,
                // it rises the same amount above the bottom. The rest of the drop happens at the
                // ledge.
                float level = river.t < ledge
                        ? river.top - ease * river.t / ledge
                        : river.bottom + ease * (1 - river.t) / (1 - ledge);
                // The shift fades out between one and two bank widths from the water.
                float shift = (level - river.y) * (1 - smoothstep((river.edge - bank) / bank));
                natural += shift;
                ground += Math.round(shift);
                ry = Math.max((int) Math.floor(level), 62);
            }
            // A drop of 12 or more makes a gorge; otherwise more than 3 blocks of incision makes a
            // canyon, which is wet where rain is 400 or more.
            gorge = drop >= 12;
            canyon = !gorge && river.incision > 3;
            wetGorge = canyon && wetGorges && data.precipitation[river.cell] >= 400;
            if (gorge) {
                bank = 4 + 1.2f * river.half;
            }
            if (canyon) {
                bank = wetGorge ? 6 + river.half + river.incision : 12 + 2 * river.half + 1.5f * river.incision;
            }
        }

        // Fans: gravel cones sloping down from their apex, within FAN_SPREAD of their direction.
        if (landforms) {
            for (Fan fan : deltasByCellFans.get(cell(iu, iv))) {
                // Offsets in blocks from the fan cell, with x wrapped.
                double pu = wrapCells(u - fan.u) * blocksPerCell, pv = (v - fan.v) * blocksPerCell;
                double d = hyp(pu, pv);
                double angle = Math.abs(Math.atan2(pu * fan.dirV - pv * fan.dirU, pu * fan.dirU + pv * fan.dirV));
                if (d >= fan.radius || angle > FAN_SPREAD) {
                    continue;
                }
                // The fan surface falls 0.12 per block from the apex, and up to 6 more toward its
                // sides and rim.
                float top = fan.apex - 0.12f * (float) d
                        - 6 * smoothstep((float) (angle / FAN_SPREAD)) * (float) (d / fan.radius);
                if (top > ground) {
                    ground = Math.round(top);
                    natural = Math.max(natural, top);
                    cover = Cover.GRAVEL;
                }
            }
        }

        // Braided rivers: icy or seasonally flooding rivers outside valley ice, fjords and gorges run
        // twice as wide over gravel.
        boolean inRiver = false;
        // A braid needs an icy or seasonally flooding river outside valley ice, glacier ice,
        // fjords and gorges.
        boolean braided = landforms && river != NO_RIVER
                && (data.ice[river.cell] != 0 || seasons && seasonalFloods(river)) && ice == Column.NO_WATER
                && (!iceSheets || !(glacier[river.cell] > 1)) && !inFjord && !gorge;
        if (braided) {
            river = river.widened(2);
            bank = 8 + 2 * river.half;
        }

        // Close to the shore the river surface drops to sea level; the banks keep the earlier level.
        int bankRy = ry;
        // Near the shore the water drops to 62, while bankRy keeps the earlier level for the
        // banks.
        if (simCalderas && shore < 0.2f) {
            ry = 62;
        }

        // Within the bank, and not below 62, the channel is cut or the bank shaped; other points
        // fall to the branches below.
        if (!inFjord && river.edge < bank && natural >= 62) {
            float low = landforms ? lowland(u, v) : 0;
            if (river.edge <= 0 && braided) {
                // Braided bed: gravel bars between wet channels.
                boolean bar = fine(x, z, 16, 43) + 0.5f * fine(x, z, 64, 44) > 0.25f;
                int core = deepBraids ? channelDepth(x, z, river.edge + river.half, river.half / 2f) : 0;
                ground = Math.min(ground, core > 0 ? ry - 1 - core : bar ? ry : ry - 1);
                water = ry;
                cover = Cover.GRAVEL;
                inRiver = true;
            } else if (river.edge <= 0) {
                // Organic beds use the noisy parabolic profile; otherwise the depth is flat, up to
                // 5.
                ground = Math.min(ground, ry - 1
                        - (organic ? bedDepth(x, z, river.edge + river.half, river.half) : (int) Math.min(5, river.half / 4)));
                water = ry;
                inRiver = true;
            } else {
                // Banks: the ground climbs from the lip to its own height across the bank.
                float e = river.edge / bank;
                // Bank profile across the bank: square root for gorges, benched steps for dry
                // canyons, smoothstep otherwise.
                float s = gorge ? (float) Math.sqrt(e)
                        : canyon && !wetGorge ? benches(e) : smoothstep(e);
                // The lip stands above the surface by a share of the reach's drop. Example: 32
                // blocks per cell, zoom 1 and a drop of 16 give 1 block.
                int lip = landforms ? bankRy + Math.round(1.5f * drop / blocksPerCell * zoom) : ry + 1;
                // Perched banks keep the ground low near the lip for 4 blocks, then rise over the
                // rest of the bank.
                float down = perchedBanks ? smoothstep((river.edge - 4) / Math.max(1, bank - 4)) : 0;
                // Ground below the lip is pulled up toward it, following the perched profile when
                // massifs is on.
                ground = Math.round(lip + (ground < lip && massifs ? down : s) * (ground - lip));
                if (landforms && (gorge || canyon) && (!wetGorge || crag(x, z, e))) {
                    cover = Cover.CLIFF;
                } else if (landforms && ground <= ry + 3 && river.edge < 4) {
                    cover = Cover.BANK;
                }
                // Oxbow lakes beside large lowland rivers.
                if (low > 0.5f && river.flow > 300 && river.edge > 3 && river.edge < 0.8f * bank && fine(x, z, 64, 48) > 0.35f
                        && (!flatOxbows || ground <= ry + 2) && oxbowAt(x, z, u, v).edge < 0) {
                    // Oxbows need a lowland river with over 300 flow, a spot from 3 blocks to 0.8
                    // of the bank out, positive noise, and a second, more meandered river line
                    // through the spot.
                    ground = ry - 2;
                    water = ry;
                }
            }
        } else if (openChannels && !inFjord && river.edge <= 0) {
            // A channel below sea level keeps its bed under the sea.
            ground = Math.min(ground,
                    61 - (braided && deepBraids ? channelDepth(x, z, river.edge + river.half, river.half / 2f)
                            : organic ? bedDepth(x, z, river.edge + river.half, river.half)
                            : (int) Math.min(5, river.half / 4)));
        } else if (openMouths && !inFjord && river.edge < 4 && ground == 62) {
            // Open the river mouth to the sea.
            ground = 61;
        }

        // Deltas: channels across the plain, marsh on it, and shallows beyond its front.
        boolean marsh = false;
        DeltaSpot delta = lowlandRivers && !inFjord ? deltaAt(x, z, u, v) : null;
        // Deltas shape only ground at or below 65.
        if (delta != null && ground <= 65) {
            if (delta.plain && delta.channel) {
                ground = Math.min(ground, 61 - (organic ? bedDepth(x, z, delta.fromAxis, delta.channelHalf)
                        : (int) (delta.channelHalf / 4)));
                water = 62;
            } else if (delta.plain) {
                // The plain is marsh at 63, with low patches at 61 where noise is high.
                ground = Math.max(ground, fine(x, z, 32, 15) > 0.45f ? 61 : 63);
                marsh = true;
            } else {
                // Beyond the front, the shallows drop one block per 4 blocks out from 61.
                ground = Math.max(ground, 61 - Math.round(delta.beyondFront / 4));
            }
        }

        // Lakes: the level of the lake here, optionally taken from the nearest lake with its sill.
        float lakeness = cubic(lakes, u, v);
        float rain = bilinear(data.precipitation, u, v);
        // lakeLevel takes the highest lake within 2 cells.
        float ly = lakeness > 0.02f ? lakeLevel(iu, iv) : Float.NaN;
        float sill = Float.NaN;
        if (nearestLakes && !Float.isNaN(ly)) {
            float[] near = nearestLake(u, v);
            ly = near[0];
            sill = near[1];
        }
        if (!Float.isNaN(ly)) {
            // With lake banks, a column right beside a river is held to just below the river's surface.
            int[] lake = lakeShore(lakeness, rain, ly, sill, ground, water,
                    lakeBanks && river.edge > 0 && river.edge < 1.5f ? ry - 1 : Column.NO_WATER);
            ground = lake[0];
            water = lake[1];
            if (lake[2] != 0) {
                cover = Cover.SALT;
            }
        }

        // Ergs: dunes on dry, uncovered land, growing with aridity.
        if (landforms && !flatErgs && water == Column.NO_WATER && rain < 250 && ground > 64 && cover == Cover.NONE) {
            // Example: rain 150 and full noise give erg 1, so dunes stand up to 9 blocks plus 1.5
            // of ripples.
            float erg = smoothstep((250 - rain) / 100f) * smoothstep(noise(x, z, 512, 40) * 2 + 0.3f);
            if (erg > 0) {
                // Noise with x compressed fourfold makes crests longer along z than across it.
                float crest = 1 - Math.abs(noise(4 * x, z, 128, 41));
                float small = 1 - Math.abs(fine(x, z, 16, 42));
                ground += Math.round(erg * (9 * crest * crest * crest + 1.5f * small));
            }
        }

        // Volcanic cones: their bodies, craters, cinder cones, lava flows, hot springs and maars.
        int lava = Column.NO_WATER;
        boolean volcanic = false, crater = false;
        for (Cone c : conesNear(x, z)) {
            double d = hyp(wrapBlocks(x - c.x), z - c.z);
            // With landforms the check uses radius + 8 as the reach.
            if (d >= (landforms ? c.radius + 8.0 : c.reach())) {
                continue;
            }
            double dc = craterDistance(c, x, z, d);
            // rim is fetched only inside the crater, because fetching it can start probes.
            float rim = dc < c.craterRadius ? craterRim(c) : 0;
            // Pool level sits below the rim by 35% of the crater depth for calderas and 60%
            // otherwise.
            float pool = rim - c.craterDepth * (c.caldera ? 0.35f : 0.6f);
            float wobble = rough * (1 + 0.02f * c.height);
            if (d < c.craterRadius && c.caldera) {
                // Caldera: a wide floor with walls rising toward the rim.
                float wall = smoothstep((float) (d / c.craterRadius - 0.7f) / 0.3f);
                float floor = rim - c.craterDepth;
                ground = Math.round(floor + c.craterDepth * wall * wall + wobble * (0.3f + 0.7f * wall));
                // Half of the calderas hold an off-centre rise on their floor.
                if (hash01(Math.round(c.v.u() * 7919) ^ Math.round(c.v.v() * 104729) + 5) < 0.5f) {
                    double ia = Math.TAU * hash01(Math.round(c.v.u() * 31) + 7);
                    double ix = c.x + 0.4 * c.craterRadius * Math.cos(ia);
                    double iz = c.z + 0.4 * c.craterRadius * Math.sin(ia);
                    double e = hyp(wrapBlocks(x - ix), z - iz);
                    double ir = 0.3 * c.craterRadius;
                    if (e < ir) {
                        // The rise peaks at 0.8 of the depth above the floor and spans 0.3 of the
                        // crater radius.
                        ground = Math.max(ground, Math.round(floor + c.craterDepth * 0.8f * (float) (1 - e / ir)));
                    }
                }
            } else if (dc < c.craterRadius && (realCraters || !ownCraters
                    || !(ground > coneY(c, x, z) + 4 + (rampShores ? c.craterDepth : 0)))
                    && !drowned(c)) {
                // A pit is cut unless ownCraters finds the ground already well above the cone, and
                // never where the crater is drowned.
                ground = pit(c, x, z, dc, ground, rim, wobble);
            } else if (d < c.reach() && !simCalderas) {
                // The cone's flank, fading out toward the edge of its reach for non-legacy cones.
                float s = coneY(c, d) + wobble;
                // Flanks of non-legacy cones fade over the last tenth of a radius.
                float fade = c.legacy ? 1 : smoothstep((float) ((c.reach() - d) / (0.1 * c.radius)));
                if (s > ground) {
                    ground = Math.round(ground + fade * (s - ground));
                }
            }
            // domeY returns Integer.MIN_VALUE away from a dome, so max leaves the ground unchanged
            // there.
            ground = Math.max(ground, domeY(c, x, z));
            // Cinder cones, kept off rivers and water.
            for (float[] k : c.cinders) {
                double e = hyp(wrapBlocks(x - k[0]), z - k[1]);
                double cr = 0.3 * k[2];
                // Cinder cones are skipped within 4 blocks of a river and on water.
                if (e >= k[2] || river.edge < 4 || water != Column.NO_WATER) {
                    continue;
                }
                // Inside 0.3 of its radius a cinder cone has a crater dipping up to 40% below its
                // top; outside that it falls linearly to 0.
                float rise = e < cr ? k[3] - 0.4f * k[3] * (1 - (float) (e * e / (cr * cr)))
                        : k[3] * (float) ((k[2] - e) / (k[2] - cr));
                ground += Math.round(rise);
                volcanic = true;
            }
            // Volcanic ground around the cone, wider for active volcanoes.
            volcanic |= d < c.radius * ((c.v.active() ? 0.35 : 0.12) + 0.08 * noise(x, z, 64, 7));
            // Lava tongues reaching out from an active cone's crater in noisy directions.
            if (landforms && c.v.active() && d > c.craterRadius) {
                double a = Math.atan2(z - c.z, wrapBlocks(x - c.x)) + 0.35 * noise(x, z, 64, 51) + 0.15 * noise(x, z, 32, 52);
                float tongue = noise(40 * Math.cos(a), 40 * Math.sin(a), 16, 50);
                // A tongue reaches 0.35 to 0.8 of the radius where direction noise exceeds 0.15,
                // raising dry ground by up to 2 blocks.
                float reach = (float) (c.radius * (0.35 + 0.45 * Math.pow(Math.max(0, tongue), 0.7)));
                if (tongue > 0.15f && d < reach) {
                    volcanic = true;
                    if (!tongueRivers || water == Column.NO_WATER) {
                        ground += Math.round(2 * smoothstep((tongue - 0.15f) / 0.2f));
                    }
                }
            }

            // Hot springs on the flanks of active or young hotspot volcanoes: at most one per 32-block
            // cell, a spring pool (sometimes a deep geyser vent) ringed by sinter.
            if (ponds && landforms && (c.v.active() || c.v.hotspot() && c.v.age() < 80) && ground > 65) {
                // One candidate per 32-block square in the 3x3 around the point, with 30% of
                // squares holding one, placed at the square centre.
                int gx = (int) Math.floor(x / 32), gz = (int) Math.floor(z / 32);
                int cells = span / 32;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int key = Math.floorMod(gx + dx, cells) * 7919 + (gz + dz) * 104729 + 17;
                        if (hash01(key) > 0.3f) {
                            continue;
                        }
                        double px = (gx + dx + 0.5) * 32, pz = (gz + dz + 0.5) * 32;
                        double out = hyp(wrapBlocks(px - c.x), pz - c.z);
                        // The site needs enough large-scale noise and must lie between 0.3 of the
                        // radius and 8 blocks inside the edge.
                        if (noise(px, pz, 256, 53) < 0.35f || out < 0.3 * c.radius || out > c.radius - 8) {
                            continue;
                        }
                        double r = hyp(wrapBlocks(x - px), z - pz);
                        // Pool radius is 2.5 to 5 blocks, with a 2-block sinter ring around it.
                        double size = 2.5 + 2.5 * hash01(key + 1);
                        if (r >= size + 2) {
                            continue;
                        }
                        int level = gentleShores ? springLevel(key, px, pz, size)
                                : Math.round(landAt(px, pz));
                        if (level == Column.NO_WATER || level <= 65 || nearCrater(px, pz)) {
                            continue;
                        }
                        if (r < size) {
                            // 20% of pools are geysers with a 6-deep vent in the middle.
                            boolean geyser = hash01(key + 2) < 0.2f && r < 1.2;
                            ground = level - (geyser ? 6 : 2);
                            water = level;
                            cover = Cover.SPRING;
                        } else {
                            ground = Math.max(ground, level + 1);
                            cover = Cover.SINTER;
                        }
                    }
                }
            }

            // A crater below its pool level fills: with lava if active and above sea level, else with water.
            if (dc < c.craterRadius && ground < pool && !drowned(c)
                    && (!(c.dome > 0) || !c.v.active())) {
                crater = true;
                // Lava fills only active craters whose pool is above 63; others hold water.
                if (c.v.active() && pool > 63) {
                    lava = (int) pool;
                } else {
                    water = Math.max(water, (int) pool);
                }
            }

            // Maars: small craters, with a lake where their level stands above the ground.
            for (Maar m : c.maars) {
                // Each maar cuts its bowl, and its lake fills only columns that are still dry.
                ground = maar(m, x, z, ground);
                int level = maarLake(m, x, z);
                if (level > ground && water == Column.NO_WATER) {
                    water = level;
                }
            }
        }
        // Karst: sinkholes on dry, wet-climate ground away from rivers.
        if (landforms && water == Column.NO_WATER && ground > 66
                && (variedCenotes
                        ? ponds && rain > 400 && river.edge > 10
                        : rain > 500 && river.edge > 10 && lakeness < 0.01f
                                && Rock.of(data.rock[cell((int) Math.round(u), (int) Math.round(v))]) == Rock.BASIN)) {
            // Varied cenotes allow sinks on any rock with rain above 400 when ponds are on. k[2]
            // is 1 for rubble and 2 for a flooded cenote.
            int[] k = karst(x, z, ground, rain);
            ground = k[0];
            water = k[1];
            if (k[2] != 0) {
                cover = k[2] == 1 ? Cover.SCREE : Cover.CENOTE;
            }
        }

        // Ponds in wet climates or near oases.
        float spring = 0; // added to the bank wetness passed to the biome
        // Ponds need folds, a dry column, and either rain over 360 or a nearby oasis.
        if (ponds && folds && water == Column.NO_WATER && lava == Column.NO_WATER && ice == Column.NO_WATER
                && (rain > 360 || oases && oasisNear[cell((int) Math.round(u), (int) Math.round(v))])) {
            int[] p = pond(x, z, ground);
            ground = p[0];
            if (p[1] != Column.NO_WATER) {
                water = p[1];
                cover = Cover.POND;
            }
            // spring is the oasis greening, added to rain when the biome is chosen.
            spring = p[2];
        }
        // Horns: square-based spires rising to their peak, kept out of filled craters when calderas are on.
        if (landforms && (!calderas || !crater)) {
            for (Horn horn : hornsByCell.get(cell((int) Math.floor(originX + 0.5 + x / 32), (int) Math.floor(originY + 0.5 + z / 32)))) {
                // With real craters, horns near craters are skipped.
                if (realCraters && hornOnCrater(horn)) {
                    continue;
                }
                double dx = wrapBlocks(x - horn.x), dz = z - horn.z;
                double ca = Math.cos(horn.angle), sa = Math.sin(horn.angle);
                // face is the rotated square distance in units of 72 blocks, so each horn is a
                // square pyramid 144 blocks wide that rises 60 blocks on concave faces.
                double face = Math.max(Math.abs(dx * ca + dz * sa), Math.abs(dz * ca - dx * sa)) / 72;
                if (face < 1) {
                    ground += Math.round(horn.height * (float) Math.pow(1 - face, 1.6));
                    if (!nearestLakes) {
                        // Without nearest lakes, a horn also clears water.
                        water = Column.NO_WATER;
                    }
                }
            }
        }
        // Atolls: a reef ring just above sea level around a lagoon, sloping down outside the ring.
        for (Atoll a : atollsNear(x, z)) {
            double d = hyp(wrapBlocks(x - a.x), z - a.z);
            // The reef ring sits at the noisy radius, about 5 blocks wide give or take noise.
            double ring = a.radius * (1 + 0.15 * noise(x, z, 64, 37));
            float half = 5 * (1 + 0.4f * noise(x, z, 32, 38));
            float off = (float) Math.abs(d - ring);
            if (off < half) {
                // The reef stands at 64 where noise allows and at 61 elsewhere.
                ground = fine(x, z, 32, 39) > -0.25f ? 64 : 61; // reef, partly awash
            } else if (d < ring) {
                // The lagoon floor runs from 59 down to 56, deepening inward.
                ground = 59 - Math.round(3 * smoothstep((off - half) / 20)); // lagoon floor
            } else if (off < half + 12) {
                // Outside the reef the slope drops 2 blocks per block for 12 blocks.
                ground = Math.max(ground, 61 - Math.round(2 * (off - half)));
            }
        }
        // Levels at or below the ground are dropped, and lava then overrides water.
        if (lava != Column.NO_WATER && lava <= ground) {
            lava = Column.NO_WATER;
        }
        // Lava takes the column over water.
        if (lava != Column.NO_WATER) {
            water = Column.NO_WATER;
        }
        if (water != Column.NO_WATER && water <= ground) {
            water = Column.NO_WATER;
        }

        // Ice sheets: the sheet's top, thinned by summer warmth, near lakes and by crater heat.
        if (iceSheets) {
            // Ice top comes from the smoothed field; draped ice caps it 12 above the ground.
            float top = cubic(iceTop, u, v);
            if (drapedIce && !blurredIce) {
                top = Math.min(top, ground + 12);
            }
            if (top > ground + 1) {
                float summer = temperature(u, v, ground) + bilinear(data.amplitude, u, v);
                // Ice thins with summer warmth between 11 and 15 degrees; a summer of 13 halves
                // the thickness.
                top = ground + (top - ground) * smoothstep((15 - summer) / 4);
            }
            // Near a lake the ice comes down to a few blocks above its level.
            if (rampShores && !Float.isNaN(ly) && top > ly + 4) {
                // Near lakes, ice above ly + 4 is pulled down as lakeness grows toward 0.15.
                top = ly + 4 + (top - ly - 4) * smoothstep((0.15f - lakeness) / 0.13000001f);
            }
            boolean lake = water != Column.NO_WATER && lakeness > 0.15f;
            if (wetBanks) {
                // Crater heat thins the ice, to nothing inside an active crater.
                top = ground + (top - ground) * (1 - craterHeat(x, z));
            }
            // Ice needs to stand at least two blocks over the ground and any water, and not over a lake.
            boolean over = top > ground + 1 && (water == Column.NO_WATER || top >= water + 2);
            // Ice needs ground at or above 62.
            ice = over && !lake && ground >= 62 ? Math.round(top) : Column.NO_WATER;
        }
        if (ice <= ground || lava != Column.NO_WATER) {
            ice = Column.NO_WATER;
        }
        // Melting ice: bare, or moraine along medial lines of merged glaciers and at the edges.
        if (flowingIce && iceSheets && ice != Column.NO_WATER
                && temperature(u, v, ice) + bilinear(data.amplitude, u, v) > 1) {
            // Ice with summer warmth over 1 melts. Moraine marks merged medial lines within 2
            // blocks of the valley axis, and thin edges; the rest is bare ice.
            float axis = Math.abs(valley.edge + valley.half + 4f * fine(x, z, 64, 90));
            boolean medial = valley != NO_RIVER && merged[valley.cell] && axis < 2;
            cover = medial || edgeRubble(x, z, ice - ground) ? Cover.MORAINE : Cover.BARE_ICE;
        }
        if (ice != Column.NO_WATER) {
            water = Column.NO_WATER;
        }
        // Anything else below sea level is sea.
        if (water == Column.NO_WATER && lava == Column.NO_WATER && ice == Column.NO_WATER && ground < 62) {
            // Any open column still below 62 becomes sea at 62.
            water = 62;
        }
        // Ground is held within -63..765, and levels at 766 or below.
        ground = Math.clamp(ground, -63, 765);
        water = Math.min(water, 766);
        lava = Math.min(lava, 766);
        ice = Math.min(ice, 766);

        // Fold: a strata offset from noise, stronger on higher ground.
        int fold = Math.round(fine(x, z, 512, 5) * (12 + 0.1f * Math.max(0, ground - 63))
                + fine(x, z, 64, 6) * 4);
        // The base fold is up to 12 blocks plus 0.1 per block above sea level, with 4 of fine
        // noise; folded strata add range-following folds.
        if (foldedStrata && folds) {
            fold += strataFold(x, z, u, v);
        }
        if (grabens) {
            // Fault uplift is subtracted so the strata ride up with the block.
            fold -= Math.round(faultUplift(x, z, u, v));
        }
        // Rock is read from a cell jittered by noise, giving ragged boundaries.
        int ru = (int) Math.round(u + 0.4 * noise(x, z, 32, 8)), rv = (int) Math.round(v + 0.4 * noise(x, z, 32, 9));
        Rock rock = Rock.of(data.rock[this.cell(ru, rv)]);
        // Wet banks along large rivers, fading with distance, plus the pond's wetness.
        float big = wetBanks && river != NO_RIVER ? (float) Math.sqrt(Math.min(1f, river.flow() / 2000)) : 0;
        // Example: flow 2000 gives big 1 and 700 extra rain at the water's edge, fading to none 48
        // blocks out; flow 500 gives 350 fading over 24 blocks.
        float banks = (big > 0 ? 700 * big * (1 - smoothstep(Math.max(0, river.edge()) / (48 * big))) : 0)
                + spring;
        // The biome height is the lower of ground and smoothed height when organic, so rough bumps
        // do not shift zones, except where landforms raise ground above a sub-sea smoothed height.
        // Any ice top raises it.
        Biome biome = marsh && ground >= 61 ? marsh(x, z, u, v)
                : biome(x, z, u, v,
                        Math.max(
                                        organic && (!landforms || !(smooth < 63) || ground < 63)
                                                ? Math.min(ground, smooth)
                                                : ground,
                                        ice),
                        banks);
        // Oasis greening above 450 forces an oasis biome.
        if (spring > 450) {
            biome = Biome.OASIS;
        }
        if (richBiomes && water != Column.NO_WATER && water >= ground) {
            // River or lake water at 63 or above gets a river biome, frozen when the winter
            // temperature at the surface is below 0.
            if ((inRiver || smoothCones && lakeness > 0.15f) && water >= 63) {
                biome = winterLook(u, v, temperature(u, v, water)) < 0 ? Biome.FROZEN_RIVER : Biome.RIVER;
            }
        } else if (richBiomes && !marsh && ice == Column.NO_WATER && ground <= 65 && shore > -0.05f && shore < 0.12f) {
            // Shores: stony where cliffy, snowy where cold, else beach.
            biome = landforms && cubic(cliffy, u, v) > 0.4f ? Biome.STONY_SHORE
                    : temperature(u, v, ground) < 0 ? Biome.SNOWY_BEACH : Biome.BEACH;
            // Narrow beaches are gravel.
            if (variedShores && biome == Biome.BEACH && cover == Cover.NONE
                    && beachWidth(x, z, u, v) < 0.7f) {
                cover = Cover.GRAVEL;
            }
        }
        // Cliffs in badlands and deserts become eroded badlands.
        if (forestVariety && cover == Cover.CLIFF && (biome == Biome.BADLANDS || biome == Biome.WOODED_BADLANDS
                || biome == Biome.DESERT)) {
            biome = Biome.ERODED_BADLANDS;
        }
        // Scree away from rivers, on dry, uncovered ground.
        if (scree && river.edge > 16 && cover == Cover.NONE && water == Column.NO_WATER && lava == Column.NO_WATER
                && ice == Column.NO_WATER) {
            // Scree needs at least 16 blocks from any river.
            cover = Cover.SCREE;
        }
        // Ash on dry, non-volcanic ground where it falls.
        if (ashFall && cover == Cover.NONE && !volcanic && water == Column.NO_WATER && ice == Column.NO_WATER
                && ground > 64 && ash(x, z)) {
            cover = Cover.ASH;
        }
        // Ignimbrite sheets where the tuff field is high.
        if (ignimbrites && cover == Cover.NONE && cubic(tuff, u, v) > 0.5f) {
            cover = Cover.IGNIMBRITE;
        }
        return new Column(ground, water, lava, ice, biome, fold, volcanic, rock, cover);
    }

    /** Base radius of each cenote shape, indexed by kind. */
    static final float[] CENOTE_SIZE = {2.5f, 7.0f, 10.0f, 7.0f};

    /**
     * Depth of a braided channel: 0 outside its half-width, otherwise the bed profile.
     */
    private int channelDepth(double x, double z, float fromAxis, float half) {
        return fromAxis >= half ? 0 : organic ? bedDepth(x, z, fromAxis, half) : (int) Math.min(5.0f, half / 4.0f);
    }

    /** Parabolic cross-section with noisy pools and riffles along the bed. */
    private int bedDepth(double x, double z, float fromAxis, float half) {
        // Example: half 12 at the axis gives across 1, deepest 5.5, and with neutral noise 6
        // blocks.
        float across = 1.0f - fromAxis / half * (fromAxis / half);
        float deepest = Math.min(12.0f, 1.5f + half / 3.0f);
        float pools = 1.0f + 0.45f * fine(x, z, 64, 28) + 0.2f * fine(x, z, 16, 29);
        return Math.max(0, Math.round(across * deepest * pools));
    }

    /** Marks glacier heads and ends, and registers horns on high ice-covered summits. */
    private void glacialForms() {
        for (int c = 0; c < w * h; c++) {
            // Only glacier channels with flow above the glacier threshold count. A head is one
            // whose main donor is not such a channel; an end is one whose receiver is ice-free
            // land.
            if (data.ice[c] == 0 || data.flow[c] <= Hydrology.GLACIER_AREA) continue;
            int up = mainDonor[c];
            int r = data.receiver[c];
            glacialHead[c] = up < 0 || data.ice[up] == 0 || data.flow[up] <= Hydrology.GLACIER_AREA;
            glacialEnd[c] = r >= 0 && data.metres[r] >= 0.0f && data.ice[r] == 0;
        }
        for (int c = 0; c < w * h; c++) {
            // Horn candidates are icy cells at 2500 m or more.
            if (data.ice[c] == 0 || data.metres[c] < 2500.0f) continue;
            // A horn needs to be the strict maximum of its 5x5 neighbourhood.
            boolean top = true;
            for (int dy = -2; dy <= 2 && top; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    if ((dx != 0 || dy != 0) && data.metres[cell(c % w + dx, c / w + dy)] >= data.metres[c]) {
                        top = false;
                    }
                }
            }
            if (top) {
                // The angle lies within a quarter turn, which covers every orientation of a
                // square. The horn is filed in a 5x5 square of cells.
                Horn horn = new Horn(wrapBlocks((c % w - originX) * 32), (c / w - originY) * 32,
                        hash01(c) * Math.PI / 2.0, 60.0f);
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        hornsByCell.add(cell(c % w + dx, c / w + dy), horn);
                    }
                }
            }
        }
    }

    /** Flags land cells as cliff or barrier coast, then spreads the flags onto the adjacent sea. */
    private void coastTypes() {
        for (int g = 0; g < w * h; g++) {
            if (data.metres[g] < 0.0f) continue;
            Rock r = Rock.of(data.rock[g]);
            // Hard rock with hills over 250 m within 2 cells makes cliffs; soft rock under 120 m
            // in warm places makes barriers.
            boolean hard = r == Rock.CRATON || r == Rock.OROGEN || r == Rock.ARC || r == Rock.OCEANIC;
            float hills = 0.0f;
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    hills = Math.max(hills, data.metres[cell(g % w + dx, g / w + dy)]);
                }
            }
            if (hard && hills > 250.0f) {
                cliffy[g] = 1.0f;
            }
            if (!hard && hills < 120.0f && data.temperature[g] > 0.0f) {
                barriers[g] = 1.0f;
            }
        }
        for (float[] f : new float[][] {cliffy, barriers}) {
            // Each sea cell takes the strongest flag among its 3x3 neighbours, read from a copy so
            // flags spread only one cell. Then the field is blurred.
            float[] src = f.clone();
            for (int g = 0; g < w * h; g++) {
                if (data.metres[g] >= 0.0f) continue;
                int x = g % w;
                int y = g / w;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        f[g] = Math.max(f[g], src[cell(x + dx, y + dy)]);
                    }
                }
            }
            blur3x3(f);
        }
    }

    private boolean crag(double x, double z, float e) {
        // Crags show where noise beats a threshold that is lowest mid-bank, so cliffs break up
        // toward both ends.
        return fine(x, z, 32, 78) > 4.0f * Math.abs(e - 0.5f) - 0.6f;
    }

    /** River surface per cell, lowest first, cutting gorges into dry (or, where enabled, steep) uplands. */
    private void canyons() {
        Integer[] byHeight = new Integer[w * h];
        for (int g = 0; g < byHeight.length; g++) {
            byHeight[g] = g;
        }
        // Lowest first, so when a receiver lies below its donor its level is set before the donor
        // reads it.
        Arrays.sort(byHeight, (a, b) -> Float.compare(groundY[a], groundY[b]));
        for (int g : byHeight) {
            int r = data.receiver[g];
            if (!Float.isNaN(lakeY[g])) {
                // Lake cells carry the lake surface.
                riverLevel[g] = Math.max(groundY[g], lakeY[g]);
                continue;
            }
            // A river stays no lower than its receiver's level, and at least 62.
            float below = r >= 0 ? Math.max(riverLevel[r], 62.0f) : groundY[g];
            float level = Math.max(groundY[g], below);
            float rain = data.precipitation[g];
            // A cut needs a receiver, flow of 50 or more, ground above 78, a dry climate or wet
            // gorges, and no ice.
            if (r >= 0 && data.flow[g] >= 50.0f && groundY[g] > 78.0f && (rain < 400.0f || wetGorges)
                    && data.ice[g] == 0) {
                // Example: ground 130, rain 250 and flow 200 give want min(50, 41.6), dry 1 and
                // big 1, so the river runs 41.6 below the ground.
                float want = Math.min(50.0f, 0.8f * (groundY[g] - 63.0f - 15.0f));
                float dry = smoothstep((400.0f - rain) / 150.0f);
                float big = smoothstep(data.flow[g] / 200.0f);
                float cut = want * dry * big;
                if (wetGorges && (data.rock[g] == Rock.BASIN.ordinal() || data.rock[g] == Rock.OROGEN.ordinal())) {
                    float steep = smoothstep((groundY[g] - groundY[r] - 2.0f) / 2.0f);
                    // Wet gorges on basin or orogen rock cut steep reaches and keep pace with a
                    // receiver whose river sits more than 3 below its ground.
                    cut = Math.max(cut,
                            Math.min(want, Math.max(want * steep * big, groundY[r] - riverLevel[r] - 3.0f)));
                }
                level = Math.max(below, groundY[g] - cut);
            }
            riverLevel[g] = level;
        }
    }

    /** Shapes the shoreline: cliffs with sea stacks on hard coasts, sand bars and lagoons on soft ones. */
    private float coast(double x, double z, double u, double v, float shore, float natural) {
        // Cliff weight comes from the cliffy field and noise. Height is up to 30 blocks but never
        // above the inland height, which is at least 15.
        float cliff = cubic(cliffy, u, v) * smoothstep((noise(x, z, 256, 31) + 0.35f) / 0.3f);
        float inland = cubic(groundY, u, v) - 63.0f;
        float barrier = cubic(barriers, u, v) * (1.0f - cliff) * smoothstep(noise(x, z, 512, 36) * 2.0f);
        inland = Math.max(inland, 15.0f);
        if (cliff > 0.05f) {
            float height = Math.min(30.0f * cliff * (0.7f + 0.3f * noise(x, z, 64, 35)), inland);
            if (shore > 0.0f) {
                return Math.max(natural, 62.0f + height * smoothstep(shore / 0.03f));
            }
            // Sea stacks stand in nearshore water where fine noise is high.
            if (-shore < 0.12f && fine(x, z, 16, 32) > 0.72f) {
                return 62.0f + 0.8f * height;
            }
            return Math.min(natural, 61.0f - 8.0f * cliff * smoothstep(-shore / 0.05f));
        }
        if (barrier > 0.3f && shore < 0.0f) {
            float out = -shore;
            // Barrier islands stand 0.22 shore units out, with lagoons from 61 down to 59.5 inside
            // them.
            if (Math.abs(out - 0.22f) < 0.05f && noise(x, z, 128, 33) > -0.55f) {
                return 63.5f + 1.5f * Math.max(0.0f, fine(x, z, 16, 34));
            }
            if (out < 0.22f) {
                return Math.min(natural, 61.0f - 1.5f * smoothstep(out / 0.22f));
            }
        }
        return natural;
    }

    /** Gully depth: runnels aligned down the local slope, deeper on steeper and higher ground. */
    private float gullies(double x, double z, double u, double v, float above) {
        double e = 0.05;
        // Gradient in blocks per block from the groundY field.
        double gu = (cubic(groundY, u + e, v) - cubic(groundY, u - e, v)) / (2.0 * e * blocksPerCell);
        double gv = (cubic(groundY, u, v + e) - cubic(groundY, u, v - e)) / (2.0 * e * blocksPerCell);
        double steep = hyp(gu, gv);
        if (steep < 0.05) {
            return 0.0f;
        }
        // (px, pz) points across the slope, so waves along it make crests that run downhill.
        double px = -gv / steep;
        double pz = gu / steep;
        // Depth reaches 12 at a slope of 0.25 and fades in between 20 and 60 blocks above sea
        // level.
        float depth = (float) Math.min(12.0, 12.0 * steep * 4.0) * smoothstep((above - 20.0f) / 40.0f);
        return depth * (gullyWaves(x, z, px, pz, 64, 60) + 0.35f * gullyWaves(x, z, px, pz, 16, 61));
    }

    private final ThreadLocal<long[]> lastSpring = ThreadLocal.withInitial(() -> new long[] {Long.MIN_VALUE, 0L});

    /** Level of a spring at the site, or {@code Integer.MIN_VALUE} where the site is wet or its rim uneven. */
    private int springLevel(int key, double px, double pz, double size) {
        long[] last = lastSpring.get();
        // One-entry per-thread cache keyed by site; asking for the same site again returns the
        // stored level.
        if (last[0] == key) {
            return (int) last[1];
        }
        Column mid = column(px, pz, false);
        int level = mid.ground();
        if (mid.water() != Integer.MIN_VALUE || mid.lava() != Integer.MIN_VALUE || mid.ice() != Integer.MIN_VALUE) {
            level = Integer.MIN_VALUE;
        }
        for (int k = 0; k < 8 && level != Integer.MIN_VALUE; k++) {
            double a = k * Math.PI / 4.0;
            // The rim at size + 1 must stay within 1 block below and 3 above the centre.
            int rim = column(px + (size + 1.0) * Math.cos(a), pz + (size + 1.0) * Math.sin(a), false).ground();
            if (rim < level - 1 || rim > level + 3) {
                level = Integer.MIN_VALUE;
            }
        }
        last[0] = key;
        last[1] = level;
        return level;
    }

    /** Ratio of local rain to the rain the local warmth and summer-rain regime need; 10 where nothing is needed. */
    public float aridity(int realX, int realZ, float y) {
        double x = (double) realX / zoom;
        double z = (double) realZ / zoom;
        double u = warpU(x, z);
        double v = warpV(x, z);
        float t = localTemperature(x, z, u, v, y);
        float rain = bilinear(data.precipitation, u, v)
                * (1.0f + 0.12f * noise(x, z, 256, 24) + 0.06f * noise(x, z, 64, 25));
        float s = bilinear(data.summerRain, u, v);
        // Need grows by 20 per degree plus 140 or 280 for summer rain. Example: 15 degrees and a
        // share of 0.5 need 440, so 220 rain gives 0.5.
        float need = 20.0f * t + (s >= 0.7f ? 280 : s >= 0.3f ? 140 : 0);
        return need <= 0.0f ? 10.0f : rain / need;
    }

    /** Sinkholes and cenotes on a 64-block grid: returns ground, water level and a rubble flag (1 rubble, 2 flooded). */
    private int[] karst(double x, double z, int ground, float rain) {
        int water = Integer.MIN_VALUE;
        int rubble = 0;
        int gx = (int) Math.floor(x / 64.0);
        int gz = (int) Math.floor(z / 64.0);
        // 64-block grid; each square's chance is up to 35%, scaled by rain from 500 to 1100.
        int cells = span / 64;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int key = Math.floorMod(gx + dx, cells) * 7919 + (gz + dz) * 104729;
                if (hash01(key) > 0.35f * smoothstep((rain - 500.0f) / 600.0f)) continue;
                double px = (gx + dx + 0.2 + 0.6 * hash01(key + 1)) * 64.0;
                double pz = (gz + dz + 0.2 + 0.6 * hash01(key + 2)) * 64.0;
                // With maars on, there is no karst near cones.
                if (maars && !conesNear(px, pz).isEmpty()) continue;
                double d = hyp(wrapBlocks(x - px), z - pz);
                if (variedCenotes && hash01(key + 5) < 0.4f) {
                    int kind = (int) (4.0f * hash01(key + 6));
                    // Cenote radius comes from its kind, jittered and divided by zoom.
                    double r = CENOTE_SIZE[kind] * (0.6 + 0.8 * hash01(key + 3)) / zoom;
                    if (d >= 1.5 * r + 2.0 + 1.0) continue;
                    double a = Math.atan2(z - pz, wrapBlocks(x - px));
                    double shore = cenoteShore(px, pz, r, a);
                    if (d >= shore + 2.0) continue;
                    int lo = karstSite(key, px, pz, r, true);
                    if (lo == Integer.MIN_VALUE) continue;
                    int level = lo - (kind == 2 ? 2 + Math.round(hash01(key + 4))
                            : Math.round(Math.min(16.0f, 3.0f + 0.15f * (lo - 63))
                            * (0.7f + 0.6f * hash01(key + 4))) + (kind == 0 ? 4 : 0));
                    if (d >= shore) {
                        ground = Math.max(ground, level);
                        continue;
                    }
                    double t = d / shore;
                    int floor = level - Math.max(1,
                            (int) Math.round((2.0f + 5.0f * hash01(key + 9)) * Math.sqrt(1.0 - t * t)));
                    // Kind 2 rises to the rim in a steep outer ring.
                    if (kind == 2 && t > 0.4) {
                        floor = Math.max(floor,
                                level - 1 + (int) Math.round((lo + 2 - level) * Math.pow((t - 0.4) / 0.6, 1.3)));
                    }
                    // Kind 3 has a collapse ramp on one side.
                    if (kind == 3 && t > 0.3 && Math.cos(a - 2.0 * Math.PI * hash01(key + 10)) > 0.5) {
                        int ramp = level - 1 + (int) Math.round((lo - level + 1) * (t - 0.3) / 0.7);
                        if (ramp > floor) {
                            floor = ramp;
                            rubble = 1;
                        }
                    }
                    // Odd kinds may keep a rubble mound in the middle.
                    if (kind % 2 == 1 && t < 0.45 && hash01(key + 11) < 0.4f) {
                        int mound = level + 2 - (int) Math.round(8.0 * (t / 0.45) * (t / 0.45));
                        if (mound > floor) {
                            floor = mound;
                            rubble = 1;
                        }
                    }
                    ground = Math.min(ground, floor);
                    if (ground < level) {
                        water = level;
                        rubble = 2;
                    }
                } else {
                    double radius = 3.0f + 4.0f * hash01(key + 3);
                    if (d >= radius
                            || variedCenotes && karstSite(key, px, pz, radius, false) == Integer.MIN_VALUE) continue;
                    int depth = 4 + Math.round(8.0f * hash01(key + 4));
                    if (!variedCenotes && hash01(key + 5) < 0.4f && rain > 1200.0f) {
                        water = ground - 4;
                        ground -= depth + 4;
                    } else {
                        ground -= Math.round((float) depth * (float) Math.pow(1.0 - d * d / (radius * radius), 0.7));
                    }
                }
            }
        }
        return new int[] {ground, water, rubble};
    }

    /** Distance from a cenote's centre to its ragged shore in direction {@code a}. */
    private double cenoteShore(double px, double pz, double r, double a) {
        return r * (1.0 + 0.3 * fine(px + 12.0 * Math.cos(a), pz + 12.0 * Math.sin(a), 16, 107)
                + 0.15 * fine(px + 6.0 * Math.cos(a), pz + 6.0 * Math.sin(a), 4, 108));
    }

    private final ThreadLocal<long[]> lastKarst = ThreadLocal.withInitial(() -> new long[] {Long.MIN_VALUE, 0L});

    /**
     * Whether a karst feature may sit here: {@code Integer.MIN_VALUE} if not; for a cenote the lowest
     * rim ground, otherwise {@code Integer.MAX_VALUE}.
     */
    private int karstSite(int key, double px, double pz, double r, boolean cenote) {
        long[] last = lastKarst.get();
        if (last[0] == key) {
            return (int) last[1];
        }
        double cu = warpU(px, pz);
        double cv = warpV(px, pz);
        int lo = Rock.of(data.rock[cell((int) Math.round(cu), (int) Math.round(cv))]) == Rock.BASIN
                && !(cubic(lakes, cu, cv) > 0.01f) && !(riverAt(px, pz, cu, cv).edge < r + 10.0)
                && !(bilinear(data.precipitation, cu, cv) < (cenote ? 1200.0f : 500.0f)) ? Integer.MAX_VALUE
                : Integer.MIN_VALUE;
        // A cenote's rim must be dry, solid, high enough and clear of rivers all round.
        for (int k = 0; cenote && lo != Integer.MIN_VALUE && k < 16; k++) {
            double a = k * Math.PI / 8.0;
            double s = cenoteShore(px, pz, r, a) + 0.5;
            double sx = px + s * Math.cos(a);
            double sz = pz + s * Math.sin(a);
            Column c = column(sx, sz, false);
            lo = c.water() == Integer.MIN_VALUE && c.lava() == Integer.MIN_VALUE && c.ice() == Integer.MIN_VALUE
                    && c.ground() >= 67 && !(riverAt(sx, sz, warpU(sx, sz), warpV(sx, sz)).edge < 12.0f)
                    ? Math.min(lo, c.ground()) : Integer.MIN_VALUE;
        }
        last[0] = key;
        last[1] = lo;
        return lo;
    }

    /** Ponds and oases on a 128-block grid: returns ground, water level and a greening amount around oases. */
    private int[] pond(double x, double z, int ground) {
        int water = Integer.MIN_VALUE;
        float green = 0.0f;
        int gx = (int) Math.floor(x / 128.0);
        int gz = (int) Math.floor(z / 128.0);
        int cells = span / 128;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int key = Math.floorMod(gx + dx, cells) * 6007 + (gz + dz) * 92639 + 17;
                if (hash01(key) > (oases ? 0.4f : 0.3f)) continue;
                double px = (gx + dx + 0.2 + 0.6 * hash01(key + 1)) * 128.0;
                double pz = (gz + dz + 0.2 + 0.6 * hash01(key + 2)) * 128.0;
                double d = hyp(wrapBlocks(x - px), z - pz);
                double radius = (4.0f + 6.0f * hash01(key + 3)) / zoom;
                if (d >= (oases ? 80.0f / zoom : radius + 2.0)) continue;
                double cu = warpU(px, pz);
                double cv = warpV(px, pz);
                float wet = bilinear(data.precipitation, cu, cv);
                float seep = oases ? bilinear(oasisField, cu, cv) : 0.0f;
                if (seep == 0.0f && d >= radius + 2.0
                        || hash01(key) > Math.max(0.3f * smoothstep((wet - 450.0f) / 800.0f), 0.4f * seep)
                        || cubic(lakes, cu, cv) > 0.01f || !conesNear(px, pz).isEmpty()
                        || riverAt(px, pz, cu, cv).edge < radius + 2.0 + (seep > 0.0f ? 1 : 4)) continue;
                if (seep > 0.0f) {
                    radius = (3.0f + 11.0f * hash01(key + 3) * hash01(key + 3)) / zoom;
                }
                double shore = seep > 0.0f
                        ? shore(key, px, pz, radius, Math.atan2(z - pz, wrapBlocks(x - px))) : radius;
                int level = pondLevel(key, px, pz, radius, seep > 0.0f);
                if (level == Integer.MIN_VALUE) continue;
                if (seep > 0.0f) {
                    level++;
                }
                if (seep > 0.0f) {
                    green = Math.max(green,
                            900.0f * (1.0f - smoothstep((float) Math.max(0.0, d - shore - 2.0) / (24.0f
                            * (0.25f + 0.75f * (float) Math.sqrt(Math.max(0.0, radius * zoom - 3.0)
                            / 11.0 / oasisStretch(key)) * (0.7f + 0.6f * hash01(key + 9)))
                            * (1.0f + 0.6f * fine(x, z, 32, 103) + 0.25f * fine(x, z, 8, 104))))));
                }
                if (d >= shore + 2.0) continue;
                int depth = 2 + Math.round(2.0f * hash01(key + 4));
                if (d >= shore) {
                    ground = Math.max(ground, level);
                } else {
                    ground = Math.min(ground,
                            level - Math.max(1,
                            Math.round((float) depth * (float) Math.sqrt(1.0 - d * d / (shore * shore)))));
                    water = level;
                }
            }
        }
        return new int[] {ground, water, Math.round(green)};
    }

    private double oasisStretch(int key) {
        return 1.0f + 3.0f * hash01(key + 7);
    }

    /** Distance from an oasis centre to its shore: a rotated ellipse roughened by noise. */
    private double shore(int key, double px, double pz, double radius, double a) {
        double stretch = oasisStretch(key);
        double along = a - Math.PI * hash01(key + 8);
        double ellipse = radius
                / Math.sqrt(Math.cos(along) * Math.cos(along) / stretch + stretch * Math.sin(along) * Math.sin(along));
        return ellipse * Math.max(0.5,
                1.0f + 0.45f * fine(px + 16.0 * Math.cos(a), pz + 16.0 * Math.sin(a), 16, 105)
                + 0.2f * fine(px + 8.0 * Math.cos(a), pz + 8.0 * Math.sin(a), 4, 106));
    }

    private final ThreadLocal<long[]> lastPond = ThreadLocal.withInitial(() -> new long[]{Long.MIN_VALUE, 0});

    private int pondLevel(int key, double px, double pz, double radius, boolean oasis) {
        long[] last = lastPond.get();
        if (last[0] == key) return (int) last[1];
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        int n = oasis ? 32 : 8;
        for (int k = 0; k <= n; k++) {
            double a = 2 * Math.PI * k / n;
            double r = (k == n) ? 0 : (oasis ? shore(key, px, pz, radius, a) + 0.5 : radius + 1);
            Column c = column(px + r * Math.cos(a), pz + r * Math.sin(a), false);
            // any water, lava or ice on the ring or at the centre: no pond here
            if (c.water() != Column.NO_WATER || c.lava() != Column.NO_WATER
                    || c.ice() != Column.NO_WATER) { lo = Column.NO_WATER; break; }
            if (k == n) {
                // the centre may not sit more than two blocks below the ring's lowest point
                if (c.ground() < lo - 2) lo = Column.NO_WATER;
                break;
            }
            lo = Math.min(lo, c.ground());
            hi = Math.max(hi, c.ground());
        }
        int level = (lo == Column.NO_WATER || hi - lo > 2 || lo < 67) ? Column.NO_WATER : lo - 1;
        last[0] = key;
        last[1] = level;
        return level;
    }

    /** Relaxes ground steeper than {@code limit} per cell step. Sea, river and lake cells keep their height. */
    private void talus() {
        float limit = 1.5f * blocksPerCell;
        boolean[] fixed = new boolean[w * h];
        for (int g = 0; g < w * h; g++)
            fixed[g] = data.metres[g] < 0 || data.flow[g] >= 50 || !Float.isNaN(data.lakeMetres[g]);
        int[] dx = {1, -1, 0, 0, 1, 1, -1, -1}, dy = {0, 0, 1, -1, 1, -1, 1, -1};
        for (int pass = 0; pass < 60; pass++) {
            boolean moved = false;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int g = x + y * w;
                    if (fixed[g] || groundY[g] < 83) continue;
                    for (int k = 0; k < 8; k++) {
                        int ny = y + dy[k];
                        if (ny < 0 || ny >= h) continue;
                        int n = cell(x + dx[k], ny);
                        float excess = groundY[g] - groundY[n] - limit * (k < 4 ? 1 : 1.4142f);
                        if (excess <= 0) continue;
                        groundY[g] -= excess * 0.25f;
                        if (!fixed[n]) groundY[n] += excess * 0.25f;
                        moved = true;
                    }
                }
            if (!moved) break;
        }
    }

    /** 1 where the temperature sits at freezing, falling to 0 one annual amplitude away from it
        (0 where there is no swing at all). */
    private float frost(double u, double v, float y) {
        float a = bilinear(data.amplitude, u, v);
        return a <= 0 ? 0 : Math.clamp(1 - Math.abs(temperature(u, v, y)) / a, 0, 1);
    }

    /** A large river with low banks that swells with summer rain or with partial snowmelt. */
    private boolean seasonalFloods(River r) {
        if (r.flow() < 400 || r.top() - r.bottom() > 3) return false;
        int c = r.cell();
        float melt = Climate.frozenShare(data.temperature[c], data.amplitude[c]);
        return data.summerRain[c] > 0.75f || (melt > 0.3f && melt < 0.7f);
    }

    /** Height of a cone's lava dome at (x, z), or Integer.MIN_VALUE outside the dome or where the crater
        holds water. */
    private int domeY(Cone c, double x, double z) {
        double e = hyp(wrapBlocks(x - c.x), z - c.z) / c.dome;
        if (!(e < 1) || (realCraters && drowned(c))) return Integer.MIN_VALUE;
        float q = (float) (e * e);
        float rim = craterRim(c), floor = rim - c.craterDepth;
        return Math.round(floor + (c.domeTop - c.rim + rim - floor) * (1 - q * q * q)
                + 3 * fine(x, z, 8, 93) * (1 - q));
    }

    /** A crater's rim height: the lowest ground just outside the bowl. Float.NEGATIVE_INFINITY when the crater
        is breached: it overlaps another crater, water or lava reaches it, or a river runs through it. */
    private float craterRim(Cone c) {
        if (!realCraters) return c.rim;
        boolean[] busy = RIMMING.get();
        if (busy[0]) return BREACHED; // asked while another rim is being worked out: answer, don't cache
        float rim = c.edge[0];
        if (!Float.isNaN(rim)) return rim;
        rim = Float.MAX_VALUE;
        for (Cone o : conesNear(c.x, c.z))
            if (o != c && o.craterRadius > 0 && !o.collapsed
                    && hyp(wrapBlocks(o.x - c.x), o.z - c.z) < craterOut(c) + craterOut(o))
                rim = BREACHED;
        double r = c.craterRadius + 1;
        double out = raggedCraters ? 1.3000001f * c.craterRadius + 1 : r;
        busy[0] = true;
        try {
            // sample the ring just outside the bowl, and every other direction halfway in as well
            for (int i = 0; i < 32; i++) {
                double a = Math.PI * i / 16, ca = Math.cos(a) * craterReach(c, a), sa = Math.sin(a) * craterReach(c, a);
                Column at = column(c.x + r * ca, c.z + r * sa, false),
                       in = (i % 2 == 0) ? column(c.x + r * ca / 2, c.z + r * sa / 2, false) : at;
                if (wet(at) || wet(in))
                    rim = BREACHED;
                rim = Math.min(rim, at.ground());
            }
        } finally { busy[0] = false; }
        // a river passing through the crater breaches it
        if (naturalCones && riverAt(c.x, c.z, warpU(c.x, c.z), warpV(c.x, c.z)).edge < out + 1)
            rim = BREACHED;
        c.edge[0] = rim;
        return rim;
    }

    /** Water standing on the ground, or any lava. */
    private static boolean wet(Column c) {
        return (c.water() >= c.ground() && c.water() != Column.NO_WATER) || c.lava() != Column.NO_WATER;
    }
    private static final float BREACHED = Float.NEGATIVE_INFINITY;

    /** The crater bowl's floor at distance {@code d} from the vent, never above {@code ground}. */
    private int pit(Cone c, double x, double z, double d, int ground, float rim, float wobble) {
        float q = (float) (d * d / (c.craterRadius * c.craterRadius));
        if (realCraters)
            return Math.min(ground, Math.max(Math.round(rim - c.craterDepth * (1 - q) + Math.max(0, ground - rim) * q * q + wobble),
                    slopeCraters ? Math.round(ground - (3 * c.craterDepth - wobble) * (1 - q)) : Integer.MIN_VALUE));
        float kept = rampShores ? smoothstep((ground - coneY(c, x, z) - 4) / c.craterDepth) : 0;
        double off = wrappedRims ? wrapBlocks(x - c.x) : x - c.x;
        // blend from the rim height toward the cone's surface where this direction meets the crater edge
        float rimHere = smoothCones && d > 0
                ? rim + (coneY(c, c.x + off * c.craterRadius / d, c.z + (z - c.z) * c.craterRadius / d) - rim) * (float) (d / c.craterRadius)
                : rim;
        int pit = Math.round(rimHere - c.craterDepth * (1 - q) + wobble);
        return Math.round(pit + kept * Math.max(0, ground - pit));
    }

    /** The crater holds water: its vent sits in a lake, or its rim is breached. */
    private boolean drowned(Cone c) {
        return (solidShores && lakes[cell(Math.round(c.v.u()), Math.round(c.v.v()))] > 0.02f)
                || (realCraters && craterRim(c) == BREACHED);
    }

    /** 0 within 1.3 caldera radii of a collapsed cone, easing to 1 at 1.8 radii and beyond. */
    private float rimCalm(double x, double z) {
        float calm = 1;
        for (Cone c : conesNear(x, z))
            if (c.collapsed) {
                double r = (volcanoKinds && c.v.supervolcano() ? (double) c.v.superBlocks() : Volcano.CALDERA_SHARE * c.radius);
                calm = Math.min(calm, smoothstep((float) (hyp(wrapBlocks(x - c.x), z - c.z) / r - 1.3f) / 0.5f));
            }
        return calm;
    }

    /** How far inside a collapsed cone's caldera {@code (x, z)} lies, eased over {@code wall} blocks
        (1 anywhere inside when {@code wall} is not positive). */
    private float insideCaldera(double x, double z, double wall) {
        float in = 0;
        for (Cone c : conesNear(x, z)) {
            double past = c.collapsed
                    ? 1.2 * (volcanoKinds && c.v.supervolcano() ? c.v.superBlocks() : Volcano.CALDERA_SHARE * c.radius) - hyp(wrapBlocks(x - c.x), z - c.z)
                    : 0;
            if (past > 0) in = Math.max(in, wall > 0 ? smoothstep((float) (past / wall)) : 1);
        }
        return in;
    }

    /** Fills {@code out} with the natural ground Y, the valley depth, a flag (0 dry, 1 lake, 2 too low for
        valleys) and a small height wobble. */
    private void valleyLand(double x, double z, float[] out) {
        double u = warpU(x, z), v = warpV(x, z);
        float natural = cubic(groundY, u, v);
        float high = Math.min(hillRoom != null ? cubic(hillRoom, u, v) : Float.MAX_VALUE, natural - 63);
        out[0] = natural;
        if (high <= 20) {
            out[3] = 0;
            out[1] = 0;
            out[2] = 2;
            return;
        }
        float relief = Math.min(talus ? 80 : 120, 0.45f * high) * smoothstep((high - 20) / 60);
        if (calmRims) relief *= rimCalm(x, z);
        if (mesaWoods) relief *= 1 - 0.85f * cubic(sediment, u, v) * smoothstep((natural - 63 - 40) / 30);
        out[1] = Math.min(valleyCap, relief * valleyDepth);
        boolean wet = !Float.isNaN(lakeY[cell((int) Math.round(u), (int) Math.round(v))]);
        out[2] = wet ? 1 : 0;
        out[3] = 4 * (fine(x, z, 64, 130) + 0.5f * fine(x, z, 16, 131));
    }

    /** Ridged multi-octave noise in [0, 1]. */
    private float ridgeline(double x, double z) {
        float r1 = 1 - Math.abs(fine(x, z, 512, 64));
        float r2 = 1 - Math.abs(fine(x, z, 256, 65));
        float r3 = 1 - Math.abs(fine(x, z, 128, 66));
        return (r1 * r1 + 0.5f * r2 * r2 * r1 + 0.25f * r3 * r3 * r2) / 1.75f;
    }

    /** Extra height from rolling foothills and, in mountain belts, folds running along the range contours. */
    private float foothills(double x, double z, double u, double v, float natural) {
        float low = natural - 63;
        float onLand = smoothstep((low - 2) / 10) * (1 - smoothstep(cubic(lakes, u, v) / 0.3f));
        if (onLand <= 0) return 0;
        float bumps = Math.clamp(0.5f + 0.5f * (0.65f * fine(x, z, 128, 68) + 0.35f * fine(x, z, 64, 69)), 0, 1);
        float hills = Math.min(24, 0.2f * Math.max(0, cubic(foothill, u, v))) * bumps
                * (1 - smoothstep((low - 100) / 60));
        float belt = Math.min(1, 3 * cubic(orogen, u, v));
        if (belt <= 0.05f) return onLand * hills;
        double e = 0.5;
        double gu = (cubic(rangeY, u + e, v) - cubic(rangeY, u - e, v)) / (2.0 * e * blocksPerCell);
        double gv = (cubic(rangeY, u, v + e) - cubic(rangeY, u, v - e)) / (2.0 * e * blocksPerCell);
        // distance between successive 24-block contours of the range
        float spacing = (float) (24.0 / Math.max(hyp(gu, gv), 0.0001));
        float even = smoothstep((spacing - 48) / 48) * (1 - smoothstep((spacing - 384) / 256));
        double phase = cubic(rangeY, u, v) / 24f + 0.35 * fine(x, z, 256, 70);
        float crest = (float) (0.5 + 0.5 * Math.cos(2 * Math.PI * phase));
        float plunge = smoothstep((fine(x, z, 512, 71) + 0.5f) / 0.8f);
        float fold = 30 * belt * even * plunge * crest * crest * smoothstep((low - 4) / 12)
                * (1 - smoothstep((low - 80) / 80));
        return onLand * Math.max(hills, fold + 0.5f * hills);
    }

    /** Vertical offset of the rock strata from folding in mountain belts. */
    private int strataFold(double x, double z, double u, double v) {
        float belt = Math.min(1, 3 * cubic(orogen, u, v));
        if (belt <= 0.05f) return 0;
        double phase = cubic(rangeY, u, v) / 24f + 0.35 * fine(x, z, 256, 75);
        float folds = 40 * belt * (0.6f + 0.4f * fine(x, z, 512, 76));
        return Math.round(folds * (float) Math.sin(2 * Math.PI * phase) + 20 * belt * fine(x, z, 128, 77));
    }

    /** Randomly phased waves along the direction (px, pz), centred on jittered grid points and blended with
        Gaussian weights; sharpened toward narrow troughs. */
    private float gullyWaves(double x, double z, double px, double pz, int spacing, int salt) {
        double grid = (double) spacing / zoom;
        int gx = (int) Math.floor(x / grid), gz = (int) Math.floor(z / grid);
        int cells = (int) Math.round(span / grid);
        double sum = 0, weights = 0;
        double sigma = 0.7 * grid;
        double k = 2 * Math.PI / grid;
        for (int dz = -1; dz <= 2; dz++)
            for (int dx = -1; dx <= 2; dx++) {
                int key = Math.floorMod(gx + dx, cells) * 92821 + (gz + dz) * 68917 + salt * 31;
                double cx = (gx + dx + hash01(key)) * grid;
                double cz = (gz + dz + hash01(key + 1)) * grid;
                double ox = wrapBlocks(x - cx), oz = z - cz;
                double wgt = Math.exp(-(ox * ox + oz * oz) / (2.0 * sigma * sigma));
                float strength = massifs ? 0.3f + 0.7f * hash01(key + 3) : 1;
                sum += wgt * strength * Math.cos((ox * px + oz * pz) * k + 2 * Math.PI * hash01(key + 2));
                weights += wgt;
            }
        float wave = (float) (sum / weights);
        return wave > 0 ? (float) Math.sqrt(wave) : -(float) Math.pow(-wave, 1.5);
    }

    /** Large-scale noise in (0, 0.999]. */
    public float variety(int realX, int realZ) {
        double x = (double) realX / zoom, z = (double) realZ / zoom;
        float n = fine(x, z, 1024, 64) + 0.35f * fine(x, z, 256, 65);
        return Math.min(0.999f, 0.5f + 0.5f * (float) Math.tanh(2.5 * n));
    }

    public float patch(int realX, int realZ) {
        double x = (double) realX / zoom, z = (double) realZ / zoom;
        return 0.7f * fine(x, z, 32, 62) + 0.3f * fine(x, z, 8, 63);
    }

    /** Maps [0, 1] onto four steps with smoothed risers. */
    private static float benches(float e) {
        float k = Math.clamp(e, 0, 1) * 4;
        float step = (float) Math.floor(k);
        return Math.min(1, (step + smoothstep((k - step - 0.6f) / 0.4f)) / 4);
    }

    /** A value in [0, 1) for the given key, mixed with the world seed. */
    private float hash01(int cell) {
        long hash = cell * 0x9E3779B97F4A7C15L ^ seed;
        hash = (hash ^ hash >>> 31) * 0xBF58476D1CE4E5B9L;
        return (hash >>> 40 & 0xffffL) / 65536f;
    }

    private boolean hornOnCrater(Horn horn) {
        for (Cone c : conesNear(horn.x, horn.z))
            if (c.craterRadius > 0 && hyp(wrapBlocks(horn.x - c.x), horn.z - c.z) < craterOut(c) + 72f)
                return true;
        return false;
    }

    private boolean nearCrater(double x, double z) {
        for (Cone c : conesNear(x, z))
            if (hyp(wrapBlocks(x - c.x), z - c.z) < 2f * c.craterRadius + 8.0)
                return true;
        return false;
    }

    /** The natural ground height plus detail noise that grows with the height above sea level. */
    private float landAt(double x, double z) {
        double u = warpU(x, z), v = warpV(x, z);
        float natural = cubic(groundY, u, v);
        float above = Math.max(0, Math.min(hillRoom != null ? cubic(hillRoom, u, v) : Float.MAX_VALUE, natural - 63));
        return natural + detail(x, z) * (5 + 0.06f * above);
    }

    /** 1 at sea level, fading to 0 twenty blocks up; 0 without lowland rivers. */
    private float lowland(double u, double v) {
        return lowlandRivers ? Math.clamp(1 - (cubic(groundY, u, v) - 63) / 20, 0, 1) : 0;
    }

    /** The nearest river to (x, z), meandered by noise and widened in the lowlands. */
    private River riverAt(double x, double z, double u, double v) {
        float low = lowland(u, v);
        double mu = low > 0 ? low * 2f / zoom * (fine(x, z, 128, 11) + 0.5 * fine(x, z, 64, 16)) : 0;
        double mv = low > 0 ? low * 2f / zoom * (fine(x, z, 128, 12) + 0.5 * fine(x, z, 64, 17)) : 0;
        if (!wildRivers)
            return nearestRiver(u + mu, v + mv, (byte) 0, organic ? 50 : 200).widened(1 + 0.5f * low);
        double twist = 12.0 * (0.5 + 0.5 * low) / blocksPerCell;
        mu += twist * (fine(x, z, 64, 70) + 0.5 * fine(x, z, 32, 71) + 0.25 * fine(x, z, 16, 76));
        mv += twist * (fine(x, z, 64, 72) + 0.5 * fine(x, z, 32, 73) + 0.25 * fine(x, z, 16, 77));
        River r = nearestRiver(u + mu, v + mv, (byte) 0, 60);
        if (r == NO_RIVER) return r;
        r = r.widened((1 + 0.5f * low) * (1 + 0.25f * fine(x, z, 64, 74)));
        float ragged = 1.2f * fine(x, z, 8, 75);
        int up = mainDonor[r.cell()];
        float edge = r.edge() + ragged;
        // headwaters: narrow near the source, with a more irregular bank
        if (riverHeads && (up < 0 || data.flow[up] <= 60)) {
            r = r.widened(0.15f + 0.85f * smoothstep(r.t() / 0.7f));
            edge = r.edge() + ragged;
            if (edge > 0)
                edge *= Math.max(0.3f, 1 + 0.6f * (1 - r.t()) * (fine(x, z, 16, 105) + 0.5f * fine(x, z, 8, 106)));
        }
        return new River(edge, r.half(), r.y(), r.ice(), r.flow(), r.top(), r.bottom(), r.t(), r.cell(), r.incision());
    }

    private River oxbowAt(double x, double z, double u, double v) {
        double mu = 3.2 / zoom * (fine(x, z, 128, 45) + 0.5 * fine(x, z, 64, 46));
        double mv = 3.2 / zoom * (fine(x, z, 128, 47) + 0.5 * fine(x, z, 64, 49));
        return nearestRiver(u + mu, v + mv, (byte) 0, 300);
    }

    private static float troughFraction(River valley, float width) {
        return valley == NO_RIVER ? 1.0F : (valley.edge + valley.half) / (troughWidth(valley) * width);
    }

    /** Lowest glacial trough floor reaching this spot from the glaciated segments nearby. */
    private int troughCut(double u, double v, int ground, float width) {
        int iu = (int) Math.round(u);
        int iv = (int) Math.round(v);
        int cut = ground;
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                int cy = iv + dy;
                if (cy >= 0 && cy < h) {
                    int c = cell(iu + dx, cy);
                    int r = data.receiver[c];
                    if (r >= 0 && !(data.metres[c] < 0.0F) && data.ice[c] >= Hydrology.GLACIATED && !(data.flow[c] <= Hydrology.GLACIER_AREA)) {
                        double au = iu + dx;
                        double su = wrap(r % w - c % w);
                        double sv = r / w - cy;
                        double t = Math.clamp(((u - au) * su + (v - cy) * sv) / (su * su + sv * sv), 0.0, 1.0);
                        float dist = (float) hyp(u - au - t * su, v - cy - t * sv) * blocksPerCell;
                        float floor = Math.max(groundY[c] + (float) t * (groundY[r] - groundY[c]), 62.0F) + 1.0F;
                        float base = Math.min(64.0F, 40.0F + 0.3F * (float) Math.sqrt(data.flow[c])) * width;
                        float wide = Math.min(1.5F, Math.max(1.0F, (ground - floor) / base));
                        float f = dist / (base * wide);
                        if (f < 1.0F) {
                            cut = Math.min(cut, trough(floor, ground, f));
                        }
                    }
                }
            }
        }
        return cut;
    }

    private static float troughWidth(River valley) {
        return Math.min(64.0F, 40.0F + 0.3F * (float) Math.sqrt(valley.flow));
    }

    /** Glacier thickness per cell, accumulating ice flux from the highest cells downstream. */
    private float[] glaciers() {
        float[] flux = new float[w * h];
        float[] thick = new float[w * h];
        long[] order = new long[w * h];
        for (int g = 0; g < order.length; g++) {
            // Sortable key from the float bits, with the cell index in the low word.
            int bits = Float.floatToIntBits(data.metres[g]);
            order[g] = (long) (bits ^ bits >> 31 & 0x7fffffff) << 32 | g;
        }
        Arrays.sort(order);
        for (int i = order.length - 1; i >= 0; i--) {
            int g = (int) order[i];
            if (!(data.metres[g] < 0.0F)) {
                float t = data.temperature[g];
                float balance;
                if (seasons) {
                    float a = data.amplitude[g];
                    float s = data.summerRain[g];
                    float frozen = Climate.frozenShare(t, a);
                    float snowShare = frozen <= 0.5F ? (1.0F - s) * 2.0F * frozen
                            : 1.0F - s + s * 2.0F * (frozen - 0.5F);
                    balance = data.precipitation[g] / 1000.0F * snowShare - 2.2F * Climate.warmMean(t, a);
                } else {
                    float snow = data.precipitation[g] / 1000.0F * Math.clamp((-4.0F - t) / 4.0F, 0.0F, 1.0F);
                    balance = t < -4.0F ? snow : -0.7F * (t + 4.0F);
                }
                flux[g] = Math.max(0.0F, flux[g] + balance);
                if (!(flux[g] <= 0.0F)) {
                    int r = data.receiver[g];
                    boolean steep = flowingIce && r >= 0 && (groundY[g] - groundY[r]) / blocksPerCell > 0.6F;
                    thick[g] = steep ? 0.0F
                            : Math.min(40.0F,
                            Math.max(0.0F, 8.0F * (float) Math.pow(flux[g], 0.4) - (flowingIce ? 5.0F : 0.0F)));
                    if (r >= 0 && data.metres[r] >= 0.0F) {
                        flux[r] += flux[g];
                    }
                }
            }
        }
        return thick;
    }

    private int fjordCut(River fjord, int ground, float t) {
        float floor = 61.0F - Math.min(44.0F, 24.0F + 0.15F * (float) Math.sqrt(fjord.flow));
        if (fjord.cell >= 0 && data.receiver[fjord.cell] >= 0 && data.metres[data.receiver[fjord.cell]] < 0.0F) {
            floor = Math.max(floor, 58.0F - (58.0F - floor) * (1.0F - smoothstep((fjord.t - 0.4F) / 0.4F)));
        }
        float rim = Math.max(ground,
                fjordRim[fjord.cell]
                + fjord.t * (fjordRim[Math.max(0, data.receiver[fjord.cell])] - fjordRim[fjord.cell]));
        if (t >= 1.0F) {
            return Math.round(Math.max(ground, rim + (ground - rim) * smoothstep((t - 1.0F) / 1.0F)));
        }
        return Math.round(floor + (rim - floor) * (float) Math.pow(t, 3.0));
    }

    private static int trough(float floor, int ground, float t) {
        return Math.round(floor + (ground - floor) * t * t);
    }

    /** Closest river segment around the cell position, or {@link #NO_RIVER}. */
    private River nearestRiver(double u, double v, byte minIce, float minFlow) {
        int iu = (int) Math.round(u);
        int iv = (int) Math.round(v);
        int n = minIce != Hydrology.FJORD && (!glacierFlow || minIce != Hydrology.GLACIATED) ? 2 : 3;
        if (minIce > 0 && minFlow == Hydrology.GLACIER_AREA && iceNear[cell(iu, iv)] < minIce) {
            return NO_RIVER;
        }
        River best = NO_RIVER;
        for (int dy = -n; dy <= n; dy++) {
            for (int dx = -n; dx <= n; dx++) {
                int cy = iv + dy;
                if (cy >= 0 && cy < h) {
                    int c = cell(iu + dx, cy);
                    int r = data.receiver[c];
                    if (r >= 0 && !(data.metres[c] < 0.0F) && data.ice[c] >= minIce && !(data.flow[c] <= minFlow)
                            && (!lakeRivers || minIce != 0 || Float.isNaN(lakeY[c]) || Float.isNaN(lakeY[r]))) {
                        double au = iu + dx;
                        double bu = au + wrap(r % w - c % w);
                        double bv = r / w;
                        double su = bu - au;
                        double sv = bv - cy;
                        boolean mouth = lakeMouths && minIce == 0 && !Float.isNaN(lakeY[r]);
                        double reach = minIce == Hydrology.FJORD && data.metres[r] < 0.0F || mouth ? 2.0 : 1.0;
                        double t = Math.clamp(((u - au) * su + (v - cy) * sv) / (su * su + sv * sv), 0.0, reach);
                        if (mouth && t > 1.0) {
                            float lake = cubic(lakes, u, v);
                            if (lake > 0.5F || lake < lakes[r]) {
                                t = 1.0;
                            }
                        }
                        float dist = (float) hyp(u - au - t * su, v - cy - t * sv) * blocksPerCell;
                        float half = riverWidth * Math.min(40.0F,
                                organic ? 0.5F + 0.13F * (float) Math.sqrt(data.flow[c])
                                : 2.0F + 0.12F * (float) Math.sqrt(data.flow[c]));
                        if (organic && t <= 1.0 && dist - 0.5 * blocksPerCell - half < best.edge) {
                            // Measure against a Catmull–Rom curve through the upstream and downstream cells.
                            int up = mainDonor[c];
                            int down = data.receiver[r];
                            double pu0 = up < 0 ? 2.0 * au - bu : au + wrap(up % w - c % w);
                            double pv0 = up < 0 ? 2 * cy - bv : up / w;
                            double pu3 = down < 0 ? 2.0 * bu - au : bu + wrap(down % w - r % w);
                            double pv3 = down < 0 ? 2.0 * bv - cy : down / w;
                            double bestD = Double.MAX_VALUE;
                            double prevU = au;
                            double prevV = cy;
                            for (int k = 1; k <= 8; k++) {
                                double s = k / 8.0;
                                double qu = catmullD(pu0, au, bu, pu3, s);
                                double qv = catmullD(pv0, cy, bv, pv3, s);
                                double eu = qu - prevU;
                                double ev = qv - prevV;
                                double len2 = eu * eu + ev * ev;
                                double f = len2 == 0.0 ? 0.0
                                        : Math.clamp(((u - prevU) * eu + (v - prevV) * ev) / len2, 0.0, 1.0);
                                double dd = hyp(u - prevU - f * eu, v - prevV - f * ev);
                                if (dd < bestD) {
                                    bestD = dd;
                                    t = (k - 1 + f) / 8.0;
                                }
                                prevU = qu;
                                prevV = qv;
                            }
                            dist = (float) bestD * blocksPerCell;
                        }
                        if (dist - half < best.edge) {
                            float[] lv = minIce == 0 ? riverLevel : groundY;
                            float top = lv[c];
                            float bottom = Math.max(lv[r], 62.0F);
                            float along = (float) Math.min(t, 1.0);
                            float cut = groundY[c] - lv[c] + along * (groundY[r] - lv[r] - (groundY[c] - lv[c]));
                            best = new River(dist - half, half, top + along * (bottom - top), data.ice[c], data.flow[c],
                                    top, bottom, along, c, cut);
                        }
                    }
                }
            }
        }
        return best;
    }

    /** One RGB colour per planet cell, shaded by east-west slope, with volcanoes marked. */
    public int[] mapColors(boolean geology) {
        int[] rgb = new int[w * h];
        int[] top = new int[w * h];
        IntStream.range(0, h).parallel().forEach(cy -> {
            for (int cx = 0; cx < w; cx++) {
                int g = cx + cy * w;
                int x = wrap(cx - originX) * blocksPerCell;
                int z = (cy - originY) * blocksPerCell;
                Column col = column(x, z);
                top[g] = col.ground();
                boolean sea = col.water() == 62 && col.ground() < 62;
                boolean river = !sea && col.water() != Integer.MIN_VALUE;
                double sx = (double) x / zoom;
                double sz = (double) z / zoom;
                int reach = blocksPerCell / 2 - 2;
                int step = Math.max(7, 2 * reach / 8);
                boolean near = !sea && !river
                        && nearestRiver(warpU(sx, sz), warpV(sx, sz), (byte) 0, 200.0F).edge < 1.5F * blocksPerCell;
                Biome biome = col.biome();
                if (near) {
                    // Probe the cell's area for water the centre sample missed.
                    probe: for (int oz = -reach; oz <= reach; oz += step) {
                        for (int ox = -reach; ox <= reach; ox += step) {
                            double px = (double) (x + ox) / zoom;
                            double pz = (double) (z + oz) / zoom;
                            double pu = warpU(px, pz);
                            double pv = warpV(px, pz);
                            if (!(riverAt(px, pz, pu, pv).edge > 2.0F) || !(cubic(lakes, pu, pv) < 0.4F)) {
                                Column s = column(x + ox, z + oz);
                                if (s.water() != Integer.MIN_VALUE) {
                                    river = true;
                                    break probe;
                                }
                            }
                        }
                    }
                }
                if (near && !river && wetBanks && !geology
                        && (biome == Biome.DESERT || biome == Biome.STEPPE || biome == Biome.BADLANDS)) {
                    // Dry cells beside a river take the greener biome of their banks.
                    banks: for (int oz = -reach; oz <= reach; oz += step) {
                        for (int ox = -reach; ox <= reach; ox += step) {
                            Biome other = column(x + ox, z + oz).biome();
                            if (other == Biome.SAVANNA || other == Biome.GRASSLAND || other == Biome.TEMPERATE_FOREST
                                    || other == Biome.TROPICAL_SEASONAL_FOREST) {
                                biome = other;
                                break banks;
                            }
                        }
                    }
                }
                rgb[g] = col.lava() != Integer.MIN_VALUE ? 0xFF5A14
                        : river ? 0x1E46B4
                        : col.ice() != Integer.MIN_VALUE && !geology ? 0xC8E6F5 : geology ? col.rock().color : biome.color;
            }
        });
        for (int g = 0; g < rgb.length; g++) {
            int x = g % w;
            int row = g - x;
            if (rgb[g] != 0x1E46B4 && top[g] >= 62) {
                float f = Math.clamp(1.0F + (top[row + Math.floorMod(x - 1, w)] - top[row + (x + 1) % w]) * 0.015F,
                        0.4F, 1.6F);
                int c = rgb[g];
                int r = c >> 16 & 0xff;
                int gr = c >> 8 & 0xff;
                int b = c & 0xff;
                rgb[g] = f <= 1.0F ? (int) (r * f) << 16 | (int) (gr * f) << 8 | (int) (b * f)
                        : (int) (r + (255 - r) * (f - 1.0F)) << 16 | (int) (gr + (255 - gr) * (f - 1.0F)) << 8
                        | (int) (b + (255 - b) * (f - 1.0F));
            }
        }
        for (Volcano v : data.volcanoes) {
            if (v.gone()) {
                continue;
            }
            int x = (int) v.u();
            int y = (int) v.v();
            int c = v.active() ? 0xE03C1E : 0x50403A;
            for (int k = -1; k <= 1; k++) {
                rgb[Math.floorMod(x + k, w) + y * w] = c;
                rgb[x + Math.clamp(y + k, 0, h - 1) * w] = c;
            }
        }
        return rgb;
    }

    /** Nearest lake level, and a clearly higher lake about as near (else NaN). */
    private float[] nearestLake(double u, double v) {
        int iu = (int) Math.round(u);
        int iv = (int) Math.round(v);
        float level = Float.NaN;
        float high = Float.NaN;
        double best = Double.MAX_VALUE;
        double bestHigh = Double.MAX_VALUE;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                float l = lakeY[cell(iu + dx, iv + dy)];
                if (!Float.isNaN(l)) {
                    double d = hyp(iu + dx - u, iv + dy - v);
                    if (d < best) {
                        best = d;
                        level = l;
                    }
                }
            }
        }
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                float l = lakeY[cell(iu + dx, iv + dy)];
                double d = hyp(iu + dx - u, iv + dy - v);
                if (!Float.isNaN(l) && l > level + 1.0F && d < bestHigh) {
                    bestHigh = d;
                    high = l;
                }
            }
        }
        return new float[]{level, bestHigh - best < 0.25 ? high : Float.NaN};
    }

    /** Highest lake level around the cell; NaN if none. */
    private float lakeLevel(int iu, int iv) {
        float level = Float.NaN;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                float l = lakeY[cell(iu + dx, iv + dy)];
                if (!Float.isNaN(l) && (Float.isNaN(level) || l > level)) {
                    level = l;
                }
            }
        }
        return level;
    }

    public Biome biomeAtCached(int realX, int realZ) {
        if (!richBiomes) {
            return biomeAt(realX, realZ);
        }
        Column c = ready(relaxedTiles, realX, realZ, 256);
        if (c == null) {
            c = ready(baseBlocks, realX, realZ, 64);
        }
        return c != null ? c.biome() : biomeAt(realX, realZ);
    }

    /** The cached column at x,z if its tile has finished computing, else null. */
    private static Column ready(ConcurrentHashMap<Long, CompletableFuture<Column[]>> map, int x, int z, int size) {
        int kx = Math.floorDiv(x, size);
        int kz = Math.floorDiv(z, size);
        CompletableFuture<Column[]> f = map.get((long) kx << 32 | kz & 0xffffffffL);
        return f != null && f.isDone() && !f.isCompletedExceptionally()
                ? f.join()[x - kx * size + (z - kz * size) * size] : null;
    }

    public Biome biomeAt(int realX, int realZ) {
        if (richBiomes) {
            return column(realX, realZ).biome();
        }
        double x = (double) realX / zoom;
        double z = (double) realZ / zoom;
        double u = warpU(x, z);
        double v = warpV(x, z);
        float y = cubic(groundY, u, v);
        for (Cone c : conesNear(x, z)) {
            double d = hyp(wrapBlocks(x - c.x), z - c.z);
            if (d < c.reach() && !c.collapsed) {
                y = Math.max(y, coneY(c, x, z));
            }
        }
        DeltaSpot delta = lowlandRivers ? deltaAt(x, z, u, v) : null;
        if (delta != null && delta.plain && y <= 65.0F) {
            return marsh(x, z, u, v);
        }
        return biome(x, z, u, v, y);
    }

    private Biome marsh(double x, double z, double u, double v) {
        float t = temperature(u, v, 63.0F);
        return t > 20.0F ? Biome.MANGROVE : t > 5.0F ? Biome.SWAMP : biome(x, z, u, v, 63.0F);
    }

    private Biome biome(double x, double z, double u, double v, float y) {
        return biome(x, z, u, v, y, 0.0F);
    }

    private Biome biome(double x, double z, double u, double v, float y, float banks) {
        float t = localTemperature(x, z, u, v, y);
        float rain = bilinear(data.precipitation, u, v) + banks;
        if (organic) {
            rain *= 1.0F + 0.12F * noise(x, z, 256, 24) + 0.06F * noise(x, z, 64, 25);
        }
        Biome b = seasons
                ? Biome.classify(toMetres(y), t, rain, bilinear(data.amplitude, u, v), bilinear(data.summerRain, u, v))
                : Biome.classify(toMetres(y), t, rain, iceCapBelow);
        return richBiomes ? zone(b, toMetres(y), t, rain, x, z) : b;
    }

    private Biome patches(Biome b, float metres, float t, float rain,
            double x, double z) {
        float patch = noise(x, z, 512, 55) + 0.5f * noise(x, z, 256, 56);
        float other = noise(x, z, 256, 57);
        if ((b == Biome.TEMPERATE_FOREST || b == Biome.GRASSLAND)
                && t > 12f && t < 18f && rain > 900f && metres > 400f
                && other > 0.45f) return Biome.CHERRY_GROVE;
        if (b == Biome.TEMPERATE_FOREST) {
            if (rain > 1000f && patch > 0.15f) return Biome.DARK_FOREST;
            if (t < 12f && rain > 800f && patch < -0.45f)
                return Biome.OLD_GROWTH_BIRCH_FOREST;
            if (t < 14f && patch < -0.15f) return Biome.BIRCH_FOREST;
            if (t > 13f && other > 0.25f) return Biome.FLOWER_FOREST;
        }
        if (b == Biome.TAIGA) {
            boolean snowy = longWinters
                    ? winterLook(warpU(x, z), warpV(x, z), t) < 0f
                    : t < 3f;
            if (snowy) return Biome.SNOWY_TAIGA;
            if (rain > 700f && patch > 0.1f) return Biome.OLD_GROWTH_PINE_TAIGA;
        }
        if (b == Biome.DESERT && metres > (softBadlands ? 800f : 500f)
                && (!softBadlands || (raggedBadlands
                        ? bilinear(sediment, warpU(x, z), warpV(x, z))
                                + 0.25f * noise(x, z, 64, 58) > 0.5f
                        : Rock.of(data.rock[
                                cell((int) Math.round(warpU(x, z)),
                                        (int) Math.round(warpV(x, z)))])
                                == Rock.BASIN)))
            return !(rain > 200f) && !(mesaWoods && metres > 1500f)
                    ? Biome.BADLANDS : Biome.WOODED_BADLANDS;
        if (massifs && b == Biome.ICE_CAP)
            return noise(x, z, 256, 67) > 0.55f
                    ? Biome.ICE_SPIKES : Biome.SNOWY_PLAINS;
        return b;
    }

    private Biome zone(Biome b, float metres, float t, float rain,
            double x, double z) {
        if (metres < 0) {
            boolean deep = metres < -1000;
            return t < -2 ? deep ? Biome.DEEP_FROZEN_OCEAN : Biome.FROZEN_OCEAN
                    : t < 10 ? deep ? Biome.DEEP_COLD_OCEAN : Biome.COLD_OCEAN
                    : t < 20 ? deep ? Biome.DEEP_OCEAN : Biome.OCEAN
                    : t < 25 ? deep ? Biome.DEEP_LUKEWARM_OCEAN
                        : Biome.LUKEWARM_OCEAN : Biome.WARM_OCEAN;
        }
        if (metres < 1000) return forestVariety
                ? patches(b, metres, t, rain, x, z) : b;
        if (b == Biome.SNOWY_PEAKS)
            return metres > 3000f && t < -6f ? Biome.JAGGED_PEAKS : b;
        if (b == Biome.ROCKY_PEAKS) return b;
        if (t < -2) return Biome.SNOWY_SLOPES;
        if (t < 4) return rain >= 400f ? Biome.GROVE : Biome.WINDSWEPT_HILLS;
        if (t < 12 && metres > 1500f && rain >= 350f
                && noise(x, z, 256, 54) > -0.3f) return Biome.MEADOW;
        if (rain < 600f) return mesaWoods && bilinear(sediment,
                warpU(x, z), warpV(x, z)) > 0.5f
                ? Biome.WOODED_BADLANDS : Biome.WINDSWEPT_HILLS;
        return b;
    }

    private float localTemperature(double x, double z, double u, double v, float y) {
        return temperature(u, v, y)
            + (organic ? 1.5f * noise(x, z, 256, 22)
                + 0.75f * noise(x, z, 64, 23) : 0f);
    }

    public float snowTemperature(int realX, int realZ, float y) {
        double x = realX / (double) zoom, z = realZ / (double) zoom;
        double u = warpU(x, z), v = warpV(x, z);
        return winterLook(u, v, localTemperature(x, z, u, v, y));
    }

    private float winterLook(double u, double v, float t) {
        return longWinters ? t + 0.5f * bilinear(data.amplitude, u, v) : t;
    }

    private float temperature(double u, double v, float y) {
        float cellTemp = bilinear(data.temperature, u, v);
        float cellMetres = Math.max(bilinear(data.metres, u, v), 0f);
        return cellTemp - Climate.LAPSE_RATE * (Math.max(toMetres(y), 0f) - cellMetres);
    }

    private int spawnCell(double[] start) {
        // land worth spawning on: pleasant climate, clear of volcanoes,
        // no lake, little river flow, away from the coast
        boolean[] volcanic = new boolean[w * h];
        for (Volcano v : data.volcanoes) {
            if (v.gone()) continue;
            int reach = Float.isNaN(v.baseMetres()) ? v.hotspot() ? 34 : 18
                    : (int) Math.ceil(v.radiusBlocks() / 32f);
            for (int dy = -reach; dy <= reach; dy++)
                for (int dx = -reach; dx <= reach; dx++)
                    if (dx * dx + dy * dy <= reach * reach)
                        volcanic[cell((int) v.u() + dx, (int) v.v() + dy)] = true;
        }
        List<Integer> good = new ArrayList<>();
        int anyLand = 0;
        for (int g = 0; g < w * h; g++) {
            if (data.metres[g] < 0) continue;
            anyLand = g;
            Biome b = Biome.classify(data.metres[g], data.temperature[g],
                    data.precipitation[g], iceCapBelow);
            boolean pleasant = b == Biome.GRASSLAND || b == Biome.TEMPERATE_FOREST
                    || b == Biome.SAVANNA || b == Biome.TROPICAL_SEASONAL_FOREST;
            if (pleasant && !volcanic[g] && Float.isNaN(data.lakeMetres[g])
                    && data.flow[g] < 200 && inland(g, 3)) good.add(g);
        }
        if (good.isEmpty()) return anyLand;
        // no hint: any works, vary it with the seed
        if (start == null)
            return good.get(Math.floorMod(Long.hashCode(seed), good.size()));
        // latitude/longitude given: the nearest pleasant cell wins
        double x = (start[1] + 180) / 360 * w - 0.5;
        double y = (1 - Math.sin(Math.toRadians(start[0]))) / 2 * h - 0.5;
        return good.stream().min(Comparator.comparingDouble(g -> {
            double dx = Math.abs(g % w - x);
            return Math.pow(Math.min(dx, w - dx), 2) + Math.pow(g / w - y, 2);
        })).get();
    }

    private boolean inland(int g, int radius) {
        for (int dy = -radius; dy <= radius; dy++)
            for (int dx = -radius; dx <= radius; dx++) {
                int y = g / w + dy;
                // off the map north/south counts as sea
                if (y < 0 || y >= h || data.metres[cell(g % w + dx, y)] < 0)
                    return false;
            }
        return true;
    }

    /** Block z → latitude. */
    public double latitude(double z) {
        return Climate.latitudeAt(originY + 0.5 + z / blocksPerCell, h);
    }

    public double longitude(double x) {
        double deg = x / circumference * 360 % 360;
        return deg >= 180 ? deg - 360 : deg < -180 ? deg + 360 : deg;
    }

    /** Block → position in map cells; wraps east-west, not north-south. */
    public double[] mapPosition(double x, double z) {
        double u = (originX + 0.5 + x / blocksPerCell) % w;
        return new double[] { u < 0 ? u + w : u, originY + 0.5 + z / blocksPerCell };
    }

    public int northPoleZ() {
        return (int) Math.round((-0.5 - originY) * blocksPerCell);
    }

    public int southPoleZ() {
        return (int) Math.round((h - 0.5 - originY) * blocksPerCell);
    }

    /** A map cell → its block-space position, wrapped east-west to the nearest copy. */
    public int[] blockOf(int cell) {
        return new int[] { wrap(cell % w - originX) * blocksPerCell,
                (cell / w - originY) * blocksPerCell };
    }

    private double warpU(double x, double z) {
        return originX + x / 32.0
                + 1.2 * (noise(x, z, 256, 1) + 0.5 * noise(x, z, 128, 3));
    }

    private double warpV(double x, double z) {
        return originY + z / 32.0
                + 1.2 * (noise(x, z, 256, 2) + 0.5 * noise(x, z, 128, 4));
    }

    private int cell(int cx, int cy) {
        return (widthMask >= 0 ? cx & widthMask : Math.floorMod(cx, w))
                + Math.clamp(cy, 0, h - 1) * w;
    }

    private double hyp(double a, double b) {
        return fastMath ? Math.sqrt(a * a + b * b) : Math.hypot(a, b);
    }

    private int wrap(int dx) {
        return Math.floorMod(dx + w / 2, w) - w / 2;
    }

    private float cubic(float[] f, double u, double v) {
        int iu = (int) Math.floor(u), iv = (int) Math.floor(v);
        float fu = (float) (u - iu), fv = (float) (v - iv);
        int x0 = cell(iu - 1, 0), x1 = cell(iu, 0),
            x2 = cell(iu + 1, 0), x3 = cell(iu + 2, 0);
        int r0 = Math.clamp(iv - 1, 0, h - 1) * w, r1 = Math.clamp(iv, 0, h - 1) * w,
            r2 = Math.clamp(iv + 1, 0, h - 1) * w,
            r3 = Math.clamp(iv + 2, 0, h - 1) * w;
        return catmull(catmull(f[r0 + x0], f[r0 + x1], f[r0 + x2], f[r0 + x3], fu),
                catmull(f[r1 + x0], f[r1 + x1], f[r1 + x2], f[r1 + x3], fu),
                catmull(f[r2 + x0], f[r2 + x1], f[r2 + x2], f[r2 + x3], fu),
                catmull(f[r3 + x0], f[r3 + x1], f[r3 + x2], f[r3 + x3], fu), fv);
    }

    public static int peakY(float metres, float mountainScale) {
        return Math.round(softCeiling(63f + metres * mountainScale / 15f));
    }

    static float softCeiling(float y) {
        float knee = 617f, room = 140f;
        if (y < knee) return y;
        return knee + room * (1f - (float) Math.exp(-(y - knee) / room));
    }

    private void blur3x3(float[] f) {
        float[] src = f.clone();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        sum += src[cell(x + dx, y + dy)];
                f[x + y * w] = sum / 9f;
            }
    }

    private float bilinear(float[] f, double u, double v) {
        int iu = (int) Math.floor(u), iv = (int) Math.floor(v);
        float fu = (float) (u - iu), fv = (float) (v - iv);
        float top = f[cell(iu, iv)]
                + fu * (f[cell(iu + 1, iv)] - f[cell(iu, iv)]);
        float bottom = f[cell(iu, iv + 1)]
                + fu * (f[cell(iu + 1, iv + 1)] - f[cell(iu, iv + 1)]);
        return top + fv * (bottom - top);
    }

    private static double catmullD(double a, double b, double c, double d, double t) {
        return b + 0.5 * t * (c - a + t * (2 * a - 5 * b + 4 * c - d
                + t * (3 * (b - c) + d - a)));
    }

    private static float catmull(float a, float b, float c, float d, float t) {
        return b + 0.5f * t * (c - a + t * (2 * a - 5 * b + 4 * c - d
                + t * (3 * (b - c) + d - a)));
    }

    private static float smoothstep(float t) {
        t = Math.clamp(t, 0f, 1f);
        return t * t * (3 - 2 * t);
    }

    /** Octave spacings of the detail noise, each at half the amplitude of the one before. */
    static final int[] DETAIL_SPACING = { 256, 128, 64, 32, 16 };

    private float detail(double x, double z) {
        float sum = 0, amp = 1, total = 0;
        for (int spacing : DETAIL_SPACING) {
            sum += amp * fine(x, z, spacing, spacing);
            total += amp;
            amp *= 0.5f;
        }
        return sum / total;
    }

    private float fine(double x, double z, int spacing, int salt) {
        return noise(x, z, spacing / zoom, salt);
    }

    private boolean edgeRubble(double x, double z, int depth) {
        if (!raggedMoraine) return depth <= 2;
        return depth <= 2.5f + 3f * fine(x, z, 32, 101) + 1.5f * fine(x, z, 8, 102);
    }

    // periodic gradient noise
    private float noise(double x, double z, int spacing, int salt) {
        double gx = x / spacing, gz = z / spacing;
        // wrap lattice to the world so seams around X=0 line up
        int period = span / spacing;
        int x0 = (int) Math.floor(gx), z0 = (int) Math.floor(gz);
        double fx = gx - x0, fz = gz - z0;
        double sx = fx * fx * (3 - 2 * fx), sz = fz * fz * (3 - 2 * fz);
        double n00 = grad(x0, z0, fx, fz, period, salt);
        double n10 = grad(x0 + 1, z0, fx - 1, fz, period, salt);
        double n01 = grad(x0, z0 + 1, fx, fz - 1, period, salt);
        double n11 = grad(x0 + 1, z0 + 1, fx - 1, fz - 1, period, salt);
        double top = n00 + sx * (n10 - n00);
        double bottom = n01 + sx * (n11 - n01);
        // about 1/sqrt(0.5): stretch to roughly [-1, 1]
        return (float) ((top + sz * (bottom - top)) * 1.4);
    }

    private double grad(int ix, int iz, double dx, double dz, int period, int salt) {
        long hash = seed
                ^ ((period & (period - 1)) == 0 ? ix & (period - 1)
                        : Math.floorMod(ix, period)) * 0x9E3779B97F4A7C15L
                ^ iz * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        hash = (hash ^ hash >>> 30) * 0xBF58476D1CE4E5B9L;
        hash = (hash ^ hash >>> 27) * 0x94D049BB133111EBL;
        double a = ((hash ^ hash >>> 31) & 1023) * (Math.PI / 512);
        return Math.cos(a) * dx + Math.sin(a) * dz;
    }
}
