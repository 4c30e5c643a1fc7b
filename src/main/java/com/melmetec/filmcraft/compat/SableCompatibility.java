/*
 * Computes the squared distance between two positions. When the sable mod is loaded and its helper
 * can be found by reflection, the helper's distanceSquaredWithSubLevels does the work; otherwise
 * the plain Euclidean formula is used. The lookup runs once, lazily, under double-checked locking
 * over volatile fields. If the mod is absent or the lookup fails, reflection stays null for the
 * rest of the run. A failed invocation falls back to the plain formula for that call, and
 * reportFailure logs the first failure only.
 */
package com.melmetec.filmcraft.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.Position;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/// Applies Sable's sub-level-aware distance query without giving Filmcraft a compile-time API
/// dependency on an unrelated integration mod.
public final class SableCompatibility {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Stays null when sable is not loaded or the lookup failed; it is only ever assigned once,
     * inside the lock.
     */
    private static volatile Reflection reflection;
    /**
     * Set inside the lock before the lookup runs, so a lookup that throws is never retried.
     */
    private static volatile boolean initializationAttempted;
    private static volatile boolean failureReported;

    private SableCompatibility() {
    }

    /// Returns the squared distance in world coordinates.
    /// When Sable's helper is absent, the original positions are used unchanged.
    public static double distanceSquared(Level level, Position first, Position second) {
        Reflection api = reflection();
        if (api != null) {
            try {
                // The cast unboxes the helper's result; a result of any other type throws
                // ClassCastException, which the RuntimeException branch catches.
                return (double) api.distanceSquared().invoke(api.helper(), level, first, second);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                reportFailure(exception);
            }
        }

        // Fallback example: (1, 2, 3) and (4, 6, 3) give 9 + 16 + 0 = 25.
        double x = first.x() - second.x();
        double y = first.y() - second.y();
        double z = first.z() - second.z();
        return x * x + y * y + z * z;
    }

    private static Reflection reflection() {
        // Fast path without the lock once any thread has attempted the lookup.
        if (initializationAttempted) {
            return reflection;
        }

        synchronized (SableCompatibility.class) {
            // Checked again under the lock, so concurrent first callers run the lookup only once.
            if (initializationAttempted) {
                return reflection;
            }

            initializationAttempted = true;
            if (!ModList.get().isLoaded("sable")) {
                return null;
            }

            try {
                Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
                Field helperField = sable.getField("HELPER");
                // HELPER is read as a static field, hence the null receiver.
                Object helper = helperField.get(null);
                // getMethod searches the helper's runtime class for a public method with exactly
                // these parameter types.
                Method distanceSquared = helper.getClass().getMethod(
                        "distanceSquaredWithSubLevels", Level.class, Position.class, Position.class);
                reflection = new Reflection(helper, distanceSquared);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                reportFailure(exception);
            }
            return reflection;
        }
    }

    private static void reportFailure(Throwable exception) {
        // Later failures return here without logging, whether they come from the lookup or from an
        // invocation.
        if (failureReported) {
            return;
        }

        failureReported = true;
        LOGGER.warn("Could not enable Sable moving-sub-level distance compatibility", exception);
    }

    private record Reflection(Object helper, Method distanceSquared) {
    }
}
