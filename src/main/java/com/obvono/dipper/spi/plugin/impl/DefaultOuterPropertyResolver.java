/*
 * Loads an optional external properties file for a plugin. getConfPath builds candidate file names
 * from the plugin's vendor, vendor version, engine and each listed engine version.
 * resolveProperties loads the first candidate that exists, reading it as UTF-8. It returns null
 * when none exists or when every existing file fails to load.
 */
package com.obvono.dipper.spi.plugin.impl;

import com.obvono.dipper.spi.constants.PropertyConst;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.OuterPropertyResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOuterPropertyResolver implements OuterPropertyResolver {

    /**
     * Read first as a system property, then as an environment variable of the same name.
     */
    private final static String OUT_PROPERTY_PATH_KEY = "SHUXI_CONF_PATH";

    private final static String DEFAULT_OUTER_PROPERTY_PATH = "/opt/conf";

    private final Logger logger = LoggerFactory.getLogger(DefaultOuterPropertyResolver.class);

    @Override
    @SuppressWarnings("all")
    public Properties resolveProperties(EngineApplyPluginInfo pluginInfo) {
        List<String> confPathList = getConfPath(pluginInfo);
        for (String confPath : confPathList) {
            File file = new File(confPath);
            // Paths are tried in engine-version order, and a missing file is skipped silently.
            if (file.exists()) {
                logger.info("plugin:{} ,find extra out properties:{}", pluginInfo.getEngine(), confPath);
                Properties properties = new Properties();
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                    return properties;
                } catch (IOException e) {
                    logger.error(String.format("happen error when load properties from %s", confPath), e);
                }
            }
        }
        return null;
    }

    private List<String> getConfPath(EngineApplyPluginInfo pluginInfo) {
        List<String> resultPathList = new ArrayList<>();
        // The environment value only serves as the default for the system property, so a system
        // property that is set wins.
        String pluginPath = System.getProperty(OUT_PROPERTY_PATH_KEY, System.getenv(OUT_PROPERTY_PATH_KEY));
        // Null, empty or blank values fall back to the default directory.
        if (pluginPath == null || pluginPath.trim().isEmpty()) {
            pluginPath = DEFAULT_OUTER_PROPERTY_PATH;
        }
        String fullPluginConfPathPrefix = pluginPath + "/plugin";
        // Each non-empty part is appended with a trailing dash, and empty or null parts are
        // dropped; e.g. vendor v, empty vendor version and engine e give "v-e-".
        String propertyName = "";
        propertyName = joinPath(propertyName, pluginInfo.getVendor());
        propertyName = joinPath(propertyName, pluginInfo.getVendorVersion());
        propertyName = joinPath(propertyName, pluginInfo.getEngine());
        List<String> versionList = getPropertyNameByEngineVersions(pluginInfo.getEngineVersion());
        // Copied into temp because propertyName is reassigned above, and a lambda may only capture
        // effectively final locals.
        String temp = propertyName;
        // With no engine version, one candidate is still built from the base name.
        if (versionList.isEmpty()) {
            versionList.add("");
        }
        versionList.forEach(version -> {
            String finalPropertyName = temp + version;
            // substring drops the final dash; e.g. base "v-e-" and versions 1 and 2 give
            // <dir>/plugin/v-e-1.properties, then <dir>/plugin/v-e-2.properties.
            resultPathList.add(fullPluginConfPathPrefix + "/" + finalPropertyName.substring(0, finalPropertyName.length() - 1) + ".properties");
        });
        return resultPathList;
    }

    private List<String> getPropertyNameByEngineVersions(String engineVersion) {
        List<String> ret = new ArrayList<>();
        if (StringUtils.isNotEmpty(engineVersion)) {
            // split takes a regular expression; an empty piece adds an empty suffix, which is the
            // same as having no version.
            for (String version : engineVersion.split(PropertyConst.LIST_SEPERATOR)) {
                ret.add(joinPath("", version));
            }
        }
        return ret;
    }

    private String joinPath(String pluginPath, String toJoin) {
        if (StringUtils.isNotEmpty(toJoin)) {
            pluginPath += toJoin + "-";
        }
        return pluginPath;
    }
}
