// Stand-in for Minecraft's PostChain: a named post-processing chain over a target; it keeps its name, size and how often it ran, and draws nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final ResourceLocation name;
    private int width;
    private int height;
    private int processCount;
    private boolean closed;

    /**
     * The texture manager and resource provider are ignored and no JSON is read, so this never
     * throws, unlike Minecraft, which loads the chain's passes from resources.
     */
    public PostChain(TextureManager textureManager, ResourceProvider resourceProvider, RenderTarget screenTarget,
                     ResourceLocation name) throws IOException, JsonSyntaxException {
        this.screenTarget = screenTarget;
        this.name = name;
        this.width = screenTarget.width;
        this.height = screenTarget.height;
    }

    public String getName() { return name.toString(); }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void process(float partialTick) {
        if (closed) throw new IllegalStateException("PostChain " + name + " is closed");
        processCount++;
    }

    @Override
    public void close() { closed = true; }

    // Stand-in read-back.
    public RenderTarget screenTarget() { return screenTarget; }
    public int width() { return width; }
    public int height() { return height; }
    public int processCount() { return processCount; }
    public boolean isClosed() { return closed; }
}
