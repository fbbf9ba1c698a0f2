/*
 * Keeps a class-wide registry of known parameter names with their value type and flag bits, and,
 * per instance, a map of set values plus a set of names requested for reading. The static queries
 * writeSupported, runtimeSupported and getKeyType only consult the registry. The instance setters
 * store any key and value without checking them against it, so validating a key and its type is
 * left to the caller. Instance state is guarded by the instance lock, and the collection getters
 * hand out copies.
 */
package com.netease.nrtc.engine.rawapi;

import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Engine parameters by name, plus the names a getParameters request asks for. The engine knows
 * the keys registered below: their value type, whether an app may write them, and whether the
 * engine applies them while a session runs.
 */
public class RtcParameters {
    /**
     * A key's flag is the OR of these bits, e.g. WRITABLE | RUNTIME = 3.
     */
    private static final int WRITABLE = 1;
    private static final int RUNTIME = 2;
    /**
     * Filled only by the static block through the private register method and never changed
     * afterwards, so reads take no lock.
     */
    private static final Map<String, Class<?>> types = new HashMap<>();
    private static final Map<String, Integer> flags = new HashMap<>();

    static {
        register("key_device_default_rotation", Integer.class, WRITABLE);
        register("key_device_rotation_fixed_offset", Integer.class, WRITABLE);
        register("key_video_encoder_mode", String.class, WRITABLE | RUNTIME);
        register("key_video_decoder_mode", String.class, WRITABLE | RUNTIME);
        // Flag RUNTIME without WRITABLE: for these two keys writeSupported returns false and
        // runtimeSupported true.
        register("key_video_supported_hw_encoder", Boolean.class, RUNTIME);
        register("key_video_supported_hw_decoder", Boolean.class, RUNTIME);
        register("key_audio_effect_noise_suppressor", String.class, WRITABLE);
        register("key_audio_effect_automatic_gain_control", String.class, WRITABLE);
        register("key_audio_effect_acoustic_echo_canceler", String.class, WRITABLE);
        register("key_audio_call_proximity", Boolean.class, WRITABLE);
        register("key_video_quality", Integer.class, WRITABLE | RUNTIME);
        register("key_video_preview_quality", Integer.class, WRITABLE | RUNTIME);
        register("key_video_rotate_in_rending", Boolean.class, WRITABLE | RUNTIME);
        register("key_session_multi_mode", Boolean.class, WRITABLE);
        register("key_session_multi_mode_user_role", Integer.class, WRITABLE | RUNTIME);
        register("key_video_fps_reported", Boolean.class, WRITABLE | RUNTIME);
        register("key_video_max_bitrate", Integer.class, WRITABLE | RUNTIME);
        register("key_video_frame_rate", Integer.class, WRITABLE | RUNTIME);
        register("key_video_frame_filter", Boolean.class, WRITABLE | RUNTIME);
        register("key_video_frame_filter_new", Boolean.class, WRITABLE | RUNTIME);
        register("key_video_frame_filter_format", Integer.class, WRITABLE | RUNTIME);
        register("key_audio_frame_filter", Boolean.class, WRITABLE | RUNTIME);
        register("key_session_live_url", String.class, WRITABLE | RUNTIME);
        register("key_audio_report_speaker", Boolean.class, WRITABLE | RUNTIME);
        register("key_audio_high_quality", Boolean.class, WRITABLE);
        register("key_video_capture_orientation", Integer.class, WRITABLE | RUNTIME);
        register("key_video_fixed_crop_ratio", Integer.class, WRITABLE | RUNTIME);
        register("key_video_local_preview_mirror", Boolean.class, WRITABLE | RUNTIME);
        register("key_video_transport_mirror", Boolean.class, WRITABLE | RUNTIME);
        register("key_server_audio_record", Boolean.class, WRITABLE);
        register("key_server_video_record", Boolean.class, WRITABLE);
        register("key_server_record_mode", Integer.class, WRITABLE | RUNTIME);
        register("key_server_record_speaker", Boolean.class, WRITABLE);
        register("key_server_live_record", Boolean.class, WRITABLE);
        // Object.class gives no narrower value type for this key, so any value matches it.
        register("key_session_live_compositing_layout", Object.class, WRITABLE);
        register("key_session_live_mode", Boolean.class, WRITABLE);
        register("key_compatibility_config_server", String.class, WRITABLE);
        register("key_compatibility_config_local", String.class, WRITABLE);
        register("key_audio_external_capture", Boolean.class, WRITABLE);
        register("key_audio_process_dump_flag_debug", Integer.class, WRITABLE);
        register("key_profile_trace_flag_debug", Boolean.class, WRITABLE | RUNTIME);
        register("key_audio_playback_default_sample_rate", Integer.class, WRITABLE);
        register("key_video_encrypt_type", Integer.class, WRITABLE);
        register("key_video_encrypt_key", String.class, WRITABLE);
        // Value type is android.util.Pair, with no element types recorded.
        register("key_sdk_feature_statistics", Pair.class, WRITABLE | RUNTIME);
    }

