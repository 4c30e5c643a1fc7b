// Stand-in for Minecraft's MeshData: the vertices a BufferBuilder built, with their format and mode.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<BufferBuilder.Vertex> vertices;

    MeshData(VertexFormat format, VertexFormat.Mode mode, List<BufferBuilder.Vertex> vertices) {
        this.format = format;
        this.mode = mode;
        this.vertices = vertices;
    }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public List<BufferBuilder.Vertex> vertices() { return vertices; }

    @Override
    public void close() {}
}
