/*
 * Starts a world with seed 42 through TestGame and checks the mod's biome source against the
 * planet's Terrain: surface biomes are the vanilla counterparts of the planet's biomes and are
 * what chunks store, and cave biomes follow the rock, height and biome of the column above. The
 * second test runs the biome source codec on pack "auto", first with a ModList that includes
 * biomesoplenty and then with the game's own list, and checks what pack is written back.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.garvitia.sim.Biome;
import com.garvitia.sim.Rock;
import com.garvitia.sim.Terrain;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

class BiomeSourceTest {
    /**
     * One default sampler is passed to every getNoiseBiome call in these tests.
     */
    private static final Climate.Sampler SAMPLER = new Climate.Sampler();

    private static String id(Holder<net.minecraft.world.level.biome.Biome> biome) {
        // Only the path is compared, so minecraft:deep_dark becomes deep_dark.
        return biome.unwrapKey().orElseThrow().location().getPath();
    }

    @Test
    void biomesComeFromThePlanetAndCavesFromTheGroundAbove(@TempDir Path world) throws Exception {
        MinecraftServer server = TestGame.start(world, 42);
        Terrain t = GarviTia.terrain();
        BiomeSource source = server.overworld().getGenerator().getBiomeSource();
        assertTrue(t.undergroundBiomes);

        // The surface wears the vanilla biome of the planet's biome, and the chunk keeps what the source gave.
        int[] at = t.blockOf(t.spawnCell);
        // The shift by 2 turns block coordinates into quarter coordinates: y 100 becomes 25.
        Holder<net.minecraft.world.level.biome.Biome> surface = source.getNoiseBiome(at[0] >> 2, 100 >> 2, at[1] >> 2, SAMPLER);
        assertEquals(TectonicBiomeSource.vanilla(t.biomeAtCached(at[0], at[1])), id(surface));
        // The chunk holds the very holder that the source returned, not an equal copy.
        assertSame(surface, server.overworld().getChunk(at[0] >> 4, at[1] >> 4).getNoiseBiome(at[0] >> 2, 100 >> 2, at[1] >> 2));

        // Under the ground: dripstone in basins, deep dark deep under high old rock, lush caves under
        // wet land, and the surface biome everywhere else; nothing within 24 blocks of the ground or above 48.
        int[] basin = find(t, c -> c.rock() == Rock.BASIN && !c.volcanic() && c.ground() > 70);
        assertEquals("dripstone_caves", cave(source, basin, -20));
        // 20 blocks under the ground is within the 24-block band, so the surface biome still holds
        // there.
        assertEquals(surfaceOf(source, basin), cave(source, basin, t.column(basin[0], basin[1]).ground() - 20));
        int[] deep = find(t, c -> (c.rock() == Rock.CRATON || c.rock() == Rock.OROGEN) && !c.volcanic() && c.ground() >= 103);
        assertEquals("deep_dark", cave(source, deep, -16));
        // deep_dark at y -16 but not at -12 pins the depth at which it starts under this column.
        assertNotEquals("deep_dark", cave(source, deep, -12));
        int[] wet = find(t, c -> c.rock() != Rock.BASIN && c.rock() != Rock.ARC && !c.volcanic() && c.ground() > 70
                && (c.biome() == Biome.RAINFOREST || c.biome() == Biome.SWAMP || c.biome() == Biome.TEMPERATE_RAINFOREST));
        assertEquals("lush_caves", cave(source, wet, -40));
        int[] dry = find(t, c -> c.rock() == Rock.OCEANIC && !c.volcanic() && c.ground() > 70 && c.ground() < 103
                && (c.biome() == Biome.DESERT || c.biome() == Biome.STEPPE || c.biome() == Biome.GRASSLAND));
        assertEquals(surfaceOf(source, dry), cave(source, dry, -40));

        Set<String> possible = source.possibleBiomes().stream().map(BiomeSourceTest::id).collect(java.util.stream.Collectors.toSet());
        assertTrue(possible.containsAll(List.of("dripstone_caves", "lush_caves", "deep_dark", "plains", "deep_ocean")), possible.toString());
        // Equal sizes mean no two possible biomes share a path, so the set compared above lost
        // nothing.
        assertEquals(source.possibleBiomes().size(), possible.size());
    }

    private static String surfaceOf(BiomeSource source, int[] at) {
        // y 300 is above every cave biome, so this is the surface biome of the column.
        return id(source.getNoiseBiome(at[0] >> 2, QuartPos.fromBlock(300), at[1] >> 2, SAMPLER));
    }

    private static String cave(BiomeSource source, int[] at, int y) {
        return id(source.getNoiseBiome(at[0] >> 2, QuartPos.fromBlock(y), at[1] >> 2, SAMPLER));
    }

    /** The block of the first cell, in map order, whose column matches. */
    private static int[] find(Terrain t, Predicate<Terrain.Column> wanted) {
        // Cells are visited in index order, stepping by 3 through data.metres; with the fixed
        // seed, the same cell is always found.
        for (int g = 0; g < t.data.metres.length; g += 3) {
            int[] b = t.blockOf(g);
            if (wanted.test(t.column(b[0], b[1]))) return b;
        }
        // Fails the test if seed 42's planet has no column of the wanted kind.
        throw new AssertionError("no such column on this planet");
    }

    @Test
    void theAutoPaletteFollowsBiomesOPlentyAndIsWrittenBack() throws Exception {
        var ops = RegistryOps.create(JsonOps.INSTANCE, TestGame.game().registries());
        JsonElement auto = JsonParser.parseString("{\"type\": \"garvitia:planet\", \"pack\": \"auto\"}");
        try {
            // ModList is replaced to claim Biomes O' Plenty is loaded, and restored in finally so
            // later tests see the game's own mods.
            ModList.of(List.of("garvitia", "biomesoplenty"));
            // Without Biomes O' Plenty's biomes in the registry, every biome falls back to vanilla's.
            BiomeSource bop = BiomeSource.CODEC.parse(ops, auto).getOrThrow();
            // toString keeps the JSON quotes, hence the escaped quotes around
            // biomesoplenty_varied.
            assertEquals("\"biomesoplenty_varied\"", BiomeSource.CODEC.encodeStart(ops, bop).getOrThrow()
                    .getAsJsonObject().get("pack").toString());
        } finally {
            ModList.of(TestGame.game().modIds);
        }
        // With the game's own mod list, auto resolves to vanilla.
        BiomeSource vanilla = BiomeSource.CODEC.parse(ops, auto).getOrThrow();
        // Vanilla is the default, which is not written.
        assertNull(BiomeSource.CODEC.encodeStart(ops, vanilla).getOrThrow().getAsJsonObject().get("pack"));
        assertEquals(ResourceLocation.fromNamespaceAndPath("garvitia", "planet").toString(),
                BiomeSource.CODEC.encodeStart(ops, vanilla).getOrThrow().getAsJsonObject().get("type").getAsString());
    }
}
