/*
 * Decides when the last copy of a film reel has been destroyed, so that reel's recordings can be
 * deleted. A destroyed stack, a creative-slot replacement or an expiring dropped item each queue a
 * delayed check per reel id, carrying the number of copies removed. When a check falls due, the
 * server tick handler lowers the persisted counts in ReelReferenceData once per removed copy. It
 * then compares the result with a live scan of player inventories, menus, entities and block
 * entities in loaded chunks. Only when both the stored count and the loaded count are zero is the
 * reel deleted on the server and a folder-delete payload sent to every player. Every 20 ticks the
 * same scan also raises stored counts for reels whose loaded count has held steady.
 */
package com.melmetec.filmcraft.content;

import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.DeleteReelFolderPayload;
import com.melmetec.filmcraft.network.ReelTransferManager;
import com.melmetec.filmcraft.world.inventory.VideoCameraAttachmentsMenu;

import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

public final class ReelDestructionTracker {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A reel's loaded copy count must stay unchanged for this many consecutive 20-tick scans
     * before it is written to the stored references. A count seen in only one or two scans never
     * raises the stored total.
     */
    private static final int STABLE_COPY_SCANS = 3;
    /**
     * Expiring dropped-item entities, keyed by entity UUID, each with the reel copies it carried.
     */
    private static final Map<UUID, ExpiringItem> EXPIRING_ITEMS = new HashMap<>();
    /**
     * Due destruction checks, keyed by reel id. Repeated queues for one reel merge: their counts
     * are added and the later tick is kept.
     */
    private static final Map<UUID, PendingDestructions> PENDING_REELS = new HashMap<>();
    /**
     * Holds each reel's last loaded count and how many consecutive scans showed that count.
     */
    private static final Map<UUID, CopyObservation> COPY_OBSERVATIONS = new HashMap<>();

    private ReelDestructionTracker() {
    }

