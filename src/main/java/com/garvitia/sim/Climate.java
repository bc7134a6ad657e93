package com.garvitia.sim;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

/**
 * Climate derived from the planet: temperature and precipitation per cell. Moisture is carried
 * along zonal and meridional sweeps over the terrain rather than simulated by a dynamical
 * atmosphere.
 *
 * <p>Per-cell rates are calibrated at {@link #REFERENCE_WIDTH} and rescaled to the planet's
 * scale width in the constructor.
 */
public final class Climate {
    /** Temperature drop per metre of altitude. */
    static final float LAPSE_RATE = 0.0065f;

    static final float EVAPORATION = 0.10f;
    static final float RAINOUT = 0.015f;
    static final float OROGRAPHIC = 1.2e-4f;

    static final float TERRAIN_SMOOTHING = 0.30f;

    /** The width the per-cell rates are calibrated at. */
    static final float REFERENCE_WIDTH = 1024;

    static final float MM_PER_UNIT = 130_000;

    /** Reach and strength of the ocean current anomalies. */
    static final float

            BOUNDARY_CURRENT = 4.0f,
            EASTERN_CURRENT = 8.0f,
            CURRENT_ANOMALY = 5.0f,
            DRIFT_ANOMALY = 8.0f;

    static final float

            STABILITY = 0.10f,

            CONTINENTAL = 8.0f,

            SEA_COUPLING = 0.30f,

    LAND_COUPLING = 0.05f,

            MONSOON = 0.6f,

            SEA_SWING = 4.0f, LAND_SWING = 27.0f,

            MEDITERRANEAN = 0.35f, TROPICAL_SUMMER = 0.25f, MONSOON_SUMMER = 0.9f,

            CONTINENTAL_SUMMER = 0.15f;

    static final double MONSOON_REACH = 20;

    static final float

            LEE_DRYING = 10.0f, RECYCLING_MAX_MM = 800, SUMMER_FLOW = 1.6f;

    /** Latitudes of the summer flow and of the subtropical subsidence belt. */
    static final double FLOW_FROM = 15, FLOW_TO = 55, SUBSIDENCE = 0.9, SUBSIDENCE_LAT = 26, SUBSIDENCE_WIDTH = 12;

    static final float

            RECYCLING = 0.5f, LAKE_RAIN_MAX = 1_000, LAKE_EVAPORATION = 0.5f, FLOW_MIXING = 0.03f;

    static final float

            PLATEAU_REACH = 20, PLATEAU_LOW = 1_500, PLATEAU_HIGH = 3_500;

    static final double PLATEAU_FROM = 28, PLATEAU_TO = 38;

    static final float PLATEAU_SPREAD = 12;

    static final float

            EAST_RELIEF = 0.8f, EAST_FROM = 24, EAST_REACH = 10,

    WIDE_OCEAN = 6,

    DIVIDING_HEIGHT = 700,

    VAPOUR_HEIGHT = 2_000,

    BARRIER_AHEAD = 5, GAP_REACH = 3,

    POTENTIAL_ET = 1_500, FLANK_REACH = 6, FLANK_OCEAN = 30, MARINE_LAYER = 1_000,

            MASS_ELEVATION = 0.3f, MASS_REACH = 3;

    static final float REGIME_WIDTH = 30, REGIME_LAND = 0.85f;

    public final int w, h;
    public final float[] temperature, precipitation;
    /** Temperature anomaly, annual swing and, once built, the summer share of precipitation per cell. */
    public final float[] anomaly, amplitude, summerRain;

    /** Sea-surface temperature anomaly from the boundary currents. */
    final float[] seaAnomaly;

    /** Per-cell rates rescaled to the grid. */
    private final float evaporation, rainout, seaCoupling, landCoupling, smoothing;

    private final float flowMixing, mmPerUnit, boundaryCurrent, easternCurrent;

    /** Number of box-blur passes. */
    private final int passes;

    /** Box-blur radius in cells. */
    private final int reach;

    /** Monsoon land share per column, northern hemisphere first. */
    final float[][] regime;

    /** Closeness to an east-facing coast on a wide ocean, per cell. */
    final float[] flank;

