/*
 * Gives Plugin a default implementation that reads its metadata from a PluginConf set through
 * setPluginConf before use. The name, vendor, vendor version and engine getters throw
 * IllegalArgumentException while pluginConf is null. getAdaptedEngineVersions and getEngineVersion
 * use it without that check. The engine version comes from setEngineVersion when set, else from
 * the configuration.
 */
package com.obvono.dipper.spi.plugin;

import com.obvono.dipper.spi.config.PluginConf;
import com.obvono.dipper.spi.constants.PropertyConst;
import com.obvono.dipper.spi.util.PluginHelper;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @title: AbstractPlugin  为Plugin提供默认的实现方式
 * @description: 对于Plugin初始化的信息如果不满足需求，可以重写init方法与其他具体方法来进行实现
 */
public abstract class AbstractPlugin implements Plugin {

    private String engineVersion;

    protected PluginConf pluginConf;


    @Override
    public String getName() {
        checkPropertiesNotNull();
        // Falls back to the engine name when no plugin name is configured.
        return pluginConf.getStrVar(PropertyConst.PLUGIN_NAME, getEngine());
    }

    @Override
    public String getVendor() {
        checkPropertiesNotNull();
        return pluginConf.getStrVar(PropertyConst.VENDOR_NAME_ADAPTED, "");
    }

    @Override
    public String getVendorVersion() {
        checkPropertiesNotNull();
        return pluginConf.getStrVar(PropertyConst.VENDOR_VERSION_ADAPTED, "");
    }

    @Override
    public String getEngine() {
        checkPropertiesNotNull();
        return pluginConf.getStrVar(PropertyConst.ENGINE_NAME_ADAPTED);
    }

    protected void checkPropertiesNotNull() {
        if (pluginConf == null) {
            throw new IllegalArgumentException("pluginConf未初始化");
        }
    }

    @Override
    public List<String> getAdaptedEngineVersions() {
        // Trims the value and splits it on PropertyConst.LIST_SEPERATOR as a regex; an empty value
        // gives a list holding one empty string.
        return Arrays.asList(StringUtils.trimToEmpty(pluginConf.getStrVar(PropertyConst.ENGINE_ADAPTATION_VERSIONS, "")).split(PropertyConst.LIST_SEPERATOR));
    }

    @Override
    public String getEngineVersion() {
        return engineVersion == null ? pluginConf.getStrVar(PropertyConst.ENGINE_VERSION_ADAPTED, "") : this.engineVersion;
    }

    @Override
    public boolean isPriority() {
        // Priority is read through PluginHelper with this subclass's class loader, not from
        // pluginConf.
        String priority = PluginHelper.getPropertyVal(PropertyConst.PRIORITY, this.getClass().getClassLoader());
        return PropertyConst.PRIORITY_TRUE.equals(priority);
    }

    @Override
    public void init() {
        //默认空实现
    }

    public void setPluginConf(PluginConf pluginConf) {
        this.pluginConf = pluginConf;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    @Override
    public PluginConf getPluginConf() {
        return pluginConf;
    }
}
