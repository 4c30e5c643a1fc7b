// Stand-in for Minecraft's ShaderInstance: a named shader program with its vertex format (nothing is compiled).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

public class ShaderInstance {
    private final String name;
    private final VertexFormat vertexFormat;

    public ShaderInstance(String name, VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    public String getName() { return name; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
}
