// Stand-in for Minecraft's BiomeSource: which biome each quart of the world gets.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class BiomeSource {
    public static final Codec<BiomeSource> CODEC = BuiltInRegistries.BIOME_SOURCE.byNameCodec()
            .dispatch("type", BiomeSource::codec, Function.identity());

    private volatile Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** Asked for the first time when the world first needs it, then kept. */
    public Set<Holder<Biome>> possibleBiomes() {
        // This set has no fixed iteration order; the game's keeps the order in which the biomes
        // were collected.
        if (possibleBiomes == null) possibleBiomes = collectPossibleBiomes().collect(Collectors.toUnmodifiableSet());
        return possibleBiomes;
    }

    /** The biome at quart coordinates. */
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
