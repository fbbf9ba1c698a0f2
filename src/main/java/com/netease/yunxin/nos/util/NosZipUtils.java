/*
 * Builds zip archives under the app cache. getZipCacheDir gives a nos_zip folder inside the cache
 * directory, and zip makes the archive's parent folders, then packs the listed files into one flat
 * archive.
 */
package com.netease.yunxin.nos.util;

import android.content.Context;

import com.netease.yunxin.base.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NosZipUtils {

    private static final String ZIP_CACHE_DIR = "nos_zip";

    public static String getZipCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), ZIP_CACHE_DIR);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Writes each file into one zip under its own name.
     */
    public static void zip(List<String> files, String zipPath) throws Exception {
        FileUtils.forceMkdir(new File(zipPath).getParentFile());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            byte[] buf = new byte[8192];
            for (String path : files) {
                File file = new File(path);
                // A path that is missing or is a directory stops the whole zip with an
                // IOException; the stream is still closed, leaving a partial archive at zipPath.
                if (!file.isFile()) {
                    throw new IOException("not a file : " + path);
                }
                // Only the base name is kept, so two files with the same name from different
                // folders make ZipOutputStream throw a duplicate-entry ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
