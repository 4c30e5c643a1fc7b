/*
 * Records a video clip on the client from rendered frames onto the film loaded in the held camera,
 * with optional audio. The render-level event drives a recording: once a request exists and a
 * camera view is available, start opens a frame session (and possibly an audio session), and then
 * frames are captured whenever their scheduled time has passed. Frames for a tripod recording made
 * without the viewfinder are deferred to the post-frame event. stop hands the finished frames to
 * the IO pool and reports progress to the server. All state lives in static fields shared by these
 * paths, and reset clears most of it.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.RecordProgressPayload;
import com.melmetec.filmcraft.network.RecordingSoundRequestPayload;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.PlatformHelper;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps every piece of recording state in static fields, so only one recording can run on the
 * client at a time. The private constructor prevents instances.
 */
public final class FilmCameraRecorder {
    /**
     * Set when recording is wanted. If it is false when a render-level event runs, that event ends
     * any active recording through stop.
     */
    private static boolean recordingRequested;
    /**
     * When true, stop ends through CameraClientControls.finishTimedRecording, and
     * setRecordingRequested(false) is ignored.
     */
    private static boolean timedRecording;
    /**
     * Limits frameLimit to one frame, skips audio, and plays the shutter sounds instead of the
     * looping recording sound.
     */
    private static boolean singleFrameRecording;
    /**
     * Kept between 1 and 60 by startTimedRecording, and 0 when the recording is not timed.
     */
    private static int timedRecordingSeconds;
    /**
     * Non-null exactly while a recording is in progress; isRecording and activeReelId depend on
     * this.
     */
    private static PngFrameSession activeSession;
    private static AudioClipRecorder activeAudioSession;
    private static UUID reelId;
    private static boolean color;
    private static int framesPerSecond;
    private static int frameCount;
    private static int frameLimit;
    /**
     * Measured in System.nanoTime units; a frame is due once the current time reaches this value.
     */
    private static long nextFrameTime;
    /**
     * Holds the looping sound played when no loopback monitor is available; the
     * monitorShootingSound flag below marks the other way of playing it.
     */
    private static RecordingSoundInstance recordingSound;
    private static boolean monitorShootingSound;
    /**
     * Frames owed to a background tripod recording, saved by the render-level event for the
     * post-frame event; 0 means none are pending.
     */
    private static int pendingTripodFrames;
    private static boolean pendingTripodFirstFrame;
    /**
     * -1 means no warm-up is pending; otherwise this is the id of the stand to warm up after the
     * next frame.
     */
    private static int pendingWarmupStandId = -1;
    /**
     * -1 when the clip is recorded from the player's own view rather than a camera stand.
     */
    private static int recordingCameraStandId = -1;

    private FilmCameraRecorder() {
    }

    /**
     * A request only takes effect while the viewfinder is open. A running timed recording cannot
     * be cancelled by passing false here; it ends at its frame limit or through stop.
     */
    public static void setRecordingRequested(boolean requested) {
        if (requested && !CameraClientControls.isViewfinderOpen()) return;
        if (timedRecording && !requested) return;
        recordingRequested = requested;
    }

    /**
     * The viewfinder is not checked here. For example, 90 seconds becomes 60 and 0 becomes 1, and
     * the session opens on the next render-level event that has a camera view.
     */
    public static void startTimedRecording(int seconds) {
        singleFrameRecording = false;
        timedRecording = true;
        timedRecordingSeconds = Math.max(1, Math.min(60, seconds));
        recordingRequested = true;
    }

    /**
     * Takes exactly one recorded frame through the open viewfinder.
     */
    public static void requestSingleFrame() {
        // Ignored while another recording is pending or running, so a single frame cannot cut into
        // a clip.
        if (!CameraClientControls.isViewfinderOpen() || recordingRequested || activeSession != null) return;
        singleFrameRecording = true;
        timedRecording = false;
        timedRecordingSeconds = 0;
        recordingRequested = true;
    }