    public Climate(Planet planet) {
        w = planet.w;
        h = planet.h;
        // Ratio of the reference width to the planet's scale width; a scale width of 2048 gives
        // s = 0.5.
        float s = REFERENCE_WIDTH / planet.scaleWidth;
        evaporation = per(EVAPORATION, s);
        rainout = per(RAINOUT, s);
        seaCoupling = per(SEA_COUPLING, s);
        landCoupling = per(LAND_COUPLING, s);
        smoothing = per(TERRAIN_SMOOTHING, s);
        flowMixing = per(FLOW_MIXING, s);
        // Finer grids rain less per cell, so one unit stands for more millimetres: 260,000 mm per
        // unit at s = 0.5.
        mmPerUnit = MM_PER_UNIT / s;
        // Decay lengths are counted in cells, so they grow as cells shrink: at s = 0.5 the western
        // current reaches 8 cells instead of 4.
        boundaryCurrent = BOUNDARY_CURRENT / s;
        easternCurrent = EASTERN_CURRENT / s;
        reach = Math.max(1, Math.round(1 / s));
        // Each box-blur pass of radius r spreads values by a variance of r(r+1)/3 cells². Choosing
        // passes so that passes·r(r+1)·s² ≈ 8 keeps the total spread fixed in reference cells. At
        // s = 1 that gives radius 1 and 4 passes; at s = 0.5 it gives radius 2 and 5 passes.
        passes = Math.max(1, Math.round(8f / (s * s * reach * (reach + 1))));
        temperature = new float[w * h];
        precipitation = new float[w * h];
        anomaly = new float[w * h];
        amplitude = new float[w * h];
        summerRain = new float[w * h];
        seaAnomaly = currents(planet);
        float[] blocked = new float[w * h];
        float[] barrier = barrierAhead(planet);
        regime = new float[][]{monsoonRegime(planet, 1), monsoonRegime(planet, -1)};
        flank = eastFlank(planet);
        IntStream.range(0, h).parallel().forEach(y -> {
            double lat = latitude(y, h);
            double abs = Math.abs(lat);
            float seaTemp = seaLevelTemperature(lat);
            // Westerly weight is 0 below 25°, 1 from 35° to 55°, and 0 above 65°.
            float westerly = smoothstep(25, 35, abs) * (1 - smoothstep(55, 65, abs));
            float[] eastOcean = eastOcean(planet, y);
            float[] reversed = regime[lat >= 0 ? 0 : 1];
            float dryBand = band(lat, 0);
            float wetBand = band(lat, 1);
            float tropics = smoothstep(2, 10, abs) * (1 - smoothstep(30, 40, abs));
            float seaSwing = 1 + (SEA_SWING - 1) * smoothstep(10, 45, abs);
            float landSwing = 2 + (LAND_SWING - 2) * smoothstep(0, 65, abs);
            // Tropical easterly rain falls 0.75 in summer between 10° and 20°, and 0.5 elsewhere.
            float summerShare = 0.5f + 0.25f * smoothstep(5, 10, abs) * (1 - smoothstep(20, 28, abs));
            // Westerly rain drops to a 0.15 summer share between 34° and 42°.
            float winterWesterlies = 0.5f - (0.5f - CONTINENTAL_SUMMER) * smoothstep(28, 34, abs) * (1 - smoothstep(42, 48, abs));
            // Sweep the row twice around in each wind direction; only the second lap is recorded.
            for (int dir : new int[]{1, -1}) {
                // The eastward sweep carries the westerly share and the westward sweep the rest,
                // so the recorded values are weighted means.
                float share = dir > 0 ? westerly : 1 - westerly;
                if (share == 0) {
                    continue;
                }
                float moisture = 0, felt = 0, marine = 0, continental = 0, land = 0, open = 1;
                float season = dir > 0 ? winterWesterlies : summerShare;
                float inland = -CONTINENTAL * smoothstep(30, 60, abs);
                for (int i = 0; i < 2 * w; i++) {
                    // dir 1 walks east from x = 0 and dir -1 walks west, wrapping around. Both
                    // stay within row y, so each row writes only its own cells.
                    int g = Math.floorMod(dir * i, w) + y * w;
                    // Height 2.5 is the coastline throughout this class: below it a cell counts as
                    // sea and m is negative.
                    float m = Planet.metres(planet.height[g] - Planet.SEA_LEVEL);
                    float ground = Math.max(m, 0);
                    float k = m < 0 ? seaCoupling : landCoupling;
                    // Anomalies relax toward the local value at the sea or land coupling rate, so
                    // sea warmth fades inland. At 0.05 per cell about 0.36 remains after 20 land
                    // cells.
                    marine += ((m < 0 ? seaAnomaly[g] : 0) - marine) * k;
                    continental += ((m < 0 ? 0 : inland) - continental) * k;
                    land += ((m < 0 ? 0 : 1) - land) * k;
                    float warmth = marine + continental;
                    float t = seaTemp + warmth - LAPSE_RATE * ground;
                    // Only the westward sweep in the tropics is damped by the column's monsoon
                    // regime. off both cuts evaporation and drains the moisture carried.
                    float off = dir < 0 ? reversed[g % w] * tropics : 0;
                    if (m < 0) {
                        moisture += (capacity(t) - moisture) * evaporation * (1 - off);
                    }
                    moisture -= moisture * evaporation * off;
                    if (dir < 0) {
                        // Moisture held back by the barrier ahead is handed to the summer flow.
                        float through = (float) Math.exp(-Math.max(0F, barrier[g] - ground - DIVIDING_HEIGHT) / VAPOUR_HEIGHT);
                        if (through >= 1) {
                            // Ground within DIVIDING_HEIGHT of the barrier reopens the gate, so
                            // the next barrier is counted afresh.
                            open = 1;
                        } else if (through < open) {
                            // Only a drop below the lowest openness seen since the gate last reset
                            // turns moisture aside, so a long range takes its share once. Falling
                            // from 1 to 0.5 turns half the moisture; falling on to 0.25 turns half
                            // of what is left.
                            float turned = moisture * (1 - through / open);
                            moisture -= turned;
                            open = through;
                            // Only the second lap is handed on, weighted by the sweep's share like
                            // the recorded rain.
                            if (i >= w) {
                                blocked[g] += share * turned;
                            }
                        }
                    }
                    float rise = (ground - felt) * smoothing;
                    felt += rise;
                    // A cold marine anomaly stabilises the air: −5 degrees gives 0.5, and the
                    // factor never falls below 0.3.
                    float stable = Math.clamp(1 + STABILITY * Math.min(marine, 0), 0.3f, 1);
                    float band = dryBand + (wetBand - dryBand) * eastOcean[g % w];
                    // Rain never exceeds the moisture carried. Falling ground divides the rain, so
                    // lee slopes dry out.
                    float rain = Math.min(moisture, moisture * stable * (band * rainout + Math.max(0F, rise) * OROGRAPHIC) / (1 + Math.max(0F, -rise) * OROGRAPHIC * LEE_DRYING));
                    moisture -= rain;
                    float swingHere = seaSwing + (landSwing - seaSwing) * land;
                    if (m >= 0) {
                        // Land returns part of its rain, capped by the band rate and by
                        // RECYCLING_MAX_MM. The return is nothing where t plus the swing is below
                        // 0 and full above 15.
                        moisture += Math.min(Math.min(rain, (moisture + rain) * stable * band * rainout) * RECYCLING, RECYCLING_MAX_MM / mmPerUnit) * smoothstep(0, 15, t + swingHere);
                    }
                    if (i >= w) {
                        anomaly[g] += share * warmth;
                        precipitation[g] += share * rain * mmPerUnit;
                        amplitude[g] += share * swingHere;
                        // The summer share moves toward 0.65 as the air has crossed more land.
                        float here = season + (0.65f - season) * land;
                        summerRain[g] += share * rain * mmPerUnit * here;
                    }
                }
            }
        });
        // The sweeps run along rows only, so the anomaly and the swing are smoothed across rows
        // here.
        blurNorthSouth(anomaly);
        blurNorthSouth(amplitude);
        // Added after the blur, so mass elevation stays as sharp as the terrain.
        massElevation(planet);
        for (int g = 0; g < w * h; g++) {
            temperature[g] = seaLevelTemperature(latitude(g / w, h)) + anomaly[g] - LAPSE_RATE * Math.max(Planet.metres(planet.height[g] - Planet.SEA_LEVEL), 0);
        }
        // The monsoon reads precipitation and temperature, so it must follow the sweeps and the
        // temperature pass. The summer flows then add on top of it.
        monsoon(planet);
        summerFlow(planet, null, SUMMER_FLOW);
        // This flow takes no sea evaporation; it releases only the moisture the barriers turned
        // aside in the westward sweep.
        summerFlow(planet, blocked, 1f);
        blurNorthSouth(precipitation);
        blurNorthSouth(summerRain);
        for (int g = 0; g < w * h; g++) {
            // summerRain becomes the summer share of precipitation. Cells with no rain get an even
            // 0.5.
            summerRain[g] = precipitation[g] > 0 ? Math.clamp(summerRain[g] / precipitation[g], 0, 1) : 0.5f;
        }
    }

