// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds the mod spawns, registered on load.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType PORTAL = register("portal", false);

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name, boolean overrideLimiter) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType(overrideLimiter));
    }
}
