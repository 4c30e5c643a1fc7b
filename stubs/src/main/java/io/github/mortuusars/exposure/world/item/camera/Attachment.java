// Stand-in for Exposure's camera Attachment: one attachment slot (film, flash, lens, filter) stored as a component on the camera.
package io.github.mortuusars.exposure.world.item.camera;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.item.FilmItem;
import io.github.mortuusars.exposure.world.item.component.StoredItemStack;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public record Attachment<T>(
        String id,
        DataComponentType<StoredItemStack> component,
        Predicate<ItemStack> itemPredicate,
        Class<T> itemClass,
        IntSupplier maxCount,
        Supplier<SoundEvent> insertedSound,
        Supplier<SoundEvent> removedSound) {

    public static final Attachment<FilmItem> FILM = new Attachment<>("film", Exposure.DataComponents.FILM,
            stack -> stack.getItem() instanceof FilmItem, FilmItem.class, () -> 1,
            Exposure.SoundEvents.FILM_ADVANCE, Exposure.SoundEvents.FILM_REMOVED);
    public static final Attachment<Item> FLASH = new Attachment<>("flash", Exposure.DataComponents.FLASH,
            stack -> stack.is(Items.REDSTONE_LAMP), Item.class, () -> 1,
            Exposure.SoundEvents.CAMERA_GENERIC_CLICK, Exposure.SoundEvents.CAMERA_GENERIC_CLICK);
    public static final Attachment<Item> LENS = new Attachment<>("lens", Exposure.DataComponents.LENS,
            stack -> stack.is(Items.SPYGLASS), Item.class, () -> 1,
            Exposure.SoundEvents.CAMERA_GENERIC_CLICK, Exposure.SoundEvents.CAMERA_GENERIC_CLICK);
    public static final Attachment<Item> FILTER = new Attachment<>("filter", Exposure.DataComponents.FILTER,
            Attachment::isFilter, Item.class, () -> 1,
            Exposure.SoundEvents.CAMERA_GENERIC_CLICK, Exposure.SoundEvents.CAMERA_GENERIC_CLICK);

    /** Stained glass panes tint the picture; the interplanar projector projects a URL instead. */
    private static boolean isFilter(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.is(Exposure.Items.INTERPLANAR_PROJECTOR.get())) {
            return true;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return key != null && key.getNamespace().equals("minecraft") && key.getPath().endsWith("_stained_glass_pane");
    }

    public boolean matches(ItemStack stack) {
        return itemPredicate.test(stack);
    }

    public StoredItemStack get(ItemStack camera) {
        return camera.getOrDefault(component, StoredItemStack.EMPTY);
    }

    public boolean isEmpty(ItemStack camera) {
        return get(camera).isEmpty();
    }

    /** Stores a copy of the attachment; an empty stack removes it. */
    public void set(ItemStack camera, ItemStack attachment) {
        if (attachment.isEmpty()) {
            camera.remove(component);
        } else {
            camera.set(component, new StoredItemStack(attachment));
        }
    }

    /** Applies the function to the stored attachment, or gives empty when there is none. */
    public <R> Optional<R> map(ItemStack camera, Function<ItemStack, R> function) {
        StoredItemStack stored = get(camera);
        return stored.isEmpty() ? Optional.empty() : Optional.ofNullable(function.apply(stored.getForReading()));
    }
}
