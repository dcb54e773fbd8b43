/*
 * Lombok supplies getters, setters, equals, hashCode, toString and a constructor taking the four
 * fields in declared order.
 */
package com.obvono.dipper.spi.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

/**
 * @description 引擎适配插件信息：厂商、厂商版本、引擎、引擎版本
 **/
@Data
@AllArgsConstructor
public class EngineApplyPluginInfo implements ApplyPluginInfo, Serializable {

    private String vendor;

    private String vendorVersion;

    private String engine;

    private String engineVersion;
}
