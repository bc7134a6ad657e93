package com.garvitia.sim;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

public final class Terrain {

    // Half-angle of a delta's fan on either side of its axis.
    static final double DELTA_SPREAD = Math.toRadians(55);

    public final PlanetData data;
    public final int blocksPerCell;
    private final int span;  // blocks per wrap period
    private final int w, h;  // cells
    private final float[] groundY;
    private final int originX, originY;
    private final float landMetresPerBlock;
    private final float shallowBlocks;

    /**
     * One world column: ground, water, lava and ice levels, its biome, fold,
     * volcanic flag, rock and cover.
     */
    public record Column(int ground, int water, int lava, int ice,
                         Biome biome, int fold, boolean volcanic, Rock rock, Cover cover) {
        /** Water level of a column without water. */
        public static final int NO_WATER = Integer.MIN_VALUE;
    }

    private final CellMap<Cone> conesByCell = new CellMap<>(); // cells the cone touches
    // Per cell: atolls near it
    private final CellMap<Atoll> atollsByCell = new CellMap<>();

    // Feature switches
    private final boolean organic, landforms, calderas, simCalderas, deepTrenches,
            variedVolcanoes, volcanoKinds, smoothCones, blownFlanks, maars, raggedMaars,
            naturalCones;
    public final boolean rockfall;
    private final int coneStyle;

    // Relaxed 256×256 tiles, bounded and evicted oldest first.
    private final ConcurrentHashMap<Long, CompletableFuture<Column[]>> relaxedTiles = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> tileOrder = new ConcurrentLinkedQueue<>();
    // Unrelaxed 64×64 blocks of columns, bounded the same way.
    private final ConcurrentHashMap<Long, CompletableFuture<Column[]>> baseBlocks = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Long> baseOrder = new ConcurrentLinkedQueue<>();
    // Per cell: deltas near it
    private final CellMap<Delta> deltasByCell = new CellMap<>();

    private record Delta(double u, double v, double dirU, double dirV, float radius, float half) {}

    /** Result of {@link #deltaAt}: where the column sits on its delta. */
    private record DeltaSpot(boolean plain, boolean channel, float channelHalf, float beyondFront, float fromAxis) {}

    private record Cone(Volcano v, double x, double z, float radius, float craterRadius,
                        float craterDepth, float height, boolean legacy, boolean caldera,
                        float[][] cinders, boolean collapsed, float rim, float lobes,
                        float baseY, float kept, float dome, float domeTop, float[] edge,
                        Maar[] maars, int style) {
        /** Distance out to which this cone reaches. */
        double reach() { return legacy ? radius : (style == 5 ? 1.0 : 0.4) * radius * lobes; }
    }

    private record SurfaceGrid(Terrain owner, int x0, int z0, int size, float[] values, boolean[] known) {}

    // Per-thread surface grid around the block being built.
    private static final ThreadLocal<SurfaceGrid> SURFACES = new ThreadLocal<>();

    private record Maar(double x, double z, float r, boolean lake, float[] rim) {}

