/*
 * Supplies the PluginResolver that turns plugin requests into runnable definitions.
 */
package com.obvono.dipper.spi.plugin;

/**
 * @title: PluginResolverFactory
 * @description: 此类用于构建PluginResolver类，在开发自定义的插件过程中，可以对PluginResolver进行编写
 */
public interface PluginResolverFactory {

    PluginResolver createResolver();
}
