/*
 * A chain rule that looks up the wrapper in a caller-supplied map, using the key
 * PluginHelper.getPluginKey builds from the plugin info.
 */
package com.obvono.dipper.spi.manager.dispatcher.match;

import com.obvono.dipper.spi.classloader.ClassLoaderWrapper;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.util.PluginHelper;

import java.util.Map;

/**
 * @title: EngineMatchRule
 */
public class EngineMatchRule extends AbstractMatchRule {

    /**
     * Held by reference, so later changes to the caller's map show in lookups.
     */
    private Map<String, ClassLoaderWrapper> classLoaderMap;

    public EngineMatchRule(Map<String, ClassLoaderWrapper> classLoaderMap) {
        this.classLoaderMap = classLoaderMap;
    }

    @Override
    protected ClassLoaderWrapper doMatch(EngineApplyPluginInfo info) {
        return this.classLoaderMap.get(PluginHelper.getPluginKey(info));
    }
}