    /** Builds a cone for every remaining volcano and files it under the cells it reaches. */
    private void cones() {
        for (Volcano v : data.volcanoes) {
            if (v.gone()) continue;
            boolean legacy = Float.isNaN(v.baseMetres());
            int style = naturalCones ? (v.tuya(h) ? 5 : 4) : coneStyle;
            // A legacy volcano has no base height; take it from the ground under it.
            Volcano placed = legacy ? v.withBase(toMetres(cubic(groundY, v.u(), v.v()))) : v;
            float radius = placed.radiusBlocks();
            float height = toY(placed.surfaceMetres(0)) - toY(placed.baseMetres());
            // Cones less than 8 blocks tall are not built.
            if (height < 8) continue;
            double cx = wrapBlocks((v.u() - originX) * 32f);
            double cz = (v.v() - originY) * 32f;
            // The hash key comes from the volcano's position, so its random choices repeat from
            // run to run.
            int key = Math.round(v.u() * 7919f) ^ Math.round(v.v() * 104729f);
            boolean collapsed = simCalderas && (v.caldera() || (volcanoKinds && v.supervolcano()));
            boolean caldera = !calderas ? false : simCalderas ? false
                    : height < 40 || v.active() ? false
                    : hash01(key) < (v.hotspot() ? (v.age() < 120 ? 0.35f : 0f)
                    : 0.45f);
            float craterRadius = (collapsed || style == 5) ? 0
                    : caldera ? radius * 0.16f
                    : radius * (v.hotspot() ? 0.08f : 0.06f) + 5;
            float craterDepth = caldera ? Math.min(70f, 0.30f * height) : Math.min(25f, 0.10f * height);
            // Young volcanoes get cinder cones when calderas are on.
            boolean young = v.hotspot() ? v.age() < 60 : v.active();
            float[][] cinders = !calderas || !young ? new float[0][] : new float[2 + (int) (hash01(key + 1) * 4)][];
            for (int i = 0; i < cinders.length; i++) {
                double a = 2 * Math.PI * hash01(key + 10 + i);
                double d = radius * (0.30 + 0.5 * hash01(key + 20 + i));
                float cr = 22 * (0.6f + 0.8f * hash01(key + 30 + i));
                cinders[i] = new float[] {(float) (cx + d * Math.cos(a)), (float) (cz + d * Math.sin(a)), cr, cr * 0.5f};
            }
            // Maars ring young volcanoes in wet places; the wettest hold lakes.
            float wet = bilinear(data.precipitation, v.u(), v.v());
            // Written as !(wet > 400) so that a NaN precipitation gives no maars.
            Maar[] maarField = !maars || !young || !(wet > 400) ? new Maar[0]
                    : new Maar[1 + (int) (3 * hash01(key + 50))];
            for (int i = 0; i < maarField.length; i++) {
                float r = 24 * (0.7f + 0.6f * hash01(key + 60 + i));
                double a = 2 * Math.PI * (hash01(key + 70) + (i + 0.3 * hash01(key + 71 + i)) / maarField.length);
                // Keeps each maar clear of the cone by about three maar radii, never closer than
                // the centre.
                double d = Math.max(0, radius - 3 * r) * (0.8 + 0.2 * hash01(key + 80 + i));
                maarField[i] = new Maar(cx + d * Math.cos(a), cz + d * Math.sin(a), r, wet > 700, new float[] {Float.NaN});
            }
            // With varied volcanoes the rim is the lowest point around the crater edge.
            float rim = toY(placed.surfaceMetres(craterRadius));
            for (int i = 0; variedVolcanoes && i < 16; i++)
                rim = Math.min(rim, toY(placed.surfaceMetres(
                        craterRadius * Math.cos(i * Math.PI / 8), craterRadius * Math.sin(i * Math.PI / 8), style)));
            float baseY = toY(placed.baseMetres());
            float topY = toY(placed.surfaceMetres(0));
            float kept = (smoothCones && !legacy) // share of the cone's height the ground field already holds
                    ? Math.clamp((groundY[cell(Math.round(v.u()), Math.round(v.v()))] - baseY)
                    / Math.max(1f, topY - baseY), 0f, 1f) : 1f;
            // The rim is scaled by kept, the same way coneY scales the profile.
            rim = baseY + kept * (rim - baseY);
            // Lava domes in some arc craters, and in blown active ones.
            float dome = !volcanoKinds || v.hotspot() || collapsed || style == 5
                    || (hash01(key + 40) >= 0.4f && (!blownFlanks || !v.blown() || !v.active()))
                    ? 0
                    : craterRadius * 0.5f * (0.8f + 0.4f * hash01(key + 41));
            Cone cone = new Cone(placed, cx, cz, radius, craterRadius, craterDepth, height, legacy, caldera,
                    cinders, collapsed, softCeiling(rim), (naturalCones ? 2.4f : variedVolcanoes ? 1.9f : 1f),
                    baseY, kept, dome, softCeiling(rim) - craterDepth * (1 - 1.0f * (0.8f + 0.6f * hash01(key + 42))), new float[] {Float.NaN}, maarField, style);
            // The extra cell covers the offset between the volcano and its rounded cell. A reach
            // of 100 blocks gives ceil(3.125)+1 = 5, so 11×11 cells.
            int reach = (int) Math.ceil((landforms ? cone.radius * cone.lobes : cone.reach()) / 32.0) + 1;
            int cu = Math.round(v.u()), cv = Math.round(v.v());
            for (int dy = -reach; dy <= reach; dy++)
                for (int dx = -reach; dx <= reach; dx++)
                    conesByCell.add(cell(cu + dx, cv + dy), cone);
        }
    }

