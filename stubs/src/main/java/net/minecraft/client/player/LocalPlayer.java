// Stand-in for Minecraft's LocalPlayer: the player as the client sees it. The connection keeps it
// where the player is on the server; in single player that server is in the same process.
package net.minecraft.client.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer remote;

    public LocalPlayer(ServerPlayer remote) {
        super(null);
        this.remote = remote;
        sync();
    }

    /** The player this client controls on the server: where its packets go. */
    public ServerPlayer remote() {
        return remote;
    }

    /** What the server's position updates do. */
    public void sync() {
        setLevel(remote.level());
        moveTo(remote.getX(), remote.getY(), remote.getZ());
        setYRot(remote.getYRot());
        setXRot(remote.getXRot());
    }
}
