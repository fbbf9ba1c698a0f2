/*
 * Report event describing the device: its Android id plus the model, manufacturer, OS release, CPU
 * core count and total memory. It is sent through the immediate reporter under one fixed unique
 * key.
 */
package com.netease.nrtc.event.deviceinfo;

import android.content.Context;
import android.os.Build;

import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.device.MemInfo;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.report.ImmediatelyEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device the engine runs on, reported once per engine.
 */
public class DeviceInfoEvent extends AbsEvent {
    private final String deviceId;

    public DeviceInfoEvent(Context context) {
        // Only the id is read at construction; the other fields are read when extraJson runs.
        deviceId = DeviceUtils.getAndroidId(context);
        setTime(System.currentTimeMillis());
    }

    @Override
    public void extraJson(JSONObject extra) throws JSONException {
        // putOpt skips a null id instead of failing.
        extra.putOpt("device_id", deviceId);
        extra.put("model", Build.MODEL);
        extra.put("manufacturer", Build.MANUFACTURER);
        extra.put("os_ver", Build.VERSION.RELEASE);
        extra.put("cpu_cores", DeviceUtils.getCachedCpuCount());
        extra.put("ram", MemInfo.getTotalMemory());
    }

    @Override
    public String uniqueKey() {
        // The same constant for every instance, so all DeviceInfoEvents share one key in the
        // report SDK.
        return "deviceinfo";
    }

    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }
}
