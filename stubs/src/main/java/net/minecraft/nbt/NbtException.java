// Stand-in for Minecraft's NbtException: thrown when NBT input breaks a size or depth limit.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) {
        super(message);
    }
}
