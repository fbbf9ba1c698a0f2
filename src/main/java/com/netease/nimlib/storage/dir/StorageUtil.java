/*
 * Builds an absolute directory path under the app's files directory for each storage type.
 */
package com.netease.nimlib.storage.dir;

import com.netease.nimlib.NimClient;

import java.io.File;

public class StorageUtil {
    /**
     * The directory's absolute path, created when missing.
     */
    public static String getDirectory(StorageType type) {
        File dir = new File(NimClient.getContext().getFilesDir(), type.path);
        // The result of mkdirs is not checked, so the path is returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
