// Stand-in for Minecraft's ChatComponent: the chat lines shown to the player (kept, newest last, so tests can read them back).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private static final int MAX_MESSAGES = 100;
    private final List<Component> allMessages = new ArrayList<>();
    private final List<String> recentChat = new ArrayList<>();

    public void addMessage(Component chatComponent) {
        allMessages.add(chatComponent);
        if (allMessages.size() > MAX_MESSAGES) allMessages.remove(0);
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        allMessages.clear();
        if (clearSentMsgHistory) recentChat.clear();
    }

    public void addRecentChat(String message) {
        if (recentChat.isEmpty() || !recentChat.get(recentChat.size() - 1).equals(message)) recentChat.add(message);
    }

    public List<String> getRecentChat() { return recentChat; }

    /** The received lines, oldest first. */
    public List<Component> messages() { return List.copyOf(allMessages); }
}
