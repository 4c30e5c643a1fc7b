// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode; menu clicks are applied to the client menu and sent to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public LocalPlayer createPlayer(ClientLevel level) {
        return new LocalPlayer(minecraft, level, connection);
    }

    public void setLocalMode(GameType type) {
        this.localPlayerMode = type;
        if (minecraft.player != null) type.updatePlayerAbilities(minecraft.player.getAbilities());
    }

    public GameType getPlayerMode() { return localPlayerMode; }
    public boolean hasInfiniteItems() { return localPlayerMode.isCreative(); }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) return;
        menu.clicked(slotId, mouseButton, clickType, player);
        connection.send(new ClientPacketListener.ContainerClick(containerId, slotId, mouseButton, clickType));
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ClientPacketListener.ContainerButtonClick(containerId, buttonId));
    }
}
