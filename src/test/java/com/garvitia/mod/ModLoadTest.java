/*
 * Checks what loading the mod registers: the mod id, the planet chunk generator and biome source
 * codecs under garvitia:planet, the map_teleport payload at version 1, the map key's translation,
 * and, once a server starts, the tectonic command and a loaded planet.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

class ModLoadTest {
    @Test
    void loadingRegistersTheCodecsThePayloadAndTheListeners(@TempDir Path world) throws Exception {
        var game = TestGame.game();
        // Only this one mod is loaded in the test game.
        assertEquals(java.util.List.of("garvitia"), game.modIds);
        ResourceLocation planet = ResourceLocation.fromNamespaceAndPath("garvitia", "planet");
        // The codecs must be the same instances that the registries hold, not equal copies.
        assertSame(TectonicChunkGenerator.CODEC, BuiltInRegistries.CHUNK_GENERATOR.get(planet));
        assertSame(TectonicBiomeSource.CODEC, BuiltInRegistries.BIOME_SOURCE.get(planet));
        // The payload is found by its id among the client-to-server payloads.
        var payload = NetworkRegistry.toServer(ResourceLocation.fromNamespaceAndPath("garvitia", "map_teleport")).orElseThrow();
        assertEquals("1", payload.version());
        // The translation key has to resolve to real text, so the language file was loaded.
        assertEquals("Planet map", Component.translatable("key.garvitia.map").getString());

        // The game-bus listeners: the command is registered and the server start loads a planet.
        var server = TestGame.start(world, 1);
        assertNotNull(server.getCommands().getDispatcher().getRoot("tectonic"));
        assertNotNull(GarviTia.terrainOrNull());
    }
}
