/*
 * A bundle variant that holds a fixed kit of camera gear and replaces the vanilla right-click
 * insert and remove behaviour with per-type limits. Both click handlers copy the stored stacks
 * into a sorted mutable list, then either remove its first entry or insert into it, and write the
 * list back through setContents. allowedAmount decides how many more of an item may go in: two
 * cameras, eight films of any kind, and one each of the shutter button, the five listed
 * accessories and each pane colour. Anything else is refused. extractionPriority keeps the list
 * ordered so removals take cameras first and panes last. The bar and tooltip show the summed item
 * count out of 32.
 */
package com.melmetec.filmcraft.content.item;

import com.melmetec.filmcraft.content.FilmcraftItems;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.item.FilmItem;
import io.github.mortuusars.exposure.world.item.camera.CameraItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BundleContents;

public final class PhotoBoxItem extends BundleItem {
    private static final int MAX_CAMERAS = 2;
    private static final int MAX_FILMS = 8;
    private static final int PANE_VARIANTS = 16;
    /**
     * The per-type limits add up to this value (2 cameras + 8 films + 1 shutter + 5 accessories +
     * 16 panes = 32), but it is only read for the bar width and the tooltip; insertion limits come
     * from allowedAmount.
     */
    private static final int TOTAL_CAPACITY = 32;
    /**
     * Packed RGB colour built from three float channels in the 0 to 1 range.
     */
    private static final int BAR_COLOR = Mth.color(0.4F, 0.4F, 1.0F);
    private static final List<Item> GLASS_PANES = List.of(
            Items.WHITE_STAINED_GLASS_PANE,
            Items.LIGHT_GRAY_STAINED_GLASS_PANE,
            Items.GRAY_STAINED_GLASS_PANE,
            Items.BLACK_STAINED_GLASS_PANE,
            Items.BROWN_STAINED_GLASS_PANE,
            Items.RED_STAINED_GLASS_PANE,
            Items.ORANGE_STAINED_GLASS_PANE,
            Items.YELLOW_STAINED_GLASS_PANE,
            Items.LIME_STAINED_GLASS_PANE,
            Items.GREEN_STAINED_GLASS_PANE,
            Items.CYAN_STAINED_GLASS_PANE,
            Items.LIGHT_BLUE_STAINED_GLASS_PANE,
            Items.BLUE_STAINED_GLASS_PANE,
            Items.PURPLE_STAINED_GLASS_PANE,
            Items.MAGENTA_STAINED_GLASS_PANE,
            Items.PINK_STAINED_GLASS_PANE
    );

    public PhotoBoxItem(final Properties properties) {
        super(properties);
    }

    /**
     * Runs when the carried box is right-clicked onto a slot. Returning true stops the vanilla
     * slot click from also running.
     */
    @Override
    public boolean overrideStackedOnOther(final ItemStack box, final Slot slot, final ClickAction action, final Player player) {
        if (box.getCount() != 1 || action != ClickAction.SECONDARY) {
            return false;
        }

        final BundleContents existing = box.get(DataComponents.BUNDLE_CONTENTS);
        if (existing == null) {
            return false;
        }

        final List<ItemStack> stored = copyContents(existing);
        final ItemStack slotStack = slot.getItem();
        // With an empty slot, the box places its first item there. Anything safeInsert rejects
        // goes back in without limit checks, because it was already counted inside the box.
        if (slotStack.isEmpty()) {
            playBundleSound(player, SoundEvents.BUNDLE_REMOVE_ONE);
            final ItemStack removed = removeFirst(stored);
            if (!removed.isEmpty()) {
                final ItemStack remainder = slot.safeInsert(removed);
                insertWithoutLimits(stored, remainder);
            }
        } else if (slotStack.canFitInsideContainerItems()) {
            final int allowed = allowedAmount(stored, slotStack);
            if (allowed > 0) {
                // Takes at most `allowed` items from the slot, so the box never receives more than
                // its remaining room for that type.
                final ItemStack taken = slot.safeTake(slotStack.getCount(), allowed, player);
                final int inserted = insert(stored, taken);
                // insert shrinks `taken` by what it stored, so any leftover is returned to the
                // slot.
                if (!taken.isEmpty()) {
                    slot.safeInsert(taken);
                }
                if (inserted > 0) {
                    playBundleSound(player, SoundEvents.BUNDLE_INSERT);
                }
            }
        }

        // Written back even when nothing moved, which also re-sorts the list.
        setContents(box, stored);
        return true;
    }

