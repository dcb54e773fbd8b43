package com.obvono.dipper.spi.plugin;

import com.obvono.dipper.spi.plugin.impl.JsonParameterResolver;

/**
 * @title: PluginMethodParameterResolver
 * @description: 插件参数解析类
 */
public interface PluginMethodParameterResolver {

    /**
     * Interface fields are implicitly static and final, so this one JsonParameterResolver is
     * shared by every user.
     */
    PluginMethodParameterResolver DEFAULT_RESOLVER = new JsonParameterResolver();

    /**
     * resolve request data to clazz data
     *
     * @param pluginMethodDefinition
     * @param requestParameter
     * @return
     */
    Object[] resolve(PluginMethodDefinition pluginMethodDefinition, String requestParameter);
}
