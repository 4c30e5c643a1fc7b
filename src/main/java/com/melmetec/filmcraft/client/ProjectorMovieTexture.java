/*
 * Decides, for each projector block in the client's current dimension, which image to show and
 * hands back a ProjectionFrame, or null when there is nothing to draw. Albums cycle their
 * photographs by playback time, and interplanar or dedicated-server reels are passed to other
 * stream classes. Other reels are read from local GIF clip files. Static maps keyed by dimension
 * and position cache one Movie or AlbumPlayback per projector, and clientTick evicts entries from
 * other dimensions or ones not used for thirty seconds. A Movie decodes frames ahead on one
 * background thread into a queue, tick picks the frame for the current timeline position, and
 * uploadPending copies it into a texture on the calling thread.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import io.github.mortuusars.exposure.ExposureClient;
import io.github.mortuusars.exposure.client.image.renderable.RenderableImage;
import io.github.mortuusars.exposure.client.render.photograph.PhotographStyle;
import io.github.mortuusars.exposure.world.item.AlbumItem;
import io.github.mortuusars.exposure.world.item.PhotographItem;
import io.github.mortuusars.exposure.world.item.SignedAlbumItem;
import io.github.mortuusars.exposure.world.item.component.album.AlbumPage;
import io.github.mortuusars.exposure.world.item.component.album.SignedAlbumPage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class ProjectorMovieTexture {
    private static final int PROJECTOR_FPS = 16;
    private static final long FRAME_NANOS = 1_000_000_000L / PROJECTOR_FPS;
    /**
     * The decoder fills the ready queue up to 24 frames, and requestBuffer only schedules a refill
     * once fewer than 12 remain.
     */
    private static final int BUFFER_TARGET = 24;
    /**
     * Thirty seconds in nanoseconds; a cached movie or album that frame has not touched for longer
     * is dropped by clientTick.
     */
    private static final long STALE_CACHE_NANOS = 30L * 1_000_000_000L;
    /**
     * At most one cached movie and one cached album per projector key; frame removes the other
     * kind whenever it picks one.
     */
    private static final Map<ProjectorKey, Movie> MOVIES = new HashMap<>();
    private static final Map<ProjectorKey, AlbumPlayback> ALBUMS = new HashMap<>();
    /**
     * Shared by Movie and AlbumPlayback so every instance gets a distinct session id; a rebuilt
     * Movie therefore registers its texture under a new name.
     */
    private static final AtomicLong NEXT_SESSION = new AtomicLong();
    /**
     * A single thread runs fillBuffer and the closeReader queued by close one after another, so a
     * reader is never closed while a decode task on this thread is still using it; daemon so it
     * does not keep the JVM alive.
     */
    private static final ExecutorService DECODER = Executors
            .newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "Frame by Frame projector decoder");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });

    private ProjectorMovieTexture() {
    }

    /**
     * Runs once per client tick; with no level loaded, every movie is closed so its textures and
     * open clip readers are freed.
     */
    static void clientTick() {
        ServerProjectorStream.clientTick();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            MOVIES.values().forEach(Movie::close);
            MOVIES.clear();
            ALBUMS.clear();
            return;
        }

        long now = System.nanoTime();
        ResourceKey<Level> dimension = minecraft.level.dimension();
        var iterator = MOVIES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // Entries from another dimension are evicted along with stale ones, so switching
            // dimension frees all textures kept for the old one.
            if (!entry.getKey().dimension().equals(dimension)
                    || now - entry.getValue().lastAccessNanos > STALE_CACHE_NANOS) {
                entry.getValue().close();
                iterator.remove();
            }
        }

        // Albums hold no texture or reader of their own, so they are only removed, not closed.
        ALBUMS.entrySet().removeIf(entry -> !entry.getKey().dimension().equals(dimension)
                || now - entry.getValue().lastAccessNanos > STALE_CACHE_NANOS);
    }

    /**
     * Drops every cached movie built from this reel, so the next frame call reopens its folder
     * from disk; albums are not affected.
     */
    static void invalidate(UUID reelId) {
        if (reelId == null) {
            return;
        }
        ServerProjectorStream.invalidate(reelId);
        var iterator = MOVIES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Movie movie = entry.getValue();
            if (!reelId.equals(movie.storedFilmId)) {
                continue;
            }
            // Removed before close so the map never holds a closed movie.
            iterator.remove();
            movie.close();
        }
    }

    /**
     * Called per rendered frame with the partial tick. The branches are tried in order: album,
     * interplanar video, reel on a dedicated server, then local clip files. Each branch drops the
     * cached state of the other kinds, so changing the loaded item does not leave an old texture
     * behind.
     */
    static ProjectionFrame frame(ProjectorBlockEntity projector, float partialTick) {
        if (projector.getLevel() == null) {
            return null;
        }
        ProjectorKey projectorKey = new ProjectorKey(projector.getLevel().dimension(),
                projector.getBlockPos().immutable());
        ItemStack film = projector.getFilm();
        if (film.isEmpty()) {
            remove(projectorKey, projector);
            return null;
        }

        if (isPhotoAlbum(film)) {
            InterplanarProjectorStream.remove(projector);
            Movie removedMovie = MOVIES.remove(projectorKey);
            if (removedMovie != null) {
                removedMovie.close();
            }
            AlbumPlayback playback = ALBUMS.get(projectorKey);
            // A changed media revision rebuilds the photo list from the album's current pages.
            if (playback == null || !playback.matches(projector)) {
                playback = new AlbumPlayback(projector.getMediaRevision(), photographs(film));
                ALBUMS.put(projectorKey, playback);
            }
            playback.touch();
            return playback.frame(projector);
        }

        ALBUMS.remove(projectorKey);
        Optional<VideoFilmItem.InterplanarVideo> interplanar = VideoFilmItem.getInterplanarVideo(film);
        if (interplanar.isPresent()) {
            var removedMovie = MOVIES.remove(projectorKey);
            if (removedMovie != null) {
                removedMovie.close();
            }
            return InterplanarProjectorStream.frame(projector, interplanar.get());
        }
        InterplanarProjectorStream.remove(projector);
        UUID reelId = VideoFilmItem.getReelId(film).orElse(null);
        Minecraft minecraft = Minecraft.getInstance();
        // On a dedicated server a reel plays only through ServerProjectorStream, and any local
        // movie for this projector is closed.
        if (reelId != null && RecordingStorage.isDedicatedMultiplayer(minecraft)) {
            var removedMovie = MOVIES.remove(projectorKey);
            if (removedMovie != null) {
                removedMovie.close();
            }
            return ServerProjectorStream.frame(projector);
        }
        if (reelId != null) {
            ClientReelTransfer.requestProjectorStream(reelId);
        }
        Movie movie = MOVIES.get(projectorKey);
        // Rebuilt when none is cached or the reel id, media revision or colour flag no longer
        // match; remove also closes the old movie's texture.
        if (movie == null || !movie.matches(projector)) {
            remove(projectorKey, projector);
            try {
                Path localFolder = RecordingStorage.findPlaybackFolder(minecraft, film).orElse(null);
                Path streamedFolder = reelId == null ? null
                        : RecordingStorage.findProjectorStreamFolder(minecraft, reelId).orElse(null);
                if (reelId != null && localFolder != null) {
                    ClientReelTransfer.announceAvailable(reelId);
                }
                // The streamed folder wins when there is no local copy or its revision is strictly
                // newer; for example, stream revision 5 against local content revision 4 picks the
                // stream, while equal revisions keep the local folder.
                Path folder = localFolder;
                if (streamedFolder != null && (localFolder == null
                        || RecordingStorage.projectorStreamRevision(minecraft, reelId) > RecordingStorage
                                .contentRevision(localFolder))) {
                    folder = streamedFolder;
                }
                if (folder == null) {
                    return null;
                }
                UUID key = RecordingStorage.playbackKey(folder, film);
                // Positively numbered files under "recorded clips" play in number order;
                // developed.gif is only a fallback when there are none.
                List<Path> sources = numberedClips(folder.resolve("recorded clips"));
                if (sources.isEmpty()) {
                    Path developed = folder.resolve("developed.gif");
                    if (Files.isRegularFile(developed)) {
                        sources = List.of(developed);
                    }
                }
                if (sources.isEmpty()) {
                    return null;
                }
                // The movie starts decoding at the projector's current position rather than at the
                // first frame, so a projector that is already running picks up mid-reel.
                long initialFrame = timelineFrame(projector, partialTick);
                movie = new Movie(key, reelId, projector.getMediaRevision(), sources,
                        numberedAudioClips(folder.resolve("audio")), initialFrame,
                        isColorFilm(film));
                MOVIES.put(projectorKey, movie);
            } catch (IOException ignored) {
                return null;
            }
        }

        movie.touch();
        // While the game is paused the waiting frame is not uploaded and the frame reports as not
        // advancing.
        boolean paused = Minecraft.getInstance().isPaused();
        boolean advancing = projector.isPlaying() && !paused;
        if (!paused) {
            // Uploading before tick shows the frame queued on the previous call, and tick may then
            // queue the next one.
            movie.uploadPending();
        }
        movie.tick(projector, partialTick, advancing);
        return movie.projectionFrame(advancing);
    }

    private static void remove(ProjectorKey key, ProjectorBlockEntity projector) {
        Movie removed = MOVIES.remove(key);
        if (removed != null) {
            removed.close();
        }
        ALBUMS.remove(key);
        InterplanarProjectorStream.remove(projector);
    }

    /**
     * Converts 20-per-second playback ticks to 16 fps frames, floored and clamped at zero; for
     * example, 25 ticks give 25 * 16 / 20 = 20, and 1 tick gives 0.8, which floors to 0.
     */
    private static long timelineFrame(ProjectorBlockEntity projector, float partialTick) {
        return Math.max(0, (long) Math.floor(projector.playbackTicks(partialTick) * PROJECTOR_FPS / 20.0D));
    }

    private static boolean isPhotoAlbum(ItemStack stack) {
        return stack.getItem() instanceof AlbumItem || stack.getItem() instanceof SignedAlbumItem;
    }

    /**
     * Film items report their own colour flag; any other stack is colour only if it is the
     * developed colour video film item.
     */
    private static boolean isColorFilm(ItemStack stack) {
        if (stack.getItem() instanceof VideoFilmItem film) {
            return film.isColor();
        }
        return stack.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
    }

    /**
     * Copies the photographs in page order and drops every entry that is not a photograph item, so
     * empty pages are skipped; any other item yields an empty list.
     */
    private static List<ItemStack> photographs(ItemStack album) {
        if (album.getItem() instanceof AlbumItem item) {
            return item.getContent(album).pages().stream().map(AlbumPage::photograph).map(ItemStack::copy)
                    .filter(stack -> stack.getItem() instanceof PhotographItem).toList();
        }
        if (album.getItem() instanceof SignedAlbumItem item) {
            return item.getContent(album).pages().stream().map(SignedAlbumPage::photograph).map(ItemStack::copy)
                    .filter(stack -> stack.getItem() instanceof PhotographItem).toList();
        }
        return List.of();
    }

    /**
     * Maps a clip number to its .ogg file so audio can follow the clip being shown. Names starting
     * with "._" and names without a positive number are skipped. If two files share a number,
     * whichever is listed last wins. A missing folder gives an empty map.
     */
    private static Map<Integer, Path> numberedAudioClips(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return Map.of();
        }
        Map<Integer, Path> clips = new HashMap<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path path : files.filter(Files::isRegularFile).toList()) {
                String name = path.getFileName().toString();
                int number = name.startsWith("._") ? -1 : FilmCameraRecorder.numericName(name);
                if (number > 0 && name.toLowerCase().endsWith(".ogg")) {
                    clips.put(number, path);
                }
            }
        }
        return Map.copyOf(clips);
    }

    /**
     * Keeps regular files whose name yields a positive number and sorts them ascending by that
     * number; the extension is not checked here.
     */
    private static List<Path> numberedClips(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> FilmCameraRecorder.numericName(path.getFileName().toString()) > 0)
                    .sorted(Comparator.comparingInt(path -> FilmCameraRecorder.numericName(path.getFileName().toString())))
                    .toList();
        }
    }

    /**
     * Work is split across threads: the reader position fields are used by tasks on the decoder
     * thread, the ready queue is guarded by synchronizing on itself, pending hands one frame to
     * the calling thread, and the texture and displayed fields are used only on the calling
     * thread.
     */
    private static final class Movie {
        private final UUID id;
        private final UUID storedFilmId;
        private final long mediaRevision;
        private final long sessionId = NEXT_SESSION.incrementAndGet();
        private final List<Path> sources;
        private final Map<Integer, Path> audioSources;
        private final boolean colorFilm;
        /**
         * Decoded frames in increasing timelineFrame order, appended by the decoder and consumed
         * by queueFrameAtOrBefore.
         */
        private final Deque<DecodedFrame> ready = new ArrayDeque<>();
        /**
         * Holds at most one frame waiting for upload; uploadPending empties it.
         */
        private final AtomicReference<DecodedFrame> pending = new AtomicReference<>();
        /**
         * Set before a fillBuffer task is submitted and cleared when it ends, so only one task is
         * ever queued or running per movie.
         */
        private volatile boolean buffering;
        /**
         * Once set, requestBuffer never schedules decoding again; tick uses it to tell "all clips
         * read" from "decoder behind".
         */
        private volatile boolean decodingFinished;
        private volatile boolean closed;
        private int sourceIndex;
        private int frameInSource;
        private ImageInputStream activeInput;
        private ImageReader activeReader;
        private ResourceLocation textureLocation;
        private DynamicTexture texture;
        private int width;
        private int height;
        private boolean wasPlaying;
        private long nextFrameNanos;
        private int displayedSourceNumber = -1;
        private int displayedFrameInSource;
        /**
         * Starts at -1 so any non-negative timeline position counts as ahead of it and the first
         * decoded frame gets queued.
         */
        private long displayedTimelineFrame = -1;
        private long nextTimelineFrame;
        private final long initialTimelineFrame;
        private boolean initialSeekComplete;
        private boolean ended;
        private long lastAccessNanos = System.nanoTime();

        private Movie(UUID id, UUID storedFilmId, long mediaRevision, List<Path> sources,
                Map<Integer, Path> audioSources, long initialTimelineFrame, boolean colorFilm) {
            this.id = id;
            this.storedFilmId = storedFilmId;
            this.mediaRevision = mediaRevision;
            this.sources = List.copyOf(sources);
            this.audioSources = audioSources;
            this.colorFilm = colorFilm;
            // Decoding is requested immediately, so frames may already be buffered by the first
            // tick.
            this.initialTimelineFrame = Math.max(0, initialTimelineFrame);
            this.nextTimelineFrame = this.initialTimelineFrame;
            requestBuffer();
        }

        /**
         * Objects.equals lets a film without a reel id match a movie built with a null id.
         */
        private boolean matches(ProjectorBlockEntity projector) {
            return mediaRevision == projector.getMediaRevision()
                    && Objects.equals(storedFilmId, VideoFilmItem.getReelId(projector.getFilm()).orElse(null))
                    && colorFilm == ProjectorMovieTexture.isColorFilm(projector.getFilm());
        }

        private void touch() {
            lastAccessNanos = System.nanoTime();
        }

        /**
         * Frames only move forward: if the desired position is at or behind the displayed frame,
         * nothing new is queued. The movie ends, staying on its last frame, only when no frame is
         * waiting, the timeline is ahead, no buffered frame fits and the decoder has finished.
         */
        private void tick(ProjectorBlockEntity projector, float partialTick, boolean playing) {
            if (ended) {
                return;
            }

            requestBuffer();
            long desiredFrame = timelineFrame(projector, partialTick);
            if (pending.get() == null && desiredFrame > displayedTimelineFrame && !queueFrameAtOrBefore(desiredFrame)
                    && decodingFinished) {
                finishOnLastFrame();
            }
            wasPlaying = playing;
        }

        private void finishOnLastFrame() {
            ended = true;
            wasPlaying = false;
        }

        /**
         * Discards every buffered frame up to the desired position and queues the last of them.
         * For example, with ready frames 10 to 13 and desired 12, frames 10 and 11 are dropped, 12
         * becomes pending and 13 stays. Returns false when no buffered frame is that early.
         */
        private boolean queueFrameAtOrBefore(long desiredFrame) {
            DecodedFrame image = null;
            synchronized (ready) {
                while (!ready.isEmpty() && ready.peekFirst().timelineFrame() <= desiredFrame) {
                    image = ready.pollFirst();
                }
            }
            if (image == null) {
                return false;
            }
            // tick only calls this while pending is empty, so the compare-and-set normally
            // succeeds.
            pending.compareAndSet(null, image);
            requestBuffer();
            return true;
        }

        /**
         * Draining frames can drop the queue below the threshold, so this is called again after
         * each frame is taken.
         */
        private void requestBuffer() {
            int bufferedFrames;
            synchronized (ready) {
                bufferedFrames = ready.size();
            }
            if (bufferedFrames >= BUFFER_TARGET / 2 || buffering || decodingFinished || closed) {
                return;
            }
            buffering = true;
            DECODER.execute(this::fillBuffer);
        }

        private void fillBuffer() {
            try {
                // The first task positions the reader at the starting frame; later tasks continue
                // from where the last one stopped.
                if (!initialSeekComplete) {
                    seekToTimelineFrame(initialTimelineFrame);
                }
                while (!closed) {
                    synchronized (ready) {
                        if (ready.size() >= BUFFER_TARGET) {
                            return;
                        }
                    }
                    DecodedFrame image = readNextFrame();
                    if (image == null) {
                        // A null means every clip is read or unreadable, so no further task is
                        // scheduled for this movie.
                        decodingFinished = true;
                        return;
                    }
                    synchronized (ready) {
                        ready.addLast(image);
                    }
                }
            } finally {
                // Cleared even when decoding throws, so a later requestBuffer can schedule again.
                buffering = false;
            }
        }

        /**
         * Walks the clips and subtracts frame counts. With clips of 30 and 40 frames and target
         * 50, the first clip is skipped, leaving 20, so decoding starts at frame 20 of the second
         * clip. Empty or unreadable clips are skipped. A target past the end lands on the last
         * frame of the last readable clip, and that frame is numbered target, so 100 gives the
         * second clip's frame 39 numbered 100.
         */
        private void seekToTimelineFrame(long target) {
            long remaining = target;
            int lastReadableSource = -1;
            int lastReadableFrame = -1;
            while (sourceIndex < sources.size() && !closed) {
                try {
                    ensureReader();
                    int frames = activeReader.getNumImages(true);
                    if (frames <= 0) {
                        closeReader();
                        sourceIndex++;
                        continue;
                    }
                    lastReadableSource = sourceIndex;
                    lastReadableFrame = frames - 1;
                    if (remaining >= frames) {
                        remaining -= frames;
                        closeReader();
                        sourceIndex++;
                        continue;
                    }
                    frameInSource = (int) remaining;
                    // The reader stays open so readNextFrame continues in this clip.
                    break;
                } catch (IOException | RuntimeException unreadable) {
                    closeReader();
                    sourceIndex++;
                }
            }
            if (sourceIndex >= sources.size() && lastReadableSource >= 0) {
                closeReader();
                sourceIndex = lastReadableSource;
                frameInSource = lastReadableFrame;
            }
            nextTimelineFrame = target;
            initialSeekComplete = true;
        }

        /**
         * Timeline numbers run on without a break across clips. A read past a clip's last frame
         * throws IndexOutOfBoundsException, and like any unreadable clip this moves to the start
         * of the next one. The clip's file number is kept so the matching audio can be found.
         */
        private DecodedFrame readNextFrame() {
            while (sourceIndex < sources.size() && !closed) {
                try {
                    ensureReader();
                    int displayedFrame = frameInSource;
                    BufferedImage image = activeReader.read(frameInSource);
                    frameInSource++;
                    int sourceNumber = FilmCameraRecorder.numericName(sources.get(sourceIndex).getFileName().toString());
                    return new DecodedFrame(image, sourceNumber, displayedFrame, nextTimelineFrame++);
                } catch (IndexOutOfBoundsException | IIOException endOfClip) {
                    closeReader();
                    sourceIndex++;
                    frameInSource = 0;
                } catch (IOException | RuntimeException unreadableClip) {
                    closeReader();
                    sourceIndex++;
                    frameInSource = 0;
                }
            }
            return null;
        }

        /**
         * Opens the current clip lazily; callers must keep sourceIndex inside sources.
         * Seek-forward-only is off, so frames can be read by index.
         */
        private void ensureReader() throws IOException {
            if (activeReader != null) {
                return;
            }
            activeInput = ImageIO.createImageInputStream(sources.get(sourceIndex).toFile());
            activeReader = gifReader();
            activeReader.setInput(activeInput, false, false);
        }

        /**
         * Can be called when nothing is open; it then only clears the fields.
         */
        private void closeReader() {
            if (activeReader != null) {
                activeReader.dispose();
            }
            activeReader = null;
            if (activeInput != null) {
                try {
                    activeInput.close();
                } catch (IOException ignored) {
                }
            }
            activeInput = null;
        }

        /**
         * Runs on the calling thread. A new texture is registered only for the first frame or when
         * the frame size changes, after releasing the old one; otherwise the existing texture's
         * pixels are replaced and uploaded again. The name combines the playback key and session
         * id.
         */
        private void uploadPending() {
            DecodedFrame frame = pending.getAndSet(null);
            if (frame == null) {
                return;
            }
            displayedSourceNumber = frame.sourceNumber();
            displayedFrameInSource = frame.frameInSource();
            displayedTimelineFrame = frame.timelineFrame();
            NativeImage image = toNative(frame.image());
            if (texture == null || width != image.getWidth() || height != image.getHeight()) {
                if (textureLocation != null) {
                    Minecraft.getInstance().getTextureManager().release(textureLocation);
                }
                width = image.getWidth();
                height = image.getHeight();
                texture = new DynamicTexture(image);
                textureLocation = Minecraft.getInstance().getTextureManager().register(
                        "filmcraft_projector_" + id.toString().replace('-', '_') + "_" + sessionId, texture);
            } else {
                texture.setPixels(image);
                texture.upload();
            }
        }

        /**
         * Null until a frame has been uploaded. Audio is looked up by the displayed clip number,
         * so a clip without an .ogg gives null. perfsFrame cycles 0, 1, 2 with the timeline; frame
         * 7 gives 1.
         */
        private ProjectionFrame projectionFrame(boolean advancing) {
            return textureLocation == null || width <= 0 || height <= 0 ? null
                    : new ProjectionFrame(textureLocation, width, height,
                            audioSources.get(displayedSourceNumber), displayedFrameInSource, sessionId, ended,
                            advancing && !ended, null, displayedTimelineFrame < 0 ? 0
                                    : Math.floorMod(displayedTimelineFrame, 3), colorFilm, null);
        }

        /**
         * Setting closed stops decoder loops at their next check. The reader is closed by a task
         * on the decoder thread, so it runs after any decode task already running there. The
         * buffered frames, the waiting frame and the texture are released here.
         */
        private void close() {
            closed = true;
            DECODER.execute(this::closeReader);
            synchronized (ready) {
                ready.clear();
            }
            pending.set(null);
            if (textureLocation != null) {
                Minecraft.getInstance().getTextureManager().release(textureLocation);
                textureLocation = null;
                texture = null;
            }
        }
    }

    /**
     * sourceNumber is the clip's file number, frameInSource the index within that clip, and
     * timelineFrame the position across all clips.
     */
    private record DecodedFrame(BufferedImage image, int sourceNumber, int frameInSource, long timelineFrame) {
    }

    /**
     * Draws each photograph through the exposure renderer's image, so it keeps no texture of its
     * own and close is not needed.
     */
    private static final class AlbumPlayback {
        private final long mediaRevision;
        private final long sessionId = NEXT_SESSION.incrementAndGet();
        private final List<ItemStack> photographs;
        private long lastAccessNanos = System.nanoTime();

        private AlbumPlayback(long mediaRevision, List<ItemStack> photographs) {
            this.mediaRevision = mediaRevision;
            this.photographs = List.copyOf(photographs);
        }

        private boolean matches(ProjectorBlockEntity projector) {
            return mediaRevision == projector.getMediaRevision();
        }

        private void touch() {
            lastAccessNanos = System.nanoTime();
        }

        /**
         * Uses partial tick 0, so the photograph changes only on whole ticks; for example, 450
         * ticks gives floor(2.25) = 2, which is index 0 for an album with two photographs. The
         * cast holds because photographs keeps only photograph items.
         */
        private ProjectionFrame frame(ProjectorBlockEntity projector) {
            if (photographs.isEmpty()) {
                return null;
            }
            // Each photograph stays on screen for 200 playback ticks.
            int index = (int) ((long) Math.floor(projector.playbackTicks(0.0f)
                    / 200.0) % photographs.size());
            ItemStack photograph = photographs.get(index);
            PhotographItem item = (PhotographItem) photograph.getItem();
            RenderableImage image = PhotographStyle.of(photograph).process(ExposureClient.renderedExposures()
                    .getOrCreate(item.getFrame(photograph)));
            if (image.isEmpty()) {
                return null;
            }
            return new ProjectionFrame(image.getIdentifier().toResourceLocation(), image.width(), image.height(), null,
                    0, sessionId, false, projector.isPlaying() && !Minecraft.getInstance().isPaused(), image, -1,
                    false, null);
        }
    }

    /**
     * Returns the first reader registered for GIF; the IOException when none exists is handled by
     * callers like any unreadable clip.
     */
    static ImageReader gifReader() throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IOException("No GIF reader is available");
        }
        return readers.next();
    }

    /**
     * Converts each ARGB pixel to the ABGR layout NativeImage stores, one getRGB call per pixel,
     * so the cost grows with image area and runs on the thread calling uploadPending.
     */
    static NativeImage toNative(BufferedImage image) {
        NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                nativeImage.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(image.getRGB(x, y)));
            }
        }
        return nativeImage;
    }

    /**
     * Movies fill audioFile and a perfsFrame of 0 to 2; albums fill exposureImage and use -1. Both
     * producers here leave streamedAudio null.
     */
    record ProjectionFrame(ResourceLocation texture, int width, int height, Path audioFile,
            int frameInClip, long sessionId, boolean ended, boolean advancing, RenderableImage exposureImage,
            int perfsFrame, boolean colorPerfs, RecordedOggFlacDecoder.DecodedAudio streamedAudio) {
    }

    /**
     * Record equality on dimension and position keeps the same coordinates in different dimensions
     * as separate entries.
     */
    private record ProjectorKey(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
