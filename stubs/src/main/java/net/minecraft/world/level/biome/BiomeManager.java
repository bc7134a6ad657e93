// Stand-in for Minecraft's BiomeManager, which the game hands to the carvers.
package net.minecraft.world.level.biome;

public final class BiomeManager {
}
