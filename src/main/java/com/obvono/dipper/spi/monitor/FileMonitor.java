/*
 * Starts polling commons-io monitors over plugin directories, each with one FileListener that
 * forwards a scan's changed folders to the given ListenAction. Each start call builds its own
 * observer and monitor, whose start runs the checks on its own thread. No reference to them is
 * kept, so nothing here stops them.
 */
package com.obvono.dipper.spi.monitor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * @title: FileMonitor
 */
public class FileMonitor {

    /**
     * 开启文件监听
     *
     * @param rootDir 根目录
     * @throws Exception
     */
    public void start(String rootDir, ListenAction action) throws Exception {
        start(rootDir, TimeUnit.SECONDS.toMillis(1), null, action);
    }

    /**
     * 开始文件监听
     *
     * @param rootDir      根目录
     * @param intervalTime 检查间隔
     * @throws Exception
     */
    public void start(String rootDir, Long intervalTime, Set<String> ignoreFolder, ListenAction action) throws Exception {
        // A null interval falls back to 1000 ms, the same as the two-argument start.
        if (intervalTime == null) {
            intervalTime = TimeUnit.SECONDS.toMillis(1);
        }
        // 创建一个文件观察器
        FileAlterationObserver fileAlterationObserver = new FileAlterationObserver(new File(rootDir));
        fileAlterationObserver.addListener(new FileListener(ignoreFolder).action(action));
        // 创建文件变化监听器
        FileAlterationMonitor monitor = new FileAlterationMonitor(intervalTime,
                fileAlterationObserver);
        monitor.start();
    }

    /**
     * 开始文件监听
     *
     * @param pluginDirList
     * @param intervalTime
     * @param ignoreFolder
     * @param action
     * @throws Exception
     */
    public void start(List<String> pluginDirList, Long intervalTime, Set<String> ignoreFolder, ListenAction action) throws Exception {
        // Each directory gets a separate monitor, and all of them share the same ignore set and
        // action.
        for (String pluginDir : pluginDirList) {
            start(pluginDir, intervalTime, ignoreFolder, action);
        }
    }

    /**
     * 监听到执行动作
     */
    public interface ListenAction {
        /**
         * Receives a copy of the folder set gathered in one scan.
         */
        void act(List<File> fileList) throws IOException;
    }

}
