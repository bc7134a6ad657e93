// Stand-in for Minecraft's Bootstrap: fills the built-in registries before anything else runs.
package net.minecraft.server;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Blocks.AIR.defaultBlockState();
        // Only these two codecs are registered, where the game's bootstrap fills every built-in
        // registry.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, ResourceLocation.withDefaultNamespace("noise"), NoiseBasedChunkGenerator.CODEC);
        Registry.register(BuiltInRegistries.BIOME_SOURCE, ResourceLocation.withDefaultNamespace("fixed"), FixedBiomeSource.CODEC);
    }
}
