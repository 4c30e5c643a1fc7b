// Stand-in for Minecraft's StringUtil: chat-character filtering and small string checks.
package net.minecraft.util;

import java.util.regex.Pattern;

public final class StringUtil {
    private static final Pattern FORMATTING_CODE = Pattern.compile("(?i)\\u00A7[0-9A-FK-OR]");

    private StringUtil() {
    }

    public static boolean isAllowedChatCharacter(char c) {
        return c != '\u00A7' && c >= ' ' && c != 127;
    }

    public static String filterText(String text) {
        return filterText(text, false);
    }

    public static String filterText(String text, boolean allowLineBreaks) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c) || allowLineBreaks && c == '\n') builder.append(c);
        }
        return builder.toString();
    }

    public static String stripColor(String text) {
        return FORMATTING_CODE.matcher(text).replaceAll("");
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
