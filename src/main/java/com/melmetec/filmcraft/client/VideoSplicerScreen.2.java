package com.melmetec.filmcraft.client;
import com.mojang.blaze3d.systems.RenderSystem;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.MarkSplicerFinalizedPayload;
import com.melmetec.filmcraft.network.RenameSplicerFilmPayload;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Container screen for the video splicer. Panels are drawn at fixed pixel offsets from
 * leftPos/topPos over a 424x238 background, and several modes share the slider row at y+126 and
 * the tab area at x+333.
 */
public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_gui.png");
    private static final ResourceLocation FURNACE_PROGRESS = ResourceLocation.withDefaultNamespace("container/furnace/burn_progress");
    private static final ResourceLocation HORIZONTAL_SLIDER = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_slider_horizontal.png");
    private static final ResourceLocation VERTICAL_SLIDER = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_slider_vertical.png");
    private static final ResourceLocation FINALIZE_BUTTON_PRESSED = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_finalize_button_pressed.png");
    private static final ResourceLocation CANCEL_BUTTON_PRESSED = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_cancel_button_pressed.png");
    private static final ResourceLocation MUSIC_BUTTON = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_music_button.png");
    private static final ResourceLocation MUSIC_BUTTON_PRESSED = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_music_button_pressed.png");
    private static final ResourceLocation AUDIO_LIST = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_audio_list.png");
    private static final ResourceLocation AUDIO_LISTING = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_audio_listing.png");
    private static final ResourceLocation IMAGE_BUTTON = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_image_button.png");
    private static final ResourceLocation IMAGE_BUTTON_PRESSED = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_image_button_pressed.png");
    private static final ResourceLocation TRANSITION_TAB = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_tab.png");
    private static final ResourceLocation TRANSITION_EDGE_LEFT = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_edge_left.png");
    private static final ResourceLocation TRANSITION_EDGE_RIGHT = ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_edge_right.png");

    private int emptySourceRetryTicks;
    private int clipListScroll;
    private EditBox filmName;
    private boolean updatingFilmName;
    private boolean renameDirty;
    private long lastRenameEdit;
    private long renameSentAt;

    private String pendingServerName;
    private SplicerMoviePlayer.TransitionType selectedTransition;
    private boolean trimActive;
    private long finalizePressedUntil;
    private long cancelPressedUntil;
    /**
     * This default is replaced by the maximum window whenever the source changes.
     */
    private int timelineWindowMinutes = 4;
    private long timelineWindowStartNanos;
    private int zoomButtonPressed;
    private long zoomButtonPressedUntil;
    private boolean textMode;
    private boolean audioTabOpen;
    private int audioListScroll;
    private AudioListEntry draggedAudio;
    private SplicerMoviePlayer.DiscAudioPlacement pendingTimelineAudio;
    private SplicerMoviePlayer.DiscAudioPlacement selectedTimelineAudio;
    private SplicerMoviePlayer.ClipMarker selectedVideoAudio;
    private SplicerMoviePlayer.DiscAudioPlacement draggedTimelineAudio;
    private boolean draggingAudioVolume;
    private float audioVolume = 1.0f;
    private boolean imageTabOpen;
    private int imageListScroll;
    private PhotoListEntry draggedPhoto;
    private SplicerMoviePlayer.ImageOverlay selectedTimelineImage;
    private long selectedImageStartNanos;
    private long selectedImageEndNanos;

    private boolean finalizeConfirmOpen;
    /**
     * Maps an edit slot to the reel id last handled for it.
     */
    private final Map<Integer, UUID> checkedLegacyDevelopedReels = new HashMap<>();

    private record AudioListEntry(int slot, ItemStack stack, ResourceLocation item, ResourceLocation sound, Component name, long durationNanos) {}

    private record PhotoListEntry(int slot, int photoIndex, ItemStack stack, Component name) {}

    /**
     * Clears all per-source editing state. The timeline window is widened to its maximum and
     * scrolled back to the start.
     */
    private void resetForSourceChange() {
        clipListScroll = 0;
        emptySourceRetryTicks = 0;
        cancelTrimMode();
        if (textMode) {
            exitTextMode();
        }
        pendingTimelineAudio = null;
        selectedTimelineAudio = null;
        selectedVideoAudio = null;
        draggedTimelineAudio = null;
        draggingAudioVolume = false;
        audioVolume = 1.0f;
        closeImageMode();
        timelineWindowMinutes = maximumTimelineWindowMinutes();
        timelineWindowStartNanos = 0L;
    }

    /**
     * Compares reel ids when present, and falls back to an item comparison
     * when neither stack has one.
     */
    private static boolean sameReel(ItemStack first, ItemStack second) {
        // Two empty stacks count as the same reel, and an empty stack never matches a filled one.
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() && second.isEmpty();
        }
        UUID firstId = VideoFilmItem.getReelId(first).orElse(null);
        UUID secondId = VideoFilmItem.getReelId(second).orElse(null);
        // When only one stack has a reel id, the result is always false.
        if (firstId == null && secondId == null) {
            return ItemStack.isSameItem(first, second);
        }
        return firstId != null && firstId.equals(secondId);
    }

    private static boolean sameFilmSources(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            if (!sameReel(first.get(index), second.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike sameFilmSources, this compares full stacks with ItemStack.matches, so count and
     * component changes also count as a difference.
     */
    private static boolean matchingFilmStacks(List<ItemStack> first, List<ItemStack> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            if (!ItemStack.matches(first.get(index), second.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies keep a snapshot that later edits to the original stacks do not alter.
     */
    private static List<ItemStack> copyFilms(List<ItemStack> films) {
        return films.stream().map(ItemStack::copy).toList();
    }

    /**
     * Stacks without a reel id are skipped, so the result can be shorter than the input and its
     * indices need not line up with slots.
     */
    private static List<UUID> reelIds(List<ItemStack> films) {
        return films.stream().map(VideoFilmItem::getReelId).flatMap(Optional::stream).toList();
    }

    /**
     * Runs only outside dedicated multiplayer and walks edit slots 0-11.
     * checkedLegacyDevelopedReels remembers the reel id already handled per slot, so repeated
     * calls do not resend the same payload.
     */
    private void migrateLegacyDevelopedReels() {
        if (RecordingStorage.isDedicatedMultiplayer(minecraft)) {
            return;
        }
        for (int slot = 0; slot < 12; slot++) {
            ItemStack stack = menu.getEditItem(slot);
            UUID itemReelId = VideoFilmItem.getReelId(stack).orElse(null);
            boolean needsIdentity = itemReelId == null;
            // Slots that are no longer developed film, or that already carry both a finalized
            // marker and a reel id, are dropped from the cache. A later stack in that slot is then
            // checked from scratch.
            if (!FilmcraftItems.isDevelopedFilm(stack) || (VideoSplicerBlockEntity.hasFinalizedMarker(stack) && itemReelId != null)) {
                checkedLegacyDevelopedReels.remove(slot);
                continue;
            }
            // A stack without a reel id never matches here. It is looked up again on every call,
            // and the payload is resent until the stack gains an id.
            if (itemReelId != null && itemReelId.equals(checkedLegacyDevelopedReels.get(slot))) {
                continue;
            }
            try {
                Path folder = RecordingStorage.findPlaybackFolder(minecraft, stack).orElse(null);
                // The slot is not cached when there is no folder, so a later call retries it.
                if (folder == null) {
                    continue;
                }
                UUID reelId = RecordingStorage.playbackKey(folder, stack);
                // A reel counts as finalized if the stack says so or if either marker file sits in
                // its playback folder.
                boolean finalized = VideoSplicerBlockEntity.isFinalized(stack)
                        || Files.isRegularFile(folder.resolve(".splicer-finalized"))
                        || Files.isRegularFile(folder.resolve(".splicer-combined"));
                checkedLegacyDevelopedReels.put(slot, reelId);
                // A stack that already has an id and is not finalized is only cached, and nothing
                // is sent for it.
                if (needsIdentity || finalized) {
                    PacketDistributor.sendToServer(
                            new MarkSplicerFinalizedPayload(menu.containerId, slot, reelId, finalized));
                }
            } catch (IOException ignored) {
                // Nothing was recorded for this slot, so a later call tries it again.
            }
        }
    }

    private void updateFilmName(ItemStack film) {
        if (filmName == null) {
            return;
        }
        boolean hasFilm = !film.isEmpty();
        filmName.active = hasFilm;
        filmName.setEditable(hasFilm);
        // In text mode the box holds other text, so only its enabled state is updated here.
        if (textMode) {
            return;
        }
        if (!hasFilm) {
            renameDirty = false;
            pendingServerName = null;
            setFilmNameValue("");
            return;
        }
        // Edits are debounced. The name is sent once 300 ms have passed since the last edit.
        if (renameDirty && Util.getMillis() - lastRenameEdit >= 300L) {
            commitFilmName();
        }
        String synchronizedName = filmCustomName(film);
        // After a rename is sent, the box is not overwritten for up to 2000 ms while waiting for
        // the server's copy of the name. A matching name ends the wait early. A mismatch after the
        // timeout is accepted.
        if (pendingServerName != null) {
            if (pendingServerName.equals(synchronizedName)) {
                pendingServerName = null;
            } else if (Util.getMillis() - renameSentAt < 2000L) {
                return;
            } else {
                pendingServerName = null;
            }
        }
        // The box takes the server name only when it is not focused and has no unsent edits, so
        // typing is never replaced.
        if (!filmName.isFocused() && !renameDirty && !filmName.getValue().equals(synchronizedName)) {
            setFilmNameValue(synchronizedName);
        }
    }

    /**
     * Returns early when the value is unchanged. updatingFilmName is true only while setValue
     * runs.
     */
    private void setFilmNameValue(String value) {
        if (filmName == null || filmName.getValue().equals(value)) {
            return;
        }
        updatingFilmName = true;
        filmName.setValue(value);
        updatingFilmName = false;
    }

    /**
     * Films without a custom name read as an empty string.
     */
    private static String filmCustomName(ItemStack film) {
        Component name = film.get(DataComponents.CUSTOM_NAME);
        return name == null ? "" : name.getString();
    }

    private void commitFilmName() {
        if (textMode || filmName == null || !renameDirty || menu.getFilm().isEmpty()) {
            return;
        }
        // The trimmed value is sent even when it is empty. It is kept as pendingServerName so
        // updateFilmName can recognise the server's echo.
        String value = filmName.getValue().trim();
        PacketDistributor.sendToServer(new RenameSplicerFilmPayload(menu.containerId, value));
        renameDirty = false;
        pendingServerName = value;
        renameSentAt = Util.getMillis();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dragged clip, audio and photo are drawn after the screen so they sit above it, and
        // the tooltip comes last so it stays on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderDraggedClip(graphics, mouseX, mouseY);
        renderDraggedAudio(graphics, mouseX, mouseY);
        renderDraggedPhoto(graphics, mouseX, mouseY);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The 424x238 texture is drawn at full size. The confirmation overlay is drawn last in
        // this method so it covers the other panels.
        graphics.blit(BACKGROUND, leftPos, topPos, 0.0f, 0.0f, 424, 238, 424, 238);
        renderFinalizationArrow(graphics);
        renderClipList(graphics);
        renderPreview(graphics);
        renderPreviewImages(graphics);
        renderPreviewText(graphics);
        renderTimeline(graphics);
        renderPlaybackButtons(graphics);
        renderTransitionControls(graphics, mouseX, mouseY);
        renderTrimControls(graphics);
        renderTextControls(graphics);
        renderAudioControls(graphics);
        renderImageControls(graphics);
        renderTimelineZoomControls(graphics);
        if (Util.getMillis() < cancelPressedUntil) {
            graphics.blit(CANCEL_BUTTON_PRESSED, leftPos + 397, topPos + 78, 0.0f, 0.0f, 22, 22, 22, 22);
        }
        if (finalizeConfirmOpen) {
            renderFinalizeConfirmation(graphics);
        }
    }

    private void renderFinalizationArrow(GuiGraphics graphics) {
        // The progress width is scaled to 24 px, and only that left part of the 24x16 sprite is
        // drawn.
        int width = menu.finalizationProgressWidth(24);
        if (width <= 0) {
            return;
        }
        graphics.blitSprite(FURNACE_PROGRESS, 24, 16, 0, 0, leftPos + 363, topPos + 215, width, 16);
    }

    private void renderFinalizeConfirmation(GuiGraphics graphics) {
        int x = leftPos + 333;
        int y = topPos;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(TRANSITION_TAB, x, y, 0.0f, 0.0f, 91, 87, 91, 87);
        // Text is wrapped at 128 px and then drawn at 0.65 scale, about 83 px, so it fits the 91
        // px tab.
        List<FormattedCharSequence> lines = font.split(Component.literal("would you like to finalize your video? you will not be able to edit your video at all."), 128);
        graphics.pose().pushPose();
        graphics.pose().translate(x + 4, y + 5, 0.0f);
        graphics.pose().scale(.65f, .65f, 1.0f);
        int lineY = 0;
        for (FormattedCharSequence line : lines) {
            // The cutoff is in scaled units. 72 * 0.65 ≈ 47, so with the 5 px offset the last line
            // ends above the buttons at y+61.
            if (lineY > 72) {
                break;
            }
            // Each line is centred within the 128 px wrap width, before scaling.
            graphics.drawString(font, line, (128 - font.width(line)) / 2, lineY, 0x373737, false);
            lineY += font.lineHeight;
        }
        graphics.pose().popPose();
        // These reuse the 22x22 button art from the background, taking the cancel button at
        // (397,78) and the region at (397,132).
        graphics.blit(BACKGROUND, x + 18, y + 61, 22, 22, 397.0f, 78.0f, 22, 22, 424, 238);
        graphics.blit(BACKGROUND, x + 52, y + 61, 22, 22, 397.0f, 132.0f, 22, 22, 424, 238);
        if (Util.getMillis() < cancelPressedUntil) {
            graphics.blit(CANCEL_BUTTON_PRESSED, x + 18, y + 61, 0.0f, 0.0f, 22, 22, 22, 22);
        }
        if (Util.getMillis() < finalizePressedUntil) {
            graphics.blit(FINALIZE_BUTTON_PRESSED, x + 52, y + 61, 0.0f, 0.0f, 22, 22, 22, 22);
        }
        RenderSystem.disableBlend();
    }

    private void renderAudioControls(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(audioTabOpen ? MUSIC_BUTTON_PRESSED : MUSIC_BUTTON, leftPos + 343, topPos + 132, 0.0f, 0.0f, 22, 22, 22, 22);
        if (!audioTabOpen) {
            RenderSystem.disableBlend();
            return;
        }
        graphics.blit(TRANSITION_TAB, leftPos + 333, topPos, 0.0f, 0.0f, 91, 87, 91, 87);
        graphics.blit(AUDIO_LIST, leftPos + 339, topPos + 7, 0.0f, 0.0f, 79, 54, 79, 54);
        List<AudioListEntry> entries = availableAudioEntries();
        // The scroll is clamped against the current entries before drawing, since the list can
        // shrink between frames.
        setAudioListScroll(audioListScroll, entries);
        for (int row = 0; row < 3; row++) {
            int index = audioListScroll + row;
            if (index >= entries.size()) {
                break;
            }
            AudioListEntry entry = entries.get(index);
            // The entry being dragged leaves its row blank while it follows the cursor.
            if (draggedAudio != null && draggedAudio.slot() == entry.slot()) {
                continue;
            }
            int y = 7 + row * 18;
            graphics.blit(AUDIO_LISTING, leftPos + 339, topPos + y, 0.0f, 0.0f, 72, 18, 72, 18);
            String name = this.font.plainSubstrByWidth(entry.name().getString(), 66);
            graphics.drawString(font, name, leftPos + 339 + 3, topPos + y + (18 - font.lineHeight) / 2, 0x373737, false);
        }
        int maximumScroll = maxAudioListScroll(entries);
        int travel = 47;
        // The thumb travels 47 px. For example, a scroll of 2 out of 4 gives 7 + round(23.5) = 31.
        double progress = maximumScroll == 0 ? 0.0 : audioListScroll / (double)maximumScroll;
        int sliderY = 7 + (int)Math.round(progress * travel);
        graphics.blit(VERTICAL_SLIDER, leftPos + 413, topPos + sliderY, 0.0f, 0.0f, 4, 7, 4, 7);
        if (selectedTimelineAudio != null || selectedVideoAudio != null) {
            int volumeTravel = 93;
            // A volume of 0..1 maps to x 207..300. For example, 0.5 gives 207 + round(46.5) = 254.
            int volumeX = 207 + Math.round(audioVolume * volumeTravel);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + volumeX, topPos + 126, 0.0f, 0.0f, 7, 4, 7, 4);
        }
        RenderSystem.disableBlend();
    }

    private void renderImageControls(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(imageTabOpen ? IMAGE_BUTTON_PRESSED : IMAGE_BUTTON, leftPos + 370, topPos + 132, 0.0f, 0.0f, 22, 22, 22, 22);
        if (!imageTabOpen) {
            RenderSystem.disableBlend();
            return;
        }
        graphics.blit(TRANSITION_TAB, leftPos + 333, topPos, 0.0f, 0.0f, 91, 87, 91, 87);
        graphics.blit(AUDIO_LIST, leftPos + 339, topPos + 7, 0.0f, 0.0f, 79, 54, 79, 54);
        List<PhotoListEntry> entries = availablePhotoEntries();
        setImageListScroll(imageListScroll, entries);
        for (int row = 0; row < 3; row++) {
            int index = imageListScroll + row;
            if (index >= entries.size()) {
                break;
            }
            PhotoListEntry entry = entries.get(index);
            if (draggedPhoto != null && draggedPhoto.slot() == entry.slot() && draggedPhoto.photoIndex() == entry.photoIndex()) {
                continue;
            }
            int y = 7 + row * 18;
            graphics.blit(AUDIO_LISTING, leftPos + 339, topPos + y, 0.0f, 0.0f, 72, 18, 72, 18);
            renderPhotograph(graphics, entry.stack(), leftPos + 339 + 1, topPos + y + 1, 16);
            String name = this.font.plainSubstrByWidth(entry.name().getString(), 50);
            graphics.drawString(font, name, leftPos + 339 + 20, topPos + y + (18 - font.lineHeight) / 2, 0x373737, false);
        }
        int maximumScroll = maxImageListScroll(entries);
        int travel = 47;
        double progress = maximumScroll == 0 ? 0.0 : imageListScroll / (double) maximumScroll;
        int sliderY = 7 + (int) Math.round(progress * travel);
        graphics.blit(VERTICAL_SLIDER, leftPos + 413, topPos + sliderY, 0.0f, 0.0f, 4, 7, 4, 7);
        if (selectedTimelineImage != null) {
            int trimTravel = 93;
            // The handles are placed proportionally over the project length. A start a quarter of
            // the way in gives 207 + round(23.25) = 230.
            int startX = 207 + (int)Math.round((double)selectedImageStartNanos / projectDurationNanos() * trimTravel);
            int endX = 207 + (int)Math.round((double)selectedImageEndNanos / projectDurationNanos() * trimTravel);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + startX, topPos + 126, 0.0f, 0.0f, 7, 4, 7, 4);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + endX, topPos + 126, 0.0f, 0.0f, 7, 4, 7, 4);
        }
        RenderSystem.disableBlend();
    }

    private void renderTimelineZoomControls(GuiGraphics graphics) {
        // The window slider shares row y+126 with the trim, volume and image sliders, so it is
        // hidden while any of those modes is active.
        if (trimActive || textMode || selectedTransition != null || audioTabOpen || imageTabOpen) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int travel = 93;
        long maximumStart = projectDurationNanos() - timelineWindowDurationNanos();
        // When the window covers the whole project there is nothing to scroll, and the thumb stays
        // at the left.
        double windowProgress = maximumStart <= 0L ? 0.0 : timelineWindowStartNanos / (double)maximumStart;
        int sliderX = 207 + (int)Math.round(windowProgress * travel);
        graphics.blit(HORIZONTAL_SLIDER, leftPos + sliderX, topPos + 126, 0.0f, 0.0f, 7, 4, 7, 4);
        if (Util.getMillis() < zoomButtonPressedUntil && zoomButtonPressed != 0) {
            // Negative values mark the left edge button at x 199, positive values the right one at
            // x 307.
            ResourceLocation pressed = zoomButtonPressed < 0 ? TRANSITION_EDGE_LEFT : TRANSITION_EDGE_RIGHT;
            int pressedX = zoomButtonPressed < 0 ? 199 : 307;
            graphics.blit(pressed, leftPos + pressedX, topPos + 123, 0.0f, 0.0f, 7, 9, 7, 9);
        }
        RenderSystem.disableBlend();
    }

}
