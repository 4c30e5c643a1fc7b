// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode; uses of blocks, items and entities and menu clicks are applied on the client and sent to the server, block hits only sent.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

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

    /** Uses the held item on a block: predicted on the client's level as the server does it, then sent to the server. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ensureHasSentCarriedItem();
        InteractionResult result = ServerPlayerGameMode.useItemOn(localPlayerMode, player, minecraft.level, player.getItemInHand(hand), hand, hit);
        connection.send(new ClientPacketListener.UseItemOn(hand, hit));
        return result;
    }

    /** Uses the held item in the air, on both sides. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (localPlayerMode == GameType.SPECTATOR) return InteractionResult.PASS;
        ensureHasSentCarriedItem();
        connection.send(new ClientPacketListener.UseItem(hand));
        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> holder = stack.use(minecraft.level, player, hand);
        if (holder.getObject() != stack) player.setItemInHand(hand, holder.getObject());
        return holder.getResult();
    }

    /** Uses an entity, on both sides. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        ensureHasSentCarriedItem();
        connection.send(new ClientPacketListener.Interact(target.getId(), hand));
        return localPlayerMode == GameType.SPECTATOR ? InteractionResult.PASS : player.interactOn(target, hand);
    }

    /** A hit on a block: the server breaks it (the stand-in has no mining time). */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        ensureHasSentCarriedItem();
        connection.send(new ClientPacketListener.StartDestroyBlock(pos.immutable(), face));
        return true;
    }

    /** The server acts with the hotbar slot the client has selected: it goes first with every action. */
    private void ensureHasSentCarriedItem() {
        connection.send(new ClientPacketListener.SetCarriedItem(minecraft.player.getInventory().selected));
    }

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
