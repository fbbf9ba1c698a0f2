package com.netease.nrtc.engine.impl;

/**
 * Build switch: true only in the SDK's own dev builds, which add the debug bridge, the profiler
 * and the local encode/decode loop.
 */
public class EngineConfig {
    public static boolean devMode = false;
}
