/*
 * Each test builds a fresh plugin root with one folder declaring versions 8.0 and 5.7. It then
 * starts its own context with a ten-minute monitor interval, and the context is closed after the
 * test. The tests exercise instance creation, listing and lookup, adding and reloading folders,
 * deleting into a backup folder, and broadcasting lifecycle events through PluginManager's static
 * calls. Every test must set context, because stop closes it without a null check.
 */
package com.obvono.dipper.spi.auto;

import static com.obvono.dipper.spi.auto.PluginFixture.descriptor;
import static com.obvono.dipper.spi.auto.PluginFixture.info;
import static com.obvono.dipper.spi.auto.PluginFixture.spiPlugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.AbstractPlugin;
import com.obvono.dipper.spi.plugin.PluginDescribe;
import com.obvono.dipper.spi.plugin.PluginLifeCycle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.FileSystemUtils;

/**
 * The plugin management calls on a started application.
 */
class PluginManagementTest {

    /**
     * Matches the 8.0 entry of the per-test folder, whose descriptor declares 8.0,5.7.
     */
    private static final EngineApplyPluginInfo MYSQL = info("acme", "1.0", "mysql", "8.0");

    @TempDir
    Path tmp;

    private Path root;

    private AnnotationConfigApplicationContext context;

    @BeforeEach
    void createPlugin() throws Exception {
        // A subfolder of the temp dir, so the later, backup and unwatched paths can sit beside it
        // outside the plugin root.
        root = tmp.resolve("plugins");
        spiPlugin(root, "mysql", descriptor("acme", "1.0", "mysql", "8.0,5.7"));
    }

    @AfterEach
    void stop() {
        context.close();
    }

    /**
     * Passing an empty string sets no usable backup folder, which the delete-without-backup test
     * depends on.
     */
    private void start(String backupDir) {
        context = PluginFixture.start("spi.plugin.path", root.toString(), "spi.plugin.backup.dir", backupDir,
                "spi.plugin.monitor.interval", "600000");
    }

    /**
     * Engine plus version for each entry, sorted so that assertions do not depend on load order.
     */
    private static List<String> versions() {
        return PluginManager.getPluginList().stream().map(d -> d.getPluginInfo().getEngine() + d.getPluginInfo().getEngineVersion())
                .sorted().collect(Collectors.toList());
    }

    /**
     * Lives on the test classpath, not in a plugin jar; initialize is expected to configure it
     * from the descriptor all the same.
     */
    public static class Concrete extends AbstractPlugin {
    }

    @Test
    void initializeMakesANewConfiguredInstanceEachCall() {
        start("");
        Concrete first = PluginManager.initialize(MYSQL, Concrete.class);
        // Two calls must give distinct instances, each set up from the descriptor.
        assertNotSame(first, PluginManager.initialize(MYSQL, Concrete.class));
        assertEquals("mysql", first.getEngine());
        // The engine version holds the descriptor's whole version string, not the 8.0 used for
        // lookup.
        assertEquals("8.0,5.7", first.getEngineVersion());
        // An engine with no loaded plugin is refused.
        assertThrows(IllegalArgumentException.class, () -> PluginManager.initialize(info("acme", "1.0", "db2", "1"), Concrete.class));
    }

    @Test
    void pluginListHasOneEntryPerEngineVersionAndUnknownPluginsAreReported() {
        start("");
        List<PluginDescribe> list = PluginManager.getPluginList();
        // One folder declaring two versions yields two list entries, both pointing at that same
        // folder.
        assertEquals(2, list.size());
        for (PluginDescribe describe : list) {
            assertEquals(root.resolve("mysql").toString(), describe.getPluginPath());
            assertTrue(describe.getLastModifyTime() > 0);
        }
        assertEquals(Arrays.asList("vendor: acme,vendorVersion: 1.0,engineVersion:8.0", "vendor: acme,vendorVersion: 1.0,engineVersion:5.7"),
                PluginManager.getSupportedVersion("MySQL"));
        assertEquals(root.resolve("mysql").toString(), PluginManager.getPluginClassloader(MYSQL).getRootPath());
        EngineApplyPluginInfo unknown = info("acme", "1.0", "mysql", "9");
        // With false as second argument an unknown version gives null; the one-argument form
        // throws instead.
        assertNull(PluginManager.getPluginClassloader(unknown, false));
        assertThrows(IllegalArgumentException.class, () -> PluginManager.getPluginClassloader(unknown));
    }

