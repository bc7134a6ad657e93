// Stand-in for Minecraft's VanillaRegistries: the game's own worldgen data, which the real game
// reads from its built-in data pack. The stand-in holds the entries the mod reads: the biomes it
// names (with plain ore features), the cave density functions and noises, the overworld's noise
// settings and dimension type, and an empty dimension registry for the world's own dimensions.
package net.minecraft.data.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class VanillaRegistries {
    private static final String[] BIOMES = {
            "plains", "snowy_plains", "taiga", "snowy_taiga", "old_growth_spruce_taiga", "old_growth_pine_taiga",
            "forest", "birch_forest", "old_growth_birch_forest", "dark_forest", "flower_forest", "cherry_grove",
            "savanna", "jungle", "sparse_jungle", "swamp", "mangrove_swamp", "windswept_hills", "meadow", "grove",
            "snowy_slopes", "jagged_peaks", "frozen_peaks", "stony_peaks", "ice_spikes", "desert", "badlands",
            "wooded_badlands", "eroded_badlands", "beach", "snowy_beach", "stony_shore", "river", "frozen_river",
            "ocean", "deep_ocean", "warm_ocean", "lukewarm_ocean", "deep_lukewarm_ocean", "cold_ocean",
            "deep_cold_ocean", "frozen_ocean", "deep_frozen_ocean", "dripstone_caves", "lush_caves", "deep_dark"};

    private VanillaRegistries() {}

    /**
     * The access holds only the registries and entries built below, whereas Minecraft's
     * VanillaRegistries builds every worldgen registry of the game with a registry set builder and
     * returns a lookup provider.
     */
    public static RegistryAccess.Frozen create() {
        var noises = new MappedRegistry<>(Registries.NOISE);
        noises.register(Noises.CAVE_CHEESE, new NormalNoise.NoiseParameters(-8, 0.5, 1, 2, 1, 2, 1, 0, 2, 0));
        noises.register(Noises.CAVE_LAYER, new NormalNoise.NoiseParameters(-8, 1));
        var entrance = noises.register(Noises.CAVE_ENTRANCE, new NormalNoise.NoiseParameters(-7, 0.4, 0.5, 1));
        var spaghetti = noises.register(Noises.SPAGHETTI_2D, new NormalNoise.NoiseParameters(-7, 1));
        var roughness = noises.register(Noises.SPAGHETTI_ROUGHNESS, new NormalNoise.NoiseParameters(-5, 1));
        var noodle = noises.register(Noises.NOODLE, new NormalNoise.NoiseParameters(-6, 1, 1));
        var pillar = noises.register(Noises.PILLAR, new NormalNoise.NoiseParameters(-7, 1, 1));

        var functions = new MappedRegistry<>(Registries.DENSITY_FUNCTION);
        cave(functions, "spaghetti_2d", new CaveNoise(spaghetti, 1, 2, true, 4, -0.14));
        cave(functions, "spaghetti_roughness_function", new CaveNoise(roughness, 1, 1, false, 0.04, -0.04));
        cave(functions, "entrances", new CaveNoise(entrance, 1, 1, true, 3, -0.09));
        cave(functions, "noodle", new CaveNoise(noodle, 1, 1, true, 5, -0.1));
        cave(functions, "pillars", new CaveNoise(pillar, 1, 1, false, 1.5, -0.5));

        var configured = new MappedRegistry<ConfiguredFeature<?, ?>>(Registries.CONFIGURED_FEATURE);
        var placed = new MappedRegistry<>(Registries.PLACED_FEATURE);
        List<Holder<PlacedFeature>> ores = new ArrayList<>();
        ores.add(ore(configured, placed, "coal", Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE, 12, 20, 0, 190));
        ores.add(ore(configured, placed, "iron", Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE, 9, 10, -24, 56));
        ores.add(ore(configured, placed, "copper", Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE, 10, 8, -16, 112));
        ores.add(ore(configured, placed, "gold", Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE, 9, 4, -64, 32));
        ores.add(ore(configured, placed, "redstone", Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, 8, 4, -64, 15));
        ores.add(ore(configured, placed, "diamond", Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, 8, 3, -64, 16));
        ores.add(ore(configured, placed, "lapis", Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE, 7, 2, -32, 32));
        // Every biome shares these settings, with the seven ores in the first decoration step and
        // no carvers, whereas each biome in Minecraft has its own features, with ores in the
        // underground-ores step.
        BiomeGenerationSettings settings = new BiomeGenerationSettings(Map.of(), List.of(HolderSet.direct(ores)));

        var biomes = new MappedRegistry<>(Registries.BIOME);
        for (String id : BIOMES) {
            biomes.register(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id)), new Biome(settings));
        }

        var noiseSettings = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        noiseSettings.register(NoiseGeneratorSettings.OVERWORLD, new NoiseGeneratorSettings(63));
        var dimensionTypes = new MappedRegistry<>(Registries.DIMENSION_TYPE);
        dimensionTypes.register(DimensionType.OVERWORLD, new DimensionType(-64, 384));
        return RegistryAccess.of(List.of(noises, functions, configured, placed, biomes, noiseSettings, dimensionTypes,
                new MappedRegistry<LevelStem>(Registries.LEVEL_STEM)));
    }

    private static void cave(Registry<DensityFunction> functions, String name, DensityFunction function) {
        functions.register(ResourceKey.create(Registries.DENSITY_FUNCTION, ResourceLocation.withDefaultNamespace("overworld/caves/" + name)), function);
    }

    private static Holder<PlacedFeature> ore(Registry<ConfiguredFeature<?, ?>> configured, Registry<PlacedFeature> placed,
                                             String name, Block ore, Block deepslateOre, int size, int count, int minY, int maxY) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("ore_" + name);
        Holder<ConfiguredFeature<?, ?>> feature = configured.register(ResourceKey.create(Registries.CONFIGURED_FEATURE, id),
                new ConfiguredFeature<>(Feature.ORE, new OreConfiguration(ore.defaultBlockState(), deepslateOre.defaultBlockState(), size)));
        // A placed feature here takes a count and a height range, whereas Minecraft's takes a list
        // of placement modifiers, and Minecraft's ore configuration takes target rules rather than
        // two block states.
        return placed.register(ResourceKey.create(Registries.PLACED_FEATURE, id), new PlacedFeature(feature, count, minY, maxY));
    }

    /**
     * A plain working stand-in for a vanilla cave function: one noise, squeezed vertically by
     * yScale, taken as it is or, for tunnels, as the larger magnitude of two decorrelated samples
     * (air where both are near zero), then scaled and offset. Negative values are air.
     */
    private record CaveNoise(DensityFunction.NoiseHolder noise, double xzScale, double yScale, boolean tunnel,
                             double factor, double offset) implements DensityFunction {
        CaveNoise(Holder<NormalNoise.NoiseParameters> noise, double xzScale, double yScale, boolean tunnel, double factor, double offset) {
            this(new DensityFunction.NoiseHolder(noise), xzScale, yScale, tunnel, factor, offset);
        }

        @Override
        public double compute(FunctionContext c) {
            double x = c.blockX() * xzScale, y = c.blockY() * yScale, z = c.blockZ() * xzScale;
            double v = noise.getValue(x, y, z);
            if (tunnel) v = Math.max(Math.abs(v), Math.abs(noise.getValue(x + 4096, y + 4096, z - 4096)));
            return v * factor + offset;
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new CaveNoise(visitor.visitNoise(noise), xzScale, yScale, tunnel, factor, offset));
        }
    }
}
