// Stand-in for Brigadier's StringRange: a start/end span of the command input.
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
    public static StringRange at(int position) {
        return new StringRange(position, position);
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public static StringRange encompassing(StringRange first, StringRange second) {
        return new StringRange(Math.min(first.start, second.start), Math.max(first.end, second.end));
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String get(String input) {
        return input.substring(start, end);
    }

    public boolean isEmpty() {
        return start == end;
    }

    public int getLength() {
        return end - start;
    }
}
