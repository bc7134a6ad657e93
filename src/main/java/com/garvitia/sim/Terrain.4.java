package com.garvitia.sim;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Block-resolution terrain built from the {@link PlanetData} grids: relaxed
 * tiles, travertine springs and ore deposits.
 */
public final class Terrain {

    public enum Cover { NONE, SALT, GRAVEL, SINTER, SPRING, CLIFF, BANK, SCREE,
                        POND, BARE_ICE, MORAINE, ASH, IGNIMBRITE, CHIMNEY,
                        CHIMNEY_CAP, TRAVERTINE, CENOTE }

    /**
     * One block column. {@code ground} is the walkable surface; absent water,
     * lava or ice are {@code Integer.MIN_VALUE} ({@link #NO_WATER}).
     * {@code rock} decides the strata below.
     */
    public record Column(int ground, int water, int lava, int ice, Biome biome,
                         int fold, boolean volcanic, Rock rock, Cover cover) {
        /**
         * Lava and ice use the same sentinel, and the code compares against NO_WATER and
         * Integer.MIN_VALUE interchangeably. Changing one value means changing both.
         */
        public static final int NO_WATER = Integer.MIN_VALUE;
    }

    public final PlanetData data;
    public final int zoom;
    private final int span, w, h, originX, originY;
    private final boolean gullies;
    private final boolean solidShores; // slows slope relaxation
    private final boolean simGullies;  // runs the gully pass on relaxed tiles
    private final boolean spreadFlow;
    private final boolean blurredIce;  // caps ice sheets above a blurred bed
    private final boolean grabens;      // allows travertine springs on fault blocks
    private final boolean chimneys;     // grows chimney spires on dry land
    private final boolean travertines;  // places terraced travertine springs
    public  final boolean deposits;
    private final float[] placer;
    private volatile byte[] depositCells;
    private final java.util.concurrent.ConcurrentHashMap<Integer, Travertine>
            springSites = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.List<float[]> sheets = new java.util.ArrayList<>();

    /** A volcano's cone as seen from the block level. */
    private record Cone(Volcano v, double x, double z, float radius,
                        float craterRadius, float craterDepth, float height,
                        boolean legacy, boolean caldera, float[][] cinders,
                        boolean collapsed, float rim, float lobes,
                        float baseY, float kept, float dome, float domeTop,
                        float[] edge, Maar[] maars, int style) {
        double reach() {
            return legacy ? radius
                          : (style == 5 ? 1.0 : 0.4) * radius * lobes;
        }
    }

