/*
 * Runs a resolved plugin by reflectively calling its chosen method on the plugin instance with the
 * prepared arguments; an exception thrown by the plugin arrives wrapped in
 * InvocationTargetException.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.plugin.PluginDefinition;
import com.obvono.dipper.spi.plugin.PluginExecutor;

import java.lang.reflect.InvocationTargetException;

public class DefaultPluginExecutor implements PluginExecutor {

    @Override
    public Object execute(PluginDefinition pluginDefinition) throws InvocationTargetException, IllegalAccessException {
        return pluginDefinition.getExecuteMethod().getRealMethod().invoke(pluginDefinition.getExecutePlugin(), pluginDefinition.getExecuteParameter());
    }
}
