package com.garvitia.sim;

import java.util.Arrays;

/// Draws a map as seen from a height, with relief. This is a heightmap raycaster: it marches each screen column from
/// near to far and paints only the rows not yet covered, so no depth buffer is needed.
public final class Relief {

    /// The colour where the ray lifts off into sky.
    public static final int SKY = 0x101820;

    /// Heights for the camera, in cells of vertical stretch above sea level.
    ///
    /// @param blocksPerCell how many blocks of relief one cell's worth of vertical stretch is worth
    public static float[] heights(PlanetData d, float mountainScale, int blocksPerCell) {
        float[] out = new float[d.w * d.h];
        // Sea floor flattens to 0; land is blocks above 63 per cell, e.g. peak 127 at 8 blocks per
        // cell gives 8.
        for (int g = 0; g < out.length; g++)
            out[g] = d.metres[g] <= 0 ? 0 : (float) (Terrain.peakY(d.metres[g], mountainScale) - 63) / blocksPerCell;
        return out;
    }

    /// @param rgb    colour per cell
    /// @param height terrain height per cell
    /// @param cu     the cell to look at
    /// @param cv     the cell to look at
    /// @param yaw    direction of view
    /// @param pitch  angle of view; steeper draws more face on
    /// @param radius half the visible width, in cells
    public static int[] render(int[] rgb, float[] height, int w, int h, double cu, double cv, double yaw, double pitch, double radius, int outW, int outH) {
        int[] out = new int[outW * outH];
        Arrays.fill(out, SKY);
        // Start far enough back to see over the highest thing in the map.
        float top = 0;
        for (float x : height) top = Math.max(top, x);
        // E.g. 800 pixels across a radius of 100 cells gives 4.
        double s = outW / (2.0 * radius); // pixels per cell
        double sinP = Math.sin(pitch), cosP = Math.cos(pitch), cosY = Math.cos(yaw), sinY = Math.sin(yaw);
        // One screen row of flat ground per step; pitch must be above zero or this is infinite.
        double db = 1 / (s * sinP);
        // The nearest distance at which the tallest point can still reach the bottom row.
        double near = -outH / 2.0 / (s * sinP) - top * cosP / sinP;
        double far = outH / 2.0 / (s * sinP);
        for (int px = 0; px < outW; px++) {
            // Sideways offset of this pixel's column, in cells.
            double a = (px + 0.5 - outW / 2.0) / s;

            // Marching front to back, only rows above this are still open.
            int covered = outH; // rows at and below this are done
            for (double b = near; b < far && covered > 0; b += db) {
                double u = cu + a * cosY + b * sinY;
                double v = cv + a * sinY - b * cosY;
                if (v < 0 || v >= h) continue;
                // Cells are sampled at their centres; clamping v below h-1 keeps the row below (g0
                // + w) inside the array.
                double fu = u - 0.5, fv = Math.clamp(v - 0.5, 0, h - 1.001);
                int iu = (int) Math.floor(fu), iv = (int) fv;
                int g0 = Math.floorMod(iu, w) + iv * w, g1 = Math.floorMod(iu + 1, w) + iv * w;
                double tx = fu - iu, ty = fv - iv;
                // Ground height here, interpolated so the slopes do not step in cell-sized facets.
                double z = (height[g0] * (1 - tx) + height[g1] * tx) * (1 - ty) + (height[g0 + w] * (1 - tx) + height[g1 + w] * tx) * ty;
                int base = (int) (outH / 2.0 - b * sinP * s) + 1; // the flat ground, for the skirt
                int sy = Math.max(0, (int) (outH / 2.0 - (b * sinP + z * cosP) * s));
                if (sy >= covered) continue;
                int c = mix(mix(rgb[g0], rgb[g1], tx), mix(rgb[g0 + w], rgb[g1 + w], tx), ty);
                // Paint from the top of this ground down to where the flat ground or nearer terrain begins.
                for (int y = sy, end = Math.min(covered, base); y < end; y++) out[px + y * outW] = c;
                covered = sy;
            }
        }
        return out;
    }

    private static int mix(int a, int b, double t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        return r << 16 | g << 8 | (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
    }
}
