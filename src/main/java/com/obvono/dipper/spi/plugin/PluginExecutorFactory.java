/*
 * Gets the executor from InstanceResolver.getSingleton, building a new DefaultPluginExecutor as
 * its second argument on each call.
 */
package com.obvono.dipper.spi.plugin;

import com.obvono.dipper.spi.plugin.impl.DefaultPluginExecutor;
import com.obvono.dipper.spi.util.InstanceResolver;

/**
 * @title: PluginExecutorFactory
 */
public class PluginExecutorFactory {

    public static PluginExecutor createExecutor() {
        return InstanceResolver.getSingleton(PluginExecutor.class, new DefaultPluginExecutor());
    }
}
