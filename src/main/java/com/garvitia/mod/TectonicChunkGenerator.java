/*
 * Replaces noise terrain with columns read from the tectonic model that GarviTia.terrain()
 * returns. fillFromNoise hands each chunk to a private thread pool, where fill takes an 18 by 18
 * grid of columns (the chunk plus a one-block border) from columns, which first reshapes each
 * column around nearby structures with beardify. fill then picks a Surface per column, writes
 * bedrock, rock, filler, ground, fluids, ice and snow from the bottom up, cuts noise caves and
 * updates the worldgen heightmaps. applyCarvers later runs the vanilla carvers, puts back roofs
 * and fluids they cut, and crusts volcanic caves with sulfur. applyBiomeDecoration runs features
 * filtered through the shared DECORATION cache, then thins vanilla ore and redraws snow and ice by
 * the snow line.
 */
package com.garvitia.mod;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.garvitia.sim.Deposits;
import com.garvitia.sim.PlanetSettings;
import com.garvitia.sim.Rock;
import com.garvitia.sim.Terrain;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Fills chunks from the tectonic terrain model instead of from noise. */
public final class TectonicChunkGenerator extends NoiseBasedChunkGenerator {

    /** The planet, stored with the generator like any other worldgen data. */
    static final Codec<PlanetSettings> PLANET_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.validate(w -> w >= 256 && w <= 4096 && w % 256 == 0
                            ? DataResult.success(w)
                            : DataResult.error(() -> "Planet width must be a multiple of 256 between 256 and 4096: " + w))
                    .fieldOf("width").forGetter(PlanetSettings::width),
            Codec.intRange(2, 60).fieldOf("plates").forGetter(PlanetSettings::plates),
            Codec.floatRange(0.3F, 0.95F).fieldOf("ocean_fraction").forGetter(PlanetSettings::oceanFraction),
            Codec.floatRange(0.25F, 2.0F).fieldOf("mountain_scale").forGetter(PlanetSettings::mountainScale),
            // A power of two so it divides every planet width.
            Codec.INT.validate(z -> z >= 1 && z <= 8 && Integer.bitCount(z) == 1
                            ? DataResult.success(z)
                            : DataResult.error(() -> "World scale must be 1, 2, 4 or 8: " + z))
                    .optionalFieldOf("zoom", 1).forGetter(PlanetSettings::zoom),
            Codec.floatRange(0.0F, 2.0F).optionalFieldOf("volcanoes", 1.0F).forGetter(PlanetSettings::volcanoes),
            Codec.intRange(50, 1200).optionalFieldOf("steps", 300).forGetter(PlanetSettings::steps),
            Codec.floatRange(0.25F, 8.0F).optionalFieldOf("river_width", 1.0F).forGetter(PlanetSettings::riverWidth),
            Codec.BOOL.optionalFieldOf("earth", false).forGetter(PlanetSettings::earth),
            Codec.BOOL.optionalFieldOf("medium_continents", false).forGetter(PlanetSettings::mediumContinents),
            Codec.floatRange(4.0F, 64.0F).optionalFieldOf("cliff_height", PlanetSettings.CLIFF_HEIGHT).forGetter(PlanetSettings::cliffHeight),
            Codec.intRange(0, PlanetSettings.START_NAMES.length - 1)
                    .optionalFieldOf("start", 0).forGetter(PlanetSettings::start)
    ).apply(i, (width, plates, ocean, mountains, zoom, volcanoes, steps, river, earth, mediumContinents,
                cliffHeight, start) ->
            new PlanetSettings(width, plates, ocean, mountains, zoom, volcanoes, steps, river, earth,
                    mediumContinents, cliffHeight, start)));

    /**
     * Serialises the generator as a biome source, the noise settings holder and an optional
     * planet, whose codec checks each planet field's range: a width of 768 passes as three times
     * 256, 700 fails, and zoom must be 1, 2, 4 or 8 because bitCount is 1 only for powers of two.
     * A stored generator with no planet entry loads with PlanetSettings.DEFAULT. The three fields
     * are handed in this order to the constructor.
     */
    public static final MapCodec<TectonicChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
                    NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings),
                    PLANET_CODEC.optionalFieldOf("planet", PlanetSettings.DEFAULT).forGetter(TectonicChunkGenerator::planet)
            ).apply(i, TectonicChunkGenerator::new));

    /**
     * Shared block states; later code compares blocks by reference (state != DEEPSLATE, s.top() ==
     * null), so rock() and these fields must hand out these same instances.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    private static final BlockState BEDROCK = Blocks.BEDROCK.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final BlockState ICE = Blocks.ICE.defaultBlockState();
    private static final BlockState SNOW = Blocks.SNOW.defaultBlockState();
    private static final BlockState SNOW_BLOCK = Blocks.SNOW_BLOCK.defaultBlockState();
    private static final BlockState LAVA = Blocks.LAVA.defaultBlockState();
    private static final BlockState MAGMA = Blocks.MAGMA_BLOCK.defaultBlockState();
    private static final BlockState PACKED_ICE = Blocks.PACKED_ICE.defaultBlockState();
    private static final BlockState BLUE_ICE = Blocks.BLUE_ICE.defaultBlockState();
    /**
     * Cobbled deepslate is the plain moraine cap; MORAINES lists it twice of five, so a ragged
     * moraine picks it for hashes below 0.4, e.g. oreHash 0.3 times 5 gives index 1, MORAINE
     * again.
     */
    private static final BlockState MORAINE = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
    /** The mix a ragged moraine is drawn from. */
    private static final BlockState[] MORAINES = {
            MORAINE, MORAINE,
            Blocks.STONE.defaultBlockState(),
            Blocks.ANDESITE.defaultBlockState(),
            Blocks.TUFF.defaultBlockState(),
    };

    /**
     * A column's ground: top is laid at the ground height, filler in the four blocks under it, and
     * either one left null means rock(c, y) is used there instead. snowLayer is the snow decision
     * used only when the snow line is off.
     */
    private record Surface(BlockState top, BlockState filler, boolean snowLayer) {}

    /**
     * Glacier ice within six blocks of the ice top is packed ice and deeper ice is blue; with the
     * top at 100 and no firn, heights 95 to 100 are packed and 94 down are blue.
     */
    static final int BLUE_ICE_DEPTH = 6;
    /**
     * With firn on, the top two blocks of a glacier are snow blocks, e.g. heights 100 and 99 when
     * the ice top is 100, and packed ice follows from 98.
     */
    static final int FIRN_DEPTH = 2;
    /** Layer thickness of unfolded strata. */
    static final int LAYER_THICKNESS = 6;
    /**
     * Length of the folded bed pattern in heights; layerHash repeats it every 1024 blocks of
     * height plus fold.
     */
    static final int STRATA_PERIOD = 1 << 10;
    /**
     * Folded strata: the bed of each height within one period, each bed three
     * to ten layers thick, in a fixed pattern.
     */
    static final int[] STRATA_BED = new int[STRATA_PERIOD];
    /**
     * How many beds one period holds, counting a last bed cut short at the period's end; layerHash
     * multiplies the period number by it so beds in different periods get different numbers.
     */
    static final int STRATA_BEDS;

    static {
        // A fixed seed, so the bed pattern is the same on every run and for every world.
        Random rng = new Random(34L);
        int bed = 0;
        int y = 0;
        // Each pass lays one bed of 3 + nextInt(8), that is three to ten heights; a first draw of
        // 2 gives five heights, 0 to 4, bed 0.
        while (y < STRATA_PERIOD) {
            // The y < STRATA_PERIOD test stops the last bed at 1023 even when its draw would run
            // past it.
            for (int k = 3 + rng.nextInt(8); k > 0 && y < STRATA_PERIOD; k--) {
                STRATA_BED[y++] = bed;
            }
            bed++;
        }
        // bed has been raised once after each bed, so it now equals the number of beds.
        STRATA_BEDS = bed;
    }

    /** Aridity thresholds at which desert and steppe ground fade into their neighbours. */
    static final float DESERT_EDGE = 0.30F;
    /**
     * In dryEdge steppe ground keeps all its grass at aridity 0.80 or above; below it the bare
     * share grows by one for each 0.3 drop, so aridity 0.65 gives 0.5.
     */
    static final float STEPPE_EDGE = 0.80F;

    /**
     * Layer rocks shared by the province, arid and volcanic tables below and matched by reference
     * in BARE.
     */
    private static final BlockState GRANITE = Blocks.GRANITE.defaultBlockState();
    private static final BlockState DIORITE = Blocks.DIORITE.defaultBlockState();
    private static final BlockState ANDESITE = Blocks.ANDESITE.defaultBlockState();
    private static final BlockState TUFF = Blocks.TUFF.defaultBlockState();
    private static final BlockState CALCITE = Blocks.CALCITE.defaultBlockState();
    private static final BlockState BASALT = Blocks.BASALT.defaultBlockState();
    private static final BlockState SANDSTONE = Blocks.SANDSTONE.defaultBlockState();

    /** The layer rocks of each rock province, indexed by the province's ordinal. */
    private static final BlockState[][] PROVINCE_LAYERS = {
            {STONE, STONE, ANDESITE, STONE, DIORITE, TUFF, STONE, GRANITE, CALCITE, ANDESITE},
            {DEEPSLATE, DEEPSLATE, BASALT, TUFF, DEEPSLATE, Blocks.SMOOTH_BASALT.defaultBlockState()},
            {GRANITE, GRANITE, STONE, DIORITE, GRANITE, STONE, STONE},
            {DEEPSLATE, STONE, CALCITE, TUFF, DEEPSLATE, STONE, ANDESITE},
            {ANDESITE, ANDESITE, TUFF, STONE, BASALT, DIORITE, STONE},
            {SANDSTONE, STONE, CALCITE, SANDSTONE, STONE, Blocks.SMOOTH_SANDSTONE.defaultBlockState(), STONE},
    };

    /**
     * Terracotta banding used within ARID_DEPTH of the ground in badlands, deserts and savanna
     * cliffs; rock() picks a band by the layer hash, so bands follow the same strata as the
     * province rock.
     */
    private static final BlockState[] ARID_LAYERS = {
            Blocks.TERRACOTTA.defaultBlockState(),
            Blocks.ORANGE_TERRACOTTA.defaultBlockState(),
            Blocks.YELLOW_TERRACOTTA.defaultBlockState(),
            Blocks.TERRACOTTA.defaultBlockState(),
            Blocks.RED_TERRACOTTA.defaultBlockState(),
            Blocks.WHITE_TERRACOTTA.defaultBlockState(),
            Blocks.BROWN_TERRACOTTA.defaultBlockState(),
            Blocks.LIGHT_GRAY_TERRACOTTA.defaultBlockState(),
            Blocks.SANDSTONE.defaultBlockState(),
    };

    /** How far below the ground the arid striping reaches. */
    static final int ARID_DEPTH = 48;

    /**
     * Slope is the largest height step to a side neighbour; a step of 4 or more makes ground bare
     * rock in surface and ends scree, and cliff cover already goes bare from a step of 2.
     */
    static final int CLIFF_STEP = 4;
    /** The steepest slope that still holds snow. */
    static final float SNOW_SLOPE = 0.80F;
    /** Extra slope a shaded flank can hold snow on. */
    static final float SNOW_SHADE = 1.2F;
    /** How far the patch noise moves the snow slope limit. */
    static final float SNOW_PATCH = 1.0F;
    /**
     * Patch noise at or below -0.5 scours snow off whatever the slope, e.g. flat ground with patch
     * -0.6 stays bare.
     */
    static final float SNOW_SCOUR = 0.5F;

    /** Striping near the surface of volcanic columns. */
    private static final BlockState[] VOLCANIC_LAYERS = {
            Blocks.BASALT.defaultBlockState(),
            Blocks.TUFF.defaultBlockState(),
            Blocks.ANDESITE.defaultBlockState(),
            Blocks.BASALT.defaultBlockState(),
            Blocks.BLACKSTONE.defaultBlockState(),
            Blocks.TUFF.defaultBlockState(),
            Blocks.SMOOTH_BASALT.defaultBlockState(),
    };

    /** Rock this many blocks from the surface belongs to a volcano, stripes and all. */
    static final int VOLCANIC_DEPTH = 40;

    /**
     * Surfaces are compared by reference in moddedGround, dryEdge, warmGround and fill, so each
     * must stay one shared instance.
     */
    private static final Surface GRASS = new Surface(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(), false);
    /**
     * The top is already marked snowy and snowLayer is set, so with the snow line off this ground
     * always gets a snow layer on top.
     */
    private static final Surface SNOWY_GRASS = new Surface(
            Blocks.GRASS_BLOCK.defaultBlockState().setValue(SnowyDirtBlock.SNOWY, true), Blocks.DIRT.defaultBlockState(), true);
    /**
     * Podzol is chosen for old growth pine taiga, temperate rainforest and, in moddedGround,
     * redwood forest.
     */
    private static final Surface PODZOL = new Surface(Blocks.PODZOL.defaultBlockState(), Blocks.DIRT.defaultBlockState(), false);
    /**
     * Desert sand over sandstone, unlike BEACH, which keeps sand in its filler too.
     */
    private static final Surface SAND = new Surface(Blocks.SAND.defaultBlockState(), Blocks.SANDSTONE.defaultBlockState(), false);
    private static final Surface BEACH = new Surface(Blocks.SAND.defaultBlockState(), Blocks.SAND.defaultBlockState(), false);
    /**
     * Used for deep water floors, scree, gravel cover, cold banks and every glacier bed; fill
     * swaps it out when noGravel is on.
     */
    private static final Surface GRAVEL = new Surface(Blocks.GRAVEL.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(), false);
    /**
     * Given to spring cover ahead of any other test in surface.
     */
    private static final Surface SPRING = new Surface(Blocks.SOUL_SAND.defaultBlockState(), Blocks.CALCITE.defaultBlockState(), false);
    /**
     * Sinter and its stained form alternate with the parity of the ground height, so a 71 column
     * is stained and a 72 column white.
     */
    private static final Surface SINTER = new Surface(Blocks.WHITE_TERRACOTTA.defaultBlockState(), Blocks.CALCITE.defaultBlockState(), false);
    private static final Surface SINTER_STAINED = new Surface(Blocks.ORANGE_TERRACOTTA.defaultBlockState(), Blocks.CALCITE.defaultBlockState(), false);
    // Badlands are red sand; the wooded kind grows up out of coarse dirt.
    private static final Surface RED_SAND = new Surface(Blocks.RED_SAND.defaultBlockState(), Blocks.RED_SANDSTONE.defaultBlockState(), false);
    private static final Surface COARSE = new Surface(Blocks.COARSE_DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(), false);
    // River and lake banks.
    private static final Surface SAND_BANK = new Surface(Blocks.SAND.defaultBlockState(), Blocks.SAND.defaultBlockState(), false);
    // The flat white surface a closed basin leaves behind.
    private static final Surface SALT = new Surface(Blocks.CALCITE.defaultBlockState(), Blocks.SANDSTONE.defaultBlockState(), false);
    // Pond floors.
    private static final Surface MUD = new Surface(Blocks.MUD.defaultBlockState(), Blocks.MUD.defaultBlockState(), false);
    /**
     * Pond floors whose fold has bit 2 set get clay; the rest get mud.
     */
    private static final Surface CLAY = new Surface(Blocks.CLAY.defaultBlockState(), Blocks.DIRT.defaultBlockState(), false);
    // Snow over packed ice.
    private static final Surface SNOW_PACK = new Surface(Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.PACKED_ICE.defaultBlockState(), false);
    // Bare rock, bare rock below.
    private static final Surface ROCK = new Surface(null, null, false);
    // Ash cover.
    private static final Surface ASH = new Surface(Blocks.TUFF.defaultBlockState(), Blocks.TUFF.defaultBlockState(), false);
    // The top of a volcanic chimney.
    private static final Surface CHIMNEY_CAP = new Surface(Blocks.ANDESITE.defaultBlockState(), Blocks.TUFF.defaultBlockState(), false);
    // What a hot spring leaves around it.
    private static final Surface TRAVERTINE = new Surface(Blocks.CALCITE.defaultBlockState(), Blocks.CALCITE.defaultBlockState(), false);
    // The fall below a cliff foot -- cobble on gravel.
    private static final Surface SCREE_STONE = new Surface(Blocks.COBBLESTONE.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(), false);
    // Magma on a volcanic flank.
    private static final Surface MAGMA_PATCH = new Surface(Blocks.MAGMA_BLOCK.defaultBlockState(), null, false);
    // Surface signs of a lode below.
    private static final Surface GOSSAN = new Surface(Blocks.ORANGE_TERRACOTTA.defaultBlockState(), Blocks.BROWN_TERRACOTTA.defaultBlockState(), false);
    /**
     * Surface signs of a lode, chosen in fill by Deposits.sign for dry, ice-free columns and laid
     * over the ground the column would otherwise wear.
     */
    private static final Surface RED_SOIL = new Surface(Blocks.RED_TERRACOTTA.defaultBlockState(), Blocks.RED_TERRACOTTA.defaultBlockState(), false);
    /**
     * The third lode sign: clay at the top with tuff in the filler.
     */
    private static final Surface BLUE_GROUND = new Surface(Blocks.CLAY.defaultBlockState(), Blocks.TUFF.defaultBlockState(), false);

    /** Blocks for each deposit ore, by ordinal: the stone variant, then the deepslate one. */
    private static final BlockState[][] ORE_BLOCKS = {
            {STONE, STONE},
            {Blocks.COPPER_ORE.defaultBlockState(), Blocks.DEEPSLATE_COPPER_ORE.defaultBlockState()},
            {Blocks.GOLD_ORE.defaultBlockState(), Blocks.DEEPSLATE_GOLD_ORE.defaultBlockState()},
            {Blocks.IRON_ORE.defaultBlockState(), Blocks.DEEPSLATE_IRON_ORE.defaultBlockState()},
            {Blocks.COAL_ORE.defaultBlockState(), Blocks.DEEPSLATE_COAL_ORE.defaultBlockState()},
            {Blocks.DIAMOND_ORE.defaultBlockState(), Blocks.DEEPSLATE_DIAMOND_ORE.defaultBlockState()},
            {Blocks.LAPIS_ORE.defaultBlockState(), Blocks.DEEPSLATE_LAPIS_ORE.defaultBlockState()},
            {Blocks.REDSTONE_ORE.defaultBlockState(), Blocks.DEEPSLATE_REDSTONE_ORE.defaultBlockState()},
            {TUFF, TUFF},
            {CALCITE, CALCITE},
    };

    /** The ore blocks that thinOres may replace. */
    private static final Set<Block> THINNED = new HashSet<>();

    static {
        // Rows whose stone variant is STONE, TUFF or CALCITE stand for plain rock rather than ore,
        // so they stay out of THINNED; otherwise thinOres could strip ordinary stone.
        for (BlockState[] o : ORE_BLOCKS) {
            if (o[0] == STONE || o[0] == TUFF || o[0] == CALCITE) continue;
            // Both the stone and the deepslate variant of each ore are added, so thinning works
            // above and below zero.
            THINNED.add(o[0].getBlock());
            THINNED.add(o[1].getBlock());
        }
    }

    /** Keep 35% of a vanilla deposit, scattered evenly: an ore vein's vanilla shape, but sparser. */
    static final float ORE_KEEP = 0.35F;

    /**
     * In this class the planet is read only by the codec and withPlanet; fill and the other passes
     * take their terrain from GarviTia.terrain().
     */
    private final PlanetSettings planet;
    /**
     * The cave model built for cavesFor; both fields are set together inside the synchronized
     * caves method.
     */
    private volatile Caves caves;
    /** The random state the caves were built from. */
    private volatile RandomState cavesFor;

    /**
     * Filtered generation settings per biome holder, shared by every instance and filled on first
     * use; a concurrent map because decoration runs on several worldgen threads at once.
     */
    private static final Map<Holder<Biome>, BiomeGenerationSettings> DECORATION = new ConcurrentHashMap<>();

    /**
     * Placed features from wythers that would paint over this generator's
     * ground: disks, ores, its terrain features and those in LEFT_OUT.
     */
    private static boolean groundDisk(Holder<PlacedFeature> f) {
        // The feature type sits two holders down, placed feature to configured feature to feature.
        Feature<?> type = f.value().feature().value().feature();
        // Only features whose key is in the wythers namespace can match; a holder without a key
        // yields an empty Optional and the feature is kept.
        return f.unwrapKey().map(k -> k.location().getNamespace().equals("wythers")
                && (type == Feature.DISK || type == Feature.ORE
                        || type == Feature.SCATTERED_ORE
                        || k.location().getPath().startsWith("terrain/")
                        || LEFT_OUT.contains(k.location().getPath()))).orElse(false);
    }

    /** Further wythers features left out of decoration. */
    private static final Set<String> LEFT_OUT = Set.of(
            "vegetation/local/trees/pine_mesa",
            "vegetation/local/patch/berries_badlands");

    /**
     * The last constructor step swaps the inherited settings getter for decoration, so feature
     * placement sees biome settings without the ground-painting features.
     */
    public TectonicChunkGenerator(BiomeSource biomes, Holder<NoiseGeneratorSettings> settings,
                                  PlanetSettings planet) {
        // The parent sets up noise settings and biome source; this class overrides the noise fill
        // itself.
        super(biomes, settings);
        this.planet = planet;
        // Decoration reads the filtered settings.
        this.generationSettingsGetter = TectonicChunkGenerator::decoration;
    }

    // A biome's generation settings without the features groundDisk picks out.
    private static BiomeGenerationSettings decoration(Holder<Biome> biome) {
        // Each holder is filtered once and then served from the cache.
        return DECORATION.computeIfAbsent(biome, b -> {
            // The carvers are copied unchanged, one entry per carving stage the biome lists.
            BiomeGenerationSettings s = b.value().getGenerationSettings();
            Map<GenerationStep.Carving, HolderSet<ConfiguredWorldCarver<?>>> carvers =
                    new EnumMap<>(GenerationStep.Carving.class);
            for (GenerationStep.Carving c : s.getCarvingStages()) {
                carvers.put(c, (HolderSet<ConfiguredWorldCarver<?>>) s.getCarvers(c));
            }
            // Features are filtered step by step and the step list keeps its order, because a
            // step's position in the list is the decoration step it runs in.
            return new BiomeGenerationSettings(carvers,
                    s.features().stream()
                            .map(step -> (HolderSet<PlacedFeature>) HolderSet.direct(step.stream()
                                    .filter(f -> !groundDisk(f)).toList()))
                            .toList());
        });
    }

    /**
     * Getter used by the codec to save the planet.
     */
    public PlanetSettings planet() {
        return planet;
    }

    /** The same generator over a different planet. */
    public TectonicChunkGenerator withPlanet(PlanetSettings planet) {
        // Same biome source and settings holder, so only the planet differs.
        return new TectonicChunkGenerator(getBiomeSource(), generatorSettings(), planet);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public int getMinY() {
        // The bottom of the world and the height of the bedrock layer fill writes at minY.
        return -64;
    }

    @Override
    public int getGenDepth() {
        // 832 blocks counted up from getMinY.
        return 320 + 256 + 256;
    }

    @Override
    public int getSeaLevel() {
        // surface() treats land at 64 or lower, one block above this level, as beach outside
        // marshes.
        return 63;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
                                                        StructureManager structures, ChunkAccess chunk) {
        // Fill runs on FILL, off the caller's threads; the future completes with the same chunk
        // object once every column is written.
        return CompletableFuture.supplyAsync(() -> fill(random, structures, chunk), FILL);
    }

    /** Low-priority daemon threads that fill chunks from the terrain. */
    private static final ExecutorService FILL = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1),
            r -> {
                // The thread factory names each worker so it can be told apart in thread dumps.
                Thread t = new Thread(r, "Tectonic chunk fill");
                // One step under normal priority, so filling yields to the server's own threads.
                t.setPriority(Thread.NORM_PRIORITY - 1);
                // Daemon threads never keep the JVM alive on shutdown. The pool has one thread
                // fewer than the processors, but at least one: eight processors give seven
                // workers, one processor gives one.
                t.setDaemon(true);
                return t;
            });

    /** Builds the chunk's blocks and its worldgen heightmaps column by column. */
    private ChunkAccess fill(RandomState random, StructureManager structures, ChunkAccess chunk) {
        // World coordinates of the chunk's north-west corner; column indexes below are local
        // offsets from it.
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinBuildHeight();
        // Index (dx + 1) + (dz + 1) * 18 for dx and dz in -1..16, so the border holds the
        // neighbours needed for slope, shade and fluid checks.
        Terrain.Column[] cols = columns(chunk, structures);
        int minSection = chunk.getMinSection();
        // Unprimed heightmaps, filled column by column at the end of the loop rather than by
        // scanning the finished chunk.
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Caves.Field caveField = null;
        // The cave field is sized to the highest ground in the whole 18 by 18 grid, border
        // included, so every column's cave range lies inside it.
        if (GarviTia.terrain().noiseCaves) {
            int highest = minY;
            for (Terrain.Column c : cols) {
                highest = Math.max(highest, c.ground());
            }
            caveField = caves(random).new Field(x0, z0, minY, highest);
        }

        // Per-column cave ceilings, indexed lx + lz * 16, lowered near fluids and on flat land;
        // null when deep caves are off.
        int[] ceilings = GarviTia.terrain().deepCaves ? caveCeilings(x0, z0, cols) : null;

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // Grid index of the column, skipping the border: local (0, 0) is 19 and (15, 15)
                // is 16 + 16 * 18 = 304.
                int i = (lx + 1) + (lz + 1) * 18;
                Terrain.Column c = cols[i];
                // Greatest step to the four side neighbours' land top, ground or water: ground 70
                // beside tops 68, 75, 70 and 71 gives 5.
                int slope = Math.max(
                        Math.max(Math.abs(c.ground() - landTop(cols[i - 1])), Math.abs(c.ground() - landTop(cols[i + 1]))),
                        Math.max(Math.abs(c.ground() - landTop(cols[i - 18])), Math.abs(c.ground() - landTop(cols[i + 18]))));
                // Water at ground level already counts as wet.
                boolean wet = c.water() >= c.ground();
                // Integer.MIN_VALUE marks a column with no lava; ice uses the same marker.
                boolean hot = c.lava() != Integer.MIN_VALUE;
                boolean glacier = c.ice() != Integer.MIN_VALUE;
                // Ground rising to the south shades this column.
                boolean shaded = landTop(cols[i + 18]) > landTop(cols[i - 18]);
                // Glacier columns always sit on gravel; every other column takes its surface from
                // cover, slope and biome.
                Surface s = glacier ? GRAVEL : surface(c, slope, wet);
                // With noGravel on, gravel becomes beach sand under water, bare rock on scree, the
                // coverless surface with plainGround on, and coarse dirt otherwise.
                if (!glacier && s == GRAVEL && GarviTia.terrain().noGravel) {
                    if (wet) {
                        s = BEACH;
                    } else if (scree(c, slope)) {
                        s = ROCK;
                    } else if (GarviTia.terrain().plainGround) {
                        // The same column without its cover.
                        s = surface(new Terrain.Column(c.ground(), c.water(), c.lava(), c.ice(), c.biome(), c.fold(), c.volcanic(), c.rock(), Terrain.Cover.NONE), slope, wet);
                    } else {
                        // The fallback for dry gravel off scree when plainGround is off.
                        s = COARSE;
                    }
                }
                // Only dry land without ice is frayed, so shores and glaciers keep their ground.
                if (!glacier && !wet && GarviTia.terrain().gentleShores) {
                    s = dryEdge(s, c, x0 + lx, z0 + lz);
                }
                // Lava columns keep their magma top, so only dry, ice-free volcanic ground can get
                // a patch.
                if (!glacier && !wet && !hot && c.volcanic() && GarviTia.terrain().magmaPatch(x0 + lx, z0 + lz)) s = MAGMA_PATCH;
                // Ground for biomes from other mods.
                if (!glacier && !wet) s = moddedGround(chunk, s, c, x0 + lx, z0 + lz);
                // Deposits can show at the surface.
                Deposits.Lode lode = GarviTia.terrain().lode(x0 + lx, z0 + lz, c);
                // A visible sign replaces the ground only on dry, ice-free land; a sign of NONE
                // leaves the chosen surface.
                if (lode != null && !glacier && !wet) {
                    s = switch (Deposits.sign(lode, c.ground(), layerHash(c, c.ground()))) {
                        case GOSSAN -> GOSSAN;
                        case RED_SOIL -> RED_SOIL;
                        case BLUE_GROUND -> BLUE_GROUND;
                        case NONE -> s;
                    };
                }
                // Alpine ground that cannot hold snow is bare rock.
                if (!glacier && !wet && !scree(c, slope) && alpine(c.biome())
                        && !snowStays(slope, shaded, GarviTia.terrain().patch(x0 + lx, z0 + lz))) {
                    // Alpine ground off scree that snowStays rejects loses its cover, so rock()
                    // shows at the top and in the filler.
                    s = ROCK;
                }
                // Read once and reused for the frozen, firn and snow tests below.
                Terrain terrain = GarviTia.terrain();
                // Whether the water's top block freezes: by snow temperature at the water height
                // with the snow line on, by the frozen biomes otherwise.
                boolean frozen = frozen(terrain, c, x0 + lx, z0 + lz);
                // Firn lies on glaciers unless the ice is bare or topped with moraine.
                boolean firn = glacier && terrain.firn && c.cover() != Terrain.Cover.BARE_ICE
                        && c.cover() != Terrain.Cover.MORAINE;
                // With the snow line on, a layer lies on dry, lava-free, ice-free ground that has
                // a top block, is not warm ground and is below zero at the ground height; with it
                // off, the surface decides.
                boolean snowLayer = terrain.snowLine
                        ? !wet && !hot && !glacier && s.top() != null && !warmGround(s)
                                && terrain.snowTemperature(x0 + lx, z0 + lz, c.ground()) < 0.0F
                        : s.snowLayer();
                // Keeps the grass's snowy flag equal to the snow decision, since SNOWY_GRASS
                // carries it set regardless.
                if (terrain.snowLine && s.top() != null && s.top().hasProperty(SnowyDirtBlock.SNOWY)) {
                    s = new Surface(s.top().setValue(SnowyDirtBlock.SNOWY, snowLayer), s.filler(), snowLayer);
                }
                // Highest block written: the water, lava or ice top, else the ground, plus one
                // when a snow layer lies on it, capped below the build height. Dry ground at 80
                // with snow gives 81.
                int top = Math.min(wet ? c.water() : hot ? c.lava() : glacier ? c.ice() : c.ground() + (snowLayer ? 1 : 0),
                        chunk.getMaxBuildHeight() - 1);
                // Columns at or beside water, lava or ice keep a solid lid over their caves.
                boolean held = wet || hot || glacier;
                // Any side neighbour with water at or above its ground, lava or ice also holds the
                // lid over this column.
                for (int n : new int[] {i - 1, i + 1, i - 18, i + 18}) {
                    held |= cols[n].water() >= cols[n].ground() || cols[n].lava() != Integer.MIN_VALUE
                            || cols[n].ice() != Integer.MIN_VALUE;
                }
                // Integer.MIN_VALUE turns caves off for the column, since no height is at or under
                // it; held columns keep Caves.ROOF blocks of rock under the ground.
                int caveTop = caveField == null ? Integer.MIN_VALUE
                        : c.ground() - (held ? Caves.ROOF : 0);
                // Height of the highest block at or below the ground that stays solid; bedrock at
                // minY when every block above is cave.
                int solidTop = minY;
                // The tighter of the lid and the deep cave ceiling wins; a MIN_VALUE caveTop stays
                // MIN_VALUE.
                if (ceilings != null) caveTop = Math.min(caveTop, ceilings[lx + lz * 16]);
                // The lowest point of the cave air that reaches the surface unbroken.
                int open = Integer.MAX_VALUE;
                // Caves stay above the bottom four blocks over bedrock.
                if (GarviTia.terrain().openCaves && caveTop == c.ground()) {
                    // Only when the cave may reach the ground: walks down from the ground while
                    // the field gives air, so open ends at the lowest air block still joined to
                    // the surface, and the main loop passes true to air only beneath it.
                    for (int y = caveTop; y > minY + Caves.FLOOR; y--) {
                        if (!caveField.air(lx, y, lz, c.ground() - y, false)) break;
                        open = y;
                    }
                }
                // Block at solidTop, kept for the heightmaps when a cave opens the surface.
                BlockState solidState = BEDROCK;
                // Cache the section across consecutive heights.
                LevelChunkSection section = null;
                // The loop climbs one block at a time, so the section is fetched only when the
                // height enters a new 16-block section.
                int sectionIndex = -1;
                for (int y = minY; y <= top; y++) {
                    // Bedrock at the bottom, rock up to five below the ground, surface filler in
                    // the four under it, the top at the ground, then water (ice on a frozen
                    // surface), lava, glacier ice or the snow layer. For glacier ice the cap is
                    // moraine, then firn, then packed ice within BLUE_ICE_DEPTH, with bare ice
                    // blue to the very top.
                    BlockState state = y == minY ? BEDROCK
                            : y < c.ground() - 4 ? rock(c, y)
                            : y < c.ground() ? (s.filler() == null ? rock(c, y) : s.filler())
                            : y == c.ground() ? (hot ? MAGMA : s.top() == null ? rock(c, y) : s.top())
                            : wet ? (frozen && y == c.water() ? ICE : WATER)
                            : hot ? LAVA
                            : glacier ? (y == c.ice() && c.cover() == Terrain.Cover.MORAINE
                                    ? (terrain.raggedMoraine ? MORAINES[(int) (oreHash(x0 + lx, y, z0 + lz) * MORAINES.length)] : MORAINE)
                                    : firn && c.ice() - y < FIRN_DEPTH ? SNOW_BLOCK
                                    : c.ice() - y < BLUE_ICE_DEPTH && !(y == c.ice() && c.cover() == Terrain.Cover.BARE_ICE) ? PACKED_ICE : BLUE_ICE)
                            : SNOW;
                    // Ore in the rock below the filler and in the top two blocks.
                    if (lode != null && y > minY && (y < c.ground() - 4
                            || (y >= c.ground() - 1 && y <= c.ground()))) {
                        // Lode ore reaches rock below the filler and the top two blocks, ground
                        // and the one under it; the filler between stays as it is.
                        Deposits.Ore o = Deposits.ore(lode, y, c.ground(), layerHash(c, y),
                                oreHash(x0 + lx, y, z0 + lz));
                        if (o != Deposits.Ore.NONE) {
                            // Below zero, or where the rock is deepslate, the deepslate variant is
                            // used.
                            state = y >= 0 && state != DEEPSLATE ? ORE_BLOCKS[o.ordinal()][0] : ORE_BLOCKS[o.ordinal()][1];
                        }
                    }
                    // Cave air replaces whatever was chosen, ore included; cave cells below
                    // Caves.LAVA_BELOW fill with lava, and the bottom Caves.FLOOR blocks over
                    // bedrock are never cut.
                    if (y <= caveTop && y > minY + Caves.FLOOR && caveField.air(lx, y, lz, c.ground() - y, y < open)) {
                        state = y < Caves.LAVA_BELOW ? LAVA : AIR;
                    } else if (y <= c.ground()) {
                        // Only blocks that stay solid move solidTop, so it ends at the highest
                        // solid block of the column.
                        solidTop = y;
                        solidState = state;
                    } else if (state == SNOW && solidTop < c.ground()) {
                        // No snow over a cave opening.
                        state = AIR;
                    }
                    // Section index counted from the chunk's lowest section; y & 15 is the height
                    // inside it.
                    int index = (y >> 4) - minSection;
                    if (index != sectionIndex) {
                        section = chunk.getSection(index);
                        sectionIndex = index;
                    }
                    section.setBlockState(lx, y & 15, lz, state, false);
                }
                // Vines hang on cenote walls.
                if (wet && c.cover() == Terrain.Cover.CENOTE) {
                    // Cenote pools are the wet columns that get vines on their dry walls.
                    hangVines(chunk, cols, i, c, x0 + lx, z0 + lz, lx, lz);
                }
                // Water that can run into a lower neighbour gets a fluid tick.
                if (wet && lowestNeighbourTop(cols, i) < c.water() - (GarviTia.terrain().stillSteps ? 1 : 0)) {
                    // With stillSteps, a drop of one block is allowed to rest: water at 63 beside
                    // a 62 top is ticked only when stillSteps is off.
                    chunk.markPosForPostprocessing(new BlockPos(x0 + lx, c.water(), z0 + lz));
                }
                // The ground block for the heightmaps, taken from rock() where the surface has no
                // top.
                BlockState surfaceBlock = s.top() == null ? rock(c, c.ground()) : s.top();
                // A cave broke through dry, unheld ground, so both heightmaps drop to the highest
                // solid block left.
                if (solidTop < c.ground() && !held) {
                    // A cave opened the surface: the heightmaps follow the highest solid block.
                    oceanFloor.update(lx, solidTop, lz, solidState);
                    worldSurface.update(lx, solidTop, lz, solidState);
                } else {
                    // The ocean floor map stands on the ice top for glaciers and on the ground
                    // otherwise; the surface map stands on the column's top block.
                    oceanFloor.update(lx, glacier ? c.ice() : c.ground(), lz,
                            glacier ? PACKED_ICE : surfaceBlock);
                    worldSurface.update(lx, top, lz,
                            top == c.ground() ? surfaceBlock : wet ? WATER : hot ? LAVA : glacier ? PACKED_ICE : SNOW);
                }
            }
        }
        // The same chunk object is handed back, now filled.
        return chunk;
    }

    /** The columns of the chunk and a one-block border, reshaped around nearby structures. */
    private static Terrain.Column[] columns(ChunkAccess chunk, StructureManager structures) {
        // Columns come from the shared terrain model, the same one GarviTia.terrain() gives fill.
        Terrain terrain = GarviTia.terrain();
        // Density contributions of structures near this chunk, used to raise or cut the ground
        // around them.
        Beardifier beard = Beardifier.forStructuresInChunk(structures, chunk.getPos());
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        Terrain.Column[] cols = new Terrain.Column[18 * 18];
        // One grid covering the chunk and its one-block border, relaxed by the terrain model
        // itself.
        Terrain.Column[] relaxed = terrain.relaxedColumns(x0 - 1, z0 - 1, 18, 18);
        // One probe serves all 324 columns, since beardify only moves its coordinates.
        Probe probe = new Probe();
        for (int dz = -1; dz <= 16; dz++) {
            for (int dx = -1; dx <= 16; dx++) {
                // Each relaxed column is reshaped around structures and stored at the same grid
                // index.
                cols[(dx + 1) + (dz + 1) * 18] = beardify(relaxed[(dx + 1) + (dz + 1) * 18], beard,
                        x0 + dx, z0 + dz, probe);
            }
        }
        return cols;
    }

    /**
     * Moves the ground to where the Beardifier's density, with the column's own
     * ground as a slope, first turns solid within BEARD_REACH blocks; fluids and
     * ice left under the new ground are dropped.
     */
    static final int BEARD_REACH = 24;
    /**
     * The column's own ground adds (ground + 0.5 - y) / 24 to the density, so with no structure
     * nearby the ground is the first height scanned from above that turns solid.
     */
    static final double BEARD_SLOPE = 24.0;

    private static Terrain.Column beardify(Terrain.Column c, Beardifier beard, int x, int z,
            Probe probe) {
        // Default if nothing turns solid: the ground drops the full reach, to ground - 24.
        int top = c.ground() - BEARD_REACH;
        probe.x = x;
        probe.z = z;
        // Scans down from 24 above the ground; without structures the ground term is -0.5 / 24 one
        // block above and +0.5 / 24 at the ground, so top equals the ground and the column is
        // returned as it is.
        for (int y = c.ground() + BEARD_REACH; y > top; y--) {
            if ((c.ground() + 0.5 - y) / BEARD_SLOPE + beard.compute(probe.at(y)) > 0) {
                top = y;
                break;
            }
        }
        // An unchanged column is reused rather than copied.
        if (top == c.ground()) return c;
        // Water, lava and ice survive only where they stand above the new ground; the rest becomes
        // Integer.MIN_VALUE, the no-fluid marker.
        return new Terrain.Column(top, c.water() > top ? c.water() : Integer.MIN_VALUE,
                c.lava() > top ? c.lava() : Integer.MIN_VALUE,
                c.ice() > top ? c.ice() : Integer.MIN_VALUE,
                c.biome(), c.fold(), c.volcanic(), c.rock(), c.cover());
    }

    /** A reusable context for sampling the Beardifier down one column. */
    private static final class Probe implements DensityFunction.FunctionContext {
        /**
         * Only y changes while a column is scanned; x and z are set once per column by beardify.
         */
        int x, y, z;

        /**
         * Sets the height and returns the same probe for the Beardifier call.
         */
        Probe at(int y) {
            this.y = y;
            return this;
        }

        @Override public int blockX() { return x; }
        @Override public int blockY() { return y; }
        @Override public int blockZ() { return z; }
    }

    private static int landTop(Terrain.Column c) {
        // The higher of ground and water, used for slope and shade so a lake reads as flat.
        return Math.max(c.ground(), c.water());
    }

    /**
     * Synchronized so one fill thread builds the model while the others wait and reuse it.
     */
    private synchronized Caves caves(RandomState random) {
        Caves c = caves;
        // The caves are rebuilt whenever a RandomState other than the last one arrives, compared
        // by identity. Fill threads come here at once, so the two fields are read and written
        // together, under the lock.
        if (cavesFor != random) {
            c = new Caves(GarviTia.registries(), random);
            caves = c;
            cavesFor = random;
        }
        return c;
    }

    /** The lowest top, ground or fluid, among the four neighbours. */
    private static int lowestNeighbourTop(Terrain.Column[] cols, int i) {
        // Each neighbour counts at its ground or its fluid top, whichever is higher.
        int lowest = Integer.MAX_VALUE;
        for (int n : new int[] {i - 1, i + 1, i - 18, i + 18}) {
            lowest = Math.min(lowest, Math.max(cols[n].ground(), fluid(cols[n])));
        }
        return lowest;
    }

    private static int fluid(Terrain.Column c) {
        // The higher fluid top, with Integer.MIN_VALUE meaning neither water nor lava.
        return Math.max(c.water(), c.lava());
    }

    /**
     * Runs the vanilla carvers, then restores what they cut under fluids and
     * above the cave ceilings, and lines volcanic caves with sulfur.
     */
    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random,
                             BiomeManager biomes, StructureManager structures, ChunkAccess chunk,
                             GenerationStep.Carving step) {
        // Rebuilds the same beardified columns fill used, so ceilings and fluids match what fill
        // laid.
        Terrain.Column[] cols = columns(chunk, structures);
        int[] ceilings = GarviTia.terrain().deepCaves
                ? caveCeilings(chunk.getPos().getMinBlockX(), chunk.getPos().getMinBlockZ(), cols) : null;
        // The blocks above each ceiling, read before the carvers cut into them.
        BlockState[][] roofs = ceilings == null ? null : roofs(chunk, cols, ceilings);
        // The vanilla carvers run between reading the roofs and sealing, so the roofs hold blocks
        // from before the cut.
        super.applyCarvers(region, seed, random, biomes, structures, chunk, step);
        // Sealing runs after the carvers, so it sees their air.
        sealCavesFromWater(chunk, cols, ceilings, roofs);
        // Sulfur lining runs only when new biomes are on and both sulfur blocks are registered.
        if (GarviTia.terrain().newBiomes && sulfurRock().length > 0) lineSulfurCaves(chunk, cols, sulfurRock());
    }

    /** Each column's blocks from just above its cave ceiling up to one above the ground. */
    private static BlockState[][] roofs(ChunkAccess chunk, Terrain.Column[] cols, int[] ceilings) {
        // Chunk corner in world coordinates; the bands are read at absolute positions.
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState[][] out = new BlockState[256][];
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // Bands are indexed like the ceilings, lx + lz * 16, not by the bordered grid.
                int i = lx + lz * 16;
                int lo = roofBottom(chunk, ceilings[i]);
                // Reaches one block above the ground, capped below the build height.
                int hi = Math.min(cols[(lx + 1) + (lz + 1) * 18].ground() + 1, chunk.getMaxBuildHeight() - 1);
                // An empty band when the ceiling sits at or above the top: a ceiling of 50 under
                // ground 70 gives 51 to 71, 21 blocks.
                BlockState[] band = new BlockState[Math.max(0, hi - lo + 1)];
                for (int y = lo; y <= hi; y++) band[y - lo] = chunk.getBlockState(pos.set(x0 + lx, y, z0 + lz));
                out[i] = band;
            }
        }
        return out;
    }

    /** The lowest block kept above a cave ceiling. */
    private static int roofBottom(ChunkAccess chunk, int ceiling) {
        // Never the bottom layer, so bedrock is not read or restored.
        return Math.max(ceiling + 1, chunk.getMinBuildHeight() + 1);
    }

    /**
     * Puts the blocks above the cave ceilings back where the carvers removed
     * them, and refills carved air up to the nearby fluid level: rock below the
     * ground, lava, water or ice above it.
     */
    private static void sealCavesFromWater(ChunkAccess chunk, Terrain.Column[] cols, int[] ceilings,
                                           BlockState[][] roofs) {
        // World corner of the chunk for reading and writing blocks.
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int i = (lx + 1) + (lz + 1) * 18;
                Terrain.Column c = cols[i];
                // Highest water or lava top among the column and its four side neighbours.
                int nearFluid = Math.max(Math.max(fluid(c), Math.max(fluid(cols[i - 1]), fluid(cols[i + 1]))),
                        Math.max(fluid(cols[i - 18]), fluid(cols[i + 18])));
                // Refill reaches the column's own fluid top or the nearby fluid up to its ground:
                // dry ground 70 by water at 63 refills carved air up to 63 with rock; a wet column
                // with ground 50 and water 63 refills to 63.
                int top = Math.min(Math.max(fluid(c), Math.min(nearFluid, c.ground())),
                        chunk.getMaxBuildHeight() - 1);
                // With fastMath, refill starts at the lowest ground among the column and its side
                // neighbours; otherwise it starts just above the bottom layer.
                int bottom = GarviTia.terrain().fastMath ? Math.max(chunk.getMinBuildHeight() + 1, Math.min(
                        Math.min(c.ground(), Math.min(cols[i - 1].ground(), cols[i + 1].ground())),
                        Math.min(cols[i - 18].ground(), cols[i + 18].ground()))) : chunk.getMinBuildHeight() + 1;
                if (ceilings != null) {
                    BlockState[] band = roofs[lx + lz * 16];
                    int lo = roofBottom(chunk, ceilings[lx + lz * 16]);
                    for (int k = 0; k < band.length; k++) {
                        // Only carved air is restored, and only with blocks that were solid
                        // before; blocks the carvers left are untouched.
                        if (!band[k].isAir() && chunk.getBlockState(pos.set(x0 + lx, lo + k, z0 + lz)).isAir()) {
                            chunk.setBlockState(pos, band[k], false);
                        }
                    }
                }
                // Air at or below the ground becomes the column's rock; above it, lava in lava
                // columns, ice on a frozen water top, water elsewhere.
                for (int y = bottom; y <= top; y++) {
                    if (chunk.getBlockState(pos.set(x0 + lx, y, z0 + lz)).isAir()) {
                        chunk.setBlockState(pos,
                                y <= c.ground() ? rock(c, y)
                                : c.lava() != Integer.MIN_VALUE ? LAVA
                                : frozen(GarviTia.terrain(), c, x0 + lx, z0 + lz) && y == c.water() ? ICE : WATER,
                                false);
                    }
                }
            }
        }
    }

    /** How far water, lava and ice press cave ceilings down around them. */
    static final int WATER_REACH = 12;
    /** How far below the ground of a wet column a cave ceiling stays. */
    static final int WATER_ROOF = 16;
    /** How far along a row dry ground is scanned for relief. */
    static final int MOUTH_REACH = 8;
    /** Relief under which caves keep below the ground. */
    static final int MOUTH_RELIEF = 8;

    /**
     * The highest a cave may reach in each column of the chunk: lowered near
     * water, lava and ice, and kept below the ground where the dry land around
     * is flat.
     */
    private static int[] caveCeilings(int x0, int z0, Terrain.Column[] cols) {
        // r is the fluid search reach, so the terrain grid is 16 + 24 = 40 columns wide; m is the
        // relief reach, giving 32 rows.
        int r = WATER_REACH;
        int w = 16 + 2 * r;
        int m = MOUTH_REACH;
        int rows = 16 + 2 * m;
        // A 40 by 40 grid from 12 blocks north-west of the chunk.
        Terrain.Column[] near = GarviTia.terrain().relaxedColumns(x0 - r, z0 - r, w, w);
        // Lowest and highest dry ground within m blocks along each row.
        int[] rowLo = new int[rows * 16];
        int[] rowHi = new int[rows * 16];
        // Row z starts 4 grid rows in, at world z0 - 8, so the 32 rows cover z0 - 8 to z0 + 23.
        for (int z = 0; z < rows; z++) {
            for (int lx = 0; lx < 16; lx++) {
                int lo = Integer.MAX_VALUE;
                int hi = Integer.MIN_VALUE;
                for (int dx = -m; dx <= m; dx++) {
                    Terrain.Column n = near[lx + r + dx + (z + r - m) * w];
                    // Only dry columns count toward relief; a row with none keeps MAX_VALUE and
                    // MIN_VALUE, which leave the later min and max alone.
                    if (n.water() < n.ground()) {
                        lo = Math.min(lo, n.ground());
                        hi = Math.max(hi, n.ground());
                    }
                }
                rowLo[lx + z * 16] = lo;
                rowHi[lx + z * 16] = hi;
            }
        }
        // The lowest roof the wet columns along each row ask for.
        int[] rowRoof = new int[w * 16];
        // All 40 grid rows are scanned here, one for each z within 12 of the chunk.
        for (int z = 0; z < w; z++) {
            for (int lx = 0; lx < 16; lx++) {
                int roof = Integer.MAX_VALUE;
                for (int dx = -r; dx <= r; dx++) {
                    Terrain.Column n = near[lx + r + dx + z * w];
                    if (n.water() >= n.ground() || n.lava() != Integer.MIN_VALUE || n.ice() != Integer.MIN_VALUE) {
                        // A fluid column asks for a roof 16 below its ground, one block higher for
                        // each block of x distance: ground 60 at dx = 3 asks for 47.
                        roof = Math.min(roof, n.ground() - WATER_ROOF + Math.abs(dx) * 12 / r);
                    }
                }
                rowRoof[lx + z * 16] = roof;
            }
        }
        int[] out = new int[256];
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // The column's own beardified ground, from the bordered grid fill uses.
                int ground = cols[lx + 1 + (lz + 1) * 18].ground();
                int ceiling = ground;
                int lo = ground;
                int hi = ground;
                // Rows lz to lz + 16 span world z from 8 before to 8 after the column, the same
                // window as the x scan.
                for (int dz = 0; dz <= 2 * m; dz++) {
                    lo = Math.min(lo, rowLo[lx + (lz + dz) * 16]);
                    hi = Math.max(hi, rowHi[lx + (lz + dz) * 16]);
                }
                // The z distance adds the same one block per block: the roof of 47 four rows away
                // gives a ceiling of 51.
                for (int dz = -r; dz <= r; dz++) {
                    int roof = rowRoof[lx + (lz + r + dz) * 16];
                    if (roof != Integer.MAX_VALUE) {
                        ceiling = Math.min(ceiling, roof + Math.abs(dz) * 12 / r);
                    }
                }
                // Where dry relief within 8 blocks is under 8, caves stay at least four blocks
                // below the ground, so flat country has no cave mouths.
                out[lx + lz * 16] = hi - lo < MOUTH_RELIEF ? Math.min(ceiling, ground - 4) : ceiling;
            }
        }
        return out;
    }

    /** Marks that the sulfur and cinnabar blocks are not registered. */
    private static final BlockState[] NO_SULFUR = new BlockState[0];

    /** Sulfur and cinnabar, looked up once. */
    private static volatile BlockState[] sulfurRock;

    /**
     * null means not looked up yet; NO_SULFUR means looked up and missing, which callers see as
     * length 0.
     */
    private static BlockState[] sulfurRock() {
        if (sulfurRock == null) {
            Optional<Block> s = BuiltInRegistries.BLOCK.getOptional(
                    ResourceLocation.withDefaultNamespace("sulfur"));
            Optional<Block> c = BuiltInRegistries.BLOCK.getOptional(
                    ResourceLocation.withDefaultNamespace("cinnabar"));
            // Both blocks must exist; with only one present no lining is done.
            sulfurRock = s.isPresent() && c.isPresent()
                    ? new BlockState[] {s.get().defaultBlockState(), c.get().defaultBlockState()}
                    : NO_SULFUR;
        }
        return sulfurRock;
    }

    /** Column offsets of the four neighbours, with the vine face toward each. */
    private static final int[] SIDE = {-1, 1, -18, 18};
    /**
     * FACE[k] is the vine face toward SIDE[k]: x - 1 is west, x + 1 east, z - 1 north, z + 1
     * south.
     */
    private static final BooleanProperty[] FACE = {
            VineBlock.WEST, VineBlock.EAST, VineBlock.NORTH, VineBlock.SOUTH,
    };

    /**
     * Crusts the floors and ceilings of caves in arc and volcanic columns with
     * sulfur, one to three blocks deep below each opening.
     */
    private static void lineSulfurCaves(ChunkAccess chunk, Terrain.Column[] cols, BlockState[] sulfur) {
        // World corner; columns are read from the bordered grid, writes go to world positions.
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                Terrain.Column c = cols[(lx + 1) + (lz + 1) * 18];
                // Only columns of arc rock or volcanic ground are lined.
                if (c.rock() != Rock.ARC && !c.volcanic()) continue;
                int x = x0 + lx;
                int z = z0 + lz;
                // Crust depth under each opening, one to three blocks per column from a fixed
                // hash.
                int depth = 1 + (int) (oreHash(x, 0, z) * 3);
                // MAX_VALUE means no air has been met yet, so no floor crust is laid above the
                // first cave.
                int sinceAir = Integer.MAX_VALUE;
                BlockState above = null;
                // Starts 25 below the ground and no higher than 48, then walks down to just above
                // the bottom layer.
                for (int y = Math.min(c.ground() - BEARD_REACH - 1, 48); y > chunk.getMinBuildHeight() + 1; y--) {
                    BlockState b = chunk.getBlockState(pos.set(x, y, z));
                    boolean air = b.isAir();
                    // The ceiling over a cave opening.
                    if (air && above != null && !above.isAir() && above.getFluidState().isEmpty() && above != BEDROCK) {
                        // The ceiling is crusted in place.
                        chunk.setBlockState(pos.set(x, y + 1, z), crust(sulfur, x, y + 1, z), false);
                        // pos is moved back to this height, since the floor write below uses it.
                        pos.set(x, y, z);
                    }
                    // Counts solid blocks since the last air: 0 in air, then 1, 2 and so on going
                    // down.
                    sinceAir = air ? 0
                            : sinceAir == Integer.MAX_VALUE ? sinceAir : sinceAir + 1;
                    // The first depth solid blocks below each air run become the cave floor crust,
                    // skipping fluids and bedrock.
                    if (!air && sinceAir <= depth && b.getFluidState().isEmpty() && b != BEDROCK) {
                        chunk.setBlockState(pos, crust(sulfur, x, y, z), false);
                    }
                    above = b;
                }
            }
        }
    }

    /** Cinnabar in slanted bands through the sulfur. */
    private static BlockState crust(BlockState[] sulfur, int x, int y, int z) {
        // Cinnabar where the wave is under -0.75; the sine of x and z tilts the bands across the
        // column.
        return Math.sin((y * 0.3) + 2.5 * Math.sin(x * 0.11) * Math.sin(z * 0.13)) < -0.75
                ? sulfur[1] : sulfur[0];
    }

    /**
     * The rock at a height in a column: deepslate below zero, volcanic striping
     * near the surface of volcanoes, tuff under ash and chimneys, terracotta in
     * arid country and the province's layers elsewhere.
     */
    static BlockState rock(Terrain.Column c, int y) {
        // Every height below zero is deepslate, before volcanic, ash or arid checks.
        if (y < 0) return DEEPSLATE;
        // One hash per stratum, so each band is one rock all the way across its fold.
        int hash = layerHash(c, y);
        // Volcanic striping reaches 40 blocks under the ground; deeper rock falls through to the
        // province layers.
        if (c.volcanic() && y > c.ground() - VOLCANIC_DEPTH) {
            return VOLCANIC_LAYERS[hash % VOLCANIC_LAYERS.length];
        }
        // Ash and chimney columns are tuff with some calcite.
        if ((c.cover() == Terrain.Cover.IGNIMBRITE || c.cover() == Terrain.Cover.CHIMNEY
                || c.cover() == Terrain.Cover.CHIMNEY_CAP) && y > c.ground() - VOLCANIC_DEPTH) {
            // One hash in four is calcite, the rest tuff.
            return (hash & 3) == 0 ? CALCITE : TUFF;
        }
        // The && binds tighter, so savanna counts as arid only on cliff cover; badlands and desert
        // count anywhere, all within 48 blocks of the ground.
        var arid = (badlands(c.biome()) || c.biome() == com.garvitia.sim.Biome.DESERT
                || c.cover() == Terrain.Cover.CLIFF && c.biome() == com.garvitia.sim.Biome.SAVANNA)
                && y > c.ground() - ARID_DEPTH;
        // Rows are indexed by rock ordinal, so this table's row order must follow the order of
        // Rock's constants.
        BlockState[] layers = arid ? ARID_LAYERS : PROVINCE_LAYERS[c.rock().ordinal()];
        // The hash is between 0 and 65535, so the modulo always gives a valid index.
        return layers[hash % layers.length];
    }

    /** A hash of the stratum at a height, shifted by the column's fold. */
    static int layerHash(Terrain.Column c, int y) {
        // The fold moves the whole stack, so neighbouring columns with different folds show tilted
        // beds.
        int t = y + c.fold();
        // Folded strata number beds across periods: t = -1 falls in period -1 at offset 1023, bed
        // -STRATA_BEDS + STRATA_BED[1023]. Unfolded layers are six thick, so t = 13 is layer 2.
        int layer = GarviTia.terrain().foldedStrata
                ? Math.floorDiv(t, STRATA_PERIOD) * STRATA_BEDS + STRATA_BED[Math.floorMod(t, STRATA_PERIOD)]
                : Math.floorDiv(t, LAYER_THICKNESS);
        // The unsigned shift leaves 16 bits, so the result is never negative.
        return layer * 0x9E3779B1 >>> 16;
    }

    /**
     * Hangs vines above the water of a cenote on the walls of its dry
     * neighbours, from a random height on each wall down to the water.
     */
    private static void hangVines(ChunkAccess chunk, Terrain.Column[] cols, int i,
                                  Terrain.Column c, int x, int z, int lx, int lz) {
        // from[k] is the lowest vine height on wall k; MAX_VALUE means that wall gets none.
        int[] from = new int[SIDE.length];
        // Highest wall that gets vines; it bounds the loop below.
        int highest = Integer.MIN_VALUE;
        for (int k = 0; k < SIDE.length; k++) {
            Terrain.Column wall = cols[i + SIDE[k]];
            // How far wall k's ground stands above the cenote water.
            int span = wall.ground() - c.water();
            from[k] = Integer.MAX_VALUE;
            // Wet walls, walls under three blocks above the water and hashes above 0.7 get none,
            // so about 30 percent of tall walls stay bare.
            if (wall.water() >= wall.ground() || span < VINE_WALL
                    || oreHash(x, 1000 + k, z) > VINE_SHARE) continue;
            // Vines start between the water and the wall top: ground 80 over water 70 with hash
            // 0.4 gives 76, and vines fill 76 to 80.
            from[k] = wall.ground() - (int) (oreHash(x, 2000 + k, z) * span);
            highest = Math.max(highest, wall.ground());
        }
        // Heights run from just over the water to the highest vined wall, capped below the build
        // height.
        for (int y = c.water() + 1; y <= Math.min(highest, chunk.getMaxBuildHeight() - 1); y++) {
            BlockState vine = null;
            for (int k = 0; k < SIDE.length; k++) {
                if (y < from[k] || y > cols[i + SIDE[k]].ground()) continue;
                // One vine block carries a face for every wall reaching that height.
                vine = (vine == null ? Blocks.VINE.defaultBlockState() : vine).setValue(FACE[k], true);
            }
            if (vine != null) chunk.setBlockState(new BlockPos(x, y, z), vine, false);
        }
    }

    /** A share of walls, and which stretch of the wall, from the ores' own deterministic hash. */
    static final float VINE_SHARE = 0.7F;

    /**
     * Maps each block position to a value in [0, 1) with 65536 steps; fixed, so every run places
     * the same ore, moraine and vines.
     */
    static float oreHash(int x, int y, int z) {
        // The y offsets of 1000 and 2000 in hangVines take separate values from this same hash.
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 1609587929392839161L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        // Bits 40 to 55 of the mixed value, divided by 65536.
        return ((h >>> 40) & 0xFFFF) / 65536F;
    }

    /** The lowest wall above the water that gets vines. */
    static final int VINE_WALL = 3;

    /**
     * Turns vanilla ore outside the deposits back into rock, keeping an even
     * ORE_KEEP share of it.
     */
    private static void thinOres(ChunkAccess chunk, Terrain terrain) {
        // World corner, for the ore hash and column lookups.
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        // Columns and lodes are fetched only when a section holds thinnable ore, then reused for
        // the rest of the chunk.
        Terrain.Column[] cols = null;
        Deposits.Lode[] lodes = null;
        for (int si = 0; si < chunk.getSectionsCount(); si++) {
            var section = chunk.getSection(si);
            // Skips sections whose palette cannot contain a thinned ore.
            if (section.hasOnlyAir() || !section.maybeHas(b -> THINNED.contains(b.getBlock()))) continue;
            if (cols == null) {
                // A 16 by 16 grid with no border, indexed x + z * 16.
                cols = terrain.relaxedColumns(x0, z0, 16, 16);
                lodes = new Deposits.Lode[256];
                for (int i = 0; i < 256; i++) {
                    lodes[i] = terrain.lode(x0 + (i & 15), z0 + (i >> 4), cols[i]);
                }
            }
            // Section index to the section's lowest block height.
            int y0 = chunk.getSectionYFromSectionIndex(si) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Only thinnable ore is touched; plain rock and other blocks stay.
                        if (!THINNED.contains(section.getBlockState(x, y, z).getBlock())) continue;
                        // A hash under 0.35 keeps the ore; every block gets its own value, so the
                        // kept share spreads evenly.
                        if (oreHash(x0 + x, y0 + y, z0 + z) < ORE_KEEP) continue;
                        Terrain.Column c = cols[x + z * 16];
                        Deposits.Lode l = lodes[x + z * 16];
                        // Ore the lode itself would place at this height also stays; the rest
                        // becomes the column's rock.
                        if (l == null || Deposits.ore(l, y0 + y, c.ground(),
                                layerHash(c, y0 + y), oreHash(x0 + x, y0 + y, z0 + z))
                                == Deposits.Ore.NONE) {
                            section.setBlockState(x, y, z, rock(c, y0 + y), false);
                        }
                    }
                }
            }
        }
    }

    /** The ground a column wears, from its cover, slope, wetness and biome. */
    private static Surface surface(Terrain.Column c, int slope, boolean wet) {
        // Covers that fix the ground are tested first, so springs, travertine, chimneys and sinter
        // wear their ground at any slope or wetness.
        if (c.cover() == Terrain.Cover.SPRING) return SPRING;
        if (c.cover() == Terrain.Cover.TRAVERTINE) return TRAVERTINE;
        if (c.cover() == Terrain.Cover.CHIMNEY) return ROCK;
        if (c.cover() == Terrain.Cover.CHIMNEY_CAP) return CHIMNEY_CAP;
        if (c.cover() == Terrain.Cover.SINTER) return (c.ground() & 1) == 0 ? SINTER : SINTER_STAINED;
        // Ponds are floored with mud or clay.
        if (wet && c.cover() == Terrain.Cover.POND) return (c.fold() & 2) == 0 ? MUD : CLAY;
        // Water more than 8 over the ground has gravel floors; shallower floors are beach sand.
        if (wet) return c.water() - c.ground() > 8 ? GRAVEL : BEACH;
        // The + binds tighter than &, so one in four values of fold plus ground gives stone scree,
        // the rest gravel.
        if (scree(c, slope)) return (c.fold() + c.ground() & 3) == 0 ? SCREE_STONE : GRAVEL;
        // Steep ground, and cliffs sooner, is bare rock; deserts keep their sand.
        if (slope < CLIFF_STEP && (c.cover() != Terrain.Cover.CLIFF || slope < 2)
                || c.biome() == com.garvitia.sim.Biome.DESERT) {
            // Banks take their ground from the biome; other biomes pick sand or gravel by fold bit
            // 2.
            if (c.cover() == Terrain.Cover.BANK) {
                return switch (c.biome()) {
                    case RAINFOREST, TROPICAL_SEASONAL_FOREST, MANGROVE, SWAMP -> MUD;
                    case DESERT, SAVANNA, STEPPE, GRASSLAND -> SAND_BANK;
                    case TUNDRA, TAIGA, ICE_CAP, SNOWY_PEAKS, ROCKY_PEAKS -> GRAVEL;
                    default -> (c.fold() & 2) == 0 ? SAND_BANK : GRAVEL;
                };
            }
            if (c.cover() == Terrain.Cover.SALT) return SALT;
            if (c.cover() == Terrain.Cover.GRAVEL) return GRAVEL;
            // Land near sea level is beach, except in marshes.
            if (c.ground() <= 64 && c.biome() != com.garvitia.sim.Biome.SWAMP
                    && c.biome() != com.garvitia.sim.Biome.MANGROVE) return BEACH;
            // Snowy biomes keep snow ground even on volcanic or ash cover.
            boolean snowy = switch (c.biome()) {
                case TUNDRA, ICE_CAP, SNOWY_PEAKS, SNOWY_SLOPES, JAGGED_PEAKS, GROVE, SNOWY_BEACH,
                        SNOWY_TAIGA, SNOWY_PLAINS, ICE_SPIKES -> true;
                default -> false;
            };
            // Volcanic land outside the snowy biomes is bare rock, so rock() shows its volcanic
            // striping.
            if (c.volcanic() && !snowy) return ROCK;
            if (c.cover() == Terrain.Cover.ASH && !snowy) return ASH;
            // Biome ground; anything not listed is grass.
            return switch (c.biome()) {
                case MANGROVE -> MUD;
                case DESERT -> SAND;
                case TUNDRA, GROVE, SNOWY_TAIGA -> SNOWY_GRASS;
                case ICE_CAP, SNOWY_PEAKS, SNOWY_SLOPES, JAGGED_PEAKS, SNOWY_PLAINS, ICE_SPIKES -> SNOW_PACK;
                case ROCKY_PEAKS, STONY_SHORE -> ROCK;
                case SNOWY_BEACH, BEACH -> BEACH;
                case OLD_GROWTH_PINE_TAIGA -> PODZOL;
                case BADLANDS, ERODED_BADLANDS -> RED_SAND;
                case WOODED_BADLANDS -> COARSE;
                case TEMPERATE_RAINFOREST -> PODZOL;
                default -> GRASS;
            };
        }
        // Steep or cliff ground outside deserts is bare rock.
        return ROCK;
    }

    /** Terracotta bands for rocky rainforest ground. */
    private static final Surface[] RAINFOREST_BANDS = {
            new Surface(Blocks.TERRACOTTA.defaultBlockState(), Blocks.TERRACOTTA.defaultBlockState(), false),
            new Surface(Blocks.LIGHT_GRAY_TERRACOTTA.defaultBlockState(), Blocks.TERRACOTTA.defaultBlockState(), false),
            new Surface(Blocks.CYAN_TERRACOTTA.defaultBlockState(), Blocks.TERRACOTTA.defaultBlockState(), false),
            new Surface(Blocks.LIGHT_BLUE_TERRACOTTA.defaultBlockState(), Blocks.TERRACOTTA.defaultBlockState(), false),
    };

    /** Grass and beach ground replaced to suit some Biomes O' Plenty biomes. */
    private static Surface moddedGround(ChunkAccess chunk, Surface s, Terrain.Column c, int x, int z) {
        // Only grass and beach ground can change.
        if (s != GRASS && s != BEACH) return s;
        // The chunk's biome at the ground height, in quarter-block coordinates.
        var key = chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(c.ground()),
                QuartPos.fromBlock(z)).unwrapKey();
        // Only biomes in the biomesoplenty namespace are touched.
        if (key.isEmpty() || !key.get().location().getNamespace().equals("biomesoplenty")) return s;
        // The same patch noise drives all the choices below, so they come in patches rather than
        // single blocks.
        float patch = GarviTia.terrain().patch(x, z);
        return switch (key.get().location().getPath()) {
            case "redwood_forest" -> s == GRASS ? PODZOL : s;
            case "old_growth_woodland" -> s == GRASS && patch > 0.30F ? COARSE : s;
            case "lush_savanna" -> {
                // When the looked-up block is air, the grass is kept.
                BlockState orange = BuiltInRegistries.BLOCK.get(
                        ResourceLocation.fromNamespaceAndPath("biomesoplenty", "orange_sand")).defaultBlockState();
                yield s == GRASS && patch > 0.24F && !orange.isAir()
                        ? new Surface(orange, Blocks.DIRT.defaultBlockState(), false) : s;
            }
            // Bands by patch value: 0.09 to 0.20 plain terracotta, to 0.30 light grey, to 0.38
            // cyan, higher light blue.
            case "rocky_rainforest" -> s == GRASS && patch > 0.09F
                    ? RAINFOREST_BANDS[patch > 0.38F ? 3 : patch > 0.30F ? 2 : patch > 0.20F ? 1 : 0] : s;
            // Both grass and beach ground become gravel here.
            case "gravel_beach" -> GRAVEL;
            default -> s;
        };
    }

    private static boolean scree(Terrain.Column c, int slope) {
        // Scree steeper than a step of 4 is not scree, so it falls through to bare rock in
        // surface.
        return c.cover() == Terrain.Cover.SCREE && slope < CLIFF_STEP;
    }

    /**
     * Biomes whose ground goes bare in fill wherever snowStays rejects it.
     */
    private static boolean alpine(com.garvitia.sim.Biome b) {
        return b == com.garvitia.sim.Biome.SNOWY_PEAKS || b == com.garvitia.sim.Biome.JAGGED_PEAKS
                || b == com.garvitia.sim.Biome.SNOWY_SLOPES || b == com.garvitia.sim.Biome.ICE_CAP
                || b == com.garvitia.sim.Biome.SNOWY_PLAINS || b == com.garvitia.sim.Biome.ICE_SPIKES;
    }

    /** Whether snow holds on a slope; shade and the patch noise let it hold on steeper ground. */
    static boolean snowStays(int slope, boolean shaded, float patch) {
        // An unshaded slope of 1 with patch 0 has a limit of 0.8 and holds none; shaded with patch
        // 0.2 the limit is 2.2 and it holds. Flat ground holds whenever patch is above -0.5.
        return patch > -SNOW_SCOUR && slope <= SNOW_SLOPE + (shaded ? SNOW_SHADE : 0)
                + SNOW_PATCH * patch;
    }

    /**
     * Badlands of any kind take arid striping at any slope in rock().
     */
    private static boolean badlands(com.garvitia.sim.Biome b) {
        return b == com.garvitia.sim.Biome.BADLANDS || b == com.garvitia.sim.Biome.WOODED_BADLANDS
                || b == com.garvitia.sim.Biome.ERODED_BADLANDS;
    }

    /**
     * Frays the edges of desert sand and steppe grass by aridity: less arid
     * desert turns to grass and coarse dirt, more arid steppe to sand and
     * coarse dirt.
     */
    private static Surface dryEdge(Surface s, Terrain.Column c, int x, int z) {
        // Grassland frays like steppe.
        boolean desert = c.biome() == com.garvitia.sim.Biome.DESERT;
        boolean steppe = c.biome() == com.garvitia.sim.Biome.STEPPE
                || c.biome() == com.garvitia.sim.Biome.GRASSLAND;
        // Only plain desert sand and steppe grass fray; any other surface is returned as it is.
        if (!(desert && s == SAND || steppe && s == GRASS)) return s;
        Terrain terrain = GarviTia.terrain();
        float dry = terrain.aridity(x, z, c.ground());
        // Patch noise shifted to centre on 0.5, compared against the open or bare share below.
        float patch = 0.5F + 0.5F * terrain.patch(x, z);
        if (desert) {
            // Aridity 0.4 gives open 0.5: patch under 0.25 is grass, under 0.5 coarse dirt, the
            // rest stays sand; at 0.3 or less all stays sand.
            float open = Math.clamp((dry - DESERT_EDGE) / (0.5F - DESERT_EDGE), 0.0F, 1.0F);
            return patch < open * 0.5F ? GRASS : patch < open ? COARSE : s;
        }
        // Aridity 0.65 gives bare 0.5: patch under 0.2 is sand, under 0.35 coarse dirt, the rest
        // grass.
        float bare = Math.clamp((STEPPE_EDGE - dry) / 0.3F, 0.0F, 1.0F);
        return patch < bare * 0.4F ? SAND : patch < bare * 0.7F ? COARSE : s;
    }

    /** Whether the water surface of a column freezes. */
    private static boolean frozen(Terrain terrain, Terrain.Column c, int x, int z) {
        // Temperature is read at the water height, so a high lake can freeze while the sea below
        // stays open.
        return terrain.snowLine ? terrain.snowTemperature(x, z, c.water()) < 0.0F : frozen(c.biome());
    }

    /** Ground too warm to hold snow. */
    private static boolean warmGround(Surface s) {
        // Thermal and magma ground, which keeps no snow layer in fill.
        return s == SPRING || s == SINTER || s == SINTER_STAINED
                || s == MAGMA_PATCH || s == TRAVERTINE;
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // Runs the features the filtered settings leave, so the passes below see the placed ore
        // and snow.
        super.applyBiomeDecoration(level, chunk, structures);
        Terrain terrain = GarviTia.terrain();
        // Thinning runs after decoration, so vanilla ore features placed above are thinned too.
        if (terrain.deposits) {
            thinOres(chunk, terrain);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        // Gravel on the ocean floor with fluid directly above becomes sand; below is reused for
        // the block over it.
        if (terrain.noGravel) {
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int x = x0 + lx;
                    int z = z0 + lz;
                    // The top solid block under any fluid, one below the heightmap value.
                    int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
                    if (level.getBlockState(pos.set(x, y, z)).is(Blocks.GRAVEL)
                            && !level.getFluidState(below.set(x, y + 1, z)).isEmpty()) {
                        level.setBlock(pos, Blocks.SAND.defaultBlockState(), 2);
                    }
                }
            }
        }
        // Snow and ice follow the snow line rather than the biomes.
        if (!terrain.snowLine) return;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int x = x0 + lx;
                int z = z0 + lz;
                // The highest block of the column, one below the world surface value.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                BlockState b = level.getBlockState(pos.set(x, y, z));
                boolean cold = terrain.snowTemperature(x, z, y) < 0.0F;
                if (b.is(Blocks.SNOW)) {
                    BlockState under = level.getBlockState(below.set(x, y - 1, z));
                    // Snow melts where the air is above zero or the block under it is bare rock,
                    // and grass beneath loses its snowy look.
                    if (!cold || bareRock(under)) {
                        level.setBlock(pos, AIR, 2);
                        if (under.hasProperty(SnowyDirtBlock.SNOWY)) {
                            level.setBlock(below, under.setValue(SnowyDirtBlock.SNOWY, false), 2);
                        }
                    }
                } else if (b.is(Blocks.ICE)) {
                    // Ice on a column above zero melts back to water.
                    if (!cold) level.setBlock(pos, WATER, 2);
                } else if (cold && b.getFluidState().isEmpty() && !bareRock(b)
                        && level.getBlockState(below.set(x, y + 1, z)).isAir()
                        && SNOW.canSurvive(level, below)) {
                    // Cold, dry, non-bare tops with air above get a snow layer where snow can
                    // survive, and grass under it turns snowy.
                    level.setBlock(below, SNOW, 2);
                    if (b.hasProperty(SnowyDirtBlock.SNOWY)) {
                        level.setBlock(pos, b.setValue(SnowyDirtBlock.SNOWY, true), 2);
                    }
                }
            }
        }
    }

    /** Rock and ice that snow does not settle on. */
    private static final Set<Block> BARE = new HashSet<>();

    static {
        // Every rock fill or rock() can lay, plus magma, stone, blue ice and moraine, so snow
        // never settles on bare rock.
        for (BlockState[] layers : PROVINCE_LAYERS) for (BlockState s : layers) BARE.add(s.getBlock());
        for (BlockState s : ARID_LAYERS) BARE.add(s.getBlock());
        for (BlockState s : VOLCANIC_LAYERS) BARE.add(s.getBlock());
        BARE.add(Blocks.MAGMA_BLOCK);
        BARE.add(Blocks.STONE);
        BARE.add(Blocks.BLUE_ICE);
        BARE.add(Blocks.COBBLED_DEEPSLATE);
    }

    /**
     * Compared by block, so any state of a bare block counts.
     */
    private static boolean bareRock(BlockState b) {
        return BARE.contains(b.getBlock());
    }

    /**
     * Frozen water biomes, used by frozen when the snow line is off.
     */
    private static boolean frozen(com.garvitia.sim.Biome b) {
        return b == com.garvitia.sim.Biome.FROZEN_OCEAN || b == com.garvitia.sim.Biome.DEEP_FROZEN_OCEAN
                || b == com.garvitia.sim.Biome.FROZEN_RIVER;
    }

    /** The surface is already laid in fill. */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random,
                             ChunkAccess chunk) {
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Read from the plain terrain column, without structure reshaping.
        Terrain.Column c = GarviTia.terrain().column(x, z);
        boolean floor = type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG;
        // Heights are one above the top block: ground 70 by water 63 gives 71 for both; ground 50
        // under water 63 gives 51 on the floor and 64 on the surface.
        return (floor ? c.ground() : Math.max(Math.max(c.ground(), c.water()), c.ice())) + 1;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // A simple column for structure placement: stone to the ground, then water, then packed
        // ice, then air.
        Terrain.Column c = GarviTia.terrain().column(x, z);
        BlockState[] states = new BlockState[level.getHeight()];
        for (int i = 0; i < states.length; i++) {
            int y = level.getMinBuildHeight() + i;
            // Ground 60, water 63 and no ice give stone to 60, water from 61 to 63, air above.
            states[i] = y <= c.ground() ? STONE : y <= c.water() ? WATER : y <= c.ice() ? PACKED_ICE : AIR;
        }
        return new NoiseColumn(level.getMinBuildHeight(), states);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
        // Debug line with latitude, longitude, biome and ground height from the same terrain the
        // generator reads.
        Terrain terrain = GarviTia.terrain();
        Terrain.Column c = terrain.column(pos.getX(), pos.getZ());
        // Sign picks the hemisphere: negative latitude prints S, negative longitude W.
        double lat = terrain.latitude(pos.getZ());
        double lon = terrain.longitude(pos.getX());
        // The height is shown in blocks and in metres converted by the terrain.
        info.add(String.format("Tectonic: %.2f°%s %.2f°%s, %s, ground %d (%.0f m)",
                Math.abs(lat), lat >= 0 ? "N" : "S", Math.abs(lon), lon >= 0 ? "E" : "W",
                c.biome(), c.ground(), terrain.toMetres(c.ground())));
    }
}
