// Stand-in for Minecraft's KeyboardHandler: key presses and typed characters go to the open screen, otherwise to the key bindings (Escape pauses); posts InputEvent.Key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** action: 1 press, 2 repeat, 0 release. */
    public void keyPress(long windowPointer, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyHeld(key, action != 0);
        boolean handled = false;
        if (minecraft.screen != null) {
            handled = action == 0 ? minecraft.screen.keyReleased(key, scanCode, modifiers) : minecraft.screen.keyPressed(key, scanCode, modifiers);
        }
        if (!handled && minecraft.screen == null) {
            KeyMapping.setKey(key, action != 0);
            if (action == 1) {
                // Escape always passes false, so the pause screen opens with its menu; the game
                // passes whether F3 is held, which hides the menu.
                if (key == 256) minecraft.pauseGame(false);
                else KeyMapping.clickKey(key);
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    public void charTyped(long windowPointer, int codePoint, int modifiers) {
        if (minecraft.screen == null) return;
        if (Character.charCount(codePoint) == 1) {
            minecraft.screen.charTyped((char) codePoint, modifiers);
        } else {
            for (char c : Character.toChars(codePoint)) minecraft.screen.charTyped(c, modifiers);
        }
    }

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { this.clipboard = text; }

}
