package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;
import io.github.mortuusars.exposure.world.item.PhotographItem;
import io.github.mortuusars.exposure.world.item.StackedPhotographsItem;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;

public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {

	private final SplicerMoviePlayer movie = new SplicerMoviePlayer();
	private int clipListScroll;
	private EditBox filmName;
	private long timelineWindowStartNanos;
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
	private boolean imageTabOpen;
	private int imageListScroll;
	private SplicerMoviePlayer.ImageOverlay draggedViewerImage;
	private float draggedViewerImageX;
	private float draggedViewerImageY;
	private SplicerMoviePlayer.ImageOverlay selectedTimelineImage;
	private long selectedImageStartNanos;
	private long selectedImageEndNanos;
	private int draggingImageTrimHandle;
	private SplicerMoviePlayer.ImageOverlay pendingImageOverlay;

	/**
	 * Offsets are relative to leftPos.
	 */
	private record TimelineClipBounds(int left, int width) {}

	private record AudioListEntry(
			int slot,
			ItemStack stack,
			ResourceLocation item,
			ResourceLocation sound,
			Component name,
			long durationNanos) {}

	/**
	 * photoIndex is -1 for a loose photograph, otherwise the position inside a deck.
	 */
	private record PhotoListEntry(int slot, int photoIndex, ItemStack stack, Component name) {}

	private void resetTextDraft() {
		editingTextOverlay = null;
		textPosition = SplicerMoviePlayer.TextPosition.MIDDLE;
		textFont = SplicerMoviePlayer.TextFont.DEFAULT;
		textColor = SplicerMoviePlayer.TextColor.WHITE;
		textDraft = "";
		// New text starts at the playhead (leaving at least one second) and lasts up to ten seconds.
		long playhead = Math.max(0L, Math.min(projectDurationNanos() - 1_000_000_000L, movie.currentPositionNanos()));
		textStartNanos = playhead;
		textEndNanos = Math.min(projectDurationNanos(), playhead + 10_000_000_000L);
		draggingTextHandle = 0;
		// The edit box may not exist yet when this runs, and it is reused for text entry.
		if (filmName != null) {
			setFilmNameValue("");
		}
	}

	private void editTextOverlay(SplicerMoviePlayer.TextOverlay text) {
		editingTextOverlay = text;
		textDraft = text.text();
		textPosition = text.position();
		textFont = text.font();
		textColor = text.color();
		textStartNanos = text.startNanos();
		textEndNanos = text.endNanos();
		draggingTextHandle = 0;
		if (filmName != null) {
			// Text overlays allow up to 100 characters in the shared edit box.
			filmName.setMaxLength(100);
			setFilmNameValue(textDraft);
			filmName.setFocused(true);
		}
		movie.seekTime((double) textStartNanos / projectDurationNanos());
	}

	private int closestTextHandle(double mouseX) {
		int travel = 93;
		// Handles sit on a 93 px track starting 207 px in, and 3.5 px locates the handle centre.
		// With a 20 s project, a 10 s start lands at leftPos + 257. Ties pick the start handle.
		double startX = leftPos + 207 + (double) textStartNanos / projectDurationNanos() * travel + 3.5;
		double endX = leftPos + 207 + (double) textEndNanos / projectDurationNanos() * travel + 3.5;
		return Math.abs(mouseX - startX) <= Math.abs(mouseX - endX) ? -1 : 1;
	}

	private void setTextHandle(double mouseX) {
		if (!textMode || draggingTextHandle == 0) {
			return;
		}
		int travel = 93;
		// The start stays at least 1 s before the end and not below 0. The end stays at least 1 s
		// after the start and not past the project length. Example: a 20 s project with local =
		// 46.5 gives time = 10 s.
		double local = Math.max(0.0, Math.min(travel, mouseX - leftPos - 207.0 - 3.5));
		long time = Math.round(local / travel * projectDurationNanos());
		if (draggingTextHandle < 0) {
			textStartNanos = Math.max(0L, Math.min(textEndNanos - 1_000_000_000L, time));
		} else {
			textEndNanos = Math.min(projectDurationNanos(), Math.max(textStartNanos + 1_000_000_000L, time));
		}
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Wheel over the viewer while an image is held resizes that image, and it is checked
		// before the list handlers so it takes priority. Scale moves in 0.1 steps and stays within
		// 0.25 to 3.0.
		if (imageTabOpen && draggedViewerImage != null && inside(mouseX, mouseY, 198, 13, 118, 95)) {
			int direction = (int) Math.signum(scrollY);
			if (direction != 0) {
				float scale = Math.max(0.25f,
						Math.min(3.0f, draggedViewerImage.scale() + direction * 0.1f));
				SplicerMoviePlayer.ImageOverlay updated;
				// The pending overlay is not yet in the movie, so it is rebuilt here with the new
				// scale. Committed overlays are replaced through the player instead.
				if (draggedViewerImage == pendingImageOverlay) {
					updated = new SplicerMoviePlayer.ImageOverlay(
							pendingImageOverlay.photograph().copy(),
							pendingImageOverlay.startNanos(),
							pendingImageOverlay.endNanos(),
							pendingImageOverlay.x(),
							pendingImageOverlay.y(),
							scale,
							pendingImageOverlay.fadeInSeconds(),
							pendingImageOverlay.fadeOutSeconds());
					pendingImageOverlay = updated;
				} else {
					updated = movie.updateImageOverlayScale(draggedViewerImage, scale);
				}
				if (updated != null) {
					// Overlays are tracked by identity, so every field holding the old instance
					// must be pointed at the replacement.
					if (selectedTimelineImage == draggedViewerImage) {
						selectedTimelineImage = updated;
					}
					draggedViewerImage = updated;
					// The allowed position range shrinks as the scale grows, so the held position
					// is clamped again after each resize.
					setDraggedViewerImagePosition(mouseX, mouseY);
					playClick();
				}
				return true;
			}
		}
		if (imageTabOpen && inside(mouseX, mouseY, 339, 7, 79, 54)) {
			int direction = (int) Math.signum(scrollY);
			if (direction != 0) {
				setImageListScroll(imageListScroll - direction);
				return true;
			}
		}
		if (audioTabOpen && inside(mouseX, mouseY, 339, 7, 79, 54)) {
			int direction = (int) Math.signum(scrollY);
			if (direction != 0) {
				setAudioListScroll(audioListScroll - direction);
				return true;
			}
		}
		if (inside(mouseX, mouseY, 4, 4, 174, 207)
				|| inside(mouseX, mouseY, 181, 5, 4, 132)) {
			int direction = (int) Math.signum(scrollY);
			if (direction != 0) {
				setClipScroll(clipListScroll - direction);
				return true;
			}
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	private void scrubTo(double mouseX) {
		long totalNanos = movie.totalDurationNanos();
		// A zero-length movie has no position to seek to, so the scrub is ignored rather than
		// dividing by zero.
		if (totalNanos <= 0)
			return;
		movie.seekTime((double) timelineTimestampAt(mouseX) / totalNanos);
	}

	private boolean primaryTimelineHandleAt(double mouseX, double mouseY) {
		int sliderTravel = 106;
		// Progress is relative to the visible timeline window and clamped to 0 to 1. The handle
		// therefore pins to an edge when the playhead is outside the window.
		double progress = Math.max(0.0, Math.min(1.0,
				(double) (movie.currentPositionNanos() - timelineWindowStartNanos) / timelineWindowDurationNanos()));
		int handleX = 200 + (int) Math.round(progress * sliderTravel);
		return inside(mouseX, mouseY, handleX - 2, 115, 11, 8);
	}

	private SplicerMoviePlayer.ClipMarker markerAt(int mouseX, int mouseY) {
		int y = topPos + 113;
		// Markers are hit only in the 3 px strip directly above the track, within 2 px
		// horizontally. Scanning from the end lets later markers win where they overlap.
		if (mouseY < y - 3 || mouseY >= y) {
			return null;
		}
		var markers = movie.markers();
		for (int i = markers.size() - 1; i >= 0; i--) {
			var marker = markers.get(i);
			if (!timelinePointVisible(marker.startNanos())) {
				continue;
			}
			int markerX = leftPos + timelineX(marker.startNanos());
			if (Math.abs(mouseX - markerX) <= 2) {
				return marker;
			}
		}
		return null;
	}

	private SplicerMoviePlayer.TextOverlay textIndicatorAt(int mouseX, int mouseY) {
		int y = topPos + 113;
		if (mouseY < y - 3 || mouseY >= y) {
			return null;
		}
		var overlays = movie.textOverlays();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			var overlay = overlays.get(i);
			// Either the start tick or the end tick of an overlay selects it.
			if (timelinePointVisible(overlay.startNanos()) && Math.abs(mouseX - (leftPos + timelineX(overlay.startNanos()))) <= 2
					|| timelinePointVisible(overlay.endNanos()) && Math.abs(mouseX - (leftPos + timelineX(overlay.endNanos()))) <= 2) {
				return overlay;
			}
		}
		return null;
	}

	/**
	 * Returns the source clip whose row sits under the cursor — only from rows the
	 * scrollbar has currently brought into view, not from bogus off-screen slots.
	 */
	private SplicerMoviePlayer.ClipMarker listedClipAt(int mouseX, int mouseY) {
		var markers = movie.sourceMarkers();
		for (int row = 0; row < 3; row++) {
			if (inside(mouseX, mouseY, 4,
					4 + row * 69, 174, 68)) {
				int marker = clipListScroll + row;
				// A row past the end of the source list yields null rather than an index error.
				return marker < markers.size() ? markers.get(marker) : null;
			}
		}
		return null;
	}

	private SplicerMoviePlayer.ClipMarker timelineClipAt(int mouseX, int mouseY) {
		if (!inside(mouseX, mouseY, 200, 111, 113, 11)) {
			return null;
		}
		var markers = movie.markers();
		if (markers.isEmpty()) {
			return null;
		}
		long timestamp = timelineTimestampAt(mouseX);
		for (int i = markers.size() - 1; i >= 0; i--) {
			var marker = markers.get(i);
			// The range is half-open, so a timestamp exactly at a clip's end belongs to the next
			// clip.
			if (timestamp >= marker.startNanos()
					&& timestamp < marker.startNanos() + marker.durationNanos()) {
				return marker;
			}
		}
		return null;
	}

	private SplicerMoviePlayer.ClipMarker renderedTimelineClipAt(int mouseX, int mouseY) {
		int top = topPos + 113;
		if (mouseY < top || mouseY >= top + 7) {
			return null;
		}
		var markers = movie.markers();
		for (int index = markers.size() - 1; index >= 0; index--) {
			var marker = markers.get(index);
			// Uses the drawn bounds, with the end capped at the project length. A clip with null
			// bounds, meaning no drawn box, can never be hit.
			var bounds = timelineClipBounds(marker.startNanos(),
					Math.min(projectDurationNanos(), marker.startNanos() + marker.durationNanos()));
			if (bounds != null) {
				int left = leftPos + bounds.left();
				if (mouseX >= left && mouseX < left + bounds.width()) {
					return marker;
				}
			}
		}
		return null;
	}

	private SplicerMoviePlayer.DiscAudioPlacement timelineAudioAt(int mouseX, int mouseY) {
		var sounds = movie.discAudioPlacements();
		for (int index = sounds.size() - 1; index >= 0; index--) {
			var sound = sounds.get(index);
			if (timelineAudioContains(sound, mouseX, mouseY)) {
				return sound;
			}
		}
		return null;
	}

	private boolean timelineAudioContains(
			SplicerMoviePlayer.DiscAudioPlacement sound,
			int mouseX,
			int mouseY) {
		int top = topPos + 113;
		if (mouseY < top || mouseY >= top + 7) {
			return false;
		}
		var bounds = timelineClipBounds(sound.startNanos(), sound.endNanos());
		if (bounds == null) {
			return false;
		}
		int left = leftPos + bounds.left();
		return mouseX >= left && mouseX < left + bounds.width();
	}

	private SplicerMoviePlayer.ImageOverlay timelineImageAt(int mouseX, int mouseY) {
		int top = topPos + 113;
		if (mouseY < top || mouseY >= top + 7) {
			return null;
		}
		var images = movie.imageOverlays();
		if (pendingImageOverlay != null) {
			// The selected image is measured by its in-progress trim values, so hits follow the
			// handles before the trim is saved. The pending overlay is tested before committed
			// ones.
			long start = pendingImageOverlay == selectedTimelineImage ? selectedImageStartNanos : pendingImageOverlay.startNanos();
			long end = pendingImageOverlay == selectedTimelineImage ? selectedImageEndNanos : pendingImageOverlay.endNanos();
			var bounds = timelineClipBounds(start, end);
			if (bounds != null) {
				int left = leftPos + bounds.left();
				if (mouseX >= left && mouseX < left + bounds.width()) {
					return pendingImageOverlay;
				}
			}
		}
		for (int index = images.size() - 1; index >= 0; index--) {
			var image = images.get(index);
			long start = image == selectedTimelineImage ? selectedImageStartNanos : image.startNanos();
			long end = image == selectedTimelineImage ? selectedImageEndNanos : image.endNanos();
			var bounds = timelineClipBounds(start, end);
			if (bounds != null) {
				int left = leftPos + bounds.left();
				if (mouseX >= left && mouseX < left + bounds.width()) {
					return image;
				}
			}
		}
		return null;
	}

	private void selectTimelineImage(SplicerMoviePlayer.ImageOverlay image) {
		selectedTimelineImage = image;
		selectedImageStartNanos = image.startNanos();
		selectedImageEndNanos = image.endNanos();
		draggingImageTrimHandle = 0;
		// The divisor is at least 1, so a zero-length movie cannot divide by zero.
		movie.seekTime((double) selectedImageStartNanos / Math.max(1L, movie.totalDurationNanos()));
	}

	private int closestImageTrimHandle(double mouseX) {
		int travel = 93;
		double startX = leftPos + 207
				+ (double) selectedImageStartNanos / projectDurationNanos() * travel + 3.5;
		double endX = leftPos + 207
				+ (double) selectedImageEndNanos / projectDurationNanos() * travel + 3.5;
		return Math.abs(mouseX - startX) <= Math.abs(mouseX - endX) ? -1 : 1;
	}

	private void setImageTrimHandle(double mouseX) {
		if (selectedTimelineImage == null || draggingImageTrimHandle == 0) {
			return;
		}
		int travel = 93;
		double local = Math.max(0.0, Math.min(travel, mouseX - leftPos - 207.0 - 3.5));
		long time = Math.round(local / travel * projectDurationNanos());
		// Uses the same 93 px track and 1 s minimum span as the text handles.
		if (draggingImageTrimHandle < 0) {
			selectedImageStartNanos = Math.max(0L, Math.min(selectedImageEndNanos
					- 1_000_000_000L, time));
		} else {
			selectedImageEndNanos = Math.min(projectDurationNanos(), Math.max(selectedImageStartNanos
					+ 1_000_000_000L, time));
		}
	}

	private List<AudioListEntry> availableAudioEntries() {
		if (minecraft.level == null) {
			return List.of();
		}
		var entries = new ArrayList<AudioListEntry>();
		for (int slot = 0; slot < 12; slot++) {
			var stack = menu.getSlot(slot).getItem();
			if (stack.isEmpty()) {
				continue;
			}
			// Only stacks that resolve to a jukebox song are listed, and without a level nothing
			// can be resolved.
			Holder<JukeboxSong> song = JukeboxSong.fromStack(minecraft.level.registryAccess(), stack).orElse(null);
			if (song == null) {
				continue;
			}

			var item = BuiltInRegistries.ITEM.getKey(stack.getItem());
			var sound = song.value().soundEvent().value().getLocation();
			var name = song.value().description();
			// Duration is at least 1 ns, so later divisions by it stay defined even for a
			// zero-length song.
			long durationNanos = Math.max(1L, Math.round(song.value().lengthInSeconds() * 1_000_000_000.0));
			entries.add(new AudioListEntry(slot, stack.copy(), item, sound, name, durationNanos));
		}
		return List.copyOf(entries);
	}

	private List<PhotoListEntry> availablePhotoEntries() {
		var entries = new ArrayList<PhotoListEntry>();
		for (int slot = 0; slot < 12; slot++) {
			var stack = menu.getSlot(slot).getItem();
			if (stack.isEmpty()) {
				continue;
			}
			if (stack.getItem() instanceof PhotographItem) {
				// A loose photograph uses photoIndex -1. Deck entries use their position inside
				// the deck.
				entries.add(new PhotoListEntry(slot, -1, stack.copyWithCount(1), stack.getHoverName()));
			} else if (stack.getItem() instanceof StackedPhotographsItem photoDeck) {
				var photographs = stackedPhotographs(photoDeck, stack);
				for (int index = 0; index < photographs.size(); index++) {
					var photograph = stackedPhotographStack(photographs.get(index));
					if (!photograph.isEmpty() && photograph.getItem() instanceof PhotographItem) {
						entries.add(new PhotoListEntry(slot, index, photograph.copyWithCount(1),
								photograph.getHoverName()));
					}
				}
			}
		}
		return List.copyOf(entries);
	}

	// Reads the photographs of a stack reflectively, since the accessor differs between Exposure versions.
	private static List<?> stackedPhotographs(StackedPhotographsItem photoDeck, ItemStack stack) {
		try {
			// Any reflective failure yields an empty list, so an unreadable deck simply lists no
			// photos.
			Method method = photoDeck.getClass().getMethod("getPhotographs", ItemStack.class);
			var result = method.invoke(photoDeck, stack);
			if (result instanceof List<?> list) {
				return list;
			}
			if (result == null) {
				return List.of();
			}
			// A non-list result is probed through these accessors in this order, and the first one
			// returning a List is used.
			for (String accessorName : List.of("photographsItemAndStacks", "photographsCopy", "photographs")) {
				try {
					Object value = result.getClass().getMethod(accessorName).invoke(result);
					if (value instanceof List<?> list) {
						return list;
					}
				} catch (NoSuchMethodException ignored) {
				}
			}
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | LinkageError ignored) {
		}
		return List.of();
	}

	private static ItemStack stackedPhotographStack(Object photograph) {
		if (photograph instanceof ItemStack stack) {
			return stack;
		}
		if (photograph == null) {
			return ItemStack.EMPTY;
		}
		try {
			// Entries that are not stacks themselves are unwrapped via getItemStack. Anything else
			// counts as empty.
			Object value = photograph.getClass().getMethod("getItemStack").invoke(photograph);
			return value instanceof ItemStack stack ? stack : ItemStack.EMPTY;
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | LinkageError exception) {
			return ItemStack.EMPTY;
		}
	}

	private PhotoListEntry photoEntryAt(int mouseX, int mouseY) {
		// Rows span only 72 of the list area's 79 px width. Rows are 18 px tall and three are
		// visible.
		if (!imageTabOpen || !inside(mouseX, mouseY, 339,
				7, 72, 54)) {
			return null;
		}
		int row = (mouseY - topPos - 7) / 18;
		if (row < 0 || row >= 3) {
			return null;
		}
		var entries = availablePhotoEntries();
		int index = imageListScroll + row;
		return index >= 0 && index < entries.size() ? entries.get(index) : null;
	}

	private void setImageListScroll(int requested) {
		setImageListScroll(requested, availablePhotoEntries());
	}

	private void setImageListScroll(int requested, List<PhotoListEntry> entries) {
		int maximum = maxImageListScroll(entries);
		imageListScroll = Math.max(0, Math.min(maximum, requested));
	}

	private static int maxImageListScroll(List<PhotoListEntry> entries) {
		// Three rows are visible, so five entries allow a scroll of at most 2.
		return Math.max(0, entries.size() - 3);
	}

	private void scrollImageListTo(double mouseY) {
		int maximum = maxImageListScroll(availablePhotoEntries());
		if (maximum == 0) {
			imageListScroll = 0;
			return;
		}
		int thumbHeight = 7;
		int travel = 54 - thumbHeight;
		// The 7 px thumb is centred on the cursor across 47 px of travel. With a maximum of 2, a
		// cursor 23.5 px down the travel maps to scroll 1.
		double local = Math.max(0.0, Math.min(travel, mouseY - topPos - 7 - thumbHeight / 2.0));
		imageListScroll = (int) Math.round(local / travel * maximum);
	}

	private SplicerMoviePlayer.ImageOverlay previewImageAt(int mouseX, int mouseY) {
		if (!inside(mouseX, mouseY, 198, 13, 118, 95)) {
			return null;
		}
		if (pendingImageOverlay != null && imageActiveAt(pendingImageOverlay, movie.currentPositionNanos())
				&& previewImageContains(pendingImageOverlay, mouseX, mouseY)) {
			return pendingImageOverlay;
		}
		var images = movie.activeImageOverlays();
		for (int index = images.size() - 1; index >= 0; index--) {
			var image = images.get(index);
			if (previewImageContains(image, mouseX, mouseY)) {
				return image;
			}
		}
		return null;
	}

	private boolean previewImageContains(SplicerMoviePlayer.ImageOverlay image, int mouseX, int mouseY) {
		int centerX = leftPos + 198 + Math.round(image.x() * 118.0F);
		int centerY = topPos + 13 + Math.round(image.y() * 95.0F);
		// This is the half-extent in pixels, never below 4. At scale 1 it is 22, giving a 44 px
		// square hit box centred on the image.
		int size = Math.max(4, Math.round(44F * image.scale()) / 2);
		return mouseX >= centerX - size && mouseX < centerX + size
				&& mouseY >= centerY - size && mouseY < centerY + size;
	}

	private void setDraggedViewerImagePosition(double mouseX, double mouseY) {
		float scale = draggedViewerImage == null ? 1.0f : draggedViewerImage.scale();
		// These are half the image size as a fraction of the viewer. 44 * scale px is divided by
		// twice the viewer's 118 x 95 px. At scale 1, halfWidth is about 0.186, so the centre
		// stays between 0.186 and 0.814 and the image never leaves the viewer.
		float halfWidth = 44F * scale / 236.0F;
		float halfHeight = 44F * scale / 190.0F;
		float x = (float) ((mouseX - leftPos - 198.0) / 118.0);
		float y = (float) ((mouseY - topPos - 13.0) / 95.0);
		draggedViewerImageX = Math.max(halfWidth, Math.min(1.0f - halfWidth, x));
		draggedViewerImageY = Math.max(halfHeight, Math.min(1.0f - halfHeight, y));
	}

	private AudioListEntry audioEntryAt(int mouseX, int mouseY) {
		if (!audioTabOpen || !inside(mouseX, mouseY, 339,
				7, 72, 54)) {
			return null;
		}
		int row = (mouseY - topPos - 7) / 18;
		if (row < 0 || row >= 3) {
			return null;
		}
		var entries = availableAudioEntries();
		int index = audioListScroll + row;
		return index >= 0 && index < entries.size() ? entries.get(index) : null;
	}

}
