/*
 * The camera's filter shader runs as a post-processing chain over the main render target. One
 * chain and its shader location, size and last failed location are kept in static fields across
 * calls. process tears the chain down whenever the camera has no applicable filter, and leaves the
 * main target bound for writing after a successful run.
 */
package com.melmetec.filmcraft.client;

import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.item.FilmCameraItem;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.item.camera.Attachment;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public final class VideoViewfinderFilter {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared by every call; owned here and released only through close.
     */
    private static PostChain chain;
    private static ResourceLocation shaderLocation;
    private static ResourceLocation failedLocation;
    /**
     * The window pixel size from the last resize, compared on each call to detect changes.
     */
    private static int chainWidth;
    private static int chainHeight;

    private VideoViewfinderFilter() {}

    public static void process(Minecraft minecraft, ItemStack camera) {
        // Closing here also clears failedLocation.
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
        // A shader that failed to load is tried again only after the filter has been closed.
        if (requested.equals(failedLocation)) {
            return;
        }
        try {
            // The chain is only rebuilt when the shader location changes. It is sized to the
            // window's pixel size when created and resized whenever that size changes.
            int width = minecraft.getWindow().getWidth();
            int height = minecraft.getWindow().getHeight();
            boolean rebuilt = chain == null || !requested.equals(shaderLocation);
            if (rebuilt) {
                close();
                chain = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(),
                        minecraft.getMainRenderTarget(), requested);
                shaderLocation = requested;
            }
            if (rebuilt || width != chainWidth || height != chainHeight) {
                chain.resize(width, height);
                chainWidth = width;
                chainHeight = height;
            }
            // Blend and depth testing are turned off and the texture matrix reset so state left by
            // earlier rendering does not change what the chain's passes draw.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.resetTextureMatrix();
            chain.process(minecraft.getTimer().getGameTimeDeltaTicks());
            // The chain's passes leave another target bound, so the main target is bound for
            // writing again for the rendering that follows.
            minecraft.getMainRenderTarget().bindWrite(true);
        } catch (IOException | JsonSyntaxException exception) {
            LOGGER.error("Failed to load filter shader {}", requested, exception);
            close();
            failedLocation = requested;
        }
    }

    /**
     * Clearing shaderLocation forces a rebuild on the next process call.
     */
    public static void close() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        shaderLocation = null;
        failedLocation = null;
    }
}
