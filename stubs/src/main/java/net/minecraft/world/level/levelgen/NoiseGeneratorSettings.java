// Stand-in for Minecraft's NoiseGeneratorSettings: of vanilla's noise settings, the sea level alone.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record NoiseGeneratorSettings(int seaLevel) {
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = Codec.INT.fieldOf("sea_level")
            .xmap(NoiseGeneratorSettings::new, NoiseGeneratorSettings::seaLevel).codec();
    /** An id in the registry, or the settings written out. */
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = RegistryFileCodec.create(Registries.NOISE_SETTINGS, DIRECT_CODEC);
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace("overworld"));
}
