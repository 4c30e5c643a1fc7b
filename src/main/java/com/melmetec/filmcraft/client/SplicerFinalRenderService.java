/*
 * Produces the final media for a splicer edit and for reels joined in an anvil, all on one
 * background thread. For an edit, renderEdit prepares photographs, text and disc sounds on the
 * calling thread. The worker then draws every 62.5 ms timeline frame from the source GIF clips
 * with cross fades, colour fades and overlays, mixes clip and disc audio into one 44.1 kHz stream,
 * and swaps the results into the reel folder. For an anvil join, combine concatenates two reels'
 * numbered GIF and Ogg files, first by FFmpeg stream copy and otherwise by re-encoding.
 * ACTIVE_RENDER_REELS records reels with work in flight; each task adds its ids before queueing
 * and removes them when it ends.
 */
package com.melmetec.filmcraft.client;

import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.EditedFilmAnvilCombination;
import com.melmetec.filmcraft.content.FilmcraftItems;

import io.github.mortuusars.exposure.ExposureClient;
import io.github.mortuusars.exposure.client.render.photograph.PhotographStyle;
import io.github.mortuusars.exposure.world.item.PhotographItem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

final class SplicerFinalRenderService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Length of one timeline frame in nanoseconds: 62,500,000 ns is 62.5 ms, or 16 frames per
     * second. Frame times, frame counts and audio lengths are all derived from it.
     */
    private static final long FRAME_NANOS = 62_500_000L;
    /**
     * Math.round(62.5F) gives 63, so the GIF writer is given a 63 ms delay per frame.
     */
    private static final int FRAME_DELAY_MILLIS = Math.max(1, Math.round(62.5F));
    /**
     * Side, in pixels, of the square a photograph is fitted into at scale 1.
     */
    private static final int PHOTO_BASE_SIZE = 160;
    /**
     * Cells in the bitmap font are 8 by 8 pixels, laid out 16 per row.
     */
    private static final int FONT_CELL_SIZE = 8;
    private static final int TEXT_MAXIMUM_SCALE = 4;
    private static final int TEXT_HORIZONTAL_MARGIN = 8;
    /**
     * Reel ids with an edit render or anvil join in progress. It is a concurrent set because the
     * renderer thread removes ids while isRenderingReel reads it from other threads.
     */
    private static final Set<UUID> ACTIVE_RENDER_REELS = ConcurrentHashMap.newKeySet();
    /**
     * One daemon thread at minimum priority, so render and join tasks run one at a time in the
     * order queued, and the thread does not keep the JVM alive.
     */
    private static final ExecutorService RENDERER = Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "Frame by Frame final render");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    private SplicerFinalRenderService() {
    }

    /**
     * Returns false when the player gives no final-render snapshot for the film; otherwise it
     * queues the render and returns true before any rendering is done. The completion receives the
     * success flag and the snapshot's content end as duration, and runs on the Minecraft client
     * thread.
     */
    static boolean renderEdit(
            SplicerMoviePlayer player, ItemStack film, Consumer<RenderResult> completion) {
        var snapshot = player.finalRenderSnapshot(film);
        if (snapshot == null) {
            return false;
        }
        // Photographs, text bitmaps and disc sound paths are prepared here on the calling thread,
        // so the worker receives finished images and resolved sound paths.
        var photos = snapshotPhotos(snapshot.images());
        var text = snapshotText(snapshot.texts());
        var music = resolveDiscResources(snapshot.discAudio());
        player.markFinalizing();
        // Registers every source reel before queueing, so isRenderingReel reports them as busy
        // from this point; the finally block below releases them.
        ACTIVE_RENDER_REELS.addAll(snapshot.sourceReelIds());
        RENDERER.execute(() -> {
            boolean successful = false;
            try {
                render(snapshot, photos, text, music);
                successful = true;
            } catch (Throwable exception) {
                LOGGER.error("Could not render edited reel {}", snapshot.reelId(), exception);
            } finally {
                ACTIVE_RENDER_REELS.removeAll(snapshot.sourceReelIds());
                var result = new RenderResult(successful, snapshot.contentEndNanos());
                // The result is handed to the client's executor, so the completion runs on the
                // client thread rather than the render thread.
                Minecraft.getInstance().execute(() -> completion.accept(result));
            }
        });
        return true;
    }

    /**
     * A null id is never treated as rendering.
     */
    static boolean isRenderingReel(UUID reelId) {
        return reelId != null && ACTIVE_RENDER_REELS.contains(reelId);
    }

    /**
     * Outcome passed to renderEdit's completion; durationNanos is the snapshot's content end, not
     * the render's running time.
     */
    record RenderResult(boolean successful, long durationNanos) {
    }

    /**
     * Queues a background join of the two reels named by the anvil output's request into the
     * output reel. Returns false when the stack carries no request or the output reel is already
     * in ACTIVE_RENDER_REELS, so a second call for the same output is refused while the first is
     * queued or running. A true result only means the job was queued; failures are logged and not
     * reported back.
     */
    static boolean combineAnvilOutput(ItemStack output) {
        var request = EditedFilmAnvilCombination.request(output).orElse(null);
        // Set.add returns false when the id is already present, which makes this check and the
        // reservation one atomic step.
        if (request == null || !ACTIVE_RENDER_REELS.add(request.outputReel())) {
            return false;
        }
        ACTIVE_RENDER_REELS.add(request.firstReel());
        ACTIVE_RENDER_REELS.add(request.secondReel());
        // The task captures a one-item copy of the output rather than the caller's stack.
        ItemStack outputCopy = output.copyWithCount(1);
        RENDERER.execute(() -> {
            try {
                Minecraft minecraft = Minecraft.getInstance();
                var first = RecordingStorage.findReelFolder(minecraft, request.firstReel())
                        .orElse(null);
                var second = RecordingStorage.findReelFolder(minecraft, request.secondReel())
                        .orElse(null);
                // Both source folders must exist; otherwise the IOException is logged below and
                // nothing is written.
                if (first == null || second == null) {
                    throw new IOException("One or both edited reel folders are missing");
                }
                // The output folder must already hold a .reel-id file, which combine copies into
                // the rebuilt folder.
                Path target = RecordingStorage.reelFolder(minecraft, request.outputReel(), outputCopy);
                // The colour flag comes from whether the output is developed colour video film,
                // and it is used only if the GIF has to be re-encoded.
                combine(List.of(first, second), target, outputCopy.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()));
            } catch (Throwable exception) {
                LOGGER.error("Could not combine edited reels in the anvil", exception);
            } finally {
                // Releasing all three ids in finally frees the reels whether the join succeeded or
                // threw.
                ACTIVE_RENDER_REELS.remove(request.firstReel());
                ACTIVE_RENDER_REELS.remove(request.secondReel());
                ACTIVE_RENDER_REELS.remove(request.outputReel());
            }
        });
        return true;
    }

    /**
     * Converts each photograph overlay into an ARGB BufferedImage by running its frame through the
     * Exposure mod's photograph style. Overlays whose stack is not a photograph, whose processed
     * image is null or empty, or whose processing throws are dropped, so the result can be shorter
     * than the input; it keeps the input order.
     */
    private static List<RenderedPhoto> snapshotPhotos(List<SplicerMoviePlayer.ImageOverlay> overlays) {
        var photos = new ArrayList<RenderedPhoto>();
        for (var overlay : overlays) {
            ItemStack stack = overlay.photograph();
            if (!(stack.getItem() instanceof PhotographItem photo)) {
                continue;
            }
            try {
                var rendered = PhotographStyle.of(stack)
                        .process(ExposureClient.renderedExposures()
                                .getOrCreate(photo.getFrame(stack)));
                if (rendered == null || rendered.isEmpty()) {
                    continue;
                }
                // Copies the rendered exposure pixel by pixel into a Java image that the worker
                // can draw with Graphics2D.
                var source =
                        new BufferedImage(rendered.width(), rendered.height(), BufferedImage.TYPE_INT_ARGB);
                var image = rendered.getImage();
                for (int y = 0; y < rendered.height(); y++) {
                    for (int x = 0; x < rendered.width(); x++) {
                        source.setRGB(x, y, image.getPixelARGB(x, y));
                    }
                }
                photos.add(new RenderedPhoto(overlay, source));
            } catch (RuntimeException exception) {
                LOGGER.warn("Could not prepare a photograph for the final edit", exception);
            }
        }
        return List.copyOf(photos);
    }

    /**
     * Builds one pre-scaled text image for each non-blank overlay from Minecraft's ASCII bitmap
     * font. If the font texture cannot be opened, cannot be read or is too small, every text
     * overlay is dropped and an empty list is returned rather than failing the render.
     */
    private static List<RenderedText> snapshotText(List<SplicerMoviePlayer.TextOverlay> overlays) {
        if (overlays.isEmpty()) {
            return List.of();
        }
        var fontTexture = ResourceLocation.withDefaultNamespace("textures/font/ascii.png");
        BufferedImage font;
        try (InputStream input =
                Minecraft.getInstance().getResourceManager().open(fontTexture)) {
            font = ImageIO.read(input);
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Could not load Minecraft's bitmap font for the final render", exception);
            return List.of();
        }
        // Glyph cells are addressed as a 16 by 16 grid of 8 pixel cells, so the texture must be at
        // least 128 by 128; ImageIO.read returns null for an unrecognised format.
        if (font == null || font.getWidth() < 128 || font.getHeight() < 128) {
            LOGGER.error("Minecraft's bitmap font texture is missing or malformed");
            return List.of();
        }
        var result = new ArrayList<RenderedText>();
        for (SplicerMoviePlayer.TextOverlay overlay : overlays) {
            if (overlay.text().isBlank()) {
                continue;
            }
            var image = minecraftText(font, overlay);
            if (image != null) {
                result.add(new RenderedText(overlay, image));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Maps each distinct disc sound event id to the path of one concrete sound file, keeping
     * first-seen order. Events the sound manager does not know, or that yield no sound, are left
     * out, and mixDiscAudio later skips placements missing from this map.
     */
    private static Map<ResourceLocation, ResourceLocation> resolveDiscResources(
            List<SplicerMoviePlayer.DiscAudioPlacement> placements) {
        var minecraft = Minecraft.getInstance();
        var result = new LinkedHashMap<ResourceLocation, ResourceLocation>();
        for (var placement : placements) {
            if (result.containsKey(placement.sound())) {
                continue;
            }
            var soundEvent = minecraft.getSoundManager().getSoundEvent(placement.sound());
            if (soundEvent == null) {
                continue;
            }
            // Seeding with the sound id picks the same variant of a sound event every time.
            Sound sound = soundEvent.getSound(RandomSource.create(placement.sound().hashCode()));
            if (sound != null) {
                result.put(placement.sound(), sound.getPath());
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Writes the finished edit into the snapshot's reel folder: one GIF into recorded clips and,
     * when any audio decodes, one Ogg into audio. After that it writes the finalized marker and
     * bumps the folder's content revision.
     */
    private static void render(
            SplicerMoviePlayer.FinalRenderSnapshot snapshot,
            List<RenderedPhoto> photos,
            List<RenderedText> textOverlays,
            Map<ResourceLocation, ResourceLocation> discResources)
            throws IOException {
        Path folder = snapshot.folder();
        Path clips = folder.resolve("recorded clips");
        Path audio = folder.resolve("audio");
        Files.createDirectories(clips);
        Files.createDirectories(audio);
        // Build the complete edit off-screen first. The ordinary split clips are replaced only after both
        // media files have been written, so a failed render cannot destroy source material.
        Path tempVideos = Files.createTempDirectory(folder, ".splicer-render-clips-");
        Path tempAudio = Files.createTempDirectory(folder, ".splicer-render-audio-");
        boolean hasAudio = false;
        try {
            int frameCount = renderFrameCount(snapshot);
            renderVideo(snapshot, photos, textOverlays, tempVideos, frameCount);
            // Audio is rendered for exactly frameCount frames, so its length matches the video.
            hasAudio = renderAudio(snapshot, discResources, tempAudio, frameCount);
            replaceDirectory(clips, tempVideos);
            if (hasAudio) {
                replaceDirectory(audio, tempAudio);
            } else {
                // With no audio to write, old numbered Ogg files are removed so stale sound is not
                // paired with the new video.
                deleteNumberedFiles(audio, ".ogg");
            }
            // Marks the folder as holding a finished timeline render.
            Files.writeString(folder.resolve(".splicer-finalized"), "timeline-render\n");
            RecordingStorage.touchContentRevision(folder);
        } finally {
            // After a successful swap the temporary folders no longer exist and deleteTree returns
            // at once; after a failure this removes the partial output.
            deleteTree(tempVideos);
            deleteTree(tempAudio);
        }
    }

    /**
     * Draws frameCount frames at 62.5 ms steps. Each frame is the timeline clip image at that
     * time, then photographs, then text, so text sits above photographs.
     */
    private static void renderVideo(
            SplicerMoviePlayer.FinalRenderSnapshot snapshot,
            List<RenderedPhoto> photos,
            List<RenderedText> textOverlays,
            Path destination,
            int frameCount)
            throws IOException {
        // Clips are ordered by start time with placement id breaking ties, which is the order
        // clipIndexAt and crossFadeDonor rely on.
        var clips = snapshot.clips().stream()
                .sorted(Comparator.comparingLong(SplicerMoviePlayer.FinalRenderClip::startNanos)
                        .thenComparingLong(SplicerMoviePlayer.FinalRenderClip::placementId))
                .toList();
        Path target = destination.resolve("1.gif");
        // GifReaders keeps one open reader per source file for the whole loop; both it and the
        // writer close even if a frame fails.
        try (GifReaders readers = new GifReaders();
                GifSequenceWriter writer = GifSequenceWriter.open(
                        target.toFile(),
                        FRAME_DELAY_MILLIS,
                        snapshot.color())) {
            for (int index = 0; index < frameCount; index++) {
                // index is promoted to long before multiplying, so frame times for long timelines
                // do not overflow int arithmetic.
                long nanos = index * FRAME_NANOS;
                BufferedImage frame = renderTimelineFrame(clips, readers, nanos);
                renderPhotos(frame, photos, nanos);
                renderText(frame, textOverlays, nanos);
                writer.writeFrame(frame);
                // Every 32nd frame the thread yields, giving other threads a turn during long
                // renders.
                if ((index & 31) == 31) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Returns a fresh 400 by 320 image for a timeline time, black when no clip covers it. The
     * clip's frame is read, mixed with the previous clip's tail during a cross fade, and then
     * given its own colour fades at the start and end.
     */
    private static BufferedImage renderTimelineFrame(
            List<SplicerMoviePlayer.FinalRenderClip> clips, GifReaders readers, long nanos)
            throws IOException {
        int clipIndex = clipIndexAt(clips, nanos);
        if (clipIndex < 0) {
            return blankFrame();
        }
        SplicerMoviePlayer.FinalRenderClip clip = clips.get(clipIndex);
        // Frame within the clip, clamped to its frame range. For a clip starting at 1 s with 62.5
        // ms frames, time 1.5 s gives 500,000,000 / 62,500,000 = 8.
        int frameIndex = (int) Math.min(clip.frameCount() - 1L,
                Math.max(0L, (nanos - clip.startNanos()) / clip.frameNanos()));
        BufferedImage current =
                normalized(readers.read(clip.source(), clip.sourceFrameOffset() + frameIndex));
        SplicerMoviePlayer.FinalRenderClip donor = crossFadeDonor(clips, clipIndex);
        SplicerMoviePlayer.EdgeTransition transition = crossFadeTransition(clips, clipIndex);
        if (donor != null && transition.type() == SplicerMoviePlayer.TransitionType.CROSS_FADE) {
            // A cross fade covers the first transitionFrames frames of the receiving clip.
            int transitionFrames = crossFadeFrames(donor, clip, transition);
            if (frameIndex < transitionFrames) {
                // Takes the donor's last transitionFrames frames: with a 40 frame donor and 8
                // transition frames, receiving frame 0 pairs with donor frame 32 and frame 7 pairs
                // with donor frame 39.
                int previousIndex = Math.max(0, donor.frameCount() - transitionFrames) + frameIndex;
                BufferedImage previous =
                        normalized(readers.read(donor.source(), donor.sourceFrameOffset() + previousIndex));
                // Progress runs from 0 on the first transition frame to 1 on the last; a one-frame
                // transition jumps straight to the receiving clip.
                double progress = transitionFrames <= 1 ? 1.0 : frameIndex / (double) (transitionFrames - 1);
                current = blendImages(previous, current, progress);
            }
        }
        // Beginning and end fades are applied in turn, so when they overlap on a short clip both
        // tints stack.
        current = applyColorFade(current, clip.beginningTransition(), true, frameIndex, clip.frameCount(), clip.frameNanos());
        current = applyColorFade(current, clip.endTransition(), false, frameIndex, clip.frameCount(), clip.frameNanos());
        return current;
    }

    /**
     * Tints a frame toward black or white for FADE_TO_BLACK or FADE_TO_WHITE and returns frames
     * for other transitions unchanged. At the beginning the tint is full on frame 0 and gone by
     * the last transition frame; at the end it starts at zero and is full on the clip's last
     * frame. With 4 beginning transition frames, the opacities are 1, 2/3, 1/3 and 0.
     */
    private static BufferedImage applyColorFade(
            BufferedImage frame,
            SplicerMoviePlayer.EdgeTransition transition,
            boolean beginning,
            int frameIndex,
            int frameCount,
            long frameNanos) {
        if (transition.type() != SplicerMoviePlayer.TransitionType.FADE_TO_BLACK
                && transition.type() != SplicerMoviePlayer.TransitionType.FADE_TO_WHITE) {
            return frame;
        }
        int transitionFrames = transitionFrames(frameCount, frameNanos, transition);
        if ((beginning && frameIndex >= transitionFrames)
                || (!beginning && frameIndex < frameCount - transitionFrames)) {
            return frame;
        }
        // For the end fade, the local frame counts from the first of the last transitionFrames
        // frames.
        int localFrame = beginning ? frameIndex : frameIndex - (frameCount - transitionFrames);
        double progress = transitionFrames <= 1 ? 1.0 : localFrame / (double) (transitionFrames - 1);
        double opacity = beginning ? 1.0 - progress : progress;
        int color = transition.type() == SplicerMoviePlayer.TransitionType.FADE_TO_BLACK
                ? 0xFF000000 : 0xFFFFFFFF;
        return blendColor(frame, color, opacity);
    }

    /**
     * Draws each photograph visible at this time, fitted inside a square of PHOTO_BASE_SIZE times
     * its scale and centred at its x and y, taken as fractions of the 400 by 320 frame.
     */
    private static void renderPhotos(
            BufferedImage frame, List<RenderedPhoto> photos, long nanos) {
        for (RenderedPhoto rendered : photos) {
            SplicerMoviePlayer.ImageOverlay photo = rendered.overlay();
            // The visible interval includes the start and excludes the end.
            if (nanos < photo.startNanos() || nanos >= photo.endNanos()) {
                continue;
            }
            float opacity = overlayOpacity(photo.startNanos(), photo.endNanos(), photo.fadeInSeconds(), photo.fadeOutSeconds(), nanos);
            // Nearly invisible overlays are skipped rather than drawn at almost zero alpha.
            if (opacity <= 0.001F) {
                continue;
            }
            int targetSize = Math.max(8, Math.round(PHOTO_BASE_SIZE * photo.scale()));
            BufferedImage source = rendered.image();
            // Fit keeps the aspect ratio: a 320 by 160 photograph at scale 1 gets fit 0.5 and is
            // drawn 160 by 80. The minimum target of 8 and the 1 pixel floor keep tiny scales
            // drawable.
            double fit = Math.min(targetSize / (double) source.getWidth(), targetSize / (double) source.getHeight());
            int width = Math.max(1, (int) Math.round(source.getWidth() * fit));
            int height = Math.max(1, (int) Math.round(source.getHeight() * fit));
            int centerX = Math.round(photo.x() * 400.0F);
            int centerY = Math.round(photo.y() * 320.0F);
            Graphics2D graphics = frame.createGraphics();
            try {
                // Nearest neighbour keeps the pixel-art look when scaling.
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                graphics.setComposite(AlphaComposite.SrcOver.derive(opacity));
                graphics.drawImage(source, centerX - width / 2, centerY - height / 2, width, height, null);
            } finally {
                graphics.dispose();
            }
        }
    }

    /**
     * Draws each visible text image horizontally centred, at its fade opacity. An image wider than
     * 400 pixels gets a negative x and is clipped on both sides.
     */
    private static void renderText(
            BufferedImage frame, List<RenderedText> textOverlays, long nanos) {
        for (RenderedText rendered : textOverlays) {
            SplicerMoviePlayer.TextOverlay text = rendered.overlay();
            if (nanos < text.startNanos() || nanos >= text.endNanos() || text.text().isBlank()) {
                continue;
            }
            float opacity = overlayOpacity(
                    text.startNanos(), text.endNanos(), text.fadeInSeconds(), text.fadeOutSeconds(), nanos);
            if (opacity <= 0.001F) {
                continue;
            }
            BufferedImage image = rendered.image();
            // Text is centred horizontally; its position picks a 10 pixel margin at the top or bottom, or the middle.
            int x = (400 - image.getWidth()) / 2;
            int y = switch (text.position()) {
                case TOP -> 10;
                case MIDDLE -> (320 - image.getHeight()) / 2;
                case BOTTOM -> 310 - image.getHeight();
            };
            Graphics2D graphics = frame.createGraphics();
            try {
                graphics.setComposite(AlphaComposite.SrcOver.derive(opacity));
                graphics.drawImage(image, x, y, null);
            } finally {
                graphics.dispose();
            }
        }
    }

    /**
     * Renders the overlay text once at font resolution with a drop shadow, then upscales it by a
     * whole-number factor. Returns null when the measured width is zero or less, which happens
     * only for empty text, since every character advances at least 2 pixels.
     */
    private static BufferedImage minecraftText(
            BufferedImage font, SplicerMoviePlayer.TextOverlay overlay) {
        boolean bold = overlay.font() == SplicerMoviePlayer.TextFont.BOLD
                || overlay.font() == SplicerMoviePlayer.TextFont.BOLD_ITALIC
                || overlay.font() == SplicerMoviePlayer.TextFont.UNIFORM_BOLD;
        boolean italic = overlay.font() == SplicerMoviePlayer.TextFont.ITALIC
                || overlay.font() == SplicerMoviePlayer.TextFont.BOLD_ITALIC;
        boolean uniform = overlay.font() == SplicerMoviePlayer.TextFont.UNIFORM
                || overlay.font() == SplicerMoviePlayer.TextFont.UNIFORM_BOLD;
        int textWidth = minecraftTextWidth(font, overlay.text(), bold, uniform);
        if (textWidth <= 0) {
            return null;
        }
        // 384 pixels are available after an 8 pixel margin on each side.
        int availableWidth = 400 - TEXT_HORIZONTAL_MARGIN * 2;
        // Largest whole scale that fits, capped at 4 and at least 1. A 50 pixel text gives 384 /
        // 53 = 7, capped to 4; a 200 pixel text gives 384 / 203 = 1.
        int scale = Math.max(1, Math.min(TEXT_MAXIMUM_SCALE, availableWidth / Math.max(1, textWidth + 3)));
        // Three spare columns and two spare rows leave room for the shadow's one-pixel offset and
        // for the bold and italic overhang; setPixel drops anything beyond.
        var logical = new BufferedImage(
                textWidth + 3,
                FONT_CELL_SIZE + 2,
                BufferedImage.TYPE_INT_ARGB);
        int main = 0xFF000000 | overlay.color().rgb();
        // The shadow colour is a quarter of each channel. Masking with 0xFCFCFC clears each
        // channel's two low bits, so the shift cannot spill into the channel below; white 0xFFFFFF
        // gives 0x3F3F3F.
        int shadow = 0xFF000000 | ((overlay.color().rgb() & 0xFCFCFC) >> 2);
        // The shadow is drawn first, one pixel right and down, so the main text covers it where
        // they overlap.
        drawMinecraftText(font, logical, overlay.text(), bold, italic, uniform, 1, 1, shadow);
        drawMinecraftText(font, logical, overlay.text(), bold, italic, uniform, 0, 0, main);
        // Upscale once here so each frame only has to draw the finished text image.
        var scaled = new BufferedImage(logical.getWidth() * scale, logical.getHeight() * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            graphics.drawImage(logical, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    /**
     * Sum of per-character advances, walking by code point so a surrogate pair counts as one
     * character; bold adds one pixel per character.
     */
    private static int minecraftTextWidth(BufferedImage font, String text, boolean bold, boolean uniform) {
        int width = 0;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);
            width += minecraftGlyphAdvance(font, codePoint, uniform) + (bold ? 1 : 0);
        }
        return width;
    }

    /**
     * Copies every opaque font pixel of each glyph cell into the target in the given colour,
     * advancing by the same amounts minecraftTextWidth measured. Code points outside printable
     * ASCII are drawn as a question mark.
     */
    private static void drawMinecraftText(
            BufferedImage font,
            BufferedImage frame,
            String text,
            boolean bold,
            boolean italic,
            boolean uniform,
            int originX,
            int originY,
            int color) {
        int x = originX;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            offset += Character.charCount(codePoint);
            int glyph = minecraftGlyph(codePoint);
            // Glyph 32 is the space; only its advance is applied.
            if (glyph != 32) {
                int atlasX = (glyph % 16) * FONT_CELL_SIZE;
                int atlasY = (glyph / 16) * FONT_CELL_SIZE;
                for (int py = 0; py < FONT_CELL_SIZE; py++) {
                    // Italic shifts rows 0 to 3 one pixel right and leaves rows 4 to 7 in place,
                    // since (7 - row) / 4 is 1 for the first four rows and 0 after.
                    int slant = italic ? ((FONT_CELL_SIZE - 1 - py) / 4) : 0;
                    for (int px = 0; px < FONT_CELL_SIZE; px++) {
                        // Any non-zero alpha in the font texture counts as ink.
                        if ((font.getRGB(atlasX + px, atlasY + py) >>> 24) != 0) {
                            setPixel(frame, x + px + slant, originY + py, color);
                            // Bold doubles each ink pixel one column to the right.
                            if (bold) {
                                setPixel(frame, x + px + slant + 1, originY + py, color);
                            }
                        }
                    }
                }
            }
            x += minecraftGlyphAdvance(font, codePoint, uniform) + (bold ? 1 : 0);
        }
    }

    /**
     * Advance in font pixels: 4 for a space, 8 for every glyph in uniform mode, and otherwise the
     * rightmost inked column plus 2. A glyph whose rightmost ink is in column 5 advances 7; a
     * glyph cell with no ink advances 4.
     */
    private static int minecraftGlyphAdvance(BufferedImage font, int codePoint, boolean uniform) {
        if (codePoint == 32) {
            return 4;
        }
        if (uniform) {
            return FONT_CELL_SIZE;
        }
        int glyph = minecraftGlyph(codePoint);
        int atlasX = (glyph % 16) * FONT_CELL_SIZE;
        int atlasY = (glyph / 16) * FONT_CELL_SIZE;
        // Scans columns right to left, so the first inked column found is the rightmost.
        for (int px = FONT_CELL_SIZE - 1; px >= 0; px--) {
            for (int py = 0; py < FONT_CELL_SIZE; py++) {
                if ((font.getRGB(atlasX + px, atlasY + py) >>> 24) != 0) {
                    return px + 2;
                }
            }
        }
        return 4;
    }

    private static int minecraftGlyph(int codePoint) {
        // The ASCII bitmap covers the printable range; every other character falls back to a question mark.
        return codePoint >= 32 && codePoint <= 126 ? codePoint : '?';
    }

    /**
     * Writes only inside the image; coordinates off any edge are ignored.
     */
    private static void setPixel(BufferedImage image, int x, int y, int color) {
        if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()) {
            image.setRGB(x, y, color);
        }
    }

    /**
     * Mixes all clip and disc audio for the timeline into one Ogg FLAC file at 44.1 kHz and
     * returns whether a file was written. It returns false without creating the file when nothing
     * decodes. Each block of up to BLOCK_SIZE samples is summed in doubles, then rounded and
     * clamped to 16 bits.
     */
    private static boolean renderAudio(
            SplicerMoviePlayer.FinalRenderSnapshot snapshot,
            Map<ResourceLocation, ResourceLocation> discResources,
            Path destination,
            int frameCount)
            throws IOException {
        // Each distinct clip audio file is decoded once and shared by every clip that uses it; a
        // file that fails to decode is logged and its clips play silent.
        Map<Path, RecordedOggFlacDecoder.DecodedAudio> videoAudio = new HashMap<>();
        for (SplicerMoviePlayer.FinalRenderClip clip : snapshot.clips()) {
            if (clip.audio() != null && !videoAudio.containsKey(clip.audio())) {
                try {
                    videoAudio.put(clip.audio(), RecordedOggFlacDecoder.decode(clip.audio()));
                } catch (IOException exception) {
                    LOGGER.warn("Could not decode edited clip audio {}", clip.audio(), exception);
                }
            }
        }
        Map<ResourceLocation, RecordedOggFlacDecoder.DecodedAudio> music = new HashMap<>();
        for (var resource : discResources.entrySet()) {
            RecordedOggFlacDecoder.DecodedAudio decoded = decodeDiscAudio(resource.getValue());
            if (decoded != null) {
                music.put(resource.getKey(), decoded);
            }
        }
        if (videoAudio.isEmpty() && music.isEmpty()) {
            return false;
        }
        // Output is stereo if any decoded source has two or more channels, and mono otherwise.
        int channels = videoAudio.values().stream().anyMatch(audio -> audio.channels() >= 2)
                        || music.values().stream().anyMatch(audio -> audio.channels() >= 2)
                ? 2
                : 1;
        // Samples for the rendered frames at 44,100 per second: 16 frames are 1 s, giving 44,100
        // samples.
        long sampleCount = frameCount * FRAME_NANOS * 44_100L / 1_000_000_000L;
        Path output = destination.resolve("1.ogg");
        try (OggFlacWriter writer = new OggFlacWriter(Files.newOutputStream(output), sampleCount, channels)) {
            long samplePosition = 0L;
            while (samplePosition < sampleCount) {
                // The last block may be shorter than BLOCK_SIZE.
                int sampleCountInBlock = (int) Math.min(OggFlacWriter.BLOCK_SIZE, sampleCount - samplePosition);
                double[] left = new double[sampleCountInBlock];
                double[] right = new double[sampleCountInBlock];
                mixVideoAudio(snapshot.clips(), videoAudio, samplePosition, sampleCountInBlock, left, right);
                mixDiscAudio(snapshot.discAudio(), music, samplePosition, sampleCountInBlock, left, right);
                short[] leftPcm = new short[sampleCountInBlock];
                short[] rightPcm = new short[sampleCountInBlock];
                for (int sample = 0; sample < sampleCountInBlock; sample++) {
                    leftPcm[sample] = clampSample(left[sample]);
                    // Mono output writes the left mix into both arrays; the writer is given both
                    // arrays either way.
                    rightPcm[sample] = channels == 1 ? leftPcm[sample] : clampSample(right[sample]);
                }
                writer.write(leftPcm, rightPcm, sampleCountInBlock);
                samplePosition += sampleCountInBlock;
                // Yields whenever the sample position lands exactly on a multiple of 65,536.
                if ((samplePosition & 0xFFFFL) == 0L) {
                    Thread.yield();
                }
            }
        }
        return true;
    }

    /**
     * Frames needed to cover the content end, rounded up and at least 1. A content end of 1.0 s
     * needs 16 frames, 1.01 s needs 17, and 0 still yields one frame.
     */
    private static int renderFrameCount(SplicerMoviePlayer.FinalRenderSnapshot snapshot) {
        long frames = (snapshot.contentEndNanos() + FRAME_NANOS - 1L) / FRAME_NANOS;
        return (int) Math.max(1L, frames);
    }

    /**
     * Adds each clip's audio for output samples startSample up to startSample + sampleCount into
     * the left and right buffers. It applies the clip's volume, its fades, and the outgoing clip's
     * tail during a cross fade. Clips are sorted the same way as for video, so the donors match
     * the picture.
     */
    private static void mixVideoAudio(
            List<SplicerMoviePlayer.FinalRenderClip> clips,
            Map<Path, RecordedOggFlacDecoder.DecodedAudio> videoAudio,
            long startSample,
            int sampleCount,
            double[] left,
            double[] right) {
        var ordered = clips.stream()
                .sorted(Comparator.comparingLong(SplicerMoviePlayer.FinalRenderClip::startNanos)
                        .thenComparingLong(SplicerMoviePlayer.FinalRenderClip::placementId))
                .toList();
        for (int index = 0; index < ordered.size(); index++) {
            SplicerMoviePlayer.FinalRenderClip clip = ordered.get(index);
            RecordedOggFlacDecoder.DecodedAudio audio = videoAudio.get(clip.audio());
            if (audio == null) {
                continue;
            }
            long clipStart = nanosToOutputSamples(clip.startNanos());
            // Sample frames available in the decoded audio: bytes divided by two bytes per
            // channel.
            long availableSourceSamples = audio.pcm().length / Math.max(2, audio.channels() * 2);
            // Source audio is aligned to the clip's frame offset: the clip's first video frame
            // time is converted to a sample index at the source rate and capped to the audio
            // length.
            long firstSource = Math.min(availableSourceSamples, nanosToSamples(clip.sourceFrameOffset() * clip.frameNanos(), audio.sampleRate()));
            long lastSource =
                    Math.min(
                            availableSourceSamples,
                            nanosToSamples((clip.sourceFrameOffset() + (long) clip.frameCount()) * clip.frameNanos(), audio.sampleRate()));
            // The clip's audio ends with whichever runs out first: its timeline duration or its source audio.
            long clipLength = Math.min(nanosToOutputSamples(clip.durationNanos()), (lastSource - firstSource)
                    * 44_100L
                    / Math.max(1, audio.sampleRate()));
            if (clipLength <= 0L) {
                continue;
            }
            long blockEnd = startSample + sampleCount;
            long clipEnd = clipStart + clipLength;
            long overlapStart = Math.max(startSample, clipStart);
            long overlapEnd = Math.min(blockEnd, clipEnd);
            if (overlapEnd <= overlapStart) {
                continue;
            }
            // Any beginning transition other than NONE fades the clip's audio in over its duration
            // in seconds, capped to the clip length; a 2 s transition gives 88,200 samples.
            long fadeInSamples = clip.beginningTransition().type() == SplicerMoviePlayer.TransitionType.NONE
                    ? 0L : Math.min(clipLength, clip.beginningTransition().durationSeconds()
                            * 44_100L);
            SplicerMoviePlayer.FinalRenderClip crossFadeDonor = crossFadeDonor(ordered, index);
            SplicerMoviePlayer.EdgeTransition transition = crossFadeTransition(ordered, index);
            // A cross fade's duration replaces the fade-in length, whether it came from this
            // clip's beginning or from the donor's end.
            if (crossFadeDonor != null && transition.type() == SplicerMoviePlayer.TransitionType.CROSS_FADE) {
                fadeInSamples = Math.min(clipLength, transition.durationSeconds()
                        * 44_100L);
            }
            // There is no fade out at a cross-fade end, because the next clip mixes this clip's
            // tail itself.
            long fadeOutSamples = clip.endTransition().type() == SplicerMoviePlayer.TransitionType.NONE
                    || clip.endTransition().type() == SplicerMoviePlayer.TransitionType.CROSS_FADE
                    ? 0L
                    : Math.min(clipLength, clip.endTransition().durationSeconds()
                            * 44_100L);
            for (long sample = overlapStart; sample < overlapEnd; sample++) {
                int offset = (int) (sample - startSample);
                long clipIndex = sample - clipStart;
                // Resamples by scaling the index with integer truncation: with a 48 kHz source,
                // output sample 441 reads source sample 441 * 48,000 / 44,100 = 480.
                long source = firstSource + clipIndex * audio.sampleRate() / 44_100L;
                addPcm(
                        audio,
                        source,
                        clip.volume() * fadeEnvelope(clipIndex, clipLength, fadeInSamples, fadeOutSamples),
                        left,
                        right,
                        offset);
            }
            // During a cross fade, the donor's last stretch of audio is mixed under the start of
            // this clip with gain falling from 1 to 0, while this clip fades in.
            if (crossFadeDonor != null && fadeInSamples > 0L) {
                RecordedOggFlacDecoder.DecodedAudio donor = videoAudio.get(crossFadeDonor.audio());
                if (donor != null) {
                    long donorAvailable = donor.pcm().length / Math.max(2, donor.channels() * 2);
                    // End of the donor's source audio at the end of its last video frame, capped
                    // to what was decoded.
                    long donorEnd = Math.min(donorAvailable, nanosToSamples(
                            (crossFadeDonor.sourceFrameOffset() + (long) crossFadeDonor.frameCount()) * crossFadeDonor.frameNanos(),
                            donor.sampleRate()));
                    long transitionSamples = Math.min(fadeInSamples, clipLength);
                    long transitionEnd = Math.min(blockEnd, clipStart + transitionSamples);
                    for (long sample = Math.max(startSample, clipStart); sample < transitionEnd; sample++) {
                        int offset = (int) (sample - startSample);
                        long clipIndex = sample - clipStart;
                        long donorDuration = transitionSamples * donor.sampleRate() / 44_100L;
                        // The donor segment starts transitionSamples' worth of source audio before
                        // donorEnd, so the blend ends exactly where the donor's audio ends.
                        long source = donorEnd - donorDuration
                                + clipIndex * donor.sampleRate() / 44_100L;
                        double opacity = 1.0 - fadeProgress(clipIndex, transitionSamples);
                        addPcm(donor, source, crossFadeDonor.volume() * opacity, left, right, offset);
                    }
                }
            }
        }
    }

    /**
     * Adds each disc sound placement into the block with its volume and fades, reading the decoded
     * sound from its trim start. Placements whose sound did not decode are skipped, and reads past
     * the end of the decoded data are silent through addPcm's bounds check.
     */
    private static void mixDiscAudio(
            List<SplicerMoviePlayer.DiscAudioPlacement> placements,
            Map<ResourceLocation, RecordedOggFlacDecoder.DecodedAudio> music,
            long startSample,
            int sampleCount,
            double[] left,
            double[] right) {
        for (var placement : placements) {
            RecordedOggFlacDecoder.DecodedAudio audio = music.get(placement.sound());
            if (audio == null) {
                continue;
            }
            long musicStart = nanosToOutputSamples(placement.startNanos());
            long requestedLength = nanosToOutputSamples(placement.durationNanos());
            // The length is also capped by the distance from the placement's start to a fixed
            // timeline position of 960,000,000,000 ns.
            long soundtrackRemaining = nanosToOutputSamples(960_000_000_000L - placement.startNanos());
            long musicLength = Math.min(requestedLength, soundtrackRemaining);
            long blockEnd = startSample + sampleCount;
            long musicEnd = musicStart + musicLength;
            long overlapStart = Math.max(startSample, musicStart);
            long overlapEnd = Math.min(blockEnd, musicEnd);
            if (overlapEnd <= overlapStart) {
                continue;
            }
            long sourceStart = nanosToSamples(placement.trimStartNanos(), audio.sampleRate());
            // Fade lengths in whole seconds become output samples, each capped to the placement
            // length.
            long fadeInSamples = Math.min(musicLength, placement.fadeInSeconds() * 44_100L);
            long fadeOutSamples =
                    Math.min(musicLength, placement.fadeOutSeconds() * 44_100L);
            for (long sample = overlapStart; sample < overlapEnd; sample++) {
                int offset = (int) (sample - startSample);
                long musicIndex = sample - musicStart;
                long source = sourceStart + musicIndex * audio.sampleRate()
                        / 44_100L;
                addPcm(
                        audio,
                        source,
                        placement.volume()
                                * fadeEnvelope(musicIndex, musicLength, fadeInSamples, fadeOutSamples),
                        left,
                        right,
                        offset);
            }
        }
    }

    /**
     * Adds one source sample frame, scaled by gain, into both output buffers at offset; a mono
     * source feeds both sides. Indices outside the decoded data add nothing, so reads before the
     * start or past the end are silent.
     */
    private static void addPcm(RecordedOggFlacDecoder.DecodedAudio audio, long sourceSample, double gain, double[] left, double[] right, int offset) {
        long sampleCount = audio.pcm().length / Math.max(2, audio.channels() * 2);
        if (sourceSample < 0L || sourceSample >= sampleCount) {
            return;
        }
        // Decoded audio is interleaved little-endian 16-bit PCM, two bytes per channel per sample
        // frame.
        int byteOffset = (int) (sourceSample * audio.channels() * 2L);
        int leftSample = pcmSample(audio.pcm(), byteOffset);
        int rightSample = audio.channels() >= 2 ? pcmSample(audio.pcm(), byteOffset + 2) : leftSample;
        left[offset] += leftSample * gain;
        right[offset] += rightSample * gain;
    }

    /**
     * Opens a sound resource through the resource manager and decodes it with Minecraft's Ogg
     * Vorbis stream into the same interleaved little-endian 16-bit layout as decoded clip audio.
     * Returns null for a null location or any I/O or runtime failure, which mixDiscAudio treats as
     * a missing sound.
     */
    private static RecordedOggFlacDecoder.DecodedAudio decodeDiscAudio(ResourceLocation resource) {
        if (resource == null) {
            return null;
        }
        try (InputStream input =
                        Minecraft.getInstance().getResourceManager().open(resource);
                JOrbisAudioStream audioStream = new JOrbisAudioStream(input)) {
            AudioFormat format = audioStream.getFormat();
            // The buffer's byte order is set from the stream format, so getShort reads samples
            // correctly either way.
            ByteBuffer source = audioStream.readAll()
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            // Re-pack the decoded 16-bit samples as little-endian PCM.
            int sampleCount = source.remaining() / 2;
            byte[] bytes = new byte[sampleCount * 2];
            for (int sample = 0; sample < sampleCount; sample++) {
                short value = source.getShort();
                bytes[sample * 2] = (byte) value;
                bytes[sample * 2 + 1] = (byte) (value >>> 8);
            }
            // Channel count and sample rate are forced to at least 1, so later sample arithmetic
            // never sees zero.
            return new RecordedOggFlacDecoder.DecodedAudio(bytes, Math.max(1, format.getChannels()), Math.max(1, Math.round(format.getSampleRate())));
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not decode music used in a splicer edit", exception);
            return null;
        }
    }

    /**
     * Joins the source reels, in list order, into a new folder built beside target, then swaps it
     * in place of target. Video is joined by FFmpeg stream copy when possible and otherwise
     * re-encoded frame by frame. Audio is stream-copied only when every reel has one audio stream
     * per clip with matching channel counts, and is otherwise rebuilt from decoded samples padded
     * to each reel's video length.
     */
    private static void combine(List<Path> sourceFolders, Path target, boolean color) throws IOException {
        Path temporary = Files.createTempDirectory(target.getParent(), ".anvil-combined-");
        try {
            Path clips = temporary.resolve("recorded clips");
            Path audio = temporary.resolve("audio");
            Files.createDirectories(clips);
            Files.createDirectories(audio);
            // Target must already hold its .reel-id; copying it carries the reel's identity into
            // the rebuilt folder.
            Path markerSource = target.resolve(".reel-id");
            if (!Files.isRegularFile(markerSource)) {
                throw new IOException("Combined reel identity is missing");
            }
            Files.copy(markerSource, temporary.resolve(".reel-id"),
                    StandardCopyOption.REPLACE_EXISTING);
            var sources = new ArrayList<CombinedSource>(sourceFolders.size());
            var videoSources = new ArrayList<Path>();
            for (Path folder : sourceFolders) {
                // Only numbered files are used, sorted numerically, and each source reel needs at
                // least one GIF.
                List<Path> videos = numberedFiles(folder.resolve("recorded clips"), ".gif");
                if (videos.isEmpty()) {
                    throw new IOException("Edited reel contains no GIF video");
                }
                List<Path> streams = numberedFiles(folder.resolve("audio"), ".ogg");
                // -1 marks the frame count as not yet measured; measureFrames fills it in only
                // when audio must be rebuilt.
                sources.add(new CombinedSource(videos, streams, -1L));
                videoSources.addAll(videos);
            }
            Path outputVideo = clips.resolve("1.gif");
            // A failed stream copy deletes any partial output and falls back to decoding every
            // frame of every clip and writing it with FRAME_DELAY_MILLIS and the colour flag.
            try {
                copyMediaStreams(videoSources, outputVideo, true);
            } catch (IOException exception) {
                LOGGER.warn("Fast GIF joining failed; using the compatible fallback", exception);
                Files.deleteIfExists(outputVideo);
                try (GifSequenceWriter writer = GifSequenceWriter.open(
                        outputVideo.toFile(),
                        FRAME_DELAY_MILLIS,
                        color)) {
                    for (CombinedSource source : sources) {
                        for (Path clip : source.clips()) {
                            appendGif(writer, clip);
                        }
                    }
                }
            }
            // When no source has audio, the combined reel gets no audio file.
            boolean needsAudio = sources.stream().anyMatch(source -> !source.audio().isEmpty());
            if (needsAudio) {
                Path outputAudio = audio.resolve("1.ogg");
                if (canCopyCombinedAudio(sources)) {
                    try {
                        copyMediaStreams(
                                sources.stream().flatMap(source -> source.audio().stream()).toList(),
                                outputAudio,
                                false);
                    } catch (IOException exception) {
                        LOGGER.warn("Fast audio joining failed; using the compatible fallback", exception);
                        Files.deleteIfExists(outputAudio);
                        renderCombinedAudio(measureFrames(sources), outputAudio);
                    }
                } else {
                    renderCombinedAudio(measureFrames(sources), outputAudio);
                }
            }
            Files.writeString(temporary.resolve(".splicer-finalized"), "anvil-combined\n");
            // Records how many reels went into the join.
            Files.writeString(temporary.resolve(".splicer-combined"), Integer.toString(sourceFolders.size()));
            // The combined reel is built beside the real one and only then replaces it; the old folder is kept
            // as a backup until the move has succeeded.
            replaceDirectory(target, temporary);
            RecordingStorage.touchContentRevision(target);
        } finally {
            deleteTree(temporary);
        }
    }

    /**
     * Concatenates media files into output with FFmpeg's concat demuxer, copying either the video
     * or the audio codec stream without re-encoding. Throws IOException on an empty list,
     * unavailable tools, interruption, a non-zero exit, or a missing or empty output, and uses
     * FFmpeg's merged output as the message when there is any.
     */
    private static void copyMediaStreams(List<Path> sources, Path output, boolean video) throws IOException {
        if (sources.isEmpty()) {
            throw new IOException("No media streams to combine");
        }
        Path concatFile = Files.createTempFile(output.getParent(), ".anvil-combine-", ".ffconcat");
        try {
            StringBuilder content = new StringBuilder("ffconcat version 1.0\n");
            for (Path source : sources) {
                // Paths are written as quoted absolute paths; each single quote becomes '\'' so it
                // closes the quote, adds an escaped quote and reopens it. The -safe 0 option below
                // lets the list use absolute paths.
                String absolute = source.toAbsolutePath().normalize().toString().replace("'", "'\\''");
                content.append("file '").append(absolute).append("'\n");
            }
            Files.writeString(concatFile, content);
            NativeMediaTools.Tools tools;
            try {
                // join blocks the render thread until the media tools are available; a runtime
                // failure from the future becomes an IOException so callers can fall back.
                tools = NativeMediaTools.ensure().join();
            } catch (RuntimeException exception) {
                throw new IOException("The media runtime is unavailable", exception);
            }
            List<String> command = new ArrayList<>(List.of(
                    tools.ffmpeg().toString(), "-hide_banner", "-loglevel", "error", "-nostdin", "-y",
                    "-f", "concat", "-safe", "0", "-i", concatFile.toString(),
                    video ? "-c:v" : "-c:a", "copy", output.toString()));
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Output is read to the end before waitFor, so FFmpeg cannot stall writing to a full
            // pipe; stderr is merged into it.
            String diagnostics = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int result;
            try {
                result = process.waitFor();
            } catch (InterruptedException exception) {
                // The interrupt flag is restored before converting to IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Media joining was interrupted", exception);
            }
            if (result != 0 || !Files.isRegularFile(output) || Files.size(output) <= 0L) {
                throw new IOException(diagnostics.isBlank() ? "FFmpeg could not combine the media" : diagnostics);
            }
        } finally {
            // The concat list is removed whether or not FFmpeg succeeded.
            Files.deleteIfExists(concatFile);
        }
    }

    /**
     * True only when every reel has at least one audio stream and exactly one per GIF clip, every
     * stream inspects without error and has samples, and all streams share one channel count. Any
     * other case sends combine to the decoding path.
     */
    private static boolean canCopyCombinedAudio(List<CombinedSource> sources) {
        int channels = 0;
        for (CombinedSource source : sources) {
            if (source.audio().isEmpty() || source.audio().size() != source.clips().size()) {
                return false;
            }
            for (Path stream : source.audio()) {
                try {
                    RecordedOggFlacDecoder.AudioMetadata metadata = RecordedOggFlacDecoder.inspect(stream);
                    if (metadata.sampleCount() <= 0L) {
                        return false;
                    }
                    if (channels == 0) {
                        channels = metadata.channels();
                    } else if (channels != metadata.channels()) {
                        return false;
                    }
                } catch (IOException exception) {
                    return false;
                }
            }
        }
        return channels > 0;
    }

    /**
     * Returns copies of the sources, in the same order, with frames set to the total GIF frame
     * count of each reel's clips.
     */
    private static List<CombinedSource> measureFrames(List<CombinedSource> sources) throws IOException {
        var result = new ArrayList<CombinedSource>(sources.size());
        for (CombinedSource source : sources) {
            long frames = 0L;
            for (Path video : source.clips()) {
                frames += gifFrameCount(video);
            }
            result.add(new CombinedSource(source.clips(), source.audio(), frames));
        }
        return List.copyOf(result);
    }

    /**
     * Counts frames with getNumImages(true), which scans the whole file; the stream is closed and
     * the reader disposed on every path.
     */
    private static int gifFrameCount(Path video) throws IOException {
        ImageInputStream stream = ImageIO.createImageInputStream(video.toFile());
        if (stream == null) {
            throw new IOException("Cannot open " + video);
        }
        Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
        if (!readers.hasNext()) {
            stream.close();
            throw new IOException("No GIF reader is available for " + video);
        }
        ImageReader reader = readers.next();
        try (stream) {
            reader.setInput(stream, false, false);
            return reader.getNumImages(true);
        } finally {
            reader.dispose();
        }
    }

    /**
     * Decodes every frame of a GIF, normalises it to 400 by 320, appends it to the writer, and
     * returns the number of frames appended.
     */
    private static int appendGif(GifSequenceWriter writer, Path source) throws IOException {
        ImageInputStream stream = ImageIO.createImageInputStream(source.toFile());
        if (stream == null) {
            throw new IOException("Cannot open " + source);
        }
        Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
        if (!readers.hasNext()) {
            stream.close();
            throw new IOException("No GIF reader is available for " + source);
        }
        ImageReader reader = readers.next();
        try (stream) {
            reader.setInput(stream, false, false);
            int frames = reader.getNumImages(true);
            for (int frame = 0; frame < frames; frame++) {
                writer.writeFrame(normalized(reader.read(frame)));
                if ((frame & 31) == 31) {
                    Thread.yield();
                }
            }
            return frames;
        } finally {
            reader.dispose();
        }
    }

    /**
     * Rebuilds the joined audio from decoded samples so each reel's audio spans exactly its video
     * length. The output takes the largest channel count seen, at least 1. If no stream has
     * samples, nothing is written and the file is not created. For each reel, streams are written
     * in order until its sample budget is used, and the rest is filled with silence.
     */
    private static void renderCombinedAudio(List<CombinedSource> sources, Path destination) throws IOException {
        boolean hasAudio = false;
        int channels = 1;
        for (CombinedSource source : sources) {
            for (Path stream : source.audio()) {
                var metadata = RecordedOggFlacDecoder.inspect(stream);
                hasAudio |= metadata.sampleCount() > 0L;
                channels = Math.max(channels, metadata.channels());
            }
        }
        if (!hasAudio) {
            return;
        }
        long totalSamples = 0L;
        for (CombinedSource source : sources) {
            // The audio length follows each reel's frame count at the fixed 16 FPS frame rate.
            totalSamples += framesToAudioSamples(source.frames());
        }
        // The writer is given the total sample count up front, and the per-reel budgets below add
        // up to exactly that total.
        try (OggFlacWriter writer = new OggFlacWriter(Files.newOutputStream(destination), totalSamples, channels)) {
            for (CombinedSource source : sources) {
                long sourceSamples = framesToAudioSamples(source.frames());
                long written = 0L;
                for (Path stream : source.audio()) {
                    if (written >= sourceSamples) {
                        break;
                    }
                    // A stream is decoded only when budget remains for it.
                    var decoded = RecordedOggFlacDecoder.decode(stream);
                    written += writeDecodedAudio(writer, decoded, sourceSamples - written, channels);
                }
                // Pad short audio with silence so the next reel's audio stays aligned with its video.
                writeSilence(writer, sourceSamples - written, channels);
            }
        }
    }

    /**
     * Writes up to maximumSamples sample frames from the decoded audio without resampling, and
     * returns how many it wrote: the smaller of the budget and what was decoded. Mono output takes
     * the source's first channel; stereo output from a mono source repeats it on both sides.
     */
    private static long writeDecodedAudio(
            OggFlacWriter writer, RecordedOggFlacDecoder.DecodedAudio audio, long maximumSamples, int channels) throws IOException {
        int sourceChannels = audio.channels();
        long available = audio.pcm().length / (sourceChannels * 2);
        long samplesToWrite = Math.min(maximumSamples, available);
        long samplePosition = 0L;
        while (samplePosition < samplesToWrite) {
            int sampleCount = (int) Math.min(OggFlacWriter.BLOCK_SIZE, samplesToWrite - samplePosition);
            short[] left = new short[sampleCount];
            short[] right = new short[sampleCount];
            for (int index = 0; index < sampleCount; index++) {
                int source = Math.toIntExact(samplePosition + index);
                left[index] = decodedSample(audio.pcm(), source, sourceChannels, 0);
                right[index] = channels == 1
                        ? left[index]
                        : sourceChannels == 1
                                ? left[index]
                                : decodedSample(audio.pcm(), source, sourceChannels, 1);
            }
            writer.write(left, right, sampleCount);
            samplePosition += sampleCount;
            if ((samplePosition & 0xFFFFL) == 0L) {
                Thread.yield();
            }
        }
        return samplesToWrite;
    }

    /**
     * Writes the given number of zero samples in blocks; zero or negative counts write nothing.
     */
    private static void writeSilence(OggFlacWriter writer, long samples, int channels) throws IOException {
        long remaining = Math.max(0L, samples);
        while (remaining > 0L) {
            int sampleCount = (int) Math.min(OggFlacWriter.BLOCK_SIZE, remaining);
            short[] silence = new short[sampleCount];
            writer.write(silence, new short[sampleCount], sampleCount);
            remaining -= sampleCount;
            if ((remaining & 0xFFFFL) == 0L) {
                Thread.yield();
            }
        }
    }

    /**
     * Reads one signed little-endian 16-bit sample: the low byte is masked to unsigned while the
     * high byte's sign carries through the shift. Bytes 0x34 0x12 give 0x1234, and bytes 0x00 0x80
     * give -32768.
     */
    private static short decodedSample(byte[] pcm, int sampleIndex, int channels, int channel) {
        int offset = (sampleIndex * channels + channel) * 2;
        return (short) ((pcm[offset] & 0xFF) | (pcm[offset + 1] << 8));
    }

    /**
     * Audio sample count for a frame count at 62.5 ms per frame and 44.1 kHz: 16 frames give
     * 44,100 samples, and 1 frame gives 2,756 after truncation.
     */
    private static long framesToAudioSamples(long frames) {
        return Math.max(0L, frames)
                * FRAME_NANOS
                * 44_100L
                / 1_000_000_000L;
    }

    /**
     * One reel in a join: its numbered GIF clips, its numbered Ogg streams, and its total frame
     * count, or -1 before measuring.
     */
    private record CombinedSource(List<Path> clips, List<Path> audio, long frames) {
    }

    /**
     * Deletes only numbered files with the extension, and other files in the folder stay; a
     * missing folder is a no-op.
     */
    private static void deleteNumberedFiles(Path folder, String extension) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        for (Path file : numberedFiles(folder, extension)) {
            Files.deleteIfExists(file);
        }
    }

    /**
     * Lists regular files whose lower-cased name ends with the extension and whose numericName is
     * positive, sorted by that number so 10.gif follows 2.gif. A missing folder gives an empty
     * list.
     */
    private static List<Path> numberedFiles(Path folder, String extension) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (var stream = Files.list(folder)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(extension))
                    .filter(path -> FilmCameraRecorder.numericName(path.getFileName().toString()) > 0)
                    .sorted(Comparator.comparingInt(path -> FilmCameraRecorder.numericName(path.getFileName().toString())))
                    .toList();
        }
    }

    /**
     * Swaps replacement into destination's place, keeping the old destination as a sibling whose
     * name ends in .splicer-old until the move succeeds. Any existing backup at that path is
     * removed first. If the move fails and destination is gone, the backup is moved back before
     * the exception is rethrown.
     */
    private static void replaceDirectory(Path destination, Path replacement) throws IOException {
        Path retired = destination.resolveSibling(destination.getFileName() + ".splicer-old");
        deleteTree(retired);
        if (Files.exists(destination)) {
            Files.move(destination, retired, StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            moveReplacing(replacement, destination);
            deleteTree(retired);
        } catch (IOException exception) {
            if (!Files.exists(destination) && Files.exists(retired)) {
                Files.move(retired, destination, StandardCopyOption.REPLACE_EXISTING);
            }
            throw exception;
        }
    }

    /**
     * Tries an atomic move first and falls back to a plain replacing move where the file system
     * does not support atomic moves.
     */
    private static void moveReplacing(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes a file or a folder tree; null or missing paths are ignored. Reverse path order puts
     * every entry before its parent folder, so each folder is empty when it is deleted.
     */
    private static void deleteTree(Path root) throws IOException {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (var stream = Files.walk(root)) {
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Index of the clip covering the time, or -1. With clips sorted by start, the scan stops at
     * the first clip that starts later, and among overlapping clips the last one covering the time
     * wins, so a later-starting clip hides an earlier one.
     */
    private static int clipIndexAt(List<SplicerMoviePlayer.FinalRenderClip> clips, long nanos) {
        int selected = -1;
        for (int index = 0; index < clips.size(); index++) {
            SplicerMoviePlayer.FinalRenderClip clip = clips.get(index);
            if (clip.startNanos() > nanos) {
                break;
            }
            if (clip.contains(nanos)) {
                selected = index;
            }
        }
        return selected;
    }

    /**
     * The clip just before the receiving one in sorted order is the donor when it ends within one
     * frame period (62.5 ms) of the receiving clip's start and a cross fade is set. The cross fade
     * may be on the receiving clip's beginning, or on the donor's end while the receiving clip's
     * beginning is NONE. Otherwise, and for the first clip, there is no donor.
     */
    private static SplicerMoviePlayer.FinalRenderClip crossFadeDonor(
            List<SplicerMoviePlayer.FinalRenderClip> clips, int receivingIndex) {
        if (receivingIndex <= 0) {
            return null;
        }
        var receiving = clips.get(receivingIndex);
        var donor = clips.get(receivingIndex - 1);
        long donorEnd = donor.startNanos() + donor.durationNanos();
        if (Math.abs(donorEnd - receiving.startNanos()) > FRAME_NANOS) {
            return null;
        }
        if (receiving.beginningTransition().type() == SplicerMoviePlayer.TransitionType.CROSS_FADE) {
            return donor;
        }
        if (receiving.beginningTransition().type() == SplicerMoviePlayer.TransitionType.NONE
                && donor.endTransition().type() == SplicerMoviePlayer.TransitionType.CROSS_FADE) {
            return donor;
        }
        return null;
    }

    /**
     * The transition that drives the cross fade: the receiving clip's beginning when it is a cross
     * fade, else the donor's end transition, else none. Callers still check for a donor, because a
     * cross-fade beginning is returned even when no donor qualifies.
     */
    private static SplicerMoviePlayer.EdgeTransition crossFadeTransition(
            List<SplicerMoviePlayer.FinalRenderClip> clips, int receivingIndex) {
        var receiving = clips.get(receivingIndex);
        if (receiving.beginningTransition().type() == SplicerMoviePlayer.TransitionType.CROSS_FADE) {
            return receiving.beginningTransition();
        }
        var donor = crossFadeDonor(clips, receivingIndex);
        return donor == null ? SplicerMoviePlayer.EdgeTransition.none() : donor.endTransition();
    }

    /**
     * Transition length in whole frames, rounded up and clamped between 1 and the clip's frame
     * count. A 1 s transition at 62.5 ms frames is 16 frames, cut to 10 for a 10 frame clip; a 0 s
     * transition still gives 1.
     */
    private static int transitionFrames(
            int clipFrames, long frameNanos, SplicerMoviePlayer.EdgeTransition transition) {
        long requestedNanos = transition.durationSeconds() * 1_000_000_000L;
        long frames = (requestedNanos + frameNanos - 1L) / frameNanos;
        return (int) Math.max(1L, Math.min(clipFrames, frames));
    }

    /**
     * The cross-fade length is also limited by the donor's frame count, so the donor tail it reads
     * exists.
     */
    private static int crossFadeFrames(
            SplicerMoviePlayer.FinalRenderClip donor,
            SplicerMoviePlayer.FinalRenderClip receiving,
            SplicerMoviePlayer.EdgeTransition transition) {
        return Math.max(1, Math.min(
                Math.min(donor.frameCount(), receiving.frameCount()),
                transitionFrames(receiving.frameCount(), receiving.frameNanos(), transition)));
    }

    /**
     * Base canvas: opaque RGB, initially all black.
     */
    private static BufferedImage blankFrame() {
        return new BufferedImage(400, 320, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Returns a new 400 by 320 image: a copy when the size already matches, otherwise a
     * nearest-neighbour stretch onto a black canvas. Either way, later drawing does not alter the
     * reader's decoded image.
     */
    private static BufferedImage normalized(BufferedImage image) {
        if (image.getWidth() == 400 && image.getHeight() == 320) {
            return copy(image);
        }
        BufferedImage output = blankFrame();
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(image, 0, 0, 400, 320, null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Copies into a new ARGB image of the same size.
     */
    private static BufferedImage copy(BufferedImage image) {
        BufferedImage output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Draws from at full strength, then draws to over it with alpha equal to progress clamped to
     * 0..1, into a new opaque canvas.
     */
    private static BufferedImage blendImages(
            BufferedImage from, BufferedImage to, double progress) {
        BufferedImage output = blankFrame();
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(from, 0, 0, null);
            graphics.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0.0, Math.min(1.0, progress))));
            graphics.drawImage(to, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Returns a copy of source covered by a solid colour at the given opacity, clamped to 0..1.
     */
    private static BufferedImage blendColor(
            BufferedImage source, int color, double opacity) {
        BufferedImage output = copy(source);
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0.0, Math.min(1.0, opacity))));
            graphics.setColor(new Color(color, true));
            graphics.fillRect(0, 0, output.getWidth(), output.getHeight());
        } finally {
            graphics.dispose();
        }
        return output;
    }

    /**
     * Opacity ramps linearly from 0 at the start over fadeInSeconds and back to 0 at the end over
     * fadeOutSeconds; the lower ramp wins where they overlap. With a 2 s fade in, 0.5 s after the
     * start gives 0.25.
     */
    private static float overlayOpacity(
            long startNanos, long endNanos, int fadeInSeconds, int fadeOutSeconds, long nanos) {
        float opacity = 1.0F;
        if (fadeInSeconds > 0) {
            opacity = Math.min(opacity, (nanos - startNanos) / (float) (fadeInSeconds * 1_000_000_000L));
        }
        if (fadeOutSeconds > 0) {
            opacity = Math.min(opacity, (endNanos - nanos) / (float) (fadeOutSeconds * 1_000_000_000L));
        }
        return Math.max(0.0F, Math.min(1.0F, opacity));
    }

    /**
     * Converts nanoseconds to 44,100 samples per second, truncated, with negatives clamped to 0.
     * The product stays exact while nanos times 44,100 fits in a long, which is up to about 58
     * hours.
     */
    private static long nanosToOutputSamples(long nanos) {
        return Math.max(0L, nanos * 44_100L / 1_000_000_000L);
    }

    private static long nanosToSamples(long nanos, int sampleRate) {
        return Math.max(0L, nanos * sampleRate / 1_000_000_000L);
    }

    /**
     * Gain for sample index out of count. It rises from 0 at index 0 to 1 at fadeInSamples - 1,
     * and falls to 0 on the last sample over the final fadeOutSamples; the smaller value wins
     * where they overlap. With count 100 and a 10 sample fade in, index 4 gets 4 / 9, about 0.44.
     */
    private static double fadeEnvelope(long index, long count, long fadeInSamples, long fadeOutSamples) {
        double fade = 1.0;
        if (fadeInSamples > 0L && index < fadeInSamples) {
            fade = Math.min(fade, fadeProgress(index, fadeInSamples));
        }
        long fadeOutStart = Math.max(0L, count - fadeOutSamples);
        if (fadeOutSamples > 0L && index >= fadeOutStart) {
            fade = Math.min(fade, fadeProgress(Math.max(0L, count - 1L - index), fadeOutSamples));
        }
        return fade;
    }

    /**
     * Linear 0..1 position of index within count; a count of 0 or 1 gives 0 at index 0 and 1
     * afterwards.
     */
    private static double fadeProgress(long index, long count) {
        if (count <= 1L) {
            return index <= 0L ? 0.0 : 1.0;
        }
        return Math.max(0.0, Math.min(1.0, index / (double) (count - 1L)));
    }

    /**
     * Works like decodedSample but returns 0 when the two bytes fall outside the array.
     */
    private static int pcmSample(byte[] pcm, int byteOffset) {
        if (byteOffset < 0 || byteOffset + 1 >= pcm.length) {
            return 0;
        }
        return (short) ((pcm[byteOffset] & 0xFF) | (pcm[byteOffset + 1] << 8));
    }

    /**
     * Rounds to the nearest integer and clamps to -32,768..32,767, so loud mixes clip instead of
     * wrapping.
     */
    private static short clampSample(double sample) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample)));
    }

    /**
     * A photograph overlay paired with its prepared image.
     */
    private record RenderedPhoto(SplicerMoviePlayer.ImageOverlay overlay, BufferedImage image) {
    }

    private record RenderedText(SplicerMoviePlayer.TextOverlay overlay, BufferedImage image) {
    }

    /**
     * Caches one GIF reader and its input stream per source path for the life of a render, so
     * consecutive frames of a clip reuse the open reader.
     */
    private static final class GifReaders implements AutoCloseable {
        private final Map<Path, ReaderHandle> readers = new HashMap<>();

        /**
         * The first read of a path opens it with the first registered GIF reader, and negative
         * frame numbers read frame 0. An open failure throws before anything is cached.
         */
        BufferedImage read(Path video, int frame) throws IOException {
            ReaderHandle handle = readers.get(video);
            if (handle == null) {
                ImageInputStream input = ImageIO.createImageInputStream(video.toFile());
                if (input == null) {
                    throw new IOException("Cannot open " + video);
                }
                Iterator<ImageReader> candidates = ImageIO.getImageReadersByFormatName("gif");
                if (!candidates.hasNext()) {
                    input.close();
                    throw new IOException("No GIF reader is available");
                }
                ImageReader reader = candidates.next();
                reader.setInput(input, false, false);
                handle = new ReaderHandle(input, reader);
                readers.put(video, handle);
            }
            return handle.reader().read(Math.max(0, frame));
        }

        /**
         * Disposes every reader and closes its stream, ignoring close errors, then forgets them.
         */
        @Override
        public void close() {
            for (ReaderHandle handle : readers.values()) {
                handle.reader().dispose();
                try {
                    handle.input().close();
                } catch (IOException ignored) {
                }
            }
            readers.clear();
        }
    }

    private record ReaderHandle(ImageInputStream input, ImageReader reader) {
    }
}
