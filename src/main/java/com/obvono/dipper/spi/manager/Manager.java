package com.obvono.dipper.spi.manager;

/**
 * 管理类
 */
public interface Manager {
}