    /**
     * Starts a one-frame recording that is triggered without the viewfinder (such as a
     * tripod shot). It goes through the same single-frame path as
     * {@link #requestSingleFrame}, including the camera-release and shutter sounds.
     *
     * <p>Modeled as a timed recording so that {@link #stop} finishes back into
     * {@link CameraClientControls#finishTimedRecording()}, but limited to one frame.
     */
    public static void startRemoteSingleFrame() {
        if (recordingRequested || activeSession != null) return;
        singleFrameRecording = true;
        timedRecording = true;
        // This value does not affect the length, because start checks singleFrameRecording first
        // and sets frameLimit to at most 1.
        timedRecordingSeconds = 1;
        recordingRequested = true;
    }

    public static boolean isRecording() {
        return activeSession != null;
    }

    /**
     * Clears the request and stops right away instead of waiting for the next render event. With
     * no session, this still ends a timed recording.
     */
    public static void stopMountedRecording() {
        recordingRequested = false;
        stop(Minecraft.getInstance());
    }

    public static int activeFrameCount() {
        return frameCount;
    }

    /**
     * Rounds up the frames that remain. For example, a limit of 240 with 100 frames done at 24 fps
     * gives 140/24 = 5.83, shown as 6. Returns -1 when there is no timed session.
     */
    public static int activeTimedSecondsRemaining() {
        if (activeSession == null || !timedRecording || framesPerSecond <= 0) return -1;
        return Math.max(0, (int) Math.ceil((double) (frameLimit - frameCount) / framesPerSecond));
    }

    /**
     * Warms the encoder now. The stand itself is warmed up by onRenderFramePost, and only while no
     * session is active.
     */
    static void prepareTimedCapture(CameraStandEntity stand) {
        PngFrameSession.warmUpEncoder();
        if (stand != null) pendingWarmupStandId = stand.getId();
    }

    static UUID activeReelId() {
        return activeSession == null ? null : reelId;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Skips the level renders that the mod's own camera-frame renderers make, so a capture
        // never starts from inside another capture.
        if (TimedCameraFrameRenderer.isRenderingCameraFrame()) return;
        if (PlatformHelper.isModLoaded("vista") && VistaCameraFrameRenderer.isRenderingLiveFeed()) return;
        // Only the AFTER_LEVEL stage is acted on, which gives one pass for each rendered world
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (!recordingRequested && activeSession == null) return;
        long now = System.nanoTime();
        // Moves the audio listener before ticking the audio session, so the tick uses this frame's
        // position.
        if (activeAudioSession != null || monitorShootingSound) {
            updateAudioPerspective(minecraft);
        }
        if (activeAudioSession != null) activeAudioSession.tick(now);
        ItemStack camera = CameraClientControls.getActiveCamera(minecraft);
        // Since && binds tighter than ||, a view counts either when the viewfinder is open or when
        // a timed recording has the controls' timed mode active.
        boolean hasCameraView = CameraClientControls.isViewfinderOpen() || timedRecording && CameraClientControls.isTimedRecordingActive();
        if (!recordingRequested || !hasCameraView || !(camera.getItem() instanceof FilmCameraItem cameraItem)) {
            stop(minecraft);
            return;
        }
        ItemStack film = cameraItem.getLoadedFilm(camera);
        // Clears the request so a camera without video film does not retry on every frame.
        if (!(film.getItem() instanceof VideoFilmItem)) {
            recordingRequested = false;
            stop(minecraft);
            return;
        }
        // start can fail and leave no session, which is why the next check tests activeSession
        // again.
        if (activeSession == null) start(minecraft, film, now);
        if (activeSession == null || now < nextFrameTime) return;
        long frameInterval = 1_000_000_000L / framesPerSecond;
        // Counts this frame plus every full interval missed since nextFrameTime. For example, at
        // 20 fps the interval is 50,000,000 ns, so being 120 ms late gives 1 + 2 = 3 frames. The
        // Integer.MAX_VALUE bound keeps the cast from overflowing.
        int dueFrames = 1 + (int) Math.min(Integer.MAX_VALUE - 1L, Math.max(0L, now - nextFrameTime) / frameInterval);
        // Capped at the frames left, so frameCount never goes past frameLimit.
        dueFrames = Math.min(dueFrames, frameLimit - frameCount);
        boolean firstFrame = frameCount == 0;
        // A background tripod frame is rendered from the stand outside the level render, so it is
        // deferred. While a batch is pending, later events store nothing; nextFrameTime has not
        // moved, so their time is counted again later.
        if (isBackgroundTripodRecording()) {
            if (pendingTripodFrames == 0) {
                pendingTripodFrames = dueFrames;
                pendingTripodFirstFrame = firstFrame;
            }
        } else {
            captureDueFrames(minecraft, dueFrames, firstFrame, frameInterval);
        }
    }

