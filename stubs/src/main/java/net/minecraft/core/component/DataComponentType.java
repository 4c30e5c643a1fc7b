// Stand-in for Minecraft's DataComponentType: a typed key for item data, with an optional NBT form for saving.
package net.minecraft.core.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class DataComponentType<T> {
    /** Stand-in for the persistent Codec: turns a value into a Tag and back. */
    public interface TagCodec<T> {
        Tag encode(T value, HolderLookup.Provider registries);

        T decode(Tag tag, HolderLookup.Provider registries);
    }

    private final TagCodec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

    private DataComponentType(TagCodec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public TagCodec<T> codec() {
        return codec;
    }

    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    @Override
    public String toString() {
        Object key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return key == null ? "<unregistered component>" : key.toString();
    }

    public static final class Builder<T> {
        private TagCodec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(TagCodec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public Builder<T> cacheEncoding() {
            // Does nothing here, while vanilla caches the stream codec's encodings.
            return this;
        }

        public DataComponentType<T> build() {
            // With no stream codec, vanilla derives one from the persistent codec and throws if
            // both are missing; this stub keeps the nulls.
            return new DataComponentType<>(codec, streamCodec);
        }
    }
}
