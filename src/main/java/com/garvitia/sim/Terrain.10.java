package com.garvitia.sim;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

/**
 * Turns the planet's relief field into block columns, biomes and the overview map colours.
 */
public final class Terrain {

    public final PlanetData data;
    public final int zoom;
    public final int blocksPerCell;
    private final int w, h;
    /** Elevation the blocks are actually built from, in block units. */
    private final float[] groundY;
    private final float[] lakes;
    /** Lake surface per cell; NaN where no lake. */
    private final float[] lakeY;
    private final int originX, originY;

    /** The drawable surface state of one column. */
    public record Column(int ground, int water, int lava, int ice, Biome biome, int fold, boolean volcanic, Rock rock,
            Cover cover) {
        public static final int NO_WATER = Integer.MIN_VALUE;
    }

    private final float iceCapBelow;
    private final boolean lowlandRivers;
    private final float riverWidth;
    private final boolean organic;
    private final boolean richBiomes, glacierFlow, seasons, wetBanks, flowingIce;
    private final byte[] iceNear;
    private final boolean lakeRivers;
    private final float[] fjordRim;
    private final boolean lakeMouths;
    private final ConcurrentHashMap<Long, CompletableFuture<Column[]>> relaxedTiles = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, CompletableFuture<Column[]>> baseBlocks = new ConcurrentHashMap<>();
    private final float[] riverLevel;
    /** Main upstream donor per cell; -1 for none. */
    private final int[] mainDonor;

    private record DeltaSpot(boolean plain, boolean channel, float channelHalf, float beyondFront, float fromAxis) {}

    private record Cone(Volcano v, double x, double z, float radius, float craterRadius, float craterDepth,
            float height, boolean legacy, boolean caldera, float[][] cinders, boolean collapsed, float rim, float lobes,
            float baseY, float kept, float dome, float domeTop, float[] edge, Maar[] maars, int style) {
        double reach() {
            // Legacy cones reach their radius. Style 5 reaches radius times lobes, and all others
            // 0.4 of that.
            return legacy ? radius : (style == 5 ? 1.0 : 0.4) * radius * lobes;
        }
    }

    private record River(float edge, float half, float y, byte ice, float flow, float top, float bottom, float t,
            int cell, float incision) {
        River widened(float k) {
            // edge + half is the distance to the axis, so widening keeps the axis and moves only
            // the edge.
            return this == Terrain.NO_RIVER ? this
                    : new River(edge - half * (k - 1.0F), half * k, y, ice, flow, top, bottom, t, cell, incision);
        }
    }

    private static final River NO_RIVER = new River(Float.MAX_VALUE, 0.0F, 0.0F, (byte) 0, 0.0F, 0.0F, 0.0F, 0.0F, -1,
            0.0F);

