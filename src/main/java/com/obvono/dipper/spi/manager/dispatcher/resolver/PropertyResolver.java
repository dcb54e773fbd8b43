/*
 * Turns a plugin descriptor stream into Properties; the JSON and properties-file forms implement
 * it.
 */
package com.obvono.dipper.spi.manager.dispatcher.resolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * @title: PropertyResolver
 */
public interface PropertyResolver {

    Properties resolve(InputStream inputStream) throws IOException;
}
