/*
 * Builds the shared resolver instances once, during static initialization: two method resolvers,
 * two plugin resolvers that both receive the same method resolver list, and one default outer
 * property resolver. Each list keeps the order in which entries are added. The private constructor
 * blocks instantiation, so these static fields are the only access point.
 */
package com.obvono.dipper.spi.constants;

import com.obvono.dipper.spi.plugin.OuterPropertyResolver;
import com.obvono.dipper.spi.plugin.PluginMethodResolver;
import com.obvono.dipper.spi.plugin.PluginResolver;
import com.obvono.dipper.spi.plugin.impl.AnnotationPluginMethodResolver;
import com.obvono.dipper.spi.plugin.impl.DefaultOuterPropertyResolver;
import com.obvono.dipper.spi.plugin.impl.NamedPluginMethodResolver;
import com.obvono.dipper.spi.plugin.impl.PluginClassResolver;
import com.obvono.dipper.spi.plugin.impl.PluginGroupResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 配置类-NEW实例
 **/
public class InstanceConst {

    private InstanceConst() {

    }

    /**
     * 插件解析器列表
     */
    public static final List<PluginResolver> PLUGIN_RESOLVER_LIST = new ArrayList<>(2);

    /**
     * 插件解析方法列表
     */
    public static final List<PluginMethodResolver> PLUGIN_METHOD_RESOLVER_LIST = new ArrayList<>(2);

    /**
     * 默认外部属性加载类
     */
    public static final OuterPropertyResolver DEFAULT_OUTER_PROPERTY_RESOLVER = new DefaultOuterPropertyResolver();

    static {
        // 填充解析器
        PLUGIN_METHOD_RESOLVER_LIST.add(new AnnotationPluginMethodResolver());
        // The method list holds both resolvers before it is handed to the plugin resolvers below,
        // and the annotation resolver comes before the named one.
        PLUGIN_METHOD_RESOLVER_LIST.add(new NamedPluginMethodResolver());
        // The group resolver is added first, so it precedes the class resolver when the list is
        // iterated.
        PLUGIN_RESOLVER_LIST.add(new PluginGroupResolver(PLUGIN_METHOD_RESOLVER_LIST));
        PLUGIN_RESOLVER_LIST.add(new PluginClassResolver(PLUGIN_METHOD_RESOLVER_LIST));
    }
}
