package com.garvitia.sim;
import java.util.Arrays;
import java.util.List;

public final class Terrain {
    public enum Cover {
        NONE, SALT, GRAVEL, SINTER, SPRING, CLIFF, BANK, SCREE, POND, BARE_ICE, MORAINE, ASH,
        IGNIMBRITE, CHIMNEY, CHIMNEY_CAP, TRAVERTINE, CENOTE
    }
    public final int zoom;
    private final int span;
    private final int h;
    private final float[] groundY;
    private final float[] land;
    private final float[] lakes;
    private final float offshoreSlope;
    public record Column(int ground, int water, int lava, int ice, Biome biome,
                          int fold, boolean volcanic, Rock rock, Cover cover) {
        public static final int NO_WATER = Integer.MIN_VALUE;
    }
    private final boolean organic;
    private final boolean landforms;
    private final boolean gullies;
    private final boolean massifs;
    private final boolean folds;
    private final boolean talus;
    private final boolean simCalderas;
    private final boolean solidShores;
    private final boolean faults;
    private final boolean simGullies;
    private final boolean variedShores;
    private final boolean spreadFlow;
    private final boolean activeSummits;
    private final boolean magmaVents;
    private final boolean faultBlocks;
    private final boolean grabens;
    private final boolean tablelands;
    private final boolean summitFloor;
    private final float[] hillRoom;
    private final boolean calderaWalls;
    private final boolean smoothCones;
    private final boolean blownFlanks;
    private final boolean hotCraters;
    private final boolean raggedMaars;
    private final boolean raggedCraters;
    private final boolean naturalCones;
    private final boolean tiltBlocks;
    private final Valleys valleyGrid;
    private final float[] bay;
    private final float[] silt;
    private record Cone(Volcano v, double x, double z, float radius, float craterRadius,
                        float craterDepth, float height, boolean legacy, boolean caldera,
                        float[][] cinders, boolean collapsed, float rim, float lobes,
                        float baseY, float kept, float dome, float domeTop, float[] edge,
                        Maar[] maars, int style) {
        double reach() { return legacy ? radius : (style == 5 ? 1.0 : 0.4) * radius * lobes; }
    }
    /**
     * Finds the tallest ignimbrite chimney covering block (x, z) on the n-by-n column grid whose
     * corner is (wx, wz). The result packs the height above ground in the upper bits and a flag
     * for the inner half of the chimney in bit 0. A result of 0 means no chimney.
     */
    private int chimney(Column[] cs, int n, int wx, int wz, int x, int z) {
        int gx = Math.floorDiv(x, 8), gz = Math.floorDiv(z, 8);
        int cells = span * zoom / 8;
        int best = 0;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                // Only the x cell index wraps around the world width of span * zoom blocks, so
                // chimneys repeat seamlessly east to west. The z index does not wrap.
                int key = Math.floorMod(gx + dx, cells) * 4513 + (gz + dz) * 70139 + 29;
                if (hash01(key) > 0.35f) continue;
                // The centre falls 2 to 5 blocks into its 8-block cell, so chimneys from
                // neighbouring cells never share a centre.
                int px = (gx + dx) * 8 + 2 + (int) (4 * hash01(key + 1));
                int pz = (gz + dz) * 8 + 2 + (int) (4 * hash01(key + 2));
                float r = 1.3f * (1 + hash01(key + 3));
                float d = (float) Math.hypot(x - px, z - pz);
                int i = (px - wx) + (pz - wz) * n;
                // The centre must sit at least one column inside the grid, because the slope reads
                // all four of its neighbours.
                if (d >= r || px - wx < 1 || pz - wz < 1 || px - wx >= n - 1 || pz - wz >= n - 1
                        || cs[i].cover() != Cover.IGNIMBRITE) continue;
                float slope = 0.5f * Math.max(Math.abs(cs[i + 1].ground() - cs[i - 1].ground()),
                        Math.abs(cs[i + n].ground() - cs[i - n].ground()));
                float below = plainLevel(px / (double) zoom, pz / (double) zoom) - toMetres(cs[i].ground());
                if (slope < 0.3f || below <= 30 || below >= 600) continue;
                float q = d / r;
                // At the centre the height is 6 to 12 blocks. With a hash of 0 it is still round(6
                // * 0.9375) = 6 at q = 0.5 and drops to 0 at the rim.
                int up = Math.round(6 * (1 + hash01(key + 4)) * (1 - q * q * q * q));
                // Comparing packed values picks the greater height first. The inner-half bit only
                // decides ties.
                best = Math.max(best, (up << 1) | (q < 0.5f ? 1 : 0));
            }
        return best;
    }
    /**
     * off must list the four orthogonal neighbours before the four diagonal ones, matching dist.
     * The result never carves a cell below its own receiver's carved height, so carving opens no
     * new pits.
     */
    private float[] gullies(float[] hgt, boolean[] fixed, Column[] cs, int n, int[] off) {
        float[] src = hgt.clone();
        float[] dist = {1, 1, 1, 1, 1.4142f, 1.4142f, 1.4142f, 1.4142f};
        if (spreadFlow) src = boxMean(boxMean(hgt, n, 2), n, 2);
        for (int pass = 0; !spreadFlow && pass < 1; pass++) {
            float[] t = src.clone();
            for (int i = n + 1; i < n * n - n - 1; i++) {
                float sum = t[i] * 4;
                // The weights are 4 for the centre, 4 × 1/1.5 for the sides and 4 × 0.5/1.5 for
                // the corners, which sum to 8. Dividing by 8 keeps the mean unchanged.
                for (int k = 0; k < 8; k++) sum += t[i + off[k]] * (k < 4 ? 1f : 0.5f) / 1.5f;
                src[i] = sum / 8;
            }
        }
        int[] recv = new int[n * n];
        float[] sl = new float[n * n];
        Arrays.fill(recv, -1);
        for (int i = n + 1; i < n * n - n - 1; i++) {
            if (i % n == 0 || i % n == n - 1) continue;                // skip the left and right edges
            for (int k = 0; k < 8; k++) {
                float drop = (src[i] - src[i + off[k]]) / dist[k];
                // sl starts at 0, so only a strictly lower neighbour becomes the receiver. Pits,
                // flats and all border cells keep recv = -1.
                if (drop > sl[i]) { sl[i] = drop; recv[i] = i + off[k]; }
            }
        }
        float[] share = spreadFlow ? new float[n * n * 8] : null;
        for (int i = n + 1; spreadFlow && i < n * n - n - 1; i++) {
            float sum = 0;
            for (int k = 0; k < 8; k++) {
                float drop = (src[i] - src[i + off[k]]) / dist[k];
                // Each downhill neighbour's share is weighted by drop^1.1 and then normalised to
                // sum to 1. The flow leaving a cell is therefore conserved.
                if (drop > 0) { float f = (float) Math.pow(drop, 1.1f); share[i * 8 + k] = f; sum += f; }
            }
            for (int k = 0; k < 8 && sum > 0; k++) share[i * 8 + k] /= sum;
        }
        float[] area = new float[n * n], next = new float[n * n];
        Arrays.fill(area, 1f);
        int[] first = new int[n * n + 1];                              // CSR: receivers of each cell
        int[] to = null;  float[] part = null;
        if (spreadFlow) {
            int edges = 0;
            for (int i = 0; i < n * n * 8; i++) if (share[i] > 0) edges++;
            to = new int[edges];  part = new float[edges];
            int e = 0;
            for (int i = 0; i < n * n; i++) {
                first[i] = e;
                for (int k = 0; k < 8; k++)
                    if (share[i * 8 + k] > 0) { to[e] = i + off[k]; part[e++] = share[i * 8 + k]; }
                first[i + 1] = e;
            }
        }
        // Each round sets area to the cell's own 1 plus what flowed in during the previous round.
        // After 24 rounds, contributions from more than 24 cells upstream are not yet counted.
        for (int round = 0; round < 24; round++) {
            Arrays.fill(next, 1f);
            for (int i = 0; i < n * n; i++)
                if (spreadFlow) {
                    for (int e = first[i]; e < first[i + 1]; e++) next[to[e]] += area[i] * part[e];
                } else if (recv[i] >= 0) next[recv[i]] += area[i];
            float[] t = area;
            area = next;
            next = t;
        }
        float[] cut = new float[n * n];
        float[] out = hgt.clone();
        for (int i = 0; i < n * n; i++) {
            // Only bare cells with a downhill receiver are carved. Fixed cells and covered ground
            // keep their height.
            if (recv[i] < 0 || fixed[i] || !bare(cs[i].cover())) continue;
            // The cut is about 0.8 × sqrt(area) × slope, capped at 12. For example, an area of 100
            // with slope 1 gives 8. With variedShores, 1.5 is subtracted, and the smoothstep
            // argument runs from 0 at height 65 to 1 at 69.
            cut[i] = Math.min(12, variedShores
                    ? Math.max(0, 0.8f * (float) Math.sqrt(area[i]) * sl[i] - 1.5f)
                    * smoothstep((hgt[i] - 63f - 2) / 4)
                    : 0.8f * (float) Math.sqrt(area[i]) * sl[i]);
        }
        if (spreadFlow) {
            float[] mean = boxMean(cut, n, 4);
            // Only the excess over the local 9x9 mean cuts, amplified fourfold. Broad flow sheets
            // therefore leave no trace, while channels do.
            for (int i = 0; i < n * n; i++) cut[i] = Math.min(12, 4 * Math.max(0, cut[i] - mean[i]));
        }
        float[] wide = cut.clone();
        for (int i = n + 1; i < n * n - n - 1; i++) {
            if (fixed[i] || !bare(cs[i].cover())) continue;
            float sum = cut[i] * 2;
            for (int k = 0; k < 8; k++) sum += cut[i + off[k]] * (k < 4 ? 0.5f : 0.25f);
            // The weights 2, 4 × 0.5 and 4 × 0.25 sum to 5. An isolated cut of 10 spreads 1 to
            // each side neighbour and keeps max(4, 6) = 6 itself.
            wide[i] = Math.max(sum / 5, 0.6f * cut[i]);
        }
        cut = wide;
        for (int i = 0; i < n * n; i++)
            if (cut[i] > 0) out[i] = Math.max(hgt[i] - cut[i],
                    recv[i] < 0 ? hgt[i] : hgt[recv[i]] - cut[recv[i]]);
        return out;
    }
    private float beachWidth(double x, double z, double u, double v) {
        if (!variedShores) return 1f;
        float sheltered = smoothstep((cubic(bay, u, v) - 0.3f) / 0.4f);
        float sand = Math.min(1, 4 * cubic(silt, u, v));
        // Returns 1 without variedShores. Otherwise the width ranges from 0.4 × 0.6 for exposed,
        // sandless coast up to 5 × 1.4, provided fine stays within [-1, 1]. The onshore rise is 60
        // / width, so a wider beach climbs more gently.
        return (0.4f + 2.6f * sheltered + 2 * sand) * (0.6f + 0.4f * (1 + fine(x, z, 256, 81)));
    }
    private float craterHeat(double x, double z) {
        float heat = 0;
        for (Cone c : conesNear(x, z)) {
            if (!c.v.active() || c.collapsed || c.craterRadius <= 0) continue;
            double d = hyp(wrapBlocks(x - c.x), z - c.z);
            // Heat is 1 out to the crater edge and reaches 0 at 1.5 crater radii beyond it.
            heat = Math.max(heat, 1 - smoothstep((float) ((d - c.craterRadius) / (1.5f * c.craterRadius))));
        }
        return heat;
    }
    public boolean magmaPatch(int realX, int realZ) {
        if (!magmaVents) return false;
        double x = realX / (double) zoom, z = realZ / (double) zoom;
        float heat = 0;
        for (Cone c : conesNear(x, z)) {
            if (!c.v.active() || c.collapsed) continue;
            double d = hyp(wrapBlocks(x - c.x), z - c.z);
            float flank = 1 - smoothstep((float) (d / (0.6 * c.reach())));
            if (hotCraters)
                flank = Math.max(0.15f * flank, 1 - smoothstep((float) (d / (2 * c.craterRadius))));
            heat = Math.max(heat, flank);
        }
        // At heat 1 the noise sum only needs to exceed 0.5. As heat falls, patches thin out, and
        // at heat 0 none appear.
        return heat > 0 && fine(x, z, 8, 91) + 0.5f * fine(x, z, 4, 92) > 1.1f - 0.6f * heat;
    }
    /**
     * A separable box mean over a (2r+1)-square window. At the grid edges it averages only the
     * cells that exist, so no padding value leaks in.
     */
    private static float[] boxMean(float[] f, int n, int r) {
        float[] rows = new float[n * n], out = new float[n * n];
        for (int z = 0; z < n; z++)
            for (int x = 0; x < n; x++) {
                float s = 0;  int c = 0;
                for (int k = Math.max(0, x - r); k <= Math.min(n - 1, x + r); k++) { s += f[k + z * n]; c++; }
                rows[x + z * n] = s / c;
            }
        for (int z = 0; z < n; z++)
            for (int x = 0; x < n; x++) {
                float s = 0;  int c = 0;
                for (int k = Math.max(0, z - r); k <= Math.min(n - 1, z + r); k++) { s += rows[x + k * n]; c++; }
                out[x + z * n] = s / c;
            }
        return out;
    }
    public Column column(int x, int z) {
        return column(x / (double) zoom, z / (double) zoom);
    }
    private record SurfaceGrid(Terrain owner, int x0, int z0, int size,
                               float[] values, boolean[] known) {}
    private static final ThreadLocal<SurfaceGrid> SURFACES = new ThreadLocal<>();
    /**
     * A per-thread cache for whole-block positions inside this Terrain's grid. Each cell stores 4
     * floats: the surface and keep[0..2]. A cache hit returns before u or v are needed, so NaN
     * means they are computed only on a miss.
     */
    private float surfaceAt(double x, double z, double u, double v, float[] keep) {
        SurfaceGrid g = SURFACES.get();
        double rx = x * zoom, rz = z * zoom;                         // position in ground blocks
        int gx = (int) Math.floor(rx) - (g == null ? 0 : g.x0);
        int gz = (int) Math.floor(rz) - (g == null ? 0 : g.z0);
        boolean inGrid = g != null && g.owner == this && rx == Math.floor(rx) && rz == Math.floor(rz)
                && gx >= 0 && gz >= 0 && gx < g.size && gz < g.size;
        if (inGrid && g.known[gx + gz * g.size]) {
            int i = 4 * (gx + gz * g.size);
            keep[0] = g.values[i + 1];  keep[1] = g.values[i + 2];  keep[2] = g.values[i + 3];
            return g.values[i];
        }
        float natural = surface(x, z,
                Double.isNaN(u) ? warpU(x, z) : u, Double.isNaN(v) ? warpV(x, z) : v, keep);
        if (inGrid) {
            int i = 4 * (gx + gz * g.size);
            g.values[i] = natural;
            g.values[i + 1] = keep[0];  g.values[i + 2] = keep[1];  g.values[i + 3] = keep[2];
            g.known[gx + gz * g.size] = true;
        }
        return natural;
    }
    private float surface(double x, double z, double u, double v, float[] keep) {
        float natural = cubic(groundY, u, v);
        // shore is 0 at the coastline, positive on land and negative at sea.
        float shore = cubic(land, u, v) - 0.5f;
        float beach = 61.5f + shore * (shore > 0 ? 60f / beachWidth(x, z, u, v) : offshoreSlope);
        // Land is never lower than the beach ramp and sea floor never higher. The next line eases
        // back toward the ramp within 0.25 of the coast.
        natural = shore > 0 ? Math.max(natural, beach) : Math.min(natural, beach);
        natural = beach + smoothstep(Math.abs(shore) / 0.25f) * (natural - beach);
        float rough = detail(x, z);
        float smooth = natural;
        // keep records the pre-detail height, shore value and roughness, and these are cached
        // alongside the result.
        keep[0] = smooth;  keep[1] = shore;  keep[2] = rough;
        float room = hillRoom != null ? cubic(hillRoom, u, v) : Float.MAX_VALUE;
        float above = Math.max(0, Math.min(room, natural - 63f));
        natural += rough * (organic ? 5f + 0.06f * above : 3f + 0.05f * above);
        if (organic) {   // ridged noise, growing with height
            float ridge = 1f - Math.abs(fine(x, z, 128, 26)) - 0.5f * Math.abs(fine(x, z, 64, 27));
            natural += ridge * (talus ? Math.min(0.12f * above, 30) : 0.12f * above)
                    * smoothstep(above / 60);
        }
        if (zoom > 1) {   // extra relief when zoomed in
            above = Math.max(0, Math.min(room, natural - 63f));
            natural += (zoom - 1) * 4f * (noise(x, z, 128, 18) + 0.5f * noise(x, z, 64, 19))
                    * (1 + 0.02f * above) * smoothstep(above / 12);
        }
        if (landforms && Math.abs(shore) < 0.3f)
            natural = coast(x, z, u, v, shore, natural);
        if (folds && natural > 65f) natural += foothills(x, z, u, v, natural);
        float ridgeness = 0;
        if (valleyGrid != null) {
            natural += valleyGrid.at(x, z);
        } else if (massifs && Math.min(room, natural - 63f) > 20) {
            ridgeness = ridgeline(x, z);
            float high = Math.min(room, natural - 63f);
            float relief = Math.min(talus ? 80 : 120, 0.45f * high) * smoothstep((high - 20) / 60);
            natural += relief * (2 * ridgeness - (talus ? 1.1f : 0.8f));
        }
        if (gullies && !simGullies && natural > 83f)
            natural += gullies(x, z, u, v, natural - 63f) * (1 - ridgeness * ridgeness * ridgeness);
        if (faults) natural += faultScarp(x, z, u, v, natural);
        if (faultBlocks) natural += grabens ? grabens(x, z, u, v, natural)
                                            : faultBlocks(x, z, u, v, natural);
        if (tiltBlocks) natural += tiltBlock(x, z, u, v, natural);
        if (tablelands) natural = tableland(x, z, u, v, natural, keep[0]);
        natural = softCeiling(natural);
        float lakeness = cubic(lakes, u, v);
        float overLake = smoothCones ? 1 - smoothstep((lakeness - 0.02f) / 0.15f) : 1;
        float inside = calderaWalls ? insideCaldera(x, z, 128)
                                    : (insideCaldera(x, z, 0) > 0 ? 1f : 0f);
        // A column inside a caldera counts as low ground, and so, without smoothCones, does any
        // lake. Cones then skip it entirely.
        boolean low = solidShores && (smoothCones ? inside >= 1f
                                                  : (lakeness > 0.02f || inside >= 1f));
        float open = 1 - (calderaWalls ? inside : 0f);
        for (Cone c : (simCalderas && !low) ? conesNear(x, z) : List.<Cone>of()) {
            double d = hyp(wrapBlocks(x - c.x), z - c.z);
            if (blownFlanks && !c.collapsed && c.style != 5) natural += hummocks(c, x, z);
            if (c.collapsed || c.legacy || d >= c.reach()) continue;
            float s = coneY(c, x, z);
            s += rough * (1 + 0.02f * c.height);
            float fade = open * overLake
                    * smoothstep((float) ((c.reach() - d) / (0.1 * c.radius)));
            if (naturalCones)  // ragged outer edge, wider fade
                fade = open * overLake
                        * smoothstep((float) ((c.reach()
                                * (0.88 + 0.12 * fine(x, z, 64, 111)) - d) / (0.25 * c.radius)));
            float gully = naturalCones && c.style == 4 ? coneGully(c, x, z, d) : 0;
            natural -= fade * gully;
            s -= gully;
            if (s > natural) {
                natural += fade * (s - natural);
            } else if (activeSummits && c.v.active()) {   // lower the ground toward the cone near the summit
                float buried = natural - open * (natural - s) * (1
                        - smoothstep((float) ((d - 2 * c.craterRadius) / (0.3 * c.radius))));
                // summitFloor stops lowering at the smaller of the current and pre-detail height.
                natural = summitFloor ? Math.max(buried, Math.min(natural, smooth)) : buried;
            }
        }
        return natural;
    }
    private boolean ash(double x, double z) {
        for (Cone c : conesNear(x, z)) {
            for (Maar m : c.maars)
                if (maarDistance(m, x, z) < 2
                        && maarRim(m) != Float.NEGATIVE_INFINITY) return true;
            if (!c.v.active() || c.v.hotspot() || c.collapsed) continue;
            double lat = Math.abs(Climate.latitude(Math.round(c.v.v()), h));
            double dx = wrapBlocks(x - c.x) / c.radius, dz = (z - c.z) / c.radius;
            // Between 30° and 60° latitude the plume runs toward +x, and elsewhere toward -x.
            double along = lat > 30 && lat < 60 ? dx : -dx;     // downwind
            float near = 1 - (float) (Math.hypot(dx, dz) / 0.5);
            float half = 0.5f + 0.25f * (float) along;
            float plume = along > 0 && along < 1.6f
                    ? (1 - (float) along / 1.6f) * (1 - smoothstep((float) Math.abs(dz) / half)) : 0;
            if (Math.max(near, plume) + 0.3f * fine(x, z, 16, 93) > 0.35f) return true;
        }
        return false;
    }
    private record Maar(double x, double z, float r, boolean lake, float[] rim) {}
    private int maar(Maar m, double x, double z, int ground) {
        double e = maarDistance(m, x, z);
        if (e >= 2) return ground;
        float rim = maarRim(m);
        if (rim == Float.NEGATIVE_INFINITY) return ground;
        if (e >= 1) {                                       // ejecta blanket, thinning outward
            float s = (float) (e - 1);
            float t = 1 - s / 1f;
            // From e = 1 to e = 2 the ejecta layer rises to 0.15 r by s = 0.4 and thins to nothing
            // at e = 2.
            return Math.round(Math.min(ground, rim + 0.6f * s * m.r)
                    + 0.15f * m.r * Math.min(1, s / 0.4f) * t * t);
        }
        return Math.min(ground, Math.round(
                rim - 0.45f * m.r * (1 - (float) (e * e * e * e))));   // flat floor at e=0
    }

    private double maarDistance(Maar m, double x, double z) {
        double dx = wrapBlocks(x - m.x), dz = z - m.z;
        return raggedMaars
                ? hyp(dx, dz) / m.r / maarReach(m, Math.atan2(dz, dx))
                  + 0.1f * fine(x, z, 16, 140)
                : hyp(dx, dz) / m.r;
    }

    private float maarReach(Maar m, double a) {
        return raggedMaars ? 1 + 0.25f * lobes(m.x, m.z, a) : 1f;
    }

    private float lobes(double cx, double cz, double a) {
        int key = (int) Math.floor(cx) * 7919 + (int) Math.floor(cz) * 104729;
        // The amplitudes sum to 1, so lobes stays within [-1, 1]. That gives maar reach in [0.75,
        // 1.25] and crater reach in [0.8, 1.2].
        return (float) (0.5 * Math.sin(2 * a + 2 * Math.PI * hash01(key + 1))
                + 0.3 * Math.sin(3 * a + 2 * Math.PI * hash01(key + 2))
                + 0.2 * Math.sin(5 * a + 2 * Math.PI * hash01(key + 3)));
    }

    private float craterReach(Cone c, double a) {
        return raggedCraters && !c.caldera ? 1 + 0.2f * lobes(c.x, c.z, a) : 1f;
    }

    private float craterOut(Cone c) {
        // 1.3 crater radii lies beyond the largest ragged crater reach of 1.2.
        return raggedCraters && !c.caldera ? 1.3000001f * c.craterRadius : c.craterRadius;
    }

}
