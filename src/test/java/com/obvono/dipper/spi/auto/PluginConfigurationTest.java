/*
 * Starts one context for the whole class over a temp folder holding a plugin.json plugin and a
 * properties-described plugin. It checks which class each one instantiates and what the
 * AbstractPlugin getters report from the descriptor. Separately it exercises PluginConf's typed
 * getters with defaults and bad values.
 */
package com.obvono.dipper.spi.auto;

import static com.obvono.dipper.spi.auto.PluginFixture.descriptor;
import static com.obvono.dipper.spi.auto.PluginFixture.info;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvono.dipper.spi.config.PluginConf;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.Plugin;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Plugins described by plugin.json, plugin configuration and the AbstractPlugin defaults.
 */
class PluginConfigurationTest {

    /**
     * The empty vendor version matches the empty vendorVersion written into the JSON descriptor.
     */
    private static final EngineApplyPluginInfo POSTGRES = info("acme", "", "postgres", "15");

    private static final EngineApplyPluginInfo MYSQL = info("acme", "1.0", "mysql", "8.0");

    @TempDir
    static Path tmp;

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startApplication() throws Exception {
        // The JSON descriptor names the class to create, Hello, which is not listed in the jar's
        // service file.
        PluginFixture.plugin(tmp, "postgres", "plugin.json", "{\"vendorName\":\"acme\",\"vendorVersion\":\"\",\"name\":\"postgres\","
                + "\"engineVersion\":\"15\",\"class\":\"" + PluginFixture.PKG + ".Hello\"}");
        // The trailing priority=1 line is what the priority assertion below reads back as true.
        PluginFixture.spiPlugin(tmp, "mysql", descriptor("acme", "1.0", "mysql", "8.0, 5.7") + "priority=1\n");
        // A 600000 ms interval is ten minutes, which keeps the folder monitor idle for the length
        // of the tests.
        context = PluginFixture.start("spi.plugin.path", tmp.toString(), "spi.plugin.monitor.interval", "600000");
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void getPluginOfAJsonPluginReturnsTheNamedClassConfigured() {
        Plugin plugin = PluginManager.getPlugin(POSTGRES, Plugin.class);
        assertEquals(PluginFixture.PKG + ".Hello", plugin.getClass().getName());
        // The instance must come from this plugin's own class loader, because Hello exists only
        // inside the plugin jar.
        assertSame(PluginManager.getPluginClassloader(POSTGRES).getClassLoader(), plugin.getClass().getClassLoader());
        assertEquals("postgres", plugin.getEngine());
        assertEquals("15", plugin.getEngineVersion());
    }

    @Test
    void abstractPluginDefaultsComeFromTheDescriptor() {
        Plugin spi = PluginManager.getPlugin(MYSQL, Plugin.class);
        assertEquals("mysql", spi.getName());
        assertEquals("acme", spi.getVendor());
        assertEquals("1.0", spi.getVendorVersion());
        // Versions are split on the comma without trimming, so "8.0, 5.7" yields "8.0" and " 5.7".
        assertEquals(Arrays.asList("8.0", " 5.7"), spi.getAdaptedEngineVersions());
        assertTrue(spi.isPriority());
        // The JSON descriptor has no priority entry, and that plugin is expected to report false.
        assertFalse(PluginManager.getPlugin(POSTGRES, Plugin.class).isPriority());
    }

    @Test
    void pluginConfGettersApplyDefaultsAndRejectMissingOrNonNumericValues() {
        Map<String, Object> map = new HashMap<>();
        map.put("s", "text");
        map.put("n", "42");
        map.put("b", "TRUE");
        PluginConf conf = new PluginConf(map);
        assertEquals("text", conf.getStrVar("s"));
        assertEquals("dflt", conf.getStrVar("x", "dflt"));
        // The string "42" parses to 42, and a missing key takes the given default.
        assertEquals(42, conf.getIntVar("n"));
        assertEquals(7, conf.getIntVar("x", 7));
        assertEquals(42L, conf.getLongVar("n", 1L));
        assertEquals(9L, conf.getLongVar("x", 9L));
        assertTrue(conf.getBooleanVar("b", false));
        assertTrue(conf.getBooleanVar("x", true));
        // "TRUE" counts as true, so case is ignored, while "42" is not a true value and gives
        // false even though the default is true.
        assertFalse(conf.getBooleanVar("n", true));
        // Without a default a missing key throws, and a non-numeric value throws even when a
        // default is given.
        assertThrows(IllegalArgumentException.class, () -> conf.getStrVar("x"));
        assertThrows(IllegalArgumentException.class, () -> conf.getIntVar("x"));
        assertThrows(IllegalArgumentException.class, () -> conf.getIntVar("s"));
        assertThrows(IllegalArgumentException.class, () -> conf.getIntVar("s", 1));
        assertThrows(IllegalArgumentException.class, () -> conf.getLongVar("s", 1L));
    }
}
