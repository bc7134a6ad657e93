// Stand-in for Minecraft's Heightmap: per column, one above the highest block of a kind.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

public class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = s -> !s.isAir();
    private static final Predicate<BlockState> SOLID = BlockState::blocksMotion;
    private static final Predicate<BlockState> SOLID_OR_FLUID = s -> s.blocksMotion() || !s.getFluidState().isEmpty();

    public enum Types {
        WORLD_SURFACE_WG(NOT_AIR), WORLD_SURFACE(NOT_AIR), OCEAN_FLOOR_WG(SOLID), OCEAN_FLOOR(SOLID),
        /**
         * MOTION_BLOCKING_NO_LEAVES counts leaves in this stub, unlike the game's, which skips
         * leaf blocks.
         */
        MOTION_BLOCKING(SOLID_OR_FLUID), MOTION_BLOCKING_NO_LEAVES(SOLID_OR_FLUID);

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        public Predicate<BlockState> isOpaque() {
            return counts;
        }
    }

    private final ChunkAccess chunk;
    private final Types type;
    private final int[] firstAvailable = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(firstAvailable, chunk.getMinBuildHeight());
    }

    /** Takes in a block placed at local x, z and height y; true when the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (type.counts.test(state)) {
            if (y < first) return false;
            firstAvailable[x + z * 16] = y + 1;
            return true;
        }
        if (first - 1 != y) return false;
        // The top block went: look down for the next one that counts.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int base = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        for (int below = y - 1; below >= chunk.getMinBuildHeight(); below--) {
            if (type.counts.test(chunk.getBlockState(p.set(base + x, below, baseZ + z)))) {
                firstAvailable[x + z * 16] = below + 1;
                return true;
            }
        }
        firstAvailable[x + z * 16] = chunk.getMinBuildHeight();
        return true;
    }

    public int getFirstAvailable(int x, int z) {
        return firstAvailable[x + z * 16];
    }

    /** Builds heightmaps of the given kinds from the chunk's blocks. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (Types t : types) {
            Heightmap h = chunk.getOrCreateHeightmapUnprimed(t);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int y = chunk.getMaxBuildHeight() - 1;
                    while (y >= chunk.getMinBuildHeight()
                            && !t.counts.test(chunk.getBlockState(p.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z)))) {
                        y--;
                    }
                    h.firstAvailable[x + z * 16] = y + 1;
                }
            }
        }
    }
}
