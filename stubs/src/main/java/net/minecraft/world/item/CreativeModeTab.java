// Stand-in for Minecraft's CreativeModeTab: a titled tab whose item list a generator (and NeoForge's event) fills.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private List<ItemStack> displayItems = List.of();
    private List<ItemStack> searchTabDisplayItems = List.of();
    private ItemStack iconItemStack;

    protected CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ItemStack getIconItem() {
        if (iconItemStack == null) iconItemStack = iconGenerator.get();
        return iconItemStack;
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public Collection<ItemStack> getSearchTabDisplayItems() {
        return searchTabDisplayItems;
    }

    public boolean contains(ItemStack stack) {
        return searchTabDisplayItems.stream().anyMatch(entry -> ItemStack.isSameItemSameComponents(entry, stack));
    }

    /** Runs the tab's generator, replacing the tab's lists. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> parent = new ArrayList<>();
        List<ItemStack> search = new ArrayList<>();
        // Every stack is kept as given here, whereas Minecraft's builder throws on a count other
        // than 1 or on the same stack added twice to the parent tab, and drops items whose feature
        // flags are disabled.
        displayItemsGenerator.accept(parameters, (stack, visibility) -> {
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) parent.add(stack);
            if (visibility != TabVisibility.PARENT_TAB_ONLY) search.add(stack);
        });
        replaceContents(parent, search);
    }

    /** Stand-in hook: sets the lists after NeoForge's BuildCreativeModeTabContentsEvent has edited them. */
    public void replaceContents(Collection<ItemStack> parent, Collection<ItemStack> search) {
        this.displayItems = List.copyOf(parent);
        this.searchTabDisplayItems = List.copyOf(search);
    }

    public DisplayItemsGenerator getDisplayItemsGenerator() {
        return displayItemsGenerator;
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public record ItemDisplayParameters(boolean hasPermissions, HolderLookup.Provider holders) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item, TabVisibility visibility) {
            accept(new ItemStack(item), visibility);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void acceptAll(Collection<ItemStack> stacks) {
            stacks.forEach(this::accept);
        }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
