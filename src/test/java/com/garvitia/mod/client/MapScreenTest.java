/*
 * Drives the planet map screen through the example game's scripted input. One test checks opening
 * with M, switching layers with G, zooming, panning, marking, the R animation, and right-click
 * teleport. The other checks that the readout uses the floored block position at negative
 * coordinates. Every check reads the frame's texts, parsing the "x …, z …, y" readout with a
 * regex.
 */
package com.garvitia.mod.client;

import static org.junit.jupiter.api.Assertions.*;

import com.garvitia.example.Game;
import com.garvitia.mod.GarviTia;
import com.garvitia.mod.TestGame;
import com.garvitia.sim.Terrain;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The planet map, opened with M in a single-player world and used as a player would. */
class MapScreenTest {
    @Test
    void theMapShowsLayersZoomsMeasuresAndTeleports(@TempDir Path world) throws Exception {
        Game game = TestGame.game();
        TestGame.start(world, 42);
        // The player joins at 0, 0 in the world just started.
        game.join("Steve", 0, 0);
        assertTrue(KeyMapping.all().contains(MapScreen.KEY));
        // The M key must open a MapScreen.
        game.line("key M");
        assertInstanceOf(MapScreen.class, game.minecraft.screen);
        // Hovering first makes the readout show the block under the pointer.
        game.line("hover 320 150");
        String first = TestGame.texts(game);
        assertTrue(first.contains("Planet map") && first.contains("zoom x1"), first);
        game.line("key G");
        game.line("hover 320 150");
        // The greedy ".*" removes everything up to the last "|  G: ", leaving only the layer label
        // that follows it to compare.
        assertNotEquals(first.replaceAll(".*\\| {2}G: ", ""), TestGame.texts(game).replaceAll(".*\\| {2}G: ", ""), "the next layer is named");

        // Scrolling zooms about the pointer; dragging then pans, so another block lies under it.
        game.line("scroll 320 150 1");
        game.line("hover 320 150");
        assertTrue(TestGame.texts(game).contains("zoom x2"), TestGame.texts(game));
        int[] under = hovered(game);
        // Dragging 40 pixels east shifts the map, so the block under the same pointer spot has a
        // different x.
        game.line("drag 320 150 360 150");
        game.line("hover 320 150");
        assertNotEquals(under[0], hovered(game)[0]);
        // C comes back to you.
        game.line("key C");
        game.line("hover 320 150");

        // Shift-click marks a spot; the readout then measures to it.
        game.line("shift down");
        game.line("click 300 150");
        game.line("shift up");
        game.line("hover 340 150");
        assertTrue(TestGame.texts(game).contains("blocks from the mark"), TestGame.texts(game));

        // The second R turns the drift animation off again.
        game.line("key R");
        assertTrue(TestGame.texts(game).contains("The plates drifting"), TestGame.texts(game));
        game.line("key R");

        // Right-click asks the server to teleport there; with cheats the player lands on the spot.
        game.player.setPermissionLevel(2);
        game.line("hover 400 200");
        int[] target = hovered(game);
        // A right click closes the map and sends the request, which lands after one tick.
        game.line("click 400 200 right");
        assertNull(game.minecraft.screen);
        game.ticks(1);
        Terrain t = GarviTia.terrain();
        // The target x is wrapped into [−c/2, c/2): with c 1024 and target 600, floorMod(1112,
        // 1024) is 88, and 88 − 512 + 0.5 is −423.5.
        assertEquals(Math.floorMod(target[0] + t.circumference / 2, t.circumference) - t.circumference / 2 + 0.5, game.player.getX());
        assertEquals(target[1] + 0.5, game.player.getZ());
        // The client player has to see the same x that the server set.
        assertEquals(game.player.getX(), game.minecraft.player.getX());
    }

    @Test
    void theReadoutTakesTheBlockThePlayerStandsInAtNegativeCoordinates(@TempDir Path world) throws Exception {
        Game game = TestGame.game();
        TestGame.start(world, 42);
        Terrain t = GarviTia.terrain();
        // A place where the block the player stands in, x - 1, -6, lies at another height than x, -5,
        // the block that truncating the position towards zero would give.
        int x = -1;
        while (t.column(x - 1, -6).ground() == t.column(x, -5).ground()) x--;
        game.join("Steve", 0, 0);
        // With x −3, a position of −3.5, −5.5 floors to block −4, −6, while truncating toward zero
        // would give −3, −5.
        game.player.moveTo(x - 0.5, 100, -5.5);
        game.ticks(1);
        game.line("key M");
        // Presses G at most seven times, stopping at the first layer whose readout shows a y
        // value.
        for (int i = 0; i < 7 && !TestGame.texts(game).contains("  |  y "); i++) game.line("key G");
        Matcher m = Pattern.compile("\\| {2}y (-?\\d+) \\(").matcher(TestGame.texts(game));
        assertTrue(m.find(), TestGame.texts(game));
        assertEquals(t.column(x - 1, -6).ground(), Integer.parseInt(m.group(1)));
    }

    /** The block the readout says is under the pointer. */
    private static int[] hovered(Game game) {
        // The readout's first "x N, z N, y" gives the hovered block.
        Matcher m = Pattern.compile("x (-?\\d+), z (-?\\d+), y").matcher(TestGame.texts(game));
        assertTrue(m.find(), TestGame.texts(game));
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }
}
