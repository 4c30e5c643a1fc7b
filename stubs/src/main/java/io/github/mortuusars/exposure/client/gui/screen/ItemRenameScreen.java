// Stand-in for Exposure's ItemRenameScreen: the rename screen over ItemRenameMenu; typing renames the preview (and tells the server), Enter applies.
package io.github.mortuusars.exposure.client.gui.screen;

import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class ItemRenameScreen extends AbstractContainerScreen<ItemRenameMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("exposure", "textures/gui/item_rename.png");
    protected EditBox name;

    public ItemRenameScreen(ItemRenameMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        super.init();
        name = new EditBox(font, leftPos + 62, topPos + 24, 103, 12, Component.translatable("container.repair"));
        name.setCanLoseFocus(false);
        name.setBordered(false);
        name.setMaxLength(ItemRenameMenu.MAX_NAME_LENGTH);
        name.setValue(menu.getItemName());
        name.setResponder(this::onNameChanged);
        addRenderableWidget(name);
        setInitialFocus(name);
    }

    private void onNameChanged(String itemName) {
        if (menu.setItemName(itemName)) minecraft.player.connection.send(new ClientPacketListener.RenameItem(itemName));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 335) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, ItemRenameMenu.APPLY_BUTTON_ID);
            onClose();
            return true;
        }
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return name.keyPressed(keyCode, scanCode, modifiers) || name.canConsumeInput() || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        guiGraphics.renderItem(menu.getResult(), leftPos + 134, topPos + 47);
    }
}
