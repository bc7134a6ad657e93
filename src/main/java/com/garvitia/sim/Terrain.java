package com.garvitia.sim;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Terrain {

    public record Column(int ground, int water, int lava, int ice,
                         Biome biome, int fold, boolean volcanic, Rock rock, Cover cover) {
        /**
         * Sentinel for a column without water. Arithmetic on it wraps around, so compare against
         * it before doing any arithmetic with water.
         */
        public static final int NO_WATER = Integer.MIN_VALUE;
    }

    /** Lists of things per cell; the bit set answers empty cells without a map lookup. */
    private static final class CellMap<T> {
        private final Map<Integer, List<T>> lists = new HashMap<>();
        /**
         * Cell indices must be non-negative, because BitSet.set rejects negative indices.
         */
        private final BitSet any = new BitSet();
        void add(int cell, T thing) {
            lists.computeIfAbsent(cell, k -> new ArrayList<>()).add(thing);
            any.set(cell);
        }
        /**
         * Empty cells return an immutable List.of(), so callers must not add to the result.
         * Occupied cells return the live list stored in the map. The bit is only ever set in add,
         * right after the list exists, so the map lookup here never yields null.
         */
        List<T> get(int cell) { return any.get(cell) ? lists.get(cell) : List.of(); }
    }

    /**
     * Record equals and hashCode compare array components by identity, not by contents. The same
     * applies to Maar, Cone and the other records holding arrays.
     */
    private record Travertine(int x, int z, float dx, float dz, float len, int[] levels) {}

    private record Maar(double x, double z, float r, boolean lake, float[] rim) {}

    private record Horn(double x, double z, double angle, float height) {}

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
    private final boolean blurredIce;
    public final boolean firn;
    private final boolean magmaVents;
    public final boolean noiseCaves;
    public final boolean undergroundBiomes;
    public final boolean openCaves;
    private final boolean lakeOutlets;
    private final boolean wetGorges;
    private final boolean faultBlocks;
    private final boolean grabens;
    private final boolean tablelands;
    private final float fjordArea;
    private final boolean sunkAtolls;
    private final boolean volcanoKinds;
    private final boolean lakeRivers;
    private final boolean realCraters;
    private final boolean summitFloor;
    private final float[] hillRoom;
    private final float[] fjordRim;
    private final float[] sediment;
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
    private final boolean chimneys;
    private final boolean travertines;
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
    private final float[] placer;
    /**
     * Volatile covers only the array reference. Other threads see a newly assigned array, but not
     * element writes made to the old one in place.
     */
    private volatile byte[] depositCells;
    private final ConcurrentHashMap<Integer,Travertine> springSites = new ConcurrentHashMap<>();
    private final List<float[]> sheets = new ArrayList<>();
    private final float[] bay;
    private final float[] silt;
    private final ConcurrentHashMap<Long,CompletableFuture<Column[]>> relaxedTiles = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> tileOrder = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<Long,CompletableFuture<Column[]>> baseBlocks = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> baseOrder = new ConcurrentLinkedQueue<>();
    private final float[] iceTop;
    private final float[] glacier;
    private final boolean[] merged;
    private final float[] rangeY;
    private final float[] foothill;
    private final float[] orogen;
    private final boolean[] glacialHead;
    private final boolean[] glacialEnd;
    private final CellMap<Horn> hornsByCell = new CellMap<>();
    private final float[] cliffy;
    private final float[] barriers;
    private final float[] riverLevel;
    private final int[] mainDonor;
    private final float[] oasisField;
    private final boolean[] oasisNear;
    private final CellMap<Delta> deltasByCell = new CellMap<>();
    private final CellMap<Fan> deltasByCellFans = new CellMap<>();
    public final int spawnCell;

    private record Fan(double u, double v, double dirU, double dirV, float radius, float apex) {}

    private record Delta(double u, double v, double dirU, double dirV, float radius, float half) {}

    private record DeltaSpot(boolean plain, boolean channel, float channelHalf, float beyondFront, float fromAxis) {}

    private record Cone(Volcano v, double x, double z, float radius, float craterRadius, float craterDepth,
                        float height, boolean legacy, boolean caldera, float[][] cinders, boolean collapsed, float rim,
                        float lobes, float baseY, float kept, float dome, float domeTop, float[] edge, Maar[] maars,
                        int style) {
        /** Reach of the cone around its centre, in cell units. */
        double reach() { return legacy ? radius : (style == 5 ? 1.0 : 0.4) * radius * lobes; }
    }

    /**
     * Each shorter constructor fills one more default and delegates to the next: mountainScale
     * 1.0, zoom 1, riverWidth 1.0, cliffHeight 24.0, then null for the last argument.
     */
    public Terrain(PlanetData data, long seed) { this(data, seed, 1.0f, 1); }
    public Terrain(PlanetData data, long seed, float mountainScale, int zoom) { this(data, seed, mountainScale, zoom, 1.0f); }
    public Terrain(PlanetData data, long seed, float mountainScale, int zoom, float riverWidth) { this(data, seed, mountainScale, zoom, riverWidth, 24.0f); }
    public Terrain(PlanetData data, long seed, float mountainScale, int zoom, float riverWidth, float cliffHeight) { this(data, seed, mountainScale, zoom, riverWidth, cliffHeight, null); }

}