    private DeltaSpot deltaAt(double x, double z, double u, double v) {
        DeltaSpot best = null;
        float bestBeyond = Float.MAX_VALUE;
        // Returns null when no filed delta takes the column. Otherwise it keeps the delta whose
        // front the column is deepest behind.
        for (Delta d : deltasByCell.get(cell((int) Math.round(u), (int) Math.round(v)))) {
            double pu = wrapCells(u - d.u) * blocksPerCell, pv = (v - d.v) * blocksPerCell;
            double along = pu * d.dirU + pv * d.dirV;          // along the delta's axis
            double across = pu * d.dirV - pv * d.dirU;         // across it
            double r = hyp(pu, pv);
            // noise bends the bearing so the fan's edge wanders
            double wander = organic
                    ? 0.35 * (noise(x, z, 64, 14) + 0.5 * noise(x, z, 32, 20))
                    : 0.12 * noise(x, z, 64, 14);
            double angle = Math.atan2(across, along) + wander;
            // The 0.3 rad margin lets a noisy bearing fall just outside the fan and still be
            // measured. Such columns get front 0, so they are never plain.
            if (Math.abs(angle) > DELTA_SPREAD + 0.3) continue;
            float spread = (float) (Math.abs(angle) / DELTA_SPREAD);
            float ragged = organic
                    ? 0.3f * (noise(x, z, 64, 13) + 0.5f * noise(x, z, 32, 21))
                    : 0.2f * noise(x, z, 64, 13);
            // sqrt(1 - spread²) pulls the front in toward the fan's edges and to zero at spread 1.
            float front = d.radius * (1 + ragged)
                    * (float) Math.sqrt(Math.max(0, 1 - spread * spread));
            float beyond = (float) r - front;
            if (beyond >= bestBeyond) continue;
            // four distributary channels spread evenly across the fan
            double branches = 4, gap = 2 * DELTA_SPREAD * 0.8 / branches;
            double offset = angle + DELTA_SPREAD * 0.8;
            // The angular distance to the nearest channel centre, at gap·(k+0.5) from the fan's
            // edge. Multiplied by r, it gives blocks across.
            double nearest = Math.abs(offset - gap * (Math.floor(offset / gap) + 0.5));
            float half = Math.max(2f, d.half * 0.6f);
            bestBeyond = beyond;
            best = new DeltaSpot(beyond < 0 && spread <= 1, nearest * r < half,
                    half, beyond, (float) (nearest * r));
        }
        return best;
    }

    /** Signed shortest offset in cells on the wrapping cylinder. */
    private double wrapCells(double du) {
        // With w = 360, du = 200 gives floor(1.06) = 1, so the offset is -160. Only u wraps; v is
        // used as it is.
        return du - w * Math.floor(du / w + 0.5);
    }

    /** An atoll: its centre and radius. */
    private record Atoll(double x, double z, float radius) {}

    private List<Atoll> atollsNear(double x, double z) {
        return atollsByCell.get(cell(
                (int) Math.floor(originX + 0.5 + x / 32), (int) Math.floor(originY + 0.5 + z / 32)));
    }

