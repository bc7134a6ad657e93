// Stand-in for Minecraft's Mth: the maths helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double lerp2(double dx, double dy, double c00, double c10, double c01, double c11) {
        return lerp(dy, lerp(dx, c00, c10), lerp(dx, c01, c11));
    }

    /** Interpolates over dz between two bilinear planes in dx and dy. */
    public static double lerp3(double dx, double dy, double dz, double c000, double c100, double c010, double c110,
                               double c001, double c101, double c011, double c111) {
        return lerp(dz, lerp2(dx, dy, c000, c100, c010, c110), lerp2(dx, dy, c001, c101, c011, c111));
    }
}
