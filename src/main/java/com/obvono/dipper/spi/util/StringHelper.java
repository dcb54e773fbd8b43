/*
 * Normalizes a string for case-insensitive comparison by trimming and lower-casing it; null is
 * returned unchanged.
 */
package com.obvono.dipper.spi.util;

public class StringHelper {

    /**
     * String解除大小写敏感性
     */
    public static String noCaseSensitive(String src) {
        if (src == null) {
            return src;
        }
        return src.trim().toLowerCase();
    }


}
