// Stand-in for Minecraft's ComponentContents: the own text of a component, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Stand-in internal: the contents as plain text, translations resolved through Language. */
    String resolve();
}
