/*
 * Static string helpers for slash-separated paths: adding a trailing slash, taking the parent or
 * the last or first segment, and taking a path relative to a parent whose last segment may hold a
 * * wildcard.
 */
package com.obvono.dipper.spi.util;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class PathHelper {

    private static final String SEPERATOR = "/";

    /**
     * Null or empty input gives "/", "a" gives "a/", and a path that already ends with a slash is
     * returned unchanged.
     */
    public static String fillPathEnd(String path) {
        path = Optional.ofNullable(path).orElse("");
        return path.endsWith(SEPERATOR) ? path : path + SEPERATOR;
    }

    /**
     * 路径末尾以"/"结束
     */
    public static String getParentPath(String path) {
        if (SEPERATOR.equals(path)) {
            return SEPERATOR;
        }
        // Dropping the trailing slash first makes /a/b/ and /a/b both give /a/; a path with no
        // slash such as a gives an empty string, and null throws NullPointerException.
        if (path.endsWith(SEPERATOR)) {
            path = path.substring(0, path.length() - 1);
        }
        int lastDirSeparator = path.lastIndexOf(SEPERATOR);
        String res = path.substring(0, lastDirSeparator + 1);
        if (res.contains("*")) {
            throw new IllegalArgumentException(String.format("配置项目path中：[%s]不合法，目前只支持在最后一级目录使用通配符*", path));
        }
        return res;
    }

    /**
     * 获取最后一级目录名称
     */
    public static String getLastName(String path) {
        if (SEPERATOR.equals(path)) {
            return SEPERATOR;
        }
        if (path.endsWith(SEPERATOR)) {
            path = path.substring(0, path.length() - 1);
        }

        // /a/b/ and /a/b both give b; an empty path splits into one empty element and yields an
        // empty string.
        List<String> list = Arrays.asList(path.split(SEPERATOR));
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    public static String getFirstName(String path) {
        if (SEPERATOR.equals(path)) {
            return SEPERATOR;
        }
        // A leading slash makes the first element empty, so /a/b gives an empty string while a/b
        // gives a.
        List<String> list = Arrays.asList(path.split(SEPERATOR));
        return list.isEmpty() ? "" : list.get(0);
    }

    /**
     * 获取相对父目录的路径
     */
    public static String getFileName(String path, String parentPath) {
        parentPath = Optional.ofNullable(parentPath).orElse("");
        if (parentPath.equals(path)) return getLastName(path);
        if (getLastName(parentPath).contains("*")) parentPath = getParentPath(parentPath);
        // Expects path to start with parentPath; if path is shorter than parentPath, substring
        // throws.
        String tmp = path.substring(parentPath.length());
        return tmp.startsWith(SEPERATOR) ? tmp.substring(1) : tmp;
    }
}
