/*
 * Defines the single install hook that a dispatcher uses to take in a plugin's class loader
 * wrapper.
 */
package com.obvono.dipper.spi.manager.dispatcher;

import com.obvono.dipper.spi.classloader.ClassLoaderWrapper;

import java.io.IOException;

/**
 * 使用插件自带的classloader进行调度
 */
public interface ClassLoaderDispatcher {

    void install(ClassLoaderWrapper classLoaderWrapper) throws IOException;
}
