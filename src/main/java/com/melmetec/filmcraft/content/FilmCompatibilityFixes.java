/*
 * Runs after every player tick, on the server only, and scans each inventory slot. For a Filmcraft
 * camera it applies pending recording progress, and when that reports a change it marks the
 * inventory changed and syncs the open menu. For any other Exposure camera, loaded video film is
 * detached and returned to the player's inventory, or dropped if it does not fit. The
 * FilmCameraItem test comes first, so a Filmcraft camera never reaches the film-removal branch.
 */
package com.melmetec.filmcraft.content;

import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.FilmcraftNetwork;

import io.github.mortuusars.exposure.world.item.camera.Attachment;
import io.github.mortuusars.exposure.world.item.camera.CameraItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/// Per-tick inventory fixes for Filmcraft items on the server.
public final class FilmCompatibilityFixes {
    private FilmCompatibilityFixes() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side player ticks are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.getItem() instanceof FilmCameraItem) {
                if (FilmcraftNetwork.applyPendingRecordProgress(stack)) {
                    inventory.setChanged();
                    // Broadcasting pushes the changed stack to the client through the player's
                    // open container menu.
                    player.containerMenu.broadcastChanges();
                }
            } else if (stack.getItem() instanceof CameraItem) {
                // Video film loaded into an Exposure camera is taken out and given back to the player.
                ItemStack loaded = Attachment.FILM.get(stack).getCopy();
                if (loaded.getItem() instanceof VideoFilmItem) {
                    // The film slot is emptied before the reel is handed back, so the reel never
                    // sits in both places.
                    Attachment.FILM.set(stack, ItemStack.EMPTY);
                    // add returns false when the reel could not be fully placed; whatever remains
                    // in loaded is dropped at the player.
                    if (!inventory.add(loaded)) {
                        player.drop(loaded, false);
                    }
                }
            }
        }
    }
}