    @SubscribeEvent
    public static void onRenderFramePost(RenderFrameEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Consumes the pending id first so the warm-up runs at most once. The stand is looked up
        // again by id because it may no longer exist.
        if (pendingWarmupStandId >= 0 && activeSession == null) {
            int standId = pendingWarmupStandId;
            pendingWarmupStandId = -1;
            if (minecraft.level != null && minecraft.level.getEntity(standId) instanceof CameraStandEntity stand) {
                if (PlatformHelper.isModLoaded("vista")) VistaCameraFrameRenderer.warmUp(minecraft, stand);
                else TimedCameraFrameRenderer.warmUp(minecraft);
            }
        }
        // The pending batch is cleared before the checks below, so a batch from a recording that
        // has already ended is dropped rather than kept.
        if (pendingTripodFrames <= 0) return;
        int dueFrames = pendingTripodFrames;
        boolean firstFrame = pendingTripodFirstFrame;
        pendingTripodFrames = 0;
        pendingTripodFirstFrame = false;
        // The recording may have stopped or changed mode between the two events.
        if (activeSession == null || !recordingRequested || !isBackgroundTripodRecording()) return;
        captureDueFrames(minecraft, dueFrames, firstFrame, 1_000_000_000L / framesPerSecond);
    }

    /**
     * Submits one captured image once, repeated for every due frame; the repeats fill time lost to
     * slow rendering. captureFrame calls stop when it fails, which is why the session is checked
     * again afterwards.
     */
    private static void captureDueFrames(Minecraft minecraft, int dueFrames, boolean firstFrame, long frameInterval) {
        captureFrame(minecraft, dueFrames);
        if (activeSession == null) return;
        // The first frame bases the schedule on the time after capture, so the time spent in start
        // and in the first capture does not count as missed frames. Later frames advance by exact
        // multiples of the interval, for example 3 × 50 ms = 150 ms at 20 fps.
        if (firstFrame) nextFrameTime = System.nanoTime() + frameInterval;
        else nextFrameTime += frameInterval * dueFrames;
        // Reaching the limit ends the recording at once rather than on the next event.
        if (frameCount < frameLimit) return;
        recordingRequested = false;
        stop(minecraft);
    }

    /**
     * A background tripod recording is a timed recording with an active camera stand id while the
     * viewfinder is closed.
     */
    private static boolean isBackgroundTripodRecording() {
        return timedRecording
                && CameraClientControls.activeCameraStandId() >= 0
                && !CameraClientControls.isViewfinderOpen();
    }

