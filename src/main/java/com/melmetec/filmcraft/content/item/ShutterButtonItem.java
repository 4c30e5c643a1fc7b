/*
 * Stores a link on a shutter button stack to a target UUID, a dimension id and a head-camera flag,
 * all kept together in one compound inside the custom data component. setLink writes the compound
 * and getLink reads it back as a TargetLink record. getLink returns empty when the UUID is absent
 * or the stored dimension cannot be parsed.
 */
package com.melmetec.filmcraft.content.item;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class ShutterButtonItem extends Item {
    private static final String LINK_TAG = "FrameByFrameShutterLink";

    public ShutterButtonItem(final Properties properties) {
        super(properties);
    }

    public static void setLink(final ItemStack remote, final UUID target, final ResourceLocation dimension, final boolean headCamera) {
        // Replaces any earlier link as a whole, while other custom data entries are kept.
        CustomData.update(DataComponents.CUSTOM_DATA, remote, root -> {
            final CompoundTag link = new CompoundTag();
            link.putUUID("Target", target);
            link.putString("Dimension", dimension.toString());
            link.putBoolean("HeadCamera", headCamera);
            root.put(LINK_TAG, link);
        });
    }

    public static Optional<TargetLink> getLink(final ItemStack remote) {
        final CustomData data = remote.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        final CompoundTag root = data.copyTag();
        // getCompound yields an empty compound when the key is missing, so an unlinked stack fails
        // the UUID check below.
        final CompoundTag link = root.getCompound(LINK_TAG);
        if (!link.hasUUID("Target")) {
            return Optional.empty();
        }

        // tryParse returns null for an invalid id, which is treated the same as having no link.
        final ResourceLocation dimension = ResourceLocation.tryParse(link.getString("Dimension"));
        if (dimension == null) {
            return Optional.empty();
        }

        return Optional.of(new TargetLink(link.getUUID("Target"), dimension, link.getBoolean("HeadCamera")));
    }

    public record TargetLink(UUID target, ResourceLocation dimension, boolean headCamera) {
    }
}
