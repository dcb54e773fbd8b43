/*
 * Supplies Properties for a plugin from its EngineApplyPluginInfo rather than from a descriptor
 * stream.
 */
package com.obvono.dipper.spi.plugin;

import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;

import java.util.Properties;

/**
 * @title: OuterPropertyResolver
 */
public interface OuterPropertyResolver {

    Properties resolveProperties(EngineApplyPluginInfo pluginInfo);
}
