package com.garvitia.sim;

import java.util.List;

/** Procedural surface height from the {@link PlanetData} fields. */
public final class Terrain {
    public final PlanetData data;
    private final int w;
    private final float[] lakes;
    private final float landMetresPerBlock;

    /** Discrete surface layer: ground top, water surface, lava surface and ice top
     *  ({@link #NO_WATER} where absent), plus the column's {@link Biome}, {@code fold},
     *  {@code volcanic} flag, exposed {@link Rock} and top-surface {@link Cover}. */
    public record Column(int ground, int water, int lava, int ice, Biome biome, int fold, boolean volcanic, Rock rock,
            Cover cover) {
        /**
         * Other code compares against Integer.MIN_VALUE directly, so this constant must keep that
         * value.
         */
        public static final int NO_WATER = Integer.MIN_VALUE;
    }
    private final float tableStep; private final boolean landforms;
    private final boolean folds; private final boolean simCalderas;
    public final boolean gentleShores;
    private final boolean solidShores, rampShores, lakeOutlets;
    private final boolean faultBlocks, grabens;
    private final float[] sediment;
    private final float[] arcDist;
    private final boolean raggedCraters, naturalCones, domes;
    private final float[] rangeY;

    private record Cone(Volcano v, double x, double z, float radius, float craterRadius, float craterDepth,
            float height, boolean legacy, boolean caldera, float[][] cinders, boolean collapsed, float rim, float lobes,
            float baseY, float kept, float dome, float domeTop, float[] edge, Maar[] maars, int style) {
        double reach() {
            // Style 5 reaches the full lobed radius, other non-legacy styles reach 0.4 of it, and
            // legacy cones reach the plain radius.
            return legacy ? radius : (style == 5 ? 1.0 : 0.4) * radius * lobes;
        }
    }

    /** {@code rim} is a one-slot cache for {@link #maarRim} (NaN until computed). */
    private record Maar(double x, double z, float r, boolean lake, float[] rim) {}

    /** Per-thread re-entry guard: the rim probes read columns, which may ask for a maar rim again. */
    private static final ThreadLocal<boolean[]> RIMMING = ThreadLocal.withInitial(() -> new boolean[1]);

    /** Crater distance with a ragged, noise-edged outline (plain distance for calderas and craterless cones). */
    private double craterDistance(Cone c, double x, double z, double d) {
        if (!raggedCraters || c.caldera || c.craterRadius <= 0f) return d;
        // Only x goes through wrapBlocks, so the outline stays continuous across the x seam.
        // Dividing by craterReach at this angle makes the ragged edge sit at about 1.
        return d / craterReach(c, Math.atan2(z - c.z, wrapBlocks(x - c.x)))
                + 0.1f * c.craterRadius * fine(x, z, 16, 141);
    }

    private int maarLake(Maar m, double x, double z) {
        if (!m.lake() || maarDistance(m, x, z) >= 1) return Integer.MIN_VALUE;
        float rim = maarRim(m);
        // The water sits one block below the rounded lowest rim top, so a rim of 80.4 gives water
        // at 79, inside the rim.
        return rim == Float.NEGATIVE_INFINITY ? Integer.MIN_VALUE : Math.round(rim) - 1;
    }