    @Test
    void addPluginsLoadsAFolderAddedWhileRunning() throws Exception {
        start("");
        Path added = spiPlugin(tmp.resolve("later"), "pg", descriptor("acme", "1.0", "pg", "15"));
        // The added folder lies outside the configured plugin root, and addPlugins loads it
        // anyway.
        PluginManager.addPlugins(Collections.singletonList(added.toString()));
        assertEquals("[mysql5.7, mysql8.0, pg15]", versions().toString());
    }

    @Test
    void reloadPluginsAppliesAnEditedDescriptorAndDropsAFolderGoneFromDisk() throws Exception {
        // Two more folders: one to delete before reloading, and one sharing engine and version 8.0
        // but with an empty vendor version.
        Path pg = spiPlugin(root, "pg", descriptor("acme", "1.0", "pg", "15"));
        spiPlugin(root, "mysql-other", descriptor("acme", "", "mysql", "8.0"));
        // Loaded as the extra folder, which the monitor does not watch, so only the call below reloads them.
        context = PluginFixture.start("spi.plugin.path", tmp.resolve("unwatched").toString(), "spi.plugin.extra.dir", root.toString(),
                "spi.plugin.monitor.interval", "600000");
        // The descriptor now declares 8.0 and 9.0 in place of 5.7, which the reload must pick up.
        Files.write(root.resolve("mysql/dipper-plugin.properties"), descriptor("acme", "1.0", "mysql", "8.0,9.0").getBytes());
        FileSystemUtils.deleteRecursively(pg);
        // The second info's folder is gone, so reloading drops it; the empty-vendor-version folder
        // is not named and stays loaded.
        PluginManager.reloadPlugins(Arrays.asList(MYSQL, info("acme", "1.0", "pg", "15")));
        // What remains: the untouched 8.0 with empty vendor version, plus 8.0 and 9.0 from the
        // edited descriptor, with 5.7 and 15 gone.
        assertEquals("[mysql8.0, mysql8.0, mysql9.0]", versions().toString());
        assertEquals(Arrays.asList("vendor: acme,vendorVersion: ,engineVersion:8.0", "vendor: acme,vendorVersion: 1.0,engineVersion:8.0",
                "vendor: acme,vendorVersion: 1.0,engineVersion:9.0"), PluginManager.getSupportedVersion("mysql"));
    }

    @Test
    void deletePluginMovesItsFolderIntoTheBackupFolder() throws Exception {
        start(tmp.resolve("backup").toString());
        // True once the folder has been moved into the backup folder and the plugin unloaded.
        assertTrue(PluginManager.deletePlugin(MYSQL, true));
        assertFalse(Files.exists(root.resolve("mysql")));
        String[] backups = tmp.resolve("backup").toFile().list();
        assertEquals(1, backups.length);
        // The backup is named after the folder, then a dash and digits.
        assertTrue(backups[0].matches("mysql-\\d+"), backups[0]);
        assertEquals(0, PluginManager.getPluginList().size());
        // A second delete finds no plugin and returns false instead of throwing.
        assertFalse(PluginManager.deletePlugin(MYSQL, true));
    }

    @Test
    void deletePluginWithoutABackupFolderThrows() {
        start("");
        // With no backup folder the delete fails with IOException, and the plugin folder stays on
        // disk.
        assertThrows(IOException.class, () -> PluginManager.deletePlugin(MYSQL, true));
        assertTrue(new File(root.resolve("mysql").toString()).exists());
    }

    @Test
    void lifeCycleEventReachesEveryListenerDespiteAFailingOne() {
        start("");
        // Life appends to this system property, which outlives a single test, so it is cleared
        // first.
        System.clearProperty("dipper.life");
        for (PluginLifeCycle.Event event : PluginLifeCycle.Event.values()) {
            // Broken throws on every event, yet each broadcast is still expected to return true.
            assertTrue(PluginManager.lifeCycleEvent(event));
        }
        // Life saw each event once, in the iteration order of Event.values().
        assertEquals("stop,start,suspend,recovery,", System.getProperty("dipper.life"));
    }
}