    private List<Cone> conesNear(double x, double z) {
        // Adding 0.5 before floor rounds to the nearest cell, matching the Math.round used when
        // cones are filed.
        return conesByCell.get(cell(
                (int) Math.floor(originX + 0.5 + x / 32), (int) Math.floor(originY + 0.5 + z / 32)));
    }

    /**
     * Land uses 15 m per block and sea 40 m per block: 150 m gives 10 blocks and -400 m gives -10.
     */
    static float defaultBlocks(float metres) { return metres / (metres >= 0 ? 15f : 40f); }
    static float defaultMetres(float blocks) { return blocks * (blocks >= 0 ? 15f : 40f); }

    /** Depth of a gully cut into a cone's flank; none near maars. */
    private float coneGully(Cone c, double x, double z, double d) {
        for (Cone o : conesNear(x, z))
            for (Maar m : o.maars)
                if (hyp(wrapBlocks(x - m.x), z - m.z) < 2 * m.r * (raggedMaars ? 1.25f : 1f) + 6) return 0f;
        double t = d / c.radius;
        // Gullies follow spokes around the cone, bent a little by noise.
        double a = Math.atan2(z - c.z, wrapBlocks(x - c.x)) + 0.25 * fine(x, z, 64, 109);
        float n = noise(48 * Math.cos(a), 48 * Math.sin(a), 8, 110);
        // Only the narrow band |n| < 0.25 around each spoke is cut.
        float axis = Math.max(0, 1 - 4 * Math.abs(n));
        float own = noise(48 * Math.cos(a), 48 * Math.sin(a), 16, 112);
        float deep = smoothstep((own + 0.5f) / 1.2f);
        // Gullies start beyond the crater and fade out down the flank, deeper spokes reaching further.
        return 6 * Math.min(1f, c.height / 100f) * deep * axis * axis
                * smoothstep((float) ((d - 2 * c.craterRadius) / (c.craterRadius + 8)))
                * (1 - smoothstep((float) (t - (0.3f + 0.45f * deep) * 0.5f)
                / (0.3f + 0.45f * deep)));
    }

    private float coneY(Cone c, double d) {
        return softCeiling(toY(c.v.surfaceMetres(d)));
    }

    private float coneY(Cone c, double x, double z) {
        // The profile above the base is scaled by the kept fraction.
        return softCeiling(c.baseY + c.kept * (toY(c.v.surfaceMetres(
                wrapBlocks(x - c.x), z - c.z, c.style)) - c.baseY));
    }

    /** Signed shortest offset along x on the wrapping cylinder. */
    private double wrapBlocks(double dx) {
        // Java's % keeps the sign of dx, so span is added before wrapping. With span 1000, dx =
        // 700 gives (700+1000+500) % 1000 = 200, then -300.
        double m = ((dx % span) + span + span / 2.0) % span;
        return m - span / 2.0;
    }

    // metres → y: land at landMetresPerBlock, sea at 20 and then 40 metres per block.
    public float toY(float metres) {
        if (metres >= 0) return 63 + metres / landMetresPerBlock;
        // With deep trenches, depths beyond 3 km take 100 metres per block.
        float shallow = shallowBlocks * 20f;
        // This branch starts at the depth the 40 m branch reaches at -3000 m, so y stays
        // continuous. With shallowBlocks 10, both give y = -17 there.
        if (deepTrenches && metres < -3000)
            return 63 - shallowBlocks - (3000 - shallow) / 40f + (metres + 3000) / 100f;
        // The first shallowBlocks below sea level take 20 metres each.
        return metres > -shallow ? 63 + metres / 20f : 63 - shallowBlocks + (metres + shallow) / 40f;
    }