    /**
     * Opens the frame session and chooses the sounds. Each failure path clears the request and
     * resets the state, ends a timed recording, and shows a message.
     */
    private static void start(Minecraft minecraft, ItemStack film, long now) {
        Path createdReelFolder = null;
        try {
            // Saves the timed flag before reset clears it, so the controls can still leave timed
            // mode. The true argument sends the message to the action bar.
            int remainingCapacity = VideoFilmItem.getRemainingFrames(film);
            if (remainingCapacity <= 0) {
                recordingRequested = false;
                boolean emptyTimedRecording = timedRecording;
                reset();
                if (emptyTimedRecording) CameraClientControls.finishTimedRecording();
                message(minecraft, Component.literal("This reel has no video time remaining.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            reelId = VideoFilmItem.getReelId(film).orElse(null);
            // With no reel id it returns with no session and leaves the request set, so the next
            // render-level event calls start again.
            if (reelId == null) return;
            VideoFilmItem videoFilm = (VideoFilmItem) film.getItem();
            RecordingStorage.RecordAccess recordAccess = RecordingStorage.recordAccess(minecraft, film);
            // SAVING and the other states that are not READY get different messages; neither opens
            // a session.
            if (recordAccess != RecordingStorage.RecordAccess.READY) {
                recordingRequested = false;
                boolean blockedTimedRecording = timedRecording;
                reset();
                if (blockedTimedRecording) CameraClientControls.finishTimedRecording();
                String unavailableMessage = recordAccess == RecordingStorage.RecordAccess.SAVING
                        ? "The previous clip is still saving. Please wait a moment before recording again."
                        : "This reel's recordings must finish downloading before you can record onto it.";
                message(minecraft, Component.literal(unavailableMessage)
                        .withStyle(ChatFormatting.RED), false);
                return;
            }
            color = videoFilm.isColor();
            // The frame rate is read once, and the whole clip and its scheduling use it.
            framesPerSecond = CameraClientControls.framesPerSecond();
            recordingCameraStandId = CameraClientControls.activeCameraStandId();
            int remainingOutputFrames = VideoFilmItem.getRemainingOutputFrames(film, framesPerSecond);
            // For example, a timed 10-second recording at 24 fps with 500 output frames left gives
            // min(500, 240) = 240 frames.
            frameLimit = singleFrameRecording
                    ? Math.min(1, remainingOutputFrames)
                    : timedRecording
                    ? Math.min(remainingOutputFrames, timedRecordingSeconds * framesPerSecond)
                    : remainingOutputFrames;
            // The folder is recorded before the session is built, so the catch block can remove it
            // if the session constructor throws.
            Path reelFolder = createdReelFolder = RecordingStorage.reelFolder(minecraft, reelId, film);
            activeSession = new PngFrameSession(reelFolder, framesPerSecond, color);
            // Report the start of the recording to the server with no frames yet.
            PacketDistributor.sendToServer(new RecordProgressPayload(reelId, 0, recordingCameraStandId));
            ItemStack recordingCamera = CameraClientControls.getActiveCamera(minecraft);
            // Audio needs a clip of more than one frame, a film with an audio track, and a camera
            // with an audio attachment. The audio session takes the frame session's clip number so
            // the two files belong together.
            boolean recordAudio = !singleFrameRecording
                    && videoFilm.hasAudioTrack()
                    && FilmCameraItem.hasAudioAttachment(recordingCamera);
            if (recordAudio) {
                activeAudioSession = AudioClipRecorder.start(minecraft, reelFolder, activeSession.clipNumber(),
                        videoFilm.isColor(), recordingCameraStandId >= 0);
                updateAudioPerspective(minecraft);
            }
            // Setting nextFrameTime to now makes the first frame due during this same render-level
            // event.
            nextFrameTime = now;
            frameCount = 0;
            // A single frame plays shutter sounds locally. Otherwise, when the loopback output is
            // active, the shooting sound goes through its monitor at a volume of MASTER × PLAYERS
            // (for example 0.5 × 0.8 = 0.4), placed relative to the player's camera. When it is
            // not active, a positioned sound instance is played instead.
            if (singleFrameRecording) {
                playLocalShutter(minecraft, Exposure.SoundEvents.CAMERA_RELEASE_BUTTON_CLICK.get(), 0.3F, 1.0F);
                playLocalShutter(minecraft, Exposure.SoundEvents.SHUTTER_OPEN.get(), 0.8F, 1.0F);
            } else if (OpenAlLoopbackOutput.isActive()) {
                float monitorVolume = minecraft.options.getSoundSourceVolume(SoundSource.MASTER)
                        * minecraft.options.getSoundSourceVolume(SoundSource.PLAYERS);
                Vec3 source = recordingSoundPosition();
                Camera listener = minecraft.gameRenderer.getMainCamera();
                float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
                Vec3 listenerPosition = SableCameraCompatibility.worldPosition(
                        minecraft.level, listener.getPosition(), partialTick);
                OpenAlLoopbackOutput.startShootingMonitor(monitorVolume, source, listenerPosition, listener.getYRot());
                monitorShootingSound = true;
            } else {
                recordingSound = new RecordingSoundInstance(recordingSoundPosition());
                minecraft.getSoundManager().play(recordingSound);
            }
            if (!singleFrameRecording) {
                // Asks the server to start the recording sound. stop sends the matching false
                // request, and single frames send neither.
                PacketDistributor.sendToServer(new RecordingSoundRequestPayload(true, recordingCameraStandId));
            }
        } catch (IOException exception) {
            // Only the folder created by this attempt may be removed.
            if (createdReelFolder != null) RecordingStorage.removeFolderIfUnrecorded(createdReelFolder);
            recordingRequested = false;
            boolean failedTimedRecording = timedRecording;
            // Cancels any sessions that were opened before reset drops the references to them.
            if (activeSession != null) activeSession.cancel();
            if (activeAudioSession != null) activeAudioSession.cancel();
            reset();
            if (failedTimedRecording) CameraClientControls.finishTimedRecording();
            message(minecraft, Component.literal("Filmcraft failed to start recording: " + exception.getMessage())
                    .withStyle(ChatFormatting.RED), false);
        }
    }

    /**
     * The screenshot is closed by try-with-resources after it has been converted.
     */
    private static void captureFrame(Minecraft minecraft, int repetitions) {
        if (repetitions <= 0) return;
        boolean tripodRecording = isBackgroundTripodRecording();
        try (NativeImage screenshot = tripodRecording
                ? captureTripodFrame(minecraft)
                : TimedCameraFrameRenderer.captureMainView(minecraft)) {
            ItemStack camera = CameraClientControls.getActiveCamera(minecraft);
            VideoFilterProcessor.Parameters filter = VideoFilterProcessor.parameters(minecraft, camera);
            // The session owns the image again once it is submitted. If the conversion or the
            // submit throws, the image is handed back so it is not lost.
            BufferedImage frame = activeSession.acquireImage();
            boolean submitted = false;
            try {
                toMeteredFrame(screenshot, color, filter, frame);
                activeSession.submit(frame, repetitions);
                submitted = true;
            } finally {
                if (!submitted) activeSession.releaseImage(frame);
            }
            // frameCount counts output frames, so the repeats are included.
            frameCount += repetitions;
        } catch (Exception exception) {
            recordingRequested = false;
            message(minecraft, Component.literal("Filmcraft recording failed: " + exception.getMessage())
                    .withStyle(ChatFormatting.RED), false);
            stop(minecraft);
        }
    }

    /**
     * Captures a tripod recording's frame from the camera stand's own view. The stand's
     * entity render is suppressed while rendering from its lens.
     */
    private static NativeImage captureTripodFrame(Minecraft minecraft) throws Exception {
        // This exception is caught in captureFrame, which ends the recording.
        CameraStandEntity stand = CameraClientControls.timedCameraStand();
        if (stand == null) {
            throw new IllegalStateException("The tripod camera is no longer available");
        }
        TimedCameraFrameRenderer.beginCameraEntitySuppression(stand);
        try {
            return PlatformHelper.isModLoaded("vista")
                    ? VistaCameraFrameRenderer.capture(minecraft, stand)
                    : TimedCameraFrameRenderer.capture(minecraft, stand);
        } finally {
            // Suppression ends in finally, so a failed capture does not leave the stand hidden.
            TimedCameraFrameRenderer.endCameraEntitySuppression();
        }
    }

    /**
     * Places the audio capture listener at the recording camera (the stand's lens when
     * recording from a camera stand, otherwise the player's view) and keeps the
     * shooting-sound monitor in sync with it.
     */
    private static void updateAudioPerspective(Minecraft minecraft) {
        // Uses the stand's lens position and its adjusted yaw when a stand is found, and the main
        // camera's adjusted position and yaw otherwise.
        CameraStandEntity stand = recordingCameraStand(minecraft);
        Vec3 source;
        float sourceYaw;
        if (stand != null) {
            float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
            source = TimedCameraFrameRenderer.lensPosition(stand, partialTick);
            sourceYaw = SableCameraCompatibility.worldYaw(
                    stand, partialTick, stand.getYRot());
        } else {
            Camera camera = minecraft.gameRenderer.getMainCamera();
            float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
            source = SableCameraCompatibility.worldPosition(
                    minecraft.level, camera.getPosition(), partialTick);
            sourceYaw = camera.getYRot();
        }
        // The loopback capture listener is set even when there is no audio session, for example
        // when only the monitor is running.
        OpenAlLoopbackOutput.setCaptureListener(source, sourceYaw);
        if (activeAudioSession != null) activeAudioSession.updateListener(source, sourceYaw);
        // The monitor is heard at the player's own camera, which differs from the capture position
        // during stand recordings.
        if (monitorShootingSound) {
            Camera listener = minecraft.gameRenderer.getMainCamera();
            float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
            Vec3 listenerPosition = SableCameraCompatibility.worldPosition(
                    minecraft.level, listener.getPosition(), partialTick);
            float volume = minecraft.options.getSoundSourceVolume(SoundSource.MASTER)
                    * minecraft.options.getSoundSourceVolume(SoundSource.PLAYERS);
            OpenAlLoopbackOutput.updateShootingMonitor(volume, source, listenerPosition, listener.getYRot());
        }
    }

    /**
     * Uses the stand's lens when the recording stand is found, and otherwise the main camera's
     * position.
     */
    static Vec3 recordingSoundPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        CameraStandEntity stand = recordingCameraStand(minecraft);
        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
        return stand != null
                ? TimedCameraFrameRenderer.lensPosition(stand, partialTick)
                : minecraft.gameRenderer.getMainCamera().getPosition();
    }

    /**
     * Returns null when there is no stand id, no level, or no camera stand entity with that id.
     */
    private static CameraStandEntity recordingCameraStand(Minecraft minecraft) {
        return recordingCameraStandId >= 0
                && minecraft.level != null
                && minecraft.level.getEntity(recordingCameraStandId) instanceof CameraStandEntity stand
                ? stand : null;
    }

    /**
     * Fills a 400×320 image that is cropped from the centre and sampled by nearest neighbour. For
     * 1920×1080: a 1536-pixel crop height is taller than 1080, so the crop becomes 1350×1080 at x
     * 285. The output must be backed by integers at least 400×320 in size, because the cast and
     * the y*400+x index depend on it.
     */
    private static void toMeteredFrame(NativeImage source, boolean colorOutput,
                                       VideoFilterProcessor.Parameters filter, BufferedImage output) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        double targetAspect = 400.0D / 320.0D;
        int cropWidth = sourceWidth;
        int cropHeight = (int) Math.round(cropWidth / targetAspect);
        if (cropHeight > sourceHeight) {
            cropHeight = sourceHeight;
            cropWidth = (int) Math.round(cropHeight * targetAspect);
        }
        int cropX = (sourceWidth - cropWidth) / 2;
        int cropY = (sourceHeight - cropHeight) / 2;
        double gain = 1.0D;
        // Auto-exposure gain is only metered for black-and-white output.
        if (!colorOutput) {
            long luminanceTotal = 0L;
            int samples = 0;
            for (int y = 0; y < 320; y += 4) {
                int sourceY = cropY + y * cropHeight / 320;
                for (int x = 0; x < 400; x += 4) {
                    int sourceX = cropX + x * cropWidth / 400;
                    luminanceTotal += luminance(source.getPixelRGBA(sourceX, sourceY));
                    samples++;
                }
            }
            double average = (double) luminanceTotal / Math.max(1, samples);
            gain = Math.max(0.35D, Math.min(2.0D, 118.0D / Math.max(1.0D, average)));
        }
        int[] outputPixels = ((DataBufferInt) output.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < 320; y++) {
            int sourceY = cropY + y * cropHeight / 320;
            for (int x = 0; x < 400; x++) {
                int sourceX = cropX + x * cropWidth / 400;
                // As these shifts read it, the source pixel holds red in its low byte and blue in
                // bits 16–23.
                int pixel = source.getPixelRGBA(sourceX, sourceY);
                int red = meter(pixel & 0xFF, gain);
                int green = meter((pixel >>> 8) & 0xFF, gain);
                int blue = meter((pixel >>> 16) & 0xFF, gain);
                // The optical filter applies to the RGB measurement, including
                // B&W film, so a colour filter still changes the gray tones.
                int filtered = filter.apply(red, green, blue);
                // The filter's result is packed the opposite way, with red in bits 16–23 and blue
                // in the low byte.
                red = (filtered >>> 16) & 0xFF;
                green = (filtered >>> 8) & 0xFF;
                blue = filtered & 0xFF;
                if (!colorOutput) {
                    // These are the Rec. 709 luma weights in fixed point. Pure white gives 10000 ×
                    // 255 / 10000 = 255, so gray stays within 0–255.
                    int gray = (red * 2126 + green * 7152 + blue * 722) / 10_000;
                    red = gray;
                    green = gray;
                    blue = gray;
                }
                // Alpha is always 255, so the frame is opaque.
                outputPixels[y * 400 + x] = FastColor.ARGB32.color(255, red, green, blue);
            }
        }
    }

    /**
     * Uses the same weights as the gray conversion, but on raw pixels before gain, for metering.
     */
    private static int luminance(int pixel) {
        int red = pixel & 0xFF;
        int green = (pixel >>> 8) & 0xFF;
        int blue = (pixel >>> 16) & 0xFF;
        return (red * 2126 + green * 7152 + blue * 722) / 10_000;
    }

    /**
     * Scales and clamps one channel value; 200 at gain 2.0 gives 400, clamped to 255.
     */
    private static int meter(int channel, double gain) {
        return Math.max(0, Math.min(255, (int) Math.round(channel * gain)));
    }

    private static void stop(Minecraft minecraft) {
        // With no session, only a timed recording needs cleaning up, so the controls can leave
        // timed mode.
        if (activeSession == null) {
            if (timedRecording) {
                reset();
                CameraClientControls.finishTimedRecording();
            }
            return;
        }
        // Audio capture stops first. The fields are copied into locals because reset clears them
        // while the saving below still needs their values.
        AudioClipRecorder capturedAudioSession = activeAudioSession;
        if (monitorShootingSound) {
            OpenAlLoopbackOutput.stopShootingMonitor();
            monitorShootingSound = false;
        }
        if (capturedAudioSession != null) capturedAudioSession.stopCapture();
        if (recordingSound != null) {
            recordingSound.finish();
            recordingSound = null;
        }
        PngFrameSession capturedSession = activeSession;
        UUID capturedReelId = reelId;
        int capturedFrames = frameCount;
        int capturedFramesPerSecond = framesPerSecond;
        int capturedCameraStandId = recordingCameraStandId;
        boolean capturedTimedRecording = timedRecording;
        boolean capturedSingleFrame = singleFrameRecording;
        if (!capturedSingleFrame) {
            PacketDistributor.sendToServer(new RecordingSoundRequestPayload(false, capturedCameraStandId));
        } else {
            // A single frame closes the shutter opened when the shot began.
            playLocalShutter(minecraft, Exposure.SoundEvents.SHUTTER_CLOSE.get(), 0.8F, 1.0F);
        }
        // Resets before saving, so a new recording can start while this clip finishes in the
        // background.
        reset();
        if (capturedTimedRecording) CameraClientControls.finishTimedRecording();
        // A clip with no frames is discarded together with its audio.
        if (capturedFrames <= 0) {
            if (capturedAudioSession != null) capturedAudioSession.cancel();
            capturedSession.cancel();
            return;
        }
        // The capacity used is 1 for a single frame; otherwise VideoFilmItem converts it from the
        // frame count and rate.
        int capturedCapacity = capturedSingleFrame
                ? 1 : VideoFilmItem.capacityForOutputFrames(capturedFrames, capturedFramesPerSecond);

        // Audio and frame encoding finish off the render thread.
        if (capturedAudioSession != null) {
            // The audio length comes from the video, for example 48 frames at 24 fps = 2.0 s.
            // Errors are reported on the client thread.
            capturedAudioSession.finishAsync((double) capturedFrames / capturedFramesPerSecond,
                    exception -> minecraft.execute(() ->
                    message(minecraft, Component.literal("Frame by Frame failed to save clip audio: "
                            + exception.getMessage()).withStyle(ChatFormatting.RED), false)));
        }
        // The frames are finished on the IO pool. The progress packet goes back to the client
        // thread to be sent, and only then is the reel announced.
        Util.ioPool().execute(() -> {
            try {
                capturedSession.finish();
                // Advance the content revision only once the frames have been written.
                Path folder = RecordingStorage.findReelFolder(minecraft, capturedReelId).orElse(null);
                if (folder != null) RecordingStorage.touchContentRevision(folder);
                minecraft.execute(() -> PacketDistributor.sendToServer(
                        new RecordProgressPayload(capturedReelId, capturedCapacity, capturedCameraStandId)));
                ClientReelTransfer.announceWhenReady(capturedReelId);
            } catch (Exception exception) {
                minecraft.execute(() -> message(minecraft, Component.literal("Filmcraft failed to save clip GIF: "
                        + exception.getMessage()).withStyle(ChatFormatting.RED), false));
            }
        });
    }

    /**
     * Parses the text before the first dot, so "12.png" gives 12, while "clip.png" and "" give -1.
     */
    static int numericName(String name) {
        int dot = name.indexOf('.');
        String number = dot >= 0 ? name.substring(0, dot) : name;
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Drops the session references without cancelling or finishing them, so callers do that first.
     * Clearing pendingWarmupStandId also drops any pending stand warm-up. The request flag is left
     * for each caller to set.
     */
    private static void reset() {
        activeSession = null;
        activeAudioSession = null;
        if (monitorShootingSound) {
            OpenAlLoopbackOutput.stopShootingMonitor();
            monitorShootingSound = false;
        }
        reelId = null;
        frameCount = 0;
        frameLimit = 0;
        timedRecording = false;
        timedRecordingSeconds = 0;
        singleFrameRecording = false;
        pendingTripodFrames = 0;
        pendingTripodFirstFrame = false;
        pendingWarmupStandId = -1;
        recordingCameraStandId = -1;
    }

    /**
     * Plays at the recording position and only for this client; with no level, nothing plays.
     */
    private static void playLocalShutter(Minecraft minecraft, SoundEvent sound, float volume, float pitch) {
        if (minecraft.level == null) return;
        Vec3 position = recordingSoundPosition();
        minecraft.level.playLocalSound(position.x, position.y, position.z, sound,
                SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * The flag picks the action bar over chat; when there is no player, the message is dropped.
     */
    private static void message(Minecraft minecraft, Component component, boolean actionBar) {
        if (minecraft.player != null) minecraft.player.displayClientMessage(component, actionBar);
    }
}
