package com.garvitia.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.function.DoubleConsumer;
import java.util.function.IntPredicate;

/**
 * Estimates surface runoff and lets rivers carve the terrain.
 *
 * <p>Water is routed downhill: each land cell sends all its flow to its steepest-falling neighbour,
 * and rainfall accumulates along those paths into river discharge. Letting discharge erode the ground
 * under itself then cuts valleys and river courses that follow the rainfall; after each cutting pass
 * the water is re-routed, so the channels deepen together.</p>
 *
 * <p>The routing handles closed basins: depressions are filled into a routing surface, so every
 * cell has a way down to the sea. Hillslope creep rounds sharp relief between the channels.</p>
 */
public final class Hydrology {

    /** Neighbour offsets of the eight surrounding cells. */
    static final int[] DX = {-1, 0, 1, -1, 1, -1, 0, 1};
    /**
     * Entry k of DX and DY together form one offset. At equal slope, route keeps the earlier k.
     */
    static final int[] DY = {-1, -1, -1, 0, 0, 1, 1, 1};

    /** Default erosion coefficient of the stream-power cut. */
    static final float ERODIBILITY = 0.010f;
    /** Exponent on discharge in the stream-power cut. */
    static final float AREA_EXPONENT = 0.5f;
    /** Share of the height difference to the four neighbours that creep moves per pass. */
    static final float CREEP = 0.03f;
    /** Cap on the rock-rate factor applied to creep. */
    static final float CREEP_FASTEST = 6.666667f;
    /** Cells carrying more discharge than this are channels and do not creep. */
    static final float CHANNEL_AREA = 50f;
    /** Discharge above which a land cell counts as a river. */
    public static final float RIVER_AREA = 200f;

    // Lake evaporation: a floor plus a share per degree of warm-season temperature.
    static final float MIN_EVAPORATION = 0.1f;
    static final float EVAPORATION_PER_DEGREE = 0.07f;
    /** Routing slopes are weighted randomly within this much either way, so rivers don't run ruler-straight. */
    static final float ROUTE_WANDER = 0.5f;

    /** Land heights ramp up over this many cells from the shore. */
    static final float COAST_RAMP = 6f;
    /** Share of its height a land cell loses on a rift floor. */
    static final float RIFT_SINK = 0.7f;
    /** Metres the flanking shoulders rise where a rift cuts real land. */
    static final float RIFT_SHOULDER = 300f;
    /** Lowest height, in metres, a rifted land cell may be cut to. */
    static final float RIFT_KEEL = 5f;

    // Strike-slip seams are weak rock that erodes faster.
    /** Erodibility multiplier added along fully weakened strike-slip seams. */
    static final float FAULT_GOUGE = 8f;
    /** Strike-slip strength at which the weakness saturates. */
    static final float FAULT_FULL_SLIP = 0.4f;

    // Domes: broad swells in calm plate interiors.
    /** Domes per 512 x 1024 cells. */
    static final float DOMES = 4f;
    /** Minimum distance, in cells, of a dome site from shore, trenches, collision belts and rifts. */
    static final int DOME_CALM = 8;
    /** Only sites below this many metres take a dome. */
    static final float DOME_LOWLAND = 1000f;
    /** Range of a dome's long semi-axis, in cells. */
    static final float DOME_MIN = 4f, DOME_MAX = 7f;
    /** Minimum centre-to-centre spacing, in cells. */
    static final int DOME_SPACING = 20;

    /** Plateaus per 512 x 1024 cells. */
    static final float PLATEAUS = 3f;
    /** Range of a plateau's long semi-axis, in cells. */
    static final float PLATEAU_MIN = 7f, PLATEAU_MAX = 13f;
    /** Typical plateau rise in metres. */
    static final float PLATEAU_METRES = 3200f;
    /** Width of the plateau's edge ramp, as a share of its radius. */
    static final float PLATEAU_EDGE = 0.3f;
    static final float PLATEAU_RAGGED = 0.25f;

    static final int PLATEAU_CALM = 5, PLATEAU_SPACING = 40;
    /** Typical dome rise in metres. */
    static final float DOME_METRES = 2500f;
    /** Share of the erosion passes that run after the cones are built. */
    static final float VOLCANO_YOUTH = 0.33f;
    /** Platform height, in metres, from which caprock forms. */
    static final float CAP_MIN = 300f;
    /** Caprock beds: hard layer thickness and bed spacing, in metres. */
    static final float CAP_THICK = 100f, CAP_BED = 250f;
    /** Erosion rate of the hard layer, raised to the cap strength. */
    static final float CAP_HARD = 0.3f;
    /** Erosion rate of the soft rock between hard layers. */
    static final float CAP_SOFT = 12f;
    /** Metres below the hard layer a neighbour must lie before the cap is undermined. */
    static final float CAP_UNDERCUT = 80f;
    /** Rainfall, in mm, at and above which the rock contrast is reduced to its square root. */
    static final float CAP_UNDERMINED = 1f, CAP_HUMID = 1500f;
    static final float CAP_PATCHY = 0.8f;

    static final int CAP_PATCH = 128;
    /** Uplift per pass, in height units, of a full-strength collision belt. */
    static final float BELT_UPLIFT = 0.15f;
    /** Orogeny strength giving full uplift. */
    static final float BELT_FULL = 1f;
    static final int BELT_REACH = 3;
    /** Share of a cone's rise that a caldera floor sinks. */
    static final float CALDERA_SINK = 0.4f;
    /** Smooth-max width, in metres, where overlapping cones merge. */
    static final float CONE_BLEND = 400f;
    /** Most an ignimbrite fill may raise the ground, in metres. */
    static final float SUPER_DEPTH = 600f;
    /** Share of the basin relief that a supervolcano caldera floor drops further. */
    static final float SUPER_FILL = 0.5f;
    /** Lowest a supervolcano caldera floor sinks, in metres. */
    static final float SUPER_FLOOR = 150f;
    /** Rise of the ignimbrite plateau around a supervolcano, in metres. */
    static final float SUPER_RIM = 250f;
    /** Reach of the ignimbrite apron, in caldera radii. */
    static final float SUPER_APRON = 1.8f;
    /** Share of SUPER_RIM that the ignimbrite sheet always adds on top of the ground. */
    static final float SUPER_SKIN = 0.3f;
    /** Metres the caldera floor sinks below the surrounding land. */
    static final float SUPER_PONDING = 600f;
    /** Width of the caldera wall, in caldera radii. */
    static final float SUPER_WALL = 0.25f;
    /** Height of the resurgent dome, in units of SUPER_PONDING. */
    static final float SUPER_DOME = 1.2f;
    /** Radius of the resurgent dome, in caldera radii. */
    static final float SUPER_DOME_R = 0.45f;
    /** Offset of the resurgent dome from the caldera centre, in caldera radii. */
    static final float SUPER_DOME_OFF = 0.2f;
    /** Range of the shelf width, in cells. */
    static final float SHELF_MIN = 1f, SHELF_MAX = 6f;
    /** Shelf width, in cells, at active margins. */
    static final float ACTIVE_SHELF = 0.5f;
    /** Distance, in cells, to a trench within which a margin is active. */
    static final int ACTIVE_REACH = 4;
    /** Shelf edge and break depths in metres, and the continental slope in metres per cell. */
    static final float SHELF_DEPTH = 60f, SHELF_BREAK = 180f, SLOPE = 2000f;
    /** Metres Earth lake beds are lowered before routing. */
    static final float EARTH_LAKE_CUT = 30f;
    /** Mid-ocean ridge: crest depth in metres, and the cells over which it falls to the abyssal plain. */
    static final float RIDGE_CREST = -2300f, RIDGE_FLANK = 16f;
    /** Trench floor depth in metres and its half-width in cells. */
    static final float TRENCH_FLOOR = -7500f, TRENCH_HALF = 2f;

