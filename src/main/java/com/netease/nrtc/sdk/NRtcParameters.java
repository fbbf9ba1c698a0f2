/*
 * Wraps an RtcParameters map in typed keys. Each Key holds an RtcKey whose name is the map key, so
 * set, get and containsKey read and write the raw map by that name. getRawParameters returns the
 * live map. setRawParameters copies the entries into a new map, so keys set on the argument
 * afterwards don't reach this object. setRequestKey marks a key in the raw map and returns this,
 * so calls can be chained.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.engine.rawapi.RtcKey;
import com.netease.nrtc.engine.rawapi.RtcParameters;

/**
 * Typed engine parameters for {@link NRtc#setParameters} and {@link NRtc#getParameters}.
 */
public class NRtcParameters {
    /** Multi-user session. */
    public static final Key<Boolean> KEY_SESSION_MULTI_MODE = new Key<>("key_session_multi_mode", Boolean.class);
    public static final Key<Boolean> KEY_SERVER_AUDIO_RECORD = new Key<>("key_server_audio_record", Boolean.class);
    public static final Key<Boolean> KEY_SERVER_VIDEO_RECORD = new Key<>("key_server_video_record", Boolean.class);
    public static final Key<Boolean> KEY_SERVER_RECORD_SPEAKER = new Key<>("key_server_record_speaker", Boolean.class);
    /** Live session of a multi-user channel. */
    public static final Key<Boolean> KEY_SESSION_LIVE_MODE = new Key<>("key_session_live_mode", Boolean.class);

    private RtcParameters rawParameters = new RtcParameters();

    public RtcParameters getRawParameters() {
        return rawParameters;
    }

    /** Copies the values; null gives empty parameters. */
    public void setRawParameters(RtcParameters parameters) {
        // A fresh map replaces the old one, so keys that are not in the argument are dropped.
        rawParameters = new RtcParameters();
        if (parameters != null) {
            for (String key : parameters.keys()) {
                rawParameters.setObject(key, parameters.getObject(key));
            }
        }
    }

    public <T> void set(Key<T> key, T value) {
        rawParameters.setObject(key.name(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        // Unchecked cast: the type comes from the key alone, so a value placed through the raw map
        // under the same name is returned unchecked.
        return (T) rawParameters.getObject(key.name());
    }

    public boolean getBoolean(Key<Boolean> key) {
        // The stored value is unboxed here, so the key must hold a Boolean.
        return get(key);
    }

    public boolean containsKey(Key<?> key) {
        return rawParameters.containsKey(key.name());
    }

    public NRtcParameters setRequestKey(Key<?> key) {
        rawParameters.setRequestKey(key.name());
        return this;
    }

    public static class Key<T> {
        private final RtcKey<T> key;

        /**
         * The constructor is package-private, so only code in this package can make keys.
         */
        Key(String name, Class<T> type) {
            key = new RtcKey<>(name, type);
        }

        public String name() {
            return key.getName();
        }
    }
}
