/*
 * Tests the video film items through a server player. Undeveloped film has a reel id after a tick
 * in the inventory, and developed film gets one when used. Both open a rename menu whose new name
 * keeps the reel id. The tooltips turn frame counts into minutes and seconds; the asserted strings
 * imply 16 frames per second, since 1200 frames show as 1:15, which is 75 seconds.
 */
package com.melmetec.filmcraft.content.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;

import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

class VideoFilmItemTest {
    private static List<String> tooltip(ItemStack stack) {
        // The first tooltip line is the item name, so it is skipped and only the lines below it
        // are compared.
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL).stream()
                .skip(1).map(Component::getString).toList();
    }

    /** Uses the stack in the main hand and renames it through the menu that opens. */
    private static ItemStack useAndRename(ServerPlayer player, ItemStack stack, String name) {
        player.getInventory().setItem(0, stack);
        // The use is expected to open the rename menu, which replaces the player's container menu.
        player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
        ItemRenameMenu menu = assertInstanceOf(ItemRenameMenu.class, player.containerMenu);
        assertTrue(menu.setItemName(name));
        assertTrue(menu.clickMenuButton(player, ItemRenameMenu.APPLY_BUTTON_ID));
        player.closeContainer();
        // The stack is read back from slot 0 rather than returned as passed, in case applying the
        // name left a different stack there.
        return player.getInventory().getItem(0);
    }

    @Test
    void videoFilmGetsAReelIdAndIsRenamedThroughItsMenu() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack film = new ItemStack(FilmcraftItems.COLOR_AUDIO_VIDEO_FILM.get());
        player.getInventory().setItem(5, film);
        // One tick lets the inventory tick give the film its reel id, which is read only
        // afterwards.
        TestGame.tick(1);
        UUID reel = VideoFilmItem.getReelId(film).orElseThrow();
        // Slot 5 is emptied so the same stack object is not held in two slots once useAndRename
        // puts it in slot 0.
        player.getInventory().setItem(5, ItemStack.EMPTY);

        ItemStack renamed = useAndRename(player, film, "Holiday");
        assertEquals("Holiday", renamed.getHoverName().getString());
        assertEquals(reel, VideoFilmItem.getReelId(renamed).orElseThrow());

        // While sneaking, use passes and opens no menu; the flag is reset in finally so the player
        // does not stay sneaking.
        player.setShiftKeyDown(true);
        try {
            assertEquals(InteractionResult.PASS, player.gameMode.useItem(player, player.level(), renamed, InteractionHand.MAIN_HAND));
        } finally {
            player.setShiftKeyDown(false);
        }
        assertSame(player.inventoryMenu, player.containerMenu);
    }

    @Test
    void videoFilmTooltipShowsUsedTimeOfFourMinutes() {
        ItemStack film = new ItemStack(FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM.get());
        VideoFilmItem.setUsedFrames(film, 1200);
        // A full 4:00 reel at 16 frames per second holds 3840 frames.
        assertEquals(List.of("Film: 1:15/4:00", "Use to rename"), tooltip(film));
        // 5000 frames are past the 3840 a reel holds, so the shown time stops at 4:00 and no
        // frames remain.
        VideoFilmItem.setUsedFrames(film, 5000);
        assertEquals("Film: 4:00/4:00", tooltip(film).getFirst());
        assertEquals(0, VideoFilmItem.getRemainingFrames(film));
    }

    @Test
    void developedFilmGetsAReelIdOnUseAndIsRenamed() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack renamed = useAndRename(player, new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()), "Premiere");
        assertEquals("Premiere", renamed.getHoverName().getString());
        assertTrue(VideoFilmItem.getReelId(renamed).isPresent());
    }

    @Test
    void developedFilmTooltipRoundsTheDurationUp() {
        ItemStack developed = new ItemStack(FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get());
        // With no frames used, the developed film shows 0:00.
        assertEquals(List.of("0:00", "Use to rename"), tooltip(developed));
        VideoFilmItem.setUsedFrames(developed, 40);
        // 40 frames at 16 per second are 2.5 seconds, which is rounded up to 0:03.
        assertEquals("0:03", tooltip(developed).getFirst());
        // Once a duration in nanoseconds is set, it is shown instead of the frame count: 61.2
        // seconds round up to 62, shown as 1:02.
        DevelopedVideoFilmItem.setDurationNanos(developed, 61_200_000_000L);
        assertEquals("1:02", tooltip(developed).getFirst());
    }
}
