/*
 * Finds the plugin method to run for a request. resolve gathers the class's candidate methods,
 * filters them and passes the rest, with the class and request, to a subclass's doResolve.
 * doResolve picks one method and wraps it in a PluginMethodDefinition, or returns null. A
 * protected helper reads the type arguments a plugin class gives its generic superclass.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.plugin.Plugin;
import com.obvono.dipper.spi.plugin.PluginMethodDefinition;
import com.obvono.dipper.spi.plugin.PluginMethodResolver;
import com.obvono.dipper.spi.plugin.PluginParameter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPluginMethodResolver implements PluginMethodResolver {

    /**
     * getClass() names the logger after the concrete subclass, not this class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public PluginMethodDefinition resolve(Class<? extends Plugin> pluginClass, PluginParameter pluginParameter) {
        Method[] methods = getMethods(pluginClass);
        List<Method> methodList = new ArrayList<>(methods.length);
        for (Method method : methods) {
            int modifiers = method.getModifiers();
            // Keeps public methods that lack the volatile modifier bit; getMethods already returns
            // only public ones, so the public check matters only when a subclass overrides
            // getMethods.
            if (Modifier.isPublic(modifiers) && !Modifier.isVolatile(modifiers)) {
                methodList.add(method);
            }
        }
        return doResolve(methodList, pluginClass, pluginParameter);
    }

    protected abstract PluginMethodDefinition doResolve(List<Method> methodList, Class<? extends Plugin> pluginClass, PluginParameter pluginParameter);

    /**
     * Hook for the candidate source; by default it returns the public methods the class declares
     * and inherits, including those of Object, in no guaranteed order.
     */
    protected Method[] getMethods(Class<? extends Plugin> pluginClass) {
        return pluginClass.getMethods();
    }

    /**
     * Returns the type arguments of the direct generic superclass, or an empty array when it is
     * not parameterized. A type variable is replaced by its first bound, e.g. T extends Number
     * gives Number; a parameterized argument gives its raw class, e.g. List<String> gives List.
     */
    protected Class[] getClassGenericParameterTypes(Class<?> pluginClass) {
        Type genericSuperclass = pluginClass.getGenericSuperclass();
        if (genericSuperclass instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType) genericSuperclass).getActualTypeArguments();
            if (types.length > 0) {
                Class[] classes = new Class[types.length];
                for (int i = 0; i < types.length; i++) {
                    Type type = types[i];
                    // getBounds always returns at least one entry (Object when no bound is
                    // declared), so bounds[0] always exists.
                    if (type instanceof TypeVariable) {
                        Type[] bounds = ((TypeVariable<?>) type).getBounds();
                        type = bounds[0];
                    }
                    // Also applies to a bound that is itself parameterized, e.g. T extends
                    // List<String> gives List.
                    if (type instanceof ParameterizedType) {
                        type = ((ParameterizedType) type).getRawType();
                    }
                    classes[i] = (Class) type;
                }
                return classes;
            }
        }
        return new Class[0];
    }
}
