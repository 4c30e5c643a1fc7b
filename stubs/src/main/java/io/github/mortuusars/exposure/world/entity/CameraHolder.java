// Stand-in for Exposure's CameraHolder: an entity that can hold and operate a camera (players and camera stands).
package io.github.mortuusars.exposure.world.entity;

import net.minecraft.world.entity.Entity;

public interface CameraHolder {
    default Entity asHolderEntity() {
        return (Entity) this;
    }
}
