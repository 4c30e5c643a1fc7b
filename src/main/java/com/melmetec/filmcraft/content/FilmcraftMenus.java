/*
 * Registers Filmcraft's two menu types under the filmcraft namespace. IMenuTypeExtension.create
 * builds each type from a factory that also receives the extra data buffer sent when the menu
 * opens, and that buffer is read by each menu's fromBuffer.
 */
package com.melmetec.filmcraft.content;

import com.melmetec.filmcraft.world.inventory.VideoCameraAttachmentsMenu;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FilmcraftMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "filmcraft");

    public static final DeferredHolder<MenuType<?>, MenuType<VideoCameraAttachmentsMenu>> VIDEO_CAMERA_ATTACHMENTS =
            MENUS.register("video_camera_attachments",
                    () -> IMenuTypeExtension.create(VideoCameraAttachmentsMenu::fromBuffer));
    public static final DeferredHolder<MenuType<?>, MenuType<VideoSplicerMenu>> VIDEO_SPLICER =
            MENUS.register("video_splicer",
                    () -> IMenuTypeExtension.create(VideoSplicerMenu::fromBuffer));

    private FilmcraftMenus() {
    }
}
