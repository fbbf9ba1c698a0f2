/*
 * In-memory store of device and session metrics, where setters record the latest values and one
 * object serves as both writer and reader. Most fields are plain assignments without a lock, so a
 * reader sees whichever value was written last. Network samples differ: they pile up in a map
 * under a lock, and getNetStatus joins and then empties them, so each sample is returned by one
 * call only.
 */
package com.netease.nrtc.profile;

import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProfileData implements ProfileWriter, ProfileReader{

    //base
    private float cpuUsage;
    private int cpuFreq;
    private int cpuCoreCount;
    private float battery;
    private int temperature;
    private int memoryUsage;
    private int availableMemoryKb;
    private String codecName;
    private int frameRate;
    private String decoderCodec;
    /**
     * Keyed by timestamp, so a second sample with the same timestamp replaces the first one.
     */
    private Map<Long, String> netStatusByTime = new HashMap<>();
    private String cpuThreadInfo;

    private String deviceModel;
    private String sdkLoop;
    private String netLoop;
    private String sessionTag;
    private String resolution;
    private int networkType;
    private String channel;
    private String sdkName;
    //session id
    private String sessionId;

    /**
     * Guards only netStatusByTime; the scalar fields are read and written without it.
     */
    private final Object lock = new Object();

    @Override
    public void setCpu(float value) {
        cpuUsage = value;
    }

    @Override
    public void setCpuFreq(int value) {
        cpuFreq = value;
    }

    @Override
    public void setCpuCoreCnt(int value) {
        cpuCoreCount = value;
    }

    @Override
    public void setBattery(float level) {
        battery = level;
    }

    @Override
    public void setTemperature(int temp) {
        temperature = temp;
    }

    @Override
    public void setMemoryUsage(int value) {
        memoryUsage = value;
    }


    @Override
    public void setAvailableMemory(int kb) {
        availableMemoryKb = kb;
    }

    @Override
    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    @Override
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Stores the given id as the decoder codec; no getter in this class returns it.
     */
    @Override
    public void record(String codecId) {
        decoderCodec = codecId;
    }

    @Override
    public void setSessionId(String id) {
        sessionId = id;
    }

    @Override
    public void setSessionTag(String tag) {
        sessionTag = tag;
    }

    @Override
    public void setChannel(String value) {
        channel = value;
    }

    @Override
    public void setResolution(int width, int height) {
        // For example, width 1280 and height 720 become "1280x720".
        resolution = String.format("%dx%d", width, height);
    }
    @Override
    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }
    @Override
    public void setDeviceModel(String model) {
        this.deviceModel = model;
    }
    @Override
    public void setNetLoop(boolean enabled) {
        // The stored marker text becomes the last segment of getSessionInfo.
        netLoop = enabled ? "netlibloop_Y" : "netlibloop_N";
    }
    @Override
    public void setSdkLoop(boolean enabled) {
        sdkLoop = enabled ? "sdkloop_Y" : "sdkloop_N";
    }

    @Override
    public void setSdkName(String sdkName) {
        this.sdkName = sdkName;
    }

    @Override
    public void setCpuThreadInfo(String cpuThreadInfo){
        this.cpuThreadInfo = cpuThreadInfo;
    }

    @Override
    public void addNetStatus(long timestamp, int up, int down) {
        synchronized (lock) {
            // For example, timestamp 5000, up 120 and down 340 are stored as "5000,120,340".
            String data = String.format("%d,%d,%d", timestamp, up, down);
            netStatusByTime.put(timestamp, data);
        }
    }

    @Override
    public float getCpu() {
        return cpuUsage;
    }

    @Override
    public int getCpuFreq() {
        return cpuFreq;
    }

    @Override
    public int getCpuCoreCnt() {
        return cpuCoreCount;
    }

    @Override
    public float getBattery() {
        return battery;
    }

    @Override
    public int getTemperature() {
        return temperature;
    }

    @Override
    public int ProfilesGetMemoryUsage() {
        return memoryUsage;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getSessionInfo() {
        // Joins eight fields with underscores in a fixed order; a string that was never set shows
        // as "null", and networkType shows as its number.
        return String.format("%s_%s_%s_%s_%s_%s_%s_%s", sdkName, deviceModel, resolution, networkType, sessionTag, channel, sdkLoop, netLoop);
    }

    @Override
    public String getNetStatus() {
        StringBuilder sb = new StringBuilder();
        synchronized (lock) {
            // HashMap iteration order is unspecified, so samples may not come out in timestamp
            // order. Entries are joined by commas, so two samples give "5000,120,340,6000,90,200",
            // and a reader has to split the result in groups of three.
            Collection<String> values = netStatusByTime.values();
            for (String value : values) {
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (sb.length() != 0) sb.append(",");
                sb.append(value);
            }
            // Clearing inside the same lock means a sample added concurrently goes into either
            // this result or the next call's.
            netStatusByTime.clear();
        }
        return sb.toString();
    }

    @Override
    public String getCpuThread() {
        return cpuThreadInfo;
    }


}
