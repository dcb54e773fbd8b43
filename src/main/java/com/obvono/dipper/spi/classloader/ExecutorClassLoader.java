/*
 * Loads classes from a plugin's jar URLs and asks the given parent first, as URLClassLoader does.
 */
package com.obvono.dipper.spi.classloader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * 插件类加载器，每个插件目录一个
 */
public class ExecutorClassLoader extends URLClassLoader {

    public ExecutorClassLoader(List<URL> urls, ClassLoader parent) {
        super(urls.toArray(new URL[0]), parent);
    }
}
