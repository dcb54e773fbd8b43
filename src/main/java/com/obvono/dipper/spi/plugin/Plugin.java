package com.obvono.dipper.spi.plugin;

import com.obvono.dipper.spi.config.PluginConf;

import java.util.List;

/**
 * @title: Plugin 负责自定义插件的定义，自定义插件可以在此处声明
 */
public interface Plugin {

    /**
     * 获取插件名称
     *
     * @return String
     */
    String getName();

    /**
     * 获取插件开发商
     *
     * @return
     */
    String getVendor();

    /**
     * 获取插件版本
     *
     * @return
     */
    String getVendorVersion();

    /**
     * 获取插件引擎类型
     *
     * @return
     */
    String getEngine();

    /**
     * 获取插件引擎版本
     *
     * @return
     */
    String getEngineVersion();

    /**
     * 获取插件适配的引擎版本
     *
     * @return
     */
    List<String> getAdaptedEngineVersions();

    /**
     * 是否为优先级插件，如果插件为优先级插件会默认使用该插件
     *
     * @return
     */
    boolean isPriority();

    /**
     * 插件初始化方法
     */
    void init();

    /**
     * 获取插件配置信息
     *
     * @return
     */
    PluginConf getPluginConf();

}
