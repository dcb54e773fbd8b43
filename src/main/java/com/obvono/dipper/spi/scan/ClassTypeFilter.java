/*
 * A single predicate that decides whether a loaded class is kept by a scan.
 */
package com.obvono.dipper.spi.scan;

public interface ClassTypeFilter {
    boolean accept(Class<?> clazz);
}
