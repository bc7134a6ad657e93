package com.garvitia.sim;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

/**
 * Sub-cell valley detail: carves drainage channels into a fine grid of nodes sampled from the land,
 * and keeps the carved depth as an offset from the sampled ground.
 *
 * <p>Only tiles near high cells are stored. The carving floods the grid from its outlets, routes
 * every node to a lower neighbour, and cuts each channel by a drop that shrinks with the area
 * draining through it. The regional mean of the cut is taken out so the cells keep their average
 * height, and the result is smoothed.
 */
final class Valleys {
    /** Grid nodes per tile side. */
    static final int TILE = 64;

    /** Carving rounds; each routes the flood over the surface the previous round carved. */
    static final int ROUNDS = 2;

    /** Drop per node step, times zoom, of a channel at full relief draining a single node. */
    static final float FALL = 16f;

    /** The relief at which a channel gets the full {@link #FALL}. */
    static final float RELIEF = 120f;

    /** Passes of the final neighbour smoothing. */
    static final int SMOOTH = 2;

    /** Reach, in cells, of the regional mean taken out of the carved depth. */
    static final int MEAN_REACH = 2;

    private final int step;         // blocks between grid nodes
    private final int pw, ph;       // grid over the planet, in nodes, horizontal wrap
    private final int tw, th;       // tiles of the grid, th may overshoot ph by a tile
    private final int xBase, zBase; // node (0,0) in planet blocks
    private final int[] slotOf;     // grid tile → slot, -1 for tiles with no high cell near
    private final float[] delta;    // carved depth per node, relative to the sampled ground

