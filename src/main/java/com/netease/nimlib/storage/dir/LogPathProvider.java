/*
 * Gives a storage type's directory path through StorageUtil, which creates it.
 */
package com.netease.nimlib.storage.dir;

public class LogPathProvider {
    public static String getPath(StorageType type) {
        return StorageUtil.getDirectory(type);
    }
}
