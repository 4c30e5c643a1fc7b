/*
 * Shows a settings screen with one toggle for interplanar playback quality and a Done button. The
 * toggle changes only a local copy of the config value that is read in the constructor. Done
 * writes that copy to the client config, saves the spec and returns to the previous screen.
 * Closing any other way returns without saving.
 */
package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.FilmcraftConfig;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class FilmcraftConfigScreen extends Screen {
    private final Screen parent;
    /**
     * Pending choice, seeded from the config in the constructor and written back only by
     * saveAndClose.
     */
    private boolean pixelized;

    FilmcraftConfigScreen(Screen parent) {
        super(Component.literal("Frame by Frame Settings"));
        this.parent = parent;
        this.pixelized = FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.get();
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // TRUE shows the pixelized label and FALSE the full-quality one; the button starts on the
        // pending value and each click stores the new value back into pixelized.
        CycleButton<Boolean> qualityButton = CycleButton.builder((Boolean value) -> value
                        ? Component.literal("Pixelized — 400×320, 256 colors")
                        : Component.literal("Full quality — 1280×720, full color"))
                .withValues(List.of(Boolean.TRUE, Boolean.FALSE))
                .withInitialValue(this.pixelized)
                .create(centerX - 155, this.height / 2 - 10, 310, 20,
                        Component.literal("Interplanar playback"), (button, value) -> this.pixelized = value);
        this.addRenderableWidget(qualityButton);

        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> saveAndClose())
                .bounds(centerX - 100, this.height / 2 + 36, 200, 20)
                .build());
    }

    private void saveAndClose() {
        FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.set(this.pixelized);
        FilmcraftConfig.CLIENT_SPEC.save();
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void onClose() {
        // Leaves without writing pixelized, so closing with Escape discards an unsaved toggle.
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Widgets are drawn after the background and the text after the widgets, so the title and
        // hint sit on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 68, 0xFFFFFFFF);
        graphics.drawCenteredString(this.font,
                "Changes apply to every URL-backed reel and restart active playback.",
                this.width / 2, this.height / 2 - 47, 0xFFA0A0A0);
    }
}
