/*
 * Adapter passed to native code: each getter forwards to the wrapped ProfileReader and returns its
 * result unchanged.
 */
package com.netease.nrtc.profile;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class ProfilesPlatformNative implements ProfileReader {
    /**
     * In ProfileHolder this is the native backend's ProfileData, so values set through its writer
     * are what native code reads here.
     */
    private ProfileReader reader;

    public ProfilesPlatformNative(ProfileReader reader) {
        this.reader = reader;
    }

    @CalledByNative
    @Keep
    @Override
    public final float getCpu(){
        return reader.getCpu();
    }

    @CalledByNative
    @Keep
    @Override
    public final int getCpuFreq(){
        return reader.getCpuFreq();
    }

    @CalledByNative
    @Keep
    @Override
    public int getCpuCoreCnt() {
        return reader.getCpuCoreCnt();
    }

    @CalledByNative
    @Keep
    @Override
    public final float getBattery() {
        return reader.getBattery();
    }

    @CalledByNative
    @Keep
    @Override
    public final int getTemperature() {
        return reader.getTemperature();
    }

    @CalledByNative
    @Keep
    @Override
    public final int ProfilesGetMemoryUsage() {
        return reader.ProfilesGetMemoryUsage();
    }

    @CalledByNative
    @Keep
    @Override
    public final String getSessionId() {
        return reader.getSessionId();
    }

    @CalledByNative
    @Keep
    @Override
    public final String getSessionInfo() {
        return reader.getSessionInfo();
    }

    /**
     * When the wrapped reader is ProfileData, each call empties its buffered samples, so a second
     * call in a row returns an empty string unless new samples arrived in between.
     */
    @CalledByNative
    @Keep
    @Override
    public String getNetStatus() {
        return reader.getNetStatus();
    }

    @CalledByNative
    @Keep
    @Override
    public String getCpuThread() {
        return reader.getCpuThread();
    }

}
