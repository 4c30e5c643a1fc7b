// Stand-in for Simple Voice Chat's MicThread (optional mod): sendAudioPacket is where a microphone buffer leaves the client; it sends nothing here.
package de.maxhenkel.voicechat.voice.client;

public class MicThread {
    public void sendAudioPacket(short[] data, boolean whispering) {}
}
