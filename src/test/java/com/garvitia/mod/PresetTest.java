/*
 * Decodes the mod's world preset through LevelStem.CODEC using the game's registry ops, the way
 * the game reads it. It checks that the shipped preset gives a tectonic overworld with default
 * settings, that bad planet settings are refused with readable messages, and that the optional
 * fields default and survive an encode and decode round trip.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.garvitia.sim.PlanetSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.dimension.LevelStem;
import org.junit.jupiter.api.Test;

/** The world preset decodes through the mod's codecs, as the game reads it. */
class PresetTest {
    /**
     * Registry-aware ops are needed because the stem refers to registered dimension types and
     * generators.
     */
    private static DataResult<LevelStem> decode(JsonElement overworld) throws Exception {
        return LevelStem.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, TestGame.game().registries()), overworld);
    }

    /**
     * Builds the preset with this planet object and decodes just its overworld entry.
     */
    private static DataResult<LevelStem> decode(String planet) throws Exception {
        return decode(TestGame.overworld(TestGame.preset(planet)));
    }

    @Test
    void theShippedPresetMakesATectonicOverworld() throws Exception {
        // The cast picks the String overload; null leaves the preset without a planet object, so
        // the generator must fall back to PlanetSettings.DEFAULT.
        LevelStem stem = decode((String) null).getOrThrow();
        TectonicChunkGenerator generator = assertInstanceOf(TectonicChunkGenerator.class, stem.generator());
        assertInstanceOf(TectonicBiomeSource.class, generator.getBiomeSource());
        // Without a planet object the generator must hold exactly PlanetSettings.DEFAULT.
        assertEquals(PlanetSettings.DEFAULT, generator.planet());
        // The dimension holds everything the generator builds, from -64 up to 768.
        assertEquals(generator.getMinY(), stem.type().value().minY());
        assertEquals(generator.getGenDepth(), stem.type().value().height());
    }

    @Test
    void planetSettingsAreValidated() throws Exception {
        // 300 is not a multiple of 256.
        assertRefused("{\"width\": 300, \"plates\": 6, \"ocean_fraction\": 0.7, \"mountain_scale\": 1}",
                "Planet width must be a multiple of 256 between 256 and 4096: 300");
        // 4352 is 4096 + 256, a multiple of 256 that is above the maximum.
        assertRefused("{\"width\": 4352, \"plates\": 6, \"ocean_fraction\": 0.7, \"mountain_scale\": 1}", "Planet width");
        assertRefused("{\"width\": 512, \"plates\": 6, \"ocean_fraction\": 0.7, \"mountain_scale\": 1, \"zoom\": 3}",
                "World scale must be 1, 2, 4 or 8: 3");
        // Each refusal only has to mention the bad value somewhere in its message.
        assertRefused("{\"width\": 512, \"plates\": 61, \"ocean_fraction\": 0.7, \"mountain_scale\": 1}", "61");
        assertRefused("{\"width\": 512, \"plates\": 6, \"ocean_fraction\": 0.99, \"mountain_scale\": 1}", "0.99");
        // A field that is given must be valid, even an optional one.
        assertRefused("{\"width\": 512, \"plates\": 6, \"ocean_fraction\": 0.7, \"mountain_scale\": 1, \"start\": 7}", "7");
        // Leaving out the required plates field is refused with a message naming it.
        assertRefused("{\"width\": 512, \"ocean_fraction\": 0.7, \"mountain_scale\": 1}", "plates");

        // The optional fields take the codec's defaults, and the settings survive being written back.
        String given = "{\"width\": 512, \"plates\": 6, \"ocean_fraction\": 0.7, \"mountain_scale\": 1.5, \"zoom\": 8, \"earth\": true}";
        // A field that is left out takes the codec default rather than causing a refusal.
        LevelStem stem = decode(given).getOrThrow();
        PlanetSettings p = ((TectonicChunkGenerator) stem.generator()).planet();
        // The five given values appear in order with earth set true; the remaining values are what
        // the codec fills in.
        assertEquals(new PlanetSettings(512, 6, 0.7f, 1.5f, 8, 1f, 300, 1f, true, false, 24f, 0), p);
        var ops = RegistryOps.create(JsonOps.INSTANCE, TestGame.game().registries());
        // Writing the stem back to JSON and decoding it again has to yield equal settings.
        JsonObject written = LevelStem.CODEC.encodeStart(ops, stem).getOrThrow().getAsJsonObject();
        assertEquals(p, ((TectonicChunkGenerator) decode(written).getOrThrow().generator()).planet());
    }

    /**
     * Passes only when decoding fails and the error message contains the given text.
     */
    private static void assertRefused(String planet, String message) throws Exception {
        DataResult<LevelStem> r = decode(planet);
        assertTrue(r.isError(), planet);
        String got = r.error().orElseThrow().message();
        assertTrue(got.contains(message), got);
    }
}
