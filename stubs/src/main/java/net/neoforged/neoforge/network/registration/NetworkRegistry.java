// Stand-in for NeoForge's NetworkRegistry: the payloads clients may send to the server, and what the
// connection does with one: its bytes cross, and its handler runs on the server's thread.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkRegistry {
    public record Payload<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {}

    private static final Map<ResourceLocation, Payload<?>> TO_SERVER = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static void register(Payload<?> payload) {
        if (TO_SERVER.putIfAbsent(payload.type().id(), payload) != null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " registered twice");
        }
    }

    public static Optional<Payload<?>> toServer(ResourceLocation id) {
        return Optional.ofNullable(TO_SERVER.get(id));
    }

    /** Sends a payload from a client whose player on the server is {@code sender}. */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        Payload<?> p = toServer(payload.type().id())
                .orElseThrow(() -> new IllegalStateException("Unknown payload " + payload.type().id()));
        deliver(p, sender, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Payload<T> p, ServerPlayer sender, CustomPacketPayload payload) {
        // Unlike NeoForge, no connection is used: the payload is encoded and decoded back in one
        // buffer, and only payloads sent to the server are known.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        p.codec().encode(buf, (T) payload);
        T received = p.codec().decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + p.type().id() + " left bytes unread");
        sender.getServer().execute(() -> p.handler().handle(received, () -> sender));
    }
}
