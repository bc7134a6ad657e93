/*
 * Turns the tectonic simulation's biome for each column into a Minecraft biome, and picks a cave
 * biome deep below the ground. The constructor resolves, once, a list of registry holders for
 * every simulation biome from the chosen palette, plus the cave biomes and the optional newer
 * ones. getNoiseBiome memoises the surface pick per thread in sixteen slots keyed by quart column.
 * It reads ground height and rock only when a cave biome may apply, then hands deep points to
 * underground. collectPossibleBiomes reports the same holders, gated by the same terrain flags.
 */
package com.garvitia.mod;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.garvitia.sim.Biome;
import com.garvitia.sim.Rock;
import com.garvitia.sim.Terrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.neoforged.fml.ModList;

/**
 * Maps the simulation's {@link Biome} to Minecraft biomes, using the palette
 * named by {@code pack}.
 */
public final class TectonicBiomeSource extends BiomeSource {

    /** Vanilla biomes. */
    static final String VANILLA = "vanilla";
    /** Biomes O' Plenty palette. */
    static final String BOP = "biomesoplenty";
    /** Biomes O' Plenty with several variants per biome. */
    static final String BOP_VARIED = "biomesoplenty_varied";
    /** Pick the palette by whether Biomes O' Plenty is loaded. */
    static final String AUTO = "auto";

