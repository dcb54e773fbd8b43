/*
 * Shares one context across the class. It is started over two comma-separated plugin roots and an
 * extra folder, with the outer configuration folder set through the SHUXI_CONF_PATH system
 * property. The tests check which folders load and which are skipped, and how plugins are fetched
 * by type and by group. They also check how a PluginParameter resolves to a method with its
 * threshold, which is then run through a new executor. The property is cleared and the context
 * closed once all tests are done.
 */
package com.obvono.dipper.spi.auto;

import static com.obvono.dipper.spi.auto.PluginFixture.descriptor;
import static com.obvono.dipper.spi.auto.PluginFixture.info;
import static com.obvono.dipper.spi.auto.PluginFixture.spiPlugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginDefinition;
import com.obvono.dipper.spi.plugin.PluginExecutorFactory;
import com.obvono.dipper.spi.plugin.PluginParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Start-up, loading, getting plugins by type and by group, and resolving and running a plugin
 * method, on one started application, with the error paths they rest on.
 */
class PluginManagerTest {

    private static final EngineApplyPluginInfo MYSQL = info("acme", "1.0", "mysql", "8.0");

    @TempDir
    static Path tmp;

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startApplication() throws Exception {
        // The folder name contains a space, and its plugins are still expected to load.
        Path root = tmp.resolve("plugin root");
        spiPlugin(root, "mysql", descriptor("acme", "1.0", "mysql", "8.0,5.7"));
        // One level below the root; the expected listing shows it loaded.
        spiPlugin(root.resolve("nest"), "pg", descriptor("acme", "1.0", "pg", "15"));
        // Placed under libs, and the expected listing omits it, so that folder is skipped.
        spiPlugin(root.resolve("libs"), "ignored", descriptor("acme", "1.0", "ignored", "1"));
        // Has no engine.name line, and this folder is expected to be skipped.
        spiPlugin(root, "broken", "vendor.name=acme\nvendor.version=1.0\nengine.adaptation.versions=1\n");
        // Same engine as the first folder, but with an empty vendor version and version 8.1; the
        // fallback lookup below reaches it.
        spiPlugin(root, "fallback", descriptor("acme", "", "mysql", "8.1"));
        // Has no vendor.version line at all, yet it is expected in the listing.
        spiPlugin(root, "no-vendor-version", "vendor.name=acme\nengine.name=db2\nengine.adaptation.versions=11\n");
        // A null vendorVersion in JSON still loads, as the expected listing shows.
        PluginFixture.plugin(root, "null-field", "plugin.json", "{\"vendorName\":\"acme\",\"vendorVersion\":null,\"name\":\"h2\","
                + "\"engineVersion\":\"2\",\"class\":\"" + PluginFixture.PKG + ".Hello\"}");
        spiPlugin(tmp.resolve("second"), "oracle", descriptor("acme", "1.0", "oracle", "19"));
        spiPlugin(tmp.resolve("extra"), "redis", descriptor("acme", "1.0", "redis", "7"));
        Path conf = Files.createDirectories(tmp.resolve("conf/plugin"));
        // Named vendor-vendorVersion-engine-engineVersion for the 5.7 entry, yet the 8.0 lookup
        // below sees its key, so both versions of that folder share it.
        Files.write(conf.resolve("acme-1.0-mysql-5.7.properties"), "outer.key=merged\n".getBytes());
        System.setProperty("SHUXI_CONF_PATH", tmp.resolve("conf").toString());
        // Both roots are loaded, and then the extra folder.
        context = PluginFixture.start("spi.plugin.path", root + "," + tmp.resolve("second"),
                "spi.plugin.extra.dir", tmp.resolve("extra").toString(), "spi.plugin.monitor.interval", "600000");
    }

    @AfterAll
    static void stop() {
        System.clearProperty("SHUXI_CONF_PATH");
        context.close();
    }

    private static List<String> engines() {
        return PluginManager.getPluginList().stream().map(d -> d.getPluginInfo().getEngine() + d.getPluginInfo().getEngineVersion())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void startLoadsEveryPluginPathThenTheExtraFolder() {
        // The bean Spring created is the one behind the static calls.
        assertSame(PluginManager.instance, context.getBean(PluginManager.class));
        assertTrue(engines().containsAll(Arrays.asList("oracle19", "redis7", "mysql8.0")), engines().toString());
    }

    @Test
    void loadSearchesOneLevelDownSkipsIgnoredAndBrokenFoldersAndMergesOuterConfiguration() throws Exception {
        // Sorted engine plus version: the ignored and broken folders are absent, the nested and
        // fallback ones present, and the first folder gives two entries.
        assertEquals("[db211, h22, mysql5.7, mysql8.0, mysql8.1, oracle19, pg15, redis7]", engines().toString());
        Plugin plugin = PluginManager.getPlugin(MYSQL, Plugin.class);
        assertEquals("merged", plugin.getPluginConf().getStrVar("outer.key"));
        // Each descriptor is closed once read: none is among this process's open files (/proc on Linux).
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String open = fd.getCanonicalPath();
            assertFalse(open.endsWith("dipper-plugin.properties") || open.endsWith("plugin.json"), open);
        }
    }