    /**
     * Lake-effect rain: lakes add moisture to the zonal sweeps in proportion to their unfrozen
     * share; the sea clears it. The extra rain per cell is capped at {@link #LAKE_RAIN_MAX}.
     */
    public void lakeEffect(Planet planet, IntPredicate lake) {
        float[] extra = new float[w * h];
        for (int y = 0; y < h; y++) {
            double abs = Math.abs(latitude(y, h));
            float westerly = smoothstep(25, 35, abs) * (1 - smoothstep(55, 65, abs));
            float band = band(latitude(y, h));
            for (int dir : new int[]{1, -1}) {
                float share = dir > 0 ? westerly : 1 - westerly;
                float moisture = 0, felt = 0;
                if (share == 0) {
                    continue;
                }
                for (int i = 0; i < 2 * w; i++) {
                    int g = Math.floorMod(dir * i, w) + y * w;
                    float ground = Math.max(Planet.metres(planet.height[g] - Planet.SEA_LEVEL), 0);
                    // Lake moisture scales with the unfrozen share of the year.
                    if (lake.test(g)) {
                        moisture += (capacity(temperature[g]) - moisture) * evaporation * LAKE_EVAPORATION * warmShare(temperature[g], amplitude[g]);
                    }
                    // Sea cells clear the moisture, so lake rain never carries across the sea.
                    if (planet.height[g] < Planet.SEA_LEVEL) {
                        moisture = 0;
                    }
                    float rise = (ground - felt) * smoothing;
                    felt += rise;
                    float rain = Math.min(moisture, moisture * (band * rainout + Math.max(0F, rise) * OROGRAPHIC));
                    moisture -= rain;
                    if (i >= w) {
                        extra[g] += share * rain * mmPerUnit;
                    }
                }
            }
        }
        blurNorthSouth(extra);
        for (int g = 0; g < w * h; g++) {
            // The cap applies per cell, after blurring.
            precipitation[g] += Math.min(extra[g], LAKE_RAIN_MAX);
        }
    }

