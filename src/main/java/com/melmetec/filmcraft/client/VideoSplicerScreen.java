package com.melmetec.filmcraft.client;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Client screen for the video splicer. It mirrors the menu's film stacks into a SplicerMoviePlayer
 * and keeps the rename box, overlay tabs and timeline disc audio in step with it each tick.
 */
public final class VideoSplicerScreen extends AbstractContainerScreen<VideoSplicerMenu> {

    /**
     * durationNanos is in nanoseconds, the same unit as the timeline positions and
     * NANOS_PER_MINUTE.
     */
    private record AudioListEntry(int slot, ItemStack stack, ResourceLocation item,
                                  ResourceLocation sound, Component name, long durationNanos) {}

    private record PhotoListEntry(int slot, int photoIndex, ItemStack stack, Component name) {}

    /**
     * Holds a normal and an inverted texture of the same size, so both must be built and released
     * together.
     */
    private record WaveformTexture(ResourceLocation location,
                                   DynamicTexture texture,
                                   ResourceLocation invertedLocation,
                                   DynamicTexture invertedTexture,
                                   int width,
                                   int height) {}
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
     * TRANSITION_NORMAL, TRANSITION_HOVERED and TRANSITION_TYPES are parallel arrays indexed by
     * the same option row. Reordering or extending one without the others mismatches icon and
     * transition.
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
     * TEXT_POSITION_NORMAL, TEXT_POSITION_PRESSED and TEXT_POSITIONS share one index per button
     * row and must stay the same length and order.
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
    private static final SplicerMoviePlayer.TextPosition[] TEXT_POSITIONS = {
            SplicerMoviePlayer.TextPosition.TOP,
            SplicerMoviePlayer.TextPosition.MIDDLE,
            SplicerMoviePlayer.TextPosition.BOTTOM
    };
    private static final SplicerMoviePlayer.TransitionType[] TRANSITION_TYPES = {
            SplicerMoviePlayer.TransitionType.CROSS_FADE,
            SplicerMoviePlayer.TransitionType.FADE_TO_BLACK,
            SplicerMoviePlayer.TransitionType.FADE_TO_WHITE
    };

    /**
     * All coordinates below are offsets from leftPos/topPos inside this 424x238 panel, not screen
     * coordinates.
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
     * The stride is one pixel taller than CLIP_LIST_HEIGHT (69 vs 68), which leaves a 1 px gap
     * between rows.
     */
    private static final int CLIP_LIST_ROW_STRIDE = 69;
    private static final int CLIP_LIST_WIDTH = 174;
    private static final int CLIP_LIST_HEIGHT = 68;
    private static final int CLIP_FRAME_FIRST_X = 10;
    private static final int CLIP_FRAME_FIRST_Y = 12;
    /**
     * A 55 px stride over 52 px frames leaves a 3 px gap between frames.
     */
    private static final int CLIP_FRAME_STRIDE = 55;
    private static final int CLIP_FRAME_SIZE = 52;
    private static final int VISIBLE_CLIPS = 3;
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
    private static final int TRACK_X = 200;
    private static final int TRACK_Y = 111;
    private static final int TRACK_WIDTH = 113;
    private static final int TRACK_HEIGHT = 11;
    /**
     * The content area sits 1 px inside the track on each side and 2 px down: track 200..313 wide
     * holds content 201..312.
     */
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
     * Milliseconds on the Util.getMillis() clock, the same clock lastRenameEdit is stamped with.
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
    private static final long TRANSITION_FADE_MILLIS = 180L;
    private static final int TRANSITION_EDGE_LEFT_X = 199;
    private static final int TRANSITION_EDGE_RIGHT_X = 309;
    private static final int TRANSITION_EDGE_RIGHT_PRESSED_X = 307;
    private static final int TRANSITION_EDGE_BUTTON_Y = 123;
    private static final int TRANSITION_EDGE_BUTTON_WIDTH = 7;
    private static final int TRANSITION_EDGE_BUTTON_HEIGHT = 9;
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
    private static final int TRIM_TRACK_X = 207;
    private static final int TRIM_TRACK_Y = 123;
    private static final int TRIM_TRACK_WIDTH = 100;
    private static final int TRIM_TRACK_HEIGHT = 9;
    private static final int TRIM_CONTENT_Y = 124;
    private static final int TRIM_CONTENT_HEIGHT = 7;
    private static final int TRIM_SLIDER_Y = 126;
    /**
     * The zoom window spans 1 to 4 minutes. The default timelineWindowMinutes of 4 starts fully
     * zoomed out.
     */
    private static final int MIN_TIMELINE_WINDOW_MINUTES = 1;
    private static final int MINUTES_PER_REEL = 4;
    private static final int MAX_TIMELINE_WINDOW_MINUTES = 4;
    /**
     * 60 s x 1e9 ns. A 4-minute window is therefore 240_000_000_000 ns, which still fits easily in
     * a long.
     */
    private static final long NANOS_PER_MINUTE = 60_000_000_000L;
    /**
     * Text overlays are held to at least one second.
     */
    private static final long TEXT_MIN_DURATION_NANOS = 1_000_000_000L;
    private static final int PREVIEW_IMAGE_SIZE = 44;

    private final SplicerMoviePlayer movie = new SplicerMoviePlayer();
    private List<ItemStack> observedFilms = List.of();
    private List<UUID> observedSourceReels = List.of();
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
    /**
     * One hover fade value per transition option, sized from TRANSITION_TYPES so the arrays cannot
     * drift apart.
     */
    private final float[] transitionHover = new float[TRANSITION_TYPES.length];
    private long lastTransitionAnimationMillis;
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
    private long finalizePressedUntil;
    private long cancelPressedUntil;
    private int timelineWindowMinutes = 4;
    private long timelineWindowStartNanos;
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
    private float audioVolume = 1.0F;
    private SimpleSoundInstance previewDiscSound;

