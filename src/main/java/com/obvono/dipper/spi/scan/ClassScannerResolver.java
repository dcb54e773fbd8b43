/*
 * Declares how to list the binary class names under a package on a URLClassLoader, keeping only
 * those matched by the given classes.
 */
package com.obvono.dipper.spi.scan;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.Set;

public interface ClassScannerResolver {

    /**
     * @param classes     过滤条件，若classes为null或length长度为0,不匹配任何类
     */
    Set<String> scan(String scanPackage, URLClassLoader classLoader, Class<?>... classes) throws IOException;
}
