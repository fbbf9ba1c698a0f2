package com.netease.nrtc.voice.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.netease.yunxin.base.trace.Trace;

/**
 * Audio hardware facts of the device.
 */
public class AudioDeviceInfo2 {
    public static boolean hasLowLatencyOutput(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    public static boolean hasLowLatencyInput(Context context) {
        return hasProAudio(context);
    }

    public static boolean hasProAudio(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
    }

    /** Estimated playout-to-capture delay in ms: 50 with a low-latency output path, else 150. */
    public static int getPerfDelay(Context context) {
        return context != null && hasLowLatencyOutput(context) ? 50 : 150;
    }

    public static String deviceInfoToString(AudioDeviceInfo info) {
        if (info == null) {
            return "none";
        }
        return "id:" + info.getId() + ", type:" + info.getType() + ", name:" + info.getProductName();
    }

    /** Logs the audio state of the device after a device error. */
    public static void reportError(String tag) {
        Trace.e(tag, "audio device error, sdk:" + Build.VERSION.SDK_INT + ", model:" + Build.MODEL);
    }
}
