/*
 * Builds arguments from a JSON request: each String parameter gets the raw string, and each other
 * parameter is parsed from the same whole string with fastjson.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.alibaba.fastjson.JSON;

public class JsonParameterResolver extends AbstractPluginMethodParameterResolver {

    @Override
    protected Object[] doResolve(Class<?>[] parameterTypes, Object[] args, String requestParameter) {
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> parameterType = parameterTypes[i];
            args[i] = parameterType == String.class ? requestParameter : JSON.parseObject(requestParameter, parameterType);
        }
        return args;
    }
}
