// Stand-in for DataFixerUpper's MapCodec: here only the unit codec blocks declare, which always yields one value.
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public A decodeUnit() {
                return value.get();
            }
        };
    }

    /** Stand-in internal: the value a unit codec decodes to. */
    public abstract A decodeUnit();
}
