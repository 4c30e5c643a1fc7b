// Stand-in for NeoForge's IPayloadContext: the receiving player and the main-thread work queue of one received payload.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server, the local player on the client. */
    Player player();

    /** Runs the task on the receiving side's main thread (at once when already there). */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
