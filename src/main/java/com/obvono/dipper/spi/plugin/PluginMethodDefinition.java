/*
 * Pairs a reflected plugin method with the resolver that turns a request string into its
 * arguments, plus an optional threshold that PluginDefinition.threshold prefers when positive.
 */
package com.obvono.dipper.spi.plugin;

import java.lang.reflect.Method;

/**
 * @title: PluginMethodDefinition
 */
public class PluginMethodDefinition {

    /**
     * Mutable through its setter, so a definition can be repointed after construction.
     */
    private Method realMethod;

    private PluginMethodParameterResolver pluginMethodParameterResolver;

    /**
     * 阈值，大于0时优先使用，否则取插件定义上的阈值
     */
    private long threshold;

    public PluginMethodDefinition(Method realMethod, PluginMethodParameterResolver pluginMethodParameterResolver) {
        // The two-argument form stores a threshold of 0, leaving the choice to the plugin
        // definition or the default.
        this(realMethod, pluginMethodParameterResolver, 0l);
    }

    public PluginMethodDefinition(Method realMethod, PluginMethodParameterResolver pluginMethodParameterResolver, long threshold) {
        this.realMethod = realMethod;
        this.pluginMethodParameterResolver = pluginMethodParameterResolver;
        this.threshold = threshold;
    }

    public Method getRealMethod() {
        return this.realMethod;
    }

    public void setRealMethod(Method realMethod) {
        this.realMethod = realMethod;
    }

    public PluginMethodParameterResolver getPluginMethodParameterResolver() {
        return this.pluginMethodParameterResolver;
    }

    public void setPluginMethodParameterResolver(PluginMethodParameterResolver pluginMethodParameterResolver) {
        this.pluginMethodParameterResolver = pluginMethodParameterResolver;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

}
