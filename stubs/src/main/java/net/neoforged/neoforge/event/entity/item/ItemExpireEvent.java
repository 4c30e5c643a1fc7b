// Stand-in for NeoForge's ItemExpireEvent: posted when a dropped item reaches its lifespan; cancel to add extra life.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class ItemExpireEvent extends ItemEvent implements ICancellableEvent {
    private int extraLife;

    public ItemExpireEvent(ItemEntity entity) {
        super(entity);
    }

    public int getExtraLife() {
        return extraLife;
    }

    public void addExtraLife(int ticks) {
        extraLife += ticks;
    }
}
