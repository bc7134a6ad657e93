// Stand-in for Minecraft's LevelChunkSection: the 16x16x16 blocks of a section and its 4x4x4 biomes.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class LevelChunkSection {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Null while the section holds only air. */
    private BlockState[] states;
    private int nonAir;
    /** Every state ever stored here, like a palette that is never trimmed. */
    private final Set<BlockState> palette = ConcurrentHashMap.newKeySet();
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes = new Holder[64];

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? AIR : states[index(x, y, z)];
    }

    /**
     * useLocks is ignored here and no lock is ever taken, whereas the game's section locks its
     * block container when it is true.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        if (states == null) {
            if (state.isAir()) return AIR;
            states = new BlockState[4096];
            java.util.Arrays.fill(states, AIR);
        }
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state;
        if (old.isAir() != state.isAir()) nonAir += state.isAir() ? -1 : 1;
        palette.add(state);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    /** Whether any stored state may match; it may say yes for a state since overwritten. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        return palette.stream().anyMatch(predicate);
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes[x + 4 * (z + 4 * y)];
    }

    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) {
        biomes[x + 4 * (z + 4 * y)] = biome;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }
}
