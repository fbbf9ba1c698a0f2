package com.netease.nrtc.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.netease.nrtc.engine.impl.EngineConfig;

import java.io.File;

/**
 * What kind of build and app the SDK runs in.
 */
public class DeviceEnvUtil {
    public static boolean isDevBuild() {
        return EngineConfig.devMode;
    }

    public static boolean isDebuggable(Context context) {
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The SDK maker's own apps, which may use the test-only settings. */
    public static boolean isInternalPackage(Context context) {
        return context != null && context.getPackageName().startsWith("com.netease.");
    }

    public static boolean isInternalBuild(Context context) {
        return isDevBuild() || isInternalPackage(context);
    }

    /**
     * The app's external "log" files folder when it may write external storage, else its private
     * "log" folder.
     */
    public static String getLogDir(Context context) {
        File dir = context.getExternalFilesDir("log");
        if (dir == null || context.getPackageManager().checkPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName())
                != PackageManager.PERMISSION_GRANTED) {
            dir = context.getDir("log", Context.MODE_PRIVATE);
        }
        return dir.getAbsolutePath();
    }
}
