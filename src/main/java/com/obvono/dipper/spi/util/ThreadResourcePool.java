/*
 * Keeps a per-thread map of objects keyed by string, created lazily on the first add or get.
 * Stored values are visible only to the thread that stored them, until clear drops the whole map.
 */
package com.obvono.dipper.spi.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内的对象资源池
 */
public class ThreadResourcePool {

    public static final String CHANGE_FILE_LIST = "changeFileList";

    private static final ThreadLocal<Map<String, Object>> RESOURCE_POOL = new ThreadLocal<>();

    public static void addResource(String resourceKey, Object resource) {
        getResourceMap().put(resourceKey, resource);
    }

    public static Object getResource(String resourceKey) {
        return getResourceMap().get(resourceKey);
    }

    private static Map<String, Object> getResourceMap() {
        Map<String, Object> resourceMap = RESOURCE_POOL.get();
        if (resourceMap == null) {
            resourceMap = new HashMap<>();
            RESOURCE_POOL.set(resourceMap);
        }
        return resourceMap;
    }

    /**
     * On pooled threads, call this when the work ends; otherwise the map and its objects stay
     * attached to the thread and are seen by its next task.
     */
    public static void clear() {

        RESOURCE_POOL.remove();
    }

}
