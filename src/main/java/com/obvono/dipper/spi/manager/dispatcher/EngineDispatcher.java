/*
 * Registers plugin class loaders under the engine they adapt, and finds or removes them again.
 * install reads the plugin directory's configuration through PropertyResolverForward and builds an
 * EngineApplyPluginInfo. It indexes the wrapper by one key per declared engine version and by its
 * root path, then scans the plugin's classes for lifecycle hooks and grouped Plugin types. Four
 * HashMaps hold the shared state: key to wrapper, path to wrapper, path to lifecycles, and
 * upper-cased engine to version descriptions. The match rule is built over the key map, and both
 * removal methods clear one plugin's entries from all four.
 */
package com.obvono.dipper.spi.manager.dispatcher;

import com.alibaba.fastjson.JSON;
import com.obvono.dipper.spi.auto.PluginGroup;
import com.obvono.dipper.spi.classloader.ClassLoaderWrapper;
import com.obvono.dipper.spi.constants.InstanceConst;
import com.obvono.dipper.spi.constants.PropertyConst;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.manager.dispatcher.match.AbstractMatchRule;
import com.obvono.dipper.spi.manager.dispatcher.match.EngineMatchRule;
import com.obvono.dipper.spi.plugin.OuterPropertyResolver;
import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginLifeCycle;
import com.obvono.dipper.spi.scan.ClassScannerResolver;
import com.obvono.dipper.spi.scan.impl.DefaultClassScannerResolver;
import com.obvono.dipper.spi.util.InstanceResolver;
import com.obvono.dipper.spi.util.PluginHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineDispatcher implements ClassLoaderDispatcher {

    private final Logger logger;

    /**
     * One entry per vendor, vendor version, engine and engine version key, so a plugin declaring
     * several engine versions has several entries pointing to the same wrapper; a later install
     * with an equal key replaces the earlier wrapper.
     */
    private final Map<String, ClassLoaderWrapper> classLoaderMap;

    /**
     * Exactly one wrapper per plugin root path; removal by path starts here.
     */
    private final Map<String, ClassLoaderWrapper> classLoaderPathMap;

    private final Map<String, Set<PluginLifeCycle>> pluginCycleCache;

    private final AbstractMatchRule matchRule;

    private final ClassScannerResolver classScannerResolver;

    /**
     * Keyed by the upper-cased engine name; every plugin of that engine appends its version
     * descriptions to the same list.
     */
    private final Map<String, List<String>> pluginSupportVersionCache;

    public EngineDispatcher() {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.classLoaderMap = new HashMap<>();
        classLoaderPathMap = new HashMap<>();
        // Uses a registered ClassScannerResolver singleton, with DefaultClassScannerResolver
        // passed as the fallback instance.
        this.classScannerResolver = InstanceResolver.getSingleton(
                ClassScannerResolver.class, new DefaultClassScannerResolver());
        this.matchRule = this.createMatchRule();
        pluginCycleCache = new HashMap<>();
        this.pluginSupportVersionCache = new HashMap<>();
    }

    private AbstractMatchRule createMatchRule() {
        // Hands the rule the same map instance that install fills and removal empties.
        return new EngineMatchRule(classLoaderMap);
    }

    public ClassLoaderWrapper getClassLoader(EngineApplyPluginInfo info) {
        return matchRule.match(info);
    }

    /**
     * Returns the map's live values view, so a wrapper registered under two engine versions
     * appears twice.
     */
    public Collection<ClassLoaderWrapper> classLoaderCollections() {
        return classLoaderMap.values();
    }

    @Override
    public void install(ClassLoaderWrapper classLoaderWrapper) throws IOException {
        // 从插件中取出配置参数
        String rootPath = classLoaderWrapper.getRootPath();
        // Throws FileNotFoundException when the root path holds neither configuration file.
        Properties properties = PropertyResolverForward.resolveProperties(rootPath);
        classLoaderWrapper.setProperties(properties);

        String vendorName = properties.getProperty(PropertyConst.VENDOR_NAME_ADAPTED, "");
        String vendorVersion = properties.getProperty(PropertyConst.VENDOR_VERSION_ADAPTED, "");
        String engine = properties.getProperty(PropertyConst.ENGINE_NAME_ADAPTED);
        String engineVersions = properties.getProperty(PropertyConst.ENGINE_VERSION_ADAPTED, "");
        // Engine is the only required field; vendor name, vendor version and engine versions fall
        // back to an empty string.
        if (StringUtils.isEmpty(engine)) {
            throw new IllegalArgumentException(String.format("插件目录：%s下配置的引擎不能为空", rootPath));
        }
        // The info is built before outer properties are merged, so merged values cannot change the
        // vendor, engine or version used for the keys below.
        EngineApplyPluginInfo engineApplyPluginInfo = new EngineApplyPluginInfo(
                vendorName, vendorVersion, engine, engineVersions);
        classLoaderWrapper.setPluginInfo(engineApplyPluginInfo);


        // 将默认的配置，外部定义的配置共同加入到 properties 中
        mergeOuterProperties(properties, engineApplyPluginInfo);

        // 注册时引擎名统一转为大写作为key，查询时同样转为大写后再查询
        String engineKey = engine.toUpperCase();
        // getOrDefault followed by put makes sure the engine's list exists in the cache before
        // descriptions are appended to it.
        List<String> supportList = pluginSupportVersionCache.getOrDefault(engineKey, new ArrayList<>());
        pluginSupportVersionCache.put(engineKey, supportList);

        classLoaderPathMap.put(rootPath, classLoaderWrapper);
        // With no engine versions the plugin gets a single key whose version part is the empty
        // string.
        if (StringUtils.isEmpty(engineVersions)) {
            classLoaderMap.put(PluginHelper.getPluginKey(vendorName, vendorVersion, engine, ""), classLoaderWrapper);
            supportList.add(PluginHelper.getPluginDesc(vendorName, vendorVersion, engine, engineVersions));
        } else {
            // String.split treats the separator as a regular expression and drops trailing empty
            // pieces; with two versions listed, the wrapper is stored under two keys and two
            // descriptions are added.
            for (final String engineVersion : engineVersions.split(PropertyConst.LIST_SEPERATOR)) {
                classLoaderMap.put(PluginHelper.getPluginKey(vendorName, vendorVersion, engine, engineVersion), classLoaderWrapper);
                supportList.add(PluginHelper.getPluginDesc(vendorName, vendorVersion, engine, engineVersion));
            }
        }

        // Scanning happens after registration, so if it throws, the wrapper already sits in the
        // key, path and version maps.
        scan(classLoaderWrapper);
    }

    /**
     * Outer values overwrite file values with the same name, because setProperty replaces them; a
     * null result leaves the properties unchanged, and keys or values that are not Strings cause a
     * ClassCastException.
     */
    private void mergeOuterProperties(Properties properties, EngineApplyPluginInfo pluginInfo) {
        OuterPropertyResolver outerPropertyResolver = InstanceResolver.getSingleton(OuterPropertyResolver.class, InstanceConst.DEFAULT_OUTER_PROPERTY_RESOLVER);
        final Properties outerProperties = outerPropertyResolver.resolveProperties(pluginInfo);
        if (outerProperties != null) {
            outerProperties.forEach((k, v) -> properties.setProperty((String) k, (String) v));
        }

    }

    private void scan(ClassLoaderWrapper classLoaderWrapper) throws IOException {
        // With no scan package, the plugin registers no lifecycles and no plugin groups.
        if (StringUtils.isEmpty(classLoaderWrapper.getScanPackage())) {
            logger.debug("未设置生命周期扫描目录，本次插件加载不扫描生命周期实现");
            return;
        }
        ClassLoader classLoader = classLoaderWrapper.getClassLoader();
        EngineApplyPluginInfo pluginInfo = classLoaderWrapper.getPluginInfo();
        Set<String> classList = classScannerResolver.scan(classLoaderWrapper.getScanPackage(), classLoaderWrapper.getClassLoader(), PluginLifeCycle.class, PluginGroup.class);
        for (String className : classList) {
            try {
                // Initialising the class through the plugin's own loader runs its static
                // initialisers there.
                Class<?> clazz = Class.forName(className, true, classLoader);
                if (PluginLifeCycle.class.isAssignableFrom(clazz)) {
                    // Needs an accessible no-argument constructor; a class can be registered both
                    // as a lifecycle and as a grouped plugin.
                    PluginLifeCycle lifeCycle = (PluginLifeCycle) clazz.newInstance();
                    this.addPluginLifeCycle(classLoaderWrapper.getRootPath(), lifeCycle);
                    logger.debug("检测到插件下对接了生命周期管理：{} ,实现类：{} ", pluginInfo, clazz);
                }
                if (Plugin.class.isAssignableFrom(clazz) && clazz.isAnnotationPresent(PluginGroup.class)) {
                    PluginGroup annotation = clazz.getAnnotation(PluginGroup.class);
                    String[] group = annotation.value();
                    // An empty group array is rejected, and the catch below turns that into the
                    // same wrapped exception.
                    if (group.length == 0) {
                        throw new IllegalArgumentException("@PluginGroup must has value");
                    }
                    logger.info("register {} plugin to engine:{}", group, pluginInfo.getEngine());
                    classLoaderWrapper.addPluginClass(group, (Class<? extends Plugin>) clazz);
                }
            } catch (Exception e) {
                // Any failure is logged and rethrown as IllegalArgumentException, which stops the
                // loop at this class; lifecycles and plugin classes registered earlier in the loop
                // stay in place.
                logger.error(String.format("生成实例失败，插件：%s,class对象为：%s,错误信息：", JSON.toJSONString(pluginInfo), className), e);
                throw new IllegalArgumentException("实例化class出错：" + e.getMessage());
            }
        }
    }

    private void addPluginLifeCycle(String pluginPath, PluginLifeCycle pluginLifeCycle) {
        // A plugin path collects every lifecycle instance found in its scan.
        pluginCycleCache.computeIfAbsent(pluginPath, k -> new HashSet<>()).add(pluginLifeCycle);
    }

    private void removePluginLifeCycleByPath(String pluginPath) {
        pluginCycleCache.remove(pluginPath);
    }

    /**
     * Builds a fresh union on each call, so changing the result does not touch the cache.
     */
    public Set<PluginLifeCycle> getPluginCycleSet() {
        Set<PluginLifeCycle> ret = new HashSet<>();
        pluginCycleCache.forEach((k, v) -> ret.addAll(v));
        return ret;
    }

    /**
     * Returns null for an engine never installed, otherwise the live cached list.
     */
    public List<String> getSupportedVersion(String engine) {
        return pluginSupportVersionCache.get(engine.toUpperCase());
    }

    /**
     * Empties all four maps together so that no key, path or lifecycle entry outlives the others.
     */
    public void clearPlugins() {
        classLoaderMap.clear();
        pluginCycleCache.clear();
        pluginSupportVersionCache.clear();
        classLoaderPathMap.clear();
    }

    /**
     * Returns null when the path was never installed or is already removed, otherwise the removed
     * wrapper.
     */
    public ClassLoaderWrapper removePluginByPath(String pluginPath) {
        ClassLoaderWrapper classLoaderWrapper = classLoaderPathMap.get(pluginPath);
        if (classLoaderWrapper == null) {
            logger.warn("插件尚未加载，不需要清除，插件path:{}", pluginPath);
            return null;
        }
        String engine = removePluginFromCache(classLoaderWrapper.getPluginInfo(), pluginPath);
        logger.info("移除插件：{} 成功", engine);
        return classLoaderWrapper;
    }

    public ClassLoaderWrapper removePluginByPluginInfo(EngineApplyPluginInfo pluginInfo) {
        // The lookup uses the single key from the given info, but removal uses the stored
        // wrapper's info; for a plugin declaring two versions, asking for one of them removes both
        // keys.
        ClassLoaderWrapper classLoaderWrapper = classLoaderMap.get(PluginHelper.getPluginKey(pluginInfo));
        if (classLoaderWrapper == null) {
            logger.warn("插件尚未加载，不需要清除，插件信息:{}", pluginInfo);
            return null;
        }
        String engine = removePluginFromCache(classLoaderWrapper.getPluginInfo(), classLoaderWrapper.getRootPath());
        logger.info("移除插件：{} 成功", engine);
        return classLoaderWrapper;
    }

    private String removePluginFromCache(EngineApplyPluginInfo pluginInfo, String pluginPath) {
        String engine = pluginInfo.getEngine();
        // A plugin that was installed has created this engine's list; List.remove drops one
        // matching description per version, so entries of other plugins on the same engine remain.
        List<String> supportVersions = pluginSupportVersionCache.get(engine.toUpperCase());
        logger.info("开始移除插件：{} 的所有版本：{}", engine, supportVersions);
        String engineVersions = pluginInfo.getEngineVersion();
        String vendorName = pluginInfo.getVendor();
        String vendorVersion = pluginInfo.getVendorVersion();
        if (StringUtils.isEmpty(engineVersions)) {
            // Mirrors install: the empty string stands in for the version in the key.
            classLoaderMap.remove(PluginHelper.getPluginKey(vendorName, vendorVersion, engine, ""));
            supportVersions.remove(PluginHelper.getPluginDesc(vendorName, vendorVersion, engine, engineVersions));
        } else {
            for (final String engineVersion : engineVersions.split(PropertyConst.LIST_SEPERATOR)) {
                // Each key is removed whatever wrapper it currently maps to.
                classLoaderMap.remove(PluginHelper.getPluginKey(vendorName, vendorVersion, engine, engineVersion));
                supportVersions.remove(PluginHelper.getPluginDesc(vendorName, vendorVersion, engine, engineVersion));
            }
        }
        classLoaderPathMap.remove(pluginPath);
        removePluginLifeCycleByPath(pluginPath);
        return engine;
    }

}
