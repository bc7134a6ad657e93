// Stand-in for Minecraft's WorldGenLevel: what world generation may read and write.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldGenLevel extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getSeed();
}
