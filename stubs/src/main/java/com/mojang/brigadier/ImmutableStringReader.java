// Stand-in for Brigadier's ImmutableStringReader: read-only view of command input and a cursor.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    int getRemainingLength();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();
}
