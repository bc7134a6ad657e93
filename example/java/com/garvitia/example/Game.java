/*
 * Stands in for the NeoForge loader and the Minecraft client so the mod can be driven from a text
 * console. load finds the mods' classes through their mods.toml files, constructs the @Mod classes
 * on the mod bus, subscribes client-side @EventBusSubscriber methods and posts the registration
 * events. start builds registries (vanilla plus the mods' dimension types), registers the
 * overworld, saves seed and overworld to level.json and fires the server lifecycle events;
 * createWorld leaves that to the creation screen's Create button. main feeds each stdin line to
 * line, which dispatches the command and then calls show, which prints only what is new since the
 * previous line.
 */
package com.garvitia.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.serialization.JsonOps;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.player.LocalPlayer;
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
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;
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
 * <pre>Game &lt;world folder&gt; &lt;seed&gt; [--preset file.json] [--mods id,id] [--create]</pre>
 *
 * With {@code --create} it opens the world-creation screen for the preset, with the seed typed in,
 * instead of starting the world; its Create button starts it and joins it, as single player does.
 *
 * Console lines: a line starting with {@code /} is a game command (run as the player once one has
 * joined); {@code join <name> <x> <z>} lands a player on the ground there; {@code move <x> <y> <z>}
 * moves the player and runs a tick; {@code op} and {@code deop} turn the player's cheats on and off;
 * {@code tick [n]} runs server ticks; {@code chunks <x> <z> <r> [file.png]} generates the chunks
 * around a block and pictures them, {@code column <x> <z>} tells what was generated in a column;
 * {@code teleport <x> <z>} is the map's teleport request; {@code f3} prints the debug screen's line.
 * What the player does on screens: {@code key <M|G|C|R|ESCAPE>}, {@code shift down|up},
 * {@code hover <x> <y>}, {@code click <x> <y> [right]}, {@code drag <x1> <y1> <x2> <y2> [right]}, {@code scroll <x> <y> <n>}
 * (GUI pixels: the window is 640 by 360 of them), {@code wait <ticks>} and
 * {@code screenshot <file.png> [<x> <y>]}. {@code stop} ends.
 */
public final class Game {
    /** The mod's own bus: mod-bus events only, as NeoForge builds it. */
    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    /**
     * Filled from the [[mods]] sections of every mods.toml found; registries() looks for dimension
     * types and the language loader loads translations for each of these ids, but not for mods
     * only named with --mods.
     */
    public final List<String> modIds = new ArrayList<>();
    /**
     * Null until start runs; with --create it stays null until the Create button is pressed, so
     * commands that need the server only work after that.
     */
    public MinecraftServer server;
    /**
     * Cleared by each start and set by join; console commands run as this player when it is set,
     * and as the server otherwise.
     */
    public ServerPlayer player;
    /** The client, in the same process as its server, as in single player. */
    public final Minecraft minecraft = new Minecraft(new Window(1280, 720, 2));
    /** The last frame drawn, and where the pointer is, in GUI pixels. */
    public Minecraft.Frame frame;
    /**
     * Last pointer position in GUI pixels, changed only by point; click, scroll and screenshot
     * reuse it, and drag works out each step's movement from it.
     */
    private int mouseX;
    private int mouseY;
    /**
     * Where every report goes: screen and console echoes, positions after join and move, column
     * text and notices of written files.
     */
    private final PrintStream out;
    /**
     * Counts of player messages and console lines that show has already printed, so each line is
     * printed once; they only grow.
     */
    private int shownPlayer;
    private int shownConsole;
    /**
     * The screen that show last reported, compared by identity, so a newly opened screen with the
     * same title is still reported.
     */
    private Screen shownScreen;

    /**
     * Only load creates a Game, so every instance has its mods constructed and registration events
     * posted before it is used.
     */
    private Game(PrintStream out) {
        this.out = out;
    }

