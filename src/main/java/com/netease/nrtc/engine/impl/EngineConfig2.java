package com.netease.nrtc.engine.impl;

import android.content.Context;

import com.netease.nrtc.debug.NRtcDebugBridge;

/**
 * Process-wide settings of the running engine. NrtcEngine fills them when it is created; voice,
 * video, monitors and reports read them.
 */
public class EngineConfig2 {
    public static Context appContext;
    public static String appKey;
    public static String VERSION;
    /** Plug-in flag of the app, reported with the APM stats. */
    public static int pluginFlag;
    public static NRtcDebugBridge debugBridge;

    /** Audio profile and scenario the device parameters go by; 0, the defaults, unless set. */
    public static int audioProfile;
    public static int audioScenario;
    public static int mtu;
    /** Handle of the native media engine the voice engine attaches to. */
    public static long nativeRtcController;

    /** Capture timestamps are rebased to this value; sent timestamps carry the offset. */
    public static long baseTimestampMs;
    public static long timestampOffset;

    public static boolean dumpLocalYuv;
    public static boolean highProfileEnabled;
    public static boolean lowLatency;
}
