// Stand-in for Minecraft's RenderSystem: render-thread checks and a queue for it; state setters only keep what they were given.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static final Queue<RenderCall> RECORDING_QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile Thread renderThread;
    private static boolean blend;
    private static boolean depthTest;
    private static int[] scissor;
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static ShaderInstance shader;

    private RenderSystem() {}

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    /** Creates the GL context on this thread when there is none yet; otherwise this must be the thread that owns it. */
    public static void assertOnRenderThread() {
        if (renderThread == null) Window.ensureContext();
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void recordRenderCall(RenderCall call) {
        RECORDING_QUEUE.add(call);
    }

    /** Runs the work other threads queued for the render thread (called once a frame). */
    public static void replayQueue() {
        RenderCall call;
        while ((call = RECORDING_QUEUE.poll()) != null) call.execute();
    }

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void resetTextureMatrix() {}

    public static void enableScissor(int x, int y, int width, int height) {
        scissor = new int[] {x, y, width, height};
    }

    public static void disableScissor() { scissor = null; }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() { return SHADER_COLOR; }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) SHADER_TEXTURES[unit] = texture;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }

    // Stand-in read-back of the state given above.
    public static ResourceLocation shaderTexture(int unit) { return SHADER_TEXTURES[unit]; }
    public static boolean blendEnabled() { return blend; }
    public static boolean depthTestEnabled() { return depthTest; }
    public static int[] scissorBox() { return scissor; }
}
