/*
 * Watches creative-mode slot updates on the server. It reports the stack a player replaced to
 * ReelDestructionTracker, together with what the slot holds afterwards. The injection at the start
 * of the handler snapshots the target inventory slot into a field on the listener. The injection
 * at the return takes that snapshot and clears it. As a result, the tracker hears only about slots
 * that were non-empty, handled on the server thread, for a creative player with a valid slot
 * index.
 */
package com.melmetec.filmcraft.mixin;

import com.melmetec.filmcraft.content.ReelDestructionTracker;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerMixin {
    @Shadow
    public ServerPlayer player;

    @Unique
    private ItemStack filmcraft$creativeStackBefore = ItemStack.EMPTY;

    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"))
    private void filmcraft$captureCreativeStack(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo callback) {
        // The first pass runs on the network thread before the handler moves to the server
        // thread; only the server thread pass touches the snapshot.
        if (!player.serverLevel().getServer().isSameThread()) {
            return;
        }
        // The snapshot is reset first so that one left by an earlier packet cannot be reported for
        // this one.
        filmcraft$creativeStackBefore = ItemStack.EMPTY;
        int slotNumber = packet.slotNum();
        // Non-creative players and indexes outside 1 to slots.size() minus 1 are skipped. For
        // example, slot 0, or an index equal to slots.size(), leaves the snapshot empty.
        if (!player.gameMode.isCreative() || slotNumber < 1 || slotNumber >= player.inventoryMenu.slots.size()) {
            return;
        }

        // The stack is copied so the handler's change to the slot does not alter the before value.
        filmcraft$creativeStackBefore = player.inventoryMenu.getSlot(slotNumber).getItem().copy();
    }

    @Inject(method = "handleSetCreativeModeSlot", at = @At("RETURN"))
    private void filmcraft$checkCreativeStack(ServerboundSetCreativeModeSlotPacket packet, CallbackInfo callback) {
        ItemStack before = filmcraft$creativeStackBefore;
        filmcraft$creativeStackBefore = ItemStack.EMPTY;
        // An empty snapshot means there is nothing to compare, so nothing is reported.
        if (before.isEmpty()) {
            return;
        }

        int slotNumber = packet.slotNum();
        // The index is bounds-checked again, with an empty stack as the after value when it is out
        // of range.
        ItemStack after = slotNumber >= 1 && slotNumber < player.inventoryMenu.slots.size()
                ? player.inventoryMenu.getSlot(slotNumber).getItem()
                : ItemStack.EMPTY;
        ReelDestructionTracker.creativeStackReplaced(before, after, player.serverLevel().getServer());
    }
}