    /** The maar's lowest rim top, or negative infinity where the rim isn't clean (wet or icy
     *  probes, rim at or below sea level, a nearby crater, or too much rim relief). */
    private float maarRim(Maar m) {
        // Only the first call on this thread probes the rim. A nested call made by the probe
        // columns returns negative infinity, so that maar reads as having no clean rim while its
        // rim is being measured.
        boolean[] busy = RIMMING.get();
        if (busy[0]) return Float.NEGATIVE_INFINITY;
        // NaN marks an empty cache. Negative infinity is cached like any other result, so a
        // rejected rim is never probed again.
        float rim = m.rim[0];
        if (!Float.isNaN(rim)) return rim;
        rim = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        busy[0] = true;
        try {
            // There are 32 probes, pi/16 apart. Each sits 1.05 radii out along the ragged outline.
            for (int i = 0; i < 32; i++) {
                double a = i * Math.PI / 16.0;
                double ca = Math.cos(a) * maarReach(m, a);
                double sa = Math.sin(a) * maarReach(m, a);
                Column at = column(m.x + 1.05 * m.r * ca, m.z + 1.05 * m.r * sa, false);
                // The half-radius inner probe runs only on even steps. Odd steps reuse the outer
                // column so the wet and ice tests stay valid.
                Column in = i % 2 == 0 ? column(m.x + m.r * ca / 2.0, m.z + m.r * sa / 2.0, false) : at;
                if (wet(at) || wet(in) || at.ice() != Integer.MIN_VALUE || in.ice() != Integer.MIN_VALUE
                        || at.ground() <= 64) {
                    rim = Float.NEGATIVE_INFINITY;
                }
                rim = Math.min(rim, at.ground());
                top = Math.max(top, at.ground());
            }
        } finally {
            busy[0] = false;
        }
        // This check reads cone data rather than columns, so it runs after the guard is released.
        for (Cone o : naturalCones ? conesNear(m.x, m.z) : List.<Cone>of()) {
            if (o.craterRadius > 0f && hyp(wrapBlocks(o.x - m.x), o.z - m.z) < craterOut(o) + 2f * m.r) {
                rim = Float.NEGATIVE_INFINITY;
            }
        }
        // Too much relief rejects the rim. For example, with r = 10 a gap of more than 8 between
        // the highest and lowest probe gives negative infinity.
        return m.rim[0] = top - rim > 0.8f * m.r ? Float.NEGATIVE_INFINITY : rim;
    }

    private float hummocks(Cone c, double x, double z) {
        double f = c.v.debris(wrapBlocks(x - c.x), z - c.z);
        if (f <= 0) return 0;
        return 8f * (float) Math.sqrt(f) * Math.max(0f, fine(x, z, 16, 91) + 0.5f * fine(x, z, 8, 92));
    }

    /** Fault scarp: a noise-signed step across the fault line, scaled by slip, on land only. */
    private float faultScarp(double x, double z, double u, double v, float natural) {
        float slip = cubic(data.faultSlip, u, v);
        if (slip < 0.01f || natural < 63f) return 0f;
        // faultSide is scaled by 16 here, and the scarp only exists within 2 of the line.
        float d = cubic(data.faultSide, u, v) * 32f / 2f;
        if (Math.abs(d) > 2f) return 0f;
        float height = 10f * Math.min(1f, slip / 0.4f) * Math.clamp(2f * noise(x, z, 512, 43), -1f, 1f);
        return height * (smoothstep(d + 0.5f) - 0.5f) * smoothstep((natural - 63f) / 8f);
    }

    /** Back-arc fault blocks: raised bands spaced along the back-arc distance, on dry land. */
    private float faultBlocks(double x, double z, double u, double v, float natural) {
        float stretch = cubic(data.backArc, u, v);
        if (stretch < 0.02f || natural < 65f) return 0f;
        double phase = cubic(data.backArcDist, u, v) * 32f / 192f + 0.25 * fine(x, z, 512, 79);
        float t = (float) Math.cos(2 * Math.PI * phase);
        float along = smoothstep((fine(x, z, 512, 80) + 0.35f) / 0.5f);
        float onLand = smoothstep((natural - 63f - 2f) / 8f) * (1f - smoothstep(cubic(lakes, u, v) / 0.3f));
        float lift = 16f * Math.min(1f, 2f * stretch) * along * onLand;
        float top = Math.max(natural + 0.5f * lift, cubic(rangeY, u, v) + lift);
        return Math.min(top - natural, 2.5f * lift) * smoothstep((t - 0.1f) / 0.25f);
    }

    private float grabens(double x, double z, double u, double v, float under) {
        float k = cubic(data.backArc, u, v);
        if (k < 0.02f || under < 63f + 2f) return 0f;
        float coast = smoothstep((under - 63f - 2f) / 8f)
                * (1f - smoothstep(cubic(lakes, u, v) / 0.3f));
        float[] b = faultBlock(x, z, u, v, k);
        float depth = b[0] * coast, seg = depth * b[1];
        float plain = cubic(rangeY, u, v) - 2f;
        float floor = plain + seg + 2f * b[1];
        // Math.clamp throws if min exceeds max. Both bounds come from non-negative seg and depth,
        // so the range stays ordered.
        return Math.clamp(floor - under, 0.5f * seg, 2f * seg + 8f * depth / 40f);
    }