    /**
     * Converts a rate calibrated per reference cell so that 1/s cells remove the same fraction as
     * one reference cell. Rate 0.10 at s = 0.5 gives about 0.0513, and two such steps keep 0.9487²
     * ≈ 0.90.
     */
    private static float per(float rate, float s) {
        return 1 - (float) Math.pow(1 - rate, s);
    }

    private static float warmShare(float t, float a) {
        return 1 - frozenShare(t, a);
    }

    /** The zonal rain factor with no nearby ocean to the east. */
    static float band(double lat) {
        return band(lat, 0);
    }

    /**
     * The zonal rain factor: a latitudinal ripple damped in the subtropical subsidence belt,
     * raised back toward 1 by a nearby ocean to the east in the mid-latitudes.
     */
    static float band(double lat, float eastOcean) {
        double sink = (Math.abs(lat) - SUBSIDENCE_LAT) / SUBSIDENCE_WIDTH;
        // A ripple with a 60° period, between 0.2 and 1, cut by up to 90% around 26°.
        float dry = (float) ((0.6 + 0.4 * Math.cos(Math.toRadians(lat * 6))) * (1 - SUBSIDENCE * Math.exp(-sink * sink)));
        // An ocean to the east lifts the factor up to 80% of the way to 1, only within the 24-50°
        // belt.
        return dry + (1 - dry) * EAST_RELIEF * eastOcean * smoothstep(24, 32, Math.abs(lat)) * (1 - smoothstep(40, 50, Math.abs(lat)));
    }

    /**
     * The barrier height ahead of each cell: the highest ground over the next cells to the west,
     * then the lowest of those maxima across the neighbouring rows, so a gap in a range lets
     * moisture pass.
     */
    private float[] barrierAhead(Planet planet) {
        float[] top = new float[w * h];
        float[] pass = new float[w * h];
        // At w = 288 the barrier is sought over the 4 cells to the west.
        int ahead = Math.max(1, Math.round(w * (4 / 288F)));
        int side = Math.max(1, Math.round(h * (1 / 60F)));
        int rows = 2 * side + 1;
        IntStream.range(0, h).parallel().forEach(y -> {
            float[] a = new float[w + ahead];
            for (int i = 0; i < w + ahead; i++) {
                a[i] = Math.max(0, Planet.metres(planet.height[Math.floorMod(i - ahead, w) + y * w] - Planet.SEA_LEVEL));
            }
            // Sliding maximum by doubling spans.
            int len = 1;
            // After this loop a[i] is the maximum of a[i .. i+len-1], where len is the largest
            // power of two not above ahead. Updating in place works because a[i+len] is read
            // before it is overwritten in the same pass.
            for (; 2 * len <= ahead; len *= 2) {
                for (int i = 0; i + len < w + ahead; i++) {
                    a[i] = Math.max(a[i], a[i + len]);
                }
            }
            for (int x = 0; x < w; x++) {
                // Two overlapping windows of len cells cover a[x .. x+ahead-1], the ahead cells
                // just west of x. With ahead = 5 and len = 4 they are a[x..x+3] and a[x+1..x+4].
                top[x + y * w] = Math.max(a[x], a[x + ahead - len]);
            }
        });
        float[] a = new float[(h + 2 * side) * w];
        float[] b = new float[a.length];
        for (int r = 0; r < h + 2 * side; r++) {
            // Edge rows are repeated side times above and below, so every row sees a full window.
            System.arraycopy(top, Math.clamp(r - side, 0, h - 1) * w, a, r * w, w);
        }
        // Sliding minimum across rows by doubling spans.
        int len = 1;
        for (; 2 * len <= rows; len *= 2) {
            // The two buffers swap each pass, because parallel rows would otherwise read values
            // already replaced.
            float[] from = a;
            float[] to = b;
            int span = len;
            IntStream.range(0, h + 2 * side - span).parallel().forEach(r -> {
                for (int x = 0; x < w; x++) {
                    to[r * w + x] = Math.min(from[r * w + x], from[(r + span) * w + x]);
                }
            });
            a = to;
            b = from;
        }
        float[] low = a;
        int span = len;
        IntStream.range(0, h).parallel().forEach(y -> {
            for (int x = 0; x < w; x++) {
                // As across columns, two windows of span rows together cover rows y-side .. y+side
                // of the grid.
                pass[x + y * w] = Math.min(low[y * w + x], low[(y + rows - span) * w + x]);
            }
        });
        return pass;
    }

