/*
 * Accepts a class when the configured annotation is present on it. isAnnotationPresent works by
 * reflection, so only runtime-retained annotations can match, and inherited ones count only when
 * marked @Inherited.
 */
package com.obvono.dipper.spi.scan.impl;

import com.obvono.dipper.spi.scan.ClassTypeFilter;

import java.lang.annotation.Annotation;

public class AnnotationClassTypeFilter implements ClassTypeFilter {

    private final Class<? extends Annotation> annotationClass;

    public AnnotationClassTypeFilter(Class<? extends Annotation> annotationClass) {
        this.annotationClass = annotationClass;
    }

    @Override
    public boolean accept(Class<?> clazz) {
        return clazz.isAnnotationPresent(this.annotationClass);
    }
}
