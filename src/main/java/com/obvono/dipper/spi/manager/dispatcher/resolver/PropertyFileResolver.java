package com.obvono.dipper.spi.manager.dispatcher.resolver;

import com.obvono.dipper.spi.constants.PropertyConst;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * @title: PropertyFileResolver
 */
public class PropertyFileResolver implements PropertyResolver{

    /**
     * Reads a UTF-8 properties file and copies its dotted keys under the camel-case names that the
     * JSON form uses. A missing key is copied as an empty string.
     */
    @Override
    public Properties resolve(InputStream inputStream) throws IOException {
        Properties properties = new Properties();
        properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        // Plugins described by a properties file are marked for loading through SPI.
        properties.setProperty(PropertyConst.PLUGIN_LOAD_MODE, PropertyConst.PLUGIN_LOAD_MODE_SPI);
        properties.setProperty(PropertyConst.VENDOR_NAME_ADAPTED, properties.getProperty(PropertyConst.VENDOR_NAME, ""));
        properties.setProperty(PropertyConst.VENDOR_VERSION_ADAPTED, properties.getProperty(PropertyConst.VENDOR_VERSION, ""));
        properties.setProperty(PropertyConst.ENGINE_NAME_ADAPTED, properties.getProperty(PropertyConst.ENGINE_NAME, ""));
        properties.setProperty(PropertyConst.ENGINE_VERSION_ADAPTED, properties.getProperty(PropertyConst.ENGINE_ADAPTATION_VERSIONS, ""));

        return properties;
    }
}