    /**
     * The monsoon regime per column: how much of the 25-55° band of one hemisphere is land
     * around that column.
     */
    private float[] monsoonRegime(Planet planet, int dir) {
        float[] share = new float[w];
        int[] column = new int[w];
        int side = Math.round(w * (24 / 288F));
        int rows = 0;
        for (int y = 0; y < h; y++) {
            double lat = latitude(y, h) * dir;
            if (lat < 25 || lat > 55) {
                continue;
            }
            rows++;
            for (int x = 0; x < w; x++) {
                if (planet.height[x + y * w] >= Planet.SEA_LEVEL) {
                    column[x]++;
                }
            }
        }
        int land = 0;
        for (int k = -side; k <= side; k++) {
            land += column[Math.floorMod(k, w)];
        }
        for (int x = 0; x < w; x++) {
            // Land share over the 25-55° rows within side columns either way, ramped from 0.75 to
            // 0.95. With no such rows the share is 0. At w = 288 the window is 49 columns wide.
            share[x] = smoothstep(REGIME_LAND - 0.1f, REGIME_LAND + 0.1f, (double) land / Math.max(rows * (2 * side + 1), 1));
            land += column[Math.floorMod(x + side + 1, w)] - column[Math.floorMod(x - side, w)];
        }
        return share;
    }

    /**
     * The east flank: closeness, within the 12-42° belt, to a coast that has a wide ocean to its
     * west, for low land east of it and for the sea west of it.
     */
    private float[] eastFlank(Planet planet) {
        float[] near = new float[w * h];
        float reach = w * (1 / 60F);
        float wide = w * (24 / 288F);
        for (int y = 0; y < h; y++) {
            double abs = Math.abs(latitude(y, h));
            float belt = smoothstep(12, 18, abs) * (1 - smoothstep(36, 42, abs));
            if (belt == 0) {
                continue;
            }
            boolean[] coast = new boolean[w];
            float run = 0;
            for (int i = 0; i < 2 * w; i++) {
                int x = i % w;
                boolean sea = planet.height[x + y * w] < Planet.SEA_LEVEL;
                if (!sea && i >= w) {
                    // A land cell is a coast only if at least wide sea cells lie directly to its
                    // west (24 at w = 288). The first lap lets sea runs wrap across x = 0.
                    coast[x] = run >= wide;
                }
                run = sea ? run + 1 : 0;
            }
            float land = w, sea = w;
            for (int i = 0; i < 2 * w; i++) {
                int x = i % w;
                float metres = Planet.metres(planet.height[x + y * w] - Planet.SEA_LEVEL);
                // Counts the cells east of the coast through land below MARINE_LAYER. Any other
                // cell sets the count to w, which leaves almost nothing of the exponential.
                land = coast[x] ? 0 : metres >= 0 && metres < MARINE_LAYER ? land + 1 : w;
                if (i >= w && planet.height[x + y * w] >= Planet.SEA_LEVEL) {
                    // At w = 288 the reach is 4.8 cells, so 5 cells inland keeps about 0.35 of the
                    // belt.
                    near[x + y * w] = belt * (float) Math.exp(-land / reach);
                }
            }
            for (int i = 0; i < 2 * w; i++) {
                int x = Math.floorMod(-i, w);
                // The same count, running westward from the coast across the sea.
                sea = coast[x] ? 0 : planet.height[x + y * w] < Planet.SEA_LEVEL ? sea + 1 : w;
                if (i >= w && planet.height[x + y * w] < Planet.SEA_LEVEL) {
                    near[x + y * w] = belt * (float) Math.exp(-sea / reach);
                }
            }
        }
        return near;
    }

