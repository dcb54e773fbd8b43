/*
 * Example plugin in group calc whose method sum takes the parsed JSON request and adds up its
 * numbers array as longs.
 */
package com.obvono.dipper.example.plugin;

import com.alibaba.fastjson.JSONObject;
import com.obvono.dipper.spi.auto.PluginGroup;
import com.obvono.dipper.spi.auto.PluginMethod;
import com.obvono.dipper.spi.plugin.AbstractPlugin;

/**
 * 示例插件：对请求中的numbers求和
 */
@PluginGroup("calc")
public class SumPlugin extends AbstractPlugin {

    @PluginMethod("sum")
    public long sum(JSONObject request) {
        // Each element is cast to Number and cut down by longValue, so [1, 2.9] sums to 3.
        return request.getJSONArray("numbers").stream().mapToLong(n -> ((Number) n).longValue()).sum();
    }
}