    /** Ice-age cooling in degrees. */
    static final float ICE_AGE_COOLING = 8f, ICE_ACCUMULATION = -2f;
    /** Summer temperature swing used when no swing map is given. */
    static final float TYPICAL_SWING = 6f;
    static final float ICE_REACH = 3f;
    /** Least rain, in mm, to build a glacier. */
    static final float ICE_MIN_RAIN = 250f;
    /** Erosion multiplier under ice. */
    static final float GLACIAL_EROSION = 3f;
    /** Glaciated cells below this many metres can become fjords. */
    static final float FJORD_METRES = 1000f;
    /** Relief, in metres, needed within three cells for a fjord. */
    static final float FJORD_RELIEF = 350f;

    public static final float GLACIER_AREA = 20f;
    public static final byte GLACIATED = 1, FJORD = 2;

    /**
     * Cell g is column g % w, row g / w. Columns wrap around; rows do not.
     */
    public final int w, h;
    /** Height above sea level, in planet height units; negative under the sea. */
    public final float[] elevation;
    /** Depression-filled routing surface, never below elevation. */
    public final float[] surface;
    /** Steepest-descent neighbour index, or -1 at outlets. */
    public final int[] receiver;
    /** Discharge passing through each cell. */
    public final float[] flow;
    /** Volcanoes placed on this terrain, with their base heights. */
    public final List<Volcano> volcanoes = new ArrayList<>();
    public final List<Dome> domes = new ArrayList<>();
    /** Plateau strength per cell, or null when no plateau was placed. */
    public float[] plateau;

    /** GLACIATED or FJORD flags per cell. */
    public final byte[] ice;
    /**
     * Set only by markLakes on the finished surface.
     */
    private final boolean[] lake;
    private final float[] lakeLevel;
    /** Water lost to evaporation at each lake outlet cell. */
    private final float[] sink;
    /**
     * Cells in the order route polled them, lowest surface first. Only the first count entries are
     * set, and each receiver precedes every cell that drains to it.
     */
    private final int[] order;
    private final float[] rainMm, warmth;
    private float[] swing;
    /** Seed of the routing tiebreaker noise. */
    private long routeSeed;
    private int count;
    /**
     * Erosion coefficient; erodeCrust overrides it.
     */
    private float erodibility = ERODIBILITY;
    /** Erodibility multiplier from strike-slip faulting, 1 to 9. */
    private float[] weakness;
    /** Caprock: platform top in metres ({@code NaN} off it), per-cell erosion rate, and cap strength. */
    private float[] capTop, rockRate, capStrength;

    /**
     * Builds the eroded surface and drainage network of the planet from its rain map.
     */
    public Hydrology(Planet planet, float[] rainMm, int iterations, long seed) {
        // No warmth offsets, no swing map and no progress reporting.
        this(planet, rainMm, new float[planet.w * planet.h], iterations, seed, done -> {});
    }

    public Hydrology(Planet planet, float[] rainMm, float[] warmth, int iterations, long seed, DoubleConsumer progress) {
        this(planet, rainMm, warmth, null, iterations, seed, progress);
    }

    public Hydrology(Planet planet, float[] rainMm, float[] warmth, float[] swing, int iterations, long seed, DoubleConsumer progress) {
        this(planet.w, planet.h, rainMm, warmth);
        this.swing = swing;
        this.routeSeed = seed;
        int n = w * h;
        float[] noise = Noise.fbm(w, h, planet.scaleWidth / 64, 4, new Random(seed));
        for (int g = 0; g < n; g++) {
            // Sea floor is kept as is; generated land gets noise that grows with height.
            float surface = planet.height[g] - Planet.SEA_LEVEL;
            // Planet height 2.5 is sea level here, and erodeCrust adds the 2.5 back. Land is
            // floored at 0.001 so the noise never drowns it.
            elevation[g] = surface < 0f ? surface : Math.max(0.001f, planet.earth ? surface : surface + (noise[g] - 0.875f) * (0.3f + 0.15f * surface));
        }
        if (!planet.earth) {
            shape(planet, seed);
        } else {
            drainEarth(planet.earthLakes);
        }
        // Bedrock strength: strike-slip seams are weak, spread a little wider by blurring.
        float[] slip = planet.strikeSlip();
        weakness = new float[n];
        for (int g = 0; g < n; g++) {
            // Slip of 0.4 or more saturates at 1.
            weakness[g] = Math.min(1f, slip[g] / FAULT_FULL_SLIP);
        }
        Geology.blur(weakness, w, h);
        for (int g = 0; g < n; g++) {
            // After blurring, a third already saturates: 0.1 gives 1 + 8 x 0.3 = 3.4, and 1/3 or
            // more gives the full 9.
            weakness[g] = 1f + FAULT_GOUGE * Math.min(1f, 3f * weakness[g]);
        }
        if (!planet.earth) {
            caprock(planet);
        }
        erodeAndBuild(planet, iterations, progress);
    }

    /**
     * Earth: cuts the mapped lakes into the ground and fills every other depression, so rivers reach the sea.
     */
    private void drainEarth(boolean[] lakes) {
        for (int g = 0; g < w * h; g++) {
            if (lakes[g] && elevation[g] > 0) {
                // Lake beds drop 30 m but never below 1 m, so they stay land.
                elevation[g] = Planet.fromMetres(Math.max(1f, Planet.metres(elevation[g]) - EARTH_LAKE_CUT));
            }
        }
        // The lakes just cut are still depressions of the original ground when route fills the
        // surface.
        route();
        // Outside the mapped lakes, land is raised to the filled routing surface.
        for (int g = 0; g < w * h; g++) {
            if (!lakes[g] && elevation[g] >= 0) {
                // Everything but the mapped lakes is lifted to the spill level, so only the lakes
                // stay basins.
                elevation[g] = Math.max(elevation[g], surface[g]);
            }
        }
    }

