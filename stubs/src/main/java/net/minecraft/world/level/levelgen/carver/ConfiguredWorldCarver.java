// Stand-in for Minecraft's ConfiguredWorldCarver: a cave or canyon carver of a biome. The stand-in's
// biomes carry none.
package net.minecraft.world.level.levelgen.carver;

public final class ConfiguredWorldCarver<WC> {
    private ConfiguredWorldCarver() {}
}
