// Stand-in for Minecraft's Gui: the in-game HUD; drawing it posts NeoForge's RenderGuiEvent and a RenderGuiLayerEvent per vanilla layer; holds the chat and the overlay message.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private static final List<ResourceLocation> LAYERS = List.of("camera_overlays", "crosshair", "hotbar", "experience_bar",
            "selected_item_name", "effects", "overlay_message", "chat").stream().map(ResourceLocation::withDefaultNamespace).toList();
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessageString;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Draws only the overlay message; the other layers get just their Pre and Post events, whereas
     * Minecraft's Gui paints each of them.
     */
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(guiGraphics, deltaTracker)).isCanceled()) return;
        for (ResourceLocation layer : LAYERS) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(guiGraphics, deltaTracker, layer)).isCanceled()) continue;
            if (layer.getPath().equals("overlay_message") && overlayMessageString != null) {
                guiGraphics.drawCenteredString(minecraft.font, overlayMessageString, guiGraphics.guiWidth() / 2, guiGraphics.guiHeight() - 68, 0xFFFFFF);
            }
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(guiGraphics, deltaTracker, layer));
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
    }

    public ChatComponent getChat() { return chat; }

    /**
     * animateColor is ignored and the message stays until replaced, whereas Minecraft's Gui shows
     * it for a limited time and can cycle its colour.
     */
    public void setOverlayMessage(Component component, boolean animateColor) { this.overlayMessageString = component; }

    public Component getOverlayMessage() { return overlayMessageString; }
}
