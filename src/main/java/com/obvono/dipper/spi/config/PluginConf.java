package com.obvono.dipper.spi.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 插件配置
 */
public class PluginConf {

    /**
     * 包装的配置
     */
    public final Map<String, Object> conf;

    /**
     * 构造
     *
     * @param conf map formate conf
     */
    public PluginConf(Map<String, Object> conf) {
        // The caller's map is kept as-is, not copied, so later changes to it are seen here.
        this.conf = conf;
    }

    public PluginConf(Properties props) {
        this.conf = new HashMap<>(props.size());
        // keySet holds only entries set directly on props, not those from its defaults.
        for (Object o : props.keySet()) {
            this.conf.put(String.valueOf(o), props.get(o));
        }
    }

    /**
     * 获取字符串变量, 找不到将会报错
     *
     * @param key key
     * @return value
     */
    public String getStrVar(String key) {
        // Only key presence is checked; a key mapped to null returns the string "null".
        if (!this.conf.containsKey(key)) {
            throw new IllegalArgumentException("absence of param-" + key);
        }
        return String.valueOf(this.conf.get(key));
    }

    /**
     * 获取字符串变量, 找不到将返回默认值
     *
     * @param key        key
     * @param defaultVal val
     * @return value
     */
    public String getStrVar(String key, String defaultVal) {
        // A key present with a null value yields null, not defaultVal.
        Object val = this.conf.getOrDefault(key, defaultVal);
        return val == null ? null : String.valueOf(val);
    }

    /**
     * 获取int变量, 找不到将报错
     *
     * @param key key
     * @return value
     */
    public int getIntVar(String key) {
        Object val = this.conf.get(key);
        // Unlike getStrVar(key), a null value counts as absent here.
        if (val == null) {
            throw new IllegalArgumentException("absence of param-" + key);
        }
        String str = String.valueOf(val);
        try {
            // parseInt rejects surrounding spaces, decimals and out-of-range values, so "10 ",
            // "1.0" and "3000000000" all end as IllegalArgumentException.
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("the specified val %s is not numeric", str));
        }
    }

    /**
     * 获取int变量, 找不到将返回默认值
     *
     * @param key        key
     * @param defaultVal val
     * @return value
     */
    public int getIntVar(String key, int defaultVal) {
        Object val = this.conf.get(key);
        if (val == null) {
            // Only a missing or null value falls back; a present non-numeric value still throws.
            return defaultVal;
        }
        String str = String.valueOf(val);
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("the specified val %s is not a number", str));
        }
    }

    /**
     * 获取long变量, 找不到将返回默认值
     *
     * @param key        key
     * @param defaultVal val
     * @return value
     */
    public long getLongVar(String key, long defaultVal) {
        Object val = this.conf.get(key);
        if (val == null) {
            return defaultVal;
        }
        String str = String.valueOf(val);
        try {
            // Same rules as getIntVar, but with the long range.
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("the specified val %s is not a number", str));
        }
    }

    /**
     * 获取boolean变量, 找不到将返回默认值, 字符串会转化为boolean {@link Boolean#valueOf(String)}
     *
     * @param key        key
     * @param defaultVal val
     * @return value
     */
    public boolean getBooleanVar(String key, boolean defaultVal) {
        Object val = this.conf.get(key);
        if (val == null) {
            return defaultVal;
        }
        String str = String.valueOf(val);
        // Only "true" in any case gives true. "1" or "yes" give false, not defaultVal.
        return Boolean.valueOf(str);
    }

}
