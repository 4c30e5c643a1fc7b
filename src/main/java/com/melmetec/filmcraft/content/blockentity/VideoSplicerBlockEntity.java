/*
 * Runs a reel-finishing workbench with 17 slots: edit slots 0–11, a render slot 12, an output slot
 * 13 and three hidden staging slots 14–16. startFinalization moves the first developed reel into
 * the render slot and, on a dedicated server, hands copies of all reels to the render service.
 * serverTick then runs one 1200-tick pass per reel, moving each further reel into staging after a
 * pass, while completeFinalization records the render result. When all passes are done and a
 * result is ready, finishFinalization marks the render reel edited, moves it to output and reports
 * the staged reels destroyed. A failure or a timeout runs cancelFinalization to return the reels.
 */
package com.melmetec.filmcraft.content.blockentity;

import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.ReelDestructionTracker;
import com.melmetec.filmcraft.content.item.DevelopedVideoFilmItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.ServerSplicerRenderService;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class VideoSplicerBlockEntity extends BaseContainerBlockEntity {
    public static final int EDIT_SLOT_COUNT = 12;
    public static final int MAX_FILM_REELS = 4;
    public static final int RENDER_SLOT = 12;
    public static final int OUTPUT_SLOT = 13;
    public static final int VISIBLE_INVENTORY_SIZE = 14; // excludes internal staging slots
    /**
     * Staging slots hold reels already taken by earlier passes, one per extra reel, so
     * MAX_FILM_REELS - 1 of them at 14, 15 and 16.
     */
    private static final int PENDING_REEL_START = VISIBLE_INVENTORY_SIZE;
    public static final int INVENTORY_SIZE = VISIBLE_INVENTORY_SIZE + 3;
    /**
     * One pass lasts 1200 ticks, a minute at 20 ticks per second.
     */
    public static final int RENDER_DURATION_TICKS = 20 * 60;
    /** Max ticks to wait for the render result, per reel. */
    private static final int RENDER_RESULT_TIMEOUT_TICKS = 20 * 60 * 15;
    /**
     * Custom-data key whose true value marks a reel as finalized.
     */
    private static final String FINALIZED_TAG = "FrameByFrameSplicerFinalized";
    private static final String EDITED_NAME_SUFFIX = " (edited)";
    private NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int renderTicksRemaining;
    private int renderResultTimeoutTicks;
    /**
     * Edit slot the render reel came from, or -1 when idle; cancellation tries it first.
     */
    private int renderSourceSlot = -1;
    /**
     * Edit slots of the further reels in slot order; entry i moves to staging slot 14 + i after
     * pass i.
     */
    private int[] renderMergeSourceSlots = new int[0];
    private int renderPassIndex;
    private long renderDurationNanos;
    /**
     * Player who started the render; only their result is accepted.
     */
    private java.util.UUID renderOwner;
    /**
     * Set once a successful render result arrives; finishing requires it.
     */
    private boolean renderReady;
    /**
     * Pending edit description for one reel id, handed to the render service only when that reel
     * is rendered.
     */
    private java.util.UUID serverEditReel;
    private String serverEditJson = "";

    /**
     * Exposes only renderTicksRemaining, at index 0, to the menu. Other indexes read 0 and ignore
     * writes, and negative writes clamp to 0.
     */
    private final ContainerData renderData = new ContainerData() {
        @Override public int get(int index) { return index == 0 ? renderTicksRemaining : 0; }
        @Override public void set(int index, int value) { if (index == 0) renderTicksRemaining = Math.max(0, value); }
        @Override public int getCount() { return 1; }
    };

    public VideoSplicerBlockEntity(BlockPos pos, BlockState blockState) {
        super(FilmcraftBlocks.VIDEO_SPLICER_BLOCK_ENTITY.get(), pos, blockState);
    }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.filmcraft.video_splicer"); }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new VideoSplicerMenu(containerId, inventory, this);
    }

    @Override public int getContainerSize() { return INVENTORY_SIZE; }

    @Override
    public boolean canTakeItem(Container target, int slot, ItemStack stack) {
        // The render slot and the staging slots are never extracted automatically.
        return slot != RENDER_SLOT && slot < PENDING_REEL_START;
    }

    @Override
    public int getMaxStackSize() { return 64; }

    /**
     * Only edit slots accept items, and none while rendering. Non-film items are always allowed. A
     * film must be developed and fits only if fewer than four reels sit in the render slot and the
     * other edit slots. Example: three reels elsewhere give 3 < 4, so a fourth is accepted and a
     * fifth is refused. Skipping the target slot keeps a reel swapped into its own slot from
     * counting twice.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot >= EDIT_SLOT_COUNT) return false;
        if (isRendering()) return false;
        if (!isMovieFilm(stack)) return true;
        if (!FilmcraftItems.isDevelopedFilm(stack)) return false;
        int existingReels = isMovieFilm(items.get(RENDER_SLOT)) ? 1 : 0;
        for (int editSlot = 0; editSlot < EDIT_SLOT_COUNT; ++editSlot)
            if (editSlot != slot && isMovieFilm(items.get(editSlot))) ++existingReels;
        return existingReels < MAX_FILM_REELS;
    }

    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> stacks) { items = stacks; }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Rebuilds the list at full size first, so tags saved with fewer slots still load into a
        // 17-slot inventory.
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        renderTicksRemaining = Math.max(0, tag.getInt("RenderTicksRemaining"));
        renderResultTimeoutTicks = Math.max(0, tag.getInt("RenderResultTimeoutTicks"));
        // Absent keys mean an idle state was saved, so the source slot defaults to -1.
        renderSourceSlot = tag.contains("RenderSourceSlot") ? tag.getInt("RenderSourceSlot") : -1;
        renderMergeSourceSlots = tag.getIntArray("RenderMergeSourceSlots");
        // Trimmed to three entries, with the pass index clamped to that length, so
        // advanceOrFinishFinalization never reads past the array or the staging slots.
        if (renderMergeSourceSlots.length > MAX_FILM_REELS - 1)
            renderMergeSourceSlots = Arrays.copyOf(renderMergeSourceSlots, MAX_FILM_REELS - 1);
        renderPassIndex = Math.max(0, Math.min(renderMergeSourceSlots.length, tag.getInt("RenderPassIndex")));
        renderDurationNanos = Math.max(0L, tag.getLong("RenderDurationNanos"));
        renderOwner = tag.hasUUID("RenderOwner") ? tag.getUUID("RenderOwner") : null;
        renderReady = tag.getBoolean("RenderReady");
        serverEditReel = tag.hasUUID("ServerEditReel") ? tag.getUUID("ServerEditReel") : null;
        serverEditJson = tag.getString("ServerEditJson");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        if (renderTicksRemaining > 0) tag.putInt("RenderTicksRemaining", renderTicksRemaining);
        // Render fields are written only while a reel is rendering; when idle they are left out
        // and load back as their defaults.
        if (!items.get(RENDER_SLOT).isEmpty()) {
            tag.putInt("RenderResultTimeoutTicks", renderResultTimeoutTicks);
            tag.putInt("RenderSourceSlot", renderSourceSlot);
            tag.putIntArray("RenderMergeSourceSlots", renderMergeSourceSlots);
            tag.putInt("RenderPassIndex", renderPassIndex);
            if (renderDurationNanos > 0L) tag.putLong("RenderDurationNanos", renderDurationNanos);
            if (renderOwner != null) tag.putUUID("RenderOwner", renderOwner);
            tag.putBoolean("RenderReady", renderReady);
        }
        // The edit is kept only when both reel id and text are set, the same rule setServerEdit
        // applies.
        if (serverEditReel != null && !serverEditJson.isBlank()) {
            tag.putUUID("ServerEditReel", serverEditReel);
            tag.putString("ServerEditJson", serverEditJson);
        }
    }

    /**
     * Runs only on the server and only when the render, output and staging slots are empty. Reels
     * are gathered in slot order. Any undeveloped reel or a fifth reel refuses the whole start,
     * and so does having no reel at all. Returns true when the render begins.
     */
    public boolean startFinalization(Player player) {
        if (level == null || level.isClientSide() || isRendering() || !items.get(RENDER_SLOT).isEmpty() || !items.get(OUTPUT_SLOT).isEmpty()) return false;
        List<Integer> movieFilmSlots = new ArrayList<>(MAX_FILM_REELS);
        for (int slot = 0; slot < EDIT_SLOT_COUNT; ++slot) {
            ItemStack stack = items.get(slot);
            if (!isMovieFilm(stack)) continue;
            if (!FilmcraftItems.isDevelopedFilm(stack) || movieFilmSlots.size() >= MAX_FILM_REELS) return false;
            movieFilmSlots.add(slot);
        }
        if (movieFilmSlots.isEmpty()) return false;
        for (int slot = PENDING_REEL_START; slot < PENDING_REEL_START + MAX_FILM_REELS - 1; ++slot)
            if (!items.get(slot).isEmpty()) return false;
        // Single-item copies of every reel, the first one included, form the render input; they
        // are taken before the first reel leaves its slot.
        List<ItemStack> renderSources = movieFilmSlots.stream().map(slot -> items.get(slot).copyWithCount(1)).toList();
        // Only the first reel moves now. The others stay in their edit slots until their pass
        // comes up, and their slots are recorded for that.
        int renderSlot = movieFilmSlots.getFirst();
        ItemStack activeReel = items.get(renderSlot);
        items.set(renderSlot, ItemStack.EMPTY);
        items.set(RENDER_SLOT, activeReel);
        renderMergeSourceSlots = movieFilmSlots.stream().skip(1).mapToInt(Integer::intValue).toArray();
        renderPassIndex = 0;
        renderDurationNanos = 0L;
        renderTicksRemaining = RENDER_DURATION_TICKS;
        // The result deadline scales with reel count: three reels give 18000 × 3 = 54000 ticks.
        renderResultTimeoutTicks = RENDER_RESULT_TIMEOUT_TICKS * movieFilmSlots.size();
        renderSourceSlot = renderSlot;
        renderOwner = player.getUUID();
        renderReady = false;
        markUpdated();
        // On a dedicated server, the render service is started with the reels and any saved edit
        // for the first reel's id. A non-server player or a refused start rolls everything back
        // and returns false. On other servers nothing is started here, and the render waits for
        // completeFinalization or the timeout.
        if (level instanceof ServerLevel serverLevel && serverLevel.getServer().isDedicatedServer()) {
            UUID reelId = VideoFilmItem.getReelId(activeReel).orElse(null);
            String editJson = serverEditJson(reelId);
            if (!(player instanceof net.minecraft.server.level.ServerPlayer serverPlayer)
                    || !ServerSplicerRenderService.start(serverLevel, worldPosition, serverPlayer, renderSources, editJson)) {
                cancelFinalization();
                markUpdated();
                return false;
            }
        }
        return true;
    }

    /**
     * Rendering is defined by the render slot holding a stack, not by the timers.
     */
    public boolean isRendering() { return !items.get(RENDER_SLOT).isEmpty(); }
    public ContainerData renderData() { return renderData; }

    /**
     * The pass timer counts down every tick, but the result deadline only counts while no result
     * has arrived. A missed deadline cancels. A finished pass tries to advance or finish, and
     * while that keeps failing at zero it is retried every tick. Otherwise the entity is marked
     * changed whenever the remaining ticks hit a multiple of 20, about once a second.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, VideoSplicerBlockEntity splicer) {
        if (!(level instanceof ServerLevel) || !splicer.isRendering()) return;
        ItemStack rendering = splicer.items.get(RENDER_SLOT);
        if (rendering.isEmpty()) {
            splicer.clearRenderState();
            splicer.markUpdated();
            return;
        }
        if (splicer.renderTicksRemaining > 0) splicer.renderTicksRemaining--;
        if (!splicer.renderReady && splicer.renderResultTimeoutTicks > 0) splicer.renderResultTimeoutTicks--;
        if (!splicer.renderReady && splicer.renderResultTimeoutTicks <= 0) {
            // No render result arrived in time; give the reels back.
            splicer.cancelFinalization();
            splicer.markUpdated();
        } else if (splicer.renderTicksRemaining <= 0 && splicer.advanceOrFinishFinalization()) {
            splicer.markUpdated();
        } else if (splicer.renderTicksRemaining % 20 == 0) splicer.setChanged();
    }

    /**
     * Accepted only from the player who started the render and only for the reel in the render
     * slot; anything else returns false and changes nothing. A failed result cancels. A success
     * stores the duration and, if the current pass has already run out, advances at once;
     * otherwise serverTick does so when the timer ends.
     */
    public boolean completeFinalization(java.util.UUID playerId, java.util.UUID reelId, boolean successful, long durationNanos) {
        ItemStack rendering = items.get(RENDER_SLOT);
        if (rendering.isEmpty() || playerId == null || !playerId.equals(renderOwner) || reelId == null
                || VideoFilmItem.getReelId(rendering).filter(reelId::equals).isEmpty()) return false;
        if (!successful) cancelFinalization();
        else {
            renderReady = true;
            renderDurationNanos = Math.max(0L, durationNanos);
            // With passes left, this stages the next reel and restarts the timer instead of
            // finishing.
            if (renderTicksRemaining <= 0) advanceOrFinishFinalization();
        }
        markUpdated();
        return true;
    }

    /**
     * Returns true when the inventory changed, so the caller sends an update. While extra reels
     * remain, it moves the next one into its staging slot and restarts the pass. A bad index, an
     * occupied staging slot or an edit slot no longer holding developed film cancels instead.
     * Example with reels in slots 2, 5 and 9: after pass 0 slot 5 moves to 14, after pass 1 slot 9
     * moves to 15, and then finishing needs a result.
     */
    private boolean advanceOrFinishFinalization() {
        if (renderPassIndex < renderMergeSourceSlots.length) {
            int editSlot = renderMergeSourceSlots[renderPassIndex];
            int pendingSlot = PENDING_REEL_START + renderPassIndex;
            if (editSlot < 0 || editSlot >= EDIT_SLOT_COUNT || pendingSlot >= INVENTORY_SIZE || !items.get(pendingSlot).isEmpty()) {
                cancelFinalization();
                return true;
            }
            ItemStack nextReel = items.get(editSlot);
            if (!FilmcraftItems.isDevelopedFilm(nextReel)) {
                cancelFinalization();
                return true;
            }
            items.set(editSlot, ItemStack.EMPTY);
            items.set(pendingSlot, nextReel);
            ++renderPassIndex;
            renderTicksRemaining = RENDER_DURATION_TICKS;
            return true;
        }
        // Once every reel is staged, finishing needs the result.
        return renderReady && finishFinalization();
    }

    /**
     * Fails while the output slot is occupied, leaving everything in place for a later retry.
     * Marking and setting the duration change the render reel itself, which becomes the output.
     */
    private boolean finishFinalization() {
        if (!renderReady || !items.get(OUTPUT_SLOT).isEmpty()) return false;
        ItemStack rendering = items.get(RENDER_SLOT);
        if (rendering.isEmpty()) return false;
        markFinalized(rendering);
        DevelopedVideoFilmItem.setDurationNanos(rendering, renderDurationNanos);
        List<ItemStack> renderedSources = new ArrayList<>();
        // The staged reels went into the output, so each slot is cleared and a copy of its reel is
        // reported to ReelDestructionTracker as destroyed.
        for (int slot = PENDING_REEL_START; slot < PENDING_REEL_START + MAX_FILM_REELS - 1; ++slot) {
            if (!items.get(slot).isEmpty()) renderedSources.add(items.get(slot).copy());
            items.set(slot, ItemStack.EMPTY);
        }
        if (level instanceof ServerLevel serverLevel)
            renderedSources.forEach(stack -> ReelDestructionTracker.itemDestroyed(stack, serverLevel.getServer()));
        items.set(RENDER_SLOT, ItemStack.EMPTY);
        items.set(OUTPUT_SLOT, rendering);
        // The stored edit is spent once the reel is finished.
        serverEditReel = null;
        serverEditJson = "";
        clearRenderState();
        return true;
    }

    /**
     * Returns the stored edit text only for the matching reel id, and an empty string for any
     * other id or null.
     */
    public String serverEditJson(java.util.UUID reelId) {
        return reelId != null && reelId.equals(serverEditReel) ? serverEditJson : "";
    }

    /**
     * A null id, or null or blank text, clears the stored edit; either way the change is saved and
     * sent.
     */
    public void setServerEdit(java.util.UUID reelId, String json) {
        if (reelId == null || json == null || json.isBlank()) {
            serverEditReel = null;
            serverEditJson = "";
        } else {
            serverEditReel = reelId;
            serverEditJson = json;
        }
        markUpdated();
    }

    /**
     * Puts the render reel back in its source slot if that is still empty, else in the first empty
     * edit slot, else in the output slot; with no room anywhere it stays in the render slot.
     * Staged reels go back to their own slots or the first empty one, and stay staged when the
     * edit slots are full. Render fields are reset in every case.
     */
    private void cancelFinalization() {
        ItemStack rendering = items.get(RENDER_SLOT);
        if (!rendering.isEmpty()) {
            int renderSlot = renderSourceSlot >= 0 && renderSourceSlot < EDIT_SLOT_COUNT && items.get(renderSourceSlot).isEmpty() ? renderSourceSlot : -1;
            if (renderSlot < 0) for (int slot = 0; slot < EDIT_SLOT_COUNT; ++slot) if (items.get(slot).isEmpty()) { renderSlot = slot; break; }
            if (renderSlot >= 0) {
                items.set(renderSlot, rendering);
                items.set(RENDER_SLOT, ItemStack.EMPTY);
            } else if (items.get(OUTPUT_SLOT).isEmpty()) {
                items.set(OUTPUT_SLOT, rendering);
                items.set(RENDER_SLOT, ItemStack.EMPTY);
            }
        }
        // Only passes already advanced have a staged reel, hence the bound by renderPassIndex.
        for (int pass = 0; pass < renderPassIndex && pass < renderMergeSourceSlots.length; ++pass) {
            int pendingSlot = PENDING_REEL_START + pass;
            ItemStack pendingReel = items.get(pendingSlot);
            if (pendingReel.isEmpty()) continue;
            int originalSlot = renderMergeSourceSlots[pass];
            if (originalSlot < 0 || originalSlot >= EDIT_SLOT_COUNT || !items.get(originalSlot).isEmpty()) originalSlot = firstEmptyEditSlot();
            if (originalSlot >= 0) {
                items.set(originalSlot, pendingReel);
                items.set(pendingSlot, ItemStack.EMPTY);
            }
        }
        clearRenderState();
    }

    /**
     * Returns -1 when all twelve edit slots are full.
     */
    private int firstEmptyEditSlot() {
        for (int slot = 0; slot < EDIT_SLOT_COUNT; ++slot)
            if (items.get(slot).isEmpty()) return slot;
        return -1;
    }

    /**
     * Resets the render fields to their idle values but moves no items.
     */
    private void clearRenderState() {
        renderTicksRemaining = 0;
        renderResultTimeoutTicks = 0;
        renderSourceSlot = -1;
        renderMergeSourceSlots = new int[0];
        renderPassIndex = 0;
        renderDurationNanos = 0L;
        renderOwner = null;
        renderReady = false;
    }

    /**
     * Assigns a reel id to a developed reel in an edit slot and optionally marks it finalized.
     * Refused for a slot outside 0–11, a stack that isn't developed film, or a different existing
     * id. It is also refused for a reel without an id asked to be finalized that isn't already
     * finalized by marker or name.
     */
    public boolean linkLegacyDevelopedReel(int slot, java.util.UUID reelId, boolean finalized) {
        if (slot < 0 || slot >= EDIT_SLOT_COUNT || reelId == null) return false;
        ItemStack stack = items.get(slot);
        if (!FilmcraftItems.isDevelopedFilm(stack)) return false;
        var existing = VideoFilmItem.getReelId(stack).orElse(null);
        if (existing != null && !existing.equals(reelId)) return false;
        if (existing == null && finalized && !isFinalized(stack)) return false;
        if (existing == null) VideoFilmItem.setReelId(stack, reelId);
        if (finalized) markFinalized(stack);
        markUpdated();
        return true;
    }

    /**
     * Sets the custom-data flag and adds the " (edited)" suffix to the shown name; repeating
     * either step changes nothing further.
     */
    public static void markFinalized(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(FINALIZED_TAG, true));
        appendEditedName(stack);
    }

    private static void appendEditedName(ItemStack stack) {
        // The shown name includes any custom name, so the suffix goes onto whatever the player
        // sees.
        String name = stack.getHoverName().getString();
        if (name.endsWith(EDITED_NAME_SUFFIX)) return;
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name + EDITED_NAME_SUFFIX));
    }

    /**
     * Marks the entity for saving and requests a block update whenever a level is attached, on
     * either side.
     */
    private void markUpdated() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /**
     * A reel counts as finalized by either the custom-data flag or a name ending in " (edited)",
     * so a reel renamed that way also counts.
     */
    public static boolean isFinalized(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !isMovieFilm(stack)) return false;
        return hasFinalizedMarker(stack) || stack.getHoverName().getString().endsWith(EDITED_NAME_SUFFIX);
    }

    /**
     * Reads a copy of the custom data; a missing component or key reads as false.
     */
    public static boolean hasFinalizedMarker(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBoolean(FINALIZED_TAG);
    }

    /**
     * Covers both the raw film item and developed film, so undeveloped reels also count toward the
     * reel limits.
     */
    public static boolean isMovieFilm(ItemStack stack) {
        return stack.getItem() instanceof VideoFilmItem || FilmcraftItems.isDevelopedFilm(stack);
    }
}
