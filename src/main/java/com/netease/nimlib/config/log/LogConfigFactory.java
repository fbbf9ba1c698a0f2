package com.netease.nimlib.config.log;

import com.netease.nimlib.storage.dir.StorageType;
import com.netease.nimlib.storage.dir.StorageUtil;

public class LogConfigFactory {
    /**
     * The log configuration the engines take: the directory the log is written to.
     */
    public static String createConfig(LogType type) {
        return StorageUtil.getDirectory(StorageType.TYPE_LOG);
    }
}
