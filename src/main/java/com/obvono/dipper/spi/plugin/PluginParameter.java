/*
 * Request for one plugin call: method, group, raw request string and plugin class, with Lombok
 * generating accessors, equality and the all-field constructor.
 */
package com.obvono.dipper.spi.plugin;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @title: PluginParameter
 * @description: 插件参数
 */
@Data
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class PluginParameter {

    private String pluginMethod;

    private String pluginGroup;

    private String requestParameter;

    private Class<? extends Plugin> pluginClass;

    private PluginParameter() {
        super();
    }
}
