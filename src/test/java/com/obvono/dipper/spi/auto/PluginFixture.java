/*
 * Compiles a handful of plugin classes from inline source into one jar, which is built once per
 * JVM and then copied into each plugin folder. Descriptors are written beside the jar in either
 * properties or JSON form. start builds a Spring context from a property map and an EnablePlugin
 * configuration, then refreshes it, which loads the configured folders before any assertion runs.
 */
package com.obvono.dipper.spi.auto;

import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.Plugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

/**
 * Builds plugin folders for the tests and starts the library the way an application does. The plugin classes are
 * compiled here, so they are found only through each plugin's own class loader.
 */
final class PluginFixture {

    /**
     * Package of every compiled plugin class; tests build expected class names from it.
     */
    static final String PKG = "com.obvono.dipper.testplugin";

    /**
     * Each pair is a simple class name and its source body, and the package line is added when the
     * file is written. Greeter carries group and method annotations with thresholds. Life appends
     * each lifecycle call to a system property, and Broken throws from every lifecycle call.
     * Orphan extends Missing, which is kept out of the jar.
     */
    private static final String[][] SOURCES = {
            {"Greeter", "@com.obvono.dipper.spi.auto.PluginGroup(value = {\"greet\", \"Hello\"}, threshold = 3)\n"
                    + "public class Greeter extends com.obvono.dipper.spi.plugin.AbstractPlugin {\n"
                    + "  @com.obvono.dipper.spi.auto.PluginMethod(value = \"hi\", threshold = 5)\n"
                    + "  public String hello(java.util.Map<String, Object> req) { return \"hi \" + req.get(\"name\") + \" from \" + getEngine(); }\n"
                    + "  @com.obvono.dipper.spi.auto.PluginMethod public String echo(String raw) { return raw; }\n"
                    + "  public String plain(String raw) { return \"plain \" + raw; }\n}"},
            {"Hello", "public class Hello extends com.obvono.dipper.spi.plugin.AbstractPlugin {}"},
            {"Life", "public class Life implements com.obvono.dipper.spi.plugin.PluginLifeCycle {\n"
                    + "  static void record(String e) { System.setProperty(\"dipper.life\", System.getProperty(\"dipper.life\", \"\") + e + \",\"); }\n"
                    + "  public void start() { record(\"start\"); } public void stop() { record(\"stop\"); }\n"
                    + "  public void suspend() { record(\"suspend\"); } public void recovery() { record(\"recovery\"); }\n}"},
            {"Broken", "public class Broken implements com.obvono.dipper.spi.plugin.PluginLifeCycle {\n"
                    + "  public void start() { throw new IllegalStateException(); } public void stop() { throw new IllegalStateException(); }\n"
                    + "  public void suspend() { throw new IllegalStateException(); } public void recovery() { throw new IllegalStateException(); }\n}"},
            {"Missing", "public class Missing {}"},
            {"Orphan", "@com.obvono.dipper.spi.auto.PluginGroup(\"orphan\")\npublic class Orphan extends Missing {}"}};

    /**
     * Null until the first pluginJar call builds the jar; after that the same path is handed out.
     */
    private static Path jar;

    private PluginFixture() {
    }

    static EngineApplyPluginInfo info(String vendor, String vendorVersion, String engine, String engineVersion) {
        return new EngineApplyPluginInfo(vendor, vendorVersion, engine, engineVersion);
    }

    static String descriptor(String vendor, String vendorVersion, String engine, String versions) {
        // Each line ends with the platform separator from %n, and versions is written as given, so
        // spaces after commas reach the plugin unchanged.
        return String.format("vendor.name=%s%nvendor.version=%s%nengine.name=%s%nengine.adaptation.versions=%s%n", vendor, vendorVersion, engine, versions);
    }

    /**
     * A plugin folder: the test plugin jar plus the descriptor under the given file name.
     */
    static Path plugin(Path parent, String name, String descriptorName, String descriptor) throws Exception {
        // createDirectories also creates missing parents, so callers can pass fresh or nested
        // paths such as nest or later.
        Path dir = Files.createDirectories(parent.resolve(name));
        // Files.copy without options fails if plugin.jar already exists, so each folder name can
        // be used once per parent.
        Files.copy(pluginJar(), dir.resolve("plugin.jar"));
        Files.write(dir.resolve(descriptorName), descriptor.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    static Path spiPlugin(Path parent, String name, String descriptor) throws Exception {
        // Properties-style plugins always use this descriptor name; JSON plugins call plugin
        // directly with plugin.json.
        return plugin(parent, name, "dipper-plugin.properties", descriptor);
    }

    /**
     * Starts a Spring context with an {@link EnablePlugin} configuration and the given spi.plugin.* properties; the
     * static instance is reset first, so this context's manager serves the static calls.
     */
    static AnnotationConfigApplicationContext start(String... keyValues) {
        PluginManager.instance = null;
        Map<String, Object> properties = new HashMap<>();
        // Arguments come as key then value, so an odd count throws ArrayIndexOutOfBoundsException
        // when the last value is read.
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.put(keyValues[i], keyValues[i + 1]);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Added first, so these values win over any other property source with the same key,
        // system properties included.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.register(Config.class);
        context.refresh();
        return context;
    }

    /**
     * The null check runs under the class lock, so concurrent callers build the jar only once.
     */
    private static synchronized Path pluginJar() throws Exception {
        if (jar != null) {
            return jar;
        }
        // The build folder is never deleted, so the cached jar stays readable for the rest of the
        // run.
        Path work = Files.createTempDirectory("dipper-plugin-build");
        Path src = Files.createDirectories(work.resolve("src"));
        Path classes = Files.createDirectories(work.resolve("classes"));
        StringBuilder args = new StringBuilder();
        for (String[] source : SOURCES) {
            Path file = src.resolve(source[0] + ".java");
            Files.write(file, ("package " + PKG + ";\n" + source[1]).getBytes(StandardCharsets.UTF_8));
            // Each source path goes on its own line of an argument file, which the compiler reads
            // through the @ argument.
            args.append(file).append('\n');
        }
        // The classpath is only where the library's own classes live, so the sources see its
        // annotations and base types but not the test classes.
        String classpath = Paths.get(Plugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Null streams send compiler output to the console; a non-zero return code means a source
        // failed to compile.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", classpath, "@" + Files.write(work.resolve("files"), args.toString().getBytes()));
        if (rc != 0) {
            throw new IllegalStateException("plugin sources do not compile");
        }
        jar = work.resolve("plugin.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            // Orphan's superclass is left out, as in a plugin jar whose dependency is missing.
            for (Path file : files.filter(f -> Files.isRegularFile(f) && !f.endsWith("Missing.class")).collect(Collectors.toList())) {
                // Entry names are relative to the classes folder and use forward slashes, as jar
                // entries need, even on Windows.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
            }
            // The service file registers only Greeter as a Plugin provider, which is why lookup by
            // type returns Greeter.
            out.putNextEntry(new JarEntry("META-INF/services/" + Plugin.class.getName()));
            out.write((PKG + ".Greeter\n").getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    /**
     * Its only job is to bring EnablePlugin into each started context.
     */
    @Configuration
    @EnablePlugin
    static class Config {
    }
}
