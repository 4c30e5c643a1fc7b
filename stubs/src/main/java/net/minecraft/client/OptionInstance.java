// Stand-in for Minecraft's OptionInstance: one game option's current value.
package net.minecraft.client;

/**
 * Stores any value with no check and runs no change callback, unlike Minecraft's OptionInstance,
 * which validates values and notifies a listener on change.
 */
public final class OptionInstance<T> {
    private final String caption;
    private T value;

    OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public static OptionInstance<Boolean> createBoolean(String caption, boolean initialValue) {
        return new OptionInstance<>(caption, initialValue);
    }

    public T get() { return value; }
    public void set(T value) { this.value = value; }

    @Override
    public String toString() { return caption; }
}
