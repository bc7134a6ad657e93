/*
 * Sends map teleport payloads through NetworkRegistry as if they came from a client, ticking the
 * server after each one. Together the requests cover being refused without permission, wrapping x
 * around the circumference, clamping z inside the polar margin, and being refused on a lava lake.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import com.garvitia.sim.Terrain;
import com.garvitia.sim.Volcano;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/** The map's teleport request, delivered through the handler the mod registered, as the network delivers it. */
class MapTeleportTest {
    @Test
    void aPlayerWithCheatsLandsOnTheSurfaceOfTheWrappedAndClampedSpot(@TempDir Path world) throws Exception {
        MinecraftServer server = TestGame.start(world, 42);
        Terrain t = GarviTia.terrain();
        // At permission level 0 the first request must leave the player in place and send the
        // cheats message.
        ServerPlayer player = server.placeNewPlayer("Steve", 0.5, 90, 0.5);

        request(player, 100, 100);
        assertEquals(0.5, player.getZ());
        assertEquals(List.of("[chat] Teleporting from the map needs cheats enabled (or operator)."), player.received());

        // Level 2 lets the teleport through.
        player.setPermissionLevel(2);
        int c = t.circumference;
        // x past the east edge wraps to the west: with a circumference of 1024, the request for x
        // 712 lands at -312.
        request(player, c / 2 + 200, 1000);
        int x = -c / 2 + 200;
        assertEquals(x + 0.5, player.getX());
        assertEquals(1000.5, player.getZ());
        // Landing uses the MOTION_BLOCKING height, which may sit up to two blocks off the
        // terrain's ground + 1.
        assertEquals(server.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING, x, 1000), player.getY());
        assertEquals(t.column(x, 1000).ground() + 1, player.getY(), 2);

        // Beyond the pole: one block inside the margin that the player tick enforces.
        request(player, 0, -10_000_000);
        // The 1.5 is one block inside the margin plus the half-block centring that every landing
        // gets.
        assertEquals(t.northPoleZ() + GarviTia.POLE_MARGIN + 1.5, player.getZ());

        // The first active volcano's crater cell holds lava, so a request for it must be refused
        // and the player's x must not change.
        Volcano v = t.data.volcanoes.stream().filter(Volcano::active).findFirst().orElseThrow();
        int[] crater = t.blockOf((int) v.u() + (int) v.v() * t.data.w);
        assertNotEquals(Integer.MIN_VALUE, t.column(crater[0], crater[1]).lava());
        request(player, crater[0], crater[1]);
        assertNotEquals(crater[0] + 0.5, player.getX());
        assertEquals("[chat] That's a lava lake. Pick a spot beside it.", player.received().getLast());
    }

    /**
     * The tick that follows lets the request take effect before the caller asserts anything.
     */
    private static void request(ServerPlayer player, int x, int z) {
        NetworkRegistry.sendToServer(player, new MapTeleport(x, z));
        player.getServer().tickServer();
    }
}
