/*
 * Binds the plugin info, the plugin instance and the method to run, plus call arguments set later,
 * as the unit a PluginExecutor runs.
 */
package com.obvono.dipper.spi.plugin;

import com.obvono.dipper.spi.auto.PluginMethod;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;

/**
 * @title: PluginDefinition
 */
public class PluginDefinition  {

    /**
     * 插件信息，包含插件基本信息
     */
    private final EngineApplyPluginInfo pluginInfo;

    /**
     * 实际执行的插件
     */
    private final Plugin executePlugin;

    private final PluginMethodDefinition executeMethod;

    /**
     * Not set by the constructor, so it stays null until setExecuteParameter runs.
     */
    private Object[] executeParameter;

    /**
     * Fallback used only when the method's own threshold is not positive.
     */
    private long threshold;

    public PluginDefinition(EngineApplyPluginInfo pluginInfo, Plugin executePlugin, PluginMethodDefinition executeMethod) {
        this.pluginInfo = pluginInfo;
        this.executePlugin = executePlugin;
        this.executeMethod = executeMethod;
    }

    public EngineApplyPluginInfo getPluginInfo() {
        return pluginInfo;
    }

    public Plugin getExecutePlugin() {
        return this.executePlugin;
    }

    public PluginMethodDefinition getExecuteMethod() {
        return executeMethod;
    }

    public Object[] getExecuteParameter() {
        return executeParameter;
    }

    public void setExecuteParameter(Object[] executeParameter) {
        this.executeParameter = executeParameter;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public long getThreshold() {
        return threshold;
    }

    /**
     * Picks the first positive value among the method threshold, this definition's threshold and
     * PluginMethod.DEFAULT_THRESHOLD; for example, method 0 and definition 500 give 500, and both
     * 0 give the default.
     */
    public long threshold() {
        long threshold = executeMethod.getThreshold();
        if (threshold <= 0) {
            threshold = getThreshold();
        }
        if (threshold <= 0) {
            threshold = PluginMethod.DEFAULT_THRESHOLD;
        }
        return threshold;
    }
}
