// Stand-in for Minecraft's Screenshot: reads a render target's colour back with glReadPixels into an opaque NativeImage (top row first).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget target) {
        RenderSystem.assertOnRenderThread();
        int width = target.width;
        int height = target.height;
        NativeImage image = new NativeImage(width, height, false);
        ByteBuffer buffer = MemoryUtil.memAlloc(width * height * 4);
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            // Bytes R,G,B,A read as a little-endian int give NativeImage's ABGR; GL's first row is the bottom one.
            IntBuffer pixels = buffer.asIntBuffer();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setPixelRGBA(x, height - 1 - y, pixels.get(y * width + x) | 0xFF000000);
                }
            }
        } finally {
            MemoryUtil.memFree(buffer);
        }
        return image;
    }
}
