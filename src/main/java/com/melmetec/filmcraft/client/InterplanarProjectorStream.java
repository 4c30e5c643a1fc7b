/*
 * Streams a projector's Interplanar video by running FFmpeg child processes and copying their
 * decoded frames into a Minecraft dynamic texture. When a projector is rendered, frame() finds or
 * creates a Playback for it in the shared PLAYBACKS map, which is keyed by dimension and block
 * position. Before each render frame, onRenderFrame advances every playback's clock and uploads
 * its newest frame. After each client tick, onClientTick removes playbacks whose projector is gone
 * or now holds a different film. Each Playback resolves the URL on the MEDIA pool, reads raw RGB
 * frames from a video process into a bounded queue of pooled direct buffers, can start a second
 * process for PCM audio, and releases frames at a fixed pace on the client thread. A generation
 * counter makes work left over from an earlier start discard itself.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.FilmcraftConfig;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Client-side relay for Interplanar video URLs.
 *
 * <p>FFmpeg decodes the resolved stream into 16 FPS RGB frames, which this class
 * uploads to a single per-projector dynamic texture. Audio is decoded to PCM and
 * played through OpenAL.
 */
final class InterplanarProjectorStream {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Full-quality output size. Pixelized playback uses 400x320 instead; see the Playback
     * constructor.
     */
    private static final int FULL_WIDTH = 1280;
    private static final int FULL_HEIGHT = 720;
    private static final int FPS = 16;
    /**
     * Evaluates to 16 * 12 / 16 = 12 frames, three quarters of a second at 16 FPS. Once this many
     * frames are waiting, the decoder thread blocks on offer until tick takes one.
     */
    private static final int FRAME_QUEUE_CAPACITY = FPS * 12 / 16;
    // Queued frames plus one pending upload and one being decoded.
    private static final int FRAME_BUFFER_COUNT = FRAME_QUEUE_CAPACITY + 2;
    // The pool starts small and grows on demand up to FRAME_BUFFER_COUNT.
    private static final int INITIAL_FRAME_BUFFER_COUNT = 3;
    // Frames queued before playback is started.
    private static final int STARTUP_BUFFER_FRAMES = FPS / 4;
    // Frames to refill after a stall before playback resumes.
    private static final int REBUFFER_FRAMES = FPS * 6 / 16;
    // Reconnect if a stream blips later on, but do not loop against a denied or
    // expired URL.
    private static final int MAX_STREAM_RESTARTS = 4;
    /**
     * Once a single decoder run has queued this many frames (five seconds at 16 FPS), the restart
     * counter is reset, so a later interruption can reconnect again.
     */
    private static final int HEALTHY_STREAM_FRAMES = 80;
    /**
     * 1,000,000,000 / 16 = 62,500,000 ns, so a frame is released every 62.5 ms.
     */
    private static final long FRAME_NANOS = 1_000_000_000L / FPS;
    // Frames are uploaded only while the projector was rendered recently.
    private static final long VISIBLE_UPLOAD_GRACE_NANOS = TimeUnit.MILLISECONDS.toNanos(250);
    /**
     * Resolved once when the class loads. If the field cannot be found or opened, class
     * initialization fails with ExceptionInInitializerError.
     */
    private static final Field NATIVE_IMAGE_PIXELS = nativeImagePixelsField();
    /**
     * One playback per projector location. Because the key is dimension plus position, a reloaded
     * block entity at the same spot finds its existing playback.
     */
    private static final Map<Key, Playback> PLAYBACKS = new ConcurrentHashMap<>();
    /**
     * Gives each playback a distinct number, which is used in its texture name and reported in
     * every ProjectionFrame.
     */
    private static final AtomicLong NEXT_SESSION = new AtomicLong();
    /**
     * A cached pool creates threads on demand for resolving, decoding, stderr capture, audio
     * startup and process shutdown, all of which can block. Daemon threads do not keep the JVM
     * alive.
     */
    private static final ExecutorService MEDIA = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Frame by Frame URL media stream");
        thread.setDaemon(true);
        // Below normal priority so the game threads win.
        thread.setPriority(4);
        return thread;
    });

    private InterplanarProjectorStream() {
    }

    /**
     * Warms the resolver for a URL without starting playback. It requests 360 lines for low
     * quality and FULL_HEIGHT otherwise, and runs on MEDIA once the native tools future completes.
     */
    static void prefetch(String url, boolean lowQuality) {
        NativeMediaTools.ensure().thenAcceptAsync(tools -> InterplanarMediaResolver
                .prefetch(url, tools, lowQuality ? 360 : FULL_HEIGHT), MEDIA);
    }

    /**
     * Returns null when the projector has no level or the playback has no texture yet. A playback
     * that no longer matches (different reel, pixelize setting or video) is replaced. The old one
     * first hands its texture to the new one, so the last picture stays up until the new stream
     * uploads, and is then closed.
     */
    static ProjectorMovieTexture.ProjectionFrame frame(ProjectorBlockEntity projector, VideoFilmItem.InterplanarVideo video) {
        if (projector.getLevel() == null) {
            return null;
        }
        // immutable() copies the position, so the map key cannot change if the block entity's
        // BlockPos object is mutable.
        Key key = new Key(projector.getLevel().dimension(), projector.getBlockPos().immutable());
        Playback playback = PLAYBACKS.get(key);
        if (playback == null || !playback.matches(projector, video)) {
            Playback previous = playback;
            // The pixelize setting is read from config once, here. matches() compares it again
            // later, so changing the setting replaces the playback.
            playback = new Playback(key, projector, video, FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.get());
            if (previous != null) {
                previous.handOffDisplayedFrame(playback);
                previous.close();
            }
            PLAYBACKS.put(key, playback);
        }
        // Records the render time, which gates texture uploads in uploadIfRecentlyRendered.
        playback.touch(projector);
        return playback.frame(projector);
    }

    /**
     * Closes the playback only if both the reel and the media revision differ. A plain unload
     * leaves the playback for onClientTick's timeout.
     */
    static void remove(ProjectorBlockEntity projector) {
        if (projector.getLevel() == null) {
            return;
        }
        Key key = new Key(projector.getLevel().dimension(), projector.getBlockPos().immutable());
        Playback playback = PLAYBACKS.get(key);
        // The two-argument remove succeeds only while the map still holds this exact playback, so
        // a replacement installed in the meantime is left alone.
        if (playback != null && playback.definitelyReplaced(projector) && PLAYBACKS.remove(key, playback)) {
            playback.close();
        }
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.nanoTime();
        for (Playback playback : PLAYBACKS.values()) {
            ProjectorBlockEntity projector = playback.projector(minecraft);
            if (projector != null) {
                playback.tick(minecraft, projector);
                playback.uploadIfRecentlyRendered(now);
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Each entry is decided in turn, in this order: close at once on a definite film change;
        // keep and reset the counter while a matching projector exists; otherwise count the tick
        // and close once the limit is reached.
        PLAYBACKS.entrySet().removeIf(entry -> {
            Playback playback = entry.getValue();
            ProjectorBlockEntity current = playback.currentProjector(minecraft);
            // Drop playbacks whose projector now holds a different film.
            if (current != null && playback.definitelyReplaced(current)) {
                playback.close();
                return true;
            }
            // A projector that is present but no longer matches counts as missing here, so it is
            // removed after the same timeout.
            if (playback.projector(minecraft) != null) {
                playback.missingTicks = 0;
                return false;
            }
            // Tolerate up to 40 ticks (two seconds) without the projector,
            // e.g. during chunk reloads.
            if (++playback.missingTicks < 40) {
                return false;
            }
            playback.close();
            return true;
        });
    }

    /**
     * Holds one stream's state. Fields written by media threads are volatile. The pending upload
     * and the prepared image are swapped under their own locks. The texture and timing fields are
     * touched from render-frame ticks, uploads and tasks posted with Minecraft.execute.
     */
    private static final class Playback {
        private final Key key;
        private final UUID reelId;
        private final long mediaRevision;
        private final VideoFilmItem.InterplanarVideo video;
        private final boolean pixelized;
        private final int width;
        private final int height;
        private final int frameBytes;
        /**
         * Taken from the shared counter when the playback is created; it never changes afterwards.
         */
        private final long sessionId = NEXT_SESSION.incrementAndGet();
        /**
         * Decoded frames waiting to be released by tick, at most FRAME_QUEUE_CAPACITY (12).
         */
        private final ArrayBlockingQueue<ByteBuffer> frames = new ArrayBlockingQueue<>(FRAME_QUEUE_CAPACITY);
        /**
         * Capacity matches the allocation cap of 14, so the pool can hold every buffer ever
         * allocated.
         */
        private final ArrayBlockingQueue<ByteBuffer> freeFrames = new ArrayBlockingQueue<>(FRAME_BUFFER_COUNT);
        /**
         * Counts the direct buffers created so far. acquireFrame keeps it at or below
         * FRAME_BUFFER_COUNT with compare-and-set.
         */
        private final AtomicInteger allocatedFrames = new AtomicInteger();
        private final Object pendingFrameLock = new Object();
        private final Object preparedTextureLock = new Object();
        /**
         * Raised by begin and stopProcesses. Async tasks capture the value as a token and abandon
         * their work once it differs.
         */
        private volatile int generation;
        private volatile Process videoProcess;
        private volatile Process audioProcess;
        private volatile Process resolverProcess;
        private volatile ProcessPcmAudioStream audioStream;
        private volatile boolean loading;
        private volatile boolean running;
        private volatile boolean decoderFinished;
        private volatile boolean ended;
        private volatile boolean closed;
        private volatile boolean suspended;
        private volatile boolean starved;
        private volatile boolean frameBuffersInitialized;
        /**
         * Newest frame released by tick but not yet copied into the texture. Guarded by
         * pendingFrameLock.
         */
        private ByteBuffer pendingUpload;
        /**
         * Image allocated on the decoder thread, so the first upload can skip allocating on the
         * render thread. Guarded by preparedTextureLock.
         */
        private NativeImage preparedTexturePixels;
        private boolean audioAttached;
        private DynamicTexture texture;
        private ResourceLocation textureLocation;
        private int displayWidth;
        private int displayHeight;
        /**
         * System.nanoTime deadline for releasing the next frame. The value 0 means tick restarts
         * the clock from the current time.
         */
        private long nextFrameNanos;
        private boolean wasPlaying;
        private boolean errorShown;
        private int missingTicks;
        /**
         * Counts reconnects made by recoverInterruptedStream. decodeVideo resets it after a
         * healthy run.
         */
        private volatile int streamRestartAttempts;
        /**
         * Written by touch; a value of 0 means the playback has never been rendered, so nothing is
         * uploaded.
         */
        private long lastRenderedNanos;
        /**
         * Starts negative so the first real volume differs from it.
         */
        private float lastVolume = -1f;

        /**
         * reelId is null when the film has no reel id. Frame sizes are 400 * 320 * 3 = 384,000
         * bytes when pixelized and 1280 * 720 * 3 = 2,764,800 bytes at full size, one rgb24 frame
         * each.
         */
        private Playback(Key key, ProjectorBlockEntity projector, VideoFilmItem.InterplanarVideo video, boolean pixelized) {
            this.key = key;
            this.reelId = VideoFilmItem.getReelId(projector.getFilm()).orElse(null);
            this.mediaRevision = projector.getMediaRevision();
            this.video = video;
            this.pixelized = pixelized;
            this.width = pixelized ? 400 : FULL_WIDTH;
            this.height = pixelized ? 320 : FULL_HEIGHT;
            this.frameBytes = width * height * 3;
        }

        /**
         * All three must hold: same reel id (null equals null), same pixelize setting as the
         * current config, and an equal video value.
         */
        private boolean matches(ProjectorBlockEntity projector, VideoFilmItem.InterplanarVideo other) {
            return Objects.equals(this.reelId, VideoFilmItem.getReelId(projector.getFilm()).orElse(null))
                    && pixelized == FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.get()
                    && video.equals(other);
        }

        /**
         * The projector argument is not used; only the time is recorded.
         */
        private void touch(ProjectorBlockEntity projector) {
            this.lastRenderedNanos = System.nanoTime();
        }

        /**
         * Returns null both when the block entity is missing and when it has changed film or
         * settings.
         */
        private ProjectorBlockEntity projector(Minecraft minecraft) {
            ProjectorBlockEntity projector = currentProjector(minecraft);
            return projector != null && matches(projector, video) ? projector : null;
        }

        /**
         * Returns null if no level is loaded, if the player is in another dimension, or if the
         * block at the key's position is not a projector.
         */
        private ProjectorBlockEntity currentProjector(Minecraft minecraft) {
            return minecraft.level != null && minecraft.level.dimension().equals(key.dimension())
                    && minecraft.level.getBlockEntity(key.pos()) instanceof ProjectorBlockEntity projector
                    ? projector : null;
        }

        /**
         * Used by remove and the tick cleanup to tell a real film swap from a reloaded block
         * entity. For example, the same reel with a new revision returns false.
         */
        private boolean definitelyReplaced(ProjectorBlockEntity projector) {
            UUID currentReel = VideoFilmItem.getReelId(projector.getFilm()).orElse(null);
            // Only a change of both the media revision and the reel counts as a
            // replacement.
            return mediaRevision != projector.getMediaRevision() && !Objects.equals(reelId, currentReel);
        }

        /**
         * Runs once per render frame. If not playing, it suspends. On first play, it begins at the
         * projector position (ticks / 20 seconds). While running, it moves one queued frame per
         * FRAME_NANOS into pendingUpload. On an empty queue it pauses audio until REBUFFER_FRAMES
         * (6) are queued. It ends the stream once the decoder has finished and the queue is empty.
         */
        private void tick(Minecraft minecraft, ProjectorBlockEntity projector) {
            if (closed) {
                return;
            }
            boolean switchedOn = projector.isPlaying() && !ended;
            boolean playing = switchedOn && !minecraft.isPaused();
            if (!playing) {
                // Suspend rather than stop, so resuming keeps the same stream.
                if (!suspended && (wasPlaying || running || loading)) {
                    suspendPlayback();
                }
                wasPlaying = false;
                return;
            }
            if (suspended) {
                resumePlayback();
            }
            // After a failure, stopProcesses clears running and loading but wasPlaying stays true,
            // so a failed stream is not restarted every frame. It starts again only after the
            // projector stops and plays again.
            if (!wasPlaying && !running && !loading) {
                begin(projector.playbackTicks(0f) / 20.0);
            }
            wasPlaying = true;
            if (!running) {
                return;
            }
            long now = System.nanoTime();
            if (starved) {
                // After a clean FFmpeg exit, a single queued frame is enough to resume; during
                // live decoding, tick waits for 6.
                int target = decoderFinished ? 1 : REBUFFER_FRAMES;
                if (frames.size() < target) {
                    if (decoderFinished && frames.isEmpty()) {
                        // Nothing more will arrive after a clean ffmpeg exit.
                        ended = true;
                        stopProcesses();
                        return;
                    }
                    updateVolume(minecraft, projector);
                    return;
                }
                starved = false;
                // The clock restarts from now, so the stall is not made up with a burst of frames.
                nextFrameNanos = now;
                resumeAudioChannel();
            }
            if (nextFrameNanos == 0L) {
                nextFrameNanos = now;
            }
            if (now >= nextFrameNanos) {
                // Without a due frame, nothing is taken. With one, the deadline moves forward even
                // if the frame is never uploaded.
                ByteBuffer frame = frames.poll();
                if (frame != null) {
                    // Only the latest frame waits for upload; an older pending
                    // one is recycled.
                    ByteBuffer old;
                    synchronized (pendingFrameLock) {
                        old = pendingUpload;
                        pendingUpload = frame;
                    }
                    recycleFrame(old);
                    // Worked example with 62.5 ms frames: a frame due at 1000 ms that is released
                    // at 1100 ms sets the deadline to 1062.5. That is not below 1037.5, so the
                    // value stands. Released at 1200 ms instead, 1062.5 is below 1137.5, so the
                    // deadline becomes 1262.5.
                    nextFrameNanos += FRAME_NANOS;
                    // Tolerate the usual client scheduling jitter, but avoid
                    // bursting several frames after an unexpectedly long stall.
                    if (nextFrameNanos < now - FRAME_NANOS) {
                        nextFrameNanos = now + FRAME_NANOS;
                    }
                } else if (decoderFinished) {
                    ended = true;
                    stopProcesses();
                } else {
                    // A zero deadline makes the next frame start a fresh clock after rebuffering.
                    starved = true;
                    nextFrameNanos = 0L;
                    pauseAudioChannel();
                }
            }
            updateVolume(minecraft, projector);
        }

        /**
         * Starts a new generation. The URL is resolved on MEDIA, then the video decoder is
         * launched from MEDIA at a seek position re-read on the client thread. Failures reach
         * showError on the client thread only if this generation is still current; otherwise they
         * are dropped silently.
         */
        private void begin(double seekSeconds) {
            this.loading = true;
            this.decoderFinished = false;
            this.starved = false;
            int token = ++generation;
            LOGGER.info("Starting Interplanar projector stream at {}", key.pos());
            NativeMediaTools.ensure()
                    .thenApplyAsync(tools -> {
                        try {
                            return new Resolved(tools, InterplanarMediaResolver.resolve(video.url(), tools, pixelized ? 360 : FULL_HEIGHT,
                                    process -> {
                                        // Published so stopProcesses can kill the resolver. A
                                        // resolver process reported after this generation was
                                        // abandoned is killed at once.
                                        resolverProcess = process;
                                        if (closed || token != generation) {
                                            process.destroyForcibly();
                                        }
                                    }));
                        } catch (IOException exception) {
                            // Wrapped because the lambda cannot throw checked exceptions.
                            // showError unwraps it for the chat message.
                            throw new CompletionException(exception);
                        }
                    }, MEDIA)
                    .whenCompleteAsync((resolved, failure) -> {
                        // A closed playback or a newer generation discards both results and
                        // failures.
                        if (closed || token != generation) {
                            return;
                        }
                        if (failure != null) {
                            Minecraft.getInstance().execute(() -> {
                                if (!closed && token == generation) {
                                    loading = false;
                                    showError(failure);
                                }
                            });
                            return;
                        }
                        try {
                            LOGGER.info("Interplanar projector at {} resolved its {} playback stream",
                                    key.pos(), pixelized ? "pixelized" : FULL_HEIGHT + "p full-color");
                            // Warm the resolver cache for the other quality too.
                            int alternateHeight = pixelized ? FULL_HEIGHT : 360;
                            // Fire-and-forget; its result and failures are not observed here.
                            MEDIA.execute(() -> InterplanarMediaResolver.prefetch(
                                    video.url(), resolved.tools(), alternateHeight));
                            // Blocks this media thread until the client thread reports the
                            // projector's current position. For example, if begin was called at 10
                            // s and resolving took 3 s, decoding starts near 13 s. Without a
                            // matching projector, the original seek is kept.
                            double synchronizedSeek = CompletableFuture.supplyAsync(() -> {
                                ProjectorBlockEntity current = projector(Minecraft.getInstance());
                                return current == null ? seekSeconds
                                        : current.playbackTicks(0f) / 20.0;
                            }, Minecraft.getInstance()).join();
                            startVideo(resolved, synchronizedSeek, token);
                        } catch (IOException exception) {
                            Minecraft.getInstance().execute(() -> {
                                if (!closed && token == generation) {
                                    loading = false;
                                    showError(exception);
                                }
                            });
                        }
                    }, MEDIA);
        }

        /**
         * Builds the FFmpeg video command and starts the process with nice 5. It then hands the
         * process to a decoder task, unless the playback was closed or restarted while the process
         * was spawning.
         */
        private void startVideo(Resolved resolved, double seekSeconds, int token) throws IOException {
            if (closed || token != generation) {
                return;
            }
            List<String> command = baseCommand(resolved.tools().ffmpeg(), seekSeconds,
                    resolved.source().videoUrl(), resolved.source().videoHeaders(),
                    resolved.source().seekable(), true);
            // Aspect-fit without cropping and centre on black.
            String filter = "fps=" + FPS + ",scale=" + width + ":" + height
                    + ":force_original_aspect_ratio=decrease:flags=bilinear,pad=" + width + ":" + height
                    + ":(ow-iw)/2:(oh-ih)/2:black";
            if (pixelized) {
                // Quantizes each channel: red and green to 8 levels (0 to 7 scaled back to 0 to
                // 255), blue to 4 levels.
                filter += ",lutrgb=r='round(val*7/255)*255/7':g='round(val*7/255)*255/7':b='round(val*3/255)*255/3'";
            }
            // rgb24 rawvideo on stdout makes each frame exactly width * height * 3 bytes with no
            // framing, which readFrame depends on. -an keeps audio out of this process.
            command.addAll(List.of(
                    "-map", "0:v:0",
                    "-an",
                    "-filter_threads", "1",
                    "-vf", filter,
                    "-pix_fmt", "rgb24",
                    "-f", "rawvideo",
                    "pipe:1"));

            Process process = new ProcessBuilder(lowPriority(command, 5)).start();
            videoProcess = process;
            // Checked again after start, because close or stopProcesses may have run while the
            // process was spawning and would not have seen it.
            if (closed || token != generation) {
                if (videoProcess == process) {
                    videoProcess = null;
                }
                process.destroyForcibly();
                return;
            }
            // stderr is read concurrently, so FFmpeg does not stall on a full error pipe and its
            // messages are available if no frames arrive.
            CompletableFuture<String> diagnostics = captureDiagnostics(process);
            MEDIA.execute(() -> decodeVideo(process, resolved, seekSeconds, token, diagnostics));
        }

        /**
         * Decoder loop on a MEDIA thread. It takes a pooled buffer, fills it with exactly one
         * frame, and queues it. Playback start is requested once STARTUP_BUFFER_FRAMES (4) are
         * queued. On end of stream it reports an error, marks the decoder finished, or reconnects,
         * depending on the frame count and exit code.
         */
        private void decodeVideo(Process process, Resolved resolved, double seekSeconds, int token,
                                 CompletableFuture<String> diagnostics) {
            initializeFrameBuffers();
            try (InputStream input = process.getInputStream();
                 ReadableByteChannel channel = Channels.newChannel(input)) {
                int decodedFrames = 0;
                boolean startRequested = false;
                while (!closed && token == generation) {
                    // A null buffer means the playback closed or a newer generation started while
                    // waiting for a buffer.
                    ByteBuffer bytes = acquireFrame(token);
                    if (bytes == null) {
                        break;
                    }
                    boolean queued = false;
                    try {
                        if (!readFrame(channel, bytes)) {
                            break;
                        }
                        while (!closed && token == generation) {
                            // A 50 ms timeout inside a loop lets a full queue wait for tick while
                            // still noticing close or a restart.
                            if (frames.offer(bytes, 50, TimeUnit.MILLISECONDS)) {
                                queued = true;
                                break;
                            }
                        }
                        if (!queued) {
                            break;
                        }
                        if (++decodedFrames >= HEALTHY_STREAM_FRAMES) {
                            streamRestartAttempts = 0;
                        }
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        break;
                    } finally {
                        // Any buffer that did not reach the queue, whether from end of stream, a
                        // stop or an interrupt, goes back to the pool here.
                        if (!queued) {
                            recycleFrame(bytes);
                        }
                    }
                    if (!startRequested && frames.size() >= STARTUP_BUFFER_FRAMES) {
                        startRequested = true;
                        requestPlaybackStart(resolved, seekSeconds, token);
                    }
                }
                if (closed || token != generation) {
                    return;
                }
                // Zero frames means the stream never worked, so FFmpeg's stderr, or else its exit
                // code, becomes the error. The stream is not retried.
                if (decodedFrames == 0) {
                    String details = diagnostics(diagnostics);
                    if (details.isBlank() && !process.isAlive()) {
                        details = "FFmpeg exited before producing a video frame (exit code " + process.exitValue() + ")";
                    }
                    final String message = details;
                    Minecraft.getInstance().execute(() -> showError(new IOException(
                            message.isBlank() ? "The video stream produced no playable frames" : message)));
                } else {
                    // Covers streams that end before 4 frames were queued, so short clips still
                    // start.
                    if (!startRequested) {
                        requestPlaybackStart(resolved, seekSeconds, token);
                    }
                    // Exit code 0 lets tick drain the queue and end. Any other code, including the
                    // MIN_VALUE timeout marker, is treated as an interruption and triggers a
                    // reconnect.
                    int exitCode = processExitCode(process);
                    if (exitCode == 0) {
                        decoderFinished = true;
                    } else {
                        String details = diagnostics(diagnostics);
                        recoverInterruptedStream(details.isBlank()
                                ? "FFmpeg stopped unexpectedly (exit code " + exitCode + ")"
                                : details, token);
                    }
                }
            } catch (IOException exception) {
                if (!closed && token == generation) {
                    Minecraft.getInstance().execute(() -> showError(exception));
                }
            }
        }

        /**
         * With audio, playback becomes ready only after the audio prebuffer is attached. Without
         * audio, markReady runs on the client thread straight away.
         */
        private void requestPlaybackStart(Resolved resolved, double seekSeconds, int token) {
            if (video.audio()) {
                MEDIA.execute(() -> startAudio(resolved, seekSeconds, token));
            } else {
                Minecraft.getInstance().execute(() -> {
                    if (!closed && token == generation) {
                        markReady(token);
                    }
                });
            }
        }

        /**
         * Returns Integer.MIN_VALUE if the process has not exited within 2 seconds or the wait is
         * interrupted. The caller treats that like any non-zero code.
         */
        private static int processExitCode(Process process) {
            try {
                // This is reached only after stdout has already ended; the grace
                // prevents a stalled process from keeping the reader alive
                // indefinitely.
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    return Integer.MIN_VALUE;
                }
                return process.exitValue();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return Integer.MIN_VALUE;
            }
        }

        /**
         * Runs on the client thread. If the projector still matches and is playing, it reconnects
         * at the projector's current position. With MAX_STREAM_RESTARTS of 4, the fifth
         * interruption without 80 healthy frames in between shows the error instead.
         */
        private void recoverInterruptedStream(String details, int token) {
            Minecraft.getInstance().execute(() -> {
                if (closed || token != generation) {
                    return;
                }
                ProjectorBlockEntity projector = projector(Minecraft.getInstance());
                if (projector == null || !projector.isPlaying()) {
                    return;
                }
                if (++streamRestartAttempts > MAX_STREAM_RESTARTS) {
                    showError(new IOException(details));
                    return;
                }
                double resumeSeconds = projector.playbackTicks(0f) / 20.0;
                LOGGER.info("Interplanar stream at {} was interrupted; reconnecting at {} seconds ({})",
                        key.pos(), String.format(Locale.ROOT, "%.2f", resumeSeconds), details);
                InterplanarMediaResolver.invalidate(video.url());
                stopProcesses();
                wasPlaying = true;
                // begin raises the generation again, so the decoder that reported this
                // interruption, and any old audio task, stop acting.
                begin(resumeSeconds);
            });
        }

        /**
         * Tries a free buffer first. Next, it allocates a new direct buffer while fewer than 14
         * exist. Otherwise it waits 50 ms for one to be recycled, and repeats until closed or
         * superseded. An interrupt becomes an IOException, which decodeVideo reports.
         */
        private ByteBuffer acquireFrame(int token) throws IOException {
            try {
                while (!closed && token == generation) {
                    ByteBuffer frame = freeFrames.poll();
                    if (frame != null) {
                        return frame;
                    }
                    int allocated = allocatedFrames.get();
                    // Compare-and-set keeps concurrent callers from pushing the count past the
                    // cap. A lost race just goes round the loop again.
                    if (allocated < FRAME_BUFFER_COUNT && allocatedFrames.compareAndSet(allocated, allocated + 1)) {
                        return ByteBuffer.allocateDirect(frameBytes);
                    }
                    // Pool exhausted: wait for a frame to be recycled.
                    frame = freeFrames.poll(50, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        return frame;
                    }
                }
                return null;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("Video decoding was interrupted", exception);
            }
        }

        /**
         * Creates 3 buffers and the prepared texture image once per playback, on the decoder
         * thread. If the playback closed meanwhile, the image is freed instead of stored.
         */
        private void initializeFrameBuffers() {
            if (frameBuffersInitialized) {
                return;
            }
            // Double-checked so the pool and prepared image are created once.
            synchronized (freeFrames) {
                if (frameBuffersInitialized) {
                    return;
                }
                for (int index = 0; index < INITIAL_FRAME_BUFFER_COUNT; index++) {
                    freeFrames.add(ByteBuffer.allocateDirect(frameBytes));
                    allocatedFrames.incrementAndGet();
                }
                NativeImage prepared = new NativeImage(NativeImage.Format.RGB, width, height, false);
                synchronized (preparedTextureLock) {
                    if (closed) {
                        prepared.close();
                    } else {
                        preparedTexturePixels = prepared;
                    }
                }
                frameBuffersInitialized = true;
            }
        }

        /**
         * Keeps the first 16 KiB of stderr as UTF-8 text and discards the rest. The stream is read
         * until it ends, and a read failure yields an empty string.
         */
        private static CompletableFuture<String> captureDiagnostics(Process process) {
            return CompletableFuture.supplyAsync(() -> {
                try (InputStream error = process.getErrorStream()) {
                    byte[] first = error.readNBytes(16 * 1024);
                    error.transferTo(OutputStream.nullOutputStream());
                    // Keep only the beginning of the output and drain the rest.
                    return new String(first, StandardCharsets.UTF_8).trim();
                } catch (IOException ignored) {
                    return "";
                }
            }, MEDIA);
        }

        /**
         * Waits up to 2 seconds and cuts the text to 500 characters. A timeout or any other
         * failure gives an empty string.
         */
        private static String diagnostics(CompletableFuture<String> diagnostics) {
            try {
                String value = diagnostics.get(2, TimeUnit.SECONDS);
                return value.length() > 500 ? value.substring(0, 500) : value;
            } catch (Exception ignored) {
                return "";
            }
        }

        /**
         * Starts an FFmpeg process producing 16-bit little-endian stereo PCM at 44,100 Hz, 176,400
         * bytes per second, from the same seek position. It waits on this MEDIA thread for the
         * stream's prebuffer, then attaches the audio on the client thread. stderr is discarded.
         */
        private void startAudio(Resolved resolved, double seekSeconds, int token) {
            if (closed || token != generation) {
                return;
            }
            try {
                List<String> command = baseCommand(resolved.tools().ffmpeg(), seekSeconds,
                        resolved.source().audioUrl(), resolved.source().audioHeaders(),
                        resolved.source().seekable(), false);
                command.addAll(List.of(
                        "-map", "0:a:0",
                        "-vn",
                        "-acodec", "pcm_s16le",
                        "-ar", "44100",
                        "-ac", "2",
                        "-f", "s16le",
                        "pipe:1"));

                Process process = new ProcessBuilder(lowPriority(command, 5))
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                audioProcess = process;
                ProcessPcmAudioStream stream = new ProcessPcmAudioStream(process);
                audioStream = stream;
                // As in startVideo, a close or restart during spawning means this process and
                // stream are dropped here.
                if (closed || token != generation) {
                    if (audioProcess == process) {
                        audioProcess = null;
                    }
                    if (audioStream == stream) {
                        audioStream = null;
                    }
                    stream.close();
                    return;
                }
                // This wait is deliberately on a background worker, not a render
                // frame.
                if (!stream.awaitPrebuffer(4, 10, TimeUnit.SECONDS)) {
                    if (audioStream == stream) {
                        audioStream = null;
                    }
                    stream.close();
                    throw new IOException("The video audio stream did not produce data in time");
                }
                if (closed || token != generation) {
                    if (audioStream == stream) {
                        audioStream = null;
                    }
                    stream.close();
                    return;
                }
                // OpenAL work and markReady happen on the client thread.
                Minecraft.getInstance().execute(() -> attachAudio(stream, token));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (IOException exception) {
                Minecraft.getInstance().execute(() -> {
                    if (!closed && token == generation) {
                        showError(exception);
                    }
                });
            }
        }

        /**
         * Starts OpenAL output at the current effective volume, or 0 if the projector is missing.
         * Audio is paused at once if playback is suspended or starved. Video pacing starts only
         * after this succeeds, through markReady.
         */
        private void attachAudio(ProcessPcmAudioStream stream, int token) {
            if (closed || token != generation) {
                if (audioStream == stream) {
                    audioStream = null;
                }
                closeAudioStreamAsync(stream);
                return;
            }
            ProjectorBlockEntity projector = projector(Minecraft.getInstance());
            float volume = projector == null ? 0f : effectiveVolume(Minecraft.getInstance(), projector);
            lastVolume = volume;
            if (!OpenAlLoopbackOutput.startUrlAudio(this, stream, volume)) {
                if (audioStream == stream) {
                    audioStream = null;
                }
                closeAudioStreamAsync(stream);
                // showError also runs stopProcesses, which ends the video decoder of this
                // generation.
                showError(new IOException("Minecraft's audio relay is unavailable"));
                return;
            }
            audioAttached = true;
            OpenAlLoopbackOutput.pauseUrlAudio(this, suspended || starved);
            markReady(token);
        }

        /**
         * The clock starts now, unless playback is suspended or starved. In that case the deadline
         * stays 0, so the clock starts when playback resumes.
         */
        private void markReady(int token) {
            if (closed || token != generation) {
                return;
            }
            loading = false;
            running = true;
            nextFrameNanos = !suspended && !starved ? System.nanoTime() : 0L;
        }

        /**
         * Drops only the pending upload. Queued frames and the processes are kept, so resuming
         * continues the same stream.
         */
        private void suspendPlayback() {
            suspended = true;
            nextFrameNanos = 0L;
            ByteBuffer pending;
            synchronized (pendingFrameLock) {
                pending = pendingUpload;
                pendingUpload = null;
            }
            recycleFrame(pending);
            pauseAudioChannel();
        }

        /**
         * Audio resumes only if the stream is not also starved; otherwise tick resumes it after
         * rebuffering.
         */
        private void resumePlayback() {
            suspended = false;
            nextFrameNanos = System.nanoTime();
            if (!starved) {
                resumeAudioChannel();
            }
        }

        private void pauseAudioChannel() {
            if (audioAttached) {
                OpenAlLoopbackOutput.pauseUrlAudio(this, true);
            }
        }

        private void resumeAudioChannel() {
            if (!suspended && !starved && audioAttached) {
                OpenAlLoopbackOutput.pauseUrlAudio(this, false);
            }
        }

        /**
         * Builds the shared input part of an FFmpeg command. Example: seeking 12.5 seconds adds
         * "-ss 12.500" before -i for input seeking. Seeks of 0.01 seconds or less are omitted.
         * rw_timeout is in microseconds, so 5000000 means 5 seconds.
         */
        private static List<String> baseCommand(Path ffmpeg, double seekSeconds, String input,
                                               Map<String, String> headers, boolean seekable,
                                               boolean throttleInput) {
            List<String> command = new ArrayList<>();
            command.addAll(List.of(ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-nostdin"));
            if (seekSeconds > 0.01) {
                command.add("-ss");
                command.add(String.format(Locale.ROOT, "%.3f", seekSeconds));
            }
            command.addAll(List.of(
                    "-threads", "2",
                    "-rw_timeout", "5000000",
                    "-reconnect", "1",
                    "-reconnect_streamed", "1",
                    "-reconnect_on_network_error", "1",
                    "-reconnect_on_http_error", "408,429,5xx",
                    "-reconnect_delay_max", "5"));
            // Only seekable sources use multiple range requests.
            command.addAll(List.of("-seekable", seekable ? "1" : "0"));
            if (seekable) {
                command.addAll(List.of("-multiple_requests", "1"));
            }
            if (!headers.isEmpty()) {
                StringBuilder requestHeaders = new StringBuilder();
                // Each kept header becomes a "Name: value" line ending in CRLF, all joined into
                // one -headers argument.
                headers.forEach((name, value) -> {
                    // Host, Content-Length and Accept-Encoding are not forwarded.
                    if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length")
                            && !name.equalsIgnoreCase("Accept-Encoding")) {
                        requestHeaders.append(name).append(": ").append(value).append("\r\n");
                    }
                });
                // If every header was filtered out, no empty -headers option is passed.
                if (!requestHeaders.isEmpty()) {
                    command.add("-headers");
                    command.add(requestHeaders.toString());
                }
            }
            if (throttleInput) {
                // Read the input at its native rate instead of ahead of playback.
                command.addAll(List.of("-readrate", "1.0"));
            }
            command.add("-i");
            command.add(input);
            return command;
        }

        /**
         * Except on Windows, prefixes the command with nice. For example, ffmpeg -i x becomes
         * /usr/bin/nice -n 5 ffmpeg -i x, so the decoders run below normal priority.
         */
        private static List<String> lowPriority(List<String> command, int adjustment) {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                return command;
            }
            List<String> adjusted = new ArrayList<>(command.size() + 3);
            adjusted.add("/usr/bin/nice");
            adjusted.add("-n");
            adjusted.add(Integer.toString(adjustment));
            adjusted.addAll(command);
            return adjusted;
        }

        /**
         * Fills the whole buffer from its start, spinning on zero-length reads. It returns false
         * at end of stream, even in the middle of a frame, so a partial last frame is discarded.
         * flip readies the full frame for copying from position 0.
         */
        private static boolean readFrame(ReadableByteChannel input, ByteBuffer bytes) throws IOException {
            bytes.clear();
            while (bytes.hasRemaining()) {
                int read = input.read(bytes);
                if (read < 0) {
                    return false;
                }
                if (read == 0) {
                    Thread.onSpinWait();
                }
            }
            bytes.flip();
            return true;
        }

        /**
         * Takes the pending frame, if any. If the current texture has the right size and live
         * pixel memory, it copies the frame there, frees the unused prepared image and uploads.
         * Otherwise it releases the old texture and builds a new DynamicTexture from the prepared
         * image, or a fresh one, registered as filmcraft_interplanar_ plus the session id. The
         * frame returns to the pool either way.
         */
        private void uploadPending() {
            ByteBuffer frame;
            synchronized (pendingFrameLock) {
                frame = pendingUpload;
                pendingUpload = null;
            }
            if (frame == null) {
                return;
            }
            try {
                // Reuse the existing texture image when its size matches.
                NativeImage texturePixels = texture == null ? null : texture.getPixels();
                // A texture handed over from a previous playback of the same size takes the reuse
                // path too; a different size forces a new texture.
                if (texturePixels != null && texturePixels.getWidth() == width
                        && texturePixels.getHeight() == height
                        && pixelAddress(texturePixels) != 0L) {
                    closePreparedTexture();
                    copyFrame(frame, texturePixels);
                    // Bind the stream's texture explicitly before uploading.
                    texture.bind();
                    texturePixels.upload(0, 0, 0, false);
                } else {
                    if (textureLocation != null) {
                        Minecraft.getInstance().getTextureManager().release(textureLocation);
                    }
                    synchronized (preparedTextureLock) {
                        texturePixels = preparedTexturePixels;
                        preparedTexturePixels = null;
                    }
                    if (texturePixels == null || pixelAddress(texturePixels) == 0L) {
                        if (texturePixels != null) {
                            texturePixels.close();
                        }
                        // Fallback when no prepared image is available.
                        texturePixels = new NativeImage(NativeImage.Format.RGB, width, height, false);
                    }
                    copyFrame(frame, texturePixels);
                    texture = new DynamicTexture(texturePixels);
                    textureLocation = Minecraft.getInstance().getTextureManager()
                            .register("filmcraft_interplanar_" + sessionId, texture);
                }
                displayWidth = width;
                displayHeight = height;
            } finally {
                recycleFrame(frame);
            }
        }

        /**
         * Uploads only within 250 ms of the last frame() call. For an unseen projector, tick keeps
         * swapping newer frames into pendingUpload and recycling the old ones.
         */
        private void uploadIfRecentlyRendered(long now) {
            if (lastRenderedNanos != 0L && now - lastRenderedNanos <= VISIBLE_UPLOAD_GRACE_NANOS) {
                uploadPending();
            }
        }

        /**
         * Copies frameBytes raw bytes. This depends on the RGB image holding exactly width *
         * height * 3 bytes, which both creation paths and the size check in uploadPending ensure.
         */
        private void copyFrame(ByteBuffer frame, NativeImage texturePixels) {
            long destination = pixelAddress(texturePixels);
            if (destination == 0L) {
                throw new IllegalStateException("Projector texture was released before frame upload");
            }
            MemoryUtil.memCopy(MemoryUtil.memAddress(frame), destination, frameBytes);
        }

        /**
         * Reads the image's native pixel address through the reflected field. Callers treat 0 as
         * an image whose memory is no longer available.
         */
        private static long pixelAddress(NativeImage image) {
            try {
                return NATIVE_IMAGE_PIXELS.getLong(image);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Could not access the projector texture", exception);
            }
        }

        /**
         * Swaps the field out under the lock before closing, so the image is closed at most once
         * even if another path races for it.
         */
        private void closePreparedTexture() {
            NativeImage prepared;
            synchronized (preparedTextureLock) {
                prepared = preparedTexturePixels;
                preparedTexturePixels = null;
            }
            if (prepared != null) {
                prepared.close();
            }
        }

        /**
         * advancing is true only while frames are actually flowing: running, switched on, the game
         * unpaused, not ended, not starved and not suspended.
         */
        private ProjectorMovieTexture.ProjectionFrame frame(ProjectorBlockEntity projector) {
            if (textureLocation == null) {
                return null;
            }
            boolean advancing = running && projector.isPlaying()
                    && !Minecraft.getInstance().isPaused()
                    && !ended && !starved;
            return new ProjectorMovieTexture.ProjectionFrame(textureLocation, displayWidth, displayHeight,
                    null, 0, sessionId, ended, advancing && !suspended, null, -1, false, null);
        }

        /**
         * Moves ownership of the GPU texture to the replacement. Clearing these fields stops this
         * playback's close from releasing a texture that is still displayed.
         */
        private void handOffDisplayedFrame(Playback replacement) {
            // Pass the last displayed texture on so the replacement shows it
            // until its own first frame is uploaded.
            replacement.texture = texture;
            replacement.textureLocation = textureLocation;
            replacement.displayWidth = displayWidth;
            replacement.displayHeight = displayHeight;
            texture = null;
            textureLocation = null;
        }

        /**
         * Buffers are reset before reuse; readFrame clears them again anyway.
         */
        private void recycleFrame(ByteBuffer frame) {
            if (frame == null) {
                return;
            }
            frame.clear();
            freeFrames.offer(frame);
        }

        /**
         * Changes smaller than 0.005 are ignored, so OpenAL is not updated every frame for
         * distance jitter.
         */
        private void updateVolume(Minecraft minecraft, ProjectorBlockEntity projector) {
            if (!audioAttached) {
                return;
            }
            float volume = effectiveVolume(minecraft, projector);
            if (Math.abs(volume - lastVolume) < 0.005f) {
                return;
            }
            lastVolume = volume;
            OpenAlLoopbackOutput.setUrlAudioVolume(this, volume);
        }

        /**
         * The projector's volume signal is clamped to 0 to 15 and divided by 15, then scaled by
         * the block sound setting and linearly by distance. Example: signal 15, block volume 1.0,
         * player 24 blocks away gives 1 * 1 * (1 - 24/48) = 0.5. At 48 blocks or more the result
         * is 0.
         */
        private float effectiveVolume(Minecraft minecraft, ProjectorBlockEntity projector) {
            float volume = Math.max(0, Math.min(15, projector.getVolumeSignal())) / 15f;
            volume *= minecraft.options.getSoundSourceVolume(SoundSource.BLOCKS);
            if (minecraft.player != null) {
                double distance = minecraft.player.position().distanceTo(Vec3.atCenterOf(key.pos()));
                volume *= (float) Math.max(0.0D, 1.0D - distance / 48.0D);
            }
            return volume;
        }

        /**
         * Raises the generation first, so in-flight tasks drop their results. It then resets the
         * flags and kills the resolver, video and audio processes on MEDIA threads. The pending
         * frame and every queued frame go back to the pool. The prepared image and texture are
         * left for close or the next start.
         */
        private void stopProcesses() {
            generation++;
            loading = false;
            running = false;
            suspended = false;
            starved = false;
            nextFrameNanos = 0L;
            ByteBuffer pending;
            synchronized (pendingFrameLock) {
                pending = pendingUpload;
                pendingUpload = null;
            }
            recycleFrame(pending);
            Process resolver = resolverProcess;
            resolverProcess = null;
            stopProcessAsync(resolver);
            Process video = videoProcess;
            videoProcess = null;
            stopProcessAsync(video);
            Process audio = audioProcess;
            audioProcess = null;
            ProcessPcmAudioStream stream = audioStream;
            audioStream = null;
            if (audioAttached) {
                OpenAlLoopbackOutput.stopUrlAudio(this);
                audioAttached = false;
            }
            // Closing the stream is used in place of stopping the audio process directly whenever
            // a stream exists.
            if (stream != null) {
                closeAudioStreamAsync(stream);
            } else if (audio != null) {
                stopProcessAsync(audio);
            }
            ByteBuffer frame;
            while ((frame = frames.poll()) != null) {
                recycleFrame(frame);
            }
        }

        /**
         * Closing can block, so it runs on a MEDIA thread. Failures are ignored.
         */
        private static void closeAudioStreamAsync(ProcessPcmAudioStream stream) {
            if (stream == null) {
                return;
            }
            MEDIA.execute(() -> {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            });
        }

        /**
         * Asks the process to exit, waits up to 250 ms, then kills it forcibly. The same happens
         * if the wait is interrupted.
         */
        private static void stopProcessAsync(Process process) {
            if (process == null) {
                return;
            }
            MEDIA.execute(() -> {
                if (!process.isAlive()) {
                    return;
                }
                process.destroy();
                try {
                    if (!process.waitFor(250, TimeUnit.MILLISECONDS)) {
                        process.destroyForcibly();
                    }
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    process.destroyForcibly();
                }
            });
        }

        /**
         * Logs every failure and stops all processes. The red chat message appears at most once
         * per playback and shows the cause inside a CompletionException, or the class name when
         * there is no message.
         */
        private void showError(Throwable failure) {
            LOGGER.warn("Interplanar Projector stream failed for {}", video.url(), failure);
            stopProcesses();
            if (errorShown) {
                return;
            }
            errorShown = true;
            var minecraft = Minecraft.getInstance();
            if (minecraft.player != null) {
                Throwable cause = failure instanceof CompletionException && failure.getCause() != null
                        ? failure.getCause() : failure;
                String message = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
                minecraft.player.displayClientMessage(Component.literal("Could not stream Interplanar video: " + message)
                        .withStyle(ChatFormatting.RED), false);
            }
        }

        /**
         * After closed is set, later async callbacks do nothing. The prepared image is freed, and
         * the texture is released unless it was handed to a replacement.
         */
        private void close() {
            closed = true;
            stopProcesses();
            ByteBuffer pending;
            synchronized (pendingFrameLock) {
                pending = pendingUpload;
                pendingUpload = null;
            }
            recycleFrame(pending);
            closePreparedTexture();
            if (textureLocation != null) {
                Minecraft.getInstance().getTextureManager().release(textureLocation);
                textureLocation = null;
                texture = null;
            }
        }
    }

    /**
     * Map key for PLAYBACKS. Record equality lets a reloaded block entity at the same place find
     * its playback.
     */
    private record Key(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * Bundles the native tool paths with the resolved source, passing both from resolution to the
     * video and audio starters.
     */
    private record Resolved(NativeMediaTools.Tools tools, InterplanarMediaResolver.Source source) {
    }

    /**
     * Opens NativeImage's private pixels field so frames can be copied straight into native image
     * memory.
     */
    private static Field nativeImagePixelsField() {
        try {
            Field field = NativeImage.class.getDeclaredField("pixels");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }
}
