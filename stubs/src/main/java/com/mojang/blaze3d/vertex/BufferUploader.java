// Stand-in for Minecraft's BufferUploader: draws nothing, keeps the last mesh it was given.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private static volatile MeshData lastDrawn;

    public static void drawWithShader(MeshData mesh) {
        lastDrawn = mesh;
    }

    /** Stand-in read-back: the mesh of the last drawWithShader call. */
    public static MeshData lastDrawn() {
        return lastDrawn;
    }
}
