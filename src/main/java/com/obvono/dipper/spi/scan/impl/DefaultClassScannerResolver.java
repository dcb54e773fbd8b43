/*
 * Finds concrete classes in a package by reading the entries of jar files reachable from a
 * URLClassLoader's own URLs. scan turns each file URL into a File, and doScan walks directories
 * recursively down to single files. scanByFileType lists a jar's matching .class entries as binary
 * names. checkClass loads each name without initializing it and keeps the non-abstract classes
 * accepted by the filter that buildClassTypeFilter makes from the given classes.
 */
package com.obvono.dipper.spi.scan.impl;

import com.obvono.dipper.spi.scan.ClassScannerResolver;
import com.obvono.dipper.spi.scan.ClassTypeFilter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClassScannerResolver implements ClassScannerResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultClassScannerResolver.class);
    private static final String FILE_TYPE_JAR = ".jar";
    private static final String FILE_TYPE_CLASS = ".class";

    @Override
    public Set<String> scan(String scanPackage, URLClassLoader classLoader, Class<?>... classes) throws IOException {

        // Only this loader's own URLs are searched; classes reachable solely through its parent
        // loaders are not scanned.
        URL[] urls = classLoader.getURLs();

        List<String> result = new ArrayList<>();

        for (URL url : urls) {
            File file = FileUtils.toFile(url);
            // Non-file URLs and files that do not exist on disk are skipped instead of failing the
            // scan.
            if (file == null || !file.exists()) {
                continue;
            }
            // Names from different URLs are added to a list, so a class found in two jars appears
            // twice here; the set built in checkClass merges them.
            result.addAll(doScan(scanPackage, file));
        }


        // With nothing found, the filter is never built and an immutable empty set is returned, so
        // callers must not add to the result.
        if (!result.isEmpty()) {
            return checkClass(result, classLoader, buildClassTypeFilter(classes));
        }


        return Collections.emptySet();
    }

    private ClassTypeFilter buildClassTypeFilter(Class<?>[] classes) {
        if (classes == null || classes.length <= 0) {

            // With no filter classes every candidate is rejected, so scan returns an empty set
            // even when class names were found.
            return clazz -> false;
        }

        List<ClassTypeFilter> result = new ArrayList<>(classes.length);
        for (Class clazz : classes) {

            // Annotation types match by presence on the candidate and any other type by
            // assignability, e.g. passing Runnable keeps every concrete implementation of it.
            result.add(clazz.isAnnotation() ? new AnnotationClassTypeFilter(clazz) : new AssignableClassTypeFilter(clazz));
        }

        // Filters are combined with OR: a class is kept as soon as one of them accepts it.
        return clazz -> {
            for (ClassTypeFilter filter : result) {
                if (filter.accept(clazz)) return true;
            }
            return false;
        };

    }

    /**
     * 基于classLoader获取class并检查是否符合filter
     */
    private Set<String> checkClass(List<String> classNameList, URLClassLoader classLoader, ClassTypeFilter classTypeFilter) {

        Set<String> matchList = new HashSet<>();

        for (String className : classNameList) {
            try {
                // initialize=false loads the class without running its static initializers. Names
                // that cannot be loaded, or whose superclass or interfaces are missing, are dropped.
                Class<?> clazz = Class.forName(className, false, classLoader);
                // getModifiers also reports interfaces and annotation types as abstract, so they
                // are skipped along with abstract classes before the filter runs.
                if (Modifier.isAbstract(clazz.getModifiers())) {
                    continue;
                }


                if (classTypeFilter.accept(clazz)) {
                    matchList.add(className);
                }
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
            }
        }

        return matchList;
    }


    /**
     * Recurses depth-first through directories; the package check happens only in scanByFileType,
     * so a directory contributes names only through jar files inside it.
     */
    private Set<String> doScan(String scanPackage, File file) throws IOException {
        Set<String> result = new HashSet<>();

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be listed; that case and an empty
            // directory both contribute nothing.
            if (files == null || files.length <= 0) {
                return result;
            }

            for (File subFile : files) {
                result.addAll(doScan(scanPackage, subFile));
            }

        } else {
            result.addAll(scanByFileType(scanPackage, file));
        }
        return result;

    }

    /**
     * 根据文件类型扫描
     */
    private Set<String> scanByFileType(String scanPackage, File file) throws IOException {
        // Turns the package into a jar entry prefix, e.g. com.a.b becomes com/a/b; this is
        // recomputed for every file visited.
        scanPackage = scanPackage.replace(".", "/");

        Set<String> result = new HashSet<>();

        String name = file.getName();

        int index = name.lastIndexOf(".");

        // A file name without a dot has no extension, cannot be a jar and is ignored.
        if (index == -1) {
            return result;
        }

        String fileType = name.substring(index);

        if (FILE_TYPE_CLASS.equals(fileType)) {
            //普通class文件不处理
        } else if (FILE_TYPE_JAR.equals(fileType)) {

            try (JarFile jarFile = new JarFile(file)) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    String classPathName = jarEntry.getName();
                    // The added slash keeps com/a/b from matching com/a/bc, while entries in
                    // subpackages such as com/a/b/c/Foo.class still match.
                    if (classPathName.startsWith(scanPackage + "/") && classPathName.endsWith(FILE_TYPE_CLASS)) {
                        classPathName = classPathName.replace("/", ".");
                        // Once slashes become dots, the last dot is the one before class, so
                        // com/a/b/c/Foo.class yields com.a.b.c.Foo; nested classes keep their $
                        // form, which Class.forName accepts.
                        result.add(classPathName.substring(0, classPathName.lastIndexOf(".")));
                    }
                }
            } catch (Throwable e) {
                // A jar that cannot be opened or read is logged and skipped, but names added
                // before the failure are kept. getCanonicalPath here is the only call in this
                // method that can throw IOException.
                LOGGER.warn(String.format("occur error when scan package :%s in file : %s", scanPackage, file.getCanonicalPath()), e);
            }
        }

        return result;

    }

}
