/*
 * Registers the mod's sound events in the "filmcraft" namespace through a deferred register, and
 * exposes one holder per sound for other code to play. Each holder is created during class
 * initialisation by the private helper, but the SoundEvent itself is built only when the register
 * resolves. SOUNDS therefore has to be attached to the mod event bus before registration runs.
 */
package com.melmetec.filmcraft.content;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FilmcraftSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "filmcraft");

    public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_SHOOTING = register("camera.shooting");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_OPEN = register("camera.open");
    public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_LOADING = register("camera.loading");
    public static final DeferredHolder<SoundEvent, SoundEvent> VIEWFINDER_OPEN = register("viewfinder.open");
    public static final DeferredHolder<SoundEvent, SoundEvent> VIEWFINDER_CLOSE = register("viewfinder.close");
    public static final DeferredHolder<SoundEvent, SoundEvent> BUTTON_CLICK = register("ui.button_click");
    public static final DeferredHolder<SoundEvent, SoundEvent> DIAL_CLICK = register("ui.dial_click");
    public static final DeferredHolder<SoundEvent, SoundEvent> TIMER_TICK = register("timer.tick");
    public static final DeferredHolder<SoundEvent, SoundEvent> PROJECTOR_INSERT = register("projector.insert_film");

    /**
     * The same string serves as the registry name and as the sound's path, so "camera.shooting"
     * becomes filmcraft:camera.shooting in both places. A variable-range event takes its hearing
     * distance from the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUNDS.register(
                name,
                () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("filmcraft", name))
        );
    }

    /**
     * Only static registration fields live here, so the class is never instantiated.
     */
    private FilmcraftSounds() {
    }
}
