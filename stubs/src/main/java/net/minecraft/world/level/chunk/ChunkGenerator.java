// Stand-in for Minecraft's ChunkGenerator: the stages that make a chunk, called by the level in the
// game's order (biomes, blocks, surface, carvers, decoration).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec()
            .dispatch("type", ChunkGenerator::codec, Function.identity());

    protected final BiomeSource biomeSource;
    /** Private and final in the game; the mod's access transformer makes it public and writable. */
    public Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
        this.generationSettingsGetter = biome -> biome.value().getGenerationSettings();
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /**
     * Fills the biomes at once on the calling thread and returns a completed future, ignoring the
     * blender; the game's generator does this on a background executor and resolves biomes through
     * the blender.
     */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState random, Blender blender, StructureManager structures, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(biomeSource, random.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                                      StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);

    /** Places the features of the chunk's biomes, step by step, each biome's taken through generationSettingsGetter. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // Unlike the game, this places no structure pieces and does not sort features into one
        // order shared across biomes. It also draws every feature from one java.util.Random per
        // chunk, where the game reseeds for each feature and step.
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (int s = 0; s < chunk.getSectionsCount(); s++)
            for (int i = 0; i < 64; i++) biomes.add(chunk.getSection(s).getNoiseBiome(i & 3, i >> 4, i >> 2 & 3));
        List<List<HolderSet<PlacedFeature>>> steps = new ArrayList<>();
        for (Holder<Biome> b : biomes) steps.add(generationSettingsGetter.apply(b).features());
        Random random = new Random(level.getSeed() ^ chunk.getPos().x * 341873128712L ^ chunk.getPos().z * 132897987541L);
        int most = steps.stream().mapToInt(List::size).max().orElse(0);
        for (int step = 0; step < most; step++) {
            Set<Holder<PlacedFeature>> placed = new LinkedHashSet<>();
            for (List<HolderSet<PlacedFeature>> biome : steps) if (step < biome.size()) biome.get(step).forEach(placed::add);
            for (Holder<PlacedFeature> f : placed) f.value().place(level, chunk.getPos(), random);
        }
    }

    public abstract int getMinY();

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);

    public abstract void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos);
}
