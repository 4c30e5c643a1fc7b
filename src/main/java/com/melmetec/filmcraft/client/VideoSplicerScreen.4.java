package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Container screen for the splicer. Besides the movie player, its fields hold in-progress edits
 * (drags, selections, text, trim and image timing), which are drawn in place of the saved values.
 */
public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {
    private static final ResourceLocation PAUSE =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_pause.png");
    private static final ResourceLocation HORIZONTAL_SLIDER =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_slider_horizontal.png");
    private static final ResourceLocation CLIP_LIST_FILM =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_clip_list_film.png");
    private static final ResourceLocation INDICATOR_FILM =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_indicator_film.png");
    private static final ResourceLocation INDICATOR_MUSIC =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_indicator_music.png");
    private static final ResourceLocation INDICATOR_TEXT =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_indicator_text.png");

    private final SplicerMoviePlayer movie = new SplicerMoviePlayer();
    private SplicerMoviePlayer.ClipMarker draggedClip;
    private SplicerMoviePlayer.ClipMarker draggedTimelineMarker;
    private SplicerMoviePlayer.TransitionType selectedTransition;
    private int transitionDurationSeconds = 1;
    private boolean draggingTransitionDuration;
    private SplicerMoviePlayer.DiscAudioPlacement audioTrimTarget;
    /**
     * Trim start and end are offsets into the audio source, not timeline times; their difference
     * is the trimmed length.
     */
    private long audioTrimStartNanos;
    private long audioTrimEndNanos;
    /**
     * This is the left edge of the visible timeline window; the playhead slider is placed relative
     * to it.
     */
    private long timelineWindowStartNanos;
    private boolean textMode;
    private SplicerMoviePlayer.TextFont textFont = SplicerMoviePlayer.TextFont.DEFAULT;
    private SplicerMoviePlayer.TextColor textColor = SplicerMoviePlayer.TextColor.WHITE;
    private long textStartNanos;
    private long textEndNanos;
    private SplicerMoviePlayer.TextOverlay editingTextOverlay;
    private boolean audioTabOpen;
    private AudioListEntry draggedAudio;
    private SplicerMoviePlayer.DiscAudioPlacement pendingTimelineAudio;
    private SplicerMoviePlayer.DiscAudioPlacement selectedTimelineAudio;
    private SplicerMoviePlayer.DiscAudioPlacement draggedTimelineAudio;
    private long draggedTimelineAudioStartNanos;
    private boolean imageTabOpen;
    private PhotoListEntry draggedPhoto;
    private SplicerMoviePlayer.ImageOverlay selectedTimelineImage;
    private long selectedImageStartNanos;
    private long selectedImageEndNanos;
    private SplicerMoviePlayer.ImageOverlay pendingImageOverlay;

    /**
     * The switch has no default, so a new TextFont constant won't compile until it gets a case
     * here. The UNIFORM variants switch to the built-in "uniform" font.
     */
    private static Component styledText(String value, SplicerMoviePlayer.TextFont textFont) {
        return Component.literal(value).withStyle(style -> switch (textFont) {
            case DEFAULT -> style;
            case BOLD -> style.withBold(true);
            case ITALIC -> style.withItalic(true);
            case BOLD_ITALIC -> style.withBold(true).withItalic(true);
            case UNIFORM -> style.withFont(ResourceLocation.withDefaultNamespace("uniform"));
            case UNIFORM_BOLD -> style.withFont(ResourceLocation.withDefaultNamespace("uniform")).withBold(true);
        });
    }

    /**
     * Opacity is the smaller of the fade-in and fade-out ramps, clamped to 0..1. With a 2 s
     * fade-in, 0.5 s past the start gives 0.5 / 2 = 0.25. Outside the span, elapsed or remaining
     * is floored at 0, so opacity drops to 0.
     */
    private static float textOpacity(SplicerMoviePlayer.TextOverlay text, long playhead) {
        long elapsed = Math.max(0, playhead - text.startNanos());
        long remaining = Math.max(0, text.endNanos() - playhead);
        float opacity = 1f;
        if (text.fadeInSeconds() > 0) {
            // The cast to long comes before the multiply, so large second counts don't overflow
            // int.
            long fade = (long) text.fadeInSeconds() * 1_000_000_000L;
            opacity = Math.min(opacity, (float) elapsed / fade);
        }
        if (text.fadeOutSeconds() > 0) {
            long fade = (long) text.fadeOutSeconds() * 1_000_000_000L;
            opacity = Math.min(opacity, (float) remaining / fade);
        }
        return Math.max(0f, Math.min(1f, opacity));
    }

    /**
     * Draw order sets what covers what. Clip strips go first, then the audio and image tracks
     * (only while their tab is open), then text and trim markers, then clip start markers. The
     * playhead slider comes last so it sits on top.
     */
    private void renderTimeline(GuiGraphics graphics) {
        List<SplicerMoviePlayer.ClipMarker> markers = movie.markers();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (SplicerMoviePlayer.ClipMarker marker : markers) {
            renderTimelineClip(graphics, marker);
        }
        if (audioTabOpen) {
            for (SplicerMoviePlayer.DiscAudioPlacement audio : movie.discAudioPlacements()) {
                renderTimelineAudio(graphics, audio);
            }
            if (pendingTimelineAudio != null) {
                renderTimelineAudio(graphics, pendingTimelineAudio);
            }
        }
        if (imageTabOpen) {
            for (SplicerMoviePlayer.ImageOverlay image : movie.imageOverlays()) {
                renderTimelineImage(graphics, image);
            }
            if (pendingImageOverlay != null) {
                renderTimelineImage(graphics, pendingImageOverlay);
            }
        }
        RenderSystem.disableBlend();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (SplicerMoviePlayer.TextOverlay text : movie.textOverlays()) {
            // While editing, skip the saved overlay's markers: the preview markers below replace them.
            if (textMode && text == editingTextOverlay) {
                continue;
            }
            renderTextIndicator(graphics, text.startNanos(), text.color());
            renderTextIndicator(graphics, text.endNanos(), text.color());
        }
        if (textMode) {
            renderTextIndicator(graphics, textStartNanos, textColor);
            renderTextIndicator(graphics, textEndNanos, textColor);
        }
        if (audioTrimTarget != null) {
            long previewStart = audioTrimTarget.startNanos();
            // The preview keeps the trimmed length from the placement's start, cut at the project
            // end. Trimming to 2 s..5 s shows markers at start and at start + 3 s.
            long previewEnd = Math.min(projectDurationNanos(), previewStart + (audioTrimEndNanos - audioTrimStartNanos));
            renderMusicIndicator(graphics, previewStart);
            renderMusicIndicator(graphics, previewEnd);
        }
        RenderSystem.disableBlend();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (SplicerMoviePlayer.ClipMarker marker : markers) {
            // The match is by placementId, not identity, so the marker being dragged is drawn at
            // the drag timestamp.
            long startNanos = draggedTimelineMarker != null && draggedTimelineMarker.placementId() == marker.placementId() ? dragTimestamp() : marker.startNanos();
            if (!timelinePointVisible(startNanos)) {
                continue;
            }
            int markerX = leftPos + timelineX(startNanos);
            graphics.fill(markerX, topPos + 113, markerX + 1, topPos + 113 + 7, 0xFF000000);
            graphics.blit(INDICATOR_FILM, markerX - 2, topPos + 113 - 3, 0f, 0f, 5, 3, 5, 3);
        }
        RenderSystem.disableBlend();
        int sliderTravel = 106;
        // This is the playhead's fraction through the visible window. It is clamped so the slider
        // stays within its 106 px travel when the playhead is outside the window; 0.5 puts it at
        // 200 + 53.
        double progress = Math.max(0.0, Math.min(1.0, (double) (movie.currentPositionNanos() - timelineWindowStartNanos) / timelineWindowDurationNanos()));
        int sliderX = leftPos + 200 + (int) Math.round(progress * sliderTravel);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(HORIZONTAL_SLIDER, sliderX, topPos + 117, 0f, 0f, 7, 4, 7, 4);
        RenderSystem.disableBlend();
    }

    private void renderAudioTrimTimeline(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        WaveformTexture waveform = waveformTexture(audioTrimTarget.sound());
        if (waveform == null) {
            // Without a waveform, a translucent bar with a dark middle line fills the full 113 px
            // strip in its place.
            graphics.fill(leftPos + 200, topPos + 113, leftPos + 200 + 113, topPos + 113 + 7, 0x80FFFFFF);
            graphics.fill(leftPos + 200, topPos + 113 + 3, leftPos + 200 + 113, topPos + 113 + 3 + 1, 0x80000000);
        } else {
            // Half alpha makes the waveform translucent. The colour is set back to opaque
            // afterwards, or every later draw would be faded too.
            RenderSystem.setShaderColor(1f, 1f, 1f, 0.5f);
            graphics.blit(waveform.location(), leftPos + 200, topPos + 113, 113, 7,
                    0f, 0f, waveform.width(), waveform.height(), waveform.width(), waveform.height());
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        // At least 1 avoids dividing by zero. Positions scale to 0..112, so the full source length
        // lands on the last column of the 113 px strip. For example, 3 s of a 12 s source gives
        // round(0.25 × 112) = 28.
        long sourceLength = Math.max(1L, audioTrimTarget.sourceLengthNanos());
        int startX = leftPos + 200 + (int) Math.round((double) audioTrimStartNanos / sourceLength * 112.0);
        int endX = leftPos + 200 + (int) Math.round((double) audioTrimEndNanos / sourceLength * 112.0);
        renderMusicIndicatorAtX(graphics, startX);
        renderMusicIndicatorAtX(graphics, endX);
        RenderSystem.disableBlend();
    }

    /**
     * This is the same marker as renderMusicIndicator, but placed at a raw screen x. It is used
     * where positions come from the source length rather than the timeline.
     */
    private void renderMusicIndicatorAtX(GuiGraphics graphics, int markerX) {
        graphics.fill(markerX, topPos + 113, markerX + 1, topPos + 113 + 7, 0xFF000000);
        graphics.blit(INDICATOR_MUSIC, markerX - 2, topPos + 113 - 3, 0f, 0f, 5, 3, 5, 3);
    }

    private void renderTextIndicator(GuiGraphics graphics, long nanos, SplicerMoviePlayer.TextColor color) {
        if (!timelinePointVisible(nanos)) {
            return;
        }
        int markerX = leftPos + timelineX(nanos);
        graphics.fill(markerX, topPos + 113, markerX + 1, topPos + 113 + 7, 0xFF000000);
        int rgb = color.rgb();
        // Unpacks the 0xRRGGBB colour into the shader tint. The tint is reset to white right
        // after, so later blits aren't tinted.
        RenderSystem.setShaderColor(((rgb >>> 16) & 0xFF) / 255f, ((rgb >>> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
        graphics.blit(INDICATOR_TEXT, markerX - 2, topPos + 113 - 3, 0f, 0f, 5, 3, 5, 3);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private void renderMusicIndicator(GuiGraphics graphics, long nanos) {
        if (!timelinePointVisible(nanos)) {
            return;
        }
        int markerX = leftPos + timelineX(nanos);
        graphics.fill(markerX, topPos + 113, markerX + 1, topPos + 113 + 7, 0xFF000000);
        graphics.blit(INDICATOR_MUSIC, markerX - 2, topPos + 113 - 3, 0f, 0f, 5, 3, 5, 3);
    }

    private void renderTimelineAudio(GuiGraphics graphics, SplicerMoviePlayer.DiscAudioPlacement audio) {
        // A dragged placement is drawn at its drag start rather than its saved start.
        long startNanos = audio == draggedTimelineAudio ? draggedTimelineAudioStartNanos : audio.startNanos();
        // The end is cut at the project duration, so a placement running past the end is shortened
        // on the timeline.
        long endNanos = Math.min(projectDurationNanos(), startNanos + audio.durationNanos());
        TimelineClipBounds bounds = timelineClipBounds(startNanos, endNanos);
        if (bounds == null) {
            return;
        }
        WaveformTexture waveform = waveformTexture(audio.sound());
        // This toggles every 300 ms, so the selected placement blinks between normal and inverted
        // colours.
        boolean inverted = audio == selectedTimelineAudio && ((Util.getMillis() / 300L) & 1L) != 0L;
        if (waveform == null) {
            int white = inverted ? 0x80000000 : 0x80FFFFFF;
            int black = inverted ? 0x80FFFFFF : 0x80000000;
            graphics.fill(leftPos + bounds.left(), topPos + 113, leftPos + bounds.left() + bounds.width(), topPos + 113 + 7, white);
            graphics.fill(leftPos + bounds.left(), topPos + 113 + 3, leftPos + bounds.left() + bounds.width(), topPos + 113 + 3 + 1, black);
        } else {
            long clippedStart = Math.max(startNanos, timelineWindowStartNanos);
            long clippedEnd = Math.min(endNanos, timelineWindowEndNanos());
            // Maps the visible part of the placement into the waveform image, offset by the trim.
            // Example: a 2 s trim start on a 10 s source with a 200 px waveform, unclipped, gives
            // sourceX = floor(0.2 × 200) = 40. Showing 3 s of it gives a source width of ceil(0.3
            // × 200) = 60. The clamps keep at least one source column inside the image.
            int sourceX = Math.max(0, Math.min(waveform.width() - 1,
                    (int) Math.floor((double) (audio.trimStartNanos() + clippedStart - startNanos) / audio.sourceLengthNanos() * waveform.width())));
            int sourceWidth = Math.max(1, Math.min(waveform.width() - sourceX,
                    (int) Math.ceil((double) (clippedEnd - clippedStart) / audio.sourceLengthNanos() * waveform.width())));
            RenderSystem.setShaderColor(1f, 1f, 1f, 0.5f);
            graphics.blit(inverted ? waveform.invertedLocation() : waveform.location(), leftPos + bounds.left(), topPos + 113, bounds.width(), 7,
                    sourceX, 0f, sourceWidth, waveform.height(), waveform.width(), waveform.height());
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        // The start marker is drawn only when the start itself is in the window, even if part of
        // the span is visible.
        if (timelinePointVisible(startNanos)) {
            int markerX = leftPos + timelineX(startNanos);
            graphics.fill(markerX, topPos + 113, markerX + 1, topPos + 113 + 7, 0xFF000000);
            graphics.blit(INDICATOR_MUSIC, markerX - 2, topPos + 113 - 3, 0f, 0f, 5, 3, 5, 3);
        }
    }

    private void renderTimelineImage(GuiGraphics graphics, SplicerMoviePlayer.ImageOverlay image) {
        // The selected image is drawn with its edited start and end rather than the saved ones.
        long startNanos = image == selectedTimelineImage ? selectedImageStartNanos : image.startNanos();
        long endNanos = image == selectedTimelineImage ? selectedImageEndNanos : image.endNanos();
        TimelineClipBounds bounds = timelineClipBounds(startNanos, endNanos);
        if (bounds == null) {
            return;
        }
        int left = leftPos + bounds.left();
        int top = topPos + 113;
        boolean inverted = image == selectedTimelineImage && ((Util.getMillis() / 300L) & 1L) != 0L;
        int fill = inverted ? 0xA0000000 : 0xA0FFFFFF;
        int edge = inverted ? 0xFFFFFFFF : 0xFF000000;
        // This is a translucent body with a 1 px edge at each end; the blink swaps the two
        // colours.
        graphics.fill(left, top, left + bounds.width(), top + 7, fill);
        graphics.fill(left, top, left + 1, top + 7, edge);
        graphics.fill(left + bounds.width() - 1, top, left + bounds.width(), top + 7, edge);
    }

    private void renderTimelineClip(GuiGraphics graphics, SplicerMoviePlayer.ClipMarker marker) {
        SplicerMoviePlayer.ClipThumbnail thumbnail = movie.thumbnailFor(marker);
        if (thumbnail == null) {
            return;
        }
        long startNanos = draggedTimelineMarker != null && draggedTimelineMarker.placementId() == marker.placementId()
                ? dragTimestamp() : marker.startNanos();
        long endNanos = Math.min(projectDurationNanos(), startNanos + marker.durationNanos());
        TimelineClipBounds bounds = timelineClipBounds(startNanos, endNanos);
        if (bounds == null) {
            return;
        }
        for (int offset = 0; offset < bounds.width(); offset += 7) {
            int tileWidth = Math.min(7, bounds.width() - offset);
            // Each 7 px tile samples the timeline at its centre. It picks one of three 52 px wide
            // frames from the thumbnail strip by clip progress, so 0.5 through the clip gives
            // floor(1.5) = frame 1. A zero or negative duration always uses frame 0.
            long tileNanos = timelineTimestampForLocalX(bounds.left() + offset + tileWidth / 2.0);
            double clipProgress = marker.durationNanos() <= 0 ? 0 : (double) (tileNanos - startNanos) / marker.durationNanos();
            int frame = Math.max(0, Math.min(2, (int) Math.floor(clipProgress * 3)));
            // A short last tile takes a matching slice of the frame: 3 px gives ceil(52 × 3 / 7) =
            // 23 source columns.
            int sourceWidth = Math.max(1, (int) Math.ceil(52.0 * (tileWidth / 7.0)));
            graphics.blit(thumbnail.texture(), leftPos + bounds.left() + offset, topPos + 113, tileWidth, 7,
                    frame * 52f, 0f, sourceWidth, 52, thumbnail.width(), thumbnail.height());
        }
    }

    private void renderPlaybackButtons(GuiGraphics graphics) {
        int direction = movie.direction();
        // Direction 0 draws no pause icon. A negative direction puts it at x 191, left of the
        // track; a positive one puts it at 315, right of it.
        if (direction == 0) {
            return;
        }
        int x = direction < 0 ? 191 : 315;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(PAUSE, leftPos + x, topPos + 113, 0f, 0f, 7, 9, 7, 9);
        RenderSystem.disableBlend();
    }

    private void renderDraggedClip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (draggedClip == null) {
            return;
        }
        // A 1 px white frame, drawn one pixel outside the track area, marks the drop target while
        // a clip is dragged.
        int trackLeft = leftPos + 200 - 1;
        int trackTop = topPos + 111 - 2;
        int trackRight = leftPos + 200 + 113 + 1;
        int trackBottom = topPos + 111 + 11 + 2;
        graphics.fill(trackLeft, trackTop, trackRight, trackTop + 1, 0xFFFFFFFF);
        graphics.fill(trackLeft, trackBottom - 1, trackRight, trackBottom, 0xFFFFFFFF);
        graphics.fill(trackLeft, trackTop, trackLeft + 1, trackBottom, 0xFFFFFFFF);
        graphics.fill(trackRight - 1, trackTop, trackRight, trackBottom, 0xFFFFFFFF);
        int width = 26;
        int height = 26;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        SplicerMoviePlayer.ClipThumbnail thumbnail = movie.thumbnailFor(draggedClip);
        if (thumbnail != null) {
            // Only the first 52×52 frame of the thumbnail is shown.
            graphics.blit(thumbnail.texture(), mouseX - width / 2, mouseY - height / 2, width, height,
                    0f, 0f, 52, 52, thumbnail.width(), thumbnail.height());
        } else {
            // Without a thumbnail, the whole 174×68 film texture is squeezed into the 26×26 icon.
            graphics.blit(CLIP_LIST_FILM, mouseX - width / 2, mouseY - height / 2, width, height,
                    0f, 0f, 174, 68, 174, 68);
        }
        RenderSystem.disableBlend();
    }

    private void renderDraggedAudio(GuiGraphics graphics, int mouseX, int mouseY) {
        if (draggedAudio == null) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.renderItem(draggedAudio.stack(), mouseX - 8, mouseY - 8);
        RenderSystem.disableBlend();
    }

    private void renderDraggedPhoto(GuiGraphics graphics, int mouseX, int mouseY) {
        if (draggedPhoto == null) {
            return;
        }
        renderPhotograph(graphics, draggedPhoto.stack(), mouseX - 12, mouseY - 12, 24);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // No tooltip is shown while a clip, audio item or photo is being dragged.
        if (draggedClip != null || draggedAudio != null || draggedPhoto != null) {
            return;
        }
        if (textMode && inside(mouseX, mouseY, 199, 123, 7, 9)) {
            // ordinal + 1 gives a 1-based position, so BOLD shows "(2/6)".
            graphics.renderTooltip(font, Component.literal("Font: " + textFont.displayName() + " ("
                    + (textFont.ordinal() + 1) + "/" + SplicerMoviePlayer.TextFont.values().length + ")"), mouseX, mouseY);
            return;
        }
        if (textMode && inside(mouseX, mouseY, 309, 123, 7, 9)) {
            graphics.renderTooltip(font, Component.literal("Color: " + textColor.displayName()), mouseX, mouseY);
            return;
        }
        // While the duration slider is being dragged, its tooltip stays up even if the mouse
        // leaves the slider.
        if (selectedTransition != null && (draggingTransitionDuration || inside(mouseX, mouseY, 207, 124, 100, 7))) {
            graphics.renderTooltip(font, Component.literal(transitionDurationSeconds + (transitionDurationSeconds == 1 ? " second" : " seconds")), mouseX, mouseY);
            return;
        }
        SplicerMoviePlayer.DiscAudioPlacement audio = audioTabOpen ? timelineAudioAt(mouseX, mouseY) : null;
        if (audio != null) {
            graphics.renderTooltip(font, Component.literal(audio.name()), mouseX, mouseY);
            return;
        }
        SplicerMoviePlayer.TextOverlay timelineText = textIndicatorAt(mouseX, mouseY);
        if (timelineText != null) {
            String label = "Text: " + timelineText.text()
                    + " - " + timelineText.position().name().toLowerCase()
                    + " - Font: " + timelineText.font().displayName()
                    + " - Color: " + timelineText.color().displayName();
            if (timelineText.fadeInSeconds() > 0) {
                label += " - Cross Fade - " + timelineText.fadeInSeconds() + "s beginning";
            }
            if (timelineText.fadeOutSeconds() > 0) {
                label += " - Cross Fade - " + timelineText.fadeOutSeconds() + "s end";
            }
            graphics.renderTooltip(font, Component.literal(label), mouseX, mouseY);
            return;
        }
        SplicerMoviePlayer.ClipMarker listedClip = listedClipAt(mouseX, mouseY);
        if (listedClip != null) {
            graphics.renderTooltip(font, Component.literal("clip " + listedClip.number()), mouseX, mouseY);
            return;
        }
        SplicerMoviePlayer.ClipMarker marker = markerAt(mouseX, mouseY);
        if (marker != null) {
            String label = "clip " + marker.number();
            if (marker.beginningTransition().type() != SplicerMoviePlayer.TransitionType.NONE) {
                label += " - " + marker.beginningTransition().type().displayName() + " - "
                        + marker.beginningTransition().durationSeconds() + "s beginning";
            }
            if (marker.endTransition().type() != SplicerMoviePlayer.TransitionType.NONE) {
                label += " - " + marker.endTransition().type().displayName() + " - "
                        + marker.endTransition().durationSeconds() + "s end";
            }
            graphics.renderTooltip(font, Component.literal(label), mouseX, mouseY);
            return;
        }
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    private record TimelineClipBounds(int left, int width) {
    }

    private record WaveformTexture(ResourceLocation location, DynamicTexture texture, ResourceLocation invertedLocation, DynamicTexture invertedTexture, int width, int height) {
    }
}