    /**
     * Finds the mods on the class path by their {@code META-INF/neoforge.mods.toml}, constructs each
     * {@code @Mod} class with the mod bus, registers the {@code @EventBusSubscriber} classes and fires
     * the registration events. {@code otherMods} are reported as loaded too.
     */
    public static Game load(PrintStream out, List<String> otherMods) throws Exception {
        // Bootstrap sets up the built-in registries, which are needed later by the class scan, the
        // RegisterEvent loop and every block lookup, so it runs first.
        Bootstrap.bootStrap();
        Game game = new Game(out);
        List<Class<?>> classes = new ArrayList<>();
        // Every class path root that holds a neoforge.mods.toml counts as a mod, whether it is a
        // folder or a jar.
        for (URL url : java.util.Collections.list(Game.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            Path toml = path(url);
            game.modIds.addAll(modIds(Files.readAllLines(toml)));
            // The toml sits at META-INF/neoforge.mods.toml, so going up two parents gives the root
            // that holds the mod's classes.
            Path root = toml.getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    // The relative path becomes a class name: com/garvitia/mod/GarviTia.class
                    // turns into com.garvitia.mod.GarviTia.
                    String name = root.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                    // With initialize set to false, scanning runs no static initializers; a class
                    // is only initialized when it is used later.
                    classes.add(Class.forName(name, false, Game.class.getClassLoader()));
                }
            }
        }
        // Mods passed in otherMods are reported to ModList, but no classes are scanned for them
        // and no language or dimension types are loaded for them.
        List<String> loaded = new ArrayList<>(game.modIds);
        loaded.addAll(otherMods);
        // ModList is set before any mod constructor runs, so constructors and handlers that ask
        // which mods are loaded see the full list.
        ModList.of(loaded);
        for (Class<?> c : classes) {
            // Each @Mod class needs a public constructor that takes the IEventBus; if there is
            // none, getConstructor throws and load fails.
            if (c.isAnnotationPresent(Mod.class)) c.getConstructor(IEventBus.class).newInstance(game.modBus);
        }
        // This game is a client with its own server, so the client's subscribers count too.
        for (Class<?> c : classes) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            // A subscriber whose value does not include Dist.CLIENT, for example one marked for
            // DEDICATED_SERVER only, is skipped.
            if (s != null && Arrays.asList(s.value()).contains(Dist.CLIENT)) game.subscribe(c);
        }
        // Posted only after constructors and subscribers have added their listeners: one
        // RegisterEvent per built-in registry, so registrations reach every registry they target.
        for (Registry<?> r : BuiltInRegistries.all()) game.modBus.post(new RegisterEvent(r));
        // The remaining mod-bus registration events, each posted once, reach whatever listeners
        // the constructors and subscribers added.
        game.modBus.post(new RegisterPayloadHandlersEvent());
        game.modBus.post(new RegisterKeyMappingsEvent());
        game.modBus.post(new RegisterPresetEditorsEvent());
        // Vanilla translations load first, then those of each mod in modIds order.
        Language.getInstance().load("minecraft");
        game.modIds.forEach(Language.getInstance()::load);
        return game;
    }

    /** A class path resource as a path, in a folder or in a jar. */
    private static Path path(URL url) throws IOException, URISyntaxException {
        // Folder resources map straight to a path; jar: URIs need the jar's zip file system.
        URI uri = url.toURI();
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        try {
            // The jar's file system is reused if it is already open and opened otherwise; it is
            // never closed, so paths returned here can still be read and walked later.
            return FileSystems.getFileSystem(uri).provider().getPath(uri);
        } catch (FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
        }
    }

    /** The ids of the [[mods]] entries of a mods.toml. */
    static List<String> modIds(List<String> toml) {
        // Keeps the most recent section header, so only modId keys directly under [[mods]] count;
        // a later header such as [[dependencies.x]] changes the section, and its modId keys are
        // ignored.
        List<String> ids = new ArrayList<>();
        String section = "";
        for (String line : toml) {
            // Trimmed so that indented keys still match; the replacement keeps the first quoted
            // text, so modId = "garvitia" # main gives garvitia.
            String l = line.trim();
            if (l.startsWith("[")) section = l;
            else if (section.equals("[[mods]]") && l.matches("modId\\s*=\\s*\"[^\"]+\".*")) ids.add(l.replaceAll("[^\"]*\"([^\"]+)\".*", "$1"));
        }
        return ids;
    }

    /** Each static @SubscribeEvent method goes on the bus of its event: the mod bus for mod-bus events. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void subscribe(Class<?> c) {
        // Only static @SubscribeEvent methods are used, since there is no instance to call the
        // others on; getDeclaredMethods includes private ones, which is why setAccessible is
        // needed.
        for (Method m : c.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(m.getModifiers())) continue;
            // A handler must take its event as its first parameter; that type decides which bus
            // gets the listener.
            Class event = m.getParameterTypes()[0];
            // modBus was built with IModBusEvent as its marker type, so only those events go there
            // and all others go to the game bus.
            m.setAccessible(true);
            (IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS).addListener(event, e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException x) {
                    // The reflective failure is wrapped so the listener lambda can throw it; when
                    // the handler itself throws, that exception is the cause inside the
                    // InvocationTargetException.
                    throw new IllegalStateException(x);
                }
            });
        }
    }

    /** The world preset JSON that the mod ships, by its id. */
    public static JsonObject preset(String id) throws IOException {
        // The id garvitia:planet resolves to data/garvitia/worldgen/world_preset/planet.json; an
        // id without a namespace gets minecraft.
        ResourceLocation r = ResourceLocation.parse(id);
        return json("data/" + r.getNamespace() + "/worldgen/world_preset/" + r.getPath() + ".json");
    }

    private static JsonObject json(String resource) throws IOException {
        var in = Game.class.getClassLoader().getResourceAsStream(resource);
        // A missing resource becomes an IOException that names the path, so a wrong preset id does
        // not turn into null JSON.
        if (in == null) throw new IOException("No resource " + resource);
        try (in) {
            // Read as UTF-8; if the top level is not an object, getAsJsonObject throws.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The world's registries: the game's own data, and the dimension types of the mods' data. */
    public RegistryAccess.Frozen registries() throws IOException, URISyntaxException {
        // Each call builds fresh registries, so every start and createWorld gets its own set, with
        // the mods' types added to that set.
        RegistryAccess.Frozen registries = VanillaRegistries.create();
        for (String mod : modIds) {
            URL dir = Game.class.getClassLoader().getResource("data/" + mod + "/dimension_type");
            // A mod without a data/<id>/dimension_type folder is skipped.
            if (dir == null) continue;
            try (Stream<Path> files = Files.list(path(dir))) {
                for (Path f : files.toList()) {
                    // The file name without .json becomes the path of the key: x.json in the
                    // garvitia folder registers garvitia:x.
                    String name = f.getFileName().toString().replace(".json", "");
                    // A file that does not match the codec throws IllegalArgumentException
                    // carrying the codec's error message, and the start is stopped.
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
     * from {@code seed}; a world that was started before starts from its {@code level.json}.
     */
    public MinecraftServer start(Path world, long seed, JsonObject preset) throws IOException, URISyntaxException {
        RegistryAccess.Frozen registries = registries();
        // By default the overworld is the preset's dimensions.minecraft:overworld entry.
        JsonElement overworld = preset.getAsJsonObject("dimensions").get("minecraft:overworld");
        Path levelFile = world.resolve("level.json");
        // An existing level.json overrides both the seed argument and the preset, so restarting a
        // world ignores a changed seed or --preset.
        if (Files.exists(levelFile)) {
            JsonObject level = JsonParser.parseString(Files.readString(levelFile)).getAsJsonObject();
            seed = level.get("seed").getAsLong();
            overworld = level.get("overworld");
        }
        // The overworld is decoded only after registries() has added the mods' dimension types, so
        // a stem that refers to one of them can resolve it.
        return start(world, seed, decode(registries, overworld), registries);
    }

    /** A dimension written as JSON, read through the codecs with the world's registries. */
    private static LevelStem decode(RegistryAccess.Frozen registries, JsonElement stem) {
        // Registry ops let ids in the JSON, such as dimension types and noise settings, resolve
        // against these registries; a codec error becomes IllegalArgumentException.
        return LevelStem.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, registries), stem).getOrThrow(IllegalArgumentException::new);
    }

    /**
     * Starts a server for a world folder with this seed and overworld, which it keeps in
     * {@code level.json}, as the game keeps them in level.dat.
     */
    public MinecraftServer start(Path world, long seed, LevelStem overworld, RegistryAccess.Frozen registries) throws IOException {
        // The server reads its overworld from the registries, so the stem is registered there
        // before the server and its levels are created.
        Registry.register(registries.registryOrThrow(Registries.LEVEL_STEM), LevelStem.OVERWORLD, overworld);
        JsonObject level = new JsonObject();
        level.addProperty("seed", seed);
        // Encoded with the same registry ops, so references are written as ids and decode again on
        // the next start; the file is rewritten even when it was just read.
        level.add("overworld", LevelStem.CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE, registries), overworld).getOrThrow());
        Files.createDirectories(world);
        Files.writeString(world.resolve("level.json"), level.toString());

        // WorldOptions here means this seed, structures generated, no bonus chest.
        WorldOptions options = new WorldOptions(seed, true, false);
        server = new MinecraftServer(world, () -> options, registries);
        // A player from an earlier server does not belong to this one.
        player = null;
        // The lifecycle order of a real server: commands are registered, then about-to-start is
        // posted, levels are created, and only then started is posted, so handlers of the last
        // event see the levels.
        post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        post(new ServerAboutToStartEvent(server));
        server.createLevels();
        post(new ServerStartedEvent(server));
        return server;
    }

    /**
     * Opens the world-creation screen with this world type and seed; its Create button starts the world
     * in the folder and joins it.
     */
    public CreateWorldScreen createWorld(Path world, String presetId, JsonObject preset, String seed) throws IOException, URISyntaxException {
        RegistryAccess.Frozen registries = registries();
        // The preset's overworld is what the screen starts with; seed is the text typed into its
        // seed field.
        LevelStem overworld = decode(registries, preset.getAsJsonObject("dimensions").get("minecraft:overworld"));
        var ui = new WorldCreationUiState(ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.parse(presetId)),
                new WorldCreationContext(registries, new WorldDimensions(Map.of(LevelStem.OVERWORLD, overworld))), seed);
        // The Create callback reads the screen's state when it is pressed, so a seed or dimension
        // edited on the screen is what starts; a blank seed makes parseSeed empty, and a random
        // seed is used.
        CreateWorldScreen screen = new CreateWorldScreen(ui, s -> {
            try {
                start(world, WorldOptions.parseSeed(ui.getSeed()).orElseGet(WorldOptions::randomSeed),
                        ui.getSettings().selectedDimensions().dimensions().get(LevelStem.OVERWORLD), ui.getSettings().worldgenRegistries());
            } catch (IOException e) {
                // The callback cannot throw checked exceptions, so IOException is wrapped.
                throw new UncheckedIOException(e);
            }
            // Joining before closing the screen means show then reports that no screen is open,
            // with the player already in the world.
            join("Player", 0, 0);
            minecraft.setScreen(null);
        });
        minecraft.setScreen(screen);
        return screen;
    }

    /** A player joins, standing on the ground at x, z, and this client plays them. */
    public ServerPlayer join(String name, int x, int z) {
        // Placed at y 0 first, then moved onto the heightmap; the added 0.5 centres the player in
        // the block, so x 10 gives 10.5.
        player = server.placeNewPlayer(name, x + 0.5, 0, z + 0.5);
        // Level.getHeight with MOTION_BLOCKING gives the first free y above the top solid or fluid
        // block, so the player stands on it.
        player.moveTo(x + 0.5, server.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
        minecraft.joinSingleplayer(server, new LocalPlayer(player));
        return player;
    }

    /**
     * Server and command events go to the game bus; mod-bus events are posted to modBus directly
     * in load.
     */
    private void post(Event event) {
        NeoForge.EVENT_BUS.post(event);
    }

    /** Carries out one console line; false for stop. */
    public boolean line(String line) {
        // Trimming first makes a blank line split to [""], which the first case ignores; "# note"
        // is ignored too, but "#note" falls through to default and is printed as unknown.
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "", "#" -> { }
            // Returns before show, so nothing new is printed for stop.
            case "stop" -> {
                return false;
            }
            case "join" -> {
                join(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                out.printf("%s joined at %.1f %.1f %.1f%n", w[1], player.getX(), player.getY(), player.getZ());
            }
            case "key" -> {
                // The name is matched without regard to case: key m and key M both give KEY_M;
                // names are only looked up in KEYS.
                int code = KEYS.get(w[1].toUpperCase(java.util.Locale.ROOT));
                // With a screen open the screen takes the key; otherwise it clicks the controls on it.
                if (minecraft.screen != null) minecraft.screen.keyPressed(code, 0, 0);
                else KeyMapping.click(code);
                // One tick, so the press is handled and a new frame is drawn.
                ticks(1);
            }
            // The shift state stays as set for later clicks and keys.
            case "shift" -> minecraft.setShiftDown(w[1].equals("down"));
            case "click" -> {
                // The pointer moves first, so hover state and the frame match where the click
                // lands.
                point(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                int button = w.length > 3 && w[3].equals("right") ? 1 : 0;
                minecraft.screen.mouseClicked(mouseX, mouseY, button);
                // The click can close the screen, as Create does, so the release only goes to a
                // screen that is still open.
                if (minecraft.screen != null) minecraft.screen.mouseReleased(mouseX, mouseY, button);
                ticks(1);
            }
            case "drag" -> {
                // Button 0 is left and 1 is right, as in click.
                int button = w.length > 5 && w[5].equals("right") ? 1 : 0;
                int x1 = Integer.parseInt(w[1]), y1 = Integer.parseInt(w[2]), x2 = Integer.parseInt(w[3]), y2 = Integer.parseInt(w[4]);
                point(x1, y1);
                minecraft.screen.mouseClicked(x1, y1, button);
                // Ten steps with integer division: dragging from 0 0 to 15 0 passes x 1, 3, 4, 6,
                // 7, 9, 10, 12, 13 and ends exactly on 15.
                for (int i = 1; i <= 10; i++) {
                    int x = x1 + (x2 - x1) * i / 10, y = y1 + (y2 - y1) * i / 10;
                    // The movement is measured from mouseX before point updates it, so the steps
                    // add up to x2 - x1.
                    minecraft.screen.mouseDragged(x, y, button, x - mouseX, y - mouseY);
                    point(x, y);
                }
                minecraft.screen.mouseReleased(x2, y2, button);
                ticks(1);
            }
            case "scroll" -> {
                point(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                // The horizontal amount is 0; the third word is the vertical amount.
                minecraft.screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(w[3]));
                ticks(1);
            }
            case "hover" -> point(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "wait" -> ticks(Integer.parseInt(w[1]));
            case "screenshot" -> {
                // With two numbers after the file name, the pointer moves there first; otherwise
                // the frame is redrawn at the current pointer.
                point(w.length > 3 ? Integer.parseInt(w[2]) : mouseX, w.length > 3 ? Integer.parseInt(w[3]) : mouseY);
                try {
                    ImageIO.write(frame.image(), "png", new File(w[1]));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                out.println("wrote " + w[1] + ": " + String.join("  |  ", frame.texts()));
            }
            case "move" -> {
                // One server tick follows the move so server-side handlers can react; the printed
                // position is the one after that tick, and it can differ from the one asked for.
                player.moveTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                server.tickServer();
                out.printf("%s is at %.1f %.1f %.1f%n", player.getName(), player.getX(), player.getY(), player.getZ());
            }
            // op gives permission level 2, deop gives 0.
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
                // No count means one tick; tick 0 or a negative count runs none.
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) server.tickServer();
            }
            default -> {
                if (!line.startsWith("/")) {
                    out.println("Unknown line: " + line);
                    // break leaves the switch, so show still runs after the unknown line is
                    // reported.
                    break;
                }
                // The command runs as the player once one has joined, otherwise as the server;
                // performPrefixedCommand takes the line with its slash.
                server.getCommands().performPrefixedCommand(player != null ? player.createCommandSourceStack()
                        : server.createCommandSourceStack(), line);
            }
        }
        // Runs after every line except stop, so each line's output is followed by what it caused.
        show();
        return true;
    }

    /**
     * Generates the chunks within {@code r} chunks of a block, prints its column and, given a file,
     * writes a top-down picture of them: the top block's colour, shaded by height.
     */
    private void chunks(int x, int z, int r, String png) {
        ServerLevel level = server.overworld();
        // Aligned to chunks: x 100 with r 1 gives chunk 6, x0 = 80 and size 48, covering x 80 to
        // 127; the arithmetic shift floors negatives, so x -1 lies in chunk -1.
        int size = (2 * r + 1) * 16, x0 = ((x >> 4) - r) * 16, z0 = ((z >> 4) - r) * 16;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int cz = 0; cz < size; cz += 16) {
            for (int cx = 0; cx < size; cx += 16) {
                // getChunk on the server level loads or generates the chunk, so this command can
                // be slow for a large r.
                ChunkAccess chunk = level.getChunk((x0 + cx) >> 4, (z0 + cz) >> 4);
                // i walks the chunk's 256 columns: the low four bits are x and the high four are
                // z, so i 17 is column 1, 1.
                for (int i = 0; i < 256; i++) {
                    int bx = x0 + cx + (i & 15), bz = z0 + cz + (i >> 4);
                    // The chunk's getHeight gives the y of the top non-air block, so the state
                    // read there is the visible surface.
                    int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
                    Block top = chunk.getBlockState(new BlockPos(bx, y, bz)).getBlock();
                    // Looked up by block path only, so the namespace is ignored; unlisted blocks
                    // are drawn grey.
                    int rgb = COLOURS.getOrDefault(BuiltInRegistries.BLOCK.getKey(top).getPath(), 0x7F7F7F);
                    // Shade is 0.55 at y 40 and rises by 1 per 300 blocks: y 190 gives 1.05, y 340
                    // would give 1.55 and is capped at 1.3, and y -5 or lower floors at 0.4.
                    float shade = Math.clamp(0.55f + (y - 40) / 300f, 0.4f, 1.3f);
                    // Each channel is scaled and capped at 255: sand's red 0xE0 (224) at shade 1.3
                    // would be 291 and becomes 255.
                    image.setRGB(cx + (i & 15), cz + (i >> 4), Math.min(255, (int) ((rgb >> 16) * shade)) << 16
                            | Math.min(255, (int) ((rgb >> 8 & 255) * shade)) << 8 | Math.min(255, (int) ((rgb & 255) * shade)));
                }
            }
        }
        // The centre column is printed even when no picture is wanted.
        out.println(column(x, z));
        if (png == null) return;
        try {
            ImageIO.write(image, "png", new File(png));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.println("wrote " + png + ": " + size + " x " + size + " blocks from x " + x0 + " z " + z0);
    }

    /**
     * Top-block colours by block path, in RGB.
     */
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
        // getChunk can generate the chunk, so a column can be asked about anywhere.
        ChunkAccess chunk = level.getChunk(x >> 4, z >> 4);
        // OCEAN_FLOOR ignores water and leaves, so ground is the top solid block, while top
        // includes water; both are block y values of the top blocks.
        int ground = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z), top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        // The biome is sampled at ground height, in quarter-block coordinates (block divided by
        // 4), so under water it is the seabed's biome.
        var biome = chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(ground), QuartPos.fromBlock(z)).unwrapKey().orElseThrow();
        // The terrain part is added only when terrainOrNull returns a terrain.
        String terrain = GarviTia.terrainOrNull() == null ? "" : ", terrain: " + GarviTia.terrain().column(x, z);
        return "x %d z %d: ground %d %s, top %d %s, biome %s%s".formatted(x, z, ground,
                BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(new BlockPos(x, ground, z)).getBlock()).getPath(), top,
                BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(new BlockPos(x, top, z)).getBlock()).getPath(),
                biome.location(), terrain);
    }

    /**
     * Only these five keys can be pressed with the key line.
     */
    private static final Map<String, Integer> KEYS = Map.of("M", InputConstants.KEY_M, "G", InputConstants.KEY_G,
            "C", InputConstants.KEY_C, "R", InputConstants.KEY_R, "ESCAPE", InputConstants.KEY_ESCAPE);

    /** Moves the pointer and draws a frame with it there. */
    private void point(int x, int y) {
        mouseX = x;
        mouseY = y;
        // Drawn at once, so a screenshot taken after hover shows the pointer in its new place.
        frame = minecraft.render(mouseX, mouseY);
    }

    /** Game ticks in real time, server then client, each followed by a frame. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // The server ticks only once it exists; before Create, only the client ticks.
            if (server != null) server.tickServer();
            minecraft.tick();
            frame = minecraft.render(mouseX, mouseY);
            try {
                // 50 ms per tick keeps the usual 20 ticks a second in real time; an interrupt
                // restores the flag and skips the remaining ticks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Prints what the player's screen and the server console showed since the last line. */
    void show() {
        if (minecraft.screen != shownScreen) {
            shownScreen = minecraft.screen;
            out.println("Screen: " + (shownScreen == null ? "none" : shownScreen.getTitle().getString()));
        }
        // While the creation screen waits for Create there is no server, and only screen changes
        // are printed.
        if (server == null) return;
        List<String> console = server.getConsoleMessages();
        while (shownConsole < console.size()) out.println("[Server] " + console.get(shownConsole++));
        if (player == null) return;
        // Messages sent to the player are only printed after someone has joined.
        List<String> received = player.received();
        while (shownPlayer < received.size()) out.println(received.get(shownPlayer++));
    }

    public static void main(String[] args) throws Exception {
        // The simple logger writes to standard output, so log lines interleave with the console's
        // replies.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // World folder and seed are the first two arguments by position; the options come after
        // them.
        List<String> a = Arrays.asList(args);
        String preset = option(a, "--preset");
        String mods = option(a, "--mods");
        Game game = load(System.out, mods == null ? List.of() : List.of(mods.split(",")));
        // With no --preset, the mod's shipped garvitia:planet preset is used; otherwise the file
        // is read.
        JsonObject json = preset == null ? preset("garvitia:planet") : JsonParser.parseString(Files.readString(Path.of(preset))).getAsJsonObject();
        // --create passes the seed as typed text for the screen to parse; otherwise it must be a
        // number.
        if (a.contains("--create")) game.createWorld(Path.of(args[0]), "garvitia:planet", json, args[1]);
        else game.start(Path.of(args[0]), Long.parseLong(args[1]), json);
        game.show();
        System.out.println(game.server == null ? "Creating a world; type a line, or stop." : "Server started; type a line, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Stops at the end of input or when line returns false for stop.
        for (String line; (line = in.readLine()) != null && game.line(line); ) { }
    }

    private static String option(List<String> args, String name) {
        int i = args.indexOf(name);
        // An option's value is the word right after its flag.
        return i < 0 ? null : args.get(i + 1);
    }
}
