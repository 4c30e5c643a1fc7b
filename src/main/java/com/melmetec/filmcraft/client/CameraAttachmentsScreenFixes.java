/*
 * Overlays this mod's attachments GUI texture on the attachments screen whenever the camera being
 * edited is a FilmCameraItem. It draws after the container background, so its art covers the
 * default background and sits beneath the slots and items. When the camera has a light, a light
 * icon is drawn as well.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.melmetec.filmcraft.content.item.FilmCameraItem;

import io.github.mortuusars.exposure.client.gui.screen.camera.CameraAttachmentsScreen;
import io.github.mortuusars.exposure.world.inventory.AbstractCameraAttachmentsMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;

public final class CameraAttachmentsScreenFixes {
    private static final ResourceLocation ATTACHMENTS =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/camera_attachments.png");
    private static final ResourceLocation CAMERA_LIGHT =
            ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/attachments/camera_light.png");

    private CameraAttachmentsScreenFixes() {
    }

    @SubscribeEvent
    public static void afterContainerBackground(ContainerScreenEvent.Render.Background event) {
        if (!(event.getContainerScreen() instanceof CameraAttachmentsScreen screen)) return;

        ItemStack camera = ((AbstractCameraAttachmentsMenu) screen.getMenu()).getCamera().getStack();
        if (!(camera.getItem() instanceof FilmCameraItem)) return;

        GuiGraphics graphics = event.getGuiGraphics();
        // Centres a 176x185 panel on the screen, matching the size of the blit below.
        int left = (screen.width - 176) / 2;
        int top = (screen.height - 185) / 2;

        // Blending lets transparent texture pixels show what lies beneath. It is switched off
        // again afterwards so later rendering is unaffected.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.blit(ATTACHMENTS, left, top, 0, 0, 176, 185);
        if (FilmCameraItem.hasLight(camera)) {
            // Uses the sized blit overload because the light texture is 25x20 rather than the
            // default 256x256 atlas.
            graphics.blit(CAMERA_LIGHT, left + 79, top + 16, 0.0F, 0.0F, 25, 20, 25, 20);
        }
        RenderSystem.disableBlend();
    }
}
