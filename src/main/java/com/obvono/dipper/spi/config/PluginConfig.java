package com.obvono.dipper.spi.config;

/**
 * 插件依赖配置信息
 *
 **/
public interface PluginConfig {


}
