// Stand-in for Minecraft's TextureManager: textures by location; unknown locations load a PNG from the resources (or a missing-texture checker).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public synchronized void register(ResourceLocation path, AbstractTexture texture) {
        // Minecraft loads the texture through the resource manager before storing it, but this
        // stub only stores it.
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    public synchronized ResourceLocation register(String name, DynamicTexture texture) {
        int count = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace(String.format(Locale.ROOT, "dynamic/%s_%d", name, count));
        register(location, texture);
        return location;
    }

    public synchronized AbstractTexture getTexture(ResourceLocation path) {
        AbstractTexture texture = byPath.get(path);
        if (texture == null) {
            // Minecraft hands out one shared missing texture when loading fails, but this stub
            // builds a separate image for each unknown path.
            texture = new DynamicTexture(load(path));
            byPath.put(path, texture);
        }
        return texture;
    }

    public synchronized AbstractTexture getTexture(ResourceLocation path, AbstractTexture defaultTexture) {
        return byPath.getOrDefault(path, defaultTexture);
    }

    public synchronized void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.close();
    }

    private NativeImage load(ResourceLocation path) {
        Optional<Resource> resource = resourceManager == null ? Optional.empty() : resourceManager.getResource(path);
        if (resource.isPresent()) {
            try (InputStream stream = resource.get().open()) {
                return NativeImage.read(stream);
            } catch (IOException ignored) {
                // Falls through to the missing texture, as the game does.
            }
        }
        NativeImage missing = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) missing.setPixelRGBA(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        }
        return missing;
    }

    @Override
    public synchronized void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
