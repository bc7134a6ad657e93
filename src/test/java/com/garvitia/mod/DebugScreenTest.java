/*
 * Checks the single line the tectonic generator adds to the debug screen: latitude, longitude,
 * biome and ground height in blocks and in metres, for a point a quarter circumference west.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

class DebugScreenTest {
    @Test
    void theDebugScreenNamesThePlace(@TempDir Path world) throws Exception {
        MinecraftServer server = TestGame.start(world, 42);
        ServerLevel level = server.overworld();
        var t = GarviTia.terrain();
        List<String> info = new ArrayList<>();
        // Ten cells' worth of blocks on the negative-z side, so the latitude comes out nonzero.
        int z = -t.blocksPerCell * 10;
        // An x of minus a quarter circumference is expected to read as exactly 90.00°W.
        level.getGenerator().addDebugScreenInfo(info, level.getRandomState(), new BlockPos(-t.circumference / 4, 70, z));
        var c = t.column(-t.circumference / 4, z);
        // The hemisphere letter follows the sign: 0 and above reads N, below 0 reads S.
        String lat = "%.2f°%s".formatted(Math.abs(t.latitude(z)), t.latitude(z) >= 0 ? "N" : "S");
        assertEquals(List.of("Tectonic: " + lat + " 90.00°W, " + c.biome() + ", ground " + c.ground()
                + " (" + "%.0f".formatted(t.toMetres(c.ground())) + " m)"), info);
    }
}
