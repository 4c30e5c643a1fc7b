// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: the ordered entry list of one creative tab, editable by mods.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent, CreativeModeTab.Output {
    public record Entry(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
    }

    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.ItemDisplayParameters parameters;
    private final List<Entry> entries = new ArrayList<>();

    /** Starts from the tab's own display items (its generator), which mods then edit. */
    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, CreativeModeTab.ItemDisplayParameters parameters) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.parameters = parameters;
        tab.getDisplayItemsGenerator().accept(parameters, this);
    }

    /** Launcher hook: builds a tab's contents as NeoForge does (generator, then this event on each mod bus) and stores them in the tab. */
    public static BuildCreativeModeTabContentsEvent buildContents(
            CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey, CreativeModeTab.ItemDisplayParameters parameters, IEventBus... modBuses) {
        BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab, tabKey, parameters);
        for (IEventBus bus : modBuses) {
            bus.post(event);
        }
        tab.replaceContents(event.getParentEntries(), event.getSearchEntries());
        return event;
    }

    public CreativeModeTab.ItemDisplayParameters getParameters() {
        return parameters;
    }

    public boolean hasPermissions() {
        return parameters.hasPermissions();
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** Every entry in tab order, with where it shows. */
    public List<Entry> getEntries() {
        return List.copyOf(entries);
    }

    public List<ItemStack> getParentEntries() {
        return entries.stream().filter(entry -> entry.visibility() != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY).map(Entry::stack).toList();
    }

    public List<ItemStack> getSearchEntries() {
        return entries.stream().filter(entry -> entry.visibility() != CreativeModeTab.TabVisibility.PARENT_TAB_ONLY).map(Entry::stack).toList();
    }

    @Override
    public void accept(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        check(stack);
        // Any earlier entry with the same item and components is rejected here, whatever either
        // visibility is. Vanilla's display builder throws only when the stack is already in the
        // parent tab and the new visibility is not SEARCH_TAB_ONLY.
        if (indexOf(stack) >= 0) {
            throw new IllegalStateException("Accidentally adding the same item stack twice " + stack + " to a Creative Mode Tab: " + tabKey);
        }
        entries.add(new Entry(stack, visibility));
    }

    public void insertAfter(ItemStack existingEntry, ItemStack newEntry, CreativeModeTab.TabVisibility visibility) {
        insert(existingEntry, newEntry, visibility, 1);
    }

    public void insertBefore(ItemStack existingEntry, ItemStack newEntry, CreativeModeTab.TabVisibility visibility) {
        insert(existingEntry, newEntry, visibility, 0);
    }

    private void insert(ItemStack existingEntry, ItemStack newEntry, CreativeModeTab.TabVisibility visibility, int offset) {
        check(newEntry);
        int previous = indexOf(newEntry);
        if (previous >= 0) {
            entries.remove(previous);
        }
        int index = indexOf(existingEntry);
        if (index < 0) {
            throw new IllegalArgumentException("Itemstack " + existingEntry + " does not exist in tab's list");
        }
        entries.add(index + offset, new Entry(newEntry, visibility));
    }

    private int indexOf(ItemStack stack) {
        for (int i = 0; i < entries.size(); i++) {
            if (ItemStack.isSameItemSameComponents(entries.get(i).stack(), stack)) {
                return i;
            }
        }
        return -1;
    }

    private static void check(ItemStack stack) {
        if (stack.isEmpty() || stack.getCount() != 1) {
            throw new IllegalArgumentException("The stack count must be 1 for " + stack);
        }
    }
}
