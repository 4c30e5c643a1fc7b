// Stand-in for Minecraft's Unit: the single value of a marker data component.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
