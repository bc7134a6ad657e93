package com.garvitia.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts the coarse simulated planet into block terrain, with the world origin
 * placed at a chosen spawn cell. Per-cell fields are derived once here and
 * upscaled to blocks on demand.
 */
public final class Terrain {

    public final PlanetData data;
    public final int circumference;
    public final int zoom;
    public final int blocksPerCell; // blocks per sim cell
    private final int span;
    private final int w;            // coarse sim dimensions
    private final int h;

    private final float[] groundY;
    private final float[] land;     // coarse land mask (0..1), blurred
    private final float[] lakes;
    private final float[] lakeY;
    private final int originX;      // sim cell at world x=0,z=0
    private final int originY;
    private final long seed;
    private final float landMetresPerBlock; // vertical scale
    private final float shallowBlocks;
    private final float offshoreSlope;
    private final CellMap<Atoll> atollsByCell = new CellMap<>();
    private final float iceCapBelow;
    private final boolean lowlandRivers;
    private final float riverWidth;  // user multiplier on river width
    private final float tableStep;
    private final boolean organic;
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
    private final boolean solidShores;
    private final boolean rampShores;
    private final boolean faults;
    private final boolean simGullies;
    public final boolean foldedStrata;
    private final boolean deepTrenches;
    private final boolean variedVolcanoes;
    private final boolean variedShores;
    private final boolean wetBanks;
    private final boolean flowingIce;
    private final boolean spreadFlow;
    private final byte[] iceNear;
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
    private final float[] sediment; // blurred basin-rock mask (null without tablelands)
    private final float[] arcDist;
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
    private final List<float[]> sheets = new ArrayList<>(); // supervolcano sheets: {u, v, superBlocks, baseMetres}
    private final float[] bay;
    private final float[] silt;
    private final float[] iceTop;
    private final float[] glacier;
    private final boolean[] merged;   // glacier confluence at or upstream of this cell
    private final float[] rangeY;
    private final float[] foothill;   // highest rise within 3 cells, blurred
    private final float[] orogen;
    private final boolean[] glacialHead;
    private final boolean[] glacialEnd;
    private final float[] cliffy;
    private final float[] barriers;
    private final float[] riverLevel;
    private final int[] mainDonor;    // donor with the largest flow into each cell
    private final float[] oasisField;
    private final boolean[] oasisNear; // an oasis within 4 cells
    private final CellMap<Delta> deltasByCell = new CellMap<>();
    private final CellMap<Fan> deltasByCellFans = new CellMap<>();
    public final int spawnCell;

    /**
     * u and v are in sim cells and the direction is a unit vector toward the receiver. radius is
     * in blocks and apex is a block Y.
     */
    private record Fan(double u, double v, double dirU, double dirV, float radius, float apex) {}

    /**
     * Same layout as Fan. half is already scaled by riverWidth.
     */
    private record Delta(double u, double v, double dirU, double dirV, float radius, float half) {}

    /** One atoll: its centre in world X/Z blocks and its radius. */
    private record Atoll(double x, double z, float radius) {}