    /** Builds one 256x256 tile of relaxed columns from a padded window of base blocks. */
    Column[] relaxTile(int x0, int z0) {
        // The padding lets slopes and gullies relax across the tile edge. For example, with both
        // passes on, m = 24 + 28 + 8 = 60 and n = 376.
        int m = 24 + (simGullies ? 28 : 0) + (spreadFlow ? 8 : 0); // padding
        int n = 256 + 2 * m;
        Column[] cs = new Column[n * n];
        float[] hgt = new float[n * n];
        float[] fallen = new float[n * n];       // material received from steeper neighbours
        float[] strength = new float[n * n];

        // build the columns block by 64² block, each block generated on its own
        int bx0 = Math.floorDiv(x0 - m, 64), bz0 = Math.floorDiv(z0 - m, 64);
        int nb = Math.floorDiv(x0 - m + n - 1, 64) - bx0 + 1;
        Runnable blocks = () -> IntStream.range(0, nb * nb).parallel().forEach(k -> {
            int bx = bx0 + k % nb, bz = bz0 + k / nb;
            Column[] b = baseBlock(bx, bz);
            int ox = bx * 64 - (x0 - m), oz = bz * 64 - (z0 - m);
            int from = Math.max(0, -ox), to = Math.min(64, n - ox);
            for (int z = Math.max(0, -oz); z < Math.min(64, n - oz); z++)
                System.arraycopy(b, from + z * 64, cs,
                        ox + from + (oz + z) * n, to - from);
        });
        // Joining waits until every base block has been copied, because the height and fixed
        // passes below read all of cs.
        TILE_POOL.submit(blocks).join();

        for (int i = 0; i < n * n; i++) {
            hgt[i] = cs[i].ground();
            // noise-varied slope limit per site
            double ux = (x0 - m + i % n) / (double) zoom, uz = (z0 - m + i / n) / (double) zoom;
            strength[i] = 1.0f + 0.45f *
                    (0.7f * fine(ux, uz, 32, 73) + 0.3f * fine(ux, uz, 8, 74));
        }
        // Border columns never move because their neighbours lie outside the window. A column is
        // also fixed when water or lava is in its 3x3 neighbourhood, or when it carries ice
        // itself.
        boolean[] fixed = new boolean[n * n];
        for (int i = 0; i < n * n; i++) {
            int x = i % n, z = i / n;
            if (x == 0 || z == 0 || x == n - 1 || z == n - 1) fixed[i] = true;
            else for (int dz = -1; dz <= 1 && !fixed[i]; dz++)
                for (int dx = -1; dx <= 1 && !fixed[i]; dx++) {
                    Column c = cs[i + dx + dz * n];
                    fixed[i] = c.water() != Column.NO_WATER || c.lava() != Column.NO_WATER
                            || (dx == 0 && dz == 0 && c.ice() != Integer.MIN_VALUE);
                }
        }

        int[] off = {1, -1, n, -n, n + 1, n - 1, -n + 1, -n - 1};
        if (simGullies) hgt = gullies(hgt, fixed, cs, n, off);
        float[] limit = new float[8];
        // Diagonals allow 2 * 1.4142 ≈ 2.83 blocks, so both directions share the same slope per
        // unit distance.
        for (int k = 0; k < 8; k++) limit[k] = 2f * (k < 4 ? 1.0f : 1.4142f);
        float[] spare = new float[n * n];
        // There are at most 23 sweeps, and the loop stops early once no column exceeds its limit.
        for (int s = 0; s < 23; s++) {
            float[] next = spare;
            System.arraycopy(hgt, 0, next, 0, n * n);
            boolean moved = false;
            // Skipping the first and last rows keeps i + off[k] inside the array. Columns on the
            // side edges are fixed, so wrapped offsets never move material.
            for (int i = n + 1; i < n * n - n - 1; i++) {
                if (fixed[i]) continue;
                for (int k = 0; k < 8; k++) {
                    int j = i + off[k];
                    // Reads only the previous sweep's heights and writes to next, so the result
                    // does not depend on scan order. Height moved toward a fixed neighbour is
                    // taken from i but added nowhere.
                    float excess = hgt[i] - hgt[j] - limit[k] * strength[i];
                    if (excess <= 0f) continue;
                    // For example, an excess of 5 moves 1 block normally, or 0.25 with
                    // solidShores.
                    float move = excess * (solidShores ? 0.05f : 0.2f);
                    moved = true;
                    next[i] -= move;
                    if (!fixed[j]) { next[j] += move; fallen[j] += move; }
                }
            }
            // The old buffer becomes next sweep's target and is fully overwritten by the
            // arraycopy.
            spare = hgt; hgt = next; // swap buffers
            if (!moved) break;
        }

        // blurred bed under the ice, computed once if any ice is present
        float[] bed = null;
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
            // fallen sums what a column received over every sweep.
            Cover cover = bare(c.cover()) && fallen[i] > 4f ? Cover.SCREE : c.cover();
            int spire = chimneys && c.water() == Column.NO_WATER
                    && c.lava() == Column.NO_WATER && c.ice() == Integer.MIN_VALUE
                    ? chimney(cs, n, x0 - m, z0 - m, x0 + x, z0 + z) : 0;
            // The low bit of spire selects the cap, and the rest is doubled height. For example,
            // spire = 7 adds 3 blocks and uses CHIMNEY_CAP.
            if (spire > 0) { ground += spire >> 1; cover = (spire & 1) != 0
                             ? Cover.CHIMNEY_CAP : Cover.CHIMNEY; }
            int water = c.water();
            int[] terrace = travertines && water == Column.NO_WATER && c.lava() == Column.NO_WATER
                    ? travertine(x0 + x, z0 + z) : null;
            // A terrace overrides any chimney height and always clears ice.
            if (terrace != null) {
                ground = terrace[0]; water = terrace[1];
                ice = Integer.MIN_VALUE; cover = Cover.TRAVERTINE;
            }
            // The original column is reused when nothing changed. A rebuilt column drops ice that
            // is not above the new ground.
            tile[x + z * 256] = ground == c.ground() && cover == c.cover()
                    && ice == c.ice() && water == c.water() ? c
                : new Column(ground, water, c.lava(),
                    ice > ground ? ice : Integer.MIN_VALUE, c.biome(), c.fold(), c.volcanic(), c.rock(), cover);
        }
        return tile;
    }

    /** Whether a cover counts as bare ground that can turn to scree. */
    private boolean bare(Cover c) {
        return c == Cover.NONE || chimneys && (c == Cover.ASH || c == Cover.IGNIMBRITE);
    }

    /** Highest plain level of the sheets reaching this spot, or NaN where none does. */
    private float plainLevel(double x, double z) {
        float level = Float.NaN;
        for (float[] s : sheets) {
            double e = hyp(wrapBlocks(x - (s[0] - originX) * 32f),
                              z - (s[1] - originY) * 32f) / s[2];
            // The level is full height (+250) out to one radius, then falls linearly to +0 at 1.8
            // radii. For example, at e = 1.4 it adds 125.
            if (e < 1.8f) level = Math.max(Float.isNaN(level) ? -Float.MAX_VALUE : level,
                                          s[3] + 250f * (float) Math.min(1, 1 - (e - 1) / 0.8f));
        }
        return level;
    }

    /**
     * Whether an extinct volcano away from hotspots hosts a porphyry stock;
     * shared by {@link #depositCells} and {@link #lode}.
     */
    private boolean porphyry(Volcano v) {
        // The key + 90 hash is the same in both callers, so the map and the block-level lode agree
        // on which volcanoes carry a stock. About 60% of eligible volcanoes pass.
        return !v.hotspot() && !v.active() && !v.supervolcano()
            && hash01(((Math.round(v.u() * 7919f) ^ Math.round(v.v() * 104729f)) + 90)) < 0.6f;
    }

    private boolean veins(Volcano v) {
        return v.hotspot() ? v.age() < 80 : v.active();
    }

    /** The ore body at a block, or null where there is none. */
    public Deposits.Lode lode(int x, int z, Column c) {
        if (!deposits) return null;
        double sx = x / (double) zoom, sz = z / (double) zoom;
        float stock = 1f; int stockTop = 0; boolean vein = false;
        for (Cone k : conesNear(sx, sz)) {
            double d = hyp(wrapBlocks(sx - k.x), sz - k.z) * zoom;
            int key = Math.round(k.v.u() * 7919f) ^ Math.round(k.v.v() * 104729f);
            float r = 16f * (1f + hash01(key + 91));
            // stock keeps the smallest d / r over all porphyry cones, so stock < 1 means inside a
            // stock. r is 16 to 32 blocks.
            if (porphyry(k.v) && d < r * stock) {
                stock = (float) (d / r);
                stockTop = Math.round(k.baseY - 60f * k.kept * hash01(key + 92));
            }
            // Veins lie in the ring between the crater and 0.6 of the radius, along thin noise
            // bands.
            vein |= veins(k.v) && d > k.craterRadius * zoom && d < 0.6f * k.radius * zoom
                  && Math.abs(fine(sx, sz, 64, 96)) < 0.025f && fine(sx, sz, 256, 97) > 0.1f;
        }
        int gx = Math.floorDiv(x, 1024), gz = Math.floorDiv(z, 1024);
        // The column index wraps modulo span * zoom / 1024 so pipes repeat east-west. This key
        // must match the one in depositCells, where gx already runs over span / grid of the same
        // cells.
        int key = Math.floorMod(gx, span * zoom / 1024) * 3301 + gz * 61991 + 37;
        // pipeRadius is 5 to 9 blocks. Pipe centres fall in the inner 80% of a 1024-block cell,
        // and only about 30% of cells get a pipe.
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
        if (stock >= 1f && !vein && pipe == Float.MAX_VALUE && bed == Deposits.Ore.NONE && gold == 0)
            return null;
        return new Deposits.Lode(bed, stock, stockTop, pipe, pipeRadius, vein, gold);
    }

    /** The deposit kind at a block, or null. */
    public Deposits.Kind depositAt(int x, int z) {
        Deposits.Lode l = lode(x, z, relaxedColumn(x, z));
        if (l == null) return null;
        // The order of these checks sets precedence: porphyry, then kimberlite, veins, placer, and
        // finally bedded ore.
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
        // Concurrent first callers may each build an array. The volatile write publishes only a
        // fully filled one.
        if (k == null && deposits) {
            byte[] cells = new byte[w * h];
            IntStream.range(0, h).parallel().forEach(cy -> {
                for (int cx = 0; cx < w; cx++) {
                    int g = cx + cy * w;
                    double sx = wrap(cx - originX) * 32.0, sz = (cy - originY) * 32.0;
                    Rock r = Rock.of(data.rock[g]);
                    Deposits.Kind kind =
                        data.metres[g] < 0 ? null :
                        placer[g] > 0 && data.flow[g] >= 200 ? Deposits.Kind.PLACER :
                        r == Rock.CRATON && fine(sx, sz, 2048, 98) > 0.4f ? Deposits.Kind.IRON :
                        r == Rock.BASIN  && fine(sx, sz, 2048, 99) > 0.35f ? Deposits.Kind.COAL :
                        r == Rock.OROGEN && fine(sx, sz, 1024, 100) > 0.45f ? Deposits.Kind.LAPIS : null;
                    cells[g] = (byte) (kind == null ? -1 : kind.ordinal());
                }
            });
            // Volcano and kimberlite passes run after the per-cell pass, so they overwrite bedded
            // ore and placer. Kimberlite is written last.
            for (Volcano v : data.volcanoes) {
                if (!v.gone() && (porphyry(v) || veins(v))
                        && data.metres[cell(Math.round(v.u()), Math.round(v.v()))] >= 0)
                    cells[cell(Math.round(v.u()), Math.round(v.v()))] =
                        (byte) (porphyry(v) ? Deposits.Kind.PORPHYRY : Deposits.Kind.VEINS).ordinal();
            }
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
        for (int g = 0; g < rgb.length; g++)
            rgb[g] = k != null && k[g] >= 0 ? Deposits.Kind.values()[k[g]].color
                : data.metres[g] < 0 ? 0x1a2a40 : 0x4a5048;
        return rgb;
    }

    /** A travertine spring: its source, downslope direction, length and pool levels. */
    private record Travertine(int x, int z, float dx, float dz, float len, int[] levels) {}

    private static final Travertine NO_TRAVERTINE = new Travertine(0, 0, 0f, 0f, 0f, null);

    /** Ground and pool water of a travertine terrace at a block, or null off any terrace. */
    private int[] travertine(int x, int z) {
        int gx = Math.floorDiv(x, 256), gz = Math.floorDiv(z, 256);
        int cells = span * zoom / 256;
        // A fan reaches past its own 256-block cell, so the 3x3 neighbouring cells are tried. The
        // first site whose fan covers the block wins.
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                int key = Math.floorMod(gx + dx, cells) * 5953 + (gz + dz) * 81799 + 31;
                if (hash01(key) > 1f) continue;
                int sx = (gx + dx) * 256, sz = (gz + dz) * 256;
                if (hyp(wrapBlocks((x - sx - 128) / (double) zoom) * zoom, z - sz - 128) > 224) continue;
                // Results are cached per key, including NO_TRAVERTINE, so each cell is searched
                // once.
                Travertine t = springSites.computeIfAbsent(key, site -> travertineSite(site, sx, sz));
                int k = t.levels == null ? -1 : terrace(t, x, z);
                if (k < 0) continue;
                int high = t.levels[k];
                boolean rim = false;
                for (int[] o : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int n = terrace(t, x + o[0], z + o[1]);
                    // A block is rim when any 4-neighbour lies off the fan or in a lower pool
                    // (higher index).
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
        double ox = wrapBlocks((x - t.x) / (double) zoom) * zoom, oz = z - t.z;
        double a = ox * t.dx + oz * t.dz;            // along the flow
        double c = Math.abs(oz * t.dx - ox * t.dz);  // across it
        double sx = x / (double) zoom, sz = z / (double) zoom;
        // The fan widens by 0.35 blocks per block downstream, on top of a 4-block base.
        if (a < 0 || a >= t.len || c >= 4.0 + 0.35f * a + 2f * fine(sx, sz, 16, 95)) return -1;
        // Pools step every 4 blocks along the flow, shifted by noise and clamped to the last pool.
        return Math.clamp((int) Math.floor((a + 1.5 * fine(sx, sz, 8, 94)) / 4.0), 0, t.levels.length - 1);
    }

    /** Finds a spring on a stretched fault block in a 256-block cell and levels its terraces. */
    private Travertine travertineSite(int key, int cx, int cz) {
        if (!grabens) return NO_TRAVERTINE;
        int px = 0, pz = 0, n = 8;
        int start = (int) (n * n * hash01(key + 1));
        float sx = 0f, sz = 0f, g = 0f;
        // probe an 8x8 grid from a hashed start for a steep enough spot
        for (int i = 0; i < n * n && g == 0f; i++) {
            // Stepping through (start + i) % 64 visits each of the 64 probes once. They sit 16
            // apart, offset 64 to 176 inside the cell.
            px = cx + 64 + (start + i) % (n * n) % n * 16;
            pz = cz + 64 + (start + i) % (n * n) / n * 16;
            double x = px / (double) zoom, z = pz / (double) zoom;
            double u = warpU(x, z), v = warpV(x, z);
            float stretch = cubic(data.backArc, u, v);
            if (stretch < 0.05f) continue;
            float[] b = faultBlock(x, z, u, v, stretch);
            if (b[0] < 8f || b[1] < 0.15f || b[1] > 0.85f) continue;
            sx = column(px + 6, pz).ground() - column(px - 6, pz).ground();
            sz = column(px, pz + 6).ground() - column(px, pz - 6).ground();
            // The height difference over 12 blocks must be at least 2. Its negated unit vector
            // points the flow downhill.
            if (Math.hypot(sx, sz) >= 2.0) g = (float) Math.hypot(sx, sz);
        }
        if (g == 0f) return NO_TRAVERTINE;
        // len ranges from 33.6 to 62.4. For example, len 48 gives 48 / 4 + 2 = 14 pools.
        float len = 48f * (0.7f + 0.6f * hash01(key + 3));
        Travertine t = new Travertine(px, pz, -sx / g, -sz / g, len, new int[(int) (len / 4f) + 2]);
        int pools = t.levels.length;
        float[] sum = new float[pools];
        int[] count = new int[pools];
        List<int[]> seen = new ArrayList<>();
        // sample the fan; any water, lava, ice or volcanic ground spoils the site
        for (float a = -4f; a < len + 4f; a += 2f)
            for (float c = -4f - 0.35f * len - 5f; c <= 4f + 0.35f * len + 5f; c += 2f) {
                // The sampled area is the fan plus 4 blocks lengthwise and 5 blocks sideways.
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
        // Returning here guarantees that pool 0 has a level, so later empty pools can copy k - 1.
        if (count[0] == 0) return NO_TRAVERTINE;
        // each pool sits at its mean ground, never above the pool before it
        for (int k = 0; k < pools; k++) {
            int level = count[k] > 0 ? Math.round(sum[k] / count[k]) : t.levels[k - 1];
            t.levels[k] = k > 0 ? Math.min(level, t.levels[k - 1]) : level;
        }
        // The lowest pool must stand above 65. Any sampled block more than 4 off its pool level
        // also rejects the site.
        if (t.levels[pools - 1] <= 65) return NO_TRAVERTINE;
        for (int[] s : seen)
            if (Math.abs(s[1] - t.levels[s[0]]) > 4f) return NO_TRAVERTINE;
        return t;
    }

}
