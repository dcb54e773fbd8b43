package com.obvono.dipper.spi.manager.dispatcher.resolver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * @title: JSONPropertyResolver
 */
public class JSONPropertyResolver implements PropertyResolver {

    /**
     * Turns a JSON descriptor into Properties and fills in the keys that the properties-file
     * format also carries.
     */
    @Override
    public Properties resolve(InputStream inputStream) throws IOException {
        Properties properties = new Properties();
        JSONObject jsonObject = JSON.parseObject(inputStream, JSONObject.class);
        // A field holding null is left out, as if it were absent.
        jsonObject.forEach((k, v) -> {
            if (v != null) {
                properties.setProperty(k, v.toString());
            }
        });
        // Uses the "name" field when the JSON has no "engineName", else an empty string.
        if (properties.get("engineName") == null) {
            properties.setProperty("engineName", properties.getProperty("name", ""));
        }
        // The JSON engineVersion becomes the adapted-versions list; a missing value becomes an
        // empty string.
        properties.setProperty("engine.adaptation.versions", StringUtils.trimToEmpty(properties.getProperty("engineVersion")));
        // Plugins described by JSON are marked for loading by reflection.
        properties.setProperty("plugin.load.mode", "reflect");
        return properties;
    }
}
