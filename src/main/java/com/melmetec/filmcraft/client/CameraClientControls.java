/*
 * Runs the client side of the video camera: it turns mouse, key and scroll input into viewfinder
 * actions, draws the viewfinder overlay and settings panel, and drives field of view, camera
 * angles and the player's pose while looking through a handheld or stand-mounted camera. Settings
 * edited here are written onto the camera stack and sent to the server as payloads. Timed,
 * single-frame and remote captures share the timed* and remoteCapture* fields and start recordings
 * on FilmCameraRecorder. All state is static: openViewfinder loads camera settings and zoom before
 * the other handlers read them, onRenderFramePre advances timers and aim each frame, and
 * closeViewfinder resets it all.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftSounds;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.CameraSettingsPayload;
import com.melmetec.filmcraft.network.EquipCameraOnHeadPayload;
import com.melmetec.filmcraft.network.LinkShutterButtonPayload;
import com.melmetec.filmcraft.network.OpenCameraAttachmentsPayload;
import com.melmetec.filmcraft.network.RemoteVideoShutterPayload;
import com.melmetec.filmcraft.network.TriggerShutterButtonPayload;
import com.melmetec.filmcraft.network.TurnCameraStandPayload;
import com.melmetec.filmcraft.network.ViewfinderPoseRequestPayload;
import com.melmetec.filmcraft.network.ViewfinderPoseStatePayload;
import com.melmetec.filmcraft.world.inventory.VideoCameraAttachmentsMenu;

import io.github.mortuusars.exposure.Config;
import io.github.mortuusars.exposure.client.animation.Animation;
import io.github.mortuusars.exposure.client.animation.EasingFunction;
import io.github.mortuusars.exposure.client.camera.CameraClient;
import io.github.mortuusars.exposure.util.Fov;
import io.github.mortuusars.exposure.world.camera.component.FocalRange;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;
import io.github.mortuusars.exposure.world.item.camera.CameraItem;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Holds only static state and static event handlers, so there is one set of viewfinder and capture
 * state per client; the private constructor stops instances.
 */
public final class CameraClientControls {

    /**
     * Opened in openViewfinder and drawn by onRenderGui each GUI frame while the viewfinder is
     * open.
     */
    private static final RecordedViewfinderOverlay OVERLAY = new RecordedViewfinderOverlay();

    /**
     * Used both to draw the settings panel and to hit-test clicks and scrolls, so both must be
     * given the same scaled screen size and GUI-space mouse position.
     */
    private static final VideoCameraControlsOverlay CONTROLS = new VideoCameraControlsOverlay();
    /**
     * Gates nearly every handler; it is set only in openViewfinder and cleared only in
     * closeViewfinder.
     */
    private static boolean viewfinderOpen;
    /**
     * Only has an effect while viewing handheld (mountedCameraStandId < 0); on a stand the camera
     * type is forced to first person.
     */
    private static boolean selfieMode;
    /**
     * Edge detector for the perspective key, shared by onKey and onRenderFramePre so that one
     * press toggles selfie mode only once.
     */
    private static boolean perspectiveKeyWasDown;
    /**
     * Camera type in use before the viewfinder opened; closeViewfinder puts it back.
     */
    private static CameraType previousViewfinderCameraType = CameraType.FIRST_PERSON;
    /**
     * True only while this class has released the cursor for the settings panel, so that closing
     * or unsneaking re-grabs it exactly once.
     */
    private static boolean mouseReleasedForSettings;
    /**
     * Number of further render frames on which resumeGameSoundsIfRequested will call resume on the
     * sound manager.
     */
    private static int soundResumeTicks;
    /**
     * Copy of the stand's camera taken at open and refreshed by saveCameraSettings; -1 in the
     * stand id below means handheld viewing.
     */
    private static ItemStack mountedCamera = ItemStack.EMPTY;
    private static int mountedCameraStandId = -1;
    /**
     * Stand yaw and pitch kept locally while aiming; they are pushed onto the stand entity and
     * sent to the server in TurnCameraStandPayload.
     */
    private static float mountedStandYRot;
    private static float mountedStandXRot;
    /**
     * Player rotation seen on the previous frame; the difference to the current rotation is the
     * mouse movement applied to the stand.
     */
    private static float lastPlayerYRot;
    private static float lastPlayerXRot;
    /**
     * Player pose captured when a stand view opens; restoreMountedPlayerPose snaps the player back
     * to it each frame so mouse movement turns the stand instead of the player.
     */
    private static float lockedPlayerYRot;
    private static float lockedPlayerXRot;
    private static float lockedPlayerYHeadRot;
    private static float lockedPlayerYBodyRot;
    /**
     * System.nanoTime of the last stand-turn packet, used to throttle those packets.
     */
    private static long lastStandTurnPacketNanos;
    /**
     * Local copy of the camera's video settings: composition cycles 0 to 2, frames per second is
     * held within 1 to 16 by scrolling, and focal length is clamped to the camera's focal range.
     */
    private static int composition;
    private static int framesPerSecond = 16;
    private static int focalLength = 18;
    /**
     * Zoom eases from zoomCurrentFov to zoomTargetFov; zoomUsesSpyglass records which focal range
     * the zoom was built for.
     */
    private static Animation zoomAnimation;
    private static double zoomCurrentFov = Fov.focalLengthToFov(18);
    private static double zoomTargetFov = Fov.focalLengthToFov(18);
    private static boolean zoomUsesSpyglass;
    /**
     * Timer settings: when active, a left click starts a countdown and a recording of
     * recordingTimerSeconds (1 to 60) instead of hold-to-record.
     */
    private static boolean recordingTimerActive;
    private static int recordingTimerSeconds = 10;
    private static boolean singleShot;
    /**
     * At most one of the countdown and recording flags is set by the code that starts a capture;
     * clearTimedCapture resets both together with the fields below.
     */
    private static boolean timedCountdownActive;
    private static boolean timedRecordingActive;
    /**
     * Copy of the camera being recorded by a timed or remote capture, refreshed from the stand or
     * head slot while it runs.
     */
    private static ItemStack timedCamera = ItemStack.EMPTY;
    private static CameraStandEntity timedCameraStand;
    /**
     * Id of the stand the timed capture uses, -1 for a handheld capture, or HEAD_CAMERA_SOURCE_ID
     * for a remote head camera.
     */
    private static int timedCameraStandId = -1;
    private static int timedDurationSeconds;
    /**
     * Countdown timing in System.nanoTime units: the countdown ends three seconds after it starts
     * and two more tick sounds remain after the first.
     */
    private static int countdownSoundsRemaining;
    private static long nextCountdownSoundNanos;
    private static long countdownEndsNanos;
    /**
     * Marks a remote capture from a player's head camera; being negative, it skips every stand
     * lookup that requires an id of 0 or more, yet differs from -1.
     */
    private static final int HEAD_CAMERA_SOURCE_ID = -2;
    /**
     * Set while a capture was started by handleRemoteVideoShutter; it keeps that capture running
     * when the viewfinder is closed or not open.
     */
    private static boolean remoteCaptureActive;
    private static int remoteCaptureTargetId = -1;
    private static boolean remoteCaptureHead;
    /**
     * Opening FOV ease: fovAnimationStart is filled lazily from the options FOV on the first onFov
     * call, -1 meaning not yet set.
     */
    private static Animation fovAnimation;
    private static double fovAnimationStart = -1;
    /**
     * Closing FOV ease from lastViewfinderFov back to the game's FOV; -1 means no restore is
     * pending.
     */
    private static Animation fovRestoreAnimation;
    private static double fovRestoreStart = -1;
    private static double lastViewfinderFov = -1;
    /**
     * UUIDs of other players the server reports as holding a handheld viewfinder; filled by
     * handleRemoteViewfinderPose and cleared on logout.
     */
    private static final Set<UUID> REMOTE_HANDHELD_VIEWFINDERS = ConcurrentHashMap.newKeySet();