    /**
     * Mass elevation: raised ground warms in proportion to the surrounding mean elevation,
     * capped at its own height.
     */
    private void massElevation(Planet planet) {
        float[] ground = new float[w * h];
        float[] across = new float[w * h];
        for (int g = 0; g < w * h; g++) {
            ground[g] = Math.max(Planet.metres(planet.height[g] - Planet.SEA_LEVEL), 0);
        }
        int rx = Math.max(1, Math.round(w * (2.4f / 288)));
        int ry = Math.max(1, Math.round(h * (1 / 60F)));
        for (int y = 0; y < h; y++) {
            float sum = 0;
            for (int k = -rx; k <= rx; k++) {
                sum += ground[Math.floorMod(k, w) + y * w];
            }
            for (int x = 0; x < w; x++) {
                across[x + y * w] = sum / (2 * rx + 1);
                sum += ground[Math.floorMod(x + rx + 1, w) + y * w] - ground[Math.floorMod(x - rx, w) + y * w];
            }
        }
        for (int x = 0; x < w; x++) {
            float sum = 0;
            int n = 0;
            // The column window starts with rows 0..ry. n tracks how many rows it holds, since the
            // window is truncated at the top and bottom rows.
            for (int y = 0; y <= Math.min(ry, h - 1); y++) {
                sum += across[x + y * w];
                n++;
            }
            for (int y = 0; y < h; y++) {
                int g = x + y * w;
                // Uses the smaller of the area mean and the cell's own height, so a valley among
                // high ground gains no more than its own height allows. A 3,000 m mean over 4,000
                // m ground adds 0.3 · 0.0065 · 3,000 ≈ 5.9 degrees.
                anomaly[g] += MASS_ELEVATION * LAPSE_RATE * Math.min(sum / n, ground[g]);
                if (y + ry + 1 < h) {
                    sum += across[x + (y + ry + 1) * w];
                    n++;
                }
                if (y - ry >= 0) {
                    sum -= across[x + (y - ry) * w];
                    n--;
                }
            }
        }
    }

    /** Closeness of each column in a row to a wide stretch of ocean to its east. */
    private float[] eastOcean(Planet planet, int y) {
        float[] near = new float[w];
        float wide = w * (1 / 60F);
        float reach = w * (8 / 288F);
        float run = 0, d = w;
        for (int i = 0; i < 2 * w; i++) {
            int x = Math.floorMod(-i, w);
            run = planet.height[x + y * w] < Planet.SEA_LEVEL ? run + 1 : 0;
            // d is the distance west of the last stretch of at least wide sea cells, found by
            // scanning westward. At w = 288 that means 5 sea cells and an 8-cell decay.
            d = run >= wide ? 0 : Math.min(d + 1, w);
            if (i >= w) {
                near[x] = (float) Math.exp(-d / reach);
            }
        }
        return near;
    }

    /** The yearly mean of max(temperature, 0) for a sinusoid of mean t and amplitude a. */
    public static float warmMean(float t, float a) {
        if (a <= 0 || t >= a) {
            return Math.max(t, 0);
        }
        if (t <= -a) {
            return 0;
        }
        double edge = Math.acos(-t / a);
        // Mean of max(t + a·cos θ, 0) over one cycle: t = 0 and a = 10 give 10/π ≈ 3.18.
        return (float) ((t * edge + a * Math.sin(edge)) / Math.PI);
    }

    /** The share of the year below freezing for a sinusoid of mean t and amplitude a. */
    public static float frozenShare(float t, float a) {
        if (a <= 0) {
            return t < 0 ? 1 : 0;
        }
        // t = 0 gives 0.5; the clamp covers |t| ≥ a.
        return (float) (1 - Math.acos(Math.clamp(-t / a, -1, 1)) / Math.PI);
    }

