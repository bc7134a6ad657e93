// Stand-in for Minecraft's NormalNoise: smooth seeded noise, octaves of gradient noise summed by
// their amplitudes, with values mostly within [-1, 1].
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

/**
 * Minecraft's version is built from a RandomSource and adds two offset Perlin noises times a scale
 * factor, so its values differ; this one takes a long seed and averages one gradient noise per
 * octave by amplitude.
 */
public final class NormalNoise {
    private static final int[][] GRADIENTS = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1},
            {1, 0, -1}, {-1, 0, -1}, {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};

    private final long seed;
    private final NoiseParameters parameters;

    private NormalNoise(long seed, NoiseParameters parameters) {
        this.seed = seed;
        this.parameters = parameters;
    }

    public static NormalNoise create(long seed, NoiseParameters parameters) {
        return new NormalNoise(seed, parameters);
    }

    public double getValue(double x, double y, double z) {
        double sum = 0, weight = 0;
        List<Double> amplitudes = parameters.amplitudes();
        for (int i = 0; i < amplitudes.size(); i++) {
            double a = amplitudes.get(i), f = Math.scalb(1.0, parameters.firstOctave() + i);
            sum += a * gradient(seed + i * 0x9E3779B97F4A7C15L, x * f, y * f, z * f);
            weight += Math.abs(a);
        }
        return weight == 0 ? 0 : sum / weight;
    }

    private static double gradient(long seed, double x, double y, double z) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        double u = fade(fx), v = fade(fy), w = fade(fz);
        double[] c = new double[8];
        for (int k = 0; k < 8; k++) {
            int dx = k & 1, dy = k >> 1 & 1, dz = k >> 2;
            int[] g = GRADIENTS[hash(seed, x0 + dx, y0 + dy, z0 + dz)];
            c[k] = g[0] * (fx - dx) + g[1] * (fy - dy) + g[2] * (fz - dz);
        }
        double a = lerp(v, lerp(u, c[0], c[1]), lerp(u, c[2], c[3]));
        double b = lerp(v, lerp(u, c[4], c[5]), lerp(u, c[6], c[7]));
        return lerp(w, a, b);
    }

    private static int hash(long seed, int x, int y, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (int) Math.floorMod(h, (long) GRADIENTS.length);
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** The lowest octave's frequency is 2^firstOctave per block; each further amplitude is an octave up. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public NoiseParameters(int firstOctave, double... amplitudes) {
            this(firstOctave, java.util.Arrays.stream(amplitudes).boxed().toList());
        }
    }
}