    /**
     * Carves the grid over {@code cellsW x cellsH} planet cells, {@code blocksPerCell / step} nodes
     * per cell, with {@code (originX, originY)} the cell at block zero. Tiles with no cell passing
     * {@code highCell} within three cells are not stored and read as zero.
     */
    Valleys(Land land, int cellsW, int cellsH, int blocksPerCell, int originX, int originY, int step,
            int zoom, IntPredicate highCell) {
        this.step = step;
        pw = cellsW * blocksPerCell / step;
        ph = cellsH * blocksPerCell / step;
        tw = pw / TILE;
        // Rounds up, so the last tile row can hold nodes past ph.
        th = (ph + TILE - 1) / TILE;
        xBase = -originX * blocksPerCell;
        zBase = -originY * blocksPerCell;

        slotOf = new int[tw * th];
        int slots = 0;
        // With 32 blocks per cell and step 4, per is 8 nodes per cell and a tile spans 8 cells.
        int cellsPerTile = TILE * step / blocksPerCell;
        int per = blocksPerCell / step;
        for (int t = 0; t < tw * th; t++) {
            boolean high = false;
            // A tile is kept if any cell within three cells of its footprint passes highCell.
            // Columns wrap and rows off the map are skipped. The !high tests stop at the first
            // hit.
            for (int cy = t / tw * cellsPerTile - 3; !high && cy < (t / tw + 1) * cellsPerTile + 3; cy++)
                for (int cx = t % tw * cellsPerTile - 3; !high && cx < (t % tw + 1) * cellsPerTile + 3; cx++)
                    high = cy >= 0 && cy < cellsH && highCell.test(Math.floorMod(cx, cellsW) + cy * cellsW);
            // Slots are handed out in tile order, so tileOfSlot is the inverse of slotOf.
            slotOf[t] = high ? slots++ : -1;
        }
        int[] tileOfSlot = new int[slots];
        for (int t = 0; t < tw * th; t++) if (slotOf[t] >= 0) tileOfSlot[slotOf[t]] = t;

        int n = slots * TILE * TILE;
        float[] base = new float[n], hgt;
        short[] relief = new short[n], rough = new short[n];
        byte[] kind = new byte[n];
        IntStream.range(0, slots).parallel().forEach(s -> {
            final float[] out = new float[4];       // elevation, relief, kind, roughness
            int tile = tileOfSlot[s];
            for (int inTile = 0; inTile < TILE * TILE; inTile++) {
                int px = tile % tw * TILE + inTile % TILE;
                int pz = tile / tw * TILE + inTile / TILE;
                int i = s * TILE * TILE + inTile;
                if (pz >= ph) {
                    // Nodes past the last row, in the overshooting tile row, are marked 2 and stay
                    // out of flooding, means and smoothing.
                    kind[i] = 2;
                    continue;
                }
                land.sample(xBase + (double) px * step, zBase + (double) pz * step, out);
                base[i] = out[0];
                // Relief and roughness are kept as half-precision floats.
                relief[i] = Float.floatToFloat16(out[1]);
                kind[i] = (byte) out[2];
                rough[i] = Float.floatToFloat16(out[3]);
            }
        });
        // land touching the edge of the stored grid or a node off the map becomes an outlet
        for (int idx = 0; idx < n; idx++)
            for (int d = 0; kind[idx] == 0 && d < 8; d++) {
                int j = neighbour(idx, d, tileOfSlot);
                // Land next to the map edge, an unstored tile, or a node past the last row becomes
                // an outlet, so water can leave every region of the stored grid.
                if (j < 0 || kind[j] == 2) kind[idx] = 1;
            }

        int[] receiver = new int[n];
        int[] order = new int[n];
        byte[] dir = new byte[n];
        float[] level = new float[n];
        // The area array shares storage with level. Once a round's flood has emptied the heap,
        // nothing reads level until the next round refills it for every node it pushes, so summing
        // areas costs no extra array.
        float[] area = level;       // the flood levels are no longer read once the flood is done
        hgt = base.clone();
        byte[] state = new byte[n];
        Heap heap = new Heap(level);
        float run = FALL * zoom;
        for (int round = 0; round < ROUNDS; round++) {
            // flood from the outlets, lowest first, giving every node a receiver
            Arrays.fill(state, (byte) 0);
            for (int idx = 0; idx < n; idx++) {
                if (kind[idx] == 1) {
                    state[idx] = 1;
                    level[idx] = hgt[idx];
                    receiver[idx] = -1;
                    heap.push(idx);
                }
            }
            int count = 0;
            while (heap.size > 0) {
                int p = heap.pop();
                state[p] = 2;
                // Pop order is a topological order. A node's receiver, whether the flood or drain
                // set it, is always already settled, so it sits earlier in order. The accumulation
                // and rebuild loops below rely on that.
                order[count++] = p;
                if (receiver[p] >= 0) drain(p, round, level, state, receiver, dir, tileOfSlot);
                for (int d = 0; d < 8; d++) {
                    int q = neighbour(p, d, tileOfSlot);
                    if (q >= 0 && state[q] == 0 && kind[q] == 0) {
                        state[q] = 1;
                        receiver[q] = p;
                        dir[q] = (byte) d;
                        // The pushed level adds the node's roughness to its height, so the flood
                        // is not a pure height fill and rough ground is reached later.
                        level[q] = hgt[q] + Float.float16ToFloat(rough[q]);
                        heap.push(q);
                    }
                }
            }
            // drainage area, summed from the last node flooded back to the outlets
            Arrays.fill(area, 1f);
            for (int k = count - 1; k >= 0; k--) {
                int p = order[k];
                // Reverse pop order visits every donor before its receiver, so each area is
                // complete before it is passed on. Every node starts at 1 for itself.
                if (receiver[p] >= 0) area[receiver[p]] += area[p];
            }
            // rebuild heights upstream from the outlets
            for (int k = 0; k < count; k++) {
                int p = order[k];
                int r = receiver[p];
                // Each node sits above its receiver by run times relief over RELIEF, times √2 on a
                // diagonal, divided by the square root of its drained area. With zoom 1 and relief
                // 120, a node draining only itself climbs 16 per side step, while one draining 100
                // nodes climbs 1.6. Outlets reset to the sampled ground.
                hgt[p] = r < 0 ? base[p]
                        : hgt[r] + run * Float.float16ToFloat(relief[p]) / RELIEF * (dir[p] < 4 ? 1f : 1.4142f)
                        / (float) Math.sqrt(area[p]);
            }
        }

        // mean carved depth per cell, then averaged over the cells around
        int cw = pw / per;
        int ch = (ph + per - 1) / per;
        float[] sum = new float[cw * ch];
        float[] cnt = new float[cw * ch];
        for (int idx = 0; idx < n; idx++) {
            if (kind[idx] != 2) {
                int c = cellOf(idx, tileOfSlot, per, cw);
                sum[c] += hgt[idx] - base[idx];
                cnt[c] += 1f;
            }
        }
        float[] wide = new float[cw * ch];
        for (int c = 0; c < sum.length; c++) {
            float sw = 0, nw = 0;
            for (int dz = -MEAN_REACH; dz <= MEAN_REACH; dz++)
                for (int dx = -MEAN_REACH; dx <= MEAN_REACH; dx++) {
                    // Each cell averages carved depth over the 5 by 5 cells around it, weighted by
                    // node count. Columns wrap and rows clamp, so edge rows repeat. A block with
                    // no nodes reads 0.
                    int e = Math.floorMod(c % cw + dx, cw) + Math.clamp(c / cw + dz, 0, ch - 1) * cw;
                    sw += sum[e];
                    nw += cnt[e];
                }
            wide[c] = nw > 0 ? sw / nw : 0;
        }
        // take out the regional mean, spread by a cubic B-spline, and clamp to the node's relief
        IntStream.range(0, n).parallel().forEach(i -> {
            if (kind[i] == 2) {
                hgt[i] = 0;
                return;
            }
            int tile = tileOfSlot[i / (TILE * TILE)];
            int inTile = i % (TILE * TILE);
            // These are node centres in cell units, shifted so a cell's centre falls on a whole
            // number. With per 8, node 3 lands at -0.0625, giving cx -1 and ax 0.9375.
            float fx = (tile % tw * TILE + inTile % TILE + 0.5f) / per - 0.5f;
            float fz = (tile / tw * TILE + inTile / TILE + 0.5f) / per - 0.5f;
            int cx = (int) Math.floor(fx);
            int cz = (int) Math.floor(fz);
            float ax = fx - cx;
            float az = fz - cz;
            float mean = 0;
            // The sixteen B-spline weights sum to 1, so a uniform regional mean is removed
            // exactly.
            for (int b = -1; b <= 2; b++)
                for (int a = -1; a <= 2; a++)
                    mean += spline(a - ax) * spline(b - az) * cellMean(wide, cx + a, cz + b, cw, ch);
            float r = Float.float16ToFloat(relief[i]);
            // Removing the mean keeps each region's average height. The clamp keeps the offset
            // within the node's own relief.
            hgt[i] = Math.clamp(hgt[i] - base[i] - mean, -r, r);
        });
        delta = hgt;
        float[] old = level;
        for (int pass = 0; pass < SMOOTH; pass++) {
            // Each pass reads a snapshot of the previous one, so nodes update in parallel without
            // seeing half-updated neighbours.
            System.arraycopy(delta, 0, old, 0, n);
            IntStream.range(0, n).parallel().forEach(i -> {
                if (kind[i] == 2) return;
                // The centre weighs 2, sides 1 and diagonals 0.5. Missing neighbours drop out of
                // the weight, so edges are not pulled toward zero.
                float total = 2 * old[i];
                float weight = 2;
                for (int d = 0; d < 8; d++) {
                    int j = neighbour(i, d, tileOfSlot);
                    if (j >= 0 && kind[j] != 2) {
                        float w = d < 4 ? 1f : 0.5f;
                        total += w * old[j];
                        weight += w;
                    }
                }
                delta[i] = total / weight;
            });
        }
    }

