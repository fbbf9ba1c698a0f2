/*
 * Static helpers for device probing. They read one number from a file, parse longs with 0 as the
 * fallback, split "key: value" lines, fetch the Android ID, and query the CPU count, family and
 * features natively, with a cached count.
 */
package com.netease.nrtc.device;

import android.content.Context;
import android.provider.Settings;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {

    /**
     * 0 means not fetched yet, so a native count of 0 is fetched again on every call.
     */
    private static int cachedCpuCount = 0;

    /**
     * Reads only the first line. A missing or unreadable file gives 0, and so does an empty file,
     * since its null line fails parsing.
     */
    public static long readLongFile(String file) {
        long value = 0;
        try {
            BufferedReader bfreader = new BufferedReader(new FileReader(file));
            try {
                value = parseLongSafe(bfreader.readLine());
            } finally {
                StreamUtils.closeQuietly(bfreader);
            }
        } catch (IOException e) {
        }
        return value;
    }

    public static long parseLongSafe(String value) {
        long parsed;
        try {
            parsed = Long.parseLong(value);
        } catch (NumberFormatException e) {
            parsed = 0;
            Trace.e("DeviceUtils", "parseLong error." + e);
        }
        return parsed;
    }

    public static String extractValueAfterColon(String line) {
        // Example: "a: b" gives "b", while "a" or "a:b:c" gives an empty string, because the split
        // must produce exactly two parts.
        String[] temp = line.split(":");
        if (temp.length != 2) {
            return "";
        }
        return temp[1].trim();
    }

    public static int getCachedCpuCount() {
        if (cachedCpuCount == 0) {
            cachedCpuCount = getCpuCount();
        }
        return cachedCpuCount;
    }

    public static String getAndroidId(Context context) {
        // Reads ANDROID_ID through Settings.System, using the key constant from Settings.Secure.
        String AndroidID = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return AndroidID;
    }

    public native static int getCpuCount();

    public native static int getCpuFamily();

    public native static long getCpuFeatures();
}
