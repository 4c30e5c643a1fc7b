/*
 * Renders a splicer edit on the server into a new reel archive. start claims the output reel id
 * and queues the work on one background thread. That work indexes the GIF clips and OGG audio in
 * each source reel's zip, parses the JSON edit into sorted clip placements and text overlays, and
 * renders 16 frames-per-second video with transitions and captions plus a mixed 44.1 kHz track. It
 * then zips the result and installs it over the output reel. Success or failure is handed back to
 * the server thread, which notifies the splicer block entity at the given position.
 */
package com.melmetec.filmcraft.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.client.GifSequenceWriter;
import com.melmetec.filmcraft.client.OggFlacWriter;
import com.melmetec.filmcraft.client.RecordedOggFlacDecoder;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.w3c.dom.Node;

/**
 * Stateless apart from the static set of reels being rendered and the shared renderer thread;
 * every member is static.
 */
public final class ServerSplicerRenderService {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Output frame length, 62.5 ms, so the output runs at 16 frames per second; also the tolerance
     * for treating two placements as adjacent.
     */
    private static final long FRAME_NANOS = 62_500_000L;
    /**
     * GIF delay passed to the writer for each output frame; 62.5 ms is rounded up to a whole
     * millisecond.
     */
    private static final int FRAME_DELAY_MILLIS = 63;
    /**
     * Upper bound on the rendered duration and on text end times: 960 seconds.
     */
    private static final long MAX_PROJECT_NANOS = 960_000_000_000L;

    /**
     * Side of one glyph cell in the font atlas; the atlas is read as 16 cells per row, indexed by
     * code point.
     */
    private static final int FONT_CELL_SIZE = 8;
    /**
     * Space kept clear at the frame edges when sizing and placing caption images.
     */
    private static final int TEXT_MARGIN = 8;
    /**
     * Output reel ids with a render queued or running; start refuses an id already present, and
     * the render task removes it in its finally block.
     */
    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    /**
     * One daemon thread at minimum priority, so renders run one at a time in submission order and
     * never keep the process alive.
     */
    private static final ExecutorService RENDERER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Frame by Frame server Splicer renderer");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Base64 PNG font atlas, decoded once per video render in renderVideo and sampled by glyph,
     * glyphAdvance and drawText.
     */
    private static final String ASCII_FONT =
            "iVBORw0KGgoAAAANSUhEUgAAAIAAAACAAQMAAAD58POIAAAABlBMVEX///////9VfPVsAAAAAXRSTlMAQObYZgAAAtJJREFUeNrtk6GPG1cQxj90eqBSnoIWVPKoCgg02qtK7oECwyXlBgcMH+vCAQWjolWRoVUVWEUGBQUBgYaBkUL2L4gWXQZEt5l5jq3bVZILDMjn2efVb3+aefukxffMwruGhJh4B0sooO0aTikRgGgAypHAtLuAJtPGABQKKkZIBwduJFiaYdUhpTNg2JQNiP2WeboDWDLlXOlSc/YRnCFrkeecRAQgJMGWQlgNHESYk1LAnpZLCUPMLcCIEUdKQYOQBJ9JBCER80kiQJqArJpDtllr5gim2TY8eciDait9EBbJaMXCzJJCx6+Pgj90YOn7rabQ834v+E/MNKEYshX8cwGlh+CFWAqQE2DxKZylz6JlCmax562KR3vuCfAOZEvTBE7UmGE9HBBFAwKwSCgGERPhDJq9UOJYQCdi4LUQfwQbyeRdSPvQA/MoGIyAJZgDs6PkoKw4AeRD3thuDxw6fjVkIBxlK0mOHHa8FwFaYVF/9/DyBMTCyfGOpRhDbttyXJ15+XIKQMYlCSXEfDsBidMWOGwObS8eNQDguD1y8vOQyEzwqZwN7EnoZAwth2QH1LTpBDjwQC21EpSYC7js5NvNEogTsAKeT0ACCJ7Jwc6NLwMFdgDmUsl6jWlih5Jn3Xngx5vVCqfkdWmJ7hlwSXhoDIOD0uPx/PTbm6qqaqCurSpA/v19CoqhNfSuvr+r1Y23xaiu6qurs6F6d2/G3f296rlHbVUDqNyYAO8xBZUVnKD8PgsW9fXNu/F6fDdejOUSsAIW4+h1fWOPi4HiVKWBL4+DUpVdhkcMT8ZPAKvFwv4mRvXAGMfxZrG4GUe17QxPfEjtl7/EV4Jpfvl5Bn5NM/Anz8BfOgN/82M9/i9T5qEUf4jAGvjRF7wnoqeRbjsg9p0C0JieRmwddKQnI0bFujKQ9NQjRtyiQtcNbqC4WwAN4Iaqxg6eJc6JDz6OD74blGMNvZoZAAAAAElFTkSuQmCC";

    private ServerSplicerRenderService() {
    }

    /**
     * Returns true only when a render was queued; false when archives are disabled, input is
     * missing or blank, the first stack has no reel id, or that reel is already rendering. The
     * first stack is both the output reel and the first source.
     */
    public static boolean start(ServerLevel level, BlockPos position, ServerPlayer owner,
                                List<ItemStack> filmStacks, String rawEdit) {
        if (!ServerReelArchiveManager.enabled(level.getServer())
                || filmStacks == null || filmStacks.isEmpty() || rawEdit == null || rawEdit.isBlank()) {
            return false;
        }
        // The first stack's reel receives the rendered archive, so without an id there is nowhere
        // to install the result.
        UUID outputReelId = VideoFilmItem.getReelId(filmStacks.get(0)).orElse(null);
        // add doubles as the lock: it fails while the same output reel is still queued or
        // rendering.
        if (outputReelId == null || !ACTIVE.add(outputReelId)) {
            return false;
        }
        // Stacks without a reel id are silently dropped from the source list rather than rejected.
        List<UUID> sourceReelIds = filmStacks.stream()
                .map(VideoFilmItem::getReelId)
                .flatMap(Optional::stream)
                .toList();
        // Colour output is chosen from the first stack only, either by its item type or by the
        // item's own colour flag.
        boolean colorRender = filmStacks.get(0).is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get())
                || (filmStacks.get(0).getItem() instanceof VideoFilmItem video && video.isColor());
        // One-element array so the lambda can hand the duration from the try block to the finally
        // block.
        final long[] renderedDuration = new long[1];