    public Terrain(PlanetData data, long seed, float mountainScale, int zoom, float riverWidth, float cliffHeight,
            double[] start) {
        this.riverWidth = riverWidth;
        this.tableStep = cliffHeight;
        this.data = data;
        this.seed = seed;
        this.zoom = zoom;
        // Example: mountainScale 1.5 gives 10 metres per block. A scale of 0 makes this infinite.
        this.landMetresPerBlock = 15f / mountainScale;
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
        // The clone keeps the six blurs below off data.backArcDist. tiltBlocks depends on grabens,
        // so arcDist exists whenever tiltBlocks is set.
        this.arcDist = grabens ? data.backArcDist.clone() : null;
        this.tablelands = data.format >= 77;
        this.fjordArea = data.format >= 78 ? 5f : 20f;
        this.sunkAtolls = data.format >= 79;
        this.volcanoKinds = data.format >= 81;
        this.lakeRivers = data.format >= 82;
        this.realCraters = data.format >= 83;
        this.summitFloor = data.format >= 84;
        for (int pass = 0; grabens && pass < 6; pass++) {
            blur3x3(arcDist);
        }
        this.undergroundBiomes = data.format >= 60;
        this.baseFade = data.format >= 61;
        this.wrappedRims = data.format >= 62;
        this.calderaWalls = data.format >= 63;
        // The test is true for powers of two, for example w = 1024 gives 1023, while w = 1000
        // gives -1. A w of 0 would also pass the test.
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
        // The valley grid is also limited to sim widths of 1024 or less.
        this.valleys = data.format >= 100 && data.w <= 1024;
        this.raggedBadlands = data.format >= 101;
        this.lakeMouths = data.format >= 103;
        this.riverHeads = data.format >= 104;
        this.slopeCraters = data.format >= 105;
        this.domes = data.format >= 107;
        this.tiltBlocks = data.format >= 108 && grabens;
        this.valleyDepth = data.format >= 111 ? 1.5f : 1.0f;
        this.valleyCap = data.format >= 112 ? 60f : Float.MAX_VALUE;
        // The newest applicable style wins: 3 from format 85, 2 from 42, 1 from 36, and 0
        // otherwise.
        this.coneStyle = blownFlanks ? 3 : smoothCones ? 2 : variedVolcanoes ? 1 : 0;
        this.snowLine = data.format >= 18;
        this.iceCapBelow = data.format >= 8 ? -14f : -8f;
        this.w = data.w;
        this.h = data.h;
        // Example: w 512 at zoom 2 gives span 16384, blocksPerCell 64 and circumference 32768.
        this.span = w * 32;
        this.blocksPerCell = 32 * zoom;
        this.circumference = span * zoom;
        this.groundY = new float[w * h];
        this.land = new float[w * h];
        this.lakes = new float[w * h];
        this.lakeY = new float[w * h];
        for (int g = 0; g < groundY.length; g++) {
            groundY[g] = toY(data.metres[g]);
            // This is a hard 0/1 land mask; it is blurred into 0..1 only after talus().
            land[g] = data.metres[g] >= 0f ? 1f : 0f;
            lakes[g] = Float.isNaN(data.lakeMetres[g]) ? 0f : 1f;
            lakeY[g] = (float) Math.floor(toY(data.lakeMetres[g]));
        }
        if (talus) {
            talus();
        }
        for (int pass = 0; pass < 3; pass++) {
            blur3x3(land);
        }
        // Copied after land's three blurs, so with the six below, bay carries nine blur passes in
        // all.
        this.bay = variedShores ? land.clone() : null;
        this.silt = variedShores ? new float[w * h] : null;
        // silt comes from land cells draining straight into the sea
        for (int g = 0; variedShores && g < w * h; g++) {
            // Example: a coastal outlet with flow 800 gives 0.5. Flow of 1600 or more saturates at
            // 1.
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
        this.sediment = tablelands ? new float[w * h] : null;
        for (int g = 0; tablelands && g < w * h; g++) {
            sediment[g] = data.rock[g] == Rock.BASIN.ordinal() ? 1f : 0f;
        }
        for (int pass = 0; tablelands && pass < 3; pass++) {
            blur3x3(sediment);
        }
        // ignimbrite tuff around each supervolcano
        this.tuff = ignimbrites ? new float[w * h] : null;
        for (Volcano v : ignimbrites ? data.volcanoes : List.<Volcano>of()) {
            if (!v.supervolcano()) {
                continue;
            }
            // r is in sim cells, for example superBlocks 640 gives 36. Only the row is
            // range-checked; the column is passed to cell() as it is.
            float r = 1.8f * v.superBlocks() / 32f;
            for (int dy = -(int) r; dy <= r; dy++) {
                for (int dx = -(int) r; dx <= r; dx++) {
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
            float r = v.superBlocks() / 32f;
            float sum = 0f;
            int k = 0;
            // The ring covers 1 to 1.8 radii in cells. If superBlocks is 0, only the centre cell
            // is visited and e is NaN, which passes the negated tests, so the mean is that cell's
            // metres. baseMetres is used only when no cell fell in the ring.
            for (int dy = -(int) (1.8f * r); dy <= 1.8f * r; dy++) {
                for (int dx = -(int) (1.8f * r); dx <= 1.8f * r; dx++) {
                    double e = Math.hypot(dx, dy) / r;
                    if (!(e < 1.0) && !(e >= 1.8f) && !(v.v() + dy < 0f) && !(v.v() + dy >= h)) {
                        sum += data.metres[cell((int) v.u() + dx, (int) v.v() + dy)];
                        k++;
                    }
                }
            }
            sheets.add(new float[]{v.u(), v.v(), v.superBlocks(), k > 0 ? sum / k : v.baseMetres()});
        }
        this.hillRoom = data.format >= 80 ? new float[w * h] : null;
        for (int g = 0; hillRoom != null && g < w * h; g++) {
            float low = groundY[g];
            for (int dy = -4; dy <= 4; dy++) {
                for (int dx = -4; dx <= 4; dx++) {
                    low = Math.min(low, groundY[cell(g % w + dx, g / w + dy)]);
                }
            }
            boolean calm = data.rock[g] == Rock.CRATON.ordinal() || data.rock[g] == Rock.BASIN.ordinal();
            // Rock other than craton or basin gets +767, so in the valley test it is almost always
            // groundY - 63 that decides. Example: ground 100, lowest in 9x9 is 80, calm rock:
            // max(100-80, 0.6*37) = 22.2.
            hillRoom[g] = Math.max(groundY[g] - Math.max(63f, low), 0.6f * (groundY[g] - 63f)) + (calm ? 0 : 767);
        }
        for (int pass = 0; hillRoom != null && pass < 3; pass++) {
            blur3x3(hillRoom);
        }
        this.fjordRim = data.format >= 78 ? new float[w * h] : null;
        for (int c = 0; fjordRim != null && c < w * h; c++) {
            // Only ice class 2 cells get a rim: the highest ground in the 3x3 around them, capped
            // at 143. All other cells stay 0.
            if (data.ice[c] == 2) {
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
            rangeY[g] = Math.max(groundY[g], 63f);
            // A cell counts as fold belt if it is orogen rock or higher than 1500 m. A NaN height
            // counts only for orogen rock.
            orogen[g] = data.rock[g] != Rock.OROGEN.ordinal() && !(data.metres[g] > 1500f) ? 0f : 1f;
            float top = groundY[g];
            for (int dy = -3; dy <= 3; dy++) {
                for (int dx = -3; dx <= 3; dx++) {
                    top = Math.max(top, groundY[cell(g % w + dx, g / w + dy)]);
                }
            }
            // Never negative: the highest point in the 7x7 window minus the cell's own height.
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
        this.mainDonor = new int[w * h];
        Arrays.fill(mainDonor, -1);
        for (int c = 0; c < w * h; c++) {
            int r = data.receiver[c];
            // The strict > keeps the lowest-indexed donor on equal flow. Cells with no donor stay
            // at -1.
            if (r >= 0 && (mainDonor[r] < 0 || data.flow[c] > data.flow[mainDonor[r]])) {
                mainDonor[r] = c;
            }
        }
        // originX and originY are derived from the spawn cell, and the atoll placement below uses
        // them, so this must run first.
        this.spawnCell = spawnCell(start);
        this.originX = spawnCell % w;
        this.originY = spawnCell / w;
        // This copy of groundY is taken before canyons() runs.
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
        // Only draining, non-sea channels with ice count. Class 2 ice needs flow above
        // min(fjordArea, 20), which is 5 from format 78 on; other classes need flow above 20.
        // Out-of-range rows are skipped and the strongest class wins.
        for (int c = 0; c < w * h; c++) {
            if (data.receiver[c] >= 0 && !(data.metres[c] < 0f) && data.ice[c] != 0
                    && !(data.flow[c] <= (data.ice[c] == 2 ? Math.min(fjordArea, 20f) : 20f))) {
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
        // Only flowingIce (format 40) and iceSheets (format 27) read glacier below, and both need
        // a format of at least 23, so glacier is never null when they use it.
        this.glacier = glacierFlow ? glaciers() : null;
        this.merged = flowingIce ? new boolean[w * h] : null;
        if (flowingIce) {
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
            for (int g : high) {
                // A confluence is a cell fed by two or more glacier donors. The flag is ORed in so
                // that a mark pushed down from upstream is kept.
                merged[g] |= donors[g] >= 2;
                int r = data.receiver[g];
                if (merged[g] && r >= 0 && glacier[r] > 1f) {
                    merged[r] = true;
                }
            }
        }
        this.iceTop = iceSheets ? new float[w * h] : null;
        for (int g = 0; iceSheets && g < w * h; g++) {
            // Glacier cells are topped at their lake level when one exists, and a NaN lakeY means
            // no lake. Other cells sit 12 blocks below ground.
            iceTop[g] = glacier[g] > 1f
                    ? Math.min(groundY[g] + glacier[g], Float.isNaN(lakeY[g]) ? Float.MAX_VALUE : lakeY[g])
                    : groundY[g] - 12f;
        }
        // smooth the ice surface over neighbouring glacier cells
        for (int pass = 0; flowingIce && iceSheets && pass < 3; pass++) {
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
        // The walk follows receivers for at most 24 steps and stops at -1. The value falls from
        // 0.04 at the vent to 0.02 at 12 steps, and overlapping trails keep the larger value.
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
            // Conditions written as !(x > a) let NaN values through. Summits must lie between
            // -2500 and 100 m and latitude within 35 degrees. With sunkAtolls, the cell's own
            // ground must also not be above 100 m.
            if (v.hotspot() && !v.gone() && !(summit > 100f) && !(summit < -2500f)
                    && !(Math.abs(Climate.latitude((int) v.v(), h)) > 35.0)
                    && (!sunkAtolls || !(data.metres[cell(Math.round(v.u()), Math.round(v.v()))] > 100f))) {
                Atoll a = new Atoll(wrapBlocks((v.u() - originX) * 32f), (v.v() - originY) * 32f,
                        0.4f * v.radiusBlocks());
                // The atoll is filed under every cell that its ring plus a 17-block margin can
                // reach. Example: radiusBlocks 200 gives radius 80, and ceil(121/32) + 1 = 5, so
                // 11x11 cells.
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
            // A fan needs a dry, ice-free channel with flow of at least 50 whose main donor lies 6
            // or more blocks above it, and which drops at most 4 blocks to a land receiver. The
            // direction points from the cell to its receiver, wrapped in u.
            if (r >= 0 && up >= 0 && !(data.flow[c] < 50f) && data.ice[c] == 0 && !(data.precipitation[c] > 700f)
                    && !(data.metres[r] < 0f) && !(groundY[up] - groundY[c] < 6f)
                    && !(groundY[c] - groundY[r] > 4f)) {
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
                    // The precipitation argument is 1 at 150 and 0 at 250. The flow argument is 0
                    // at flow 2 and 1 at flow 4.
                    seep[c] = smoothstep((250f - data.precipitation[c]) / 100f)
                            * smoothstep(data.flow[c] / 2f - 1f);
                }
            }
            // The dilation reads seep, not oasisField, so a seep spreads exactly one cell.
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
            if (r >= 0 && !(data.metres[c] < 0f) && !(data.metres[r] >= 0f) && !(data.metres[r] < -150f)
                    && !(data.flow[c] <= 500f) && data.ice[c] != 2 && Float.isNaN(data.lakeMetres[c])) {
                double du = wrap(r % w - c % w);
                double dv = r / w - c / w;
                double len = hyp(du, dv);
                // Example: flow 900 gives 64 + 2*30 = 124, and at zoom 2 that is 248 blocks. The
                // 224 cap is reached at a flow of 6400. With blocksPerCell 64 the delta is filed
                // into cells up to ceil(3.875) + 2 = 6 cells away.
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
        // hillRoom is non-null here because valleys needs format 100 and hillRoom needs 80. A cell
        // qualifies for the valley grid when both hillRoom and its height above 63 exceed 20
        // blocks.
        this.valleyGrid = valleys
                ? new Valleys(this::valleyLand, w, h, 32, originX, originY, 4, zoom,
                c -> Math.min(hillRoom[c], groundY[c] - 63f) > 20f) : null;
    }

}
