// Stand-in for NeoForge's NetworkRegistry: the registered payloads, and the loopback that encodes, decodes and dispatches them.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkRegistry {
    /** What the later client stand-in installs to receive clientbound payloads (already decoded) for its player. */
    @FunctionalInterface
    public interface ClientReceiver {
        void receive(ServerPlayer target, CustomPacketPayload payload);
    }

    private record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler,
            String version) {
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Handlers already run on the main thread, so the work runs at once, as NeoForge does there.
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException exception) {
                LOGGER.error("Failed to process a synchronized task of a payload", exception);
                return CompletableFuture.failedFuture(exception);
            }
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<CustomPacketPayload>> SENT_TO_CLIENTS = new ConcurrentHashMap<>();
    private static volatile ClientReceiver clientReceiver;
    private static volatile Supplier<ServerPlayer> localServerPlayer;

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler,
            String version) {
        if (REGISTRATIONS.putIfAbsent(type.id(), new Registration<>(codec, serverHandler, clientHandler, version)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    public static boolean isRegistered(ResourceLocation id) {
        return REGISTRATIONS.containsKey(id);
    }

    /** Client stand-in hook: receives every clientbound payload. While unset, clientbound payloads are recorded per player. */
    public static void setClientReceiver(ClientReceiver receiver) {
        clientReceiver = receiver;
    }

    /** Client stand-in hook: the server-side player that stands for the local client when it calls sendToServer. */
    public static void setLocalServerPlayer(Supplier<ServerPlayer> player) {
        localServerPlayer = player;
    }

    /** The clientbound payloads (after the codec round trip) recorded for a player that is not the local client. */
    public static List<CustomPacketPayload> sentToClient(UUID playerId) {
        List<CustomPacketPayload> sent = SENT_TO_CLIENTS.get(playerId);
        if (sent == null) {
            return List.of();
        }
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }

    public static void clearSentToClients() {
        SENT_TO_CLIENTS.clear();
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Supplier<ServerPlayer> sender = localServerPlayer;
        if (sender == null || sender.get() == null) {
            throw new IllegalStateException("Cannot send serverbound payload " + payload.type().id() + ": not connected to a server");
        }
        receiveFromClient(sender.get(), payload);
    }

    /** The server receiving a payload from the given player's client: codec round trip, then the handler on the server thread. */
    public static void receiveFromClient(ServerPlayer sender, CustomPacketPayload payload) {
        Registration<CustomPacketPayload> registration = registration(payload, true);
        CustomPacketPayload decoded = roundTrip(registration, payload, sender.registryAccess());
        sender.getServer().execute(() -> handle(registration.serverHandler(), decoded, sender));
    }

    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Registration<CustomPacketPayload> registration = registration(payload, false);
        CustomPacketPayload decoded = roundTrip(registration, payload, target.registryAccess());
        ClientReceiver receiver = clientReceiver;
        Supplier<ServerPlayer> local = localServerPlayer;
        // Only the local client has a receiver; what other players' clients get is recorded.
        if (receiver != null && local != null && local.get() == target) {
            receiver.receive(target, decoded);
            return;
        }
        List<CustomPacketPayload> sent = SENT_TO_CLIENTS.computeIfAbsent(target.getUUID(), id -> new ArrayList<>());
        synchronized (sent) {
            sent.add(decoded);
        }
    }

    /** For the client stand-in: runs a received payload's client handler; call it on the client's main thread. */
    public static void handleOnClient(CustomPacketPayload payload, Player localPlayer) {
        handle(registration(payload, false).clientHandler(), payload, localPlayer);
    }

    private static void handle(IPayloadHandler<CustomPacketPayload> handler, CustomPacketPayload payload, Player player) {
        try {
            handler.handle(payload, new Context(player));
        } catch (RuntimeException exception) {
            // NeoForge disconnects the sender here; the stand-in logs and keeps running.
            LOGGER.error("Failed to process payload {}", payload.type().id(), exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static Registration<CustomPacketPayload> registration(CustomPacketPayload payload, boolean toServer) {
        Registration<CustomPacketPayload> registration = (Registration<CustomPacketPayload>) REGISTRATIONS.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Unknown payload " + payload.type().id() + ": it was not registered");
        }
        if ((toServer ? registration.serverHandler() : registration.clientHandler()) == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (toServer ? "to the server" : "to a client"));
        }
        return registration;
    }

    private static CustomPacketPayload roundTrip(Registration<CustomPacketPayload> registration, CustomPacketPayload payload, RegistryAccess access) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        buffer.writeResourceLocation(payload.type().id());
        registration.codec().encode(buffer, payload);
        ResourceLocation id = buffer.readResourceLocation();
        if (!id.equals(payload.type().id())) {
            throw new IllegalStateException("Payload id changed on the wire: " + id);
        }
        CustomPacketPayload decoded = registration.codec().decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread after decoding");
        }
        return decoded;
    }
}
