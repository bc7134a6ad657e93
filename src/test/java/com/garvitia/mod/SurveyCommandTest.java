/*
 * Runs /tectonic as a player and expects each line of Survey.at for the block the player stands
 * in, sent as chat.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.garvitia.sim.Survey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class SurveyCommandTest {
    @Test
    void tectonicPrintsTheSurveyOfTheBlockTheCallerStandsIn(@TempDir Path world) throws Exception {
        MinecraftServer server = TestGame.start(world, 42);
        // Just west and north of the origin: the block is -1, -1, where a cast would give 0, 0.
        ServerPlayer player = server.placeNewPlayer("Steve", -0.5, 90, -0.25);
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/tectonic");
        List<String> expected = new ArrayList<>();
        // Every survey line arrives as its own chat message.
        for (String line : Survey.at(GarviTia.terrain(), -1, -1)) expected.add("[chat] " + line);
        assertEquals(expected, player.received());
        // More than five lines rules out a one-line error passing as the survey.
        assertTrue(expected.size() > 5);
    }
}
