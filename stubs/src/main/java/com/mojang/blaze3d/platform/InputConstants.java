// Stand-in for Minecraft's InputConstants: key state from GLFW, plus keys a script holds (the hidden window gets no input).
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    private static final Set<Integer> HELD_KEYS = ConcurrentHashMap.newKeySet();

    public static boolean isKeyDown(long window, int key) {
        return HELD_KEYS.contains(key) || window != 0L && GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /** Stand-in only: holds or releases a key as if it were pressed on the keyboard. */
    public static void setKeyHeld(int key, boolean held) {
        if (held) HELD_KEYS.add(key); else HELD_KEYS.remove(key);
    }
}