    private CameraClientControls() {
    }

    /**
     * Routes a mouse button press or release through a fixed order of cases: shutter button,
     * Alt-equip, timed-capture stop, settings panel clicks, timer start, right-click viewfinder
     * entry, then left-click recording. Each case returns, so an earlier match shadows the later
     * ones; cases that return without cancelling leave the click to the game.
     */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With a screen open the click belongs to that screen, so nothing here reacts.
        if (minecraft.player == null || minecraft.screen != null) {
            return;
        }
        // The main hand wins when both hands hold a shutter button.
        ItemStack shutterButton = minecraft.player.getMainHandItem().is(FilmcraftItems.SHUTTER_BUTTON.get())
                ? minecraft.player.getMainHandItem()
                : minecraft.player.getOffhandItem().is(FilmcraftItems.SHUTTER_BUTTON.get())
                ? minecraft.player.getOffhandItem()
                : ItemStack.EMPTY;
        // The shutter button only works while the viewfinder is closed: sneaking while pointing at
        // an entity sends a link request, otherwise the button triggers, and in both cases the
        // hand swings.
        if (!viewfinderOpen && !shutterButton.isEmpty() && event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                && event.getAction() == GLFW.GLFW_PRESS) {
            event.setCanceled(true);
            // Identity comparison picks the hand; with shutter buttons in both hands this is
            // false, matching the main-hand choice above.
            boolean offhand = shutterButton == minecraft.player.getOffhandItem();
            if (minecraft.player.isShiftKeyDown()) {
                if (minecraft.hitResult instanceof EntityHitResult entityHit) {
                    PacketDistributor.sendToServer(new LinkShutterButtonPayload(offhand, entityHit.getEntity().getId()));
                    minecraft.player.swing(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
                }
            } else {
                PacketDistributor.sendToServer(new TriggerShutterButtonPayload(offhand));
                minecraft.player.swing(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            }
            return;
        }
        // Alt plus right click moves a held camera to the head slot; the payload flag is true only
        // when the camera is in the offhand alone.
        if (!viewfinderOpen && event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                && event.getAction() == GLFW.GLFW_PRESS && isAltDown(minecraft)) {
            boolean mainHandCamera = minecraft.player.getMainHandItem().getItem() instanceof CameraItem;
            boolean offhandCamera = minecraft.player.getOffhandItem().getItem() instanceof CameraItem;
            if (mainHandCamera || offhandCamera) {
                event.setCanceled(true);
                PacketDistributor.sendToServer(new EquipCameraOnHeadPayload(!mainHandCamera));
                minecraft.player.swing(mainHandCamera ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                return;
            }
        }
        // Pointing at a stand that carries one of this mod's film cameras is what allows viewing
        // through it or opening its attachments.
        CameraStandEntity lookedAtStand = getLookedAtCameraStand(minecraft);
        boolean lookingAtMountedRecordedCamera = lookedAtStand != null
                && lookedAtStand.getCamera().getItem() instanceof FilmCameraItem;
        // While a timed capture runs with the viewfinder closed, right-clicking the same stand
        // stops it; every other click is left to the game without cancelling.
        if (!viewfinderOpen && (timedCountdownActive || timedRecordingActive)) {
            if (lookingAtMountedRecordedCamera && timedCameraStandId == lookedAtStand.getId()
                    && event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                    && event.getAction() == GLFW.GLFW_PRESS) {
                event.setCanceled(true);
                stopTimedCaptureForEntry();
            }
            return;
        }
        // With the viewfinder open, the active camera may be a stand or timed copy, not the held
        // stack.
        ItemStack camera = viewfinderOpen ? getActiveCamera(minecraft) : getHeldCamera(minecraft);
        // With no camera and no mounted camera in view, state is reset through closeViewfinder,
        // which also covers a held camera being dropped while looking through it.
        if (camera.isEmpty() && !lookingAtMountedRecordedCamera) {
            closeViewfinder(minecraft);
            return;
        }

        // Sneaking with the viewfinder open turns left clicks into panel clicks; the release is
        // cancelled too so it does not reach the game.
        if (viewfinderOpen && minecraft.player.isShiftKeyDown()
                && event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            event.setCanceled(true);
            if (event.getAction() == GLFW.GLFW_PRESS) {
                int mouseX = mouseGuiX(minecraft), mouseY = mouseGuiY(minecraft);
                VideoCameraControlsOverlay.Control control = CONTROLS.clicked(
                        minecraft.getWindow().getGuiScaledWidth(),
                        minecraft.getWindow().getGuiScaledHeight(), mouseX, mouseY);
                if (control == VideoCameraControlsOverlay.Control.COMPOSITION) {
                    // Example: composition 2 becomes (2 + 1) % 3 = 0.
                    composition = (composition + 1) % 3;
                    saveCameraSettings(minecraft, camera);
                } else if (control == VideoCameraControlsOverlay.Control.TIMER) {
                    recordingTimerActive = !recordingTimerActive;
                    // Turning the timer off cancels a pending countdown only; a timed recording
                    // that has already started keeps running.
                    if (!recordingTimerActive && timedCountdownActive) {
                        clearTimedCapture(false);
                    }
                    saveCameraSettings(minecraft, camera);
                } else if (control == VideoCameraControlsOverlay.Control.SHOT_MODE) {
                    singleShot = !singleShot;
                    saveCameraSettings(minecraft, camera);
                }
                if (control != VideoCameraControlsOverlay.Control.NONE) {
                    playButtonClick(minecraft);
                }
            }
            return;
        }

        // With the timer on in continuous mode, left click starts a countdown instead of
        // recording, and only when no countdown, timed recording or other recording is running.
        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_LEFT && recordingTimerActive
                && !singleShot && viewfinderOpen && !minecraft.player.isShiftKeyDown()) {
            event.setCanceled(true);
            if (event.getAction() == GLFW.GLFW_PRESS && !timedCountdownActive
                    && !timedRecordingActive && !FilmCameraRecorder.isRecording()) {
                CameraStandEntity timerStand = null;
                // While viewing through a stand the timer records that stand's camera; otherwise
                // the held camera.
                if (mountedCameraStandId >= 0 && minecraft.level != null
                        && minecraft.level.getEntity(mountedCameraStandId) instanceof CameraStandEntity mountedStand) {
                    timerStand = mountedStand;
                }
                ItemStack timerCamera = timerStand == null ? getHeldCamera(minecraft) : timerStand.getCamera();
                beginTimedCountdown(minecraft, timerCamera, timerStand);
            }
            return;
        }

        // Right clicks are always cancelled while the viewfinder is open; with it closed they open
        // the attachments menu, open the viewfinder, or are left to the game.
        if (event.getButton() == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            if (viewfinderOpen) {
                event.setCanceled(true);
                return;
            }
            if (event.getAction() == GLFW.GLFW_PRESS && minecraft.player.isShiftKeyDown()
                    && lookingAtMountedRecordedCamera) {
                event.setCanceled(true);
                PacketDistributor.sendToServer(new OpenCameraAttachmentsPayload(
                        VideoCameraAttachmentsMenu.encodeStandTarget(lookedAtStand.getId()), false));
                minecraft.player.swing(InteractionHand.MAIN_HAND);
                return;
            }
            // Sneak right-click with a held camera is left uncancelled for the game to handle.
            if (event.getAction() == GLFW.GLFW_PRESS && minecraft.player.isShiftKeyDown()
                    && getHeldCameraSlot(minecraft) >= 0) {
                return;
            }
            if (event.getAction() == GLFW.GLFW_PRESS && !minecraft.player.isShiftKeyDown()) {
                if (lookingAtMountedRecordedCamera) {
                    event.setCanceled(true);
                    openViewfinder(minecraft, lookedAtStand);
                    return;
                }
                // A film camera held while pointing at an empty stand is left to the game so the
                // click can reach the stand.
                if (lookedAtStand != null && lookedAtStand.getCamera().isEmpty()
                        && getHeldCamera(minecraft).getItem() instanceof FilmCameraItem) {
                    return;
                }
                event.setCanceled(true);
                openViewfinder(minecraft, null);
                return;
            }
        }

        // From here on only left clicks with the viewfinder open are handled.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT || !viewfinderOpen) {
            return;
        }
        event.setCanceled(true);
        if (event.getAction() == GLFW.GLFW_PRESS && !minecraft.player.isShiftKeyDown()) {
            // A successful InterplanarVideoCapture.tryBind takes over the click and clears any
            // pending recording request.
            if (InterplanarVideoCapture.tryBind(minecraft, camera)) {
                FilmCameraRecorder.setRecordingRequested(false);
                return;
            }
            if (camera.getItem() instanceof FilmCameraItem cameraItem) {
                ItemStack film = cameraItem.getLoadedFilm(camera);
                if (film.getItem() instanceof VideoFilmItem
                        && VideoFilmItem.getRemainingFrames(film) > 0) {
                    // Single-shot asks for one frame per press; continuous mode records while the
                    // button is held and the release below ends it.
                    if (singleShot) {
                        FilmCameraRecorder.requestSingleFrame();
                    } else {
                        FilmCameraRecorder.setRecordingRequested(true);
                    }
                } else {
                    minecraft.player.displayClientMessage(Component.literal("Load video film with time remaining."), true);
                }
            }
        } else if (event.getAction() == GLFW.GLFW_RELEASE && !singleShot) {
            FilmCameraRecorder.setRecordingRequested(false);
        }
    }

