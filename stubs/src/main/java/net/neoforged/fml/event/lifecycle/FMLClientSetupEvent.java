// Stand-in for FML's FMLClientSetupEvent: the client setup event on the mod bus; enqueueWork defers work to the main thread.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> results = new ArrayList<>();

    public FMLClientSetupEvent() {}

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        work.add(runnable);
        results.add(result);
        return result;
    }

    /** Runs the enqueued work in order on the calling (main) thread, as FML does after the parallel setup. */
    public void runEnqueuedWork() {
        for (int i = 0; i < work.size(); i++) {
            try {
                work.get(i).run();
                results.get(i).complete(null);
            } catch (RuntimeException exception) {
                results.get(i).completeExceptionally(exception);
                throw exception;
            }
        }
        work.clear();
        results.clear();
    }
}