    /**
     * Runs when the cursor stack is right-clicked onto the box sitting in a slot. Unlike the other
     * handler, this one also requires the slot to allow modification by the player.
     */
    @Override
    public boolean overrideOtherStackedOnMe(
            final ItemStack box,
            final ItemStack carried,
            final Slot slot,
            final ClickAction action,
            final Player player,
            final SlotAccess carriedAccess
    ) {
        if (box.getCount() != 1 || action != ClickAction.SECONDARY || !slot.allowModification(player)) {
            return false;
        }

        final BundleContents existing = box.get(DataComponents.BUNDLE_CONTENTS);
        if (existing == null) {
            return false;
        }

        final List<ItemStack> stored = copyContents(existing);
        if (carried.isEmpty()) {
            final ItemStack removed = removeFirst(stored);
            if (!removed.isEmpty()) {
                playBundleSound(player, SoundEvents.BUNDLE_REMOVE_ONE);
                // The removed stack replaces the empty cursor stack.
                carriedAccess.set(removed);
            }
        } else if (carried.canFitInsideContainerItems()) {
            // Inserts directly from the cursor stack, so the shrinking done by insert shows up on
            // the carried item itself.
            final int inserted = insert(stored, carried);
            if (inserted > 0) {
                playBundleSound(player, SoundEvents.BUNDLE_INSERT);
            }
        }

        setContents(box, stored);
        return true;
    }

    @Override
    public boolean isBarVisible(final ItemStack stack) {
        return usedCapacity(stack) > 0;
    }

    @Override
    public int getBarWidth(final ItemStack stack) {
        // Maps 0 to 32 stored items onto a 1 to 13 pixel bar, for example 16 items gives 1 +
        // 192/32 = 7. usedCapacity is already capped at 32, so the result never exceeds 13.
        return Math.min(13, 1 + (12 * usedCapacity(stack)) / TOTAL_CAPACITY);
    }

    @Override
    public int getBarColor(final ItemStack stack) {
        return BAR_COLOR;
    }

