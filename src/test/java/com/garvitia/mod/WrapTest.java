/*
 * Checks the wrap set-up that happens when immersive_portals_core is present. A plain world writes
 * no wrap.txt and runs no command. With that mod id in the list, the first start writes the portal
 * command to wrap.txt and sends it to the console, and a second start in the same folder sends
 * nothing.
 */
package com.garvitia.mod;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

class WrapTest {
    @Test
    void withImmersivePortalsTheWrapIsSetUpOncePerWorld(@TempDir Path world) throws Exception {
        TestGame.game();
        // Without the portal mod, no wrap file is written and the console stays empty.
        MinecraftServer plain = TestGame.start(world.resolve("plain"), 4);
        assertFalse(Files.exists(world.resolve("plain/garvitia/wrap.txt")));
        assertTrue(plain.getConsoleMessages().isEmpty());
        try {
            // Replaces the loaded mod list for the duration of the try block.
            ModList.of(List.of("garvitia", "immersive_portals_core"));
            MinecraftServer first = TestGame.start(world.resolve("wrapped"), 4);
            int c = GarviTia.terrain().circumference;
            // x spans −c/2 to c/2 − 1, one full circumference, and z spans ±4c; with c 1024 that
            // is "-512 -4096 511 4095".
            String command = "portal global create_inward_wrapping %d %d %d %d".formatted(-c / 2, -4 * c, c / 2 - 1, 4 * c - 1);
            assertEquals(command, Files.readString(world.resolve("wrapped/garvitia/wrap.txt")));
            // The command went to the server's dispatcher, which has no portal command without the mod itself.
            assertEquals(List.of("Error: Unknown or incomplete command: " + command), first.getConsoleMessages());

            // Starting the same folder again must not send the command a second time.
            MinecraftServer second = TestGame.start(world.resolve("wrapped"), 4);
            assertTrue(second.getConsoleMessages().isEmpty());
        } finally {
            // Restores the real mod list so that later tests don't see the portal mod.
            ModList.of(TestGame.game().modIds);
        }
    }
}
