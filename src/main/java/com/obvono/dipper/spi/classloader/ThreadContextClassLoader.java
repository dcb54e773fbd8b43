/*
 * Meant for try-with-resources: the constructor saves the current thread's context loader, and
 * close puts it back on whichever thread calls it, so both belong on one thread.
 */
package com.obvono.dipper.spi.classloader;

/**
 * 在其作用范围内将线程上下文类加载器切换为给定的类加载器，关闭时恢复原来的类加载器
 */
public class ThreadContextClassLoader implements AutoCloseable {

    private final ClassLoader previous;

    public ThreadContextClassLoader(ClassLoader classLoader) {
        this.previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
    }

    @Override
    public void close() {
        Thread.currentThread().setContextClassLoader(previous);
    }
}
