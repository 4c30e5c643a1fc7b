// Stand-in for Minecraft's AbstractTexture: a lazily generated OpenGL texture id with bind, filter and release.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
        // Off the render thread this stub queues the change, whereas Minecraft's setFilter asserts
        // that it runs on the render thread.
        if (RenderSystem.isOnRenderThread()) applyFilter(); else RenderSystem.recordRenderCall(this::applyFilter);
    }

    private void applyFilter() {
        bind();
        int min = blur ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR) : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, min);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
    }

    public int getId() {
        RenderSystem.assertOnRenderThread();
        if (id == -1) id = GL11.glGenTextures();
        return id;
    }

    public void releaseId() {
        if (id == -1) return;
        int old = id;
        id = -1;
        if (RenderSystem.isOnRenderThread()) GL11.glDeleteTextures(old);
        else RenderSystem.recordRenderCall(() -> GL11.glDeleteTextures(old));
    }

    public void bind() {
        if (RenderSystem.isOnRenderThread()) GL11.glBindTexture(GL11.GL_TEXTURE_2D, getId());
        else RenderSystem.recordRenderCall(() -> GL11.glBindTexture(GL11.GL_TEXTURE_2D, getId()));
    }

    @Override
    public void close() {}
}
