// Stand-in for Exposure's Frame: one exposed film frame, named by the id of its stored exposure image.
package io.github.mortuusars.exposure.world.camera.frame;

import net.minecraft.nbt.CompoundTag;

public record Frame(String exposureId) {
    public static final Frame EMPTY = new Frame("");

    public boolean isEmpty() { return exposureId.isEmpty(); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", exposureId);
        return tag;
    }

    public static Frame load(CompoundTag tag) {
        return new Frame(tag.getString("id"));
    }
}
