// Stand-in for Minecraft's MainTarget: the game's main framebuffer (with depth), an off-screen target behind the hidden window.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        createBuffers(width, height, false);
    }
}
