/*
 * Looks up providers of a type through ServiceLoader and falls back to a caller-supplied default.
 * getSingleton stores the chosen instance per type in a static map, guarded by the class lock.
 */
package com.obvono.dipper.spi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * 实例解析：优先使用通过 {@link ServiceLoader} 注册的实现，未注册时使用调用方给出的默认实现
 */
public class InstanceResolver {

    /**
     * 单例缓存，key为类型
     */
    private static final Map<Class<?>, Object> SINGLETON_CACHE = new HashMap<>();

    /**
     * 获取所有注册的实现，没有注册时返回默认列表
     */
    public static <T> List<T> get(Class<T> clazz, List<T> defaultList) {
        List<T> result = new ArrayList<>();
        // The loader is this class's own, not the thread context loader, so only providers visible
        // to it are found.
        ServiceLoader.load(clazz, InstanceResolver.class.getClassLoader()).forEach(result::add);
        return result.isEmpty() ? defaultList : result;
    }

    /**
     * 获取第一个注册的实现，没有注册时使用默认实例；同一类型只解析一次，之后返回同一实例
     */
    public static synchronized <T> T getSingleton(Class<T> clazz, T defaultInstance) {
        Object instance = SINGLETON_CACHE.get(clazz);
        // A null default is stored as null, so the lookup runs again on the next call.
        if (instance == null) {
            List<T> found = get(clazz, new ArrayList<>(0));
            // Only the first provider in ServiceLoader order is kept, and a cached default wins
            // over any other default passed later.
            instance = found.isEmpty() ? defaultInstance : found.get(0);
            SINGLETON_CACHE.put(clazz, instance);
        }
        return clazz.cast(instance);
    }
}
