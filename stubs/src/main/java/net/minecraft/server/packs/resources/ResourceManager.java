// Stand-in for Minecraft's ResourceManager: resources of every loaded pack, by namespace.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    /** Every pack's copy of the file, lowest priority first. */
    List<Resource> getResourceStack(ResourceLocation location);
}
