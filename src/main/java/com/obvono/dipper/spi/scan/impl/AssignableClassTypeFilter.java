/*
 * Accepts a class that is the target type itself or a subclass or implementation of it, so passing
 * Object.class accepts every class.
 */
package com.obvono.dipper.spi.scan.impl;

import com.obvono.dipper.spi.scan.ClassTypeFilter;

public class AssignableClassTypeFilter implements ClassTypeFilter {

    private final Class<?> targetType;

    public AssignableClassTypeFilter(Class<?> targetType) {
        this.targetType = targetType;
    }

    @Override
    public boolean accept(Class<?> clazz) {
        return this.targetType.isAssignableFrom(clazz);
    }
}
