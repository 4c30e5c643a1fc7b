// Stand-in for Minecraft's KeyMapping: a named keyboard binding with its held state and queued clicks, fed by the KeyboardHandler.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final int defaultKey;
    private int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.defaultKey = keyCode;
        this.key = keyCode;
        this.category = category;
        ALL.add(this);
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public int getDefaultKeyCode() { return defaultKey; }
    public void setKeyCode(int keyCode) { this.key = keyCode; }

    public boolean matches(int keysym, int scancode) {
        return keysym != -1 && keysym == key;
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean value) { this.isDown = value; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** What KeyMapping.set(InputConstants.Key, boolean) does in the game: every binding on that key goes down or up. */
    static void setKey(int keyCode, boolean down) {
        for (KeyMapping mapping : ALL) if (mapping.key == keyCode) mapping.setDown(down);
    }

    /** What KeyMapping.click(InputConstants.Key) does in the game: every binding on that key gets one click. */
    static void clickKey(int keyCode) {
        for (KeyMapping mapping : ALL) if (mapping.key == keyCode) mapping.clickCount++;
    }

    public static void releaseAll() {
        for (KeyMapping mapping : ALL) {
            mapping.isDown = false;
            mapping.clickCount = 0;
        }
    }

    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}