    /** Sediment tablelands: stepped shelves on thick sediment, plus stair-stepped rings around domes. */
    private float tableland(double x, double z, double u, double v, float under, float surface) {
        float k = cubic(sediment, u, v) * smoothstep((surface - 63f - 40f) / 30f);
        // Summed dome uplift, and the strongest ring band of any dome covering the point.
        float capped = 0f, ring = 0f;
        for (Dome d : domes ? data.domes : List.<Dome>of()) {
            float l = d.lift(u + 0.5, v + 0.5, w);
            if (l <= 0f) continue;
            capped += d.metres() * l / landMetresPerBlock;
            ring = Math.max(ring, smoothstep(l / 0.1f) * (1f - smoothstep((l - 0.5f + 0.1f) / 0.1f)));
        }
        if (ring > 0f) { // 64-block stairs above the domed base
            float top = 63f + capped, s = (under - top) / 64f,
                    fl = (float) Math.floor(s);
            float step = top + (fl + smoothstep((s - fl) / 0.25f)) * 64f;
            // The stair target is clamped to 0..64 above the ground, so the rings only ever raise
            // the ground.
            under += ring * 0.35f * Math.clamp(step - under, 0f, 64f);
        }
        k *= 1f - ring; // no tables on dome rings
        if (k <= 0.01f) return under;
        // no tables under lakes, nor where the ground stands well above the smoothed surface
        float cap = 1f - smoothstep((under - surface - tableStep / 2f) / (tableStep / 2f));
        k *= (1f - smoothstep(cubic(lakes, u, v) / 0.3f)) * cap;
        float dip = 63f + tableStep * fine(x, z, 2048, 81),
                s = (under - dip) / tableStep, fl = (float) Math.floor(s);
        float step = dip + (fl + smoothstep((s - fl) / 0.06f)) * tableStep;
        return under + k * Math.clamp(step - under, 0f, tableStep);
    }

    /** Tilted back-arc block: uplift rising behind the arc and ending in a scarp. */
    private float tiltBlock(double x, double z, double u, double v, float natural) {
        float dist = cubic(arcDist, u, v) + 0.6f * fine(x, z, 256, 83);
        float back = (dist - 3.5f) / 3f;
        float scarp = 0.4375f;
        // The block exists only for dist between 3.5 and 6.5 + 0.4375, on land at 65 or above.
        if (back <= 0f || dist >= 6.5f + scarp || natural < 65f) return 0f;
        float e = 0.5f;
        float du = cubic(arcDist, u + e, v) - cubic(arcDist, u - e, v);
        float dv = cubic(arcDist, u, v + e) - cubic(arcDist, u, v - e);
        float len = (float) Math.max(hyp(du, dv), 1e-6);
        float ahead = 9f - dist;
        // backArc is read 9 - dist ahead along the normalised arcDist gradient. The 1e-6 floor on
        // len prevents division by zero.
        float stretch = cubic(data.backArc, u + ahead * du / len, v + ahead * dv / len);
        float along = smoothstep((fine(x, z, 1024, 82) + 0.1f) / 0.3f);
        float onLand = smoothstep((natural - 63f - 2f) / 8f) * (1f - smoothstep(cubic(lakes, u, v) / 0.3f));
        float up = Math.min(back, 1f) * (1f - smoothstep((dist - 6.5f) / scarp));
        float peaks = 0.65f + 0.7f * (fine(x, z, 128, 84) + 0.5f * fine(x, z, 64, 85));
        return 80f * Math.min(1f, 2f * stretch) * up * along * onLand * Math.max(0.3f, peaks);
    }

    private float faultUplift(double x, double z, double u, double v) {
        float k = cubic(data.backArc, u, v);
        if (k < 0.02f) return 0f;
        float[] b = faultBlock(x, z, u, v, k);
        return b[0] * b[1];
    }

