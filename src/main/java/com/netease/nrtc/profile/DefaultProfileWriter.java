/*
 * ProfileWriter whose every override has an empty body, so each figure passed in is dropped, and
 * no call stores anything or throws. It is package-private, so only the profile package can create
 * it; elsewhere it is reached through the ProfileWriter interface.
 */
package com.netease.nrtc.profile;

/**
 * Writer of the no-op backend: release builds keep no profile figures.
 */
class DefaultProfileWriter implements ProfileWriter {
    @Override public void setCpu(float value) { }
    @Override public void setCpuFreq(int value) { }
    @Override public void setCpuCoreCnt(int value) { }
    @Override public void setBattery(float level) { }
    @Override public void setTemperature(int temp) { }
    @Override public void setMemoryUsage(int value) { }
    @Override public void setAvailableMemory(int kb) { }
    @Override public void setSessionId(String id) { }
    @Override public void setSessionTag(String tag) { }
    @Override public void setChannel(String value) { }
    @Override public void setResolution(int width, int height) { }
    @Override public void setNetworkType(int networkType) { }
    @Override public void setDeviceModel(String model) { }
    @Override public void setNetLoop(boolean enabled) { }
    @Override public void setSdkLoop(boolean enabled) { }
    @Override public void setSdkName(String sdkName) { }
    @Override public void setCpuThreadInfo(String cpuThreadInfo) { }
    /**
     * Even timestamped network samples are discarded; nothing is buffered for later.
     */
    @Override public void addNetStatus(long timestamp, int up, int down) { }
    @Override public void setCodecName(String codecName) { }
    @Override public void setFrameRate(int frameRate) { }
    @Override public void record(String codecId) { }
}
