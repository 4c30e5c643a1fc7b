/*
 * Drives the camera payloads through Net.send as if a client sent them, then checks the server's
 * reaction: what ends up in the head slot, frames exposed or counted on film, cooldowns, chat
 * feedback, clamped camera settings, stand rotation, and which payloads the server sends back to
 * which client. Each test builds its own cameras, stands and extra players. Most tests undo what
 * they leave in the world: they discard stands, empty the head slot, clear cooldowns and remove
 * added players.
 */
package com.melmetec.filmcraft.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.ShutterButtonItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;
import io.github.mortuusars.exposure.world.item.camera.Attachment;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class CameraPayloadsTest {
    /**
     * A new player for every test, because JUnit by default creates a fresh test instance per test
     * method.
     */
    private final ServerPlayer player = TestGame.freshPlayer();

    @Test
    void equipCameraOnHeadIsRefusedOverCurseOfBindingUnlessCreative() {
        // Builds an enchantment directly rather than taking it from the registry. Its only effect
        // is PREVENT_ARMOR_CHANGE, so the head slot behaves as it would under Curse of Binding.
        ItemStack helmet = new ItemStack(FilmcraftItems.PHOTO_BOX.get());
        helmet.enchant(Holder.direct(new Enchantment(Component.literal("Curse of Binding"), DataComponentMap.builder()
                .set(EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE, Unit.INSTANCE).build())), 1);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        // Hotbar slot 0 is the selected slot here, which puts the film camera in the main hand
        // where the payload looks for it.
        player.getInventory().setItem(0, new ItemStack(FilmcraftItems.FILM_CAMERA.get()));
        // In survival the bound helmet blocks the swap, so the photo box is still on the head
        // afterwards.
        Net.send(player, new EquipCameraOnHeadPayload(false));
        assertSame(FilmcraftItems.PHOTO_BOX.get(), player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        // In creative the swap goes through. Survival is restored right after the send, so nothing
        // later runs in creative.
        player.setGameMode(GameType.CREATIVE);
        Net.send(player, new EquipCameraOnHeadPayload(false));
        player.setGameMode(GameType.SURVIVAL);
        // The camera and the helmet have traded places: the camera is on the head and the photo
        // box is in the main hand.
        assertSame(FilmcraftItems.FILM_CAMERA.get(), player.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertSame(FilmcraftItems.PHOTO_BOX.get(), player.getMainHandItem().getItem());
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    void shutterButtonLinkedToAStandPhotoCameraReleasesItOncePerCooldown() {
        // A photo camera loaded with black-and-white film and set active, ready for the stand to
        // hold.
        ItemStack camera = new ItemStack(Exposure.Items.CAMERA.get());
        Attachment.FILM.set(camera, new ItemStack(Exposure.Items.BLACK_AND_WHITE_FILM.get()));
        Exposure.Items.CAMERA.get().setActive(camera, true);
        CameraStandEntity stand = Net.stand(player, camera);
        player.getInventory().setItem(0, new ItemStack(FilmcraftItems.SHUTTER_BUTTON.get()));
        // Triggering before any link exposes nothing and only sends this hint to the player's
        // chat.
        Net.send(player, new TriggerShutterButtonPayload(false));
        assertEquals("Shift + right-click a tripod camera or a player wearing a camera first.", TestGame.messages(player).getLast());
        Net.send(player, new LinkShutterButtonPayload(false, stand.getId()));
        assertEquals("Linked to camera on tripod.", TestGame.messages(player).getLast());
        // Two triggers in a row: the first exposes a frame and starts the cooldown, and the second
        // lands inside that cooldown. The exposed count below is therefore 1, not 2.
        Net.send(player, new TriggerShutterButtonPayload(false));
        Net.send(player, new TriggerShutterButtonPayload(false));
        // Reads the film back from the camera the stand holds, not from the local stack, which the
        // stand may have replaced.
        assertEquals(1, Exposure.Items.BLACK_AND_WHITE_FILM.get().getExposedFrameCount(Attachment.FILM.get(stand.getCamera()).getForReading()));
        assertTrue(player.getCooldowns().isOnCooldown(FilmcraftItems.SHUTTER_BUTTON.get()));
        assertTrue(player.level().recentSounds().stream().anyMatch(s -> s.sound() == Exposure.SoundEvents.CAMERA_BUTTON_CLICK.get()));
        // Clears the cooldown and discards the stand so neither carries over.
        player.getCooldowns().removeCooldown(FilmcraftItems.SHUTTER_BUTTON.get());
        stand.discard();
    }

    @Test
    void shutterButtonOnVideoCamerasSendsTheRemoteShutterToTheRecordingClient() {
        ServerPlayer wearer = TestGame.addPlayer("Wearer");
        player.getInventory().setItem(0, new ItemStack(FilmcraftItems.SHUTTER_BUTTON.get()));
        Net.send(player, new LinkShutterButtonPayload(false, wearer.getId()));
        // Linking to a player who wears nothing on the head is refused with this message.
        assertEquals("That target has no camera to link.", TestGame.messages(player).getLast());
        wearer.setItemSlot(EquipmentSlot.HEAD, Net.videoCamera(UUID.randomUUID()));
        Net.send(player, new LinkShutterButtonPayload(false, wearer.getId()));
        // A link to a worn camera is recorded with headCamera set.
        assertTrue(ShutterButtonItem.getLink(player.getMainHandItem()).orElseThrow().headCamera());
        Net.send(player, new TriggerShutterButtonPayload(false));
        // For a worn camera the remote shutter goes to the wearer's client, with the flag true and
        // the wearer's entity id.
        assertEquals(new RemoteVideoShutterPayload(wearer.getId(), true), Net.last(wearer, RemoteVideoShutterPayload.class));

        CameraStandEntity stand = Net.stand(player, Net.videoCamera(UUID.randomUUID()));
        Net.send(player, new LinkShutterButtonPayload(false, stand.getId()));
        // The earlier trigger left the button on cooldown; without this line the next trigger
        // would be ignored.
        player.getCooldowns().removeCooldown(FilmcraftItems.SHUTTER_BUTTON.get());
        Net.send(player, new TriggerShutterButtonPayload(false));
        // For a stand camera the payload goes back to the triggering player instead, with the flag
        // false and the stand's id.
        assertEquals(new RemoteVideoShutterPayload(stand.getId(), false), Net.last(player, RemoteVideoShutterPayload.class));
        player.getCooldowns().removeCooldown(FilmcraftItems.SHUTTER_BUTTON.get());
        stand.discard();
        TestGame.server().getPlayerList().remove(wearer);
    }

    @Test
    void cameraSettingsReachAStandCameraAndAnInventorySlotClamped() {
        CameraStandEntity stand = Net.stand(player, new ItemStack(FilmcraftItems.FILM_CAMERA.get()));
        player.getInventory().setItem(5, new ItemStack(FilmcraftItems.FILM_CAMERA.get()));
        // The values both cameras must hold after the server clamps the out-of-range numbers in
        // the two sends below.
        FilmCameraItem.VideoSettings clamped = new FilmCameraItem.VideoSettings(1, 16, 18, true, 1, true);
        // The first send addresses the stand by entity id with slot -1. The second uses entity id
        // -1 and inventory slot 5, so both routes are covered.
        Net.send(player, new CameraSettingsPayload(stand.getId(), -1, 4, 99, 5, true, 0, true));
        Net.send(player, new CameraSettingsPayload(-1, 5, 4, 99, 5, true, 0, true));
        assertEquals(clamped, FilmCameraItem.getVideoSettings(stand.getCamera()));
        assertEquals(clamped, FilmCameraItem.getVideoSettings(player.getInventory().getItem(5)));
        stand.discard();
    }

    @Test
    void turningACameraStandClampsThePitch() {
        CameraStandEntity stand = Net.stand(player, new ItemStack(FilmcraftItems.FILM_CAMERA.get()));
        // Yaw 30 passes unchanged. Pitch -120 is clamped to -85, the lower bound the assertion
        // shows.
        Net.send(player, new TurnCameraStandPayload(stand.getId(), 30f, -120f));
        assertEquals(30f, stand.getYRot());
        assertEquals(-85f, stand.getXRot());
        stand.discard();
    }

    @Test
    void interplanarUrlBindsOnlyValidWebUrlsToColourFilm() {
        ItemStack camera = Net.videoCamera(UUID.randomUUID());
        // The interplanar projector filter is attached first; the test later checks that binding
        // consumes it.
        Attachment.FILTER.set(camera, new ItemStack(Exposure.Items.INTERPLANAR_PROJECTOR.get()));
        player.getInventory().setItem(2, camera);
        // Three rejected forms: a non-web scheme, an https URL with no host, and a URL containing
        // a newline.
        for (String bad : new String[] {"ftp://example.com/a", "https:///nohost", "https://example.com/\nx"}) {
            Net.send(player, new BindInterplanarVideoPayload(-1, 2, bad, true));
        }
        // None of the three bad strings bound anything.
        assertTrue(VideoFilmItem.getInterplanarVideo(Net.loadedFilm(camera)).isEmpty());
        // Leading and trailing spaces do not make an otherwise valid URL fail.
        Net.send(player, new BindInterplanarVideoPayload(-1, 2, " https://example.com/v ", true));
        ItemStack film = Net.loadedFilm(camera);
        assertTrue(VideoFilmItem.getInterplanarVideo(film).isPresent());
        // A successful bind leaves the film with 0 remaining frames and takes the projector filter
        // out of the camera.
        assertEquals(0, VideoFilmItem.getRemainingFrames(film));
        assertTrue(Attachment.FILTER.isEmpty(camera));
    }

    @Test
    void recordProgressCountsFramesOnStandHeadAndHeldCamerasAndLaterForAMissingOne() {
        UUID standReel = UUID.randomUUID(), headReel = UUID.randomUUID(), heldReel = UUID.randomUUID();
        CameraStandEntity stand = Net.stand(player, Net.videoCamera(standReel));
        player.setItemSlot(EquipmentSlot.HEAD, Net.videoCamera(headReel));
        player.getInventory().setItem(0, Net.videoCamera(heldReel));
        // This report for the stand reel has no preceding 0-frame report, and it leaves the used
        // frames at 0.
        Net.send(player, new RecordProgressPayload(standReel, 9, stand.getId()));
        assertEquals(0, VideoFilmItem.getUsedFrames(Net.loadedFilm(stand.getCamera())));
        // Source -2 addresses the worn camera, -1 the held camera, and a real entity id the stand.
        // The assertions below match each reel to that camera.
        record(standReel, 10, stand.getId());
        record(headReel, 11, -2);
        record(heldReel, 12, -1);
        assertEquals(10, VideoFilmItem.getUsedFrames(Net.loadedFilm(stand.getCamera())));
        assertEquals(11, VideoFilmItem.getUsedFrames(Net.loadedFilm(player.getItemBySlot(EquipmentSlot.HEAD))));
        assertEquals(12, VideoFilmItem.getUsedFrames(Net.loadedFilm(player.getInventory().getItem(0))));

        // Starts a new held-reel session at 0, then pulls the camera out of the inventory. The
        // 5-frame report that follows therefore finds no camera.
        Net.send(player, new RecordProgressPayload(heldReel, 0, -1));
        ItemStack camera = player.getInventory().removeItemNoUpdate(0);
        Net.send(player, new RecordProgressPayload(heldReel, 5, -1));
        // After the camera returns in slot 7 and one tick passes, the pending report is applied:
        // 12 + 5 = 17 used frames.
        player.getInventory().setItem(7, camera);
        TestGame.tick(1);
        assertEquals(17, VideoFilmItem.getUsedFrames(Net.loadedFilm(player.getInventory().getItem(7))));
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        stand.discard();
    }

    private void record(UUID reel, int frames, int source) {
        Net.send(player, new RecordProgressPayload(reel, 0, source));
        Net.send(player, new RecordProgressPayload(reel, frames, source));
    }

    @Test
    void recordingSoundAndViewfinderPoseReachTheOtherPlayersAndEndAtLogout() {
        ServerPlayer camerist = TestGame.addPlayer("Camerist");
        UUID reel = UUID.randomUUID();
        camerist.getInventory().setItem(0, Net.videoCamera(reel));
        // A sound request made before any progress report for the reel is not relayed, so the
        // other player receives nothing.
        Net.send(camerist, new RecordingSoundRequestPayload(true, -1));
        assertNull(Net.last(player, RecordingSoundStatePayload.class));
        // Once a 0-frame report starts the reel, the same request is relayed to other players with
        // the camerist's UUID.
        Net.send(camerist, new RecordProgressPayload(reel, 0, -1));
        Net.send(camerist, new RecordingSoundRequestPayload(true, -1));
        Net.send(camerist, new ViewfinderPoseRequestPayload(true));
        assertEquals(new RecordingSoundStatePayload(camerist.getUUID(), true, -1), Net.last(player, RecordingSoundStatePayload.class));
        assertEquals(new ViewfinderPoseStatePayload(camerist.getUUID(), true), Net.last(player, ViewfinderPoseStatePayload.class));
        // The requester itself receives no copy of its own recording state.
        assertTrue(Net.got(camerist, RecordingSoundStatePayload.class).isEmpty());
        // Removing the camerist makes the server send final states to the remaining player, with
        // recording false and the pose inactive.
        TestGame.server().getPlayerList().remove(camerist);
        assertFalse(Net.last(player, RecordingSoundStatePayload.class).recording());
        assertFalse(Net.last(player, ViewfinderPoseStatePayload.class).active());
    }
}
