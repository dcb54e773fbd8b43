/*
 * Bundles one URLClassLoader with the root path it loads from, the scan package, loaded
 * properties, plugin info and a last-modify time, and caches plugin classes by group name. Group
 * names are upper-cased both when stored and when looked up, so lookups ignore case. Both cache
 * methods synchronize on the wrapper, which guards the shared HashMap. Lombok @Data supplies the
 * accessors, and scanPackage, being final, gets only a getter.
 */
package com.obvono.dipper.spi.classloader;

import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.util.PluginHelper;
import lombok.Data;

import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * @description 类加载器包装类
 **/
@Data
public class ClassLoaderWrapper {

    /**
     * 扫描包 {@link com.obvono.dipper.spi.constants.PropertyConst#SPI_SCAN_PACKAGE}
     */
    private final String scanPackage;

    /**
     * 使用的类加载器
     *
     * @see URLClassLoader
     */
    private URLClassLoader classLoader;

    /**
     * 包含的类根地址
     */
    private String rootPath;

    /**
     * 加载的属性文件
     *
     * @see com.obvono.dipper.spi.constants.PropertyConst#PROPERTIES_FILE_NAME
     * @see com.obvono.dipper.spi.constants.PropertyConst#PROPERTIES_JSON_NAME
     */
    private Properties properties;

    /**
     * 插件类缓存
     * key-------插件名
     * value-----插件类
     */
    private Map<String, Class<? extends Plugin>> pluginCache;

    /**
     * 最后修改日期
     */
    private long lastModifyTime;

    /**
     * 对应插件信息
     */
    private EngineApplyPluginInfo pluginInfo;

    /**
     * 构造
     *
     * @param classLoader 类加载器
     * @param rootPath    包含的类根地址
     * @param scanPackage 扫描包
     */
    public ClassLoaderWrapper(URLClassLoader classLoader, String rootPath, String scanPackage) {
        this.classLoader = classLoader;
        this.rootPath = rootPath;
        this.scanPackage = scanPackage;
        // The cache starts empty and is filled only through addPluginClass.
        this.pluginCache = new HashMap<>();
    }

    @Override
    public String toString() {
        // With rootPath "/opt/plugins/a" and no pluginInfo yet, this yields "/opt/plugins/a:init";
        // once pluginInfo is set, the suffix is the key PluginHelper builds from it.
        return rootPath + ":" + (pluginInfo == null ? "init" : PluginHelper.getPluginKey(pluginInfo));
    }

    /**
     * 添加新的插件类
     *
     * @param groupName   分组名
     * @param pluginClass 插件类
     */
    public synchronized void addPluginClass(String[] groupName, Class<? extends Plugin> pluginClass) {
        // Every group in the array maps to the same class, and a group already present is
        // overwritten, so the last call for it wins.
        for (String group : groupName) {
            pluginCache.put(group.toUpperCase(), pluginClass);
        }
    }

    /**
     * 获取插件类
     *
     * @param groupName 分组名
     */
    public synchronized Class<? extends Plugin> getPluginClass(String groupName) {
        // A class added under "MySql" is found by "mysql"; an unknown group returns null.
        return pluginCache.get(groupName.toUpperCase());
    }
}
