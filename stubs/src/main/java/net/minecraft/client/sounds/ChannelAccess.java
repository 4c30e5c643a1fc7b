// Stand-in for Minecraft's ChannelAccess: the live channels, each behind a handle whose commands run on the engine's executor.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class ChannelAccess {
    /**
     * Minecraft keeps its handles in an unordered identity set, but this linked set keeps
     * insertion order, which handles() relies on.
     */
    private final Set<ChannelHandle> channels = new LinkedHashSet<>();
    final Library library;
    final Executor executor;

    public ChannelAccess(Library library, Executor executor) {
        this.library = library;
        this.executor = executor;
    }

    /** Completes with null when the pool has no free source. */
    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        CompletableFuture<ChannelHandle> future = new CompletableFuture<>();
        this.executor.execute(() -> {
            Channel channel = this.library.acquireChannel(pool);
            if (channel == null) {
                future.complete(null);
                return;
            }
            ChannelHandle handle = new ChannelHandle(channel);
            synchronized (this.channels) {
                this.channels.add(handle);
            }
            future.complete(handle);
        });
        return future;
    }

    public void executeOnChannels(Consumer<Stream<Channel>> action) {
        this.executor.execute(() -> action.accept(handles().stream().map(handle -> handle.channel).filter(Objects::nonNull)));
    }

    /** Refills streams and releases the channels that have finished playing. */
    public void scheduleTick() {
        this.executor.execute(() -> {
            for (ChannelHandle handle : handles()) {
                Channel channel = handle.channel;
                if (channel == null) {
                    continue;
                }
                channel.updateStream();
                if (channel.stopped()) {
                    handle.release();
                }
            }
        });
    }

    public void clear() {
        this.executor.execute(() -> handles().forEach(ChannelHandle::release));
    }

    /** The live handles, oldest first. */
    public List<ChannelHandle> handles() {
        // Minecraft's ChannelAccess exposes no such list of its handles.
        synchronized (this.channels) {
            return new ArrayList<>(this.channels);
        }
    }

    public class ChannelHandle {
        volatile Channel channel;
        private volatile boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return this.stopped;
        }

        public void execute(Consumer<Channel> task) {
            ChannelAccess.this.executor.execute(() -> {
                Channel current = this.channel;
                if (current != null) {
                    task.accept(current);
                }
            });
        }

        public void release() {
            Channel current = this.channel;
            this.channel = null;
            this.stopped = true;
            synchronized (ChannelAccess.this.channels) {
                ChannelAccess.this.channels.remove(this);
            }
            if (current != null) {
                ChannelAccess.this.library.releaseChannel(current);
            }
        }

        /** The channel, or null once released. */
        public Channel channel() {
            return this.channel;
        }
    }
}
