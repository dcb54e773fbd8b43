/*
 * Combines several PluginResolver instances into one. The returned resolver first looks up the
 * plugin's class loader and checks the plugin through PluginManager. It then tries each resolver
 * in list order and returns the first non-null definition. If none succeeds, it throws
 * IllegalArgumentException with the collected error messages.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.auto.PluginManager;
import com.obvono.dipper.spi.classloader.ClassLoaderWrapper;
import com.obvono.dipper.spi.plugin.PluginDefinition;
import com.obvono.dipper.spi.plugin.PluginResolver;
import com.obvono.dipper.spi.plugin.PluginResolverFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPluginResolverFactory implements PluginResolverFactory {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The order of this list is the order in which resolvers are tried; this class does not sort
     * it.
     */
    private final List<PluginResolver> pluginResolverList;

    public DefaultPluginResolverFactory(List<PluginResolver> pluginResolverList) {
        this.pluginResolverList = pluginResolverList;
    }

    @Override
    public PluginResolver createResolver() {
        // Each call of the returned lambda starts a fresh error list, so no state is kept between
        // requests.
        return (pluginParameter, pluginInfo) -> {
            List<String> errorList = new ArrayList<>(pluginResolverList.size());
            ClassLoaderWrapper classLoader = PluginManager.getPluginClassloader(pluginInfo);
            PluginManager.checkPluginExists(pluginInfo, pluginInfo.getEngine(), classLoader);
            for (PluginResolver pluginResolver : pluginResolverList) {
                try {
                    PluginDefinition pluginDefinition = pluginResolver.resolvePlugin(pluginParameter, pluginInfo);
                    // Null means the resolver did not apply, and it is not recorded as an error.
                    if (pluginDefinition == null) {
                        continue;
                    }
                    logger.debug("found plugin with:{}", pluginResolver.getClass());
                    return pluginDefinition;
                } catch (Exception e) {
                    String resolverName = pluginResolver.getClass().getSimpleName();
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("can not find plugin with resolver:%s", resolverName), e);
                    }
                    // A NullPointerException is also logged at error level with its stack trace,
                    // not only at debug level; other failures keep only their message.
                    if (e instanceof NullPointerException) {
                        logger.error("find plugin wierror:", e);
                    }
                    errorList.add(String.format("resolver:%s,error is :%s", resolverName, e.getMessage()));
                }
            }
            // If every resolver returned null, the message lists no reasons.
            throw new IllegalArgumentException("resolve plugin error,the reason may be:\n" + StringUtils.join(errorList.iterator(), "\n"));
        };
    }


}
