package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

    public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {

	private final SplicerMoviePlayer movie = new SplicerMoviePlayer();

	private List<ItemStack> observedFilms = List.of();

	private List<UUID> observedSourceReels = List.of();

	private int timelineWindowMinutes = 4;

	private long timelineWindowStartNanos;

	private int zoomButtonPressed;

	private long zoomButtonPressedUntil;

	private SimpleSoundInstance previewDiscSound;

	private final Map<ResourceLocation, CompletableFuture<RecordedOggFlacDecoder.DecodedAudio>> decodedDiscAudio = new ConcurrentHashMap<>();

	private final Map<ResourceLocation, WaveformTexture> waveformTextures = new HashMap<>();

	private final Set<ResourceLocation> pendingWaveforms = ConcurrentHashMap.newKeySet();

	private void adjustTimelineZoom(int direction) {
		// Positive direction zooms in by shortening the window one minute. From 4 minutes, +1
		// gives 3. The result stays between 1 and the current maximum.
		int nextMinutes = Math.max(1, Math.min(this.maximumTimelineWindowMinutes(), this.timelineWindowMinutes - Integer.signum(direction)));
		this.timelineWindowMinutes = nextMinutes;
		this.centerTimelineWindowOn(this.movie.currentPositionNanos());
		this.zoomButtonPressed = Integer.signum(direction);
		this.zoomButtonPressedUntil = Util.getMillis() + 140L;
		this.playClick();
	}

	private int maximumTimelineWindowMinutes() {
		// Allows 4 minutes per source reel, counting 1 to 4 reels, so the maximum is 4 to 16
		// minutes. An empty reel list still allows 4.
		int reels = Math.max(1, Math.min(4, this.observedSourceReels.size()));
		return reels * 4;
	}

	private void scrollTimelineWindowTo(double mouseX) {
		long maximumStart = this.projectDurationNanos() - this.timelineWindowDurationNanos();
		// The whole project fits in the window, so there is nothing to scroll.
		if (maximumStart <= 0L) {
			this.timelineWindowStartNanos = 0L;
			return;
		}

		// Width of the scrollbar track in pixels
		int travel = 93;
		// The cursor offset along the 93-pixel track is clamped to 0..93. At 46.5 the window
		// starts halfway through the scrollable range.
		double local = Math.max(0.0, Math.min(travel, mouseX - this.leftPos - 207.0 - 3.5));
		this.timelineWindowStartNanos = Math.max(0L, Math.min(maximumStart, Math.round((double) local / travel * maximumStart)));
	}

	private void keepPlayheadInTimelineWindow() {
		// Clamped to the last nanosecond, so a playhead at the very end still lands inside the
		// final window.
		long playhead = Math.max(0L, Math.min(this.projectDurationNanos() - 1L, this.movie.currentPositionNanos()));
		if (playhead < this.timelineWindowStartNanos || playhead >= this.timelineWindowEndNanos()) {
			this.centerTimelineWindowOn(playhead);
		}
	}

	private void centerTimelineWindowOn(long focusNanos) {
		long duration = this.timelineWindowDurationNanos();
		long maximumStart = this.projectDurationNanos() - duration;
		// When the project is shorter than the window, maximumStart is negative and the outer max
		// pins the start to 0.
		this.timelineWindowStartNanos = Math.max(0L, Math.min(maximumStart, focusNanos - duration / 2L));
	}

	private long projectDurationNanos() {
		return this.movie.projectDurationNanos();
	}

	private boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		double localX = mouseX - this.leftPos;
		double localY = mouseY - this.topPos;
		// Coordinates are relative to the screen origin, and right and bottom edges are excluded.
		return localX >= x && localX < x + width && localY >= y && localY < y + height;
	}

	private void playClick() {
		this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
	}

	    @Override
	    public void removed() {
	        this.commitFilmName();
	        if (this.previewDiscSound != null) {
	            this.minecraft.getSoundManager().stop(this.previewDiscSound);
	            this.previewDiscSound = null;
	        }
	        this.stopTimelineDiscAudio();
	        // Both waveform textures are released before the map is cleared. Otherwise their
	        // locations would be lost.
	        for (WaveformTexture waveform : this.waveformTextures.values()) {
	            this.minecraft.getTextureManager().release(waveform.location());
	            this.minecraft.getTextureManager().release(waveform.invertedLocation());
	        }
	        this.waveformTextures.clear();
	        this.pendingWaveforms.clear();
	        this.decodedDiscAudio.clear();
	        List<ItemStack> finalFilms = this.menu.getFilms();
	        // Pushes the menu's final films to the player only when they changed, and before the
	        // player is closed.
	        if (!sameFilmSources(this.observedFilms, finalFilms)) {
	            this.movie.setSourceFilms(finalFilms);
	        }
	        this.movie.close();
	        super.removed();
	    }

    private record TimelineClipBounds(int left, int width) {}

    private record AudioListEntry(int slot, ItemStack stack, ResourceLocation item, ResourceLocation sound, Component name, long durationNanos) {}

    private record PhotoListEntry(int slot, int photoIndex, ItemStack stack, Component name) {}

    private record WaveformTexture(ResourceLocation location, DynamicTexture texture, ResourceLocation invertedLocation, DynamicTexture invertedTexture, int width, int height) {}
}
