// Stand-in for Minecraft's Climate: the climate noises vanilla picks biomes by; the mod's biome
// source does not read them.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    public static final class Sampler {
    }
}
