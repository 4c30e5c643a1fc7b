// Stand-in for Minecraft's VertexFormat: the attribute names of a vertex layout, and the primitive modes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> attributeNames;

    public VertexFormat(String... attributeNames) {
        this.attributeNames = List.of(attributeNames);
    }

    public List<String> getElementAttributeNames() {
        return attributeNames;
    }

    @Override
    public String toString() {
        return "VertexFormat" + attributeNames;
    }

    public enum Mode {
        LINES,
        TRIANGLES,
        TRIANGLE_STRIP,
        TRIANGLE_FAN,
        QUADS
    }
}
