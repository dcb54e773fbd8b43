/*
 * Holds string keys and defaults for plugin loading: file names, load-mode values, keys read from
 * plugin properties, directory paths, the monitor interval, the scan package and ignored folders.
 * Several dotted keys sit beside a camel-case "ADAPTED" name. The default directories are built
 * with File.separator, so they follow the host's path style.
 */
package com.obvono.dipper.spi.constants;

import java.io.File;

/**
 * @description 配置类 - 相关属性
 **/
public class PropertyConst {

    /**
     * 属性文件名称
     */
    public static final String PROPERTIES_FILE_NAME = "dipper-plugin.properties";

    /**
     * json属性文件名称
     */
    public static final String PROPERTIES_JSON_NAME = "plugin.json";

    /**
     * 类加载方式
     */
    public static final String PLUGIN_LOAD_MODE = "plugin.load.mode";

    /**
     * SPI方式
     */
    public static final String PLUGIN_LOAD_MODE_SPI = "spi";

    /**
     * 反射方式
     */
    public static final String PLUGIN_LOAD_MODE_REFLECT = "reflect";

    /**
     * 列表分隔符
     */
    public static final String LIST_SEPERATOR = ",";


    /**
     * 插件名称
     */
    public static final String PLUGIN_NAME = "plugin.name";

    /**
     * 引擎厂商
     */
    public static final String VENDOR_NAME = "vendor.name";
    /**
     * Camel-case name paired with the dotted vendor.name key.
     */
    public static final String VENDOR_NAME_ADAPTED = "vendorName";

    /**
     * 引擎厂商版本
     */
    public static final String VENDOR_VERSION = "vendor.version";
    /**
     * Camel-case name paired with vendor.version.
     */
    public static final String VENDOR_VERSION_ADAPTED = "vendorVersion";

    /**
     * 引擎适配名称
     */
    public static final String ENGINE_NAME = "engine.name";
    /**
     * Camel-case name paired with engine.name.
     */
    public static final String ENGINE_NAME_ADAPTED = "engineName";

    /**
     * 引擎适配版本
     */
    public static final String ENGINE_ADAPTATION_VERSIONS = "engine.adaptation.versions";
    /**
     * Paired with engine.adaptation.versions, although its own name reads engineVersion.
     */
    public static final String ENGINE_VERSION_ADAPTED = "engineVersion";

    /**
     * 插件类
     */
    public static final String PLUGIN_CLASS = "class";

    /**
     * 优先级
     */
    public static final String PRIORITY = "priority";

    /**
     * 优先级-是
     */
    public static final String PRIORITY_TRUE = "1";


    /**
     * 插件jar加载路径
     */
    public static final String SPI_PLUGIN_PATH = "spi.plugin.path";
    /**
     * Resolves to "/opt/plugins" on Unix-style systems and "\opt\plugins" on Windows.
     */
    public static final String SPI_PLUGIN_PATH_DEFAULT = File.separator + "opt" + File.separator + "plugins";

    /**
     * 监听间隔
     */
    public static final String SPI_PLUGIN_MONITOR_INTERVAL = "spi.plugin.monitor.interval";
    /**
     * Boxed Long default for the interval key above, set to 10000.
     */
    public static final Long SPI_PLUGIN_MONITOR_INTERVAL_DEFAULT = 10000L;

    /**
     * Key for the package to scan; its default is SPI_SCAN_PACKAGE_DEFAULT below.
     */
    public static final String SPI_SCAN_PACKAGE = "spi.plugin.scanPackage";

    /**
     * Key for folders to skip; its default, SPI_IGNORE_FOLDER_DEFAULT, is a comma list matching
     * LIST_SEPERATOR.
     */
    public static final String SPI_IGNORE_FOLDER = "spi.plugin.ignoreFolder";


    /**
     * 额外的目录
     */
    public static final String SPI_EXTRA_DIR = "spi.plugin.extra.dir";
    /**
     * 备份目录
     */
    public static final String SPI_BACK_UP_DIR = "spi.plugin.backup.dir";

    /**
     * Built from the plugin path default, for example "/opt/plugins/extra", so changing that
     * default moves this directory too.
     */
    public static final String SPI_EXTRA_DIR_DEFAULT = SPI_PLUGIN_PATH_DEFAULT + File.separator + "extra";

    /**
     * Likewise "/opt/plugins/backup" on Unix-style systems.
     */
    public static final String SPI_BACK_UP_DIR_DEFAULT = SPI_PLUGIN_PATH_DEFAULT + File.separator + "backup";


    /**
     * 默认忽略的文件夹
     */
    public static final String SPI_IGNORE_FOLDER_DEFAULT = "resource,share,libs";

    /**
     * 默认扫描包
     */
    public static final String SPI_SCAN_PACKAGE_DEFAULT = "com.obvono.dipper";

    /**
     * Private so the constants class cannot be instantiated.
     */
    private PropertyConst() {

    }
}
