/*
 * Mixin accessor on GameRenderer's renderHand field, letting other client code read and set
 * whether the hand is rendered.
 */
package com.melmetec.filmcraft.mixin.client;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    @Accessor("renderHand")
    boolean filmcraft$rendersHand();

    @Accessor("renderHand")
    void filmcraft$setRenderHand(boolean renderHand);
}