    @Override
    public void appendHoverText(
            final ItemStack stack,
            final TooltipContext context,
            final List<Component> tooltipComponents,
            final TooltipFlag tooltipFlag
    ) {
        // Does not call super, so the fullness line added here is the only tooltip line from this
        // item.
        final BundleContents contents = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (contents != null) {
            tooltipComponents.add(Component.translatable(
                    "item.minecraft.bundle.fullness",
                    usedCapacity(contents),
                    TOTAL_CAPACITY
            ).withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Moves up to the allowed amount out of `source`, merging into an identical stack when
     * possible, and returns how many moved. The touched stack goes to the front of the list, and
     * setContents re-sorts it later.
     */
    private static int insert(final List<ItemStack> stored, final ItemStack source) {
        final int amount = Math.min(source.getCount(), allowedAmount(stored, source));
        if (amount <= 0) {
            return 0;
        }

        final int matchingIndex = findMergeableStack(stored, source);
        if (matchingIndex >= 0) {
            final ItemStack matching = stored.remove(matchingIndex);
            matching.grow(amount);
            source.shrink(amount);
            stored.addFirst(matching);
        } else {
            stored.addFirst(source.split(amount));
        }

        return amount;
    }

    /**
     * Moves the whole of `source` in, leaving it at count 0. It skips allowedAmount and is only
     * used to take back items that have just been removed from the box.
     */
    private static void insertWithoutLimits(final List<ItemStack> stored, final ItemStack source) {
        if (source.isEmpty()) {
            return;
        }

        final int matchingIndex = findMergeableStack(stored, source);
        if (matchingIndex >= 0) {
            final ItemStack matching = stored.remove(matchingIndex);
            matching.grow(source.getCount());
            source.setCount(0);
            stored.addFirst(matching);
        } else {
            stored.addFirst(source.copy());
            source.setCount(0);
        }
    }

    /**
     * The camera test comes first, so each camera item is counted only against the camera limit.
     * Single-item types return 0 once any stack of the same item is stored and 1 otherwise. For
     * example, 5 films already stored leaves room for 3 more.
     */
    private static int allowedAmount(final List<ItemStack> stored, final ItemStack candidate) {
        if (candidate.isEmpty() || !candidate.canFitInsideContainerItems()) {
            return 0;
        }

        final Item item = candidate.getItem();
        if (item instanceof CameraItem) {
            return remaining(MAX_CAMERAS, countMatching(stored, stack -> stack.getItem() instanceof CameraItem));
        }

        if (candidate.is(FilmcraftItems.SHUTTER_BUTTON.get())) {
            return containsItem(stored, item) ? 0 : 1;
        }

        if (isFilm(candidate)) {
            return remaining(MAX_FILMS, countMatching(stored, PhotoBoxItem::isFilm));
        }

        if (GLASS_PANES.contains(item)) {
            return containsItem(stored, item) ? 0 : 1;
        }

        if (candidate.is(Items.SPYGLASS)
                || candidate.is(Items.NOTE_BLOCK)
                || candidate.is(Items.REDSTONE_LAMP)
                || candidate.is(Exposure.Items.CAMERA_STAND.get())
                || candidate.is(Exposure.Items.INTERPLANAR_PROJECTOR.get())) {
            return containsItem(stored, item) ? 0 : 1;
        }

        return 0;
    }

    /**
     * Plain, video and developed films all share the one film limit.
     */
    private static boolean isFilm(final ItemStack stack) {
        return stack.getItem() instanceof FilmItem
                || stack.getItem() instanceof VideoFilmItem
                || FilmcraftItems.isDevelopedFilm(stack);
    }

    /**
     * Sums item counts rather than stack entries, so a stack of 3 films counts as 3.
     */
    private static int countMatching(final List<ItemStack> stored, final Predicate<ItemStack> predicate) {
        int count = 0;
        for (final ItemStack stack : stored) {
            if (predicate.test(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Clamps at 0 so a box that is already over a limit reports no room instead of a negative
     * amount.
     */
    private static int remaining(final int limit, final int storedCount) {
        return Math.max(0, limit - storedCount);
    }

    /**
     * Matches by item only and ignores components, so two differently named spyglasses still count
     * as a duplicate.
     */
    private static boolean containsItem(final List<ItemStack> stored, final Item item) {
        for (final ItemStack stack : stored) {
            if (stack.is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-stackable items such as cameras always get their own list entry.
     */
    private static int findMergeableStack(final List<ItemStack> stored, final ItemStack source) {
        if (!source.isStackable()) {
            return -1;
        }

        for (int i = 0; i < stored.size(); i++) {
            final ItemStack existing = stored.get(i);
            if (ItemStack.isSameItemSameComponents(existing, source)) {
                return i;
            }
        }
        return -1;
    }

    private static ItemStack removeFirst(final List<ItemStack> stored) {
        if (stored.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return stored.removeFirst();
    }

    /**
     * Sorting on load means removeFirst always returns the entry with the lowest priority number.
     * The list sort is stable, so entries with equal priority keep their stored order.
     */
    private static List<ItemStack> copyContents(final BundleContents contents) {
        final List<ItemStack> copied = new ArrayList<>(contents.size());
        contents.itemsCopy().forEach(copied::add);
        copied.sort(Comparator.comparingInt(PhotoBoxItem::extractionPriority));
        return copied;
    }

    private static void setContents(final ItemStack box, final List<ItemStack> stored) {
        stored.sort(Comparator.comparingInt(PhotoBoxItem::extractionPriority));
        // An empty list is stored as the shared empty component, and a non-empty list is stored as
        // an unmodifiable snapshot.
        box.set(DataComponents.BUNDLE_CONTENTS, stored.isEmpty()
                ? BundleContents.EMPTY
                : new BundleContents(List.copyOf(stored)));
    }

    /**
     * A lower value is removed earlier. Worked values: camera 0, film 7, white pane 8, pink pane 8
     * + 15 = 23, and any other item 24.
     */
    private static int extractionPriority(final ItemStack stack) {
        if (stack.getItem() instanceof CameraItem) {
            return 0;
        }
        if (stack.is(FilmcraftItems.SHUTTER_BUTTON.get())) {
            return 1;
        }
        if (stack.is(Exposure.Items.CAMERA_STAND.get())) {
            return 2;
        }
        if (stack.is(Items.SPYGLASS)) {
            return 3;
        }
        if (stack.is(Items.REDSTONE_LAMP)) {
            return 4;
        }
        if (stack.is(Items.NOTE_BLOCK)) {
            return 5;
        }
        if (stack.is(Exposure.Items.INTERPLANAR_PROJECTOR.get())) {
            return 6;
        }
        if (isFilm(stack)) {
            return 7;
        }

        final int paneColor = GLASS_PANES.indexOf(stack.getItem());
        if (paneColor >= 0) {
            return 8 + paneColor;
        }
        return 8 + GLASS_PANES.size();
    }

    private static int usedCapacity(final ItemStack box) {
        return usedCapacity(box.getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY));
    }

    /**
     * Sums every stored count and caps it at TOTAL_CAPACITY for the bar and the tooltip.
     */
    private static int usedCapacity(final BundleContents contents) {
        int used = 0;
        for (final ItemStack stack : contents.items()) {
            used += stack.getCount();
        }
        return Math.min(TOTAL_CAPACITY, used);
    }

    private static void playBundleSound(final Entity entity, final SoundEvent sound) {
        // Volume is 0.8 and pitch is randomised between 0.8 and 1.2.
        entity.playSound(sound, 0.8F, 0.8F + entity.level().getRandom().nextFloat() * 0.4F);
    }
}
