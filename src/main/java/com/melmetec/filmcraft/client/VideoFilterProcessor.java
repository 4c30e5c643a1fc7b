/*
 * A camera's filter attachment is mapped to a filter profile, the profile's shader JSON is read
 * once per shader location, and the resulting Parameters recolor individual RGB pixels. Every path
 * that finds no usable filter or shader returns NONE, which passes colors through unchanged.
 */
package com.melmetec.filmcraft.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.data.Filters;
import io.github.mortuusars.exposure.world.item.camera.Attachment;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;

/** Reads color-processing uniforms from filter shader JSON (cached per shader) and applies them to pixel colors in software. */
public final class VideoFilterProcessor {
    /**
     * computeIfAbsent also stores NONE results, so a shader that fails to parse is not read again;
     * nothing in this class removes entries.
     */
    private static final Map<ResourceLocation, Parameters> CACHE = new HashMap<>();
    /**
     * active is false, so apply returns its inputs packed without any math.
     */
    public static final Parameters NONE = new Parameters(1, 1, 1, 0, 0, 0, 1, 1, false);

    private VideoFilterProcessor() {}

    /**
     * Returns NONE when there is no level, no filter, the interplanar projector, or no filter
     * profile for the stack.
     */
    public static Parameters parameters(Minecraft minecraft, ItemStack camera) {
        if (minecraft.level == null) return NONE;
        ItemStack filter = Attachment.FILTER.get(camera).getForReading();
        // The interplanar projector is not treated as a color filter.
        if (filter.isEmpty() || filter.is(Exposure.Items.INTERPLANAR_PROJECTOR.get())) return NONE;
        return Filters.of(minecraft.level.registryAccess(), filter)
                .map(profile -> CACHE.computeIfAbsent(profile.shader(), shader -> readParameters(minecraft, shader)))
                .orElse(NONE);
    }

    /**
     * Only the first pass named exposure_color_processor is used; a shader without one returns
     * NONE.
     */
    private static Parameters readParameters(Minecraft minecraft, ResourceLocation shaderLocation) {
        try {
            Optional<Resource> resource = minecraft.getResourceManager().getResource(shaderLocation);
            if (resource.isEmpty()) return NONE;
            try (Reader reader = resource.get().openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray passes = root.getAsJsonArray("passes");
                if (passes == null) return NONE;
                for (JsonElement element : passes) {
                    JsonObject pass = element.getAsJsonObject();
                    // A pass without a name, or a uniform without values, raises an exception that
                    // the catch below turns into NONE for the whole shader.
                    if (!"exposure_color_processor".equals(pass.get("name").getAsString())) continue;
                    // Defaults are the identity values, so a matching pass with no uniforms still
                    // yields active Parameters that leave colors unchanged.
                    double[] mul = {1, 1, 1}, add = {0, 0, 0};
                    double saturation = 1, contrast = 1;
                    JsonArray uniforms = pass.getAsJsonArray("uniforms");
                    if (uniforms != null) {
                        for (JsonElement uniformElement : uniforms) {
                            JsonObject uniform = uniformElement.getAsJsonObject();
                            String name = uniform.get("name").getAsString();
                            JsonArray values = uniform.getAsJsonArray("values");
                            if ("Mul".equals(name)) readVector(values, mul);
                            else if ("Add".equals(name)) readVector(values, add);
                            else if ("Saturation".equals(name) && !values.isEmpty()) saturation = values.get(0).getAsDouble();
                            else if ("Contrast".equals(name) && !values.isEmpty()) contrast = values.get(0).getAsDouble();
                        }
                    }
                    return new Parameters(mul[0], mul[1], mul[2], add[0], add[1], add[2], saturation, contrast, true);
                }
            }
        } catch (Exception ignored) {
            // Unreadable shader definitions fall back to no filtering.
        }
        return NONE;
    }

    /**
     * Copies up to the shorter of the two lengths, so a short array leaves the remaining defaults
     * in place.
     */
    private static void readVector(JsonArray values, double[] target) {
        for (int i = 0; i < target.length && i < values.size(); i++) target[i] = values.get(i).getAsDouble();
    }

    public record Parameters(double mulR, double mulG, double mulB, double addR, double addG, double addB,
                             double saturation, double contrast, boolean active) {
        /**
         * Multiplies and adds per channel, moves each channel from the 0.3/0.59/0.11 luma by the
         * saturation factor, stretches around 0.5 by contrast, then clamps. Pure red with
         * saturation 0 and contrast 1: luma 0.3, each channel 0.3, which rounds to 77. The result
         * is 0xRRGGBB without alpha.
         */
        public int apply(int red, int green, int blue) {
            // Inactive parameters return the inputs unclamped, so values must already be within 0
            // to 255.
            if (!active) return red << 16 | green << 8 | blue;
            double r = red / 255.0 * mulR + addR;
            double g = green / 255.0 * mulG + addG;
            double b = blue / 255.0 * mulB + addB;
            double luma = r * 0.3 + g * 0.59 + b * 0.11;
            r = (r - luma) * saturation + luma;
            g = (g - luma) * saturation + luma;
            b = (b - luma) * saturation + luma;
            r = (r - 0.5) * contrast + 0.5;
            g = (g - 0.5) * contrast + 0.5;
            b = (b - 0.5) * contrast + 0.5;
            return channel(r) << 16 | channel(g) << 8 | channel(b);
        }

        /**
         * Rounds to the nearest step and clamps; 1.2 becomes 306, then 255.
         */
        private static int channel(double value) {
            return Math.max(0, Math.min(255, (int) Math.round(value * 255.0)));
        }
    }
}
