/*
 * Reads single properties from a properties resource on a given class loader, and builds key and
 * description strings for a plugin from its vendor, vendor version, engine and engine version. The
 * EngineApplyPluginInfo overloads unpack the object and delegate to the string versions.
 */
package com.obvono.dipper.spi.util;

import com.obvono.dipper.spi.constants.PropertyConst;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件辅助工具类
 */
public class PluginHelper {

    private static final Logger log = LoggerFactory.getLogger(PluginHelper.class);


    public static final Lock LOCK = new ReentrantLock();

    /**
     * The resource is looked up and parsed again on every call; a missing resource, a missing key
     * and a read failure all give null, the last after logging a warning.
     */
    public static String getPropertyVal(String propertyName, ClassLoader cl) {

        try {
            return getProperties(cl).getProperty(propertyName);
        } catch (IOException e) {
            log.warn("", e);
        }
        return null;
    }


    private static Properties getProperties(ClassLoader classLoader) throws IOException {
        InputStream in = classLoader.getResourceAsStream(PropertyConst.PROPERTIES_FILE_NAME);
        if (in == null) {
            return new Properties();
        }
        // Reading through a UTF-8 reader loads non-ASCII values as written, whereas
        // Properties.load on a raw stream assumes ISO-8859-1; closing the reader also closes the
        // stream.
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        }
    }


    public static String getPluginKey(EngineApplyPluginInfo info) {
        return getPluginKey(info.getVendor(), info.getVendorVersion(), info.getEngine(), info.getEngineVersion());
    }


    /**
     * Each part is trimmed, null is turned into empty, and the parts are upper-cased and joined
     * with no separator, e.g. ("v ", "1.0", "e", null) gives V1.0E.
     */
    public static String getPluginKey(String vendor, String vendorVersion, String engine, String engineVersion) {
        return StringUtils.trimToEmpty(vendor).toUpperCase() +
                StringUtils.trimToEmpty(vendorVersion).toUpperCase() +
                StringUtils.trimToEmpty(engine).toUpperCase() +
                StringUtils.trimToEmpty(engineVersion).toUpperCase();
    }

    /**
     * Produces text like vendor: v,vendorVersion: 1.0,engineVersion:2, with each value trimmed and
     * null shown as empty; the engine argument does not appear in it.
     */
    public static String getPluginDesc(String vendor, String vendorVersion, String engine, String engineVersion) {
        return "vendor: " + StringUtils.trimToEmpty(vendor)
                + ",vendorVersion: " + StringUtils.trimToEmpty(vendorVersion)
                + ",engineVersion:" + StringUtils.trimToEmpty(engineVersion);
    }

    public static String getPluginDesc(EngineApplyPluginInfo pluginInfo) {
        return getPluginDesc(pluginInfo.getVendor(), pluginInfo.getVendorVersion(), pluginInfo.getEngine(), pluginInfo.getEngineVersion());
    }


}
