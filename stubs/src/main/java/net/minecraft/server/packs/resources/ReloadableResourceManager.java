// Stand-in for Minecraft's ReloadableResourceManager: serves <assets|data>/<namespace>/<path> from the class path (each class-path root is a pack).
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader classLoader = ReloadableResourceManager.class.getClassLoader();

    public ReloadableResourceManager(PackType type) {
        this.type = type;
    }

    private String fileName(ResourceLocation location) {
        return this.type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = this.classLoader.getResource(fileName(location));
        return url == null ? Optional.empty() : Optional.of(resource(url));
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        try {
            Enumeration<URL> urls = this.classLoader.getResources(fileName(location));
            while (urls.hasMoreElements()) {
                stack.add(resource(urls.nextElement()));
            }
        } catch (IOException ignored) {
            return List.of();
        }
        // The class loader lists the first root first; the first wins, so it goes last.
        Collections.reverse(stack);
        return stack;
    }

    private static Resource resource(URL url) {
        String file = url.toString();
        String root = file.contains("!/") ? file.substring(0, file.indexOf("!/")) : file;
        return new Resource(root, url::openStream);
    }

    /** The folder names under assets/ (or data/) in every class-path root. */
    @Override
    public Set<String> getNamespaces() {
        // Only file folders and jars on the class path are scanned, sorted by name; Minecraft's
        // namespaces come from its loaded packs.
        Set<String> namespaces = new TreeSet<>();
        String prefix = this.type.getDirectory() + "/";
        try {
            Enumeration<URL> roots = this.classLoader.getResources(this.type.getDirectory());
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    String[] names = new File(root.toURI()).list((folder, name) -> new File(folder, name).isDirectory());
                    if (names != null) {
                        Collections.addAll(namespaces, names);
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    URLConnection connection = root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            int end = name.indexOf('/', prefix.length());
                            if (name.startsWith(prefix) && end > prefix.length()) {
                                namespaces.add(name.substring(prefix.length(), end));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException ignored) {
            // Whatever was found so far.
        }
        return namespaces;
    }
}
