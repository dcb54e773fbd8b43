package com.obvono.dipper.spi.manager.dispatcher.resolver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obvono.dipper.spi.constants.PropertyConst;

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
        if (properties.get(PropertyConst.ENGINE_NAME_ADAPTED) == null) {
            properties.setProperty(PropertyConst.ENGINE_NAME_ADAPTED, properties.getProperty("name", ""));
        }
        // The JSON engineVersion becomes the adapted-versions list; a missing value becomes an
        // empty string.
        properties.setProperty(PropertyConst.ENGINE_ADAPTATION_VERSIONS, StringUtils.trimToEmpty(properties.getProperty(PropertyConst.ENGINE_VERSION_ADAPTED)));
        // Plugins described by JSON are marked for loading by reflection.
        properties.setProperty(PropertyConst.PLUGIN_LOAD_MODE, PropertyConst.PLUGIN_LOAD_MODE_REFLECT);
        return properties;
    }
}
