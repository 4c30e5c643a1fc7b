// Stand-in for Exposure's ItemListScreen: a screen listing items (e.g. what fits a camera slot) over its parent; Escape goes back.
package io.github.mortuusars.exposure.client.gui.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ItemListScreen extends Screen {
    private final Screen parent;
    private final List<ItemStack> items;

    public ItemListScreen(Screen parent, Component title, List<ItemStack> items) {
        super(title);
        this.parent = parent;
        this.items = List.copyOf(items);
    }

    public List<ItemStack> getItems() { return items; }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int left = width / 2 - Math.min(items.size(), 9) * 9;
        guiGraphics.drawCenteredString(font, title, width / 2, height / 2 - 30, 0xFFFFFFFF);
        for (int i = 0; i < items.size(); i++) {
            int x = left + (i % 9) * 18;
            int y = height / 2 - 10 + (i / 9) * 18;
            guiGraphics.renderItem(items.get(i), x, y);
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) guiGraphics.renderTooltip(font, items.get(i), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 1) {
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