    @Test
    void getPluginByTypeReturnsTheConfiguredServiceProvider() {
        Plugin plugin = PluginManager.getPlugin(MYSQL, Plugin.class);
        assertEquals(PluginFixture.PKG + ".Greeter", plugin.getClass().getName());
        assertSame(PluginManager.getPluginClassloader(MYSQL).getClassLoader(), plugin.getClass().getClassLoader());
        assertEquals("acme", plugin.getVendor());
        assertEquals("8.0,5.7", plugin.getEngineVersion());

        // With true as third argument, vendor version 9.9 has no match and the lookup falls back
        // to the entry whose vendor version is empty.
        Plugin fallback = PluginManager.getPlugin(info("acme", "9.9", "mysql", "8.1"), Plugin.class, true);
        assertEquals("", fallback.getVendorVersion());
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> PluginManager.getPlugin(info("acme", "1.0", "mysql", "9"), Plugin.class));
        // The refusal message lists the supported versions, 5.7 among them.
        assertTrue(unknown.getMessage().contains("engineVersion:5.7"), unknown.getMessage());
    }

    @Test
    void getPluginByGroupIgnoresCaseAndMakesNewInstances() {
        Plugin first = PluginManager.getPlugin(MYSQL, "greet");
        // Group names match regardless of case; Greeter's annotation declares both greet and
        // Hello.
        Plugin second = PluginManager.getPlugin(MYSQL, "HELLO");
        assertEquals(PluginFixture.PKG + ".Greeter", first.getClass().getName());
        // Each group lookup makes a new instance.
        assertNotSame(first, second);
        assertThrows(IllegalArgumentException.class, () -> PluginManager.getPlugin(MYSQL, "nothing"));
        // Both an unknown group and a known group for an engine without plugins are refused.
        assertThrows(IllegalArgumentException.class, () -> PluginManager.getPlugin(info("acme", "1.0", "db2", "1"), "greet"));
    }

    /**
     * Resolves against MYSQL, checks the resolved threshold, then runs the method through a fresh
     * executor.
     */
    private static Object run(PluginParameter parameter, long threshold) throws Exception {
        PluginDefinition definition = PluginManager.resolvePlugin(MYSQL, parameter);
        assertEquals(threshold, definition.threshold());
        return PluginExecutorFactory.createExecutor().execute(definition);
    }

    @Test
    void resolvePluginFindsTheMethodParsesTheRequestAndRunsIt() throws Exception {
        // Threshold 5 comes from hi's own annotation, and the JSON request is parsed into the Map
        // parameter.
        assertEquals("hi bob from mysql", run(new PluginParameter("hi", "greet", "{\"name\":\"bob\"}", null), 5));
        // echo's annotation sets no threshold, so 1 is expected, and its String parameter receives
        // the raw request text.
        assertEquals("{\"raw\":1}", run(new PluginParameter("echo", "greet", "{\"raw\":1}", null), 1));
        // plain has no PluginMethod annotation, yet it is found by name and takes the group's
        // threshold of 3.
        assertEquals("plain x", run(new PluginParameter("plain", "greet", "x", null), 3));
        // With no group but Plugin.class as target, the type lookup reaches Greeter, and the
        // threshold is 1.
        assertEquals("plain y", run(new PluginParameter("plain", null, "y", Plugin.class), 1));
    }

    @Test
    void resolvePluginRefusesEmptyRequestsUnknownMethodsAndMissingTargets() {
        // Refused in turn: an empty request, an unknown method name, and a parameter with neither
        // group nor target type.
        assertThrows(IllegalArgumentException.class, () -> PluginManager.resolvePlugin(MYSQL, new PluginParameter("hi", "greet", "", null)));
        assertThrows(IllegalArgumentException.class, () -> PluginManager.resolvePlugin(MYSQL, new PluginParameter("none", "greet", "{}", null)));
        assertThrows(IllegalArgumentException.class, () -> PluginManager.resolvePlugin(MYSQL, new PluginParameter("hi", null, "{}", null)));
    }
}
