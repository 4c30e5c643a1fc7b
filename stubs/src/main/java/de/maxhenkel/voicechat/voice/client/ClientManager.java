// Stand-in for Simple Voice Chat's ClientManager (optional mod): a connected client whose server data give a voice chat distance of 48 blocks; no connection is made.
package de.maxhenkel.voicechat.voice.client;

public final class ClientManager {
    public record Client(Connection getConnection) {}
    public record Connection(Data getData) {}
    public record Data(double getVoiceChatDistance) {}

    private static final Client CLIENT = new Client(new Connection(new Data(48.0)));

    private ClientManager() {}

    public static Client getClient() { return CLIENT; }
}
