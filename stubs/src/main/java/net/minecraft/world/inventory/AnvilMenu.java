// Stand-in for Minecraft's AnvilMenu: renaming in the anvil (no repair or enchant merging), with NeoForge's AnvilUpdateEvent.
package net.minecraft.world.inventory;

import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

public class AnvilMenu extends ItemCombinerMenu {
    public static final int MAX_NAME_LENGTH = 50;
    private static final int COST_LIMIT = 40;

    public int repairItemCountCost;
    private String itemName;
    private final DataSlot cost = DataSlot.standalone();

    public AnvilMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId, inventory, access);
        addDataSlot(cost);
    }

    /** The stand-in has no anvil block tag: any block at the access position counts. */
    @Override
    protected boolean isValidBlock(BlockState state) {
        return true;
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get()) && cost.get() > 0;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        // Unlike vanilla, taking the result never damages or breaks the anvil block or plays its
        // sound, so any break chance a listener sets is ignored.
        NeoForge.EVENT_BUS.post(new AnvilRepairEvent(player, inputSlots.getItem(0), inputSlots.getItem(1), stack));
        if (!player.hasInfiniteMaterials()) player.giveExperienceLevels(-cost.get());
        inputSlots.setItem(0, ItemStack.EMPTY);
        ItemStack right = inputSlots.getItem(1);
        if (repairItemCountCost > 0 && !right.isEmpty() && right.getCount() > repairItemCountCost) {
            right.shrink(repairItemCountCost);
            inputSlots.setItem(1, right);
        } else {
            inputSlots.setItem(1, ItemStack.EMPTY);
        }
        cost.set(0);
    }

    @Override
    public void createResult() {
        ItemStack left = inputSlots.getItem(0);
        cost.set(1);
        if (left.isEmpty()) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            cost.set(0);
            return;
        }
        ItemStack right = inputSlots.getItem(1);
        if (!onAnvilChange(left, right)) return;
        repairItemCountCost = 0;
        ItemStack result = left.copy();
        // A rename costs a flat 1 level in this stub, whereas vanilla also adds the left item's
        // prior-work penalty to the cost.
        int renameCost = 0;
        if (!right.isEmpty()) {
            // Repair and enchantment merging are not part of the stand-in.
            result = ItemStack.EMPTY;
        } else if (itemName != null && !itemName.isBlank()) {
            if (!itemName.equals(left.getHoverName().getString())) {
                renameCost = 1;
                result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
            }
        } else if (left.has(DataComponents.CUSTOM_NAME)) {
            renameCost = 1;
            result.remove(DataComponents.CUSTOM_NAME);
        }
        cost.set(renameCost);
        if (renameCost <= 0 || cost.get() >= COST_LIMIT && !player.hasInfiniteMaterials()) result = ItemStack.EMPTY;
        resultSlots.setItem(0, result);
        broadcastChanges();
    }

    /** NeoForge's hook: false when a listener decided the output (or cancelled it). */
    private boolean onAnvilChange(ItemStack left, ItemStack right) {
        // The event always gets 0 as its base cost, so listeners never see a prior-work penalty.
        AnvilUpdateEvent event = new AnvilUpdateEvent(left, right, itemName, 0L, player);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            cost.set(0);
            return false;
        }
        if (event.getOutput().isEmpty()) return true;
        resultSlots.setItem(0, event.getOutput());
        cost.set((int) event.getCost());
        repairItemCountCost = event.getMaterialCost();
        broadcastChanges();
        return false;
    }

    public boolean setItemName(String name) {
        String validated = validateName(name);
        if (validated == null || validated.equals(itemName)) return false;
        itemName = validated;
        if (getSlot(2).hasItem()) {
            ItemStack result = getSlot(2).getItem();
            if (validated.isBlank()) result.remove(DataComponents.CUSTOM_NAME);
            else result.set(DataComponents.CUSTOM_NAME, Component.literal(validated));
        }
        createResult();
        return true;
    }

    private static String validateName(String name) {
        String filtered = StringUtil.filterText(name);
        return filtered.length() <= MAX_NAME_LENGTH ? filtered : null;
    }

    public int getCost() {
        return cost.get();
    }

    public void setMaximumCost(int value) {
        cost.set(value);
    }
}