    /** Shared fault-block geometry: {lift, rise fraction}, stepped along the back-arc distance. */
    private float[] faultBlock(double x, double z, double u, double v, float stretch) {
        float dist = cubic(arcDist, u, v);
        float e = 0.5f;
        float du = cubic(arcDist, u + e, v) - cubic(arcDist, u - e, v);
        float dv = cubic(arcDist, u, v + e) - cubic(arcDist, u, v - e);
        float grad = (float) hyp(du, dv) / (2f * e);
        double phase = dist * 32f / 192f + 0.25 * fine(x, z, 512, 79);
        // The floor of 0.02 keeps the division below finite where the gradient is flat.
        float scarp = Math.max(0.02f, 15f * grad / 192f);
        // This is the distance to the nearest whole phase, in 0 to 0.5. Scaled into k in 0 to 3,
        // it gives three terrace steps down the block.
        float off = (float) Math.abs(phase - Math.rint(phase));
        float k = Math.clamp((off - 0.2f) / scarp, 0f, 1f) * 3f;
        float step = (float) Math.floor(k);
        float down = Math.min(1f, (step + smoothstep((k - step - 0.5f) / 0.5f)) / 3f);
        float lift = (16f + 24f * smoothstep((stretch - 0.5f) / 0.4f)) * Math.min(1f, 2f * stretch);
        // Shifts the along-noise sample back toward the band's phase line. This fades out where
        // the gradient is below about 0.1, and max(grad, 0.05) bounds the shift.
        double back = (phase - Math.rint(phase)) * 192.0 / Math.max(grad, 0.05f) * smoothstep((grad - 0.1f) / 0.3f);
        double len = Math.max(hyp(du, dv), 1e-6);
        return new float[]{lift * smoothstep((fine(x - back * du / len, z - back * dv / len, 512, 80) + 0.2f) / 0.1f),
                1f - down};
    }

    /** Shapes ground and water at a lake shore; returns {ground, water, salt flat (1) or not (0)}. */
    private int[] lakeShore(float lakeness, float rain, float ly, float sill, int ground, int water, int floor) {
        int salt = 0;
        // A sill overrides all lake shaping and only raises the ground.
        if (!Float.isNaN(sill)) {
            ground = Math.max(ground, Math.round(sill));
        } else if (!Float.isNaN(ly)) {
            float kept = rampShores ? smoothstep((ground - ly) / 48f)
                    : solidShores && ground > ly + 48f ? 1f : 0f;
            boolean standing = kept >= 1f;
            int uncut = ground;
            if (gentleShores && !standing && lakeness > 0.15f && lakeness <= 0.5f) {
                ground = Math.min(ground, Math.round(ly - 1f + 24f * smoothstep((0.5f - lakeness) / 0.35f)));
                // kept pulls the cut back toward the original ground, and standing (kept = 1)
                // skips cutting entirely.
                ground = Math.round(ground + kept * (uncut - ground));
            }
            boolean flooded = !standing && (lakeness > 0.5f || simCalderas && lakeness > 0.15f && ground < (int) ly);
            if (flooded) {
                // Deeper lakes cut further. At lakeness 1 the floor is ly - 1 - 4.
                ground = Math.min(ground, (int) ly - 1 - Math.max(0, Math.round((lakeness - 0.5f) * 8f)));
                ground = Math.round(ground + kept * (uncut - ground));
                if (ground < (int) ly) water = Math.max(water, (int) ly);
            } else if (!gentleShores || lakeness <= 0.15f || standing) {
                float taper = folds ? 40f * smoothstep((0.15f - lakeness) / 0.13000001f) : 0f;
                // With outlets on, ground is not raised where water already sits at or below the
                // lake level.
                if (!lakeOutlets || water == Integer.MIN_VALUE || water > ly) {
                    ground = Math.max(ground, Math.round(ly - taper));
                }
                if (landforms && rain < 350f && lakeness > 0.08f && ground <= ly + 3f
                        && (!folds || ground >= ly - 3f)) {
                    ground = (int) ly;
                    salt = 1;
                }
            }
            // Without water, the ground never drops below the lower of its uncut height and floor.
            if (water == Integer.MIN_VALUE) ground = Math.max(ground, Math.min(uncut, floor));
        }
        return new int[]{ground, water, salt};
    }

    private Column column(double x, double z) {
        return column(x, z, true);
    }
}
