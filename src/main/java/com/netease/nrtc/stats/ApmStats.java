/*
 * Collects one snapshot of audio processing values (delays, echo and noise levels, frame and
 * change counts) that native code pushes in through the annotated setters. Instances come from a
 * two-slot soft-reference pool through obtain() and go back through recycle(). writeToJson turns
 * the snapshot into a flat JSON record. It adds device, capture/playback mode, app key, SDK
 * version and plugin flag values, which it reads from other classes at the time of the call.
 */
package com.netease.nrtc.stats;

import android.content.Context;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.voice.device.mode.AudioModeInfo;
import com.netease.nrtc.voice.device.AudioDeviceInfo2;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class ApmStats {
    private static Queue<SoftReference<ApmStats>> pool = new ArrayDeque<>(2);
    private static final Object lock = new Object();

    @CalledByNative
    @Keep
    public static ApmStats obtain() {
        // obtain() shares the pool with recycle() under one lock. A pooled reference cleared by
        // the garbage collector yields null, so a new instance is built instead.
        synchronized (lock) {
            ApmStats instance = null;
            if (pool.size() > 0) {
                instance = pool.poll().get();
            }
            if (instance == null) {
                instance = new ApmStats();
            }
            instance.reset();
            return instance;
        }
    }

    /**
     * The native setters fill these fields, and writeToJson and toString read them.
     */
    private int frameNums;
    private int lastDelay;
    private int apmSetDelay;
    private int aecIndex;
    private int nearendVolume;
    private int echoVolume;
    private int noiseLevel;
    private int nonlinearLevel;
    private int aecDelayChangeTimes;
    private int aecDelayMaxDiff;

    private ApmStats() {
    }

    /**
     * Zeroes the seven fields that writeToJson writes first.
     */
    private void reset() {
        lastDelay = 0;
        apmSetDelay = 0;
        aecIndex = 0;
        nearendVolume = 0;
        echoVolume = 0;
        noiseLevel = 0;
        nonlinearLevel = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        // The pool keeps at most two spare instances; any object recycled after that is discarded.
        // Each instance should be recycled once and not touched again.
        synchronized (lock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    @CalledByNative
    @Keep
    public void setLastDelay(int lastDelay) {
        this.lastDelay = lastDelay;
    }

    @CalledByNative
    @Keep
    public void setApmSetDelay(int apmSetDelay) {
        this.apmSetDelay = apmSetDelay;
    }

    @CalledByNative
    @Keep
    public void setAecIndex(int aecIndex) {
        this.aecIndex = aecIndex;
    }

    @CalledByNative
    @Keep
    public void setNearendVolume(int nearendVolume) {
        this.nearendVolume = nearendVolume;
    }

    @CalledByNative
    @Keep
    public void setEchoVolume(int echoVolume) {
        this.echoVolume = echoVolume;
    }

    @CalledByNative
    @Keep
    public void setNoiseLevel(int noiseLevel) {
        this.noiseLevel = noiseLevel;
    }

    @CalledByNative
    @Keep
    public void setNonlinearLevel(int nonlinearLevel) {
        this.nonlinearLevel = nonlinearLevel;
    }

    @CalledByNative
    @Keep
    public void setFrameNums(int frameNums) {
        this.frameNums = frameNums;
    }

    @CalledByNative
    @Keep
    public void setAecDelayChangeTimes(int aecDelayChangeTimes) {
        this.aecDelayChangeTimes = aecDelayChangeTimes;
    }

    @CalledByNative
    @Keep
    public void setAecDelayMaxDiff(int aecDelayMaxDiff) {
        this.aecDelayMaxDiff = aecDelayMaxDiff;
    }

    /**
     * Writes the seven level and delay fields under snake_case keys, then adds device and mode
     * values read at call time through the given context and static helpers, then the three
     * counters and the plugin flag. The target object is changed in place, so existing keys with
     * the same names are overwritten.
     */
    public void writeToJson(Context context, JSONObject jsonObject) {
        try {
            jsonObject.put("last_delay", lastDelay);
            jsonObject.put("apm_set_delay", apmSetDelay);
            jsonObject.put("aec_index", aecIndex);
            jsonObject.put("nearend_volume", nearendVolume);
            jsonObject.put("echo_volume", echoVolume);
            jsonObject.put("noise_level", noiseLevel);
            jsonObject.put("nonlinear_level", nonlinearLevel);
            //Device
            jsonObject.put("android_perf_delay", AudioDeviceInfo2.getPerfDelay(context));
            //Capture mode
            jsonObject.put("android_capture_mode", AudioModeInfo.getAudioSource());
            //Playback mode
            jsonObject.put("android_play_mode", AudioModeInfo.getStreamType());
            //appkey
            jsonObject.put("appkey", EngineConfig2.appKey);
            //sdkVersion
            jsonObject.put("sdk_version", IRtcEngine.versionName());
            //frameNums
            jsonObject.put("frame_nums", frameNums);
            //aecDelayChangeTimes
            jsonObject.put("aec_delay_change_times", aecDelayChangeTimes);
            //aecDelayMaxDiff
            jsonObject.put("aec_delay_max_diff", aecDelayMaxDiff);
            //plugin flag
            jsonObject.put("plug_in_flag", EngineConfig2.pluginFlag);
        } catch (JSONException e) {
            // A JSON failure is only printed. Keys put before the failing one stay in jsonObject,
            // so the record may be partial.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Lists all ten instance fields but none of the device or config values that writeToJson
        // adds.
        return "ApmStats{" +
                "frameNums=" + frameNums +
                ", lastDelay=" + lastDelay +
                ", apmSetDelay=" + apmSetDelay +
                ", aecIndex=" + aecIndex +
                ", nearendVolume=" + nearendVolume +
                ", echoVolume=" + echoVolume +
                ", noiseLevel=" + noiseLevel +
                ", nonlinearLevel=" + nonlinearLevel +
                ", aecDelayChangeTimes=" + aecDelayChangeTimes +
                ", aecDelayMaxDiff=" + aecDelayMaxDiff + "}";
    }
}
