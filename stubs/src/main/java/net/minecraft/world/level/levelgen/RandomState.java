// Stand-in for Minecraft's RandomState: a world's seeded noises, made once per noise key.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RandomState {
    private final HolderGetter<NormalNoise.NoiseParameters> noises;
    private final long seed;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> made = new ConcurrentHashMap<>();
    private final Climate.Sampler sampler = new Climate.Sampler();

    private RandomState(HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        this.noises = noises;
        this.seed = seed;
    }

    public static RandomState create(HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState(noises, seed);
    }

    public NormalNoise getOrCreateNoise(ResourceKey<NormalNoise.NoiseParameters> key) {
        // Seeds each noise from the world seed and the key's hash code rather than the game's
        // positional random factory, so its values differ from the game's.
        return made.computeIfAbsent(key, k -> NormalNoise.create(seed * 31 + k.location().hashCode(), noises.getOrThrow(k).value()));
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
