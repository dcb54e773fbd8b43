package com.obvono.dipper.spi.auto;

import com.obvono.dipper.spi.constants.PropertyConst;

import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

public class PluginManagerConfigure {

    @Bean
    public PluginManager pluginManager(Environment environment) {
        String pluginPath = environment.getProperty("spi.plugin.path", PropertyConst.SPI_PLUGIN_PATH_DEFAULT);
        // The value is converted to Long, so a non-numeric property fails bean creation.
        Long monitorInterVal = environment.getProperty("spi.plugin.monitor.interval", Long.class, PropertyConst.SPI_PLUGIN_MONITOR_INTERVAL_DEFAULT);
        String spiScanPackage = environment.getProperty("spi.plugin.scanPackage", "com.obvono.dipper");
        // A comma-separated list of folder names to skip while scanning; it is split in the
        // PluginManager constructor.
        String ignoreFolder = environment.getProperty("spi.plugin.ignoreFolder", "resource,share,libs");
        String extraDir = environment.getProperty("spi.plugin.extra.dir", PropertyConst.SPI_EXTRA_DIR_DEFAULT);
        String backupDir = environment.getProperty("spi.plugin.backup.dir", PropertyConst.SPI_BACK_UP_DIR_DEFAULT);
        return new PluginManager(pluginPath, monitorInterVal, spiScanPackage, ignoreFolder, backupDir, extraDir);
    }
}
