// Stand-in for Minecraft's WorldPreset: a world type offered on the world-creation screen.
package net.minecraft.world.level.levelgen.presets;

public final class WorldPreset {
    private WorldPreset() {}
}
