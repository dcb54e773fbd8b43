/*
 * Base for resolvers that turn a request into a ready-to-run PluginDefinition. resolvePlugin asks
 * the subclass's getPlugin for an instance. If one is found, it asks each PluginMethodResolver in
 * turn for the method to call and builds the definition. It then fills in the arguments through
 * the method's own parameter resolver and lets the protected injectParameter hook set extra fields
 * such as the threshold.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.constants.InstanceConst;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginDefinition;
import com.obvono.dipper.spi.plugin.PluginMethodDefinition;
import com.obvono.dipper.spi.plugin.PluginMethodResolver;
import com.obvono.dipper.spi.plugin.PluginParameter;
import com.obvono.dipper.spi.plugin.PluginResolver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public abstract class AbstractPluginResolver implements PluginResolver {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Tried in list order; the first method resolver that returns a non-null definition wins, so
     * earlier entries take precedence.
     */
    private final List<PluginMethodResolver> pluginMethodResolverList;

    public AbstractPluginResolver() {
        // Uses the shared list from InstanceConst.
        this(InstanceConst.PLUGIN_METHOD_RESOLVER_LIST);
    }

    public AbstractPluginResolver(List<PluginMethodResolver> pluginMethodResolverList) {
        this.pluginMethodResolverList = pluginMethodResolverList;
    }


    @Override
    public PluginDefinition resolvePlugin(PluginParameter pluginParameter, EngineApplyPluginInfo pluginInfo) {
        Plugin plugin = getPlugin(pluginParameter, pluginInfo);
        // A null plugin means this resolver does not apply; null is returned so a caller can try
        // another resolver.
        if (plugin != null) {
            PluginMethodDefinition method = lookupExecuteMethod(plugin, pluginParameter);
            // Throws IllegalArgumentException when no method resolver matches the requested
            // method.
            Assert.notNull(method, String.format("can not find method %s in plugin %s", pluginParameter.getPluginMethod(), plugin.getClass().getName()));
            PluginDefinition pluginDefinition = new PluginDefinition(pluginInfo, plugin, method);
            // Runs after the definition exists, so the hook can read its plugin and method.
            injectParameter(method, pluginParameter, pluginDefinition);
            return pluginDefinition;
        }
        return null;
    }

    /**
     * Arguments are built first, then the overridable hook runs; a parameter resolver failure,
     * such as the assertion on an empty request, propagates out of resolvePlugin.
     */
    private void injectParameter(PluginMethodDefinition method, PluginParameter pluginParameter, PluginDefinition pluginDefinition) {
        pluginDefinition.setExecuteParameter(method.getPluginMethodParameterResolver().resolve(method, pluginParameter.getRequestParameter()));
        injectParameter(pluginDefinition);
    }

    protected void injectParameter(PluginDefinition pluginDefinition) {
        // Threshold is 0 for resolvers that do not override this hook.
        pluginDefinition.setThreshold(0L);
    }

    private PluginMethodDefinition lookupExecuteMethod(Plugin plugin, PluginParameter pluginParameter) {
        Class<? extends Plugin> clazz = plugin.getClass();
        PluginMethodDefinition executeMethod = null;
        for (PluginMethodResolver pluginMethodResolver : pluginMethodResolverList) {
            executeMethod = pluginMethodResolver.resolve(clazz, pluginParameter);
            if (executeMethod != null) {
                break;
            }
        }
        return executeMethod;
    }

    protected abstract Plugin getPlugin(PluginParameter pluginParameter, EngineApplyPluginInfo pluginInfo);
}
