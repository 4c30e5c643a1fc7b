/*
 * Keeps each video film reel's recordings in its own folder on disk, identified by a .reel-id
 * marker file and grouped under a folder per world or server. Every 20 ticks, a client tick
 * handler scans the inventory, ender chest, open container, dropped items and camera stands. It
 * renames folders to match their items, announces local copies or requests downloads through
 * ClientReelTransfer, and deletes the folders of reels whose deletion was requested and that no
 * scan still finds. Received zip archives are unpacked into a dot-prefixed temporary folder and
 * then moved into place. Outgoing archives contain only the finished .gif and .ogg files plus the
 * markers. Login clears the shared static maps and starts an asynchronous reset of the projector
 * stream folder, which stream imports wait for. Slow file work runs on the game's I/O pool, and
 * pool tasks hand calls into ClientReelTransfer back through Minecraft.execute.
 */
package com.melmetec.filmcraft.client;

import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

public final class RecordingStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ROOT_FOLDER = "Frame by Frame";
    private static final String BEFORE_DEVELOPMENT_FOLDER = "recordings Before Development";
    private static final String SERVER_CACHE_FOLDER = ".server-cache";
    private static final String CLIPS_FOLDER = "recorded clips";
    private static final String AUDIO_FOLDER = "audio";
    private static final String REEL_ID_FILE = ".reel-id";
    private static final String CONTENT_REVISION_FILE = ".content-revision";
    private static final String STREAM_REVISION_FILE = ".revision";
    /**
     * Hard ceiling of 8 GiB on the total bytes one extraction may write; extractTransferArchive
     * usually applies a lower limit derived from the archive size.
     */
    private static final long MAX_EXTRACTED_TRANSFER_BYTES = 8L * 1024L * 1024L * 1024L;
    private static final int MAX_TRANSFER_ENTRIES = 32_768;
    /**
     * Ticks since the last inventory scan; a scan runs when this reaches 20.
     */
    private static int inventoryScanTicks;
    /**
     * Starts at 299 so the first scan after login raises it to 300 and schedules the empty-folder
     * cleanup at once.
     */
    private static int cleanupTicks = 299;
    /**
     * The previous tick's mode, so a change from private singleplayer to an opened world can be
     * detected and stored reels announced.
     */
    private static boolean lastPrivateSingleplayer;
    /**
     * Maps a reel id to the signature (type prefix plus custom name) its folder was last
     * synchronized for; a matching entry lets the scan skip renaming work.
     */
    private static final Map<UUID, String> synchronizedReels = new ConcurrentHashMap<>();
    /**
     * Reel id to the ticks left before a requested deletion is considered; the tick handler lowers
     * every value by one each tick, and values may go below zero.
     */
    private static final Map<UUID, Integer> pendingReelDeletions = new HashMap<>();
    /**
     * Highest revision per reel that the server reported as stored; local copies at or below it
     * are treated as disposable.
     */
    private static final Map<UUID, Long> serverStoredRevisions = new ConcurrentHashMap<>();
    /**
     * Highest revision per reel downloaded from a remote server; merged with the stored revisions
     * at logout to decide which cached copies to delete.
     */
    private static final Map<UUID, Long> serverDownloadedRevisions = new ConcurrentHashMap<>();
    /**
     * Set while an empty-folder cleanup task runs, so at most one is queued at a time.
     */
    private static final AtomicBoolean cleanupRunning = new AtomicBoolean();
    private static final AtomicBoolean serverCleanupRunning = new AtomicBoolean();
    /**
     * Future of the latest login's projector stream reset. It starts out completed, so calls made
     * before any login are not blocked. Stream lookups treat the folder as absent until this
     * future completes normally.
     */
    private static volatile CompletableFuture<Void> projectorStreamReset = CompletableFuture.completedFuture(null);

    private RecordingStorage() {
    }

    /**
     * Creates the recordings root at startup; a failure is only logged, because worldFolder
     * creates its folders again when they are needed.
     */
    static void initializeAtStartup(Minecraft minecraft) {
        try {
            Files.createDirectories(beforeDevelopmentFolder(minecraft));
        } catch (IOException exception) {
            LOGGER.error("Cannot create Frame by Frame recording folders", exception);
        }
    }

    /**
     * Clears per-session state at login, prepares and tidies this world's folder, announces stored
     * reels, then resets the projector stream folder off the client thread.
     */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        ClientReelTransfer.reset();
        synchronizedReels.clear();
        pendingReelDeletions.clear();
        serverStoredRevisions.clear();
        serverDownloadedRevisions.clear();
        inventoryScanTicks = 0;
        cleanupTicks = 299;
        // Seeding the mode here keeps the first tick from treating login as a switch. A
        // non-private session is already announced by the call below.
        lastPrivateSingleplayer = isPrivateSingleplayer(Minecraft.getInstance());
        try {
            Path world = worldFolder(Minecraft.getInstance());
            Files.createDirectories(world);
            cleanupInterruptedSaves(world);
            announceStoredReels(Minecraft.getInstance());
        } catch (IOException exception) {
            LOGGER.error("Cannot create the Frame by Frame world recording folder", exception);
        }
        // The path is resolved on this thread because it depends on the current world or server
        // name.
        Path projectorStreams = projectorStreamsFolder(Minecraft.getInstance());
        projectorStreamReset = CompletableFuture.runAsync(() -> {
            try {
                if (Files.exists(projectorStreams)) {
                    deleteTree(projectorStreams);
                }
                Files.createDirectories(projectorStreams);
            } catch (IOException exception) {
                LOGGER.warn("Could not reset temporary multiplayer projector streams", exception);
                // Wrapping completes the future exceptionally. findProjectorStreamFolder then
                // reports nothing, and awaitProjectorStreamReset unwraps the cause again.
                throw new CompletionException(exception);
            }
        }, net.minecraft.Util.ioPool());
    }

    /**
     * Removes what interrupted work leaves behind: top-level .anvil-combined- and .download-
     * folders, and every .pending, .tmp, .pcm or .png file at any depth below the world folder.
     */
    private static void cleanupInterruptedSaves(Path world) throws IOException {
        if (!Files.isDirectory(world)) {
            return;
        }
        try (Stream<Path> folders = Files.list(world)) {
            for (Path folder : folders.filter(Files::isDirectory)
                    .filter(path -> {
                        String folderName = path.getFileName().toString();
                        return folderName.startsWith(".anvil-combined-") || folderName.startsWith(".download-");
                    })
                    .toList()) {
                deleteTree(folder);
            }
        }
        try (Stream<Path> walk = Files.walk(world)) {
            for (Path file : walk.filter(Files::isRegularFile)
                    .toList()) {
                // Names are lowercased so the extension checks ignore case.
                String name = file.getFileName().toString().toLowerCase();
                if (name.endsWith(".pending") || name.endsWith(".tmp") || name.endsWith(".pcm")
                        || name.endsWith(".png")) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    /**
     * Tells ClientReelTransfer about every transfer-ready reel stored on this machine; nothing is
     * announced in private singleplayer. When connected to a remote server, only the cache and
     * legacy folders named after that server are searched. When hosting an opened world, every
     * world folder under the recordings root is searched.
     */
    private static void announceStoredReels(Minecraft minecraft) {
        if (isPrivateSingleplayer(minecraft)) {
            return;
        }
        net.minecraft.Util.ioPool().execute(() -> {
            try {
                List<Path> worlds;
                if (isDedicatedMultiplayer(minecraft)) {
                    Path cache = serverCacheWorldFolder(minecraft);
                    Path legacy = legacyWorldFolder(minecraft);
                    // Both paths are derived from the same sanitized name, so they can coincide;
                    // listing one avoids announcing twice.
                    worlds = cache.equals(legacy) ? List.of(cache) : List.of(cache, legacy);
                } else {
                    Path root = beforeDevelopmentFolder(minecraft);
                    if (!Files.isDirectory(root)) {
                        return;
                    }
                    try (Stream<Path> stream = Files.list(root)) {
                        worlds = stream.filter(Files::isDirectory).toList();
                    }
                }
                Set<UUID> offered = new HashSet<>();
                for (Path world : worlds) {
                    if (!Files.isDirectory(world)) {
                        continue;
                    }
                    try (Stream<Path> reelStream = Files.list(world)) {
                        for (Path folder : reelStream.filter(Files::isDirectory).toList()) {
                            UUID reelId = reelIdForFolder(folder);
                            // A reel id is claimed in the first folder that carries it. A later
                            // copy in another world is skipped even when that first copy was not
                            // ready.
                            if (reelId == null || !offered.add(reelId) || !isTransferReady(folder)) {
                                continue;
                            }
                            // The announcement is queued back onto the client thread because this
                            // loop runs on the I/O pool.
                            minecraft.execute(() -> ClientReelTransfer.announceAvailable(reelId));
                        }
                    }
                }
            } catch (IOException exception) {
                LOGGER.warn("Could not advertise saved reel recordings", exception);
            }
        });
    }

    /**
     * Runs after every client tick. It counts down pending deletions on every tick. Every 20 ticks
     * while a player exists, it collects every reel id in reach, synchronizes its folder, and then
     * processes deletions. On every 300th scan, about 6000 ticks, it also schedules the
     * empty-folder cleanup.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean privateSingleplayer = isPrivateSingleplayer(minecraft);
        if (lastPrivateSingleplayer && !privateSingleplayer) {
            announceStoredReels(minecraft);
        }
        lastPrivateSingleplayer = privateSingleplayer;
        // The countdown runs even with no player, so a deletion can come due while no scan
        // happens.
        pendingReelDeletions.replaceAll((id, ticks) -> ticks - 1);
        // Because of short-circuit evaluation, the scan counter only advances while a player
        // exists.
        if (minecraft.player == null || ++inventoryScanTicks < 20) {
            return;
        }
        inventoryScanTicks = 0;
        // Every reel id seen in this scan; it cancels matching deletion requests and is handed to
        // ClientReelTransfer afterwards.
        Set<UUID> linkedReels = new HashSet<>();
        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            trackStack(minecraft, minecraft.player.getInventory().getItem(slot), linkedReels);
        }
        for (int slot = 0; slot < minecraft.player.getEnderChestInventory().getContainerSize(); slot++) {
            trackStack(minecraft, minecraft.player.getEnderChestInventory().getItem(slot), linkedReels);
        }
        // The open menu usually repeats the player's inventory slots; the set absorbs the
        // duplicates.
        for (Slot slot : minecraft.player.containerMenu.slots) {
            trackStack(minecraft, slot.getItem(), linkedReels);
        }
        if (minecraft.level != null) {
            // Only entities the client currently has loaded for rendering are considered.
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (entity instanceof ItemEntity itemEntity) {
                    trackStack(minecraft, itemEntity.getItem(), linkedReels);
                } else if (entity instanceof CameraStandEntity stand) {
                    trackStack(minecraft, stand.getCamera(), linkedReels);
                }
            }
        }
        if (++cleanupTicks >= 300) {
            cleanupTicks = 0;
            scheduleEmptyFolderCleanup(minecraft);
        }
        // Deletions are processed only after the whole scan, so a reel seen anywhere in this pass
        // cancels its request.
        processRequestedDeletions(minecraft, linkedReels);
        ClientReelTransfer.finishInventoryScan(linkedReels);
    }

    /**
     * Schedules deletion 100 ticks from now. Merging with max never shortens a countdown: a
     * request made while 30 ticks remain resets the value to 100.
     */
    public static void requestReelDeletion(UUID reelId) {
        pendingReelDeletions.merge(reelId, 100, Math::max);
    }

    /**
     * Handles each request whose countdown has reached zero or below. A reel still seen in the
     * scan has its request dropped, not postponed. A reel that is being rendered keeps its entry
     * and is retried on the next scan. Any other reel loses its request and its signature and has
     * its folder deleted on the I/O pool.
     */
    private static void processRequestedDeletions(Minecraft minecraft, Set<UUID> linkedReels) {
        Iterator<Map.Entry<UUID, Integer>> iterator = pendingReelDeletions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            if (entry.getValue() > 0) {
                continue;
            }
            if (linkedReels.contains(entry.getKey())) {
                iterator.remove();
                continue;
            }
            UUID reelId = entry.getKey();
            if (SplicerFinalRenderService.isRenderingReel(reelId)) {
                continue;
            }
            iterator.remove();
            // Forgetting the signature means that, if the reel turns up again, the next scan
            // synchronizes its folder from scratch.
            synchronizedReels.remove(reelId);
            net.minecraft.Util.ioPool().execute(() -> deleteReelFolder(minecraft, reelId));
        }
    }

    /**
     * Searches with findReelFolder, so when this client hosts an opened world a copy stored under
     * another world's folder can be found and deleted too.
     */
    private static void deleteReelFolder(Minecraft minecraft, UUID reelId) {
        try {
            Optional<Path> folder = findReelFolder(minecraft, reelId);
            if (folder.isPresent()) {
                deleteTree(folder.get());
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not delete recording folder for destroyed reel {}", reelId, exception);
        }
    }

    /**
     * Checks the stack itself, the film loaded in a camera, and each item in bundle contents,
     * recursing so that bundles inside bundles are covered.
     */
    private static void trackStack(Minecraft minecraft, ItemStack stack, Set<UUID> linkedReels) {
        if (stack.isEmpty()) {
            return;
        }
        ensureReelFolderForStack(minecraft, stack, linkedReels);
        if (stack.getItem() instanceof FilmCameraItem cameraItem) {
            ensureReelFolderForStack(minecraft, cameraItem.getLoadedFilm(stack), linkedReels);
        }
        BundleContents contents = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (contents != null) {
            contents.itemsCopy().forEach(nested -> trackStack(minecraft, nested, linkedReels));
        }
    }

    /**
     * Synchronizes one film stack. Only video film or developed film carrying a reel id counts,
     * and every such id is recorded as linked before any early return. The fast path applies when
     * the signature is unchanged. Otherwise, a missing folder is handled according to the
     * connection mode, and an existing folder is announced if ready and renamed when the signature
     * changed.
     */
    private static void ensureReelFolderForStack(Minecraft minecraft, ItemStack stack, Set<UUID> linkedReels) {
        if (!(stack.getItem() instanceof VideoFilmItem) && !FilmcraftItems.isDevelopedFilm(stack)) {
            return;
        }
        UUID reelId = VideoFilmItem.getReelId(stack).orElse(null);
        if (reelId == null) {
            return;
        }
        linkedReels.add(reelId);
        if (reelId.equals(FilmCameraRecorder.activeReelId())) {
            // The live recorder owns this reel's folder, so it is not renamed
            // or moved while recording.
            return;
        }
        String signature = reelSignature(stack);
        boolean privateSingleplayer = isPrivateSingleplayer(minecraft);
        // Unchanged signature. Private singleplayer needs nothing more. An already announced reel
        // with a local folder only checks for a newer revision; any other case falls through to
        // the full synchronization below.
        if (signature.equals(synchronizedReels.get(reelId))) {
            if (privateSingleplayer) {
                return;
            }
            if (ClientReelTransfer.isAnnounced(reelId)) {
                try {
                    Optional<Path> local = findReelFolder(minecraft, reelId);
                    if (local.isPresent()) {
                        ClientReelTransfer.checkForUpdates(reelId, contentRevision(local.get()));
                        return;
                    }
                } catch (IOException exception) {
                    LOGGER.warn("Could not check reel {} for multiplayer updates", reelId, exception);
                }
            }
        }
        try {
            Optional<Path> existing = findReelFolder(minecraft, reelId);
            // No local folder. In private singleplayer, or on another player's server, the reel is
            // only marked as synchronized and no folder is created. When hosting an opened world,
            // a download is requested only if the item has content, and nothing is stored, so the
            // next scan checks again.
            if (existing.isEmpty()) {
                if (privateSingleplayer) {
                    synchronizedReels.put(reelId, signature);
                } else if (isDedicatedMultiplayer(minecraft)) {
                    // The server holds the archive; no empty local folder is
                    // created for an item carried by a player.
                    synchronizedReels.put(reelId, signature);
                } else {
                    if (FilmcraftItems.isDevelopedFilm(stack) || VideoFilmItem.getUsedFrames(stack) > 0) {
                        ClientReelTransfer.requestDownload(reelId);
                    }
                }
                return;
            }
            // Outside private singleplayer, a ready local copy is announced and compared with the
            // server's revision on every full pass.
            if (!privateSingleplayer && isTransferReady(existing.get())) {
                ClientReelTransfer.announceAvailable(reelId);
                ClientReelTransfer.checkForUpdates(reelId, contentRevision(existing.get()));
            }
            // Reached when the signature matched but the fast path could not return, for example
            // because the reel was not yet announced; the folder is already named correctly.
            if (signature.equals(synchronizedReels.get(reelId))) {
                return;
            }
            // Renames or creates the folder to match the item's current name and type and rewrites
            // the id marker.
            reelFolder(minecraft, reelId, stack);
            synchronizedReels.put(reelId, signature);
        } catch (IOException exception) {
            LOGGER.error("Cannot synchronize a recorded video film reel folder", exception);
        }
    }

    /**
     * Deletes the folder only when it holds no .gif or .ogg file; in-progress .png or .pcm files
     * alone do not keep it.
     */
    static void removeFolderIfUnrecorded(Path reelFolder) {
        try {
            if (Files.isDirectory(reelFolder) && hasNoCompletedRecording(reelFolder)) {
                deleteTree(reelFolder);
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not remove an unrecorded reel folder {}", reelFolder, exception);
        }
    }

    /**
     * Reports whether a recorded film's local folder is complete. Outside
     * private singleplayer, a missing or outdated reel is requested for
     * download instead.
     */
    static RecordAccess recordAccess(Minecraft minecraft, ItemStack film) {
        // A film with no recorded frames has nothing to load.
        if (VideoFilmItem.getUsedFrames(film) <= 0) {
            return RecordAccess.READY;
        }
        UUID id = VideoFilmItem.getReelId(film).orElse(null);
        // Frames exist but no reel id has been assigned yet.
        if (id == null) {
            return RecordAccess.SAVING;
        }
        // Outside private singleplayer, a required update takes precedence over whatever local
        // copy exists.
        if (!isPrivateSingleplayer(minecraft) && ClientReelTransfer.isUpdateRequired(id)) {
            return RecordAccess.NEEDS_DOWNLOAD;
        }
        try {
            Optional<Path> folder = findReelFolder(minecraft, id);
            if (folder.isPresent()) {
                // A local copy is usable only when no in-progress file remains in it.
                return isTransferReady(folder.get()) ? RecordAccess.READY : RecordAccess.SAVING;
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not check transferred reel access", exception);
            return RecordAccess.SAVING;
        }
        // Private singleplayer never downloads, so a missing folder means recording has not
        // finished writing it.
        if (isPrivateSingleplayer(minecraft)) {
            return RecordAccess.SAVING;
        }
        ClientReelTransfer.requestDownload(id);
        return RecordAccess.NEEDS_DOWNLOAD;
    }

    /**
     * Result of recordAccess: usable now, still being written, or waiting for a download.
     */
    enum RecordAccess {
        READY,
        SAVING,
        NEEDS_DOWNLOAD
    }

    /**
     * True only while an integrated server runs and has not been opened to LAN; hosting an opened
     * world is not private.
     */
    static boolean isPrivateSingleplayer(Minecraft minecraft) {
        return minecraft.getSingleplayerServer() != null
                && !minecraft.getSingleplayerServer().isPublished();
    }

    /**
     * True whenever the client is connected without running the integrated server itself, which
     * covers another player's opened world as well as a dedicated server.
     */
    static boolean isDedicatedMultiplayer(Minecraft minecraft) {
        return minecraft.getConnection() != null && minecraft.getSingleplayerServer() == null;
    }

    /**
     * Keeps the highest positive revision per reel and ignores null ids and non-positive values: a
     * report of 5 followed by 3 leaves 5.
     */
    static void serverArchiveKnown(UUID reelId, long revision) {
        if (reelId != null && revision > 0L) {
            serverStoredRevisions.merge(reelId, revision, Math::max);
        }
    }

    /**
     * Only recorded while connected to a server this client does not run.
     */
    static void serverDownloadCached(UUID reelId, long revision) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!isDedicatedMultiplayer(minecraft) || reelId == null || revision <= 0L) {
            return;
        }
        serverDownloadedRevisions.merge(reelId, revision, Math::max);
    }

    static void serverArchiveConfirmed(UUID reelId, long revision) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!isDedicatedMultiplayer(minecraft)) {
            return;
        }
        serverArchiveKnown(reelId, revision);
    }

    /**
     * Deletes this client's copies of reels that the remote server confirmed storing. It searches
     * both the cache and legacy folders and deletes only ready copies whose revision does not
     * exceed the confirmed one. The map is copied and the active reel read on this thread, so the
     * pool task works on a fixed snapshot.
     */
    private static void cleanupConfirmedServerCopies(Minecraft minecraft) {
        if (!isDedicatedMultiplayer(minecraft) || serverStoredRevisions.isEmpty()) {
            return;
        }
        // Opening the splicer screen postpones the cleanup.
        if (minecraft.screen instanceof VideoSplicerScreen) {
            // Keep the splicer's source files while its screen is open.
            return;
        }
        if (!serverCleanupRunning.compareAndSet(false, true)) {
            return;
        }
        UUID active = FilmCameraRecorder.activeReelId();
        Map<UUID, Long> confirmed = Map.copyOf(serverStoredRevisions);
        net.minecraft.Util.ioPool().execute(() -> {
            try {
                for (Map.Entry<UUID, Long> entry : confirmed.entrySet()) {
                    UUID reelId = entry.getKey();
                    if (reelId.equals(active) || SplicerFinalRenderService.isRenderingReel(reelId)) {
                        continue;
                    }
                    try {
                        boolean remaining = false;
                        for (Path root : List.of(serverCacheWorldFolder(minecraft), legacyWorldFolder(minecraft))) {
                            Optional<Path> folder = findReelFolderInWorld(root, reelId);
                            if (folder.isEmpty()) {
                                continue;
                            }
                            long localRevision = contentRevision(folder.get());
                            // A copy that is newer than the server's, or still has in-progress
                            // files, is kept and marks the reel as remaining.
                            if (isTransferReady(folder.get()) && localRevision <= entry.getValue()) {
                                deleteTree(folder.get());
                                LOGGER.info("Removed client working copy for server-owned reel {} revision {}",
                                        reelId, localRevision);
                            } else {
                                remaining = true;
                            }
                        }
                        if (!remaining) {
                            // The acknowledgement is spent only after the local
                            // working copy has actually disappeared.
                            serverStoredRevisions.remove(reelId, entry.getValue());
                            synchronizedReels.remove(reelId);
                        }
                    } catch (IOException exception) {
                        LOGGER.debug("Could not yet remove server-owned reel working copy {}", reelId, exception);
                    }
                }
            } finally {
                serverCleanupRunning.set(false);
            }
        });
    }

    /**
     * On leaving a remote server, merges downloaded and confirmed revisions (the higher value wins
     * per reel) and clears both maps. It then deletes, on the I/O pool, ready cached or legacy
     * copies no newer than those revisions. The folder paths are resolved first, while the
     * session's server name is still available.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!isDedicatedMultiplayer(minecraft)) {
            return;
        }
        Map<UUID, Long> safeRevisions = new HashMap<>(serverDownloadedRevisions);
        serverStoredRevisions.forEach((id, revision) -> safeRevisions.merge(id, revision, Math::max));
        Path cacheRoot = serverCacheWorldFolder(minecraft);
        Path legacyRoot = legacyWorldFolder(minecraft);
        serverStoredRevisions.clear();
        serverDownloadedRevisions.clear();
        net.minecraft.Util.ioPool().execute(() -> {
            for (Map.Entry<UUID, Long> entry : safeRevisions.entrySet()) {
                for (Path root : List.of(cacheRoot, legacyRoot)) {
                    try {
                        Optional<Path> folder = findReelFolderInWorld(root, entry.getKey());
                        if (folder.isPresent() && isTransferReady(folder.get())
                                && contentRevision(folder.get()) <= entry.getValue()) {
                            deleteTree(folder.get());
                        }
                    } catch (IOException exception) {
                        LOGGER.debug("Could not remove temporary server reel cache {} on logout",
                                entry.getKey(), exception);
                    }
                }
            }
        });
    }

    /**
     * Ready means the folder exists, holds recorded content, and contains no .pending, .tmp, .pcm
     * or .png file. A folder of only .png frames therefore counts as recorded but not ready.
     */
    static boolean isTransferReady(Path folder) throws IOException {
        if (!Files.isDirectory(folder) || hasNoRecordedContent(folder)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile)
                    .noneMatch(path -> {
                        String name = path.getFileName().toString().toLowerCase();
                        return name.endsWith(".pending") || name.endsWith(".tmp")
                                || name.endsWith(".pcm") || name.endsWith(".png");
                    });
        }
    }

    /**
     * Sums the sizes of exactly the files writeTransferArchive would pack; a file whose size
     * cannot be read counts as 0.
     */
    static long transferSize(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile)
                    .filter(RecordingStorage::includeInTransfer)
                    .mapToLong(path -> {
                        try {
                            return Files.size(path);
                        } catch (IOException ignored) {
                            return 0L;
                        }
                    })
                    .sum();
        }
    }

    /**
     * Reads the explicit revision marker, falling back to the highest clip or
     * audio number, or 1 for a folder that only holds unnumbered recordings.
     */
    static long contentRevision(Path folder) throws IOException {
        Path marker = folder.resolve(CONTENT_REVISION_FILE);
        if (Files.isRegularFile(marker)) {
            try {
                long revision = Long.parseLong(Files.readString(marker).trim());
                // A zero, negative or unparsable marker is ignored and the revision is derived
                // from the files instead.
                if (revision > 0L) {
                    return revision;
                }
            } catch (NumberFormatException ignored) {
                // Derive the revision from the files below.
            }
        }
        long highestClip = 0L;
        Path clips = folder.resolve(CLIPS_FOLDER);
        if (Files.isDirectory(clips)) {
            // With clips numbered up to 3 and audio numbered up to 4, the derived revision is 4.
            highestClip = Math.max(highestClip, highestNumber(clips));
        }
        Path audio = folder.resolve(AUDIO_FOLDER);
        if (Files.isDirectory(audio)) {
            highestClip = Math.max(highestClip, highestNumber(audio));
        }
        if (highestClip == 0L && !hasNoRecordedContent(folder)) {
            highestClip = 1L;
        }
        return highestClip;
    }

    /**
     * Advances the explicit revision marker past the current revision, never
     * below the current system time.
     */
    static long touchContentRevision(Path folder) throws IOException {
        // The new value is always above the current revision: if the marker is already ahead of
        // the clock, the result is that marker plus one; otherwise the clock wins.
        long revision = Math.max(System.currentTimeMillis(), contentRevision(folder) + 1L);
        Files.writeString(folder.resolve(CONTENT_REVISION_FILE), Long.toString(revision),
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return revision;
    }

    /**
     * Packs only the files includeInTransfer accepts, at the highest compression level. Entries
     * are sorted by relative path and timestamped 0, so the same folder contents always give the
     * same entries in the same order.
     */
    static void writeTransferArchive(Path folder, Path archive) throws IOException {
        Files.createDirectories(archive.getParent());
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(archive,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            output.setLevel(Deflater.BEST_COMPRESSION);
            try (Stream<Path> walk = Files.walk(folder)) {
                for (Path file : walk.filter(Files::isRegularFile)
                        .filter(RecordingStorage::includeInTransfer)
                        .sorted(Comparator.comparing(entryPath -> folder.relativize(entryPath).toString()))
                        .toList()) {
                    // Zip entry names use forward slashes, so platform separators are converted.
                    String entryName = folder.relativize(file).toString().replace('\\', '/');
                    ZipEntry entry = new ZipEntry(entryName);
                    entry.setTime(0L);
                    output.putNextEntry(entry);
                    Files.copy(file, output);
                    output.closeEntry();
                }
            }
        }
    }

    /**
     * Accepts only the reel id marker, the content revision marker, .gif and .ogg files, and
     * rejects names starting with "._". In-progress files and the stream revision marker are never
     * sent.
     */
    private static boolean includeInTransfer(Path path) {
        String name = path.getFileName().toString().toLowerCase();
        if (name.startsWith("._")) {
            return false;
        }
        return name.equals(REEL_ID_FILE)
                || name.equals(CONTENT_REVISION_FILE)
                || name.endsWith(".gif")
                || name.endsWith(".ogg");
    }

    /**
     * Installs a received reel into this session's world folder. It unpacks into
     * .download-<transferId>, stamps the requested reel id, and rejects an archive without
     * recordings. Any old copy is moved to .replaced-<transferId>, the new folder is moved into
     * place, and the old copy is restored if that move fails. The backup is deleted only after
     * success.
     */
    static Path importTransferArchive(Minecraft minecraft, UUID reelId, String folderName,
            UUID transferId, Path archive) throws IOException {
        Path world = worldFolder(minecraft);
        Optional<Path> old = findReelFolderInWorld(world, reelId);
        Path temporary = world.resolve(".download-" + transferId);
        Path backup = world.resolve(".replaced-" + transferId);
        if (Files.exists(temporary)) {
            deleteTree(temporary);
        }
        if (Files.exists(backup)) {
            // Leftover backup from an interrupted update.
            try {
                deleteTree(backup);
            } catch (IOException cleanupFailure) {
                LOGGER.warn("Could not remove replaced reel backup {}", backup, cleanupFailure);
            }
        }
        Files.createDirectories(temporary);
        try {
            extractTransferArchive(archive, temporary);
        } catch (IOException exception) {
            deleteTree(temporary);
            throw exception;
        }
        // Written after extraction, so the folder is tied to the requested reel whatever marker
        // the archive carried.
        Files.writeString(temporary.resolve(REEL_ID_FILE), reelId.toString());
        if (hasNoRecordedContent(temporary)) {
            deleteTree(temporary);
            throw new IOException("The transferred reel contained no recordings");
        }
        String safeName = sanitizeFolderName(folderName);
        // Computed while the old folder is still in place. If the old folder already has this name
        // and id, the same path is returned, and it becomes free once the old copy moves to the
        // backup below.
        Path destination = uniqueNamedFolder(world, safeName, reelId);
        Path previous = old.orElse(null);
        if (previous != null) {
            moveFolder(previous, backup);
        }
        try {
            moveFolder(temporary, destination);
        } catch (IOException installFailure) {
            // The old copy is restored only when its original path is still empty.
            if (Files.exists(backup) && previous != null && !Files.exists(previous)) {
                try {
                    moveFolder(backup, previous);
                } catch (IOException restoreFailure) {
                    installFailure.addSuppressed(restoreFailure);
                }
            }
            throw installFailure;
        }
        if (Files.exists(backup)) {
            deleteTree(backup);
        }
        // Forgetting the signature makes the next scan rename the new folder to match the item.
        synchronizedReels.remove(reelId);
        return destination;
    }

    /**
     * Unpacks a streamed reel for projector playback into a temporary folder under the stream
     * root. It rejects an archive without recordings and writes the reel id and stream revision
     * markers. It then replaces any folder named after the reel id. Unlike saved imports, the
     * previous stream folder is deleted outright rather than backed up.
     */
    static Path importProjectorStreamArchive(Minecraft minecraft, UUID reelId, UUID transferId,
            long revision, Path archive) throws IOException {
        // Waits for the login reset, so a reset still in progress cannot delete the new folder.
        awaitProjectorStreamReset();
        Path root = projectorStreamsFolder(minecraft);
        Path temporary = root.resolve(".download-" + transferId);
        if (Files.exists(temporary)) {
            deleteTree(temporary);
        }
        Files.createDirectories(temporary);
        try {
            extractTransferArchive(archive, temporary);
        } catch (IOException exception) {
            deleteTree(temporary);
            throw exception;
        }
        if (hasNoRecordedContent(temporary)) {
            deleteTree(temporary);
            throw new IOException("The streamed reel contained no recordings");
        }
        Files.writeString(temporary.resolve(REEL_ID_FILE), reelId.toString());
        Files.writeString(temporary.resolve(STREAM_REVISION_FILE), Long.toString(revision));
        Path destination = root.resolve(reelId.toString());
        if (Files.exists(destination)) {
            deleteTree(destination);
        }
        moveFolder(temporary, destination);
        return destination;
    }

    static Optional<Path> findProjectorStreamFolder(Minecraft minecraft, UUID reelId) {
        CompletableFuture<Void> reset = projectorStreamReset;
        // While the reset is still running or has failed, no stream folder is reported, so a
        // folder left from an earlier session is never used.
        if (!reset.isDone() || reset.isCompletedExceptionally()) {
            return Optional.empty();
        }
        Path folder = projectorStreamsFolder(minecraft).resolve(reelId.toString());
        try {
            return Files.isDirectory(folder) && !hasNoRecordedContent(folder)
                    ? Optional.of(folder)
                    : Optional.empty();
        } catch (IOException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns the higher of the streamed copy's marker and any saved local copy's content
     * revision: stream 7 and local 9 give 9. Any read or parse failure makes the whole result 0.
     */
    static long projectorStreamRevision(Minecraft minecraft, UUID reelId) {
        try {
            long revision = 0L;
            CompletableFuture<Void> reset = projectorStreamReset;
            if (reset.isDone() && !reset.isCompletedExceptionally()) {
                Path marker = projectorStreamsFolder(minecraft).resolve(reelId.toString())
                        .resolve(STREAM_REVISION_FILE);
                revision = Files.isRegularFile(marker)
                        ? Math.max(0L, Long.parseLong(Files.readString(marker).trim()))
                        : 0L;
            }
            // A saved local copy of the reel also counts toward the known revision.
            Optional<Path> local = findReelFolder(minecraft, reelId);
            if (local.isPresent()) {
                revision = Math.max(revision, contentRevision(local.get()));
            }
            return revision;
        } catch (IOException | NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Blocks until the login reset ends and turns its failure back into an IOException for the
     * import's caller.
     */
    private static void awaitProjectorStreamReset() throws IOException {
        try {
            projectorStreamReset.join();
        } catch (java.util.concurrent.CompletionException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof IOException ioException) {
                throw ioException;
            }
            throw new IOException("Could not prepare temporary projector storage", cause);
        }
    }

    /**
     * Unpacks a zip into the destination folder, limiting entries to 32,768. It limits total
     * written bytes to twice the archive size, raised to at least 64 MiB and capped at 8 GiB. A 10
     * MiB archive may therefore expand to 64 MiB, and a 1 GiB archive to 2 GiB. Sizes so large
     * that doubling would overflow use the 8 GiB cap directly.
     */
    private static void extractTransferArchive(Path archive, Path destination) throws IOException {
        long archiveSize = Files.size(archive);
        long expandedLimit = archiveSize > Long.MAX_VALUE / 2L
                ? MAX_EXTRACTED_TRANSFER_BYTES
                : archiveSize * 2L;
        long extractionLimit = Math.min(MAX_EXTRACTED_TRANSFER_BYTES, Math.max(64L * 1024L * 1024L, expandedLimit));
        long extractedBytes = 0L;
        int entryCount = 0;
        byte[] buffer = new byte[65_536];

        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(archive))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                if (++entryCount > MAX_TRANSFER_ENTRIES) {
                    throw new IOException("The reel archive contains too many files");
                }
                // Normalizing and checking the prefix rejects entry names that resolve outside the
                // destination, such as ones climbing up with "..".
                Path output = destination.resolve(entry.getName()).normalize();
                if (!output.startsWith(destination)) {
                    throw new IOException("Unsafe reel archive entry");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(output);
                } else {
                    Files.createDirectories(output.getParent());
                    try (OutputStream file = Files.newOutputStream(output, StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING)) {
                        int read;
                        // The byte count accumulates across all entries, so the limit applies to
                        // the whole archive, not to each file.
                        while ((read = input.read(buffer)) >= 0) {
                            if (read == 0) {
                                continue;
                            }
                            extractedBytes += read;
                            if (extractedBytes > extractionLimit) {
                                throw new IOException("The reel archive expands beyond its safe size limit");
                            }
                            file.write(buffer, 0, read);
                        }
                    } catch (IOException exception) {
                        // The partly written file is removed; callers delete the whole temporary
                        // folder after any failure.
                        Files.deleteIfExists(output);
                        throw exception;
                    }
                }
                input.closeEntry();
            }
        }
    }

    /**
     * Film type prefix (or "developed") and custom name joined by a NUL character; renaming the
     * item or changing its type changes the signature and triggers a folder rename.
     */
    private static String reelSignature(ItemStack stack) {
        String type = stack.getItem() instanceof VideoFilmItem videoFilm
                ? videoFilm.reelPrefix() : "developed";
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        return type + "\0" + (customName == null ? "" : customName.getString());
    }

    /**
     * Returns the reel's folder in this session's world folder, creating it or renaming an
     * existing one. If the desired name is free, the folder moves there. If another folder with
     * that name carries the same id, the existing one is kept. If it belongs to another reel, a
     * numbered variant is used. The id marker and clips subfolder are always written afterwards.
     */
    static Path reelFolder(Minecraft minecraft, UUID reelId, ItemStack film) throws IOException {
        Path world = worldFolder(minecraft);
        Optional<Path> existing = findReelFolder(minecraft, reelId);
        String desiredName = desiredFolderName(world, reelId, film, existing.orElse(null));
        Path desired = world.resolve(desiredName);
        if (existing.isPresent() && !existing.get().equals(desired)) {
            if (!Files.exists(desired)) {
                moveFolder(existing.get(), desired);
            } else if (folderMatches(desired, reelId)) {
                desired = existing.get();
            } else {
                desired = uniqueNamedFolder(world, desiredName, reelId);
                moveFolder(existing.get(), desired);
            }
        }
        Files.createDirectories(desired);
        Files.writeString(desired.resolve(REEL_ID_FILE), reelId.toString());
        Files.createDirectories(desired.resolve(CLIPS_FOLDER));
        return desired;
    }

    /**
     * Creates the subfolder on demand so callers can write into it directly.
     */
    static Path recordedClipsFolder(Path reelFolder) throws IOException {
        Path folder = reelFolder.resolve(CLIPS_FOLDER);
        Files.createDirectories(folder);
        return folder;
    }

    static Path audioFolder(Path reelFolder) throws IOException {
        Path folder = reelFolder.resolve(AUDIO_FOLDER);
        Files.createDirectories(folder);
        return folder;
    }

    // Audio and footage receive numbers from the same pool, so the two files and
    // clip metadata for one recording are always matched by the same number.
    static int nextClipNumber(Path reelFolder) throws IOException {
        // With clips numbered up to 3 and audio up to 5, the next number is 6.
        int highest = highestNumber(recordedClipsFolder(reelFolder));
        Path audio = reelFolder.resolve(AUDIO_FOLDER);
        if (Files.isDirectory(audio)) {
            highest = Math.max(highest, highestNumber(audio));
        }
        return highest + 1;
    }

    /**
     * Names that FilmCameraRecorder.numericName maps to zero or below are ignored; an empty folder
     * yields 0.
     */
    private static int highestNumber(Path folder) throws IOException {
        try (var stream = Files.list(folder)) {
            return stream.map(path -> FilmCameraRecorder.numericName(path.getFileName().toString()))
                    .filter(number -> number > 0)
                    .max(Integer::compareTo)
                    .orElse(0);
        }
    }

    /**
     * Searches this session's world folder first. On a remote server it then tries the legacy
     * folder named after that server. Otherwise it tries every world folder under the recordings
     * root, returning the first match.
     */
    static Optional<Path> findReelFolder(Minecraft minecraft, UUID reelId) throws IOException {
        Optional<Path> current = findReelFolderInWorld(worldFolder(minecraft), reelId);
        if (current.isPresent()) {
            return current;
        }
        if (isDedicatedMultiplayer(minecraft)) {
            return findReelFolderInWorld(legacyWorldFolder(minecraft), reelId);
        }
        Path worlds = beforeDevelopmentFolder(minecraft);
        if (!Files.isDirectory(worlds)) {
            return Optional.empty();
        }
        try (Stream<Path> stream = Files.list(worlds)) {
            for (Path world : stream.filter(Files::isDirectory).toList()) {
                Optional<Path> found = findReelFolderInWorld(world, reelId);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }
    /**
     * Finds the folder to play for a film. A film with a reel id uses only its linked folder,
     * which must hold content. If none is found and this client hosts an opened world, a download
     * is queued onto the client thread for films that have content. A film without a reel id falls
     * back to a name and prefix search across all stored worlds.
     */
    static Optional<Path> findPlaybackFolder(Minecraft minecraft, ItemStack film) throws IOException {
        Optional<UUID> reelId = VideoFilmItem.getReelId(film);
        if (reelId.isPresent()) {
            Optional<Path> linked = findReelFolder(minecraft, reelId.get());
            if (linked.isPresent() && !hasNoRecordedContent(linked.get())) {
                return linked;
            }
            // Neither private singleplayer nor a dedicated-server client
            // requests the missing reel from here.
            if (!isPrivateSingleplayer(minecraft)
                    && !isDedicatedMultiplayer(minecraft)
                    && (FilmcraftItems.isDevelopedFilm(film)
                    || VideoFilmItem.getUsedFrames(film) > 0)) {
                UUID missingReel = reelId.get();
                minecraft.execute(() -> ClientReelTransfer.requestDownload(missingReel));
            }
            return Optional.empty();
        }

        boolean color = film.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        String customName = film.get(DataComponents.CUSTOM_NAME) == null
                ? "" : sanitizeFolderName(film.get(DataComponents.CUSTOM_NAME).getString());
        Path worlds = beforeDevelopmentFolder(minecraft);
        if (!Files.isDirectory(worlds)) {
            return Optional.empty();
        }

        Path best = null;
        long newest = Long.MIN_VALUE;
        int bestMatch = 0;
        try (Stream<Path> worldStream = Files.list(worlds)) {
            for (Path world : worldStream.filter(Files::isDirectory).toList()) {
                try (Stream<Path> reelStream = Files.list(world)) {
                    for (Path folder : reelStream.filter(Files::isDirectory).toList()) {
                        String folderName = folder.getFileName().toString();
                        // A custom name "Trip" matches the folders "Trip" and "2 Trip", the
                        // numbered form that uniqueNamedFolder produces.
                        boolean nameMatches = !customName.isBlank()
                                && (folderName.equals(customName)
                                || folderName.matches("\\d+ " + Pattern.quote(customName)));
                        // Color film matches C followed by digits; any other film matches BW or
                        // ABW followed by digits.
                        boolean prefixMatches = color
                                ? folderName.matches("C\\d+")
                                : folderName.matches("(?:BW|ABW)\\d+");
                        if (!nameMatches && !prefixMatches) {
                            continue;
                        }
                        if (hasNoRecordedContent(folder)) {
                            continue;
                        }
                        // A name match scores 2 and a prefix match 1; among equal scores, the
                        // folder with the most recently modified .gif or .png wins.
                        int match = nameMatches ? 2 : 1;
                        long modified = newestRecordingTime(folder);
                        if (match > bestMatch || match == bestMatch && modified > newest) {
                            bestMatch = match;
                            newest = modified;
                            best = folder;
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Prefers the folder's id marker, then the film's reel id. As a last resort it builds a
     * name-based UUID from the folder's absolute path, so the same folder always gives the same
     * key.
     */
    static UUID playbackKey(Path folder, ItemStack film) {
        Path marker = folder.resolve(REEL_ID_FILE);
        try {
            if (Files.isRegularFile(marker)) {
                return UUID.fromString(Files.readString(marker).trim());
            }
        } catch (IOException | IllegalArgumentException ignored) {
        }
        return VideoFilmItem.getReelId(film).orElseGet(() -> UUID.nameUUIDFromBytes(
                folder.toAbsolutePath().normalize().toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns Long.MIN_VALUE when no .gif or .png exists or listing fails, so such folders lose
     * every tie in findPlaybackFolder.
     */
    private static long newestRecordingTime(Path folder) {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> {
                        String name = path.getFileName().toString().toLowerCase();
                        return name.endsWith(".gif") || name.endsWith(".png");
                    })
                    .mapToLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (IOException ignored) {
                            return Long.MIN_VALUE;
                        }
                    })
                    .max()
                    .orElse(Long.MIN_VALUE);
        } catch (IOException ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Checks first for a folder named exactly after the UUID, then for any folder whose marker
     * holds this id. Dot-prefixed folders, such as downloads and backups, are skipped. If several
     * folders match, the first one listed wins.
     */
    private static Optional<Path> findReelFolderInWorld(Path world, UUID reelId) throws IOException {
        Path legacy = world.resolve(reelId.toString());
        if (Files.isDirectory(legacy)) {
            return Optional.of(legacy);
        }
        if (!Files.isDirectory(world)) {
            return Optional.empty();
        }
        try (Stream<Path> stream = Files.list(world)) {
            return stream.filter(Files::isDirectory)
                    .filter(folder -> !folder.getFileName().toString().startsWith("."))
                    .filter(folder -> folderMatches(folder, reelId))
                    .findFirst();
        }
    }

    /**
     * A missing or unreadable marker simply means no match.
     */
    private static boolean folderMatches(Path folder, UUID reelId) {
        Path marker = folder.resolve(REEL_ID_FILE);
        try {
            return Files.isRegularFile(marker) && Files.readString(marker).trim().equals(reelId.toString());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Chooses the folder name for a film. A custom name is sanitized, and if that folder belongs
     * to another reel, a numbered variant is used. An unnamed video film keeps an existing
     * prefix-plus-number name, or else takes the next number in this world: with C1 and C4
     * present, a color reel gets C5. Other films keep their existing name or use "Developed Reel".
     */
    private static String desiredFolderName(Path world, UUID reelId, ItemStack film, Path existing)
            throws IOException {
        Component customName = film.get(DataComponents.CUSTOM_NAME);
        if (customName != null && !customName.getString().isBlank()) {
            String base = sanitizeFolderName(customName.getString());
            Path candidate = world.resolve(base);
            if (Files.exists(candidate) && !folderMatches(candidate, reelId)) {
                return uniqueNamedFolder(world, base, reelId).getFileName().toString();
            }
            return base;
        }
        if (film.getItem() instanceof VideoFilmItem videoFilm) {
            String prefix = videoFilm.reelPrefix();
            if (existing != null && existing.getFileName().toString().matches(Pattern.quote(prefix) + "\\d+")) {
                return existing.getFileName().toString();
            }
            Pattern numbered = Pattern.compile(Pattern.quote(prefix) + "(\\d+)");
            int highest = 0;
            if (Files.isDirectory(world)) {
                try (Stream<Path> stream = Files.list(world)) {
                    for (Path folder : stream.filter(Files::isDirectory).toList()) {
                        java.util.regex.Matcher matcher = numbered.matcher(folder.getFileName().toString());
                        if (matcher.matches()) {
                            highest = Math.max(highest, Integer.parseInt(matcher.group(1)));
                        }
                    }
                }
            }
            return prefix + (highest + 1);
        }
        return existing != null ? existing.getFileName().toString() : "Developed Reel";
    }

    /**
     * Tries the base name, then "2 base", "3 base" and so on, returning the first path that is
     * free or already belongs to this reel.
     */
    private static Path uniqueNamedFolder(Path world, String base, UUID reelId) {
        Path first = world.resolve(base);
        if (!Files.exists(first) || folderMatches(first, reelId)) {
            return first;
        }
        for (int number = 2; ; number++) {
            Path candidate = world.resolve(number + " " + base);
            if (!Files.exists(candidate) || folderMatches(candidate, reelId)) {
                return candidate;
            }
        }
    }

    /**
     * Tries an atomic rename first and falls back to an ordinary move when the file system cannot
     * do it atomically.
     */
    private static void moveFolder(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target);
        }
    }

    /**
     * Runs the empty-folder cleanup on the I/O pool, at most one at a time. The world folder and
     * active reel are read on the calling thread, and the flag is cleared if the folder cannot be
     * resolved.
     */
    private static void scheduleEmptyFolderCleanup(Minecraft minecraft) {
        if (!cleanupRunning.compareAndSet(false, true)) {
            return;
        }
        final Path world;
        try {
            world = worldFolder(minecraft);
        } catch (IOException exception) {
            cleanupRunning.set(false);
            LOGGER.warn("Could not locate video reel folders for cleanup", exception);
            return;
        }
        UUID activeReel = FilmCameraRecorder.activeReelId();
        net.minecraft.Util.ioPool().execute(() -> {
            try {
                cleanupEmptyFolders(world, activeReel);
            } finally {
                cleanupRunning.set(false);
            }
        });
    }

    /**
     * Deletes folders in this world that hold no .gif or .ogg. It skips temporary and backup
     * folders, folders without a readable id, the reel being recorded, and reels being rendered.
     */
    private static void cleanupEmptyFolders(Path world, UUID activeReel) {
        try {
            if (!Files.isDirectory(world)) {
                return;
            }
            try (Stream<Path> stream = Files.list(world)) {
                for (Path folder : stream.filter(Files::isDirectory).toList()) {
                    String folderName = folder.getFileName().toString();
                    if (folderName.startsWith(".download-") || folderName.startsWith(".replaced-")
                            || folderName.startsWith(".anvil-combined-")) {
                        continue;
                    }
                    UUID folderId = reelIdForFolder(folder);
                    if (folderId == null || folderId.equals(activeReel)
                            || SplicerFinalRenderService.isRenderingReel(folderId)) {
                        continue;
                    }
                    if (hasNoCompletedRecording(folder)) {
                        deleteTree(folder);
                    }
                }
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not clean empty video reel folders", exception);
        }
    }

    /**
     * Uses the marker's id, falls back to a folder named after a UUID, and returns null when
     * neither applies.
     */
    private static UUID reelIdForFolder(Path folder) {
        Path marker = folder.resolve(REEL_ID_FILE);
        try {
            if (Files.isRegularFile(marker)) {
                return UUID.fromString(Files.readString(marker).trim());
            }
        } catch (IOException | IllegalArgumentException ignored) {
            // Fall back to a UUID folder name.
        }
        return uuidFolderName(folder);
    }

    private static UUID uuidFolderName(Path folder) {
        try {
            return UUID.fromString(folder.getFileName().toString());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * True when no media or in-progress file exists, counting .png, .gif, .ogg, .pcm, .pending and
     * .tmp; names starting with "._" are ignored. This is broader than hasNoCompletedRecording,
     * which counts only .gif and .ogg.
     */
    private static boolean hasNoRecordedContent(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile)
                    .noneMatch(path -> {
                        String name = path.getFileName().toString().toLowerCase();
                        if (name.startsWith("._")) return false;
                        return name.endsWith(".png") || name.endsWith(".gif")
                                || name.endsWith(".ogg") || name.endsWith(".pcm")
                                || name.endsWith(".pending") || name.endsWith(".tmp");
                    });
        }
    }

    private static boolean hasNoCompletedRecording(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile)
                    .noneMatch(path -> {
                        String name = path.getFileName().toString().toLowerCase();
                        return name.endsWith(".gif") || name.endsWith(".ogg");
                    });
        }
    }

    /**
     * Reverse path order lists children before their parents, so each directory is already empty
     * when its turn comes.
     */
    private static void deleteTree(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Remote servers use the hidden server cache; integrated worlds use the legacy folder. The
     * folder is created on every call.
     */
    private static Path worldFolder(Minecraft minecraft) throws IOException {
        Path folder = isDedicatedMultiplayer(minecraft)
                ? serverCacheWorldFolder(minecraft)
                : legacyWorldFolder(minecraft);
        Files.createDirectories(folder);
        return folder;
    }

    private static Path legacyWorldFolder(Minecraft minecraft) {
        return beforeDevelopmentFolder(minecraft).resolve(sanitizeFolderName(worldName(minecraft)));
    }

    private static Path serverCacheWorldFolder(Minecraft minecraft) {
        return minecraft.gameDirectory.toPath().resolve(ROOT_FOLDER)
                .resolve(SERVER_CACHE_FOLDER)
                .resolve(sanitizeFolderName(worldName(minecraft)));
    }

    private static Path beforeDevelopmentFolder(Minecraft minecraft) {
        return minecraft.gameDirectory.toPath().resolve(ROOT_FOLDER).resolve(BEFORE_DEVELOPMENT_FOLDER);
    }

    private static Path projectorStreamsFolder(Minecraft minecraft) {
        return minecraft.gameDirectory.toPath().resolve(ROOT_FOLDER)
                .resolve(".projector-streams")
                .resolve(sanitizeFolderName(worldName(minecraft)));
    }

    /**
     * Uses the integrated world's level name, then the server-list name, then the dimension id,
     * and finally a fixed fallback. Two servers saved under the same name therefore share folders.
     */
    private static String worldName(Minecraft minecraft) {
        if (minecraft.getSingleplayerServer() != null) {
            return minecraft.getSingleplayerServer().getWorldData().getLevelName();
        }
        ServerData server = minecraft.getCurrentServer();
        if (server != null && server.name != null && !server.name.isBlank()) {
            return server.name;
        }
        if (minecraft.level != null) {
            return minecraft.level.dimension().location().toString();
        }
        return "Unknown World";
    }

    /**
     * Replaces path separators, reserved characters and control characters with "_", trims the
     * result, and strips trailing dots and spaces: "My:Reel. " becomes "My_Reel". An empty result
     * becomes "Unnamed Reel".
     */
    private static String sanitizeFolderName(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        safe = safe.replaceAll("[. ]+$", "");
        return safe.isEmpty() ? "Unnamed Reel" : safe;
    }
}
