// Stand-in for NeoForge's PacketDistributor: sends payloads from this client to the server it is
// connected to.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Unlike NeoForge, no connection is used: payloads go in-process to remote()'s server
        // player.
        var player = Minecraft.getInstance().player.remote();
        NetworkRegistry.sendToServer(player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToServer(player, p);
    }
}
