package com.garvitia.sim;

public final class Terrain {
    public final PlanetData data;
    public final int zoom;
    public final int blocksPerCell;
    private final int span;
    private final int w, h;
    private final float[] groundY, lakes, lakeY;
    private final long seed;

    public record Column(int ground, int water, int lava, int ice, Biome biome, int fold, boolean volcanic, Rock rock,
                         Cover cover) {
        public static final int NO_WATER = Integer.MIN_VALUE;
    }

    private final boolean lowlandRivers, organic, massifs, wildRivers, talus, solidShores, rampShores, volcanoKinds,
            realCraters;
    private final float[] hillRoom, sediment;
    private final boolean wrappedRims, smoothCones, raggedCraters, calmRims, mesaWoods, naturalCones, riverHeads,
            slopeCraters;
    private final float valleyDepth, valleyCap;
    private final float[] rangeY, foothill, orogen;
    private final int[] mainDonor;

    private record Cone(Volcano v, double x, double z, float radius,
                        float craterRadius, float craterDepth, float height,
                        boolean legacy,
                        boolean caldera,
                        float[][] cinders,
                        boolean collapsed,
                        float rim,
                        float lobes,
                        float baseY, float kept,
                        float dome, float domeTop,
                        /** Cached crater rim height; NaN until it has been worked out. */
                        float[] edge,
                        Maar[] maars,
                        int style) {
        /** How far from the vent the edifice reaches, in blocks. */
        double reach() { return legacy ? radius : (style == 5 ? 1.0 : 0.4) * radius * lobes; }
    }

    private record Horn(double x, double z, double angle, float height) {}

    /**
     * One cached pond level per thread, keyed by pond. Long.MIN_VALUE never equals an int key, so
     * the first call on a thread always computes.
     */
    private final ThreadLocal<long[]> lastPond = ThreadLocal.withInitial(() -> new long[]{Long.MIN_VALUE, 0});

