// Stand-in for Vista's PerspectiveTexture (optional mod, never loaded here): a texture with its own render target that a level view is drawn into.
package net.mehvahdjukaar.vista.client.textures;

import java.util.UUID;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

public abstract class PerspectiveTexture extends AbstractTexture {
    private final ResourceLocation location;
    private final int width;
    private final int height;
    private final UUID uuid;
    private RenderTarget renderTarget;
    public boolean closed;

    protected PerspectiveTexture(ResourceLocation location, int width, int height, UUID uuid) {
        this.location = location;
        this.width = width;
        this.height = height;
        this.uuid = uuid;
    }

    protected abstract void refresh();

    public ResourceLocation getTextureLocation() { return location; }
    public UUID getUUID() { return uuid; }

    public RenderTarget getRenderTarget() {
        if (renderTarget == null) renderTarget = new TextureTarget(width, height, true, false);
        return renderTarget;
    }

    @Override
    public void close() {
        closed = true;
        if (renderTarget != null) renderTarget.destroyBuffers();
    }
}
