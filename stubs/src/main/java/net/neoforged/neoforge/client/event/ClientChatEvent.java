// Stand-in for NeoForge's ClientChatEvent: posted when the local player sends a chat line; canceling keeps it from the server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatEvent extends Event implements ICancellableEvent {
    private final String originalMessage;
    private String message;

    public ClientChatEvent(String message) {
        this.originalMessage = message;
        this.message = message;
    }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getOriginalMessage() { return originalMessage; }
}
