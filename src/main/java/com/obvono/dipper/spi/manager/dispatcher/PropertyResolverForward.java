/*
 * Loads a plugin directory's configuration, preferring the properties file and falling back to the
 * JSON file. Both names are matched case-insensitively, and the first match is handed to the
 * resolver for that format.
 */
package com.obvono.dipper.spi.manager.dispatcher;

import com.obvono.dipper.spi.constants.PropertyConst;
import com.obvono.dipper.spi.manager.dispatcher.resolver.JSONPropertyResolver;
import com.obvono.dipper.spi.manager.dispatcher.resolver.PropertyFileResolver;
import com.obvono.dipper.spi.manager.dispatcher.resolver.PropertyResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PropertyResolverForward {
    public static Properties resolveProperties(String pluginPath) throws IOException {
        File pluginPropertyFile = new File(pluginPath);
        // listFiles returns null when the path is not a readable directory, and this falls through
        // to the JSON lookup.
        File[] files = pluginPropertyFile.listFiles((f, name) -> name.equalsIgnoreCase(PropertyConst.PROPERTIES_FILE_NAME));
        PropertyResolver resolver;
        if (files == null || files.length == 0) {
            files = pluginPropertyFile.listFiles((f, name) -> name.equalsIgnoreCase(PropertyConst.PROPERTIES_JSON_NAME));
            if (files == null || files.length == 0) {
                // Raised when neither name exists, so callers never get empty properties.
                throw new FileNotFoundException(String.format("无法解析出插件配置的引擎信息，插件目录：%s 下不存在 %s 或 %s", pluginPath, PropertyConst.PROPERTIES_FILE_NAME, PropertyConst.PROPERTIES_JSON_NAME));
            } else {
                resolver = new JSONPropertyResolver();
            }
        } else {
            resolver = new PropertyFileResolver();
        }
        // If several files match, only the first listed is read; try-with-resources closes the
        // stream even when the resolver throws.
        try (FileInputStream inputStream = new FileInputStream(files[0])) {
            return resolver.resolve(inputStream);
        }
    }
}
