/*
 * Checks on the client that taking a developed video film from the player's 2x2 crafting grid
 * joins the reel's numbered GIF clips into one developed.gif. The test writes the clips, puts the
 * undeveloped film in a crafting input, waits for the result slot to show the developed film and
 * picks it up. It then waits for the chat report before reading the joined file.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class VideoFilmDevelopmentTest {
    @Test
    void takingTheDevelopedFilmFromTheCraftingGridJoinsTheNumberedClipsIntoDevelopedGif() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        ServerPlayer player = TestGame.freshPlayer();
        UUID reel = UUID.randomUUID();
        Path folder = RecordingStorage.reelFolder(minecraft, reel, Reels.film(reel));
        // Clip 2 is written before clip 1, so the order the files were created in differs from
        // their numbering.
        Reels.clip(folder.resolve("recorded clips/2.gif"), 3);
        Reels.clip(folder.resolve("recorded clips/1.gif"), 2);
        // Slot 1 of the inventory menu is a crafting-grid input and slot 0, clicked below, is its
        // result.
        player.inventoryMenu.getSlot(1).set(Reels.film(reel));
        Reels.until(5, () -> minecraft.player.inventoryMenu.getSlot(0).getItem().is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()));
        minecraft.gameMode.handleInventoryMouseClick(0, 0, 0, ClickType.PICKUP, minecraft.player);
        Reels.until(20, () -> Reels.chatSays("Developed reel: developed.gif (2 clips)"));
        try (ImageInputStream input = ImageIO.createImageInputStream(folder.resolve("developed.gif").toFile())) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(input);
            // Clip 1 was given 2 frames and clip 2 was given 3, so the joined GIF must hold 2 + 3
            // = 5 frames.
            assertEquals(5, reader.getNumImages(true));
        }
        assertTrue(Files.isRegularFile(folder.resolve(".content-revision")));
        // Drops the developed film still held on the cursor so the next test does not start
        // holding it.
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        TestGame.freshPlayer();
    }
}
