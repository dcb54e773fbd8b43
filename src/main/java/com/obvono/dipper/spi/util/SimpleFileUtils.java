/*
 * Depth-first listing in which each directory comes just before its contents, in the order
 * File.listFiles returns them.
 */
package com.obvono.dipper.spi.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具类
 */
public class SimpleFileUtils {

    /**
     * 列出目录下的文件与文件夹；recursive为true时包含所有层级，不是可读目录时返回空列表
     */
    public static List<File> listFiles(File dir, boolean recursive) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or an I/O error, which becomes an empty list
        // rather than an exception.
        if (files == null) {
            return result;
        }
        for (File file : files) {
            result.add(file);
            if (recursive && file.isDirectory()) {
                result.addAll(listFiles(file, true));
            }
        }
        return result;
    }
}
