// Stand-in for Minecraft's Item: default components from Properties and the overridable item behaviour the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    private static final int DEFAULT_BAR_COLOR = 0x22FF22;

    private final DataComponentMap components;
    private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.components.build();
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always passes here, while Minecraft's Item starts eating when the stack has a food
        // component and the player can eat it.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents,
                                TooltipFlag tooltipFlag) {
    }

    /** This stack (on the cursor) clicked onto a slot; true consumes the click. */
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) {
        return false;
    }

    /** Another stack (on the cursor) clicked onto this one in a slot; true consumes the click. */
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action,
                                            Player player, SlotAccess access) {
        return false;
    }

    public boolean isBarVisible(ItemStack stack) {
        // The damage bar is fixed in this stub (hidden, width 13, one color), whereas Minecraft
        // shows it for damaged stacks and scales and colors it by durability.
        return false;
    }

    public int getBarWidth(ItemStack stack) {
        return 13;
    }

    public int getBarColor(ItemStack stack) {
        return DEFAULT_BAR_COLOR;
    }

    public boolean canFitInsideContainerItems() {
        return true;
    }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
            // Minecraft's item registry falls back to the air key for an item it does not hold, so
            // the game never yields this fallback id.
            descriptionId = key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId() {
        return getOrCreateDescriptionId();
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? super.toString() : key.toString();
    }

    /** What a tooltip may look things up in. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.Provider registries();

        static TooltipContext of(HolderLookup.Provider registries) {
            return () -> registries;
        }
    }

    public static class Properties {
        /**
         * Only max stack size is preset here, while Minecraft's defaults also add lore,
         * enchantments, repair cost, attribute modifiers and rarity, and reject a stackable item
         * with durability.
         */
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);

        public Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
    }
}
