// Stand-in for Minecraft's ChunkAccess: a chunk being generated or in the world, with its sections,
// heightmaps, biomes and the positions that want a fluid update.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkAccess implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new ConcurrentHashMap<>();

    public ChunkAccess(ChunkPos pos, LevelHeightAccessor level) {
        this.pos = pos;
        this.minY = level.getMinBuildHeight();
        this.height = level.getHeight();
        this.sections = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getMinBuildHeight() {
        return minY;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public BlockState getBlockState(BlockPos p) {
        if (isOutsideBuildHeight(p.getY())) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(p.getY())].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Stores a state and keeps the heightmaps up to date; returns the state it replaced. */
    public BlockState setBlockState(BlockPos p, BlockState state, boolean isMoving) {
        // Out of build height this gives null, so callers see no old state; the game's proto chunk
        // returns void air instead.
        if (isOutsideBuildHeight(p.getY())) return null;
        BlockState old = sections[getSectionIndex(p.getY())].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state, false);
        for (Heightmap h : heightmaps.values()) h.update(p.getX() & 15, p.getY(), p.getZ() & 15, state);
        return old;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** The highest block of the heightmap's kind in a column, or one below the floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!heightmaps.containsKey(type)) Heightmap.primeHeightmaps(this, Set.of(type));
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    /** The game gives these positions a fluid update later; the stand-in runs no fluids. */
    public void markPosForPostprocessing(BlockPos p) {
    }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        int lowest = QuartPos.fromBlock(minY), highest = QuartPos.fromBlock(getMaxBuildHeight()) - 1;
        int y = Math.clamp(qy, lowest, highest) - lowest;
        return sections[y >> 2].getNoiseBiome(qx & 3, y & 3, qz & 3);
    }

    /** Asks the biome source for the biome of every quart of the chunk. */
    public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler) {
        int qx = QuartPos.fromBlock(pos.getMinBlockX()), qz = QuartPos.fromBlock(pos.getMinBlockZ());
        for (int s = 0; s < sections.length; s++) {
            int qy = QuartPos.fromBlock(getSectionYFromSectionIndex(s) << 4);
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++)
                    for (int x = 0; x < 4; x++)
                        sections[s].setNoiseBiome(x, y, z, source.getNoiseBiome(qx + x, qy + y, qz + z, sampler));
        }
    }
}
