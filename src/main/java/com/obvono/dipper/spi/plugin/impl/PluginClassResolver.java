/*
 * Finds the plugin instance through PluginManager by the class given in the request; method lookup
 * and argument setup come from the base class.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.auto.PluginManager;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginMethodResolver;
import com.obvono.dipper.spi.plugin.PluginParameter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

/**
 * Carries Spring order 2, which comes after PluginGroupResolver's 1 wherever resolvers are sorted
 * by this annotation.
 */
@Order(2)
public class PluginClassResolver extends AbstractPluginResolver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public PluginClassResolver(List<PluginMethodResolver> pluginMethodResolverList) {
        super(pluginMethodResolverList);
    }

    @Override
    protected Plugin getPlugin(PluginParameter pluginParameter, EngineApplyPluginInfo pluginInfo) {
        Class<? extends Plugin> pluginClass = pluginParameter.getPluginClass();
        // No class in the request means this resolver does not apply; returning null lets another
        // resolver try.
        if (pluginClass != null) {
            logger.debug("attempt to find plugin with class:{}", pluginClass);
            return PluginManager.getPlugin(pluginInfo, pluginClass);
        }
        return null;
    }
}
