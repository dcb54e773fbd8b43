/*
 * Turns a plugin request string into the argument array for the plugin's target method. resolve
 * handles the empty-request case itself. It hands any non-empty string to a subclass's doResolve,
 * together with the method's parameter types and a pre-sized array.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.plugin.PluginMethodDefinition;
import com.obvono.dipper.spi.plugin.PluginMethodParameterResolver;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 抽象插件执行参数解析
 */
public abstract class AbstractPluginMethodParameterResolver implements PluginMethodParameterResolver {

    private final Logger logger = LoggerFactory.getLogger(AbstractPluginMethodParameterResolver.class);

    @Override
    public Object[] resolve(PluginMethodDefinition pluginMethodDefinition, String requestParameter) {
        Method realMethod = pluginMethodDefinition.getRealMethod();
        // 获取参数类型
        Class<?>[] parameterTypes = realMethod.getParameterTypes();
        // 定义返回数组
        Object[] args = new Object[parameterTypes.length];
        // StringUtils.isEmpty is true for both null and "", so either one means no arguments; the
        // warning is logged even when the method takes none.
        if (StringUtils.isEmpty(requestParameter)) {
            logger.warn("requestParameter is empty,args will be empty");
            // Throws IllegalArgumentException when the method expects parameters, e.g. a method
            // with 2 parameters and a null request is rejected rather than called with nulls.
            Assert.isTrue(parameterTypes.length == 0, String.format("requestParameter is empty,but method %s need %d parameter", realMethod.getName(), parameterTypes.length));
            return new Object[0];
        }
        // args has one slot per parameter, in declaration order; subclasses fill it and return it.
        return doResolve(parameterTypes, args, requestParameter);
    }

    protected abstract Object[] doResolve(Class<?>[] parameterTypes, Object[] args, String requestParameter);
}
