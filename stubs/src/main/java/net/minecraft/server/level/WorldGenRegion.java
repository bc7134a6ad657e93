// Stand-in for Minecraft's WorldGenRegion: the view of the world that a chunk's later generation
// stages get; it writes only into the chunk being made.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess chunk;

    public WorldGenRegion(ServerLevel level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    private boolean inChunk(int x, int z) {
        ChunkPos p = chunk.getPos();
        return x >> 4 == p.x && z >> 4 == p.z;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inChunk(pos.getX(), pos.getZ()) ? chunk.getBlockState(pos) : level.getBlockStateIfGenerated(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Only this chunk is written here and other positions give false; the game's region may
        // also write into neighbouring chunks within its write radius.
        return inChunk(pos.getX(), pos.getZ()) && chunk.setBlockState(pos, state, false) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return inChunk(x, z) ? chunk.getHeight(type, x, z) + 1 : level.getHeightIfGenerated(type, x, z);
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}
