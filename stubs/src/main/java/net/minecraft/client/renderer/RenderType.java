// Stand-in for Minecraft's RenderType: a named layout (format, mode, texture); one instance per texture as in the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_EMISSIVE = new ConcurrentHashMap<>();
    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final ResourceLocation texture;

    /**
     * Only name, format, mode and texture are kept; Minecraft's types also carry buffer size,
     * sorting and render state setup.
     */
    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.texture = texture;
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT_EMISSIVE.computeIfAbsent(texture, location ->
                new RenderType("entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, location));
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }

    /** Stand-in read-back: the texture this type draws with. */
    public ResourceLocation texture() { return texture; }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + texture + "]";
    }
}
