// Stand-in for NeoForge's loader: the class loader of the game and mods, passing their class files through sponge-mixin's transformer with the configs of the mods' neoforge.mods.toml.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * The game layer: every class whose file sits in a directory of the class path (the build's
 * output: the stand-in host, the mod, the tests) is defined here, after the mixin transformer.
 * The JDK, this package, and the library jars (sponge-mixin, ASM, logging, JUnit, the event bus,
 * LWJGL, whose natives bind to one loader only) come from the parent, as NeoForge keeps libraries
 * out of its game layer. One per process: sponge-mixin's environment and side are global.
 */
public final class GameClassLoader extends ClassLoader {
    private static final String OWN_PACKAGE = GameClassLoader.class.getPackageName() + ".";
    private static GameClassLoader instance;

    private final Dist dist;
    private final Set<String> scenarios = ConcurrentHashMap.newKeySet();
    private IMixinTransformer transformer;

    private GameClassLoader(ClassLoader parent, Dist dist) {
        super("game", parent);
        this.dist = dist;
    }

    /** The game loader of this process, made on the first call, whose dist decides the mixin side. */
    public static synchronized GameClassLoader get(Dist dist) {
        if (instance == null) {
            instance = new GameClassLoader(GameClassLoader.class.getClassLoader(), dist);
            MixinBootstrap.init();
            instance.mixinConfigs().forEach(Mixins::addConfiguration);
            instance.transformer = ((LoaderMixinService) MixinService.getService()).createTransformer();
        } else if (instance.dist != dist) {
            throw new IllegalStateException("This process applies mixins for " + instance.dist + ", not " + dist);
        }
        return instance;
    }

    static GameClassLoader instance() {
        return instance;
    }

    String side() {
        return dist == Dist.CLIENT ? "CLIENT" : "SERVER";
    }

    /** The config of every [[mixins]] table of each META-INF/neoforge.mods.toml on the class path. */
    private List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            for (URL url : Collections.list(getParent().getResources("META-INF/neoforge.mods.toml"))) {
                String table = "";
                try (InputStream in = url.openStream()) {
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().map(String::strip).toList()) {
                        if (line.startsWith("[")) table = line;
                        else if (table.equals("[[mixins]]") && line.matches("config\\s*=\\s*\".+\"")) {
                            configs.add(line.substring(line.indexOf('"') + 1, line.length() - 1));
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return configs;
    }

    /** A class file from the class path; with gameOnly, null unless it belongs to the game layer. */
    byte[] classBytes(String name, boolean gameOnly) {
        if (gameOnly && name.startsWith(OWN_PACKAGE)) return null;
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null || gameOnly && !"file".equals(url.getProtocol())) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClass(name);
        if (loaded == null) {
            byte[] bytes = classBytes(name, true);
            if (bytes == null) return getParent().loadClass(name);
            if (scenarios.stream().noneMatch(scenario -> name.equals(scenario) || name.startsWith(scenario + "$"))) {
                bytes = transformer.transformClassBytes(name, name, bytes);
            }
            loaded = defineClass(name, bytes, 0, bytes.length);
        }
        if (resolve) resolveClass(loaded);
        return loaded;
    }

    /** Calls the static method of that name (any access) of the game's copy of className, with this loader as context loader. */
    public Object call(String className, String method, Object... args) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(this);
        try {
            for (Method candidate : loadClass(className).getDeclaredMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    candidate.setAccessible(true);
                    return candidate.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(className + "." + method);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * For tests: runs scenario.method() in the game with mixins applied, started once per process
     * through the game's own Launcher.start (dist, a temporary game directory). The scenario class
     * is test code, not game code: it is defined here untransformed, so it may sit in a mixin package.
     */
    public static void run(Dist dist, Class<?> scenario, String method) throws Throwable {
        GameClassLoader loader = get(dist);
        if (loader.loadClass(Launcher.class.getName()).getField("server").get(null) == null) {
            Object gameDist = loader.loadClass(Dist.class.getName()).getField(dist.name()).get(null);
            loader.call(Launcher.class.getName(), "start", gameDist, Files.createTempDirectory("filmcraft-mixin"));
        }
        loader.scenarios.add(scenario.getName());
        loader.call(scenario.getName(), method);
    }
}
