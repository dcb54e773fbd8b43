/*
 * Runs the method a PluginDefinition names, passing reflection failures on to the caller.
 */
package com.obvono.dipper.spi.plugin;

import java.lang.reflect.InvocationTargetException;

/**
 * @title: PluginExecutor
 */
public interface PluginExecutor {

    Object execute(PluginDefinition definition) throws InvocationTargetException, IllegalAccessException;
}
