/*
 * Picks the plugin method through the PluginMethod annotation; methods without it are never
 * chosen. An annotation with a non-empty value is matched against the requested name, and one with
 * an empty value falls back to matching the Java method name.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.auto.PluginMethod;
import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginMethodDefinition;
import com.obvono.dipper.spi.plugin.PluginParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AnnotationPluginMethodResolver extends AbstractPluginMethodResolver {

    @Override
    protected PluginMethodDefinition doResolve(List<Method> methodList, Class<? extends Plugin> pluginClass, PluginParameter pluginParameter) {
        List<Method> tempMethodList = new ArrayList<>(methodList.size());
        for (Method tempMethod : methodList) {
            PluginMethod pluginMethod = tempMethod.getAnnotation(PluginMethod.class);
            if(pluginMethod != null) {
                // Empty-value methods are set aside so that all explicit values are checked first;
                // e.g. for request "run", a method foo annotated "run" beats a method run with an
                // empty annotation.
                if(StringUtils.isEmpty(pluginMethod.value())) {
                    tempMethodList.add(tempMethod);
                    continue;
                }
                if(pluginParameter.getPluginMethod().equals(pluginMethod.value())) {
                    return buildMethodDefinition(tempMethod);
                }
            }
        }
        // Second pass matches by method name, taking the first hit in getMethods order.
        if (!tempMethodList.isEmpty()) {
            for (Method tempMethod : tempMethodList) {
                if (pluginParameter.getPluginMethod().equals(tempMethod.getName())) {
                    return buildMethodDefinition(tempMethod);
                }
            }
        }
        return null;
    }

    private PluginMethodDefinition buildMethodDefinition(Method method) {
        PluginMethod pluginMethod = method.getAnnotation(PluginMethod.class);
        try {
            // Creates a new parameter resolver from the annotation's format class through its
            // no-argument constructor, and carries over the annotation's threshold.
            return new PluginMethodDefinition(method, pluginMethod.format().newInstance(), pluginMethod.threshold());
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error("instance PluginMethodParameterResolver failed,caused by:", e);
            // Null lets the next method resolver try; if none matches, the plugin resolver reports
            // the method as not found.
            return null;
        }
    }
}
