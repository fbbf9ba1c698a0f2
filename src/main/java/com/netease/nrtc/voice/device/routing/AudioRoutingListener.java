/*
 * Implements the platform routing callback (API 24 and up) by logging the newly routed device
 * under the tag given at construction.
 */
package com.netease.nrtc.voice.device.routing;

import android.annotation.TargetApi;
import android.media.AudioRouting;
import android.os.Build;

import com.netease.nrtc.voice.device.AudioDeviceInfo2;
import com.netease.yunxin.base.trace.Trace;

/**
 * Logs where a track's audio is routed.
 */
@TargetApi(Build.VERSION_CODES.N)
public class AudioRoutingListener implements AudioRouting.OnRoutingChangedListener {
    private final String tag;

    public AudioRoutingListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void onRoutingChanged(AudioRouting router) {
        // A null routed device is logged as none.
        Trace.i(tag, "routed to " + AudioDeviceInfo2.deviceInfoToString(router.getRoutedDevice()));
    }
}
