// Stand-in for Minecraft's PlayerList: the online players, join/leave with NeoForge events, broadcasts.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(PlayerList.class);

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID uuid) { return playersByUUID.get(uuid); }
    public int getPlayerCount() { return players.size(); }
    /**
     * Fixed at 8; Minecraft's limit comes from the server's settings.
     */
    public int getMaxPlayers() { return 8; }
    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int viewDistance) { this.viewDistance = viewDistance; }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(player -> player.getGameProfile().getName()).toArray(String[]::new);
    }

    /** Simplified placeNewPlayer: adds the player to its level and the list, then posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        for (ServerPlayer other : players) {
            if (other != player) other.connection.send(new ServerGamePacketListenerImpl.AddPlayer(player.getId(), player.getGameProfile(),
                    player.getX(), player.getY(), player.getZ()));
        }
        broadcastSystemMessage(Component.translatable("multiplayer.player.joined", player.getDisplayName()), false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Posts PlayerLoggedOutEvent, closes the player's menu and takes it out of its level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.doCloseContainer();
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        for (ServerPlayer other : players) other.connection.send(new ServerGamePacketListenerImpl.RemovePlayer(player.getId(), player.getUUID()));
        broadcastSystemMessage(Component.translatable("multiplayer.player.left", player.getDisplayName()), false);
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) remove(player);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        LOGGER.info("{}", message.getString());
        for (ServerPlayer player : List.copyOf(players)) player.sendSystemMessage(message, overlay);
    }
}
