/*
 * Carries a map-picked column from client to server and moves the player onto the surface there.
 * The handler binds this payload and its codec for client-to-server play; the handler needs a
 * loaded planet, the overworld and permission level 2, then wraps x, clamps z, loads the chunk,
 * reads the surface height and refuses lava.
 */
package com.garvitia.mod;

import com.garvitia.sim.Terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * "Take me there": the client picked a column on the map, and asks the server to send the player
 * to it, on the surface.
 */
public record MapTeleport(int x, int z) implements CustomPacketPayload {
	public static final Type<MapTeleport> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("garvitia", "map_teleport"));

	static final StreamCodec<RegistryFriendlyByteBuf, MapTeleport> CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, MapTeleport::x,
			ByteBufCodecs.VAR_INT, MapTeleport::z, MapTeleport::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	static void register(RegisterPayloadHandlersEvent event) {
		event.registrar("1").playToServer(TYPE, CODEC, MapTeleport::handle);
	}

	private static void handle(MapTeleport request, IPayloadContext context) {
		if (!(context.player() instanceof ServerPlayer player)) return;
		Terrain t = GarviTia.terrainOrNull();
		if (t == null || player.level().dimension() != Level.OVERWORLD) return;

		if (!player.hasPermissions(2)) {
			player.sendSystemMessage(Component.literal("Teleporting from the map needs cheats enabled (or operator)."));
			return;
		}

		int half = t.circumference / 2;
		// Wraps x into [-half, circumference - half): with circumference 1000, x 700 gives
		// floorMod(1200, 1000) - 500 = -300.
		int x = Math.floorMod(request.x + half, t.circumference) - half;
		// One block further in than the tick handler's margin, so the landing z sits strictly
		// inside the range it allows.
		int z = Math.clamp(request.z, t.northPoleZ() + GarviTia.POLE_MARGIN + 1,
				t.southPoleZ() - GarviTia.POLE_MARGIN - 1);

		ServerLevel level = player.serverLevel();
		// Loads the target chunk first so the heightmap reads generated terrain.
		level.getChunk(x >> 4, z >> 4);
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
		// y is the first block above the top motion-blocking block, so y - 1 is the surface block
		// itself.
		if (level.getFluidState(new BlockPos(x, y - 1, z)).is(FluidTags.LAVA)) {
			player.sendSystemMessage(Component.literal("That's a lava lake. Pick a spot beside it."));
			return;
		}
		// Adding 0.5 centres the player in the column; the current facing is kept.
		player.teleportTo(level, x + 0.5, y, z + 0.5, player.getYRot(), player.getXRot());
	}
}
