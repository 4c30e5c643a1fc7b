package com.melmetec.filmcraft.client;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.SplicerRenderResultPayload;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Container screen for the video splicer. Clicks are handled as one long priority chain in which
 * the first matching region consumes the click, so the order of the checks decides what wins where
 * regions overlap.
 */
public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {
    private static final SplicerMoviePlayer.TextPosition[] TEXT_POSITIONS = {
            SplicerMoviePlayer.TextPosition.TOP, SplicerMoviePlayer.TextPosition.MIDDLE, SplicerMoviePlayer.TextPosition.BOTTOM
    };
    private static final SplicerMoviePlayer.TransitionType[] TRANSITION_TYPES = {
            SplicerMoviePlayer.TransitionType.CROSS_FADE, SplicerMoviePlayer.TransitionType.FADE_TO_BLACK,
            SplicerMoviePlayer.TransitionType.FADE_TO_WHITE
    };

    /**
     * Holds the whole edit. Every commit, trim, overlay and transition in this screen goes through
     * it.
     */
    private final SplicerMoviePlayer movie = new SplicerMoviePlayer();
    private boolean draggingTimeline;
    private boolean draggingClipSlider;
    private EditBox filmName;
    private SplicerMoviePlayer.ClipMarker draggedClip;
    private SplicerMoviePlayer.ClipMarker draggedTimelineMarker;
    private double timelineMarkerDragPosition;
    private double timelineMarkerDragStartX;
    private boolean timelineMarkerDragMoved;
    private boolean transitionTabOpen;
    private SplicerMoviePlayer.TransitionType selectedTransition;
    private SplicerMoviePlayer.DiscAudioPlacement transitionAudioTarget;
    private SplicerMoviePlayer.TextOverlay transitionTextTarget;
    private SplicerMoviePlayer.ImageOverlay transitionImageTarget;
    private long lastTransitionAnimationMillis;
    private int transitionDurationSeconds = 1;
    private SplicerMoviePlayer.TransitionEdge transitionEdge = SplicerMoviePlayer.TransitionEdge.END;
    private boolean draggingTransitionDuration;
    private boolean trimActive;
    private SplicerMoviePlayer.TrimSelection trimSelection;
    private SplicerMoviePlayer.ClipMarker trimMarker;
    private int trimStartFrame;
    private int trimEndFrame;
    /**
     * Zero means no trim handle is being dragged. Confirming or cancelling a trim resets it to
     * zero.
     */
    private int draggingTrimHandle;
    private SplicerMoviePlayer.DiscAudioPlacement audioTrimTarget;
    private long audioTrimStartNanos;
    private long audioTrimEndNanos;
    private long finalizePressedUntil;
    private long cancelPressedUntil;
    private int zoomButtonPressed;
    private long zoomButtonPressedUntil;
    private boolean draggingTimelineWindow;
    private boolean textMode;
    private String textDraft = "";
    private SplicerMoviePlayer.TextPosition textPosition = SplicerMoviePlayer.TextPosition.MIDDLE;
    private SplicerMoviePlayer.TextFont textFont = SplicerMoviePlayer.TextFont.DEFAULT;
    private SplicerMoviePlayer.TextColor textColor = SplicerMoviePlayer.TextColor.WHITE;
    private long textStartNanos;
    private long textEndNanos;
    private int draggingTextHandle;
    private SplicerMoviePlayer.TextOverlay editingTextOverlay;
    private boolean audioTabOpen;
    private int audioListScroll;
    private boolean draggingAudioSlider;
    private AudioListEntry draggedAudio;
    private SplicerMoviePlayer.DiscAudioPlacement pendingTimelineAudio;
    private SplicerMoviePlayer.DiscAudioPlacement selectedTimelineAudio;
    private SplicerMoviePlayer.ClipMarker selectedVideoAudio;
    private SplicerMoviePlayer.DiscAudioPlacement draggedTimelineAudio;
    private long draggedTimelineAudioStartNanos;
    private long audioDragOffsetNanos;
    private boolean draggingAudioVolume;
    private float audioVolume = 1.0f;
    private boolean imageTabOpen;
    private int imageListScroll;
    private boolean draggingImageSlider;
    private PhotoListEntry draggedPhoto;
    private SplicerMoviePlayer.ImageOverlay draggedViewerImage;
    private float draggedViewerImageX;
    private float draggedViewerImageY;
    private SplicerMoviePlayer.ImageOverlay selectedTimelineImage;
    private long selectedImageStartNanos;
    private long selectedImageEndNanos;
    private int draggingImageTrimHandle;
    private SplicerMoviePlayer.ImageOverlay draggedTimelineImage;
    private long imageDragOffsetNanos;
    private SplicerMoviePlayer.ImageOverlay pendingImageOverlay;
    private boolean finalizeConfirmOpen;

    private record AudioListEntry(
            int slot, ItemStack stack, ResourceLocation item, ResourceLocation sound, Component name, long durationNanos) {}

    private record PhotoListEntry(int slot, int photoIndex, ItemStack stack, Component name) {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the finalize confirmation is open, every click is consumed here, so nothing
        // underneath can react.
        if (finalizeConfirmOpen) {
            if (button == 0 && inside(mouseX, mouseY, 351, 61, 22, 22)) {
                finalizeConfirmOpen = false;
                // Keeps the cancel button drawn as pressed for 160 ms.
                cancelPressedUntil = Util.getMillis() + 160L;
                playClick();
            } else if (button == 0 && inside(mouseX, mouseY, 385, 61, 22, 22)) {
                ItemStack film = menu.getFilm();
                UUID finalizingReel = VideoFilmItem.getReelId(film).orElse(null);
                ResourceLocation finalizingDimension = minecraft.level == null ? null : minecraft.level.dimension().location();
                BlockPos finalizingPos = menu.splicerPos();
                boolean started;
                // On a dedicated server the edit is only flushed to the server and no local render
                // starts. Here "started" depends only on having a film with a reel id and a loaded
                // level.
                if (RecordingStorage.isDedicatedMultiplayer(minecraft)) {
                    movie.flushServerEdit();
                    started = !film.isEmpty() && finalizingReel != null && finalizingDimension != null;
                } else {
                    // The render gets a copy of the film stack, so later changes to the menu slot
                    // do not alter it. The dimension, position and reel are captured at click
                    // time. The result is then reported for this splicer even if it arrives after
                    // the screen has moved on.
                    started = !film.isEmpty() && finalizingReel != null && finalizingDimension != null
                            && SplicerFinalRenderService.renderEdit(movie, film.copy(), result -> {
                                // A failed render is marked on the movie before the result is sent
                                // to the server.
                                if (!result.successful()) movie.markFinalizationFailed();
                                PacketDistributor.sendToServer(new SplicerRenderResultPayload(
                                        finalizingDimension, finalizingPos, finalizingReel,
                                        result.successful(), result.durationNanos()));
                            });
                }
                // The menu button click is sent only when a render or flush actually started. If
                // gameMode is null, nothing is sent.
                if (started && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 239);
                }
                // The dialog closes whether or not finalization started.
                finalizeConfirmOpen = false;
                finalizePressedUntil = Util.getMillis() + 160L;
                playClick();
            }
            return true;
        }
        // Cancel is checked before every mode-specific handler, so it works in any mode.
        if (button == 0 && inside(mouseX, mouseY, 397, 78, 22, 22)) {
            cancelCurrentOperation();
            cancelPressedUntil = Util.getMillis() + 160L;
            playClick();
            return true;
        }
        // Clicking outside the name box commits the name and drops focus. It does not return, so
        // the same click still reaches the handlers below.
        if (button == 0 && filmName != null && filmName.isFocused() && !filmName.isMouseOver(mouseX, mouseY)) {
            commitFilmName();
            filmName.setFocused(false);
        }
        // A pending image is not part of the edit until committed here. This check must stay
        // before the idle finalize check, which uses the same square.
        if (button == 0 && imageTabOpen && pendingImageOverlay != null && inside(mouseX, mouseY, 397, 132, 22, 22)) {
            SplicerMoviePlayer.ImageOverlay committed = movie.commitImageOverlay(pendingImageOverlay);
            if (committed != null) {
                pendingImageOverlay = null;
                selectTimelineImage(committed);
                finalizePressedUntil = Util.getMillis() + 160L;
                playClick();
            }
            return true;
        }
        // Opens the confirmation only. Finalizing happens on the second button inside the dialog.
        if (button == 0 && isIdleFinalizeState() && inside(mouseX, mouseY, 397, 132, 22, 22)) {
            finalizeConfirmOpen = true;
            playClick();
            return true;
        }
        // The playhead handle takes priority over every tab panel below.
        if (button == 0 && primaryTimelineHandleAt(mouseX, mouseY)) {
            draggingTimeline = true;
            scrubTo(mouseX);
            return true;
        }
        // Opening the image tab first closes audio, text, trim and transition state, so only one
        // mode is active at a time.
        if (button == 0 && inside(mouseX, mouseY, 370, 132, 22, 22)) {
            if (imageTabOpen) {
                closeImageMode();
            } else {
                closeMusicMode();
                if (textMode) exitTextMode();
                cancelTrimMode();
                transitionTabOpen = false;
                selectedTransition = null;
                draggingTransitionDuration = false;
                draggingTimelineWindow = false;
                imageTabOpen = true;
                // Re-applies the stored scroll through its setter when the tab opens.
                setImageListScroll(imageListScroll);
            }
            playClick();
            return true;
        }
        if (imageTabOpen && button == 0 && inside(mouseX, mouseY, 413, 7, 4, 54)) {
            draggingImageSlider = true;
            scrollImageListTo(mouseY);
            return true;
        }
        if (imageTabOpen && button == 0 && selectedTimelineImage != null && inside(mouseX, mouseY, 207, 123, 100, 9)) {
            draggingImageTrimHandle = closestImageTrimHandle(mouseX);
            setImageTrimHandle(mouseX);
            return true;
        }
        // Right click on a pending image only drops it locally, because it is not yet in the edit.
        // A committed image is removed from the edit, and any selection or drag pointing at it is
        // cleared.
        if (imageTabOpen && button == 1) {
            SplicerMoviePlayer.ImageOverlay timelineImage = timelineImageAt((int) mouseX, (int) mouseY);
            if (timelineImage != null) {
                if (timelineImage == pendingImageOverlay) {
                    pendingImageOverlay = null;
                    selectedTimelineImage = null;
                    draggedTimelineImage = null;
                    draggingImageTrimHandle = 0;
                    playClick();
                } else if (movie.removeImageOverlay(timelineImage)) {
                    if (timelineImage == selectedTimelineImage) {
                        selectedTimelineImage = null;
                        draggingImageTrimHandle = 0;
                    }
                    if (timelineImage == draggedTimelineImage) draggedTimelineImage = null;
                    playClick();
                }
                return true;
            }
            // Swallows right clicks on the timeline strip so they do not fall through and remove a
            // video clip.
            if (inside(mouseX, mouseY, 200, 111, 113, 11)) return true;
        }
        if (imageTabOpen && button == 0) {
            PhotoListEntry photo = photoEntryAt((int) mouseX, (int) mouseY);
            if (photo != null) {
                draggedPhoto = photo;
                return true;
            }
            SplicerMoviePlayer.ImageOverlay previewImage = previewImageAt((int) mouseX, (int) mouseY);
            if (previewImage != null) {
                draggedViewerImage = previewImage;
                draggedViewerImageX = previewImage.x();
                draggedViewerImageY = previewImage.y();
                setDraggedViewerImagePosition(mouseX, mouseY);
                return true;
            }
            SplicerMoviePlayer.ImageOverlay timelineImage = timelineImageAt((int) mouseX, (int) mouseY);
            if (timelineImage != null) {
                selectTimelineImage(timelineImage);
                draggedTimelineImage = timelineImage;
                long clickedNanos = timelineTimestampAt(mouseX);
                // The grab offset is clamped to the image's span. For an image at 2 s to 5 s, a
                // click at 6 s gives 3 s and a click at 1 s gives 0.
                imageDragOffsetNanos = Math.max(0L, Math.min(
                        selectedImageEndNanos - selectedImageStartNanos, clickedNanos - selectedImageStartNanos));
                playClick();
                return true;
            }
            // Clicks on the photo list or the viewer area are consumed even when they hit nothing.
            if (inside(mouseX, mouseY, 339, 7, 79, 54) || inside(mouseX, mouseY, 198, 13, 118, 95)) {
                return true;
            }
        }
        if (button == 0 && inside(mouseX, mouseY, 343, 132, 22, 22)) {
            if (audioTabOpen) {
                closeMusicMode();
            } else {
                closeImageMode();
                if (textMode) exitTextMode();
                cancelTrimMode();
                transitionTabOpen = false;
                selectedTransition = null;
                draggingTransitionDuration = false;
                draggingTimelineWindow = false;
                audioTabOpen = true;
                setAudioListScroll(audioListScroll);
            }
            playClick();
            return true;
        }
        if (audioTabOpen && button == 0 && inside(mouseX, mouseY, 413, 7, 4, 54)) {
            draggingAudioSlider = true;
            scrollAudioListTo(mouseY);
            return true;
        }
        if (audioTabOpen && button == 0) {
            AudioListEntry audio = audioEntryAt((int) mouseX, (int) mouseY);
            if (audio != null) {
                draggedAudio = audio;
                previewDisc(audio);
                return true;
            }
            if (inside(mouseX, mouseY, 339, 7, 79, 54)) return true;
        }
        // The volume bar works only with an audio or video selection. Without one, the next check
        // swallows the click.
        if (audioTabOpen && button == 0
                && (selectedTimelineAudio != null || selectedVideoAudio != null)
                && inside(mouseX, mouseY, 207, 123, 100, 9)) {
            draggingAudioVolume = true;
            setAudioVolume(mouseX);
            return true;
        }
        if (audioTabOpen && button == 0 && inside(mouseX, mouseY, 207, 123, 100, 9)) return true;
        // The pending placement is re-added field by field as committed disc audio. If
        // addDiscAudio returns null, it stays pending.
        if (audioTabOpen && button == 0 && pendingTimelineAudio != null
                && inside(mouseX, mouseY, 397, 132, 22, 22)) {
            SplicerMoviePlayer.DiscAudioPlacement pending = pendingTimelineAudio;
            SplicerMoviePlayer.DiscAudioPlacement added = movie.addDiscAudio(
                    pending.item(), pending.name(), pending.sound(), pending.startNanos(), pending.sourceLengthNanos());
            if (added != null) {
                pendingTimelineAudio = null;
                selectedTimelineAudio = added;
                selectedVideoAudio = null;
                audioVolume = added.volume();
                finalizePressedUntil = Util.getMillis() + 160L;
                stopTimelineDiscAudio();
                playClick();
            }
            return true;
        }
        if (audioTabOpen) {
            // Pending audio is hit-tested before committed placements, so it wins where they
            // overlap.
            if (button == 0 && pendingTimelineAudio != null
                    && timelineAudioContains(pendingTimelineAudio, (int) mouseX, (int) mouseY)) {
                draggedTimelineAudio = pendingTimelineAudio;
                long clickedNanos = timelineTimestampAt(mouseX);
                // Same clamp as for images. Audio starting at 4 s that lasts 3 s, clicked at 8 s,
                // gives an offset of 3 s.
                audioDragOffsetNanos = Math.max(0L, Math.min(
                        pendingTimelineAudio.durationNanos(), clickedNanos - pendingTimelineAudio.startNanos()));
                draggedTimelineAudioStartNanos = pendingTimelineAudio.startNanos();
                return true;
            }
            SplicerMoviePlayer.DiscAudioPlacement audio = timelineAudioAt((int) mouseX, (int) mouseY);
            // Removing the selected placement resets the volume shown to 1.0.
            if (button == 1 && audio != null) {
                if (movie.removeDiscAudio(audio)) {
                    if (audio == selectedTimelineAudio) {
                        selectedTimelineAudio = null;
                        audioVolume = 1.0f;
                    }
                    stopTimelineDiscAudio();
                    playClick();
                }
                return true;
            }
            if (button == 0 && audio != null) {
                selectedTimelineAudio = audio;
                selectedVideoAudio = null;
                audioVolume = audio.volume();
                draggedTimelineAudio = audio;
                long clickedNanos = timelineTimestampAt(mouseX);
                audioDragOffsetNanos = Math.max(0L, Math.min(
                        audio.durationNanos(), clickedNanos - audio.startNanos()));
                draggedTimelineAudioStartNanos = audio.startNanos();
                return true;
            }
            // The rendered clip is tried first. The marker is the fallback.
            SplicerMoviePlayer.ClipMarker video = renderedTimelineClipAt((int) mouseX, (int) mouseY);
            if (video == null) video = markerAt((int) mouseX, (int) mouseY);
            if (button == 0 && video != null) {
                selectedVideoAudio = video;
                selectedTimelineAudio = null;
                audioVolume = video.volume();
                playClick();
                return true;
            }
            if (inside(mouseX, mouseY, 200, 110, 113, 14)) return true;
        }
        if (button == 0 && inside(mouseX, mouseY, 397, 105, 22, 22)) {
            closeMusicMode();
            closeImageMode();
            if (textMode) {
                exitTextMode();
            } else {
                enterTextMode();
            }
            playClick();
            return true;
        }
        if (button == 0 && textMode && inside(mouseX, mouseY, 397, 132, 22, 22)) {
            // In text mode the edit box holds the overlay text, so its value becomes the draft.
            // With no overlay being edited, a new one is added; otherwise the existing one is
            // updated.
            textDraft = filmName == null ? textDraft : filmName.getValue();
            boolean saved = editingTextOverlay == null
                    ? movie.addTextOverlay(textDraft, textPosition, textFont, textColor, textStartNanos, textEndNanos)
                    : movie.updateTextOverlay(editingTextOverlay, textDraft, textPosition, textFont, textColor,
                            textStartNanos, textEndNanos);
            // If the save is rejected, text mode stays open with the draft intact.
            if (saved) {
                finalizePressedUntil = Util.getMillis() + 160L;
                exitTextMode();
                playClick();
            }
            return true;
        }
        if (textMode) {
            SplicerMoviePlayer.TextOverlay clickedText = textIndicatorAt((int) mouseX, (int) mouseY);
            if (clickedText != null) {
                if (button == 1) {
                    if (movie.removeTextOverlay(clickedText)) {
                        exitTextMode();
                        playClick();
                    }
                    return true;
                }
                if (button == 0) {
                    editTextOverlay(clickedText);
                    playClick();
                    return true;
                }
            }
        }
        // In text mode the zoom arrows cycle font and color instead. zoomButtonPressed is reused
        // so the left (-1) or right (1) arrow draws as pressed.
        if (button == 0 && textMode) {
            if (inside(mouseX, mouseY, 199, 123, 7, 9)) {
                textFont = textFont.next();
                zoomButtonPressed = -1;
                zoomButtonPressedUntil = Util.getMillis() + 160L;
                playClick();
                return true;
            }
            if (inside(mouseX, mouseY, 309, 123, 7, 9)) {
                textColor = textColor.next();
                zoomButtonPressed = 1;
                zoomButtonPressedUntil = Util.getMillis() + 160L;
                playClick();
                return true;
            }
            // The three position buttons are stacked 26 px apart, at y = 7, 33 and 59.
            for (int index = 0; index < TEXT_POSITIONS.length; index++) {
                int y = 7 + index * 26;
                if (inside(mouseX, mouseY, 367, y, 22, 22)) {
                    textPosition = TEXT_POSITIONS[index];
                    playClick();
                    return true;
                }
            }
            if (inside(mouseX, mouseY, 207, 123, 100, 9)) {
                draggingTextHandle = closestTextHandle(mouseX);
                setTextHandle(mouseX);
                return true;
            }
            if (inside(mouseX, mouseY, 200, 111, 113, 11)) {
                draggingTimeline = true;
                scrubTo(mouseX);
                return true;
            }
        }
        // Consumes timeline clicks in text mode so they cannot reach the clip handlers below.
        if (textMode && inside(mouseX, mouseY, 200, 110, 113, 14)) return true;
        if (button == 0 && inside(mouseX, mouseY, 343, 105, 22, 22)) {
            // The selected audio is read before the audio tab is closed. A selected placement
            // starts an audio trim; otherwise a clip trim starts.
            SplicerMoviePlayer.DiscAudioPlacement selectedAudio = audioTabOpen ? selectedTimelineAudio : null;
            closeMusicMode();
            closeImageMode();
            if (trimActive) {
                cancelTrimMode();
            } else if (selectedAudio != null) {
                if (textMode) exitTextMode();
                beginAudioTrim(selectedAudio);
                transitionTabOpen = false;
                selectedTransition = null;
                draggingTransitionDuration = false;
            } else {
                if (textMode) exitTextMode();
                trimActive = true;
                transitionTabOpen = false;
                selectedTransition = null;
                draggingTransitionDuration = false;
            }
            playClick();
            return true;
        }
        // The audio trim confirm must come before the clip trim confirm, since both use the same
        // square.
        if (button == 0 && trimActive && audioTrimTarget != null
                && inside(mouseX, mouseY, 397, 132, 22, 22)) {
            SplicerMoviePlayer.DiscAudioPlacement replacement = movie.trimDiscAudio(
                    audioTrimTarget, audioTrimStartNanos, audioTrimEndNanos);
            if (replacement != null) {
                finalizePressedUntil = Util.getMillis() + 160L;
                selectedTimelineAudio = replacement;
                audioTrimTarget = null;
                trimActive = false;
                draggingTrimHandle = 0;
                stopTimelineDiscAudio();
                playClick();
            }
            return true;
        }
        if (button == 0 && trimActive && audioTrimTarget != null && inside(mouseX, mouseY, 207, 123, 100, 9)) {
            // An audio trim always drags handle 1 rather than the closest handle.
            draggingTrimHandle = 1;
            setAudioTrimHandle(mouseX);
            return true;
        }
        if (button == 0 && trimActive && trimSelection != null && inside(mouseX, mouseY, 397, 132, 22, 22)) {
            if (movie.applyTrim(trimSelection, trimStartFrame, trimEndFrame)) {
                finalizePressedUntil = Util.getMillis() + 160L;
                trimActive = false;
                trimSelection = null;
                trimMarker = null;
                draggingTrimHandle = 0;
                playClick();
            }
            return true;
        }
        if (button == 0 && trimActive && trimSelection != null && inside(mouseX, mouseY, 207, 123, 100, 9)) {
            draggingTrimHandle = closestTrimHandle(mouseX);
            setTrimHandle(mouseX);
            return true;
        }
        // While trimming a clip, the arrow regions are consumed so they do not zoom.
        if (trimActive && trimSelection != null
                && (inside(mouseX, mouseY, 199, 123, 7, 9) || inside(mouseX, mouseY, 309, 123, 7, 9))) {
            return true;
        }
        if (button == 0 && trimActive) {
            if (audioTrimTarget != null) {
                if (inside(mouseX, mouseY, 207, 123, 100, 9)) return true;
                if (inside(mouseX, mouseY, 200, 111, 113, 11)) {
                    draggingTimeline = true;
                    scrubTo(mouseX);
                    return true;
                }
            }
            // Clicks on the clip list are ignored during a trim. Timeline clicks pick the clip to
            // trim, but only for a clip trim.
            SplicerMoviePlayer.ClipMarker listedTrim = listedClipAt((int) mouseX, (int) mouseY);
            if (listedTrim != null) return true;
            SplicerMoviePlayer.ClipMarker timelineTrim = markerAt((int) mouseX, (int) mouseY);
            if (timelineTrim == null) timelineTrim = renderedTimelineClipAt((int) mouseX, (int) mouseY);
            if (audioTrimTarget == null && timelineTrim != null) {
                selectTrimClip(timelineTrim);
                playClick();
                return true;
            }
            if (inside(mouseX, mouseY, 200, 110, 113, 14)) return true;
        }
        // The transition button is blocked during a trim.
        if (trimActive && inside(mouseX, mouseY, 370, 105, 22, 22)) {
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, 370, 105, 22, 22)) {
            // Selections are read before the modes are closed. Audio takes precedence as the
            // transition target, then text, then image.
            SplicerMoviePlayer.DiscAudioPlacement selectedAudio =
                    audioTabOpen ? selectedTimelineAudio : null;
            SplicerMoviePlayer.TextOverlay selectedText = textMode ? editingTextOverlay : null;
            SplicerMoviePlayer.ImageOverlay selectedImage = imageTabOpen ? selectedTimelineImage : null;
            closeMusicMode();
            closeImageMode();
            if (textMode) exitTextMode();
            transitionTabOpen = !transitionTabOpen;
            selectedTransition = null;
            if (transitionTabOpen) {
                transitionAudioTarget = selectedAudio;
                transitionTextTarget = selectedAudio == null ? selectedText : null;
                transitionImageTarget = selectedAudio == null && selectedText == null ? selectedImage : null;
            } else {
                transitionAudioTarget = null;
                transitionTextTarget = null;
                transitionImageTarget = null;
            }
            // Resets the timestamp used for the transition preview animation.
            lastTransitionAnimationMillis = 0L;
            playClick();
            return true;
        }
        if (button == 0 && transitionTabOpen) {
            // A simple target offers only the first option, CROSS_FADE. Rows are 27 px apart, at y
            // = 7, 34 and 61.
            int optionCount = hasSimpleTransitionTarget() ? 1 : TRANSITION_TYPES.length;
            for (int index = 0; index < optionCount; index++) {
                int y = 7 + index * 27;
                if (inside(mouseX, mouseY, 351, y, 54, 18)) {
                    selectedTransition = TRANSITION_TYPES[index];
                    playClick();
                    return true;
                }
            }
        }
        // Simple targets are applied through the confirm button, and only with CROSS_FADE
        // selected.
        if (button == 0 && hasSimpleTransitionTarget()
                && selectedTransition == SplicerMoviePlayer.TransitionType.CROSS_FADE
                && inside(mouseX, mouseY, 397, 132, 22, 22)) {
            if (applySimpleTransition()) {
                finalizePressedUntil = Util.getMillis() + 160L;
                transitionTabOpen = false;
                selectedTransition = null;
                transitionAudioTarget = null;
                transitionTextTarget = null;
                transitionImageTarget = null;
                draggingTransitionDuration = false;
                playClick();
            }
            return true;
        }
        if (button == 0 && selectedTransition != null && inside(mouseX, mouseY, 199, 123, 7, 9)) {
            transitionEdge = SplicerMoviePlayer.TransitionEdge.BEGINNING;
            playClick();
            return true;
        }
        if (button == 0 && selectedTransition != null && inside(mouseX, mouseY, 309, 123, 7, 9)) {
            transitionEdge = SplicerMoviePlayer.TransitionEdge.END;
            playClick();
            return true;
        }
        if (button == 0 && selectedTransition != null && inside(mouseX, mouseY, 207, 124, 100, 7)) {
            draggingTransitionDuration = true;
            setTransitionDuration(mouseX);
            return true;
        }
        // Zoom and window scrolling are active only when no mode or transition is selected.
        if (button == 0 && !trimActive && !textMode && !audioTabOpen && !imageTabOpen && selectedTransition == null && inside(mouseX, mouseY, 199, 123, 7, 9)) {
            adjustTimelineZoom(-1);
            return true;
        }
        if (button == 0 && !trimActive && !textMode && !audioTabOpen && !imageTabOpen && selectedTransition == null && inside(mouseX, mouseY, 309, 123, 7, 9)) {
            adjustTimelineZoom(1);
            return true;
        }
        if (button == 0 && !trimActive && !textMode && !audioTabOpen && !imageTabOpen && selectedTransition == null && inside(mouseX, mouseY, 207, 124, 100, 7)) {
            draggingTimelineWindow = true;
            scrollTimelineWindowTo(mouseX);
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, 181, 5, 4, 132)) {
            draggingClipSlider = true;
            scrollClipsTo(mouseY);
            return true;
        }
        SplicerMoviePlayer.ClipMarker listedClip = listedClipAt((int) mouseX, (int) mouseY);
        // Right click on a listed clip seeks to it in its source. Left click starts dragging it.
        if (button == 1 && listedClip != null) {
            if (movie.seekToSourceClip(listedClip)) playClick();
            return true;
        }
        if (button == 0 && listedClip != null) {
            draggedClip = listedClip;
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, 191, 113, 7, 9)) {
            movie.toggleDirection(-1);
            playClick();
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, 315, 113, 7, 9)) {
            movie.toggleDirection(1);
            playClick();
            return true;
        }
        SplicerMoviePlayer.ClipMarker timelineMarker = markerAt((int) mouseX, (int) mouseY);
        // With a clip transition selected, clicking a marker or clip applies it. The selection is
        // cleared even if applyTransition refuses.
        if (button == 0 && selectedTransition != null && !hasSimpleTransitionTarget()) {
            SplicerMoviePlayer.ClipMarker target = timelineMarker != null
                    ? timelineMarker
                    : timelineClipAt((int) mouseX, (int) mouseY);
            if (target != null) {
                if (movie.applyTransition(target, selectedTransition, transitionDurationSeconds, transitionEdge)) {
                    playClick();
                }
                selectedTransition = null;
                draggingTransitionDuration = false;
                return true;
            }
        }
        // Right click removes the clip under a marker, or under the strip position further down.
        if (button == 1 && timelineMarker != null) {
            if (movie.removeTimelineClip(timelineMarker)) playClick();
            return true;
        }
        if (button == 1 && inside(mouseX, mouseY, 200, 111, 113, 11)) {
            SplicerMoviePlayer.ClipMarker clip = timelineClipAt((int) mouseX, (int) mouseY);
            if (clip != null && movie.removeTimelineClip(clip)) playClick();
            return true;
        }
        if (button == 0 && timelineMarker != null) {
            draggedTimelineMarker = timelineMarker;
            // Stored as a fraction of the project length. A clip starting at 3 s in a 12 s project
            // gives 0.25.
            timelineMarkerDragPosition = (double) timelineMarker.startNanos() / projectDurationNanos();
            timelineMarkerDragStartX = mouseX;
            // Cleared so each new press starts out as not yet moved.
            timelineMarkerDragMoved = false;
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, 200, 111, 113, 11)) {
            draggingTimeline = true;
            scrubTo(mouseX);
            return true;
        }
        // Anything not handled here goes to the default container handling, such as inventory
        // slots.
        return super.mouseClicked(mouseX, mouseY, button);
    }

}
