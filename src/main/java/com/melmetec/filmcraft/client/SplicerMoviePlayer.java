package com.melmetec.filmcraft.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.ServerSplicerEditPayload;

import io.github.mortuusars.exposure.world.item.PhotographItem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.w3c.dom.Node;

/**
 * The splicer's timeline model and preview player. It lists the clips of the loaded source reels
 * (read from the local reel folders, or streamed from a dedicated server's session), holds the
 * edit (placed clips with trims, transitions and volumes, text overlays, disc audio and
 * photographs), plays the timeline forwards or backwards into one dynamic texture with the clip
 * audio, and hands SplicerFinalRenderService the snapshot it renders.
 *
 * <p>Everything here runs on the client thread except frame composition, clip scanning and audio
 * decoding, which run on one background thread and hand their results back through posted tasks
 * or an atomic slot read by tick. Every record is immutable: an edit replaces it, and the screen
 * tracks records by identity, so a mutator returns the replacement (or null or false when it
 * refuses).
 */
public final class SplicerMoviePlayer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The timeline runs at 16 frames per second, like the final render: 62.5 ms per frame.
     */
    private static final long FRAME_NANOS = 62_500_000L;
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    /**
     * Each loaded reel adds four minutes to the project, up to four reels (960 s, the cap the
     * renderers apply).
     */
    private static final long NANOS_PER_REEL = 4L * 60L * NANOS_PER_SECOND;
    private static final int MAX_REELS = 4;
    private static final long MAX_PROJECT_NANOS = 960L * NANOS_PER_SECOND;
    private static final int FRAME_WIDTH = 400;
    private static final int FRAME_HEIGHT = 320;
    private static final int THUMBNAIL_SIZE = 52;
    private static final int MAX_TEXT_LENGTH = 100;
    private static final int MAX_TRANSITION_SECONDS = 10;
    private static final long IMAGE_DEFAULT_NANOS = 5L * NANOS_PER_SECOND;
    private static final long IMAGE_MIN_NANOS = NANOS_PER_SECOND;
    private static final float MIN_IMAGE_SCALE = 0.25F;
    private static final float MAX_IMAGE_SCALE = 3.0F;
    /**
     * A dragged clip snaps to a neighbour's edge within this distance, so clips can be butted
     * together for a cross fade. About one timeline pixel at the widest zoom.
     */
    private static final long MAX_SNAP_NANOS = 2_500_000_000L;
    /**
     * A tick never advances playback by more than this, so a stall does not jump the playhead.
     */
    private static final long MAX_TICK_ADVANCE_NANOS = 250_000_000L;
    private static final long SERVER_EDIT_DEBOUNCE_NANOS = NANOS_PER_SECOND;
    /**
     * A server that never answers an open (for example with the archive disabled) is given up
     * after 10 s, so the screen's retry can open a new session.
     */
    private static final int SERVER_INDEX_TIMEOUT_TICKS = 200;
    private static final int MAX_OPEN_READERS = 4;
    /**
     * -1 is the server's "no fade" value, so white fades use an opaque colour one step off white.
     */
    private static final int NO_FADE = -1;
    private static final int BLACK_FADE = 0xFF000000;
    private static final int WHITE_FADE = 0xFFFFFFFE;
    /**
     * Edits made in a local game, kept per output reel while the client runs so reopening the
     * splicer with the same reels brings the edit back. Client thread only.
     */
    private static final Map<UUID, SavedEdit> LOCAL_EDITS = new HashMap<>();
    /**
     * One daemon thread, shared by every player, scans clips and composes preview frames, so
     * ImageIO work stays off the client thread and never keeps the JVM alive.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Frame by Frame Splicer preview decoder");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    private static final Comparator<ClipMarker> TIMELINE_ORDER =
            Comparator.comparingLong(ClipMarker::startNanos).thenComparingLong(ClipMarker::placementId);

    // The splicer this player edits for; needed by the server session and the edit payload.
    private int containerId = -1;
    private ResourceLocation dimension;
    private BlockPos splicerPos;

    // Sources.
    private List<ItemStack> sourceFilms = List.of();
    private List<UUID> sourceReelIds = List.of();
    private List<SourceClip> sourceClips = List.of();
    private List<ClipMarker> sourceMarkers = List.of();
    private final Map<Integer, ClipThumbnail> thumbnails = new HashMap<>();
    /**
     * Raised by every reload and by close. Results of older loads, frames and server replies
     * carry the value they were started with and are dropped when it no longer matches.
     */
    private volatile long generation;
    private boolean loading;
    private int loadingTicks;
    private boolean remote;
    private boolean indexReady;
    private UUID serverSession;

    // The edit.
    private List<ClipMarker> timeline = List.of();
    private List<TextOverlay> texts = List.of();
    private List<DiscAudioPlacement> discAudio = List.of();
    private List<ImageOverlay> images = List.of();
    private long nextPlacementId = 1L;
    private boolean serverEditDirty;
    private long lastEditNanos;
    private String lastSentEdit = "";

    // Playback.
    private volatile long positionNanos;
    private int direction;
    private long playLimitNanos;
    private long lastTickNanos;
    private boolean finalizing;
    private boolean closed;
    /**
     * A still shown instead of the timeline frame: a trim handle's frame or an unplaced source
     * clip. Cleared by any seek or play.
     */
    private FrameSpec previewOverride;

    // Preview frames.
    private FrameSpec requestedSpec;
    private boolean frameDirty = true;
    private long nextRequestId;
    private long displayedRequestId = -1L;
    private final AtomicReference<FrameRequest> requestedFrame = new AtomicReference<>();
    private final AtomicReference<DecodedPreview> pendingPreview = new AtomicReference<>();
    private final AtomicBoolean decoding = new AtomicBoolean();
    /**
     * Open GIF readers, least recently used first. Decoder thread only.
     */
    private final Map<Path, ReaderHandle> readers = new LinkedHashMap<>(8, 0.75F, true);
    private DynamicTexture texture;
    private ResourceLocation textureLocation;
    private int textureWidth;
    private int textureHeight;
    private boolean blank = true;

    // Clip audio.
    private final Map<Path, CompletableFuture<RecordedOggFlacDecoder.DecodedAudio>> localAudio = new HashMap<>();
    private volatile ChannelAccess.ChannelHandle audioChannel;
    private volatile int audioToken;
    private ClipMarker audioMarker;
    private int audioDirection;
    private boolean audioRestart;

    SplicerMoviePlayer() {
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------

    /**
     * Records which splicer this player edits for. The server session and the edit payload are
     * addressed with these values.
     */
    void bindSplicer(int containerId, ResourceLocation dimension, BlockPos splicerPos) {
        this.containerId = containerId;
        this.dimension = dimension;
        this.splicerPos = splicerPos == null ? null : splicerPos.immutable();
    }

    /**
     * Takes the menu's films (first one is the output reel). A change of reels saves the current
     * edit for the old reels, clears the timeline and reloads. The same reels with changed stacks
     * only refresh the stored copies, unless nothing has been loaded, which retries the load.
     */
    void setSourceFilms(List<ItemStack> films) {
        if (closed) {
            return;
        }
        List<ItemStack> copies = films == null ? List.of() : films.stream().map(ItemStack::copy).toList();
        boolean sameSources = sameSources(sourceFilms, copies);
        if (!sameSources) {
            // Saved under the reels it was made for, before they are replaced.
            saveLocalEdit();
            resetEdit();
        }
        sourceFilms = copies;
        sourceReelIds = copies.stream().map(VideoFilmItem::getReelId).flatMap(Optional::stream).toList();
        if (sameSources && (loading || !sourceClips.isEmpty())) {
            return;
        }
        reload();
    }

    boolean loading() {
        return loading;
    }

    boolean hasSourceClips() {
        return !sourceClips.isEmpty();
    }

    /**
     * Called once per client tick by the screen: advances playback by the real time elapsed,
     * keeps the clip audio and the preview frame in step, and sends a debounced server edit.
     */
    void tick() {
        if (closed) {
            return;
        }
        long now = System.nanoTime();
        long elapsed = lastTickNanos == 0L ? 0L : Math.max(0L, Math.min(MAX_TICK_ADVANCE_NANOS, now - lastTickNanos));
        lastTickNanos = now;
        if (loading && remote && ++loadingTicks > SERVER_INDEX_TIMEOUT_TICKS) {
            LOGGER.warn("The server did not list the Splicer clips; giving up for now");
            ServerSplicerStream.close(serverSession);
            serverSession = null;
            loading = false;
        }
        long project = projectDurationNanos();
        positionNanos = Math.max(0L, Math.min(project, positionNanos));
        if (direction != 0 && !finalizing) {
            if (direction > 0) {
                long limit = Math.min(project, playLimitNanos);
                positionNanos = Math.min(limit, positionNanos + elapsed);
                if (positionNanos >= limit) {
                    direction = 0;
                }
            } else {
                positionNanos = Math.max(0L, positionNanos - elapsed);
                if (positionNanos <= 0L) {
                    direction = 0;
                }
            }
        }
        updateAudio();
        refreshFrame();
        uploadPendingFrame();
        if (remote && serverEditDirty && now - lastEditNanos >= SERVER_EDIT_DEBOUNCE_NANOS) {
            sendServerEdit(false);
        }
    }

    /**
     * Saves the edit (locally, or to the server when it changed), stops audio, closes the server
     * session and releases every texture. The player does nothing afterwards.
     */
    void close() {
        if (closed) {
            return;
        }
        saveLocalEdit();
        if (remote && serverEditDirty) {
            sendServerEdit(false);
        }
        closed = true;
        direction = 0;
        stopAudio();
        ServerSplicerStream.close(serverSession);
        serverSession = null;
        generation++;
        releaseTexture();
        releaseThumbnails();
        DecodedPreview pending = pendingPreview.getAndSet(null);
        if (pending != null) {
            pending.image().close();
        }
        requestedFrame.set(null);
        DECODER.execute(this::closeReaders);
    }

    /**
     * Sends the edit to the server now, even when unchanged, so a finalize that follows renders
     * it. Nothing is sent before the server has listed the clips, since an empty edit would clear
     * the one it stores.
     */
    void flushServerEdit() {
        if (remote) {
            sendServerEdit(true);
        }
    }

    /**
     * A local final render has started: playback and audio stop, the reels' files are no longer
     * read, and edits are refused until the render fails or the sources change.
     */
    void markFinalizing() {
        finalizing = true;
        direction = 0;
        previewOverride = null;
        stopAudio();
        if (!sourceReelIds.isEmpty()) {
            LOCAL_EDITS.remove(sourceReelIds.getFirst());
        }
        requestedFrame.set(null);
        DECODER.execute(this::closeReaders);
    }

    void markFinalizationFailed() {
        finalizing = false;
        frameDirty = true;
    }

    // ---------------------------------------------------------------------------------------
    // Playback
    // ---------------------------------------------------------------------------------------

    /**
     * 1 while playing forwards, -1 backwards, 0 when stopped.
     */
    int direction() {
        return direction;
    }

    /**
     * Starts playback in the given direction, or stops it when it already plays that way.
     * Forward playback ends at the end of the content, or at the project end when it starts past
     * the content; starting at the content end rewinds first. Backward playback from the start
     * jumps to the content end first.
     */
    void toggleDirection(int requested) {
        int wanted = Integer.signum(requested);
        if (closed || finalizing || wanted == 0 || direction == wanted) {
            direction = 0;
            return;
        }
        previewOverride = null;
        long project = projectDurationNanos();
        long contentEnd = contentEndNanos();
        if (wanted > 0) {
            if (contentEnd > 0L && positionNanos >= contentEnd) {
                positionNanos = 0L;
            }
            playLimitNanos = positionNanos < contentEnd ? contentEnd : project;
            if (positionNanos >= playLimitNanos) {
                return;
            }
        } else {
            if (positionNanos <= 0L) {
                positionNanos = contentEnd > 0L ? contentEnd : project;
            }
            if (positionNanos <= 0L) {
                return;
            }
        }
        direction = wanted;
        lastTickNanos = System.nanoTime();
        audioRestart = true;
    }

    long currentPositionNanos() {
        return positionNanos;
    }

    /**
     * Four minutes per loaded reel (at most four), 0 with no films.
     */
    long projectDurationNanos() {
        return Math.min(MAX_REELS, sourceFilms.size()) * NANOS_PER_REEL;
    }

    /**
     * The length the playhead runs over: the whole project.
     */
    long totalDurationNanos() {
        return projectDurationNanos();
    }

    /**
     * Moves the playhead to a fraction (0..1) of the total duration.
     */
    void seekTime(double progress) {
        double clamped = Double.isNaN(progress) ? 0.0 : Math.max(0.0, Math.min(1.0, progress));
        seekNanos(Math.round(clamped * totalDurationNanos()));
    }

    /**
     * Moves the playhead to a 16 fps timeline frame.
     */
    void seek(long frame) {
        seekNanos(Math.max(0L, frame) * FRAME_NANOS);
    }

    /**
     * Shows a listed source clip: seeks to its first placement on the timeline, or, when it is
     * not placed, stops and shows its first frame as a still.
     */
    boolean seekToSourceClip(ClipMarker marker) {
        if (closed || finalizing || marker == null) {
            return false;
        }
        SourceClip source = sourceFor(marker);
        if (source == null) {
            return false;
        }
        for (ClipMarker placed : timeline) {
            if (placed.number() == marker.number()) {
                seekNanos(placed.startNanos());
                return true;
            }
        }
        direction = 0;
        previewOverride = FrameSpec.still(source, 0);
        audioRestart = true;
        return true;
    }

    /**
     * The preview texture, or null while nothing is shown (no frame yet, or a gap on the
     * timeline).
     */
    ResourceLocation textureLocation() {
        return blank ? null : textureLocation;
    }

    int textureWidth() {
        return blank ? 0 : textureWidth;
    }

    int textureHeight() {
        return blank ? 0 : textureHeight;
    }

    // ---------------------------------------------------------------------------------------
    // Clips
    // ---------------------------------------------------------------------------------------

    /**
     * The clips of the loaded reels, numbered 1.. across the reels in stack order.
     */
    List<ClipMarker> sourceMarkers() {
        return sourceMarkers;
    }

    /**
     * The placed clips, sorted by start and then placement id.
     */
    List<ClipMarker> markers() {
        return timeline;
    }

    ClipThumbnail thumbnailFor(ClipMarker marker) {
        return marker == null ? null : thumbnails.get(marker.number());
    }

    /**
     * Places a clip at a fraction of the project. A listed clip is placed whole; a placed clip is
     * placed again with its trim. Returns the new placement, or null when refused.
     */
    ClipMarker addClipToTimeline(ClipMarker marker, double progress) {
        long project = projectDurationNanos();
        if (!editable() || marker == null || project <= 0L) {
            return null;
        }
        SourceClip source = sourceFor(marker);
        if (source == null) {
            return null;
        }
        boolean placed = marker.placementId() > 0L;
        int trimStart = placed ? marker.trimStartFrame() : 0;
        int trimEnd = placed ? marker.trimEndFrame() : source.frameCount();
        long duration = (trimEnd - trimStart) * source.frameNanos();
        long start = constrainStart(0L, duration, Math.round(clampProgress(progress) * project));
        ClipMarker added = placement(nextPlacementId++, source, start, trimStart, trimEnd, 1.0F,
                EdgeTransition.none(), EdgeTransition.none());
        List<ClipMarker> updated = new ArrayList<>(timeline);
        updated.add(added);
        setTimeline(updated);
        return added;
    }

    /**
     * Where a placed clip would land if dropped at this fraction of the project: kept inside the
     * project, and snapped to a neighbouring clip's edge when close to it.
     */
    double constrainTimelinePosition(ClipMarker marker, double progress) {
        long project = projectDurationNanos();
        if (marker == null || project <= 0L) {
            return 0.0;
        }
        long start = constrainStart(marker.placementId(), marker.durationNanos(),
                Math.round(clampProgress(progress) * project));
        return start / (double) project;
    }

    boolean moveTimelineClip(ClipMarker marker, double progress) {
        long project = projectDurationNanos();
        int index = marker == null ? -1 : placementIndex(marker.placementId());
        if (!editable() || index < 0 || project <= 0L) {
            return false;
        }
        ClipMarker current = timeline.get(index);
        long start = constrainStart(current.placementId(), current.durationNanos(),
                Math.round(clampProgress(progress) * project));
        if (start == current.startNanos()) {
            return false;
        }
        return replacePlacement(index, withStart(current, start)) != null;
    }

    boolean removeTimelineClip(ClipMarker marker) {
        int index = marker == null ? -1 : placementIndex(marker.placementId());
        if (!editable() || index < 0) {
            return false;
        }
        List<ClipMarker> updated = new ArrayList<>(timeline);
        updated.remove(index);
        setTimeline(updated);
        return true;
    }

    /**
     * Sets the transition on one edge of a placed clip. Applying the transition that edge
     * already has (same type and length) removes it.
     */
    boolean applyTransition(ClipMarker marker, TransitionType type, int durationSeconds, TransitionEdge edge) {
        int index = marker == null ? -1 : placementIndex(marker.placementId());
        if (!editable() || index < 0 || type == null || edge == null) {
            return false;
        }
        ClipMarker current = timeline.get(index);
        EdgeTransition requested = type == TransitionType.NONE
                ? EdgeTransition.none() : new EdgeTransition(type, clampSeconds(durationSeconds));
        EdgeTransition existing = edge == TransitionEdge.BEGINNING
                ? current.beginningTransition() : current.endTransition();
        EdgeTransition next = existing.equals(requested) ? EdgeTransition.none() : requested;
        ClipMarker replacement = edge == TransitionEdge.BEGINNING
                ? copy(current, current.startNanos(), current.trimStartFrame(), current.trimEndFrame(),
                        current.volume(), next, current.endTransition())
                : copy(current, current.startNanos(), current.trimStartFrame(), current.trimEndFrame(),
                        current.volume(), current.beginningTransition(), next);
        return replacePlacement(index, replacement) != null;
    }

    ClipMarker updateClipVolume(ClipMarker marker, float volume) {
        int index = marker == null ? -1 : placementIndex(marker.placementId());
        if (!editable() || index < 0 || Float.isNaN(volume)) {
            return null;
        }
        ClipMarker current = timeline.get(index);
        return replacePlacement(index, copy(current, current.startNanos(), current.trimStartFrame(),
                current.trimEndFrame(), Math.max(0.0F, Math.min(1.0F, volume)),
                current.beginningTransition(), current.endTransition()));
    }

    // ---------------------------------------------------------------------------------------
    // Trim
    // ---------------------------------------------------------------------------------------

    /**
     * Starts trimming a placed clip: playback stops and the preview shows the trim start.
     */
    TrimSelection beginTrim(ClipMarker marker) {
        int index = marker == null ? -1 : placementIndex(marker.placementId());
        if (!editable() || index < 0) {
            return null;
        }
        ClipMarker current = timeline.get(index);
        SourceClip source = sourceFor(current);
        if (source == null) {
            return null;
        }
        direction = 0;
        previewOverride = FrameSpec.still(source, current.trimStartFrame());
        return new TrimSelection(current.placementId(), current.number(), source.frameCount(),
                current.trimStartFrame(), current.trimEndFrame());
    }

    /**
     * Shows one source frame of the clip being trimmed.
     */
    void previewTrimFrame(TrimSelection selection, int frame) {
        SourceClip source = selection == null ? null : sourceFor(selection.number());
        if (closed || finalizing || source == null) {
            return;
        }
        direction = 0;
        previewOverride = FrameSpec.still(source, Math.max(0, Math.min(source.frameCount() - 1, frame)));
    }

    void cancelTrimPreview() {
        previewOverride = null;
    }

    /**
     * Keeps source frames start (inclusive) to end (exclusive) of the clip. The clip keeps its
     * start unless the longer clip would run past the project end.
     */
    boolean applyTrim(TrimSelection selection, int startFrame, int endFrame) {
        int index = selection == null ? -1 : placementIndex(selection.placementId());
        if (!editable() || index < 0) {
            return false;
        }
        ClipMarker current = timeline.get(index);
        SourceClip source = sourceFor(current);
        if (source == null || startFrame < 0 || endFrame <= startFrame || endFrame > source.frameCount()) {
            return false;
        }
        long duration = (endFrame - startFrame) * source.frameNanos();
        long start = Math.max(0L, Math.min(current.startNanos(), projectDurationNanos() - duration));
        previewOverride = null;
        return replacePlacement(index, copy(current, start, startFrame, endFrame, current.volume(),
                current.beginningTransition(), current.endTransition())) != null;
    }

    // ---------------------------------------------------------------------------------------
    // Text overlays
    // ---------------------------------------------------------------------------------------

    List<TextOverlay> textOverlays() {
        return texts;
    }

    List<TextOverlay> activeTextOverlays() {
        long position = positionNanos;
        return texts.stream().filter(text -> position >= text.startNanos() && position < text.endNanos()).toList();
    }

    boolean addTextOverlay(String text, TextPosition position, TextFont font, TextColor color,
                           long startNanos, long endNanos) {
        if (!editable()) {
            return false;
        }
        TextOverlay overlay = textOverlay(text, position, font, color, startNanos, endNanos, 0, 0);
        if (overlay == null) {
            return false;
        }
        List<TextOverlay> updated = new ArrayList<>(texts);
        updated.add(overlay);
        texts = List.copyOf(updated);
        editChanged();
        return true;
    }

    /**
     * Replaces an overlay's text, look and timing; its fades are kept.
     */
    boolean updateTextOverlay(TextOverlay original, String text, TextPosition position, TextFont font,
                              TextColor color, long startNanos, long endNanos) {
        int index = indexOf(texts, original);
        if (!editable() || index < 0) {
            return false;
        }
        TextOverlay overlay = textOverlay(text, position, font, color, startNanos, endNanos,
                original.fadeInSeconds(), original.fadeOutSeconds());
        if (overlay == null) {
            return false;
        }
        texts = replaced(texts, index, overlay);
        editChanged();
        return true;
    }

    boolean removeTextOverlay(TextOverlay overlay) {
        int index = indexOf(texts, overlay);
        if (!editable() || index < 0) {
            return false;
        }
        texts = removed(texts, index);
        editChanged();
        return true;
    }

    /**
     * Sets the fade at one edge; the same length again removes it.
     */
    TextOverlay applyTextFade(TextOverlay overlay, int seconds, TransitionEdge edge) {
        int index = indexOf(texts, overlay);
        if (!editable() || index < 0 || edge == null) {
            return null;
        }
        int fadeIn = overlay.fadeInSeconds();
        int fadeOut = overlay.fadeOutSeconds();
        if (edge == TransitionEdge.BEGINNING) {
            fadeIn = toggledFade(fadeIn, seconds);
        } else {
            fadeOut = toggledFade(fadeOut, seconds);
        }
        TextOverlay replacement = new TextOverlay(overlay.text(), overlay.position(), overlay.font(),
                overlay.color(), overlay.startNanos(), overlay.endNanos(), fadeIn, fadeOut);
        texts = replaced(texts, index, replacement);
        editChanged();
        return replacement;
    }

    // ---------------------------------------------------------------------------------------
    // Disc audio
    // ---------------------------------------------------------------------------------------

    List<DiscAudioPlacement> discAudioPlacements() {
        return discAudio;
    }

    /**
     * Places a music disc's sound at a start time, trimmed to what fits in the project. Refused
     * on a dedicated server, whose renderer has no disc audio.
     */
    DiscAudioPlacement addDiscAudio(ResourceLocation item, String name, ResourceLocation sound,
                                    long startNanos, long sourceLengthNanos) {
        long project = projectDurationNanos();
        if (!editable() || remote || sound == null || project <= 0L) {
            return null;
        }
        long length = Math.max(1L, sourceLengthNanos);
        long start = Math.max(0L, Math.min(project - 1L, startNanos));
        long trimEnd = Math.max(1L, Math.min(length, project - start));
        DiscAudioPlacement placement = new DiscAudioPlacement(item, name == null ? "" : name, sound,
                start, length, 0L, trimEnd, 1.0F, 0, 0);
        List<DiscAudioPlacement> updated = new ArrayList<>(discAudio);
        updated.add(placement);
        discAudio = List.copyOf(updated);
        editChanged();
        return placement;
    }

    /**
     * Moves a placement (kept inside the project) and sets its volume.
     */
    DiscAudioPlacement updateDiscAudio(DiscAudioPlacement placement, long startNanos, float volume) {
        int index = indexOf(discAudio, placement);
        if (!editable() || index < 0 || Float.isNaN(volume)) {
            return null;
        }
        long maximum = Math.max(0L, projectDurationNanos() - placement.durationNanos());
        DiscAudioPlacement replacement = new DiscAudioPlacement(placement.item(), placement.name(),
                placement.sound(), Math.max(0L, Math.min(maximum, startNanos)), placement.sourceLengthNanos(),
                placement.trimStartNanos(), placement.trimEndNanos(), Math.max(0.0F, Math.min(1.0F, volume)),
                placement.fadeInSeconds(), placement.fadeOutSeconds());
        discAudio = replaced(discAudio, index, replacement);
        editChanged();
        return replacement;
    }

    /**
     * Keeps the part of the disc track from trimStart to trimEnd (source time). The trimmed part
     * must fit between the placement's start and the project end.
     */
    DiscAudioPlacement trimDiscAudio(DiscAudioPlacement placement, long trimStartNanos, long trimEndNanos) {
        int index = indexOf(discAudio, placement);
        if (!editable() || index < 0) {
            return null;
        }
        long length = Math.max(1L, placement.sourceLengthNanos());
        long trimStart = Math.max(0L, Math.min(length - 1L, trimStartNanos));
        long room = projectDurationNanos() - placement.startNanos();
        long trimEnd = Math.max(trimStart + 1L, Math.min(length, Math.min(trimEndNanos, trimStart + room)));
        if (room <= 0L || trimEnd > length) {
            return null;
        }
        DiscAudioPlacement replacement = new DiscAudioPlacement(placement.item(), placement.name(),
                placement.sound(), placement.startNanos(), placement.sourceLengthNanos(), trimStart, trimEnd,
                placement.volume(), placement.fadeInSeconds(), placement.fadeOutSeconds());
        discAudio = replaced(discAudio, index, replacement);
        editChanged();
        return replacement;
    }

    boolean removeDiscAudio(DiscAudioPlacement placement) {
        int index = indexOf(discAudio, placement);
        if (!editable() || index < 0) {
            return false;
        }
        discAudio = removed(discAudio, index);
        editChanged();
        return true;
    }

    DiscAudioPlacement applyDiscAudioFade(DiscAudioPlacement placement, int seconds, TransitionEdge edge) {
        int index = indexOf(discAudio, placement);
        if (!editable() || index < 0 || edge == null) {
            return null;
        }
        int fadeIn = placement.fadeInSeconds();
        int fadeOut = placement.fadeOutSeconds();
        if (edge == TransitionEdge.BEGINNING) {
            fadeIn = toggledFade(fadeIn, seconds);
        } else {
            fadeOut = toggledFade(fadeOut, seconds);
        }
        DiscAudioPlacement replacement = new DiscAudioPlacement(placement.item(), placement.name(),
                placement.sound(), placement.startNanos(), placement.sourceLengthNanos(),
                placement.trimStartNanos(), placement.trimEndNanos(), placement.volume(), fadeIn, fadeOut);
        discAudio = replaced(discAudio, index, replacement);
        editChanged();
        return replacement;
    }

    // ---------------------------------------------------------------------------------------
    // Photographs
    // ---------------------------------------------------------------------------------------

    List<ImageOverlay> imageOverlays() {
        return images;
    }

    List<ImageOverlay> activeImageOverlays() {
        long position = positionNanos;
        return images.stream().filter(image -> position >= image.startNanos() && position < image.endNanos()).toList();
    }

    /**
     * Builds an overlay for a photograph dropped at a time, centred, at scale 1, five seconds
     * long. It is not part of the edit until committed. Refused on a dedicated server, whose
     * renderer has no photographs.
     */
    ImageOverlay createPendingImageOverlay(ItemStack photograph, long startNanos) {
        long project = projectDurationNanos();
        if (!editable() || remote || photograph == null || photograph.isEmpty()
                || !(photograph.getItem() instanceof PhotographItem) || project <= 0L) {
            return null;
        }
        long start = Math.max(0L, Math.min(Math.max(0L, project - IMAGE_MIN_NANOS), startNanos));
        long end = Math.min(project, start + IMAGE_DEFAULT_NANOS);
        return new ImageOverlay(photograph.copyWithCount(1), start, end, 0.5F, 0.5F, 1.0F, 0, 0);
    }

    /**
     * Adds a pending overlay to the edit and returns the stored record (the same instance when
     * its values needed no clamping).
     */
    ImageOverlay commitImageOverlay(ImageOverlay overlay) {
        if (!editable() || remote || overlay == null || indexOf(images, overlay) >= 0) {
            return null;
        }
        ImageOverlay stored = imageOverlay(overlay, overlay.startNanos(), overlay.endNanos(), overlay.x(),
                overlay.y(), overlay.scale(), overlay.fadeInSeconds(), overlay.fadeOutSeconds());
        if (stored == null) {
            return null;
        }
        List<ImageOverlay> updated = new ArrayList<>(images);
        updated.add(stored);
        images = List.copyOf(updated);
        editChanged();
        return stored;
    }

    /**
     * x and y are the photograph's centre as fractions of the frame.
     */
    ImageOverlay updateImageOverlayPosition(ImageOverlay overlay, float x, float y) {
        int index = indexOf(images, overlay);
        if (!editable() || index < 0) {
            return null;
        }
        return replaceImage(index, imageOverlay(overlay, overlay.startNanos(), overlay.endNanos(), x, y,
                overlay.scale(), overlay.fadeInSeconds(), overlay.fadeOutSeconds()));
    }

    ImageOverlay updateImageOverlayTiming(ImageOverlay overlay, long startNanos, long endNanos) {
        int index = indexOf(images, overlay);
        if (!editable() || index < 0) {
            return null;
        }
        return replaceImage(index, imageOverlay(overlay, startNanos, endNanos, overlay.x(), overlay.y(),
                overlay.scale(), overlay.fadeInSeconds(), overlay.fadeOutSeconds()));
    }

    ImageOverlay updateImageOverlayScale(ImageOverlay overlay, float scale) {
        int index = indexOf(images, overlay);
        if (!editable() || index < 0) {
            return null;
        }
        return replaceImage(index, imageOverlay(overlay, overlay.startNanos(), overlay.endNanos(), overlay.x(),
                overlay.y(), scale, overlay.fadeInSeconds(), overlay.fadeOutSeconds()));
    }

    boolean removeImageOverlay(ImageOverlay overlay) {
        int index = indexOf(images, overlay);
        if (!editable() || index < 0) {
            return false;
        }
        images = removed(images, index);
        editChanged();
        return true;
    }

    ImageOverlay applyImageFade(ImageOverlay overlay, int seconds, TransitionEdge edge) {
        int index = indexOf(images, overlay);
        if (!editable() || index < 0 || edge == null) {
            return null;
        }
        int fadeIn = overlay.fadeInSeconds();
        int fadeOut = overlay.fadeOutSeconds();
        if (edge == TransitionEdge.BEGINNING) {
            fadeIn = toggledFade(fadeIn, seconds);
        } else {
            fadeOut = toggledFade(fadeOut, seconds);
        }
        return replaceImage(index, new ImageOverlay(overlay.photograph(), overlay.startNanos(), overlay.endNanos(),
                overlay.x(), overlay.y(), overlay.scale(), fadeIn, fadeOut));
    }

    // ---------------------------------------------------------------------------------------
    // Final render
    // ---------------------------------------------------------------------------------------

    /**
     * Everything SplicerFinalRenderService needs to render the edit into the output film's reel
     * folder, or null when there is nothing to render (no placed clip, still loading, a dedicated
     * server, a film without a reel id, or no folder).
     */
    FinalRenderSnapshot finalRenderSnapshot(ItemStack film) {
        if (closed || finalizing || remote || loading || film == null || film.isEmpty() || timeline.isEmpty()) {
            return null;
        }
        UUID reelId = VideoFilmItem.getReelId(film).orElse(null);
        if (reelId == null) {
            return null;
        }
        Path folder;
        try {
            folder = RecordingStorage.reelFolder(Minecraft.getInstance(), reelId, film);
        } catch (IOException exception) {
            LOGGER.warn("Could not prepare the edited reel folder for {}", reelId, exception);
            return null;
        }
        List<FinalRenderClip> clips = new ArrayList<>();
        for (ClipMarker marker : timeline) {
            SourceClip source = sourceFor(marker);
            if (source == null || source.video() == null) {
                continue;
            }
            // reelFolder may have just renamed the output reel's folder; its clips are read from
            // the new place.
            Path video = relocate(source.video(), source, reelId, folder);
            Path audio = source.audio() == null ? null : relocate(source.audio(), source, reelId, folder);
            clips.add(new FinalRenderClip(marker.placementId(), video, audio, marker.trimStartFrame(),
                    marker.trimEndFrame() - marker.trimStartFrame(), source.frameNanos(), marker.startNanos(),
                    marker.volume(), marker.beginningTransition(), marker.endTransition()));
        }
        long contentEnd = contentEndNanos();
        if (clips.isEmpty() || contentEnd <= 0L) {
            return null;
        }
        List<ImageOverlay> photographs = images.stream()
                .map(image -> new ImageOverlay(image.photograph().copy(), image.startNanos(), image.endNanos(),
                        image.x(), image.y(), image.scale(), image.fadeInSeconds(), image.fadeOutSeconds()))
                .toList();
        return new FinalRenderSnapshot(reelId, folder, isColorFilm(film), sourceReelIds, List.copyOf(clips), texts,
                photographs, discAudio, contentEnd);
    }

    // ---------------------------------------------------------------------------------------
    // Server session callbacks
    // ---------------------------------------------------------------------------------------

    /**
     * The server's clip listing for the session opened with this generation. The edit it stored
     * for the output reel is restored when the timeline is still empty.
     */
    void acceptServerIndex(long sessionGeneration, UUID session, List<ServerSplicerStream.RemoteClipInfo> clips,
                           String editJson) {
        if (closed || !remote || sessionGeneration != generation || session == null || !session.equals(serverSession)) {
            return;
        }
        releaseThumbnails();
        List<SourceClip> loaded = new ArrayList<>(clips.size());
        for (ServerSplicerStream.RemoteClipInfo info : clips) {
            int number = loaded.size() + 1;
            Path audio = info.hasAudio() ? ServerSplicerStream.audioPath(session, info.reelId(), info.sourceNumber()) : null;
            loaded.add(new SourceClip(number, info.reelId(), info.sourceNumber(), null, null, audio,
                    info.frameCount(), Math.max(1L, info.frameNanos()), info.color(),
                    new ServerSplicerStream.RemoteSource(info.reelId(), info.sourceNumber())));
            if (info.thumbnail() != null) {
                uploadThumbnail(number, info.thumbnail());
            }
        }
        setSources(loaded);
        loading = false;
        indexReady = true;
        String stored = editJson == null ? "" : editJson;
        if (timeline.isEmpty() && texts.isEmpty() && !stored.isBlank()) {
            restoreJsonEdit(stored);
            // The restored edit is what the server holds, whatever its formatting.
            lastSentEdit = editJson();
            serverEditDirty = false;
        } else {
            lastSentEdit = stored;
            serverEditDirty = !editJson().equals(stored);
        }
    }

    /**
     * A preview frame composed by the server. Only frames newer than the one shown are used.
     */
    void acceptServerFrame(long sessionGeneration, long requestId, int globalFrame, BufferedImage image) {
        if (closed || finalizing || !remote || sessionGeneration != generation || image == null
                || requestId <= displayedRequestId) {
            return;
        }
        displayedRequestId = requestId;
        upload(ProjectorMovieTexture.toNative(image));
    }

    // ---------------------------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------------------------

    private static boolean sameSources(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            ItemStack a = first.get(index);
            ItemStack b = second.get(index);
            UUID aId = VideoFilmItem.getReelId(a).orElse(null);
            UUID bId = VideoFilmItem.getReelId(b).orElse(null);
            boolean same = aId == null && bId == null ? ItemStack.isSameItem(a, b) : Objects.equals(aId, bId);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the current clip listing and starts a new one: a server session on a dedicated
     * server, otherwise a scan of the local reel folders.
     */
    private void reload() {
        generation++;
        long token = generation;
        ServerSplicerStream.close(serverSession);
        serverSession = null;
        releaseThumbnails();
        setSources(List.of());
        indexReady = false;
        loadingTicks = 0;
        frameDirty = true;
        stopAudio();
        localAudio.clear();
        DECODER.execute(this::closeReaders);
        Minecraft minecraft = Minecraft.getInstance();
        remote = RecordingStorage.isDedicatedMultiplayer(minecraft);
        if (sourceFilms.isEmpty()) {
            loading = false;
            return;
        }
        if (remote) {
            // The server lists the same reels as its menu, so an unbound player or a film set
            // without reel ids cannot open a session.
            if (containerId < 0 || dimension == null || splicerPos == null || sourceReelIds.isEmpty()) {
                loading = false;
                return;
            }
            loading = true;
            serverSession = ServerSplicerStream.open(this, containerId, dimension, splicerPos, sourceReelIds, token);
            return;
        }
        // Folders are found on the client thread, which owns the game state they depend on; the
        // GIF scan runs on the decoder thread.
        List<ReelFolder> folders = new ArrayList<>();
        for (ItemStack film : sourceFilms) {
            try {
                Path folder = RecordingStorage.findPlaybackFolder(minecraft, film).orElse(null);
                if (folder != null) {
                    folders.add(new ReelFolder(RecordingStorage.playbackKey(folder, film), folder, isColorFilm(film)));
                }
            } catch (IOException exception) {
                LOGGER.warn("Could not find a Splicer source reel", exception);
            }
        }
        loading = true;
        DECODER.execute(() -> {
            List<LoadedClip> loaded = scanFolders(folders, token);
            minecraft.execute(() -> acceptLocalIndex(token, loaded));
        });
    }

    private void acceptLocalIndex(long token, List<LoadedClip> loaded) {
        if (closed || remote || token != generation) {
            return;
        }
        releaseThumbnails();
        List<SourceClip> clips = new ArrayList<>(loaded.size());
        for (LoadedClip clip : loaded) {
            clips.add(clip.clip());
            if (clip.thumbnail() != null) {
                uploadThumbnail(clip.clip().number(), clip.thumbnail());
            }
        }
        setSources(clips);
        loading = false;
        indexReady = true;
        if (timeline.isEmpty() && texts.isEmpty() && discAudio.isEmpty() && images.isEmpty()) {
            restoreLocalEdit();
        }
    }

    /**
     * Runs on the decoder thread. Clips are numbered 1.. across the reels in stack order; inside
     * a reel, numbered GIFs in "recorded clips" sort by number, and developed.gif stands in when
     * there are none. Clips without frames take no number, as on the server.
     */
    private List<LoadedClip> scanFolders(List<ReelFolder> folders, long token) {
        List<LoadedClip> loaded = new ArrayList<>();
        for (ReelFolder reel : folders) {
            if (token != generation) {
                return List.of();
            }
            try {
                List<Path> videos = numberedFiles(reel.folder().resolve("recorded clips"), ".gif");
                if (videos.isEmpty() && Files.isRegularFile(reel.folder().resolve("developed.gif"))) {
                    videos = List.of(reel.folder().resolve("developed.gif"));
                }
                Map<Integer, Path> audio = new HashMap<>();
                for (Path file : numberedFiles(reel.folder().resolve("audio"), ".ogg")) {
                    audio.put(FilmCameraRecorder.numericName(file.getFileName().toString()), file);
                }
                for (Path video : videos) {
                    int fileNumber = Math.max(1, FilmCameraRecorder.numericName(video.getFileName().toString()));
                    try {
                        LoadedClip clip = scanClip(reel, video, fileNumber, audio.get(fileNumber), loaded.size() + 1);
                        if (clip != null) {
                            loaded.add(clip);
                        }
                    } catch (IOException | RuntimeException exception) {
                        LOGGER.warn("Could not read Splicer clip {}", video, exception);
                    }
                }
            } catch (IOException exception) {
                LOGGER.warn("Could not list Splicer clips in {}", reel.folder(), exception);
            }
        }
        return List.copyOf(loaded);
    }

    /**
     * Counts the frames, times them by their average GIF delay (recorded clips alternate 60 and
     * 70 ms delays for 62.5 ms frames) and draws the first, middle and last frames side by side
     * into a 156x52 thumbnail strip.
     */
    private static LoadedClip scanClip(ReelFolder reel, Path video, int fileNumber, Path audio, int number)
            throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(video.toFile())) {
            if (input == null) {
                throw new IOException("Cannot open " + video);
            }
            ImageReader reader = ProjectorMovieTexture.gifReader();
            try {
                reader.setInput(input, false, false);
                int frames = reader.getNumImages(true);
                if (frames <= 0) {
                    return null;
                }
                long totalDelay = 0L;
                for (int frame = 0; frame < frames; frame++) {
                    totalDelay += frameDelayNanos(reader.getImageMetadata(frame));
                }
                long frameNanos = Math.max(1L, Math.round(totalDelay / (double) frames));
                BufferedImage strip = new BufferedImage(THUMBNAIL_SIZE * 3, THUMBNAIL_SIZE, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = strip.createGraphics();
                try {
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                    drawThumbnail(graphics, reader.read(0), 0);
                    drawThumbnail(graphics, reader.read(frames / 2), 1);
                    drawThumbnail(graphics, reader.read(frames - 1), 2);
                } finally {
                    graphics.dispose();
                }
                SourceClip clip = new SourceClip(number, reel.reelId(), fileNumber, reel.folder(), video, audio,
                        frames, frameNanos, reel.color(), null);
                return new LoadedClip(clip, strip);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * GIF delays are hundredths of a second; a missing delay counts as one 62.5 ms frame and 0 as
     * 10 ms.
     */
    private static long frameDelayNanos(IIOMetadata metadata) {
        try {
            Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());
            IIOMetadataNode control = findNode(root, "GraphicControlExtension");
            if (control == null) {
                return FRAME_NANOS;
            }
            return Math.max(1, Integer.parseInt(control.getAttribute("delayTime"))) * 10_000_000L;
        } catch (RuntimeException ignored) {
            return FRAME_NANOS;
        }
    }

    private static IIOMetadataNode findNode(Node node, String name) {
        if (node instanceof IIOMetadataNode metadata && name.equals(node.getNodeName())) {
            return metadata;
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            IIOMetadataNode found = findNode(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Cover fit into one 52x52 cell of the strip, centred and cropped.
     */
    private static void drawThumbnail(Graphics2D graphics, BufferedImage frame, int cell) {
        double scale = Math.max(THUMBNAIL_SIZE / (double) frame.getWidth(), THUMBNAIL_SIZE / (double) frame.getHeight());
        int width = Math.max(THUMBNAIL_SIZE, (int) Math.ceil(frame.getWidth() * scale));
        int height = Math.max(THUMBNAIL_SIZE, (int) Math.ceil(frame.getHeight() * scale));
        graphics.setClip(cell * THUMBNAIL_SIZE, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        graphics.drawImage(frame, cell * THUMBNAIL_SIZE + (THUMBNAIL_SIZE - width) / 2,
                (THUMBNAIL_SIZE - height) / 2, width, height, null);
        graphics.setClip(null);
    }

    /**
     * Files with a positive number as name ("3.gif"), sorted by number; "._" files are skipped.
     */
    private static List<Path> numberedFiles(Path folder, String extension) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> {
                        String name = path.getFileName().toString();
                        return !name.startsWith("._") && name.toLowerCase().endsWith(extension)
                                && FilmCameraRecorder.numericName(name) > 0;
                    })
                    .sorted(Comparator.comparingInt(path -> FilmCameraRecorder.numericName(path.getFileName().toString())))
                    .toList();
        }
    }

    private void setSources(List<SourceClip> clips) {
        sourceClips = List.copyOf(clips);
        List<ClipMarker> markers = new ArrayList<>(clips.size());
        for (SourceClip clip : clips) {
            // Listed clips have negative placement ids so they never match a placed clip.
            markers.add(placement(-clip.number(), clip, 0L, 0, clip.frameCount(), 1.0F,
                    EdgeTransition.none(), EdgeTransition.none()));
        }
        sourceMarkers = List.copyOf(markers);
        frameDirty = true;
    }

    private void uploadThumbnail(int number, BufferedImage image) {
        DynamicTexture thumbnail = new DynamicTexture(ProjectorMovieTexture.toNative(image));
        ResourceLocation location = Minecraft.getInstance().getTextureManager()
                .register("filmcraft_splicer_thumbnail", thumbnail);
        thumbnails.put(number, new ClipThumbnail(location, image.getWidth(), image.getHeight()));
    }

    private void releaseThumbnails() {
        for (ClipThumbnail thumbnail : thumbnails.values()) {
            Minecraft.getInstance().getTextureManager().release(thumbnail.texture());
        }
        thumbnails.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Saving and restoring the edit
    // ---------------------------------------------------------------------------------------

    private void resetEdit() {
        timeline = List.of();
        texts = List.of();
        discAudio = List.of();
        images = List.of();
        nextPlacementId = 1L;
        positionNanos = 0L;
        direction = 0;
        previewOverride = null;
        finalizing = false;
        serverEditDirty = false;
        lastSentEdit = "";
        frameDirty = true;
        stopAudio();
    }

    private void saveLocalEdit() {
        if (remote || !indexReady || finalizing || sourceReelIds.isEmpty()) {
            return;
        }
        UUID output = sourceReelIds.getFirst();
        if (timeline.isEmpty() && texts.isEmpty() && discAudio.isEmpty() && images.isEmpty()) {
            LOCAL_EDITS.remove(output);
            return;
        }
        List<ImageOverlay> photographs = images.stream()
                .map(image -> new ImageOverlay(image.photograph().copy(), image.startNanos(), image.endNanos(),
                        image.x(), image.y(), image.scale(), image.fadeInSeconds(), image.fadeOutSeconds()))
                .toList();
        LOCAL_EDITS.put(output, new SavedEdit(sourceReelIds, sourceClips, timeline, texts, discAudio, photographs,
                nextPlacementId));
    }

    /**
     * Brings back the edit saved for these reels, provided every placed clip still refers to the
     * same source clip.
     */
    private void restoreLocalEdit() {
        SavedEdit saved = sourceReelIds.isEmpty() ? null : LOCAL_EDITS.get(sourceReelIds.getFirst());
        if (saved == null || !saved.reels().equals(sourceReelIds)) {
            return;
        }
        List<ClipMarker> clips = new ArrayList<>();
        for (ClipMarker marker : saved.timeline()) {
            int index = marker.number() - 1;
            if (index >= 0 && index < saved.sources().size() && index < sourceClips.size()
                    && saved.sources().get(index).equals(sourceClips.get(index))) {
                clips.add(marker);
            }
        }
        timeline = clips.stream().sorted(TIMELINE_ORDER).toList();
        texts = saved.texts();
        discAudio = saved.discAudio();
        images = saved.images();
        nextPlacementId = Math.max(nextPlacementId, saved.nextPlacementId());
        frameDirty = true;
    }

    private void editChanged() {
        serverEditDirty = true;
        lastEditNanos = System.nanoTime();
        frameDirty = true;
    }

    private void sendServerEdit(boolean force) {
        if (!indexReady || containerId < 0 || dimension == null || splicerPos == null || sourceReelIds.isEmpty()) {
            return;
        }
        String json = editJson();
        serverEditDirty = false;
        if (!force && json.equals(lastSentEdit)) {
            return;
        }
        if (json.length() > ServerSplicerEditPayload.MAX_EDIT_CHARS) {
            LOGGER.warn("The Splicer edit is too large to send to the server");
            return;
        }
        lastSentEdit = json;
        PacketDistributor.sendToServer(new ServerSplicerEditPayload(containerId, dimension, splicerPos,
                sourceReelIds.getFirst(), json));
    }

    /**
     * The edit as the server's preview and renderer read it: "clips" (global 1-based clip
     * number, trim frames with an exclusive end, start, volume and both edge transitions) and
     * "texts". An empty edit is the empty string, which clears the server's copy.
     */
    private String editJson() {
        if (timeline.isEmpty() && texts.isEmpty()) {
            return "";
        }
        JsonObject root = new JsonObject();
        JsonArray clips = new JsonArray();
        for (ClipMarker marker : timeline) {
            JsonObject clip = new JsonObject();
            clip.addProperty("clip", marker.number());
            clip.addProperty("trimStartFrame", marker.trimStartFrame());
            clip.addProperty("trimEndFrame", marker.trimEndFrame());
            clip.addProperty("startNanos", marker.startNanos());
            clip.addProperty("volume", marker.volume());
            clip.addProperty("beginningTransition", marker.beginningTransition().type().id());
            clip.addProperty("beginningTransitionDurationSeconds", marker.beginningTransition().durationSeconds());
            clip.addProperty("endTransition", marker.endTransition().type().id());
            clip.addProperty("endTransitionDurationSeconds", marker.endTransition().durationSeconds());
            clips.add(clip);
        }
        root.add("clips", clips);
        JsonArray textArray = new JsonArray();
        for (TextOverlay overlay : texts) {
            JsonObject text = new JsonObject();
            text.addProperty("text", overlay.text());
            text.addProperty("startNanos", overlay.startNanos());
            text.addProperty("endNanos", overlay.endNanos());
            text.addProperty("position", overlay.position().id());
            text.addProperty("font", overlay.font().id());
            text.addProperty("color", overlay.color().id());
            text.addProperty("fadeInSeconds", overlay.fadeInSeconds());
            text.addProperty("fadeOutSeconds", overlay.fadeOutSeconds());
            textArray.add(text);
        }
        root.add("texts", textArray);
        return root.toString();
    }

    /**
     * Reads an edit stored on the server back into the timeline, with the same clamps its
     * renderer applies. Entries for unknown clips or blank texts are skipped.
     */
    private void restoreJsonEdit(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            List<ClipMarker> clips = new ArrayList<>();
            for (JsonElement element : array(root, "clips")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                SourceClip source = sourceFor(intValue(object, "clip", -1));
                if (source == null) {
                    continue;
                }
                int trimStart = Math.max(0, Math.min(source.frameCount() - 1, intValue(object, "trimStartFrame", 0)));
                int trimEnd = Math.max(trimStart + 1, Math.min(source.frameCount(),
                        intValue(object, "trimEndFrame", source.frameCount())));
                long start = Math.max(0L, longValue(object, "startNanos", 0L));
                float volume = Math.max(0.0F, Math.min(1.0F, (float) doubleValue(object, "volume", 1.0)));
                clips.add(placement(nextPlacementId++, source, start, trimStart, trimEnd, volume,
                        jsonEdge(object, "beginning"), jsonEdge(object, "end")));
            }
            List<TextOverlay> restoredTexts = new ArrayList<>();
            for (JsonElement element : array(root, "texts")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                long start = Math.max(0L, longValue(object, "startNanos", 0L));
                TextOverlay overlay = textOverlay(stringValue(object, "text", ""),
                        TextPosition.fromId(stringValue(object, "position", "middle")),
                        TextFont.fromId(stringValue(object, "font", "default")),
                        TextColor.fromId(stringValue(object, "color", "white")),
                        start, longValue(object, "endNanos", start),
                        Math.max(0, Math.min(MAX_TRANSITION_SECONDS, intValue(object, "fadeInSeconds", 0))),
                        Math.max(0, Math.min(MAX_TRANSITION_SECONDS, intValue(object, "fadeOutSeconds", 0))));
                if (overlay != null) {
                    restoredTexts.add(overlay);
                }
            }
            timeline = clips.stream().sorted(TIMELINE_ORDER).toList();
            texts = List.copyOf(restoredTexts);
            frameDirty = true;
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not read the Splicer edit stored on the server", exception);
        }
    }

    private static EdgeTransition jsonEdge(JsonObject object, String prefix) {
        TransitionType type = TransitionType.fromId(stringValue(object, prefix + "Transition", "none"));
        if (type == TransitionType.NONE) {
            return EdgeTransition.none();
        }
        return new EdgeTransition(type, clampSeconds(intValue(object, prefix + "TransitionDurationSeconds", 1)));
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsLong() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double doubleValue(JsonObject object, String key, double fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String stringValue(JsonObject object, String key, String fallback) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Timeline helpers
    // ---------------------------------------------------------------------------------------

    private boolean editable() {
        return !closed && !finalizing;
    }

    private void seekNanos(long nanos) {
        positionNanos = Math.max(0L, Math.min(projectDurationNanos(), nanos));
        previewOverride = null;
        audioRestart = true;
        if (direction > 0 && positionNanos >= playLimitNanos) {
            playLimitNanos = projectDurationNanos();
        }
    }

    private static double clampProgress(double progress) {
        return Double.isNaN(progress) ? 0.0 : Math.max(0.0, Math.min(1.0, progress));
    }

    private static int clampSeconds(int seconds) {
        return Math.max(1, Math.min(MAX_TRANSITION_SECONDS, seconds));
    }

    private static int toggledFade(int current, int requested) {
        int seconds = clampSeconds(requested);
        return current == seconds ? 0 : seconds;
    }

    /**
     * Keeps a clip of this length inside the project and snaps it to the nearest edge of another
     * placed clip (its end, or its start less this clip's length) within the snap distance.
     */
    private long constrainStart(long placementId, long duration, long requested) {
        long project = projectDurationNanos();
        long maximum = Math.max(0L, project - duration);
        long start = Math.max(0L, Math.min(maximum, requested));
        long snap = Math.max(FRAME_NANOS, Math.min(MAX_SNAP_NANOS, project / 111L));
        long best = start;
        long bestDistance = snap + 1L;
        for (ClipMarker other : timeline) {
            if (other.placementId() == placementId) {
                continue;
            }
            long[] candidates = {other.startNanos() + other.durationNanos(), other.startNanos() - duration};
            for (long candidate : candidates) {
                long distance = Math.abs(candidate - start);
                if (candidate >= 0L && candidate <= maximum && distance <= snap && distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    private int placementIndex(long placementId) {
        for (int index = 0; index < timeline.size(); index++) {
            if (timeline.get(index).placementId() == placementId) {
                return index;
            }
        }
        return -1;
    }

    private ClipMarker replacePlacement(int index, ClipMarker replacement) {
        if (replacement == null) {
            return null;
        }
        List<ClipMarker> updated = new ArrayList<>(timeline);
        updated.set(index, replacement);
        setTimeline(updated);
        return replacement;
    }

    private void setTimeline(List<ClipMarker> updated) {
        timeline = updated.stream().sorted(TIMELINE_ORDER).toList();
        editChanged();
    }

    private ClipMarker withStart(ClipMarker marker, long start) {
        return copy(marker, start, marker.trimStartFrame(), marker.trimEndFrame(), marker.volume(),
                marker.beginningTransition(), marker.endTransition());
    }

    private ClipMarker copy(ClipMarker marker, long start, int trimStart, int trimEnd, float volume,
                            EdgeTransition beginning, EdgeTransition end) {
        SourceClip source = sourceFor(marker);
        return source == null ? null : placement(marker.placementId(), source, start, trimStart, trimEnd, volume,
                beginning, end);
    }

    /**
     * Builds a marker; its duration follows the trimmed frames at the clip's own frame time, and
     * its start frame is the first 16 fps timeline frame at or after its start.
     */
    private static ClipMarker placement(long placementId, SourceClip source, long start, int trimStart, int trimEnd,
                                        float volume, EdgeTransition beginning, EdgeTransition end) {
        long duration = (trimEnd - trimStart) * source.frameNanos();
        int startFrame = (int) Math.min(Integer.MAX_VALUE, (start + FRAME_NANOS - 1L) / FRAME_NANOS);
        return new ClipMarker(placementId, source.number(), start, duration, startFrame, trimStart, trimEnd,
                volume, beginning, end);
    }

    private SourceClip sourceFor(ClipMarker marker) {
        return marker == null ? null : sourceFor(marker.number());
    }

    private SourceClip sourceFor(int number) {
        return number >= 1 && number <= sourceClips.size() ? sourceClips.get(number - 1) : null;
    }

    private TextOverlay textOverlay(String text, TextPosition position, TextFont font, TextColor color,
                                    long startNanos, long endNanos, int fadeIn, int fadeOut) {
        long project = projectDurationNanos();
        if (text == null || text.isBlank() || project <= 0L) {
            return null;
        }
        String value = text.length() > MAX_TEXT_LENGTH ? text.substring(0, MAX_TEXT_LENGTH) : text;
        long start = Math.max(0L, Math.min(project, startNanos));
        long end = Math.max(0L, Math.min(project, endNanos));
        if (end <= start) {
            return null;
        }
        return new TextOverlay(value, position == null ? TextPosition.MIDDLE : position,
                font == null ? TextFont.DEFAULT : font, color == null ? TextColor.WHITE : color, start, end,
                Math.max(0, fadeIn), Math.max(0, fadeOut));
    }

    /**
     * Clamps an overlay into the project (at least one second long), its centre into the frame
     * and its scale to 0.25..3. The original instance comes back when nothing changed.
     */
    private ImageOverlay imageOverlay(ImageOverlay original, long startNanos, long endNanos, float x, float y,
                                      float scale, int fadeIn, int fadeOut) {
        long project = projectDurationNanos();
        if (project <= 0L || Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(scale)) {
            return null;
        }
        long minimum = Math.min(project, IMAGE_MIN_NANOS);
        long start = Math.max(0L, Math.min(project - minimum, startNanos));
        long end = Math.max(start + minimum, Math.min(project, endNanos));
        float clampedX = Math.max(0.0F, Math.min(1.0F, x));
        float clampedY = Math.max(0.0F, Math.min(1.0F, y));
        float clampedScale = Math.max(MIN_IMAGE_SCALE, Math.min(MAX_IMAGE_SCALE, scale));
        if (start == original.startNanos() && end == original.endNanos() && clampedX == original.x()
                && clampedY == original.y() && clampedScale == original.scale()
                && fadeIn == original.fadeInSeconds() && fadeOut == original.fadeOutSeconds()) {
            return original;
        }
        return new ImageOverlay(original.photograph(), start, end, clampedX, clampedY, clampedScale,
                Math.max(0, fadeIn), Math.max(0, fadeOut));
    }

    private ImageOverlay replaceImage(int index, ImageOverlay replacement) {
        if (replacement == null) {
            return null;
        }
        images = replaced(images, index, replacement);
        editChanged();
        return replacement;
    }

    /**
     * Position of an exact record (by identity) in a list, or -1.
     */
    private static <T> int indexOf(List<T> list, T value) {
        if (value == null) {
            return -1;
        }
        for (int index = 0; index < list.size(); index++) {
            if (list.get(index) == value) {
                return index;
            }
        }
        return -1;
    }

    private static <T> List<T> replaced(List<T> list, int index, T value) {
        List<T> updated = new ArrayList<>(list);
        updated.set(index, value);
        return List.copyOf(updated);
    }

    private static <T> List<T> removed(List<T> list, int index) {
        List<T> updated = new ArrayList<>(list);
        updated.remove(index);
        return List.copyOf(updated);
    }

    /**
     * The end of the last clip, text, photograph or disc track, at most the project length and
     * 960 s.
     */
    private long contentEndNanos() {
        long end = 0L;
        for (ClipMarker marker : timeline) {
            end = Math.max(end, marker.startNanos() + marker.durationNanos());
        }
        for (TextOverlay text : texts) {
            end = Math.max(end, text.endNanos());
        }
        for (ImageOverlay image : images) {
            end = Math.max(end, image.endNanos());
        }
        for (DiscAudioPlacement placement : discAudio) {
            end = Math.max(end, placement.endNanos());
        }
        return Math.min(Math.min(MAX_PROJECT_NANOS, projectDurationNanos()), end);
    }

    private static boolean isColorFilm(ItemStack film) {
        if (film.getItem() instanceof VideoFilmItem video) {
            return video.isColor();
        }
        return film.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
    }

    private static Path relocate(Path file, SourceClip source, UUID reelId, Path folder) {
        if (!reelId.equals(source.reelId()) || source.folder() == null || source.folder().equals(folder)
                || !file.startsWith(source.folder())) {
            return file;
        }
        return folder.resolve(source.folder().relativize(file));
    }

    // ---------------------------------------------------------------------------------------
    // Preview frames
    // ---------------------------------------------------------------------------------------

    /**
     * Asks for the frame the preview should show when it differs from the last request: the
     * decoder thread composes local frames, the server composes streamed ones. A gap on the
     * timeline shows nothing.
     */
    private void refreshFrame() {
        if (finalizing) {
            return;
        }
        FrameSpec spec = previewOverride != null ? previewOverride : frameSpecAt(positionNanos);
        if (!frameDirty && Objects.equals(spec, requestedSpec)) {
            return;
        }
        frameDirty = false;
        requestedSpec = spec;
        long requestId = ++nextRequestId;
        if (spec == null) {
            blank = true;
            displayedRequestId = requestId;
            return;
        }
        if (remote) {
            if (serverSession == null || spec.clip().remote() == null) {
                return;
            }
            ServerSplicerStream.requestFrame(serverSession, requestId, (int) (positionNanos / FRAME_NANOS),
                    spec.clip().remote(), spec.frame(),
                    spec.donor() == null ? null : spec.donor().remote(), spec.donorFrame(),
                    spec.blend(), spec.fadeColor(), spec.fadeAmount());
            return;
        }
        requestedFrame.set(new FrameRequest(generation, requestId, spec));
        if (decoding.compareAndSet(false, true)) {
            DECODER.execute(this::decodeRequested);
        }
    }

    private void uploadPendingFrame() {
        DecodedPreview decoded = pendingPreview.getAndSet(null);
        if (decoded == null) {
            return;
        }
        if (finalizing || decoded.generation() != generation || decoded.requestId() <= displayedRequestId) {
            decoded.image().close();
            return;
        }
        displayedRequestId = decoded.requestId();
        upload(decoded.image());
    }

    /**
     * Shows the image in the preview texture, which is rebuilt only when the size changes.
     */
    private void upload(NativeImage image) {
        if (closed) {
            image.close();
            return;
        }
        if (texture == null || textureWidth != image.getWidth() || textureHeight != image.getHeight()) {
            releaseTexture();
            textureWidth = image.getWidth();
            textureHeight = image.getHeight();
            texture = new DynamicTexture(image);
            textureLocation = Minecraft.getInstance().getTextureManager().register("filmcraft_splicer_preview", texture);
        } else {
            texture.setPixels(image);
            texture.upload();
        }
        blank = false;
    }

    private void releaseTexture() {
        if (textureLocation != null) {
            Minecraft.getInstance().getTextureManager().release(textureLocation);
        }
        textureLocation = null;
        texture = null;
        textureWidth = 0;
        textureHeight = 0;
        blank = true;
    }

    /**
     * What the timeline shows at a time, following the final render: the latest-started clip
     * that covers it, blended with the previous clip during a cross fade into it, and covered by
     * a fade to black or white near its edges (the stronger one when both apply).
     */
    private FrameSpec frameSpecAt(long nanos) {
        List<ClipMarker> clips = timeline;
        int index = clipIndexAt(clips, nanos);
        if (index < 0) {
            return null;
        }
        ClipMarker clip = clips.get(index);
        SourceClip source = sourceFor(clip);
        if (source == null) {
            return null;
        }
        int frameCount = clip.trimEndFrame() - clip.trimStartFrame();
        int local = (int) Math.min(frameCount - 1L, Math.max(0L, (nanos - clip.startNanos()) / source.frameNanos()));
        SourceClip donorSource = null;
        int donorFrame = 0;
        float blend = 0.0F;
        ClipMarker donor = crossFadeDonor(clips, index);
        EdgeTransition cross = crossFadeTransition(clips, index);
        SourceClip donorClip = sourceFor(donor);
        if (donor != null && donorClip != null && cross.type() == TransitionType.CROSS_FADE) {
            int donorCount = donor.trimEndFrame() - donor.trimStartFrame();
            int frames = Math.max(1, Math.min(Math.min(donorCount, frameCount),
                    transitionFrames(frameCount, source.frameNanos(), cross)));
            if (local < frames) {
                donorSource = donorClip;
                donorFrame = donor.trimStartFrame() + Math.max(0, donorCount - frames) + local;
                blend = frames <= 1 ? 1.0F : local / (float) (frames - 1);
            }
        }
        float beginning = colorFade(clip.beginningTransition(), true, local, frameCount, source.frameNanos());
        float end = colorFade(clip.endTransition(), false, local, frameCount, source.frameNanos());
        int fadeColor = NO_FADE;
        float fadeAmount = 0.0F;
        if (beginning > 0.0F && beginning >= end) {
            fadeColor = fadeColor(clip.beginningTransition().type());
            fadeAmount = beginning;
        } else if (end > 0.0F) {
            fadeColor = fadeColor(clip.endTransition().type());
            fadeAmount = end;
        }
        return new FrameSpec(source, clip.trimStartFrame() + local, donorSource, donorFrame, blend, fadeColor,
                fadeAmount);
    }

    private static int fadeColor(TransitionType type) {
        return type == TransitionType.FADE_TO_BLACK ? BLACK_FADE : WHITE_FADE;
    }

    /**
     * Opacity of a colour fade at a local frame: a beginning fade runs from 1 down to 0 over its
     * frames, an end fade from 0 up to 1 on the clip's last frame.
     */
    private static float colorFade(EdgeTransition transition, boolean beginning, int local, int frameCount,
                                   long frameNanos) {
        if (transition.type() != TransitionType.FADE_TO_BLACK && transition.type() != TransitionType.FADE_TO_WHITE) {
            return 0.0F;
        }
        int frames = transitionFrames(frameCount, frameNanos, transition);
        if (beginning ? local >= frames : local < frameCount - frames) {
            return 0.0F;
        }
        int transitionFrame = beginning ? local : local - (frameCount - frames);
        float progress = frames <= 1 ? 1.0F : transitionFrame / (float) (frames - 1);
        return beginning ? 1.0F - progress : progress;
    }

    private static int transitionFrames(int frameCount, long frameNanos, EdgeTransition transition) {
        long frames = (transition.durationSeconds() * NANOS_PER_SECOND + frameNanos - 1L) / frameNanos;
        return (int) Math.max(1L, Math.min(frameCount, frames));
    }

    private static int clipIndexAt(List<ClipMarker> clips, long nanos) {
        int selected = -1;
        for (int index = 0; index < clips.size(); index++) {
            ClipMarker clip = clips.get(index);
            if (clip.startNanos() > nanos) {
                break;
            }
            if (nanos < clip.startNanos() + clip.durationNanos()) {
                selected = index;
            }
        }
        return selected;
    }

    /**
     * The previous clip gives a cross fade only when it ends within one frame of this clip's
     * start; this clip's own beginning cross fade wins over the previous clip's end one.
     */
    private static ClipMarker crossFadeDonor(List<ClipMarker> clips, int receivingIndex) {
        if (receivingIndex <= 0) {
            return null;
        }
        ClipMarker receiving = clips.get(receivingIndex);
        ClipMarker donor = clips.get(receivingIndex - 1);
        if (Math.abs(donor.startNanos() + donor.durationNanos() - receiving.startNanos()) > FRAME_NANOS) {
            return null;
        }
        if (receiving.beginningTransition().type() == TransitionType.CROSS_FADE) {
            return donor;
        }
        if (receiving.beginningTransition().type() == TransitionType.NONE
                && donor.endTransition().type() == TransitionType.CROSS_FADE) {
            return donor;
        }
        return null;
    }

    private static EdgeTransition crossFadeTransition(List<ClipMarker> clips, int receivingIndex) {
        ClipMarker receiving = clips.get(receivingIndex);
        if (receiving.beginningTransition().type() == TransitionType.CROSS_FADE) {
            return receiving.beginningTransition();
        }
        ClipMarker donor = crossFadeDonor(clips, receivingIndex);
        return donor == null ? EdgeTransition.none() : donor.endTransition();
    }

    /**
     * Decoder thread: composes the newest requested frame until none is waiting. Only one such
     * loop runs per player; a request made while the flag is being cleared starts another.
     */
    private void decodeRequested() {
        try {
            while (true) {
                FrameRequest request = requestedFrame.getAndSet(null);
                if (request == null) {
                    return;
                }
                if (request.generation() != generation) {
                    continue;
                }
                NativeImage image = compose(request.spec());
                if (image == null) {
                    continue;
                }
                // A reload or close while composing makes the frame useless; it is freed here.
                if (request.generation() != generation) {
                    image.close();
                    continue;
                }
                DecodedPreview published = new DecodedPreview(request.generation(), request.requestId(), image);
                DecodedPreview replaced = pendingPreview.getAndSet(published);
                if (replaced != null) {
                    replaced.image().close();
                }
                // A close that cleared the slot before this frame was stored never reads it again.
                if (request.generation() != generation && pendingPreview.compareAndSet(published, null)) {
                    image.close();
                }
            }
        } finally {
            decoding.set(false);
            if (requestedFrame.get() != null && decoding.compareAndSet(false, true)) {
                DECODER.execute(this::decodeRequested);
            }
        }
    }

    private NativeImage compose(FrameSpec spec) {
        try {
            BufferedImage frame = normalized(readFrame(spec.clip(), spec.frame()));
            if (spec.donor() != null) {
                frame = blend(normalized(readFrame(spec.donor(), spec.donorFrame())), frame, spec.blend());
            }
            if (spec.fadeColor() != NO_FADE && spec.fadeAmount() > 0.0F) {
                frame = fade(frame, spec.fadeColor(), spec.fadeAmount());
            }
            return ProjectorMovieTexture.toNative(frame);
        } catch (IOException | RuntimeException exception) {
            LOGGER.debug("Could not compose a Splicer preview frame", exception);
            return null;
        }
    }

    /**
     * Reads one frame through a cached reader; at most four GIFs stay open.
     */
    private BufferedImage readFrame(SourceClip clip, int frame) throws IOException {
        ReaderHandle handle = readers.get(clip.video());
        if (handle == null) {
            ImageInputStream input = ImageIO.createImageInputStream(clip.video().toFile());
            if (input == null) {
                throw new IOException("Cannot open " + clip.video());
            }
            ImageReader reader;
            try {
                reader = ProjectorMovieTexture.gifReader();
            } catch (IOException exception) {
                input.close();
                throw exception;
            }
            reader.setInput(input, false, false);
            handle = new ReaderHandle(input, reader);
            readers.put(clip.video(), handle);
            Iterator<Map.Entry<Path, ReaderHandle>> eldest = readers.entrySet().iterator();
            while (readers.size() > MAX_OPEN_READERS && eldest.hasNext()) {
                ReaderHandle old = eldest.next().getValue();
                eldest.remove();
                old.close();
            }
        }
        return handle.reader().read(Math.max(0, Math.min(clip.frameCount() - 1, frame)));
    }

    /**
     * Decoder thread only.
     */
    private void closeReaders() {
        readers.values().forEach(ReaderHandle::close);
        readers.clear();
    }

    /**
     * A new 400x320 copy; other sizes are stretched with nearest-neighbour scaling.
     */
    private static BufferedImage normalized(BufferedImage image) {
        BufferedImage output = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(image, 0, 0, FRAME_WIDTH, FRAME_HEIGHT, null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Draws to over from at the given weight: 0 shows only from, 1 only to.
     */
    private static BufferedImage blend(BufferedImage from, BufferedImage to, float amount) {
        Graphics2D graphics = from.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.SrcOver.derive(Math.max(0.0F, Math.min(1.0F, amount))));
            graphics.drawImage(to, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return from;
    }

    private static BufferedImage fade(BufferedImage image, int color, float amount) {
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.SrcOver.derive(Math.max(0.0F, Math.min(1.0F, amount))));
            graphics.setColor(new Color(color, true));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        } finally {
            graphics.dispose();
        }
        return image;
    }

    // ---------------------------------------------------------------------------------------
    // Clip audio
    // ---------------------------------------------------------------------------------------

    /**
     * While playing, the sound of the clip under the playhead plays from the matching point,
     * reversed when playing backwards. A seek, a change of clip or direction, or an edit of the
     * clip restarts it.
     */
    private void updateAudio() {
        if (direction == 0 || finalizing || closed) {
            stopAudio();
            return;
        }
        int index = clipIndexAt(timeline, positionNanos);
        ClipMarker active = index < 0 ? null : timeline.get(index);
        SourceClip source = sourceFor(active);
        if (active == null || source == null || source.audio() == null) {
            stopAudio();
            return;
        }
        if (!audioRestart && active == audioMarker && direction == audioDirection) {
            return;
        }
        startAudio(active, source);
    }

    private void startAudio(ClipMarker marker, SourceClip source) {
        stopAudio();
        audioMarker = marker;
        audioDirection = direction;
        audioRestart = false;
        int token = audioToken;
        boolean reverse = direction < 0;
        CompletableFuture<RecordedOggFlacDecoder.DecodedAudio> future = clipAudio(source);
        if (future == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        future.thenAccept(decoded -> minecraft.execute(() -> {
            if (decoded == null || token != audioToken || closed) {
                return;
            }
            ChannelAccess access = ProjectorAudioManager.channelAccess(minecraft);
            if (access == null) {
                return;
            }
            float volume = marker.volume() * minecraft.options.getSoundSourceVolume(SoundSource.BLOCKS);
            ByteArrayAudioStream.Speaker speaker = decoded.channels() >= 2
                    ? ByteArrayAudioStream.Speaker.STEREO : ByteArrayAudioStream.Speaker.MONO;
            access.createHandle(Library.Pool.STREAMING).thenAccept(handle -> {
                if (handle == null) {
                    return;
                }
                if (token != audioToken) {
                    handle.execute(Channel::stop);
                    return;
                }
                audioChannel = handle;
                // The offset is taken when the channel arrives, so playback starts where the
                // playhead is now: the trimmed-away frames plus the time into the placement.
                long sourceNanos = marker.trimStartFrame() * source.frameNanos()
                        + Math.max(0L, positionNanos - marker.startNanos());
                int startFrame = (int) Math.min(Integer.MAX_VALUE, sourceNanos * decoded.sampleRate() / NANOS_PER_SECOND);
                ByteArrayAudioStream stream = new ByteArrayAudioStream(decoded, startFrame, speaker, reverse);
                handle.execute(channel -> {
                    if (token != audioToken) {
                        channel.stop();
                        return;
                    }
                    channel.setSelfPosition(Vec3.ZERO);
                    channel.setRelative(true);
                    channel.disableAttenuation();
                    channel.setPitch(1.0F);
                    channel.setLooping(false);
                    channel.setVolume(volume);
                    channel.attachBufferStream(stream);
                    channel.play();
                });
            });
        }));
    }

    /**
     * Streamed clips are fetched from the server session once; local clips are decoded once per
     * file on the IO pool. Failures give null.
     */
    private CompletableFuture<RecordedOggFlacDecoder.DecodedAudio> clipAudio(SourceClip source) {
        if (source.remote() != null) {
            return ServerSplicerStream.decodeAudio(source.audio());
        }
        Path file = source.audio();
        return localAudio.computeIfAbsent(file, key -> CompletableFuture.supplyAsync(() -> {
            try {
                return RecordedOggFlacDecoder.decode(key);
            } catch (IOException | RuntimeException exception) {
                LOGGER.warn("Could not decode Splicer clip audio {}", key, exception);
                return null;
            }
        }, Util.ioPool()));
    }

    private void stopAudio() {
        audioToken++;
        audioMarker = null;
        ChannelAccess.ChannelHandle current = audioChannel;
        audioChannel = null;
        if (current != null && !current.isStopped()) {
            current.execute(Channel::stop);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Types
    // ---------------------------------------------------------------------------------------

    enum TextPosition {
        TOP("top"),
        MIDDLE("middle"),
        BOTTOM("bottom");

        private final String id;

        TextPosition(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }

        static TextPosition fromId(String id) {
            for (TextPosition position : values()) {
                if (position.id.equals(id)) {
                    return position;
                }
            }
            return MIDDLE;
        }
    }

    /**
     * The UNIFORM fonts use Minecraft's fixed-width "uniform" font.
     */
    enum TextFont {
        DEFAULT("default", "Default"),
        BOLD("bold", "Bold"),
        ITALIC("italic", "Italic"),
        BOLD_ITALIC("bold_italic", "Bold Italic"),
        UNIFORM("uniform", "Uniform"),
        UNIFORM_BOLD("uniform_bold", "Uniform Bold");

        private final String id;
        private final String displayName;

        TextFont(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        String id() {
            return id;
        }

        String displayName() {
            return displayName;
        }

        TextFont next() {
            return values()[(ordinal() + 1) % values().length];
        }

        static TextFont fromId(String id) {
            for (TextFont font : values()) {
                if (font.id.equals(id)) {
                    return font;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Minecraft's sixteen chat colours, white first; ids and RGB match the server renderer.
     */
    enum TextColor {
        WHITE("white", "White", 0xFFFFFF),
        LIGHT_GRAY("light_gray", "Light Gray", 0xAAAAAA),
        GRAY("gray", "Gray", 0x555555),
        BLACK("black", "Black", 0x000000),
        RED("red", "Red", 0xFF5555),
        DARK_RED("dark_red", "Dark Red", 0xAA0000),
        GOLD("gold", "Gold", 0xFFAA00),
        YELLOW("yellow", "Yellow", 0xFFFF55),
        GREEN("green", "Green", 0x55FF55),
        DARK_GREEN("dark_green", "Dark Green", 0x00AA00),
        AQUA("aqua", "Aqua", 0x55FFFF),
        DARK_AQUA("dark_aqua", "Dark Aqua", 0x00AAAA),
        BLUE("blue", "Blue", 0x5555FF),
        DARK_BLUE("dark_blue", "Dark Blue", 0x0000AA),
        LIGHT_PURPLE("light_purple", "Light Purple", 0xFF55FF),
        DARK_PURPLE("dark_purple", "Dark Purple", 0xAA00AA);

        private final String id;
        private final String displayName;
        private final int rgb;

        TextColor(String id, String displayName, int rgb) {
            this.id = id;
            this.displayName = displayName;
            this.rgb = rgb;
        }

        String id() {
            return id;
        }

        String displayName() {
            return displayName;
        }

        /**
         * 0xRRGGBB without alpha.
         */
        int rgb() {
            return rgb;
        }

        TextColor next() {
            return values()[(ordinal() + 1) % values().length];
        }

        static TextColor fromId(String id) {
            for (TextColor color : values()) {
                if (color.id.equals(id)) {
                    return color;
                }
            }
            return WHITE;
        }
    }

    /**
     * Ids are the edit JSON's transition names.
     */
    enum TransitionType {
        NONE("none", "None"),
        CROSS_FADE("cross_fade", "Cross Fade"),
        FADE_TO_BLACK("fade_to_black", "Fade to Black"),
        FADE_TO_WHITE("fade_to_white", "Fade to White");

        private final String id;
        private final String displayName;

        TransitionType(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        String id() {
            return id;
        }

        String displayName() {
            return displayName;
        }

        static TransitionType fromId(String id) {
            for (TransitionType type : values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    enum TransitionEdge {
        BEGINNING,
        END
    }

    /**
     * A clip edge's transition; the length is 1..10 whole seconds, capped to the clip when used.
     */
    record EdgeTransition(TransitionType type, int durationSeconds) {
        private static final EdgeTransition NONE = new EdgeTransition(TransitionType.NONE, 1);

        static EdgeTransition none() {
            return NONE;
        }
    }

    /**
     * A clip on the timeline (positive placement id) or in the source list (negative id, start
     * 0, untrimmed). number is the clip's global 1-based number across the source reels, the
     * "clip" of the edit JSON. Trim frames are source frames, the end exclusive; startFrame is the
     * first 16 fps timeline frame at or after the start.
     */
    record ClipMarker(long placementId,
                      int number,
                      long startNanos,
                      long durationNanos,
                      int startFrame,
                      int trimStartFrame,
                      int trimEndFrame,
                      float volume,
                      EdgeTransition beginningTransition,
                      EdgeTransition endTransition) {
    }

    /**
     * A 156x52 strip with the clip's first, middle and last frames, 52 px each.
     */
    record ClipThumbnail(ResourceLocation texture, int width, int height) {
    }

    /**
     * The placed clip being trimmed: its source frame count and current trim (end exclusive).
     */
    record TrimSelection(long placementId, int number, int sourceFrameCount, int trimStartFrame, int trimEndFrame) {
    }

    /**
     * A music disc's sound on the timeline. Trim times are into the sound; it plays from
     * startNanos for trimEnd - trimStart.
     */
    record DiscAudioPlacement(ResourceLocation item,
                              String name,
                              ResourceLocation sound,
                              long startNanos,
                              long sourceLengthNanos,
                              long trimStartNanos,
                              long trimEndNanos,
                              float volume,
                              int fadeInSeconds,
                              int fadeOutSeconds) {
        long durationNanos() {
            return Math.max(0L, trimEndNanos - trimStartNanos);
        }

        long endNanos() {
            return startNanos + durationNanos();
        }
    }

    /**
     * Shown from startNanos (inclusive) to endNanos (exclusive).
     */
    record TextOverlay(String text,
                       TextPosition position,
                       TextFont font,
                       TextColor color,
                       long startNanos,
                       long endNanos,
                       int fadeInSeconds,
                       int fadeOutSeconds) {
    }

    /**
     * A photograph over the video: x and y are its centre as fractions of the frame, and at scale
     * 1 it fits a square of 160 px of the 400x320 frame.
     */
    record ImageOverlay(ItemStack photograph,
                        long startNanos,
                        long endNanos,
                        float x,
                        float y,
                        float scale,
                        int fadeInSeconds,
                        int fadeOutSeconds) {
    }

    /**
     * Everything one final render reads: the output reel and its folder, the source reels (held
     * as busy while rendering), the clips and overlays, and the end of the content.
     */
    record FinalRenderSnapshot(UUID reelId,
                               Path folder,
                               boolean color,
                               List<UUID> sourceReelIds,
                               List<FinalRenderClip> clips,
                               List<TextOverlay> texts,
                               List<ImageOverlay> images,
                               List<DiscAudioPlacement> discAudio,
                               long contentEndNanos) {
    }

    /**
     * One placed clip for the renderer: frames sourceFrameOffset.. of the GIF at source, shown
     * from startNanos at frameNanos each, with its audio file (or null).
     */
    record FinalRenderClip(long placementId,
                           Path source,
                           Path audio,
                           int sourceFrameOffset,
                           int frameCount,
                           long frameNanos,
                           long startNanos,
                           float volume,
                           EdgeTransition beginningTransition,
                           EdgeTransition endTransition) {
        long durationNanos() {
            return frameCount * frameNanos;
        }

        boolean contains(long nanos) {
            return nanos >= startNanos && nanos < startNanos + durationNanos();
        }
    }

    /**
     * One clip of a source reel. Local clips have their folder and GIF; streamed clips have a
     * remote source instead, and their audio path is only a key for ServerSplicerStream.
     */
    private record SourceClip(int number,
                              UUID reelId,
                              int sourceNumber,
                              Path folder,
                              Path video,
                              Path audio,
                              int frameCount,
                              long frameNanos,
                              boolean color,
                              ServerSplicerStream.RemoteSource remote) {
    }

    private record ReelFolder(UUID reelId, Path folder, boolean color) {
    }

    private record LoadedClip(SourceClip clip, BufferedImage thumbnail) {
    }

    /**
     * A source frame, optionally blended over a donor frame (blend 0 = donor only) and covered
     * by a fade colour (NO_FADE for none).
     */
    private record FrameSpec(SourceClip clip,
                             int frame,
                             SourceClip donor,
                             int donorFrame,
                             float blend,
                             int fadeColor,
                             float fadeAmount) {
        private static FrameSpec still(SourceClip clip, int frame) {
            return new FrameSpec(clip, frame, null, 0, 0.0F, NO_FADE, 0.0F);
        }
    }

    private record FrameRequest(long generation, long requestId, FrameSpec spec) {
    }

    private record DecodedPreview(long generation, long requestId, NativeImage image) {
    }

    private record SavedEdit(List<UUID> reels,
                             List<SourceClip> sources,
                             List<ClipMarker> timeline,
                             List<TextOverlay> texts,
                             List<DiscAudioPlacement> discAudio,
                             List<ImageOverlay> images,
                             long nextPlacementId) {
    }

    private record ReaderHandle(ImageInputStream input, ImageReader reader) {
        private void close() {
            reader.dispose();
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
