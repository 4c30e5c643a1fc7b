// Stand-in for Minecraft's TranslatableContents: a translation key with arguments, filled in with vanilla %s / %n$s / %% rules.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String resolve() {
        String format = fallback != null ? Language.getInstance().getOrDefault(key, fallback) : Language.getInstance().getOrDefault(key);
        try {
            return decompose(format);
        } catch (IllegalArgumentException exception) {
            return format;
        }
    }

    private String decompose(String format) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT_PATTERN.matcher(format);
        int next = 0;
        int end = 0;
        while (matcher.find(end)) {
            out.append(format, end, matcher.start());
            end = matcher.end();
            String type = matcher.group(2);
            if ("%".equals(type) && matcher.group(1) == null) {
                out.append('%');
            } else if ("s".equals(type)) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                out.append(argument(index));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + matcher.group() + "'");
            }
        }
        return out.append(format.substring(end)).toString();
    }

    private String argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Invalid index " + index);
        Object arg = args[index];
        // A Component argument is flattened to its plain string here, whereas vanilla inserts the
        // component itself and keeps its style.
        if (arg instanceof Component component) return component.getString();
        return arg == null ? "null" : arg.toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents contents && key.equals(contents.key)
                && java.util.Objects.equals(fallback, contents.fallback) && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * key.hashCode() + java.util.Objects.hashCode(fallback)) + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
