// Stand-in for Minecraft's WorldData: what level.dat holds about a world.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    WorldOptions worldGenOptions();
}
