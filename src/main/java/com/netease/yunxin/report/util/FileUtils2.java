package com.netease.yunxin.report.util;

import com.netease.yunxin.nos.util.NosZipUtils;

import java.io.File;
import java.util.List;

public class FileUtils2 {

    /**
     * Deletes what the directory holds; a plain file at that path is deleted itself.
     */
    public static void clearDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            dir.delete();
            return;
        }
        for (File file : files) {
            deleteFile(file);
        }
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static void deleteFile(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static void zipFiles(List<String> files, String zipPath) throws Exception {
        NosZipUtils.zip(files, zipPath);
    }
}