    /** The cubic B-spline weight at distance {@code t}. */
    private static float spline(float t) {
        t = Math.abs(t);
        return t < 1 ? (4 - 6 * t * t + 3 * t * t * t) / 6 : t < 2 ? (2 - t) * (2 - t) * (2 - t) / 6 : 0;
    }

    private void drain(int p, int round, float[] level, byte[] state, int[] receiver, byte[] dir,
                       int[] tileOfSlot) {
        float total = 0;
        for (int d = 0; d < 8; d++) total += fall(p, d, level, state, tileOfSlot);
        // If no settled neighbour lies lower, the receiver the flood assigned is kept.
        if (total <= 0) return;                         // no lower settled neighbour: keep the flood's
        int t = tileOfSlot[p / TILE / TILE];
        int k = p % (TILE * TILE);
        // a hash of the node and round picks one lower neighbour, weighted by how far it falls
        int h = (t % tw * TILE + k % TILE) * 668265261 ^ (t / tw * TILE + k / TILE) * 374761393
                ^ round * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        h *= 695872825;
        h ^= h >>> 15;
        // The top 24 bits give a uniform fraction in [0, 1), scaled to the total fall.
        float pick = (h >>> 8) / 16777216f * total;
        for (int d = 0; d < 8; d++) {
            float f = fall(p, d, level, state, tileOfSlot);
            if (f <= 0) continue;
            receiver[p] = neighbour(p, d, tileOfSlot);
            dir[p] = (byte) d;
            // Subtracting each fall walks the cumulative weights. If rounding leaves pick at or
            // above zero, the last lower neighbour stays chosen.
            if ((pick -= f) < 0) break;
        }
    }