    /** Repeated box blur along columns, with edge rows repeated. */
    private void blurNorthSouth(float[] f) {
        float[] src = new float[w * h];
        float[] sum = new float[w];
        for (int pass = 0; pass < passes; pass++) {
            // The sliding sum reads from a copy because f is overwritten row by row.
            System.arraycopy(f, 0, src, 0, w * h);
            Arrays.fill(sum, 0);
            for (int k = -reach; k <= reach; k++) {
                // Rows out of range clamp to the edge rows, repeating them.
                addRow(sum, src, Math.clamp(k, 0, h - 1), 1);
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    f[x + y * w] = sum[x] / (2 * reach + 1);
                }
                addRow(sum, src, Math.min(y + reach + 1, h - 1), 1);
                addRow(sum, src, Math.max(y - reach, 0), -1);
            }
        }
    }

    private void addRow(float[] sum, float[] f, int y, int sign) {
        for (int x = 0; x < w; x++) {
            sum[x] += sign * f[x + y * w];
        }
    }

    /** Repeated box blur along rows, wrapping around. */
    private void blurEastWest(float[] f) {
        float[] row = new float[w];
        for (int pass = 0; pass < passes; pass++) {
            for (int y = 0; y < h; y++) {
                System.arraycopy(f, y * w, row, 0, w);
                float sum = 0;
                for (int k = -reach; k <= reach; k++) {
                    sum += row[Math.floorMod(k, w)];
                }
                for (int x = 0; x < w; x++) {
                    f[x + y * w] = sum / (2 * reach + 1);
                    sum += row[Math.floorMod(x + reach + 1, w)] - row[Math.floorMod(x - reach, w)];
                }
            }
        }
    }

    /**
     * Sea-surface anomaly from boundary currents: by latitude, a warm or cold anomaly that
     * decays with the distance from the nearest land to the west and to the east.
     */
    private float[] currents(Planet planet) {
        float[] sst = new float[w * h];
        int[] fromWest = new int[w];
        int[] fromEast = new int[w];
        for (int y = 0; y < h; y++) {
            double abs = Math.abs(latitude(y, h));
            // Western boundary currents warm 10-50° and cool 45-80°, decaying eastward from the
            // land to their west.
            float western = CURRENT_ANOMALY * (smoothstep(10, 20, abs) * (1 - smoothstep(40, 50, abs)) - smoothstep(45, 55, abs) * (1 - smoothstep(70, 80, abs)));
            // Eastern boundary currents cool from the equator to 30-40° and warm 42-80°, decaying
            // westward from the land to their east.
            float eastern = EASTERN_CURRENT * smoothstep(42, 50, abs) * (1 - smoothstep(70, 80, abs)) - CURRENT_ANOMALY * (1 - smoothstep(30, 40, abs));
            for (int dir : new int[]{1, -1}) {
                int[] dist = dir > 0 ? fromWest : fromEast;
                int d = w;
                for (int i = 0; i < 2 * w; i++) {
                    int x = Math.floorMod(dir * i, w);
                    // Distance is capped at w. A row with no land keeps w, which leaves almost no
                    // anomaly.
                    d = planet.height[x + y * w] >= Planet.SEA_LEVEL ? 0 : Math.min(d + 1, w);
                    if (i >= w) {
                        dist[x] = d;
                    }
                }
            }
            for (int x = 0; x < w; x++) {
                sst[x + y * w] = western * (float) Math.exp(-fromWest[x] / boundaryCurrent) + eastern * (float) Math.exp(-fromEast[x] / easternCurrent);
            }
        }
        return sst;
    }

    /**
     * Summer rain carried poleward from the equator along each column. Without {@code turned}
     * the moisture is picked up over warm sea from 15° on; with it, the moisture held back by
     * barriers is released instead.
     */
    private void summerFlow(Planet planet, float[] turned, float strength) {
        float[] wet = new float[w * h];
        for (int x = 0; x < w; x++) {
            for (int dir : new int[]{-1, 1}) {
                float moisture = 0, felt = 0;
                // Rows start at the equator and step north for dir -1 (y falling) and south for
                // dir 1.
                for (int y = h / 2 + (dir < 0 ? -1 : 0); y >= 0 && y < h; y += dir) {
                    double abs = Math.abs(latitude(y, h));
                    if (turned == null && abs < FLOW_FROM) {
                        continue;
                    }
                    if (abs > FLOW_TO) {
                        break;
                    }
                    int g = x + y * w;
                    float m = Planet.metres(planet.height[g] - Planet.SEA_LEVEL);
                    float ground = Math.max(m, 0);
                    if (turned != null) {
                        moisture += turned[g];
                    } else if (m < 0) {
                        // Only sea with a warm current feeds this flow. The feed is weaker where
                        // the hemisphere's column is a monsoon regime or the cell lies on an east
                        // flank.
                        moisture += (capacity(temperature[g]) - moisture) * evaporation * smoothstep(-1, 2, seaAnomaly[g]) * (1 - regime[dir < 0 ? 0 : 1][x]) * (1 - flank[g]);
                    }
                    moisture -= moisture * evaporation * flank[g];
                    float rise = (ground - felt) * smoothing;
                    felt += rise;
                    float rain = Math.min(moisture, moisture * (rainout + Math.max(0F, rise) * OROGRAPHIC) / (1 + Math.max(0F, -rise) * OROGRAPHIC * LEE_DRYING));
                    moisture -= rain;
                    if (m >= 0) {
                        moisture += Math.min(rain * RECYCLING, RECYCLING_MAX_MM / mmPerUnit);
                    }
                    if (m >= 0) {
                        moisture *= 1 - flowMixing;
                    }
                    float season = strength * (1 - smoothstep(47, 55, abs));
                    if (m >= 0) {
                        // Each cell is visited once per column, so the value is set rather than
                        // added.
                        wet[g] = season * rain * mmPerUnit;
                    }
                }
            }
        }
        blurEastWest(wet);
        for (int g = 0; g < w * h; g++) {
            if (planet.height[g] >= Planet.SEA_LEVEL) {
                precipitation[g] += wet[g];
                summerRain[g] += wet[g] * MONSOON_SUMMER;
            }
        }
    }

    /**
     * How far poleward the monsoon reaches per column: farther where the 28-38° band of the
     * given hemisphere is high plateau.
     */
    private float[] plateauReach(Planet planet, int dir) {
        float[] high = new float[w];
        float[] reach = new float[w];
        for (int x = 0; x < w; x++) {
            int rows = 0;
            for (int y = 0; y < h; y++) {
                double lat = latitude(y, h) * -dir;
                if (lat < PLATEAU_FROM || lat > PLATEAU_TO) {
                    continue;
                }
                high[x] += Math.max(0, Planet.metres(planet.height[x + y * w] - Planet.SEA_LEVEL));
                rows++;
            }
            high[x] /= Math.max(rows, 1);
        }
        int spread = Math.round(w * (1 / 30F));
        for (int x = 0; x < w; x++) {
            float sum = 0;
            for (int k = -spread; k <= spread; k++) {
                sum += high[Math.floorMod(x + k, w)];
            }
            // Reach runs from 20° over low ground to 40° where the 28-38° band averages 3,500 m or
            // more.
            reach[x] = PLATEAU_REACH + PLATEAU_REACH * smoothstep(PLATEAU_LOW, PLATEAU_HIGH, sum / (2 * spread + 1));
        }
        return reach;
    }

    /**
     * Monsoon rain carried poleward from the equator along each column, fed by the sea and by
     * wet land, up to the column's plateau reach.
     */
    private void monsoon(Planet planet) {
        float[] wet = new float[w * h];
        float[][] reaches = {plateauReach(planet, -1), plateauReach(planet, 1)};
        for (int x = 0; x < w; x++) {
            for (int dir : new int[]{-1, 1}) {
                float moisture = 0, felt = 0;
                float reach = reaches[dir < 0 ? 0 : 1][x];
                for (int y = h / 2 + (dir < 0 ? -1 : 0); y >= 0 && y < h; y += dir) {
                    double abs = Math.abs(latitude(y, h));
                    if (abs > reach) {
                        break;
                    }
                    int g = x + y * w;
                    float m = Planet.metres(planet.height[g] - Planet.SEA_LEVEL);
                    float ground = Math.max(m, 0);
                    // Land feeds the flow only in proportion to its rain, fully from POTENTIAL_ET
                    // mm upward.
                    float supply = m < 0 ? 1 : Math.min(1, precipitation[g] / POTENTIAL_ET);
                    moisture += (capacity(temperature[g]) - moisture) * evaporation * supply * (1 - flank[g]);
                    moisture -= moisture * evaporation * flank[g];
                    float rise = (ground - felt) * smoothing;
                    felt += rise;
                    float rain = Math.min(moisture, moisture * (rainout + Math.max(0F, rise) * OROGRAPHIC));
                    moisture -= rain;
                    if (m >= 0) {
                        moisture += Math.min(Math.min(rain, (moisture + rain) * rainout) * RECYCLING, RECYCLING_MAX_MM / mmPerUnit);
                    }
                    // Monsoon rain ramps in over 3-12° and fades over the last 10° before the
                    // reach, reaching 0.6 at full strength.
                    float season = MONSOON * smoothstep(3, 12, abs) * (1 - smoothstep(reach - 10, reach, abs));
                    if (m >= 0) {
                        wet[g] = season * rain * mmPerUnit;
                    }
                }
            }
        }
        blurEastWest(wet);
        for (int g = 0; g < w * h; g++) {
            if (planet.height[g] >= Planet.SEA_LEVEL) {
                precipitation[g] += wet[g];
                summerRain[g] += wet[g] * MONSOON_SUMMER;
            }
        }
    }

    /** The latitude in degrees at the centre of row y. */
    public static double latitude(int y, int h) {
        return latitudeAt(y + 0.5, h);
    }

    /** The latitude in degrees at a fractional row, rows being equal-area bands. */
    public static double latitudeAt(double row, int h) {
        // Rows are equal-area bands, so the sine of latitude falls linearly with the row. With h =
        // 180, row 0 centres near 84°.
        return Math.toDegrees(Math.asin(Math.clamp(1 - 2 * row / h, -1, 1)));
    }

    /** The sea-level temperature at this latitude. */
    static float seaLevelTemperature(double latitude) {
        // 27 degrees at the equator and −25 at the poles.
        return (float) (-25 + 52 * Math.cos(Math.toRadians(latitude)));
    }

    private static float smoothstep(float a, float b, double x) {
        float t = (float) Math.clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Relative moisture capacity of air at temperature t. */
    static float capacity(float t) {
        // Grows about 4.6% per degree: 1 at 25 degrees and about 0.41 at 5.
        return (float) Math.exp(0.045 * (t - 25));
    }
}
