package com.obvono.dipper.spi.dto;

/**
 * @description 适配插件信息
 **/
public interface ApplyPluginInfo {


}
