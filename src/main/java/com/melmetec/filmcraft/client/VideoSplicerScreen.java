/*
 * Client screen for the video splicer menu. It draws a fixed 424 by 238 panel with a scrollable
 * list of source clips, a preview viewport fed by a SplicerMoviePlayer, a zoomable timeline, and
 * tool modes for transitions, trimming, text, music discs and photographs. Mouse clicks on the
 * tool buttons close the other tool modes before opening their own. Each client tick compares the
 * menu's film stacks with a snapshot and reloads the player when they change, then ticks the
 * player and keeps one streaming sound channel per disc placement under the playhead. The mouse
 * handlers check regions in a fixed priority order and share many drag and selection fields. New
 * audio and image placements stay only in this screen until the finalize button commits them to
 * the player, and removed() releases sounds, waveform textures and the player.
 */
package com.melmetec.filmcraft.client;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.MarkSplicerFinalizedPayload;
import com.melmetec.filmcraft.network.RenameSplicerFilmPayload;
import com.melmetec.filmcraft.network.SplicerRenderResultPayload;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;
import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import io.github.mortuusars.exposure.ExposureClient;
import io.github.mortuusars.exposure.world.item.PhotographItem;
import io.github.mortuusars.exposure.world.item.StackedPhotographsItem;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {

    /**
     * One music disc row of the audio tab: the edit slot it came from, a copy of the stack, the
     * item and sound ids, the song description and its length in nanoseconds, which becomes the
     * default placement length when the row is dropped on the timeline.
     */
    private record AudioListEntry(int slot, ItemStack stack, ResourceLocation item,
                                  ResourceLocation sound, Component name, long durationNanos) {}

	/**
	 * One photograph row of the image tab. photoIndex is -1 for a single photograph item and the
	 * position inside the deck for a stacked deck, so a slot and index pair identifies the row
	 * that renderImageControls hides while it is dragged.
	 */
	private record PhotoListEntry(int slot, int photoIndex, ItemStack stack, Component name) {}

    /**
     * A pair of registered dynamic textures for one sound's waveform, normal and color-inverted,
     * both WAVEFORM_WIDTH by WAVEFORM_HEIGHT. The inverted texture is swapped in to blink the
     * selected audio bar; both locations are released when the entry is replaced or the screen is
     * removed.
     */
    private record WaveformTexture(ResourceLocation location,
                                   DynamicTexture texture,
                                   ResourceLocation invertedLocation,
                                   DynamicTexture invertedTexture,
                                   int width,
                                   int height) {}
    /**
     * Sampled as a 424 by 238 texture; renderFinalizeConfirmation also copies the cancel and
     * finalize button art out of it at 397,78 and 397,132.
     */
    private static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_gui.png");
    private static final ResourceLocation FURNACE_PROGRESS =
            ResourceLocation.withDefaultNamespace("container/furnace/burn_progress");
    private static final ResourceLocation PAUSE =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_pause.png");
    private static final ResourceLocation HORIZONTAL_SLIDER =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_slider_horizontal.png");
    private static final ResourceLocation VERTICAL_SLIDER =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_slider_vertical.png");
    private static final ResourceLocation CLIP_LIST_FILM =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_clip_list_film.png");
    private static final ResourceLocation INDICATOR_FILM =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_indicator_film.png");
    private static final ResourceLocation INDICATOR_MUSIC =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_indicator_music.png");
    private static final ResourceLocation TRANSITION_BUTTON =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_button.png");
    private static final ResourceLocation TRANSITION_BUTTON_PRESSED =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_button_pressed.png");
    private static final ResourceLocation TRIM_BUTTON_PRESSED =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_trim_button_pressed.png");
    private static final ResourceLocation FINALIZE_BUTTON_PRESSED =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_finalize_button_pressed.png");
    private static final ResourceLocation CANCEL_BUTTON_PRESSED =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_cancel_button_pressed.png");
    private static final ResourceLocation TEXT_BUTTON =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_button.png");
    private static final ResourceLocation TEXT_BUTTON_PRESSED =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_button_pressed.png");
    private static final ResourceLocation INDICATOR_TEXT =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_indicator_text.png");
    private static final ResourceLocation MUSIC_BUTTON =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_music_button.png");
    private static final ResourceLocation MUSIC_BUTTON_PRESSED =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_music_button_pressed.png");
    private static final ResourceLocation AUDIO_LIST =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_audio_list.png");
    private static final ResourceLocation AUDIO_LISTING =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_audio_listing.png");
    private static final ResourceLocation IMAGE_BUTTON =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_image_button.png");
    private static final ResourceLocation IMAGE_BUTTON_PRESSED =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_image_button_pressed.png");
    private static final ResourceLocation TRANSITION_TAB =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_tab.png");
    private static final ResourceLocation TRANSITION_EDGE_LEFT =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_edge_left.png");
    private static final ResourceLocation TRANSITION_EDGE_RIGHT =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_edge_right.png");
    /**
     * This array and TRANSITION_HOVERED are indexed in step with TRANSITION_TYPES: entry i is
     * drawn for, and hit-tested as, TRANSITION_TYPES[i], so reordering one array without the
     * others mislabels the options.
     */
    private static final ResourceLocation[] TRANSITION_NORMAL = {
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_cross_fade.png"),
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_fade_black.png"),
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_fade_white.png")
    };
    private static final ResourceLocation[] TRANSITION_HOVERED = {
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_cross_fade_hovered.png"),
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_fade_black_hovered.png"),
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_transition_fade_white_hovered.png")
    };
    /**
     * Indexed in step with TEXT_POSITIONS and TEXT_POSITION_PRESSED: the pressed variant at index
     * i is shown while textPosition equals TEXT_POSITIONS[i].
     */
    private static final ResourceLocation[] TEXT_POSITION_NORMAL = {
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_top.png"),
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_middle.png"),
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_bottom.png")
    };
    private static final ResourceLocation[] TEXT_POSITION_PRESSED = {
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_top_pressed.png"),
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_middle_pressed.png"),
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/splicer_text_bottom_pressed.png")
    };
    private static final SplicerMoviePlayer.TextPosition[] TEXT_POSITIONS = {SplicerMoviePlayer.TextPosition.TOP, SplicerMoviePlayer.TextPosition.MIDDLE, SplicerMoviePlayer.TextPosition.BOTTOM};
    /**
     * Cross fade is first on purpose: when a simple fade target is set, the option loops run to a
     * count of 1, so only index 0 is drawn and clickable.
     */
    private static final SplicerMoviePlayer.TransitionType[] TRANSITION_TYPES = {
            SplicerMoviePlayer.TransitionType.CROSS_FADE,
            SplicerMoviePlayer.TransitionType.FADE_TO_BLACK,
            SplicerMoviePlayer.TransitionType.FADE_TO_WHITE
    };

    /**
     * The coordinates that follow are offsets from the panel's top-left corner. Drawing adds
     * leftPos and topPos to them, and inside() subtracts those from the mouse before comparing, so
     * both sides agree on the same local layout.
     */
    private static final int GUI_WIDTH = 424;
    private static final int GUI_HEIGHT = 238;
    private static final int FINALIZATION_ARROW_X = 363;
    private static final int FINALIZATION_ARROW_Y = 215;
    private static final int FINALIZATION_ARROW_WIDTH = 24;
    private static final int FINALIZATION_ARROW_HEIGHT = 16;
    private static final int CLIP_LIST_X = 4;
    private static final int CLIP_LIST_FIRST_Y = 4;
    /**
     * Rows are 69 apart while each strip is 68 tall, leaving a 1 pixel gap; renderClipList and
     * listedClipAt use the same stride, so the row that is hit is the row that is drawn.
     */
    private static final int CLIP_LIST_ROW_STRIDE = 69;
    private static final int CLIP_LIST_WIDTH = 174;
    private static final int CLIP_LIST_HEIGHT = 68;
    private static final int CLIP_FRAME_FIRST_X = 10;
    private static final int CLIP_FRAME_FIRST_Y = 12;
    private static final int CLIP_FRAME_STRIDE = 55;
    private static final int CLIP_FRAME_SIZE = 52;
    private static final int VISIBLE_CLIPS = 3;
    /**
     * The clip scrollbar is 132 tall with a 7 pixel thumb, so the thumb travels 125 pixels, the
     * literal used in renderClipList and scrollClipsTo.
     */
    private static final int VERTICAL_TRACK_X = 181;
    private static final int VERTICAL_TRACK_Y = 5;
    private static final int VERTICAL_TRACK_WIDTH = 4;
    private static final int VERTICAL_TRACK_HEIGHT = 132;
    private static final int VERTICAL_SLIDER_WIDTH = 4;
    private static final int VERTICAL_SLIDER_HEIGHT = 7;
    private static final int PREVIEW_X = 198;
    private static final int PREVIEW_Y = 13;
    private static final int PREVIEW_WIDTH = 118;
    private static final int PREVIEW_HEIGHT = 95;
    private static final int REVERSE_X = 191;
    private static final int FORWARD_X = 315;
    private static final int BUTTON_Y = 113;
    private static final int BUTTON_WIDTH = 7;
    private static final int BUTTON_HEIGHT = 9;
    /**
     * TRACK_* is the timeline with its frame, used for hit tests; TRACK_CONTENT_* is the inner
     * strip where clip tiles, audio bars, image bars and markers are drawn.
     */
    private static final int TRACK_X = 200;
    private static final int TRACK_Y = 111;
    private static final int TRACK_WIDTH = 113;
    private static final int TRACK_HEIGHT = 11;
    private static final int TRACK_CONTENT_X = 201;
    private static final int TRACK_CONTENT_Y = 113;
    private static final int TRACK_CONTENT_WIDTH = 111;
    private static final int TRACK_CONTENT_HEIGHT = 7;
    private static final int INDICATOR_WIDTH = 5;
    private static final int INDICATOR_HEIGHT = 3;
    private static final int SLIDER_WIDTH = 7;
    private static final int SLIDER_HEIGHT = 4;
    private static final int SLIDER_Y = 117;
    private static final int NAME_X = 183;
    private static final int NAME_Y = 142;
    private static final int NAME_WIDTH = 144;
    private static final int NAME_HEIGHT = 11;
    /**
     * A rename packet is sent only after the name box has gone this long without an edit;
     * updateFilmName checks this on each tick.
     */
    private static final long RENAME_DEBOUNCE_MILLIS = 300L;
    private static final int TRANSITION_BUTTON_X = 370;
    private static final int TRANSITION_BUTTON_Y = 105;
    private static final int TRANSITION_BUTTON_SIZE = 22;
    private static final int TRANSITION_TAB_X = 333;
    private static final int TRANSITION_TAB_Y = 0;
    private static final int TRANSITION_TAB_WIDTH = 91;
    private static final int TRANSITION_TAB_HEIGHT = 87;
    private static final int TRANSITION_OPTION_X = 351;
    private static final int TRANSITION_OPTION_FIRST_Y = 7;
    private static final int TRANSITION_OPTION_STRIDE = 27;
    private static final int TRANSITION_OPTION_WIDTH = 54;
    private static final int TRANSITION_OPTION_HEIGHT = 18;
    /**
     * Time for a transition option's hover highlight to fade fully in or out; each frame moves it
     * by the elapsed time over this value.
     */
    private static final long TRANSITION_FADE_MILLIS = 180L;
    /**
     * The two small edge buttons under the timeline are shared: they pick the transition edge,
     * change the zoom, or cycle text font and color, depending on the mode. The pressed right-hand
     * art is drawn at RIGHT_PRESSED_X, 2 pixels left of its hit area at RIGHT_X.
     */
    private static final int TRANSITION_EDGE_LEFT_X = 199;
    private static final int TRANSITION_EDGE_RIGHT_X = 309;
    private static final int TRANSITION_EDGE_RIGHT_PRESSED_X = 307;
    private static final int TRANSITION_EDGE_BUTTON_Y = 123;
    private static final int TRANSITION_EDGE_BUTTON_WIDTH = 7;
    private static final int TRANSITION_EDGE_BUTTON_HEIGHT = 9;
    /**
     * The strip under the timeline is 100 pixels wide and its thumb 7, so every handle on it
     * travels 93 pixels, the literal repeated in the render and drag methods.
     */
    private static final int TRANSITION_DURATION_TRACK_X = 207;
    private static final int TRANSITION_DURATION_TRACK_Y = 124;
    private static final int TRANSITION_DURATION_TRACK_WIDTH = 100;
    private static final int TRANSITION_DURATION_TRACK_HEIGHT = 7;
    private static final int TRANSITION_DURATION_SLIDER_Y = 126;
    private static final int TRIM_BUTTON_X = 343;
    private static final int TRIM_BUTTON_Y = 105;
    private static final int EFFECT_BUTTON_SIZE = 22;
    private static final int FINALIZE_BUTTON_X = 397;
    private static final int FINALIZE_BUTTON_Y = 132;
    private static final int CANCEL_BUTTON_X = 397;
    private static final int CANCEL_BUTTON_Y = 78;
    private static final int TEXT_BUTTON_X = 397;
    private static final int TEXT_BUTTON_Y = 105;
    private static final int TEXT_OPTION_X = 367;
    private static final int TEXT_OPTION_FIRST_Y = 7;
    private static final int TEXT_OPTION_STRIDE = 26;
    private static final int TEXT_OPTION_SIZE = 22;
    private static final int MUSIC_BUTTON_X = 343;
    private static final int MUSIC_BUTTON_Y = 132;
    private static final int IMAGE_BUTTON_X = 370;
    private static final int IMAGE_BUTTON_Y = 132;
    private static final int AUDIO_LIST_X = 339;
    private static final int AUDIO_LIST_Y = 7;
    private static final int AUDIO_LIST_WIDTH = 79;
    private static final int AUDIO_LIST_HEIGHT = 54;
    private static final int AUDIO_LISTING_WIDTH = 72;
    private static final int AUDIO_LISTING_HEIGHT = 18;
    private static final int AUDIO_VISIBLE_LISTINGS = 3;
    private static final int AUDIO_SLIDER_X = 413;
    private static final int WAVEFORM_WIDTH = 256;
    private static final int WAVEFORM_HEIGHT = 7;
    /**
     * The trim track covers the same strip as the transition duration track, the zoom scrollbar
     * and the volume slider; only the active tool reads clicks on it.
     */
    private static final int TRIM_TRACK_X = 207;
    private static final int TRIM_TRACK_Y = 123;
    private static final int TRIM_TRACK_WIDTH = 100;
    private static final int TRIM_TRACK_HEIGHT = 9;
    private static final int TRIM_CONTENT_Y = 124;
    private static final int TRIM_CONTENT_HEIGHT = 7;
    private static final int TRIM_SLIDER_Y = 126;
    /**
     * adjustTimelineZoom never narrows the window below this many minutes.
     */
    private static final int MIN_TIMELINE_WINDOW_MINUTES = 1;
    /**
     * Each loaded reel adds this many minutes to the widest zoom window; for example three reels
     * allow a 12 minute window.
     */
    private static final int MINUTES_PER_REEL = 4;
    private static final int MAX_TIMELINE_WINDOW_MINUTES = 4;
    private static final long NANOS_PER_MINUTE = 60_000_000_000L;
    /**
     * Shortest text overlay; resetTextDraft and setTextHandle keep the draft's start and end at
     * least this far apart.
     */
    private static final long TEXT_MIN_DURATION_NANOS = 1_000_000_000L;
    /**
     * On-screen size in pixels of an image overlay at scale 1; the overlay's scale multiplies it
     * and drawing never goes below 8 pixels.
     */
    private static final int PREVIEW_IMAGE_SIZE = 44;

    /**
     * Holds the clips, overlays, audio placements and playback position that this screen shows and
     * edits; bound to the splicer in init and closed in removed.
     */
    private final SplicerMoviePlayer movie = new SplicerMoviePlayer();
    /**
     * Copies of the menu's film stacks as of the last tick, compared on each tick to tell a reel
     * swap from a change in stack data.
     */
    private List<ItemStack> observedFilms = List.of();
    /**
     * Reel ids of observedFilms; their count sets the widest zoom window.
     */
    private List<UUID> observedSourceReels = List.of();
    /**
     * Ticks counted while films are present but the player has no clips and is not loading; at 40
     * the sources are handed to the player again.
     */
    private int emptySourceRetryTicks;
    private boolean draggingTimeline;
    private boolean draggingClipSlider;
    private int clipListScroll;
    private EditBox filmName;
    private boolean updatingFilmName;
    private boolean renameDirty;
    private long lastRenameEdit;
    private long renameSentAt;
    private String pendingServerName;
    /**
     * Source clip dragged from the list; set from press to release, drawn under the cursor, and
     * added to the timeline if released over it.
     */
    private SplicerMoviePlayer.ClipMarker draggedClip;
    /**
     * Timeline clip grabbed by its start marker. While set, its marker and tiles draw at
     * dragTimestamp() instead of the stored start; on release it is either moved or, if the cursor
     * never moved, the player seeks to it.
     */
    private SplicerMoviePlayer.ClipMarker draggedTimelineMarker;
    /**
     * Where the grabbed marker would land, as a fraction of the project duration, already
     * constrained by the player.
     */
    private double timelineMarkerDragPosition;
    private double timelineMarkerDragStartX;
    private boolean timelineMarkerDragMoved;
    private boolean transitionTabOpen;
    /**
     * Transition type picked in the tab; null means none is picked, which is also a condition for
     * the zoom controls and the finalize dialog.
     */
    private SplicerMoviePlayer.TransitionType selectedTransition;
    /**
     * Targets for fades on audio, text or image, captured when the tab opens; at most one is set,
     * chosen in that order. Any one of them limits the tab to cross fade and routes the finalize
     * button to applySimpleTransition.
     */
    private SplicerMoviePlayer.DiscAudioPlacement transitionAudioTarget;
    private SplicerMoviePlayer.TextOverlay transitionTextTarget;
    private SplicerMoviePlayer.ImageOverlay transitionImageTarget;
    /**
     * Highlight alpha from 0 to 1 for each transition option, animated each frame in
     * renderTransitionControls.
     */
    private final float[] transitionHover = new float[TRANSITION_TYPES.length];
    private long lastTransitionAnimationMillis;
    /**
     * From 1 to 10 seconds, set by the duration slider.
     */
    private int transitionDurationSeconds = 1;
    /**
     * Which end of a clip or overlay a transition or fade applies to, chosen with the edge
     * buttons.
     */
    private SplicerMoviePlayer.TransitionEdge transitionEdge = SplicerMoviePlayer.TransitionEdge.END;
    private boolean draggingTransitionDuration;
    /**
     * trimActive means the trim tool is on; trimSelection and trimMarker are set once a clip is
     * picked, audioTrimTarget when trimming disc audio, and the code sets one kind or the other.
     */
    private boolean trimActive;
    private SplicerMoviePlayer.TrimSelection trimSelection;
    private SplicerMoviePlayer.ClipMarker trimMarker;
    /**
     * trimStartFrame is the first kept frame and trimEndFrame is one past the last; setTrimHandle
     * keeps start below end and end at most the source frame count.
     */
    private int trimStartFrame;
    private int trimEndFrame;
    /**
     * -1 while dragging the start handle, 1 for the end handle, 0 for none; draggingTextHandle and
     * draggingImageTrimHandle use the same values.
     */
    private int draggingTrimHandle;
    private SplicerMoviePlayer.DiscAudioPlacement audioTrimTarget;
    /**
     * Kept range inside the source disc audio in nanoseconds; the trim tool edits only the end.
     */
    private long audioTrimStartNanos;
    private long audioTrimEndNanos;
    /**
     * Millisecond times until which the finalize and cancel buttons show pressed art, set to now
     * plus 160 after a press.
     */
    private long finalizePressedUntil;
    private long cancelPressedUntil;
    /**
     * Zoom window length in minutes; the window covers the smaller of this and the project length,
     * starting at timelineWindowStartNanos.
     */
    private int timelineWindowMinutes = 4;
    private long timelineWindowStartNanos;
    /**
     * -1 or 1 for the edge button to flash until zoomButtonPressedUntil; the text font and color
     * buttons set it too.
     */
    private int zoomButtonPressed;
    private long zoomButtonPressedUntil;
    private boolean draggingTimelineWindow;
    private boolean textMode;
    /**
     * Text being edited in text mode, kept current by the name box's responder.
     */
    private String textDraft = "";
    private SplicerMoviePlayer.TextPosition textPosition = SplicerMoviePlayer.TextPosition.MIDDLE;
    private SplicerMoviePlayer.TextFont textFont = SplicerMoviePlayer.TextFont.DEFAULT;
    private SplicerMoviePlayer.TextColor textColor = SplicerMoviePlayer.TextColor.WHITE;
    /**
     * The draft overlay's time range in project nanoseconds.
     */
    private long textStartNanos;
    private long textEndNanos;
    private int draggingTextHandle;
    /**
     * Saved overlay being edited, or null when the draft creates a new one. While set, the saved
     * copy is hidden from the preview and its timeline markers so the draft shows alone.
     */
    private SplicerMoviePlayer.TextOverlay editingTextOverlay;
    private boolean audioTabOpen;
    private int audioListScroll;
    private boolean draggingAudioSlider;
    private AudioListEntry draggedAudio;
    /**
     * Audio dropped on the timeline but not yet added to the player; drawn and draggable,
     * committed by the finalize button, and discarded when music mode closes.
     */
    private SplicerMoviePlayer.DiscAudioPlacement pendingTimelineAudio;
    /**
     * Target of the volume slider: either a disc placement or a clip's own audio; selecting one
     * clears the other.
     */
    private SplicerMoviePlayer.DiscAudioPlacement selectedTimelineAudio;
    private SplicerMoviePlayer.ClipMarker selectedVideoAudio;
    private SplicerMoviePlayer.DiscAudioPlacement draggedTimelineAudio;
    /**
     * Start shown while a bar is dragged; the placement's stored start stays unchanged until
     * release.
     */
    private long draggedTimelineAudioStartNanos;
    /**
     * Distance from the bar's start to the grab point, held constant while dragging so the bar
     * does not jump under the cursor.
     */
    private long audioDragOffsetNanos;
    private boolean draggingAudioVolume;
    /**
     * Slider value from 0 to 1, loaded from the selection and written back to it on release.
     */
    private float audioVolume = 1.0F;
    /**
     * Sound started when a disc row is pressed; stopped when another preview starts, when the disc
     * is dropped, when music mode closes and when the screen is removed.
     */
    private SimpleSoundInstance previewDiscSound;

    /**
     * One channel per disc placement now playing. Keyed by identity, so a replacement placement
     * the player returns is a separate key; stopTimelineDiscAudio empties it.
     */
    private final Map<SplicerMoviePlayer.DiscAudioPlacement, DiscChannelPlayback> timelineDiscSounds = new IdentityHashMap<>();
    /**
     * Decoded PCM per sound event, cached as futures so each sound is decoded once while the
     * screen is open; cleared in removed.
     */
    private final Map<ResourceLocation, CompletableFuture<RecordedOggFlacDecoder.DecodedAudio>> decodedDiscAudio = new ConcurrentHashMap<>();
    /**
     * Playhead at the last audio sync, or -1 when none, used to detect backward seeks and jumps.
     */
    private long lastDiscTimelinePosition = -1L;

    /**
     * Waveform textures by sound event; pendingWaveforms holds events whose decode is in flight,
     * so each is requested only once.
     */
    private final Map<ResourceLocation, WaveformTexture> waveformTextures = new HashMap<>();
    private final Set<ResourceLocation> pendingWaveforms = ConcurrentHashMap.newKeySet();
    private boolean imageTabOpen;
    private int imageListScroll;
    private boolean draggingImageSlider;
    private PhotoListEntry draggedPhoto;
    /**
     * Image overlay being moved inside the preview, with its live normalized position in the next
     * two fields until release; it is also the target of scroll-wheel scaling.
     */
    private SplicerMoviePlayer.ImageOverlay draggedViewerImage;
    private float draggedViewerImageX;
    private float draggedViewerImageY;
    private SplicerMoviePlayer.ImageOverlay selectedTimelineImage;
    /**
     * In-progress time range of the selected image, shown instead of its stored times until a trim
     * or move is committed on release.
     */
    private long selectedImageStartNanos;
    private long selectedImageEndNanos;
    private int draggingImageTrimHandle;
    private SplicerMoviePlayer.ImageOverlay draggedTimelineImage;
    /**
     * Distance from the image's start to the grab point on the timeline.
     */
    private long imageDragOffsetNanos;
    /**
     * Image dropped on the timeline but not in the player yet; committed by the finalize button
     * and discarded by closeImageMode.
     */
    private SplicerMoviePlayer.ImageOverlay pendingImageOverlay;
    /**
     * While true, the confirmation panel is drawn and mouseClicked handles nothing else.
     */
    private boolean finalizeConfirmOpen;
    /**
     * Slot index to the reel id already examined by migrateLegacyDevelopedReels, so a film with an
     * id is looked up once per id.
     */
    private final Map<Integer, UUID> checkedLegacyDevelopedReels = new HashMap<>();

    /**
     * Sets the panel size before init, so AbstractContainerScreen centers a 424 by 238 panel when
     * it computes leftPos and topPos.
     */
    public VideoSplicerScreen(VideoSplicerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = GUI_WIDTH;
        imageHeight = GUI_HEIGHT;
    }

    /**
     * Runs when the screen opens and on each resize. It binds the player to the menu's container
     * id, dimension and block position and rebuilds the name box; because textMode outlives a
     * resize, the rebuilt box gets the draft and the 100 character limit in text mode.
     */
    @Override
    protected void init() {
        super.init();
        // Without a level there is no dimension, so the player is left unbound.
        if (minecraft.level != null) {
            movie.bindSplicer(menu.containerId, minecraft.level.dimension().location(), menu.splicerPos());
        }
        filmName = new EditBox(font, leftPos + NAME_X, topPos + NAME_Y, NAME_WIDTH, NAME_HEIGHT,
                Component.literal("Rename film"));
        filmName.setBordered(false);
        // The box rejects input past 50 characters for film names and 100 for text overlay drafts.
        filmName.setMaxLength(textMode ? 100 : 50);
        filmName.setTextColor(3618615);
        filmName.setTextColorUneditable(5524539);
        filmName.setTextShadow(false);
        // Going through setFilmNameValue keeps the responder from treating the initial value as a
        // rename.
        setFilmNameValue(textMode ? textDraft : filmCustomName(menu.getFilm()));
        // The edit box doubles as the text overlay input while text mode is active.
        filmName.setResponder(value -> {
            // Values set by setFilmNameValue are ignored here.
            if (updatingFilmName) {
                return;
            }
            if (textMode) {
                textDraft = value;
                return;
            }
            // A user edit marks a rename; updateFilmName sends it once 300 ms pass without another
            // edit.
            renameDirty = true;
            lastRenameEdit = Util.getMillis();
        });
        addRenderableWidget(filmName);
    }

    /**
     * Runs once per client tick in this order: migrate developed reels, reconcile film sources
     * with the player, retry empty loads, tick the player, sync disc audio to the new position,
     * reclamp list scrolls because slot contents may have changed, follow the playhead, then sync
     * the name box.
     */
    @Override
    protected void containerTick() {
        migrateLegacyDevelopedReels();
        List<ItemStack> films = menu.getFilms();
        ItemStack film = films.isEmpty() ? ItemStack.EMPTY : films.getFirst();
        // sameSources compares reel identity slot by slot; stackChanged compares whole stacks with
        // their components. Renaming a film changes the stack but not the reel, so the player gets
        // the new films without a UI reset.
        boolean sameSources = sameFilmSources(observedFilms, films);
        boolean stackChanged = !matchingFilmStacks(observedFilms, films);
        // While rendering the snapshot still updates but the player is not reloaded, so changes
        // made during rendering do not trigger a reset afterward.
        if (menu.isRendering()) {
            observedFilms = copyFilms(films);
            observedSourceReels = reelIds(films);
        } else if (!sameSources) {
            observedFilms = copyFilms(films);
            observedSourceReels = reelIds(films);
            // The snapshot and reel ids are stored first, so resetForSourceChange sizes the zoom
            // window from the new reel count.
            resetForSourceChange();
            movie.setSourceFilms(films);
        } else if (stackChanged) {
            observedFilms = copyFilms(films);
            observedSourceReels = reelIds(films);
            movie.setSourceFilms(films);
        }
        // Films are present but no clips loaded: reload the sources every 40 ticks.
        if (!films.isEmpty() && !movie.loading() && !movie.hasSourceClips()) {
            // The counter advances only outside rendering; at the standard 20 ticks per second, 40
            // ticks is about two seconds between retries.
            if (!menu.isRendering() && ++emptySourceRetryTicks >= 40) {
                emptySourceRetryTicks = 0;
                movie.setSourceFilms(films);
            }
        } else {
            emptySourceRetryTicks = 0;
        }
        // The player ticks before the audio sync so channels follow this tick's position.
        movie.tick();
        syncTimelineDiscAudio();
        if (audioTabOpen) {
            setAudioListScroll(audioListScroll);
        }
        if (imageTabOpen) {
            setImageListScroll(imageListScroll);
        }
        // During playback the window recenters when the playhead leaves it, except while the user
        // is dragging the window scrollbar.
        if (!draggingTimelineWindow && movie.direction() != 0) {
            keepPlayheadInTimelineWindow();
        }
        updateFilmName(film);
    }

    /**
     * Drops all state tied to the old sources: list scroll, retry counter, trim, text mode, audio
     * selections and volume, image mode, and the zoom, which returns to the widest window for the
     * current reel count starting at zero.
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
        // Two empty stacks are the same source; an empty and a filled stack are not.
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() && second.isEmpty();
        }
        UUID firstId = VideoFilmItem.getReelId(first).orElse(null);
        UUID secondId = VideoFilmItem.getReelId(second).orElse(null);
        if (firstId == null && secondId == null) {
            return ItemStack.isSameItem(first, second);
        }
        // If only one stack has an id, the result is false.
        return firstId != null && firstId.equals(secondId);
    }

    /**
     * Compares slot by slot, so the same reels in a different order count as a change of sources.
     */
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
     * ItemStack.matches compares item, count and components, so any data change on a film counts
     * here.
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
     * Copies keep the snapshot unchanged if the menu's stacks are later modified in place.
     */
    private static List<ItemStack> copyFilms(List<ItemStack> films) {
        return films.stream().map(ItemStack::copy).toList();
    }

    /**
     * Stacks without a reel id are left out, so the result can be shorter than the film list.
     */
    private static List<UUID> reelIds(List<ItemStack> films) {
        return films.stream().map(VideoFilmItem::getReelId).flatMap(Optional::stream).toList();
    }

    /**
     * Only outside dedicated multiplayer, for each edit slot holding a developed film that lacks a
     * reel id or a finalized marker: it finds the film's playback folder on disk, derives its key
     * and, when the id is missing or the film or folder shows it finalized, sends
     * MarkSplicerFinalizedPayload. Results are cached per slot.
     */
    private void migrateLegacyDevelopedReels() {
        if (RecordingStorage.isDedicatedMultiplayer(minecraft)) {
            return;
        }
        for (int slot = 0; slot < VideoSplicerBlockEntity.EDIT_SLOT_COUNT; slot++) {
            ItemStack stack = menu.getEditItem(slot);
            UUID itemReelId = VideoFilmItem.getReelId(stack).orElse(null);
            boolean needsIdentity = itemReelId == null;
            // The slot is forgotten when it holds no developed film or one already marked
            // finalized with an id, so a new film placed there is examined.
            if (!FilmcraftItems.isDevelopedFilm(stack) || (VideoSplicerBlockEntity.hasFinalizedMarker(stack) && itemReelId != null)) {
                checkedLegacyDevelopedReels.remove(slot);
                continue;
            }
            // A film whose id was already examined is skipped; a film with no id never matches, so
            // it is looked up and reported again on each tick until the server gives it one.
            if (itemReelId != null && itemReelId.equals(checkedLegacyDevelopedReels.get(slot))) {
                continue;
            }
            try {
                Path folder = RecordingStorage.findPlaybackFolder(minecraft, stack).orElse(null);
                if (folder == null) {
                    continue;
                }
                UUID reelId = RecordingStorage.playbackKey(folder, stack);
                boolean finalized = VideoSplicerBlockEntity.isFinalized(stack)
                        || Files.isRegularFile(folder.resolve(".splicer-finalized"))
                        || Files.isRegularFile(folder.resolve(".splicer-combined"));
                // The folder-derived key is cached before any packet is sent.
                checkedLegacyDevelopedReels.put(slot, reelId);
                // A film that has an id and is not finalized is only cached; nothing is sent for
                // it.
                if (needsIdentity || finalized) {
                    PacketDistributor.sendToServer(
                            new MarkSplicerFinalizedPayload(menu.containerId, slot, reelId, finalized));
                }
            } catch (IOException ignored) {
                // Nothing was recorded for this slot, so a later call tries it again.
            }
        }
    }

    /**
     * Runs each tick: keeps the box usable only with a film, sends debounced renames, and copies
     * the server's name into the box unless the user is editing or an echo of a sent name is
     * awaited.
     */
    private void updateFilmName(ItemStack film) {
        if (filmName == null) {
            return;
        }
        boolean hasFilm = !film.isEmpty();
        filmName.active = hasFilm;
        filmName.setEditable(hasFilm);
        // In text mode the box holds the text draft, so the film name is not synced.
        if (textMode) {
            return;
        }
        if (!hasFilm) {
            renameDirty = false;
            pendingServerName = null;
            setFilmNameValue("");
            return;
        }
        // For example, with the last keystroke at time t, the first tick at or after t plus 300 ms
        // sends the rename.
        if (renameDirty && Util.getMillis() - lastRenameEdit >= RENAME_DEBOUNCE_MILLIS) {
            commitFilmName();
        }
        String synchronizedName = filmCustomName(film);
        // After a send the box is left alone until the server's name matches the sent value or
        // 2000 ms pass; before the echo arrives the server still reports the old name, and this
        // keeps the box from flipping back to it.
        if (pendingServerName != null) {
            if (pendingServerName.equals(synchronizedName)) {
                pendingServerName = null;
            } else if (Util.getMillis() - renameSentAt < 2000L) {
                return;
            } else {
                pendingServerName = null;
            }
        }
        // The box is overwritten only when unfocused and holding no unsent edits.
        if (!filmName.isFocused() && !renameDirty && !filmName.getValue().equals(synchronizedName)) {
            setFilmNameValue(synchronizedName);
        }
    }

    /**
     * Skips values equal to the current one; otherwise the flag is raised around setValue so the
     * responder ignores the change.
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
     * An empty string when the stack has no custom name, so an unnamed film shows an empty box.
     */
    private static String filmCustomName(ItemStack film) {
        Component name = film.get(DataComponents.CUSTOM_NAME);
        return name == null ? "" : name.getString();
    }

    /**
     * Sends the trimmed box value and records it with the send time so updateFilmName can wait for
     * the echo. It does nothing in text mode because the box then holds the draft.
     */
    private void commitFilmName() {
        if (textMode || filmName == null || !renameDirty || menu.getFilm().isEmpty()) {
            return;
        }
        String value = filmName.getValue().trim();
        PacketDistributor.sendToServer(new RenameSplicerFilmPayload(menu.containerId, value));
        renameDirty = false;
        pendingServerName = value;
        renameSentAt = Util.getMillis();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderDraggedClip(graphics, mouseX, mouseY);
        renderDraggedAudio(graphics, mouseX, mouseY);
        renderDraggedPhoto(graphics, mouseX, mouseY);
        renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /**
     * Draws in painter's order, later calls covering earlier ones. The tool tabs share the area at
     * x 333, and mouseClicked closes the other tools when one opens, so normally one covers it;
     * the confirmation panel is drawn last, above them all.
     */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, leftPos, topPos, 0.0f, 0.0f, GUI_WIDTH, GUI_HEIGHT, 424, 238);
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
        // The cancel button shows pressed art for 160 ms after a click.
        if (Util.getMillis() < cancelPressedUntil) {
            graphics.blit(CANCEL_BUTTON_PRESSED, leftPos + CANCEL_BUTTON_X, topPos + CANCEL_BUTTON_Y, 0.0f, 0.0f, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 22, 22);
        }
        if (finalizeConfirmOpen) {
            renderFinalizeConfirmation(graphics);
        }
    }

    /**
     * The menu scales progress to at most 24 pixels; blitSprite with the full 24 by 16 sprite size
     * and a narrower region crops from the left, so half done draws 12 pixels.
     */
    private void renderFinalizationArrow(GuiGraphics graphics) {
        int width = menu.finalizationProgressWidth(FINALIZATION_ARROW_WIDTH);
        if (width <= 0) {
            return;
        }
        graphics.blitSprite(FURNACE_PROGRESS, 24, 16, 0, 0, leftPos + FINALIZATION_ARROW_X, topPos + FINALIZATION_ARROW_Y, width, FINALIZATION_ARROW_HEIGHT);
    }

    /**
     * The panel reuses the tab background. The message wraps at 128 units and is drawn at 0.65
     * scale, about 83 pixels inside the 91 pixel tab, and lines past 72 units down are dropped.
     * Buttons copied from the background sit at tab x plus 18 and plus 52, y 61, matching the hit
     * boxes at 351 and 385 in mouseClicked.
     */
    private void renderFinalizeConfirmation(GuiGraphics graphics) {
        int x = leftPos + TRANSITION_TAB_X;
        int y = topPos;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(TRANSITION_TAB, x, y, 0.0f, 0.0f, TRANSITION_TAB_WIDTH, TRANSITION_TAB_HEIGHT, 91, 87);
        List<FormattedCharSequence> lines = font.split(Component.literal("would you like to finalize your video? you will not be able to edit your video at all."), 128);
        graphics.pose().pushPose();
        graphics.pose().translate(x + 4, y + 5, 0.0f);
        graphics.pose().scale(.65f, .65f, 1.0f);
        int lineY = 0;
        for (FormattedCharSequence line : lines) {
            if (lineY > 72) {
                break;
            }
            // Centers each line inside the 128 unit wrap width.
            graphics.drawString(font, line, (128 - font.width(line)) / 2, lineY, 0x373737, false);
            lineY += font.lineHeight;
        }
        graphics.pose().popPose();
        graphics.blit(BACKGROUND, x + 18, y + 61, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 397.0f, 78.0f, 22, 22, 424, 238);
        graphics.blit(BACKGROUND, x + 52, y + 61, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 397.0f, 132.0f, 22, 22, 424, 238);
        if (Util.getMillis() < cancelPressedUntil) {
            graphics.blit(CANCEL_BUTTON_PRESSED, x + 18, y + 61, 0.0f, 0.0f, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 22, 22);
        }
        if (Util.getMillis() < finalizePressedUntil) {
            graphics.blit(FINALIZE_BUTTON_PRESSED, x + 52, y + 61, 0.0f, 0.0f, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 22, 22);
        }
        RenderSystem.disableBlend();
    }

    /**
     * The music button is always drawn; with the tab open it adds the disc list, the list
     * scrollbar and, when audio is selected, the volume thumb.
     */
    private void renderAudioControls(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(audioTabOpen ? MUSIC_BUTTON_PRESSED : MUSIC_BUTTON, leftPos + MUSIC_BUTTON_X, topPos + MUSIC_BUTTON_Y, 0.0f, 0.0f, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 22, 22);
        if (!audioTabOpen) {
            RenderSystem.disableBlend();
            return;
        }
        graphics.blit(TRANSITION_TAB, leftPos + TRANSITION_TAB_X, topPos, 0.0f, 0.0f, TRANSITION_TAB_WIDTH, TRANSITION_TAB_HEIGHT, 91, 87);
        graphics.blit(AUDIO_LIST, leftPos + AUDIO_LIST_X, topPos + AUDIO_LIST_Y, 0.0f, 0.0f, AUDIO_LIST_WIDTH, AUDIO_LIST_HEIGHT, 79, 54);
        List<AudioListEntry> entries = availableAudioEntries();
        // Clamps the scroll against the freshly built list, since edit slots may have been
        // emptied.
        setAudioListScroll(audioListScroll, entries);
        for (int row = 0; row < AUDIO_VISIBLE_LISTINGS; row++) {
            int index = audioListScroll + row;
            if (index >= entries.size()) {
                break;
            }
            AudioListEntry entry = entries.get(index);
            // The dragged entry is left out, leaving a gap while its icon follows the cursor.
            if (draggedAudio != null && draggedAudio.slot() == entry.slot()) {
                continue;
            }
            int y = AUDIO_LIST_Y + row * AUDIO_LISTING_HEIGHT;
            graphics.blit(AUDIO_LISTING, leftPos + AUDIO_LIST_X, topPos + y, 0.0f, 0.0f, AUDIO_LISTING_WIDTH, AUDIO_LISTING_HEIGHT, 72, 18);
            String name = this.font.plainSubstrByWidth(entry.name().getString(), 66);
            graphics.drawString(font, name, leftPos + AUDIO_LIST_X + 3, topPos + y + (AUDIO_LISTING_HEIGHT - font.lineHeight) / 2, 0x373737, false);
        }
        int maximumScroll = maxAudioListScroll(entries);
        // Travel is the 54 pixel list height minus the 7 pixel thumb. With 5 entries the maximum
        // scroll is 2, so scroll 1 gives progress 0.5 and a thumb offset of 24.
        int travel = 47;
        double progress = maximumScroll == 0 ? 0.0 : audioListScroll / (double)maximumScroll;
        int sliderY = AUDIO_LIST_Y + (int)Math.round(progress * travel);
        graphics.blit(VERTICAL_SLIDER, leftPos + AUDIO_SLIDER_X, topPos + sliderY, 0.0f, 0.0f, VERTICAL_SLIDER_WIDTH, VERTICAL_SLIDER_HEIGHT, 4, 7);
        if (selectedTimelineAudio != null || selectedVideoAudio != null) {
            // The thumb travels 93 pixels over the 100 pixel strip; volume 0.5 places it at 207
            // plus 47, x 254.
            int volumeTravel = 93;
            int volumeX = 207 + Math.round(audioVolume * volumeTravel);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + volumeX, topPos + 126, 0.0f, 0.0f, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
        }
        RenderSystem.disableBlend();
    }

    /**
     * Same layout as the audio tab, with a 16 pixel photograph in each row and the name cut to 50
     * pixels.
     */
    private void renderImageControls(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(imageTabOpen ? IMAGE_BUTTON_PRESSED : IMAGE_BUTTON, leftPos + IMAGE_BUTTON_X, topPos + IMAGE_BUTTON_Y, 0.0f, 0.0f, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 22, 22);
        if (!imageTabOpen) {
            RenderSystem.disableBlend();
            return;
        }
        graphics.blit(TRANSITION_TAB, leftPos + TRANSITION_TAB_X, topPos, 0.0f, 0.0f, TRANSITION_TAB_WIDTH, TRANSITION_TAB_HEIGHT, 91, 87);
        graphics.blit(AUDIO_LIST, leftPos + AUDIO_LIST_X, topPos + AUDIO_LIST_Y, 0.0f, 0.0f, AUDIO_LIST_WIDTH, AUDIO_LIST_HEIGHT, 79, 54);
        List<PhotoListEntry> entries = availablePhotoEntries();
        setImageListScroll(imageListScroll, entries);
        for (int row = 0; row < AUDIO_VISIBLE_LISTINGS; row++) {
            int index = imageListScroll + row;
            if (index >= entries.size()) {
                break;
            }
            PhotoListEntry entry = entries.get(index);
            if (draggedPhoto != null && draggedPhoto.slot() == entry.slot() && draggedPhoto.photoIndex() == entry.photoIndex()) {
                continue;
            }
            int y = AUDIO_LIST_Y + row * AUDIO_LISTING_HEIGHT;
            graphics.blit(AUDIO_LISTING, leftPos + AUDIO_LIST_X, topPos + y, 0.0f, 0.0f, AUDIO_LISTING_WIDTH, AUDIO_LISTING_HEIGHT, 72, 18);
            renderPhotograph(graphics, entry.stack(), leftPos + AUDIO_LIST_X + 1, topPos + y + 1, 16);
            String name = this.font.plainSubstrByWidth(entry.name().getString(), 50);
            graphics.drawString(font, name, leftPos + AUDIO_LIST_X + 20, topPos + y + (AUDIO_LISTING_HEIGHT - font.lineHeight) / 2, 0x373737, false);
        }
        int maximumScroll = maxImageListScroll(entries);
        int travel = 47;
        double progress = maximumScroll == 0 ? 0.0 : imageListScroll / (double) maximumScroll;
        int sliderY = AUDIO_LIST_Y + (int) Math.round(progress * travel);
        graphics.blit(VERTICAL_SLIDER, leftPos + AUDIO_SLIDER_X, topPos + sliderY, 0.0f, 0.0f, VERTICAL_SLIDER_WIDTH, VERTICAL_SLIDER_HEIGHT, 4, 7);
        // The selected image's start and end handles are placed by fraction of the project
        // duration across 93 pixels, using the in-progress times.
        if (selectedTimelineImage != null) {
            int trimTravel = 93;
            int startX = TRIM_TRACK_X + (int)Math.round((double)selectedImageStartNanos / projectDurationNanos() * trimTravel);
            int endX = TRIM_TRACK_X + (int)Math.round((double)selectedImageEndNanos / projectDurationNanos() * trimTravel);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + startX, topPos + TRIM_SLIDER_Y, 0.0f, 0.0f, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + endX, topPos + TRIM_SLIDER_Y, 0.0f, 0.0f, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
        }
        RenderSystem.disableBlend();
    }

    /**
     * The zoom scrollbar and edge flash draw only when no tool is active, since the tools use the
     * same strip.
     */
    private void renderTimelineZoomControls(GuiGraphics graphics) {
        if (trimActive || textMode || selectedTransition != null || audioTabOpen || imageTabOpen) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int travel = 93;
        // With an 8 minute project and a 4 minute window the latest start is 4 minutes; a start of
        // 2 minutes gives progress 0.5 and a thumb at x 254.
        long maximumStart = projectDurationNanos() - timelineWindowDurationNanos();
        double windowProgress = maximumStart <= 0L ? 0.0 : timelineWindowStartNanos / (double)maximumStart;
        int sliderX = 207 + (int)Math.round(windowProgress * travel);
        graphics.blit(HORIZONTAL_SLIDER, leftPos + sliderX, topPos + 126, 0.0f, 0.0f, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
        if (Util.getMillis() < zoomButtonPressedUntil && zoomButtonPressed != 0) {
            ResourceLocation pressed = zoomButtonPressed < 0 ? TRANSITION_EDGE_LEFT : TRANSITION_EDGE_RIGHT;
            int pressedX = zoomButtonPressed < 0 ? TRANSITION_EDGE_LEFT_X : TRANSITION_EDGE_RIGHT_PRESSED_X;
            graphics.blit(pressed, leftPos + pressedX, topPos + TRANSITION_EDGE_BUTTON_Y, 0.0f, 0.0f, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT, 7, 9);
        }
        RenderSystem.disableBlend();
    }

    /**
     * The text button is always drawn; in text mode it adds the three position buttons, the
     * draft's start and end handles, and the flash for the font and color buttons.
     */
    private void renderTextControls(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(textMode ? TEXT_BUTTON_PRESSED : TEXT_BUTTON, leftPos + TEXT_BUTTON_X, topPos + TEXT_BUTTON_Y, 0.0F, 0.0F, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 22, 22);
        if (!textMode) {
            RenderSystem.disableBlend();
            return;
        }
        graphics.blit(TRANSITION_TAB, leftPos + TRANSITION_TAB_X, topPos, 0.0F, 0.0F, TRANSITION_TAB_WIDTH, TRANSITION_TAB_HEIGHT, 91, 87);
        for (int index = 0; index < TEXT_POSITIONS.length; index++) {
            int y = TEXT_OPTION_FIRST_Y + index * TEXT_OPTION_STRIDE;
            ResourceLocation texture = textPosition == TEXT_POSITIONS[index] ? TEXT_POSITION_PRESSED[index] : TEXT_POSITION_NORMAL[index];
            graphics.blit(texture, leftPos + TEXT_OPTION_X, topPos + y, 0.0F, 0.0F, TEXT_OPTION_SIZE, TEXT_OPTION_SIZE, 22, 22);
        }
        int travel = 93;
        int startX = TRIM_TRACK_X + (int) Math.round(textStartNanos / (double) projectDurationNanos() * travel);
        int endX = TRIM_TRACK_X + (int) Math.round(textEndNanos / (double) projectDurationNanos() * travel);
        graphics.blit(HORIZONTAL_SLIDER, leftPos + startX, topPos + TRIM_SLIDER_Y, 0.0F, 0.0F, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
        graphics.blit(HORIZONTAL_SLIDER, leftPos + endX, topPos + TRIM_SLIDER_Y, 0.0F, 0.0F, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
        if (Util.getMillis() < zoomButtonPressedUntil && zoomButtonPressed != 0) {
            ResourceLocation pressed = zoomButtonPressed < 0 ? TRANSITION_EDGE_LEFT : TRANSITION_EDGE_RIGHT;
            int pressedX = zoomButtonPressed < 0 ? TRANSITION_EDGE_LEFT_X : TRANSITION_EDGE_RIGHT_PRESSED_X;
            graphics.blit(pressed, leftPos + pressedX, topPos + TRANSITION_EDGE_BUTTON_Y, 0.0F, 0.0F, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT, 7, 9);
        }
        RenderSystem.disableBlend();
    }

    /**
     * The trim button's pressed art and the finalize flash are drawn here for every mode. A picked
     * clip shows its frames with two handles; an audio target shows its waveform with only an end
     * handle.
     */
    private void renderTrimControls(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (trimActive) {
            graphics.blit(TRIM_BUTTON_PRESSED, leftPos + TRIM_BUTTON_X, topPos + TRIM_BUTTON_Y, 0.0F, 0.0F, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 22, 22);
        }
        if (Util.getMillis() < finalizePressedUntil) {
            graphics.blit(FINALIZE_BUTTON_PRESSED, leftPos + FINALIZE_BUTTON_X, topPos + FINALIZE_BUTTON_Y, 0.0F, 0.0F, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE, 22, 22);
        }
        if (trimSelection != null && trimMarker != null) {
            renderTrimFrames(graphics);
            int travel = 93;
            // Handles span frame indexes 0 to count minus 1, and the end handle marks the last
            // kept frame, trimEndFrame minus 1. With 101 frames, start 0 and end 101, they land at
            // 207 and 300.
            int frameMaximum = Math.max(1, trimSelection.sourceFrameCount() - 1);
            int startX = TRIM_TRACK_X + (int) Math.round(trimStartFrame / (double) frameMaximum * travel);
            int endX = TRIM_TRACK_X + (int) Math.round((trimEndFrame - 1) / (double) frameMaximum * travel);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + startX, topPos + TRIM_SLIDER_Y, 0.0F, 0.0F, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + endX, topPos + TRIM_SLIDER_Y, 0.0F, 0.0F, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
        } else if (audioTrimTarget != null) {
            renderAudioTrimWaveform(graphics);
            // Only the end handle is shown. A 180 second source trimmed to end at 90 seconds puts
            // it at 207 plus 47, x 254.
            long sourceLength = Math.max(1L, audioTrimTarget.sourceLengthNanos());
            int travel = 93;
            int endX = TRIM_TRACK_X + (int) Math.round(audioTrimEndNanos / (double) sourceLength * travel);
            graphics.blit(HORIZONTAL_SLIDER, leftPos + endX, topPos + TRIM_SLIDER_Y, 0.0F, 0.0F, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
        }
        RenderSystem.disableBlend();
    }

    /**
     * Stretches the whole source waveform across 100 pixels at half alpha; while it is still
     * decoding, a flat light strip with a center line stands in.
     */
    private void renderAudioTrimWaveform(GuiGraphics graphics) {
        WaveformTexture waveform = waveformTexture(audioTrimTarget.sound());
        if (waveform == null) {
            graphics.fill(leftPos + TRIM_TRACK_X, topPos + TRIM_CONTENT_Y, leftPos + TRIM_TRACK_X + TRIM_TRACK_WIDTH, topPos + TRIM_CONTENT_Y + TRIM_CONTENT_HEIGHT, 0x80FFFFFF);
            graphics.fill(leftPos + TRIM_TRACK_X, topPos + TRIM_CONTENT_Y + 3, leftPos + TRIM_TRACK_X + TRIM_TRACK_WIDTH, topPos + TRIM_CONTENT_Y + 3 + 1, 0x80000000);
            return;
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.5F);
        graphics.blit(waveform.location(), leftPos + TRIM_TRACK_X, topPos + TRIM_CONTENT_Y, TRIM_TRACK_WIDTH, TRIM_CONTENT_HEIGHT, 0.0F, 0.0F, waveform.width(), waveform.height(), waveform.width(), waveform.height());
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void renderTrimFrames(GuiGraphics graphics) {
        SplicerMoviePlayer.ClipThumbnail thumbnail = movie.thumbnailFor(trimMarker);
        if (thumbnail == null) {
            return;
        }
        // Tiles the strip with the thumbnail's three frames in turn.
        for (int offset = 0; offset < TRIM_TRACK_WIDTH; offset += 7) {
            // The last tile can be narrower, and its source width shrinks in step: a 100 pixel
            // track gives 14 full tiles and one 2 pixel tile reading ceil(52 times 2 over 7), 15
            // source pixels.
            int tileWidth = Math.min(7, TRIM_TRACK_WIDTH - offset);
            int frame = (offset / 7) % 3;
            int sourceWidth = Math.max(1, (int) Math.ceil(52.0 * (tileWidth / 7.0)));
            graphics.blit(thumbnail.texture(), leftPos + TRIM_TRACK_X + offset, topPos + TRIM_CONTENT_Y, tileWidth, TRIM_CONTENT_HEIGHT, frame * 52.0F, 0.0F, sourceWidth, 52, thumbnail.width(), thumbnail.height());
        }
    }

    /**
     * Draws the transition button and, with the tab open, each option with an animated highlight
     * over its normal art, then the edge and duration controls once a type is picked.
     */
    private void renderTransitionControls(GuiGraphics graphics, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ResourceLocation button = transitionTabOpen ? TRANSITION_BUTTON_PRESSED : TRANSITION_BUTTON;
        graphics.blit(button, leftPos + TRANSITION_BUTTON_X, topPos + TRANSITION_BUTTON_Y, 0.0F, 0.0F, TRANSITION_BUTTON_SIZE, TRANSITION_BUTTON_SIZE, 22, 22);
        if (!transitionTabOpen) {
            RenderSystem.disableBlend();
            return;
        }
        graphics.blit(TRANSITION_TAB, leftPos + TRANSITION_TAB_X, topPos, 0.0F, 0.0F, TRANSITION_TAB_WIDTH, TRANSITION_TAB_HEIGHT, 91, 87);
        long now = Util.getMillis();
        // Elapsed time is 0 on the first frame after the tab opens, since the click resets the
        // timestamp, and is clamped to 180 ms so a long gap cannot overshoot.
        long elapsed = lastTransitionAnimationMillis == 0L
                ? 0L : Math.min(TRANSITION_FADE_MILLIS, now - lastTransitionAnimationMillis);
        lastTransitionAnimationMillis = now;
        // For example an 18 ms frame gives a step of 0.1, so a highlight fades fully in ten
        // frames.
        float step = elapsed / (float) TRANSITION_FADE_MILLIS;
        // A simple fade target offers only the first option, cross fade.
        int optionCount = hasSimpleTransitionTarget() ? 1 : TRANSITION_TYPES.length;
        for (int index = 0; index < optionCount; index++) {
            int y = TRANSITION_OPTION_FIRST_Y + index * TRANSITION_OPTION_STRIDE;
            boolean hovered = inside(mouseX, mouseY, TRANSITION_OPTION_X, y, TRANSITION_OPTION_WIDTH, TRANSITION_OPTION_HEIGHT);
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
            graphics.blit(TRANSITION_NORMAL[index], leftPos + TRANSITION_OPTION_X, topPos + y, 0.0F, 0.0F, TRANSITION_OPTION_WIDTH, TRANSITION_OPTION_HEIGHT, 54, 18);
            float alpha = transitionHover[index];
            // The hover art is layered over the normal art at the option's alpha and skipped at 0.
            if (alpha > 0.0F) {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
                graphics.blit(TRANSITION_HOVERED[index], leftPos + TRANSITION_OPTION_X, topPos + y, 0.0F, 0.0F, TRANSITION_OPTION_WIDTH, TRANSITION_OPTION_HEIGHT, 54, 18);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
        if (selectedTransition != null) {
            renderTransitionSettings(graphics);
        }
        RenderSystem.disableBlend();
    }

    /**
     * Shows pressed art on the edge button matching transitionEdge and places the duration thumb
     * at (seconds minus 1) over 9 of 93 pixels: 1 second at 207, 5 seconds at 248, 10 seconds at
     * 300.
     */
    private void renderTransitionSettings(GuiGraphics graphics) {
        ResourceLocation pressedEdge = transitionEdge == SplicerMoviePlayer.TransitionEdge.BEGINNING
                ? TRANSITION_EDGE_LEFT : TRANSITION_EDGE_RIGHT;
        int pressedX = transitionEdge == SplicerMoviePlayer.TransitionEdge.BEGINNING ? TRANSITION_EDGE_LEFT_X : TRANSITION_EDGE_RIGHT_PRESSED_X;
        graphics.blit(pressedEdge, leftPos + pressedX, topPos + TRANSITION_EDGE_BUTTON_Y, 0.0F, 0.0F, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT, 7, 9);
        int travel = 93;
        int sliderX = TRANSITION_DURATION_TRACK_X + (int) Math.round((transitionDurationSeconds - 1) / 9.0 * travel);
        graphics.blit(HORIZONTAL_SLIDER, leftPos + sliderX, topPos + TRANSITION_DURATION_SLIDER_Y, 0.0F, 0.0F, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
    }

    /**
     * The scroll is clamped first because source clips may have been removed since the last frame.
     */
    private void renderClipList(GuiGraphics graphics) {
        List<SplicerMoviePlayer.ClipMarker> clips = movie.sourceMarkers();
        clipListScroll = Math.min(clipListScroll, maxClipScroll(clips));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (int row = 0; row < VISIBLE_CLIPS; row++) {
            int clipIndex = clipListScroll + row;
            if (clipIndex >= clips.size()) {
                break;
            }
            graphics.blit(CLIP_LIST_FILM, leftPos + CLIP_LIST_X, topPos + CLIP_LIST_FIRST_Y + row * CLIP_LIST_ROW_STRIDE, 0.0F, 0.0F, CLIP_LIST_WIDTH, CLIP_LIST_HEIGHT, 174, 68);
            renderClipFrames(graphics, clips.get(clipIndex), row);
        }
        // 125 is the 132 pixel track minus the 7 pixel thumb.
        int sliderTravel = 125;
        int maxScroll = maxClipScroll(clips);
        double progress = maxScroll == 0 ? 0.0 : clipListScroll / (double) maxScroll;
        int sliderY = topPos + VERTICAL_TRACK_Y + (int) Math.round(progress * sliderTravel);
        graphics.blit(VERTICAL_SLIDER, leftPos + VERTICAL_TRACK_X, sliderY, 0.0F, 0.0F, VERTICAL_SLIDER_WIDTH, VERTICAL_SLIDER_HEIGHT, 4, 7);
        RenderSystem.disableBlend();
    }

    /**
     * The thumbnail texture holds three 52 pixel frames side by side; each is drawn at full size,
     * 55 pixels apart.
     */
    private void renderClipFrames(GuiGraphics graphics, SplicerMoviePlayer.ClipMarker clip, int row) {
        SplicerMoviePlayer.ClipThumbnail thumbnail = movie.thumbnailFor(clip);
        if (thumbnail == null) {
            return;
        }
        int y = topPos + CLIP_FRAME_FIRST_Y + row * CLIP_LIST_ROW_STRIDE;
        for (int frame = 0; frame < 3; frame++) {
            int x = leftPos + CLIP_FRAME_FIRST_X + frame * CLIP_FRAME_STRIDE;
            graphics.blit(thumbnail.texture(), x, y, CLIP_FRAME_SIZE, CLIP_FRAME_SIZE, frame * 52.0F, 0.0F, 52, 52, thumbnail.width(), thumbnail.height());
        }
    }

    /**
     * Fills the viewport black, then stretches the player's whole current frame to 118 by 95
     * regardless of its aspect; with no frame only the black fill remains.
     */
    private void renderPreview(GuiGraphics graphics) {
        int x = leftPos + PREVIEW_X;
        int y = topPos + PREVIEW_Y;
        graphics.fill(x, y, x + PREVIEW_WIDTH, y + PREVIEW_HEIGHT, 0xFF000000);
        ResourceLocation texture = movie.textureLocation();
        int sourceWidth = movie.textureWidth();
        int sourceHeight = movie.textureHeight();
        if (texture == null || sourceWidth <= 0 || sourceHeight <= 0) {
            return;
        }
        graphics.blit(texture, x, y, PREVIEW_WIDTH, PREVIEW_HEIGHT, 0.0F, 0.0F, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
    }

    /**
     * Clipped to the viewport. The player's active overlays draw first, then the pending overlay,
     * which is not in the player and so is tested against the playhead here. Positions are
     * normalized image centers from 0 to 1.
     */
    private void renderPreviewImages(GuiGraphics graphics) {
        int left = leftPos + PREVIEW_X;
        int top = topPos + PREVIEW_Y;
        graphics.enableScissor(left, top, left + PREVIEW_WIDTH, top + PREVIEW_HEIGHT);
        for (SplicerMoviePlayer.ImageOverlay image : movie.activeImageOverlays()) {
            float x = image == draggedViewerImage ? draggedViewerImageX : image.x();
            float y = image == draggedViewerImage ? draggedViewerImageY : image.y();
            int size = Math.max(8, Math.round(PREVIEW_IMAGE_SIZE * image.scale()));
            // For x 0.5 at scale 1 the size is 44 and drawX is left plus 59 minus 22.
            int drawX = left + Math.round(x * PREVIEW_WIDTH) - size / 2;
            int drawY = top + Math.round(y * PREVIEW_HEIGHT) - size / 2;
            renderPhotograph(graphics, image.photograph(), drawX, drawY, size, imageOpacity(image, movie.currentPositionNanos()));
        }
        if (pendingImageOverlay != null && imageActiveAt(pendingImageOverlay, movie.currentPositionNanos())) {
            SplicerMoviePlayer.ImageOverlay image = pendingImageOverlay;
            float x = image == draggedViewerImage ? draggedViewerImageX : image.x();
            float y = image == draggedViewerImage ? draggedViewerImageY : image.y();
            int size = Math.max(8, Math.round(PREVIEW_IMAGE_SIZE * image.scale()));
            int drawX = left + Math.round(x * PREVIEW_WIDTH) - size / 2;
            int drawY = top + Math.round(y * PREVIEW_HEIGHT) - size / 2;
            renderPhotograph(graphics, image.photograph(), drawX, drawY, size, imageOpacity(image, movie.currentPositionNanos()));
        }
        graphics.disableScissor();
    }

    /**
     * Half-open: an image shows at its start time and is gone at its end time.
     */
    private static boolean imageActiveAt(SplicerMoviePlayer.ImageOverlay image, long nanos) {
        return nanos >= image.startNanos() && nanos < image.endNanos();
    }

    private void renderPhotograph(GuiGraphics graphics, ItemStack photograph, int x, int y, int size) {
        renderPhotograph(graphics, photograph, x, y, size, 1.0F);
    }

    /**
     * Ignores stacks that are not photographs and sizes of zero; opacity becomes an alpha from 0
     * to 255, and nothing is drawn at 0. The pose is moved to the corner at depth 20 and scaled by
     * size before the photograph renderer runs.
     */
    private void renderPhotograph(GuiGraphics graphics, ItemStack photograph, int x, int y,
            int size, float opacity) {
        if (!(photograph.getItem() instanceof PhotographItem) || size <= 0) {
            return;
        }
        int alpha = Math.max(0, Math.min(255, Math.round(opacity * 255.0F)));
        if (alpha <= 0) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 20.0F);
        graphics.pose().scale(size, size, 1.0F);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        ExposureClient.photographRenderer().render(photograph, false, false,
                graphics.pose(), buffers, 0xF000F0, 255, 255, 255, alpha);
        // Flushes the buffered geometry while the pushed pose is still in effect.
        buffers.endBatch();
        graphics.pose().popPose();
    }

    /**
     * Opacity is the smallest of 1, the fade-in ramp and the fade-out ramp. For an image from 10
     * to 20 seconds with a 2 second fade in, a playhead at 11 seconds gives 0.5; with a 1 second
     * fade out, 19.5 seconds gives 0.5.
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

    /**
     * Draws the player's active text overlays except the one being edited, then the non-blank
     * draft at full opacity while the playhead is inside its range.
     */
    private void renderPreviewText(GuiGraphics graphics) {
        int left = leftPos + PREVIEW_X;
        int top = topPos + PREVIEW_Y;
        graphics.enableScissor(left, top, left + PREVIEW_WIDTH, top + PREVIEW_HEIGHT);
        for (SplicerMoviePlayer.TextOverlay text : movie.activeTextOverlays()) {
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

    /**
     * Skips nearly invisible text, then shrinks wide text to fit 110 pixels, so a 220 pixel line
     * is drawn at scale 0.5. Vertically it sits 5 pixels from the top or bottom or centered;
     * horizontally it is centered at 59, half the 118 pixel viewport.
     */
    private void renderPreviewTextLine(GuiGraphics graphics, String value,
            SplicerMoviePlayer.TextPosition position, SplicerMoviePlayer.TextFont textFont,
            SplicerMoviePlayer.TextColor textColor, float opacity) {
        if (opacity <= 0.01F) {
            return;
        }
        Component styledText = styledText(value, textFont);
        int textWidth = Math.max(1, font.width(styledText));
        float scale = Math.min(1.0F, 110.0F / textWidth);
        float scaledHeight = font.lineHeight * scale;
        float y = switch (position) {
            case TOP -> topPos + PREVIEW_Y + 5.0F;
            case MIDDLE -> topPos + PREVIEW_Y + (PREVIEW_HEIGHT - scaledHeight) / 2.0F;
            case BOTTOM -> topPos + PREVIEW_Y + PREVIEW_HEIGHT - scaledHeight - 5.0F;
        };
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos + PREVIEW_X + 59.0F, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Alpha is kept between 4 and 255 and combined with the color's RGB into one ARGB value.
        int alpha = Math.max(4, Math.min(255, Math.round(opacity * 255.0F)));
        graphics.drawCenteredString(font, styledText, 0, 0, (alpha << 24) | textColor.rgb());
        graphics.pose().popPose();
    }

    /**
     * Maps each TextFont to bold and italic flags or to the "uniform" font.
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
     * The same two fade ramps as imageOpacity, applied to a text overlay.
     */
    private static float textOpacity(SplicerMoviePlayer.TextOverlay text, long playhead) {
        long elapsed = Math.max(0, playhead - text.startNanos());
        long remaining = Math.max(0, text.endNanos() - playhead);
        float opacity = 1f;
        if (text.fadeInSeconds() > 0) {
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
     * Draws in layers: clip thumbnails, then audio bars only with the music tab open and image
     * bars only with the image tab open, then text markers and audio trim markers, then clip start
     * markers over everything, and finally the playhead thumb.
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
        // Audio trim markers sit at the placement's start and at start plus the kept length,
        // capped at the project end; a placement at 30 seconds keeping 40 seconds shows markers at
        // 30 and 70 seconds.
        if (audioTrimTarget != null) {
            long previewStart = audioTrimTarget.startNanos();
            long previewEnd = Math.min(projectDurationNanos(), previewStart + (audioTrimEndNanos - audioTrimStartNanos));
            renderMusicIndicator(graphics, previewStart);
            renderMusicIndicator(graphics, previewEnd);
        }
        RenderSystem.disableBlend();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (SplicerMoviePlayer.ClipMarker marker : markers) {
            // A marker being dragged is drawn at its drag position instead of its stored start.
            long startNanos = draggedTimelineMarker != null && draggedTimelineMarker.placementId() == marker.placementId() ? dragTimestamp() : marker.startNanos();
            if (!timelinePointVisible(startNanos)) {
                continue;
            }
            int markerX = leftPos + timelineX(startNanos);
            graphics.fill(markerX, topPos + TRACK_CONTENT_Y, markerX + 1, topPos + TRACK_CONTENT_Y + TRACK_CONTENT_HEIGHT, 0xFF000000);
            graphics.blit(INDICATOR_FILM, markerX - 2, topPos + TRACK_CONTENT_Y - INDICATOR_HEIGHT, 0f, 0f, INDICATOR_WIDTH, INDICATOR_HEIGHT, 5, 3);
        }
        RenderSystem.disableBlend();
        // Thumb travel is the 113 pixel track minus the 7 pixel thumb. Progress is relative to the
        // window and clamped, so the thumb pins to an end when the playhead is outside; in a 0 to
        // 4 minute window a 1 minute playhead gives 26.5, drawn at 27.
        int sliderTravel = 106;
        double progress = Math.max(0.0, Math.min(1.0, (double) (movie.currentPositionNanos() - timelineWindowStartNanos) / timelineWindowDurationNanos()));
        int sliderX = leftPos + TRACK_X + (int) Math.round(progress * sliderTravel);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(HORIZONTAL_SLIDER, sliderX, topPos + SLIDER_Y, 0f, 0f, SLIDER_WIDTH, SLIDER_HEIGHT, 7, 4);
        RenderSystem.disableBlend();
    }

    private void renderAudioTrimTimeline(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        WaveformTexture waveform = waveformTexture(audioTrimTarget.sound());
        if (waveform == null) {
            graphics.fill(leftPos + TRACK_X, topPos + TRACK_CONTENT_Y, leftPos + TRACK_X + TRACK_WIDTH, topPos + TRACK_CONTENT_Y + TRACK_CONTENT_HEIGHT, 0x80FFFFFF);
            graphics.fill(leftPos + TRACK_X, topPos + TRACK_CONTENT_Y + 3, leftPos + TRACK_X + TRACK_WIDTH, topPos + TRACK_CONTENT_Y + 3 + 1, 0x80000000);
        } else {
            RenderSystem.setShaderColor(1f, 1f, 1f, 0.5f);
            graphics.blit(waveform.location(), leftPos + TRACK_X, topPos + TRACK_CONTENT_Y, TRACK_WIDTH, TRACK_CONTENT_HEIGHT,
                    0f, 0f, waveform.width(), waveform.height(), waveform.width(), waveform.height());
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        long sourceLength = Math.max(1L, audioTrimTarget.sourceLengthNanos());
        int startX = leftPos + TRACK_X + (int) Math.round((double) audioTrimStartNanos / sourceLength * 112.0);
        int endX = leftPos + TRACK_X + (int) Math.round((double) audioTrimEndNanos / sourceLength * 112.0);
        renderMusicIndicatorAtX(graphics, startX);
        renderMusicIndicatorAtX(graphics, endX);
        RenderSystem.disableBlend();
    }

    private void renderMusicIndicatorAtX(GuiGraphics graphics, int markerX) {
        graphics.fill(markerX, topPos + TRACK_CONTENT_Y, markerX + 1, topPos + TRACK_CONTENT_Y + TRACK_CONTENT_HEIGHT, 0xFF000000);
        graphics.blit(INDICATOR_MUSIC, markerX - 2, topPos + TRACK_CONTENT_Y - INDICATOR_HEIGHT, 0f, 0f, INDICATOR_WIDTH, INDICATOR_HEIGHT, 5, 3);
    }

    /**
     * Tints the indicator with the overlay color through the shader color, then restores white so
     * later draws are not tinted.
     */
    private void renderTextIndicator(GuiGraphics graphics, long nanos, SplicerMoviePlayer.TextColor color) {
        if (!timelinePointVisible(nanos)) {
            return;
        }
        int markerX = leftPos + timelineX(nanos);
        graphics.fill(markerX, topPos + TRACK_CONTENT_Y, markerX + 1, topPos + TRACK_CONTENT_Y + TRACK_CONTENT_HEIGHT, 0xFF000000);
        int rgb = color.rgb();
        RenderSystem.setShaderColor(((rgb >>> 16) & 0xFF) / 255f, ((rgb >>> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
        graphics.blit(INDICATOR_TEXT, markerX - 2, topPos + TRACK_CONTENT_Y - INDICATOR_HEIGHT, 0f, 0f, INDICATOR_WIDTH, INDICATOR_HEIGHT, 5, 3);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private void renderMusicIndicator(GuiGraphics graphics, long nanos) {
        if (!timelinePointVisible(nanos)) {
            return;
        }
        int markerX = leftPos + timelineX(nanos);
        graphics.fill(markerX, topPos + TRACK_CONTENT_Y, markerX + 1, topPos + TRACK_CONTENT_Y + TRACK_CONTENT_HEIGHT, 0xFF000000);
        graphics.blit(INDICATOR_MUSIC, markerX - 2, topPos + TRACK_CONTENT_Y - INDICATOR_HEIGHT, 0f, 0f, INDICATOR_WIDTH, INDICATOR_HEIGHT, 5, 3);
    }

    /**
     * Uses the drag start while the bar is dragged and caps the end at the project length. With a
     * waveform, the visible part maps back into the source: trimmed start 20 seconds of a 200
     * second source, window 0 to 60 seconds, gives sourceX 25 and sourceWidth 77 of 256.
     */
    private void renderTimelineAudio(GuiGraphics graphics, SplicerMoviePlayer.DiscAudioPlacement audio) {
        long startNanos = audio == draggedTimelineAudio ? draggedTimelineAudioStartNanos : audio.startNanos();
        long endNanos = Math.min(projectDurationNanos(), startNanos + audio.durationNanos());
        TimelineClipBounds bounds = timelineClipBounds(startNanos, endNanos);
        if (bounds == null) {
            return;
        }
        WaveformTexture waveform = waveformTexture(audio.sound());
        // The selected bar swaps to the inverted art every 300 ms, so it blinks.
        boolean inverted = audio == selectedTimelineAudio && ((Util.getMillis() / 300L) & 1L) != 0L;
        if (waveform == null) {
            int white = inverted ? 0x80000000 : 0x80FFFFFF;
            int black = inverted ? 0x80FFFFFF : 0x80000000;
            graphics.fill(leftPos + bounds.left(), topPos + TRACK_CONTENT_Y, leftPos + bounds.left() + bounds.width(), topPos + TRACK_CONTENT_Y + TRACK_CONTENT_HEIGHT, white);
            graphics.fill(leftPos + bounds.left(), topPos + TRACK_CONTENT_Y + 3, leftPos + bounds.left() + bounds.width(), topPos + TRACK_CONTENT_Y + 3 + 1, black);
        } else {
            long clippedStart = Math.max(startNanos, timelineWindowStartNanos);
            long clippedEnd = Math.min(endNanos, timelineWindowEndNanos());
            int sourceX = Math.max(0, Math.min(waveform.width() - 1,
                    (int) Math.floor((double) (audio.trimStartNanos() + clippedStart - startNanos) / audio.sourceLengthNanos() * waveform.width())));
            int sourceWidth = Math.max(1, Math.min(waveform.width() - sourceX,
                    (int) Math.ceil((double) (clippedEnd - clippedStart) / audio.sourceLengthNanos() * waveform.width())));
            RenderSystem.setShaderColor(1f, 1f, 1f, 0.5f);
            graphics.blit(inverted ? waveform.invertedLocation() : waveform.location(), leftPos + bounds.left(), topPos + TRACK_CONTENT_Y, bounds.width(), TRACK_CONTENT_HEIGHT,
                    sourceX, 0f, sourceWidth, waveform.height(), waveform.width(), waveform.height());
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        if (timelinePointVisible(startNanos)) {
            int markerX = leftPos + timelineX(startNanos);
            graphics.fill(markerX, topPos + TRACK_CONTENT_Y, markerX + 1, topPos + TRACK_CONTENT_Y + TRACK_CONTENT_HEIGHT, 0xFF000000);
            graphics.blit(INDICATOR_MUSIC, markerX - 2, topPos + TRACK_CONTENT_Y - INDICATOR_HEIGHT, 0f, 0f, INDICATOR_WIDTH, INDICATOR_HEIGHT, 5, 3);
        }
    }

    /**
     * Draws a translucent bar with 1 pixel edges; the selected image uses its in-progress times
     * and blinks every 300 ms by swapping fill and edge colors.
     */
    private void renderTimelineImage(GuiGraphics graphics, SplicerMoviePlayer.ImageOverlay image) {
        long startNanos = image == selectedTimelineImage ? selectedImageStartNanos : image.startNanos();
        long endNanos = image == selectedTimelineImage ? selectedImageEndNanos : image.endNanos();
        TimelineClipBounds bounds = timelineClipBounds(startNanos, endNanos);
        if (bounds == null) {
            return;
        }
        int left = leftPos + bounds.left();
        int top = topPos + TRACK_CONTENT_Y;
        boolean inverted = image == selectedTimelineImage && ((Util.getMillis() / 300L) & 1L) != 0L;
        int fill = inverted ? 0xA0000000 : 0xA0FFFFFF;
        int edge = inverted ? 0xFFFFFFFF : 0xFF000000;
        graphics.fill(left, top, left + bounds.width(), top + TRACK_CONTENT_HEIGHT, fill);
        graphics.fill(left, top, left + 1, top + TRACK_CONTENT_HEIGHT, edge);
        graphics.fill(left + bounds.width() - 1, top, left + bounds.width(), top + TRACK_CONTENT_HEIGHT, edge);
    }

    /**
     * Tiles the clip's visible span in 7 pixel steps and picks a thumbnail frame by where each
     * tile's center falls in the clip: in a 30 second clip a tile centered at 12 seconds has
     * progress 0.4 and shows frame 1 of 0 to 2.
     */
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
            long tileNanos = timelineTimestampForLocalX(bounds.left() + offset + tileWidth / 2.0);
            double clipProgress = marker.durationNanos() <= 0 ? 0 : (double) (tileNanos - startNanos) / marker.durationNanos();
            int frame = Math.max(0, Math.min(2, (int) Math.floor(clipProgress * 3)));
            int sourceWidth = Math.max(1, (int) Math.ceil(52.0 * (tileWidth / 7.0)));
            graphics.blit(thumbnail.texture(), leftPos + bounds.left() + offset, topPos + TRACK_CONTENT_Y, tileWidth, TRACK_CONTENT_HEIGHT,
                    frame * 52f, 0f, sourceWidth, 52, thumbnail.width(), thumbnail.height());
        }
    }

    /**
     * The pause icon covers whichever direction button is playing; nothing is drawn when paused.
     */
    private void renderPlaybackButtons(GuiGraphics graphics) {
        int direction = movie.direction();
        if (direction == 0) {
            return;
        }
        int x = direction < 0 ? REVERSE_X : FORWARD_X;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(PAUSE, leftPos + x, topPos + BUTTON_Y, 0f, 0f, BUTTON_WIDTH, BUTTON_HEIGHT, 7, 9);
        RenderSystem.disableBlend();
    }

    /**
     * Outlines the timeline in white as the drop target, then draws the clip's first frame at 26
     * pixels centered on the cursor, or the film strip art if it has no thumbnail.
     */
    private void renderDraggedClip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (draggedClip == null) {
            return;
        }
        int trackLeft = leftPos + TRACK_X - 1;
        int trackTop = topPos + TRACK_Y - 2;
        int trackRight = leftPos + TRACK_X + TRACK_WIDTH + 1;
        int trackBottom = topPos + TRACK_Y + TRACK_HEIGHT + 2;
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
            graphics.blit(thumbnail.texture(), mouseX - width / 2, mouseY - height / 2, width, height,
                    0f, 0f, 52, 52, thumbnail.width(), thumbnail.height());
        } else {
            graphics.blit(CLIP_LIST_FILM, mouseX - width / 2, mouseY - height / 2, width, height,
                    0f, 0f, 174, 68, 174, 68);
        }
        RenderSystem.disableBlend();
    }

    /**
     * Draws the disc item's 16 pixel icon centered on the cursor.
     */
    private void renderDraggedAudio(GuiGraphics graphics, int mouseX, int mouseY) {
        if (draggedAudio == null) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.renderItem(draggedAudio.stack(), mouseX - 8, mouseY - 8);
        RenderSystem.disableBlend();
    }

    /**
     * Draws the photograph at 24 pixels centered on the cursor.
     */
    private void renderDraggedPhoto(GuiGraphics graphics, int mouseX, int mouseY) {
        if (draggedPhoto == null) {
            return;
        }
        renderPhotograph(graphics, draggedPhoto.stack(), mouseX - 12, mouseY - 12, 24);
    }

    /**
     * Tooltips are checked in priority order and the first match wins: none while dragging, then
     * the text font and color buttons, the transition duration, a disc bar with the music tab
     * open, text markers, source clip rows, and timeline markers with their transitions, before
     * the default slot tooltips.
     */
    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (draggedClip != null || draggedAudio != null || draggedPhoto != null) {
            return;
        }
        if (textMode && inside(mouseX, mouseY, TRANSITION_EDGE_LEFT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT)) {
            graphics.renderTooltip(font, Component.literal("Font: " + textFont.displayName() + " ("
                    + (textFont.ordinal() + 1) + "/" + SplicerMoviePlayer.TextFont.values().length + ")"), mouseX, mouseY);
            return;
        }
        if (textMode && inside(mouseX, mouseY, TRANSITION_EDGE_RIGHT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT)) {
            graphics.renderTooltip(font, Component.literal("Color: " + textColor.displayName()), mouseX, mouseY);
            return;
        }
        if (selectedTransition != null && (draggingTransitionDuration || inside(mouseX, mouseY, TRANSITION_DURATION_TRACK_X, TRANSITION_DURATION_TRACK_Y, TRANSITION_DURATION_TRACK_WIDTH, TRANSITION_DURATION_TRACK_HEIGHT))) {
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

	/**
	 * Visible span of an item on the timeline in panel-local pixels; width is at least 1.
	 */
	private record TimelineClipBounds(int left, int width) {}

    /**
     * Regions are tested in a fixed priority order and the first match consumes the click, so
     * moving a block changes which control wins where regions overlap. A focused name box is
     * committed first when clicking elsewhere, without consuming the click.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The confirmation panel is modal: every click is consumed. The hit boxes at 351 and 385
        // are tab x 333 plus 18 and plus 52.
        if (finalizeConfirmOpen) {
            if (button == 0 && inside(mouseX, mouseY, 351, 61, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
                finalizeConfirmOpen = false;
                cancelPressedUntil = Util.getMillis() + 160L;
                playClick();
            } else if (button == 0 && inside(mouseX, mouseY, 385, 61, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
                // Reel, dimension and position are captured before rendering starts, so the result
                // packet names this film even if the menu changes before the render ends.
                ItemStack film = menu.getFilm();
                UUID finalizingReel = VideoFilmItem.getReelId(film).orElse(null);
                ResourceLocation finalizingDimension = minecraft.level == null ? null : minecraft.level.dimension().location();
                BlockPos finalizingPos = menu.splicerPos();
                boolean started;
                // On a dedicated server the edit is flushed to the server and nothing renders
                // here; otherwise SplicerFinalRenderService renders a copy of the film locally,
                // marks the player failed on failure, and reports the result to the server.
                if (RecordingStorage.isDedicatedMultiplayer(minecraft)) {
                    movie.flushServerEdit();
                    started = !film.isEmpty() && finalizingReel != null && finalizingDimension != null;
                } else {
                    started = !film.isEmpty() && finalizingReel != null && finalizingDimension != null
                            && SplicerFinalRenderService.renderEdit(movie, film.copy(), result -> {
                                if (!result.successful()) movie.markFinalizationFailed();
                                PacketDistributor.sendToServer(new SplicerRenderResultPayload(
                                        finalizingDimension, finalizingPos, finalizingReel,
                                        result.successful(), result.durationNanos()));
                            });
                }
                // The finalize button is sent to the menu only when a render started.
                if (started && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, VideoSplicerMenu.FINALIZE_BUTTON_ID);
                }
                finalizeConfirmOpen = false;
                finalizePressedUntil = Util.getMillis() + 160L;
                playClick();
            }
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, CANCEL_BUTTON_X, CANCEL_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
            cancelCurrentOperation();
            cancelPressedUntil = Util.getMillis() + 160L;
            playClick();
            return true;
        }
        // Clicking anywhere outside a focused name box commits and unfocuses it, and the click
        // continues down the chain.
        if (button == 0 && filmName != null && filmName.isFocused() && !filmName.isMouseOver(mouseX, mouseY)) {
            commitFilmName();
            filmName.setFocused(false);
        }
        // Commits the pending image to the player; if the player refuses, the pending image stays.
        if (button == 0 && imageTabOpen && pendingImageOverlay != null && inside(mouseX, mouseY, FINALIZE_BUTTON_X, FINALIZE_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
            SplicerMoviePlayer.ImageOverlay committed = movie.commitImageOverlay(pendingImageOverlay);
            if (committed != null) {
                pendingImageOverlay = null;
                selectTimelineImage(committed);
                finalizePressedUntil = Util.getMillis() + 160L;
                playClick();
            }
            return true;
        }
        // The confirmation opens only from the idle state: a film present, not rendering, and no
        // tool open.
        if (button == 0 && isIdleFinalizeState() && inside(mouseX, mouseY, FINALIZE_BUTTON_X, FINALIZE_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
            finalizeConfirmOpen = true;
            playClick();
            return true;
        }
        // The playhead thumb is tested before the tools so it can be dragged in any mode.
        if (button == 0 && primaryTimelineHandleAt(mouseX, mouseY)) {
            draggingTimeline = true;
            scrubTo(mouseX);
            return true;
        }
        // Toggles the image tab; opening it closes music, text, trim and transition state first.
        if (button == 0 && inside(mouseX, mouseY, IMAGE_BUTTON_X, IMAGE_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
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
                setImageListScroll(imageListScroll);
            }
            playClick();
            return true;
        }
        if (imageTabOpen && button == 0 && inside(mouseX, mouseY, AUDIO_SLIDER_X, AUDIO_LIST_Y, VERTICAL_SLIDER_WIDTH, AUDIO_LIST_HEIGHT)) {
            draggingImageSlider = true;
            scrollImageListTo(mouseY);
            return true;
        }
        // With an image selected, a click on the strip grabs the nearer of its two handles and
        // moves it at once.
        if (imageTabOpen && button == 0 && selectedTimelineImage != null && inside(mouseX, mouseY, TRIM_TRACK_X, TRIM_TRACK_Y, TRIM_TRACK_WIDTH, TRIM_TRACK_HEIGHT)) {
            draggingImageTrimHandle = closestImageTrimHandle(mouseX);
            setImageTrimHandle(mouseX);
            return true;
        }
        // Right-clicking an image bar removes it; a pending image is just discarded. Other
        // right-clicks on the track are swallowed so they do not remove clips.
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
            if (inside(mouseX, mouseY, TRACK_X, TRACK_Y, TRACK_WIDTH, TRACK_HEIGHT)) return true;
        }
        // Left clicks in image mode try the photo list, then an image in the preview, then an
        // image bar; clicks elsewhere in the list or viewport are swallowed.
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
                // The grab offset is clamped to the image's length, so a click near the start
                // keeps the start under the cursor.
                imageDragOffsetNanos = Math.max(0L, Math.min(
                        selectedImageEndNanos - selectedImageStartNanos, clickedNanos - selectedImageStartNanos));
                playClick();
                return true;
            }
            if (inside(mouseX, mouseY, AUDIO_LIST_X, AUDIO_LIST_Y, AUDIO_LIST_WIDTH, AUDIO_LIST_HEIGHT) || inside(mouseX, mouseY, PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT)) {
                return true;
            }
        }
        // Toggles the music tab; opening it closes image, text, trim and transition state first.
        if (button == 0 && inside(mouseX, mouseY, MUSIC_BUTTON_X, MUSIC_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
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
        if (audioTabOpen && button == 0 && inside(mouseX, mouseY, AUDIO_SLIDER_X, AUDIO_LIST_Y, VERTICAL_SLIDER_WIDTH, AUDIO_LIST_HEIGHT)) {
            draggingAudioSlider = true;
            scrollAudioListTo(mouseY);
            return true;
        }
        // Pressing a disc row starts dragging it and plays a preview of its sound.
        if (audioTabOpen && button == 0) {
            AudioListEntry audio = audioEntryAt((int) mouseX, (int) mouseY);
            if (audio != null) {
                draggedAudio = audio;
                previewDisc(audio);
                return true;
            }
            if (inside(mouseX, mouseY, AUDIO_LIST_X, AUDIO_LIST_Y, AUDIO_LIST_WIDTH, AUDIO_LIST_HEIGHT)) return true;
        }
        // With audio selected, the strip at 207,123 acts as the volume slider; without a selection
        // it swallows the click.
        if (audioTabOpen && button == 0
                && (selectedTimelineAudio != null || selectedVideoAudio != null)
                && inside(mouseX, mouseY, 207, 123, 100, 9)) {
            draggingAudioVolume = true;
            setAudioVolume(mouseX);
            return true;
        }
        if (audioTabOpen && button == 0 && inside(mouseX, mouseY, 207, 123, 100, 9)) return true;
        // Adds the pending placement to the player, selects the returned placement and restarts
        // timeline audio.
        if (audioTabOpen && button == 0 && pendingTimelineAudio != null
                && inside(mouseX, mouseY, FINALIZE_BUTTON_X, FINALIZE_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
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
            // The pending bar is checked before saved bars, since it is drawn over them.
            if (button == 0 && pendingTimelineAudio != null
                    && timelineAudioContains(pendingTimelineAudio, (int) mouseX, (int) mouseY)) {
                draggedTimelineAudio = pendingTimelineAudio;
                long clickedNanos = timelineTimestampAt(mouseX);
                audioDragOffsetNanos = Math.max(0L, Math.min(
                        pendingTimelineAudio.durationNanos(), clickedNanos - pendingTimelineAudio.startNanos()));
                draggedTimelineAudioStartNanos = pendingTimelineAudio.startNanos();
                return true;
            }
            SplicerMoviePlayer.DiscAudioPlacement audio = timelineAudioAt((int) mouseX, (int) mouseY);
            // Right-click removes a disc placement and restarts audio.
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
            // Left-click selects a disc placement for volume and starts dragging it, keeping the
            // grab offset.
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
            // A click on a clip selects that clip's own audio for the volume slider; the drawn
            // bounds are tried first, then the start marker.
            SplicerMoviePlayer.ClipMarker video = renderedTimelineClipAt((int) mouseX, (int) mouseY);
            if (video == null) video = markerAt((int) mouseX, (int) mouseY);
            if (button == 0 && video != null) {
                selectedVideoAudio = video;
                selectedTimelineAudio = null;
                audioVolume = video.volume();
                playClick();
                return true;
            }
            if (inside(mouseX, mouseY, TRACK_X, 110, TRACK_WIDTH, 14)) return true;
        }
        // Toggles text mode; music and image modes close either way.
        if (button == 0 && inside(mouseX, mouseY, TEXT_BUTTON_X, TEXT_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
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
        // Saves the draft as a new overlay or updates the one being edited; text mode closes only
        // when the player accepts it.
        if (button == 0 && textMode && inside(mouseX, mouseY, FINALIZE_BUTTON_X, FINALIZE_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
            textDraft = filmName == null ? textDraft : filmName.getValue();
            boolean saved = editingTextOverlay == null
                    ? movie.addTextOverlay(textDraft, textPosition, textFont, textColor, textStartNanos, textEndNanos)
                    : movie.updateTextOverlay(editingTextOverlay, textDraft, textPosition, textFont, textColor,
                            textStartNanos, textEndNanos);
            if (saved) {
                finalizePressedUntil = Util.getMillis() + 160L;
                exitTextMode();
                playClick();
            }
            return true;
        }
        // In text mode a right click on a text marker removes that overlay and a left click loads
        // it into the draft.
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
        // In text mode the left edge button cycles the font and the right one cycles the color,
        // each flashing pressed for 160 ms.
        if (button == 0 && textMode) {
            if (inside(mouseX, mouseY, TRANSITION_EDGE_LEFT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT)) {
                textFont = textFont.next();
                zoomButtonPressed = -1;
                zoomButtonPressedUntil = Util.getMillis() + 160L;
                playClick();
                return true;
            }
            if (inside(mouseX, mouseY, TRANSITION_EDGE_RIGHT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT)) {
                textColor = textColor.next();
                zoomButtonPressed = 1;
                zoomButtonPressedUntil = Util.getMillis() + 160L;
                playClick();
                return true;
            }
            for (int index = 0; index < TEXT_POSITIONS.length; index++) {
                int y = TEXT_OPTION_FIRST_Y + index * TEXT_OPTION_STRIDE;
                if (inside(mouseX, mouseY, TEXT_OPTION_X, y, TEXT_OPTION_SIZE, TEXT_OPTION_SIZE)) {
                    textPosition = TEXT_POSITIONS[index];
                    playClick();
                    return true;
                }
            }
            // The strip sets the draft's start or end, whichever handle is nearer; the timeline
            // itself scrubs.
            if (inside(mouseX, mouseY, TRIM_TRACK_X, TRIM_TRACK_Y, TRIM_TRACK_WIDTH, TRIM_TRACK_HEIGHT)) {
                draggingTextHandle = closestTextHandle(mouseX);
                setTextHandle(mouseX);
                return true;
            }
            if (inside(mouseX, mouseY, TRACK_X, TRACK_Y, TRACK_WIDTH, TRACK_HEIGHT)) {
                draggingTimeline = true;
                scrubTo(mouseX);
                return true;
            }
        }
        if (textMode && inside(mouseX, mouseY, TRACK_X, 110, TRACK_WIDTH, 14)) return true;
        // The selected audio is read before closeMusicMode clears it. With audio selected in the
        // music tab the button starts an audio trim; otherwise it turns clip trimming on, or off
        // if already on.
        if (button == 0 && inside(mouseX, mouseY, TRIM_BUTTON_X, TRIM_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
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
        // Applies the audio trim and selects the replacement placement the player returns.
        if (button == 0 && trimActive && audioTrimTarget != null
                && inside(mouseX, mouseY, FINALIZE_BUTTON_X, FINALIZE_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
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
        // Audio trimming has only an end handle, so a click on the strip always moves the end.
        if (button == 0 && trimActive && audioTrimTarget != null && inside(mouseX, mouseY, TRIM_TRACK_X, TRIM_TRACK_Y, TRIM_TRACK_WIDTH, TRIM_TRACK_HEIGHT)) {
            draggingTrimHandle = 1;
            setAudioTrimHandle(mouseX);
            return true;
        }
        // Applies the clip trim; the tool stays open if the player refuses.
        if (button == 0 && trimActive && trimSelection != null && inside(mouseX, mouseY, FINALIZE_BUTTON_X, FINALIZE_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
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
        if (button == 0 && trimActive && trimSelection != null && inside(mouseX, mouseY, TRIM_TRACK_X, TRIM_TRACK_Y, TRIM_TRACK_WIDTH, TRIM_TRACK_HEIGHT)) {
            draggingTrimHandle = closestTrimHandle(mouseX);
            setTrimHandle(mouseX);
            return true;
        }
        // The edge buttons do nothing while a clip is being trimmed, and the click is swallowed.
        if (trimActive && trimSelection != null
                && (inside(mouseX, mouseY, TRANSITION_EDGE_LEFT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT) || inside(mouseX, mouseY, TRANSITION_EDGE_RIGHT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT))) {
            return true;
        }
        // While trimming, list clicks are swallowed and a timeline click picks the clip to trim,
        // by marker first and then by drawn bounds.
        if (button == 0 && trimActive) {
            if (audioTrimTarget != null) {
                if (inside(mouseX, mouseY, TRIM_TRACK_X, TRIM_TRACK_Y, TRIM_TRACK_WIDTH, TRIM_TRACK_HEIGHT)) return true;
                if (inside(mouseX, mouseY, TRACK_X, TRACK_Y, TRACK_WIDTH, TRACK_HEIGHT)) {
                    draggingTimeline = true;
                    scrubTo(mouseX);
                    return true;
                }
            }
            SplicerMoviePlayer.ClipMarker listedTrim = listedClipAt((int) mouseX, (int) mouseY);
            if (listedTrim != null) return true;
            SplicerMoviePlayer.ClipMarker timelineTrim = markerAt((int) mouseX, (int) mouseY);
            if (timelineTrim == null) timelineTrim = renderedTimelineClipAt((int) mouseX, (int) mouseY);
            if (audioTrimTarget == null && timelineTrim != null) {
                selectTrimClip(timelineTrim);
                playClick();
                return true;
            }
            if (inside(mouseX, mouseY, TRACK_X, 110, TRACK_WIDTH, 14)) return true;
        }
        // The transition button is inert while trimming.
        if (trimActive && inside(mouseX, mouseY, TRANSITION_BUTTON_X, TRANSITION_BUTTON_Y, TRANSITION_BUTTON_SIZE, TRANSITION_BUTTON_SIZE)) {
            return true;
        }
        // Selections are read before the modes close. The tab's fade target is the selected audio,
        // else the edited text, else the selected image; closing the tab clears all three.
        if (button == 0 && inside(mouseX, mouseY, TRANSITION_BUTTON_X, TRANSITION_BUTTON_Y, TRANSITION_BUTTON_SIZE, TRANSITION_BUTTON_SIZE)) {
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
            lastTransitionAnimationMillis = 0L;
            playClick();
            return true;
        }
        // Picks a transition type; with a simple target only cross fade is offered.
        if (button == 0 && transitionTabOpen) {
            int optionCount = hasSimpleTransitionTarget() ? 1 : TRANSITION_TYPES.length;
            for (int index = 0; index < optionCount; index++) {
                int y = TRANSITION_OPTION_FIRST_Y + index * TRANSITION_OPTION_STRIDE;
                if (inside(mouseX, mouseY, TRANSITION_OPTION_X, y, TRANSITION_OPTION_WIDTH, TRANSITION_OPTION_HEIGHT)) {
                    selectedTransition = TRANSITION_TYPES[index];
                    playClick();
                    return true;
                }
            }
        }
        // With a simple target, finalize applies the cross fade to it and closes the tab on
        // success.
        if (button == 0 && hasSimpleTransitionTarget()
                && selectedTransition == SplicerMoviePlayer.TransitionType.CROSS_FADE
                && inside(mouseX, mouseY, FINALIZE_BUTTON_X, FINALIZE_BUTTON_Y, EFFECT_BUTTON_SIZE, EFFECT_BUTTON_SIZE)) {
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
        if (button == 0 && selectedTransition != null && inside(mouseX, mouseY, TRANSITION_EDGE_LEFT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT)) {
            transitionEdge = SplicerMoviePlayer.TransitionEdge.BEGINNING;
            playClick();
            return true;
        }
        if (button == 0 && selectedTransition != null && inside(mouseX, mouseY, TRANSITION_EDGE_RIGHT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT)) {
            transitionEdge = SplicerMoviePlayer.TransitionEdge.END;
            playClick();
            return true;
        }
        if (button == 0 && selectedTransition != null && inside(mouseX, mouseY, TRANSITION_DURATION_TRACK_X, TRANSITION_DURATION_TRACK_Y, TRANSITION_DURATION_TRACK_WIDTH, TRANSITION_DURATION_TRACK_HEIGHT)) {
            draggingTransitionDuration = true;
            setTransitionDuration(mouseX);
            return true;
        }
        // The edge buttons and strip act as zoom and window scroll only with no tool active.
        if (button == 0 && !trimActive && !textMode && !audioTabOpen && !imageTabOpen && selectedTransition == null && inside(mouseX, mouseY, TRANSITION_EDGE_LEFT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT)) {
            adjustTimelineZoom(-1);
            return true;
        }
        if (button == 0 && !trimActive && !textMode && !audioTabOpen && !imageTabOpen && selectedTransition == null && inside(mouseX, mouseY, TRANSITION_EDGE_RIGHT_X, TRANSITION_EDGE_BUTTON_Y, TRANSITION_EDGE_BUTTON_WIDTH, TRANSITION_EDGE_BUTTON_HEIGHT)) {
            adjustTimelineZoom(1);
            return true;
        }
        if (button == 0 && !trimActive && !textMode && !audioTabOpen && !imageTabOpen && selectedTransition == null && inside(mouseX, mouseY, 207, 124, 100, 7)) {
            draggingTimelineWindow = true;
            scrollTimelineWindowTo(mouseX);
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, VERTICAL_TRACK_X, VERTICAL_TRACK_Y, VERTICAL_TRACK_WIDTH, VERTICAL_TRACK_HEIGHT)) {
            draggingClipSlider = true;
            scrollClipsTo(mouseY);
            return true;
        }
        // Right-clicking a listed clip seeks to it; left-clicking starts dragging it.
        SplicerMoviePlayer.ClipMarker listedClip = listedClipAt((int) mouseX, (int) mouseY);
        if (button == 1 && listedClip != null) {
            if (movie.seekToSourceClip(listedClip)) playClick();
            return true;
        }
        if (button == 0 && listedClip != null) {
            draggedClip = listedClip;
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, REVERSE_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            movie.toggleDirection(-1);
            playClick();
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, FORWARD_X, BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT)) {
            movie.toggleDirection(1);
            playClick();
            return true;
        }
        SplicerMoviePlayer.ClipMarker timelineMarker = markerAt((int) mouseX, (int) mouseY);
        // With a clip transition picked, a click on a marker or inside a clip applies it; the pick
        // clears even if the player refuses.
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
        // Right-click removes a clip, by marker or by position inside it.
        if (button == 1 && timelineMarker != null) {
            if (movie.removeTimelineClip(timelineMarker)) playClick();
            return true;
        }
        if (button == 1 && inside(mouseX, mouseY, TRACK_X, TRACK_Y, TRACK_WIDTH, TRACK_HEIGHT)) {
            SplicerMoviePlayer.ClipMarker clip = timelineClipAt((int) mouseX, (int) mouseY);
            if (clip != null && movie.removeTimelineClip(clip)) playClick();
            return true;
        }
        // Pressing a marker starts a drag whose release either moves the clip or seeks to it,
        // depending on whether the cursor moved.
        if (button == 0 && timelineMarker != null) {
            draggedTimelineMarker = timelineMarker;
            timelineMarkerDragPosition = (double) timelineMarker.startNanos() / projectDurationNanos();
            timelineMarkerDragStartX = mouseX;
            timelineMarkerDragMoved = false;
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, TRACK_X, TRACK_Y, TRACK_WIDTH, TRACK_HEIGHT)) {
            draggingTimeline = true;
            scrubTo(mouseX);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Enter, on either key code, finishes editing: in text mode it keeps the draft, otherwise it
     * commits the rename, and the box loses focus.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (filmName != null && filmName.isFocused()) {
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
        // The inventory key is consumed so pressing it does not close the screen, as the base
        // container screen would.
        if (minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Handles drags in the same order as mouseReleased, so the field set on press decides what
     * moves.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragged photographs, discs and clips are drawn at the mouse position, so their drags
        // need no state change here.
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
            // The player constrains the drop position; the drag counts as moved once the cursor is
            // at least 1 pixel from where it was pressed.
            timelineMarkerDragPosition = movie.constrainTimelinePosition(
                    draggedTimelineMarker,
                    timelineProgress(mouseX)
            );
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
        // A photograph dropped within the band from 3 pixels above to 3 pixels below the track
        // becomes a pending overlay at that time; elsewhere it is discarded.
        if (button == 0 && draggedPhoto != null) {
            PhotoListEntry released = draggedPhoto;
            draggedPhoto = null;
            if (inside(mouseX, mouseY, TRACK_X, 108, TRACK_WIDTH, 17)) {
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
        // Applies the final drag position; a pending image is rebuilt locally, a saved one is
        // updated through the player, and the selection follows the replacement.
        if (button == 0 && draggedViewerImage != null) {
            SplicerMoviePlayer.ImageOverlay original = draggedViewerImage;
            setDraggedViewerImagePosition(mouseX, mouseY);
            draggedViewerImage = null;
            SplicerMoviePlayer.ImageOverlay replacement;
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
        // Commits the handle's final time; a pending image is rebuilt, a saved image is retimed
        // through the player.
        if (button == 0 && draggingImageTrimHandle != 0) {
            setImageTrimHandle(mouseX);
            draggingImageTrimHandle = 0;
            SplicerMoviePlayer.ImageOverlay replacement;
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
        // Commits the moved time range of the dragged image.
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
            if (inside(mouseX, mouseY, TRACK_X, 108, TRACK_WIDTH, 17)) {
                // The start is clamped inside the project and the length to what remains: in a 120
                // second project, a 150 second disc dropped at 100 seconds gets 20 seconds.
                long start = Math.max(0L, Math.min(projectDurationNanos() - 1L, timelineTimestampAt(mouseX)));
                // Dropped audio never gets a placement of zero length.
                long duration = Math.max(1L, Math.min(released.durationNanos(), projectDurationNanos() - start));
                // The placement keeps the full disc length as its source length and is trimmed
                // from 0 to the computed duration at volume 1 with no fades.
                pendingTimelineAudio = new SplicerMoviePlayer.DiscAudioPlacement(released.item(), released.name().getString(), released.sound(),
                        start, Math.max(1L, released.durationNanos()), 0L, duration, 1.0F, 0, 0);
                selectedTimelineAudio = null;
                selectedVideoAudio = null;
                audioVolume = 1.0F;
                if (previewDiscSound != null) {
                    minecraft.getSoundManager().stop(previewDiscSound);
                    previewDiscSound = null;
                }
                playClick();
            }
            return true;
        }
        // A pending bar is rebuilt at the new start; a saved one is updated through the player
        // with the current volume, and audio restarts.
        if (button == 0 && draggedTimelineAudio != null) {
            SplicerMoviePlayer.DiscAudioPlacement original = draggedTimelineAudio;
            setDraggedTimelineAudioStart(mouseX);
            draggedTimelineAudio = null;
            if (original == pendingTimelineAudio) {
                pendingTimelineAudio = new SplicerMoviePlayer.DiscAudioPlacement(original.item(), original.name(), original.sound(),
                        draggedTimelineAudioStartNanos, original.sourceLengthNanos(), original.trimStartNanos(), original.trimEndNanos(), original.volume(), original.fadeInSeconds(), original.fadeOutSeconds());
                playClick();
            } else {
                SplicerMoviePlayer.DiscAudioPlacement replacement = movie.updateDiscAudio(original, draggedTimelineAudioStartNanos, audioVolume);
                if (replacement != null) { selectedTimelineAudio = replacement; stopTimelineDiscAudio(); playClick(); }
            }
            return true;
        }
        // Writes the slider value to the selected disc placement or clip and restarts audio so the
        // new volume is heard.
        if (button == 0 && draggingAudioVolume) {
            draggingAudioVolume = false;
            setAudioVolume(mouseX);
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
        // A clip dropped in the band around the track is added at the drop position as a fraction
        // of the project.
        if (button == 0 && draggedClip != null) {
            SplicerMoviePlayer.ClipMarker released = draggedClip;
            draggedClip = null;
            if (inside(mouseX, mouseY, TRACK_X, 108, TRACK_WIDTH, 17)) {
                movie.addClipToTimeline(released, timelineProgress(mouseX));
                playClick();
            }
            return true;
        }
        if (button == 0 && draggedTimelineMarker != null) {
            SplicerMoviePlayer.ClipMarker released = draggedTimelineMarker;
            draggedTimelineMarker = null;
            // An unmoved press counts as a click and seeks to the clip's start frame.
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

    /**
     * Maps 0 to 99 pixels onto 1 to 10 seconds; 44 pixels gives 1 plus round(4.0), 5 seconds.
     */
    private void setTransitionDuration(double mouseX) {
        double local = Math.max(0.0D, Math.min(99.0D, mouseX - leftPos - TRANSITION_DURATION_TRACK_X));
        transitionDurationSeconds = 1 + (int) Math.round((local / 99.0D) * 9.0D);
    }

    private boolean hasSimpleTransitionTarget() {
        return transitionAudioTarget != null || transitionTextTarget != null || transitionImageTarget != null;
    }

    /**
     * Applies a cross fade to the one simple target, audio first, then text, then image, storing
     * the replacement the player returns; false when the player refuses.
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

    /**
     * The player may refuse the clip, returning null, and the previous selection then stays.
     */
    private void selectTrimClip(SplicerMoviePlayer.ClipMarker marker) {
        SplicerMoviePlayer.TrimSelection selected = movie.beginTrim(marker);
        if (selected == null) return;
        trimSelection = selected;
        trimMarker = marker;
        trimStartFrame = selected.trimStartFrame();
        trimEndFrame = selected.trimEndFrame();
        draggingTrimHandle = 0;
    }

    /**
     * Starts audio trimming on a placement with its current trim range and stops timeline audio.
     */
    private void beginAudioTrim(SplicerMoviePlayer.DiscAudioPlacement audio) {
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
     * Moves the end only, keeping at least 1 ms after the start. The 3.5 offset aligns the cursor
     * with the thumb's center; for a 180 second source, 46.5 pixels in gives 90 seconds.
     */
    private void setAudioTrimHandle(double mouseX) {
        if (audioTrimTarget == null || draggingTrimHandle == 0) return;
        int travel = 93;
        double local = Math.max(0.0D, Math.min(travel, mouseX - leftPos - TRIM_TRACK_X - 3.5D));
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
     * Picks the handle whose center is nearer the cursor; a tie goes to the start handle.
     */
    private int closestTrimHandle(double mouseX) {
        if (trimSelection == null) return 0;
        int travel = 93;
        int frameMaximum = Math.max(1, trimSelection.sourceFrameCount() - 1);
        double startX = leftPos + TRIM_TRACK_X
                + ((double) trimStartFrame / frameMaximum) * travel + 3.5D;
        double endX = leftPos + TRIM_TRACK_X
                + ((double) (trimEndFrame - 1) / frameMaximum) * travel + 3.5D;
        return Math.abs(mouseX - startX) <= Math.abs(mouseX - endX) ? -1 : 1;
    }

    /**
     * Dragging the end to frame f sets trimEndFrame to f plus 1 because the end is exclusive.
     * Start stays below end and end within the frame count, and the player previews the frame
     * under the handle.
     */
    private void setTrimHandle(double mouseX) {
        if (trimSelection == null || draggingTrimHandle == 0) return;
        int frameMaximum = Math.max(1, trimSelection.sourceFrameCount() - 1);
        double local = Math.max(0.0D, Math.min(93.0D, mouseX - leftPos - TRIM_TRACK_X - 3.5D));
        int frame = (int) Math.round((local / 93.0D) * frameMaximum);
        if (draggingTrimHandle < 0) {
            trimStartFrame = Math.max(0, Math.min(trimEndFrame - 1, frame));
            movie.previewTrimFrame(trimSelection, trimStartFrame);
        } else {
            trimEndFrame = Math.max(trimStartFrame + 1, Math.min(trimSelection.sourceFrameCount(), frame + 1));
            movie.previewTrimFrame(trimSelection, trimEndFrame - 1);
        }
    }

    /**
     * The player's trim preview is cancelled only if a trim was active.
     */
    private void cancelTrimMode() {
        if (trimActive || trimSelection != null) movie.cancelTrimPreview();
        trimActive = false;
        trimSelection = null;
        trimMarker = null;
        audioTrimTarget = null;
        draggingTrimHandle = 0;
    }

    /**
     * Leaving music mode discards pending and dragged audio, clears selections and stops the
     * preview sound.
     */
    private void closeMusicMode() {
        audioTabOpen = false;
        draggedAudio = null;
        pendingTimelineAudio = null;
        draggedTimelineAudio = null;
        selectedTimelineAudio = null;
        selectedVideoAudio = null;
        draggingAudioSlider = false;
        draggingAudioVolume = false;
        if (previewDiscSound != null) {
            minecraft.getSoundManager().stop(previewDiscSound);
            previewDiscSound = null;
        }
    }

    /**
     * Leaving image mode discards the pending image and every image drag and selection.
     */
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

    private boolean isIdleFinalizeState() {
        return !menu.getFilm().isEmpty() && !menu.isRendering() && !trimActive && !textMode && !audioTabOpen
                && !imageTabOpen && !transitionTabOpen && selectedTransition == null;
    }

    /**
     * Returns every tool and drag to idle and reverts the name box to the film's saved name.
     */
    private void cancelCurrentOperation() {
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
            renameDirty = false;
            pendingServerName = null;
            setFilmNameValue(filmCustomName(menu.getFilm()));
            filmName.setFocused(false);
        }
    }

    /**
     * Needs a film. The rename is committed first because the box becomes the text input, with a
     * 100 character limit and focus.
     */
    private void enterTextMode() {
        if (menu.getFilm().isEmpty()) return;
        commitFilmName();
        cancelTrimMode();
        transitionTabOpen = false;
        selectedTransition = null;
        draggingTransitionDuration = false;
        draggingTimelineWindow = false;
        textMode = true;
        resetTextDraft();
        if (filmName != null) {
            filmName.setMaxLength(100);
            filmName.setFocused(true);
        }
    }

    /**
     * Keeps the draft text, then restores the 50 character limit and the film's name in the box.
     */
    private void exitTextMode() {
        if (!textMode) return;
        if (filmName != null) textDraft = filmName.getValue();
        textMode = false;
        draggingTextHandle = 0;
        editingTextOverlay = null;
        if (filmName != null) {
            filmName.setMaxLength(50);
            setFilmNameValue(filmCustomName(menu.getFilm()));
            filmName.setFocused(false);
        }
    }

	private void resetTextDraft() {
		editingTextOverlay = null;
		textPosition = SplicerMoviePlayer.TextPosition.MIDDLE;
		textFont = SplicerMoviePlayer.TextFont.DEFAULT;
		textColor = SplicerMoviePlayer.TextColor.WHITE;
		textDraft = "";
		// New text starts at the playhead (leaving at least one second) and lasts up to ten seconds.
		long playhead = Math.max(0L, Math.min(projectDurationNanos() - TEXT_MIN_DURATION_NANOS, movie.currentPositionNanos()));
		textStartNanos = playhead;
		textEndNanos = Math.min(projectDurationNanos(), playhead + 10_000_000_000L);
		draggingTextHandle = 0;
		if (filmName != null) {
			setFilmNameValue("");
		}
	}

	/**
	 * Loads an overlay into the draft, puts its text in the box and seeks the player to its start.
	 */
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
			filmName.setMaxLength(100);
			setFilmNameValue(textDraft);
			filmName.setFocused(true);
		}
		movie.seekTime((double) textStartNanos / projectDurationNanos());
	}

	/**
	 * Picks the nearer draft handle; a tie goes to the start.
	 */
	private int closestTextHandle(double mouseX) {
		int travel = 93;
		double startX = leftPos + TRIM_TRACK_X + (double) textStartNanos / projectDurationNanos() * travel + 3.5;
		double endX = leftPos + TRIM_TRACK_X + (double) textEndNanos / projectDurationNanos() * travel + 3.5;
		return Math.abs(mouseX - startX) <= Math.abs(mouseX - endX) ? -1 : 1;
	}

	/**
	 * Maps the strip onto the project duration; start and end stay at least one second apart and
	 * inside the project.
	 */
	private void setTextHandle(double mouseX) {
		if (!textMode || draggingTextHandle == 0) {
			return;
		}
		int travel = 93;
		double local = Math.max(0.0, Math.min(travel, mouseX - leftPos - TRIM_TRACK_X - 3.5));
		long time = Math.round(local / travel * projectDurationNanos());
		if (draggingTextHandle < 0) {
			textStartNanos = Math.max(0L, Math.min(textEndNanos - TEXT_MIN_DURATION_NANOS, time));
		} else {
			textEndNanos = Math.min(projectDurationNanos(), Math.max(textStartNanos + TEXT_MIN_DURATION_NANOS, time));
		}
	}

	/**
	 * Scrolls act in priority order: scaling a held preview image, then the photo list, the disc
	 * list, and the clip list area from y 4 to 210 with its scrollbar.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (imageTabOpen && draggedViewerImage != null && inside(mouseX, mouseY, PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT)) {
			int direction = (int) Math.signum(scrollY);
			if (direction != 0) {
				// Each notch changes the scale by 0.1 within 0.25 to 3; the position is reapplied
				// so the image stays inside the viewport at its new size.
				float scale = Math.max(0.25f,
						Math.min(3.0f, draggedViewerImage.scale() + direction * 0.1f));
				SplicerMoviePlayer.ImageOverlay updated;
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
					if (selectedTimelineImage == draggedViewerImage) {
						selectedTimelineImage = updated;
					}
					draggedViewerImage = updated;
					setDraggedViewerImagePosition(mouseX, mouseY);
					playClick();
				}
				return true;
			}
		}
		if (imageTabOpen && inside(mouseX, mouseY, AUDIO_LIST_X, AUDIO_LIST_Y, AUDIO_LIST_WIDTH, AUDIO_LIST_HEIGHT)) {
			int direction = (int) Math.signum(scrollY);
			if (direction != 0) {
				// Scrolling up gives a positive value and lowers the index, moving toward the top
				// of the list.
				setImageListScroll(imageListScroll - direction);
				return true;
			}
		}
		if (audioTabOpen && inside(mouseX, mouseY, AUDIO_LIST_X, AUDIO_LIST_Y, AUDIO_LIST_WIDTH, AUDIO_LIST_HEIGHT)) {
			int direction = (int) Math.signum(scrollY);
			if (direction != 0) {
				setAudioListScroll(audioListScroll - direction);
				return true;
			}
		}
		if (inside(mouseX, mouseY, CLIP_LIST_X, CLIP_LIST_FIRST_Y, CLIP_LIST_WIDTH, 207)
				|| inside(mouseX, mouseY, VERTICAL_TRACK_X, VERTICAL_TRACK_Y, VERTICAL_TRACK_WIDTH, VERTICAL_TRACK_HEIGHT)) {
			int direction = (int) Math.signum(scrollY);
			if (direction != 0) {
				setClipScroll(clipListScroll - direction);
				return true;
			}
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	/**
	 * Converts the cursor's timestamp into a fraction of the player's total duration; nothing
	 * happens when the duration is zero.
	 */
	private void scrubTo(double mouseX) {
		long totalNanos = movie.totalDurationNanos();
		if (totalNanos <= 0)
			return;
		movie.seekTime((double) timelineTimestampAt(mouseX) / totalNanos);
	}

	/**
	 * The hit box is 2 pixels wider than the 7 by 4 thumb on each side and 2 pixels taller above
	 * and below.
	 */
	private boolean primaryTimelineHandleAt(double mouseX, double mouseY) {
		int sliderTravel = 106;
		double progress = Math.max(0.0, Math.min(1.0,
				(double) (movie.currentPositionNanos() - timelineWindowStartNanos) / timelineWindowDurationNanos()));
		int handleX = TRACK_X + (int) Math.round(progress * sliderTravel);
		return inside(mouseX, mouseY, handleX - 2, 115, 11, 8);
	}

	/**
	 * Only the 3 pixel band above the strip counts; markers are searched last to first so the one
	 * drawn on top wins, within 2 pixels of its line.
	 */
	private SplicerMoviePlayer.ClipMarker markerAt(int mouseX, int mouseY) {
		int y = topPos + TRACK_CONTENT_Y;
		if (mouseY < y - INDICATOR_HEIGHT || mouseY >= y) {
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

	/**
	 * Matches either the start or end marker of an overlay, searched last to first.
	 */
	private SplicerMoviePlayer.TextOverlay textIndicatorAt(int mouseX, int mouseY) {
		int y = topPos + TRACK_CONTENT_Y;
		if (mouseY < y - INDICATOR_HEIGHT || mouseY >= y) {
			return null;
		}
		var overlays = movie.textOverlays();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			var overlay = overlays.get(i);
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
		// Only the three rows on screen are tested.
		var markers = movie.sourceMarkers();
		for (int row = 0; row < VISIBLE_CLIPS; row++) {
			if (inside(mouseX, mouseY, CLIP_LIST_X,
					CLIP_LIST_FIRST_Y + row * CLIP_LIST_ROW_STRIDE, CLIP_LIST_WIDTH, CLIP_LIST_HEIGHT)) {
				int marker = clipListScroll + row;
				return marker < markers.size() ? markers.get(marker) : null;
			}
		}
		return null;
	}

	/**
	 * Tests by timestamp rather than pixels; when clips overlap the one latest in the list wins.
	 */
	private SplicerMoviePlayer.ClipMarker timelineClipAt(int mouseX, int mouseY) {
		if (!inside(mouseX, mouseY, TRACK_X, TRACK_Y, TRACK_WIDTH, TRACK_HEIGHT)) {
			return null;
		}
		var markers = movie.markers();
		if (markers.isEmpty()) {
			return null;
		}
		long timestamp = timelineTimestampAt(mouseX);
		for (int i = markers.size() - 1; i >= 0; i--) {
			var marker = markers.get(i);
			if (timestamp >= marker.startNanos()
					&& timestamp < marker.startNanos() + marker.durationNanos()) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Tests by drawn bounds, which are at least 1 pixel wide, so very short clips can still be
	 * clicked.
	 */
	private SplicerMoviePlayer.ClipMarker renderedTimelineClipAt(int mouseX, int mouseY) {
		int top = topPos + TRACK_CONTENT_Y;
		if (mouseY < top || mouseY >= top + TRACK_CONTENT_HEIGHT) {
			return null;
		}
		var markers = movie.markers();
		for (int index = markers.size() - 1; index >= 0; index--) {
			var marker = markers.get(index);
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

	/**
	 * Uses the placement's stored start, not a drag position.
	 */
	private boolean timelineAudioContains(
			SplicerMoviePlayer.DiscAudioPlacement sound,
			int mouseX,
			int mouseY) {
		int top = topPos + TRACK_CONTENT_Y;
		if (mouseY < top || mouseY >= top + TRACK_CONTENT_HEIGHT) {
			return false;
		}
		var bounds = timelineClipBounds(sound.startNanos(), sound.endNanos());
		if (bounds == null) {
			return false;
		}
		int left = leftPos + bounds.left();
		return mouseX >= left && mouseX < left + bounds.width();
	}

	/**
	 * The pending image is tested first because it is drawn last, on top.
	 */
	private SplicerMoviePlayer.ImageOverlay timelineImageAt(int mouseX, int mouseY) {
		int top = topPos + TRACK_CONTENT_Y;
		if (mouseY < top || mouseY >= top + TRACK_CONTENT_HEIGHT) {
			return null;
		}
		var images = movie.imageOverlays();
		if (pendingImageOverlay != null) {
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

	/**
	 * Loads the image's times into the editable range and seeks the player there; the divisor is
	 * at least 1.
	 */
	private void selectTimelineImage(SplicerMoviePlayer.ImageOverlay image) {
		selectedTimelineImage = image;
		selectedImageStartNanos = image.startNanos();
		selectedImageEndNanos = image.endNanos();
		draggingImageTrimHandle = 0;
		movie.seekTime((double) selectedImageStartNanos / Math.max(1L, movie.totalDurationNanos()));
	}

	private int closestImageTrimHandle(double mouseX) {
		int travel = 93;
		double startX = leftPos + TRIM_TRACK_X
				+ (double) selectedImageStartNanos / projectDurationNanos() * travel + 3.5;
		double endX = leftPos + TRIM_TRACK_X
				+ (double) selectedImageEndNanos / projectDurationNanos() * travel + 3.5;
		return Math.abs(mouseX - startX) <= Math.abs(mouseX - endX) ? -1 : 1;
	}

	/**
	 * Same mapping as setTextHandle, keeping start and end at least one second apart.
	 */
	private void setImageTrimHandle(double mouseX) {
		if (selectedTimelineImage == null || draggingImageTrimHandle == 0) {
			return;
		}
		int travel = 93;
		double local = Math.max(0.0, Math.min(travel, mouseX - leftPos - TRIM_TRACK_X - 3.5));
		long time = Math.round(local / travel * projectDurationNanos());
		if (draggingImageTrimHandle < 0) {
			selectedImageStartNanos = Math.max(0L, Math.min(selectedImageEndNanos
					- 1_000_000_000L, time));
		} else {
			selectedImageEndNanos = Math.min(projectDurationNanos(), Math.max(selectedImageStartNanos
					+ 1_000_000_000L, time));
		}
	}

	/**
	 * Lists edit slot stacks that have a jukebox song, in slot order; an empty list without a
	 * level.
	 */
	private List<AudioListEntry> availableAudioEntries() {
		if (minecraft.level == null) {
			return List.of();
		}
		var entries = new ArrayList<AudioListEntry>();
		for (int slot = 0; slot < VideoSplicerBlockEntity.EDIT_SLOT_COUNT; slot++) {
			var stack = menu.getSlot(slot).getItem();
			if (stack.isEmpty()) {
				continue;
			}
			Holder<JukeboxSong> song = JukeboxSong.fromStack(minecraft.level.registryAccess(), stack).orElse(null);
			if (song == null) {
				continue;
			}

			var item = BuiltInRegistries.ITEM.getKey(stack.getItem());
			var sound = song.value().soundEvent().value().getLocation();
			var name = song.value().description();
			// Song length in seconds becomes nanoseconds, never below 1.
			long durationNanos = Math.max(1L, Math.round(song.value().lengthInSeconds() * 1_000_000_000.0));
			entries.add(new AudioListEntry(slot, stack.copy(), item, sound, name, durationNanos));
		}
		return List.copyOf(entries);
	}

	/**
	 * Single photographs give one row with index -1; a stacked deck gives one row per photograph
	 * it holds.
	 */
	private List<PhotoListEntry> availablePhotoEntries() {
		var entries = new ArrayList<PhotoListEntry>();
		for (int slot = 0; slot < VideoSplicerBlockEntity.EDIT_SLOT_COUNT; slot++) {
			var stack = menu.getSlot(slot).getItem();
			if (stack.isEmpty()) {
				continue;
			}
			if (stack.getItem() instanceof PhotographItem) {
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
			Method method = photoDeck.getClass().getMethod("getPhotographs", ItemStack.class);
			var result = method.invoke(photoDeck, stack);
			if (result instanceof List<?> list) {
				return list;
			}
			if (result == null) {
				return List.of();
			}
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

	/**
	 * An element may be an ItemStack or an object with getItemStack; anything else becomes empty.
	 */
	private static ItemStack stackedPhotographStack(Object photograph) {
		if (photograph instanceof ItemStack stack) {
			return stack;
		}
		if (photograph == null) {
			return ItemStack.EMPTY;
		}
		try {
			Object value = photograph.getClass().getMethod("getItemStack").invoke(photograph);
			return value instanceof ItemStack stack ? stack : ItemStack.EMPTY;
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | LinkageError exception) {
			return ItemStack.EMPTY;
		}
	}

	/**
	 * The row comes from the cursor height in 18 pixel steps plus the scroll; the list is rebuilt
	 * on each call.
	 */
	private PhotoListEntry photoEntryAt(int mouseX, int mouseY) {
		if (!imageTabOpen || !inside(mouseX, mouseY, AUDIO_LIST_X,
				AUDIO_LIST_Y, AUDIO_LISTING_WIDTH, AUDIO_LIST_HEIGHT)) {
			return null;
		}
		int row = (mouseY - topPos - AUDIO_LIST_Y) / AUDIO_LISTING_HEIGHT;
		if (row < 0 || row >= AUDIO_VISIBLE_LISTINGS) {
			return null;
		}
		var entries = availablePhotoEntries();
		int index = imageListScroll + row;
		return index >= 0 && index < entries.size() ? entries.get(index) : null;
	}

	private void setImageListScroll(int requested) {
		setImageListScroll(requested, availablePhotoEntries());
	}

	/**
	 * Maximum scroll is entries minus 3, not below 0; with 5 entries it is 2.
	 */
	private void setImageListScroll(int requested, List<PhotoListEntry> entries) {
		int maximum = maxImageListScroll(entries);
		imageListScroll = Math.max(0, Math.min(maximum, requested));
	}

	private static int maxImageListScroll(List<PhotoListEntry> entries) {
		return Math.max(0, entries.size() - AUDIO_VISIBLE_LISTINGS);
	}

	/**
	 * The thumb's center follows the cursor across 47 pixels, mapped onto 0 to the maximum scroll.
	 */
	private void scrollImageListTo(double mouseY) {
		int maximum = maxImageListScroll(availablePhotoEntries());
		if (maximum == 0) {
			imageListScroll = 0;
			return;
		}
		int thumbHeight = VERTICAL_SLIDER_HEIGHT;
		int travel = AUDIO_LIST_HEIGHT - thumbHeight;
		double local = Math.max(0.0, Math.min(travel, mouseY - topPos - AUDIO_LIST_Y - thumbHeight / 2.0));
		imageListScroll = (int) Math.round(local / travel * maximum);
	}

	/**
	 * The pending image is checked before saved images, and saved ones last to first.
	 */
	private SplicerMoviePlayer.ImageOverlay previewImageAt(int mouseX, int mouseY) {
		if (!inside(mouseX, mouseY, PREVIEW_X, PREVIEW_Y, PREVIEW_WIDTH, PREVIEW_HEIGHT)) {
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

	/**
	 * The hit box is half the drawn size around the center, at least 4: at scale 1, 22 pixels each
	 * way.
	 */
	private boolean previewImageContains(SplicerMoviePlayer.ImageOverlay image, int mouseX, int mouseY) {
		int centerX = leftPos + PREVIEW_X + Math.round(image.x() * PREVIEW_WIDTH);
		int centerY = topPos + PREVIEW_Y + Math.round(image.y() * PREVIEW_HEIGHT);
		int size = Math.max(4, Math.round(PREVIEW_IMAGE_SIZE * image.scale()) / 2);
		return mouseX >= centerX - size && mouseX < centerX + size
				&& mouseY >= centerY - size && mouseY < centerY + size;
	}

	/**
	 * 236 and 190 are twice the viewport's 118 and 95, so halfWidth and halfHeight are half the
	 * image as a fraction of the viewport; clamping by them keeps the image wholly inside.
	 */
	private void setDraggedViewerImagePosition(double mouseX, double mouseY) {
		float scale = draggedViewerImage == null ? 1.0f : draggedViewerImage.scale();
		float halfWidth = PREVIEW_IMAGE_SIZE * scale / 236.0F;
		float halfHeight = PREVIEW_IMAGE_SIZE * scale / 190.0F;
		float x = (float) ((mouseX - leftPos - PREVIEW_X) / PREVIEW_WIDTH);
		float y = (float) ((mouseY - topPos - PREVIEW_Y) / PREVIEW_HEIGHT);
		draggedViewerImageX = Math.max(halfWidth, Math.min(1.0f - halfWidth, x));
		draggedViewerImageY = Math.max(halfHeight, Math.min(1.0f - halfHeight, y));
	}

	/**
	 * Same row math as photoEntryAt, over the disc list.
	 */
	private AudioListEntry audioEntryAt(int mouseX, int mouseY) {
		if (!audioTabOpen || !inside(mouseX, mouseY, AUDIO_LIST_X,
				AUDIO_LIST_Y, AUDIO_LISTING_WIDTH, AUDIO_LIST_HEIGHT)) {
			return null;
		}
		int row = (mouseY - topPos - AUDIO_LIST_Y) / AUDIO_LISTING_HEIGHT;
		if (row < 0 || row >= AUDIO_VISIBLE_LISTINGS) {
			return null;
		}
		var entries = availableAudioEntries();
		int index = audioListScroll + row;
		return index >= 0 && index < entries.size() ? entries.get(index) : null;
	}

    private void setAudioListScroll(int requested) {
        setAudioListScroll(requested, availableAudioEntries());
    }

    private void setAudioListScroll(int requested, List<AudioListEntry> entries) {
        int maximum = maxAudioListScroll(entries);
        audioListScroll = Math.max(0, Math.min(maximum, requested));
    }

    private static int maxAudioListScroll(List<AudioListEntry> entries) {
        return Math.max(0, entries.size() - AUDIO_VISIBLE_LISTINGS);
    }

    /**
     * The thumb's center follows the cursor across 47 pixels, mapped onto 0 to the maximum scroll.
     */
    private void scrollAudioListTo(double mouseY) {
        int maximum = maxAudioListScroll(availableAudioEntries());
        if (maximum == 0) {
            audioListScroll = 0;
            return;
        }
        int travel = 47;
        double local = Math.max(0.0D, Math.min(travel, mouseY - topPos - AUDIO_LIST_Y - 3.5D));
        audioListScroll = (int) Math.round(local / travel * maximum);
    }

    /**
     * Keeps the grab offset and clamps the start so the bar ends within the project.
     */
    private void setDraggedTimelineAudioStart(double mouseX) {
        if (draggedTimelineAudio == null) {
            return;
        }
        long requested = timelineTimestampAt(mouseX) - audioDragOffsetNanos;
        long maximum = Math.max(0L, projectDurationNanos() - draggedTimelineAudio.durationNanos());
        draggedTimelineAudioStartNanos = Math.max(0L, Math.min(maximum, requested));
    }

    /**
     * Moves the selected range and keeps its length.
     */
    private void setDraggedTimelineImageStart(double mouseX) {
        if (draggedTimelineImage == null) {
            return;
        }
        long duration = Math.max(1L, selectedImageEndNanos - selectedImageStartNanos);
        long requested = timelineTimestampAt(mouseX) - imageDragOffsetNanos;
        long maximum = Math.max(0L, projectDurationNanos() - duration);
        long start = Math.max(0L, Math.min(maximum, requested));
        selectedImageStartNanos = start;
        selectedImageEndNanos = start + duration;
    }

    /**
     * Maps 93 pixels of the strip onto volume 0 to 1.
     */
    private void setAudioVolume(double mouseX) {
        int travel = 93;
        double local = Math.max(0.0D, Math.min(travel, mouseX - leftPos - 207.0D - 3.5D));
        audioVolume = (float) (local / travel);
    }

    private void previewDisc(AudioListEntry audio) {
        if (previewDiscSound != null) {
            minecraft.getSoundManager().stop(previewDiscSound);
        }
        previewDiscSound = createDiscSound(audio.sound(), 1.0F);
        minecraft.getSoundManager().play(previewDiscSound);
    }

    /**
     * Plays disc audio only while playing forward. Channels are dropped when their placement is
     * gone or the playhead left it, and started for placements now under the playhead.
     */
    private void syncTimelineDiscAudio() {
        if (movie.direction() != 1) {
            stopTimelineDiscAudio();
            return;
        }
        long position = movie.currentPositionNanos();
        // A backwards seek or a jump of more than 300 ms restarts every disc channel.
        if (lastDiscTimelinePosition >= 0L && (position < lastDiscTimelinePosition
                || position - lastDiscTimelinePosition > 300_000_000L)) {
            stopTimelineDiscAudio();
        }
        lastDiscTimelinePosition = position;
        List<SplicerMoviePlayer.DiscAudioPlacement> placements = movie.discAudioPlacements();
        for (Map.Entry<SplicerMoviePlayer.DiscAudioPlacement, DiscChannelPlayback> entry
                : List.copyOf(timelineDiscSounds.entrySet())) {
            SplicerMoviePlayer.DiscAudioPlacement placement = entry.getKey();
            if (placements.contains(placement)
                    && position >= placement.startNanos() && position < placement.endNanos()) {
                continue;
            }
            entry.getValue().stop();
            timelineDiscSounds.remove(placement);
        }
        for (SplicerMoviePlayer.DiscAudioPlacement placement : placements) {
            if (position >= placement.startNanos()
                    && position < placement.endNanos()
                    && !timelineDiscSounds.containsKey(placement)) {
                DiscChannelPlayback playback = new DiscChannelPlayback(placement);
                timelineDiscSounds.put(placement, playback);
                playback.start();
            }
        }
    }

    /**
     * Resetting the last position to -1 keeps the next sync from reading a jump.
     */
    private void stopTimelineDiscAudio() {
        for (DiscChannelPlayback sound : timelineDiscSounds.values()) {
            sound.stop();
        }
        timelineDiscSounds.clear();
        lastDiscTimelinePosition = -1L;
    }

    /**
     * A non-looping records sound with no attenuation, placed relative to the listener.
     */
    private static SimpleSoundInstance createDiscSound(ResourceLocation sound, float volume) {
        return new SimpleSoundInstance(
                sound, SoundSource.RECORDS, volume, 1F, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true);
    }

    /**
     * An unknown sound event yields a completed null future. The variant is picked with a random
     * seeded from the key's hash, and decoding runs on the IO pool.
     */
    private CompletableFuture<RecordedOggFlacDecoder.DecodedAudio> discAudio(ResourceLocation soundEvent) {
        return decodedDiscAudio.computeIfAbsent(soundEvent, key -> {
            WeighedSoundEvents event = minecraft.getSoundManager().getSoundEvent(key);
            if (event == null) {
                return CompletableFuture.completedFuture(null);
            }
            Sound sound = event.getSound(RandomSource.create(key.hashCode()));
            ResourceLocation path = sound.getPath();
            return CompletableFuture.supplyAsync(
                    () -> decodeDiscAudio(path), Util.nonCriticalIoPool());
        });
    }

    /**
     * Reads the whole stream, reorders it by the format's byte order, and rewrites each 16-bit
     * sample low byte first, the layout DiscPcmAudioStream reads. Any failure gives null.
     */
    private RecordedOggFlacDecoder.DecodedAudio decodeDiscAudio(ResourceLocation path) {
        try (InputStream input = minecraft.getResourceManager().open(path);
                     JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            AudioFormat format = stream.getFormat();
            ByteBuffer source = stream.readAll()
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            int samples = source.remaining() / 2;
            byte[] pcm = new byte[samples * 2];
            for (int sample = 0; sample < samples; sample++) {
                short value = source.getShort();
                pcm[sample * 2] = (byte) value;
                pcm[sample * 2 + 1] = (byte) (value >>> 8);
            }
            return new RecordedOggFlacDecoder.DecodedAudio(pcm, Math.max(1, format.getChannels()),
                    Math.max(1, Math.round(format.getSampleRate())));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Plays one placement: wait for decoding, then on the client thread get a streaming channel,
     * then check again and start it. Each step returns early if stop ran, the placement was
     * replaced in the map, or playback is no longer forward.
     */
    private final class DiscChannelPlayback {
        private final SplicerMoviePlayer.DiscAudioPlacement placement;
        private volatile ChannelAccess.ChannelHandle channel;
        private volatile boolean stopped;

        private DiscChannelPlayback(SplicerMoviePlayer.DiscAudioPlacement placement) {
            this.placement = placement;
        }

        private void start() {
            discAudio(placement.sound()).thenAccept(decoded -> minecraft.execute(() -> {
                if (decoded == null || stopped || timelineDiscSounds.get(placement) != this
                        || movie.direction() != 1) {
                    return;
                }
                ChannelAccess access = ProjectorAudioManager.channelAccess(minecraft);
                if (access == null) {
                    return;
                }
                access.createHandle(Library.Pool.STREAMING).thenAccept(handle -> minecraft.execute(() -> {
                    if (handle == null) {
                        return;
                    }
                    if (stopped || timelineDiscSounds.get(placement) != this
                            || movie.direction() != 1) {
                        // A channel that arrives after the placement became obsolete is stopped at
                        // once.
                        handle.execute(Channel::stop);
                        return;
                    }
                    channel = handle;
                    long current = movie.currentPositionNanos();
                    // Playback starts where the playhead is: trimmed start 10 seconds, 5 seconds
                    // into the placement at 44100 Hz, skips 15 times 44100, 661500 frames.
                    long elapsed = placement.trimStartNanos() + Math.max(0L, current - placement.startNanos());
                    int skipFrames = (int) Math.min(Integer.MAX_VALUE,
                            elapsed * decoded.sampleRate() / 1_000_000_000L);
                    DiscPcmAudioStream stream = new DiscPcmAudioStream(decoded, skipFrames, placement);
                    handle.execute(source -> {
                        source.setSelfPosition(Vec3.ZERO);
                        source.setRelative(true);
                        source.disableAttenuation();
                        source.setPitch(1F);
                        source.setLooping(false);
                        // Volume is the placement's volume times the records volume setting.
                        source.setVolume(placement.volume()
                                * minecraft.options.getSoundSourceVolume(SoundSource.RECORDS));
                        source.attachBufferStream(stream);
                        source.play();
                    });
                }));
            }));
        }

        /**
         * Flags the playback stopped for pending callbacks and stops the channel if it has one.
         */
        private void stop() {
            stopped = true;
            ChannelAccess.ChannelHandle current = channel;
            channel = null;
            if (current != null && !current.isStopped()) {
                current.execute(Channel::stop);
            }
        }
    }

    /**
     * Serves decoded 16-bit little-endian PCM from a start offset up to the trimmed end, with
     * linear fades measured from the trimmed start.
     */
    private static final class DiscPcmAudioStream implements AudioStream {
        private final byte[] pcm;
        private final AudioFormat format;
        private final int frameSize;
        private final int trimStartFrame;
        private final int endPosition;
        private final int fadeInFrames;
        private final int fadeOutFrames;
        private int position;

        private DiscPcmAudioStream(RecordedOggFlacDecoder.DecodedAudio audio, int skipFrames, SplicerMoviePlayer.DiscAudioPlacement placement) {
            this.pcm = audio.pcm();
            this.frameSize = Math.max(1, audio.channels()) * 2;
            this.format = new AudioFormat(audio.sampleRate(), 16, Math.max(1, audio.channels()), true, false);
            this.trimStartFrame = (int) Math.min(Integer.MAX_VALUE,
                    placement.trimStartNanos() * audio.sampleRate() / 1_000_000_000L);
            int trimEndFrame = (int) Math.min(Integer.MAX_VALUE,
                    placement.trimEndNanos() * audio.sampleRate() / 1_000_000_000L);
            // The start offset is clamped to the data and rounded down to a whole frame; the end
            // is the trim end, never before the start.
            long requested = Math.max(0L, (long) skipFrames * frameSize);
            this.position = (int) Math.min(pcm.length, requested);
            this.position -= this.position % frameSize;
            this.endPosition = (int) Math.min(pcm.length,
                    Math.max(position, (long) trimEndFrame * frameSize));
            int durationFrames = Math.max(1, trimEndFrame - trimStartFrame);
            this.fadeInFrames = Math.min(durationFrames, placement.fadeInSeconds() * audio.sampleRate());
            this.fadeOutFrames = Math.min(durationFrames, placement.fadeOutSeconds() * audio.sampleRate());
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public ByteBuffer read(int capacity) {
            // Reads whole frames only; null once nothing remains.
            int length = Math.min(Math.max(0, capacity), endPosition - position);
            length -= length % frameSize;
            if (length <= 0) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.allocateDirect(length);
            if (fadeInFrames == 0 && fadeOutFrames == 0) {
                buffer.put(pcm, position, length);
            } else {
                int frames = length / frameSize;
                int channels = frameSize / 2;
                int totalFrames = Math.max(1, endPosition / frameSize - trimStartFrame);
                int currentFrame = position / frameSize;
                for (int frame = 0; frame < frames; frame++) {
                    int localFrame = currentFrame + frame - trimStartFrame;
                    double gain = 1.0D;
                    // With a 2 second fade in at 44100 Hz, fadeInFrames is 88200, so frame 44100
                    // after the trimmed start plays at gain 0.5.
                    if (fadeInFrames > 0 && localFrame < fadeInFrames) {
                        gain = Math.min(gain, localFrame / (double) fadeInFrames);
                    }
                    int remaining = totalFrames - 1 - localFrame;
                    if (fadeOutFrames > 0 && remaining < fadeOutFrames) {
                        gain = Math.min(gain, Math.max(0, remaining) / (double) fadeOutFrames);
                    }
                    for (int channel = 0; channel < channels; channel++) {
                        int offset = position + (frame * channels + channel) * 2;
                        int sample = (short) ((pcm[offset] & 0xFF) | (pcm[offset + 1] << 8));
                        int scaled = Math.max(-32768, Math.min(32767, (int) Math.round(sample * gain)));
                        buffer.put((byte) scaled);
                        buffer.put((byte) (scaled >>> 8));
                    }
                }
            }
            position += length;
            return buffer.flip();
        }

        @Override
        public void close() {
        }
    }

    private WaveformTexture waveformTexture(ResourceLocation soundEvent) {
        WaveformTexture texture = waveformTextures.get(soundEvent);
        if (texture == null) {
            requestWaveform(soundEvent);
        }
        return texture;
    }

    /**
     * Decodes off-thread and uploads on the client thread. If removed() cleared the pending set
     * first, remove returns false and the upload is skipped.
     */
    private void requestWaveform(ResourceLocation soundEvent) {
        if (!pendingWaveforms.add(soundEvent)) {
            return;
        }
        WeighedSoundEvents event = minecraft.getSoundManager().getSoundEvent(soundEvent);
        if (event == null) {
            pendingWaveforms.remove(soundEvent);
            return;
        }
        Sound sound = event.getSound(RandomSource.create(soundEvent.hashCode()));
        ResourceLocation path = sound.getPath();
        CompletableFuture.supplyAsync(() -> decodeWaveform(path), Util.nonCriticalIoPool())
                .whenComplete((samples, error) -> minecraft.execute(() -> {
                    if (pendingWaveforms.remove(soundEvent) && error == null && samples != null) {
                        uploadWaveform(soundEvent, samples);
                    }
                }));
    }

    private float[] decodeWaveform(ResourceLocation soundPath) {
        try (InputStream input = minecraft.getResourceManager().open(soundPath);
                     JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            AudioFormat format = stream.getFormat();
            ByteBuffer pcm = stream.readAll()
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            int channels = Math.max(1, format.getChannels());
            int frameBytes = channels * Short.BYTES;
            int frames = pcm.remaining() / frameBytes;
            if (frames <= 0) {
                return null;
            }
            // Peak amplitude per column, sampling at most about 131072 frames.
            float[] result = new float[WAVEFORM_WIDTH];
            int stride = Math.max(1, frames / 131072);
            int base = pcm.position();
            for (int frame = 0; frame < frames; frame += stride) {
                int column = Math.min(255, (int) ((long) frame * WAVEFORM_WIDTH / frames));
                int peak = 0;
                for (int channel = 0; channel < channels; channel++) {
                    int index = base + (frame * channels + channel) * Short.BYTES;
                    peak = Math.max(peak, Math.abs(pcm.getShort(index)));
                }
                result[column] = Math.max(result[column], peak / 32768.0F);
            }
            return result;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Releases any old textures, then registers normal and inverted images with filtering off.
     */
    private void uploadWaveform(ResourceLocation soundEvent, float[] samples) {
        WaveformTexture old = waveformTextures.remove(soundEvent);
        if (old != null) {
            minecraft.getTextureManager().release(old.location());
            minecraft.getTextureManager().release(old.invertedLocation());
        }
        NativeImage image = createWaveformImage(samples, false);
        NativeImage invertedImage = createWaveformImage(samples, true);
        DynamicTexture dynamic = new DynamicTexture(image);
        dynamic.setFilter(false, false);
        DynamicTexture invertedDynamic = new DynamicTexture(invertedImage);
        invertedDynamic.setFilter(false, false);
        String key = Integer.toUnsignedString(soundEvent.hashCode());
        ResourceLocation location = minecraft.getTextureManager().register(
                "filmcraft_splicer_waveform_" + key, dynamic);
        ResourceLocation invertedLocation = minecraft.getTextureManager().register(
                "filmcraft_splicer_waveform_inverted_" + key, invertedDynamic);
        waveformTextures.put(soundEvent, new WaveformTexture(location, dynamic,
                invertedLocation, invertedDynamic, WAVEFORM_WIDTH, WAVEFORM_HEIGHT));
    }

    /**
     * Fills each column, then draws a bar about row 3 of half height round(peak times 3): peak 0.5
     * gives rows 1 to 5, peak 0 one row.
     */
    private static NativeImage createWaveformImage(float[] samples, boolean inverted) {
        NativeImage image = new NativeImage(WAVEFORM_WIDTH, WAVEFORM_HEIGHT, false);
        int white = inverted ? 0xFF000000 : 0xFFFFFFFF;
        int black = inverted ? 0xFFFFFFFF : 0xFF000000;
        int center = 3;
        for (int x = 0; x < WAVEFORM_WIDTH; x++) {
            for (int y = 0; y < WAVEFORM_HEIGHT; y++) {
                image.setPixelRGBA(x, y, white);
            }
            int halfHeight = Math.max(0, Math.round(samples[x] * center));
            for (int y = center - halfHeight; y <= center + halfHeight; y++) {
                image.setPixelRGBA(x, y, black);
            }
        }
        return image;
    }

    /**
     * Maps the thumb's center over 125 pixels onto 0 to the maximum scroll.
     */
    private void scrollClipsTo(double mouseY) {
        int maxScroll = maxClipScroll(movie.sourceMarkers());
        if (maxScroll == 0) {
            clipListScroll = 0;
            return;
        }
        int sliderTravel = 125;
        double local = mouseY - topPos - VERTICAL_TRACK_Y - 3.5D;
        double progress = Math.max(0.0D, Math.min(1.0D, local / sliderTravel));
        setClipScroll((int) Math.round(progress * maxScroll));
    }

    private void setClipScroll(int scroll) {
        clipListScroll = Math.max(0, Math.min(maxClipScroll(movie.sourceMarkers()), scroll));
    }

    private static int maxClipScroll(List<SplicerMoviePlayer.ClipMarker> clips) {
        return Math.max(0, clips.size() - VISIBLE_CLIPS);
    }

    private double timelineProgress(double mouseX) {
        return timelineTimestampAt(mouseX) / (double) projectDurationNanos();
    }

    /**
     * The drag fraction becomes nanoseconds, capped at one before the project end.
     */
    private long dragTimestamp() {
        return Math.min(projectDurationNanos() - 1L, (long) Math.floor(timelineMarkerDragPosition * projectDurationNanos()));
    }

    /**
     * Maps nanoseconds onto 110 pixels from x 201: in a 0 to 4 minute window, 2 minutes lands at
     * 256.
     */
    private int timelineX(long nanos) {
        return TRACK_CONTENT_X + (int) Math.round(
                (double) (nanos - timelineWindowStartNanos) / timelineWindowDurationNanos()
                        * 110.0D);
    }

    private long timelineTimestampAt(double mouseX) {
        return timelineTimestampForLocalX(mouseX - leftPos);
    }

    /**
     * Clamps to the strip and maps 110 pixels onto the window; the result stays inside the
     * project, at most its length minus 1.
     */
    private long timelineTimestampForLocalX(double localX) {
        double pixel = Math.max(0.0D, Math.min(110.0D, localX - TRACK_CONTENT_X));
        long timestamp = timelineWindowStartNanos
                + (long) Math.floor(pixel / 110.0D * timelineWindowDurationNanos());
        return Math.max(0L, Math.min(projectDurationNanos() - 1L, timestamp));
    }

    /**
     * A project shorter than the zoom gets a window equal to its length.
     */
    private long timelineWindowDurationNanos() {
        return Math.min(projectDurationNanos(), timelineWindowMinutes * NANOS_PER_MINUTE);
    }

    private long timelineWindowEndNanos() {
        return Math.min(projectDurationNanos(), timelineWindowStartNanos + timelineWindowDurationNanos());
    }

    private boolean timelinePointVisible(long nanos) {
        return nanos >= timelineWindowStartNanos && nanos <= timelineWindowEndNanos();
    }

    /**
     * Clips the range to the window, floors the left and ceils the right, and keeps the result
     * inside x 201 to 312 with at least 1 pixel. In a 4 minute window, 1 to 2 minutes gives left
     * 228, width 29.
     */
    private TimelineClipBounds timelineClipBounds(long startNanos, long endNanos) {
        long clippedStart = Math.max(startNanos, timelineWindowStartNanos);
        long clippedEnd = Math.min(endNanos, timelineWindowEndNanos());
        if (clippedEnd <= clippedStart) {
            return null;
        }
        double pixelsPerNano = (double) TRACK_CONTENT_WIDTH / timelineWindowDurationNanos();
        int left = TRACK_CONTENT_X + (int) Math.floor((clippedStart - timelineWindowStartNanos) * pixelsPerNano);
        int right = TRACK_CONTENT_X + (int) Math.ceil((clippedEnd - timelineWindowStartNanos) * pixelsPerNano);
        int contentRight = 312;
        left = Math.max(TRACK_CONTENT_X, Math.min(contentRight - 1, left));
        right = Math.max(left + 1, Math.min(contentRight, right));
        return new TimelineClipBounds(left, right - left);
    }

	/**
	 * The left button passes -1 and widens the window by a minute; the right passes 1 and narrows
	 * it; then it recenters on the playhead.
	 */
	private void adjustTimelineZoom(int direction) {
		this.timelineWindowMinutes = Math.max(MIN_TIMELINE_WINDOW_MINUTES, Math.min(this.maximumTimelineWindowMinutes(), this.timelineWindowMinutes - Integer.signum(direction)));
		this.centerTimelineWindowOn(this.movie.currentPositionNanos());
		this.zoomButtonPressed = Integer.signum(direction);
		this.zoomButtonPressedUntil = Util.getMillis() + 140L;
		this.playClick();
	}

	/**
	 * Two reels allow an 8 minute window.
	 */
	private int maximumTimelineWindowMinutes() {
		int reels = Math.max(1, Math.min(VideoSplicerBlockEntity.MAX_FILM_REELS, this.observedSourceReels.size()));
		return reels * MINUTES_PER_REEL;
	}

	/**
	 * Maps the thumb over 93 pixels onto 0 to the latest start.
	 */
	private void scrollTimelineWindowTo(double mouseX) {
		long maximumStart = this.projectDurationNanos() - this.timelineWindowDurationNanos();
		if (maximumStart <= 0L) {
			this.timelineWindowStartNanos = 0L;
			return;
		}

		// Width of the scrollbar track in pixels
		int travel = 93;
		double local = Math.max(0.0, Math.min(travel, mouseX - this.leftPos - 207.0 - 3.5));
		this.timelineWindowStartNanos = Math.max(0L, Math.min(maximumStart, Math.round(local / travel * maximumStart)));
	}

	private void keepPlayheadInTimelineWindow() {
		long playhead = Math.max(0L, Math.min(this.projectDurationNanos() - 1L, this.movie.currentPositionNanos()));
		if (playhead < this.timelineWindowStartNanos || playhead >= this.timelineWindowEndNanos()) {
			this.centerTimelineWindowOn(playhead);
		}
	}

	/**
	 * Centers on the focus and clamps: 10 minute project, 4 minute window, focus at 9 gives 7,
	 * clamped to 6.
	 */
	private void centerTimelineWindowOn(long focusNanos) {
		long duration = this.timelineWindowDurationNanos();
		long maximumStart = this.projectDurationNanos() - duration;
		this.timelineWindowStartNanos = Math.max(0L, Math.min(maximumStart, focusNanos - duration / 2L));
	}

	private long projectDurationNanos() {
		return this.movie.projectDurationNanos();
	}

	/**
	 * Half-open test in panel-local coordinates.
	 */
	private boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		double localX = mouseX - this.leftPos;
		double localY = mouseY - this.topPos;
		return localX >= x && localX < x + width && localY >= y && localY < y + height;
	}

	private void playClick() {
		this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
	}

	    /**
	     * Commits any rename, stops sounds, releases waveforms and clears caches, so late decodes
	     * are discarded. Films changed since the last tick go to the player before it closes.
	     */
	    @Override
	    public void removed() {
	        this.commitFilmName();
	        if (this.previewDiscSound != null) {
	            this.minecraft.getSoundManager().stop(this.previewDiscSound);
	            this.previewDiscSound = null;
	        }
	        this.stopTimelineDiscAudio();
	        for (WaveformTexture waveform : this.waveformTextures.values()) {
	            this.minecraft.getTextureManager().release(waveform.location());
	            this.minecraft.getTextureManager().release(waveform.invertedLocation());
	        }
	        this.waveformTextures.clear();
	        this.pendingWaveforms.clear();
	        this.decodedDiscAudio.clear();
	        List<ItemStack> finalFilms = this.menu.getFilms();
	        if (!sameFilmSources(this.observedFilms, finalFilms)) {
	            this.movie.setSourceFilms(finalFilms);
	        }
	        this.movie.close();
	        super.removed();
	    }
}