    /**
     * Shapes a generated planet: coastal ramps, rifts, domes, plateaus, shelves, ridges and trenches.
     */
    private void shape(Planet planet, long seed) {
        int n = w * h;
        // Land rises from the shore over COAST_RAMP cells.
        int[] shore = distanceFrom(g -> elevation[g] < 0);
        for (int g = 0; g < n; g++) {
            if (elevation[g] > 0) {
                // Shore distance counts 8-connected steps: 3 cells inland keeps half the height,
                // and 6 or more keeps all of it. With no sea, every distance is Integer.MAX_VALUE
                // and nothing changes.
                elevation[g] = Math.max(0.001f, elevation[g] * Math.min(1f, shore[g] / COAST_RAMP));
            }
        }
        // Rift floors sink while their wider shoulders rise.
        float[] floor = planet.rifts();
        float[] shoulders = floor.clone();
        blur(floor);
        for (int pass = 0; pass < 4; pass++) {
            blur(shoulders);
        }
        for (int g = 0; g < n; g++) {
            // Sea cells and cells with no shoulder at all are left alone.
            if (elevation[g] <= 0 || shoulders[g] == 0) {
                continue;
            }
            float down = Math.min(1f, 3f * floor[g]);
            float up = Math.max(0f, Math.min(1f, 4f * shoulders[g]) - down);
            float m = Planet.metres(elevation[g]);
            // Example: floor 0.2 and shoulders 0.3 give down 0.6 and up 0.4, so 800 m becomes 800
            // x 0.58 + 120 = 584 m. The 5 m keel keeps rifted land above the sea.
            elevation[g] = Planet.fromMetres(Math.max(RIFT_KEEL, m * (1f - RIFT_SINK * down) + RIFT_SHOULDER * up));
        }
        domes(planet, seed, shore, floor);
        plateaus(planet, seed, shore);
        int[] offshore = distanceFrom(g -> elevation[g] >= 0);
        int[] trench = distanceFrom(g -> planet.subduction[g] > Planet.ARC_ACTIVITY);
        float[] breadth = Noise.fbm(w, h, planet.scaleWidth / 32, 4, new Random(seed * 13 + 5));
        float[] shelf = new float[n];
        for (int g = 0; g < n; g++) {
            // Narrow shelves near trenches, noisy widths elsewhere; past the break the slope falls to the abyss.
            float width = trench[g] <= ACTIVE_REACH ? ACTIVE_SHELF : SHELF_MIN + (SHELF_MAX - SHELF_MIN) * Math.clamp((breadth[g] - 0.5f) / 0.75f, 0, 1);
            float d = Math.max(offshore[g] - 0.5f, 0);
            // Example with width 2: the first sea cell (d 0.5) lies at -60 - 30 = -90 m, the shelf
            // edge at -180 m, and a point 3 cells out at -180 - 2000 = -2180 m.
            shelf[g] = d <= width ? -SHELF_DEPTH - (SHELF_BREAK - SHELF_DEPTH) * d / width : -SHELF_BREAK - SLOPE * (d - width);
        }
        for (int pass = 0; pass < 2; pass++) {
            blur(shelf);
        }
        for (int g = 0; g < n; g++) {
            if (elevation[g] < 0) {
                // Capped at -60 m and applied as a maximum, so the shelf only makes the sea
                // shallower and never makes land.
                elevation[g] = Math.max(elevation[g], Planet.fromMetres(Math.min(shelf[g], -SHELF_DEPTH)));
            }
        }
        // Deep ocean: spreading ridges rise toward their axis, trenches cut down at subduction hinges.
        float[] diving = planet.trenches();
        int[] axis = distanceFrom(g -> planet.spreading[g] > Planet.RIDGE_ACTIVITY);
        int[] hinge = distanceFrom(g -> diving[g] > 0);
        float[] ridge = new float[n];
        float[] deep = new float[n];
        for (int g = 0; g < n; g++) {
            // Square-root profile: 4 cells from the axis is halfway from the crest to the plain
            // level at height -1.5, and 16 or more is on the plain.
            ridge[g] = RIDGE_CREST + (Planet.metres(-1.5f) - RIDGE_CREST) * (float) Math.sqrt(Math.min(1f, axis[g] / RIDGE_FLANK));
            // 1 on the hinge, 0.5 one cell away, 0 from two cells on.
            deep[g] = Math.max(0f, 1f - hinge[g] / TRENCH_HALF);
        }
        for (int pass = 0; pass < 2; pass++) {
            blur(ridge);
            blur(deep);
        }
        for (int g = 0; g < n; g++) {
            if (elevation[g] >= 0) {
                continue;
            }
            float m = Math.max(Planet.metres(elevation[g]), ridge[g]);
            float k = Math.min(1f, 1.5f * deep[g]);
            // The ridge can only raise the floor and the trench can only lower it. Where k reaches
            // 1 the floor is TRENCH_FLOOR.
            elevation[g] = Planet.fromMetres(Math.min(m, m + (TRENCH_FLOOR - m) * k));
        }
    }

    /**
     * Runs the route, cut and creep passes, builds the cones partway through, then settles calderas, glaciers, fjords and lakes.
     */
    private void erodeAndBuild(Planet planet, int iterations, DoubleConsumer progress) {
        float[] beforeCones = null;
        // With 30 passes the cones go in at pass 20 and face the last 10. With 0 passes the loop
        // never runs, and the cones are built afterwards.
        int conesAt = (int) (iterations * (1 - VOLCANO_YOUTH));
        // Collision belts keep rising while they erode.
        float[] uplift = beltUplift(planet);
        for (int i = 0; i < iterations; i++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            // Cones are built late, so only the last passes wear them down.
            if (i == conesAt) {
                beforeCones = buildCones(planet);
            }
            route();
            markGlaciers();
            if (rockRate != null) {
                rockRates();
            }
            erode();
            creep();
            if (uplift != null) {
                for (int g = 0; g < uplift.length; g++) {
                    // Only land is uplifted.
                    if (uplift[g] > 0 && elevation[g] > 0) {
                        // Uplift stops at 9.5 height units.
                        elevation[g] = Math.min(9.5f, elevation[g] + uplift[g]);
                    }
                }
            }
            // Dividing by iterations + 1 leaves room for the finishing steps, so the loop never
            // reports 1.
            progress.accept((double) (i + 1) / (iterations + 1));
        }
        if (beforeCones == null) {
            beforeCones = buildCones(planet);
        }
        // The pre-cone heights set the lowest a collapse may reach.
        collapseCalderas(beforeCones);
        // Final routing on the finished surface, then ice, fjords and lakes.
        route();
        markGlaciers();
        markFjords();
        markLakes();
        // Recomputes flow with the lake losses markLakes just set.
        accumulate();
    }

    /**
     * Per-pass uplift from the widened collision stamp, or null without one.
     */
    private float[] beltUplift(Planet planet) {
        if (planet.orogeny == null) {
            return null;
        }
        float[] u = planet.orogeny.clone();
        for (int pass = 0; pass < BELT_REACH; pass++) {
            blur(u);
        }
        for (int g = 0; g < u.length; g++) {
            // A blurred strength of 0.5 gives 0.075 units per pass; 1 or more gives the full 0.15.
            u[g] = BELT_UPLIFT * Math.min(1f, u[g] / BELT_FULL);
        }
        return u;
    }

    /**
     * Marks high platforms and plateaus as caprock and sets up its strength noise.
     */
    private void caprock(Planet planet) {
        int n = w * h;
        float[] metres = new float[n];
        for (int g = 0; g < n; g++) {
            metres[g] = Planet.metres(elevation[g]);
        }
        boolean[] beds = Geology.platform(planet, metres, CAP_MIN);
        for (int g = 0; plateau != null && g < n; g++) {
            // Plateau land past the edge ramp also counts as caprock; plateaus runs before this.
            beds[g] |= plateau[g] > PLATEAU_EDGE && elevation[g] > 0;
        }
        // Cap strength varies in patches across the platform.
        capStrength = Noise.fbm(w, h, planet.scaleWidth / 1024 * CAP_PATCH, 3, new Random(planet.seed * 59 + 7));
        for (int g = 0; g < n; g++) {
            // A strength between 0.1 and 2 scales the hard-layer thickness, the undercut depth and
            // the hardness exponent.
            capStrength[g] = Math.clamp(1f + 1.6f * (capStrength[g] - 0.875f), 0.1f, 2f);
        }
        capTop = new float[n];
        boolean any = false;
        for (int g = 0; g < n; g++) {
            // NaN marks cells off the platform, and rockRates gives them rate 1.
            capTop[g] = beds[g] ? metres[g] : Float.NaN;
            any |= beds[g];
        }
        if (any) {
            // With no bed at all rockRate stays null, and rock rates are skipped everywhere.
            rockRate = new float[n];
        }
    }