    /**
     * Reads the biome registry through RegistryOps and an optional "pack" string that defaults to
     * vanilla; the getter writes back the resolved pack, so "auto" is saved as the palette it
     * settled on.
     */
    public static final MapCodec<TectonicBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    RegistryOps.retrieveGetter(Registries.BIOME),
                    Codec.STRING.optionalFieldOf("pack", VANILLA).forGetter(s -> s.pack)
            ).apply(instance, TectonicBiomeSource::new));

    /**
     * Resolved palette name; the constructor replaces "auto" with BOP_VARIED or VANILLA, so "auto"
     * is never stored here.
     */
    private final String pack;
    /**
     * After construction every simulation biome maps to a non-empty list; a one-element list lets
     * getNoiseBiome skip the variety lookup.
     */
    private final Map<Biome, List<Holder<net.minecraft.world.level.biome.Biome>>> biomes =
            new EnumMap<>(Biome.class);

    /** Per-thread memo of the last column seen in each of the 16 quart slots. */
    private record ColumnCache(long[] keys, Holder<?>[] values, Biome[] sim, int[] ground,
                               Rock[] rock, boolean[] volcanic) {}
    /**
     * Each thread gets its own arrays, so slots are filled without locking; keys start at
     * Long.MIN_VALUE to mark every slot as not yet filled.
     */
    private final ThreadLocal<ColumnCache> cache = ThreadLocal.withInitial(() -> {
        long[] keys = new long[16];
        Arrays.fill(keys, Long.MIN_VALUE);
        return new ColumnCache(keys, new Holder<?>[16], new Biome[16], new int[16], new Rock[16], new boolean[16]);
    });

    /** Blocks of depth below the ground before the cave biomes take over. */
    static final int UNDER_DEPTH = 24;
    /** Above this height the surface biome is always used. */
    static final int UNDER_TOP = 48;
    /** Deep dark only at or below this height. */
    static final int DEEP_DARK_Y = -16;
    static final int DEEP_DARK_LAND = 40;

    /** Marks a column whose ground height hasn't been read yet. */
    private static final int UNKNOWN = Integer.MIN_VALUE;

    /**
     * Looked up with getOrThrow in the constructor, so these three are never null.
     */
    private final Holder<net.minecraft.world.level.biome.Biome> dripstone;
    private final Holder<net.minecraft.world.level.biome.Biome> lush;
    private final Holder<net.minecraft.world.level.biome.Biome> deepDark;

    /** Share of land that wears its newer sibling. */
    static final float NEW_SHARE = 0.2f;

    /** Offset of the variety lookup that picks the newer sibling, so it doesn't follow the variant choice. */
    static final int NEW_OFFSET = 8192;

    /** Newer siblings from {@code vanillabackport}; empty without the mod. */
    private final Map<Biome, Holder<net.minecraft.world.level.biome.Biome>> newer =
            new EnumMap<>(Biome.class);

    /** Sulfur caves from {@code vanillabackport}, or null without it. */
    private final Holder<net.minecraft.world.level.biome.Biome> sulfur;

    public TectonicBiomeSource(HolderGetter<net.minecraft.world.level.biome.Biome> registry, String pack) {
        // With "auto", the varied palette is used only when Biomes O' Plenty is loaded; any other
        // string is kept, and a name matching neither palette yields empty id lists and so
        // all-vanilla biomes.
        this.pack = AUTO.equals(pack)
                ? (ModList.get().isLoaded("biomesoplenty") ? BOP_VARIED : VANILLA)
                : pack;
        for (Biome b : Biome.values()) {
            // The plain palette yields at most one id; a biome without one gets an empty list and
            // falls through to vanilla below.
            List<String> ids = BOP_VARIED.equals(this.pack) ? varied(b)
                    : BOP.equals(this.pack) && biomesOPlenty(b) != null
                            ? List.of("biomesoplenty:" + biomesOPlenty(b)) : List.of();
            List<Holder<net.minecraft.world.level.biome.Biome>> found = new ArrayList<>();
            for (String id : ids) {
                // Ids the registry lacks are skipped; an empty result falls
                // back to vanilla for that biome alone.
                registry.get(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(id))).ifPresent(found::add);
            }
            if (found.isEmpty()) {
                // Vanilla fallback uses the "minecraft" namespace and throws if the registry lacks
                // it, so every mapped vanilla id must exist.
                found.add(registry.getOrThrow(ResourceKey.create(Registries.BIOME,
                        ResourceLocation.withDefaultNamespace(vanilla(b)))));
            }
            biomes.put(b, found);
        }
        this.dripstone = registry.getOrThrow(ResourceKey.create(Registries.BIOME,
                ResourceLocation.withDefaultNamespace("dripstone_caves")));
        this.lush = registry.getOrThrow(ResourceKey.create(Registries.BIOME,
                ResourceLocation.withDefaultNamespace("lush_caves")));
        this.deepDark = registry.getOrThrow(ResourceKey.create(Registries.BIOME,
                ResourceLocation.withDefaultNamespace("deep_dark")));
        // Only present while vanillabackport is loaded.
        optional(registry, "pale_garden").ifPresent(h -> newer.put(Biome.DARK_FOREST, h));
        optional(registry, "dappled_forest").ifPresent(h -> newer.put(Biome.TEMPERATE_FOREST, h));
        // Null when the mod or the biome is missing; both uses of sulfur check for null or filter
        // it out.
        this.sulfur = optional(registry, "sulfur_caves").orElse(null);
    }

    /** Looks up a {@code vanillabackport} biome; empty while the mod is absent. */
    private static Optional<Holder<net.minecraft.world.level.biome.Biome>> optional(
            HolderGetter<net.minecraft.world.level.biome.Biome> registry, String id) {
        // The mod check comes first, so a registry entry of the same id is ignored unless
        // vanillabackport is loaded.
        if (!ModList.get().isLoaded("vanillabackport")) return Optional.empty();
        // The map call only widens the holder reference to the plain Holder type the fields use.
        return registry.get(ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id)))
                .map(h -> h);
    }

    /** Candidate ids for the varied palette; a repeated id weighs more. */
    static List<String> varied(Biome b) {
        // Mixing the vanilla id into the lists lets a palette keep the vanilla biome as one of the
        // options; getNoiseBiome picks an index by variety, so each repeat widens that entry's
        // share.
        String v = "minecraft:" + vanilla(b);
        String p = "biomesoplenty:";
        return switch (b) {
            // Tundra appears twice out of three, so it covers about two thirds of tundra land and
            // muskeg the rest.
            case TUNDRA -> List.of(p + "tundra", p + "muskeg", p + "tundra");
            case TAIGA -> List.of(v, p + "maple_woods", p + "fir_clearing", v);
            case SNOWY_TAIGA -> List.of(p + "snowy_coniferous_forest",
                    p + "snowy_fir_clearing", v, p + "snowy_maple_woods");
            case TEMPERATE_RAINFOREST -> List.of(p + "coniferous_forest", p + "redwood_forest", v);
            case TEMPERATE_FOREST -> List.of(p + "woodland", p + "seasonal_forest",
                    v, p + "forested_field");
            case GRASSLAND -> List.of(p + "grassland", p + "field", v, p + "pasture");
            case STEPPE -> List.of(p + "prairie", p + "shrubland", p + "scrubland");
            case SAVANNA -> List.of(v, p + "lush_savanna", v, p + "dryland");
            case RAINFOREST -> List.of(p + "rainforest", v, p + "rocky_rainforest");
            case SWAMP -> List.of(p + "bayou", p + "marsh", p + "wetland");
            case WINDSWEPT_HILLS -> List.of(p + "highland", p + "moor", v);
            case DARK_FOREST -> List.of(p + "old_growth_woodland", v);
            case BIRCH_FOREST, OLD_GROWTH_BIRCH_FOREST -> List.of(v, p + "aspen_glade");
            case FLOWER_FOREST -> List.of(v, p + "lavender_field");
            case BEACH -> List.of(v, p + "dune_beach", v);
            case STONY_SHORE -> List.of(p + "gravel_beach", v);
            case OASIS -> List.of(p + "tropics");
            // Biomes with no list here get the vanilla fallback in the constructor.
            default -> List.of();
        };
    }

    /** Biomes O' Plenty id for a biome, or null to use vanilla's. */
    static String biomesOPlenty(Biome b) {
        // Used only by the plain Biomes O' Plenty palette; null sends the biome to its vanilla id.
        return switch (b) {
            case TUNDRA -> "tundra";
            case SNOWY_TAIGA -> "snowy_coniferous_forest";
            case TEMPERATE_RAINFOREST -> "coniferous_forest";
            case TEMPERATE_FOREST -> "woodland";
            case GRASSLAND -> "grassland";
            case STEPPE -> "prairie";
            case RAINFOREST -> "rainforest";
            case SWAMP -> "bayou";
            case WINDSWEPT_HILLS -> "highland";
            case DARK_FOREST -> "old_growth_woodland";
            case STONY_SHORE -> "gravel_beach";
            case OASIS -> "tropics";
            default -> null;
        };
    }


    /**
     * The switch has no default, so the compiler demands a case for every Biome constant; several
     * simulation biomes share one vanilla id, such as GRASSLAND and STEPPE both giving plains.
     */
    static String vanilla(Biome b) {
        return switch (b) {
            case TUNDRA -> "snowy_plains";
            case TAIGA -> "taiga";
            case SNOWY_TAIGA -> "snowy_taiga";
            case TEMPERATE_RAINFOREST -> "old_growth_spruce_taiga";
            case TEMPERATE_FOREST -> "forest";
            case GRASSLAND -> "plains";
            case STEPPE -> "plains";
            case SAVANNA -> "savanna";
            case RAINFOREST -> "jungle";
            case SWAMP -> "swamp";
            case WINDSWEPT_HILLS -> "windswept_hills";
            case DARK_FOREST -> "dark_forest";
            case BIRCH_FOREST -> "birch_forest";
            case OLD_GROWTH_BIRCH_FOREST -> "old_growth_birch_forest";
            case FLOWER_FOREST -> "flower_forest";
            case BEACH -> "beach";
            case STONY_SHORE -> "stony_shore";
            case OASIS -> "sparse_jungle";
            case FROZEN_OCEAN -> "frozen_ocean";
            case DEEP_OCEAN -> "deep_ocean";
            case OCEAN -> "ocean";
            case WARM_OCEAN -> "warm_ocean";
            case ICE_CAP -> "ice_spikes";
            case DESERT -> "desert";
            case TROPICAL_SEASONAL_FOREST -> "sparse_jungle";
            case SNOWY_PEAKS -> "frozen_peaks";
            case ROCKY_PEAKS -> "stony_peaks";
            case MANGROVE -> "mangrove_swamp";
            case RIVER -> "river";
            case FROZEN_RIVER -> "frozen_river";
            case SNOWY_BEACH -> "snowy_beach";
            case COLD_OCEAN -> "cold_ocean";
            case LUKEWARM_OCEAN -> "lukewarm_ocean";
            case DEEP_COLD_OCEAN -> "deep_cold_ocean";
            case DEEP_LUKEWARM_OCEAN -> "deep_lukewarm_ocean";
            case DEEP_FROZEN_OCEAN -> "deep_frozen_ocean";
            case MEADOW -> "meadow";
            case GROVE -> "grove";
            case SNOWY_SLOPES -> "snowy_slopes";
            case JAGGED_PEAKS -> "jagged_peaks";
            case CHERRY_GROVE -> "cherry_grove";
            case OLD_GROWTH_PINE_TAIGA -> "old_growth_pine_taiga";
            case BADLANDS -> "badlands";
            case WOODED_BADLANDS -> "wooded_badlands";
            case ERODED_BADLANDS -> "eroded_badlands";
            case SNOWY_PLAINS -> "snowy_plains";
            case ICE_SPIKES -> "ice_spikes";
        };
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<net.minecraft.world.level.biome.Biome>> collectPossibleBiomes() {
        // Without a terrain only the palette biomes are reported; distinct drops shared holders,
        // such as plains listed for two simulation biomes.
        Terrain t = GarviTia.terrainOrNull();
        Stream<Holder<net.minecraft.world.level.biome.Biome>> surface = biomes.values().stream().flatMap(Collection::stream);
        if (t != null && t.newBiomes) {
            surface = Stream.concat(surface, Stream.concat(newer.values().stream(), Stream.ofNullable(sulfur)));
        }
        return (t != null && t.undergroundBiomes ? Stream.concat(surface, Stream.of(dripstone, lush, deepDark)) : surface).distinct();
    }

    /**
     * Surface biome of the column, memoised per quart slot, or a cave biome
     * when deep enough below the ground.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        ColumnCache c = cache.get();
        // x fills the high 32 bits and z the low 32; the mask stops a negative z from
        // sign-extending over x, so x=1, z=-1 gives 0x00000001FFFFFFFF.
        long key = (long) x << 32 | z & 0xffffffffL;
        // Low two bits of x and z give 0..15, so the 4×4 quart columns of one block area never
        // share a slot; x=5, z=-2 gives 1 | 2<<2 = 9.
        int slot = (x & 3) | (z & 3) << 2;

        // Quart coordinates are scaled to block coordinates before querying the terrain.
        int bx = QuartPos.toBlock(x), by = QuartPos.toBlock(y), bz = QuartPos.toBlock(z);
        Terrain terrain = GarviTia.terrain();
        if (c.keys[slot] != key) {
            c.keys[slot] = key;
            c.sim[slot] = terrain.biomeAtCached(bx, bz);
            List<Holder<net.minecraft.world.level.biome.Biome>> options = biomes.get(c.sim[slot]);
            // The variety value times the list size is truncated to an index; 0.7 with three
            // options picks index 2.
            c.values[slot] = options.size() == 1 ? options.get(0)
                    : options.get((int) (terrain.variety(bx, bz) * options.size()));
            Holder<net.minecraft.world.level.biome.Biome> n = terrain.newBiomes ? newer.get(c.sim[slot]) : null;
            // Sampling variety at a shifted position keeps this choice apart from the variant
            // pick; values below 0.2 swap in the newer sibling on about a fifth of that biome's
            // land.
            if (n != null && terrain.variety(bx + NEW_OFFSET, bz + NEW_OFFSET) < NEW_SHARE) c.values[slot] = n;
            // Resetting ground forces a fresh column read for the new key instead of reusing the
            // previous column's data.
            c.ground[slot] = UNKNOWN;
        }

        // With cave biomes off, or above height 48, the memoised surface biome is returned and the
        // column is never read.
        if (!terrain.undergroundBiomes || by > UNDER_TOP) return (Holder<net.minecraft.world.level.biome.Biome>) c.values[slot];

        // The column is only read once a cave biome may apply.
        if (c.ground[slot] == UNKNOWN) {
            // The column is read once per slot key and its ground, rock and volcanic flag kept for
            // later heights.
            Terrain.Column col = terrain.column(bx, bz);
            c.ground[slot] = col.ground();
            c.rock[slot] = col.rock();
            c.volcanic[slot] = col.volcanic();
        }
        // Points less than 24 blocks below the ground stay surface; with ground 70, height 50
        // (depth 20) stays surface while height 40 (depth 30) goes on.
        if (c.ground[slot] - by < UNDER_DEPTH) return (Holder<net.minecraft.world.level.biome.Biome>) c.values[slot];
        // Sulfur caves under volcanic or arc rock.
        if ((c.volcanic[slot] || c.rock[slot] == Rock.ARC) && sulfur != null && terrain.newBiomes) return sulfur;
        // Reached only at depth 24 or more where sulfur caves don't apply.
        return underground(by, c.ground[slot], c.rock[slot], c.sim[slot],
                (Holder<net.minecraft.world.level.biome.Biome>) c.values[slot]);
    }

    /** Cave biome under a column, or the surface biome where none applies. */
    private Holder<net.minecraft.world.level.biome.Biome> underground(
            int y, int ground, Rock rock,
            Biome above, Holder<net.minecraft.world.level.biome.Biome> surface) {
        // Deep dark needs height at most -16, ground at least 103 and craton or orogen rock; being
        // tested first, it wins over dripstone and lush.
        if (y <= DEEP_DARK_Y && ground >= 103
                && (rock == Rock.CRATON || rock == Rock.OROGEN)) {
            return deepDark;
        }
        // Basin rock gives dripstone whatever biome lies above.
        if (rock == Rock.BASIN) return dripstone;
        // Lush caves under wet surface biomes.
        boolean wet = switch (above) {
            case TEMPERATE_RAINFOREST, RAINFOREST, SWAMP, TROPICAL_SEASONAL_FOREST, MANGROVE -> true;
            default -> false;
        };
        // Anything neither wet nor matched above keeps the surface biome underground.
        return wet ? lush : surface;
    }

}
