// Stand-in for Minecraft's Language: en_us translations merged from every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

import net.minecraft.resources.ResourceLocation;

public abstract class Language {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String DEFAULT = "en_us";
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/([a-z0-9_.-]+)/lang/en_us\\.json");
    private static volatile Language instance;

    /**
     * The first call loads the language lazily from every namespace with an en_us.json on the
     * class path, and a missed key can load further namespaces later. Vanilla's default language
     * reads only the minecraft namespace's en_us.json, when the class is initialised.
     */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                current = instance;
            }
        }
        return current;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    private static Language loadDefault() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        ClassPathLanguage language = new ClassPathLanguage(loader);
        language.scan();
        return language;
    }

    /** Loads eagerly the namespaces found by listing the class path's assets folders, and lazily any namespace named in a missed key. */
    private static final class ClassPathLanguage extends Language {
        private final ClassLoader loader;
        private final Map<String, String> storage = new ConcurrentHashMap<>();
        private final Set<String> loadedNamespaces = ConcurrentHashMap.newKeySet();

        ClassPathLanguage(ClassLoader loader) {
            this.loader = loader;
        }

        void scan() {
            Set<String> namespaces = new HashSet<>();
            try {
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) collectNamespaces(roots.nextElement(), namespaces);
            } catch (IOException exception) {
                LOGGER.warn("Could not list language files", exception);
            }
            namespaces.forEach(this::loadNamespace);
        }

        private static void collectNamespaces(URL root, Set<String> namespaces) {
            try {
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                        dirs.filter(dir -> Files.isRegularFile(dir.resolve("lang/en_us.json")))
                                .forEach(dir -> namespaces.add(dir.getFileName().toString()));
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    URLConnection connection = root.openConnection();
                    if (connection instanceof JarURLConnection jarConnection) {
                        JarFile jar = jarConnection.getJarFile();
                        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                            Matcher matcher = LANG_ENTRY.matcher(entries.nextElement().getName());
                            if (matcher.matches()) namespaces.add(matcher.group(1));
                        }
                    }
                }
            } catch (IOException | URISyntaxException exception) {
                LOGGER.warn("Could not list language files under {}", root, exception);
            }
        }

        private void loadNamespace(String namespace) {
            if (!loadedNamespaces.add(namespace)) return;
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    URL file = files.nextElement();
                    try (InputStream stream = file.openStream(); Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            // Each value is stored exactly as written in the file. Vanilla's
                            // default language rewrites %d and %f format specifiers in loaded
                            // strings to %s, and this stub does not.
                            storage.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    } catch (RuntimeException exception) {
                        LOGGER.error("Couldn't read strings from {}", file, exception);
                    }
                }
            } catch (IOException exception) {
                LOGGER.warn("Could not load language file of {}", namespace, exception);
            }
        }

        private String lookup(String key) {
            String value = storage.get(key);
            if (value != null) return value;
            for (String part : key.split("\\.")) {
                if (!part.isEmpty() && ResourceLocation.isValidNamespace(part) && !loadedNamespaces.contains(part)) {
                    loadNamespace(part);
                    value = storage.get(key);
                    if (value != null) return value;
                }
            }
            return null;
        }

        @Override
        public String getOrDefault(String key, String fallback) {
            String value = lookup(key);
            return value != null ? value : fallback;
        }

        @Override
        public boolean has(String key) {
            return lookup(key) != null;
        }

        @Override
        public boolean isDefaultRightToLeft() {
            return false;
        }
    }
}
