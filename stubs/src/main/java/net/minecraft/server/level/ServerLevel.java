// Stand-in for Minecraft's ServerLevel: a dimension on the server. Asking for a chunk generates it
// through the dimension's chunk generator, stage by stage as the game does, and keeps it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final LevelStem stem;
    private final long seed;
    private final RandomState randomState;
    private final StructureManager structures = new StructureManager();
    private final Map<ChunkPos, ChunkAccess> chunks = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem, long seed) {
        super(dimension);
        this.server = server;
        this.stem = stem;
        this.seed = seed;
        this.randomState = RandomState.create(server.registryAccess().registryOrThrow(Registries.NOISE).asLookup(), seed);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ChunkGenerator getGenerator() {
        return stem.generator();
    }

    public RandomState getRandomState() {
        return randomState;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public int getHeight() {
        return stem.type().value().height();
    }

    @Override
    public int getMinBuildHeight() {
        return stem.type().value().minY();
    }

    /** The chunk at chunk coordinates, generated in full first if it does not exist yet. */
    public synchronized ChunkAccess getChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        ChunkAccess chunk = chunks.get(pos);
        if (chunk == null) {
            chunk = generate(pos);
            chunks.put(pos, chunk);
        }
        return chunk;
    }

    private ChunkAccess generate(ChunkPos pos) {
        ChunkGenerator generator = getGenerator();
        ChunkAccess chunk = new ChunkAccess(pos, this);
        // The structure start, structure reference, light and spawning stages of the game's chunk
        // pipeline are skipped.
        generator.createBiomes(randomState, Blender.empty(), structures, chunk).join();
        chunk = generator.fillFromNoise(Blender.empty(), randomState, structures, chunk).join();
        WorldGenRegion region = new WorldGenRegion(this, chunk);
        generator.buildSurface(region, structures, randomState, chunk);
        generator.applyCarvers(region, seed, randomState, new BiomeManager(), structures, chunk, GenerationStep.Carving.AIR);
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.WORLD_SURFACE,
                Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
        generator.applyBiomeDecoration(region, chunk, structures);
        return chunk;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored: no neighbour updates, block-change broadcast or light updates
        // happen, unlike the game's setBlock.
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, false) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1;
    }

    BlockState getBlockStateIfGenerated(BlockPos pos) {
        ChunkAccess c = chunks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }

    int getHeightIfGenerated(Heightmap.Types type, int x, int z) {
        ChunkAccess c = chunks.get(new ChunkPos(x >> 4, z >> 4));
        return c == null ? getMinBuildHeight() : c.getHeight(type, x, z) + 1;
    }
}
