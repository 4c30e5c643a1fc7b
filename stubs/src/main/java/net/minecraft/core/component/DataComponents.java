// Stand-in for Minecraft's DataComponents: the vanilla item component types the mod uses, registered on class init.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.ArrayList;
import java.util.List;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            DataComponentType.<CustomData>builder().persistent(new DataComponentType.TagCodec<>() {
                public Tag encode(CustomData value, net.minecraft.core.HolderLookup.Provider registries) {
                    return value.copyTag();
                }

                public CustomData decode(Tag tag, net.minecraft.core.HolderLookup.Provider registries) {
                    return CustomData.of((CompoundTag) tag);
                }
            }));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            DataComponentType.<Integer>builder().persistent(new DataComponentType.TagCodec<>() {
                public Tag encode(Integer value, net.minecraft.core.HolderLookup.Provider registries) {
                    return IntTag.valueOf(value);
                }

                public Integer decode(Tag tag, net.minecraft.core.HolderLookup.Provider registries) {
                    // Any int is read back here, while Minecraft's codec for this component
                    // accepts only values from 1 to 99.
                    return ((NumericTag) tag).getAsInt();
                }
            }));
    /** Saved as its plain text; styles are not kept. */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            DataComponentType.<Component>builder().persistent(new DataComponentType.TagCodec<>() {
                public Tag encode(Component value, net.minecraft.core.HolderLookup.Provider registries) {
                    return StringTag.valueOf(value.getString());
                }

                public Component decode(Tag tag, net.minecraft.core.HolderLookup.Provider registries) {
                    return Component.literal(tag.getAsString());
                }
            }));
    /** Enchantment holders are not saved by the stand-in (they live only in memory). */
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments",
            DataComponentType.<ItemEnchantments>builder());
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents",
            DataComponentType.<BundleContents>builder().persistent(new DataComponentType.TagCodec<>() {
                public Tag encode(BundleContents value, net.minecraft.core.HolderLookup.Provider registries) {
                    ListTag list = new ListTag();
                    value.items().forEach(stack -> list.add(stack.save(registries)));
                    return list;
                }

                public BundleContents decode(Tag tag, net.minecraft.core.HolderLookup.Provider registries) {
                    List<ItemStack> items = new ArrayList<>();
                    for (Tag element : (ListTag) tag) {
                        ItemStack stack = ItemStack.parseOptional(registries, (CompoundTag) element);
                        // Stacks that parse as empty are left out here, while Minecraft's codec
                        // for bundle contents reads them with ItemStack.CODEC, which fails on an
                        // empty stack instead of skipping it.
                        if (!stack.isEmpty()) items.add(stack);
                    }
                    return items.isEmpty() ? BundleContents.EMPTY : new BundleContents(items);
                }
            }));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        DataComponentType<T> type = builder.build();
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }
}
