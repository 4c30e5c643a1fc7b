/*
 * Brokers reel archives between players and a server-side archive store, relaying them in chunks
 * of at most 24 KiB. Clients announce the reels they hold and ask for newer revisions. The server
 * probes holders, accepts an offer, prompts the recipient in chat for normal downloads and
 * forwards upload chunks to the recipient in strict order; projector streams start without a
 * prompt. When the server archive is enabled, holders upload to it instead, and downloads are
 * streamed from disk on server ticks. All state lives in static maps keyed by reel, player or
 * transfer id, trimmed on logout and reel deletion and emptied when the server stops.
 */
package com.melmetec.filmcraft.network;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.compat.SableCompatibility;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/** Server-side broker for Frame by Frame reel transfers and projector streams. */
public final class ReelTransferManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Reel id to the highest revision each player has announced or finished receiving; every write
     * merges with Math::max, so a stale announcement never lowers it.
     */
    private static final Map<UUID, Map<UUID, Long>> SOURCES = new HashMap<>();
    /**
     * Reel id to the players still wanting a newer revision, one request per player and mode, so a
     * player can wait for a normal download and a projector stream of the same reel at once.
     */
    private static final Map<UUID, Map<RequestKey, Request>> WAITING_TARGETS = new HashMap<>();
    /**
     * Live transfers by transfer id, whether relayed between players, uploaded to the server
     * archive or streamed from it.
     */
    private static final Map<UUID, Transfer> TRANSFERS = new HashMap<>();
    /**
     * Recipient to the one transfer whose YES/NO prompt is open; a newer prompt replaces the
     * entry, and removals pass the transfer id so a stale id never clears a newer prompt.
     */
    private static final Map<UUID, UUID> PENDING_RESPONSES = new HashMap<>();
    /**
     * Player to the reel ids found in their inventory at the last 20-tick scan, used to spot reels
     * that were newly picked up.
     */
    private static final Map<UUID, Set<UUID>> HELD_REELS = new HashMap<>();
    /**
     * Player to reel id to the newest revision already asked for as a projector stream, so each
     * nearby reel is queried once per revision.
     */
    private static final Map<UUID, Map<UUID, Long>> PROJECTOR_STREAM_REQUESTS = new HashMap<>();
    /**
     * Round-robin queue of archive streams read from disk; each tick takes from the head and puts
     * unfinished streams back at the tail.
     */
    private static final java.util.ArrayList<ServerDownload> SERVER_DOWNLOADS = new java.util.ArrayList<>();
    /**
     * Upper bound on an advertised or uploaded archive size and on a resume offset: 8 × 1024³
     * bytes, or 8 GiB.
     */
    private static final long MAX_TRANSFER_BYTES = 8L * 1024L * 1024L * 1024L;
    /**
     * Largest chunk payload, 24 KiB; resume offsets must be a multiple of it so that they map to a
     * whole chunk index.
     */
    private static final long CHUNK_SIZE = 24576L;

    private ReelTransferManager() {
    }

    /**
     * Drops every record of the reel: its known holders, its waiting requests, any transfer
     * carrying it and the copy held in the server archive.
     */
    public static void reelDeleted(MinecraftServer server, UUID reelId) {
        SOURCES.remove(reelId);
        WAITING_TARGETS.remove(reelId);
        TRANSFERS.values().removeIf(transfer -> transfer.reelId.equals(reelId));
        ServerReelArchiveManager.delete(server, reelId);
    }

    /**
     * Entry point for control packets from clients; the action byte picks the handler, and unknown
     * actions are ignored.
     */
    static void handleControl(ReelTransferControlPayload payload, ServerPlayer sender) {
        switch (payload.action()) {
            case ReelTransferControlPayload.AVAILABLE -> {
                // Records the sender as a holder of this revision; a repeated older announcement
                // cannot lower a higher revision already on file.
                SOURCES.computeIfAbsent(payload.reelId(), ignored -> new HashMap<>())
                        .merge(sender.getUUID(), payload.revision(), Math::max);
                // With the server archive on, every holder announcement either leads to an upload
                // to the server or to a notice that the stored copy is already current.
                if (ServerReelArchiveManager.enabled(sender.getServer())) {
                    requestServerArchiveUpload(sender, payload);
                }
                Map<RequestKey, Request> waiting = WAITING_TARGETS.get(payload.reelId());
                if (waiting != null) {
                    for (Map.Entry<RequestKey, Request> entry : waiting.entrySet()) {
                        // A sender that is itself waiting has its request raised to the revision
                        // it now holds, so it is only offered newer ones. Example: waiting at 3
                        // and announcing 5 makes the request 5, and only holders above 5 are
                        // probed.
                        if (entry.getKey().player.equals(sender.getUUID()) && payload.revision() > entry.getValue().revision) {
                            entry.setValue(new Request(payload.revision(), entry.getValue().mode));
                        }
                    }
                }
                // A new holder is now known, so probes go out again for every target waiting on
                // this reel.
                probeWaitingTargets(sender.getServer(), payload.reelId());
            }
            case ReelTransferControlPayload.QUERY -> query(sender, payload);
            case ReelTransferControlPayload.OFFER -> offer(sender, payload);
            case ReelTransferControlPayload.COMPLETE -> complete(sender, payload);
            case ReelTransferControlPayload.FAILED -> failed(sender, payload);
            case ReelTransferControlPayload.DOWNLOAD_READY -> downloadReady(sender, payload);
            default -> { }
        }
    }

    /**
     * Takes one upload chunk from the source of an accepted transfer and either writes it to the
     * server archive or forwards it to the recipient. Chunks from any other player, or for unknown
     * or not yet accepted transfers, are dropped without reply.
     */
    static void handleUpload(ReelUploadChunkPayload payload, ServerPlayer sender) {
        Transfer transfer = TRANSFERS.get(payload.transferId());
        if (transfer == null || !transfer.accepted || !transfer.source.equals(sender.getUUID())) return;
        // Chunks must arrive in exact index order and fit within CHUNK_SIZE; a gap, a repeat or an
        // out-of-range total aborts the transfer. Example: after a resume at offset 49152,
        // nextChunk is 2, so the first chunk accepted is index 2.
        if (payload.index() != transfer.nextChunk || payload.data().length > ReelTransferManager.CHUNK_SIZE
                || payload.totalSize() <= 0L || payload.totalSize() > ReelTransferManager.MAX_TRANSFER_BYTES) {
            abortTransfer(sender.getServer(), transfer, "invalid chunk metadata");
            return;
        }
        // Uploads to the server archive have no player recipient and take their own path.
        if (transfer.serverStore) {
            receiveServerArchiveChunk(sender, transfer, payload);
            return;
        }
        ServerPlayer target = sender.getServer().getPlayerList().getPlayer(transfer.target);
        // Recipient gone: the transfer is dropped and the source told to stop, without the retry
        // notice that abortTransfer would send.
        if (target == null) {
            TRANSFERS.remove(payload.transferId());
            cancelSourceUpload(sender.getServer(), transfer);
            return;
        }
        // archiveSize is 0 until the first chunk arrives, and totalSize was already checked to be
        // positive, so the first chunk fixes the size that every later chunk must repeat.
        if (transfer.archiveSize == 0L) {
            transfer.archiveSize = payload.totalSize();
        }
        if (transfer.archiveSize != payload.totalSize()) {
            abortTransfer(sender.getServer(), transfer, "archive size changed");
            return;
        }
        transfer.nextChunk++;
        transfer.bytesRelayed += payload.data().length;
        // The running total may never pass the size, and the chunk marked last must land on it
        // exactly. Example: size 50000 with chunks of 24576, 24576 and 848 ends at 50000 and
        // passes; a last chunk ending at 49152 aborts.
        if (transfer.bytesRelayed > transfer.archiveSize || payload.last() && transfer.bytesRelayed != transfer.archiveSize) {
            abortTransfer(sender.getServer(), transfer, "final archive size did not match");
            return;
        }
        // Bytes and index go out unchanged, so the recipient sees the source's chunk numbering.
        PacketDistributor.sendToPlayer(target, new ReelDownloadChunkPayload(payload.transferId(), payload.index(),
                payload.last(), payload.totalSize(), payload.data()));
    }

    /**
     * Handles a player's request for a revision newer than the one given. With the server archive
     * on, projector-stream requests are ignored and normal ones are served only from the stored
     * archive; otherwise the request is recorded and holders are probed.
     */
    private static void query(ServerPlayer target, ReelTransferControlPayload payload) {
        UUID reelId = payload.reelId();
        if (ServerReelArchiveManager.enabled(target.getServer()) && payload.mode() == ReelTransferControlPayload.PROJECTOR_STREAM) {
            return;
        }
        if (ServerReelArchiveManager.enabled(target.getServer()) && payload.mode() == ReelTransferControlPayload.NORMAL) {
            // A server stream already running for this player, reel and mode would be duplicated
            // by a second offer, so nothing more is done.
            boolean alreadyTransferring = TRANSFERS.values().stream().anyMatch(transfer -> transfer.serverDownload
                    && transfer.reelId.equals(reelId)
                    && transfer.target.equals(target.getUUID())
                    && transfer.mode == payload.mode());
            if (alreadyTransferring) return;
            // Only an archive newer than the revision the player reports is offered.
            if (ServerReelArchiveManager.hasNewer(target.getServer(), reelId, payload.revision())) {
                offerServerStoredTransfer(target, reelId, payload.revision(), payload.mode());
            }
            return;
        }
        Request request = new Request(payload.revision(), payload.mode());
        Map<RequestKey, Request> waiting = WAITING_TARGETS.computeIfAbsent(reelId, ignored -> new HashMap<>());
        RequestKey key = new RequestKey(target.getUUID(), payload.mode());
        Request previous = waiting.get(key);
        // The higher of the old and new requests is kept, so a later query for an older revision
        // cannot lower it. Example: waiting at 7 with a query at 4 keeps 7, and the probe uses 7.
        if (previous != null && previous.revision > request.revision) request = previous;
        else waiting.put(key, request);
        // A transfer already bringing a revision newer than the one queried makes another probe
        // pointless; the waiting request stays on file either way.
        boolean alreadyTransferring = TRANSFERS.values().stream().anyMatch(transfer ->
                transfer.reelId.equals(reelId) && transfer.target.equals(target.getUUID())
                        && transfer.mode == payload.mode() && transfer.revision > payload.revision());
        if (alreadyTransferring) return;
        sendProbe(target.getServer(), reelId, target.getUUID(), request);
    }

    /**
     * Probes holders again on behalf of every player waiting for the reel, once per waiting mode.
     */
    private static void probeWaitingTargets(MinecraftServer server, UUID reelId) {
        Map<RequestKey, Request> targets = WAITING_TARGETS.get(reelId);
        if (targets == null) return;
        for (Map.Entry<RequestKey, Request> target : new ArrayList<>(targets.entrySet())) {
            sendProbe(server, reelId, target.getKey().player, target.getValue());
        }
    }

    /**
     * Asks each online holder of a strictly newer revision to offer the reel to the target, and
     * returns whether any probe went out. Holders no longer online are pruned from SOURCES here,
     * which is why the loop walks a copy of the entries.
     */
    private static boolean sendProbe(MinecraftServer server, UUID reelId, UUID targetId, Request request) {
        Map<UUID, Long> sources = SOURCES.get(reelId);
        if (sources == null) return false;
        boolean sent = false;
        for (Map.Entry<UUID, Long> sourceEntry : new ArrayList<>(sources.entrySet())) {
            UUID sourceId = sourceEntry.getKey();
            // The target is never probed for its own copy. Example: a request at revision 4 with
            // holders at 4 and 6 probes only the holder at 6.
            if (sourceId.equals(targetId) || sourceEntry.getValue() <= request.revision) continue;
            ServerPlayer source = server.getPlayerList().getPlayer(sourceId);
            if (source == null) {
                sources.remove(sourceId);
                continue;
            }
            PacketDistributor.sendToPlayer(source, new ReelTransferInstructionPayload(
                    ReelTransferInstructionPayload.PROBE, request.mode, reelId, ReelTransferControlPayload.NONE,
                    targetId, request.revision, 0L, ""));
            sent = true;
        }
        return sent;
    }

    /**
     * Handles a holder's answer to a probe by creating a transfer, but only after checking the
     * offer against what the server knows.
     */
    private static void offer(ServerPlayer source, ReelTransferControlPayload payload) {
        if (payload.size() <= 0L || payload.size() > MAX_TRANSFER_BYTES) return;
        Map<UUID, Long> knownSources = SOURCES.get(payload.reelId());
        // The source must have announced at least the revision it now offers.
        if (knownSources == null || knownSources.getOrDefault(source.getUUID(), -1L) < payload.revision()) return;
        ServerPlayer target = source.getServer().getPlayerList().getPlayer(payload.relatedPlayer());
        if (target == null) return;
        Request request = WAITING_TARGETS.getOrDefault(payload.reelId(), Map.of())
                .get(new RequestKey(target.getUUID(), payload.mode()));
        // The offer must match a request still waiting in the same mode and be newer than it;
        // anything else is stale and ignored.
        if (request == null || request.mode != payload.mode() || payload.revision() <= request.revision) return;
        // No projector stream is started while an accepted normal download of at least the same
        // revision is already on its way to the same player.
        if (payload.mode() == ReelTransferControlPayload.PROJECTOR_STREAM) {
            boolean permanentDownloadActive = TRANSFERS.values().stream().anyMatch(candidate ->
                    candidate.reelId.equals(payload.reelId()) && candidate.target.equals(target.getUUID())
                            && candidate.mode == ReelTransferControlPayload.NORMAL && candidate.accepted
                            && candidate.revision >= payload.revision());
            if (permanentDownloadActive) return;
        }
        Transfer existing = TRANSFERS.values().stream()
                .filter(candidate -> candidate.reelId.equals(payload.reelId()) && candidate.target.equals(target.getUUID())
                        && candidate.mode == payload.mode()).findFirst().orElse(null);
        // Only one transfer per reel, recipient and mode is kept: an equal or newer existing one
        // wins, while an older one is removed, its prompt withdrawn and its source told to stop.
        if (existing != null && existing.revision >= payload.revision()) return;
        if (existing != null) {
            TRANSFERS.remove(existing.id);
            PENDING_RESPONSES.remove(target.getUUID(), existing.id);
            cancelSourceUpload(source.getServer(), existing);
        }
        UUID transferId = UUID.randomUUID();
        // The folder name comes from the client, so it is sanitized before it is stored or sent
        // on.
        Transfer transfer = new Transfer(transferId, payload.reelId(), source.getUUID(), target.getUUID(), payload.size(),
                payload.revision(), request.revision, payload.mode(), safeFolderName(payload.folderName()));
        TRANSFERS.put(transferId, transfer);
        LOGGER.info("Frame by Frame {} transfer {} offered for reel {} ({} to {}, {})",
                modeName(transfer.mode), transfer.id, transfer.reelId, source.getGameProfile().getName(),
                target.getGameProfile().getName(), formatBytes(transfer.advertisedSize));
        // Projector streams skip the prompt and start at once.
        if (payload.mode() == ReelTransferControlPayload.PROJECTOR_STREAM) {
            beginTransfer(source, target, transfer);
            return;
        }
        // Normal download: the prompt is remembered for Y/N chat replies, the client is told a
        // download is needed, and a message with clickable YES and NO runs the accept or decline
        // command carrying this transfer id.
        PENDING_RESPONSES.put(target.getUUID(), transferId);
        PacketDistributor.sendToPlayer(target, new ReelTransferInstructionPayload(
                ReelTransferInstructionPayload.DOWNLOAD_REQUIRED, transfer.mode, transfer.reelId,
                transfer.id, transfer.source, transfer.revision, transfer.advertisedSize, transfer.folderName));
        String reelName = reelDisplayName(target, payload.reelId(), transfer.folderName);
        String acceptCommand = "/framebyframe_reel_transfer accept " + transfer.id;
        String declineCommand = "/framebyframe_reel_transfer decline " + transfer.id;
        target.sendSystemMessage(Component.literal("would you like to download " + reelName + "? ")
                .append(Component.literal("(").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("YES").withStyle(style -> style.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, acceptCommand))))
                .append(Component.literal("/").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("NO").withStyle(style -> style.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, declineCommand))))
                .append(Component.literal(")").withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Handles the recipient's report that the archive arrived. Only a normal download makes the
     * recipient a holder of the new revision, and it also ends the recipient's projector-stream
     * wait for the same reel. Reports from anyone but the recipient, or naming another reel, are
     * ignored.
     */
    private static void complete(ServerPlayer target, ReelTransferControlPayload payload) {
        Transfer transfer = TRANSFERS.get(payload.transferId());
        if (transfer == null || !transfer.target.equals(target.getUUID()) || !transfer.reelId.equals(payload.reelId())) {
            return;
        }
        if (transfer.mode == ReelTransferControlPayload.NORMAL) {
            SOURCES.computeIfAbsent(transfer.reelId, ignored -> new HashMap<>())
                    .merge(target.getUUID(), transfer.revision, Math::max);
        }
        Map<RequestKey, Request> waiting = WAITING_TARGETS.get(transfer.reelId);
        if (waiting != null) {
            waiting.remove(new RequestKey(target.getUUID(), transfer.mode));
            if (transfer.mode == ReelTransferControlPayload.NORMAL) {
                waiting.remove(new RequestKey(target.getUUID(), ReelTransferControlPayload.PROJECTOR_STREAM));
            }
            // Empty per-reel maps are removed, so WAITING_TARGETS only keeps reels someone is
            // still waiting on.
            if (waiting.isEmpty()) WAITING_TARGETS.remove(transfer.reelId);
        }
        TRANSFERS.remove(payload.transferId());
        PENDING_RESPONSES.remove(target.getUUID(), payload.transferId());
        LOGGER.info("Frame by Frame {} transfer {} completed for reel {} ({} bytes)",
                modeName(transfer.mode), transfer.id, transfer.reelId, transfer.bytesRelayed);
        // Projectors currently playing this reel are restarted after any completed transfer.
        restartLoadedProjectors(target.getServer(), transfer.reelId);
    }

    /**
     * Runs for each holder announcement while the archive is enabled. If the stored copy is at
     * least as new, the holder is only told it is stored. Otherwise a server-store transfer is
     * created and the holder is told to start uploading from offset 0, unless an upload of this
     * reel at the same or a newer revision is already running from this holder.
     */
    private static void requestServerArchiveUpload(ServerPlayer source, ReelTransferControlPayload payload) {
        ServerReelArchiveManager.find(source.getServer(), payload.reelId())
                .filter(stored -> stored.revision() >= payload.revision())
                .ifPresentOrElse(stored -> PacketDistributor.sendToPlayer(source,
                        new ReelTransferInstructionPayload(ReelTransferInstructionPayload.SERVER_STORED,
                                ReelTransferControlPayload.SERVER_STORE, payload.reelId(),
                                ReelTransferControlPayload.NONE, ReelTransferControlPayload.NONE,
                                stored.revision(), 0L, stored.folderName())), () -> {
                    boolean alreadyUploading = TRANSFERS.values().stream().anyMatch(transfer -> transfer.serverStore
                            && transfer.reelId.equals(payload.reelId())
                            && transfer.source.equals(source.getUUID())
                            && transfer.revision >= payload.revision());
                    if (alreadyUploading) return;
                    UUID transferId = UUID.randomUUID();
                    Transfer transfer = new Transfer(transferId, payload.reelId(), source.getUUID(),
                            ReelTransferControlPayload.NONE, 0L, payload.revision(), 0L,
                            ReelTransferControlPayload.SERVER_STORE, ServerReelArchiveManager.safeName(payload.folderName()));
                    // No player confirms an upload to the server, so it is accepted at creation;
                    // handleUpload requires this flag.
                    transfer.accepted = true;
                    transfer.serverStore = true;
                    TRANSFERS.put(transferId, transfer);
                    PacketDistributor.sendToPlayer(source, new ReelTransferInstructionPayload(
                            ReelTransferInstructionPayload.START_UPLOAD, ReelTransferControlPayload.SERVER_STORE,
                            transfer.reelId, transfer.id, ReelTransferControlPayload.NONE, transfer.revision,
                            0L, transfer.folderName));
                    LOGGER.info("Frame by Frame server archive upload {} requested for reel {} from {}",
                            transfer.id, transfer.reelId, source.getGameProfile().getName());
                });
    }

    /**
     * Appends one upload chunk to a temporary file and, on the last chunk, installs it as the
     * stored archive. Size rules match the relayed path, and any I/O failure aborts the transfer,
     * which also deletes the partial file.
     */
    private static void receiveServerArchiveChunk(ServerPlayer sender, Transfer transfer,
                                                  ReelUploadChunkPayload payload) {
        try {
            // First chunk: the expected size is fixed, and any leftover file for this transfer id
            // is cleared so the upload starts from empty.
            if (transfer.archiveSize == 0L) {
                transfer.archiveSize = payload.totalSize();
                transfer.serverArchive = ServerReelArchiveManager.tempArchive(sender.getServer(), transfer.id);
                Files.deleteIfExists(transfer.serverArchive);
            }
            if (transfer.archiveSize != payload.totalSize()) {
                abortTransfer(sender.getServer(), transfer, "server archive size changed");
                return;
            }
            transfer.nextChunk++;
            // CREATE lets the first append make the file; each later chunk is added at the end.
            Files.write(transfer.serverArchive, payload.data(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            transfer.bytesRelayed += payload.data().length;
            if (transfer.bytesRelayed > transfer.archiveSize
                    || payload.last() && transfer.bytesRelayed != transfer.archiveSize) {
                abortTransfer(sender.getServer(), transfer, "server archive size did not match");
                return;
            }
            // Only the chunk marked last goes on to the install.
            if (!payload.last()) return;
            ServerReelArchiveManager.StoredReel stored = ServerReelArchiveManager.install(
                    sender, transfer.reelId, transfer.revision, transfer.folderName, transfer.serverArchive);
            // Clearing the path stops deleteServerUploadPart from acting on the file that was
            // handed to install.
            transfer.serverArchive = null;
            TRANSFERS.remove(transfer.id);
            // The uploader is recorded as a holder; it is then told the reel is stored, and
            // playing projectors of the reel are restarted.
            SOURCES.computeIfAbsent(transfer.reelId, ignored -> new HashMap<>())
                    .merge(sender.getUUID(), transfer.revision, Math::max);
            LOGGER.info("Frame by Frame stored reel {} revision {} on server at {}",
                    transfer.reelId, transfer.revision, stored.archive());
            PacketDistributor.sendToPlayer(sender, new ReelTransferInstructionPayload(
                    ReelTransferInstructionPayload.SERVER_STORED, ReelTransferControlPayload.SERVER_STORE,
                    transfer.reelId, transfer.id, ReelTransferControlPayload.NONE, stored.revision(),
                    transfer.bytesRelayed, stored.folderName()));
            restartLoadedProjectors(sender.getServer(), transfer.reelId);
        } catch (IOException exception) {
            abortTransfer(sender.getServer(), transfer, "could not store reel on server: " + exception.getMessage());
        }
    }

    /**
     * Serves a normal request from the stored archive by creating a transfer with no player
     * source, already accepted and flagged as a server download, and telling the target to start.
     * Bytes only flow after the target answers with DOWNLOAD_READY, through startServerDownload.
     * If the archive size cannot be read, no transfer is made and a warning is logged.
     */
    private static void offerServerStoredTransfer(ServerPlayer target, UUID reelId, long requestedRevision, byte mode) {
        ServerReelArchiveManager.find(target.getServer(), reelId).ifPresent(stored -> {
            try {
                UUID transferId = UUID.randomUUID();
                long size = Files.size(stored.archive());
                Transfer transfer = new Transfer(transferId, reelId, ReelTransferControlPayload.NONE,
                        target.getUUID(), size, stored.revision(), requestedRevision, mode, stored.folderName());
                transfer.accepted = true;
                transfer.serverDownload = true;
                transfer.serverArchive = stored.archive();
                TRANSFERS.put(transferId, transfer);
                PacketDistributor.sendToPlayer(target, new ReelTransferInstructionPayload(
                        ReelTransferInstructionPayload.START_DOWNLOAD, mode, reelId, transferId,
                        ReelTransferControlPayload.NONE, stored.revision(), size, stored.folderName()));
                LOGGER.info("Frame by Frame server {} transfer {} offered for reel {} to {}",
                        modeName(mode), transferId, reelId, target.getGameProfile().getName());
            } catch (IOException exception) {
                LOGGER.warn("Could not offer server-stored reel {} to {}", reelId,
                        target.getGameProfile().getName(), exception);
            }
        });
    }

    /**
     * Restarts every playing projector, in any loaded level, whose film resolves to this reel id.
     */
    private static void restartLoadedProjectors(MinecraftServer server, UUID reelId) {
        for (ServerLevel level : server.getAllLevels()) {
            for (ProjectorBlockEntity projector : ProjectorBlockEntity.loadedIn(level)) {
                if (projector.isPlaying() && recordedReelId(projector.getFilm()).filter(reelId::equals).isPresent()) {
                    projector.restartPlayback();
                }
            }
        }
    }

    /**
     * Either party of a transfer may report failure; reports from anyone else, or for unknown
     * transfers, are ignored.
     */
    private static void failed(ServerPlayer sender, ReelTransferControlPayload payload) {
        Transfer transfer = TRANSFERS.get(payload.transferId());
        if (transfer == null || (!transfer.source.equals(sender.getUUID()) && !transfer.target.equals(sender.getUUID()))) return;
        abortTransfer(sender.getServer(), transfer, "client reported failure");
    }

    /**
     * Removes a transfer and arranges another attempt. remove(id, transfer) makes this run once
     * per transfer, so a second abort returns at once. An online recipient gets its request
     * restored at its original revision, a RETRY notice and a fresh probe of holders; the source
     * is told to stop uploading.
     */
    private static void abortTransfer(MinecraftServer server, Transfer transfer, String reason) {
        if (!TRANSFERS.remove(transfer.id, transfer)) return;
        deleteServerUploadPart(transfer);
        PENDING_RESPONSES.remove(transfer.target, transfer.id);
        // A failed projector stream is forgotten in PROJECTOR_STREAM_REQUESTS, so the 100-tick
        // fallback may ask for the same revision again.
        if (transfer.mode == ReelTransferControlPayload.PROJECTOR_STREAM) {
            Map<UUID, Long> requested = PROJECTOR_STREAM_REQUESTS.get(transfer.target);
            if (requested != null) requested.remove(transfer.reelId);
        }
        ServerPlayer target = server.getPlayerList().getPlayer(transfer.target);
        if (target != null) {
            WAITING_TARGETS.computeIfAbsent(transfer.reelId, ignored -> new HashMap<>())
                    .put(new RequestKey(target.getUUID(), transfer.mode), new Request(transfer.requestedRevision, transfer.mode));
            PacketDistributor.sendToPlayer(target, new ReelTransferInstructionPayload(
                    ReelTransferInstructionPayload.RETRY, transfer.mode, transfer.reelId,
                    transfer.id, transfer.source, transfer.revision, transfer.advertisedSize, transfer.folderName));
        }
        cancelSourceUpload(server, transfer);
        LOGGER.warn("Frame by Frame {} transfer {} failed for reel {} after {} bytes: {}",
                modeName(transfer.mode), transfer.id, transfer.reelId, transfer.bytesRelayed, reason);
        if (target != null) sendProbe(server, transfer.reelId, target.getUUID(),
                new Request(transfer.requestedRevision, transfer.mode));
    }

    /**
     * Deletes only the temporary file of an upload to the server; server downloads point at the
     * stored archive itself, which must stay. The path is cleared even when deletion fails, and
     * the failure is only logged at debug level.
     */
    private static void deleteServerUploadPart(Transfer transfer) {
        if (!transfer.serverStore || transfer.serverArchive == null) return;
        try {
            Files.deleteIfExists(transfer.serverArchive);
        } catch (IOException exception) {
            LOGGER.debug("Could not remove failed server reel upload {}", transfer.serverArchive, exception);
        } finally {
            transfer.serverArchive = null;
        }
    }

    /**
     * Lets a recipient answer the open prompt by typing Y or N in chat, in any case and with
     * surrounding spaces. The message is swallowed only while a prompt is open; otherwise it
     * reaches chat as usual.
     */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        String reply = event.getRawText().trim();
        if (!reply.equalsIgnoreCase("Y") && !reply.equalsIgnoreCase("N")) return;
        UUID transferId = PENDING_RESPONSES.get(event.getPlayer().getUUID());
        if (transferId == null) return;
        event.setCanceled(true);
        respond(event.getPlayer(), transferId.toString(), reply.equalsIgnoreCase("Y"));
    }

    /**
     * Registers the accept and decline commands that the clickable prompt runs; the id argument is
     * a single word, which the text form of a UUID fits.
     */
    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("framebyframe_reel_transfer")
                .then(Commands.literal("accept").then(Commands.argument("id", StringArgumentType.word()).executes(context ->
                        respond(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "id"), true))))
                .then(Commands.literal("decline").then(Commands.argument("id", StringArgumentType.word()).executes(context ->
                        respond(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "id"), false)))));
    }

    /**
     * Accepts or declines a transfer for its recipient and returns the command result: 0 for a
     * malformed id, an unknown transfer or a player who is not the recipient, otherwise 1.
     */
    private static int respond(ServerPlayer player, String id, boolean accept) {
        UUID transferId;
        try {
            transferId = UUID.fromString(id);
        } catch (IllegalArgumentException exception) {
            return 0;
        }
        Transfer transfer = TRANSFERS.get(transferId);
        if (transfer == null || !transfer.target.equals(player.getUUID())) return 0;
        ServerPlayer source = player.getServer().getPlayerList().getPlayer(transfer.source);
        // The prompt closes in every case that gets this far.
        PENDING_RESPONSES.remove(player.getUUID(), transferId);
        if (!accept) {
            TRANSFERS.remove(transferId);
            // A normal download is only marked accepted on accept, so declining a plain offer
            // leaves the source alone; only an accepted transfer has an upload to cancel.
            if (transfer.accepted) cancelSourceUpload(player.getServer(), transfer);
            // Declining also withdraws the waiting request, so the player is not probed for this
            // reel and mode again until a new query arrives.
            removeWaitingTarget(transfer.reelId, player.getUUID(), transfer.mode);
            PacketDistributor.sendToPlayer(player, new ReelTransferInstructionPayload(
                    ReelTransferInstructionPayload.DECLINED, transfer.mode, transfer.reelId, transferId,
                    transfer.source, transfer.revision, transfer.advertisedSize, transfer.folderName));
            return 1;
        }
        // Accepted after the source left: the offer is dropped, the request restored at its
        // original revision and the client told to retry.
        if (source == null) {
            TRANSFERS.remove(transferId);
            WAITING_TARGETS.computeIfAbsent(transfer.reelId, ignored -> new HashMap<>())
                    .put(new RequestKey(player.getUUID(), transfer.mode), new Request(transfer.requestedRevision, transfer.mode));
            PacketDistributor.sendToPlayer(player, new ReelTransferInstructionPayload(
                    ReelTransferInstructionPayload.RETRY, transfer.mode, transfer.reelId, transferId,
                    transfer.source, transfer.revision, transfer.advertisedSize, transfer.folderName));
            return 1;
        }
        beginTransfer(source, player, transfer);
        return 1;
    }

    /**
     * Marks the transfer accepted, ends the target's waiting request and tells the target to
     * start. The source sends nothing yet; it is only told to upload once the target answers with
     * DOWNLOAD_READY and a resume offset.
     */
    private static void beginTransfer(ServerPlayer source, ServerPlayer target, Transfer transfer) {
        transfer.accepted = true;
        removeWaitingTarget(transfer.reelId, target.getUUID(), transfer.mode);
        PacketDistributor.sendToPlayer(target, new ReelTransferInstructionPayload(
                ReelTransferInstructionPayload.START_DOWNLOAD, transfer.mode, transfer.reelId, transfer.id,
                transfer.source, transfer.revision, transfer.advertisedSize, transfer.folderName));
    }

    /**
     * Handles the recipient's readiness, where payload.size() carries the byte offset to resume
     * from. The transfer must be accepted and match the recipient, reel and mode; otherwise the
     * packet is ignored.
     */
    private static void downloadReady(ServerPlayer target, ReelTransferControlPayload payload) {
        Transfer transfer = TRANSFERS.get(payload.transferId());
        if (transfer == null || !transfer.accepted || !transfer.target.equals(target.getUUID())
                || !transfer.reelId.equals(payload.reelId()) || transfer.mode != payload.mode()) return;
        long offset = payload.size();
        // The offset must lie between 0 and the maximum and sit on a chunk boundary. Example:
        // 49152 resumes at chunk 2, while 24577 is ignored.
        if (offset < 0L || offset > MAX_TRANSFER_BYTES || offset % CHUNK_SIZE != 0L) return;
        if (transfer.serverDownload) {
            startServerDownload(target, transfer, offset);
            return;
        }
        ServerPlayer source = target.getServer().getPlayerList().getPlayer(transfer.source);
        if (source == null) {
            // A source that has gone offline is handled like a failure the recipient reported,
            // which aborts and retries.
            failed(target, ReelTransferControlPayload.failed(transfer.reelId, transfer.id, transfer.mode));
            return;
        }
        // Relay counters restart at the offset, so the order and size checks in handleUpload line
        // up with the resumed upload.
        transfer.resumeOffset = offset;
        transfer.bytesRelayed = offset;
        transfer.nextChunk = (int) (offset / CHUNK_SIZE);
        PacketDistributor.sendToPlayer(source, new ReelTransferInstructionPayload(
                ReelTransferInstructionPayload.START_UPLOAD, transfer.mode, transfer.reelId,
                transfer.id, transfer.target, transfer.revision, offset, transfer.folderName));
        LOGGER.info("Frame by Frame {} transfer {} starting at {} for reel {}",
                modeName(transfer.mode), transfer.id, formatBytes(offset), transfer.reelId);
    }

    /**
     * Opens the stored archive, skips to the offset and queues a ServerDownload that owns the open
     * stream until it is closed. An offset equal to the size is allowed and queues a stream with
     * nothing left, which later sends only an empty final chunk; an offset past the end aborts.
     */
    private static void startServerDownload(ServerPlayer target, Transfer transfer, long offset) {
        try {
            long size = Files.size(transfer.serverArchive);
            if (offset > size) {
                abortTransfer(target.getServer(), transfer, "invalid server archive resume position");
                return;
            }
            InputStream input = Files.newInputStream(transfer.serverArchive);
            input.skipNBytes(offset);
            transfer.resumeOffset = offset;
            transfer.bytesRelayed = offset;
            transfer.nextChunk = (int) (offset / CHUNK_SIZE);
            SERVER_DOWNLOADS.add(new ServerDownload(transfer.id, transfer.reelId, target.getUUID(),
                    input, size, size - offset, transfer.nextChunk));
            LOGGER.info("Frame by Frame server {} transfer {} starting at {} for reel {}",
                    modeName(transfer.mode), transfer.id, formatBytes(offset), transfer.reelId);
        } catch (IOException exception) {
            abortTransfer(target.getServer(), transfer, "could not start server stream: " + exception.getMessage());
        }
    }

    /**
     * Removes one waiting request and drops the reel's map once it is empty.
     */
    private static void removeWaitingTarget(UUID reelId, UUID playerId, byte mode) {
        Map<RequestKey, Request> waiting = WAITING_TARGETS.get(reelId);
        if (waiting == null) return;
        waiting.remove(new RequestKey(playerId, mode));
        if (waiting.isEmpty()) WAITING_TARGETS.remove(reelId);
    }

    /**
     * Cleans up after a player leaves. A transfer they were receiving has its source told to stop;
     * for one they were sending, an online recipient gets its request restored and a RETRY notice.
     * Either way any partial server upload is deleted and the transfer removed. Their holder
     * entries, waiting requests, prompt, scan state and server streams are dropped, and the
     * streams closed.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID player = event.getEntity().getUUID();
        SOURCES.values().forEach(sources -> sources.remove(player));
        WAITING_TARGETS.values().forEach(targets -> targets.keySet().removeIf(key -> key.player.equals(player)));
        for (Transfer transfer : new ArrayList<>(TRANSFERS.values())) {
            if (!transfer.source.equals(player) && !transfer.target.equals(player)) continue;
            MinecraftServer server = event.getEntity().getServer();
            if (server != null && transfer.target.equals(player)) cancelSourceUpload(server, transfer);
            else if (server != null && transfer.source.equals(player)) {
                ServerPlayer target = server.getPlayerList().getPlayer(transfer.target);
                if (target != null) {
                    WAITING_TARGETS.computeIfAbsent(transfer.reelId, ignored -> new HashMap<>())
                            .put(new RequestKey(target.getUUID(), transfer.mode), new Request(transfer.requestedRevision,
                                    transfer.mode));
                    PacketDistributor.sendToPlayer(target, new ReelTransferInstructionPayload(
                            ReelTransferInstructionPayload.RETRY, transfer.mode, transfer.reelId,
                            transfer.id, transfer.source, transfer.revision, transfer.advertisedSize, transfer.folderName));
                }
            }
            deleteServerUploadPart(transfer);
            TRANSFERS.remove(transfer.id);
        }
        PENDING_RESPONSES.remove(player);
        HELD_REELS.remove(player);
        PROJECTOR_STREAM_REQUESTS.remove(player);
        SERVER_DOWNLOADS.removeIf(download -> {
            if (!download.target.equals(player)) return false;
            download.close();
            return true;
        });
    }

    /**
     * Playback managers and up to three server-archive chunks run every tick; the inventory scan
     * runs every 20 ticks and the projector fallback every 100, which always falls on a scan tick.
     * A player's first scan only records a baseline, so reels carried at that point are not
     * requested.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerProjectorPlaybackManager.tick(server);
        ServerSplicerPlaybackManager.tick(server);
        sendServerDownloadChunks(server);
        if (server.getTickCount() % 20 != 0) return;
        boolean runProjectorFallback = server.getTickCount() % 100 == 0;
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID playerId = player.getUUID();
            online.add(playerId);
            ServerReelArchiveManager.ensurePlayerFolder(player);
            Set<UUID> current = heldReels(player);
            Set<UUID> previous = HELD_REELS.put(playerId, current);
            if (previous == null) continue;
            // With the archive off, a recorded reel that was absent from the previous scan is
            // requested as a normal download.
            if (!ServerReelArchiveManager.enabled(server)) {
                for (UUID reelId : recordedReels(player)) {
                    if (!previous.contains(reelId)) requestHeldReel(player, reelId);
                }
            }
            if (runProjectorFallback && !ServerReelArchiveManager.enabled(server)) requestLoadedProjectorStreams(player);
        }
        // Scan state for players no longer online is dropped.
        HELD_REELS.keySet().retainAll(online);
        PROJECTOR_STREAM_REQUESTS.keySet().retainAll(online);
    }

    /**
     * Empties all state when the server stops; partial server uploads are deleted before TRANSFERS
     * is cleared, and open streams are closed.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SOURCES.clear();
        WAITING_TARGETS.clear();
        TRANSFERS.values().forEach(ReelTransferManager::deleteServerUploadPart);
        TRANSFERS.clear();
        PENDING_RESPONSES.clear();
        HELD_REELS.clear();
        PROJECTOR_STREAM_REQUESTS.clear();
        SERVER_DOWNLOADS.forEach(ServerDownload::close);
        SERVER_DOWNLOADS.clear();
        ServerProjectorPlaybackManager.clear();
        ServerSplicerPlaybackManager.clear();
        ServerReelArchiveManager.clear();
    }

    /**
     * Sends at most three chunks in all per tick, taking streams from the head and putting
     * unfinished ones back at the tail, so downloads take turns. Example: streams A and B send A,
     * B, A on one tick and B, A, B on the next; a single stream gets up to 72 KiB per tick.
     */
    private static void sendServerDownloadChunks(MinecraftServer server) {
        for (int sent = 0; sent < 3 && !SERVER_DOWNLOADS.isEmpty(); sent++) {
            ServerDownload download = SERVER_DOWNLOADS.remove(0);
            Transfer transfer = TRANSFERS.get(download.transferId);
            ServerPlayer target = server.getPlayerList().getPlayer(download.target);
            // Streams whose transfer has ended or whose recipient has left are closed and dropped
            // here.
            if (transfer == null || target == null) {
                download.close();
                continue;
            }
            try {
                // A resume at the end of the file sends only an empty chunk marked last.
                if (download.remaining == 0L) {
                    PacketDistributor.sendToPlayer(target, new ReelDownloadChunkPayload(download.transferId,
                            download.nextChunk, true, download.totalSize, new byte[0]));
                    download.close();
                    continue;
                }
                int amount = (int) Math.min(CHUNK_SIZE, download.remaining);
                byte[] data = download.input.readNBytes(amount);
                // A short read just leaves more for a later turn; reading nothing while bytes
                // remain means the file is shorter than the size read at the start.
                if (data.length == 0) {
                    download.close();
                    abortTransfer(server, transfer, "server archive ended early");
                    continue;
                }
                download.remaining -= data.length;
                boolean last = download.remaining == 0L;
                PacketDistributor.sendToPlayer(target, new ReelDownloadChunkPayload(download.transferId,
                        download.nextChunk++, last, download.totalSize, data));
                // bytesRelayed is kept for server streams too, so failure logs show how far they
                // got.
                transfer.bytesRelayed += data.length;
                if (last) download.close();
                else SERVER_DOWNLOADS.add(download);
            } catch (IOException exception) {
                download.close();
                abortTransfer(server, transfer, "server stream failed: " + exception.getMessage());
            }
        }
    }

    /**
     * Queries a normal download using the player's revision on file in SOURCES, or 0 when there is
     * none, so any holder above revision 0 can be probed.
     */
    private static void requestHeldReel(ServerPlayer player, UUID reelId) {
        long localRevision = SOURCES.getOrDefault(reelId, Map.of()).getOrDefault(player.getUUID(), 0L);
        query(player, ReelTransferControlPayload.query(reelId, localRevision, ReelTransferControlPayload.NORMAL));
    }

    /**
     * Fallback for players near projectors: it collects the reels of loaded projectors within
     * (view distance + 1) × 16 blocks. Example: view distance 10 gives 176 blocks, compared
     * squared as 30976. For each reel, a projector stream is queried when some holder is newer
     * than this player and that newest revision has not been asked for yet.
     */
    private static void requestLoadedProjectorStreams(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        Map<UUID, Long> requested = PROJECTOR_STREAM_REQUESTS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        Set<UUID> seen = new HashSet<>();
        double radius = (level.getServer().getPlayerList().getViewDistance() + 1) * 16.0;
        double radiusSquared = radius * radius;
        for (ProjectorBlockEntity projector : ProjectorBlockEntity.loadedIn(level)) {
            if (SableCompatibility.distanceSquared(level, player.position(), Vec3.atCenterOf(projector.getBlockPos())) > radiusSquared) {
                continue;
            }
            recordedReelId(projector.getFilm()).ifPresent(seen::add);
        }
        for (UUID reelId : seen) {
            long localRevision = SOURCES.getOrDefault(reelId, Map.of()).getOrDefault(player.getUUID(), 0L);
            long latestRevision = SOURCES.getOrDefault(reelId, Map.of()).values().stream().mapToLong(Long::longValue).max().orElse(0L);
            // Example: a player at 2 with holders at 5 queries once and stores 5; no new query
            // follows until a holder passes 5 or the reel leaves range.
            if (latestRevision > localRevision && requested.getOrDefault(reelId, -1L) < latestRevision) {
                requested.put(reelId, latestRevision);
                query(player, ReelTransferControlPayload.query(reelId, localRevision, ReelTransferControlPayload.PROJECTOR_STREAM));
            }
        }
        // Reels no longer near the player are forgotten, so coming back into range asks again.
        requested.keySet().retainAll(seen);
    }

    /**
     * Collects the ids of reels with recorded footage anywhere in the inventory, including film
     * loaded in cameras.
     */
    private static Set<UUID> recordedReels(ServerPlayer player) {
        Set<UUID> reels = new HashSet<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            recordedReelId(player.getInventory().getItem(slot)).ifPresent(reels::add);
        }
        return reels;
    }

    /**
     * Collects every reel id in the inventory, unused film included, to serve as the baseline the
     * next scan compares against.
     */
    private static Set<UUID> heldReels(ServerPlayer player) {
        Set<UUID> reels = new HashSet<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            reelId(player.getInventory().getItem(slot)).ifPresent(reels::add);
        }
        return reels;
    }

    /**
     * Resolves a stack to the id of a reel with footage: a camera is resolved through its loaded
     * film, developed film always counts, and other video film counts only with at least one used
     * frame. Anything else gives empty.
     */
    private static Optional<UUID> recordedReelId(ItemStack stack) {
        if (stack.getItem() instanceof FilmCameraItem camera) return recordedReelId(camera.getLoadedFilm(stack));
        if (!(stack.getItem() instanceof VideoFilmItem) && !FilmcraftItems.isDevelopedFilm(stack))
            return Optional.empty();
        if (!FilmcraftItems.isDevelopedFilm(stack) && VideoFilmItem.getUsedFrames(stack) <= 0)
            return Optional.empty();
        return VideoFilmItem.getReelId(stack);
    }

    /**
     * Same resolution as recordedReelId, but without the used-frame check.
     */
    private static Optional<UUID> reelId(ItemStack stack) {
        if (stack.getItem() instanceof FilmCameraItem camera) return reelId(camera.getLoadedFilm(stack));
        if (!(stack.getItem() instanceof VideoFilmItem) && !FilmcraftItems.isDevelopedFilm(stack)) return Optional.empty();
        return VideoFilmItem.getReelId(stack);
    }

    /**
     * Names the reel for the prompt from the first inventory stack, or film loaded in a camera,
     * carrying that id; otherwise it falls back to the offered folder name, or "film reel" when
     * that is null or blank.
     */
    private static String reelDisplayName(ServerPlayer player, UUID reelId, String fallback) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof FilmCameraItem camera) stack = camera.getLoadedFilm(stack);
            if (VideoFilmItem.getReelId(stack).filter(reelId::equals).isPresent()) {
                return stack.getHoverName().getString();
            }
        }
        return fallback == null || fallback.isBlank() ? "film reel" : fallback;
    }

    /**
     * Makes a client-given name usable as a folder: backslash, slash, colon, asterisk, question
     * mark, quote, angle brackets, pipe and control characters become underscores; the result is
     * trimmed and cut to 120 characters. An empty result becomes "Transferred Reel". Example: "
     * a/b " becomes "a_b".
     */
    private static String safeFolderName(String name) {
        String safe = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return safe.isEmpty() ? "Transferred Reel" : safe.substring(0, Math.min(120, safe.length()));
    }

    /**
     * Formats byte counts for logs with one decimal, dividing by 1024 until the value is under
     * 1024 or the unit reaches GB. Example: 1536 gives "1.5 KB", 3221225472 gives "3.0 GB", and
     * sizes past 1024 GB still show in GB.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        String[] units = {"KB", "MB", "GB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024.0;
            unit++;
        } while (value >= 1024.0 && unit < units.length - 1);
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * Log label; every mode other than projector stream, server store included, shows as
     * "reel-download".
     */
    private static String modeName(byte mode) {
        return mode == ReelTransferControlPayload.PROJECTOR_STREAM ? "projector" : "reel-download";
    }

    /**
     * Tells the source, if online, to stop sending this transfer's bytes.
     */
    private static void cancelSourceUpload(MinecraftServer server, Transfer transfer) {
        ServerPlayer source = server.getPlayerList().getPlayer(transfer.source);
        if (source == null) return;
        PacketDistributor.sendToPlayer(source, new ReelTransferInstructionPayload(
                ReelTransferInstructionPayload.CANCEL_UPLOAD, transfer.mode, transfer.reelId, transfer.id,
                transfer.target, transfer.revision, transfer.advertisedSize, transfer.folderName));
    }

    /**
     * Mutable record of one transfer; source is ReelTransferControlPayload.NONE for server
     * downloads, and target is NONE for uploads to the server.
     */
    private static final class Transfer {
        private final UUID id;
        private final UUID reelId;
        private final UUID source;
        private final UUID target;
        /**
         * Size the source claimed in its offer; relayed chunks are checked against archiveSize
         * instead.
         */
        private final long advertisedSize;
        private final long revision;
        /**
         * Revision the recipient asked to go beyond; it is put back into the waiting request
         * whenever the transfer is retried.
         */
        private final long requestedRevision;
        private final byte mode;
        private final String folderName;
        /**
         * Set when the recipient accepts, or at creation for server-side transfers; uploads and
         * DOWNLOAD_READY are ignored until then.
         */
        private boolean accepted;
        /**
         * Index the next upload chunk must carry, advanced once per accepted chunk.
         */
        private int nextChunk;
        /**
         * Bytes counted so far, resume offset included.
         */
        private long bytesRelayed;
        /**
         * Total size fixed by the first chunk; 0 until that chunk arrives.
         */
        private long archiveSize;
        private long resumeOffset;
        private boolean serverStore;
        private boolean serverDownload;
        /**
         * Temporary upload file for a server-store transfer, or the stored archive for a server
         * download; null otherwise.
         */
        private Path serverArchive;

        private Transfer(UUID id, UUID reelId, UUID source, UUID target, long advertisedSize,
                         long revision, long requestedRevision, byte mode, String folderName) {
            this.id = id;
            this.reelId = reelId;
            this.source = source;
            this.target = target;
            this.advertisedSize = advertisedSize;
            this.revision = revision;
            this.requestedRevision = requestedRevision;
            this.mode = mode;
            this.folderName = folderName;
        }
    }

    /**
     * Waiting-request key, so one player holds separate requests per mode.
     */
    private record RequestKey(UUID player, byte mode) {
    }

    /**
     * Revision the waiting player already has; only holders above it are probed or offered.
     */
    private record Request(long revision, byte mode) {
    }

    /**
     * Open read of a stored archive for one server download; the stream belongs to this object and
     * is closed by close(), which ignores close errors.
     */
    private static final class ServerDownload {
        private final UUID transferId;
        private final UUID reelId;
        private final UUID target;
        private final InputStream input;
        private final long totalSize;
        /**
         * Bytes still to send; 0 marks the stream finished.
         */
        private long remaining;
        /**
         * Chunk index for the next send, continuing from the resume chunk.
         */
        private int nextChunk;

        private ServerDownload(UUID transferId, UUID reelId, UUID target, InputStream input,
                               long totalSize, long remaining, int nextChunk) {
            this.transferId = transferId;
            this.reelId = reelId;
            this.target = target;
            this.input = input;
            this.totalSize = totalSize;
            this.remaining = remaining;
            this.nextChunk = nextChunk;
        }

        private void close() {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