    /** How steeply node {@code p} falls to its neighbour in direction {@code d}, if that neighbour is
     *  already settled and lower; 0 otherwise. */
    private float fall(int p, int d, float[] level, byte[] state, int[] tileOfSlot) {
        int j = neighbour(p, d, tileOfSlot);
        // Only settled neighbours count, so a chosen receiver always precedes p in pop order.
        // Diagonal drops are divided by √2 so they compare as slopes.
        return j >= 0 && state[j] == 2 && level[j] < level[p]
                ? (level[p] - level[j]) / (d < 4 ? 1f : 1.4142f)
                : 0;
    }

    private int cellOf(int i, int[] tileOfSlot, int per, int cw) {
        int t = tileOfSlot[i / TILE / TILE];
        int k = i % (TILE * TILE);
        return (t % tw * TILE + k % TILE) / per + (t / tw * TILE + k / TILE) / per * cw;
    }

    private static float cellMean(float[] mean, int cx, int cz, int cw, int ch) {
        return mean[Math.floorMod(cx, cw) + Math.clamp(cz, 0, ch - 1) * cw];
    }

    /** The carved depth at block position {@code (x, z)}, bilinear between grid nodes. */
    float at(double x, double z) {
        double fx = (x - xBase) / step;
        double fz = (z - zBase) / step;
        int px = (int) Math.floor(fx);
        int pz = (int) Math.floor(fz);
        float ax = (float) (fx - px);
        float az = (float) (fz - pz);
        return (value(px, pz) * (1 - ax) + value(px + 1, pz) * ax) * (1 - az)
                + (value(px, pz + 1) * (1 - ax) + value(px + 1, pz + 1) * ax) * az;
    }

    private float value(int px, int pz) {
        // Rows off the map and unstored tiles read as zero offset, and columns wrap.
        if (pz < 0 || pz >= ph) return 0;
        px = Math.floorMod(px, pw);
        int s = slotOf[px / TILE + pz / TILE * tw];
        return s < 0 ? 0 : delta[s * TILE * TILE + pz % TILE * TILE + px % TILE];
    }

    /** Neighbour offsets: the four sides first, then the four diagonals. */
    private static final int[] DX = {1, -1, 0, 0, 1, -1, 1, -1}, DZ = {0, 0, 1, -1, 1, 1, -1, -1};

    /** The node next to {@code i} in direction {@code d}, across tile edges and the horizontal wrap;
     *  -1 off the map or in a tile that is not stored. */
    private int neighbour(int i, int d, int[] tileOfSlot) {
        int k = i % (TILE * TILE), kx = k % TILE, kz = k / TILE;
        // A node off the tile border has all eight neighbours in its own slot, so index arithmetic
        // suffices.
        if (kx > 0 && kx < TILE - 1 && kz > 0 && kz < TILE - 1)
            return i + DX[d] + DZ[d] * TILE;
        int t = tileOfSlot[i / TILE / TILE];
        // Border nodes go through global coordinates. Columns wrap around pw, and rows off the map
        // give -1.
        int px = Math.floorMod(t % tw * TILE + k % TILE + DX[d], pw);
        int pz = t / tw * TILE + k / TILE + DZ[d];
        if (pz < 0 || pz >= ph) return -1;
        int s = slotOf[px / TILE + pz / TILE * tw];
        return s < 0 ? -1 : s * TILE * TILE + pz % TILE * TILE + px % TILE;
    }

    interface Land {
        void sample(double x, double z, float[] out);
    }

    /** A binary min-heap of node indices, ordered by {@code key}. */
    private static final class Heap {
        int[] nodes = new int[4096];
        final float[] key;
        int size;

        Heap(float[] key) {
            this.key = key;
        }

        void push(int p) {
            // The heap grows by doubling when full.
            if (size == nodes.length) nodes = Arrays.copyOf(nodes, 2 * size);
            int i;
            for (i = size++; i > 0 && key[nodes[(i - 1) / 2]] > key[p]; i = (i - 1) / 2)
                nodes[i] = nodes[(i - 1) / 2];
            nodes[i] = p;
        }

        /**
         * Precondition: size > 0. On an empty heap, --size reaches -1 and the array read throws.
         */
        int pop() {
            int top = nodes[0];
            int last = nodes[--size];
            int i, c;
            for (i = 0; 2 * i + 1 < size; i = c) {
                c = 2 * i + 1;
                if (c + 1 < size && key[nodes[c + 1]] < key[nodes[c]]) c++;
                // This sifts the former last node down. On equal keys it stops early, so insertion
                // order among ties is not kept.
                if (key[nodes[c]] >= key[last]) break;
                nodes[i] = nodes[c];
            }
            nodes[i] = last;
            return top;
        }
    }
}
