// Stand-in for Minecraft's LevelReader: reads blocks, fluids and heights of a world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public interface LevelReader extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** One above the highest block of the heightmap's kind. */
    int getHeight(Heightmap.Types type, int x, int z);
}
