package com.melmetec.filmcraft.client;
import com.mojang.blaze3d.systems.RenderSystem;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;

import io.github.mortuusars.exposure.ExposureClient;
import io.github.mortuusars.exposure.world.item.PhotographItem;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Container screen for the video splicer: the clip list on the left, a 118x95 preview viewer, and
 * trim, transition and text tools that share one 100 px strip under the viewer.
 */
public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {
    private static final ResourceLocation HORIZONTAL_SLIDER = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_slider_horizontal.png");
    private static final ResourceLocation VERTICAL_SLIDER = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_slider_vertical.png");
    private static final ResourceLocation CLIP_LIST_FILM = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_clip_list_film.png");
    private static final ResourceLocation TRANSITION_BUTTON = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_button.png");
    private static final ResourceLocation TRANSITION_BUTTON_PRESSED = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_button_pressed.png");
    private static final ResourceLocation TRIM_BUTTON_PRESSED = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_trim_button_pressed.png");
    private static final ResourceLocation FINALIZE_BUTTON_PRESSED = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_finalize_button_pressed.png");
    private static final ResourceLocation TEXT_BUTTON = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_button.png");
    private static final ResourceLocation TEXT_BUTTON_PRESSED = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_button_pressed.png");
    private static final ResourceLocation TRANSITION_TAB = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_tab.png");
    private static final ResourceLocation TRANSITION_EDGE_LEFT = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_edge_left.png");
    private static final ResourceLocation TRANSITION_EDGE_RIGHT = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_edge_right.png");
    /**
     * Array order sets the button rows top to bottom, and the same index picks each row's
     * textures.
     */
    private static final SplicerMoviePlayer.TextPosition[] TEXT_POSITIONS = {SplicerMoviePlayer.TextPosition.TOP, SplicerMoviePlayer.TextPosition.MIDDLE, SplicerMoviePlayer.TextPosition.BOTTOM};
    private static final SplicerMoviePlayer.TransitionType[] TRANSITION_TYPES = {SplicerMoviePlayer.TransitionType.CROSS_FADE, SplicerMoviePlayer.TransitionType.FADE_TO_BLACK, SplicerMoviePlayer.TransitionType.FADE_TO_WHITE};

    private final SplicerMoviePlayer movie = new SplicerMoviePlayer();
    private int clipListScroll;
    private boolean transitionTabOpen;
    private SplicerMoviePlayer.TransitionType selectedTransition;
    /**
     * Hover fade level per transition option, from 0 (hidden) to 1 (full hovered texture).
     */
    private final float[] transitionHover = new float[TRANSITION_TYPES.length];
    private long lastTransitionAnimationMillis;
    /**
     * Slider runs from 1 to 10 seconds; renderTransitionSettings maps 1 to the left end and 10 to
     * the right.
     */
    private int transitionDurationSeconds = 1;
    private SplicerMoviePlayer.TransitionEdge transitionEdge = SplicerMoviePlayer.TransitionEdge.END;
    private boolean trimActive;
    private SplicerMoviePlayer.TrimSelection trimSelection;
    private SplicerMoviePlayer.ClipMarker trimMarker;
    private int trimStartFrame;
    private int trimEndFrame;
    private SplicerMoviePlayer.DiscAudioPlacement audioTrimTarget;
    private long audioTrimEndNanos;
    private long finalizePressedUntil;
    private int zoomButtonPressed;
    private long zoomButtonPressedUntil;
    private boolean textMode;
    private String textDraft = "";
    private SplicerMoviePlayer.TextPosition textPosition = SplicerMoviePlayer.TextPosition.MIDDLE;
    private SplicerMoviePlayer.TextFont textFont = SplicerMoviePlayer.TextFont.DEFAULT;
    private SplicerMoviePlayer.TextColor textColor = SplicerMoviePlayer.TextColor.WHITE;
    private long textStartNanos;
    private long textEndNanos;
    private SplicerMoviePlayer.TextOverlay editingTextOverlay;
    private SplicerMoviePlayer.ImageOverlay draggedViewerImage;
    private float draggedViewerImageX;
    private float draggedViewerImageY;
    private SplicerMoviePlayer.ImageOverlay pendingImageOverlay;

    private void renderTextControls(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(textMode ? TEXT_BUTTON_PRESSED : TEXT_BUTTON, leftPos + 397, topPos + 105, 0.0F, 0.0F, 22, 22, 22, 22);
        if (!textMode) {
            RenderSystem.disableBlend();
            return;
        }
        graphics.blit(TRANSITION_TAB, leftPos + 333, topPos + 0, 0.0F, 0.0F, 91, 87, 91, 87);
        for (int index = 0; index < TEXT_POSITIONS.length; index++) {
            int y = 7 + index * 26;
            ResourceLocation texture = textPosition == TEXT_POSITIONS[index] ? TEXT_POSITION_PRESSED[index] : TEXT_POSITION_NORMAL[index];
            graphics.blit(texture, leftPos + 367, topPos + y, 0.0F, 0.0F, 22, 22, 22, 22);
        }
        int travel = 93;
        // Slider positions span 93 px so a 7 px knob stays inside the 100 px strip; a start
        // halfway through the project gives 207 + round(46.5) = 254.
        int startX = 207 + (int) Math.round(textStartNanos / (double) projectDurationNanos() * travel);
        int endX = 207 + (int) Math.round(textEndNanos / (double) projectDurationNanos() * travel);
        graphics.blit(HORIZONTAL_SLIDER, leftPos + startX, topPos + 126, 0.0F, 0.0F, 7, 4, 7, 4);
        graphics.blit(HORIZONTAL_SLIDER, leftPos + endX, topPos + 126, 0.0F, 0.0F, 7, 4, 7, 4);
        // A zoom button shows pressed until the timestamp passes; a negative value lights the left
        // edge, a positive one the right.
        if (Util.getMillis() < zoomButtonPressedUntil && zoomButtonPressed != 0) {
            ResourceLocation pressed = zoomButtonPressed < 0 ? TRANSITION_EDGE_LEFT : TRANSITION_EDGE_RIGHT;
            int pressedX = zoomButtonPressed < 0 ? 199 : 307;
            graphics.blit(pressed, leftPos + pressedX, topPos + 123, 0.0F, 0.0F, 7, 9, 7, 9);
        }
        RenderSystem.disableBlend();
    }

    private void renderTrimControls(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (trimActive) {
            graphics.blit(TRIM_BUTTON_PRESSED, leftPos + 343, topPos + 105, 0.0F, 0.0F, 22, 22, 22, 22);
        }
        if (Util.getMillis() < finalizePressedUntil) {
            graphics.blit(FINALIZE_BUTTON_PRESSED, leftPos + 397, topPos + 132, 0.0F, 0.0F, 22, 22, 22, 22);
        }
        if (trimSelection != null && trimMarker != null) {
            renderTrimFrames(graphics);
            int travel = 93;
            // The floor of 1 keeps a one-frame source from dividing by zero; frames 0 to count-1
            // map onto the full travel.
            int frameMaximum = Math.max(1, trimSelection.sourceFrameCount() - 1);
            int startX = 207 + (int) Math.round(trimStartFrame / (double) frameMaximum * travel);
            // trimEndFrame is exclusive, so the knob sits on the last kept frame; with 11 frames
            // and an end of 11, (10 / 10) * 93 puts it at 300.
            int endX = 207 + (int) Math.round((trimEndFrame - 1) / (double) frameMaximum * travel);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + startX, topPos + 126, 0.0F, 0.0F, 7, 4, 7, 4);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + endX, topPos + 126, 0.0F, 0.0F, 7, 4, 7, 4);
        } else if (audioTrimTarget != null) {
            renderAudioTrimWaveform(graphics);
            // The floor of 1 ns keeps a zero-length source from dividing by zero.
            long sourceLength = Math.max(1L, audioTrimTarget.sourceLengthNanos());
            int travel = 93;
            int endX = 207 + (int) Math.round(audioTrimEndNanos / (double) sourceLength * travel);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + endX, topPos + 126, 0.0F, 0.0F, 7, 4, 7, 4);
        }
        RenderSystem.disableBlend();
    }

    private void renderAudioTrimWaveform(GuiGraphics graphics) {
        WaveformTexture waveform = waveformTexture(audioTrimTarget.sound());
        if (waveform == null) {
            // Without a waveform texture a plain half-white bar with a dark centre line stands in.
            graphics.fill(leftPos + 207, topPos + 124, leftPos + 207 + 100, topPos + 124 + 7, 0x80FFFFFF);
            graphics.fill(leftPos + 207, topPos + 124 + 3, leftPos + 207 + 100, topPos + 124 + 3 + 1, 0x80000000);
            return;
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.5F);
        graphics.blit(waveform.location(), leftPos + 207, topPos + 124, 100, 7, 0.0F, 0.0F, waveform.width(), waveform.height(), waveform.width(), waveform.height());
        // Reset the tint so later blits are not drawn at half alpha.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void renderTrimFrames(GuiGraphics graphics) {
        SplicerMoviePlayer.ClipThumbnail thumbnail = movie.thumbnailFor(trimMarker);
        if (thumbnail == null) {
            return;
        }
        // Tiles the strip with the thumbnail's three frames in turn.
        for (int offset = 0; offset < 100; offset += 7) {
            // The last tile starts at 98 and is only 2 px wide; its source crop shrinks to match,
            // ceil(52 * 2 / 7) = 15 px, so the image is cut rather than squashed.
            int tileWidth = Math.min(7, 100 - offset);
            int frame = (offset / 7) % 3;
            int sourceWidth = Math.max(1, (int) Math.ceil(52.0 * (tileWidth / 7.0)));
            graphics.blit(thumbnail.texture(), leftPos + 207 + offset, topPos + 124, tileWidth, 7, frame * 52.0F, 0.0F, sourceWidth, 52, thumbnail.width(), thumbnail.height());
        }
    }

    private void renderTransitionControls(GuiGraphics graphics, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ResourceLocation button = transitionTabOpen ? TRANSITION_BUTTON_PRESSED : TRANSITION_BUTTON;
        graphics.blit(button, leftPos + 370, topPos + 105, 0.0F, 0.0F, 22, 22, 22, 22);
        if (!transitionTabOpen) {
            RenderSystem.disableBlend();
            return;
        }
        graphics.blit(TRANSITION_TAB, leftPos + 333, topPos + 0, 0.0F, 0.0F, 91, 87, 91, 87);
        long now = Util.getMillis();
        // The first frame after opening animates nothing, and a long gap counts as at most 180 ms,
        // so one full fade takes 180 ms and never jumps past its target.
        long elapsed = lastTransitionAnimationMillis == 0L
                ? 0L : Math.min(180L, now - lastTransitionAnimationMillis);
        lastTransitionAnimationMillis = now;
        float step = elapsed / 180.0F;
        // A simple transition target offers only the first option.
        int optionCount = hasSimpleTransitionTarget() ? 1 : TRANSITION_TYPES.length;
        for (int index = 0; index < optionCount; index++) {
            int y = 7 + index * 27;
            boolean hovered = inside(mouseX, mouseY, 351, y, 54, 18);
            if (selectedTransition == TRANSITION_TYPES[index]) {
                // The selected option pulses instead of following the hover fade.
                transitionHover[index] = 0.5F + 0.5F * (float) Math.sin(now * Math.PI / 360.0);
            } else {
                float target = hovered ? 1.0F : 0.0F;
                if (transitionHover[index] < target) {
                    transitionHover[index] = Math.min(target, transitionHover[index] + step);
                } else {
                    transitionHover[index] = Math.max(target, transitionHover[index] - step);
                }
            }
            // The hovered texture is blended over the normal one at the fade level, then the tint
            // is reset.
            graphics.blit(TRANSITION_NORMAL[index], leftPos + 351, topPos + y, 0.0F, 0.0F, 54, 18, 54, 18);
            float alpha = transitionHover[index];
            if (alpha > 0.0F) {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
                graphics.blit(TRANSITION_HOVERED[index], leftPos + 351, topPos + y, 0.0F, 0.0F, 54, 18, 54, 18);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
        if (selectedTransition != null) {
            renderTransitionSettings(graphics);
        }
        RenderSystem.disableBlend();
    }

    private void renderTransitionSettings(GuiGraphics graphics) {
        ResourceLocation pressedEdge = transitionEdge == SplicerMoviePlayer.TransitionEdge.BEGINNING
                ? TRANSITION_EDGE_LEFT : TRANSITION_EDGE_RIGHT;
        int pressedX = transitionEdge == SplicerMoviePlayer.TransitionEdge.BEGINNING ? 199 : 307;
        graphics.blit(pressedEdge, leftPos + pressedX, topPos + 123, 0.0F, 0.0F, 7, 9, 7, 9);
        int travel = 93;
        // For example, 10 seconds gives 207 + 9 / 9 * 93 = 300, the right end of the strip.
        int sliderX = 207 + (int) Math.round((transitionDurationSeconds - 1) / 9.0 * travel);
        graphics.blit(HORIZONTAL_SLIDER, leftPos + sliderX, topPos + 126, 0.0F, 0.0F, 7, 4, 7, 4);
    }

    private void renderClipList(GuiGraphics graphics) {
        List<SplicerMoviePlayer.ClipMarker> clips = movie.sourceMarkers();
        // Pulls the scroll back in range when the clip list has shrunk since the last frame.
        clipListScroll = Math.min(clipListScroll, maxClipScroll(clips));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Three rows fit; each film strip is 69 px below the previous one.
        for (int row = 0; row < 3; row++) {
            int clipIndex = clipListScroll + row;
            if (clipIndex >= clips.size()) {
                break;
            }
            graphics.blit(CLIP_LIST_FILM, leftPos + 4, topPos + 4 + row * 69, 0.0F, 0.0F, 174, 68, 174, 68);
            renderClipFrames(graphics, clips.get(clipIndex), row);
        }
        int sliderTravel = 125;
        int maxScroll = maxClipScroll(clips);
        // With no scrolling possible the knob stays at the top rather than dividing by zero.
        double progress = maxScroll == 0 ? 0.0 : clipListScroll / (double) maxScroll;
        int sliderY = topPos + 5 + (int) Math.round(progress * sliderTravel);
        graphics.blit(VERTICAL_SLIDER, leftPos + 181, sliderY, 0.0F, 0.0F, 4, 7, 4, 7);
        RenderSystem.disableBlend();
    }

    private void renderClipFrames(GuiGraphics graphics, SplicerMoviePlayer.ClipMarker clip, int row) {
        SplicerMoviePlayer.ClipThumbnail thumbnail = movie.thumbnailFor(clip);
        if (thumbnail == null) {
            return;
        }
        int y = topPos + 12 + row * 69;
        for (int frame = 0; frame < 3; frame++) {
            // Frames are 52 px wide, 55 px apart, leaving 3 px gaps.
            int x = leftPos + 10 + frame * 55;
            graphics.blit(thumbnail.texture(), x, y, 52, 52, frame * 52.0F, 0.0F, 52, 52, thumbnail.width(), thumbnail.height());
        }
    }

    private void renderPreview(GuiGraphics graphics) {
        int x = leftPos + 198;
        int y = topPos + 13;
        // The black fill shows through when there is no frame to draw. Any frame is stretched to
        // 118x95 regardless of its aspect ratio.
        graphics.fill(x, y, x + 118, y + 95, 0xFF000000);
        ResourceLocation texture = movie.textureLocation();
        int sourceWidth = movie.textureWidth();
        int sourceHeight = movie.textureHeight();
        if (texture == null || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }
        graphics.blit(texture, x, y, 118, 95, 0.0F, 0.0F, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
    }

    private void renderPreviewImages(GuiGraphics graphics) {
        int left = leftPos + 198;
        int top = topPos + 13;
        // The scissor keeps overlays that hang past the viewer edge from drawing outside it.
        graphics.enableScissor(left, top, left + 118, top + 95);
        for (SplicerMoviePlayer.ImageOverlay image : movie.activeImageOverlays()) {
            // While an image is being dragged its live drag position is shown instead of its
            // stored one.
            float x = image == draggedViewerImage ? draggedViewerImageX : image.x();
            float y = image == draggedViewerImage ? draggedViewerImageY : image.y();
            // Positions are fractions of the viewer and mark the image centre; size is 44 px at
            // scale 1, with a floor of 8 px.
            int size = Math.max(8, Math.round(44.0F * image.scale()));
            int drawX = left + Math.round(x * 118.0F) - size / 2;
            int drawY = top + Math.round(y * 95.0F) - size / 2;
            renderPhotograph(graphics, image.photograph(), drawX, drawY, size, imageOpacity(image, movie.currentPositionNanos()));
        }
        // The pending overlay is not yet part of the movie, so it is drawn separately and only
        // while the playhead is inside its span.
        if (pendingImageOverlay != null && imageActiveAt(pendingImageOverlay, movie.currentPositionNanos())) {
            SplicerMoviePlayer.ImageOverlay image = pendingImageOverlay;
            float x = image == draggedViewerImage ? draggedViewerImageX : image.x();
            float y = image == draggedViewerImage ? draggedViewerImageY : image.y();
            int size = Math.max(8, Math.round(44.0F * image.scale()));
            int drawX = left + Math.round(x * 118.0F) - size / 2;
            int drawY = top + Math.round(y * 95.0F) - size / 2;
            renderPhotograph(graphics, image.photograph(), drawX, drawY, size, imageOpacity(image, movie.currentPositionNanos()));
        }
        graphics.disableScissor();
    }

    private static boolean imageActiveAt(SplicerMoviePlayer.ImageOverlay image, long nanos) {
        // Half-open span: visible at the start time, gone at the end time.
        return nanos >= image.startNanos() && nanos < image.endNanos();
    }

    private void renderPhotograph(GuiGraphics graphics, ItemStack photograph, int x, int y, int size) {
        renderPhotograph(graphics, photograph, x, y, size, 1.0F);
    }

    private void renderPhotograph(GuiGraphics graphics, ItemStack photograph, int x, int y,
            int size, float opacity) {
        if (!(photograph.getItem() instanceof PhotographItem) || size <= 0) {
            return;
        }
        // Opacity is clamped to 0..255, and fully transparent images are skipped.
        int alpha = Math.max(0, Math.min(255, Math.round(opacity * 255.0F)));
        if (alpha <= 0) {
            return;
        }
        graphics.pose().pushPose();
        // Z of 20 lifts the photograph above the preview; scaling the pose by size sets its drawn
        // size.
        graphics.pose().translate(x, y, 20.0F);
        graphics.pose().scale(size, size, 1.0F);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        ExposureClient.photographRenderer().render(photograph, false, false,
                graphics.pose(), buffers, 0xF000F0, 255, 255, 255, alpha);
        // Flushing here draws the photograph while the viewer scissor is still enabled and before
        // later GUI draws.
        buffers.endBatch();
        graphics.pose().popPose();
    }

    /**
     * Opacity is the lower of the fade-in and fade-out ramps; with a 2 s fade-in, 0.5 s after the
     * start gives 0.25.
     */
    private static float imageOpacity(SplicerMoviePlayer.ImageOverlay image, long playhead) {
        long elapsed = Math.max(0L, playhead - image.startNanos());
        long remaining = Math.max(0L, image.endNanos() - playhead);
        float opacity = 1.0F;
        if (image.fadeInSeconds() > 0) {
            long fade = image.fadeInSeconds() * 1_000_000_000L;
            opacity = Math.min(opacity, elapsed / (float) fade);
        }
        if (image.fadeOutSeconds() > 0) {
            long fade = image.fadeOutSeconds() * 1_000_000_000L;
            opacity = Math.min(opacity, remaining / (float) fade);
        }
        return Math.max(0.0F, Math.min(1.0F, opacity));
    }

    private void renderPreviewText(GuiGraphics graphics) {
        int left = leftPos + 198;
        int top = topPos + 13;
        graphics.enableScissor(left, top, left + 118, top + 95);
        for (SplicerMoviePlayer.TextOverlay text : movie.activeTextOverlays()) {
            // The overlay being edited is hidden so only its draft is shown, drawn at full opacity
            // below.
            if (textMode && text == editingTextOverlay) {
                continue;
            }
            renderPreviewTextLine(graphics, text.text(), text.position(), text.font(), text.color(), textOpacity(text, movie.currentPositionNanos()));
        }
        long playhead = movie.currentPositionNanos();
        if (textMode && !textDraft.isBlank() && playhead >= textStartNanos && playhead < textEndNanos) {
            renderPreviewTextLine(graphics, textDraft, textPosition, textFont, textColor, 1.0F);
        }
        graphics.disableScissor();
    }

    private void renderPreviewTextLine(GuiGraphics graphics, String value,
            SplicerMoviePlayer.TextPosition position, SplicerMoviePlayer.TextFont textFont,
            SplicerMoviePlayer.TextColor textColor, float opacity) {
        // Lines that are almost invisible are skipped.
        if (opacity <= 0.01F) {
            return;
        }
        Component styledText = styledText(value, textFont);
        int textWidth = Math.max(1, font.width(styledText));
        // Long lines shrink to fit 110 px of the 118 px viewer; a 220 px line draws at scale 0.5.
        // Short lines are never enlarged.
        float scale = Math.min(1.0F, 110.0F / textWidth);
        float scaledHeight = font.lineHeight * scale;
        float y = switch (position) {
            case TOP -> topPos + 13 + 5.0F;
            case MIDDLE -> topPos + 13 + (95.0F - scaledHeight) / 2.0F;
            case BOTTOM -> topPos + 13 + 95 - scaledHeight - 5.0F;
        };
        graphics.pose().pushPose();
        // 59 is half the viewer width, so centred text lands in the middle of the preview.
        graphics.pose().translate(leftPos + 198 + 59.0F, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // The floor of 4 matters because Minecraft's font renderer treats a colour whose alpha is
        // below 4 as fully opaque, which would make faded text flash solid.
        int alpha = Math.max(4, Math.min(255, Math.round(opacity * 255.0F)));
        graphics.drawCenteredString(font, styledText, 0, 0, (alpha << 24) | textColor.rgb());
        graphics.pose().popPose();
    }

    /**
     * Holds a waveform texture and an inverted copy, both sized width by height.
     */
    private record WaveformTexture(ResourceLocation location, DynamicTexture texture,
            ResourceLocation invertedLocation, DynamicTexture invertedTexture,
            int width, int height) {}

}
