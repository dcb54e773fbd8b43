/*
 * Unchecked, so callers need not declare it; the two-argument constructor keeps the underlying
 * cause in the stack trace.
 */
package com.obvono.dipper.spi.exception;

/**
 * 插件类加载异常
 */
public class ClassLoadException extends RuntimeException {

    public ClassLoadException(String message) {
        super(message);
    }

    public ClassLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
