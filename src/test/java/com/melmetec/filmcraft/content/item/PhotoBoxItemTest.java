/*
 * Checks the photo box, which keeps its contents in the bundle-contents component with a limit per
 * kind of item. box puts a box in inventory slot 9, offer right-clicks it with a stack from slot
 * 10 and returns what stayed on the cursor, and contents lists the stored items in order. The
 * tests cover putting in and taking out, the limits and the stored order, and using a box held on
 * the cursor to take from and empty into slots.
 */
package com.melmetec.filmcraft.content.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;

import io.github.mortuusars.exposure.Exposure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class PhotoBoxItemTest {
    // Inventory menu slots 9 and 10 are inventory slots 9 and 10.
    private static ItemStack box(ServerPlayer player) {
        ItemStack box = new ItemStack(FilmcraftItems.PHOTO_BOX.get());
        player.getInventory().setItem(9, box);
        return box;
    }

    /** Picks the stack up and right-clicks the box with it; gives back what stays on the cursor. */
    private static ItemStack offer(ServerPlayer player, ItemStack stack) {
        AbstractContainerMenu menu = player.containerMenu;
        player.getInventory().setItem(10, stack);
        // A left click moves the whole stack from slot 10 onto the cursor.
        menu.clicked(10, 0, ClickType.PICKUP, player);
        // Button 1 is a right click, which puts the carried stack into the box.
        menu.clicked(9, 1, ClickType.PICKUP, player);
        ItemStack left = menu.getCarried();
        // The cursor is emptied so the next offer starts clean.
        menu.setCarried(ItemStack.EMPTY);
        return left;
    }

    private static List<Item> contents(ItemStack box) {
        List<Item> items = new ArrayList<>();
        // An emptied box still carries the component, so the list comes back empty rather than
        // failing.
        box.get(DataComponents.BUNDLE_CONTENTS).items().forEach(stack -> items.add(stack.getItem()));
        return items;
    }

    @Test
    void cameraGoesInAndComesBackOut() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack box = box(player);
        assertTrue(offer(player, new ItemStack(FilmcraftItems.FILM_CAMERA.get())).isEmpty());
        assertEquals(List.of(FilmcraftItems.FILM_CAMERA.get()), contents(box));
        // A right click with an empty cursor takes the stored camera out onto the cursor.
        player.containerMenu.clicked(9, 1, ClickType.PICKUP, player);
        assertEquals(FilmcraftItems.FILM_CAMERA.get(), player.containerMenu.getCarried().getItem());
        assertEquals(List.of(), contents(box));
        player.containerMenu.setCarried(ItemStack.EMPTY);
    }

    @Test
    void eachKindHasItsLimitAndComesOutInPriorityOrder() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack box = box(player);
        assertTrue(offer(player, new ItemStack(Items.RED_STAINED_GLASS_PANE, 3)).is(Items.RED_STAINED_GLASS_PANE));
        assertTrue(offer(player, new ItemStack(FilmcraftItems.FILM_CAMERA.get())).isEmpty());
        assertTrue(offer(player, new ItemStack(Exposure.Items.CAMERA.get())).isEmpty());
        // With one film camera and one Exposure camera stored, a second film camera is handed back
        // whole.
        assertEquals(1, offer(player, new ItemStack(FilmcraftItems.FILM_CAMERA.get())).getCount());
        assertTrue(offer(player, new ItemStack(FilmcraftItems.SHUTTER_BUTTON.get())).isEmpty());
        ItemStack linked = new ItemStack(FilmcraftItems.SHUTTER_BUTTON.get());
        ShutterButtonItem.setLink(linked, player.getUUID(), player.level().dimension().location(), true);
        // An unlinked shutter button went in, but a linked one is refused.
        assertEquals(1, offer(player, linked).getCount());
        // A plain glass pane is refused outright.
        assertEquals(1, offer(player, new ItemStack(Items.GLASS_PANE)).getCount());
        List<Item> films = List.of(FilmcraftItems.COLOR_VIDEO_FILM.get(), Exposure.Items.COLOR_FILM.get(),
                FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        // Eight films of three kinds in turn are all accepted, and the developed reel after them
        // is the first refused.
        for (int i = 0; i < 8; i++) {
            assertTrue(offer(player, new ItemStack(films.get(i % 3))).isEmpty());
        }
        assertEquals(1, offer(player, new ItemStack(FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get())).getCount());

        List<Item> stored = contents(box);
        // Twelve stored items are 2 cameras, 1 shutter button, 8 films and 1 red pane, so only one
        // of the three panes went in and two stayed on the cursor.
        assertEquals(12, stored.size());
        assertTrue(stored.subList(0, 2).contains(Exposure.Items.CAMERA.get()), stored.toString());
        assertEquals(FilmcraftItems.SHUTTER_BUTTON.get(), stored.get(2));
        assertEquals(Items.RED_STAINED_GLASS_PANE, stored.get(11));
    }

    @Test
    void boxOnTheCursorTakesFromASlotAndEmptiesIntoAnEmptySlot() {
        ServerPlayer player = TestGame.freshPlayer();
        box(player);
        AbstractContainerMenu menu = player.containerMenu;
        // A left click picks the box itself up onto the cursor.
        menu.clicked(9, 0, ClickType.PICKUP, player);
        player.getInventory().setItem(10, new ItemStack(Items.SPYGLASS));
        player.getInventory().setItem(11, new ItemStack(Items.BLUE_STAINED_GLASS_PANE, 3));
        menu.clicked(10, 1, ClickType.PICKUP, player);
        // A right click on a stack takes a single item, leaving 2 of the 3 panes in slot 11.
        menu.clicked(11, 1, ClickType.PICKUP, player);
        assertTrue(player.getInventory().getItem(10).isEmpty());
        assertEquals(2, player.getInventory().getItem(11).getCount());
        assertEquals(List.of(Items.SPYGLASS, Items.BLUE_STAINED_GLASS_PANE), contents(menu.getCarried()));
        // A right click on an empty slot puts out the spyglass, the first item stored, not the
        // pane taken last.
        menu.clicked(12, 1, ClickType.PICKUP, player);
        assertTrue(player.getInventory().getItem(12).is(Items.SPYGLASS));
        menu.setCarried(ItemStack.EMPTY);
    }
}
