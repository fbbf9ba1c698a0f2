/*
 * Capability checks against a Context: the permission test is true only when the permission is
 * granted to the calling process or this app, and the audio test answers false for a null context.
 */
package com.netease.yunxin.base.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class SystemPermissionUtils {
    public static boolean checkWriteExternalStoragePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAudioOutputFeature(Context context) {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }
}
