// Stand-in for Minecraft's BuiltInRegistries: the registries that live in the code rather than in
// data packs.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;

import java.util.List;

public final class BuiltInRegistries {
    /** Unknown ids give air. */
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = new MappedRegistry<>(Registries.CHUNK_GENERATOR);
    public static final Registry<MapCodec<? extends BiomeSource>> BIOME_SOURCE = new MappedRegistry<>(Registries.BIOME_SOURCE);

    private BuiltInRegistries() {}

    /** Every built-in registry, each of which gets a RegisterEvent at mod loading. */
    public static List<Registry<?>> all() {
        return List.of(BLOCK, CHUNK_GENERATOR, BIOME_SOURCE);
    }
}