    /**
     * Overwrites both maps, so registering a name twice keeps only the last type and flag.
     */
    private static void register(String name, Class<?> type, int flag) {
        types.put(name, type);
        flags.put(name, flag);
    }

    /**
     * Trace: key_video_quality has 3, 3 & 1 = 1, true; key_video_supported_hw_encoder has 2, 2 & 1
     * = 0, false; an unknown key gets null from the map and false.
     */
    public static boolean writeSupported(String key) {
        Integer flag = flags.get(key);
        return flag != null && (flag & WRITABLE) != 0;
    }

    /**
     * Same test on bit 2: key_audio_high_quality has 1, 1 & 2 = 0, false; key_video_quality has 3,
     * 3 & 2 = 2, true.
     */
    public static boolean runtimeSupported(String key) {
        Integer flag = flags.get(key);
        return flag != null && (flag & RUNTIME) != 0;
    }

    /** null for a key the engine does not know. */
    public static Class<?> getKeyType(String key) {
        return types.get(key);
    }

    /**
     * Values set on this instance; unregistered keys are accepted too.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Names a getParameters request asks for; being a set, a repeated name is kept once.
     */
    private final Set<String> requestKeys = new HashSet<>();

    /**
     * A null value is stored as a mapping, so containsKey then returns true while getObject
     * returns null.
     */
    public synchronized void setObject(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object getObject(String key) {
        return values.get(key);
    }

    /**
     * The typed setters take no lock themselves; they autobox and delegate, so the lock is taken
     * in setObject.
     */
    public void setBoolean(String key, boolean value) {
        setObject(key, value);
    }

    public void setInteger(String key, int value) {
        setObject(key, value);
    }

    public void setString(String key, String value) {
        setObject(key, value);
    }

    /**
     * Unboxes the stored object: a missing key or null value throws NullPointerException, and a
     * non-Boolean value throws ClassCastException.
     */
    public boolean getBoolean(String key) {
        return (Boolean) getObject(key);
    }

    /**
     * A missing key yields null; a non-String value throws ClassCastException.
     */
    public String getString(String key) {
        return (String) getObject(key);
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized void removeParameters(String key) {
        values.remove(key);
    }

    /**
     * Returns a copy, so callers can iterate or change it without the lock and without touching
     * the map.
     */
    public synchronized Set<String> keys() {
        return new HashSet<>(values.keySet());
    }

    /**
     * Resets the request keys as well as the values.
     */
    public synchronized void clear() {
        values.clear();
        requestKeys.clear();
    }

    public synchronized void setRequestKey(String key) {
        requestKeys.add(key);
    }

    /**
     * Adds to the existing request keys instead of replacing them; a null set throws
     * NullPointerException.
     */
    public synchronized void setRequestKeys(Set<String> keys) {
        requestKeys.addAll(keys);
    }

    /**
     * A copy, like keys().
     */
    public synchronized Set<String> requestKeys() {
        return new HashSet<>(requestKeys);
    }
}
