package com.obvono.dipper.spi.manager.dispatcher.resolver;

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
        properties.setProperty("plugin.load.mode", "spi");
        properties.setProperty("vendorName", properties.getProperty("vendor.name", ""));
        properties.setProperty("vendorVersion", properties.getProperty("vendor.version", ""));
        properties.setProperty("engineName", properties.getProperty("engine.name", ""));
        properties.setProperty("engineVersion", properties.getProperty("engine.adaptation.versions", ""));

        return properties;
    }
}
