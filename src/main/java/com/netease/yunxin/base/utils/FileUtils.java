package com.netease.yunxin.base.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * Makes the directory and its parents; fails when a file stands in the way or it can't be made.
     */
    public static void forceMkdir(File directory) throws IOException {
        if (directory.exists()) {
            if (!directory.isDirectory()) {
                throw new IOException("File " + directory + " exists and is not a directory.");
            }
        } else if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Unable to create directory " + directory);
        }
    }
}
