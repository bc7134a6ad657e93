/*
 * Covers how server start gets its planet: simulating and saving it for a new world, loading it
 * for an existing one, taking an offered preview only when the seed and simulation settings match,
 * and doing nothing at all for a world that isn't a tectonic planet.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.garvitia.sim.PlanetData;
import com.garvitia.sim.PlanetSettings;
import com.google.gson.JsonParser;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

class ServerStartTest {
    /**
     * Must describe the same simulation that TestGame.SMALL decodes to, or the matching preview
     * below would not be taken.
     */
    private static final PlanetSettings SMALL = new PlanetSettings(256, 6, 0.7f, 1f, 1, 1f, 50, 1f, false, false, 24f, 0);

    @Test
    void aNewWorldSimulatesItsPlanetAndASecondStartLoadsIt(@TempDir Path world) throws Exception {
        // The first start simulates the planet and writes garvitia/planet.bin inside the world
        // folder.
        TestGame.start(world, 7);
        Path bin = world.resolve("garvitia/planet.bin");
        assertTrue(Files.size(bin) > 0);
        PlanetData made = GarviTia.terrain().data;
        assertEquals(256, made.w);

        // The modification time is set to 0 so that any rewrite of the file on the second start
        // would change it.
        Files.setLastModifiedTime(bin, FileTime.fromMillis(0));
        TestGame.start(world, 7);
        // Loaded, not simulated and saved again.
        assertEquals(0, Files.getLastModifiedTime(bin).toMillis());
        // A new PlanetData with equal heights shows that the planet was read back from disk, not
        // kept in memory.
        assertNotSame(made, GarviTia.terrain().data);
        assertArrayEquals(made.metres, GarviTia.terrain().data.metres);
    }

    @Test
    void aPreviewIsTakenOnlyForItsSeedAndSimulation(@TempDir Path world) throws Exception {
        // Seed 9 with a no-op progress callback.
        PlanetData preview = PlanetData.generate(9, SMALL, p -> {});
        // Other rivers and cliffs make the same simulation.
        GarviTia.offerPreview(9, SMALL.withRiverWidth(3).withCliffHeight(40), preview);
        TestGame.start(world.resolve("same"), 9);
        assertSame(preview, GarviTia.terrain().data);

        // The preview is for seed 10 while the world uses seed 9, so it is refused and the world
        // simulates its own planet.
        GarviTia.offerPreview(10, SMALL, preview);
        TestGame.start(world.resolve("other seed"), 9);
        assertNotSame(preview, GarviTia.terrain().data);

        // A different plate count is a different simulation.
        GarviTia.offerPreview(9, SMALL.withPlates(7), preview);
        TestGame.start(world.resolve("other plates"), 9);
        assertNotSame(preview, GarviTia.terrain().data);

        // A preview is consumed by the next world, whichever it is.
        GarviTia.offerPreview(9, SMALL, preview);
        // The first start takes the preview, so the second start has none left and simulates.
        TestGame.start(world.resolve("taken"), 9);
        TestGame.start(world.resolve("next"), 9);
        assertNotSame(preview, GarviTia.terrain().data);
    }

    @Test
    void aWorldThatIsNoTectonicPlanetLeavesTheModIdle(@TempDir Path world) throws Exception {
        // A vanilla noise overworld with a fixed plains biome.
        String vanilla = "{\"dimensions\": {\"minecraft:overworld\": {\"type\": \"minecraft:overworld\", \"generator\": "
                + "{\"type\": \"minecraft:noise\", \"settings\": \"minecraft:overworld\", "
                + "\"biome_source\": {\"type\": \"minecraft:fixed\", \"biome\": \"minecraft:plains\"}}}}}";
        // Starting a planet world first means a planet is already loaded, which the vanilla start
        // must then clear.
        TestGame.start(world.resolve("planet"), 3);
        var server = TestGame.game().start(world.resolve("vanilla"), 3, JsonParser.parseString(vanilla).getAsJsonObject());
        assertNull(GarviTia.terrainOrNull());
        // No garvitia folder is created for a world that isn't a planet.
        assertFalse(Files.exists(world.resolve("vanilla/garvitia")));

        // z −1,000,000 would be far past any pole margin, yet the idle mod leaves the player
        // there.
        ServerPlayer player = server.placeNewPlayer("Alex", 0, 64, -1_000_000);
        server.tickServer();
        assertEquals(-1_000_000, player.getZ());
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/tectonic");
        assertEquals(java.util.List.of("[chat, red] This isn't a Tectonic Planet world."), player.received());
    }
}