    /**
     * Per-cell erosion rate of layered caprock: hard bands resist unless undercut from below.
     */
    private void rockRates() {
        for (int g = 0; g < w * h; g++) {
            if (Float.isNaN(capTop[g])) {
                rockRate[g] = 1f;
                continue;
            }
            float m = Planet.metres(elevation[g]);
            // The rate of soft rock between hard layers.
            float rate = CAP_SOFT;
            float depth = Math.max(0f, capTop[g] - m);
            // Hard beds recur every CAP_BED metres below the platform top.
            float k = (float) Math.floor(depth / CAP_BED);
            // Example with capTop 1000 m and strength 1: at 950 m, depth 50, k 0 and hardBase 900,
            // so the cell is hard; at 820 m it is below 900 and soft; at 700 m, k 1 and hardBase
            // 650, hard again. Each 250 m bed has 100 x strength metres of hard rock on top.
            float hardBase = capTop[g] - k * CAP_BED - CAP_THICK * capStrength[g];
            if (m > hardBase) {
                int x = g % w, y = g / w;
                float low = m;
                // Four neighbours: x wraps, the top and bottom rows use the cell itself, and sea
                // counts as 0 m.
                for (int nb : new int[] {Math.floorMod(x - 1, w) + y * w, (x + 1) % w + y * w, y > 0 ? g - w : g, y < h - 1 ? g + w : g}) {
                    low = Math.min(low, Planet.metres(Math.max(elevation[nb], 0f)));
                }
                // A hard layer whose neighbour lies well below it is undermined and erodes normally.
                rate = low < hardBase - CAP_UNDERCUT * capStrength[g] ? CAP_UNDERMINED : (float) Math.pow(CAP_HARD, capStrength[g]);
            }
            // Wet climates soften the contrast between hard and soft rock.
            float dry = Math.clamp(1f - rainMm[g] / CAP_HUMID, 0f, 1f);
            // Dry ground keeps the full rate, while rain of CAP_HUMID or more takes its square
            // root: 12 becomes about 3.46 and 0.3 about 0.55.
            rockRate[g] = (float) Math.pow(rate, 0.5 + 0.5 * dry);
        }
    }

    /**
     * Adds the volcanoes to the terrain and returns the heights from before.
     */
    private float[] buildCones(Planet planet) {
        int n = w * h;
        for (Volcano v : planet.volcanoes()) {
            if (!v.gone()) {
                // Each call appends. The base is the ground height at the volcano's cell when the
                // cones go up.
                volcanoes.add(v.withBase(Planet.metres(elevation[(int) v.u() + (int) v.v() * w])));
            }
        }
        float[] cones = new float[n];
        float[] debris = new float[n];
        Arrays.fill(cones, Float.NaN);
        for (Volcano placed : volcanoes) {
            if (placed.supervolcano()) {
                ignimbrite(placed);
                continue;
            }
            int cu = (int) placed.u(), cv = (int) placed.v();
            // Style 5 shapes a tuya, style 4 a regular cone.
            int style = placed.tuya(h) ? Volcano.TUYA : Volcano.NATURAL;
            // surfaceMetres and debris take offsets in blocks, at 32 per cell.
            float radius = Volcano.NATURAL_LOBE_MAX * placed.radiusBlocks() / 32f;
            for (int dy = -(int) radius; dy <= radius; dy++) {
                for (int dx = -(int) radius; dx <= radius; dx++) {
                    double d = Math.hypot(dx, dy);
                    if (d >= radius || cv + dy < 0 || cv + dy >= h) {
                        continue;
                    }
                    int g = Math.floorMod(cu + dx, w) + (cv + dy) * w;
                    float s = placed.surfaceMetres(dx * 32, dy * 32, style);
                    if (style != Volcano.TUYA) {
                        // Debris aprons spread around regular cones.
                        debris[g] = Math.max(debris[g], Volcano.DEBRIS_THICK * placed.riseMetres() * (float) placed.debris(dx * 32, dy * 32));
                    }
                    // Debris is recorded even where the cone surface is below its base.
                    if (s <= placed.baseMetres()) {
                        continue;
                    }
                    // Overlapping surfaces fuse to one massif, soft-maxed rather than stacked.
                    cones[g] = Float.isNaN(cones[g]) ? s : smoothMax(cones[g], s, CONE_BLEND);
                }
            }
        }
        // Copied after the ignimbrite sheets were laid, so the heights used as the caldera floor
        // limit include them.
        float[] before = elevation.clone();
        for (int g = 0; g < n; g++) {
            if (!Float.isNaN(cones[g])) {
                // Cones only ever raise the ground.
                elevation[g] = Math.max(elevation[g], Planet.fromMetres(cones[g]));
            }
        }
        // Debris goes on top, after the cones.
        for (int g = 0; g < n; g++) {
            if (debris[g] > 0) {
                elevation[g] = Planet.fromMetres(Planet.metres(elevation[g]) + debris[g]);
            }
        }
        return before;
    }

    /**
     * Sinks caldera floors into collapsed cones and supervolcanoes.
     */
    private void collapseCalderas(float[] beforeCones) {
        for (Volcano v : volcanoes) {
            if (v.supervolcano()) {
                collapseSuper(v);
            }
            if (v.supervolcano() || !v.caldera()) {
                continue;
            }
            int cu = (int) v.u(), cv = (int) v.v();
            float r = Volcano.CALDERA_SHARE * v.radiusBlocks() / 32f;
            float summit = Planet.metres(elevation[cu + cv * w]);
            // The floor never sinks more than 1200m below the highest cell inside the caldera.
            float rim = summit;
            for (int dy = -(int) r; dy <= r; dy++) {
                for (int dx = -(int) r; dx <= r; dx++) {
                    if (cv + dy < 0 || cv + dy >= h || Math.hypot(dx, dy) >= r) {
                        continue;
                    }
                    rim = Math.max(rim, Planet.metres(elevation[Math.floorMod(cu + dx, w) + (cv + dy) * w]));
                }
            }
            // Example: a 3000 m summit over a 500 m base sinks 0.4 x 2500 = 1000 m. A summit at or
            // below its base sinks nothing.
            float sink = Math.min(Volcano.CALDERA_DEPTH, CALDERA_SINK * (summit - v.baseMetres()));
            float floor = Planet.fromMetres(rim - Volcano.CALDERA_DEPTH);
            if (sink <= 0) {
                continue;
            }
            for (int dy = -(int) r; dy <= r; dy++) {
                for (int dx = -(int) r; dx <= r; dx++) {
                    double d = Math.hypot(dx, dy) / r;
                    if (d >= 1 || cv + dy < 0 || cv + dy >= h) {
                        continue;
                    }
                    int g = Math.floorMod(cu + dx, w) + (cv + dy) * w;
                    // Flat floor out to 0.6 radii, then a smooth wall up to the rim.
                    float t = (float) Math.clamp((d - 0.6) / 0.4, 0, 1);
                    float wall = t * t * (3 - 2 * t);
                    float sunk = Planet.fromMetres(Planet.metres(elevation[g]) - sink * (1 - wall * wall));
                    // The ground only drops, and never below the pre-cone ground or 1200 m under
                    // the highest cell of the caldera.
                    elevation[g] = Math.max(Math.max(beforeCones[g], floor), Math.min(elevation[g], sunk));
                }
            }
        }
    }

