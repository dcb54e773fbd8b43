/*
 * Finds plugin directories under the given roots, builds a URLClassLoader over each one, and
 * registers it with an EngineDispatcher that later resolves loaders by EngineApplyPluginInfo.
 * Scanning recurses through subfolders until it reaches a folder that directly holds a jar, which
 * then becomes one plugin. Plugins are created on demand through ServiceLoader or reflection, and
 * AbstractPlugin instances receive the loader's properties and engine version. setIgnoreFolderSet
 * must be called before loading, because the scan reads that set for every entry. Reload and
 * remove work on the same dispatcher, and removal can move the plugin folder into backupDir.
 */
package com.obvono.dipper.spi.manager;

import com.obvono.dipper.spi.classloader.ClassLoaderWrapper;
import com.obvono.dipper.spi.classloader.ExecutorClassLoader;
import com.obvono.dipper.spi.classloader.ThreadContextClassLoader;
import com.obvono.dipper.spi.config.PluginConf;
import com.obvono.dipper.spi.constants.PropertyConst;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.exception.ClassLoadException;
import com.obvono.dipper.spi.manager.dispatcher.EngineDispatcher;
import com.obvono.dipper.spi.plugin.AbstractPlugin;
import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginLifeCycle;
import com.obvono.dipper.spi.util.PathHelper;
import com.obvono.dipper.spi.util.SimpleFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassLoaderManager implements Manager {

    private static final Logger log = LoggerFactory.getLogger(ClassLoaderManager.class);

    /**
     * Holds every installed plugin class loader; all lookups, reloads and removals go through it.
     */
    private EngineDispatcher engineDispatcher = new EngineDispatcher();

    /**
     * Passed to each ClassLoaderWrapper at install time, so set it before loading for it to take
     * effect.
     */
    private String scanPackage;

    /**
     * Matched against a bare folder name at any depth, not against a full path; a null set fails
     * on the first scanned entry.
     */
    private Set<String> ignoreFolderSet;

    /**
     * Folder that removed plugin directories are moved into when removal is asked to move them.
     */
    private String backupDir;

    private String extraDir;

    /**
     * Compared case-sensitively with the text after the last dot of a file name.
     */
    private static final String JAR_POSTFIX = "jar";

    /**
     * 加载插件路径列表中的所有插件
     */
    public ClassLoaderManager loadPlugins(List<String> pluginPathList) throws IOException {
        for (String path : pluginPathList) {
            // Null or empty entries are skipped, and each remaining path is scanned on its own.
            if (path != null && !path.isEmpty()) {
                log.info("开始加载插件，插件目录：{}", path);
                loadPlugins(path);
            }
        }
        log.info("插件加载完毕");
        return this;
    }

    public ClassLoaderManager clearPlugins() {
        engineDispatcher.clearPlugins();
        return this;
    }

    /**
     * 加载插件
     *
     * @param path 插件位置
     */
    private void loadPlugins(String path) throws IOException {
        // Wraps the single root in a list so the root is checked the same way as its children.
        attemptInstallPlugin(Arrays.asList(new File(path)));
    }

    private void attemptInstallPlugin(List<File> pluginDirList) throws IOException {
        if (!pluginDirList.isEmpty()) {
            for (File pluginDir : pluginDirList) {
                // The ignore check runs before the directory check, so an ignored name is skipped
                // whether it is a file or a folder.
                if (ignoreFolder(pluginDir)) {
                    log.info("dir : {} is no need to install plugin", pluginDir.getName());
                    continue;
                }
                // Plain files are skipped here; only directories can become plugins or be
                // descended into.
                if (pluginDir.isDirectory()) {
                    // A folder that directly contains a jar becomes one plugin and the recursion
                    // stops there; its subfolders join that plugin's classpath instead of being
                    // scanned as separate plugins.
                    if (checkJarFile(pluginDir.getAbsolutePath())) {
                        install2Dispatcher(pluginDir.getAbsolutePath());
                    } else {
                        attemptInstallPlugin(SimpleFileUtils.listFiles(pluginDir, false));
                    }
                }
            }
        }
    }

    private boolean ignoreFolder(File pluginDir) {
        return ignoreFolderSet.contains(pluginDir.getName());
    }


    /**
     * 检查是否包含jar文件(这里不做文件是否正确的检查  )
     *
     * @param path
     */
    private boolean checkJarFile(String path) {
        List<File> fileList = SimpleFileUtils.listFiles(new File(path), false);
        boolean result = false;
        for (File file : fileList) {
            String fileName = file.getName();
            // 获取文件的后缀
            String postfix = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (JAR_POSTFIX.equals(postfix)) {
                // There is no early exit, so the result is true if any one entry matches.
                result = true;
            }
        }
        return result;
    }

    /**
     * 获取插件的类加载器
     *
     * @param info 插件引擎信息
     * @return 插件的类加载器
     */
    public ClassLoaderWrapper getPluginClassloader(EngineApplyPluginInfo info) {
        return engineDispatcher.getClassLoader(info);
    }

    public List<String> getSupportedVersion(String engine) {
        return engineDispatcher.getSupportedVersion(engine);
    }

    /**
     * 获取插件对象
     *
     * @param info        插件引擎信息
     * @param pluginClass 插件类型
     * @return 插件
     */
    public <T extends Plugin> T getPlugin(EngineApplyPluginInfo info, Class<T> pluginClass) {
        T plugin;
        ClassLoaderWrapper cl = engineDispatcher.getClassLoader(info);
        // Null means the dispatcher has no loader for this info, and the caller receives null
        // instead of an exception.
        if (cl == null) {
            return null;
        }
        String pluginLoadMode = cl.getProperties().getProperty(PropertyConst.PLUGIN_LOAD_MODE);
        // If the property is missing, SPI mode is used, and any unknown value also falls through
        // to SPI via default.
        switch (pluginLoadMode == null ? PropertyConst.PLUGIN_LOAD_MODE_SPI : pluginLoadMode) {
            case PropertyConst.PLUGIN_LOAD_MODE_REFLECT:
                    String className = cl.getProperties().getProperty(PropertyConst.PLUGIN_CLASS);
                    try {
                        // In reflect mode, the class named by the PLUGIN_CLASS property is loaded
                        // and initialized through the plugin's loader, replacing the pluginClass
                        // argument.
                        pluginClass = (Class<T>) Class.forName(className, true, cl.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        log.error("plugin class not found,：", e);
                        throw new IllegalStateException(e);
                     }
                plugin = initializePluginByReflect(cl, pluginClass);
                break;
            case PropertyConst.PLUGIN_LOAD_MODE_SPI:
            default:
            plugin = initializePluginBySpi(cl, pluginClass);
            break;
        }
        // plugin cannot be null here, because both branches either return an instance or throw.
        log.info("获取插件：{} 成功",plugin.getName());
        return plugin;
    }

    /**
     * 获取所有插件的类加载器信息
     *
     * @return 所有插件的类加载器信息
     */
    public Collection<ClassLoaderWrapper> pluginClassLoaderCollections() {
        return engineDispatcher.classLoaderCollections();
    }

    /**
     * 获取所有插件的生命周期事件
     *
     * @return 所有插件的生命周期监听器
     */
    public Set<PluginLifeCycle> getPluginCycleSet() {
        return engineDispatcher.getPluginCycleSet();
    }

    /**
     * 初始化插件，通过反射实例化插件类型，然后将配置信息设置到插件中，
     * 每调用一次这个方法将会初始化一个新的插件
     *
     * @param info        插件引擎信息
     * @param pluginClass 插件类型
     * @return 插件
     */
    public <T extends Plugin> T initialize(EngineApplyPluginInfo info, Class<T> pluginClass) {
        // Unlike getPlugin, this ignores the load-mode property and always instantiates the given
        // class by reflection, creating a new instance each call.
        ClassLoaderWrapper cl = engineDispatcher.getClassLoader(info);
        if (cl == null) {
            return null;
        }
        return initializePluginByReflect(cl, pluginClass);
    }

    /**
     * 初始化插件属性相关内容
     *
     * @param cl     类加载器
     * @param plugin 插件
     * @param <T>    泛型
     * @return 初始化属性的插件
     */
    private <T extends Plugin> T initializePluginFields(ClassLoaderWrapper cl, T plugin) {
        // Only AbstractPlugin subclasses get configuration and engine version; other Plugin types
        // are returned unchanged.
        if (plugin instanceof AbstractPlugin) {
            ((AbstractPlugin) plugin).setPluginConf(new PluginConf(cl.getProperties()));
            ((AbstractPlugin) plugin).setEngineVersion(cl.getPluginInfo().getEngineVersion());
        }
        return plugin;
    }

    private <T extends Plugin> T initializePluginByReflect(ClassLoaderWrapper cl, Class<T> pluginClassDesc) {
        return initializePluginFields(cl, doInitialize(cl, pluginClassDesc));
    }

    /**
     * 通过反射初始化插件
     *
     * @param cl    类加载器
     * @param clazz 插件类型
     * @param <T>   插件类型
     * @return 插件
     */
    private <T extends Plugin> T doInitialize(ClassLoaderWrapper cl, Class<T> clazz) {
        try {
            // Requires an accessible no-argument constructor; only the two caught exception types
            // become IllegalStateException, carrying just the message.
            return clazz.newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            log.error("实例化插件失败：", e);
            throw new IllegalStateException(String.format("实例化插件失败，原因：%s", e.getMessage()));
        }
    }

    private <T extends Plugin> T initializePluginBySpi(ClassLoaderWrapper cl, Class<T> pluginClass) {
        // Providers are looked up through the plugin's own class loader rather than the caller's.
        ServiceLoader<T> serviceLoader = ServiceLoader.load(pluginClass,
                cl.getClassLoader());
        /**
         * 获取第一个插件的实例
         */
        Iterator<T> it = serviceLoader.iterator();
        // Only the first provider from the iterator is used; any further providers are ignored.
        if (it.hasNext()) {
            return initializePluginFields(cl, it.next());
        }

        throw new IllegalStateException(String.format("can not initialize class : %s in plugin path : %s",
                pluginClass.getName(), cl.getRootPath()));
    }

    /**
     * 加载期间将线程上下文类加载器切换为插件类加载器，
     * 加载插件
     *
     * @param pluginPath 插件的加载路径
     */
    private void install2Dispatcher(String pluginPath) {
        // Builds the plugin's loader, then delegates to the public two-argument overload to
        // register it.
        log.info("-- Loading plugin: {} from {}", PathHelper.getLastName(pluginPath), pluginPath);

        URLClassLoader pluginClassLoader = buildClassLoader(pluginPath);
        // The ThreadContextClassLoader is closed when the block exits, whether the install
        // succeeds or throws.
        try (ThreadContextClassLoader tccl = new ThreadContextClassLoader(pluginClassLoader)) {
            /**
             * 安装插件
             */
            install2Dispatcher(pluginClassLoader, pluginPath);
        } catch (Throwable e) {
            // Every Throwable is logged and swallowed, so one broken plugin does not stop the scan
            // of its siblings.
            log.error(String.format("error when load plugin from path:%s", pluginPath), e);

        }
    }

    private URLClassLoader buildClassLoader(String pluginPath) {
            File file = new File(pluginPath);

            if (file.isDirectory()) {
                return buildClassLoaderFromDirectory(file);
            } else {
                throw new ClassLoadException("The plugin path is not directory.");
            }
    }

    /**
     * 创建类加载器
     *
     * @param dir 类加载器类路径目录
     * @return 该目录下的类加载器
     */
    private URLClassLoader buildClassLoaderFromDirectory(File dir) {
        log.debug("Classpath for {}: {}", dir.getName(), dir.getAbsolutePath());

        List<URL> urls = new ArrayList<>();
        try {
            /**
             * 添加当前目录本身
             */
            urls.add(dir.toURI().toURL());
            /**
             * 遍历此文件夹下的文件
             */
            for (File file : SimpleFileUtils.listFiles(dir, true)) {
                /**
                 * 添加文件夹下所有文件夹和文件到url中
                 */
                urls.add(file.toURI().toURL());
            }
        } catch (MalformedURLException e) {
            // Only the message and the cause of the MalformedURLException are kept, not the
            // exception itself.
            throw new ClassLoadException(e.getMessage(), e.getCause());
        }
        /**
         * 以当前类的类加载器为父加载器，创建类加载器
         */
        return createClassLoader(urls);
    }

    /**
     * 安装插件
     *
     * @param pluginClassLoader 传入的类加载器
     * @param pluginPath        插件加载路径
     * @throws IOException 插件安装异常
     */
    public void install2Dispatcher(URLClassLoader pluginClassLoader, String pluginPath) throws IOException {
        ClassLoaderWrapper classLoaderWrapper = new ClassLoaderWrapper(pluginClassLoader, pluginPath, scanPackage);
        /**
         * 将引擎类加载器信息安装进调度策略类engineDispatcher中
         */
        engineDispatcher.install(classLoaderWrapper);
        EngineApplyPluginInfo pluginInfo = classLoaderWrapper.getPluginInfo();
        /**
         * 设置最后一次修改时间
         */
        classLoaderWrapper.setLastModifyTime(System.currentTimeMillis());
        String engine = pluginInfo.getEngine();
        // The versions logged are whatever the dispatcher holds for the engine after this install.
        log.info("Installed: {} as engine : {} ,version: {}", pluginPath, engine, getSupportedVersion(engine));
    }

    /**
     * 创建类加载器
     *
     * @param urls url列表
     * @return 以当前类的类加载器为父加载器，结合urls创建的自定义类加载器ExecutorClassLoader
     */
    private URLClassLoader createClassLoader(List<URL> urls) {
        // Uses the loader of this manager class as the parent of the ExecutorClassLoader.
        ClassLoader parent = getClass().getClassLoader();
        return new ExecutorClassLoader(urls, parent);
    }

    public String getScanPackage() {
        return scanPackage;
    }

    public void setScanPackage(String scanPackage) {
        this.scanPackage = scanPackage;
    }

    /**
     * Each changed path is first removed from the dispatcher by its absolute path; only paths that
     * still exist are scanned again, so deleted plugins are simply dropped.
     */
    public void reloadPlugins(List<File> changeFileList) throws IOException {
        List<String> result = new ArrayList<>();
        changeFileList.forEach(file -> {
            //先删除类加载器
            engineDispatcher.removePluginByPath(file.getAbsolutePath());
            //如果文件还在则重新加载
            if (file.exists()) {
                result.add(file.getAbsolutePath());
            }
        });
        if (!result.isEmpty()) {
            // The surviving paths go through the full directory scan again, including the ignore
            // and jar checks.
            loadPlugins(result);
        }
    }

    public ClassLoaderWrapper removePluginByPluginInfo(EngineApplyPluginInfo pluginInfo, boolean removePath) throws IOException {
        // Returns null when no plugin matched, and then nothing is moved.
        ClassLoaderWrapper classLoaderWrapper = engineDispatcher.removePluginByPluginInfo(pluginInfo);
        if (classLoaderWrapper != null && removePath) {
            log.info("配置了删除插件时移除目录..开始移除:{}", classLoaderWrapper.getRootPath());
            // This check runs after the dispatcher removal, so a missing backupDir leaves the
            // plugin unregistered, keeps its folder in place, and throws.
            if (backupDir == null || backupDir.isEmpty()) {
                throw new IOException("backupDir未配置，不能移除插件目录");
            }
            //如果目录不存在就创建
            if (!new File(backupDir).exists()) {
                Files.createDirectories(Paths.get(backupDir));
            }
            Path sourcePath = Paths.get(classLoaderWrapper.getRootPath());
            // The target name is the folder name, a dash, and the current millis; for example,
            // root "plugA" at 1000 ms moves to backupDir/plugA-1000.
            Files.move(sourcePath,
                    Paths.get(backupDir, sourcePath.toFile().getName() + '-' + System.currentTimeMillis()));
        }
        return classLoaderWrapper;
    }

    public <T extends Plugin> T getPlugin(EngineApplyPluginInfo info, String group) {
        // Resolves the class registered under the given group in the plugin's loader; the result
        // is null if either the loader or the class is missing.
        ClassLoaderWrapper cl = engineDispatcher.getClassLoader(info);
        if (cl == null) {
            return null;
        }
        Class<T> pluginClass = (Class<T>) cl.getPluginClass(group);
        if (pluginClass != null) {
            // Always uses reflection, so a new configured instance is created on every call.
            return initializePluginByReflect(cl, pluginClass);
        }
        return null;
    }

    public void setIgnoreFolderSet(Set<String> ignoreFolderSet) {
        this.ignoreFolderSet = ignoreFolderSet;
    }

    public Set<String> getIgnoreFolderSet() {
        return ignoreFolderSet;
    }

    public String getBackupDir() {
        return backupDir;
    }

    public void setBackupDir(String backupDir) {
        this.backupDir = backupDir;
    }

    public String getExtraDir() {
        return extraDir;
    }

    public void setExtraDir(String extraDir) {
        this.extraDir = extraDir;
    }
}
