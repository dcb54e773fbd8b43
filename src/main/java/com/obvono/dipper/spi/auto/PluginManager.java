/*
 * Manages plugins that a ClassLoaderManager loads from the configured directories into per-plugin
 * class loaders, and hands out plugin instances, class loaders and descriptions for an
 * EngineApplyPluginInfo. The constructor only parses settings; init() registers the first
 * initialized object as the static instance, configures the ClassLoaderManager, builds the
 * resolver, loads plugins, then starts a FileMonitor whose change callback is reloadPlugin. The
 * static API works on that shared instance, and most of it runs under the lock shared with
 * PluginHelper, so loading, reloading, removal and lookups are serialized. Lookups that call
 * checkInit fail until init() has finished.
 */
package com.obvono.dipper.spi.auto;

import com.obvono.dipper.spi.classloader.ClassLoaderWrapper;
import com.obvono.dipper.spi.constants.InstanceConst;
import com.obvono.dipper.spi.constants.PropertyConst;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.manager.ClassLoaderManager;
import com.obvono.dipper.spi.monitor.FileMonitor;
import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginDefinition;
import com.obvono.dipper.spi.plugin.PluginDescribe;
import com.obvono.dipper.spi.plugin.PluginLifeCycle;
import com.obvono.dipper.spi.plugin.PluginParameter;
import com.obvono.dipper.spi.plugin.PluginResolver;
import com.obvono.dipper.spi.plugin.PluginResolverFactory;
import com.obvono.dipper.spi.plugin.impl.DefaultPluginResolverFactory;
import com.obvono.dipper.spi.util.InstanceResolver;
import com.obvono.dipper.spi.util.PluginHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 插件逻辑管理器
 */