        RENDERER.execute(() -> {
            boolean success = false;
            try {
                RenderResult result = render(owner, outputReelId, sourceReelIds, colorRender, rawEdit);
                renderedDuration[0] = result.durationNanos();
                success = true;
            } catch (Throwable exception) {
                LOGGER.error("Could not render server Splicer reel {}", outputReelId, exception);
            } finally {
                // Released before the server-thread callback, so a new render for this reel can be
                // started as soon as the failure or success is reported.
                ACTIVE.remove(outputReelId);
                boolean completed = success;
                long durationNanos = renderedDuration[0];
                // The block entity is only touched on the server thread; if the block was removed
                // or replaced meanwhile, nothing is notified.
                level.getServer().execute(() -> {
                    BlockEntity blockEntity = level.getBlockEntity(position);
                    if (blockEntity instanceof VideoSplicerBlockEntity splicer) {
                        splicer.completeFinalization(owner.getUUID(), outputReelId, completed, durationNanos);
                    }
                });
            }
        });

        return true;
    }

    /**
     * Builds the whole output in a scratch directory under the archive root, zips it and installs
     * it; the scratch tree is always deleted, and the zip is deleted unless install succeeded.
     */
    private static RenderResult render(ServerPlayer owner,
                                       UUID outputReelId,
                                       List<UUID> sourceReelIds,
                                       boolean colorRender,
                                       String rawEdit) throws IOException {
        List<SourceClip> sources = indexSources(owner, sourceReelIds);
        Timeline timeline = parseTimeline(rawEdit, sources);
        // Zero duration means no usable clip or text; failing here avoids installing an empty
        // reel.
        if (timeline.durationNanos <= 0) {
            throw new IOException("The edit is empty");
        }

        Path serverRoot = ServerReelArchiveManager.root(owner.getServer());
        // Created beside the archives so the files and the zip stay on the same storage as the
        // stored reels.
        Path scratch = Files.createTempDirectory(serverRoot, ".splicer-server-render-");
        try {
            Path video = scratch.resolve("recorded clips");
            Path audio = scratch.resolve("audio");
            Files.createDirectories(video);
            Files.createDirectories(audio);

            Files.writeString(scratch.resolve(".reel-id"), outputReelId.toString());
            Files.writeString(scratch.resolve(".splicer-finalized"), "server-timeline-render\n");
            // The revision is kept above every source's revision even if the clock is behind; e.g.
            // sources at 500 with a clock at 400 give 501.
            long revision = Math.max(System.currentTimeMillis(),
                    sources.stream().mapToLong(SourceClip::revision).max().orElse(0L) + 1L);
            Files.writeString(scratch.resolve(".content-revision"), Long.toString(revision));

            // Ceiling division into whole output frames, at least one: 1 second gives (1e9 +
            // 62,499,999) / 62.5e6 = 16 frames.
            int frames = Math.max(1, (int) ((timeline.durationNanos + FRAME_NANOS - 1L) / FRAME_NANOS));
            renderVideo(timeline, video.resolve("1.gif"), frames, colorRender);
            // The audio folder is still archived empty when no placed clip has an audio entry.
            boolean hasAudio = timeline.placements.stream()
                    .anyMatch(placement -> placement.source.audioEntry != null);
            if (hasAudio) {
                renderAudio(timeline, audio.resolve("1.ogg"), frames);
            }

            Path archive = Files.createTempFile(serverRoot, ".splicer-result-", ".zip");
            boolean installed = false;
            try {
                zip(scratch, archive);
                // The output reel must already be stored, since its folder name is reused for the
                // install.
                ServerReelArchiveManager.StoredReel existing = ServerReelArchiveManager.find(owner.getServer(), outputReelId)
                        .orElseThrow(() -> new IOException("Output reel archive is missing"));
                ServerReelArchiveManager.install(owner, outputReelId, revision, existing.folderName(), archive);
                installed = true;
            } finally {
                if (!installed) {
                    deleteTree(archive);
                }
            }
            return new RenderResult(timeline.durationNanos);
        } finally {
            deleteTree(scratch);
        }
    }

    /**
     * Gives every usable GIF across all reels a global number starting at 1, in reel order and
     * then numeric entry order; these numbers are what the edit's clip field refers to.
     */
    private static List<SourceClip> indexSources(ServerPlayer owner, List<UUID> sourceReelIds) throws IOException {
        List<SourceClip> sources = new ArrayList<>();
        int global = 1;
        for (UUID reelId : sourceReelIds) {
            ServerReelArchiveManager.StoredReel stored = ServerReelArchiveManager.find(owner.getServer(), reelId)
                    .orElseThrow(() -> new IOException("Server reel is missing: " + reelId));
            try (ZipFile zip = new ZipFile(stored.archive().toFile())) {
                // Entries are sorted by their numeric file name; names that are not numbers map to
                // -1 and sort first.
                List<String> videos = zip.stream()
                        .filter(entry -> !entry.isDirectory())
                        .map(ZipEntry::getName)
                        .filter(name -> name.startsWith("recorded clips/") && name.toLowerCase().endsWith(".gif"))
                        .sorted(Comparator.comparingInt(ServerSplicerRenderService::numericName))
                        .toList();
                // The single developed.gif is used only when the reel has no recorded clips.
                if (videos.isEmpty() && zip.getEntry("developed.gif") != null) {
                    videos = List.of("developed.gif");
                }
                // Audio is keyed by numeric file name; non-numeric names all share key -1, and the
                // last one seen wins.
                Map<Integer, String> audioByNumber = new HashMap<>();
                zip.stream()
                        .filter(entry -> !entry.isDirectory())
                        .map(ZipEntry::getName)
                        .filter(name -> name.startsWith("audio/") && name.toLowerCase().endsWith(".ogg"))
                        .forEach(name -> audioByNumber.put(numericName(name), name));

                int fallback = 1;
                for (String videoEntry : videos) {
                    // Pairs a clip with audio by number; a non-numeric clip name uses its 1-based
                    // position in the sorted list instead, and values below 1 become 1.
                    int local = Math.max(1, numericName(videoEntry, fallback++));
                    GifInfo info = gifInfo(zip, videoEntry);
                    // GIFs with no frames are skipped without consuming a global number, so later
                    // clips shift down.
                    if (info.frames <= 0) {
                        continue;
                    }
                    sources.add(new SourceClip(
                            global++,
                            reelId,
                            stored.archive(),
                            stored.revision(),
                            videoEntry,
                            audioByNumber.get(local),
                            info.frames,
                            info.frameNanos
                    ));
                }
            }
        }
        return List.copyOf(sources);
    }

    /**
     * Converts the edit JSON into placements sorted by start time plus text overlays, and derives
     * the duration from the latest end; any JSON or type error becomes an IOException.
     */
    private static Timeline parseTimeline(String rawEdit, List<SourceClip> sourceClips) throws IOException {
        try {
            JsonObject root = JsonParser.parseString(rawEdit).getAsJsonObject();
            Map<Integer, SourceClip> sources = new HashMap<>();
            sourceClips.forEach(source -> sources.put(source.globalNumber, source));

            List<Placement> placements = new ArrayList<>();
            JsonArray clipArray = root.has("clips") && root.get("clips").isJsonArray()
                    ? root.getAsJsonArray("clips") : new JsonArray();
            for (JsonElement element : clipArray) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                // Clips naming an unknown or missing global number are dropped.
                SourceClip source = sources.get(intValue(object, "clip", -1));
                if (source == null) {
                    continue;
                }
                // Trim is clamped so at least one frame remains: with 10 frames, start 12 becomes
                // 9 and the default end 10 leaves 1 frame.
                int trimStart = clamp(intValue(object, "trimStartFrame", 0), 0, source.frames - 1);
                int trimEndExclusive = clamp(intValue(object, "trimEndFrame", source.frames),
                        trimStart + 1, source.frames);
                long startNanos = Math.max(0L, longValue(object, "startNanos", 0L));
                Edge beginning = edge(object, "beginning");
                Edge end = edge(object, "end");
                // Volume is clamped to 0..1, so the edit can only attenuate.
                float volume = Math.max(0.0F, Math.min(1.0F, floatValue(object, "volume", 1.0F)));
                placements.add(new Placement(source, startNanos, trimStart,
                        trimEndExclusive - trimStart, beginning, end, volume));
            }
            // List.sort is stable, so placements with equal starts keep their JSON order;
            // placementAt and previousAdjacent depend on this ordering.
            placements.sort(Comparator.comparingLong(Placement::startNanos));

            List<TextOverlay> texts = parseTexts(root);
            long computedDuration = 0L;
            for (Placement placement : placements) {
                computedDuration = Math.max(computedDuration,
                        placement.startNanos + placement.durationNanos());
            }
            for (TextOverlay text : texts) {
                computedDuration = Math.max(computedDuration, text.endNanos);
            }
            // Placements running past the cap are still kept, but rendering stops at the capped
            // duration.
            computedDuration = Math.min(MAX_PROJECT_NANOS, computedDuration);
            return new Timeline(List.copyOf(placements), texts, computedDuration);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid server Splicer edit", exception);
        }
    }

    /**
     * Keeps only non-blank texts with a positive span; end defaults to start, so a text without
     * endNanos is dropped.
     */
    private static List<TextOverlay> parseTexts(JsonObject root) {
        if (!root.has("texts") || !root.get("texts").isJsonArray()) {
            return List.of();
        }
        List<TextOverlay> result = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("texts")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            String text = stringValue(object, "text", "");
            long start = Math.max(0L, longValue(object, "startNanos", 0L));
            long end = Math.min(MAX_PROJECT_NANOS, longValue(object, "endNanos", start));
            if (text.isBlank() || end <= start) {
                continue;
            }
            result.add(new TextOverlay(
                    text,
                    stringValue(object, "position", "middle"),
                    stringValue(object, "font", "default"),
                    textColor(stringValue(object, "color", "white")),
                    start,
                    end,
                    clamp(intValue(object, "fadeInSeconds", 0), 0, 10),
                    clamp(intValue(object, "fadeOutSeconds", 0), 0, 10)
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Reads one side of a clip's transition from keys built from the prefix; unknown types become
     * NONE and lengths are clamped to 1..10 seconds.
     */
    private static Edge edge(JsonObject object, String prefix) {
        String typeId = stringValue(object, prefix + "Transition", "none");
        int seconds = clamp(intValue(object, prefix + "TransitionDurationSeconds", 1), 1, 10);
        return new Edge(Transition.fromId(typeId), seconds);
    }

    /**
     * Text images are built once, then each output frame is sampled at frame * 62.5 ms, composed
     * and written in order.
     */
    private static void renderVideo(Timeline timeline, Path gif, int frameCount, boolean colorRender) throws IOException {
        BufferedImage font = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(ASCII_FONT)));
        // Texts whose width comes out as zero produce no image and are dropped here.
        List<RenderedText> prepared = timeline.texts.stream()
                .map(text -> new RenderedText(text, minecraftText(font, text)))
                .filter(rendered -> rendered.image != null)
                .toList();
        try (SourceReaders readers = new SourceReaders();
             GifSequenceWriter writer = GifSequenceWriter.open(gif.toFile(), FRAME_DELAY_MILLIS, colorRender)) {
            for (int frame = 0; frame < frameCount; frame++) {
                long timeNanos = frame * FRAME_NANOS;
                BufferedImage image = renderFrame(timeline.placements, readers, timeNanos);
                renderText(image, prepared, timeNanos);
                writer.writeFrame(image);
                // Yields every 32 frames, giving other threads a turn during long renders.
                if ((frame & 31) == 31) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Composes one 400x320 frame at the given time: the covering placement's frame, an optional
     * cross fade from the adjacent previous clip, then fade-to-colour on either edge.
     */
    private static BufferedImage renderFrame(List<Placement> placements,
                                             SourceReaders readers,
                                             long timeNanos) throws IOException {
        int active = placementAt(placements, timeNanos);
        if (active < 0) {
            return blankFrame();
        }
        Placement placement = placements.get(active);
        // The source frame comes from the clip's own frame time, not the output rate: with 100 ms
        // frames, 250 ms into a placement gives frame 2, clamped to the placement's last frame.
        int local = (int) Math.min(placement.frameCount - 1L,
                Math.max(0L, (timeNanos - placement.startNanos) / placement.source.frameNanos));
        BufferedImage current = normalized(readers.read(placement.source, placement.sourceFrameOffset + local));

        Placement previous = previousAdjacent(placements, active);
        // The incoming clip's own cross fade wins; otherwise the previous clip's end cross fade is
        // used.
        Edge cross = placement.beginning.type == Transition.CROSS_FADE
                ? placement.beginning
                : previous != null && previous.end.type == Transition.CROSS_FADE
                        ? previous.end
                        : Edge.NONE;
        if (previous != null && cross.type == Transition.CROSS_FADE) {
            // The fade is shortened to the shorter of the two clips; its length is counted in the
            // current clip's frames.
            int frames = Math.max(1, Math.min(Math.min(previous.frameCount, placement.frameCount),
                    transitionFrames(placement, cross)));
            if (local < frames) {
                // Pairs the first frames of this clip with the last frames of the previous one:
                // with 16 fade frames and a 40-frame previous clip, local 0 reads its frame 24.
                int previousLocal = previous.sourceFrameOffset
                        + Math.max(0, previous.frameCount - frames) + local;
                // Progress runs 0..1 over the fade; with 16 frames, local 0 is all previous clip
                // and local 15 is all current.
                double progress = frames <= 1 ? 1.0 : (double) local / (frames - 1);
                BufferedImage old = normalized(readers.read(previous.source, previousLocal));
                current = blend(old, current, progress);
            }
        }

        // The beginning fade is applied before the end fade, so a short clip can receive both.
        current = colorFade(current, placement.beginning, true, local,
                placement.frameCount, placement.source.frameNanos);
        return colorFade(current, placement.end, false, local,
                placement.frameCount, placement.source.frameNanos);
    }

    /**
     * Decodes each source's audio once, then mixes all placements into a 44.1 kHz track of exactly
     * the video's length, written in blocks of up to 1024 samples.
     */
    private static void renderAudio(Timeline timeline, Path ogg, int frameCount) throws IOException {
        Map<SourceClip, RecordedOggFlacDecoder.DecodedAudio> decoded = new HashMap<>();
        for (Placement placement : timeline.placements) {
            SourceClip source = placement.source;
            // Sources are records, so placements reusing the same clip share one decode.
            if (source.audioEntry == null || decoded.containsKey(source)) {
                continue;
            }
            try (ZipFile zip = new ZipFile(source.archive.toFile());
                 InputStream input = zip.getInputStream(zip.getEntry(source.audioEntry))) {
                decoded.put(source, RecordedOggFlacDecoder.decode(input.readAllBytes()));
            }
        }
        if (decoded.isEmpty()) {
            return;
        }
        // Output is stereo if any decoded source has two or more channels, otherwise mono.
        int channels = decoded.values().stream().anyMatch(audio -> audio.channels() >= 2) ? 2 : 1;
        // Matches the video length: 16 frames is 1e9 ns, which is 44,100 samples.
        long sampleCount = frameCount * FRAME_NANOS * 44_100L / 1_000_000_000L;
        try (OggFlacWriter writer = new OggFlacWriter(Files.newOutputStream(ogg), sampleCount, channels)) {
            long written = 0;
            while (written < sampleCount) {
                int block = (int) Math.min(1024L, sampleCount - written);
                double[] left = new double[block];
                double[] right = new double[block];
                mixAudio(timeline.placements, decoded, written, block, left, right);
                short[] leftPcm = new short[block];
                short[] rightPcm = new short[block];
                for (int i = 0; i < block; i++) {
                    leftPcm[i] = clampSample(left[i]);
                    // In mono output only the left mix is used.
                    rightPcm[i] = channels == 1 ? leftPcm[i] : clampSample(right[i]);
                }
                writer.write(leftPcm, rightPcm, block);
                written += block;
                // Blocks are 1024 samples, so until the final short block this yields every 64
                // blocks (65,536 samples).
                if ((written & 0xffffL) == 0) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Adds every placement's audio that overlaps samples [blockStart, blockStart + blockSize) into
     * left and right, scaled by volume and a linear fade envelope.
     */
    private static void mixAudio(List<Placement> placements,
                                 Map<SourceClip, RecordedOggFlacDecoder.DecodedAudio> decoded,
                                 long blockStart,
                                 int blockSize,
                                 double[] left,
                                 double[] right) {
        for (int clipIndex = 0; clipIndex < placements.size(); clipIndex++) {
            Placement placement = placements.get(clipIndex);
            RecordedOggFlacDecoder.DecodedAudio audio = decoded.get(placement.source);
            if (audio == null) {
                continue;
            }
            long timelineStart = nanosToSamples(placement.startNanos, 44_100);
            // Number of sample frames, reading the PCM as 16-bit samples interleaved by channel.
            long sourceFrames = audio.pcm().length / Math.max(2, audio.channels() * 2);
            // The trim in video frames becomes a range in the source's sample rate, clamped to the
            // decoded length.
            long sourceStart = Math.min(sourceFrames,
                    nanosToSamples(placement.sourceFrameOffset * placement.source.frameNanos, audio.sampleRate()));
            long sourceEnd = Math.min(sourceFrames,
                    nanosToSamples((placement.sourceFrameOffset + (long) placement.frameCount)
                            * placement.source.frameNanos, audio.sampleRate()));
            // Audio stops at whichever ends first: the placement's video span or the trimmed
            // audio, converted to 44.1 kHz.
            long length = Math.min(nanosToSamples(placement.durationNanos(), 44_100),
                    (sourceEnd - sourceStart) * 44_100L / Math.max(1, audio.sampleRate()));
            if (length <= 0) {
                continue;
            }
            long blockEnd = blockStart + blockSize;
            long clipEnd = timelineStart + length;
            long overlapStart = Math.max(blockStart, timelineStart);
            long overlapEnd = Math.min(blockEnd, clipEnd);
            // Any beginning transition, cross fade included, fades the audio in over its seconds.
            long fadeInSamples = placement.beginning.type == Transition.NONE
                    ? 0L : Math.min(length, placement.beginning.seconds * 44_100L);
            // Only fade to black or white fades the audio out; a cross fade at the end keeps full
            // level.
            long fadeOutSamples = placement.end.type == Transition.NONE
                    || placement.end.type == Transition.CROSS_FADE
                    ? 0L : Math.min(length, placement.end.seconds * 44_100L);
            for (long timelineSample = overlapStart; timelineSample < overlapEnd; timelineSample++) {
                int target = (int) (timelineSample - blockStart);
                long localSample = timelineSample - timelineStart;
                // Nearest-sample resampling: at 48 kHz, output sample 441 reads source sample
                // sourceStart + 480.
                long sourceSample = sourceStart + localSample * audio.sampleRate() / 44_100L;
                double fade = fadeEnvelope(localSample, length, fadeInSamples, fadeOutSamples);
                addPcm(audio, sourceSample, placement.volume * fade, left, right, target);
            }
        }
    }

    /**
     * Accumulates one sample frame into the mix at target, skipping positions outside the decoded
     * data; mono sources feed both channels.
     */
    private static void addPcm(RecordedOggFlacDecoder.DecodedAudio audio,
                               long sample,
                               double gain,
                               double[] left,
                               double[] right,
                               int target) {
        long frameCount = audio.pcm().length / Math.max(2, audio.channels() * 2);
        if (sample < 0 || sample >= frameCount) {
            return;
        }
        // Each frame is channels * 2 bytes; for stereo, the right sample follows the left at +2.
        int sourceOffset = (int) (sample * audio.channels() * 2L);
        int leftSample = pcm(audio.pcm(), sourceOffset);
        int rightSample = audio.channels() >= 2 ? pcm(audio.pcm(), sourceOffset + 2) : leftSample;
        left[target] += leftSample * gain;
        right[target] += rightSample * gain;
    }

    /**
     * Draws each text active at the time with its fade opacity, centred horizontally and placed
     * top, bottom or middle on the 400x320 frame.
     */
    private static void renderText(BufferedImage frame, List<RenderedText> texts, long timeNanos) {
        for (RenderedText rendered : texts) {
            TextOverlay text = rendered.overlay;
            if (timeNanos < text.startNanos || timeNanos >= text.endNanos) {
                continue;
            }
            float alpha = overlayOpacity(text, timeNanos);
            // Nearly invisible text is skipped instead of drawn.
            if (alpha <= 0.001F) {
                continue;
            }
            BufferedImage image = rendered.image;
            int x = (400 - image.getWidth()) / 2;
            int y = switch (text.position) {
                case "top" -> TEXT_MARGIN + 2;
                case "bottom" -> 320 - image.getHeight() - TEXT_MARGIN - 2;
                default -> (320 - image.getHeight()) / 2;
            };
            Graphics2D graphics = frame.createGraphics();
            try {
                graphics.setComposite(AlphaComposite.SrcOver.derive(alpha));
                graphics.drawImage(image, x, y, null);
            } finally {
                graphics.dispose();
            }
        }
    }

    /**
     * Renders a text with the bitmap font into an ARGB image: a shadow, then the text, then a
     * whole-number upscale. Returns null when the text has no width.
     */
    private static BufferedImage minecraftText(BufferedImage font, TextOverlay overlay) {
        boolean bold = overlay.font.equals("bold")
                || overlay.font.equals("bold_italic")
                || overlay.font.equals("uniform_bold");
        boolean italic = overlay.font.equals("italic") || overlay.font.equals("bold_italic");
        boolean uniform = overlay.font.equals("uniform") || overlay.font.equals("uniform_bold");
        int logicalWidth = textWidth(font, overlay.text, bold, uniform);
        if (logicalWidth <= 0) {
            return null;
        }
        // Largest scale from 1 to 4 that fits within the margins: a width of 50 gives 384 / 53 =
        // 7, capped at 4; a width of 200 gives 1.
        int scale = Math.max(1, Math.min(4, (400 - TEXT_MARGIN * 2) / Math.max(1, logicalWidth + 3)));
        // The three extra columns cover the shadow offset, the bold extra pixel and the italic
        // slant.
        BufferedImage logical = new BufferedImage(logicalWidth + 3, FONT_CELL_SIZE + 2,
                BufferedImage.TYPE_INT_ARGB);
        // The shadow is each channel divided by 4; masking the low two bits keeps one channel from
        // shifting into the next, so white gives 0x3f3f3f.
        int shadow = 0xff000000 | ((overlay.rgb & 0xfcfcfc) >> 2);
        // The shadow is drawn first at (1,1) so the text drawn at (0,0) covers it.
        drawText(font, logical, overlay.text, bold, italic, uniform, 1, 1, shadow);
        drawText(font, logical, overlay.text, bold, italic, uniform, 0, 0, 0xff000000 | overlay.rgb);
        BufferedImage scaled = new BufferedImage(logical.getWidth() * scale,
                logical.getHeight() * scale,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            // Nearest neighbour keeps the scaled pixels sharp.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(logical, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    /**
     * Total advance of the text in unscaled pixels, adding 1 per character when bold; must match
     * the cursor moves in drawText.
     */
    private static int textWidth(BufferedImage font, String text, boolean bold, boolean uniform) {
        int width = 0;
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            width += glyphAdvance(font, codePoint, uniform) + (bold ? 1 : 0);
        }
        return width;
    }

    /**
     * Copies opaque atlas pixels of each glyph in the given colour at a moving cursor; spaces draw
     * nothing but still advance.
     */
    private static void drawText(BufferedImage font,
                                 BufferedImage target,
                                 String text,
                                 boolean bold,
                                 boolean italic,
                                 boolean uniform,
                                 int originX,
                                 int originY,
                                 int argb) {
        int cursor = originX;
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            int glyph = glyph(codePoint);
            if (glyph != 32) {
                // Cell position in the 16-column atlas: code point 65 is column 1, row 4.
                int sourceX = (glyph % 16) * FONT_CELL_SIZE;
                int sourceY = (glyph / 16) * FONT_CELL_SIZE;
                for (int y = 0; y < FONT_CELL_SIZE; y++) {
                    // Italic shifts rows 0 to 3 right by one pixel; (7 - y) / 4 is 0 for rows 4 to
                    // 7.
                    int slant = italic ? (FONT_CELL_SIZE - 1 - y) / 4 : 0;
                    for (int x = 0; x < FONT_CELL_SIZE; x++) {
                        if ((font.getRGB(sourceX + x, sourceY + y) >>> 24) != 0) {
                            pixel(target, cursor + x + slant, originY + y, argb);
                            // Bold repeats each pixel one column to the right.
                            if (bold) {
                                pixel(target, cursor + x + slant + 1, originY + y, argb);
                            }
                        }
                    }
                }
            }
            cursor += glyphAdvance(font, codePoint, uniform) + (bold ? 1 : 0);
        }
    }

    /**
     * Width a character takes: 4 for a space, a full cell when uniform, else the rightmost opaque
     * column plus 2 (column 5 gives 7), or 4 for an empty glyph.
     */
    private static int glyphAdvance(BufferedImage font, int codePoint, boolean uniform) {
        if (codePoint == ' ') {
            return 4;
        }
        if (uniform) {
            return FONT_CELL_SIZE;
        }
        int glyph = glyph(codePoint);
        int sourceX = (glyph % 16) * FONT_CELL_SIZE;
        int sourceY = (glyph / 16) * FONT_CELL_SIZE;
        for (int x = FONT_CELL_SIZE - 1; x >= 0; x--) {
            for (int y = 0; y < FONT_CELL_SIZE; y++) {
                if ((font.getRGB(sourceX + x, sourceY + y) >>> 24) != 0) {
                    return x + 2;
                }
            }
        }
        return 4;
    }

    /**
     * Applies fade to black or white over the first or last transition frames of a clip; other
     * transitions leave the image as is.
     */
    private static BufferedImage colorFade(BufferedImage image,
                                          Edge edge,
                                          boolean beginning,
                                          int local,
                                          int frameCount,
                                          long frameNanos) {
        if (edge.type != Transition.FADE_BLACK && edge.type != Transition.FADE_WHITE) {
            return image;
        }
        int frames = transitionFrames(frameCount, frameNanos, edge);
        // Beginning fades cover the first frames, end fades the last frames of the placement.
        boolean inside = beginning ? local < frames : local >= frameCount - frames;
        if (!inside) {
            return image;
        }
        int transitionFrame = beginning ? local : local - (frameCount - frames);
        double progress = frames <= 1 ? 1.0 : (double) transitionFrame / (frames - 1);
        // Beginning mix goes from 1 (all colour) to 0; end mix from 0 to 1. With 16 frames on a
        // 40-frame clip, local 24 has mix 0 and local 39 has mix 1.
        double mix = beginning ? 1.0 - progress : progress;
        int colour = edge.type == Transition.FADE_BLACK ? 0xff000000 : 0xffffffff;
        return fade(image, colour, mix);
    }

    private static int transitionFrames(Placement placement, Edge edge) {
        return transitionFrames(placement.frameCount, placement.source.frameNanos, edge);
    }

    /**
     * Transition seconds as a frame count, rounded up and clamped to 1..frameCount: 1 second at
     * 100 ms frames is 10 frames.
     */
    private static int transitionFrames(int frameCount, long frameNanos, Edge edge) {
        long durationNanos = edge.seconds * 1_000_000_000L;
        long frames = (durationNanos + frameNanos - 1L) / frameNanos;
        return (int) Math.max(1L, Math.min(frameCount, frames));
    }

    /**
     * Scans the start-sorted list and keeps the last placement covering the time, so a
     * later-starting overlapping clip wins; returns -1 when none does.
     */
    private static int placementAt(List<Placement> placements, long timeNanos) {
        int active = -1;
        for (int i = 0; i < placements.size(); i++) {
            Placement placement = placements.get(i);
            if (placement.startNanos > timeNanos) {
                break;
            }
            if (timeNanos < placement.startNanos + placement.durationNanos()) {
                active = i;
            }
        }
        return active;
    }

    /**
     * The preceding placement counts as adjacent only when its end lies within one output frame of
     * this start; gaps or overlaps beyond 62.5 ms disable the cross fade.
     */
    private static Placement previousAdjacent(List<Placement> placements, int index) {
        if (index <= 0) {
            return null;
        }
        Placement previous = placements.get(index - 1);
        Placement current = placements.get(index);
        return Math.abs(previous.startNanos + previous.durationNanos() - current.startNanos) <= FRAME_NANOS
                ? previous
                : null;
    }

    /**
     * A new RGB image starts with all pixels zero, so gaps in the timeline render black.
     */
    private static BufferedImage blankFrame() {
        return new BufferedImage(400, 320, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Stretches any source frame to 400x320 RGB so blending and fading always work on one size.
     */
    private static BufferedImage normalized(BufferedImage source) {
        BufferedImage image = blankFrame();
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(source, 0, 0, 400, 320, null);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    /**
     * Draws the to image over the from image at the given opacity, clamped to 0..1.
     */
    private static BufferedImage blend(BufferedImage from, BufferedImage to, double alpha) {
        BufferedImage result = blankFrame();
        Graphics2D graphics = result.createGraphics();
        try {
            graphics.drawImage(from, 0, 0, null);
            graphics.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0.0, Math.min(1.0, alpha))));
            graphics.drawImage(to, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return result;
    }

    /**
     * Covers the image with a solid colour at the given opacity, clamped to 0..1.
     */
    private static BufferedImage fade(BufferedImage source, int colorWithAlpha, double alpha) {
        BufferedImage result = blankFrame();
        Graphics2D graphics = result.createGraphics();
        try {
            graphics.drawImage(source, 0, 0, null);
            graphics.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0.0, Math.min(1.0, alpha))));
            graphics.setColor(new Color(colorWithAlpha, true));
            graphics.fillRect(0, 0, result.getWidth(), result.getHeight());
        } finally {
            graphics.dispose();
        }
        return result;
    }

    /**
     * Linear ramps from the text's edges: with a 2 second fade in, 0.5 s after start gives 0.25.
     */
    private static float overlayOpacity(TextOverlay text, long timeNanos) {
        float opacity = 1.0F;
        if (text.fadeIn > 0) {
            opacity = Math.min(opacity, (timeNanos - text.startNanos) / (text.fadeIn * 1_000_000_000F));
        }
        if (text.fadeOut > 0) {
            opacity = Math.min(opacity, (text.endNanos - timeNanos) / (text.fadeOut * 1_000_000_000F));
        }
        return Math.max(0.0F, Math.min(1.0F, opacity));
    }

    /**
     * Same linear ramps per audio sample; a fade as long as the clip can overlap the other ramp,
     * and the lower gain wins.
     */
    private static double fadeEnvelope(long sample, long length, long fadeIn, long fadeOut) {
        double gain = 1.0;
        if (fadeIn > 0 && sample < fadeIn) {
            gain = Math.min(gain, sample / (double) fadeIn);
        }
        long remaining = length - sample;
        if (fadeOut > 0 && remaining < fadeOut) {
            gain = Math.min(gain, remaining / (double) fadeOut);
        }
        return Math.max(0.0, Math.min(1.0, gain));
    }

    /**
     * Entries are written in sorted path order with a timestamp of 0, so the zip does not depend
     * on walk order or file times.
     */
    private static void zip(Path root, Path archive) throws IOException {
        // The file already exists from createTempFile, so it is truncated rather than created.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive,
                StandardOpenOption.TRUNCATE_EXISTING))) {
            zip.setLevel(9);
            try (Stream<Path> stream = Files.walk(root)) {
                for (Path path : stream.filter(Files::isRegularFile).sorted().toList()) {
                    // Zip names use forward slashes whatever the platform separator is.
                    String entryName = root.relativize(path).toString().replace('\\', '/');
                    ZipEntry entry = new ZipEntry(entryName);
                    entry.setTime(0L);
                    zip.putNextEntry(entry);
                    Files.copy(path, zip);
                    zip.closeEntry();
                }
            }
        }
    }

    /**
     * Reverse sort puts children before their parent directories; deletion errors are ignored.
     */
    private static void deleteTree(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Counts all frames, which requires scanning the whole GIF, and takes the frame time from the
     * first frame only.
     */
    private static GifInfo gifInfo(ZipFile zip, String name) throws IOException {
        try (InputStream input = zip.getInputStream(zip.getEntry(name));
             ImageInputStream imageInput = ImageIO.createImageInputStream(input)) {
            ImageReader reader = gifReader();
            try {
                reader.setInput(imageInput, false, false);
                int frames = reader.getNumImages(true);
                long nanos = frames <= 0 ? FRAME_NANOS
                        : frameNanos(reader.getImageMetadata(0));
                return new GifInfo(frames, nanos);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * GIF delays are in hundredths of a second: a delay of 6 gives 60 ms. Missing or unreadable
     * values fall back to the output frame time, and 0 becomes 10 ms.
     */
    private static long frameNanos(IIOMetadata metadata) {
        try {
            Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());
            IIOMetadataNode control = findNode(root, "GraphicControlExtension");
            if (control == null) {
                return FRAME_NANOS;
            }
            int delay = Integer.parseInt(control.getAttribute("delayTime"));
            return Math.max(1, delay) * 10_000_000L;
        } catch (RuntimeException exception) {
            return FRAME_NANOS;
        }
    }

    /**
     * Depth-first search for the first node with the given name.
     */
    private static IIOMetadataNode findNode(Node root, String name) {
        if (root instanceof IIOMetadataNode metadata && name.equals(root.getNodeName())) {
            return metadata;
        }
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            IIOMetadataNode found = findNode(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Uses the first GIF reader ImageIO offers; the caller must dispose it.
     */
    private static ImageReader gifReader() throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            throw new IOException("No GIF reader is available");
        }
        return readers.next();
    }

    private static int numericName(String value) {
        return numericName(value, -1);
    }

    /**
     * Parses the file name without folder or extension as an int: recorded clips/12.gif gives 12.
     * Names starting with a dot keep their whole text.
     */
    private static int numericName(String value, int fallback) {
        String name = value.substring(value.lastIndexOf('/') + 1);
        int extension = name.lastIndexOf('.');
        if (extension > 0) {
            name = name.substring(0, extension);
        }
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Missing keys give the fallback; present values of the wrong type throw, which parseTimeline
     * turns into an IOException.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        return object.has(key) ? object.get(key).getAsLong() : fallback;
    }

    private static float floatValue(JsonObject object, String key, float fallback) {
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    private static String stringValue(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Little-endian signed 16-bit sample from two bytes.
     */
    private static int pcm(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) | ((data[offset + 1]) << 8));
    }

    /**
     * Rounds and clamps the mixed value, so overlapping loud clips saturate instead of wrapping.
     */
    private static short clampSample(double sample) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
    }

    /**
     * Negative times count as 0; 1.5 s at 44,100 Hz gives 66,150.
     */
    private static long nanosToSamples(long nanos, int sampleRate) {
        return Math.max(0L, nanos) * sampleRate / 1_000_000_000L;
    }

    /**
     * Only printable ASCII has glyphs; everything else draws as '?'.
     */
    private static int glyph(int codePoint) {
        return codePoint >= 32 && codePoint <= 126 ? codePoint : '?';
    }

    private static void pixel(BufferedImage image, int x, int y, int argb) {
        if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) {
            image.setRGB(x, y, argb);
        }
    }

    /**
     * Maps colour names to RGB; unknown names give white.
     */
    private static int textColor(String id) {
        return switch (id) {
            case "light_gray" -> 0xaaaaaa;
            case "gray" -> 0x555555;
            case "black" -> 0x000000;
            case "red" -> 0xff5555;
            case "dark_red" -> 0xaa0000;
            case "gold" -> 0xffaa00;
            case "yellow" -> 0xffff55;
            case "green" -> 0x55ff55;
            case "dark_green" -> 0x00aa00;
            case "aqua" -> 0x55ffff;
            case "dark_aqua" -> 0x00aaaa;
            case "blue" -> 0x5555ff;
            case "dark_blue" -> 0x0000aa;
            case "light_purple" -> 0xff55ff;
            case "dark_purple" -> 0xaa00aa;
            default -> 0xffffff;
        };
    }

    private enum Transition {
        NONE,
        CROSS_FADE,
        FADE_BLACK,
        FADE_WHITE;

        /**
         * Maps the edit's transition ids; unknown ids mean no transition.
         */
        private static Transition fromId(String id) {
            return switch (id) {
                case "cross_fade" -> CROSS_FADE;
                case "fade_to_black" -> FADE_BLACK;
                case "fade_to_white" -> FADE_WHITE;
                default -> NONE;
            };
        }
    }

    private record Edge(Transition type, int seconds) {
        /**
         * Used when neither side of a cut asks for a cross fade.
         */
        private static final Edge NONE = new Edge(Transition.NONE, 1);
    }

    /**
     * One usable GIF clip in a stored reel: globalNumber is the id the edit refers to, audioEntry
     * is null when no audio matched, and frameNanos is the first frame's delay.
     */
    private record SourceClip(int globalNumber,
                              UUID reelId,
                              Path archive,
                              long revision,
                              String videoEntry,
                              String audioEntry,
                              int frames,
                              long frameNanos) {
    }

    /**
     * One clip on the timeline: sourceFrameOffset is the trim start and frameCount is always at
     * least 1.
     */
    private record Placement(SourceClip source,
                             long startNanos,
                             int sourceFrameOffset,
                             int frameCount,
                             Edge beginning,
                             Edge end,
                             float volume) {
        /**
         * Length in the source's own frame time: 10 frames at 100 ms gives 1 second.
         */
        private long durationNanos() {
            return frameCount * source.frameNanos;
        }
    }

    /**
     * fadeIn and fadeOut are whole seconds from 0 to 10.
     */
    private record TextOverlay(String text,
                               String position,
                               String font,
                               int rgb,
                               long startNanos,
                               long endNanos,
                               int fadeIn,
                               int fadeOut) {
    }

    private record RenderedText(TextOverlay overlay, BufferedImage image) {
    }

    private record Timeline(List<Placement> placements,
                            List<TextOverlay> texts,
                            long durationNanos) {
    }

    private record GifInfo(int frames, long frameNanos) {
    }

    private record RenderResult(long durationNanos) {
    }

    /**
     * Keeps one GIF reader open and reuses it while frames come from the same source; a different
     * source closes it and opens a new one, so cross fades reopen on each switch.
     */
    private static final class SourceReaders implements AutoCloseable {

        private SourceClip open;
        private ZipFile zip;
        private InputStream input;
        private ImageInputStream stream;
        private ImageReader reader;

        private BufferedImage read(SourceClip source, int frame) throws IOException {
            // Record equality decides whether the open reader can be reused.
            if (!source.equals(open)) {
                open(source);
            }
            // Frame indexes are clamped into the clip's range.
            return reader.read(Math.max(0, Math.min(source.frames - 1, frame)));
        }

        /**
         * Closes the previous source before opening, so only one archive is held open at a time.
         */
        private void open(SourceClip source) throws IOException {
            close();
            zip = new ZipFile(source.archive.toFile());
            input = zip.getInputStream(zip.getEntry(source.videoEntry));
            stream = ImageIO.createImageInputStream(input);
            reader = gifReader();
            reader.setInput(stream, false, false);
            open = source;
        }

        @Override
        public void close() {
            if (reader != null) {
                reader.dispose();
            }
            reader = null;
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
            stream = null;
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            input = null;
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException ignored) {
            }
            zip = null;
            open = null;
        }
    }
}
