// Stand-in for Minecraft's Noises: keys of the noises in the noise registry.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Seven keys in the noise registry's default namespace, each built by key(); Minecraft's class
 * names many more.
 */
public final class Noises {
    public static final ResourceKey<NormalNoise.NoiseParameters> CAVE_CHEESE = key("cave_cheese");
    public static final ResourceKey<NormalNoise.NoiseParameters> CAVE_LAYER = key("cave_layer");
    public static final ResourceKey<NormalNoise.NoiseParameters> CAVE_ENTRANCE = key("cave_entrance");
    public static final ResourceKey<NormalNoise.NoiseParameters> SPAGHETTI_2D = key("spaghetti_2d");
    public static final ResourceKey<NormalNoise.NoiseParameters> SPAGHETTI_ROUGHNESS = key("spaghetti_roughness");
    public static final ResourceKey<NormalNoise.NoiseParameters> NOODLE = key("noodle");
    public static final ResourceKey<NormalNoise.NoiseParameters> PILLAR = key("pillar");

    private Noises() {}

    private static ResourceKey<NormalNoise.NoiseParameters> key(String name) {
        return ResourceKey.create(Registries.NOISE, ResourceLocation.withDefaultNamespace(name));
    }
}
