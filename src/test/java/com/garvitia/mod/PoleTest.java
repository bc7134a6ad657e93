/*
 * Checks the tick that keeps players between the two polar margins. A riding player past the north
 * margin is moved back together with the mount, a walker past the south margin is moved back, and
 * players on or between the margins are left alone.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.garvitia.sim.Terrain;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

class PoleTest {
    @Test
    void playersPastThePolarMarginAreMovedBackWithWhatTheyRide(@TempDir Path world) throws Exception {
        MinecraftServer server = TestGame.start(world, 5);
        Terrain t = GarviTia.terrain();
        // Allowed z runs from north up to south; a z below north is past the north margin, and a z
        // above south is past the south margin.
        int north = t.northPoleZ() + GarviTia.POLE_MARGIN, south = t.southPoleZ() - GarviTia.POLE_MARGIN;
        ServerPlayer player = server.placeNewPlayer("Steve", 100, 90, north - 12.5);
        // An anonymous Entity is enough to act as the mount.
        Entity boat = new Entity(server.overworld()) {};
        boat.moveTo(100, 89, north - 12.5);
        player.startRiding(boat);
        server.tickServer();
        // Only z is clamped: the mount's x and y are left unchanged, and its rider ends up at the
        // same z.
        assertEquals(north, boat.getZ());
        assertEquals(north, player.getZ());
        assertEquals(100, boat.getX());
        assertEquals(89, boat.getY());
        assertEquals(List.of("[action bar] The polar ice sheet is impassable."), player.received());

        // The walker stands 40 blocks past the south margin and ends on it.
        ServerPlayer walker = server.placeNewPlayer("Alex", 0, 90, south + 40);
        server.tickServer();
        assertEquals(south, walker.getZ());

        // On the margins themselves, and anywhere between, nothing happens.
        walker.moveTo(0, 90, south);
        player.moveTo(0, 90, north);
        ServerPlayer middle = server.placeNewPlayer("Sam", 0, 90, 0);
        server.tickServer();
        assertEquals(south, walker.getZ());
        assertEquals(north, player.getZ());
        assertEquals(0, middle.getZ());
        assertTrue(middle.received().isEmpty());
    }
}
