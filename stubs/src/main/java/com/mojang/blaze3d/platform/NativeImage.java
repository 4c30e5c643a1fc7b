// Stand-in for Minecraft's NativeImage: pixels in native memory (address in the private `pixels` field), ABGR ints, PNG through STB, upload to the bound GL texture.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.stb.STBImage;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private final long size;
    private long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.size = (long) width * height * format.components();
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
        if (pixels == 0L) throw new IllegalStateException("Unable to allocate texture of size " + width + "x" + height);
    }

    /** Decodes a PNG (or any STB format) into a new RGBA image. */
    public static NativeImage read(InputStream stream) throws IOException {
        byte[] bytes = stream.readAllBytes();
        ByteBuffer encoded = MemoryUtil.memAlloc(Math.max(1, bytes.length)).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), channels = stack.mallocInt(1);
            // This stub decodes any format STB can read, while Minecraft's NativeImage.read first
            // checks for a PNG signature and throws an IOException for anything else.
            ByteBuffer decoded = STBImage.stbi_load_from_memory(encoded, w, h, channels, 4);
            if (decoded == null) throw new IOException("Could not load image: " + STBImage.stbi_failure_reason());
            try {
                NativeImage image = new NativeImage(Format.RGBA, w.get(0), h.get(0), false);
                MemoryUtil.memCopy(MemoryUtil.memAddress(decoded), image.pixels, image.size);
                return image;
            } finally {
                STBImage.stbi_image_free(decoded);
            }
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }

    public Format format() { return format; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixelRGBA(int x, int y) {
        return MemoryUtil.memGetInt(rgbaOffset(x, y));
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        MemoryUtil.memPutInt(rgbaOffset(x, y), abgr);
    }

    private long rgbaOffset(int x, int y) {
        if (format != Format.RGBA) throw new IllegalArgumentException("getPixelRGBA only works on RGBA images; have " + format);
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        checkAllocated();
        return pixels + ((long) x + (long) y * width) * 4L;
    }

    private void checkAllocated() {
        if (pixels == 0L) throw new IllegalStateException("Image is not allocated.");
    }

    /** Uploads the whole image into the currently bound GL_TEXTURE_2D at (x, y) of the given mip level. */
    public void upload(int level, int xOffset, int yOffset, boolean mipmap) {
        // Off the render thread, Minecraft's NativeImage queues the upload with
        // RenderSystem.recordRenderCall. This stub throws instead, and if no context exists yet it
        // first creates the hidden window's context on the calling thread.
        RenderSystem.assertOnRenderThread();
        checkAllocated();
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, format == Format.RGBA ? 4 : 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.nglTexSubImage2D(GL11.GL_TEXTURE_2D, level, xOffset, yOffset, width, height,
                format.glFormat, GL11.GL_UNSIGNED_BYTE, pixels);
        if (mipmap) GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
    }

    public void writeToFile(Path path) throws IOException {
        checkAllocated();
        ByteBuffer data = MemoryUtil.memByteBuffer(pixels, (int) size);
        int stride = width * format.components();
        if (!STBImageWrite.stbi_write_png(path.toString(), width, height, format.components(), data, stride)) {
            throw new IOException("Could not write image to " + path);
        }
    }

    @Override
    public synchronized void close() {
        if (pixels != 0L) MemoryUtil.nmemFree(pixels);
        pixels = 0L;
    }

    /**
     * Only RGBA and RGB exist in this stub, while Minecraft's Format also has luminance formats.
     */
    public enum Format {
        RGBA(4, GL11.GL_RGBA),
        RGB(3, GL11.GL_RGB);

        private final int components;
        private final int glFormat;

        Format(int components, int glFormat) {
            this.components = components;
            this.glFormat = glFormat;
        }

        public int components() { return components; }
    }
}
