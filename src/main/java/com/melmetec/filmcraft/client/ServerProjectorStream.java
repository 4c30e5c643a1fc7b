/*
 * Receives projector video frames and audio streamed from the server and keeps them per projector,
 * keyed by dimension and block position. Frame PNGs are decoded on one background thread, and the
 * decoded image and its metadata are then stored in a Stream on the client thread. frame() uploads
 * the latest pending image into a dynamic texture when a renderer asks for it. Audio comes in
 * ordered chunks per session and source, is assembled in memory, and is decoded on a second
 * background thread; the result is attached on the client thread. STREAMS and AUDIO are
 * unsynchronized HashMaps, and the decoder tasks reach them only through
 * Minecraft.getInstance().execute. Session changes, source changes, staleness, invalidate() and
 * leaving the level release textures and drop audio.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.ServerProjectorAudioPayload;
import com.melmetec.filmcraft.network.ServerProjectorFramePayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class ServerProjectorStream {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This is 30 seconds in nanoseconds; clientTick closes any stream whose lastAccess is older
     * than that.
     */
    private static final long STALE_NANOS = 30_000_000_000L;
    /**
     * This is a 64 MiB cap on an assembled audio payload; any declared size above it is rejected
     * before anything is buffered.
     */
    private static final long MAX_AUDIO_BYTES = 64L * 1024L * 1024L;

    private static final Map<Key, Stream> STREAMS = new HashMap<>();
    private static final Map<AudioKey, AudioAssembly> AUDIO = new HashMap<>();
    /**
     * Frames and audio get separate single-thread executors, so a long audio decode cannot hold up
     * frame decoding.
     */
    private static final ExecutorService DECODER = newDecoder("Frame by Frame server stream decoder");
    private static final ExecutorService AUDIO_DECODER = newDecoder("Frame by Frame server audio decoder");

    private ServerProjectorStream() {
    }

    public static void handleFrame(ServerProjectorFramePayload payload) {
        var key = new Key(payload.dimension(), payload.projectorPos());
        long session = payload.streamSession();
        // The bytes are copied so that the decoder task works on its own array.
        byte[] png = payload.png().clone();
        DECODER.execute(() -> {
            try {
                var image = NativeImage.read(new ByteArrayInputStream(png));
                Minecraft.getInstance().execute(() -> {
                    Stream stream = STREAMS.get(key);
                    // A new Stream replaces the old one when there is none, when the session
                    // differs, or when the reel differs. The old texture is released, and this
                    // projector's audio from other sessions is dropped.
                    if (stream == null || stream.session != session || !stream.reelId.equals(payload.reelId())) {
                        if (stream != null) stream.close();
                        stream = new Stream(payload.reelId(), session);
                        STREAMS.put(key, stream);
                        removeAudioExcept(key, session);
                    }
                    // timelineFrame starts at -1, so the first frame 0 is accepted. An equal frame
                    // number replaces the pending image rather than being dropped.
                    if (payload.timelineFrame() < stream.timelineFrame) {
                        // Drop a frame that finished decoding after a newer one; the film never moves backwards.
                        image.close();
                        return;
                    }
                    // Only the newest decoded image waits for upload; an older one that was never
                    // uploaded is closed here.
                    NativeImage old = stream.pending.getAndSet(image);
                    if (old != null) old.close();
                    stream.timelineFrame = payload.timelineFrame();
                    // Example: when the source number changes from 2 to 3, audio for sources other
                    // than 3 in this session is removed.
                    if (stream.sourceNumber != payload.sourceNumber()) {
                        // Audio of other sources in this session is no longer needed.
                        int source = payload.sourceNumber();
                        AUDIO.keySet().removeIf(audioKey -> audioKey.key.equals(key)
                            && audioKey.session == session
                            && audioKey.sourceNumber != source);
                    }
                    stream.sourceNumber = payload.sourceNumber();
                    stream.frameInSource = payload.frameInSource();
                    stream.ended = payload.ended();
                    stream.colorFilm = payload.colorFilm();
                    stream.lastAccess = System.nanoTime();
                });
            } catch (IOException exception) {
                LOGGER.warn("Could not decode a streamed projector frame", exception);
            }
        });
    }

    public static void handleAudio(ServerProjectorAudioPayload payload) {
        var key = new Key(payload.dimension(), payload.projectorPos());
        var audioKey = new AudioKey(key, payload.streamSession(), payload.sourceNumber());
        // Sizes of 0 or less, or above the cap, discard any partial assembly for this key.
        if (payload.totalSize() <= 0L || payload.totalSize() > MAX_AUDIO_BYTES) {
            AUDIO.remove(audioKey);
            return;
        }
        AudioAssembly assembly = AUDIO.computeIfAbsent(audioKey,
            ignored -> new AudioAssembly(payload.reelId(), payload.totalSize()));
        // Chunks must arrive in order from 0 with a constant reel and total size. Any mismatch
        // drops the whole assembly, and a later chunk 0 starts a fresh one.
        if (!assembly.reelId.equals(payload.reelId()) || assembly.totalSize != payload.totalSize()
                || assembly.nextChunk != payload.chunkIndex()) {
            AUDIO.remove(audioKey);
            return;
        }
        // The assembled audio has already been handed to the decoder.
        if (assembly.output == null) return;
        assembly.output.writeBytes(payload.data());
        assembly.nextChunk++;
        if (!payload.last()) return;
        // Example: a declared total of 1000 bytes whose chunks add up to 990 is discarded rather
        // than decoded.
        if (assembly.output.size() != assembly.totalSize) {
            AUDIO.remove(audioKey);
            return;
        }
        byte[] encoded = assembly.output.toByteArray();
        // A null output marks the bytes as handed off, so further chunks for this key are ignored.
        assembly.output = null;
        AUDIO_DECODER.execute(() -> {
            try {
                RecordedOggFlacDecoder.DecodedAudio decoded = RecordedOggFlacDecoder.decode(encoded);
                Minecraft.getInstance().execute(() -> {
                    AudioAssembly current = AUDIO.get(audioKey);
                    // The decoded audio is attached only if this same assembly is still
                    // registered; if it was removed or replaced meanwhile, the result is
                    // discarded.
                    if (current == assembly) current.decoded = decoded;
                });
            } catch (IOException exception) {
                // The two-argument remove drops only this assembly, not a newer one under the same
                // key.
                Minecraft.getInstance().execute(() -> AUDIO.remove(audioKey, assembly));
                LOGGER.warn("Could not decode streamed projector audio", exception);
            }
        });
    }

    /**
     * Returns null when there is no level, no stream, a reel mismatch, or no texture yet. The
     * upload of a pending image happens on the calling thread.
     */
    static ProjectorMovieTexture.ProjectionFrame frame(ProjectorBlockEntity projector) {
        if (projector.getLevel() == null) return null;
        var key = new Key(projector.getLevel().dimension().location(), projector.getBlockPos().immutable());
        Stream stream = STREAMS.get(key);
        UUID reelId = VideoFilmItem.getReelId(projector.getFilm()).orElse(null);
        if (stream == null || reelId == null || !reelId.equals(stream.reelId)) return null;
        stream.lastAccess = System.nanoTime();
        stream.uploadPending(key);
        if (stream.textureLocation == null) return null;
        RecordedOggFlacDecoder.DecodedAudio audio = null;
        AudioAssembly assembly = AUDIO.get(new AudioKey(key, stream.session, stream.sourceNumber));
        if (assembly != null) audio = assembly.decoded;
        // advancing is false when the projector is stopped, the game is paused or the stream has
        // ended.
        boolean advancing = projector.isPlaying() && !Minecraft.getInstance().isPaused() && !stream.ended;
        return new ProjectorMovieTexture.ProjectionFrame(
            stream.textureLocation, stream.width, stream.height, null, stream.frameInSource,
            stream.session, stream.ended, advancing, null, (int) Math.floorMod(stream.timelineFrame, 3L),
            stream.colorFilm, audio);
    }

    static void clientTick() {
        // Without a level, release every retained stream.
        if (Minecraft.getInstance().level == null) {
            STREAMS.values().forEach(Stream::close);
            STREAMS.clear();
            AUDIO.clear();
            return;
        }

        // The age is measured against lastAccess, which both arriving frames and frame() refresh,
        // so a stream that is still being shown does not go stale.
        long now = System.nanoTime();
        var iterator = STREAMS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (now - entry.getValue().lastAccess > STALE_NANOS) {
                entry.getValue().close();
                removeAudio(entry.getKey());
                iterator.remove();
            }
        }
    }

    /**
     * Reports the end only if the stream still belongs to the reel currently loaded in the
     * projector.
     */
    static boolean ended(ProjectorBlockEntity projector) {
        if (projector.getLevel() == null) return false;
        UUID reelId = VideoFilmItem.getReelId(projector.getFilm()).orElse(null);
        if (reelId == null) return false;
        Stream stream = STREAMS.get(new Key(
            projector.getLevel().dimension().location(), projector.getBlockPos().immutable()));
        return stream != null && reelId.equals(stream.reelId) && stream.ended;
    }

    /**
     * Closes every projector stream showing this reel and drops all of its audio, whatever the
     * session.
     */
    static void invalidate(UUID reelId) {
        var iterator = STREAMS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getValue().reelId.equals(reelId)) {
                entry.getValue().close();
                removeAudio(entry.getKey());
                iterator.remove();
            }
        }
    }

    private static void removeAudio(Key key) {
        AUDIO.keySet().removeIf(audioKey -> audioKey.key.equals(key));
    }

    /**
     * Keeps only audio from the given session for this projector.
     */
    private static void removeAudioExcept(Key key, long session) {
        AUDIO.keySet().removeIf(audioKey -> audioKey.key.equals(key) && audioKey.session != session);
    }

    /**
     * The threads are daemons so they never keep the JVM alive, and they run just below normal
     * priority.
     */
    private static ExecutorService newDecoder(String name) {
        return Executors.newSingleThreadExecutor(task -> {
            var thread = new Thread(task, name);
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
    }

    private record Key(ResourceLocation dimension, BlockPos pos) {
    }

    private record AudioKey(Key key, long session, int sourceNumber) {
    }

    private static final class Stream {
        private final UUID reelId;
        private final long session;
        /**
         * The AtomicReference hands each image to exactly one taker: either the upload or a close.
         */
        private final AtomicReference<NativeImage> pending = new AtomicReference<>();
        private ResourceLocation textureLocation;
        private DynamicTexture texture;
        private int width;
        private int height;
        /**
         * -1 lets any first frame numbered 0 or more pass the ordering check.
         */
        private long timelineFrame = -1;
        private int sourceNumber;
        private int frameInSource;
        private boolean ended;
        private boolean colorFilm;
        private long lastAccess = System.nanoTime();

        private Stream(UUID reelId, long session) {
            this.reelId = reelId;
            this.session = session;
        }

        /**
         * The texture is reused in place when the size matches. Otherwise the old location is
         * released and a new texture is registered under a name built from the packed position and
         * the session.
         */
        private void uploadPending(Key key) {
            NativeImage image = pending.getAndSet(null);
            if (image == null) return;
            if (texture != null && width == image.getWidth() && height == image.getHeight()) {
                texture.setPixels(image);
                texture.upload();
                return;
            }
            if (textureLocation != null) Minecraft.getInstance().getTextureManager().release(textureLocation);
            width = image.getWidth();
            height = image.getHeight();
            texture = new DynamicTexture(image);
            textureLocation = Minecraft.getInstance().getTextureManager().register(
                "filmcraft_server_projector_" + key.pos.asLong() + "_" + session, texture);
        }

        /**
         * After close, textureLocation is null, so frame() returns null for this stream.
         */
        private void close() {
            NativeImage image = pending.getAndSet(null);
            if (image != null) image.close();
            if (textureLocation != null) Minecraft.getInstance().getTextureManager().release(textureLocation);
            textureLocation = null;
            texture = null;
        }
    }

    private static final class AudioAssembly {
        private final UUID reelId;
        private final long totalSize;
        /**
         * output is null once the bytes have gone to the decoder.
         */
        private ByteArrayOutputStream output = new ByteArrayOutputStream();
        private int nextChunk;
        /**
         * decoded is volatile because it is written inside a task posted to the client and read by
         * frame().
         */
        private volatile RecordedOggFlacDecoder.DecodedAudio decoded;

        private AudioAssembly(UUID reelId, long totalSize) {
            this.reelId = reelId;
            this.totalSize = totalSize;
        }
    }
}
