/*
 * Registers Filmcraft's items under the filmcraft namespace and places them in Exposure's creative
 * tab. Every camera, film and tool item stacks to one; the two block items use default properties.
 * isDevelopedFilm is the shared test for the two developed film items. addToExposureTab does
 * nothing for other tabs. It inserts the photo box and shutter button beside Exposure's album and
 * appends the rest at the end of the tab.
 */
package com.melmetec.filmcraft.content;

import com.melmetec.filmcraft.content.item.DevelopedVideoFilmItem;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.PhotoBoxItem;
import com.melmetec.filmcraft.content.item.ShutterButtonItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import io.github.mortuusars.exposure.Exposure;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FilmcraftItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "filmcraft");

    public static final DeferredHolder<Item, Item> FILM_CAMERA = ITEMS.register(
            "film_camera", () -> new FilmCameraItem(new Item.Properties().stacksTo(1)));
    /**
     * The photo box starts with an empty bundle contents component, so a new stack holds nothing.
     */
    public static final DeferredHolder<Item, Item> PHOTO_BOX = ITEMS.register(
            "photo_box", () -> new PhotoBoxItem(new Item.Properties()
                    .stacksTo(1)
                    .component(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY)));
    public static final DeferredHolder<Item, Item> SHUTTER_BUTTON = ITEMS.register(
            "shutter_button", () -> new ShutterButtonItem(new Item.Properties().stacksTo(1)));
    /**
     * The four film entries differ only in their boolean constructor arguments: color entries pass
     * true first, and the audio entries add a second true argument.
     */
    public static final DeferredHolder<Item, Item> BLACK_AND_WHITE_VIDEO_FILM = ITEMS.register(
            "black_and_white_video_film", () -> new VideoFilmItem(false, new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> COLOR_VIDEO_FILM = ITEMS.register(
            "color_video_film", () -> new VideoFilmItem(true, new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> BLACK_AND_WHITE_AUDIO_VIDEO_FILM = ITEMS.register(
            "black_and_white_audio_video_film", () -> new VideoFilmItem(false, true, new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> COLOR_AUDIO_VIDEO_FILM = ITEMS.register(
            "color_audio_video_film", () -> new VideoFilmItem(true, true, new Item.Properties().stacksTo(1)));
    /**
     * Both developed entries use the same class and properties, so only the registered item tells
     * color from black-and-white; checks must compare holders, as isDevelopedFilm does.
     */
    public static final DeferredHolder<Item, Item> DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM = ITEMS.register(
            "developed_black_and_white_video_film", () -> new DevelopedVideoFilmItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> DEVELOPED_COLOR_VIDEO_FILM = ITEMS.register(
            "developed_color_video_film", () -> new DevelopedVideoFilmItem(new Item.Properties().stacksTo(1)));
    /**
     * The block holder is resolved inside the supplier, so the projector block must already be
     * registered when this item is built.
     */
    public static final DeferredHolder<Item, Item> PROJECTOR = ITEMS.register(
            "projector", () -> new BlockItem(FilmcraftBlocks.PROJECTOR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, Item> VIDEO_SPLICER = ITEMS.register(
            "video_splicer", () -> new BlockItem(FilmcraftBlocks.VIDEO_SPLICER.get(), new Item.Properties()));

    /**
     * True only for the two developed film items; raw film and every other item give false.
     */
    public static boolean isDevelopedFilm(ItemStack stack) {
        return stack.is(DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get())
            || stack.is(DEVELOPED_COLOR_VIDEO_FILM.get());
    }

    public static void addToExposureTab(BuildCreativeModeTabContentsEvent event) {
        // The tab is compared by identity against Exposure's registered tab.
        if (event.getTab() != Exposure.CreativeTabs.EXPOSURE.get()) {
            return;
        }

        // Place the photo box and shutter button right after Exposure's album.
        event.insertAfter(new ItemStack(Exposure.Items.ALBUM.get()),
                new ItemStack(PHOTO_BOX.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        // This insertion anchors on the photo box, so it must run after the photo box has been
        // inserted.
        event.insertAfter(new ItemStack(PHOTO_BOX.get()),
                new ItemStack(SHUTTER_BUTTON.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        // accept appends to the end of the tab, so these items appear in this order after
        // Exposure's own entries.
        event.accept(FILM_CAMERA.get());
        event.accept(BLACK_AND_WHITE_VIDEO_FILM.get());
        event.accept(COLOR_VIDEO_FILM.get());
        event.accept(BLACK_AND_WHITE_AUDIO_VIDEO_FILM.get());
        event.accept(COLOR_AUDIO_VIDEO_FILM.get());
        event.accept(DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get());
        event.accept(DEVELOPED_COLOR_VIDEO_FILM.get());
        event.accept(PROJECTOR.get());
        event.accept(VIDEO_SPLICER.get());
    }

    private FilmcraftItems() {
    }
}
