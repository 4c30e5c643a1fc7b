/*
 * Checks the film camera's use, attachments menu, tick handling and video settings against a live
 * test player. Use fails with a prompt until video film is loaded. Sneak-use opens an attachments
 * menu whose film slot accepts only video film. A tick ejects Exposure film and numbers loaded
 * video reels. Settings sent from the client and settings stored on the stack are both kept in
 * range.
 */
package com.melmetec.filmcraft.content.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.network.CameraSettingsPayload;
import com.melmetec.filmcraft.world.inventory.VideoCameraAttachmentsMenu;

import io.github.mortuusars.exposure.Exposure;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class FilmCameraItemTest {
    private static FilmCameraItem item() {
        return (FilmCameraItem) FilmcraftItems.FILM_CAMERA.get();
    }

    @Test
    void useAsksForVideoFilmUntilOneIsLoaded() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        player.getInventory().setItem(0, camera);
        // The message count is taken first so only messages from these uses are looked at.
        int before = TestGame.messages(player).size();
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, player.level(), camera, InteractionHand.MAIN_HAND));
        assertEquals("Load Color or Black & White Video Film first.", TestGame.messages(player).get(before));

        item().setLoadedFilm(camera, new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get()));
        // The count is still one above the start, so the successful use sends no message of its
        // own; the only new one is the failure prompt.
        assertEquals(InteractionResult.CONSUME, player.gameMode.useItem(player, player.level(), camera, InteractionHand.MAIN_HAND));
        assertEquals(before + 1, TestGame.messages(player).size());
    }

    @Test
    void sneakUseOpensAttachmentsThatTakeOnlyVideoFilm() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        player.getInventory().setItem(0, camera);
        player.getInventory().setItem(9, new ItemStack(Exposure.Items.COLOR_FILM.get()));
        player.getInventory().setItem(10, new ItemStack(FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM.get()));
        player.setShiftKeyDown(true);
        try {
            player.gameMode.useItem(player, player.level(), camera, InteractionHand.MAIN_HAND);
        } finally {
            player.setShiftKeyDown(false);
        }
        VideoCameraAttachmentsMenu menu = assertInstanceOf(VideoCameraAttachmentsMenu.class, player.containerMenu);
        // Menu slots: 0..3 attachments, 4..30 inventory 9..35, 31..39 hotbar.
        menu.clicked(31, 0, ClickType.PICKUP, player);
        // Slot 31 is hotbar slot 0, the camera being edited; clicking it picks nothing up.
        assertTrue(menu.getCarried().isEmpty(), "the edited camera stays in its slot");
        // Slot 4 is inventory slot 9 with Exposure's colour film; dropping it on attachment slot 0
        // is refused, so the camera stays empty and the film stays on the cursor.
        menu.clicked(4, 0, ClickType.PICKUP, player);
        menu.clicked(0, 0, ClickType.PICKUP, player);
        assertTrue(item().getLoadedFilm(camera).isEmpty(), "Exposure's film is refused");
        // Clicking slot 4 again returns the refused film, leaving the cursor empty for the video
        // film from slot 5, which is inventory slot 10.
        menu.clicked(4, 0, ClickType.PICKUP, player);
        menu.clicked(5, 0, ClickType.PICKUP, player);
        menu.clicked(0, 0, ClickType.PICKUP, player);
        // The loaded film is read through the stack now in inventory slot 0.
        assertEquals(FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM.get(), item().getLoadedFilm(player.getInventory().getItem(0)).getItem());
        player.closeContainer();
    }

    @Test
    void tickEjectsOtherFilmAndNumbersTheReel() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        // Exposure's film is loaded straight onto the camera stack, bypassing the menu's refusal,
        // so the tick has something to eject.
        item().setLoadedFilm(camera, new ItemStack(Exposure.Items.BLACK_AND_WHITE_FILM.get()));
        ItemStack videoCamera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        item().setLoadedFilm(videoCamera, new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get()));
        player.getInventory().setItem(0, camera);
        player.getInventory().setItem(1, videoCamera);
        TestGame.tick(1);
        assertTrue(item().getLoadedFilm(camera).isEmpty());
        // One tick moves it out of the camera and into the player's inventory.
        assertTrue(player.getInventory().contains(new ItemStack(Exposure.Items.BLACK_AND_WHITE_FILM.get())));
        // On the same tick the video film in the other camera gets a reel id.
        assertTrue(VideoFilmItem.getReelId(item().getLoadedFilm(videoCamera)).isPresent());
    }

    @Test
    void videoSettingsAreClampedWhenSentAndWhenRead() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        // A camera with nothing stored reads back as these defaults.
        assertEquals(new FilmCameraItem.VideoSettings(0, 16, 18, false, 10, false), FilmCameraItem.getVideoSettings(camera));
        player.getInventory().setItem(3, camera);
        // The payload carries out-of-range values such as -1, 0, 500 and 99; the next tick applies
        // it to the camera in slot 3.
        NetworkRegistry.receiveFromClient(player, new CameraSettingsPayload(-1, 3, 4, 0, 500, true, 99, true));
        TestGame.tick(1);
        // None of -1, 0, 500 or 99 survive; the stored settings come back as (1, 1, 200, true, 60,
        // true).
        assertEquals(new FilmCameraItem.VideoSettings(1, 1, 200, true, 60, true), FilmCameraItem.getVideoSettings(camera));

        CompoundTag settings = new CompoundTag();
        settings.putInt("Composition", -1);
        settings.putInt("FramesPerSecond", 99);
        settings.putInt("FocalLength", 5);
        settings.putInt("TimerSeconds", 0);
        CompoundTag root = new CompoundTag();
        root.put("FrameByFrameVideoSettings", settings);
        // Writing the custom data directly skips the payload path, so any correction has to happen
        // when the settings are read.
        CustomData.set(DataComponents.CUSTOM_DATA, camera, root);
        // Only the first and fifth fields differ from the defaults, becoming 2 and 1; the rest
        // keep their defaults.
        assertEquals(new FilmCameraItem.VideoSettings(2, 16, 18, false, 1, false), FilmCameraItem.getVideoSettings(camera));
    }
}
