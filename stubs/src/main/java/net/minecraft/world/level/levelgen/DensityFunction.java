// Stand-in for Minecraft's DensityFunction: a value at every block, built from noises.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    double compute(FunctionContext context);

    /** This function with every part, and every noise it reads, passed through the visitor. */
    DensityFunction mapAll(Visitor visitor);

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);

        default NoiseHolder visitNoise(NoiseHolder noise) {
            return noise;
        }
    }

    /** A noise by its parameters' registry entry; unbound (null) until a world's random state binds it. */
    record NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData, NormalNoise noise) {
        public NoiseHolder(Holder<NormalNoise.NoiseParameters> noiseData) {
            this(noiseData, null);
        }

        public double getValue(double x, double y, double z) {
            return noise == null ? 0.0 : noise.getValue(x, y, z);
        }
    }
}
