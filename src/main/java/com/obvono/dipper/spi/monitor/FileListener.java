/*
 * Collects the plugin folders touched during one scan of a commons-io FileAlterationObserver and
 * hands them to a ListenAction when the scan ends. onStart clears the set. Each file or directory
 * create, change or delete maps its path to a folder through getPluginFolder and adds it. onStop
 * passes the set to the action and clears it, even if the action throws IOException. Being a set,
 * it reports a folder once however many of its files changed.
 */
package com.obvono.dipper.spi.monitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @title: FileListener
 */
public class FileListener extends FileAlterationListenerAdaptor {

    private Set<String> ignoreFolderSet = new HashSet<>();
    private static final int DEFAULT_SIZE = 256;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private FileMonitor.ListenAction action;
    private final Set<File> changeFileList = new HashSet<>(DEFAULT_SIZE);

    public FileListener(Set<String> ignoreFolderSet) {
        this.ignoreFolderSet = ignoreFolderSet == null ? new HashSet<>(1) : ignoreFolderSet;
    }

    public FileListener action(FileMonitor.ListenAction action) {
        this.action = action;
        return this;
    }

    private void doAction(File file) {
        File folder = getPluginFolder(file);
        if (folder != null) {
            changeFileList.add(folder);
        }
    }

    /**
     * For a deleted entry, a name with a dot counts as a file and its parent is used (deleted
     * plugins/a/x.jar gives plugins/a), while a dotless name counts as a folder; for an existing
     * entry it climbs past files to the nearest directory.
     */
    private File getPluginFolder(File entry) {
        File folder = entry;
        if (!entry.exists()) {
            String name = entry.getName();
            if (name.contains(".")) {
                folder = entry.getParentFile();
            }
        } else {
            while (folder.isFile()) {
                folder = folder.getParentFile();
            }
        }
        // Only one level is skipped: existing plugins/a/lib/x.jar with lib ignored gives
        // plugins/a.
        if (ignoredFolder(folder.getName())) {
            folder = folder.getParentFile();
        }
        return folder;
    }

    private boolean ignoredFolder(String name) {
        return ignoreFolderSet.contains(name);
    }

    @Override
    public void onStart(FileAlterationObserver observer) {
        super.onStart(observer);
        log.debug("文件系统观察者开始检查事件");
        resetChangeFile();
    }

    private void resetChangeFile() {
        this.changeFileList.clear();
    }

    @Override
    public void onStop(FileAlterationObserver observer) {
        super.onStop(observer);
        log.debug("文件系统完成检查事件观测器");
        if (action == null || changeFileList.isEmpty()) {
            return;
        }
        try {
            log.info("此次插件变更目录列表：{}", changeFileList);
            // A copy is passed, so the clear in finally does not empty the list the action
            // received.
            this.action.act(new ArrayList<>(changeFileList));
        } catch (IOException e) {
            log.error("文件监听事件执行失败，失败原因：", e);
        } finally {
            changeFileList.clear();
        }
    }

    @Override
    public void onFileCreate(File file) {
        doAction(file);
    }

    @Override
    public void onFileChange(File file) {
        doAction(file);
    }

    @Override
    public void onFileDelete(File file) {
        doAction(file);
    }

    @Override
    public void onDirectoryCreate(File directory) {
        doAction(directory);
    }

    @Override
    public void onDirectoryChange(File directory) {
        doAction(directory);
    }

    @Override
    public void onDirectoryDelete(File directory) {
        doAction(directory);
    }
}
