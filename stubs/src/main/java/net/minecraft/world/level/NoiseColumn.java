// Stand-in for Minecraft's NoiseColumn: a column of blocks from minY up.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;

public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState getBlock(int y) {
        // Out-of-range y throws; the game gives air.
        return column[y - minY];
    }
}
