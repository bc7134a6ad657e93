// Stand-in for Minecraft's MinecraftServer: a world folder, its registries and levels, its players,
// commands, and the server thread's tasks and ticks.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class MinecraftServer {
    private final Path worldFolder;
    private final WorldData worldData;
    private final RegistryAccess.Frozen registries;
    private final Commands commands = new Commands();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> console = new CopyOnWriteArrayList<>();

    public MinecraftServer(Path worldFolder, WorldData worldData, RegistryAccess.Frozen registries) {
        this.worldFolder = worldFolder;
        this.worldData = worldData;
        this.registries = registries;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public Commands getCommands() {
        return commands;
    }

    /** Makes a level for each dimension of the world. */
    public void createLevels() {
        for (var id : registries.registryOrThrow(Registries.LEVEL_STEM).keySet()) {
            LevelStem stem = registries.registryOrThrow(Registries.LEVEL_STEM).get(id);
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            levels.put(key, new ServerLevel(this, key, stem, worldData.worldGenOptions().seed()));
        }
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The server console as a command source, at the world's origin with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        // Sits at the origin; the game's server places its console source at the overworld spawn
        // point, or the origin when there is no overworld.
        return new CommandSourceStack(new Vec3(0, 0, 0), 4, this::sendSystemMessage,
                m -> sendSystemMessage(Component.literal("Error: " + m.getString())));
    }

    public void sendSystemMessage(Component message) {
        // Kept in a list, where the game's server logs the message.
        console.add(message.getString());
    }

    /** What the server console printed, in order. */
    public List<String> getConsoleMessages() {
        return console;
    }

    public ServerPlayer placeNewPlayer(String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(this, overworld(), name);
        player.moveTo(x, y, z);
        players.add(player);
        return player;
    }

    /** Queues work for the server thread's next tick. */
    public void execute(Runnable task) {
        // Always queued, even when called on the server thread, where the game's server runs the
        // task at once.
        tasks.add(task);
    }

    /** One tick: the queued tasks, then every player's tick. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        // Players get only their tick events; the game also ticks levels, entities and
        // connections, and posts these events from within each player's own tick.
        for (ServerPlayer p : players) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        }
    }
}
