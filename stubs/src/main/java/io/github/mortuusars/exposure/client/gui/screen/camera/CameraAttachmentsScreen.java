// Stand-in for Exposure's CameraAttachmentsScreen: the screen over a camera's attachment slots (film, flash, lens, filter).
package io.github.mortuusars.exposure.client.gui.screen.camera;

import io.github.mortuusars.exposure.world.inventory.AbstractCameraAttachmentsMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class CameraAttachmentsScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<AbstractCameraAttachmentsMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("exposure", "textures/gui/camera_attachments.png");

    public CameraAttachmentsScreen(AbstractCameraAttachmentsMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 185;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }
}