    /** Inverse of {@link #toY}. */
    public float toMetres(float y) {
        float b = y - 63;
        if (b >= 0) return b * landMetresPerBlock;
        // abyss is the number of blocks below sea level at -3000 m. It must match the split used
        // in toY, or the round trip breaks.
        float abyss = shallowBlocks + (3000 - shallowBlocks * 20f) / 40f;
        if (deepTrenches && b < -abyss) return -3000 + (b + abyss) * 100f;
        return b > -shallowBlocks ? b * 20f : -shallowBlocks * 20f + (b + shallowBlocks) * 40f;
    }

    /**
     * A column after rockfall relaxation, read from its cached 256×256 tile;
     * without rockfall, the plain column.
     */
    public Column relaxedColumn(int x, int z) {
        if (!rockfall) return column(x, z);
        int tx = Math.floorDiv(x, 256), tz = Math.floorDiv(z, 256);
        // floorDiv keeps negative coordinates in the right tile: x = -1 is tile -1, local column
        // 255.
        return tile(tx, tz)[(x - tx * 256) + (z - tz * 256) * 256];
    }

    /**
     * Relaxed {@code w×h} region anchored at {@code (x0,z0)}, indexed
     * {@code x + z*w}, copied row by row from the cached tiles it overlaps.
     */
    public Column[] relaxedColumns(int x0, int z0, int w, int h) {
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
                // Tile rows are contiguous in memory, so one copy fills the row up to the tile
                // edge or the end of the region. The copied Column records are shared, not cloned.
                System.arraycopy(tile, lx + lz * 256, out, x + z * w, run);
                x += run;
            }
        }
        return out;
    }

    private static final class CellMap<T> {
        // Sparse cell → things filed under it.
        private final java.util.Map<Integer, java.util.List<T>> lists = new java.util.HashMap<>();
        // A per-cell bit skips the hash lookup for empty cells.
        private final java.util.BitSet any = new java.util.BitSet();

        /**
         * BitSet rejects negative indices, so cell numbers must be non-negative.
         */
        void add(int cell, T item) {
            lists.computeIfAbsent(cell, k -> new java.util.ArrayList<>()).add(item);
            any.set(cell);
        }

        java.util.List<T> get(int cell) {
            // Returns the stored list itself; callers must not modify it. Empty cells share an
            // immutable empty list.
            return any.get(cell) ? lists.get(cell) : java.util.List.of();
        }
    }

    /** Relaxed tile of a 256×256 block at tile coords, bounded by {@link #tileOrder}. */
    private Column[] tile(int tx, int tz) {
        return cached(relaxedTiles, tileOrder, 24, tx, tz,
                () -> relaxTile(tx * 256, tz * 256));
    }

    private Column[] baseBlock(int bx, int bz) {
        return cached(baseBlocks, baseOrder, 192, bx, bz, () -> {
            // A 12-block margin on each side gives an 88×88 surface grid, so columns near the
            // block edge can read neighbours that lie outside it.
            Column[] b = new Column[64 * 64]; int r = 12, size = 64 + 2 * r;
            SurfaceGrid previous = SURFACES.get();
            SURFACES.set(new SurfaceGrid(this, bx * 64 - r, bz * 64 - r, size,
                    new float[4 * size * size], new boolean[size * size]));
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
        // kx fills the high 32 bits; the mask stops a negative kz from sign-extending over them,
        // so (0,-1) and (-1,-1) get different keys.
        long key = (long) kx << 32 | kz & 0xffffffffL;
        CompletableFuture<T> f = map.get(key);
        if (f == null) {
            CompletableFuture<T> mine = new CompletableFuture<>();
            // Only the thread whose future lands in the map computes; any other caller gets that
            // future and waits on it in join.
            f = map.putIfAbsent(key, mine);
            if (f == null) { f = mine;
                order.add(key);
                // Eviction runs before computing, so the newest key is never the one dropped. A
                // caller already holding an evicted future still gets its value.
                while (order.size() > limit) {
                    Long o = order.poll(); if (o != null) map.remove(o);
                }
                try { mine.complete(compute.get()); }
                catch (RuntimeException e) { map.remove(key); mine.completeExceptionally(e); }
            }
        }
        return f.join();
    }

}
