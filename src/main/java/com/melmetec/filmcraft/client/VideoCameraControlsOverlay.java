/*
 * Draws the video camera's control strip along the bottom of the centered viewfinder and answers
 * hit tests against the same geometry. Each public entry point rebuilds a Layout from the screen
 * size, so drawing and mouse checks always agree as long as callers pass the size that render
 * reads from GuiGraphics. The strip has a 12-pixel upper row holding the frame rate dial and an
 * 18-pixel lower row holding the other five controls, separated by 1-pixel dividers. render draws
 * the textures first, then the value text, then at most one tooltip.
 */
package com.melmetec.filmcraft.client;

import io.github.mortuusars.exposure.Config;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class VideoCameraControlsOverlay {
    private static final ResourceLocation FRAME_RATE = texture("shutter_speed_dial.png");
    private static final ResourceLocation FRAME_RATE_HIGHLIGHTED = texture("shutter_speed_dial_highlighted.png");
    private static final ResourceLocation FRAME_COUNTER = texture("frame_counter.png");
    private static final ResourceLocation FRAME_COUNTER_HIGHLIGHTED = texture("frame_counter_highlighted.png");
    private static final ResourceLocation FOCAL_LENGTH = controlsTexture("focal_length.png");
    private static final ResourceLocation FOCAL_LENGTH_HIGHLIGHTED = controlsTexture("focal_length_highlighted.png");
    private static final ResourceLocation FOCAL_LENGTH_DISABLED = controlsTexture("focal_length_disalbed.png");
    private static final ResourceLocation SEPARATOR = controlsTexture("button_separator.png");
    private static final ResourceLocation TIMER_INACTIVE = controlsTexture("video_timer_inactive.png");
    private static final ResourceLocation TIMER_INACTIVE_HIGHLIGHTED = controlsTexture("video_timer_inactive_highlighted.png");
    private static final ResourceLocation TIMER_ACTIVE = controlsTexture("video_timer_active.png");
    private static final ResourceLocation TIMER_ACTIVE_HIGHLIGHTED = controlsTexture("video_timer_active_highlighted.png");
    private static final ResourceLocation SINGLE_SHOT = controlsTexture("single_shot.png");
    private static final ResourceLocation SINGLE_SHOT_HIGHLIGHTED = controlsTexture("single_shot_highlighted.png");
    private static final ResourceLocation VIDEO_SHOT = controlsTexture("video_shot.png");
    private static final ResourceLocation VIDEO_SHOT_HIGHLIGHTED = controlsTexture("video_shot_highlighted.png");
    /**
     * Indexed by the composition value through floorMod, so the order here (none, crosshair, rule
     * of thirds) must match the tooltip switch in render.
     */
    private static final ResourceLocation[] COMPOSITION = {
            texture("composition/none.png"),
            texture("composition/crosshair.png"),
            texture("composition/rule_of_thirds.png")
    };
    private static final ResourceLocation[] COMPOSITION_HIGHLIGHTED = {
            texture("composition/none_highlighted.png"),
            texture("composition/crosshair_highlighted.png"),
            texture("composition/rule_of_thirds_highlighted.png")
    };
    /**
     * The 12-pixel upper row plus the 18-pixel lower row.
     */
    private static final int CONTROL_HEIGHT = 30;
    /**
     * Width of the lower row: the counter starts 132 pixels in and is 49 wide, ending at 181.
     */
    private static final int CONTROL_WIDTH = 181;

    /**
     * The texture choice for each control depends on its hover state and, for shot mode and timer,
     * on singleShot and timerActive, giving four textures each.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, int framesPerSecond, int focalLength,
            int composition, boolean hasLens, boolean timerActive, int timerSeconds, int remainingSeconds,
            boolean singleShot) {
        Layout layout = layout(graphics.guiWidth(), graphics.guiHeight());
        boolean frameRateHovered = layout.frameRateContains(mouseX, mouseY);
        boolean focalLengthHovered = layout.focalLengthContains(mouseX, mouseY);
        boolean compositionHovered = layout.compositionContains(mouseX, mouseY);
        boolean timerHovered = layout.timerContains(mouseX, mouseY);
        boolean counterHovered = layout.counterContains(mouseX, mouseY);
        boolean shotModeHovered = layout.shotModeContains(mouseX, mouseY);

        graphics.blit(frameRateHovered ? FRAME_RATE_HIGHLIGHTED : FRAME_RATE, layout.frameRateX(), layout.y, 0, 0, 69, 12, 69, 12);
        ResourceLocation focalTexture = focalLengthHovered ? FOCAL_LENGTH_HIGHLIGHTED : FOCAL_LENGTH;
        graphics.blit(focalTexture, layout.x, layout.lowerY(), 0, 0, 49, 18, 49, 18);
        // The separators sit on the columns that no hit area covers (49, 65, 81 and 131), so
        // clicks there match no control.
        drawSeparator(graphics, layout.x + 49, layout.lowerY());
        // floorMod keeps any composition value inside the array; for example -1 selects index 2
        // and 4 selects index 1.
        ResourceLocation compositionTexture = compositionHovered
                ? COMPOSITION_HIGHLIGHTED[Math.floorMod(composition, COMPOSITION_HIGHLIGHTED.length)]
                : COMPOSITION[Math.floorMod(composition, COMPOSITION.length)];
        graphics.blit(compositionTexture, layout.compositionX(), layout.lowerY(), 0, 0, 15, 18, 15, 18);
        drawSeparator(graphics, layout.x + 65, layout.lowerY());
        ResourceLocation shotModeTexture = singleShot
                ? (shotModeHovered ? SINGLE_SHOT_HIGHLIGHTED : SINGLE_SHOT)
                : (shotModeHovered ? VIDEO_SHOT_HIGHLIGHTED : VIDEO_SHOT);
        graphics.blit(shotModeTexture, layout.shotModeX(), layout.lowerY(), 0, 0, 15, 18, 15, 18);
        drawSeparator(graphics, layout.x + 81, layout.lowerY());
        ResourceLocation timerTexture = timerActive
                ? (timerHovered ? TIMER_ACTIVE_HIGHLIGHTED : TIMER_ACTIVE)
                : (timerHovered ? TIMER_INACTIVE_HIGHLIGHTED : TIMER_INACTIVE);
        graphics.blit(timerTexture, layout.timerX(), layout.lowerY(), 0, 0, 49, 18, 49, 18);
        drawSeparator(graphics, layout.x + 131, layout.lowerY());
        graphics.blit(counterHovered ? FRAME_COUNTER_HIGHLIGHTED : FRAME_COUNTER, layout.counterX(), layout.lowerY(), 0, 0, 49, 18, 49, 18);

        // Text is drawn after every texture so no control background covers it.
        drawFrameRateText(graphics, framesPerSecond + " FPS", layout.frameRateX(), layout.y);
        drawFocalLengthText(graphics, focalLength + "mm", layout.x, layout.lowerY(), true);
        drawValueText(graphics, timerSeconds + "s", layout.timerX(), layout.lowerY());
        // A negative remaining time shows "--:--"; otherwise 125 seconds becomes "2:05".
        String remaining = remainingSeconds < 0 ? "--:--" : "%d:%02d".formatted(remainingSeconds / 60, remainingSeconds % 60);
        drawFrameCounterText(graphics, remaining, layout.counterX(), layout.lowerY());
        // The hit areas do not overlap, so at most one branch matches and the tooltip is drawn
        // last, above all text.
        if (frameRateHovered) tooltip(graphics, mouseX, mouseY, "Frame Rate", "Scroll to adjust from 1 to 16 FPS");
        else if (focalLengthHovered) tooltip(graphics, mouseX, mouseY, "Focal Length", hasLens ? "Scroll to zoom from 55mm to 200mm" : "Scroll to zoom from 18mm to 55mm");
        else if (compositionHovered) tooltip(graphics, mouseX, mouseY, "Composition Guide", switch (Math.floorMod(composition, 3)) {
            case 1 -> "Crosshair";
            case 2 -> "Rule of Thirds";
            default -> "None";
        });
        else if (timerHovered) tooltip(graphics, mouseX, mouseY, "Clip Timer", timerActive ? "Scroll 1\u201360 seconds; left click once to start" : "Click to activate");
        else if (counterHovered) tooltip(graphics, mouseX, mouseY, "Film Remaining", remaining);
        else if (shotModeHovered) tooltip(graphics, mouseX, mouseY, "Shutter Control", singleShot ? "shoots one frame at a time" : "shoots video");
    }

    /**
     * Callers must pass the GUI-scaled width and height that render receives, or the hit area will
     * not line up with the drawn control.
     */
    public boolean isFrameRateHovered(int screenWidth, int screenHeight, int mouseX, int mouseY) {
        return layout(screenWidth, screenHeight).frameRateContains(mouseX, mouseY);
    }

    public boolean isFocalLengthHovered(int screenWidth, int screenHeight, int mouseX, int mouseY) {
        return layout(screenWidth, screenHeight).focalLengthContains(mouseX, mouseY);
    }

    public boolean isTimerHovered(int screenWidth, int screenHeight, int mouseX, int mouseY) {
        return layout(screenWidth, screenHeight).timerContains(mouseX, mouseY);
    }
    /**
     * Frame rate and focal length have no constant here, so clicked never reports them.
     */
    public enum Control { NONE, TIMER, COMPOSITION, SHOT_MODE }

    /**
     * Returns NONE for the frame rate dial, focal length, counter, the separator columns and
     * anything outside the strip.
     */
    public Control clicked(int screenWidth, int screenHeight, int mouseX, int mouseY) {
        Layout layout = layout(screenWidth, screenHeight);
        if (layout.compositionContains(mouseX, mouseY)) return Control.COMPOSITION;
        if (layout.timerContains(mouseX, mouseY)) return Control.TIMER;
        if (layout.shotModeContains(mouseX, mouseY)) return Control.SHOT_MODE;
        return Control.NONE;
    }

    /**
     * The title uses the default style and the description line is gray.
     */
    private static void tooltip(GuiGraphics graphics, int mouseX, int mouseY, String title, String description) {
        graphics.renderComponentTooltip(Minecraft.getInstance().font, List.of(
                Component.literal(title),
                Component.literal(description).withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
    }

    /**
     * The text is moved to a point 35 right and 3 down from the dial's corner, scaled to 0.75,
     * then shifted left by half its unscaled width so it centers on that point; a 36-pixel text
     * starts 18 scaled units, 13.5 GUI pixels, left of it.
     */
    private static void drawFrameRateText(GuiGraphics graphics, String text, int buttonX, int buttonY) {
        Minecraft minecraft = Minecraft.getInstance();
        graphics.pose().pushPose();
        graphics.pose().translate(buttonX + 35.0f, buttonY + 3.0f, 0);
        graphics.pose().scale(0.75f, 0.75f, 1f);
        drawExposureText(graphics, text, -minecraft.font.width(text) / 2, 0);
        graphics.pose().popPose();
    }

    /**
     * render always passes true for enabled.
     */
    private static void drawFocalLengthText(GuiGraphics graphics, String text, int buttonX, int buttonY, boolean enabled) {
        if (!enabled) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Centers the text in a 29-pixel slot starting 17 pixels into the control; a 24-pixel text
        // starts at 17 + 2 = 19, and text wider than 29 extends left of 17.
        int textX = buttonX + 17 + (29 - minecraft.font.width(text)) / 2;
        drawExposureText(graphics, text, textX, buttonY + 7);
    }

    /**
     * Uses the same 29-pixel slot geometry as the focal length text.
     */
    private static void drawValueText(GuiGraphics graphics, String text, int buttonX, int buttonY) {
        Minecraft minecraft = Minecraft.getInstance();
        int textX = buttonX + 17 + (29 - minecraft.font.width(text)) / 2;
        drawExposureText(graphics, text, textX, buttonY + 7);
    }

    private static void drawFrameCounterText(GuiGraphics graphics, String text, int buttonX, int buttonY) {
        Minecraft minecraft = Minecraft.getInstance();
        // The counter's slot is 27 pixels wide and starts 15 pixels in; a 25-pixel text starts at
        // 15 + 1 = 16.
        int textX = buttonX + 15 + (27 - minecraft.font.width(text)) / 2;
        drawExposureText(graphics, text, textX, buttonY + 7);
    }

    /**
     * The secondary color is drawn one pixel lower first and the main color over it, forming a
     * shadow; both colors are read from the Exposure client config on every call.
     */
    private static void drawExposureText(GuiGraphics graphics, String text, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        int mainColor = Config.getColor(Config.Client.VIEWFINDER_FONT_MAIN_COLOR);
        int secondaryColor = Config.getColor(Config.Client.VIEWFINDER_FONT_SECONDARY_COLOR);

        graphics.drawString(minecraft.font, text, x, y + 1, secondaryColor, false);
        graphics.drawString(minecraft.font, text, x, y, mainColor, false);
    }

    private static void drawSeparator(GuiGraphics graphics, int x, int y) {
        graphics.blit(SEPARATOR, x, y, 0, 0, 1, 18, 1, 18);
    }

    /**
     * Fits a 320:256 viewfinder inside the screen, centers it, and places the strip centered at
     * its bottom. For a 480x270 screen: height min(270, 384) = 270, width 337, left 71, top 0, so
     * the strip starts at x 71 + 78 = 149 and y 240.
     */
    private static Layout layout(int screenWidth, int screenHeight) {
        int viewfinderHeight = Math.min(screenHeight, screenWidth * 256 / 320);
        int viewfinderWidth = viewfinderHeight * 320 / 256;
        int viewfinderX = (screenWidth - viewfinderWidth) / 2;
        int viewfinderY = (screenHeight - viewfinderHeight) / 2;
        int x = viewfinderX + (viewfinderWidth - CONTROL_WIDTH) / 2;
        int y = viewfinderY + viewfinderHeight - CONTROL_HEIGHT;
        return new Layout(x, y);
    }

    /**
     * Dial, counter and composition textures come from the viewfinder buttons folder, while the
     * other controls use the camera controls sprite folder.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/viewfinder/buttons/" + name);
    }

    private static ResourceLocation controlsTexture(String name) {
        return ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/sprites/camera_controls/" + name);
    }

    /**
     * x and y are the strip's top-left corner; each control's position is a fixed offset from it,
     * and the lower row begins 12 pixels down.
     */
    private record Layout(int x, int y) {
        int lowerY() { return y + 12; }
        int frameRateX() { return x + 56; }
        int compositionX() { return x + 50; }
        int timerX() { return x + 82; }
        int counterX() { return x + 132; }
        int shotModeX() { return x + 66; }
        boolean frameRateContains(int mouseX, int mouseY) { return contains(mouseX, mouseY, frameRateX(), y, 69, 12); }
        boolean focalLengthContains(int mouseX, int mouseY) { return contains(mouseX, mouseY, x, lowerY(), 49, 18); }
        boolean compositionContains(int mouseX, int mouseY) { return contains(mouseX, mouseY, compositionX(), lowerY(), 15, 18); }
        boolean timerContains(int mouseX, int mouseY) { return contains(mouseX, mouseY, timerX(), lowerY(), 49, 18); }
        boolean counterContains(int mouseX, int mouseY) { return contains(mouseX, mouseY, counterX(), lowerY(), 49, 18); }
        boolean shotModeContains(int mouseX, int mouseY) { return contains(mouseX, mouseY, shotModeX(), lowerY(), 15, 18); }
        /**
         * Ranges are half-open: the left and top edges are inside, the right and bottom edges are
         * not, which keeps neighbouring areas from sharing a pixel.
         */
        private static boolean contains(int mouseX, int mouseY, int x, int y, int width, int height) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
