/*
 * Builds the PluginDefinition for a request from the parameter and the chosen plugin's info.
 */
package com.obvono.dipper.spi.plugin;

import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;

/**
 * @title: PluginResolver  此类为插件类的解析类，需实现解析具体的类
 */
public interface PluginResolver {

    PluginDefinition resolvePlugin(PluginParameter pluginParameter, EngineApplyPluginInfo pluginInfo);

}
