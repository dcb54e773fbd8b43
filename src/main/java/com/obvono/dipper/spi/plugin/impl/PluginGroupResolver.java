/*
 * Finds the plugin instance through PluginManager by the group name in the request. It takes the
 * execution threshold from the PluginGroup annotation on the plugin's class.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.auto.PluginGroup;
import com.obvono.dipper.spi.auto.PluginManager;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginDefinition;
import com.obvono.dipper.spi.plugin.PluginMethodResolver;
import com.obvono.dipper.spi.plugin.PluginParameter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.util.StringUtils;

@Order(1)
public class PluginGroupResolver extends AbstractPluginResolver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public PluginGroupResolver(List<PluginMethodResolver> pluginMethodResolverList) {
        super(pluginMethodResolverList);
    }

    @Override
    protected void injectParameter(PluginDefinition pluginDefinition) {
        Plugin executePlugin = pluginDefinition.getExecutePlugin();
        PluginGroup pluginGroup = executePlugin.getClass().getAnnotation(PluginGroup.class);
        if (pluginGroup != null) {
            pluginDefinition.setThreshold(pluginGroup.threshold());
        }
    }

    @Override
    protected Plugin getPlugin(PluginParameter pluginParameter, EngineApplyPluginInfo pluginInfo) {
        String pluginGroup = pluginParameter.getPluginGroup();
        // hasLength is false for null and "", so a missing group lets another resolver try; a
        // blank string such as " " still counts as a group.
        if (StringUtils.hasLength(pluginGroup)) {
            logger.debug("attempt to find plugin with pluginGroup:{}", pluginGroup);
            return PluginManager.getPlugin(pluginInfo, pluginGroup);
        }
        return null;
    }
}
