/*
 * Shared test entry point: loads the example Game once per JVM, builds the mod's world preset with
 * an optional planet object, joins the last frame's texts, and starts a world on the small planet.
 */
package com.garvitia.mod;

import com.garvitia.example.Game;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.server.MinecraftServer;

import java.nio.file.Path;
import java.util.List;

/** The example game, with the mod loaded once for the whole test run, as the game loads it once. */
public final class TestGame {
    /** A small planet, quick to simulate. */
    public static final String SMALL = "{\"width\": 256, \"plates\": 6, \"ocean_fraction\": 0.7, \"mountain_scale\": 1.0, \"steps\": 50}";

    /**
     * Set on the first call to game() and reused by every later test.
     */
    private static Game game;

    private TestGame() {}

    /**
     * Synchronized so that concurrent first calls still load the game only once.
     */
    public static synchronized Game game() throws Exception {
        if (game == null) game = Game.load(System.out, List.of());
        return game;
    }

    /** The mod's world preset, with this planet object (none when null). */
    public static JsonObject preset(String planet) throws Exception {
        // The planet object is added under the overworld generator's "planet" key.
        JsonObject preset = Game.preset("garvitia:planet");
        JsonObject generator = overworld(preset).getAsJsonObject("generator");
        if (planet != null) generator.add("planet", JsonParser.parseString(planet));
        return preset;
    }

    public static JsonObject overworld(JsonObject preset) {
        return preset.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld");
    }

    /** The texts the game's last frame showed. */
    public static String texts(Game game) {
        // The "  |  " separator is what the client tests split on with their "\| {2}" patterns.
        return String.join("  |  ", game.frame.texts());
    }

    /** Starts the small planet's world in a folder. */
    public static MinecraftServer start(Path world, long seed) throws Exception {
        // Every world started here uses the SMALL planet with the given seed.
        return game().start(world, seed, preset(SMALL));
    }
}
