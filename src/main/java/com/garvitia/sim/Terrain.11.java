package com.garvitia.sim;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Samples a planet map at block positions. East-west wraps, north-south clamps to the edge rows,
 * and the noise lattice repeats every span so seams line up.
 */
public final class Terrain {
    public final PlanetData data;
    public final int circumference, zoom, blocksPerCell;
    private final int w, h, span, originX, originY;
    private final long seed;
    private final float iceCapBelow;

    private final boolean longWinters, softBadlands, massifs, mesaWoods, forestVariety;
    private final boolean organic, raggedBadlands;
    public final boolean raggedMoraine, fastMath;
    private final float[] sediment;

    private final int widthMask;
    public final int spawnCell;

    private Biome patches(Biome b, float metres, float t, float rain,
            double x, double z) {
        float patch = noise(x, z, 512, 55) + 0.5f * noise(x, z, 256, 56);
        float other = noise(x, z, 256, 57);
        // Cherry grove is tested before the forest variants, so it wins where both match.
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
            // Deep means below -1000 m. Temperature alone picks the band.
            boolean deep = metres < -1000;
            return t < -2 ? deep ? Biome.DEEP_FROZEN_OCEAN : Biome.FROZEN_OCEAN
                    : t < 10 ? deep ? Biome.DEEP_COLD_OCEAN : Biome.COLD_OCEAN
                    : t < 20 ? deep ? Biome.DEEP_OCEAN : Biome.OCEAN
                    : t < 25 ? deep ? Biome.DEEP_LUKEWARM_OCEAN
                        : Biome.LUKEWARM_OCEAN : Biome.WARM_OCEAN;
        }
        // Below 1000 m only the patch variants apply. Above it, the peak biomes pass through
        // unchanged.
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
        // Uses a lapse rate of 6.5 °C per 1000 m relative to the cell's mean height. Both heights
        // are floored at 0, so sea cells and ground below sea level get no extra warmth.
        return cellTemp - 0.0065f * (Math.max(toMetres(y), 0f) - cellMetres);
    }

    private int spawnCell(double[] start) {
        // land worth spawning on: pleasant climate, clear of volcanoes,
        // no lake, little river flow, away from the coast
        boolean[] volcanic = new boolean[w * h];
        for (Volcano v : data.volcanoes) {
            if (v.gone()) continue;
            // The reach is in cells. Volcanoes with no base height get a fixed 34 (hotspot) or 18;
            // others use their radius at 32 blocks per cell, rounded up.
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
        // With no land at all, anyLand stays 0 and cell 0 is returned.
        if (good.isEmpty()) return anyLand;
        // no hint: any works, vary it with the seed
        if (start == null)
            return good.get(Math.floorMod(Long.hashCode(seed), good.size()));
        // latitude/longitude given: the nearest pleasant cell wins
        double x = (start[1] + 180) / 360 * w - 0.5;
        // Rows are spaced evenly in sin(latitude). Latitude 0 lands on row h/2 - 0.5, and 90°
        // lands on -0.5, the north pole edge.
        double y = (1 - Math.sin(Math.toRadians(start[0]))) / 2 * h - 0.5;
        return good.stream().min(Comparator.comparingDouble(g -> {
            double dx = Math.abs(g % w - x);
            // The east-west gap takes the shorter way around; latitude does not shrink it.
            return Math.pow(Math.min(dx, w - dx), 2) + Math.pow(g / w - y, 2);
        })).get();
    }

    private boolean inland(int g, int radius) {
        // Checks a (2r+1)² square, which is 7×7 for radius 3; columns wrap east-west.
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
        // Java % keeps the sign. For example, -0.75·circumference gives -270, which becomes 90.
        return deg >= 180 ? deg - 360 : deg < -180 ? deg + 360 : deg;
    }

    /** Block → position in map cells; wraps east-west, not north-south. */
    public double[] mapPosition(double x, double z) {
        // The +0.5 puts block 0 at the cell centre, and u is wrapped into [0, w).
        double u = (originX + 0.5 + x / blocksPerCell) % w;
        return new double[] { u < 0 ? u + w : u, originY + 0.5 + z / blocksPerCell };
    }

    public int northPoleZ() {
        // This is block z at v = -0.5, the top edge of row 0.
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
        // Scaled x runs 32 units per cell. The noise shifts the lookup by up to about ±1.8 cells
        // (1.2 · 1.5).
        return originX + x / 32.0
                + 1.2 * (noise(x, z, 256, 1) + 0.5 * noise(x, z, 128, 3));
    }

    private double warpV(double x, double z) {
        return originY + z / 32.0
                + 1.2 * (noise(x, z, 256, 2) + 0.5 * noise(x, z, 128, 4));
    }

    private int cell(int cx, int cy) {
        // A non-negative widthMask replaces floorMod with a bitmask. That gives the same cell only
        // when w is a power of two and widthMask is w - 1. Rows are clamped, so out-of-range y
        // reads the edge row.
        return (widthMask >= 0 ? cx & widthMask : Math.floorMod(cx, w))
                + Math.clamp(cy, 0, h - 1) * w;
    }

    private double hyp(double a, double b) {
        // Math.hypot avoids intermediate overflow but is slower, and its last bits can differ from
        // sqrt.
        return fastMath ? Math.sqrt(a * a + b * b) : Math.hypot(a, b);
    }

    private int wrap(int dx) {
        // Maps dx into [-w/2, w/2). For example, with w = 360, dx = 300 becomes -60.
        return Math.floorMod(dx + w / 2, w) - w / 2;
    }

    private float cubic(float[] f, double u, double v) {
        int iu = (int) Math.floor(u), iv = (int) Math.floor(v);
        float fu = (float) (u - iu), fv = (float) (v - iv);
        // These are wrapped column indices from row 0; the row offsets are added separately.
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
        // 63 is the base height; with mountainScale 1, 1500 m gives 63 + 100 = 163 before the
        // ceiling.
        return Math.round(softCeiling(63f + metres * mountainScale / 15f));
    }

    static float softCeiling(float y) {
        float knee = 617f, room = 140f;
        if (y < knee) return y;
        // This equals y at the knee with slope 1, then approaches 757 without reaching it. For
        // example, y = 757 gives 617 + 140·(1 − e⁻¹) ≈ 705.5.
        return knee + room * (1f - (float) Math.exp(-(y - knee) / room));
    }

    private void blur3x3(float[] f) {
        // Reads from a copy so each sum uses unblurred neighbours. Clamped rows weight the border
        // row more at the poles.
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
            // Weights run 1, 0.5, 0.25, 0.125, 0.0625, summing to 1.9375; dividing by the total
            // keeps the range of a single octave.
            sum += amp * fine(x, z, spacing, spacing);
            total += amp;
            amp *= 0.5f;
        }
        return sum / total;
    }

    private float fine(double x, double z, int spacing, int salt) {
        // The spacing is given in blocks and divided by zoom so the detail size holds at every
        // zoom.
        return noise(x, z, spacing / zoom, salt);
    }

    private boolean edgeRubble(double x, double z, int depth) {
        // Without raggedMoraine the depth is fixed at 2. Otherwise the threshold wanders around
        // 2.5 by up to about ±4.5.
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

    /**
     * Hashes a lattice corner into one of 1024 gradient angles over the full circle. The ix is
     * wrapped to the period first so corners across the seam share a gradient; the mask path
     * matches floorMod only for power-of-two periods.
     */
    private double grad(int ix, int iz, double dx, double dz, int period, int salt) {
        long hsh = seed
                ^ ((period & (period - 1)) == 0 ? ix & (period - 1)
                        : Math.floorMod(ix, period)) * 0x9E3779B97F4A7C15L
                ^ iz * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        hsh = (hsh ^ hsh >>> 30) * 0xBF58476D1CE4E5B9L;
        hsh = (hsh ^ hsh >>> 27) * 0x94D049BB133111EBL;
        double a = ((hsh ^ hsh >>> 31) & 1023) * (Math.PI / 512);
        return Math.cos(a) * dx + Math.sin(a) * dz;
    }
}
