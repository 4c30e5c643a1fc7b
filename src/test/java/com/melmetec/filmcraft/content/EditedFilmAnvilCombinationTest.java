/*
 * Checks that an anvil merges two finalized developed video reels into one edited reel. reel
 * builds a developed reel of either colour, optionally with a reel id and the splicer's finalized
 * marker. anvilWith opens a server-side anvil and moves two hotbar stacks into its inputs. The
 * first test takes the result and checks its item, name, marker, stored combination request and
 * experience cost. The second checks that the result slot stays empty unless both inputs are
 * finalized and carry ids.
 */
package com.melmetec.filmcraft.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class EditedFilmAnvilCombinationTest {
    /**
     * A null id leaves the reel with no reel id at all, which the second test uses as an input
     * that must be refused.
     */
    private static ItemStack reel(boolean color, UUID id, boolean edited) {
        ItemStack film = new ItemStack(color ? FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()
                : FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get());
        if (id != null) VideoFilmItem.setReelId(film, id);
        if (edited) VideoSplicerBlockEntity.markFinalized(film);
        return film;
    }

    /** Opens an anvil and shift-clicks the two stacks from the hotbar into its inputs. */
    private static AnvilMenu anvilWith(ServerPlayer player, ItemStack left, ItemStack right) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new AnvilMenu(id, inventory), Component.literal("Anvil")));
        AnvilMenu anvil = assertInstanceOf(AnvilMenu.class, player.containerMenu);
        player.getInventory().setItem(0, left);
        player.getInventory().setItem(1, right);
        // In the anvil menu, slots 30 and 31 are hotbar slots 0 and 1, so the first shift-click
        // fills the left input and the second the right.
        anvil.clicked(30, 0, ClickType.QUICK_MOVE, player);
        anvil.clicked(31, 0, ClickType.QUICK_MOVE, player);
        return anvil;
    }

    @Test
    void twoEditedReelsCombineIntoOneNamedEditedReel() {
        ServerPlayer player = TestGame.freshPlayer();
        player.experienceLevel = 5;
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        AnvilMenu anvil = anvilWith(player, reel(false, first, true), reel(true, second, true));
        // The result is named "Trip (edited)", so the surrounding spaces are dropped and the
        // suffix is appended.
        anvil.setItemName("  Trip ");
        assertEquals(2, anvil.getCost());

        // Taking the result charges the cost of 2 levels (5 become 3) and consumes both inputs;
        // the shift-click puts the stack in hotbar slot 8.
        anvil.clicked(2, 0, ClickType.QUICK_MOVE, player);
        ItemStack combined = player.getInventory().getItem(8);
        assertTrue(combined.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()));
        assertEquals("Trip (edited)", combined.getHoverName().getString());
        assertTrue(VideoSplicerBlockEntity.hasFinalizedMarker(combined));
        // The request stored on the result holds the result's own reel id, then the left and right
        // input ids in that order.
        EditedFilmAnvilCombination.Request request = EditedFilmAnvilCombination.request(combined).orElseThrow();
        assertEquals(new EditedFilmAnvilCombination.Request(VideoFilmItem.getReelId(combined).orElseThrow(), first, second), request);
        assertTrue(anvil.getSlot(0).getItem().isEmpty() && anvil.getSlot(1).getItem().isEmpty());
        assertEquals(3, player.experienceLevel);
        player.closeContainer();
    }

    @Test
    void reelsThatAreNotBothEditedWithIdsAreNotCombined() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack[][] pairs = {
                {reel(false, UUID.randomUUID(), true), reel(false, UUID.randomUUID(), false)},
                {reel(false, null, true), reel(false, UUID.randomUUID(), true)},
        };
        for (ItemStack[] pair : pairs) {
            AnvilMenu anvil = anvilWith(player, pair[0], pair[1]);
            assertTrue(anvil.getSlot(2).getItem().isEmpty());
            // Closing the anvil hands its inputs back to the inventory, so the inventory is
            // cleared before the next pair goes into the same slots.
            player.closeContainer();
            player.getInventory().clearContent();
        }
    }
}
