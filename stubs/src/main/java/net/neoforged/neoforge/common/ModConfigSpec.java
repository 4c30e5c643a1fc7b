// Stand-in for NeoForge's ModConfigSpec: typed config values kept in a plain TOML file ([section] + key = value).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Unlike NeoForge, where FML loads the config through the NightConfig library and hands it to the
 * spec, this stub reads and writes its own TOML file through load and save. Values keep their
 * definition order and are written grouped by section.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String[]> sectionComments;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String[]> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Reads the file into the values; writes it back when it was missing or held a missing or wrong-typed entry. */
    public synchronized void load(Path path) {
        Map<List<String>, Object> read = new HashMap<>();
        boolean rewrite = !Files.exists(path);
        if (!rewrite) {
            try {
                read = TomlFile.read(Files.readAllLines(path, StandardCharsets.UTF_8));
            } catch (IOException | IllegalArgumentException exception) {
                rewrite = true;
            }
        }
        for (ConfigValue<?> value : values) {
            rewrite |= !value.accept(read.get(value.path));
        }
        file = path;
        if (rewrite) {
            save();
        }
    }

    public synchronized void save() {
        if (file == null) {
            throw new IllegalStateException("Cannot save config value without assigned Config object present");
        }
        Map<List<String>, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
        for (ConfigValue<?> value : values) {
            bySection.computeIfAbsent(value.path.subList(0, value.path.size() - 1), key -> new ArrayList<>()).add(value);
        }
        StringBuilder out = new StringBuilder();
        bySection.forEach((section, entries) -> {
            String indent = section.isEmpty() ? "" : "\t";
            if (!section.isEmpty()) {
                if (!out.isEmpty()) {
                    out.append('\n');
                }
                TomlFile.comment(out, "", sectionComments.get(section));
                out.append('[').append(String.join(".", section.stream().map(TomlFile::key).toList())).append("]\n");
            }
            for (ConfigValue<?> value : entries) {
                TomlFile.comment(out, indent, value.comment);
                out.append(indent).append(TomlFile.key(value.path.getLast())).append(" = ")
                        .append(TomlFile.literal(value.value)).append('\n');
            }
        });
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not write config " + file, exception);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String[] comment;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String[] comment) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        /**
         * This works before load and is then overwritten by load. In NeoForge, set throws until
         * the config is loaded.
         */
        public void set(T newValue) {
            value = newValue;
        }

        public void save() {
            spec.save();
        }

        /** Takes a value read from the file; false when it is missing or of the wrong type. */
        @SuppressWarnings("unchecked")
        boolean accept(Object raw) {
            if (raw != null && defaultValue.getClass().isInstance(raw)) {
                value = (T) raw;
                return true;
            }
            value = defaultValue;
            return false;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, comment);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String[]> sectionComments = new HashMap<>();
        private String[] pendingComment;

        public Builder comment(String... lines) {
            pendingComment = lines;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.removeLast();
            }
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            BooleanValue value = new BooleanValue(full, defaultValue, pendingComment);
            pendingComment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalArgumentException("Missing pop() calls for " + currentPath);
            }
            return new ModConfigSpec(values, sectionComments);
        }
    }

    /** The small TOML subset the spec writes: comments, [dotted.section] headers and key = scalar lines. */
    private static final class TomlFile {
        /**
         * This stub understands only comments, section headers and single-line key = scalar
         * entries, unlike the NightConfig TOML parser NeoForge uses. An array or single-quoted
         * value fails in Double.parseDouble, and load's catch then drops every value read and
         * rewrites the file with defaults. A triple-quoted string reads as an empty string, so
         * only that entry falls back to its default.
         */
        static Map<List<String>, Object> read(List<String> lines) {
            Map<List<String>, Object> result = new HashMap<>();
            List<String> section = List.of();
            for (String rawLine : lines) {
                String line = rawLine.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[")) {
                    int end = line.lastIndexOf(']');
                    if (end < 0) {
                        throw new IllegalArgumentException("Bad section header: " + line);
                    }
                    section = dotted(line.substring(1, end));
                    continue;
                }
                int equals = line.indexOf('=');
                if (equals < 0) {
                    throw new IllegalArgumentException("Bad line: " + line);
                }
                List<String> path = new ArrayList<>(section);
                path.addAll(dotted(line.substring(0, equals)));
                result.put(path, value(line.substring(equals + 1).strip()));
            }
            return result;
        }

        private static List<String> dotted(String text) {
            List<String> parts = new ArrayList<>();
            for (String part : text.split("\\.")) {
                String key = part.strip();
                if (key.length() >= 2 && (key.startsWith("\"") && key.endsWith("\"") || key.startsWith("'") && key.endsWith("'"))) {
                    key = key.substring(1, key.length() - 1);
                }
                parts.add(key);
            }
            return parts;
        }

        private static Object value(String text) {
            if (text.startsWith("\"")) {
                StringBuilder string = new StringBuilder();
                for (int i = 1; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '"') {
                        return string.toString();
                    }
                    if (c == '\\' && i + 1 < text.length()) {
                        char escaped = text.charAt(++i);
                        switch (escaped) {
                            case 'n' -> string.append('\n');
                            case 't' -> string.append('\t');
                            case 'r' -> string.append('\r');
                            case 'u' -> {
                                string.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                                i += 4;
                            }
                            default -> string.append(escaped);
                        }
                    } else {
                        string.append(c);
                    }
                }
                throw new IllegalArgumentException("Unterminated string: " + text);
            }
            int hash = text.indexOf('#');
            String token = (hash >= 0 ? text.substring(0, hash) : text).strip().replace("_", "");
            if (token.equals("true") || token.equals("false")) {
                return Boolean.parseBoolean(token);
            }
            try {
                long number = Long.parseLong(token);
                return number == (int) number ? (Object) (int) number : (Object) number;
            } catch (NumberFormatException notInteger) {
                return Double.parseDouble(token);
            }
        }

        static String key(String key) {
            return key.matches("[A-Za-z0-9_-]+") ? key : literal(key);
        }

        static String literal(Object value) {
            if (value instanceof String string) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : string.toCharArray()) {
                    switch (c) {
                        case '"' -> out.append("\\\"");
                        case '\\' -> out.append("\\\\");
                        case '\n' -> out.append("\\n");
                        case '\t' -> out.append("\\t");
                        case '\r' -> out.append("\\r");
                        default -> out.append(c);
                    }
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }

        static void comment(StringBuilder out, String indent, String[] lines) {
            if (lines != null) {
                for (String line : lines) {
                    for (String part : line.split("\n")) {
                        out.append(indent).append('#').append(part).append('\n');
                    }
                }
            }
        }
    }
}
