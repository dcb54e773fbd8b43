/*
 * Optional start, stop, suspend and recovery hooks, all no-ops by default, so implementers
 * override only those they need; Event names the same four transitions.
 */
package com.obvono.dipper.spi.plugin;

/**
 * @title: PluginLifeCycle  负责定义插件的生命周期，包括start，stop,suspend,recovery
 * @description: 对于事件通知插件和支持插件属性变更的插件，需要实现该接口。其余插件不需要实现
 */
public interface PluginLifeCycle {

    enum Event {
        STOP, START, SUSPEND, RECOVERY
    }

    /**
     * 插件开启
     */
    default void start() {
    }

    /**
     * 插件关闭
     */
    default void stop() {
    }

    /**
     * 插件暂停
     */
    default void suspend() {
    }

    /**
     * 插件恢复
     */
    default void recovery() {
    }

}
