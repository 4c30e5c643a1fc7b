// Stand-in for Minecraft's RenderTarget: a real OpenGL framebuffer with an RGBA8 colour texture and an optional 24-bit depth texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        RenderSystem.assertOnRenderThread();
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void destroyBuffers() {
        RenderSystem.assertOnRenderThread();
        unbindWrite();
        if (depthBufferId > -1) GL11.glDeleteTextures(depthBufferId);
        if (colorTextureId > -1) GL11.glDeleteTextures(colorTextureId);
        if (frameBufferId > -1) GL30.glDeleteFramebuffers(frameBufferId);
        depthBufferId = colorTextureId = frameBufferId = -1;
    }

    public void createBuffers(int width, int height, boolean clearError) {
        Window.ensureContext();
        RenderSystem.assertOnRenderThread();
        // There is no size check here, while Minecraft rejects sizes that are not positive or that
        // exceed the maximum texture size.
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        frameBufferId = GL30.glGenFramebuffers();
        colorTextureId = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        if (useDepth) depthBufferId = texture(GL14.GL_DEPTH_COMPONENT24, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthBufferId, 0);
        }
        checkStatus();
        clear(clearError);
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return id;
    }

    public void checkStatus() {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            // Every incomplete status is reported as unknown here, while Minecraft gives named
            // messages for the incomplete-attachment cases.
            throw new RuntimeException("glCheckFramebufferStatus returned unknown status: 0x" + Integer.toHexString(status));
        }
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void bindRead() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTextureId);
    }

    public void bindWrite(boolean setViewport) {
        RenderSystem.assertOnRenderThread();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL11.glViewport(0, 0, viewWidth, viewHeight);
    }

    public void unbindWrite() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /**
     * clearError is not used here, while Minecraft passes it on to its clear call.
     */
    public void clear(boolean clearError) {
        bindWrite(true);
        GL11.glClearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (useDepth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        unbindWrite();
    }

    public int getColorTextureId() {
        return colorTextureId;
    }
}