public class PluginManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginManager.class);

    /**
     * Set by the first init() call and never replaced afterwards; static methods read it directly,
     * and only those calling checkInit reject use before initialization.
     */
    static PluginManager instance;

    /**
     * 忽略的文件目录（扫描包的时候忽略这些目录）
     */
    private final Set<String> ignoreFolderSet;

    /**
     * 插件根目录
     */
    private List<String> pluginPathList;

    /**
     * 备份目录
     */
    private final String backupDir;
    /**
     * 外置插件目录
     */
    private final String extraDir;

    /**
     * 插件变更/修改监听
     */
    private Long interval;

    /**
     * 全包名：扫描特定类的时候需要
     */
    private String scanPackage;

    /**
     * 资源解析器工厂
     */
    private PluginResolverFactory pluginResolverFactory;

    /**
     * 资源解析者
     */
    private PluginResolver pluginResolver;

    /**
     * 插件管理器是否初始化完成
     */
    private boolean init;


    /**
     * Same lock object as PluginHelper.LOCK. Acquisitions nest here: reloadPlugins holds it while
     * getPluginClassloader and reloadPlugin take it again, and the two-argument getPlugin holds it
     * while calling the three-argument one.
     */
    private static final Lock LOCK = PluginHelper.LOCK;

    /**
     * 类加载器管理器
     */
    private ClassLoaderManager classLoaderManager;

    public PluginManager(String pluginPath) {
        this(pluginPath, null);
    }

    public PluginManager(String pluginPath, Long interval) {
        this(pluginPath, interval, null);
    }

    public PluginManager(String pluginPath, Long interval, String scanPackage) {
        this(pluginPath, interval, scanPackage, null);
    }

    public PluginManager(String pluginPath, Long interval, String scanPackage, String ignoreFolder) {
        this(pluginPath, interval, scanPackage, ignoreFolder, null, null);
    }

    /**
     * Plugin paths and ignored folders are split on PropertyConst.LIST_SEPERATOR, so a string with
     * two separated entries becomes a two-element collection; null gives an empty list or set. The
     * path list comes from Arrays.asList, so it is fixed-size. Empty backup or extra directories
     * are only logged, not rejected.
     */
    public PluginManager(String pluginPath, Long interval, String scanPackage, String ignoreFolder, String backupDir, String extraDir) {
        this.pluginPathList = pluginPath != null ? Arrays.asList(pluginPath.split(PropertyConst.LIST_SEPERATOR)) : new ArrayList<>(0);
        this.interval = interval;
        this.scanPackage = scanPackage;
        this.ignoreFolderSet = ignoreFolder != null ? new HashSet<>(Arrays.asList(ignoreFolder.split(PropertyConst.LIST_SEPERATOR))) : new HashSet<>(1);
        this.backupDir = backupDir;
        this.extraDir = extraDir;
        if (null == this.backupDir || this.backupDir.trim().isEmpty()) {
            LOGGER.info("backupDir is empty...");
        }
        if (null == this.extraDir || this.extraDir.trim().isEmpty()) {
            LOGGER.info("extraDir is empty...");
        }
    }


    @PostConstruct
    public void init() throws Exception {
        // The instance is assigned only when still null, so a second manager initialized later
        // does not replace the one the static methods use.
        LOCK.lock();
        try {
            if (instance == null) {
                instance = this;
            }

        } finally {
            LOCK.unlock();
        }
        LOGGER.info("开始初始化插件管理器");
        // The ClassLoaderManager is created and configured before loadPlugins runs, because
        // loading depends on the scan package, ignored folders and directories set here.
        classLoaderManager = new ClassLoaderManager();
        //设置扫包
        classLoaderManager.setScanPackage(this.scanPackage);
        classLoaderManager.setIgnoreFolderSet(this.ignoreFolderSet);
        classLoaderManager.setBackupDir(this.backupDir);
        classLoaderManager.setExtraDir(this.extraDir);
        initPluginResolver();
        loadPlugins();
        new FileMonitor().start(pluginPathList, interval, ignoreFolderSet, this::reloadPlugin);
        // Set last, so checkInit keeps failing while plugins load and stays failing if any earlier
        // step throws.
        init = true;
    }

    /**
     * Both the missing-instance and not-yet-initialized cases throw the same
     * IllegalArgumentException.
     */
    private static void checkInit() {
        if (instance == null) {
            throw new IllegalArgumentException("please init PluginManager first");
        }
        if (!instance.isInit()) {
            throw new IllegalArgumentException("please init PluginManager first");
        }
    }

    /**
     * A resolver or factory supplied through the setters before init is kept; only null ones are
     * created here, so setters called after init have no effect on this step.
     */
    private void initPluginResolver() {
        initPluginResolverFactory();
        if (null == pluginResolver) {
            pluginResolver = pluginResolverFactory.createResolver();
        }
    }

    /**
     * 初始化资源解析工厂
     */
    private void initPluginResolverFactory() {
        if (null == pluginResolverFactory) {
            // The default factory is built from the PluginResolver implementations that
            // InstanceResolver returns for the PLUGIN_RESOLVER_LIST key.
            pluginResolverFactory = new DefaultPluginResolverFactory(InstanceResolver.get(PluginResolver.class, InstanceConst.PLUGIN_RESOLVER_LIST));
        }
    }

    /**
     * 加载插件目录
     */
    public void loadPlugins() throws IOException {
        LOCK.lock();
        try {
            // Existing plugins are cleared first, so a repeated call rebuilds the set instead of
            // adding to it; the plugin paths load before the extra directory.
            classLoaderManager
                    .clearPlugins()
                    .loadPlugins(this.pluginPathList)
                    .loadPlugins(Collections.singletonList(extraDir));
        } finally {
            LOCK.unlock();
        }
    }


    /**
     * Maps each plugin info to the root path of its loaded class loader and reloads those paths in
     * one call. Null or empty input returns without taking the lock. An info with no loaded plugin
     * makes getPluginClassloader throw IllegalArgumentException, which aborts the whole batch
     * before any reload.
     */
    public static void reloadPlugins(List<EngineApplyPluginInfo> pluginInfoList) throws IOException {
        if (pluginInfoList == null || pluginInfoList.isEmpty()) {
            return;
        }
        LOCK.lock();
        try {
            List<File> pluginFileList = new ArrayList<>();
            for (EngineApplyPluginInfo pluginInfo : pluginInfoList) {
                ClassLoaderWrapper pluginClassloader = PluginManager.getPluginClassloader(pluginInfo);
                if (null != pluginClassloader) {
                    pluginFileList.add(new File(pluginClassloader.getRootPath()));
                }
            }
            if (!pluginFileList.isEmpty()) {
                PluginManager.instance.reloadPlugin(pluginFileList);
            }

        } finally {
            LOCK.unlock();
        }
    }


    /**
     * Also the FileMonitor callback started by init, so monitor-triggered reloads are serialized
     * with the static API through the shared lock.
     */
    public void reloadPlugin(List<File> changeFileList) throws IOException {
        LOCK.lock();
        try {
            classLoaderManager.reloadPlugins(changeFileList);
        } finally {
            LOCK.unlock();
        }
    }

    public void addPluginList(List<String> pluginFileList) throws IOException {
        LOCK.lock();
        try {
            classLoaderManager.loadPlugins(pluginFileList);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Takes no lock; the static getPluginList calls it while holding the lock.
     */
    public Collection<ClassLoaderWrapper> pluginList() {
        return classLoaderManager.pluginClassLoaderCollections();
    }

    /**
     * Takes no lock itself; deletePlugin wraps it in the lock and turns a non-null result into
     * true.
     */
    public ClassLoaderWrapper removePlugin(EngineApplyPluginInfo pluginInfo, boolean removePath) throws IOException {
        return classLoaderManager.removePluginByPluginInfo(pluginInfo, removePath);
    }


    /**
     * Requires an exact vendor version match, because it passes vendorVersionCompatible as false.
     */
    public static <T extends Plugin> T getPlugin(EngineApplyPluginInfo info, Class<T> clazz) {
        LOCK.lock();
        try {
            //由上层控制传递的版本信息
            return getPlugin(info, clazz, false);
        } finally {
            LOCK.unlock();
        }
    }

    public static List<PluginDescribe> getPluginList() {
        LOCK.lock();
        try {
            Collection<ClassLoaderWrapper> classLoaderWrappers = instance.pluginList();
            List<PluginDescribe> pluginDescribeList = new ArrayList<>();

            // Collapses class loaders whose plugin info keys are equal, keeping the first one met
            // in the collection.
            Map<EngineApplyPluginInfo, ClassLoaderWrapper> cacheMap = classLoaderWrappers.stream().collect(Collectors.toMap(ClassLoaderWrapper::getPluginInfo, v -> v, (a, b) -> a));

            for (ClassLoaderWrapper cw : cacheMap.values()) {
                EngineApplyPluginInfo pluginInfo = cw.getPluginInfo();
                String engineVersions = pluginInfo.getEngineVersion();
                if (StringUtils.isEmpty(engineVersions)) {
                    pluginDescribeList.add(new PluginDescribe(pluginInfo, cw.getRootPath(), cw.getLastModifyTime()));
                    continue;
                }
                // A plugin whose engine version holds several separated entries is listed once per
                // entry, e.g. three entries give three descriptions that share one root path and
                // modification time.
                for (String engineVersion : engineVersions.split(PropertyConst.LIST_SEPERATOR)) {
                    pluginDescribeList.add(new PluginDescribe(new EngineApplyPluginInfo(pluginInfo.getVendor(), pluginInfo.getVendorVersion(), pluginInfo.getEngine(), engineVersion)
                            , cw.getRootPath(), cw.getLastModifyTime()));
                }
            }
            return pluginDescribeList;
        } finally {
            LOCK.unlock();
        }
    }


    public static boolean deletePlugin(EngineApplyPluginInfo pluginInfo, boolean removePath) throws IOException {
        LOCK.lock();
        try {
            return instance.removePlugin(pluginInfo, removePath) != null;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * A null list fails the assertion with IllegalArgumentException; an empty list is passed on
     * unchanged.
     */
    public static void addPlugins(List<String> pluginPath) throws IOException {
        LOCK.lock();
        try {
            Assert.notNull(pluginPath, "添加的插件路径不能为空");
            instance.addPluginList(pluginPath);
        } finally {
            LOCK.unlock();
        }
    }


    /**
     * Checks in two steps: the plugin's class loader must exist, otherwise checkPluginExists
     * throws listing the engine's supported versions; then the group lookup must return a plugin,
     * otherwise the error names the group.
     */
    public static <T extends Plugin> T getPlugin(EngineApplyPluginInfo info, String group) {
        checkInit();
        LOCK.lock();
        try {
            if (StringUtils.isEmpty(group)) {
                throw new IllegalArgumentException("group can not be empty");
            }
            ClassLoaderWrapper pluginClassloader = instance.getClassLoaderManager().getPluginClassloader(info);
            checkPluginExists(info, info.getEngine(), pluginClassloader);

            T plugin = instance.getClassLoaderManager().getPlugin(info, group);
            if (plugin == null) {
                throw new IllegalArgumentException("can not find plugin with PluginGroup:" + group);
            }
            return plugin;
        } finally {
            LOCK.unlock();
        }
    }


    /**
     * The Spring assertions throw IllegalArgumentException when the parameter is null, the plugin
     * method is empty, or neither a plugin class nor a non-empty group is given; valid input is
     * passed to the resolver created in init.
     */
    public static PluginDefinition resolvePlugin(EngineApplyPluginInfo info, PluginParameter pluginParameter) {
        checkInit();
        LOCK.lock();
        try {
            Assert.notNull(pluginParameter, "pluginParameter can not be null");
            Assert.hasLength(pluginParameter.getPluginMethod(), "pluginMethod can not be null");
            Assert.isTrue(pluginParameter.getPluginClass() != null || StringUtils.isNoneEmpty(pluginParameter.getPluginGroup()), "pluginClass or pluginGroup is required");

            return instance.getPluginResolver().resolvePlugin(pluginParameter, info);

        } finally {
            LOCK.unlock();
        }
    }

    public static ClassLoaderWrapper getPluginClassloader(EngineApplyPluginInfo info) {
        return getPluginClassloader(info, true);
    }

    /**
     * With throwExceptionIfNotExist false a missing class loader yields null; with true,
     * checkPluginExists throws an IllegalArgumentException that lists the engine's supported
     * versions.
     */
    public static ClassLoaderWrapper getPluginClassloader(EngineApplyPluginInfo info, boolean throwExceptionIfNotExist) {
        checkInit();
        LOCK.lock();
        try {
            ClassLoaderWrapper classloader = instance.getClassLoaderManager().getPluginClassloader(info);
            if (classloader == null && !throwExceptionIfNotExist) {
                return null;
            }
            PluginManager.checkPluginExists(info, info.getEngine(), classloader);
            return classloader;
        } finally {
            LOCK.unlock();
        }
    }


    public static <T extends Plugin> T getPlugin(EngineApplyPluginInfo info, Class<T> clazz, boolean vendorVersionCompatible) {
        checkInit();
        LOCK.lock();
        try {

            T plugin = instance.getClassLoaderManager().getPlugin(info, clazz);
            // On a miss in compatible mode, the caller's info object is changed to a null vendor
            // version and the lookup is retried with exact matching on that null version; the
            // caller sees the cleared vendor version afterwards, and so does the error message if
            // the retry also fails.
            if (plugin == null && vendorVersionCompatible) {
                info.setVendorVersion(null);
                plugin = getPlugin(info, clazz);
            }
            checkPluginExists(info, clazz.getName(), plugin);

            return plugin;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Performs no init check and takes no lock.
     */
    public static List<String> getSupportedVersion(String engine) {
        return instance.getClassLoaderManager().getSupportedVersion(engine);
    }

    /**
     * Does nothing unless the third argument is null; then it throws an IllegalArgumentException
     * that lists the engine's supported versions one per line, or says no version is supported
     * when the list is null or empty.
     */
    public static void checkPluginExists(EngineApplyPluginInfo info, String pluginName, Object pluginInfo) {
        if (pluginInfo == null) {

            List<String> supportedVersion = instance.getClassLoaderManager().getSupportedVersion(info.getEngine());

            String errorMsg = supportedVersion != null && !supportedVersion.isEmpty() ? String.format("该引擎已支持的版本信息(不区分大小写)：%n%s", StringUtils.join(supportedVersion, "\n")) : "不支持该引擎的任何版本";

            throw new IllegalArgumentException(String.format("未找到对应引擎的插件信息,插件:%s,vendor：%s,vendorVersion:%s,engine:%s,engineVersion:%s,%s", pluginName, info.getVendor(), info.getVendorVersion(), info.getEngine(), info.getEngineVersion(), errorMsg));
        }
    }


    /**
     * Performs no init check; a null result from the ClassLoaderManager becomes an
     * IllegalArgumentException naming the plugin class and the info fields.
     */
    public static <T extends Plugin> T initialize(EngineApplyPluginInfo info, Class<T> pluginClass) {
        LOCK.lock();
        try {
            T plugin = instance.getClassLoaderManager().initialize(info, pluginClass);
            if (plugin == null) {
                throw new IllegalArgumentException(String.format("未找到对应引擎的插件信息,插件:%s,vendor：%s,vendorVersion:%s,engine:%s,engineVersion:%s", pluginClass.getName(), info.getVendor(), info.getVendorVersion(), info.getEngine(), info.getEngineVersion()));
            }
            return plugin;
        } finally {
            LOCK.unlock();
        }
    }


    /**
     * Takes no lock. A listener that throws is logged and the loop moves on to the rest, so the
     * method always returns true.
     */
    public static boolean lifeCycleEvent(PluginLifeCycle.Event event) {
        Set<PluginLifeCycle> pluginCycleSet = instance.getClassLoaderManager().getPluginCycleSet();
        pluginCycleSet.forEach(pluginLifeCycle -> {
            try {
                LOGGER.info("开始触发生命周期变更事件：{},事件：{}", pluginLifeCycle.getClass(), event);
                triggerEvent(pluginLifeCycle, event);
            }catch (Exception e){
                LOGGER.error(String.format("触发生命周期事件失败，class对象为：%s",pluginLifeCycle.getClass().getName()),e);
            }
        });
        return true;
    }

    private static void triggerEvent(PluginLifeCycle lifeCycle, PluginLifeCycle.Event event) {
        switch (event) {
            case STOP:
                lifeCycle.stop();
                break;
            case SUSPEND:
                lifeCycle.suspend();
                break;
            case RECOVERY:
                lifeCycle.recovery();
                break;
            // Any event other than STOP, SUSPEND or RECOVERY calls start.
            default:
                lifeCycle.start();
        }
    }


    public List<String> getPluginPathList() {
        return pluginPathList;
    }

    /**
     * loadPlugins reads this field at each call, so a new list applies to later loads.
     */
    public void setPluginPathList(List<String> pluginPathList) {
        this.pluginPathList = pluginPathList;
    }

    public Long getInterval() {
        return interval;
    }

    /**
     * Only init reads this field, when it starts the FileMonitor, so changes after init do not
     * reach a monitor already started.
     */
    public void setInterval(Long interval) {
        this.interval = interval;
    }

    public String getScanPackage() {
        return scanPackage;
    }

    /**
     * Only init reads this field, copying it into the new ClassLoaderManager, so a value set after
     * init is not used.
     */
    public void setScanPackage(String scanPackage) {
        this.scanPackage = scanPackage;
    }

    public PluginResolverFactory getPluginResolverFactory() {
        return pluginResolverFactory;
    }

    /**
     * Takes effect only if set before init, since initPluginResolverFactory keeps a non-null
     * factory and uses it to build the resolver once.
     */
    public void setPluginResolverFactory(PluginResolverFactory pluginResolverFactory) {
        this.pluginResolverFactory = pluginResolverFactory;
    }

    public PluginResolver getPluginResolver() {
        return pluginResolver;
    }

    public void setPluginResolver(PluginResolver pluginResolver) {
        this.pluginResolver = pluginResolver;
    }

    public ClassLoaderManager getClassLoaderManager() {
        return classLoaderManager;
    }

    /**
     * init replaces this with a newly created ClassLoaderManager, so a manager set before init is
     * discarded.
     */
    public void setClassLoaderManager(ClassLoaderManager classLoaderManager) {
        this.classLoaderManager = classLoaderManager;
    }

    public boolean isInit() {
        return init;
    }
}
