// Stand-in for Minecraft's Window: sizes and GUI scale over one hidden GLFW window whose OpenGL context is made lazily (on a private Xvfb when there is no display).
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Platform;
import org.lwjgl.system.linux.DynamicLinkLoader;

public final class Window implements AutoCloseable {
    private static long handle;
    private static boolean displayReady;
    private final int width;
    private final int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(calculateScale(0, false));
    }

    /** The GLFW handle; the hidden window and its context are created on first use, on this thread. */
    public long getWindow() {
        // In Minecraft the window is created in the constructor, so getWindow just returns its
        // handle. Here the first call to getWindow or ensureContext creates the context, and the
        // calling thread becomes the render thread.
        return ensureContext(width, height);
    }

    /** Makes the shared hidden window's OpenGL context current on the calling (render) thread if none exists yet. */
    public static long ensureContext() {
        return ensureContext(854, 480);
    }

    private static synchronized long ensureContext(int width, int height) {
        if (handle != 0L) return handle;
        if (Platform.get() == Platform.LINUX && !displayReady && System.getenv("DISPLAY") == null
                && System.getenv("WAYLAND_DISPLAY") == null) {
            startXvfb();
        }
        displayReady = true;
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not be initialised (no display?)");
        long window = createHidden(width, height, true);
        if (window == 0L) window = createHidden(width, height, false);
        if (window == 0L) throw new IllegalStateException("GLFW could not create an OpenGL window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        handle = window;
        return window;
    }

    private static long createHidden(int width, int height, boolean core) {
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        if (core) {
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        }
        return GLFW.glfwCreateWindow(width, height, "Minecraft* 1.21.1", MemoryUtil.NULL, MemoryUtil.NULL);
    }

    /** Starts Xvfb on a free display number and points this process's DISPLAY at it (libc setenv). */
    private static void startXvfb() {
        try {
            int display = 99;
            while (Files.exists(Path.of("/tmp/.X11-unix/X" + display)) || Files.exists(Path.of("/tmp/.X" + display + "-lock"))) {
                display++;
            }
            Process xvfb = new ProcessBuilder("Xvfb", ":" + display, "-screen", "0", "1920x1080x24", "-nolisten", "tcp")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(xvfb::destroy));
            Path socket = Path.of("/tmp/.X11-unix/X" + display);
            for (int i = 0; i < 200 && !Files.exists(socket) && xvfb.isAlive(); i++) Thread.sleep(50);
            if (!Files.exists(socket)) throw new IllegalStateException("Xvfb did not start");
            long setenv = DynamicLinkLoader.dlsym(DynamicLinkLoader.dlopen("libc.so.6", DynamicLinkLoader.RTLD_NOW), "setenv");
            try (MemoryStack stack = MemoryStack.stackPush()) {
                JNI.invokePPI(MemoryUtil.memAddress(stack.ASCII("DISPLAY")),
                        MemoryUtil.memAddress(stack.ASCII(":" + display)), 1, setenv);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("No display and Xvfb could not be started", exception);
        }
    }

    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        guiScaledWidth = (int) Math.ceil(width / scale);
        guiScaledHeight = (int) Math.ceil(height / scale);
    }

    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }

    @Override
    public void close() {
        // Every instance shares one static handle, so closing any Window destroys the context and
        // terminates GLFW for all of them. A Minecraft Window owns its own handle.
        synchronized (Window.class) {
            if (handle == 0L) return;
            GL.setCapabilities(null);
            GLFW.glfwDestroyWindow(handle);
            GLFW.glfwTerminate();
            handle = 0L;
        }
    }
}
