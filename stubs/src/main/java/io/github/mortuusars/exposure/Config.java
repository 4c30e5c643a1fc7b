// Stand-in for Exposure's Config: the few client/server settings the mod reads, at Exposure's defaults (values are Supplier-shaped like ModConfigSpec values).
package io.github.mortuusars.exposure;

import java.util.function.Supplier;

public final class Config {
    private Config() {}

    public static final class Server {
        public static final Supplier<Double> SELFIE_CAMERA_DISTANCE = () -> 1.5;

        private Server() {}
    }

    public static final class Client {
        public static final Supplier<String> VIEWFINDER_FONT_MAIN_COLOR = () -> "FF2B2622";
        public static final Supplier<String> VIEWFINDER_FONT_SECONDARY_COLOR = () -> "FF7A736C";

        private Client() {}
    }

    /** Parses an ARGB hex colour setting ("AARRGGBB", or "RRGGBB" as opaque); white when it does not parse. */
    public static int getColor(Supplier<String> value) {
        String hex = value.get().trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        try {
            long parsed = Long.parseLong(hex, 16);
            return hex.length() <= 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
        } catch (NumberFormatException exception) {
            return 0xFFFFFFFF;
        }
    }
}
