// Stand-in for Minecraft's MouseHandler: cursor position, grab state and the button/scroll/move handling that hands input to the screen or the game (onPress/onScroll/onMove are public here so a script can move the mouse).
package net.minecraft.client;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private double guiX() { return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth(); }
    private double guiY() { return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight(); }

    /** A button press (action 1) or release (action 0) at the current cursor position. */
    public void onPress(long windowPointer, int button, int action, int modifiers) {
        boolean pressed = action == 1;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) return;
        if (button == 0) isLeftPressed = pressed;
        else if (button == 1) isRightPressed = pressed;
        else if (button == 2) isMiddlePressed = pressed;
        if (minecraft.screen != null) {
            if (pressed) {
                activeButton = button;
                minecraft.screen.mouseClicked(guiX(), guiY(), button);
            } else {
                activeButton = -1;
                minecraft.screen.mouseReleased(guiX(), guiY(), button);
            }
        } else {
            if (!mouseGrabbed && pressed) grabMouse();
            // Mouse buttons reach the bindings by their bare number, the same int space as key
            // codes, so a binding with code 0 follows the left button; the game keeps mouse
            // buttons as separate mouse-type keys.
            KeyMapping.setKey(button, pressed);
            if (pressed) KeyMapping.clickKey(button);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }

    public void onScroll(long windowPointer, double xOffset, double yOffset) {
        if (minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
            return;
        }
        if (minecraft.player == null) return;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(xOffset, yOffset, isLeftPressed, isMiddlePressed, isRightPressed, xpos, ypos)).isCanceled()) return;
        double delta = yOffset == 0.0 ? -xOffset : yOffset;
        if (delta != 0.0) {
            var inventory = minecraft.player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(delta), 9);
        }
    }

    public void onMove(long windowPointer, double xpos, double ypos) {
        double dragX = (xpos - this.xpos) * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
        double dragY = (ypos - this.ypos) * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
        double turnX = xpos - this.xpos;
        double turnY = ypos - this.ypos;
        this.xpos = xpos;
        this.ypos = ypos;
        // A grabbed cursor turns the player (default sensitivity: one unit per pixel).
        if (mouseGrabbed && minecraft.screen == null && minecraft.player != null) minecraft.player.turn(turnX, turnY);
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(guiX(), guiY());
            if (activeButton != -1) minecraft.screen.mouseDragged(guiX(), guiY(), activeButton, dragX, dragY);
        }
    }

    public boolean isLeftPressed() { return isLeftPressed; }
    public boolean isRightPressed() { return isRightPressed; }
    public boolean isMiddlePressed() { return isMiddlePressed; }
    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isMouseGrabbed() { return mouseGrabbed; }

    public void grabMouse() {
        if (mouseGrabbed) return;
        mouseGrabbed = true;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        // Clears every binding's held state and queued clicks; the game instead re-reads which
        // keys are physically held (not on macOS) and also closes the open screen.
        KeyMapping.releaseAll();
    }

    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
    }
}
