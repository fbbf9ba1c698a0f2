/*
 * Setter-only contract for device, session, network and codec figures that the SDK hands to the
 * profiler. DefaultProfileWriter implements every method here as a no-op.
 */
package com.netease.nrtc.profile;

/**
 * The figures the SDK hands to the profiler.
 */
public interface ProfileWriter {
    void setCpu(float value);

    void setCpuFreq(int value);

    void setCpuCoreCnt(int value);

    void setBattery(float level);

    void setTemperature(int temp);

    void setMemoryUsage(int value);

    void setAvailableMemory(int kb);

    void setSessionId(String id);

    void setSessionTag(String tag);

    void setChannel(String value);

    /**
     * Width and height come in one call, so the pair is always set together.
     */
    void setResolution(int width, int height);

    void setNetworkType(int networkType);

    void setDeviceModel(String model);

    void setNetLoop(boolean enabled);

    void setSdkLoop(boolean enabled);

    void setSdkName(String sdkName);

    void setCpuThreadInfo(String cpuThreadInfo);

    /**
     * The only method taking a timestamp, pairing the up and down figures with the moment they
     * belong to.
     */
    void addNetStatus(long timestamp, int up, int down);

    void setCodecName(String codecName);

    void setFrameRate(int frameRate);

    /** Records the codec a receiver decodes with. */
    void record(String codecId);
}
