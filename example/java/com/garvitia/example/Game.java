package com.garvitia.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.garvitia.mod.GarviTia;
import com.garvitia.mod.MapTeleport;
import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Plays the game's part for the mod, as NeoForge and Minecraft would: loads the mod, fires the game's
 * events, starts a server for a world folder and a seed, and runs the server console.
 *
 * <pre>Game &lt;world folder&gt; &lt;seed&gt; [--preset file.json] [--mods id,id]</pre>
 *
 * Console lines: a line starting with {@code /} is a game command (run as the player once one has
 * joined); {@code join <name> <x> <z>} lands a player on the ground there; {@code move <x> <y> <z>}
 * moves the player and runs a tick; {@code op} and {@code deop} turn the player's cheats on and off;
 * {@code tick [n]} runs server ticks; {@code chunks <x> <z> <r> [file.png]} generates the chunks
 * around a block and pictures them, {@code column <x> <z>} tells what was generated in a column;
 * {@code teleport <x> <z>} is the map's teleport request; {@code f3} prints the debug screen's line;
 * {@code stop} ends.
 */
public final class Game {
    /** The mod's own bus: mod-bus events only, as NeoForge builds it. */
    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public final List<String> modIds = new ArrayList<>();
    public MinecraftServer server;
    public ServerPlayer player;
    private final PrintStream out;
    private int shownPlayer;
    private int shownConsole;

    private Game(PrintStream out) {
        this.out = out;
    }

