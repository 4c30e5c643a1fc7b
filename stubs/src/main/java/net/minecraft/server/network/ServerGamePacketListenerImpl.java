// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection (outgoing messages to a pluggable sink), creative-slot and chat handling.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

public class ServerGamePacketListenerImpl {
    /** Messages this stand-in sends to the client besides vanilla packets and payloads. */
    public record SystemMessage(Component message, boolean overlay) {}
    public record OpenScreen(int containerId, AbstractContainerMenu menu, Component title, byte[] extraData) {}
    public record CloseScreen(int containerId) {}
    public record BlockUpdate(BlockPos pos, BlockState state) {}
    public record Particles(ParticleOptions type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {}
    public record Disconnect(Component reason) {}
    public record ContainerContent(int containerId, List<ItemStack> items, ItemStack carried) {}
    public record ContainerSlot(int containerId, int slot, ItemStack stack) {}
    public record ContainerDataValue(int containerId, int id, int value) {}
    /** An entity other than a player joined or left the level; EntityUpdate carries its rotation and synced item (a stand's camera). */
    public record AddEntity(int id, java.util.UUID uuid, net.minecraft.world.entity.EntityType<?> type, double x, double y, double z, float yRot, float xRot) {}
    public record RemoveEntity(int id) {}
    public record EntityUpdate(int id, float yRot, float xRot, ItemStack item) {}
    /** Another player joined (its tab-list entry and entity) or left. */
    public record AddPlayer(int id, com.mojang.authlib.GameProfile profile, double x, double y, double z) {}
    public record RemovePlayer(int id, java.util.UUID uuid) {}
    /** A living entity's item in a slot changed; the player's own experience changed. */
    public record SetEquipment(int id, net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {}
    public record SetExperience(float progress, int total, int level) {}

    public ServerPlayer player;
    private final MinecraftServer server;
    private final Deque<Object> recent = new ArrayDeque<>();
    private Consumer<Object> sink = message -> {};

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Where outgoing messages go (the launcher's loopback to the client); the last 256 are also kept. */
    public void setSink(Consumer<Object> sink) { this.sink = sink; }

    public List<Object> recentMessages() { return List.copyOf(recent); }

    public void send(Packet<?> packet) { deliver(packet); }

    public void send(CustomPacketPayload payload) { deliver(payload); }

    public void send(Object message) { deliver(message); }

    private void deliver(Object message) {
        synchronized (recent) {
            recent.addLast(message);
            while (recent.size() > 256) recent.removeFirst();
        }
        sink.accept(message);
    }

    public void tick() { player.doTick(); }

    public void disconnect(Component reason) {
        deliver(new Disconnect(reason));
        server.getPlayerList().remove(player);
    }

    /** Vanilla creative-slot handling; call on the server thread. */
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (!player.gameMode.isCreative()) return;
        boolean drop = packet.slotNum() < 0;
        ItemStack stack = packet.itemStack();
        boolean validSlot = packet.slotNum() >= 1 && packet.slotNum() <= 45;
        boolean validData = stack.isEmpty() || stack.getCount() <= stack.getMaxStackSize();
        if (validSlot && validData) {
            player.inventoryMenu.getSlot(packet.slotNum()).setByPlayer(stack);
            player.inventoryMenu.broadcastChanges();
        } else if (drop && validData) {
            player.drop(stack, true);
        }
    }

    /** Chat from the player (simplified handleChat): posts ServerChatEvent and broadcasts unless cancelled. */
    public void handleChat(String message) {
        String raw = message.strip();
        if (raw.isEmpty()) return;
        Component component = Component.literal(raw);
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, raw, component));
        if (event.isCanceled()) return;
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + player.getGameProfile().getName() + "> ").append(event.getMessage()), false);
    }
}
