/*
 * Starts the library on an empty watched folder with a 100 ms monitor interval and moves a
 * finished plugin folder in. It expects the plugin to appear in the list and be fetchable by type,
 * then deletes the folder and expects the plugin to disappear. waitFor polls so that the monitor's
 * delay does not fail the test.
 */
package com.obvono.dipper.spi.auto;

import static com.obvono.dipper.spi.auto.PluginFixture.descriptor;
import static com.obvono.dipper.spi.auto.PluginFixture.info;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvono.dipper.spi.plugin.Plugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.FileSystemUtils;

/**
 * Plugin folders added to or removed from a watched plugin path after start-up.
 */
class FileMonitorTest {

    @TempDir
    Path tmp;

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about ten seconds, then one last check gives the result.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    private static boolean loaded() {
        return PluginManager.getPluginList().stream().anyMatch(d -> "sqlite".equals(d.getPluginInfo().getEngine()));
    }

    @Test
    void pluginFolderCopiedIntoOrRemovedFromAWatchedPathIsLoadedOrUnloaded() throws Exception {
        Path watched = Files.createDirectories(tmp.resolve("watched"));
        // Built outside the watched folder, so the monitor only meets it complete, when the move
        // below lands it.
        Path staged = PluginFixture.spiPlugin(tmp.resolve("staging"), "sqlite", descriptor("acme", "1.0", "sqlite", "3"));
        try (AnnotationConfigApplicationContext context = PluginFixture.start("spi.plugin.path", watched.toString(),
                "spi.plugin.monitor.interval", "100")) {
            // Nothing is loaded yet because the watched folder starts empty.
            assertEquals(0, PluginManager.getPluginList().size());
            Path plugin = Files.move(staged, watched.resolve("sqlite"));
            assertTrue(waitFor(FileMonitorTest::loaded));
            Plugin found = PluginManager.getPlugin(info("acme", "1.0", "sqlite", "3"), Plugin.class);
            assertEquals("sqlite", found.getEngine());

            FileSystemUtils.deleteRecursively(plugin);
            assertTrue(waitFor(() -> !loaded()));
        }
    }
}
