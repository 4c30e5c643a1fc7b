/*
 * Serves the container menu for a video splicer block. It lays out twelve edit slots in a 4x3
 * grid, a locked rendering slot, a take-only output slot and the player's inventory, and syncs one
 * render-data value for the progress bar. On the server it wraps the block entity directly. On the
 * client it is rebuilt from a buffer holding the block position, falling back to a placeholder
 * container when that block entity is not loaded. Rename, finalize and link requests act on the
 * block entity and then broadcast changes, and each startOpen in the constructor is paired with
 * stopOpen in removed.
 */
package com.melmetec.filmcraft.world.inventory;

import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftMenus;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class VideoSplicerMenu extends AbstractContainerMenu {
    /**
     * The only button id clickMenuButton acts on.
     */
    public static final int FINALIZE_BUTTON_ID = 239;

    /**
     * Twelve edit slots plus the rendering slot (index 12) and the output slot (index 13). Menu
     * slot indices match container indices, so player inventory slots start at menu index 14,
     * which quickMoveStack relies on.
     */
    private static final int SPLICER_SLOT_COUNT = 14;
    private static final int EDIT_SLOT_COUNT = 12;
    private static final int SPLICER_COLUMNS = 4;

    private final Container container;
    private final ContainerData renderData;
    private final ContainerLevelAccess access;
    private final BlockPos splicerPos;

    public VideoSplicerMenu(int containerId, Inventory playerInventory, VideoSplicerBlockEntity splicer) {
        this(containerId, playerInventory, splicer, splicer.renderData(),
                ContainerLevelAccess.create(splicer.getLevel(), splicer.getBlockPos()), splicer.getBlockPos());
    }

    private VideoSplicerMenu(int containerId, Inventory playerInventory, Container container,
                             ContainerData renderData, ContainerLevelAccess access, BlockPos splicerPos) {
        super(FilmcraftMenus.VIDEO_SPLICER.get(), containerId);
        checkContainerSize(container, SPLICER_SLOT_COUNT);
        checkContainerDataCount(renderData, 1);
        this.container = container;
        this.renderData = renderData;
        this.access = access;
        // Stored as an immutable copy so a mutable position passed in cannot change later.
        this.splicerPos = splicerPos.immutable();
        // Paired with stopOpen in removed.
        container.startOpen(playerInventory.player);
        addDataSlots(renderData);

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < SPLICER_COLUMNS; column++) {
                // For example, row 1, column 2 gives container slot 2 + 4 = 6, drawn at x 382, y
                // 175.
                int slot = column + row * SPLICER_COLUMNS;
                addSlot(new Slot(container, slot, 346 + column * 18, 157 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        // Inside the anonymous Slot, this.container is the slot's own container,
                        // so the splicer decides which items each edit slot accepts.
                        return this.container.canPlaceItem(getContainerSlot(), stack);
                    }

                    @Override
                    public boolean mayPickup(Player player) {
                        // Movie films stay locked in the edit grid while a render is running.
                        if (this.container instanceof VideoSplicerBlockEntity splicer
                                && splicer.isRendering() && VideoSplicerBlockEntity.isMovieFilm(getItem())) {
                            return false;
                        }
                        return super.mayPickup(player);
                    }
                });
            }
        }

        // Rendering slot: neither insertable nor removable by the player.
        addSlot(new Slot(container, EDIT_SLOT_COUNT, 346, 215) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                return false;
            }
        });
        // Output slot: take-only.
        addSlot(new Slot(container, EDIT_SLOT_COUNT + 1, 388, 215) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9 to 35 become menu slots 14 to 40.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 181 + column * 18, 157 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0 to 8 become menu slots 41 to 49, the last slots in the menu.
            addSlot(new Slot(playerInventory, column, 181 + column * 18, 215));
        }
    }

    public static VideoSplicerMenu fromBuffer(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        // Clients that have the block entity loaded build the same menu the server uses.
        if (inventory.player.level().getBlockEntity(pos) instanceof VideoSplicerBlockEntity splicer) {
            return new VideoSplicerMenu(containerId, inventory, splicer);
        }
        // The placeholder container and data let the menu open anyway, and the access still points
        // at the position, so stillValid checks the real block.
        return new VideoSplicerMenu(containerId, inventory, new SimpleContainer(SPLICER_SLOT_COUNT + 3),
                new SimpleContainerData(1),
                ContainerLevelAccess.create(inventory.player.level(), pos), pos);
    }

    public BlockPos splicerPos() {
        return splicerPos;
    }

    /** The first loaded film, or empty when no valid set of films is loaded. */
    public ItemStack getFilm() {
        List<ItemStack> films = getFilms();
        return films.isEmpty() ? ItemStack.EMPTY : films.getFirst();
    }

    /** The loaded films, rendering slot first; empty if any is undeveloped or there are more than four. */
    public List<ItemStack> getFilms() {
        List<ItemStack> films = new ArrayList<>(4);
        ItemStack renderingStack = container.getItem(EDIT_SLOT_COUNT);
        if (!renderingStack.isEmpty()) {
            // An invalid stack in the rendering slot voids the whole list, not just that entry.
            if (!validSourceFilm(renderingStack)) return List.of();
            films.add(renderingStack);
        }
        for (int slot = 0; slot < EDIT_SLOT_COUNT; slot++) {
            ItemStack stack = container.getItem(slot);
            // Items that are not movie film are skipped and do not count toward the limit.
            if (!VideoSplicerBlockEntity.isMovieFilm(stack)) continue;
            // With four films already collected, a fifth movie film returns an empty list instead
            // of a truncated one.
            if (!validSourceFilm(stack) || films.size() >= 4) return List.of();
            films.add(stack);
        }
        // The list is unmodifiable, but its elements are the container's own stacks, so renameFilm
        // edits the real item.
        return List.copyOf(films);
    }

    private static boolean validSourceFilm(ItemStack stack) {
        return FilmcraftItems.isDevelopedFilm(stack);
    }

    public boolean isRendering() {
        return !container.getItem(EDIT_SLOT_COUNT).isEmpty();
    }

    public int finalizationProgressWidth(int maxWidth) {
        if (maxWidth <= 0 || !isRendering()) return 0;
        // The synced value is clamped to 0..1200 and read as what remains. For maxWidth 100 and a
        // value of 300: elapsed is 900, and ceil(900 * 100 / 1200.0) = 75.
        int remaining = Math.max(0, Math.min(1200, renderData.get(0)));
        int elapsed = 1200 - remaining;
        return Math.min(maxWidth, (int) Math.ceil(elapsed * maxWidth / 1200.0));
    }

    public ItemStack getEditItem(int slot) {
        // The rendering and output slots, and any out-of-range index, read as empty.
        return slot >= 0 && slot < EDIT_SLOT_COUNT ? container.getItem(slot) : ItemStack.EMPTY;
    }

    public boolean linkLegacyDevelopedReel(int sourceSlot, UUID reelId, boolean complete) {
        if (container instanceof VideoSplicerBlockEntity splicer) {
            // Returns false without broadcasting when the container is the client placeholder or
            // when linking fails.
            boolean linked = splicer.linkLegacyDevelopedReel(sourceSlot, reelId, complete);
            if (linked) broadcastChanges();
            return linked;
        }
        return false;
    }

    public void renameFilm(String requestedName) {
        // Not rendering means the rendering slot is empty, so getFilm yields the first movie film
        // in edit-grid order.
        if (isRendering()) return;
        ItemStack film = getFilm();
        if (film.isEmpty()) return;
        // Null becomes empty. Text is filtered, trimmed and cut to 50 characters, and an empty
        // result clears the custom name.
        String name = StringUtil.filterText(requestedName == null ? "" : requestedName).trim();
        if (name.length() > 50) name = name.substring(0, 50);
        if (name.isEmpty()) film.remove(DataComponents.CUSTOM_NAME);
        else film.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        container.setChanged();
        broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Only the finalize id on a real block entity can start a render, and the result comes
        // from startFinalization.
        return buttonId == FINALIZE_BUTTON_ID && container instanceof VideoSplicerBlockEntity splicer
                && splicer.startFinalization(player);
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails once the block at the position is no longer a video splicer or the player is out
        // of range.
        return stillValid(access, player, FilmcraftBlocks.VIDEO_SPLICER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        // Edit-grid stacks go back to the player inventory, filling from the end, so the hotbar is
        // tried first.
        if (index < EDIT_SLOT_COUNT) {
            if (!moveItemStackTo(source, SPLICER_SLOT_COUNT, slots.size(), true)) return ItemStack.EMPTY;
        } else if (index == EDIT_SLOT_COUNT) {
            // The rendering slot never shift-clicks out.
            return ItemStack.EMPTY;
        } else if (index == EDIT_SLOT_COUNT + 1) {
            if (!moveItemStackTo(source, SPLICER_SLOT_COUNT, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Stacks from the player inventory go only into the first empty edit slot that accepts
            // them. Returning empty when none does stops the shift-click.
            int edit = firstAcceptingEditSlot(source);
            if (edit < 0 || !moveItemStackTo(source, edit, edit + 1, false)) return ItemStack.EMPTY;
        }
        // An emptied source is cleared through setByPlayer. A partial move only marks the slot
        // changed.
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    private int firstAcceptingEditSlot(ItemStack stack) {
        for (int index = 0; index < EDIT_SLOT_COUNT; index++) {
            // Requiring an empty slot keeps shift-clicks from merging into occupied edit slots.
            if (container.getItem(index).isEmpty() && container.canPlaceItem(index, stack)) return index;
        }
        return -1;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Runs after super.removed so the container's open count is released when the menu closes.
        container.stopOpen(player);
    }
}
