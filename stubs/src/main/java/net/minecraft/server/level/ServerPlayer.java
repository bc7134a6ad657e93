// Stand-in for Minecraft's ServerPlayer: a connected player on the server. What the player's client
// would show (chat lines, the action bar) is kept in order in received().
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final String name;
    private int permissionLevel;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level);
        this.server = server;
        this.name = name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasPermissions(int level) {
        // Reads a field that starts at 0 and changes only through setPermissionLevel, where the
        // game asks the server's operator list.
        return permissionLevel >= level;
    }

    /** What making the player an operator (4), or turning cheats on (2), gives. */
    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        // Recorded in received instead of sent to a client in a packet, as the game's player does.
        received.add((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        teleportTo(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /** The player as the source of a command typed in chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(position(), permissionLevel, this::sendSystemMessage,
                m -> received.add("[chat, red] " + m.getString()));
    }

    public List<String> received() {
        return received;
    }
}