    /**
     * The mouse event does not carry modifier state, so both Alt keys are polled directly from
     * GLFW.
     */
    private static boolean isAltDown(Minecraft minecraft) {
        var window = minecraft.getWindow().getWindow();
        return InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_ALT)
                || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_ALT);
    }

    /**
     * Handles the perspective key while the viewfinder is open: handheld it toggles selfie mode,
     * on a stand it forces first person. Setting perspectiveKeyWasDown stops onRenderFramePre,
     * which polls the same key, from toggling a second time.
     */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!viewfinderOpen || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        boolean perspective = minecraft.options.keyTogglePerspective.matches(event.getKey(), event.getScanCode());
        if (perspective && !perspectiveKeyWasDown) {
            perspectiveKeyWasDown = true;
            if (mountedCameraStandId < 0) {
                setSelfieMode(minecraft, !selfieMode);
            } else {
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            }
        }
    }

    /**
     * Returns true when Escape or the inventory key, pressed with the viewfinder open, was used to
     * close it; any other key or action returns false and is left alone.
     */
    public static boolean consumeViewfinderCloseKey(int key, int scanCode, int action) {
        if (!viewfinderOpen || action != GLFW.GLFW_PRESS) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        boolean escape = key == GLFW.GLFW_KEY_ESCAPE;
        boolean inventory = minecraft.options.keyInventory.matches(key, scanCode);
        if (!escape && !inventory) {
            return false;
        }

        closeViewfinder(minecraft);
        requestGameSoundResume(minecraft);
        return true;
    }

    /**
     * Cancels the pause or inventory screen while the viewfinder is open and closes the viewfinder
     * instead, so the first such press only leaves the viewfinder.
     */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (viewfinderOpen && (event.getNewScreen() instanceof PauseScreen
                || event.getNewScreen() instanceof InventoryScreen)) {
            closeViewfinder(Minecraft.getInstance());
            event.setCanceled(true);
            requestGameSoundResume(Minecraft.getInstance());
        }
    }

    /**
     * Scrolling while viewing adjusts zoom, or, while sneaking, whichever panel dial is under the
     * cursor. The event is cancelled even when nothing changed so the hotbar does not scroll.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!viewfinderOpen || minecraft.player == null || getActiveCamera(minecraft).isEmpty()) {
            return;
        }
        // The axis with the larger magnitude wins, and only its sign is used; for example deltas
        // (x 0.5, y -1) give direction -1.
        double delta = Math.abs(event.getScrollDeltaY()) >= Math.abs(event.getScrollDeltaX())
                ? event.getScrollDeltaY()
                : event.getScrollDeltaX();
        if (delta == 0) {
            return;
        }
        int direction = delta > 0 ? 1 : -1;
        ItemStack camera = getActiveCamera(minecraft);
        if (minecraft.player.isShiftKeyDown()) {
            int mouseX = mouseGuiX(minecraft), mouseY = mouseGuiY(minecraft);
            if (CONTROLS.isFrameRateHovered(minecraft.getWindow().getGuiScaledWidth(),
                    minecraft.getWindow().getGuiScaledHeight(), mouseX, mouseY)) {
                int oldValue = framesPerSecond;
                // Clamped to 1 to 16; at 16 scrolling up gives min(16, 17) = 16, so no save and no
                // click sound.
                framesPerSecond = Math.max(1, Math.min(16,
                        framesPerSecond + direction));
                if (framesPerSecond != oldValue) {
                    saveCameraSettings(minecraft, camera);
                    playDialClick(minecraft);
                }
            } else if (CONTROLS.isFocalLengthHovered(minecraft.getWindow().getGuiScaledWidth(),
                    minecraft.getWindow().getGuiScaledHeight(), mouseX, mouseY)) {
                if (adjustZoom(camera, direction, true)) {
                    playDialClick(minecraft);
                }
            } else if (recordingTimerActive && CONTROLS.isTimerHovered(
                    minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight(),
                    mouseX, mouseY)) {
                int oldValue = recordingTimerSeconds;
                // The timer dial only reacts while the timer is enabled, and stays within 1 to 60
                // seconds.
                recordingTimerSeconds = Mth.clamp(recordingTimerSeconds + direction, 1, 60);
                if (recordingTimerSeconds != oldValue) {
                    saveCameraSettings(minecraft, camera);
                    playDialClick(minecraft);
                }
            }
        } else if (adjustZoom(camera, direction, false)) {
            playDialClick(minecraft);
        }
        event.setCanceled(true);
    }

    /**
     * Sets the render FOV from the zoom while viewing, or while a camera frame is being rendered,
     * easing in from the options FOV on open. After closing it eases from the last viewfinder FOV
     * back to the FOV the game computed until the restore animation ends.
     */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.getInstance();
        if ((!viewfinderOpen && !TimedCameraFrameRenderer.isRenderingCameraFrame()) || minecraft.level == null) {
            // With fovRestoreStart 30, game FOV 70 and animation value 0.5 the lerp gives 50.
            if (fovRestoreAnimation != null && !fovRestoreAnimation.isFinished() && fovRestoreStart >= 0) {
                event.setFOV(Mth.lerp(fovRestoreAnimation.getValue(), fovRestoreStart, event.getFOV()));
            } else {
                fovRestoreAnimation = null;
                fovRestoreStart = -1;
            }
            return;
        }
        ItemStack camera = getActiveCamera(minecraft);
        if (camera.getItem() instanceof FilmCameraItem cameraItem) {
            ensureZoomRange(camera);
            double targetFov = currentZoomFov();
            double fov = targetFov;
            if (fovAnimation != null && !fovAnimation.isFinished()) {
                // The start is read on the first frame of the animation, not at open, so it
                // reflects the options FOV at that moment.
                if (fovAnimationStart < 0) {
                    fovAnimationStart = minecraft.options.fov().get();
                }
                fov = Mth.lerp(fovAnimation.getValue(), fovAnimationStart, targetFov);
            }
            lastViewfinderFov = fov;
            event.setFOV(fov);
        }
    }

    /**
     * Frames are captured at the target FOV rather than the eased value, so a capture taken
     * mid-zoom uses where the zoom is heading; without a film camera or level it falls back to the
     * options FOV.
     */
    static float captureFov(Minecraft minecraft) {
        ItemStack camera = getActiveCamera(minecraft);
        if (camera.getItem() instanceof FilmCameraItem cameraItem && minecraft.level != null) {
            ensureZoomRange(camera);
            return (float) zoomTargetFov;
        }
        return minecraft.options.fov().get();
    }

    /**
     * Points the view along the stand while a timed stand frame is rendered, or along the locally
     * tracked stand rotation while viewing through a stand, with roll zero in both cases.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (TimedCameraFrameRenderer.isRenderingCameraFrame() && timedCameraStand != null) {
            CameraStandEntity stand = timedCameraStand;
            event.setYaw(stand.getYRot());
            event.setPitch(stand.getXRot());
            event.setRoll(0);
            return;
        }
        if (!viewfinderOpen || mountedCameraStandId < 0) return;
        event.setYaw(mountedStandYRot);
        event.setPitch(mountedStandXRot);
        event.setRoll(0);
    }

    /**
     * Uses the server-configured selfie distance only for the front-facing third-person view of a
     * handheld selfie.
     */
    @SubscribeEvent
    public static void onDetachedCameraDistance(CalculateDetachedCameraDistanceEvent event) {
        if (selfieMode && viewfinderOpen && mountedCameraStandId < 0 && event.isCameraFlipped()) {
            event.setDistance(Config.Server.SELFIE_CAMERA_DISTANCE.get().floatValue());
        }
    }

    /**
     * Per-frame driver; the order matters: sound resume, capture binding tick, dropping an
     * orphaned handheld timed capture, timer and countdown updates, perspective edge detection,
     * then camera type, cursor and stand aim. Forcing the camera type each frame undoes any other
     * change while the viewfinder is open.
     */
    @SubscribeEvent
    public static void onRenderFramePre(RenderFrameEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        CameraClientControls.resumeGameSoundsIfRequested(minecraft);
        InterplanarVideoCapture.tick(minecraft);
        // A handheld, non-remote timed capture cannot outlive the viewfinder; stand and remote
        // captures may.
        if (!viewfinderOpen && timedCameraStandId < 0 && !remoteCaptureActive
                && (timedCountdownActive || timedRecordingActive)) {
            clearTimedCapture(false);
        }
        updateTimedCapture(minecraft);
        boolean perspectiveKeyDown = minecraft.options.keyTogglePerspective.isDown();
        if (viewfinderOpen && perspectiveKeyDown && !perspectiveKeyWasDown) {
            if (mountedCameraStandId < 0) {
                setSelfieMode(minecraft, !selfieMode);
            } else {
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            }
        }
        perspectiveKeyWasDown = perspectiveKeyDown;
        if (!viewfinderOpen || minecraft.player == null || getActiveCamera(minecraft).isEmpty()) {
            return;
        }
        minecraft.options.setCameraType(selfieMode && mountedCameraStandId < 0
                ? CameraType.THIRD_PERSON_FRONT
                : CameraType.FIRST_PERSON);
        updateMouseMode(minecraft);
        updateMountedStandAim(minecraft);
    }

    /**
     * The held hand is hidden while looking through the viewfinder.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (viewfinderOpen) {
            event.setCanceled(true);
        }
    }

    /**
     * Every vanilla GUI layer is cancelled while viewing; this class's overlay is drawn after them
     * in onRenderGui.
     */
    @SubscribeEvent
    public static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        if (viewfinderOpen) {
            event.setCanceled(true);
        }
    }

    /**
     * Draws the viewfinder overlay each frame and the settings panel while sneaking.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!viewfinderOpen || minecraft.player == null || getActiveCamera(minecraft).isEmpty()) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        ItemStack camera = getActiveCamera(minecraft);
        int remainingSeconds = -1;
        boolean noFilm = true;
        if (camera.getItem() instanceof FilmCameraItem cameraItem) {
            ItemStack film = cameraItem.getLoadedFilm(camera);
            if (film.getItem() instanceof VideoFilmItem) {
                noFilm = false;
                // Remaining time is what the film has left minus the frames the running recording
                // will use, in seconds at 16 frames per second; for example 400 frames minus 80
                // gives 320 / 16 = 20 seconds. Without video film it stays -1 and noFilm is true.
                int activeCapacity = VideoFilmItem.capacityForOutputFrames(FilmCameraRecorder.activeFrameCount(),
                        framesPerSecond);
                int liveRemaining = Math.max(0, VideoFilmItem.getRemainingFrames(film) - activeCapacity);
                remainingSeconds = liveRemaining / 16;
            }
        }
        VideoViewfinderFilter.process(minecraft, camera);
        OVERLAY.render(graphics, event.getPartialTick(), composition, noFilm, FilmCameraRecorder.isRecording(), remainingSeconds);
        if (minecraft.player.isShiftKeyDown()) {
            // A running timed recording's live seconds replace the configured timer value on the
            // panel.
            int liveTimer = FilmCameraRecorder.activeTimedSecondsRemaining();
            CONTROLS.render(graphics, mouseGuiX(minecraft), mouseGuiY(minecraft), framesPerSecond, focalLength,
                    composition, FilmCameraItem.hasSpyglass(camera), recordingTimerActive,
                    liveTimer >= 0 ? liveTimer : recordingTimerSeconds, remainingSeconds, singleShot);
        }
    }

    /**
     * Moves the zoom target one notch and returns whether it changed. The step shrinks as the FOV
     * narrows, 80% of the gap still to animate is added so fast scrolling accelerates, and precise
     * mode uses a quarter. Scrolling up (direction > 0) lowers the FOV, zooming in.
     */
    private static boolean adjustZoom(ItemStack camera, int direction, boolean precise) {
        ensureZoomRange(camera);
        FocalRange range = focalRange(camera);
        // The current animated FOV is taken as the new start before resetProgress, so the ease
        // continues from what is on screen without a jump.
        zoomCurrentFov = currentZoomFov();
        // Example with range.min() 55 and current FOV 20: (55 - 20) / 55 = 0.636 stays within the
        // clamp, so step = 8 * 0.364 ≈ 2.9.
        double step = 8 * (1 - Mth.clamp((range.min() - zoomCurrentFov) / range.min(), 0.3, 1));
        double catchUp = Math.abs(zoomTargetFov - zoomCurrentFov) * 0.8;
        double amount = step + catchUp;
        if (precise) amount *= 0.25f;
        double previous = zoomTargetFov;
        zoomTargetFov = range.clampFov(zoomTargetFov + (direction > 0 ? -amount : amount));
        // At a range limit clampFov returns the same target, so nothing is saved and no click
        // sounds.
        if (Mth.equal(previous, zoomTargetFov)) return false;
        zoomAnimation.resetProgress();
        // Focal length is recomputed from the new target FOV and clamped to the range before
        // saving.
        focalLength = (int) Math.round(Fov.fovToFocalLength(zoomTargetFov));
        focalLength = Mth.clamp(focalLength, range.min(), range.max());
        saveCameraSettings(Minecraft.getInstance(), camera);
        return true;
    }

    /**
     * Resets zoom with no animation: start and target are equal, so currentZoomFov gives the same
     * value whatever the new animation's progress.
     */
    private static void initializeZoom(ItemStack camera) {
        FocalRange range = focalRange(camera);
        zoomUsesSpyglass = FilmCameraItem.hasSpyglass(camera);
        focalLength = Mth.clamp(focalLength, range.min(), range.max());
        zoomCurrentFov = Fov.focalLengthToFov(focalLength);
        zoomTargetFov = zoomCurrentFov;
        zoomAnimation = new Animation(300, EasingFunction.EASE_OUT_EXPO);
    }

    /**
     * A spyglass added or removed while viewing changes the focal range, so the zoom is rebuilt
     * and the focal length clamped into the new range.
     */
    private static void ensureZoomRange(ItemStack camera) {
        boolean hasSpyglass = FilmCameraItem.hasSpyglass(camera);
        if (zoomAnimation == null || zoomUsesSpyglass != hasSpyglass) {
            initializeZoom(camera);
        }
    }

    /**
     * Before any zoom exists it falls back to the target.
     */
    private static double currentZoomFov() {
        return zoomAnimation == null
                ? zoomTargetFov
                : Mth.lerp(zoomAnimation.getValue(), zoomCurrentFov, zoomTargetFov);
    }

    /**
     * A spyglass narrows the camera to focal lengths 55 to 200.
     */
    private static FocalRange focalRange(ItemStack camera) {
        return FilmCameraItem.hasSpyglass(camera) ? new FocalRange(55, 200) : FocalRange.REGULAR;
    }

    static boolean isTimedRecordingActive() {
        return timedRecordingActive;
    }

    /**
     * Starts a three-second countdown on a copy of the camera: one tick sounds now and the other
     * two at one and two seconds. Without video film that has frames left it only shows a message
     * and changes nothing.
     */
    private static void beginTimedCountdown(Minecraft minecraft, ItemStack camera, CameraStandEntity stand) {
        if (!(camera.getItem() instanceof FilmCameraItem cameraItem)) return;
        ItemStack film = cameraItem.getLoadedFilm(camera);
        if (!(film.getItem() instanceof VideoFilmItem) || VideoFilmItem.getRemainingFrames(film) <= 0) {
            minecraft.player.displayClientMessage(Component.literal("Load video film with time remaining."), true);
            return;
        }
        timedCamera = camera.copy();
        timedCameraStand = stand;
        timedCameraStandId = stand == null ? -1 : stand.getId();
        // The duration is fixed now, so changing the timer dial during the countdown does not
        // alter this capture.
        timedDurationSeconds = recordingTimerSeconds;
        FilmCameraRecorder.prepareTimedCapture(stand);
        timedCountdownActive = true;
        timedRecordingActive = false;
        long now = System.nanoTime();
        countdownEndsNanos = now + 3_000_000_000L;
        nextCountdownSoundNanos = now + 1_000_000_000L;
        countdownSoundsRemaining = 2;
        minecraft.player.playSound(FilmcraftSounds.TIMER_TICK.get(), 1, 1);
    }

    /**
     * Called each frame: validates and refreshes the camera of a running capture, plays due
     * countdown ticks, and starts recording when the countdown ends. A head-camera source that
     * disappears or loses its film camera stops recording, or clears the capture if none is
     * running yet.
     */
    private static void updateTimedCapture(Minecraft minecraft) {
        if ((timedRecordingActive || timedCountdownActive) && remoteCaptureHead) {
            if (minecraft.level == null || !(minecraft.level.getEntity(remoteCaptureTargetId) instanceof Player target)
                    || !(target.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof FilmCameraItem)) {
                if (FilmCameraRecorder.isRecording()) FilmCameraRecorder.stopMountedRecording();
                else clearTimedCapture(false);
                return;
            }
            timedCamera = target.getItemBySlot(EquipmentSlot.HEAD).copy();
        }
        // A recording on a stand is stopped as soon as the stand or its film camera is gone; the
        // camera copy is refreshed each frame otherwise.
        if (timedRecordingActive && timedCameraStandId >= 0) {
            if (minecraft.level == null
                    || !(minecraft.level.getEntity(timedCameraStandId) instanceof CameraStandEntity stand)
                    || !(stand.getCamera().getItem() instanceof FilmCameraItem)) {
                FilmCameraRecorder.stopMountedRecording();
                return;
            }
            timedCameraStand = stand;
            timedCamera = stand.getCamera().copy();
        }
        if (!timedCountdownActive) return;
        if (minecraft.player == null || minecraft.level == null) {
            clearTimedCapture(false);
            return;
        }
        long now = System.nanoTime();
        // The loop catches up if frames were slow; for example a 2.5 second gap plays both
        // remaining ticks at once.
        while (countdownSoundsRemaining > 0 && now >= nextCountdownSoundNanos) {
            minecraft.player.playSound(FilmcraftSounds.TIMER_TICK.get(), 1, 1);
            --countdownSoundsRemaining;
            nextCountdownSoundNanos += 1_000_000_000L;
        }
        if (now < countdownEndsNanos) return;
        // At countdown end the stand is checked again, so a camera removed during the countdown
        // cancels instead of recording.
        if (timedCameraStandId >= 0) {
            if (!(minecraft.level.getEntity(timedCameraStandId) instanceof CameraStandEntity stand)
                    || !(stand.getCamera().getItem() instanceof FilmCameraItem)) {
                clearTimedCapture(false);
                return;
            }
            timedCamera = stand.getCamera().copy();
        }
        timedCountdownActive = false;
        timedRecordingActive = true;
        FilmCameraRecorder.startTimedRecording(timedDurationSeconds);
    }

    /**
     * Resets timed and remote capture state; the same reset clearCTimedCapture performs
     * internally.
     */
    static void finishTimedRecording() {
        clearTimedCapture(false);
    }

    /**
     * Resets every timed and remote capture field but leaves the camera settings and viewfinder
     * state untouched.
     */
    private static void clearTimedCapture(boolean ignored) {
        timedCountdownActive = false;
        timedRecordingActive = false;
        timedCamera = ItemStack.EMPTY;
        timedCameraStand = null;
        timedCameraStandId = -1;
        timedDurationSeconds = 0;
        countdownSoundsRemaining = 0;
        nextCountdownSoundNanos = 0;
        countdownEndsNanos = 0;
        remoteCaptureActive = false;
        remoteCaptureTargetId = -1;
        remoteCaptureHead = false;
    }

    private static void playButtonClick(Minecraft minecraft) {
        if (minecraft.player != null) {
            minecraft.player.playSound(FilmcraftSounds.BUTTON_CLICK.get(), 1, 1);
        }
    }

    private static void playDialClick(Minecraft minecraft) {
        if (minecraft.player != null) {
            minecraft.player.playSound(FilmcraftSounds.DIAL_CLICK.get(), 1, 1);
        }
    }

    public static int framesPerSecond() {
        return framesPerSecond;
    }

    public static boolean isViewfinderOpen() {
        return viewfinderOpen;
    }

    public static boolean isViewingThrough(CameraStandEntity stand) {
        return viewfinderOpen && stand != null && mountedCameraStandId == stand.getId();
    }

    /**
     * Stand being captured while a timed recording runs (which can be HEAD_CAMERA_SOURCE_ID),
     * otherwise the stand being viewed, or -1.
     */
    public static int activeCameraStandId() {
        return timedRecordingActive ? timedCameraStandId : mountedCameraStandId;
    }

    static CameraStandEntity timedCameraStand() {
        return timedRecordingActive ? timedCameraStand : null;
    }

    /**
     * Prefers the timed capture's stand; otherwise looks the viewed stand up in the level,
     * returning null if it no longer exists.
     */
    static CameraStandEntity recordingCameraStand(Minecraft minecraft) {
        if (timedRecordingActive && timedCameraStand != null) return timedCameraStand;
        return mountedCameraStandId >= 0 && minecraft.level != null
                && minecraft.level.getEntity(mountedCameraStandId) instanceof CameraStandEntity stand
                ? stand : null;
    }

    /**
     * Returns the player's own stack, not a copy, so settings written to it change the held item;
     * the main hand is preferred and ItemStack.EMPTY means no film camera in either hand.
     */
    static ItemStack getHeldCamera(Minecraft minecraft) {
        ItemStack main = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
        if (main.getItem() instanceof FilmCameraItem) {
            return main;
        }
        ItemStack offhand = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getOffhandItem();
        return offhand.getItem() instanceof FilmCameraItem ? offhand : ItemStack.EMPTY;
    }

    /**
     * Slot sent with settings: the selected hotbar index for the main hand, Inventory.SLOT_OFFHAND
     * for the offhand, or -1.
     */
    private static int getHeldCameraSlot(Minecraft minecraft) {
        if (minecraft.player == null) {
            return -1;
        }
        if (minecraft.player.getMainHandItem().getItem() instanceof FilmCameraItem) {
            return minecraft.player.getInventory().selected;
        }
        if (minecraft.player.getOffhandItem().getItem() instanceof FilmCameraItem) {
            return Inventory.SLOT_OFFHAND;
        }
        return -1;
    }

    /**
     * Returns ItemStack.EMPTY when none of the three sources holds a film camera.
     */
    static ItemStack getActiveCamera(Minecraft minecraft) {
        // Priority order: the timed recording's copy, then the mounted camera copy while viewing
        // through a stand, then a held camera.
        if (timedRecordingActive && timedCamera.getItem() instanceof FilmCameraItem) {
            return timedCamera;
        }
        if (mountedCameraStandId >= 0 && mountedCamera.getItem() instanceof FilmCameraItem) {
            return mountedCamera;
        }
        return getHeldCamera(minecraft);
    }

    /**
     * Handles a remote shutter press for a stand or a player's head camera. A press on the capture
     * that is already running stops it; otherwise any running capture is stopped and a new one
     * starts in single-shot, timer or continuous mode, according to the settings read from that
     * camera.
     */
    public static void handleRemoteVideoShutter(RemoteVideoShutterPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;
        if (remoteCaptureActive && remoteCaptureTargetId == payload.targetEntityId()
                && remoteCaptureHead == payload.headCamera()
                && (timedCountdownActive || timedRecordingActive)) {
            if (FilmCameraRecorder.isRecording()) FilmCameraRecorder.stopMountedRecording();
            else clearTimedCapture(false);
            return;
        }
        if (timedCountdownActive || timedRecordingActive || FilmCameraRecorder.isRecording()) {
            if (FilmCameraRecorder.isRecording()) FilmCameraRecorder.stopMountedRecording();
            else clearTimedCapture(false);
        }
        CameraStandEntity stand = null;
        ItemStack camera;
        if (payload.headCamera()) {
            if (!(minecraft.level.getEntity(payload.targetEntityId()) instanceof Player target)) return;
            camera = target.getItemBySlot(EquipmentSlot.HEAD);
        } else if (minecraft.level.getEntity(payload.targetEntityId()) instanceof CameraStandEntity targetStand) {
            stand = targetStand;
            camera = stand.getCamera();
        } else {
            return;
        }
        if (!(camera.getItem() instanceof FilmCameraItem cameraItem)) return;
        ItemStack film = cameraItem.getLoadedFilm(camera);
        if (!(film.getItem() instanceof VideoFilmItem) || VideoFilmItem.getRemainingFrames(film) <= 0) {
            minecraft.player.displayClientMessage(Component.literal("Load video film with time remaining."), true);
            return;
        }
        // Loading the remote camera's settings overwrites the local settings fields, which also
        // affects the viewfinder if it is open.
        loadCameraSettings(camera);
        initializeZoom(camera);
        remoteCaptureActive = true;
        remoteCaptureTargetId = payload.targetEntityId();
        remoteCaptureHead = payload.headCamera();
        if (singleShot) {
            timedCamera = camera.copy();
            timedCameraStand = stand;
            // For head cameras stand is null, so getId is only reached for stand captures.
            timedCameraStandId = payload.headCamera() ? HEAD_CAMERA_SOURCE_ID : stand.getId();
            timedCountdownActive = false;
            timedRecordingActive = true;
            FilmCameraRecorder.startRemoteSingleFrame();
        } else if (recordingTimerActive) {
            beginTimedCountdown(minecraft, camera, stand);
            // beginTimedCountdown records -1 for a head camera with no stand, so the head marker
            // is written after it.
            timedCameraStandId = payload.headCamera() ? HEAD_CAMERA_SOURCE_ID : stand.getId();
            remoteCaptureActive = true;
            remoteCaptureTargetId = payload.targetEntityId();
            remoteCaptureHead = payload.headCamera();
        } else {
            timedCamera = camera.copy();
            timedCameraStand = stand;
            timedCameraStandId = payload.headCamera() ? HEAD_CAMERA_SOURCE_ID : stand.getId();
            // Records until the film runs out, rounding up to whole seconds: 50 frames give (50 +
            // 15) / 16 = 4 seconds, and at least 1.
            timedDurationSeconds = Math.max(1, (VideoFilmItem.getRemainingFrames(film)
                    + 16 - 1) / 16);
            timedCountdownActive = false;
            timedRecordingActive = true;
            FilmCameraRecorder.startTimedRecording(timedDurationSeconds);
        }
    }

    /**
     * Opens the viewfinder handheld (stand null) or through a stand. Reopening a stand whose timed
     * capture is running stops that capture instead of opening.
     */
    private static void openViewfinder(Minecraft minecraft, CameraStandEntity stand) {
        if (stand != null && timedCameraStandId == stand.getId()
                && (timedCountdownActive || timedRecordingActive)) {
            stopTimedCaptureForEntry();
            return;
        }
        viewfinderOpen = true;
        if (stand == null) {
            // Only handheld viewing is announced to the server, so other clients can show the
            // pose.
            PacketDistributor.sendToServer(new ViewfinderPoseRequestPayload(true));
        }
        selfieMode = false;
        perspectiveKeyWasDown = minecraft.options.keyTogglePerspective.isDown();
        // The camera type is saved before being forced to first person, so closing restores the
        // player's view.
        previousViewfinderCameraType = minecraft.options.getCameraType();
        minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        mouseReleasedForSettings = false;
        fovAnimation = new Animation(300, EasingFunction.EASE_OUT_EXPO);
        fovAnimationStart = -1;
        fovRestoreAnimation = null;
        fovRestoreStart = -1;
        // The stand id must be set before applyMountedStandRotation, which looks the stand up by
        // this id.
        mountedCamera = stand == null ? ItemStack.EMPTY : stand.getCamera().copy();
        mountedCameraStandId = stand == null ? -1 : stand.getId();
        ItemStack openingCamera = stand == null ? getHeldCamera(minecraft) : stand.getCamera();
        loadCameraSettings(openingCamera);
        initializeZoom(openingCamera);
        if (stand != null) {
            mountedStandYRot = stand.getYRot();
            mountedStandXRot = stand.getXRot();
            applyMountedStandRotation(minecraft);
            // The player's pose is locked so later mouse movement can be measured and handed to
            // the stand.
            if (minecraft.player != null) {
                lastPlayerYRot = minecraft.player.getYRot();
                lastPlayerXRot = minecraft.player.getXRot();
                lockedPlayerYRot = minecraft.player.getYRot();
                lockedPlayerXRot = minecraft.player.getXRot();
                lockedPlayerYHeadRot = minecraft.player.getYHeadRot();
                lockedPlayerYBodyRot = minecraft.player.yBodyRot;
            }
            CameraClient.setCameraEntity(stand);
        }
        OVERLAY.open();
        if (minecraft.player != null) {
            minecraft.player.playSound(FilmcraftSounds.VIEWFINDER_OPEN.get(), 1, 1);
        }
        requestGameSoundResume(minecraft);
    }

    /**
     * Copies the camera's stored video settings into the local fields the handlers edit.
     */
    private static void loadCameraSettings(ItemStack camera) {
        FilmCameraItem.VideoSettings settings = FilmCameraItem.getVideoSettings(camera);
        composition = settings.composition();
        framesPerSecond = settings.framesPerSecond();
        focalLength = settings.focalLength();
        recordingTimerActive = settings.timerActive();
        recordingTimerSeconds = settings.timerSeconds();
        singleShot = settings.singleShot();
    }

    /**
     * Clamps the local settings, writes them onto the given stack, and sends them to the server
     * with the stand id and held slot. When viewing through a stand that still exists, both the
     * local copy and the stand's camera are updated and the slot stays -1.
     */
    private static void saveCameraSettings(Minecraft minecraft, ItemStack camera) {
        if (!(camera.getItem() instanceof FilmCameraItem)) return;
        FilmCameraItem.VideoSettings settings = new FilmCameraItem.VideoSettings(composition, framesPerSecond,
                focalLength, recordingTimerActive, recordingTimerSeconds, singleShot).clamped();
        FilmCameraItem.setVideoSettings(camera, settings);
        int standId = mountedCameraStandId;
        int slot = -1;
        if (standId >= 0 && minecraft.level != null
                && minecraft.level.getEntity(standId) instanceof CameraStandEntity stand) {
            mountedCamera = camera.copy();
            stand.setCamera(camera.copy());
        } else {
            slot = getHeldCameraSlot(minecraft);
        }
        PacketDistributor.sendToServer(new CameraSettingsPayload(standId, slot, settings.composition(),
                settings.framesPerSecond(), settings.focalLength(), settings.timerActive(),
                settings.timerSeconds(), settings.singleShot()));
    }

    /**
     * Stops a running recording through FilmCameraRecorder, or clears a capture that has not
     * started recording yet.
     */
    private static void stopTimedCaptureForEntry() {
        if (FilmCameraRecorder.isRecording()) {
            FilmCameraRecorder.stopMountedRecording();
        } else {
            clearTimedCapture(false);
        }
    }

    /**
     * Safe to call when already closed: camera type, sound and FOV restore only happen if it was
     * open. Stand and remote timed captures keep running; a handheld one is cleared.
     */
    private static void closeViewfinder(Minecraft minecraft) {
        boolean wasOpen = viewfinderOpen;
        boolean wasHandheld = wasOpen && mountedCameraStandId < 0;
        if (wasOpen) {
            minecraft.options.setCameraType(previousViewfinderCameraType);
        }
        viewfinderOpen = false;
        if (wasHandheld && minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(new ViewfinderPoseRequestPayload(false));
        }
        if (timedCameraStandId < 0 && !remoteCaptureActive && (timedCountdownActive || timedRecordingActive)) {
            clearTimedCapture(false);
        }
        VideoViewfinderFilter.close();
        selfieMode = false;
        mountedCamera = ItemStack.EMPTY;
        if (mountedCameraStandId >= 0) {
            CameraClient.resetCameraEntity();
        }
        mountedCameraStandId = -1;
        mountedStandYRot = 0;
        mountedStandXRot = 0;
        lastPlayerYRot = 0;
        lastPlayerXRot = 0;
        lockedPlayerYRot = 0;
        lockedPlayerXRot = 0;
        lockedPlayerYHeadRot = 0;
        lockedPlayerYBodyRot = 0;
        // Resetting the throttle lets the first turn packet of the next stand view go out at once.
        lastStandTurnPacketNanos = 0;
        FilmCameraRecorder.setRecordingRequested(false);
        fovAnimation = null;
        fovAnimationStart = -1;
        // The FOV eases back from the last value shown, and only if the viewfinder drew at least
        // one frame.
        if (wasOpen && lastViewfinderFov >= 0) {
            fovRestoreStart = lastViewfinderFov;
            fovRestoreAnimation = new Animation(300, EasingFunction.EASE_OUT_EXPO);
        }
        lastViewfinderFov = -1;
        if (wasOpen && minecraft.player != null) {
            minecraft.player.playSound(FilmcraftSounds.VIEWFINDER_CLOSE.get(), 1, 1);
        }
        // The cursor is grabbed again only if this class released it.
        if (mouseReleasedForSettings) {
            minecraft.mouseHandler.grabMouse();
            mouseReleasedForSettings = false;
        }
        requestGameSoundResume(minecraft);
    }

    /**
     * Sneaking frees the cursor for the settings panel; it is grabbed again on unsneak only if no
     * screen is open, since a screen manages the cursor itself.
     */
    private static void updateMouseMode(Minecraft minecraft) {
        if (minecraft.player == null) {
            return;
        }
        if (minecraft.player.isShiftKeyDown()) {
            if (!mouseReleasedForSettings) {
                minecraft.mouseHandler.releaseMouse();
                mouseReleasedForSettings = true;
            }
        } else if (mouseReleasedForSettings && minecraft.screen == null) {
            minecraft.mouseHandler.grabMouse();
            mouseReleasedForSettings = false;
        }
    }

    /**
     * Converts window pixels to GUI-scaled units; for example x 960 on a 1920-pixel window with
     * GUI width 480 gives 240.
     */
    private static int mouseGuiX(Minecraft minecraft) {
        return (int) Math.round(minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth()
                / minecraft.getWindow().getScreenWidth());
    }

    private static int mouseGuiY(Minecraft minecraft) {
        return (int) Math.round(minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight()
                / minecraft.getWindow().getScreenHeight());
    }

    /**
     * Turns the viewed stand by the player's mouse movement since last frame, then snaps the
     * player back to the locked pose. Sneaking freezes the aim for the settings panel.
     */
    private static void updateMountedStandAim(Minecraft minecraft) {
        if (mountedCameraStandId < 0 || minecraft.player == null || minecraft.level == null) {
            return;
        }

        if (minecraft.player.isShiftKeyDown()) {
            restoreMountedPlayerPose(minecraft.player);
            applyMountedStandRotation(minecraft);
            lastPlayerYRot = lockedPlayerYRot;
            lastPlayerXRot = lockedPlayerXRot;
            return;
        }

        float playerYRot = minecraft.player.getYRot();
        float playerXRot = minecraft.player.getXRot();
        // Wrapping handles the ±180 crossing: turning from 179 to -179 gives -358, wrapped to 2
        // degrees.
        float yDelta = Mth.wrapDegrees(playerYRot - lastPlayerYRot);
        float xDelta = playerXRot - lastPlayerXRot;

        restoreMountedPlayerPose(minecraft.player);
        lastPlayerYRot = lockedPlayerYRot;
        lastPlayerXRot = lockedPlayerXRot;
        // Movements under 0.01 degrees on both axes are ignored, so no turn or packet is sent.
        if (Math.abs(yDelta) < 0.01f && Math.abs(xDelta) < 0.01f) {
            return;
        }

        mountedStandYRot += yDelta;
        // Pitch is held within ±85 degrees; yaw accumulates without limit.
        mountedStandXRot = Mth.clamp(mountedStandXRot + xDelta, -85f, 85f);
        applyMountedStandRotation(minecraft);

        long now = System.nanoTime();
        // At most one turn packet every 50 ms, about 20 per second; the stand still turns locally
        // every frame.
        if (now - lastStandTurnPacketNanos >= 50_000_000L) {
            lastStandTurnPacketNanos = now;
            PacketDistributor.sendToServer(
                    new TurnCameraStandPayload(mountedCameraStandId, mountedStandYRot, mountedStandXRot));
        }
    }

    /**
     * Sets the previous-tick rotations too, so rendering does not interpolate from an old angle.
     */
    private static void applyMountedStandRotation(Minecraft minecraft) {
        if (minecraft.level == null) {
            return;
        }
        if (minecraft.level.getEntity(mountedCameraStandId) instanceof CameraStandEntity stand) {
            stand.setYRot(mountedStandYRot);
            stand.setXRot(mountedStandXRot);
            stand.yRotO = mountedStandYRot;
            stand.xRotO = mountedStandXRot;
        }
    }

    /**
     * Writes current and previous rotations for view, head and body, so the locked player shows no
     * turning between frames.
     */
    private static void restoreMountedPlayerPose(LocalPlayer player) {
        player.setYRot(lockedPlayerYRot);
        player.setXRot(lockedPlayerXRot);
        player.yRotO = lockedPlayerYRot;
        player.xRotO = lockedPlayerXRot;
        player.setYHeadRot(lockedPlayerYHeadRot);
        player.yHeadRotO = lockedPlayerYHeadRot;
        player.setYBodyRot(lockedPlayerYBodyRot);
        player.yBodyRotO = lockedPlayerYBodyRot;
    }

    /**
     * Returns the camera stand under the crosshair, or null.
     */
    private static CameraStandEntity getLookedAtCameraStand(Minecraft minecraft) {
        return minecraft.hitResult instanceof EntityHitResult hitResult
                && hitResult.getEntity() instanceof CameraStandEntity stand
                ? stand
                : null;
    }

    private static void setSelfieMode(Minecraft minecraft, boolean enabled) {
        selfieMode = enabled;
        minecraft.options.setCameraType(enabled ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
    }

    /**
     * Only the local player in handheld selfie mode with a film camera gets the selfie stick.
     */
    public static boolean shouldRenderSelfieStick(ItemStack camera, LivingEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        return selfieMode
                && viewfinderOpen
                && mountedCameraStandId < 0
                && camera.getItem() instanceof FilmCameraItem
                && minecraft.player != null
                && entity == minecraft.player;
    }

    /**
     * Tripod arms show only while the local player operates a stand view, not during a timed
     * recording.
     */
    public static boolean shouldUseStraightTripodArms(LivingEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean operatingMountedCamera = viewfinderOpen && mountedCameraStandId >= 0 && !timedRecordingActive;
        return operatingMountedCamera
                && minecraft.player != null
                && entity == minecraft.player;
    }

    public static boolean shouldUseSelfieArm(LivingEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        return selfieMode
                && viewfinderOpen
                && mountedCameraStandId < 0
                && minecraft.player != null
                && entity == minecraft.player;
    }

    /**
     * The local player follows local viewfinder state; other players follow the server-reported
     * set and must still hold a film camera.
     */
    public static boolean shouldUseHandheldViewfinderPose(LivingEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && entity == minecraft.player) {
            return viewfinderOpen
                    && mountedCameraStandId < 0
                    && !selfieMode
                    && getHeldCamera(minecraft).getItem() instanceof FilmCameraItem;
        }
        return REMOTE_HANDHELD_VIEWFINDERS.contains(entity.getUUID())
                && (entity.getMainHandItem().getItem() instanceof FilmCameraItem
                || entity.getOffhandItem().getItem() instanceof FilmCameraItem);
    }

    /**
     * Adds or removes the reporting player's UUID as the server announces the pose starting or
     * ending.
     */
    public static void handleRemoteViewfinderPose(ViewfinderPoseStatePayload payload) {
        if (payload.active()) REMOTE_HANDHELD_VIEWFINDERS.add(payload.sourcePlayer());
        else REMOTE_HANDHELD_VIEWFINDERS.remove(payload.sourcePlayer());
    }

    /**
     * Clears remote poses so UUIDs from one connection do not carry into the next.
     */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        REMOTE_HANDHELD_VIEWFINDERS.clear();
    }

    /**
     * Main hand first, like getHeldCamera, but for any entity with the handheld pose.
     */
    static ItemStack handheldViewfinderCamera(LivingEntity entity) {
        if (!shouldUseHandheldViewfinderPose(entity)) return ItemStack.EMPTY;
        ItemStack main = entity.getMainHandItem();
        if (main.getItem() instanceof FilmCameraItem) return main;
        ItemStack offhand = entity.getOffhandItem();
        return offhand.getItem() instanceof FilmCameraItem ? offhand : ItemStack.EMPTY;
    }

    /**
     * Compares by identity, so only the exact stack in that hand is treated as the viewfinder
     * camera.
     */
    public static boolean shouldRenderHandheldViewfinderCamera(ItemStack camera, LivingEntity entity) {
        return !camera.isEmpty() && camera == handheldViewfinderCamera(entity);
    }

    /**
     * Resumes sounds now and keeps resuming for at least the next 8 render frames; Math.max keeps
     * a longer pending count from being shortened.
     */
    private static void requestGameSoundResume(Minecraft minecraft) {
        soundResumeTicks = Math.max(soundResumeTicks, 8);
        resumeGameSounds(minecraft);
    }

    private static void resumeGameSoundsIfRequested(Minecraft minecraft) {
        if (soundResumeTicks <= 0) {
            return;
        }

        soundResumeTicks--;
        resumeGameSounds(minecraft);
    }

    private static void resumeGameSounds(Minecraft minecraft) {
        minecraft.getSoundManager().resume();
    }
}
