// Stand-in for Minecraft's ResourceLocationException: thrown for an invalid namespace or path.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
