// Stand-in for Exposure's CameraId: the unique id stored on a camera stack, used to tell cameras apart.
package io.github.mortuusars.exposure.world.camera;

import io.github.mortuusars.exposure.Exposure;

import java.util.UUID;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public record CameraId(UUID uuid) {
    public static final CameraId EMPTY = new CameraId(new UUID(0L, 0L));

    public static CameraId create() {
        return new CameraId(UUID.randomUUID());
    }

    /** The stack's id, or EMPTY when it has none. */
    public static CameraId ofStack(ItemStack stack) {
        return stack.getOrDefault(Exposure.DataComponents.CAMERA_ID, EMPTY);
    }

    public boolean isEmpty() {
        return EMPTY.equals(this);
    }

    /** True when the other stack carries this same (non-empty) id. */
    public boolean matches(ItemStack stack) {
        return !isEmpty() && equals(ofStack(stack));
    }

    public static Tag toTag(CameraId id) {
        return StringTag.valueOf(id.uuid.toString());
    }

    public static CameraId fromTag(Tag tag) {
        return new CameraId(UUID.fromString(tag.getAsString()));
    }
}
