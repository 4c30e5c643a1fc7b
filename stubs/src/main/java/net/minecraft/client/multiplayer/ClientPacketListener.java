// Stand-in for Minecraft's ClientPacketListener: the client end of the connection. What the client sends goes to a sink (the loopback network) as packets, payloads or the plain records below; the handle* methods are what the loopback calls for what the server sends.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientPacketListener {
    /**
     * These plain records are used in place of Minecraft's serverbound packets, which carry more
     * data; the container click packet, for example, also sends a state id, the carried item and
     * the changed slots.
     */
    public record ContainerClick(int containerId, int slotId, int button, ClickType clickType) {}
    public record ContainerButtonClick(int containerId, int buttonId) {}
    public record ContainerClose(int containerId) {}
    public record RenameItem(String name) {}
    public record Chat(String message) {}
    public record ChatCommand(String command) {}
    public record UseItemOn(InteractionHand hand, BlockHitResult hit) {}
    public record UseItem(InteractionHand hand) {}
    public record Interact(int entityId, InteractionHand hand) {}
    public record StartDestroyBlock(BlockPos pos, Direction face) {}
    public record SetCarriedItem(int slot) {}
    /** The sneak key went down or up; the player turned. */
    public record PlayerCommand(boolean shiftKeyDown) {}
    public record MovePlayerRot(float yRot, float xRot) {}

    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final RegistryAccess registryAccess;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final List<Object> sent = new ArrayList<>();
    private Consumer<Object> sink = message -> {};

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, RegistryAccess registryAccess) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
        this.registryAccess = registryAccess;
    }

    public GameProfile getLocalGameProfile() { return localGameProfile; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ClientLevel getLevel() { return minecraft.level; }
    public PlayerInfo getPlayerInfo(UUID uniqueId) { return playerInfoMap.get(uniqueId); }
    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }
    public Collection<UUID> getOnlinePlayerIds() { return playerInfoMap.keySet(); }

    /** Where everything the client sends goes (the loopback network sets it). */
    public void setSink(Consumer<Object> sink) { this.sink = sink; }

    /** What the client sent, oldest first (the last 256). */
    public List<Object> recentSent() { return List.copyOf(sent); }

    private void deliver(Object message) {
        sent.add(message);
        if (sent.size() > 256) sent.remove(0);
        sink.accept(message);
    }

    /**
     * Minecraft writes an outgoing packet to its Connection, whereas here every outgoing message
     * only passes through deliver to the sink and the 256-entry log.
     */
    public void send(Packet<?> packet) { deliver(packet); }
    public void send(CustomPacketPayload payload) { deliver(payload); }
    public void send(Object message) { deliver(message); }

    public void sendChat(String message) { deliver(new Chat(message)); }

    /** Client commands run here first, as NeoForge does; other commands go to the server. */
    public void sendCommand(String command) {
        if (!ClientCommandHandler.runCommand(command)) deliver(new ChatCommand(command));
    }

    /** The server accepted the login: creates the client level, game mode and local player, then posts LoggingIn. */
    public LocalPlayer handleLogin(int playerId, ResourceKey<Level> dimension, GameType gameType) {
        ClientLevel level = new ClientLevel(this, dimension);
        minecraft.setLevel(level);
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, this);
        minecraft.gameMode.setLocalMode(gameType);
        LocalPlayer player = minecraft.gameMode.createPlayer(level);
        player.setId(playerId);
        level.addEntity(player);
        minecraft.player = player;
        minecraft.setCameraEntity(player);
        PlayerInfo info = new PlayerInfo(localGameProfile, false);
        info.setGameMode(gameType);
        playerInfoMap.put(localGameProfile.getId(), info);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.gameMode, player));
        return player;
    }

    public void handlePlayerInfoUpdate(GameProfile profile, GameType gameType) {
        PlayerInfo info = playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile, false));
        info.setGameMode(gameType);
    }

    public void handlePlayerInfoRemove(UUID profileId) { playerInfoMap.remove(profileId); }

    public void handleSystemChat(Component content, boolean overlay) {
        if (overlay) minecraft.gui.setOverlayMessage(content, false);
        else minecraft.gui.getChat().addMessage(content);
    }

    /** Builds the client menu (from the extra data the server wrote, when there is any) and opens its registered screen. */
    public <T extends AbstractContainerMenu> void handleOpenScreen(MenuType<T> type, int containerId, Component title,
                                                                   RegistryFriendlyByteBuf extraData) {
        T menu = extraData == null ? type.create(containerId, minecraft.player.getInventory())
                : type.create(containerId, minecraft.player.getInventory(), extraData);
        MenuScreens.getScreenFactory(type).ifPresentOrElse(factory -> {
            var screen = factory.create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(screen);
        }, () -> minecraft.player.connection.send(new ContainerClose(containerId)));
    }

    public void handleContainerClose(int containerId) { minecraft.player.clientSideCloseContainer(); }
}
