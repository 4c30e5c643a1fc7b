// Stand-in for NeoForge's GameData: posts RegisterEvent for each built-in registry, in registration order.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

public final class GameData {
    private GameData() {
    }

    /** Launcher hook: posts one RegisterEvent per registry on each given mod bus (all buses per registry, then the next). */
    public static void postRegisterEvents(IEventBus... modBuses) {
        post(modBuses, Registries.DATA_COMPONENT_TYPE, BuiltInRegistries.DATA_COMPONENT_TYPE);
        post(modBuses, Registries.SOUND_EVENT, BuiltInRegistries.SOUND_EVENT);
        post(modBuses, Registries.BLOCK, BuiltInRegistries.BLOCK);
        post(modBuses, Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE);
        post(modBuses, Registries.ITEM, BuiltInRegistries.ITEM);
        post(modBuses, Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE);
        post(modBuses, Registries.MENU, BuiltInRegistries.MENU);
        post(modBuses, Registries.RECIPE_SERIALIZER, BuiltInRegistries.RECIPE_SERIALIZER);
        post(modBuses, Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB);
    }

    private static <T> void post(IEventBus[] buses, ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        for (IEventBus bus : buses) {
            bus.post(new RegisterEvent(key, registry));
        }
    }
}