    private static float troughFraction(River valley, float width) {
        // NO_RIVER's edge is Float.MAX_VALUE, so it is caught first and never divided.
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
                    if (r >= 0 && !(data.metres[c] < 0.0F) && data.ice[c] >= 1 && !(data.flow[c] <= 20.0F)) {
                        double au = iu + dx;
                        double su = wrap(r % w - c % w);
                        double sv = r / w - cy;
                        double t = Math.clamp(((u - au) * su + (v - cy) * sv) / (su * su + sv * sv), 0.0, 1.0);
                        float dist = (float) hyp(u - au - t * su, v - cy - t * sv) * blocksPerCell;
                        // The floor never drops below 62 and sits one block above the interpolated
                        // bed.
                        float floor = Math.max(groundY[c] + (float) t * (groundY[r] - groundY[c]), 62.0F) + 1.0F;
                        float base = Math.min(64.0F, 40.0F + 0.3F * (float) Math.sqrt(data.flow[c])) * width;
                        // Wide is held to 1..1.5 and grows with how far the ground stands above
                        // the floor.
                        float wide = Math.min(1.5F, Math.max(1.0F, 1.0F * (ground - floor) / base));
                        float f = dist / (base * wide);
                        if (f < 1.0F) {
                            // Profiles are only ever lowered. For example, floor 70, ground 100
                            // and f 0.5 give 77.5, which rounds to 78.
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
            // A negative float's magnitude bits are flipped so that more negative heights sort
            // lower, while positive ones keep their order. The cell index fits in the low word
            // because it is never negative.
            order[g] = (long) (bits ^ bits >> 31 & 0x7fffffff) << 32 | g;
        }
        Arrays.sort(order);
        // Cells are walked from highest to lowest, so every donor adds its flux before its lower
        // receiver is read.
        for (int i = order.length - 1; i >= 0; i--) {
            // Only the low word holds the cell index.
            int g = (int) order[i];
            if (!(data.metres[g] < 0.0F)) {
                float t = data.temperature[g];
                float balance;
                if (seasons) {
                    float a = data.amplitude[g];
                    float s = data.summerRain[g];
                    float frozen = Climate.frozenShare(t, a);
                    // Both branches give 1 - s at frozen = 0.5. The share runs from 0 at frozen =
                    // 0 to 1 at frozen = 1.
                    float snowShare = frozen <= 0.5F ? (1.0F - s) * 2.0F * frozen
                            : 1.0F - s + s * 2.0F * (frozen - 0.5F);
                    balance = data.precipitation[g] / 1000.0F * snowShare - 2.2F * Climate.warmMean(t, a);
                } else {
                    float snow = data.precipitation[g] / 1000.0F * Math.clamp((-4.0F - t) / 4.0F, 0.0F, 1.0F);
                    // Below -4 the snow ramp reaches full at -8. Above -4 the balance is melt, for
                    // example t = 0 gives -2.8.
                    balance = t < -4.0F ? snow : -0.7F * (t - -4.0F);
                }
                // A negative balance can empty the flux but never drive it below zero.
                flux[g] = Math.max(0.0F, flux[g] + balance);
                if (!(flux[g] <= 0.0F)) {
                    int r = data.receiver[g];
                    // Steep cells carry the flux on but hold no ice themselves. The slope is the
                    // drop divided by blocksPerCell.
                    boolean steep = flowingIce && r >= 0 && (groundY[g] - groundY[r]) / blocksPerCell > 0.6F;
                    thick[g] = steep ? 0.0F
                            : Math.min(40.0F,
                            Math.max(0.0F, 8.0F * (float) Math.pow(flux[g], 0.4) - (flowingIce ? 5.0F : 0.0F)));
                    // Flux that reaches a receiver below zero metres is dropped.
                    if (r >= 0 && data.metres[r] >= 0.0F) {
                        flux[r] += flux[g];
                    }
                }
            }
        }
        return thick;
    }

    private int fjordCut(River fjord, int ground, float t) {
        // For example, flow 10000 gives 61 - 39 = 22.
        float floor = 61.0F - Math.min(44.0F, 24.0F + 0.15F * (float) Math.sqrt(fjord.flow));
        if (fjord.cell >= 0 && data.receiver[fjord.cell] >= 0 && data.metres[data.receiver[fjord.cell]] < 0.0F) {
            // Where the receiver is sea, the floor rises toward 58 as t goes from 0.4 to 0.8.
            floor = Math.max(floor, 58.0F - (58.0F - floor) * (1.0F - smoothstep((fjord.t - 0.4F) / 0.4F)));
        }
        float rim = Math.max(ground,
                fjordRim[fjord.cell]
                + fjord.t * (fjordRim[Math.max(0, data.receiver[fjord.cell])] - fjordRim[fjord.cell]));
        if (t >= 1.0F) {
            // Past the segment end, the rim blends back into the ground over one more unit of t.
            return Math.round(Math.max(ground, rim + (ground - rim) * smoothstep((t - 1.0F) / 1.0F)));
        }
        return Math.round(floor + (rim - floor) * (float) Math.pow(t, 3.0));
    }

    private static int trough(float floor, int ground, float t) {
        // The depth falls off quadratically from floor at t = 0 to ground at t = 1.
        return Math.round(floor + (ground - floor) * t * t);
    }

    /** Closest river segment around the cell position, or {@link #NO_RIVER}. */
    private River nearestRiver(double u, double v, byte minIce, float minFlow) {
        int iu = (int) Math.round(u);
        int iv = (int) Math.round(v);
        // Glaciers, and ice-covered rivers when glacierFlow is set, search a 7x7 window. All other
        // lookups search 5x5.
        int n = minIce != 2 && (!glacierFlow || minIce != 1) ? 2 : 3;
        // iceNear only answers queries that use the default flow limit of 20.
        if (minIce > 0 && minFlow == 20.0F && iceNear[cell(iu, iv)] < minIce) {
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
                        // Glacier segments ending in the sea and segments entering a lake may
                        // project up to one extra segment length past the receiver.
                        double reach = minIce == 2 && data.metres[r] < 0.0F || mouth ? 2.0 : 1.0;
                        double t = Math.clamp(((u - au) * su + (v - cy) * sv) / (su * su + sv * sv), 0.0, reach);
                        if (mouth && t > 1.0) {
                            float lake = cubic(lakes, u, v);
                            // The extension is cut back to the receiver where the lake field is
                            // already high or is falling below the receiver's value.
                            if (lake > 0.5F || lake < lakes[r]) {
                                t = 1.0;
                            }
                        }
                        float dist = (float) hyp(u - au - t * su, v - cy - t * sv) * blocksPerCell;
                        float half = riverWidth * Math.min(40.0F,
                                organic ? 0.5F + 0.13F * (float) Math.sqrt(data.flow[c])
                                : 2.0F + 0.12F * (float) Math.sqrt(data.flow[c]));
                        // The curve is refined only when the straight distance is within half a
                        // cell of beating the current best.
                        if (organic && t <= 1.0 && dist - 0.5 * blocksPerCell - half < best.edge) {
                            // Measure against a Catmull–Rom curve through the upstream and downstream cells.
                            int up = mainDonor[c];
                            int down = data.receiver[r];
                            // With no donor or receiver, a mirrored endpoint stands in so the
                            // curve still has four control points.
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
                                    // t becomes the position along the whole curve, from 0 to 1,
                                    // across the 8 chords.
                                    t = (k - 1 + f) / 8.0;
                                }
                                prevU = qu;
                                prevV = qv;
                            }
                            dist = (float) bestD * blocksPerCell;
                        }
                        if (dist - half < best.edge) {
                            // Liquid rivers follow riverLevel. Ice follows the ground itself.
                            float[] lv = minIce == 0 ? riverLevel : groundY;
                            float top = lv[c];
                            // The downstream level is held at or above 62.
                            float bottom = Math.max(lv[r], 62.0F);
                            float along = (float) Math.min(t, 1.0);
                            // This is the depth of ground above the level, interpolated along the
                            // segment.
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
                // Sea is water standing at exactly 62 above lower ground. Any other water counts
                // as river.
                boolean sea = col.water() == 62 && col.ground() < 62;
                boolean river = !sea && col.water() != Integer.MIN_VALUE;
                double sx = (double) x / zoom;
                double sz = (double) z / zoom;
                // For example, with 64 blocks per cell, reach is 30 and step is 7, which gives 9
                // offsets from -30 to 26 on each axis.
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
                            // A full column is built only where the river distance or the lake
                            // field hints at water.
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
                // Lava outranks river, river outranks ice, and ice is hidden in geology mode.
                rgb[g] = col.lava() != Integer.MIN_VALUE ? 16734740
                        : river ? 1984180
                        : col.ice() != Integer.MIN_VALUE && !geology ? 13166325 : geology ? col.rock().color : biome.color;
            }
        });
        // Shading runs after the parallel pass because it reads the heights of neighbouring
        // columns.
        for (int g = 0; g < rgb.length; g++) {
            int x = g % w;
            int row = g - x;
            if (rgb[g] != 1984180 && top[g] >= 62) {
                // The west column minus the east column, at 0.015 per block, with x wrapping. For
                // example, a 20-block drop eastward gives 1.3.
                float f = Math.clamp(1.0F + (top[row + Math.floorMod(x - 1, w)] - top[row + (x + 1) % w]) * 0.015F,
                        0.4F, 1.6F);
                int c = rgb[g];
                int r = c >> 16 & 0xff;
                int gr = c >> 8 & 0xff;
                int b = c & 0xff;
                // A factor of 1 or below darkens the colour. Above 1 it blends toward white by f -
                // 1.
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
            int c = v.active() ? 14695454 : 5259322;
            for (int k = -1; k <= 1; k++) {
                // Each volcano is drawn as a 3x3 plus sign. The horizontal arm wraps and the
                // vertical arm clamps at the poles.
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
                // If no lake was found, level is NaN, so the comparison always fails and high
                // stays NaN.
                if (!Float.isNaN(l) && l > level + 1.0F && d < bestHigh) {
                    bestHigh = d;
                    high = l;
                }
            }
        }
        // The higher lake is returned only if it lies within a quarter cell of the nearest
        // distance.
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
        // The 256-block tiles are tried first and the 64-block tiles second. A biome is only
        // computed when neither tile is ready.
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
        // The tile x goes in the high word and z in the low word, masked so a negative z leaves
        // the high word intact.
        CompletableFuture<Column[]> f = map.get((long) kx << 32 | kz & 0xffffffffL);
        // Only tiles that completed normally are read, so this never blocks.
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
            // Collapsed cones never raise the surface used for the biome.
            if (d < c.reach() && !c.collapsed) {
                y = Math.max(y, coneY(c, x, z));
            }
        }
        DeltaSpot delta = lowlandRivers ? deltaAt(x, z, u, v) : null;
        // Delta plains at or below 65 become marsh.
        if (delta != null && delta.plain && y <= 65.0F) {
            return marsh(x, z, u, v);
        }
        return biome(x, z, u, v, y);
    }

    private Biome marsh(double x, double z, double u, double v) {
        float t = temperature(u, v, 63.0F);
        // Above 20 degrees this gives mangrove and above 5 swamp. Colder spots take the ordinary
        // biome at 63.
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
}
