// Stand-in for Minecraft's CommandSourceStack: who runs a command, from where, and where its
// output goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final Vec3 position;
    private final int permissionLevel;
    private final Consumer<Component> success;
    private final Consumer<Component> failure;

    public CommandSourceStack(Vec3 position, int permissionLevel, Consumer<Component> success, Consumer<Component> failure) {
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.success = success;
        this.failure = failure;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // This stub ignores broadcastToAdmins, whereas Minecraft's source can also tell operators
        // about the command when that flag is true.
        success.accept(message.get());
    }

    public void sendFailure(Component message) {
        failure.accept(message);
    }
}