    private int pondLevel(int key, double px, double pz, double radius, boolean oasis) {
        long[] last = lastPond.get();
        // A cache hit also returns a stored NO_WATER. Only the most recent key is remembered, so
        // alternating between two ponds recomputes every time.
        if (last[0] == key) return (int) last[1];
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        int n = oasis ? 32 : 8;
        for (int k = 0; k <= n; k++) {
            double a = 2 * Math.PI * k / n;
            // The last sample (k == n) is the centre, at radius 0. Oases sample 32 directions at
            // their shore plus half a block, other ponds 8 directions one block outside the
            // radius.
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
        // The pond sits one block below the ring's lowest ground. It is rejected if the ring
        // varies by more than 2 blocks or its low point is under 67.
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
                    // Ground under 83 is never relaxed, though it can still be raised as a
                    // neighbour.
                    if (fixed[g] || groundY[g] < 83) continue;
                    for (int k = 0; k < 8; k++) {
                        int ny = y + dy[k];
                        if (ny < 0 || ny >= h) continue;
                        // Only y is bounds-checked here; x goes to cell as it is.
                        int n = cell(x + dx[k], ny);
                        // Diagonal neighbours are √2 farther away, so they allow a proportionally
                        // larger drop.
                        float excess = groundY[g] - groundY[n] - limit * (k < 4 ? 1 : 1.4142f);
                        if (excess <= 0) continue;
                        // A quarter of the excess moves per neighbour, and changes take effect
                        // within the same pass. Against a fixed neighbour the cell only drops, so
                        // height is not conserved there.
                        groundY[g] -= excess * 0.25f;
                        if (!fixed[n]) groundY[n] += excess * 0.25f;
                        moved = true;
                    }
                }
            // Stops early once a full pass moves nothing, and at most 60 passes are run.
            if (!moved) break;
        }
    }

    /** 1 where the temperature sits at freezing, falling to 0 one annual amplitude away from it
        (0 where there is no swing at all). */
    private float frost(double u, double v, float y) {
        float a = bilinear(data.amplitude, u, v);
        // Example: 2 degrees from freezing with an amplitude of 8 gives 1 - 2/8 = 0.75.
        return a <= 0 ? 0 : Math.clamp(1 - Math.abs(temperature(u, v, y)) / a, 0, 1);
    }

    /** A large river with low banks that swells with summer rain or with partial snowmelt. */
    private boolean seasonalFloods(River r) {
        if (r.flow() < 400 || r.top() - r.bottom() > 3) return false;
        int c = r.cell();
        float melt = Climate.frozenShare(data.temperature[c], data.amplitude[c]);
        // The melt test accepts only partial snowmelt; a fully frozen or fully thawed cell doesn't
        // count.
        return data.summerRain[c] > 0.75f || (melt > 0.3f && melt < 0.7f);
    }

    /** Height of a cone's lava dome at (x, z), or Integer.MIN_VALUE outside the dome or where the crater
        holds water. */
    private int domeY(Cone c, double x, double z) {
        double e = hyp(wrapBlocks(x - c.x), z - c.z) / c.dome;
        // The form !(e < 1) also rejects a NaN or infinite e, as when dome is 0.
        if (!(e < 1) || (realCraters && drowned(c))) return Integer.MIN_VALUE;
        float q = (float) (e * e);
        float rim = craterRim(c), floor = rim - c.craterDepth;
        // At the vent (q = 0) this gives domeTop shifted by the difference between the worked-out
        // rim and c.rim. At the dome edge (q = 1) it gives the floor, and the noise fades out
        // there too.
        return Math.round(floor + (c.domeTop - c.rim + rim - floor) * (1 - q * q * q)
                + 3 * fine(x, z, 8, 93) * (1 - q));
    }

    /** A crater's rim height: the lowest ground just outside the bowl. Float.NEGATIVE_INFINITY when the crater
        is breached: it overlaps another crater, water or lava reaches it, or a river runs through it. */
    private float craterRim(Cone c) {
        if (!realCraters) return c.rim;
        boolean[] busy = RIMMING.get();
        // Columns sampled below may ask for another rim. They get "breached", and nothing is
        // cached for them.
        if (busy[0]) return Float.NEGATIVE_INFINITY; // asked while another rim is being worked out: answer, don't cache
        float rim = c.edge[0];
        // The cached value, breached included, is held in the shared edge array and reused until
        // it is overwritten.
        if (!Float.isNaN(rim)) return rim;
        // Once any step sets negative infinity, the later Math.min calls keep it there.
        rim = Float.MAX_VALUE;
        for (Cone o : conesNear(c.x, c.z))
            if (o != c && o.craterRadius > 0 && !o.collapsed
                    && hyp(wrapBlocks(o.x - c.x), o.z - c.z) < craterOut(c) + craterOut(o))
                rim = Float.NEGATIVE_INFINITY;
        double r = c.craterRadius + 1;
        // Used only for the river test; ragged craters reach 1.3 crater radii.
        double out = raggedCraters ? 1.3000001f * c.craterRadius + 1 : r;
        // The flag is cleared in finally so that an exception can't leave this thread stuck on
        // "breached".
        busy[0] = true;
        try {
            // sample the ring just outside the bowl, and every other direction halfway in as well
            for (int i = 0; i < 32; i++) {
                // 32 directions, π/16 apart, each scaled by the crater's reach in that direction.
                double a = Math.PI * i / 16, ca = Math.cos(a) * craterReach(c, a), sa = Math.sin(a) * craterReach(c, a);
                Column at = column(c.x + r * ca, c.z + r * sa, false),
                       in = (i % 2 == 0) ? column(c.x + r * ca / 2, c.z + r * sa / 2, false) : at;
                if (wet(at) || wet(in))
                    rim = Float.NEGATIVE_INFINITY;
                rim = Math.min(rim, at.ground());
            }
        } finally { busy[0] = false; }
        // a river passing through the crater breaches it
        if (naturalCones && riverAt(c.x, c.z, warpU(c.x, c.z), warpV(c.x, c.z)).edge < out + 1)
            rim = Float.NEGATIVE_INFINITY;
        c.edge[0] = rim;
        return rim;
    }

    /** Water standing on the ground, or any lava. */
    private static boolean wet(Column c) {
        // Water counts only when its surface is at or above the ground; any lava counts.
        return (c.water() >= c.ground() && c.water() != Column.NO_WATER) || c.lava() != Column.NO_WATER;
    }

    // set while craterRim samples columns, so that nested rim lookups don't recurse
    private static final ThreadLocal<boolean[]> RIMMING = ThreadLocal.withInitial(() -> new boolean[1]);
    private static final float BREACHED = Float.NEGATIVE_INFINITY;

    /** The crater bowl's floor at distance {@code d} from the vent, never above {@code ground}. */
    private int pit(Cone c, double x, double z, double d, int ground, float rim, float wobble) {
        // q is (d / craterRadius)², running from 0 at the vent to 1 at the crater edge.
        float q = (float) (d * d / (c.craterRadius * c.craterRadius));
        if (realCraters)
            return Math.min(ground, Math.max(Math.round(rim - c.craterDepth * (1 - q) + Math.max(0, ground - rim) * q * q + wobble),
                    slopeCraters ? Math.round(ground - (3 * c.craterDepth - wobble) * (1 - q)) : Integer.MIN_VALUE));
        // Rises from 0 once the ground is more than 4 blocks above the cone surface, over one
        // crater depth. It lifts the pit back toward the ground.
        float kept = rampShores ? smoothstep((ground - coneY(c, x, z) - 4) / c.craterDepth) : 0;
        double off = wrappedRims ? wrapBlocks(x - c.x) : x - c.x;
        // blend from the rim height toward the cone's surface where this direction meets the crater edge
        float rimHere = smoothCones && d > 0
                ? rim + (coneY(c, c.x + off * c.craterRadius / d, c.z + (z - c.z) * c.craterRadius / d) - rim) * (float) (d / c.craterRadius)
                : rim;
        int pit = Math.round(rimHere - c.craterDepth * (1 - q) + wobble);
        // kept 0 leaves the pit; kept 1 raises it to the ground wherever the ground is higher.
        return Math.round(pit + kept * Math.max(0, ground - pit));
    }

    /** The crater holds water: its vent sits in a lake, or its rim is breached. */
    private boolean drowned(Cone c) {
        return (solidShores && lakes[cell(Math.round(c.v.u()), Math.round(c.v.v()))] > 0.02f)
                || (realCraters && craterRim(c) == Float.NEGATIVE_INFINITY);
    }

    /** 0 within 1.3 caldera radii of a collapsed cone, easing to 1 at 1.8 radii and beyond. */
    private float rimCalm(double x, double z) {
        float calm = 1;
        for (Cone c : conesNear(x, z))
            if (c.collapsed) {
                // The caldera radius is superBlocks for supervolcanoes, otherwise 0.3 cone radii.
                double r = (volcanoKinds && c.v.supervolcano() ? (double) c.v.superBlocks() : 0.3f * c.radius);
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
                    ? 1.2 * (volcanoKinds && c.v.supervolcano() ? c.v.superBlocks() : 0.3f * c.radius) - hyp(wrapBlocks(x - c.x), z - c.z)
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
        // Room above sea level (63), capped by hillRoom where that exists.
        float high = Math.min(hillRoom != null ? cubic(hillRoom, u, v) : Float.MAX_VALUE, natural - 63);
        out[0] = natural;
        if (high <= 20) {
            out[3] = 0;
            out[1] = 0;
            out[2] = 2;
            return;
        }
        // Example: high 100 gives min(120, 45) = 45 blocks of relief at full strength, since (100
        // - 20) / 60 exceeds 1. Without talus the cap is 120, with it 80.
        float relief = Math.min(talus ? 80 : 120, 0.45f * high) * smoothstep((high - 20) / 60);
        if (calmRims) relief *= rimCalm(x, z);
        // Sediment cuts relief by up to 85%, easing in from 40 to 70 blocks above sea level.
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
        // 1.75 is the sum of the octave weights, so the result is 1 only when every ridge term is
        // 1.
        return (r1 * r1 + 0.5f * r2 * r2 * r1 + 0.25f * r3 * r3 * r2) / 1.75f;
    }

    /** Extra height from rolling foothills and, in mountain belts, folds running along the range contours. */
    private float foothills(double x, double z, double u, double v, float natural) {
        float low = natural - 63;
        // Eases in from 2 to 12 blocks above sea level and fades out as the lake share nears 0.3.
        float onLand = smoothstep((low - 2) / 10) * (1 - smoothstep(cubic(lakes, u, v) / 0.3f));
        if (onLand <= 0) return 0;
        float bumps = Math.clamp(0.5f + 0.5f * (0.65f * fine(x, z, 128, 68) + 0.35f * fine(x, z, 64, 69)), 0, 1);
        float hills = Math.min(24, 0.2f * Math.max(0, cubic(foothill, u, v))) * bumps
                * (1 - smoothstep((low - 100) / 60));
        float belt = Math.min(1, 3 * cubic(orogen, u, v));
        if (belt <= 0.05f) return onLand * hills;
        double e = 0.5;
        // Central difference over one cell, divided by blocksPerCell to give the change per block.
        double gu = (cubic(rangeY, u + e, v) - cubic(rangeY, u - e, v)) / (2.0 * e * blocksPerCell);
        double gv = (cubic(rangeY, u, v + e) - cubic(rangeY, u, v - e)) / (2.0 * e * blocksPerCell);
        // distance between successive 24-block contours of the range
        float spacing = (float) (24.0 / Math.max(hyp(gu, gv), 0.0001));
        // Folds appear only where contours are about 48 to 640 blocks apart.
        float even = smoothstep((spacing - 48) / 48) * (1 - smoothstep((spacing - 384) / 256));
        double phase = cubic(rangeY, u, v) / 24f + 0.35 * fine(x, z, 256, 70);
        // 1 on each 24-block contour, 0 halfway between.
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
        // Only x wraps, using this count of grid columns around the world; z does not wrap.
        int cells = (int) Math.round(span / grid);
        double sum = 0, weights = 0;
        double sigma = 0.7 * grid;
        double k = 2 * Math.PI / grid;
        // Jittered points lie within their grid cell, so the 4×4 neighbourhood covers every nearby
        // point.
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
        // Every Gaussian weight is positive, so this division is defined.
        float wave = (float) (sum / weights);
        // Example: 0.25 becomes 0.5 while -0.25 becomes -0.125, so crests widen and troughs
        // narrow.
        return wave > 0 ? (float) Math.sqrt(wave) : -(float) Math.pow(-wave, 1.5);
    }

    /** Large-scale noise in (0, 0.999]. */
    public float variety(int realX, int realZ) {
        double x = (double) realX / zoom, z = (double) realZ / zoom;
        float n = fine(x, z, 1024, 64) + 0.35f * fine(x, z, 256, 65);
        // tanh keeps the value inside (0, 1); the cap keeps it under 0.999.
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
        // Each riser fills the last 40% of its step.
        return Math.min(1, (step + smoothstep((k - step - 0.6f) / 0.4f)) / 4);
    }

    /** A value in [0, 1) for the given key, mixed with the world seed. */
    private float hash01(int cell) {
        long hsh = cell * 0x9E3779B97F4A7C15L ^ seed;
        hsh = (hsh ^ hsh >>> 31) * 0xBF58476D1CE4E5B9L;
        // Keeps 16 bits, so the result is at most 65535/65536.
        return (hsh >>> 40 & 0xffffL) / 65536f;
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
        // Example: 100 blocks above sea level gives detail amplitude 5 + 6 = 11.
        return natural + detail(x, z) * (5 + 0.06f * above);
    }

    /** 1 at sea level, fading to 0 twenty blocks up; 0 without lowland rivers. */
    private float lowland(double u, double v) {
        return lowlandRivers ? Math.clamp(1 - (cubic(groundY, u, v) - 63) / 20, 0, 1) : 0;
    }

    /** The nearest river to (x, z), meandered by noise and widened in the lowlands. */
    private River riverAt(double x, double z, double u, double v) {
        float low = lowland(u, v);
        // Meander offsets apply only in the lowlands, and are 0 from 20 blocks above sea level up.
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
            // 15% of the width at the source, full width from t = 0.7.
            r = r.widened(0.15f + 0.85f * smoothstep(r.t() / 0.7f));
            edge = r.edge() + ragged;
            // Only points outside the river (edge > 0) get the rougher bank, and never less than
            // 0.3 of their distance.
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

    private record River(float edge, float half, float y, byte ice, float flow, float top, float bottom, float t,
                         int cell, float incision) {
        /** This river with its half-width scaled by {@code k}, the edge distance moved to match. */
        River widened(float k) {
            // NO_RIVER is returned unchanged so its edge stays Float.MAX_VALUE. Example: half 4 at
            // k = 1.5 becomes 6, and the edge moves 2 blocks closer.
            return this == Terrain.NO_RIVER ? this
                    : new River(edge - half * (k - 1), half * k, y, ice, flow, top, bottom, t, cell, incision);
        }
    }

    /**
     * The edge of Float.MAX_VALUE puts it beyond every width test; callers compare by identity.
     */
    private static final River NO_RIVER = new River(Float.MAX_VALUE, 0, 0, (byte) 0, 0, 0, 0, 0, -1, 0);
}
