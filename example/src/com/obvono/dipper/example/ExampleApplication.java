/*
 * Runnable demo that starts a Spring context with plugin support enabled and prints every loaded
 * plugin. It then resolves method sum in group calc for a fixed engine description and runs it,
 * using the first command-line argument as the JSON request. A refused resolution prints its
 * message, and any other failure prints the plugin's own exception and exits with status 1.
 */
package com.obvono.dipper.example;

import com.obvono.dipper.spi.auto.EnablePlugin;
import com.obvono.dipper.spi.auto.PluginManager;
import com.obvono.dipper.spi.dto.EngineApplyPluginInfo;
import com.obvono.dipper.spi.plugin.PluginDefinition;
import com.obvono.dipper.spi.plugin.PluginExecutorFactory;
import com.obvono.dipper.spi.plugin.PluginParameter;

import java.lang.reflect.InvocationTargetException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * 示例：启用插件库的Spring应用，按分组解析插件方法并执行，参数为JSON请求
 */
@Configuration
@EnablePlugin
public class ExampleApplication {

    public static void main(String[] args) {
        // With no argument the request is empty, which resolvePlugin rejects with
        // IllegalArgumentException as PluginManagerTest expects, so the refused branch runs.
        String request = args.length > 0 ? args[0] : "";
        EngineApplyPluginInfo info = new EngineApplyPluginInfo("acme", "1.0", "calculator", "1");
        // Resolving and executing happen while the context is open, because its start-up loads the
        // plugins that the static PluginManager calls serve.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApplication.class)) {
            PluginManager.getPluginList().forEach(d -> System.out.println("plugin: " + d.getPluginInfo() + " at " + d.getPluginPath()));
            PluginDefinition definition = PluginManager.resolvePlugin(info, new PluginParameter("sum", "calc", request, null));
            System.out.println("result: " + PluginExecutorFactory.createExecutor().execute(definition));
        } catch (IllegalArgumentException e) {
            System.out.println("refused: " + e.getMessage());
        } catch (Exception e) {
            // 插件方法执行失败：打印插件自身抛出的异常，以非零状态退出
            (e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace();
            System.exit(1);
        }
        // 插件目录监听线程不会自行结束
        System.exit(0);
    }
}