    /**
     * A supervolcano caldera: an ignimbrite rim around a sunken floor with an off-centre resurgent dome.
     */
    private void collapseSuper(Volcano v) {
        int cu = (int) v.u(), cv = (int) v.v();
        float r = v.superBlocks() / 32f;
        float reach = SUPER_APRON * r;
        // The lowest ground inside one caldera radius, taken before anything changes.
        float low = Float.MAX_VALUE;
        for (int dy = -(int) r; dy <= r; dy++) {
            for (int dx = -(int) r; dx <= r; dx++) {
                if (cv + dy < 0 || cv + dy >= h || Math.hypot(dx, dy) >= r) {
                    continue;
                }
                low = Math.min(low, Planet.metres(elevation[Math.floorMod(cu + dx, w) + (cv + dy) * w]));
            }
        }
        double angle = v.domeAngle();
        double ox = SUPER_DOME_OFF * r * Math.cos(angle), oy = SUPER_DOME_OFF * r * Math.sin(angle);
        for (int dy = -(int) reach; dy <= reach; dy++) {
            for (int dx = -(int) reach; dx <= reach; dx++) {
                double d = Math.hypot(dx, dy) / r;
                if (d >= SUPER_APRON || cv + dy < 0 || cv + dy >= h) {
                    continue;
                }
                int g = Math.floorMod(cu + dx, w) + (cv + dy) * w;
                // The sheet is full inside one radius and falls linearly to 0 at 1.8 radii. The
                // rim rise uses its square: at 1.4 radii, 250 x 0.25 = 62.5 m.
                float sheet = (float) (d < 1 ? 1 : 1 - (d - 1) / (SUPER_APRON - 1));
                float land = Planet.metres(elevation[g]) + SUPER_RIM * sheet * sheet;
                if (d >= 1) {
                    elevation[g] = Planet.fromMetres(land);
                    continue;
                }
                // The wall ramps from 0.75 radii up to the rim.
                float t = (float) Math.clamp((d - 1 + SUPER_WALL) / SUPER_WALL, 0, 1);
                float wall = t * t * (3 - 2 * t);
                double e = Math.hypot(dx - ox, dy - oy) / (SUPER_DOME_R * r);
                // The floor sinks below the land, deeper where the basin has more relief; the resurgent dome rises from it.
                float floor = Math.max(SUPER_FLOOR, land - SUPER_PONDING - SUPER_FILL * (land - low));
                floor += e < 1 ? SUPER_DOME * SUPER_PONDING * (float) (1 - e * e) : 0f;
                elevation[g] = Planet.fromMetres(floor + (land - floor) * wall);
            }
        }
    }

    /**
     * Spreads the ignimbrite sheet of a supervolcano over the surrounding land.
     */
    private void ignimbrite(Volcano v) {
        int cu = (int) v.u(), cv = (int) v.v();
        float r = v.superBlocks() / 32f;
        float reach = SUPER_APRON * r;
        float sum = 0;
        int n = 0;
        for (int dy = -(int) reach; dy <= reach; dy++) {
            for (int dx = -(int) reach; dx <= reach; dx++) {
                double d = Math.hypot(dx, dy) / r;
                if (d < 1 || d >= SUPER_APRON || cv + dy < 0 || cv + dy >= h) {
                    continue;
                }
                sum += Planet.metres(elevation[Math.floorMod(cu + dx, w) + (cv + dy) * w]);
                n++;
            }
        }
        // Mean over the ring between 1 and 1.8 radii. An empty ring falls back to the base height.
        float mean = n > 0 ? sum / n : v.baseMetres();
        for (int dy = -(int) reach; dy <= reach; dy++) {
            for (int dx = -(int) reach; dx <= reach; dx++) {
                double d = Math.hypot(dx, dy) / r;
                if (d >= SUPER_APRON || cv + dy < 0 || cv + dy >= h) {
                    continue;
                }
                int g = Math.floorMod(cu + dx, w) + (cv + dy) * w;
                float sheet = (float) (d < 1 ? 1 : 1 - (d - 1) / (SUPER_APRON - 1));
                float land = Planet.metres(elevation[g]);
                // Ridges keep their relief under a thin sheet; hollows fill toward the mean level of the apron,
                // never more than SUPER_DEPTH above the ground.
                elevation[g] = Planet.fromMetres(Math.max(land + SUPER_SKIN * SUPER_RIM * sheet * sheet, Math.min(mean + SUPER_RIM * sheet, land + SUPER_DEPTH)));
            }
        }
    }

    private Hydrology(int w, int h, float[] rainMm, float[] warmth) {
        this.w = w;
        this.h = h;
        this.rainMm = rainMm;
        this.warmth = warmth;
        int n = w * h;
        elevation = new float[n];
        surface = new float[n];
        receiver = new int[n];
        flow = new float[n];
        order = new int[n];
        lake = new boolean[n];
        lakeLevel = new float[n];
        sink = new float[n];
        ice = new byte[n];
    }

    /**
     * Erodes the planet's crust under uniform rain for the given number of passes and writes the land heights back.
     */
    static void erodeCrust(Planet planet, int passes, float erodibility) {
        float[] rain = new float[planet.w * planet.h];
        Arrays.fill(rain, 1000f);
        // Uniform rain gives each cell 1 unit of runoff, and warmth is zero.
        Hydrology hy = new Hydrology(planet.w, planet.h, rain, new float[rain.length]);
        hy.erodibility = erodibility;
        for (int g = 0; g < rain.length; g++) {
            hy.elevation[g] = planet.height[g] - Planet.SEA_LEVEL;
        }
        for (int i = 0; i < passes; i++) {
            hy.route();
            for (int g = 0; g < rain.length; g++) {
                // Closed basins swallow all their water, so no flow leaves them.
                hy.sink[g] = hy.inBasin(g) ? Float.MAX_VALUE : 0f;
            }
            hy.accumulate();
            hy.erode();
            hy.creep();
        }
        // Only land heights are written back.
        for (int g = 0; g < rain.length; g++) {
            // Sea cells keep the planet's own height.
            if (hy.elevation[g] >= 0) {
                planet.setLandHeight(g, hy.elevation[g] + Planet.SEA_LEVEL);
            }
        }
    }

    /**
     * Marks ice-age glaciers: cold, wet land builds ice, and ice flows on to receivers that are still cold enough.
     */
    private void markGlaciers() {
        // Cleared each pass, so the ice follows the current terrain.
        Arrays.fill(ice, (byte) 0);
        // Backwards through order is upstream first. A tongue written to a receiver is seen again
        // when that receiver's turn comes, so it spreads on downhill.
        for (int i = count - 1; i >= 0; i--) {
            int c = order[i];
            int r = receiver[c];
            if (elevation[c] < 0) {
                continue;
            }
            if (iceAgeSummer(c) < 4f && rainMm[c] >= ICE_MIN_RAIN) {
                ice[c] = GLACIATED;
            }
            // Tongues stop at the sea and where the receiver's summer reaches 9 degrees.
            if (ice[c] != 0 && r >= 0 && elevation[r] >= 0 && iceAgeSummer(r) < 9f) {
                // Glacier tongues reach down into warmer ground.
                ice[r] = GLACIATED;
            }
        }
    }

    /**
     * Ice-age summer temperature at g.
     */
    private float iceAgeSummer(int g) {
        return iceAgeTemperature(g) + (swing == null ? TYPICAL_SWING : swing[g]);
    }

    /**
     * Ice-age mean temperature at g's latitude and height.
     */
    private float iceAgeTemperature(int g) {
        // 6.5 degrees cooler per 1000 m. Sea cells use height 0.
        return Climate.seaLevelTemperature(Climate.latitude(g / w, h)) + warmth[g] - ICE_AGE_COOLING - Climate.LAPSE_RATE * Planet.metres(Math.max(elevation[g], 0));
    }

