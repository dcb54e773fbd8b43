/*
 * Tests that InstanceResolver prefers an implementation registered through ServiceLoader over the
 * default passed in, and that getSingleton keeps the first instance it returns for a type. One
 * type has a registered implementation; two others get their given default back.
 */
package com.obvono.dipper.spi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvono.dipper.spi.constants.InstanceConst;
import com.obvono.dipper.spi.plugin.PluginMethodDefinition;
import com.obvono.dipper.spi.plugin.PluginMethodResolver;
import com.obvono.dipper.spi.plugin.PluginResolver;
import com.obvono.dipper.spi.plugin.PluginResolverFactory;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A component registered through ServiceLoader replaces the default that its caller hands in.
 */
class InstanceResolverTest {

    /**
     * Registered in the test resources under META-INF/services.
     */
    public static class RegisteredMethodResolver implements PluginMethodResolver {
        @Override
        public PluginMethodDefinition resolve(Class pluginClass, com.obvono.dipper.spi.plugin.PluginParameter pluginParameter) {
            // Only the type of the loaded instance is checked, so this result does not matter.
            return null;
        }
    }

    @Test
    void registeredImplementationWinsOverTheDefaultAndSingletonsAreKept() {
        List<PluginMethodResolver> found = InstanceResolver.get(PluginMethodResolver.class, InstanceConst.PLUGIN_METHOD_RESOLVER_LIST);
        assertEquals(1, found.size());
        assertTrue(found.get(0) instanceof RegisteredMethodResolver);
        // A null fallback is passed, yet the registered class must still come back.
        PluginMethodResolver singleton = InstanceResolver.getSingleton(PluginMethodResolver.class, null);
        assertTrue(singleton instanceof RegisteredMethodResolver);
        assertSame(singleton, InstanceResolver.getSingleton(PluginMethodResolver.class, null));

        // No implementation of this type is registered, so the very same default list object is
        // returned.
        assertSame(InstanceConst.PLUGIN_RESOLVER_LIST, InstanceResolver.get(PluginResolver.class, InstanceConst.PLUGIN_RESOLVER_LIST));
        PluginResolverFactory fallback = () -> null;
        assertSame(fallback, InstanceResolver.getSingleton(PluginResolverFactory.class, fallback));
        // The second, different fallback is ignored because the first call already cached an
        // instance for this type.
        assertSame(fallback, InstanceResolver.getSingleton(PluginResolverFactory.class, () -> null));
    }
}
