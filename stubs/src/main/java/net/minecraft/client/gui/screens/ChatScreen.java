// Stand-in for Minecraft's ChatScreen: sends the typed line (Enter), a command or chat; NeoForge's ClientChatEvent comes first for chat, and a canceled line is not sent.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
    }

    public void handleChatInput(String message, boolean addToRecentChat) {
        message = message.strip();
        if (message.isEmpty()) return;
        if (addToRecentChat) minecraft.gui.getChat().addRecentChat(message);
        if (message.startsWith("/")) {
            minecraft.player.connection.sendCommand(message.substring(1));
            return;
        }
        ClientChatEvent event = NeoForge.EVENT_BUS.post(new ClientChatEvent(message));
        if (!event.isCanceled() && !event.getMessage().isEmpty()) minecraft.player.connection.sendChat(event.getMessage());
    }
}
