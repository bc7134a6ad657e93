/*
 * Clicks through the planet editor that Customize opens. It waits for the preview to finish and
 * checks the drift frames, the spawn cross, the 3D map, and that the preview reruns after a plate
 * change. It then checks that Done writes the chosen settings back to Create World and that the
 * created world takes the offered preview instead of simulating again. Positions are GUI
 * coordinates; frame pixels are read at twice those, so the map spans 608 × 304 pixels centred on
 * 2 × MAP_X, 2 × MAP_Y.
 */
package com.garvitia.mod.client;

import static org.junit.jupiter.api.Assertions.*;

import com.garvitia.example.Game;
import com.garvitia.mod.GarviTia;
import com.garvitia.mod.TectonicChunkGenerator;
import com.garvitia.mod.TestGame;
import com.garvitia.sim.PlanetSettings;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;

/** The planet editor that Create World's Customize opens, clicked through as a player would. */
class PlanetEditorTest {
    /** The editor's controls at the example's window size: the map, then rows of two controls. */
    private static final int MAP_X = 320, MAP_Y = 100, LEFT = 250, RIGHT = 400, ROW = 184, STEP = 24;

    /** Waits until the preview is shown, and tells whether plate drift was shown while it ran. */
    static boolean waitForPreview(Game game) {
        boolean drift = false;
        // Gives up after 1200 ticks, and the assertion after the loop then fails with the current
        // texts.
        for (int i = 0; i < 1200 && !TestGame.texts(game).contains("highest peak"); i++) {
            game.ticks(1);
            // drift turns true on any tick where the status says plates are drifting and the
            // map-centre pixel differs from 0x101820.
            drift |= TestGame.texts(game).contains("Plates drifting") && (game.frame.image().getRGB(2 * MAP_X, 2 * MAP_Y) & 0xFFFFFF) != 0x101820;
        }
        assertTrue(TestGame.texts(game).contains("highest peak"), TestGame.texts(game));
        return drift;
    }

    @Test
    void customizeOpensTheEditorWhichPreviewsThePlanet(@TempDir Path world) throws Exception {
        Game game = TestGame.game();
        // "77" fills the seed field, and the click at 400, 70 opens Customize.
        game.createWorld(world, "garvitia:planet", TestGame.preset(TestGame.SMALL), "77");
        game.line("click 400 70");
        assertInstanceOf(PlanetScreen.class, game.minecraft.screen);
        assertTrue(waitForPreview(game), "drift frames while the plates move");
        assertTrue(TestGame.texts(game).contains("Seed 77  |  "), TestGame.texts(game));
        // The flat map marks the spawn with a red cross.
        boolean cross = false;
        // Searches the map's pixel area for any pure red pixel.
        for (int y = 48; y < 48 + 304 && !cross; y++)
            for (int x = 336; x < 336 + 608 && !cross; x++) cross = (game.frame.image().getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
        assertTrue(cross);

        // ROW + 6 × STEP + 10 is 338, the seventh row; its left control switches the map to 3D.
        game.line("click 280 " + (ROW + 6 * STEP + 10));
        assertTrue(TestGame.texts(game).contains("Map: 3D") && TestGame.texts(game).contains("heights as the game builds them"), TestGame.texts(game));
        // Dragging on the 3D map turns it.
        int[] before = game.frame.image().getRGB(336, 48, 608, 304, null, 0, 608);
        game.line("drag 320 100 360 100");
        assertFalse(java.util.Arrays.equals(before, game.frame.image().getRGB(336, 48, 608, 304, null, 0, 608)));

        // More plates make another planet: the preview runs again.
        game.line("click " + (LEFT - 60) + " " + (ROW + 10));
        assertTrue(TestGame.texts(game).contains("Plates: 14"), TestGame.texts(game));
        // Twelve ticks later the preview is in drift or in its later stage.
        game.ticks(12);
        assertTrue(TestGame.texts(game).contains("Plates drifting") || TestGame.texts(game).contains("Rivers, climate"), TestGame.texts(game));
    }

    @Test
    void doneWritesTheSettingsAndTheWorldTakesThePreview(@TempDir Path world) throws Exception {
        Game game = TestGame.game();
        // An empty seed field leaves the seed to be chosen by Create World's state, which is read
        // back after the preview.
        CreateWorldScreen create = game.createWorld(world, "garvitia:planet", TestGame.preset(TestGame.SMALL), "");
        game.line("click 400 70");
        waitForPreview(game);
        long seed = Long.parseLong(create.getUiState().getSeed());
        // Mountains change how the planet is built, not the simulation, so the preview still counts.
        game.line("click " + (RIGHT + 70) + " " + (ROW + STEP + 10));
        // The seventh row's right control closes the editor and returns to the same Create World
        // screen.
        game.line("click 360 " + (ROW + 6 * STEP + 10));
        assertSame(create, game.minecraft.screen);
        PlanetSettings chosen = ((TectonicChunkGenerator) create.getUiState().getSettings().selectedDimensions().overworld()).planet();
        assertTrue(chosen.mountainScale() > 1.5f, chosen.toString());
        assertEquals(256, chosen.width());

        // The preview is on offer; Create starts the world, which takes it rather than simulating.
        Field offered = GarviTia.class.getDeclaredField("preview");
        offered.setAccessible(true);
        Record preview = (Record) offered.get(null);
        Method data = preview.getClass().getDeclaredMethod("data");
        data.setAccessible(true);
        // Create starts the world; the screen closes and the server holds the chosen seed and
        // settings.
        game.line("click 200 342");
        assertNull(game.minecraft.screen);
        assertEquals(seed, game.server.getWorldData().worldGenOptions().seed());
        assertEquals(chosen, ((TectonicChunkGenerator) game.server.overworld().getGenerator()).planet());
        // The world's terrain is the very PlanetData the preview held, so it was not simulated
        // again.
        assertSame(data.invoke(preview), GarviTia.terrain().data);
    }
}
