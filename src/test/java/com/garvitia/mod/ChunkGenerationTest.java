/*
 * Checks that chunks the server generates on request match the planet's terrain columns. It starts
 * a world and picks three spots: the spawn, one deep-sea cell and one active volcano. It loads
 * each spot's chunk and compares every column's floor, bedrock, water or lava, cave air and ores
 * against Terrain.relaxedColumns for that chunk. Counters make sure each case was actually met,
 * and a second test pins down the snow rule and the ore hash on their own.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.garvitia.sim.Deposits;
import com.garvitia.sim.Terrain;
import com.garvitia.sim.Volcano;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Chunks generated the way the game asks for them are the planet's terrain. */
class ChunkGenerationTest {
    @Test
    void chunksAreBuiltFromTheTerrainColumns(@TempDir Path world) throws Exception {
        // Seed 42 makes the planet deterministic, so the deep-sea search and the first active
        // volcano are the same on every run.
        MinecraftServer server = TestGame.start(world, 42);
        ServerLevel level = server.overworld();
        Terrain t = GarviTia.terrain();
        // The spawn, open sea and an erupting volcano.
        List<int[]> places = new ArrayList<>(List.of(new int[] {0, 0}));
        // Scans grid cells in index order and stops once a single cell deeper than 3000 m has been
        // added, which makes the list two long; blockOf turns the cell index into block
        // coordinates.
        for (int g = 0; g < t.data.metres.length && places.size() < 2; g++) if (t.data.metres[g] < -3000) places.add(t.blockOf(g));
        Volcano v = t.data.volcanoes.stream().filter(Volcano::active).findFirst().orElseThrow();
        // Grid cells are stored row by row, so the cell index is column + row × width; with u
        // 10.7, v 3.2 and a width of 256 it is 10 + 3 × 256 = 778.
        places.add(t.blockOf((int) v.u() + (int) v.v() * t.data.w));

        // Counts of each case actually met, checked after the loop so that the test cannot pass
        // without ever reaching a branch.
        int caveAir = 0, wet = 0, hot = 0, vanillaOre = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int[] place : places) {
            // The shift floors toward negative infinity, so block -1 lies in chunk -1 and block 17
            // lies in chunk 1.
            ChunkAccess chunk = level.getChunk(place[0] >> 4, place[1] >> 4);
            int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
            // Columns come back row-major over the 16 × 16 chunk, matching the unpacking below: i
            // 37 gives x offset 37 & 15 = 5 and z offset 37 >> 4 = 2.
            Terrain.Column[] cols = t.relaxedColumns(x0, z0, 16, 16);
            for (int i = 0; i < 256; i++) {
                int x = x0 + (i & 15), z = z0 + (i >> 4);
                Terrain.Column c = cols[i];
                // The heightmap gives the first free y above the floor, so subtracting one gives
                // the top solid block that is compared with ground.
                int floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG).getFirstAvailable(i & 15, i >> 4) - 1;
                // Integer.MIN_VALUE marks a column with no lava or no ice.
                boolean held = c.water() >= c.ground() || c.lava() != Integer.MIN_VALUE || c.ice() != Integer.MIN_VALUE;
                // The ground is the terrain's, unless a cave opened an unheld column's surface.
                if (held) assertEquals(c.ground(), floor, "at " + x + " " + z);
                else assertTrue(floor <= c.ground(), "at " + x + " " + z);
                // The lowest buildable layer must be bedrock in every column.
                assertEquals(Blocks.BEDROCK, chunk.getBlockState(p.set(x, chunk.getMinBuildHeight(), z)).getBlock());
                // Water at or above ground means the surface block at the water level is water, or
                // ice where it froze; lava columns instead hold lava at their level over a
                // magma-block floor.
                if (c.water() >= c.ground()) {
                    wet++;
                    BlockState top = chunk.getBlockState(p.set(x, c.water(), z));
                    assertTrue(top.is(Blocks.WATER) || top.is(Blocks.ICE), top.toString());
                } else if (c.lava() != Integer.MIN_VALUE) {
                    hot++;
                    assertEquals(Blocks.LAVA, chunk.getBlockState(p.set(x, c.lava(), z)).getBlock());
                    assertEquals(Blocks.MAGMA_BLOCK, chunk.getBlockState(p.set(x, c.ground(), z)).getBlock());
                }
                // Scans from just above the bedrock layer up to, but not including, the ground
                // block.
                for (int y = chunk.getMinBuildHeight() + 1; y < c.ground(); y++) {
                    BlockState s = chunk.getBlockState(p.set(x, y, z));
                    if (s.isAir()) {
                        caveAir++;
                        // Caves stay under a lid beside water, lava and ice, and below y = -54 hold lava.
                        assertFalse(held && y > c.ground() - 4, "cave under a held column at " + x + " " + y + " " + z);
                        assertTrue(y >= -54, "air at " + y);
                    }
                    // The registry path, such as "iron_ore", identifies ores; blocks within four
                    // of the ground are skipped.
                    String id = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
                    if (id.endsWith("_ore") && y < c.ground() - 4) {
                        // Vanilla's ore is kept by the hash, or where the deposits put ore themselves.
                        Deposits.Lode lode = t.lode(x, z, c);
                        // An ore counts as a deposit only when the column has a lode and
                        // Deposits.ore, fed the same layer and ore hashes the generator uses,
                        // returns something other than NONE.
                        boolean deposit = lode != null && Deposits.ore(lode, y, c.ground(), TectonicChunkGenerator.layerHash(c, y),
                                TectonicChunkGenerator.oreHash(x, y, z)) != Deposits.Ore.NONE;
                        // Any other ore must be vanilla ore that the generator kept because its
                        // hash fell below ORE_KEEP.
                        assertTrue(deposit || TectonicChunkGenerator.oreHash(x, y, z) < TectonicChunkGenerator.ORE_KEEP, id + " at " + y);
                        if (!deposit) vanillaOre++;
                    }
                }
            }
        }
        // The message prints the four counts, so a failure shows which case was never reached.
        assertTrue(wet > 0 && hot > 0 && caveAir > 0 && vanillaOre > 0, wet + " " + hot + " " + caveAir + " " + vanillaOre);
        // What structures ask for before a chunk exists agrees with the terrain.
        var g = level.getGenerator();
        // getBaseHeight answers with the first free y, one above the terrain's ground block.
        assertEquals(t.column(3, 5).ground() + 1, g.getBaseHeight(3, 5, Heightmap.Types.OCEAN_FLOOR_WG, level, level.getRandomState()));
        var column = g.getBaseColumn(3, 5, level, level.getRandomState());
        // The base column has stone at ground level and air directly above it.
        assertEquals(Blocks.STONE, column.getBlock(t.column(3, 5).ground()).getBlock());
        assertTrue(column.getBlock(t.column(3, 5).ground() + 1).isAir());
    }

    @Test
    void snowHoldsBySlopeShadeAndPatchAndTheOreHashIsFixed() {
        // Per the test name, the arguments cover slope, shade and patch: flat ground keeps snow,
        // slope 1 alone loses it, shade keeps it at slope 2, a negative patch clears even flat
        // ground, and a 1.5 patch keeps it at slope 2.
        assertTrue(TectonicChunkGenerator.snowStays(0, false, 0));
        assertFalse(TectonicChunkGenerator.snowStays(1, false, 0));
        assertTrue(TectonicChunkGenerator.snowStays(2, true, 0));
        assertFalse(TectonicChunkGenerator.snowStays(0, false, -0.5f));
        assertTrue(TectonicChunkGenerator.snowStays(2, false, 1.5f));

        // The ore hash must give the same value for the same block, stay in [0, 1) and change when
        // only y changes.
        float h = TectonicChunkGenerator.oreHash(12, -30, 7);
        assertEquals(h, TectonicChunkGenerator.oreHash(12, -30, 7));
        assertTrue(h >= 0 && h < 1);
        assertNotEquals(h, TectonicChunkGenerator.oreHash(12, -29, 7));
    }
}