    /**
     * Queues one check per reel found in the stack, including films inside cameras and bundles,
     * due five ticks from now. For example, a stack of 3 films of one reel queues a count of 3.
     */
    public static void itemDestroyed(ItemStack stack, MinecraftServer server) {
        Map<UUID, Integer> counts = reelCounts(stack);
        for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
            queueDestruction(entry.getKey(), server.getTickCount() + 5, entry.getValue());
            LOGGER.info("Queued destruction check for reel {} ({} removed)", entry.getKey(), entry.getValue());
        }
    }

    /**
     * Queues only the copies lost between the old and new stack. A reel held 4 times before and
     * once after gives 3 removed. Reels that kept or gained copies are skipped. Reels present only
     * in the after stack are never seen, because only the original map is walked.
     */
    public static void creativeStackReplaced(ItemStack before, ItemStack after, MinecraftServer server) {
        Map<UUID, Integer> original = reelCounts(before);
        Map<UUID, Integer> remaining = reelCounts(after);
        original.forEach((reelId, originalCopies) -> {
            int removedCopies = Math.max(0, originalCopies - remaining.getOrDefault(reelId, 0));
            if (removedCopies <= 0) {
                return;
            }
            queueDestruction(reelId, server.getTickCount() + 5, removedCopies);
            LOGGER.info("Queued creative-inventory destruction check for reel {} ({} removed)", reelId, removedCopies);
        });
    }

    /**
     * Expiry alone is not counted as destruction. The entity is remembered and checked two ticks
     * later, and its copies are queued only if it is gone by then.
     */
    @SubscribeEvent
    public static void onItemExpire(ItemExpireEvent event) {
        ItemEntity entity = event.getEntity();
        // Only server levels are tracked. The dimension key is stored so the entity can be looked
        // up again in the right level.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Map<UUID, Integer> counts = reelCounts(entity.getItem());
        if (!counts.isEmpty()) {
            EXPIRING_ITEMS.put(
                    entity.getUUID(),
                    new ExpiringItem(level.dimension(), counts, level.getServer().getTickCount() + 2)
            );
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();
        ReelReferenceData references = ReelReferenceData.get(server);
        // The full scan is costly, so it runs only on every 20th tick or while checks are pending.
        // On other ticks the map is empty, but nothing below reads it then: stable-copy
        // observation runs only on the 20th tick, and pending checks are read only when some
        // exist.
        Map<UUID, Integer> loadedCopies = tick % 20 == 0 || !PENDING_REELS.isEmpty()
                ? scanLoadedCopies(server)
                : Map.of();
        if (tick % 20 == 0) {
            observeStableCopies(references, loadedCopies);
        }

        Iterator<Map.Entry<UUID, ExpiringItem>> expiring = EXPIRING_ITEMS.entrySet().iterator();
        while (expiring.hasNext()) {
            Map.Entry<UUID, ExpiringItem> entry = expiring.next();
            ExpiringItem item = entry.getValue();
            // This entry is not yet due and is left for a later tick.
            if (tick < item.checkAtTick()) {
                continue;
            }

            ServerLevel level = server.getLevel(item.dimension());
            Entity entity = level == null ? null : level.getEntity(entry.getKey());
            // If the level or the entity is missing, the item really vanished, and its copies are
            // queued three ticks out. An entity that is still present is forgotten without
            // queueing. Either way the entry is removed after this single check.
            if (entity == null || entity.isRemoved()) {
                item.reelCounts().forEach((reelId, copies) -> queueDestruction(reelId, tick + 3, copies));
            }
            expiring.remove();
        }

        Iterator<Map.Entry<UUID, PendingDestructions>> pending = PENDING_REELS.entrySet().iterator();
        while (pending.hasNext()) {
            Map.Entry<UUID, PendingDestructions> entry = pending.next();
            PendingDestructions destroyed = entry.getValue();
            if (tick < destroyed.checkAtTick()) {
                continue;
            }

            UUID reelId = entry.getKey();
            // Starting from the stored count covers a zero removal count. Otherwise each pass
            // removes one reference: removing 2 from a stored 5 leaves 3, and removing more than
            // are stored stops at 0.
            int stillTracked = references.count(reelId);
            for (int i = 0; i < destroyed.count(); i++) {
                stillTracked = references.destroyed(reelId);
            }
            int stillLoaded = loadedCopies.getOrDefault(reelId, 0);
            // Copies visible right now can raise the stored count again. This keeps a reel that
            // still exists from losing its references to an over-counted removal.
            references.observe(reelId, stillLoaded);
            LOGGER.info(
                    "Reel {} destruction check: removed={}, tracked={}, loaded={}",
                    reelId,
                    destroyed.count(),
                    stillTracked,
                    stillLoaded
            );
            // Deletion needs both counts at zero: no stored references left and no copy seen in
            // any scanned place. A copy in an unloaded chunk is represented only by the stored
            // count.
            if (stillTracked == 0 && stillLoaded == 0) {
                ReelTransferManager.reelDeleted(server, reelId);
                PacketDistributor.sendToAllPlayers(new DeleteReelFolderPayload(entry.getKey()));
                LOGGER.info("Deleted recordings for destroyed final copy of reel {}", reelId);
            }
            // A checked entry is dropped whether or not the reel was deleted.
            pending.remove();
        }
    }

    /**
     * Reels missing from this scan are forgotten, so their streak restarts. Stored counts can only
     * rise here, because observe never lowers them.
     */
    private static void observeStableCopies(ReelReferenceData references, Map<UUID, Integer> loadedCopies) {
        COPY_OBSERVATIONS.keySet().removeIf(reelId -> !loadedCopies.containsKey(reelId));
        loadedCopies.forEach((reelId, copies) -> {
            CopyObservation previous = COPY_OBSERVATIONS.get(reelId);
            // For example, counts 2, 2, 2 give streaks 1, 2, 3, and on the third scan 2 is
            // observed. Counts 2, 2, 3 reset the streak to 1 at the change.
            int stableScans = previous != null && previous.count() == copies ? previous.scans() + 1 : 1;
            COPY_OBSERVATIONS.put(reelId, new CopyObservation(copies, stableScans));
            if (stableScans >= STABLE_COPY_SCANS) {
                references.observe(reelId, copies);
            }
        });
    }

    /**
     * A count of zero or less is never queued.
     */
    private static void queueDestruction(UUID reelId, int checkAtTick, int count) {
        if (count <= 0) {
            return;
        }
        PENDING_REELS.merge(
                reelId,
                new PendingDestructions(checkAtTick, count),
                (existing, update) -> new PendingDestructions(
                        Math.max(existing.checkAtTick(), update.checkAtTick()),
                        existing.count() + update.count()
                )
        );
    }

    private static Map<UUID, Integer> scanLoadedCopies(MinecraftServer server) {
        Map<UUID, Integer> counts = new HashMap<>();
        // Uses object identity, so one ItemStack object reached by two paths is counted once.
        // Equal but separate stacks still count separately. For example, a player inventory slot
        // also listed among the open menu's slots is counted only once.
        Set<ItemStack> scanned = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            addContainer(counts, player.getInventory(), scanned);
            addContainer(counts, player.getEnderChestInventory(), scanned);
            for (int slotIndex = 0; slotIndex < player.containerMenu.slots.size(); slotIndex++) {
                Slot slot = player.containerMenu.slots.get(slotIndex);
                // Slots the attachments menu reports as mirrored are skipped, as are crafting
                // result slots, whose item is an output preview that has not been taken.
                if (player.containerMenu instanceof VideoCameraAttachmentsMenu attachmentsMenu
                        && attachmentsMenu.isMirroredAttachmentSlot(slotIndex)) {
                    continue;
                }
                if (slot instanceof ResultSlot) {
                    continue;
                }
                addStack(counts, slot.getItem(), scanned);
            }
            // A stack held on the cursor is in no slot, so it is added separately.
            addStack(counts, player.containerMenu.getCarried(), scanned);
        }

        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.isRemoved()) {
                    continue;
                }
                if (entity instanceof ItemEntity item) {
                    addStack(counts, item.getItem(), scanned);
                }
                if (entity instanceof CameraStandEntity cameraStand) {
                    addStack(counts, cameraStand.getCamera(), scanned);
                }
                // Entities that are also containers are scanned slot by slot, in addition to any
                // item or camera they hold.
                if (entity instanceof Container container) {
                    addContainer(counts, container, scanned);
                }
            }
            addLoadedBlockEntities(counts, level, scanned);
        }
        return counts;
    }

    private static void addLoadedBlockEntities(
            Map<UUID, Integer> counts,
            ServerLevel level,
            Set<ItemStack> scanned
    ) {
        // Projectors are counted from their own loaded list and again from the chunk walk below.
        // The identity set prevents double counting only when both paths return the same film
        // stack object.
        for (ProjectorBlockEntity projector : ProjectorBlockEntity.loadedIn(level)) {
            addStack(counts, projector.getFilm(), scanned);
        }

        // Visited chunk keys, so the overlapping squares around nearby players are walked only
        // once.
        Set<Long> loadedChunks = new HashSet<>();
        // Each player covers a square of chunks with a half-width of view distance plus one. With
        // a view distance of 10, that is a 23 by 23 square.
        int radius = level.getServer().getPlayerList().getViewDistance() + 1;
        for (ServerPlayer player : level.players()) {
            ChunkPos center = player.chunkPosition();
            for (int chunkX = center.x - radius; chunkX <= center.x + radius; chunkX++) {
                for (int chunkZ = center.z - radius; chunkZ <= center.z + radius; chunkZ++) {
                    if (!loadedChunks.add(ChunkPos.asLong(chunkX, chunkZ))) {
                        continue;
                    }
                    // getChunkNow neither loads nor generates chunks. A chunk that is not fully
                    // loaded gives null and is skipped.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                    if (chunk == null) {
                        continue;
                    }
                    for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                        if (blockEntity instanceof ProjectorBlockEntity projector) {
                            // ensureTracked is called on each projector reached this way before
                            // its film is counted. A projector is never also scanned as a
                            // container.
                            projector.ensureTracked();
                            addStack(counts, projector.getFilm(), scanned);
                            continue;
                        }
                        if (blockEntity instanceof Container container) {
                            addContainer(counts, container, scanned);
                        }
                    }
                }
            }
        }
    }

    private static void addContainer(Map<UUID, Integer> counts, Container container, Set<ItemStack> scanned) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            addStack(counts, container.getItem(slot), scanned);
        }
    }

    private static void addStack(Map<UUID, Integer> counts, ItemStack stack, Set<ItemStack> scanned) {
        // Empty stacks, and stacks already counted in this scan, add nothing.
        if (stack.isEmpty() || !scanned.add(stack)) {
            return;
        }
        reelCounts(stack).forEach((reelId, copies) -> counts.merge(reelId, copies, Integer::sum));
    }

    /**
     * Counts reel copies in one stack, recursing into a camera's loaded film and into bundle
     * contents. Nested counts are multiplied by the outer stack size. For example, two stacked
     * cameras each loaded with reel R yield R=2, and a bundle holding 3 films of R yields 3.
     */
    private static Map<UUID, Integer> reelCounts(ItemStack stack) {
        Map<UUID, Integer> counts = new HashMap<>();
        if (stack.isEmpty()) {
            return counts;
        }
        // The stack counts as at least one copy even if it reports a smaller count.
        int itemCount = Math.max(1, stack.getCount());

        // Plain film items and developed film both contribute their reel id. A stack without an id
        // adds nothing.
        if (stack.getItem() instanceof VideoFilmItem || FilmcraftItems.isDevelopedFilm(stack)) {
            VideoFilmItem.getReelId(stack).ifPresent(reelId -> counts.merge(reelId, itemCount, Integer::sum));
        }
        if (stack.getItem() instanceof FilmCameraItem camera) {
            mergeNested(counts, reelCounts(camera.getLoadedFilm(stack)), itemCount);
        }

        BundleContents contents = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (contents != null) {
            for (ItemStack nested : contents.itemsCopy()) {
                mergeNested(counts, reelCounts(nested), itemCount);
            }
        }
        return counts;
    }

    /**
     * Each nested copy is scaled by the outer multiplier before being summed into the target.
     */
    private static void mergeNested(Map<UUID, Integer> target, Map<UUID, Integer> nested, int multiplier) {
        nested.forEach((reelId, copies) -> target.merge(reelId, copies * multiplier, Integer::sum));
    }

    /**
     * Holds the dimension to look in, the reel copies the entity held, and the tick at which to
     * check that the entity is gone.
     */
    private record ExpiringItem(ResourceKey<Level> dimension, Map<UUID, Integer> reelCounts, int checkAtTick) {
    }

    /**
     * The count is the number of copies removed since the check was first queued.
     */
    private record PendingDestructions(int checkAtTick, int count) {
    }

    /**
     * Holds the last loaded count and the number of consecutive scans that showed it.
     */
    private record CopyObservation(int count, int scans) {
    }
}
