/*
 * Finds the method definition on a plugin class that a PluginParameter requests.
 */
package com.obvono.dipper.spi.plugin;

/**
 * @title: PluginMethodResolver
 */
public interface PluginMethodResolver {

    PluginMethodDefinition resolve(Class<? extends Plugin> pluginClass, PluginParameter pluginParameter);

}
