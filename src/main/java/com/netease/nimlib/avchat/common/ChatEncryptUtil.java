package com.netease.nimlib.avchat.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;

/**
 * The stream encryption an app sets for its tests in its manifest meta-data:
 * nrtc_stream_enc_type (an int) and nrtc_stream_enc_key (a string).
 */
public class ChatEncryptUtil {
    /**
     * Both values under their keys; null when the manifest sets neither.
     */
    public static HashMap<String, Object> getStreamEncryptConfig(Context context) {
        Bundle metaData;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (metaData == null || !metaData.containsKey("nrtc_stream_enc_type") && !metaData.containsKey("nrtc_stream_enc_key")) {
            return null;
        }
        HashMap<String, Object> config = new HashMap<>();
        if (metaData.containsKey("nrtc_stream_enc_type")) {
            config.put("nrtc_stream_enc_type", metaData.getInt("nrtc_stream_enc_type"));
        }
        if (metaData.containsKey("nrtc_stream_enc_key")) {
            config.put("nrtc_stream_enc_key", metaData.getString("nrtc_stream_enc_key"));
        }
        return config;
    }
}
