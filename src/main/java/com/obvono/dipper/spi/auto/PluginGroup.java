package com.obvono.dipper.spi.auto;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标记被新增字段 重构，或者被删除的方法
 * 针对引擎接口，申明至为特定的类型
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface PluginGroup {

    /**
     * The threshold() default.
     */
    long DEFAULT_THRESHOLD = 1L;

    /**
     * 使用方法的组
     * 同一个标记的方法，重构相同的module adapt方法
     * 通过threshold可以设置允许方法不存在的组数
     */
    String[] value();

    /**
     * 容忍方法丢失的组数
     */
    long threshold() default DEFAULT_THRESHOLD;

}
