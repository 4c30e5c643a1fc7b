// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative tabs (a tab row above the window) over a scrollable 9x5 item picker.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("textures/gui/container/creative_inventory/tab_items.png");
    static final SimpleContainer CONTAINER = new SimpleContainer(45);
    private static CreativeModeTab selectedTab;
    private float scrollOffs;

    /**
     * displayOperatorCreativeTab is ignored here, whereas in Minecraft it decides whether the
     * operator-only utilities tab is offered.
     */
    public CreativeModeInventoryScreen(LocalPlayer player, boolean displayOperatorCreativeTab) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
        this.imageHeight = 136;
        this.imageWidth = 195;
    }

    private static List<CreativeModeTab> tabs() {
        List<CreativeModeTab> tabs = new ArrayList<>();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tabs.add(tab);
        return tabs;
    }

    @Override
    protected void init() {
        super.init();
        List<CreativeModeTab> tabs = tabs();
        if (selectedTab == null && !tabs.isEmpty()) selectedTab = tabs.get(0);
        if (selectedTab != null) {
            CreativeModeTab tab = selectedTab;
            selectedTab = null;
            selectTab(tab);
        }
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        menu.items.clear();
        menu.items.addAll(tab.getDisplayItems());
        scrollOffs = 0.0F;
        menu.scrollTo(0.0F);
    }

    /** Vanilla calls this when the tab contents were rebuilt (feature flags or permissions changed); the mod's mixin hooks it. */
    private void refreshCurrentTabContents(Collection<ItemStack> items) {
        int row = menu.getRowIndexForScroll(scrollOffs);
        menu.items.clear();
        menu.items.addAll(items);
        scrollOffs = menu.getScrollForRowIndex(row);
        menu.scrollTo(scrollOffs);
    }

    /** The tab row above the window: tab i spans x leftPos + 27 * i, 26 wide, from topPos - 28, 32 high. */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            List<CreativeModeTab> tabs = tabs();
            // Every tab is placed in a single row above the window here, whereas Minecraft splits
            // the tabs between a row above and a row below the window.
            for (int i = 0; i < tabs.size(); i++) {
                double x = mouseX - (leftPos + 27 * i);
                double y = mouseY - (topPos - 28);
                if (x >= 0 && x < 26 && y >= 0 && y < 32) {
                    selectTab(tabs.get(i));
                    return true;
                }
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!menu.canScroll()) return false;
        scrollOffs = menu.subtractInputFromScroll(scrollOffs, scrollY);
        menu.scrollTo(scrollOffs);
        return true;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (selectedTab != null) guiGraphics.drawString(font, selectedTab.getDisplayName(), 8, 6, 4210752, false);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Only the fixed item-tab texture is drawn here, whereas Minecraft picks the background
        // from the selected tab and also draws the tab icons and the scrollbar.
        guiGraphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        public final NonNullList<ItemStack> items = NonNullList.create();

        public ItemPickerMenu(Player player) {
            super(null, 0);
            Inventory inventory = player.getInventory();
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 9; column++) addSlot(new Slot(CONTAINER, row * 9 + column, 9 + column * 18, 18 + row * 18));
            }
            for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 9 + column * 18, 112));
            scrollTo(0.0F);
        }

        @Override
        public boolean stillValid(Player player) { return true; }

        protected int calculateRowCount() { return (items.size() + 8) / 9 - 5; }

        protected int getRowIndexForScroll(float scrollOffs) {
            return Math.max((int) (scrollOffs * calculateRowCount() + 0.5), 0);
        }

        protected float getScrollForRowIndex(int rowIndex) {
            return Math.max(0.0F, Math.min(1.0F, (float) rowIndex / calculateRowCount()));
        }

        protected float subtractInputFromScroll(float scrollOffs, double input) {
            return Math.max(0.0F, Math.min(1.0F, scrollOffs - (float) (input / calculateRowCount())));
        }

        public void scrollTo(float pos) {
            int firstRow = getRowIndexForScroll(pos);
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 9; column++) {
                    int index = column + (row + firstRow) * 9;
                    CONTAINER.setItem(column + row * 9, index >= 0 && index < items.size() ? items.get(index) : ItemStack.EMPTY);
                }
            }
        }

        public boolean canScroll() { return items.size() > 45; }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            if (index >= slots.size() - 9 && index < slots.size()) {
                Slot slot = slots.get(index);
                if (slot != null && slot.hasItem()) slot.setByPlayer(ItemStack.EMPTY);
            }
            return ItemStack.EMPTY;
        }
    }
}
