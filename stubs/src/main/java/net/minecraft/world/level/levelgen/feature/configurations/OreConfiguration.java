// Stand-in for Minecraft's OreConfiguration: which ore replaces stone and which deepslate, and how
// many blocks a vein has.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

public record OreConfiguration(BlockState ore, BlockState deepslateOre, int size) {
}