    /**
     * Keyed by identity, so two placements that compare equal still get separate playback
     * channels.
     */
    private final Map<SplicerMoviePlayer.DiscAudioPlacement, DiscChannelPlayback> timelineDiscSounds = new IdentityHashMap<>();
    /**
     * At most one decode future per sound location. Concurrent so it can be read and written off
     * the client thread.
     */
    private final Map<ResourceLocation, CompletableFuture<RecordedOggFlacDecoder.DecodedAudio>> decodedDiscAudio = new ConcurrentHashMap<>();
    /**
     * -1 means no timeline position has been seen yet, so the first sync cannot match a real
     * position.
     */
    private long lastDiscTimelinePosition = -1L;

    /**
     * A plain HashMap, unlike pendingWaveforms, so it must only be used from one thread.
     */
    private final Map<ResourceLocation, WaveformTexture> waveformTextures = new HashMap<>();
    private final Set<ResourceLocation> pendingWaveforms = ConcurrentHashMap.newKeySet();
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

    private final Map<Integer, UUID> checkedLegacyDevelopedReels = new HashMap<>();

    public VideoSplicerScreen(VideoSplicerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Must be set before init(): AbstractContainerScreen centres the panel from these. On a
        // 480x300 window that gives leftPos 28 and topPos 31.
        imageWidth = GUI_WIDTH;
        imageHeight = GUI_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        // There is no level to take the dimension from before the world is joined, so binding is
        // skipped then.
        if (minecraft.level != null) {
            movie.bindSplicer(menu.containerId, minecraft.level.dimension().location(), menu.splicerPos());
        }
        filmName = new EditBox(font, leftPos + NAME_X, topPos + NAME_Y, NAME_WIDTH, NAME_HEIGHT,
                Component.literal("Rename film"));
        filmName.setBordered(false);
        // The box rejects input past 50 characters, for film names and text overlay drafts alike.
        filmName.setMaxLength(50);
        filmName.setTextColor(3618615);
        filmName.setTextColorUneditable(5524539);
        filmName.setTextShadow(false);
        // setFilmNameValue is expected to raise updatingFilmName so this initial fill does not
        // count as a user rename.
        setFilmNameValue(filmCustomName(menu.getFilm()));
        // The edit box doubles as the text overlay input while text mode is active.
        filmName.setResponder(value -> {
            // Programmatic updates set this flag so they never mark the name dirty or overwrite
            // textDraft.
            if (updatingFilmName) {
                return;
            }
            if (textMode) {
                textDraft = value;
                return;
            }
            // Only typed names reach here. The timestamp lets the send wait until edits have
            // paused.
            renameDirty = true;
            lastRenameEdit = Util.getMillis();
        });
        addRenderableWidget(filmName);
    }

    @Override
    protected void containerTick() {
        // Runs before the films are read so any stacks it rewrites are seen by this tick's
        // comparison.
        migrateLegacyDevelopedReels();
        List<ItemStack> films = menu.getFilms();
        ItemStack film = films.isEmpty() ? ItemStack.EMPTY : films.getFirst();
        // Both checks compare against the previous tick's copies, so they must run before
        // observedFilms is replaced below.
        boolean sameSources = sameFilmSources(observedFilms, films);
        boolean stackChanged = !matchingFilmStacks(observedFilms, films);
        // While rendering, only the snapshot is updated. The player keeps its clips and edits, and
        // the render's own stack changes are not later mistaken for a source change.
        if (menu.isRendering()) {
            observedFilms = copyFilms(films);
            observedSourceReels = reelIds(films);
        } else if (!sameSources) {
            observedFilms = copyFilms(films);
            observedSourceReels = reelIds(films);
            resetForSourceChange();
            movie.setSourceFilms(films);
        } else if (stackChanged) {
            observedFilms = copyFilms(films);
            observedSourceReels = reelIds(films);
            movie.setSourceFilms(films);
        }
        // Films are present but no clips loaded: reload the sources every 40 ticks.
        if (!films.isEmpty() && !movie.loading() && !movie.hasSourceClips()) {
            // The counter only advances while not rendering, because && skips the increment. At 20
            // ticks per second a retry fires about every 2 s.
            if (!menu.isRendering() && ++emptySourceRetryTicks >= 40) {
                emptySourceRetryTicks = 0;
                movie.setSourceFilms(films);
            }
        } else {
            // Any tick with clips, loading in progress or no films restarts the countdown, so a
            // retry always needs 40 consecutive empty ticks.
            emptySourceRetryTicks = 0;
        }
        // Advances playback before disc audio is synced, so the sounds follow this tick's
        // playhead.
        movie.tick();
        syncTimelineDiscAudio();
        if (audioTabOpen) {
            // Re-applies the current scroll so it is clamped again if the list shrank since the
            // last tick.
            setAudioListScroll(audioListScroll);
        }
        if (imageTabOpen) {
            setImageListScroll(imageListScroll);
        }
        // Only follows the playhead during playback and never while the user drags the window, so
        // a manual pan is not overridden.
        if (!draggingTimelineWindow && movie.direction() != 0) {
            keepPlayheadInTimelineWindow();
        }
        // Runs last so the name reflects the film chosen after this tick's reloads.
        updateFilmName(film);
    }
}
