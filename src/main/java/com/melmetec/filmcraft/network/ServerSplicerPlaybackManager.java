/*
 * Serves Splicer previews from the server. A player with the splicer menu open gets a preview
 * session once the request is checked against that menu. A worker pool then scans each reel's zip
 * archive for numbered GIF clips and OGG audio, and queues per-clip metadata with a three-frame
 * PNG thumbnail strip back to the server thread. Frame requests are coalesced per session, so only
 * the newest is decoded and composed, with an optional donor blend and colour fade, into one PNG.
 * Audio is read from the archive in chunks that tick hands out round-robin. Sessions sit in a
 * concurrent map keyed by the client's session id, and AUDIO_SENDS is guarded by its own monitor.
 * Worker threads hand every packet to server.execute instead of sending it themselves.
 */
package com.melmetec.filmcraft.network;

import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.w3c.dom.Node;

final class ServerSplicerPlaybackManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Edge length in pixels of one thumbnail cell; the strip of three cells is 156 by 52.
     */
    private static final int THUMBNAIL_SIZE = 52;
    /**
     * Fallback frame duration of 62.5 ms, that is 16 frames per second, used when a GIF has no
     * readable delay.
     */
    private static final long DEFAULT_FRAME_NANOS = 62_500_000L;
    /**
     * Audio entries above 64 MiB are not streamed at all.
     */
    private static final long MAX_AUDIO_BYTES = 64L * 1024L * 1024L;
    /**
     * Budget of audio packets per tick call, shared by every stream of every player.
     */
    private static final int AUDIO_CHUNKS_PER_TICK = 16;
    /**
     * Concurrent because worker threads read it to check that their session is still the
     * registered one.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Plain list, so every read and write synchronizes on the list itself.
     */
    private static final List<AudioSend> AUDIO_SENDS = new ArrayList<>();
    /**
     * Two daemon threads do all archive scanning, thumbnailing and frame decoding, so the caller
     * never waits on zip or image I/O.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Frame by Frame server Splicer media");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    private ServerSplicerPlaybackManager() {
    }

    /**
     * The request is ignored unless the archive feature is enabled and the payload matches the
     * player's open splicer menu in container id, position and dimension.
     */
    static void open(ServerSplicerOpenPayload payload, ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (!ServerReelArchiveManager.enabled(server)
                || !(player.containerMenu instanceof VideoSplicerMenu menu)
                || menu.containerId != payload.containerId()
                || !menu.splicerPos().equals(payload.splicerPos())
                || !player.serverLevel().dimension().location().equals(payload.dimension())) {
            return;
        }

        List<ItemStack> films = menu.getFilms();
        List<UUID> actual = films.stream()
                .map(VideoFilmItem::getReelId)
                .flatMap(Optional::stream)
                .toList();
        // The client's reel list must equal, in order, the reel ids of the films in the menu; an
        // empty list or any mismatch aborts.
        if (actual.isEmpty() || !actual.equals(payload.reelIds())) {
            return;
        }

        // Keeping only films that have a reel id makes these indices line up with actual; films
        // [A, blank, B] give actual [A, B], and index 1 maps to film B.
        List<ItemStack> reelFilms = films.stream()
                .filter(film -> VideoFilmItem.getReelId(film).isPresent())
                .toList();
        List<SourceReel> sources = new ArrayList<>(actual.size());
        for (int index = 0; index < actual.size(); index++) {
            UUID reelId = actual.get(index);
            ServerReelArchiveManager.StoredReel stored = ServerReelArchiveManager.find(server, reelId).orElse(null);
            // Reels without a stored archive are skipped, so sources can be shorter than actual.
            if (stored == null) {
                continue;
            }
            ItemStack film = reelFilms.get(index);
            // A film counts as colour if it is the developed colour film item or a VideoFilmItem
            // that reports isColor.
            boolean color = film.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get())
                    || film.getItem() instanceof VideoFilmItem videoFilm && videoFilm.isColor();
            sources.add(new SourceReel(reelId, stored.archive(), stored.revision(), color));
        }

        // Closing and dropping this player's earlier sessions before the put means open leaves
        // each player with at most one session.
        SESSIONS.values().removeIf(session -> {
            if (!session.playerId.equals(player.getUUID())) {
                return false;
            }
            session.close();
            return true;
        });
        // Only the first reel's saved edit goes to the client, or an empty string when the block
        // there is not a splicer.
        String editJson = player.serverLevel().getBlockEntity(payload.splicerPos()) instanceof VideoSplicerBlockEntity splicer
                ? splicer.serverEditJson(actual.getFirst())
                : "";
        // The session is registered before preparation starts, so a close packet can find and
        // cancel it while the scan runs.
        Session session = new Session(payload.session(), player.getUUID(), server, List.copyOf(sources), editJson);
        SESSIONS.put(payload.session(), session);
        WORKERS.execute(() -> prepareAndPublish(session));
    }

    /**
     * Runs on a worker thread. Scans the archives, builds each thumbnail, then queues one clip
     * payload per clip to the server thread in clip order.
     */
    private static void prepareAndPublish(Session session) {
        try {
            session.prepare();
            List<Clip> clips = session.clips;
            // With no clips, one sentinel payload with index -1, no reel and last set tells the
            // client there is nothing to show; it still carries the edit JSON.
            if (clips.isEmpty()) {
                session.server.execute(() -> sendClip(session, new ServerSplicerClipPayload(session.id, -1,
                        ServerSplicerFrameRequestPayload.NONE, 0, 0, DEFAULT_FRAME_NANOS, false, false, true, new byte[0],
                        session.editJson)));
                return;
            }

            for (int index = 0; index < clips.size(); index++) {
                // Stops early if the session was closed or replaced while earlier thumbnails were
                // being built.
                if (session.closed || SESSIONS.get(session.id) != session) {
                    return;
                }
                Clip clip = clips.get(index);
                byte[] thumbnail = session.thumbnail(clip);
                boolean last = index == clips.size() - 1;
                // Only the last payload carries the edit JSON; the others send an empty string.
                ServerSplicerClipPayload payload = new ServerSplicerClipPayload(session.id, index, clip.reelId,
                        clip.number, clip.frames, clip.frameNanos, clip.audioEntry != null, clip.color, last, thumbnail,
                        last ? session.editJson : "");
                session.server.execute(() -> sendClip(session, payload));
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not open server-native Splicer session {}", session.id, exception);
            session.server.execute(() -> sendClip(session, new ServerSplicerClipPayload(session.id, -1,
                    ServerSplicerFrameRequestPayload.NONE, 0, 0, DEFAULT_FRAME_NANOS, false, false, true, new byte[0],
                    session.editJson)));
        }
    }

    /**
     * Runs on the server thread and checks again, because the session may have closed after the
     * payload was queued. An offline player simply gets nothing.
     */
    private static void sendClip(Session session, ServerSplicerClipPayload payload) {
        if (session.closed || SESSIONS.get(session.id) != session) {
            return;
        }
        ServerPlayer player = session.server.getPlayerList().getPlayer(session.playerId);
        if (player != null) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Requests for unknown sessions, or for sessions owned by another player, are dropped.
     */
    static void requestFrame(ServerSplicerFrameRequestPayload payload, ServerPlayer player) {
        Session session = SESSIONS.get(payload.session());
        if (session == null || !session.playerId.equals(player.getUUID())) {
            return;
        }
        session.requestFrame(payload);
    }

    /**
     * Starts an audio stream for a clip that has an audio entry. Clips that are still unscanned or
     * unknown are ignored.
     */
    static void requestAudio(ServerSplicerAudioRequestPayload payload, ServerPlayer player) {
        Session session = SESSIONS.get(payload.session());
        if (session == null || !session.playerId.equals(player.getUUID())) {
            return;
        }
        Clip clip = session.clip(payload.reelId(), payload.sourceNumber());
        if (clip == null || clip.audioEntry == null) {
            return;
        }
        synchronized (AUDIO_SENDS) {
            // A repeat request is ignored while the same stream is still queued; once the stream
            // finishes and leaves the queue, a new request restarts it from chunk 0.
            boolean active = AUDIO_SENDS.stream().anyMatch(send -> send.playerId.equals(player.getUUID())
                    && send.session.equals(payload.session())
                    && send.reelId.equals(payload.reelId())
                    && send.sourceNumber == payload.sourceNumber());
            if (active) {
                return;
            }
            try {
                AudioSend send = AudioSend.open(player.getUUID(), session.id, clip);
                // open returns null for a missing, empty or oversized entry, and then nothing is
                // sent.
                if (send != null) {
                    AUDIO_SENDS.add(send);
                }
            } catch (IOException exception) {
                LOGGER.warn("Could not stream Splicer audio for reel {} clip {}",
                        payload.reelId(), payload.sourceNumber(), exception);
            }
        }
    }

    /**
     * Uses the same menu, position and dimension checks as open, and additionally needs a splicer
     * block entity at that position.
     */
    static void saveEdit(ServerSplicerEditPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof VideoSplicerMenu menu)
                || menu.containerId != payload.containerId()
                || !menu.splicerPos().equals(payload.splicerPos())
                || !player.serverLevel().dimension().location().equals(payload.dimension())
                || !(player.serverLevel().getBlockEntity(payload.splicerPos()) instanceof VideoSplicerBlockEntity splicer)) {
            return;
        }
        boolean present = menu.getFilms().stream()
                .anyMatch(film -> VideoFilmItem.getReelId(film).filter(payload.reelId()::equals).isPresent());
        // A reel that is not loaded may only have an existing edit cleared.
        if (!present && (!payload.editJson().isBlank() || splicer.serverEditJson(payload.reelId()).isBlank())) {
            return;
        }
        splicer.setServerEdit(payload.reelId(), payload.editJson());
    }

    /**
     * The two-argument remove succeeds only for the caller that actually took this session out of
     * the map, so only that caller closes it.
     */
    static void close(ServerSplicerClosePayload payload, ServerPlayer player) {
        Session session = SESSIONS.get(payload.session());
        if (session == null || !session.playerId.equals(player.getUUID())) {
            return;
        }
        if (SESSIONS.remove(payload.session(), session)) {
            session.close();
        }
    }

    /**
     * Each send is taken from the head and, if unfinished, re-added at the tail, so concurrent
     * streams share the 16-chunk budget; two streams get 8 chunks each per call.
     */
    static void tick(MinecraftServer server) {
        synchronized (AUDIO_SENDS) {
            for (int sent = 0; sent < AUDIO_CHUNKS_PER_TICK && !AUDIO_SENDS.isEmpty(); sent++) {
                AudioSend send = AUDIO_SENDS.removeFirst();
                ServerPlayer player = server.getPlayerList().getPlayer(send.playerId);
                // A stream whose player is gone or whose session has ended is closed and dropped;
                // it still counts toward the per-call budget.
                if (player == null || !SESSIONS.containsKey(send.session)) {
                    send.close();
                    continue;
                }
                try {
                    // A chunk is MAX_CHUNK bytes or whatever is left of the declared size,
                    // whichever is smaller.
                    int amount = (int) Math.min(ServerSplicerAudioPayload.MAX_CHUNK, send.remaining);
                    byte[] data = send.input.readNBytes(amount);
                    // If the data ends early, the stream is closed without ever sending a packet
                    // marked last.
                    if (data.length == 0) {
                        send.close();
                        continue;
                    }
                    send.remaining -= data.length;
                    // last becomes true once the declared entry size has been read in full. The
                    // chunk index is sent and then incremented.
                    boolean last = send.remaining == 0L;
                    PacketDistributor.sendToPlayer(player, new ServerSplicerAudioPayload(send.session, send.reelId,
                            send.sourceNumber, send.chunkIndex++, last, send.totalSize, data));
                    if (last) {
                        send.close();
                    } else {
                        AUDIO_SENDS.add(send);
                    }
                } catch (IOException exception) {
                    send.close();
                }
            }
        }
    }

    /**
     * Releases every session and audio stream owned by a departing player.
     */
    static void playerLeft(UUID playerId) {
        SESSIONS.values().removeIf(session -> {
            if (!session.playerId.equals(playerId)) {
                return false;
            }
            session.close();
            return true;
        });
        synchronized (AUDIO_SENDS) {
            AUDIO_SENDS.removeIf(send -> {
                if (!send.playerId.equals(playerId)) {
                    return false;
                }
                send.close();
                return true;
            });
        }
    }

    /**
     * Closes every session and stream; a worker still running sees closed, and read throws for it.
     */
    static void clear() {
        SESSIONS.values().forEach(Session::close);
        SESSIONS.clear();
        synchronized (AUDIO_SENDS) {
            AUDIO_SENDS.forEach(AudioSend::close);
            AUDIO_SENDS.clear();
        }
    }

    /**
     * One player's preview session. clips is written once by prepare on a worker and read from
     * other threads, hence volatile. The open fields cache one GIF reader for the last clip read
     * and are guarded by the session monitor through read and close.
     */
    private static final class Session {
        private final UUID id;
        private final UUID playerId;
        private final MinecraftServer server;
        private final List<SourceReel> sources;
        private final String editJson;
        /**
         * Holds only the newest pending frame request; older ones are overwritten and never
         * decoded.
         */
        private final AtomicReference<ServerSplicerFrameRequestPayload> requested = new AtomicReference<>();
        /**
         * True while a decode loop is scheduled or running, so at most one worker decodes for this
         * session at a time.
         */
        private final AtomicBoolean decoding = new AtomicBoolean();
        private volatile List<Clip> clips = List.of();
        private volatile boolean closed;
        private Clip openClip;
        private ZipFile openZip;
        private InputStream openInput;
        private ImageInputStream openImageInput;
        private ImageReader openReader;

        private Session(UUID id, UUID playerId, MinecraftServer server, List<SourceReel> sources, String editJson) {
            this.id = id;
            this.playerId = playerId;
            this.server = server;
            this.sources = sources;
            this.editJson = editJson == null ? "" : editJson;
        }

        /**
         * Collects GIF entries under "recorded clips/" sorted by number, falls back to a lone
         * "developed.gif", and pairs clips with numbered OGG files under "audio/".
         */
        private void prepare() throws IOException {
            List<Clip> found = new ArrayList<>();
            for (SourceReel source : sources) {
                try (ZipFile zip = new ZipFile(source.archive.toFile())) {
                    List<String> names = zip.stream()
                            .filter(entry -> !entry.isDirectory())
                            .map(ZipEntry::getName)
                            .filter(name -> name.startsWith("recorded clips/") && name.toLowerCase().endsWith(".gif"))
                            .sorted(Comparator.comparingInt(ServerSplicerPlaybackManager::numericName))
                            .toList();
                    if (names.isEmpty() && zip.getEntry("developed.gif") != null) {
                        names = List.of("developed.gif");
                    }
                    Map<Integer, String> audio = new HashMap<>();
                    zip.stream().filter(entry -> !entry.isDirectory()).map(ZipEntry::getName)
                            .filter(name -> name.startsWith("audio/") && name.toLowerCase().endsWith(".ogg"))
                            .forEach(name -> {
                                int audioNumber = numericName(name);
                                // Audio files without a positive numeric name are ignored, so they
                                // can never attach to a clip.
                                if (audioNumber > 0) {
                                    audio.put(audioNumber, name);
                                }
                            });

                    // A clip with a non-numeric name takes its one-based position in the sorted
                    // list. For ["x.gif", "3.gif"], x gets 1 and 3 keeps 3. A name like "0.gif" is
                    // raised to 1, so two clips can share a number, and clip then returns the
                    // first.
                    int fallback = 1;
                    for (String name : names) {
                        int number = Math.max(1, numericName(name, fallback++));
                        GifInfo info = gifInfo(zip, name);
                        // GIFs with no frames are left out entirely.
                        if (info.frames <= 0) {
                            continue;
                        }
                        // Audio attaches by matching number, so "recorded clips/2.gif" pairs with
                        // "audio/2.ogg".
                        found.add(new Clip(source.reelId, source.archive, name, number, info.frames, info.frameNanos,
                                audio.get(number), source.color));
                    }
                }
            }
            // Published as an immutable list in one volatile write, so readers see either the
            // empty list or the whole result.
            clips = List.copyOf(found);
        }

        /**
         * Linear lookup by reel and clip number. Returns null for unknown clips, and for every
         * clip until prepare has finished.
         */
        private Clip clip(UUID reelId, int sourceNumber) {
            return clips.stream().filter(clip -> clip.reelId.equals(reelId) && clip.number == sourceNumber)
                    .findFirst().orElse(null);
        }

        /**
         * Opens its own zip and reader rather than the session's cached ones, so the preview
         * reader state is untouched.
         */
        private byte[] thumbnail(Clip clip) throws IOException {
            try (ZipFile zip = new ZipFile(clip.archive.toFile());
                    InputStream input = zip.getInputStream(zip.getEntry(clip.entry));
                    ImageInputStream imageInput = ImageIO.createImageInputStream(input)) {
                ImageReader reader = gifReader();
                try {
                    reader.setInput(imageInput, false, false);
                    // For a one-frame clip, middle and last are both 0, so all three cells show
                    // the same frame.
                    int middle = clip.frames / 2;
                    int last = clip.frames - 1;
                    BufferedImage strip = new BufferedImage(THUMBNAIL_SIZE * 3, THUMBNAIL_SIZE,
                            BufferedImage.TYPE_INT_ARGB);
                    Graphics2D graphics = strip.createGraphics();
                    try {
                        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                        // Cells from left to right show the first, middle and last frame.
                        drawThumbnail(graphics, reader.read(0), 0);
                        drawThumbnail(graphics, reader.read(middle), 1);
                        drawThumbnail(graphics, reader.read(last), 2);
                    } finally {
                        graphics.dispose();
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream(16 * 1024);
                    if (!ImageIO.write(strip, "png", output)) {
                        throw new IOException("No PNG encoder");
                    }
                    return output.toByteArray();
                } finally {
                    reader.dispose();
                }
            }
        }

        /**
         * Replaces any pending request, and schedules a decode loop only if none is running; a
         * running loop picks up the new value on its next pass.
         */
        private void requestFrame(ServerSplicerFrameRequestPayload payload) {
            requested.set(payload);
            if (decoding.compareAndSet(false, true)) {
                WORKERS.execute(this::decodeRequested);
            }
        }

        private void decodeRequested() {
            try {
                while (!closed) {
                    // getAndSet clears the slot, so a request that arrives during compose is still
                    // non-null when checked afterwards.
                    ServerSplicerFrameRequestPayload request = requested.getAndSet(null);
                    if (request == null) {
                        return;
                    }
                    byte[] png = compose(request);
                    // Drop the frame if a newer request arrived while composing.
                    if (png == null || closed || requested.get() != null) {
                        continue;
                    }
                    // The frame is sent from the server thread, which first re-checks that the
                    // session is still open and registered.
                    server.execute(() -> {
                        if (closed || SESSIONS.get(id) != this) {
                            return;
                        }
                        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                        if (player != null) {
                            PacketDistributor.sendToPlayer(player, new ServerSplicerFramePayload(id,
                                    request.requestId(), request.globalFrame(), png));
                        }
                    });
                }
            } catch (Exception exception) {
                LOGGER.warn("Could not decode a server Splicer preview frame", exception);
            } finally {
                decoding.set(false);
                // Re-checks after clearing the flag: a request stored between the loop's last
                // empty read and this point would otherwise stay undecoded until the next
                // requestFrame. This also restarts decoding after an exception.
                if (!closed && requested.get() != null && decoding.compareAndSet(false, true)) {
                    WORKERS.execute(this::decodeRequested);
                }
            }
        }

        /**
         * Reads the requested frame, optionally blends it with a donor frame, optionally fades it
         * toward a colour, and encodes it as PNG. Returns null when the clip is unknown.
         */
        private byte[] compose(ServerSplicerFrameRequestPayload request) throws IOException {
            Clip current = clip(request.reelId(), request.sourceNumber());
            if (current == null) {
                return null;
            }
            BufferedImage image = read(current, request.sourceFrame());
            if (request.hasDonor()) {
                Clip donor = clip(request.donorReelId(), request.donorSourceNumber());
                if (donor != null) {
                    // The donor is drawn first and the current frame goes on top at the blend
                    // opacity; a missing donor clip is ignored.
                    image = blend(read(donor, request.donorSourceFrame()), image, request.blend());
                }
            }
            // A fade colour of -1, or a non-positive amount, means no fade.
            if (request.fadeColor() != -1 && request.fadeAmount() > 0.0F) {
                image = fade(image, request.fadeColor(), request.fadeAmount());
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(64 * 1024);
            if (!ImageIO.write(image, "png", output)) {
                throw new IOException("No PNG encoder");
            }
            byte[] png = output.toByteArray();
            // An oversized frame throws; the decode loop logs it, and its finally block schedules
            // any newer request.
            if (png.length > ServerSplicerFramePayload.MAX_FRAME_BYTES) {
                throw new IOException("Splicer preview frame exceeds network limit");
            }
            return png;
        }

        /**
         * Synchronized with close, so the cached reader cannot be disposed mid-read. Consecutive
         * reads from one clip reuse the reader. The index is clamped, so with 10 frames a request
         * for 15 reads 9 and -3 reads 0.
         */
        private synchronized BufferedImage read(Clip clip, int frame) throws IOException {
            if (closed) {
                throw new IOException("Splicer session is closed");
            }
            if (!clip.equals(openClip)) {
                openReader(clip);
            }
            return openReader.read(Math.max(0, Math.min(clip.frames - 1, frame)));
        }

        /**
         * Releases the previous reader first. openClip is set only at the end, so a failure leaves
         * it null and the next read tries to open again.
         */
        private void openReader(Clip clip) throws IOException {
            closeReader();
            openZip = new ZipFile(clip.archive.toFile());
            ZipEntry entry = openZip.getEntry(clip.entry);
            if (entry == null) {
                throw new IOException("Splicer GIF entry is missing");
            }
            openInput = openZip.getInputStream(entry);
            openImageInput = ImageIO.createImageInputStream(openInput);
            if (openImageInput == null) {
                throw new IOException("Cannot open Splicer GIF");
            }
            openReader = gifReader();
            openReader.setInput(openImageInput, false, false);
            openClip = clip;
        }

        /**
         * Marks the session closed before releasing the reader, so decode loops stop; being
         * synchronized, it waits for any read in progress.
         */
        private synchronized void close() {
            closed = true;
            requested.set(null);
            closeReader();
        }

        /**
         * Releases resources in reverse order of opening, ignoring close errors, and nulls each
         * field so repeated calls do nothing.
         */
        private void closeReader() {
            if (openReader != null) {
                openReader.dispose();
            }
            openReader = null;
            try {
                if (openImageInput != null) {
                    openImageInput.close();
                }
            } catch (IOException ignored) {
            }
            openImageInput = null;
            try {
                if (openInput != null) {
                    openInput.close();
                }
            } catch (IOException ignored) {
            }
            openInput = null;
            try {
                if (openZip != null) {
                    openZip.close();
                }
            } catch (IOException ignored) {
            }
            openZip = null;
            openClip = null;
        }
    }

    /**
     * Counts frames with a full scan and takes the delay from the first frame only, so every frame
     * of a clip is treated as having the same duration.
     */
    private static GifInfo gifInfo(ZipFile zip, String entryName) throws IOException {
        try (InputStream input = zip.getInputStream(zip.getEntry(entryName));
                ImageInputStream stream = ImageIO.createImageInputStream(input)) {
            ImageReader reader = gifReader();
            try {
                reader.setInput(stream, false, false);
                int frames = reader.getNumImages(true);
                long delay = frames <= 0 ? DEFAULT_FRAME_NANOS : frameNanos(reader.getImageMetadata(0));
                return new GifInfo(frames, delay);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * GIF delays are in hundredths of a second, so delayTime 5 gives 50,000,000 ns, which is 20
     * fps, and 0 is raised to 1, that is 10 ms. A missing control extension or an unparsable value
     * gives the default.
     */
    private static long frameNanos(IIOMetadata metadata) {
        try {
            Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());
            IIOMetadataNode control = findNode(root, "GraphicControlExtension");
            if (control == null) {
                return DEFAULT_FRAME_NANOS;
            }
            int hundredths = Integer.parseInt(control.getAttribute("delayTime"));
            return Math.max(1, hundredths) * 10_000_000L;
        } catch (RuntimeException ignored) {
            return DEFAULT_FRAME_NANOS;
        }
    }

    /**
     * Depth-first search that returns the first node with the given name, or null if there is
     * none.
     */
    private static IIOMetadataNode findNode(Node node, String name) {
        if (node instanceof IIOMetadataNode metadata && name.equals(node.getNodeName())) {
            return metadata;
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            IIOMetadataNode result = findNode(child, name);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the first registered GIF reader; the caller must dispose it.
     */
    private static ImageReader gifReader() throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IOException("No GIF reader is available");
        }
        return readers.next();
    }

    /**
     * Scales the frame to cover its 52-pixel cell on both axes, centres it and clips to the cell.
     * A 104 by 52 frame keeps scale 1 and is drawn at x = index*52 - 26, so its middle half shows.
     */
    private static void drawThumbnail(Graphics2D graphics, BufferedImage frame, int index) {
        double scale = Math.max(THUMBNAIL_SIZE / (double) frame.getWidth(), THUMBNAIL_SIZE / (double) frame.getHeight());
        int width = Math.max(THUMBNAIL_SIZE, (int) Math.ceil(frame.getWidth() * scale));
        int height = Math.max(THUMBNAIL_SIZE, (int) Math.ceil(frame.getHeight() * scale));
        int x = index * THUMBNAIL_SIZE + (THUMBNAIL_SIZE - width) / 2;
        int y = (THUMBNAIL_SIZE - height) / 2;
        graphics.setClip(index * THUMBNAIL_SIZE, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        graphics.drawImage(frame, x, y, width, height, null);
        graphics.setClip(null);
    }

    /**
     * The result takes the size of to, and both images are stretched to it. amount is clamped to
     * 0..1: 0 leaves only from, and 1 draws to at full opacity over it.
     */
    private static BufferedImage blend(BufferedImage from, BufferedImage to, float amount) {
        BufferedImage result = new BufferedImage(to.getWidth(), to.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(from, 0, 0, result.getWidth(), result.getHeight(), null);
            graphics.setComposite(AlphaComposite.SrcOver.derive(Math.max(0.0F, Math.min(1.0F, amount))));
            graphics.drawImage(to, 0, 0, result.getWidth(), result.getHeight(), null);
        } finally {
            graphics.dispose();
        }
        return result;
    }

    /**
     * The colour keeps its own alpha channel, so the overlay's effective opacity is the clamped
     * amount times that alpha.
     */
    private static BufferedImage fade(BufferedImage image, int color, float amount) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        try {
            graphics.drawImage(image, 0, 0, null);
            graphics.setComposite(AlphaComposite.SrcOver.derive(Math.max(0.0F, Math.min(1.0F, amount))));
            graphics.setColor(new Color(color, true));
            graphics.fillRect(0, 0, result.getWidth(), result.getHeight());
        } finally {
            graphics.dispose();
        }
        return result;
    }

    private static int numericName(String path) {
        return numericName(path, -1);
    }

    /**
     * Strips the directory and the last extension, then parses what is left. "recorded
     * clips/12.gif" gives 12, while "intro.ogg" or a name like ".gif" gives the fallback.
     */
    private static int numericName(String path, int fallback) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private record SourceReel(UUID reelId, Path archive, long revision, boolean color) {
    }

    /**
     * Record equality over all fields is what read uses to decide whether the cached reader still
     * fits.
     */
    private record Clip(UUID reelId, Path archive, String entry, int number, int frames, long frameNanos,
            String audioEntry, boolean color) {
    }

    private record GifInfo(int frames, long frameNanos) {
    }

    /**
     * One queued audio stream; it owns its zip file and input until close. remaining counts down
     * from the entry's declared size.
     */
    private static final class AudioSend {
        private final UUID playerId;
        private final UUID session;
        private final UUID reelId;
        private final int sourceNumber;
        private final ZipFile zip;
        private final InputStream input;
        private final long totalSize;
        private long remaining;
        private int chunkIndex;

        private AudioSend(UUID playerId, UUID session, Clip clip, ZipFile zip, InputStream input, long totalSize) {
            this.playerId = playerId;
            this.session = session;
            this.reelId = clip.reelId;
            this.sourceNumber = clip.number;
            this.zip = zip;
            this.input = input;
            this.totalSize = totalSize;
            this.remaining = totalSize;
        }

        /**
         * Closes the zip itself when it rejects the entry; when it accepts, the new AudioSend owns
         * the zip.
         */
        private static AudioSend open(UUID playerId, UUID session, Clip clip) throws IOException {
            ZipFile zip = new ZipFile(clip.archive.toFile());
            ZipEntry entry = zip.getEntry(clip.audioEntry);
            if (entry == null || entry.getSize() <= 0L || entry.getSize() > MAX_AUDIO_BYTES) {
                zip.close();
                return null;
            }
            return new AudioSend(playerId, session, clip, zip, zip.getInputStream(entry), entry.getSize());
        }

        private void close() {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            try {
                zip.close();
            } catch (IOException ignored) {
            }
        }
    }
}
