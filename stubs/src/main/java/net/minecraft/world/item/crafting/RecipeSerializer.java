// Stand-in for Minecraft's RecipeSerializer: reads a recipe from its data-pack JSON (the stand-in has no Codec).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

public interface RecipeSerializer<T extends Recipe<?>> {
    T fromJson(JsonObject json);
}
