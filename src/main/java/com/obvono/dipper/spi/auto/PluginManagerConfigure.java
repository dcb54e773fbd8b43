/*
 * Spring bean method that reads the SPI plugin settings from the Environment, falling back to the
 * PropertyConst defaults, and builds the PluginManager that EnablePlugin imports. The monitor
 * interval is converted to Long by the Environment. Spring then runs the manager's @PostConstruct
 * init, which loads the plugins.
 */
package com.obvono.dipper.spi.auto;

import com.obvono.dipper.spi.constants.PropertyConst;

import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

public class PluginManagerConfigure {

    @Bean
    public PluginManager pluginManager(Environment environment) {
        String pluginPath = environment.getProperty(PropertyConst.SPI_PLUGIN_PATH, PropertyConst.SPI_PLUGIN_PATH_DEFAULT);
        Long monitorInterval = environment.getProperty(PropertyConst.SPI_PLUGIN_MONITOR_INTERVAL, Long.class, PropertyConst.SPI_PLUGIN_MONITOR_INTERVAL_DEFAULT);
        String spiScanPackage = environment.getProperty(PropertyConst.SPI_SCAN_PACKAGE, PropertyConst.SPI_SCAN_PACKAGE_DEFAULT);
        String ignoreFolder = environment.getProperty(PropertyConst.SPI_IGNORE_FOLDER, PropertyConst.SPI_IGNORE_FOLDER_DEFAULT);
        String extraDir = environment.getProperty(PropertyConst.SPI_EXTRA_DIR, PropertyConst.SPI_EXTRA_DIR_DEFAULT);
        String backupDir = environment.getProperty(PropertyConst.SPI_BACK_UP_DIR, PropertyConst.SPI_BACK_UP_DIR_DEFAULT);
        // The constructor takes the backup directory before the extra directory, the reverse of
        // the order they are read above.
        return new PluginManager(pluginPath, monitorInterval, spiScanPackage, ignoreFolder, backupDir, extraDir);
    }
}
