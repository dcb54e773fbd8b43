/*
 * Serializable record of a loaded plugin: its info, the path it came from and a last-modified
 * time, with a no-argument constructor and setters so it can be built empty and filled in.
 */
package com.obvono.dipper.spi.plugin;

import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;

import java.io.Serializable;

/**
 * @title: PluginDescribe 插件基本描述类
 */
public class PluginDescribe implements Serializable {

    private EngineApplyPluginInfo pluginInfo;

    private String pluginPath;

    /**
     * Stored as given; nothing here reads the file's timestamp itself.
     */
    private long lastModifyTime;

    public PluginDescribe() {
        super();
    }

    public PluginDescribe(EngineApplyPluginInfo pluginInfo, String pluginPath, long lastModifyTime) {
        this.pluginInfo = pluginInfo;
        this.pluginPath = pluginPath;
        this.lastModifyTime = lastModifyTime;
    }

    public EngineApplyPluginInfo getPluginInfo() {
        return pluginInfo;
    }

    public void setPluginInfo(EngineApplyPluginInfo pluginInfo) {
        this.pluginInfo = pluginInfo;
    }

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }
}
