package com.melmetec.filmcraft.client;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Screen for the video splicer. Most editing state lives in drag flags and "pending" or "selected"
 * fields. Overlay and audio records are swapped for new instances on every edit, and they are
 * matched by identity (==). So any field that points at a record must be moved to the replacement,
 * or later comparisons stop matching.
 */
public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {
    private final SplicerMoviePlayer movie = new SplicerMoviePlayer();
    private boolean draggingTimeline;
    private boolean draggingClipSlider;
    private EditBox filmName;
    private boolean renameDirty;
    private String pendingServerName;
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
    private int transitionDurationSeconds = 1;
    private SplicerMoviePlayer.TransitionEdge transitionEdge = SplicerMoviePlayer.TransitionEdge.END;
    private boolean draggingTransitionDuration;
    private boolean trimActive;
    private SplicerMoviePlayer.TrimSelection trimSelection;
    private SplicerMoviePlayer.ClipMarker trimMarker;
    private int trimStartFrame;
    private int trimEndFrame;
    private int draggingTrimHandle;
    private SplicerMoviePlayer.DiscAudioPlacement audioTrimTarget;
    private long audioTrimStartNanos;
    private long audioTrimEndNanos;
    private boolean draggingTimelineWindow;
    private boolean textMode;
    private String textDraft = "";
    private int draggingTextHandle;
    private SplicerMoviePlayer.TextOverlay editingTextOverlay;
    private boolean audioTabOpen;
    private boolean draggingAudioSlider;
    private AudioListEntry draggedAudio;
    private SplicerMoviePlayer.DiscAudioPlacement pendingTimelineAudio;
    private SplicerMoviePlayer.DiscAudioPlacement selectedTimelineAudio;
    private SplicerMoviePlayer.ClipMarker selectedVideoAudio;
    private SplicerMoviePlayer.DiscAudioPlacement draggedTimelineAudio;
    private long draggedTimelineAudioStartNanos;
    private boolean draggingAudioVolume;
    private float audioVolume = 1.0F;
    private SimpleSoundInstance previewDiscSound;
    private boolean imageTabOpen;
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
    private SplicerMoviePlayer.ImageOverlay pendingImageOverlay;

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (filmName != null && filmName.isFocused()) {
            // 257 and 335 are the GLFW codes for Enter and keypad Enter. In text mode the shared
            // box holds the overlay text, so Enter keeps it as the draft instead of renaming the
            // film.
            if (keyCode == 257 || keyCode == 335) {
                if (textMode) {
                    textDraft = filmName.getValue();
                } else {
                    commitFilmName();
                }
                filmName.setFocused(false);
                return true;
            }
        }
        // The inventory key is swallowed even when the box is not focused. Passing it to super
        // would close the screen, and typing that letter into a box would too.
        if (minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the first active drag state is handled, so the order of these checks sets priority.
        // Photo, audio-list and clip drags only follow the cursor here; the drop happens in
        // mouseReleased.
        if (button == 0 && draggedPhoto != null) return true;
        if (button == 0 && draggedViewerImage != null) {
            setDraggedViewerImagePosition(mouseX, mouseY);
            return true;
        }
        if (button == 0 && draggingImageSlider) {
            scrollImageListTo(mouseY);
            return true;
        }
        if (button == 0 && draggingImageTrimHandle != 0) {
            setImageTrimHandle(mouseX);
            return true;
        }
        if (button == 0 && draggedTimelineImage != null) {
            setDraggedTimelineImageStart(mouseX);
            return true;
        }
        if (button == 0 && draggedAudio != null) return true;
        if (button == 0 && draggedTimelineAudio != null) { setDraggedTimelineAudioStart(mouseX); return true; }
        if (button == 0 && draggingAudioVolume) { setAudioVolume(mouseX); return true; }
        if (button == 0 && draggingAudioSlider) { scrollAudioListTo(mouseY); return true; }
        if (button == 0 && draggingTextHandle != 0) { setTextHandle(mouseX); return true; }
        if (button == 0 && draggingTrimHandle != 0) {
            if (audioTrimTarget != null) setAudioTrimHandle(mouseX); else setTrimHandle(mouseX);
            return true;
        }
        if (button == 0 && draggedClip != null) return true;
        if (button == 0 && draggedTimelineMarker != null) {
            timelineMarkerDragPosition = movie.constrainTimelinePosition(
                    draggedTimelineMarker,
                    timelineProgress(mouseX)
            );
            // A move of at least one pixel turns the press into a drag. Under that, the release
            // counts as a click and seeks to the clip start.
            if (Math.abs(mouseX - timelineMarkerDragStartX) >= 1.0D) {
                timelineMarkerDragMoved = true;
            }
            return true;
        }
        if (button == 0 && draggingTimeline) { scrubTo(mouseX); return true; }
        if (button == 0 && draggingClipSlider) { scrollClipsTo(mouseY); return true; }
        if (button == 0 && draggingTransitionDuration) { setTransitionDuration(mouseX); return true; }
        if (button == 0 && draggingTimelineWindow) { scrollTimelineWindowTo(mouseX); return true; }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && draggedPhoto != null) {
            PhotoListEntry released = draggedPhoto;
            draggedPhoto = null;
            // Photos, audio and clips all drop onto the same timeline rectangle. A drop outside it
            // just ends the drag.
            if (inside(mouseX, mouseY, 200, 108, 113, 17)) {
                SplicerMoviePlayer.ImageOverlay added = movie.createPendingImageOverlay(
                        released.stack(),
                        timelineTimestampAt(mouseX)
                );
                if (added != null) {
                    pendingImageOverlay = added;
                    selectTimelineImage(added);
                    playClick();
                }
            }
            return true;
        }
        if (button == 0 && draggedViewerImage != null) {
            SplicerMoviePlayer.ImageOverlay original = draggedViewerImage;
            setDraggedViewerImagePosition(mouseX, mouseY);
            draggedViewerImage = null;
            SplicerMoviePlayer.ImageOverlay replacement;
            // A pending overlay is not in the movie yet, so it is rebuilt here with a copied
            // photograph. Overlays that are already placed go through the movie, which may return
            // null to reject the change.
            if (original == pendingImageOverlay) {
                replacement = new SplicerMoviePlayer.ImageOverlay(
                        original.photograph().copy(),
                        original.startNanos(),
                        original.endNanos(),
                        draggedViewerImageX,
                        draggedViewerImageY,
                        original.scale(),
                        original.fadeInSeconds(),
                        original.fadeOutSeconds()
                );
                pendingImageOverlay = replacement;
            } else {
                replacement = movie.updateImageOverlayPosition(
                        original,
                        draggedViewerImageX,
                        draggedViewerImageY
                );
            }
            if (replacement != null) {
                // Keep the selection on the replacement, because later checks compare overlays by
                // identity.
                if (original == selectedTimelineImage) selectedTimelineImage = replacement;
                playClick();
            }
            return true;
        }
        if (button == 0 && draggingImageSlider) {
            draggingImageSlider = false;
            scrollImageListTo(mouseY);
            return true;
        }
        if (button == 0 && draggingImageTrimHandle != 0) {
            setImageTrimHandle(mouseX);
            draggingImageTrimHandle = 0;
            SplicerMoviePlayer.ImageOverlay replacement;
            // The trim handles edit selectedImageStartNanos and selectedImageEndNanos. The overlay
            // only gets the new timing on release.
            if (selectedTimelineImage == pendingImageOverlay) {
                SplicerMoviePlayer.ImageOverlay original = pendingImageOverlay;
                replacement = new SplicerMoviePlayer.ImageOverlay(
                        original.photograph().copy(),
                        selectedImageStartNanos,
                        selectedImageEndNanos,
                        original.x(),
                        original.y(),
                        original.scale(),
                        original.fadeInSeconds(),
                        original.fadeOutSeconds()
                );
                pendingImageOverlay = replacement;
            } else {
                replacement = movie.updateImageOverlayTiming(
                        selectedTimelineImage,
                        selectedImageStartNanos,
                        selectedImageEndNanos
                );
            }
            if (replacement != null) {
                selectedTimelineImage = replacement;
                playClick();
            }
            return true;
        }
        if (button == 0 && draggedTimelineImage != null) {
            SplicerMoviePlayer.ImageOverlay original = draggedTimelineImage;
            setDraggedTimelineImageStart(mouseX);
            draggedTimelineImage = null;
            SplicerMoviePlayer.ImageOverlay replacement;
            if (original == pendingImageOverlay) {
                // A pending image is not in the movie yet, so only the
                // pending copy is rebuilt with the new timing.
                replacement = new SplicerMoviePlayer.ImageOverlay(
                        original.photograph().copy(),
                        selectedImageStartNanos,
                        selectedImageEndNanos,
                        original.x(),
                        original.y(),
                        original.scale(),
                        original.fadeInSeconds(),
                        original.fadeOutSeconds()
                );
                pendingImageOverlay = replacement;
            } else {
                replacement = movie.updateImageOverlayTiming(
                        original,
                        selectedImageStartNanos,
                        selectedImageEndNanos
                );
            }
            if (replacement != null) selectedTimelineImage = replacement;
            return true;
        }
        if (button == 0 && draggedAudio != null) {
            AudioListEntry released = draggedAudio;
            draggedAudio = null;
            if (inside(mouseX, mouseY, 200, 108, 113, 17)) {
                // The start is clamped into the project and the length into the time left. For
                // example, a 4 s disc dropped at 9.5 s in a 10 s project gets a 0.5 s placement.
                // With an empty project, start is 0 and duration is 1 ns.
                long start = Math.max(0L, Math.min(projectDurationNanos() - 1L, timelineTimestampAt(mouseX)));
                // Dropped audio never gets a placement of zero length.
                long duration = Math.max(1L, Math.min(released.durationNanos(), projectDurationNanos() - start));
                // The source length is kept at 1 ns or more. The trim runs from 0 to the clamped
                // duration, and volume and fades start at their defaults.
                pendingTimelineAudio = new SplicerMoviePlayer.DiscAudioPlacement(released.item(), released.name().getString(), released.sound(),
                        start, Math.max(1L, released.durationNanos()), 0L, duration, 1.0F, 0, 0);
                selectedTimelineAudio = null;
                selectedVideoAudio = null;
                audioVolume = 1.0F;
                // The list preview is stopped so it does not overlap the new pending placement.
                if (previewDiscSound != null) {
                    minecraft.getSoundManager().stop(previewDiscSound);
                    previewDiscSound = null;
                }
                playClick();
            }
            return true;
        }
        if (button == 0 && draggedTimelineAudio != null) {
            SplicerMoviePlayer.DiscAudioPlacement original = draggedTimelineAudio;
            setDraggedTimelineAudioStart(mouseX);
            draggedTimelineAudio = null;
            if (original == pendingTimelineAudio) {
                pendingTimelineAudio = new SplicerMoviePlayer.DiscAudioPlacement(original.item(), original.name(), original.sound(),
                        draggedTimelineAudioStartNanos, original.sourceLengthNanos(), original.trimStartNanos(), original.trimEndNanos(), original.volume(), original.fadeInSeconds(), original.fadeOutSeconds());
                playClick();
            } else {
                // Moving placed audio also applies the current volume slider value. Timeline
                // playback is stopped so it restarts from the updated placement.
                SplicerMoviePlayer.DiscAudioPlacement replacement = movie.updateDiscAudio(original, draggedTimelineAudioStartNanos, audioVolume);
                if (replacement != null) { selectedTimelineAudio = replacement; stopTimelineDiscAudio(); playClick(); }
            }
            return true;
        }
        if (button == 0 && draggingAudioVolume) {
            draggingAudioVolume = false;
            setAudioVolume(mouseX);
            // Volume applies to the selected disc audio first and only falls back to the selected
            // clip's own audio.
            if (selectedTimelineAudio != null) {
                SplicerMoviePlayer.DiscAudioPlacement replacement = movie.updateDiscAudio(
                        selectedTimelineAudio,
                        selectedTimelineAudio.startNanos(),
                        audioVolume
                );
                if (replacement != null) {
                    selectedTimelineAudio = replacement;
                    stopTimelineDiscAudio();
                    playClick();
                }
            } else if (selectedVideoAudio != null) {
                SplicerMoviePlayer.ClipMarker replacement = movie.updateClipVolume(
                        selectedVideoAudio,
                        audioVolume
                );
                if (replacement != null) {
                    selectedVideoAudio = replacement;
                    stopTimelineDiscAudio();
                    playClick();
                }
            }
            return true;
        }
        if (button == 0 && draggingAudioSlider) { draggingAudioSlider = false; scrollAudioListTo(mouseY); return true; }
        if (button == 0 && draggingTextHandle != 0) { setTextHandle(mouseX); draggingTextHandle = 0; return true; }
        if (button == 0 && draggingTrimHandle != 0) {
            if (audioTrimTarget != null) setAudioTrimHandle(mouseX); else setTrimHandle(mouseX);
            draggingTrimHandle = 0;
            return true;
        }
        if (button == 0 && draggedClip != null) {
            SplicerMoviePlayer.ClipMarker released = draggedClip;
            draggedClip = null;
            if (inside(mouseX, mouseY, 200, 108, 113, 17)) {
                movie.addClipToTimeline(released, timelineProgress(mouseX));
                playClick();
            }
            return true;
        }
        if (button == 0 && draggedTimelineMarker != null) {
            SplicerMoviePlayer.ClipMarker released = draggedTimelineMarker;
            draggedTimelineMarker = null;
            // The position is constrained again at the release point, because the last drag event
            // may not match where the button was let go.
            if (timelineMarkerDragMoved) {
                timelineMarkerDragPosition = movie.constrainTimelinePosition(
                        released,
                        timelineProgress(mouseX)
                );
                if (movie.moveTimelineClip(released, timelineMarkerDragPosition)) {
                    playClick();
                }
            } else {
                movie.seek(released.startFrame());
                playClick();
            }
            return true;
        }
        if (button == 0 && draggingTimeline) { draggingTimeline = false; scrubTo(mouseX); return true; }
        if (button == 0 && draggingClipSlider) { draggingClipSlider = false; scrollClipsTo(mouseY); return true; }
        if (button == 0 && draggingTransitionDuration) { draggingTransitionDuration = false; setTransitionDuration(mouseX); return true; }
        if (button == 0 && draggingTimelineWindow) { draggingTimelineWindow = false; scrollTimelineWindowTo(mouseX); return true; }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void setTransitionDuration(double mouseX) {
        // The slider is 99 px wide and maps to 1 to 10 whole seconds. For example, 55 px gives
        // 55/99*9 = 5.0, so 6 s.
        double local = Math.max(0.0D, Math.min(99.0D, mouseX - leftPos - 207.0D));
        transitionDurationSeconds = 1 + (int) Math.round((local / 99.0D) * 9.0D);
    }

    private boolean hasSimpleTransitionTarget() {
        return transitionAudioTarget != null || transitionTextTarget != null || transitionImageTarget != null;
    }

    /**
     * Only cross-fade is applied here. Audio takes priority, and a rejected audio fade returns
     * false without trying text or image. Text and image fall through on rejection.
     */
    private boolean applySimpleTransition() {
        if (selectedTransition != SplicerMoviePlayer.TransitionType.CROSS_FADE) return false;
        if (transitionAudioTarget != null) {
            SplicerMoviePlayer.DiscAudioPlacement replacement = movie.applyDiscAudioFade(
                    transitionAudioTarget,
                    transitionDurationSeconds,
                    transitionEdge
            );
            if (replacement != null) {
                transitionAudioTarget = replacement;
                selectedTimelineAudio = replacement;
                stopTimelineDiscAudio();
                return true;
            }
            return false;
        }
        if (transitionTextTarget != null) {
            SplicerMoviePlayer.TextOverlay replacement = movie.applyTextFade(
                    transitionTextTarget,
                    transitionDurationSeconds,
                    transitionEdge
            );
            if (replacement != null) { transitionTextTarget = replacement; return true; }
        }
        if (transitionImageTarget != null) {
            SplicerMoviePlayer.ImageOverlay replacement = movie.applyImageFade(
                    transitionImageTarget,
                    transitionDurationSeconds,
                    transitionEdge
            );
            if (replacement != null) { transitionImageTarget = replacement; return true; }
        }
        return false;
    }

    private void selectTrimClip(SplicerMoviePlayer.ClipMarker marker) {
        SplicerMoviePlayer.TrimSelection selected = movie.beginTrim(marker);
        // If the movie refuses to trim this clip, the previous selection stays as it is.
        if (selected == null) return;
        trimSelection = selected;
        trimMarker = marker;
        trimStartFrame = selected.trimStartFrame();
        trimEndFrame = selected.trimEndFrame();
        draggingTrimHandle = 0;
    }

    private void beginAudioTrim(SplicerMoviePlayer.DiscAudioPlacement audio) {
        // The clip trim fields are cleared so the shared trim handle handlers go to the audio
        // branch, which keys off audioTrimTarget.
        trimActive = true;
        trimSelection = null;
        trimMarker = null;
        audioTrimTarget = audio;
        audioTrimStartNanos = audio.trimStartNanos();
        audioTrimEndNanos = audio.trimEndNanos();
        draggingTrimHandle = 0;
        stopTimelineDiscAudio();
    }

    /**
     * Only the end of the audio trim moves, whichever handle is being dragged. The end stays at
     * least 1 ms after the start (or the whole source, if shorter) and never past the source
     * length. For example, with a 200 s source, 46.5 of 93 px gives 100 s.
     */
    private void setAudioTrimHandle(double mouseX) {
        if (audioTrimTarget == null || draggingTrimHandle == 0) return;
        int travel = 93;
        double local = Math.max(0.0D, Math.min(travel, mouseX - leftPos - 207.0D - 3.5D));
        long sourceLength = Math.max(1L, audioTrimTarget.sourceLengthNanos());
        long timestamp = Math.max(0L, Math.min(
                sourceLength,
                Math.round((local / travel) * sourceLength)
        ));
        long minimumDuration = Math.min(sourceLength, 1_000_000L);
        audioTrimEndNanos = Math.min(
                sourceLength,
                Math.max(audioTrimStartNanos + minimumDuration, timestamp)
        );
    }

    /**
     * Returns -1 for the start handle, 1 for the end handle, or 0 when there is no selection. A
     * tie goes to the start handle.
     */
    private int closestTrimHandle(double mouseX) {
        if (trimSelection == null) return 0;
        int travel = 93;
        // Clamping to at least 1 keeps single-frame sources from dividing by zero.
        int frameMaximum = Math.max(1, trimSelection.sourceFrameCount() - 1);
        double startX = leftPos + 207
                + ((double) trimStartFrame / frameMaximum) * travel + 3.5D;
        // trimEndFrame is exclusive, so the end handle sits on the last included frame.
        double endX = leftPos + 207
                + ((double) (trimEndFrame - 1) / frameMaximum) * travel + 3.5D;
        return Math.abs(mouseX - startX) <= Math.abs(mouseX - endX) ? -1 : 1;
    }

    private void setTrimHandle(double mouseX) {
        if (trimSelection == null || draggingTrimHandle == 0) return;
        int frameMaximum = Math.max(1, trimSelection.sourceFrameCount() - 1);
        double local = Math.max(0.0D, Math.min(93.0D, mouseX - leftPos - 207.0D - 3.5D));
        // The start stays below the end, and the end stays above the start, so at least one frame
        // is always kept. For example, with 94 frames the frame maximum is 93, and a full 93 px
        // gives frame 93 and an end of 94.
        int frame = (int) Math.round((local / 93.0D) * frameMaximum);
        if (draggingTrimHandle < 0) {
            trimStartFrame = Math.max(0, Math.min(trimEndFrame - 1, frame));
            movie.previewTrimFrame(trimSelection, trimStartFrame);
        } else {
            trimEndFrame = Math.max(trimStartFrame + 1, Math.min(trimSelection.sourceFrameCount(), frame + 1));
            // The preview shows the last frame still included, not the exclusive end.
            movie.previewTrimFrame(trimSelection, trimEndFrame - 1);
        }
    }

    private void cancelTrimMode() {
        // The preview is only cancelled when a trim was running. The fields are reset either way.
        if (trimActive || trimSelection != null) movie.cancelTrimPreview();
        trimActive = false;
        trimSelection = null;
        trimMarker = null;
        audioTrimTarget = null;
        draggingTrimHandle = 0;
    }

    private void closeMusicMode() {
        audioTabOpen = false;
        draggedAudio = null;
        pendingTimelineAudio = null;
        draggedTimelineAudio = null;
        selectedTimelineAudio = null;
        selectedVideoAudio = null;
        draggingAudioSlider = false;
        draggingAudioVolume = false;
        // Closing the tab also stops any disc preview that is still playing.
        if (previewDiscSound != null) {
            minecraft.getSoundManager().stop(previewDiscSound);
            previewDiscSound = null;
        }
    }

    private void closeImageMode() {
        imageTabOpen = false;
        draggedPhoto = null;
        draggedViewerImage = null;
        draggingImageSlider = false;
        selectedTimelineImage = null;
        pendingImageOverlay = null;
        draggingImageTrimHandle = 0;
        draggedTimelineImage = null;
    }

    /**
     * Finalizing needs a loaded film that is not rendering, and no editing mode, tab or transition
     * choice in progress.
     */
    private boolean isIdleFinalizeState() {
        return !menu.getFilm().isEmpty() && !menu.isRendering() && !trimActive && !textMode && !audioTabOpen
                && !imageTabOpen && !transitionTabOpen && selectedTransition == null;
    }

    private void cancelCurrentOperation() {
        // Text mode is exited first so its draft is saved before the name box is reset below.
        if (textMode) exitTextMode();
        closeMusicMode();
        closeImageMode();
        cancelTrimMode();
        transitionTabOpen = false;
        selectedTransition = null;
        transitionAudioTarget = null;
        transitionTextTarget = null;
        transitionImageTarget = null;
        draggingTransitionDuration = false;
        draggingTimelineWindow = false;
        draggedClip = null;
        draggedTimelineMarker = null;
        timelineMarkerDragMoved = false;
        draggingTimeline = false;
        draggingClipSlider = false;
        draggingTextHandle = 0;
        if (filmName != null) {
            // Unsaved rename edits are dropped, and the box goes back to the film's stored name.
            renameDirty = false;
            pendingServerName = null;
            setFilmNameValue(filmCustomName(menu.getFilm()));
            filmName.setFocused(false);
        }
    }

    private void enterTextMode() {
        if (menu.getFilm().isEmpty()) return;
        // The name box is reused for overlay text, so any rename must be committed before its
        // content is replaced.
        commitFilmName();
        cancelTrimMode();
        transitionTabOpen = false;
        selectedTransition = null;
        draggingTransitionDuration = false;
        draggingTimelineWindow = false;
        textMode = true;
        resetTextDraft();
        if (filmName != null) {
            // Overlay text allows 100 characters. Film names are limited to 50 when text mode
            // exits.
            filmName.setMaxLength(100);
            filmName.setFocused(true);
        }
    }

    private void exitTextMode() {
        if (!textMode) return;
        if (filmName != null) textDraft = filmName.getValue();
        textMode = false;
        draggingTextHandle = 0;
        editingTextOverlay = null;
        if (filmName != null) {
            // The limit is restored after the draft has been saved, so a longer draft in the box
            // is not lost.
            filmName.setMaxLength(50);
            setFilmNameValue(filmCustomName(menu.getFilm()));
            filmName.setFocused(false);
        }
    }

    /**
     * Entries for the audio and photo pickers. The slot and index refer to where the item was
     * found, and the audio duration is in nanoseconds.
     */
    private record AudioListEntry(int slot, ItemStack stack, ResourceLocation item, ResourceLocation sound, Component name, long durationNanos) {}
    private record PhotoListEntry(int slot, int photoIndex, ItemStack stack, Component name) {}
}