    /**
     * Marks low glaciated valleys that drain to the sea between high relief as fjords.
     */
    private void markFjords() {
        // Forward order is downstream first. A fjord that reaches the sea is marked before the
        // cells above it, which can then extend it inland.
        for (int i = 0; i < count; i++) {
            int c = order[i];
            int r = receiver[c];
            if (ice[c] != GLACIATED || r < 0 || Planet.metres(elevation[c]) >= FJORD_METRES) {
                continue;
            }
            // The valley must open onto the sea or into a fjord already marked.
            if (elevation[r] >= 0 && ice[r] != FJORD) {
                continue;
            }
            // The highest elevation within three cells, the cell itself included, must reach
            // FJORD_RELIEF metres.
            if (Planet.metres(highestNear(c, 3)) >= FJORD_RELIEF) {
                ice[c] = FJORD;
            }
        }
    }

    /**
     * The highest elevation within {@code radius} cells of g.
     */
    private float highestNear(int g, int radius) {
        float top = elevation[g];
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int y = g / w + dy;
                if (y < 0 || y >= h) {
                    continue;
                }
                top = Math.max(top, elevation[Math.floorMod(g % w + dx, w) + y * w]);
            }
        }
        return top;
    }

    /**
     * Whether g floods as part of a basin's lake.
     */
    public boolean isLake(int g) {
        return lake[g];
    }

    /**
     * A lake cell's water level.
     */
    public float lakeLevel(int g) {
        return lakeLevel[g];
    }

    /**
     * Evaporation from an open-water cell at g.
     */
    private float evaporation(int g) {
        float t = Climate.seaLevelTemperature(Climate.latitude(g / w, h)) + warmth[g] - Climate.LAPSE_RATE * Planet.metres(Math.max(elevation[g], 0));
        return MIN_EVAPORATION + EVAPORATION_PER_DEGREE * Climate.warmMean(t, swing == null ? TYPICAL_SWING : swing[g]);
    }

    /**
     * Whether g lies in a filled depression of the routing surface.
     */
    private boolean inBasin(int g) {
        // The 0.001 margin keeps cells lifted only by route's float steps on flats from counting
        // as basin.
        return surface[g] > elevation[g] + 0.001f;
    }

    /**
     * Settles every basin: the lowest cells fill until their evaporation uses up the basin's inflow.
     * The lost water is taken out at the basin's main inflow cell.
     */
    private void markLakes() {
        boolean[] seen = new boolean[w * h];
        int[] basin = new int[w * h];
        // Basins are 8-connected groups of filled cells; seen puts each cell in one basin only.
        for (int start = 0; start < w * h; start++) {
            if (seen[start] || !inBasin(start)) {
                continue;
            }
            int size = 0;
            float inflow = 0;
            int outlet = start;
            basin[size++] = start;
            seen[start] = true;
            for (int i = 0; i < size; i++) {
                int c = basin[i];
                int cx = c % w, cy = c / w;
                // The cell with the most discharge in the basin: its flow is taken as the basin's
                // inflow, and it carries the lake's loss.
                if (flow[c] > inflow) {
                    inflow = flow[c];
                    outlet = c;
                }
                for (int k = 0; k < 8; k++) {
                    int ny = cy + DY[k];
                    if (ny < 0 || ny >= h) {
                        continue;
                    }
                    int nb = Math.floorMod(cx + DX[k], w) + ny * w;
                    if (!seen[nb] && inBasin(nb)) {
                        seen[nb] = true;
                        basin[size++] = nb;
                    }
                }
            }
            // Fill bottom-up: water settles to the lowest cells first.
            Integer[] byDepth = new Integer[size];
            for (int i = 0; i < size; i++) {
                byDepth[i] = basin[i];
            }
            Arrays.sort(byDepth, (first, second) -> Float.compare(elevation[first], elevation[second]));
            float lost = 0;
            int filled = 0;
            // Example: if each cell evaporates 1.5 and the inflow is 10, six cells fill (9.0) and
            // a seventh would need 10.5. An inflow below the lowest cell's evaporation fills
            // nothing and leaves sink at 0.
            while (filled < size && lost + evaporation(byDepth[filled]) <= inflow) {
                lost += evaporation(byDepth[filled]);
                filled++;
            }
            for (int i = 0; i < filled; i++) {
                lake[byDepth[i]] = true;
                // A basin filled to the brim takes its spill level; otherwise the level is the lowest dry cell.
                lakeLevel[byDepth[i]] = filled == size ? surface[byDepth[i]] : elevation[byDepth[filled]];
            }
            // The accumulate that follows in erodeAndBuild takes this loss out of the flow.
            sink[outlet] = lost;
        }
    }

    /**
     * Whether g carries a real river.
     */
    public boolean isRiver(int g) {
        return elevation[g] >= 0 && flow[g] > RIVER_AREA;
    }

    /**
     * Sea cells and the top and bottom rows drain off the map.
     */
    private boolean outlet(int g) {
        // x wraps, so only the top and bottom rows are map edges.
        return elevation[g] < 0 || g < w || g >= w * (h - 1);
    }

    /**
     * Priority-flood routing: raises local minima as the water fills their basins, so directed drainage covers the
     * planet and every cell gets a downhill exit.
     */
    private void route() {
        boolean[] seen = new boolean[w * h];
        LongHeap queue = new LongHeap(w * h);
        for (int g = 0; g < w * h; g++) {
            if (!outlet(g)) {
                continue;
            }
            seen[g] = true;
            surface[g] = elevation[g];
            receiver[g] = -1;
            // Only outlets next to land need to seed the flood.
            if (elevation[g] >= 0 || touchesLand(g)) {
                queue.add(key(g));
            }
        }
        count = 0;
        while (!queue.isEmpty()) {
            int c = (int) queue.poll();
            int cx = c % w, cy = c / w;
            // Cells leave the heap lowest surface first, so order runs from the outlets uphill.
            // Only cells the flood reaches are written, and count is how many.
            order[count++] = c;
            // Outlets keep no receiver; other cells drain to their steepest already-visited neighbour.
            boolean pickReceiver = !outlet(c);
            if (pickReceiver) {
                receiver[c] = -1;
            }
            // A receiver needs a strictly positive weighted slope.
            float steepest = 0;
            for (int k = 0; k < 8; k++) {
                int ny = cy + DY[k];
                if (ny < 0 || ny >= h) {
                    continue;
                }
                int nb = Math.floorMod(cx + DX[k], w) + ny * w;
                if (!seen[nb]) {
                    seen[nb] = true;
                    // Filled cells sit a tiny step above the cell they were reached from, so water still has a way down.
                    surface[nb] = Math.max(elevation[nb], Math.nextUp(surface[c]));
                    queue.add(key(nb));
                } else if (pickReceiver) {
                    // Only neighbours already polled can lie lower, because queued ones hold keys
                    // at or above this cell's. The cell that queued c sits at least one float step
                    // lower, and every wander weight is positive. So a non-outlet cell always
                    // finds a receiver, and that receiver comes earlier in order. At equal
                    // weighted slope the earlier k is kept.
                    float slope = (surface[c] - surface[nb]) / (DX[k] != 0 && DY[k] != 0 ? 1.4142135f : 1) * wander(c, k);
                    if (slope > steepest) {
                        steepest = slope;
                        receiver[c] = nb;
                    }
                }
            }
        }
        // This uses whatever sink values the last markLakes or erodeCrust pass left.
        accumulate();
    }

    /**
     * Pushes rainfall downstream in routing order: each cell's runoff, minus what its lake loses, is
     * handed to its receiver.
     */
    private void accumulate() {
        Arrays.fill(flow, 0);
        // Walking order backwards handles every cell before its receiver, so each flow is complete
        // when it is handed on.
        for (int i = count - 1; i >= 0; i--) {
            int c = order[i];
            // Only land collects rain.
            if (elevation[c] >= 0) {
                // 1000 mm of rain adds 1, so RIVER_AREA is about 200 cells' worth of 1000 mm rain.
                flow[c] += rainMm[c] / 1000f;
            }
            // The sink comes off after the inflow has arrived, and flow never goes negative. A
            // Float.MAX_VALUE sink swallows everything.
            flow[c] = Math.max(0, flow[c] - sink[c]);
            if (receiver[c] >= 0) {
                flow[receiver[c]] += flow[c];
            }
        }
    }

    /**
     * Hillslope creep: land outside channels relaxes toward its four neighbours.
     */
    private void creep() {
        // Reads come from the snapshot, so the result does not depend on cell order.
        float[] before = elevation.clone();
        for (int g = 0; g < before.length; g++) {
            // Channels don't creep.
            if (before[g] <= 0 || flow[g] > CHANNEL_AREA) {
                continue;
            }
            int x = g % w, y = g / w;
            float sum = 0;
            for (int k = 0; k < 4; k++) {
                // Left and right wrap. In the top and bottom rows the missing neighbour is the
                // cell itself, which adds nothing.
                int n = k == 0 ? Math.floorMod(x - 1, w) + y * w : k == 1 ? (x + 1) % w + y * w : k == 2 ? (y > 0 ? g - w : g) : (y < h - 1 ? g + w : g);
                // Sea neighbours count as height 0, so coasts relax toward sea level.
                float d = Math.max(before[n], 0) - before[g];
                // The higher side's rock rate applies: the neighbour's when it feeds this cell,
                // this cell's own when it loses ground.
                sum += rockRate == null ? d : d * Math.min(CREEP_FASTEST, d > 0 ? rockRate[n] : rockRate[g]);
            }
            // With the cap, the weights sum to at most 4 x 6.666667 x 0.03 = 0.8, so the new
            // height stays within the range of the cell and its neighbours. The 0.001 floor keeps
            // land from turning into sea.
            elevation[g] = Math.max(0.001f, before[g] + CREEP * sum);
        }
    }

    /**
     * Raises a few broad elliptical plateaus on stable platform interiors.
     */
    private void plateaus(Planet planet, long seed, int[] shore) {
        int n = w * h;
        float[] metres = new float[n];
        for (int g = 0; g < n; g++) {
            metres[g] = Planet.metres(elevation[g]);
        }
        boolean[] beds = Geology.platform(planet, metres, 0);
        Random rnd = new Random(seed * 43 + 11);
        List<Integer> sites = new ArrayList<>();
        for (int g = 0; g < n; g++) {
            if (beds[g] && shore[g] > PLATEAU_CALM) {
                sites.add(g);
            }
        }
        Collections.shuffle(sites, rnd);
        // A 512 x 1024 map wants 3; 256 x 512 rounds 0.75 up to 1.
        int want = Math.round(PLATEAUS * n / (512f * 1024));
        List<float[]> placed = new ArrayList<>();
        for (int g : sites) {
            if (placed.size() >= want) {
                break;
            }
            boolean crowded = false;
            for (float[] p : placed) {
                double dx = p[0] - g % w;
                // Shortest x distance across the wrap.
                dx -= w * Math.rint(dx / w);
                crowded |= Math.hypot(dx, p[1] - g / w) < PLATEAU_SPACING;
            }
            if (crowded) {
                continue;
            }
            float a = PLATEAU_MIN + (PLATEAU_MAX - PLATEAU_MIN) * rnd.nextFloat();
            // Centre x and y, long and short semi-axes (short is 0.55 to 0.95 of long), angle, and
            // rise in metres.
            placed.add(new float[] {g % w + 0.5f, g / w + 0.5f, a, a * (0.55f + 0.4f * rnd.nextFloat()),
                    (float) (Math.PI * rnd.nextFloat()), PLATEAU_METRES * (0.8f + 0.4f * rnd.nextFloat())});
        }
        if (placed.isEmpty()) {
            return;
        }
        plateau = new float[n];
        // Noise that makes the plateau edges ragged.
        float[] wander = Noise.fbm(w, h, planet.scaleWidth / 32, 3, new Random(seed * 47 + 13));
        float[] flat = new float[n];
        for (int g = 0; g < n; g++) {
            flat[g] = beds[g] ? 1 : 0;
        }
        for (int pass = 0; pass < 2; pass++) {
            blur(flat);
        }
        for (float[] p : placed) {
            for (int dy = (int) -Math.ceil(1.3 * p[2]); dy <= Math.ceil(1.3 * p[2]); dy++) {
                for (int dx = (int) -Math.ceil(1.3 * p[2]); dx <= Math.ceil(1.3 * p[2]); dx++) {
                    int y = (int) p[1] + dy, x = Math.floorMod((int) p[0] + dx, w);
                    int g = x + y * w;
                    // Sea cells get no plateau. y is checked before g is used.
                    if (y < 0 || y >= h || elevation[g] <= 0) {
                        continue;
                    }
                    double ddx = x + 0.5 - p[0], ddy = y + 0.5 - p[1];
                    ddx -= w * Math.rint(ddx / w);
                    double c = Math.cos(p[4]), s = Math.sin(p[4]);
                    double along = (ddx * c + ddy * s) / p[2], across = (ddy * c - ddx * s) / p[3];
                    // Elliptic radius, 1 at the nominal edge, shifted by the edge noise.
                    float r = (float) Math.hypot(along, across) + 0.5f * (wander[g] - 0.875f);
                    // Full lift out to r 0.7, falling to 0 at r 1. The blurred platform mask fades
                    // it off the platform.
                    float lift = smoothstep((1 - r) / PLATEAU_EDGE) * smoothstep(flat[g]);
                    if (lift <= plateau[g]) {
                        continue;
                    }
                    // Raises only by the lift beyond what an earlier plateau gave here, so
                    // overlaps take the higher one instead of stacking.
                    elevation[g] = Planet.fromMetres(Planet.metres(elevation[g]) + p[5] * (lift - plateau[g]));
                    plateau[g] = lift;
                }
            }
        }
    }

    private static float smoothstep(float t) {
        t = Math.clamp(t, 0f, 1f);
        return t * t * (3 - 2 * t);
    }

    private void domes(Planet planet, long seed, int[] shore, float[] rift) {
        Random rnd = new Random(seed * 41 + 9);
        int[] trench = distanceFrom(g -> planet.subduction[g] > Planet.ARC_ACTIVITY);
        int[] belt = distanceFrom(g -> planet.collision[g] > 1);
        int[] rifted = distanceFrom(g -> rift[g] > 0);
        List<Integer> sites = new ArrayList<>();
        for (int g = 0; g < w * h; g++) {
            if (shore[g] > DOME_CALM && trench[g] > DOME_CALM && belt[g] > DOME_CALM && rifted[g] > DOME_CALM
                    && Planet.metres(elevation[g]) < DOME_LOWLAND) {
                sites.add(g);
            }
        }
        Collections.shuffle(sites, rnd);
        int want = Math.round(DOMES * w * h / (512f * 1024));
        for (int g : sites) {
            if (domes.size() >= want) {
                break;
            }
            boolean crowded = false;
            for (Dome d : domes) {
                double dx = d.u() - g % w;
                dx -= w * Math.rint(dx / w);
                crowded |= Math.hypot(dx, d.v() - g / w) < DOME_SPACING;
            }
            if (crowded) {
                continue;
            }
            float a = DOME_MIN + (DOME_MAX - DOME_MIN) * rnd.nextFloat();
            domes.add(new Dome(g % w + 0.5f, g / w + 0.5f, a, a * (0.5f + 0.35f * rnd.nextFloat()),
                    (float) (Math.PI * rnd.nextFloat()), DOME_METRES * (0.7f + 0.6f * rnd.nextFloat())));
        }
        for (Dome d : domes) {
            for (int dy = (int) -Math.ceil(d.a()); dy <= Math.ceil(d.a()); dy++) {
                for (int dx = (int) -Math.ceil(d.a()); dx <= Math.ceil(d.a()); dx++) {
                    int y = (int) d.v() + dy, x = Math.floorMod((int) d.u() + dx, w);
                    if (y < 0 || y >= h) {
                        continue;
                    }
                    float lift = d.lift(x + 0.5, y + 0.5, w);
                    if (lift <= 0) {
                        continue;
                    }
                    elevation[x + y * w] = Planet.fromMetres(Planet.metres(elevation[x + y * w]) + d.metres() * lift);
                }
            }
        }
    }

    /**
     * Stream-power incision: each cell is cut toward its receiver's height, faster with more discharge,
     * under ice, in weak rock and in soft caprock layers. The step is solved implicitly, so it never overshoots.
     */
    private void erode() {
        // Forward order cuts each receiver before the cells that drain to it, so every cut uses
        // its receiver's new height.
        for (int i = 0; i < count; i++) {
            int c = order[i];
            int r = receiver[c];
            // Outlets, including every sea cell, are never cut.
            if (r < 0) {
                continue;
            }
            // Diagonal receivers lie farther away.
            float dist = c % w == r % w || c / w == r / w ? 1f : 1.4142135f;
            // weakness runs from 1 to 9. erodeCrust leaves weakness and rockRate null and ice
            // clear, so there only flow and erodibility count.
            float f = erodibility * (ice[c] != 0 ? GLACIAL_EROSION : 1f) * (weakness == null ? 1f : weakness[c])
                    * (rockRate == null ? 1f : rockRate[c]) * (float) Math.pow(flow[c], AREA_EXPONENT) / dist;
            // Sea receivers count as height 0, so coastal land is cut toward sea level, not toward
            // the sea floor.
            float base = Math.max(elevation[r], 0);
            // The new height always lies between the old one and base. Example: erodibility 0.01,
            // flow 400 and a straight receiver give f = 0.2, so 2.0 over a base of 1.0 becomes
            // 1.833. A cell below its receiver, as in a filled basin, is raised toward it instead.
            elevation[c] = (elevation[c] + f * base) / (1 + f);
        }
    }

    /**
     * Breadth-first 8-connected step counts from cells matching source; x wraps and rows do not.
     * Unreachable cells, or every cell when nothing matches, stay Integer.MAX_VALUE.
     */
    private int[] distanceFrom(IntPredicate source) {
        int[] dist = new int[w * h], queue = new int[w * h];
        Arrays.fill(dist, Integer.MAX_VALUE);
        int n = 0;
        for (int g = 0; g < w * h; g++) {
            if (source.test(g)) {
                dist[g] = 0;
                queue[n++] = g;
            }
        }
        for (int i = 0; i < n; i++) {
            int c = queue[i], cx = c % w, cy = c / w;
            for (int k = 0; k < 8; k++) {
                int ny = cy + DY[k];
                if (ny < 0 || ny >= h) {
                    continue;
                }
                int nb = Math.floorMod(cx + DX[k], w) + ny * w;
                if (dist[nb] == Integer.MAX_VALUE) {
                    dist[nb] = dist[c] + 1;
                    queue[n++] = nb;
                }
            }
        }
        return dist;
    }

    /**
     * Smooth maximum of a and b, blending over a width of k.
     */
    static float smoothMax(float a, float b, float k) {
        // When a and b differ by k or more this is the plain max. At a = b it adds k/4, so two
        // 1000 m surfaces with k 400 fuse at 1100 m.
        float t = Math.clamp(0.5f + 0.5f * (b - a) / k, 0f, 1f);
        return a + (b - a) * t + k * t * (1f - t);
    }

    /**
     * 3 x 3 box mean read from a copy; x wraps, and the top and bottom rows repeat themselves.
     */
    private void blur(float[] f) {
        float[] src = f.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sum = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        sum += src[Math.floorMod(x + dx, w) + Math.clamp(y + dy, 0, h - 1) * w];
                    }
                }
                f[x + y * w] = sum / 9;
            }
        }
    }

    private boolean touchesLand(int g) {
        int x = g % w, y = g / w;
        for (int k = 0; k < 8; k++) {
            int ny = y + DY[k];
            if (ny < 0 || ny >= h) {
                continue;
            }
            if (elevation[Math.floorMod(x + DX[k], w) + ny * w] >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binary min-heap of long keys; poll must not be called when it is empty.
     */
    private static final class LongHeap {
        private long[] heap;
        private int size;

        LongHeap(int capacity) {
            heap = new long[capacity];
        }

        boolean isEmpty() {
            return size == 0;
        }

        void add(long value) {
            if (size == heap.length) {
                // route sizes it to w*h and adds each cell at most once, so it never grows there.
                heap = Arrays.copyOf(heap, size * 2);
            }
            int i = size++;
            while (i > 0 && heap[(i - 1) / 2] > value) {
                heap[i] = heap[(i - 1) / 2];
                i = (i - 1) / 2;
            }
            heap[i] = value;
        }

        long poll() {
            long top = heap[0], last = heap[--size];
            int i = 0;
            while (2 * i + 1 < size) {
                int c = 2 * i + 1;
                if (c + 1 < size && heap[c + 1] < heap[c]) {
                    c++;
                }
                if (heap[c] >= last) {
                    break;
                }
                heap[i] = heap[c];
                i = c;
            }
            heap[i] = last;
            return top;
        }
    }

    /**
     * Slope weight for a cell and direction in [1 - ROUTE_WANDER, 1 + ROUTE_WANDER), hashed from the route seed.
     */
    private float wander(int cell, int direction) {
        long h = (cell * 8L + direction) * 0x9E3779B97F4A7C15L ^ routeSeed;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        // The weight is 0.5 plus 16 hashed bits over 65536, in [0.5, 1.5). The same cell,
        // direction and seed always give the same weight, so routing repeats exactly.
        return 1 - ROUTE_WANDER + 2 * ROUTE_WANDER * ((h >>> 40) & 0xFFFFL) / 65536f;
    }

    /**
     * Heap key ordering cells by routing surface height, with the cell index in the low bits.
     */
    private long key(int g) {
        // surface[g] must already hold the value the cell is queued with, because the key is fixed
        // when it is added.
        int b = Float.floatToIntBits(surface[g]);
        // For a non-negative float the bits are kept; for a negative one the low 31 bits flip, so
        // the ints order like the floats (-2 below -1 below 0). The height fills the high 32 bits
        // and the index the low 32, so equal heights pop lowest index first, and casting a popped
        // key to int gives back the cell.
        return (long) (b ^ (b >> 31) & 0x7FFFFFFF) << 32 | g;
    }

}
