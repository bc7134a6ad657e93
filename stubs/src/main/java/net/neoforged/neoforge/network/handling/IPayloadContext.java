// Stand-in for NeoForge's IPayloadContext: where a payload came from.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/**
 * NeoForge's also has enqueueWork, reply and more.
 */
@FunctionalInterface
public interface IPayloadContext {
    /** The player whose connection sent the payload. */
    Player player();
}
