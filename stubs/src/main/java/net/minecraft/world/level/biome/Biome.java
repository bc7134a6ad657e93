// Stand-in for Minecraft's Biome: of a biome, the features and carvers it generates with.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public final class Biome {
    /** A biome by its id. */
    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.BIOME, null);

    private final BiomeGenerationSettings generationSettings;

    public Biome(BiomeGenerationSettings generationSettings) {
        this.generationSettings = generationSettings;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }
}
