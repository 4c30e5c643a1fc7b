/*
 * Runs the client side of reel transfers: it advertises reels that are ready locally to the
 * server, answers server probes with offers, uploads zipped reel archives in chunks, and downloads
 * archives into resumable partial files before importing them. The static maps and sets below hold
 * per-reel and per-transfer state for the whole connection, and reset clears them.
 * handleInstruction and handleDownloadChunk are the entry points for server messages. Each step
 * that touches a partial file (starting a download, writing a chunk, rewinding, discarding) goes
 * through the single TRANSFER_IO thread, so these steps run in the order they arrive. onClientTick
 * sends upload chunks and times out stalled downloads.
 */
package com.melmetec.filmcraft.client;

import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.network.ReelDownloadChunkPayload;
import com.melmetec.filmcraft.network.ReelTransferControlPayload;
import com.melmetec.filmcraft.network.ReelTransferInstructionPayload;
import com.melmetec.filmcraft.network.ReelUploadChunkPayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

public final class ClientReelTransfer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Highest content revision already advertised for each reel; announceAvailable sends a new
     * advertisement only when the revision rises above this.
     */
    private static final Map<UUID, Long> ANNOUNCED = new ConcurrentHashMap<>();
    /**
     * Reels with a normal download query already sent; requestDownload sends nothing while a reel
     * is in this set.
     */
    private static final Set<UUID> REQUESTED = ConcurrentHashMap.newKeySet();
    /**
     * Reels with a projector-stream query sent; cleared when that stream finishes, stalls, fails
     * or is retried.
     */
    private static final Set<UUID> PROJECTOR_REQUESTED = ConcurrentHashMap.newKeySet();
    /**
     * Time of the last projector query per reel, used to throttle requestProjectorStream to one
     * query every five seconds.
     */
    private static final Map<UUID, Long> PROJECTOR_QUERY_TIME = new ConcurrentHashMap<>();
    /**
     * Maps a reel to the one projector-stream transfer allowed to write it; removal uses the
     * two-argument form so that a finished old transfer cannot clear a newer one.
     */
    private static final Map<UUID, UUID> ACTIVE_PROJECTOR_DOWNLOADS = new ConcurrentHashMap<>();
    /**
     * Reels whose download the server declined; requestDownload skips them until
     * finishInventoryScan drops them or a download completes.
     */
    private static final Set<UUID> DECLINED = ConcurrentHashMap.newKeySet();
    /**
     * Reels the server marked with DOWNLOAD_REQUIRED, exposed through isUpdateRequired.
     */
    private static final Set<UUID> REQUIRED = ConcurrentHashMap.newKeySet();
    /**
     * Uploads waiting to send chunks; onClientTick takes uploads from the head and puts unfinished
     * ones back at the tail.
     */
    private static final Queue<Upload> UPLOADS = new ArrayDeque<>();
    /**
     * Transfer ids cancelled before their upload was queued, with the cancel time; onClientTick
     * drops entries older than three minutes.
     */
    private static final Map<UUID, Long> CANCELLED_UPLOADS = new ConcurrentHashMap<>();
    /**
     * Active downloads keyed by transfer id; a chunk is accepted only when its transfer is in this
     * map.
     */
    private static final Map<UUID, Download> DOWNLOADS = new ConcurrentHashMap<>();
    /**
     * Single daemon thread for partial-file work, so writes, truncations and deletes of the same
     * file never run at the same time and keep their arrival order.
     */
    private static final ExecutorService TRANSFER_IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Frame by Frame reel transfer IO");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    private ClientReelTransfer() {
    }

    /**
     * Closes each queued upload, which also deletes its archive, and forgets every transfer and
     * request.
     */
    static void reset() {
        ANNOUNCED.clear();
        REQUESTED.clear();
        PROJECTOR_REQUESTED.clear();
        PROJECTOR_QUERY_TIME.clear();
        ACTIVE_PROJECTOR_DOWNLOADS.clear();
        DECLINED.clear();
        REQUIRED.clear();
        for (Upload upload : UPLOADS) {
            upload.close();
        }
        UPLOADS.clear();
        CANCELLED_UPLOADS.clear();
        DOWNLOADS.clear();
        Minecraft minecraft = Minecraft.getInstance();
        // Old upload and download zips are deleted on the shared IO pool so that reset does not
        // block on file listing.
        Util.ioPool().execute(() -> cleanupLegacyTransferFiles(minecraft));
    }

    /**
     * Sends an "available" message with the reel's content revision and folder name, but only with
     * a live connection outside private singleplayer and once the reel folder is ready for
     * transfer.
     */
    static void announceAvailable(UUID reelId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null || RecordingStorage.isPrivateSingleplayer(minecraft)) {
            return;
        }
        try {
            Path folder = RecordingStorage.findReelFolder(minecraft, reelId).orElse(null);
            if (folder == null || !RecordingStorage.isTransferReady(folder)) return;
            long revision = RecordingStorage.contentRevision(folder);
            Long previous = ANNOUNCED.get(reelId);
            // Advertises only on a first sighting or a higher revision; for example, with revision
            // 4 already announced, revision 4 again sends nothing, but revision 5 is sent.
            if (previous == null || revision > previous) {
                ANNOUNCED.put(reelId, revision);
                // A new revision clears the old query flag, so a later requestDownload for this
                // reel can query again.
                REQUESTED.remove(reelId);
                PacketDistributor.sendToServer(ReelTransferControlPayload.available(
                    reelId,
                    revision,
                    folder.getFileName().toString()));
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not advertise reel {}", reelId, exception);
        }
    }

    /**
     * True once any revision of the reel has been advertised in this session.
     */
    static boolean isAnnounced(UUID reelId) {
        return ANNOUNCED.containsKey(reelId);
    }

    /**
     * Queries with no local revision; the overload below sends -1 as 0.
     */
    static void requestDownload(UUID reelId) {
        requestDownload(reelId, -1L);
    }

    /** Asks the server for a reel download unless it was declined or is already requested. */
    static void requestDownload(UUID reelId, long localRevision) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null || RecordingStorage.isPrivateSingleplayer(minecraft)) {
            REQUESTED.remove(reelId);
            return;
        }
        // REQUESTED.add returns false when the reel is already present, so repeated calls send at
        // most one query until the flag is cleared.
        if (!DECLINED.contains(reelId) && REQUESTED.add(reelId)) {
            // Math.max turns the -1 "no local copy" value into revision 0 in the query.
            PacketDistributor.sendToServer(ReelTransferControlPayload.query(reelId, Math.max(0, localRevision), ReelTransferControlPayload.NORMAL));
        }
    }

    /**
     * Queries the server for a projector stream of the reel, skipped on dedicated multiplayer,
     * while a projector download of the reel is running, or within five seconds of the last query.
     */
    static void requestProjectorStream(UUID reelId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null || RecordingStorage.isPrivateSingleplayer(minecraft)) {
            return;
        }
        if (RecordingStorage.isDedicatedMultiplayer(minecraft)) {
            return;
        }
        // Only one projector download per reel at a time.
        if (ACTIVE_PROJECTOR_DOWNLOADS.containsKey(reelId)) return;
        long now = Util.getMillis();
        Long lastQuery = PROJECTOR_QUERY_TIME.get(reelId);
        // With a previous query at 10,000 ms, calls before 15,000 ms return here; the call at
        // 15,000 ms or later sends again.
        if (lastQuery != null && now - lastQuery < 5_000L) return; // throttle repeated queries
        PROJECTOR_QUERY_TIME.put(reelId, now);
        PROJECTOR_REQUESTED.add(reelId);
        // Query with the revision of the local projector stream.
        long revision = RecordingStorage.projectorStreamRevision(minecraft, reelId);
        PacketDistributor.sendToServer(ReelTransferControlPayload.query(reelId, revision, ReelTransferControlPayload.PROJECTOR_STREAM));
    }

    /**
     * Goes through requestDownload, so the DECLINED and REQUESTED checks there still apply;
     * nothing is sent in private singleplayer or on dedicated multiplayer.
     */
    static void checkForUpdates(UUID reelId, long localRevision) {
        Minecraft minecraft = Minecraft.getInstance();
        if (RecordingStorage.isPrivateSingleplayer(minecraft) || RecordingStorage.isDedicatedMultiplayer(minecraft)) return;
        requestDownload(reelId, localRevision);
    }

    /**
     * True after DOWNLOAD_REQUIRED until the reel is declined, downloaded or dropped by an
     * inventory scan.
     */
    static boolean isUpdateRequired(UUID reelId) {
        return REQUIRED.contains(reelId);
    }

    /** Delays advertisement until the reel is ready for transfer. */
    static void announceWhenReady(UUID reelId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (RecordingStorage.isPrivateSingleplayer(minecraft)) return;
        Util.ioPool().execute(() -> {
            // Polls up to 600 times at 100 ms, roughly a minute, and then gives up without
            // advertising.
            for (int attempt = 0; attempt < 600; attempt++) {
                try {
                    Path folder = RecordingStorage.findReelFolder(minecraft, reelId).orElse(null);
                    if (folder != null && RecordingStorage.isTransferReady(folder)) {
                        long revision = RecordingStorage.contentRevision(folder);
                        // -1 stands for "never announced", so any revision of 0 or more passes the
                        // test below.
                        long previous = ANNOUNCED.getOrDefault(reelId, -1L);
                        if (revision > previous) {
                            // The advertisement runs on the game thread; announceAvailable checks
                            // the connection and revision again there.
                            minecraft.execute(() -> announceAvailable(reelId));
                            return;
                        }
                    }
                    Thread.sleep(100L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (IOException exception) {
                    // Ignored; the next attempt tries again after the same pause.
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Keeps request, required and declined flags only for reels in the given set, so reels no
     * longer linked can be queried again later.
     */
    static void finishInventoryScan(Set<UUID> linkedReels) {
        REQUESTED.retainAll(linkedReels);
        REQUIRED.retainAll(linkedReels);
        DECLINED.retainAll(linkedReels);
    }

    /**
     * Routes each server instruction by action; unknown actions are ignored.
     */
    public static void handleInstruction(ReelTransferInstructionPayload payload) {
        switch (payload.action()) {
            case ReelTransferInstructionPayload.PROBE -> probe(payload);
            case ReelTransferInstructionPayload.START_UPLOAD -> startUpload(payload);
            // The partial is sized on the transfer thread, after any rewind or discard queued before.
            case ReelTransferInstructionPayload.START_DOWNLOAD -> TRANSFER_IO.execute(() -> startDownload(payload));
            case ReelTransferInstructionPayload.DECLINED -> {
                // Adding the reel to REQUESTED as well as DECLINED makes requestDownload send
                // nothing for it.
                REQUESTED.add(payload.reelId());
                DECLINED.add(payload.reelId());
                REQUIRED.remove(payload.reelId());
                discardPartial(payload);
            }
            case ReelTransferInstructionPayload.DOWNLOAD_REQUIRED -> REQUIRED.add(payload.reelId());
            case ReelTransferInstructionPayload.RETRY -> retry(payload);
            case ReelTransferInstructionPayload.CANCEL_UPLOAD -> cancelUpload(payload.transferId());
            case ReelTransferInstructionPayload.SERVER_STORED -> RecordingStorage.serverArchiveConfirmed(payload.reelId(), payload.revision());
            default -> {
            }
        }
    }

    /**
     * Hands the chunk to the transfer thread so the write happens after any START_DOWNLOAD, rewind
     * or discard queued earlier.
     */
    public static void handleDownloadChunk(ReelDownloadChunkPayload payload) {
        TRANSFER_IO.execute(() -> receiveDownloadChunk(payload));
    }

    /**
     * Appends one chunk to the download's partial file, reports progress, and on the last chunk
     * checks the length and starts the import.
     */
    private static void receiveDownloadChunk(ReelDownloadChunkPayload payload) {
        Download download = DOWNLOADS.get(payload.transferId());
        // Chunks for unknown transfers, chunks out of order, and chunks with a non-positive total
        // size are ignored; a skipped index leaves nextChunk unchanged, so later chunks are
        // ignored too until the stall timeout.
        if (download == null || payload.index() != download.nextChunk || payload.totalSize() <= 0) return;
        try {
            // An expected size of 0 means it is not known yet; the first chunk's total size fixes
            // it.
            if (download.expectedSize == 0L) {
                download.expectedSize = payload.totalSize();
            }
            // Every later chunk must report the same total; a change fails the transfer.
            if (download.expectedSize != payload.totalSize()) {
                throw new IOException("The source changed archive size during transfer");
            }
            // APPEND writes after the bytes a resumed partial already holds, which is why chunks
            // must come strictly in index order.
            Files.write(download.archive, payload.data(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            download.nextChunk++;
            download.lastChunkAt = Util.getMillis();
            if (download.mode == ReelTransferControlPayload.NORMAL && download.expectedSize > 0) {
                // Progress uses the file length, including resumed bytes; with 30,000 of 100,000
                // bytes written this gives 30, which is at least the default 10, so a message
                // shows and the next threshold becomes 40.
                int percent = (int) Math.min(100L, Files.size(download.archive) * 100L / download.expectedSize);
                if (percent >= download.nextProgress) {
                    progressMessage(percent);
                    download.nextProgress = Math.min(100, percent + 10);
                }
            }
            // The sender marks the final chunk; the file must then match the expected size
            // exactly.
            if (payload.last()) {
                if (Files.size(download.archive) != download.expectedSize) {
                    throw new IOException("The downloaded reel archive is incomplete");
                }
                // The download is removed before the import starts, so the stall check in
                // onClientTick no longer sees it.
                DOWNLOADS.remove(payload.transferId());
                finishDownload(download);
            }
        } catch (IOException exception) {
            // On any write or size failure, projector flags are cleared, the server is told, and
            // the partial is deleted, so no resume happens after a failure here.
            DOWNLOADS.remove(payload.transferId());
            if (download.mode == ReelTransferControlPayload.PROJECTOR_STREAM) {
                ACTIVE_PROJECTOR_DOWNLOADS.remove(download.reelId, download.transferId);
                PROJECTOR_REQUESTED.remove(download.reelId);
                PROJECTOR_QUERY_TIME.remove(download.reelId);
            }
            PacketDistributor.sendToServer(ReelTransferControlPayload.failed(download.reelId, download.transferId, download.mode));
            try {
                Files.deleteIfExists(download.archive);
            } catch (IOException ignored) {
            }
            fail("Could not save downloaded reel data", exception);
        }
    }

    /**
     * Answers a server probe: offers the reel to another player when the local copy is ready,
     * newer than the revision in the probe, and non-empty.
     */
    private static void probe(ReelTransferInstructionPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        Util.ioPool().execute(() -> {
            try {
                Path folder = RecordingStorage.findReelFolder(minecraft, payload.reelId()).orElse(null);
                if (folder == null || !RecordingStorage.isTransferReady(folder)) return;
                long revision = RecordingStorage.contentRevision(folder);
                // The offer is sent only if the local revision is strictly greater than the
                // revision in the probe.
                if (revision <= payload.revision()) return;
                long size = RecordingStorage.transferSize(folder);
                if (size <= 0L) return;
                LOGGER.info("Offering {} reel {} revision {} to player {} ({})",
                    payload.mode() == ReelTransferControlPayload.PROJECTOR_STREAM ? "projector" : "download",
                    payload.reelId(), revision, payload.otherPlayer(), formatBytes(size));
                PacketDistributor.sendToServer(ReelTransferControlPayload.offer(
                    payload.reelId(), payload.otherPlayer(), size, revision, payload.mode(), folder.getFileName().toString()));
            } catch (IOException exception) {
                LOGGER.warn("Could not offer reel {} for transfer", payload.reelId(), exception);
            }
        });
    }

    /**
     * Builds the upload archive on the IO pool and queues it for sending, starting at the resume
     * offset the server gives in the payload's size field.
     */
    private static void startUpload(ReelTransferInstructionPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        Util.ioPool().execute(() -> {
            Path archive = null;
            try {
                // Wait for the reel to finish saving, then require the offered revision before and after
                // building the archive.
                archive = transferFolder(minecraft).resolve(payload.transferId() + "-upload.zip");
                Path folder = null;
                // Waits up to 1,200 tries at 100 ms, roughly two minutes, for the reel folder to
                // become transfer-ready.
                for (int attempt = 0; attempt < 1_200; attempt++) {
                    folder = RecordingStorage.findReelFolder(minecraft, payload.reelId()).orElse(null);
                    if (folder != null && RecordingStorage.isTransferReady(folder)) break;
                    Thread.sleep(100L);
                }
                if (folder == null || !RecordingStorage.isTransferReady(folder)) {
                    throw new IOException("Reel did not finish saving before the transfer timeout");
                }
                // The revision is checked both before and after the archive is written, so an
                // archive built while the reel changed is never sent.
                if (RecordingStorage.contentRevision(folder) != payload.revision()) {
                    throw new IOException("Reel changed while the transfer was being prepared");
                }
                RecordingStorage.writeTransferArchive(folder, archive);
                if (!RecordingStorage.isTransferReady(folder)
                    || RecordingStorage.contentRevision(folder) != payload.revision()) {
                    throw new IOException("Reel changed while the transfer archive was being created");
                }
                long size = Files.size(archive);
                long offset = payload.size();
                // The resume offset must lie within the archive and fall on a chunk boundary; for
                // example, with a 100,000-byte archive, an offset of 0 or a whole multiple of
                // MAX_CHUNK up to that size is accepted.
                if (offset < 0 || offset > size || offset % ReelUploadChunkPayload.MAX_CHUNK != 0) {
                    throw new IOException("Invalid reel transfer resume position");
                }
                InputStream input = Files.newInputStream(archive);
                // skipNBytes positions the stream at the resume offset and throws if the archive
                // is shorter.
                if (offset > 0) input.skipNBytes(offset);
                LOGGER.info("Prepared {} reel {} transfer {} at {} of {}",
                    payload.mode() == ReelTransferControlPayload.PROJECTOR_STREAM ? "projector" : "download",
                    payload.reelId(), payload.transferId(), formatBytes(offset), formatBytes(size));
                // Effectively final copy of archive, so the game-thread lambda below can use it.
                Path completedArchive = archive;
                minecraft.execute(() -> {
                    // A cancellation may arrive while the archive was still being built; such a transfer
                    // is dropped instead of queued.
                    if (CANCELLED_UPLOADS.remove(payload.transferId()) != null) {
                        try { input.close(); } catch (IOException ignored) {}
                        try { Files.deleteIfExists(completedArchive); } catch (IOException ignored) {}
                        return;
                    }
                    // Remaining bytes and the starting chunk index come from the offset; an offset
                    // of 2 × MAX_CHUNK starts at chunk 2 with size minus that offset left to send.
                    UPLOADS.add(new Upload(payload.transferId(), payload.reelId(), payload.mode(), completedArchive,
                        input, size, size - offset, (int) (offset / ReelUploadChunkPayload.MAX_CHUNK)));
                });
            } catch (Exception exception) {
                if (archive != null) try { Files.deleteIfExists(archive); } catch (IOException ignored) {}
                PacketDistributor.sendToServer(ReelTransferControlPayload.failed(payload.reelId(), payload.transferId(), payload.mode()));
                fail("Could not upload reel recordings", exception);
            }
        });
    }

    /**
     * Drops the download state so no further chunks are accepted and clears the request flags,
     * letting a new query resume from the shortened partial.
     */
    private static void retry(ReelTransferInstructionPayload payload) {
        DOWNLOADS.remove(payload.transferId());
        // The last chunk is dropped from the partial on the transfer thread, after any chunk write
        // already queued, and the request flags are cleared, so a new query can resume from the
        // shortened file.
        TRANSFER_IO.execute(() -> rewindPartial(payload));
        if (payload.mode() == ReelTransferControlPayload.PROJECTOR_STREAM) {
            ACTIVE_PROJECTOR_DOWNLOADS.remove(payload.reelId(), payload.transferId());
            PROJECTOR_REQUESTED.remove(payload.reelId());
            PROJECTOR_QUERY_TIME.remove(payload.reelId());
        } else {
            REQUESTED.remove(payload.reelId());
        }
    }

    /**
     * Shortens the partial by one chunk length and aligns the result, so a resumed transfer starts
     * again at a chunk boundary below the last write.
     */
    private static void rewindPartial(ReelTransferInstructionPayload payload) {
        try {
            Path archive = transferFolder(Minecraft.getInstance()).resolve(partialArchiveName(payload.reelId(), payload.revision(), payload.mode()));
            if (!Files.isRegularFile(archive)) return;
            long size = Files.size(archive);
            // Drop the last chunk and align the remaining length to the chunk size.
            long rewind = Math.max(0L, size - 24576L);
            // With a 60,000-byte partial: 60,000 − 24,576 = 35,424, minus 35,424 % 24,576 =
            // 10,848, gives 24,576. Files shorter than one step become empty.
            rewind -= rewind % 24576L;
            try (SeekableByteChannel channel = Files.newByteChannel(archive, StandardOpenOption.WRITE)) {
                channel.truncate(rewind);
            }
        } catch (IOException exception) {
            LOGGER.debug("Could not rewind reel transfer partial", exception);
        }
    }

    /**
     * Runs on the transfer thread. It opens or resumes the partial for this reel, revision and
     * mode, registers the download, and tells the server which offset to send from.
     */
    private static void startDownload(ReelTransferInstructionPayload payload) {
        if (payload.mode() == ReelTransferControlPayload.PROJECTOR_STREAM) {
            // Only one projector transfer per reel may run; a different transfer id already
            // registered is refused at once with a failure message.
            UUID active = ACTIVE_PROJECTOR_DOWNLOADS.putIfAbsent(payload.reelId(), payload.transferId());
            if (active != null && !active.equals(payload.transferId())) {
                PacketDistributor.sendToServer(ReelTransferControlPayload.failed(payload.reelId(), payload.transferId(), payload.mode()));
                return;
            }
        }
        try {
            Path folder = transferFolder(Minecraft.getInstance());
            Path archive = folder.resolve(partialArchiveName(payload.reelId(), payload.revision(), payload.mode()));
            cleanupSupersededPartials(folder, archive, payload.reelId(), payload.mode());
            // An existing partial for the same reel, revision and mode gives the resume offset;
            // otherwise the download starts at 0.
            long offset = Files.isRegularFile(archive) ? Files.size(archive) : 0L;
            // A partial longer than the announced size cannot belong to this transfer, so it is
            // emptied and the download starts over.
            if (offset > payload.size()) {
                try (SeekableByteChannel channel = Files.newByteChannel(archive, StandardOpenOption.WRITE)) {
                    channel.truncate(0L);
                }
                offset = 0L;
            }
            // Offsets are cut down to a whole multiple of 24,576; for example, 50,000 becomes
            // 49,152, which gives chunk index 2.
            long aligned = offset - (offset % 24576L);
            if (aligned != offset) {
                try (SeekableByteChannel channel = Files.newByteChannel(archive, StandardOpenOption.WRITE)) {
                    channel.truncate(aligned);
                }
                offset = aligned;
            }
            // When otherPlayer is NONE, the announced size is used as the expected size; otherwise
            // the size stays 0 until the first chunk fixes it.
            Download download = new Download(payload.transferId(), payload.reelId(), payload.folderName(),
                payload.revision(), payload.mode(), archive, (int) (offset / 24576L),
                // A peer's size is its uncompressed reel size, not the zip's: the first chunk fixes it.
                payload.otherPlayer().equals(ReelTransferControlPayload.NONE) ? payload.size() : 0L);
            // Registered before downloadReady is sent, so chunks that answer that message find the
            // download.
            DOWNLOADS.put(payload.transferId(), download);
            LOGGER.info("Receiving {} reel {} transfer {} from {}",
                payload.mode() == ReelTransferControlPayload.PROJECTOR_STREAM ? "projector" : "download",
                payload.reelId(), payload.transferId(), formatBytes(offset));
            // The offset sent here is the file length, which matches the nextChunk index given to
            // the download.
            PacketDistributor.sendToServer(ReelTransferControlPayload.downloadReady(
                payload.reelId(), payload.transferId(), payload.mode(), offset));
            if (payload.mode() == ReelTransferControlPayload.NORMAL) {
                message(offset > 0 ? "Resuming reel download…" : "Downloading reel recordings…", ChatFormatting.YELLOW);
            }
        } catch (IOException exception) {
            if (payload.mode() == ReelTransferControlPayload.PROJECTOR_STREAM) {
                ACTIVE_PROJECTOR_DOWNLOADS.remove(payload.reelId(), payload.transferId());
            }
            fail("Could not begin reel download", exception);
        }
    }

    /**
     * The name depends on mode, reel and revision, so a newer revision gets a new partial and
     * cleanupSupersededPartials removes the older one.
     */
    private static String partialArchiveName(UUID reelId, long revision, byte mode) {
        String prefix = mode == ReelTransferControlPayload.PROJECTOR_STREAM ? "projector" : "reel";
        return prefix + "-" + reelId + "-" + revision + ".part";
    }

    /**
     * Deletes partials of the same reel and mode other than the one being resumed, such as
     * partials for other revisions.
     */
    private static void cleanupSupersededPartials(Path folder, Path keep, UUID reelId, byte mode) throws IOException {
        String prefix = (mode == ReelTransferControlPayload.PROJECTOR_STREAM ? "projector-" : "reel-") + reelId + "-";
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String name = file.getFileName().toString();
                if (name.startsWith(prefix) && name.endsWith(".part") && !file.equals(keep)) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    /**
     * Runs on the transfer thread so the delete is ordered after any queued chunk write for the
     * same file.
     */
    private static void discardPartial(ReelTransferInstructionPayload payload) {
        TRANSFER_IO.execute(() -> {
            try {
                Files.deleteIfExists(transferFolder(Minecraft.getInstance())
                    .resolve(partialArchiveName(payload.reelId(), payload.revision(), payload.mode())));
            } catch (IOException ignored) {
            }
        });
    }

    /**
     * Records the cancel first; if the upload is already queued, it is removed, closed and the
     * record dropped, otherwise the record lets startUpload drop it when the archive is ready.
     */
    private static void cancelUpload(UUID transferId) {
        CANCELLED_UPLOADS.put(transferId, Util.getMillis());
        // Iterates a copy so that removing from UPLOADS does not disturb the loop.
        for (Upload upload : new ArrayDeque<>(UPLOADS)) {
            if (upload.transferId.equals(transferId)) {
                UPLOADS.remove(upload);
                upload.close();
                CANCELLED_UPLOADS.remove(transferId);
                break;
            }
        }
    }

    /**
     * Imports the finished archive on the IO pool, then clears flags, tells the server, and logs
     * on the game thread.
     */
    private static void finishDownload(Download download) {
        Minecraft minecraft = Minecraft.getInstance();
        Util.ioPool().execute(() -> {
            try {
                if (download.mode == ReelTransferControlPayload.PROJECTOR_STREAM) {
                    RecordingStorage.importProjectorStreamArchive(
                        minecraft, download.reelId, download.transferId, download.revision, download.archive);
                } else {
                    RecordingStorage.importTransferArchive(
                        minecraft, download.reelId, download.folderName, download.transferId, download.archive);
                }
                // The partial is deleted only after a successful import; an import failure is
                // handled below and deletes it too.
                Files.deleteIfExists(download.archive);
                // Report completion only after the archive has been imported.
                minecraft.execute(() -> {
                    ProjectorMovieTexture.invalidate(download.reelId);
                    if (download.mode == ReelTransferControlPayload.PROJECTOR_STREAM) {
                        ACTIVE_PROJECTOR_DOWNLOADS.remove(download.reelId, download.transferId);
                        PROJECTOR_REQUESTED.remove(download.reelId);
                        PROJECTOR_QUERY_TIME.remove(download.reelId);
                    } else {
                        REQUESTED.remove(download.reelId);
                        DECLINED.remove(download.reelId);
                        REQUIRED.remove(download.reelId);
                        // On dedicated multiplayer the downloaded reel is recorded as a cached
                        // server copy; elsewhere it is advertised, so this client can pass it on.
                        if (RecordingStorage.isDedicatedMultiplayer(minecraft)) {
                            RecordingStorage.serverDownloadCached(download.reelId, download.revision);
                        } else {
                            announceAvailable(download.reelId);
                        }
                    }
                    PacketDistributor.sendToServer(ReelTransferControlPayload.complete(
                        download.reelId, download.transferId, download.revision, download.mode));
                    LOGGER.info("Installed {} reel {} transfer {} in {}",
                        download.mode == ReelTransferControlPayload.PROJECTOR_STREAM ? "projector" : "download",
                        download.reelId, download.transferId, formatDuration(Util.getMillis() - download.startedAt));
                    if (download.mode == ReelTransferControlPayload.NORMAL) {
                        message("Reel download complete. Recording access is now available.", ChatFormatting.GREEN);
                    }
                });
            } catch (Exception exception) {
                // Only the projector-slot entry is cleared here; REQUESTED for a normal download
                // stays set.
                if (download.mode == ReelTransferControlPayload.PROJECTOR_STREAM) {
                    ACTIVE_PROJECTOR_DOWNLOADS.remove(download.reelId, download.transferId);
                }
                try {
                    Files.deleteIfExists(download.archive);
                } catch (IOException ignored) {
                }
                PacketDistributor.sendToServer(ReelTransferControlPayload.failed(download.reelId, download.transferId, download.mode));
                fail("Could not install downloaded reel recordings", exception);
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Sends at most three chunks per tick, each from the upload at the head, rotating
        // unfinished uploads to the back so that several uploads share the budget.
        for (int sent = 0; sent < 3 && !UPLOADS.isEmpty(); sent++) {
            Upload upload = UPLOADS.poll();
            try {
                // An upload resumed at exactly its end sends one empty chunk marked last, so the
                // server still gets completion.
                if (upload.remaining == 0L) {
                    PacketDistributor.sendToServer(new ReelUploadChunkPayload(
                        upload.transferId, upload.nextChunk, true, upload.totalSize, new byte[0]));
                    upload.close();
                    continue;
                }
                // Each chunk is at most MAX_CHUNK bytes and never larger than what is left; 70,000
                // bytes with a 24,576-byte limit gives 24,576, 24,576 and 20,848.
                int amount = (int) Math.min(ReelUploadChunkPayload.MAX_CHUNK, upload.remaining);
                byte[] data = upload.input.readNBytes(amount);
                // An empty read before the advertised size is reached means the archive was
                // shorter than announced; the upload is failed.
                if (data.length == 0) {
                    upload.close();
                    PacketDistributor.sendToServer(ReelTransferControlPayload.failed(
                        upload.reelId, upload.transferId, upload.mode));
                    LOGGER.warn("Frame by Frame reel upload {} ended before its advertised size", upload.transferId);
                    continue;
                }
                upload.remaining -= data.length;
                // The chunk that brings remaining to zero is flagged as last; after it the upload
                // is closed instead of requeued.
                boolean last = upload.remaining == 0L;
                PacketDistributor.sendToServer(new ReelUploadChunkPayload(
                    upload.transferId, upload.nextChunk++, last, upload.totalSize, data));
                if (last) upload.close();
                else UPLOADS.add(upload);
            } catch (IOException exception) {
                upload.close();
                PacketDistributor.sendToServer(ReelTransferControlPayload.failed(upload.reelId, upload.transferId, upload.mode));
                fail("Reel upload failed", exception);
            }
        }
        long now = Util.getMillis();
        // Cancellations older than three minutes are dropped, so the map stays small if the
        // archive never arrives.
        CANCELLED_UPLOADS.entrySet().removeIf(entry -> now - entry.getValue() > 180_000L);
        for (Download download : DOWNLOADS.values()) {
            // Wait longer while the archive size is still unknown.
            long timeout = download.expectedSize == 0L ? 180_000L : 20_000L;
            // The two-argument remove succeeds only when the map still holds this exact download,
            // so a download that the transfer thread finished or replaced is not failed twice.
            if (now - download.lastChunkAt >= timeout && DOWNLOADS.remove(download.transferId, download)) {
                if (download.mode == ReelTransferControlPayload.PROJECTOR_STREAM) {
                    ACTIVE_PROJECTOR_DOWNLOADS.remove(download.reelId, download.transferId);
                    PROJECTOR_REQUESTED.remove(download.reelId);
                    PROJECTOR_QUERY_TIME.remove(download.reelId);
                }
                PacketDistributor.sendToServer(ReelTransferControlPayload.failed(
                    download.reelId, download.transferId, download.mode));
                // The partial file is kept so a later transfer can resume from it.
                LOGGER.warn("Frame by Frame transfer {} stalled at chunk {}; retaining its partial file",
                    download.transferId, download.nextChunk);
            }
        }
    }

    /**
     * Creates the folder when missing, so callers can resolve and write files at once.
     */
    private static Path transferFolder(Minecraft minecraft) throws IOException {
        // Holds upload archives and resumable partial downloads.
        Path folder = minecraft.gameDirectory.toPath().resolve("Frame by Frame").resolve(".transfers");
        Files.createDirectories(folder);
        return folder;
    }

    /**
     * Deletes whole-file upload and download zips left in the transfer folder; .part files are
     * kept for resuming.
     */
    private static void cleanupLegacyTransferFiles(Minecraft minecraft) {
        try {
            Path folder = transferFolder(minecraft);
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    String name = file.getFileName().toString();
                    if (!name.endsWith("-upload.zip") && !name.endsWith("-download.zip")) continue;
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException exception) {
            LOGGER.debug("Could not clean old reel transfer files", exception);
        }
    }

    /**
     * Shows a chat line on the game thread and does nothing when there is no player.
     */
    private static void message(String text, ChatFormatting color) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal(text).withStyle(color), false);
        });
    }

    /**
     * Passes true for the overlay flag, unlike message, so progress updates do not add chat lines.
     */
    private static void progressMessage(int percent) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal("Downloading reel recordings… " + percent + "%")
                    .withStyle(ChatFormatting.YELLOW), true);
            }
        });
    }

    /**
     * Divides by 1024 until the value drops below 1024 or GB is reached; 1,536 gives "1.5 KB" and
     * 5,000,000 gives "4.8 MB", while values under 1024 stay in bytes.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        String[] units = new String[]{"KB", "MB", "GB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024D;
            unit++;
        } while (value >= 1024D && unit < units.length - 1);
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * Formats milliseconds as seconds with one decimal; 2,345 gives "2.3 s".
     */
    private static String formatDuration(long millis) {
        return String.format(Locale.ROOT, "%.1f s", millis / 1000.0);
    }

    /**
     * Logs the full exception and shows the player the text with the exception message in red.
     */
    private static void fail(String text, Exception exception) {
        LOGGER.warn(text, exception);
        message(text + ": " + exception.getMessage(), ChatFormatting.RED);
    }

    /**
     * An archive being uploaded, with its open stream positioned at the next unsent byte.
     */
    private static final class Upload {
        private final UUID transferId;
        private final UUID reelId;
        private final byte mode;
        private final Path archive;
        private final InputStream input;
        private final long totalSize;
        /**
         * Bytes not yet sent; zero means the next tick sends only the final empty chunk.
         */
        private long remaining;
        /**
         * Index of the next chunk to send; it starts at the resume offset divided by MAX_CHUNK.
         */
        private int nextChunk;

        private Upload(UUID transferId, UUID reelId, byte mode, Path archive, InputStream input,
                       long totalSize, long remaining, int nextChunk) {
            this.transferId = transferId;
            this.reelId = reelId;
            this.mode = mode;
            this.archive = archive;
            this.input = input;
            this.totalSize = totalSize;
            this.remaining = remaining;
            this.nextChunk = nextChunk;
        }

        /**
         * Closes the stream and deletes the archive, so each finished, failed or cancelled upload
         * leaves no zip behind.
         */
        private void close() {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            try {
                Files.deleteIfExists(archive);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * State of one incoming transfer; chunk writes change it on the transfer thread, and the tick
     * reads it on the game thread.
     */
    private static final class Download {
        private final UUID transferId;
        private final UUID reelId;
        private final String folderName;
        private final long revision;
        private final byte mode;
        private final Path archive;
        private int nextChunk;
        /**
         * Volatile because the tick reads it for its timeout; 0 means still unknown.
         */
        private volatile long expectedSize;
        /**
         * Starts at creation time and is updated on each accepted chunk; the stall timeout is
         * measured from it.
         */
        private volatile long lastChunkAt = Util.getMillis();
        private final long startedAt = Util.getMillis();
        /**
         * Next percentage at which a progress message is shown, raised in steps of ten up to 100.
         */
        private int nextProgress = 10;

        private Download(UUID transferId, UUID reelId, String folderName, long revision, byte mode,
                         Path archive, int nextChunk, long expectedSize) {
            this.transferId = transferId;
            this.reelId = reelId;
            this.folderName = folderName;
            this.revision = revision;
            this.mode = mode;
            this.archive = archive;
            this.nextChunk = nextChunk;
            this.expectedSize = expectedSize;
        }
    }
}