    /**
     * Finds the mods on the class path by their {@code META-INF/neoforge.mods.toml}, constructs each
     * {@code @Mod} class with the mod bus, registers the {@code @EventBusSubscriber} classes and fires
     * the registration events. {@code otherMods} are reported as loaded too.
     */
    public static Game load(PrintStream out, List<String> otherMods) throws Exception {
        Bootstrap.bootStrap();
        Game game = new Game(out);
        List<Class<?>> classes = new ArrayList<>();
        for (URL url : java.util.Collections.list(Game.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            Path toml = path(url);
            game.modIds.addAll(modIds(Files.readAllLines(toml)));
            Path root = toml.getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                    classes.add(Class.forName(name, false, Game.class.getClassLoader()));
                }
            }
        }
        List<String> loaded = new ArrayList<>(game.modIds);
        loaded.addAll(otherMods);
        ModList.of(loaded);
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) c.getConstructor(IEventBus.class).newInstance(game.modBus);
        }
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(EventBusSubscriber.class)) game.subscribe(c);
        }
        for (Registry<?> r : BuiltInRegistries.all()) game.modBus.post(new RegisterEvent(r));
        game.modBus.post(new RegisterPayloadHandlersEvent());
        Language.getInstance().load("minecraft");
        game.modIds.forEach(Language.getInstance()::load);
        return game;
    }

    /** A class path resource as a path, in a folder or in a jar. */
    private static Path path(URL url) throws IOException, URISyntaxException {
        URI uri = url.toURI();
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        try {
            return FileSystems.getFileSystem(uri).provider().getPath(uri);
        } catch (FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
        }
    }

    /** The ids of the [[mods]] entries of a mods.toml. */
    static List<String> modIds(List<String> toml) {
        List<String> ids = new ArrayList<>();
        String section = "";
        for (String line : toml) {
            String l = line.trim();
            if (l.startsWith("[")) section = l;
            else if (section.equals("[[mods]]") && l.matches("modId\\s*=\\s*\"[^\"]+\".*")) ids.add(l.replaceAll("[^\"]*\"([^\"]+)\".*", "$1"));
        }
        return ids;
    }

    /** Each static @SubscribeEvent method goes on the bus of its event: the mod bus for mod-bus events. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void subscribe(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())) continue;
            Class event = m.getParameterTypes()[0];
            m.setAccessible(true);
            (IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS).addListener(event, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException x) {
                    throw new IllegalStateException(x);
                }
            });
        }
    }

    /** The world preset JSON that the mod ships, by its id. */
    public static JsonObject preset(String id) throws IOException {
        ResourceLocation r = ResourceLocation.parse(id);
        return json("data/" + r.getNamespace() + "/worldgen/world_preset/" + r.getPath() + ".json");
    }

    private static JsonObject json(String resource) throws IOException {
        var in = Game.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) throw new IOException("No resource " + resource);
        try (in) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The world's registries: the game's own data, and the dimension types of the mods' data. */
    public RegistryAccess.Frozen registries() throws IOException, URISyntaxException {
        RegistryAccess.Frozen registries = VanillaRegistries.create();
        for (String mod : modIds) {
            URL dir = Game.class.getClassLoader().getResource("data/" + mod + "/dimension_type");
            if (dir == null) continue;
            try (Stream<Path> files = Files.list(path(dir))) {
                for (Path f : files.toList()) {
                    String name = f.getFileName().toString().replace(".json", "");
                    DimensionType type = DimensionType.DIRECT_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(Files.readString(f)))
                            .getOrThrow(IllegalArgumentException::new);
                    Registry.register(registries.registryOrThrow(Registries.DIMENSION_TYPE),
                            ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.fromNamespaceAndPath(mod, name)), type);
                }
            }
        }
        return registries;
    }

    /**
     * Starts a server for a world folder. A new world takes its overworld from the preset and its seed
     * from {@code seed}, and keeps both in {@code level.json}, as the game keeps them in level.dat; a
     * world that has one starts from it.
     */
    public MinecraftServer start(Path world, long seed, JsonObject preset) throws IOException, URISyntaxException {
        RegistryAccess.Frozen registries = registries();
        RegistryOps<com.google.gson.JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        Path levelFile = world.resolve("level.json");
        JsonObject level;
        if (Files.exists(levelFile)) {
            level = JsonParser.parseString(Files.readString(levelFile)).getAsJsonObject();
        } else {
            level = new JsonObject();
            level.addProperty("seed", seed);
            level.add("overworld", preset.getAsJsonObject("dimensions").get("minecraft:overworld"));
        }
        LevelStem overworld = LevelStem.CODEC.parse(ops, level.get("overworld")).getOrThrow(IllegalArgumentException::new);
        Registry.register(registries.registryOrThrow(Registries.LEVEL_STEM), LevelStem.OVERWORLD, overworld);
        level.add("overworld", LevelStem.CODEC.encodeStart(ops, overworld).getOrThrow());
        Files.createDirectories(world);
        Files.writeString(levelFile, level.toString());

        WorldOptions options = new WorldOptions(level.get("seed").getAsLong(), true, false);
        server = new MinecraftServer(world, () -> options, registries);
        post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        post(new ServerAboutToStartEvent(server));
        server.createLevels();
        post(new ServerStartedEvent(server));
        return server;
    }

    private void post(Event event) {
        NeoForge.EVENT_BUS.post(event);
    }

    /** Carries out one console line; false for stop. */
    public boolean line(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "", "#" -> { }
            case "stop" -> {
                return false;
            }
            case "join" -> {
                int x = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]);
                player = server.placeNewPlayer(w[1], x + 0.5, 0, z + 0.5);
                player.moveTo(x + 0.5, server.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
                out.printf("%s joined at %.1f %.1f %.1f%n", w[1], player.getX(), player.getY(), player.getZ());
            }
            case "move" -> {
                player.moveTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                server.tickServer();
                out.printf("%s is at %.1f %.1f %.1f%n", player.getName(), player.getX(), player.getY(), player.getZ());
            }
            case "op", "deop" -> player.setPermissionLevel(w[0].equals("op") ? 2 : 0);
            case "chunks" -> chunks(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), w.length > 4 ? w[4] : null);
            case "column" -> out.println(column(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
            case "teleport" -> {
                // What the map screen's right-click sends, as the network carries it.
                NetworkRegistry.sendToServer(player, new MapTeleport(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
                server.tickServer();
                out.printf("%s is at %.1f %.1f %.1f%n", player.getName(), player.getX(), player.getY(), player.getZ());
            }
            case "f3" -> {
                List<String> info = new ArrayList<>();
                ServerLevel level = server.overworld();
                level.getGenerator().addDebugScreenInfo(info, level.getRandomState(),
                        new BlockPos((int) Math.floor(player.getX()), (int) Math.floor(player.getY()), (int) Math.floor(player.getZ())));
                info.forEach(out::println);
            }
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.tickServer();
            }
            default -> {
                if (!line.startsWith("/")) {
                    out.println("Unknown line: " + line);
                    break;
                }
                server.getCommands().performPrefixedCommand(player != null ? player.createCommandSourceStack()
                        : server.createCommandSourceStack(), line);
            }
        }
        show();
        return true;
    }

    /**
     * Generates the chunks within {@code r} chunks of a block, prints its column and, given a file,
     * writes a top-down picture of them: the top block's colour, shaded by height.
     */
    private void chunks(int x, int z, int r, String png) {
        ServerLevel level = server.overworld();
        int size = (2 * r + 1) * 16, x0 = ((x >> 4) - r) * 16, z0 = ((z >> 4) - r) * 16;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int cz = 0; cz < size; cz += 16) {
            for (int cx = 0; cx < size; cx += 16) {
                ChunkAccess chunk = level.getChunk((x0 + cx) >> 4, (z0 + cz) >> 4);
                for (int i = 0; i < 256; i++) {
                    int bx = x0 + cx + (i & 15), bz = z0 + cz + (i >> 4);
                    int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
                    Block top = chunk.getBlockState(new BlockPos(bx, y, bz)).getBlock();
                    int rgb = COLOURS.getOrDefault(BuiltInRegistries.BLOCK.getKey(top).getPath(), 0x7F7F7F);
                    float shade = Math.clamp(0.55f + (y - 40) / 300f, 0.4f, 1.3f);
                    image.setRGB(cx + (i & 15), cz + (i >> 4), Math.min(255, (int) ((rgb >> 16) * shade)) << 16
                            | Math.min(255, (int) ((rgb >> 8 & 255) * shade)) << 8 | Math.min(255, (int) ((rgb & 255) * shade)));
                }
            }
        }
        out.println(column(x, z));
        if (png == null) return;
        try {
            ImageIO.write(image, "png", new File(png));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.println("wrote " + png + ": " + size + " x " + size + " blocks from x " + x0 + " z " + z0);
    }

    private static final Map<String, Integer> COLOURS = Map.ofEntries(Map.entry("water", 0x3050C0), Map.entry("lava", 0xFF6A00),
            Map.entry("grass_block", 0x5A9A3A), Map.entry("sand", 0xE0D090), Map.entry("red_sand", 0xC06030),
            Map.entry("gravel", 0x909090), Map.entry("snow", 0xF8F8F8), Map.entry("snow_block", 0xF0F0F0),
            Map.entry("ice", 0xA0C0F0), Map.entry("packed_ice", 0x90B0E8), Map.entry("blue_ice", 0x7090E0),
            Map.entry("podzol", 0x6A4A2A), Map.entry("dirt", 0x8A6040), Map.entry("coarse_dirt", 0x7A5A3A),
            Map.entry("mud", 0x4A3A30), Map.entry("clay", 0xA0A8B8), Map.entry("calcite", 0xE8E8E0),
            Map.entry("terracotta", 0xA05030), Map.entry("basalt", 0x505058), Map.entry("tuff", 0x707068),
            Map.entry("magma_block", 0x9A3A10), Map.entry("vine", 0x3A7A2A));

    /** What was generated in one column, beside what the planet's terrain says of it. */
    public String column(int x, int z) {
        ServerLevel level = server.overworld();
        ChunkAccess chunk = level.getChunk(x >> 4, z >> 4);
        int ground = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z), top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        var biome = chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(ground), QuartPos.fromBlock(z)).unwrapKey().orElseThrow();
        String terrain = GarviTia.terrainOrNull() == null ? "" : ", terrain: " + GarviTia.terrain().column(x, z);
        return "x %d z %d: ground %d %s, top %d %s, biome %s%s".formatted(x, z, ground,
                BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(new BlockPos(x, ground, z)).getBlock()).getPath(), top,
                BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(new BlockPos(x, top, z)).getBlock()).getPath(),
                biome.location(), terrain);
    }

    /** Prints what the player's screen and the server console showed since the last line. */
    void show() {
        List<String> console = server.getConsoleMessages();
        while (shownConsole < console.size()) out.println("[Server] " + console.get(shownConsole++));
        if (player == null) return;
        List<String> received = player.received();
        while (shownPlayer < received.size()) out.println(received.get(shownPlayer++));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        List<String> a = Arrays.asList(args);
        String preset = option(a, "--preset");
        String mods = option(a, "--mods");
        Game game = load(System.out, mods == null ? List.of() : List.of(mods.split(",")));
        game.start(Path.of(args[0]), Long.parseLong(args[1]),
                preset == null ? preset("garvitia:planet") : JsonParser.parseString(Files.readString(Path.of(preset))).getAsJsonObject());
        game.show();
        System.out.println("Server started; type a line, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && game.line(line); ) { }
    }

    private static String option(List<String> args, String name) {
        int i = args.indexOf(name);
        return i < 0 ? null : args.get(i + 1);
    }
}
