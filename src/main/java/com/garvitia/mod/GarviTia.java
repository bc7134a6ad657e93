package com.garvitia.mod;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import com.garvitia.sim.PlanetData;
import com.garvitia.sim.PlanetSettings;
import com.garvitia.sim.Terrain;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod("garvitia")
public final class GarviTia {
	public static final String MODID = "garvitia";

	/** How far from each pole players are kept, in blocks. */
	static final int POLE_MARGIN = 16;

	private static final Logger LOG = LogUtils.getLogger();

	private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
			DeferredRegister.create(Registries.CHUNK_GENERATOR, MODID);

	private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
			DeferredRegister.create(Registries.BIOME_SOURCE, MODID);

	/** The loaded planet's terrain; null when the overworld is not a tectonic planet. */
	private static volatile Terrain terrain;
	/**
	 * Set at server start; registries() throws NullPointerException before then.
	 */
	private static volatile MinecraftServer server;

	/**
	 * Plant a planet: the next world the game starts will load this instead of simulating one. It is
	 * consumed by that world, and only counts if the seed and the simulation settings still match: a
	 * {@code planet.bin} already on disk always wins.
	 */
	public static void offerPreview(long seed, PlanetSettings settings, PlanetData data) {
		// A later offer replaces an earlier one that has not been consumed.
		preview = new Preview(seed, settings, data);
	}

	private record Preview(long seed, PlanetSettings settings, PlanetData data) {}

	static {
		// Entries are added when the class loads, before the constructor hands the registers to
		// the mod bus.
		GENERATORS.register("planet", () -> TectonicChunkGenerator.CODEC);
		BIOME_SOURCES.register("planet", () -> TectonicBiomeSource.CODEC);
	}

	private static volatile Preview preview;

	public GarviTia(IEventBus modBus) {
		GENERATORS.register(modBus);
		BIOME_SOURCES.register(modBus);
		// Payload registration goes on the mod bus; the server and player events go on the game
		// bus.
		modBus.addListener(MapTeleport::register);
		NeoForge.EVENT_BUS.addListener(GarviTia::onServerAboutToStart);
		NeoForge.EVENT_BUS.addListener(GarviTia::onServerStarted);
		NeoForge.EVENT_BUS.addListener(GarviTia::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(TectonicCommand::register);
	}

	static RegistryAccess registries() {
		return server.registryAccess();
	}

	public static Terrain terrainOrNull() {
		return terrain;
	}

	public static Terrain terrain() {
		Terrain t = terrain;
		if (t == null) {
			throw new IllegalStateException("Tectonic planet requested before the server loaded it");
		}
		return t;
	}

	/** Loads the planet saved with the world, or takes the preview or simulates one, and saves it. */
	private static void onServerAboutToStart(ServerAboutToStartEvent event) {
		MinecraftServer s = event.getServer();
		server = s;

		LevelStem overworld = s.registryAccess().registryOrThrow(Registries.LEVEL_STEM).get(LevelStem.OVERWORLD);
		if (overworld == null || !(overworld.generator() instanceof TectonicChunkGenerator generator)) {
			// Cleared explicitly, since the field is static and would otherwise keep the previous
			// world's planet.
			terrain = null;
			return;
		}
		PlanetSettings settings = generator.planet();

		long seed = s.getWorldData().worldGenOptions().seed();
		Path file = s.getWorldPath(LevelResource.ROOT).resolve(MODID).resolve("planet.bin");

		try {
			Preview p = preview;
			// Consumed whichever branch runs, so a preview never carries over to a later world.
			preview = null;

			PlanetData data;
			if (Files.exists(file)) {
				data = PlanetData.load(file);
			} else {
				// Only a preview with the same seed and the same simulation settings stands in for
				// simulating.
				if (p != null && p.seed == seed && p.settings.sameSimulation(settings)) {
					data = p.data; // The offered preview matches this world.
				} else {
					LOG.info("Simulating a new planet for seed {} with {}...", seed, settings);
					long t = System.nanoTime();
					// Progress reports are ignored here.
					data = PlanetData.generate(seed, settings, i -> { });
					LOG.info("Planet simulated in {}s", "%.1f".formatted((System.nanoTime() - t) / 1.0e9));
				}
				data.save(file);
			}
			terrain = new Terrain(data, seed, settings.mountainScale(), settings.zoom(),
					settings.riverWidth(), settings.cliffHeight(), settings.startPlace());
		} catch (IOException e) {
			// Unchecked, so a planet that cannot be loaded or saved stops the server from
			// starting.
			throw new UncheckedIOException("Could not load or save " + file, e);
		}
	}

	/**
	 * With Immersive Portals loaded, asks it to wrap the planet's x around its circumference. This is
	 * done once per world; a marker file records the command that was run.
	 */
	private static void onServerStarted(ServerStartedEvent event) {
		Terrain t = terrain;
		if (t == null || !ModList.get().isLoaded("immersive_portals_core")) return;
		MinecraftServer s = event.getServer();

		Path marker = s.getWorldPath(LevelResource.ROOT).resolve(MODID).resolve("wrap.txt");
		if (Files.exists(marker)) return;

		int half = t.circumference / 2;
		// x spans exactly one circumference, [-half, half - 1], matching MapTeleport. z spans 8
		// circumferences. For example, circumference 1000 gives x -500..499 and z -4000..3999.
		int far = 4 * t.circumference;
		String command = "portal global create_inward_wrapping %d %d %d %d".formatted(-half, -far, half - 1, far - 1);
		s.getCommands().performPrefixedCommand(s.createCommandSourceStack(), command);

		try {
			Files.writeString(marker, command);
		} catch (IOException e) {
			/* Losing this only means that the wrap is set up again next time. */
			LOG.warn("Could not record the world wrap in {}; it may be set up again next start", marker, e);
		}
	}

	/**
	 * The polar ice sheets are impassable: a player in the overworld who goes past the margin is moved
	 * back, together with whatever they ride.
	 */
	private static void onPlayerTick(PlayerTickEvent.Post event) {
		Terrain t = terrain;
		if (t == null || !(event.getEntity() instanceof ServerPlayer player)) return;
		if (player.level().dimension() != Level.OVERWORLD) return;

		double z = player.getZ();
		double north = t.northPoleZ() + POLE_MARGIN;
		double south = t.southPoleZ() - POLE_MARGIN;
		// Inside the margins, inclusive, nothing is done.
		if (z >= north && z <= south) return;

		// Moving the root vehicle carries the player and everything stacked with it; only z
		// changes.
		Entity mover = player.getRootVehicle();
		mover.teleportTo(mover.getX(), mover.getY(), Math.clamp(z, north, south));
		// true shows the message above the hotbar rather than in chat.
		player.displayClientMessage(Component.literal("The polar ice sheet is impassable."), true);
	}
}
