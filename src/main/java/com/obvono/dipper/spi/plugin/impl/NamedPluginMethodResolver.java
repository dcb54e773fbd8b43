/*
 * Picks the plugin method whose Java name equals the requested name and pairs it with the default
 * parameter resolver, without a threshold.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginMethodDefinition;
import com.obvono.dipper.spi.plugin.PluginMethodParameterResolver;
import com.obvono.dipper.spi.plugin.PluginParameter;

import java.lang.reflect.Method;
import java.util.List;

public class NamedPluginMethodResolver extends AbstractPluginMethodResolver {

    @Override
    protected PluginMethodDefinition doResolve(List<Method> methodList, Class<? extends Plugin> pluginClass, PluginParameter pluginParameter) {

        // With overloads, the first same-named method in getMethods order is chosen, and that
        // order is not guaranteed.
        for (Method method : methodList) {
            if (method.getName().equals(pluginParameter.getPluginMethod())) {
                return new PluginMethodDefinition(method, PluginMethodParameterResolver.DEFAULT_RESOLVER);
            }
        }
        return null;
    }
}
