package com.melmetec.filmcraft.client;

import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.systems.RenderSystem;
import com.melmetec.filmcraft.content.item.FilmCameraItem;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.item.camera.Attachment;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a single post-processing chain and reuses it while the same filter shader is requested. It
 * is closed whenever no shader applies.
 */
public final class VideoViewfinderFilter {
    private static PostChain chain;
    private static ResourceLocation shaderLocation;

    private VideoViewfinderFilter() {}

    public static void process(Minecraft minecraft, ItemStack camera) {
        if (minecraft.level == null || !(camera.getItem() instanceof FilmCameraItem cameraItem)) {
            close();
            return;
        }
        ItemStack filter = Attachment.FILTER.get(camera).getForReading();
        if (filter.is(Exposure.Items.INTERPLANAR_PROJECTOR.get())) {
            close();
            return;
        }
        ResourceLocation requested = cameraItem.getFilterShaderLocation(minecraft.level.registryAccess(), camera).orElse(null);
        if (requested == null) {
            close();
            return;
        }
        try {
            // The chain is only rebuilt when the shader location changes. It is sized to the
            // window's pixel size when created.
            if (chain == null || !requested.equals(shaderLocation)) {
                close();
                chain = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(),
                        minecraft.getMainRenderTarget(), requested);
                chain.resize(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
                shaderLocation = requested;
            }
            // This blend, depth and texture state is reset before processing the chain.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            chain.process(minecraft.getTimer().getGameTimeDeltaTicks());
            // Rebinds the main target so drawing after this goes back to it.
            minecraft.getMainRenderTarget().bindWrite(true);
        } catch (IOException | JsonSyntaxException exception) {
            close();
        }
    }

    /**
     * Safe to call repeatedly. It also clears the location so the next request always builds a new
     * chain.
     */
    public static void close() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        shaderLocation = null;
    }
}
