// Stand-in for Minecraft's BufferBuilder: records the vertices it is given (nothing is drawn) and builds them into MeshData.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current;
    private boolean building = true;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        // Every attribute is recorded whatever the format says, and any attribute left unset keeps
        // its default (white colour, zeros). Minecraft's BufferBuilder drops attributes the format
        // lacks and throws when a vertex misses one the format has.
        current = new Vertex();
        current.x = x;
        current.y = y;
        current.z = z;
        vertices.add(current);
        return this;
    }

    private Vertex current() {
        if (current == null) throw new IllegalStateException("Not building!");
        return current;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        current().color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current().v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current().overlay = u & 0xFFFF | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current().light = u & 0xFFFF | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        current().normalX = x;
        current().normalY = y;
        current().normalZ = z;
        return this;
    }

    /** Stand-in read-back: the vertices given so far. */
    public List<Vertex> vertices() {
        return Collections.unmodifiableList(vertices);
    }

    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return vertices.isEmpty() ? null : new MeshData(format, mode, List.copyOf(vertices));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    /** One recorded vertex: transformed position, ARGB colour, UV, packed overlay and light, normal. */
    public static final class Vertex {
        public float x, y, z;
        public int color = 0xFFFFFFFF;
        public float u, v;
        public int overlay, light;
        public float normalX, normalY, normalZ;

        @Override
        public String toString() {
            return String.format("Vertex[%.3f, %.3f, %.3f color=%08X uv=%.3f,%.3f]", x, y, z, color, u, v);
        }
    }
}
