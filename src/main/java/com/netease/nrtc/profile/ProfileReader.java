/*
 * Getters the profiler reads device and session figures from; ProfilesNative.nativeInit takes an
 * implementation of this interface.
 */
package com.netease.nrtc.profile;

/**
 * The figures the native profiler reads back.
 */
public interface ProfileReader {
    float getCpu();

    int getCpuFreq();

    int getCpuCoreCnt();

    float getBattery();

    int getTemperature();

    int ProfilesGetMemoryUsage();

    String getSessionId();

    String getSessionInfo();

    String getNetStatus();

    String getCpuThread();
}
