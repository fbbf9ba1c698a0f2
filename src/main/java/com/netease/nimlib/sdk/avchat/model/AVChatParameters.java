/*
 * Wraps a single RtcParameters store in a typed API for audio and video session settings. Each
 * static Key pairs a string name with a value class. Every getter and setter checks the key for
 * null, turns it into its name and reads or writes mRawParams under that name, so type checking
 * happens only at compile time. getRawParameters hands out that same live store, while
 * setRawParameters swaps in a fresh store filled from its argument. Each Key asks RtcParameters
 * once, by name, whether it is writable and changeable at runtime, and caches both answers.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.engine.rawapi.RtcKey;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.yunxin.base.annotation.IntDef;
import com.netease.yunxin.base.annotation.Runtime;
import com.netease.yunxin.base.annotation.StringDef;
import com.netease.yunxin.base.annotation.Writable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 音视频参数信息
 *
 */
public class AVChatParameters {

    /**
     * 设置视频设备的默认旋转方向，对应的value类型：int，默认值：0
     */
    @IntDef({0, 1, 2, 3})
    @Writable
    public static final Key<Integer> KEY_DEVICE_DEFAULT_ROTATION = new Key<>("key_device_default_rotation", Integer.class);

    /**
     * 设置视频固定旋转角度，传非0旋转角度值不再跟随重力感应根据屏幕方向变化，对应的value类型：int，默认值：0
     */
    @IntDef({0, 1, 2, 3})
    @Writable
    public static final Key<Integer> KEY_DEVICE_ROTATION_FIXED_OFFSET = new Key<>("key_device_rotation_fixed_offset", Integer.class);

    /**
     * 设置视频编码方式：自动、硬件编码或软件编码
     */
    @Runtime
    @StringDef({"media_codec_auto", "media_codec_hardware", "media_codec_software"})
    @Writable
    public static final Key<String> KEY_VIDEO_ENCODER_MODE = new Key<>("key_video_encoder_mode", String.class);

    /**
     * 设置视频解码方式：自动、硬件解码或软件解码
     */
    @Runtime
    @StringDef({"media_codec_auto", "media_codec_hardware", "media_codec_software"})
    @Writable
    public static final Key<String> KEY_VIDEO_DECODER_MODE = new Key<>("key_video_decoder_mode", String.class);

    @Runtime
    public static final Key<Boolean> KEY_VIDEO_SUPPORTED_HW_ENCODER = new Key<>("key_video_supported_hw_encoder", Boolean.class);

    @Runtime
    public static final Key<Boolean> KEY_VIDEO_SUPPORTED_HW_DECODER = new Key<>("key_video_supported_hw_decoder", Boolean.class);

    /**
     * 设置AudioEffectMode 噪声抑制(disable，platform output，sdk middle)
     */
    @StringDef({"audio_effect_mode_disable", "audio_effect_mode_platform_builtin_priority", "audio_effect_mode_sdk_builtin_priority"})
    @Writable
    public static final Key<String> KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = new Key<>("key_audio_effect_noise_suppressor", String.class);

    /**
     * 设置AudioEffectMode 自动增益(disable，platform output，sdk middle)
     */
    @StringDef({"audio_effect_mode_disable", "audio_effect_mode_platform_builtin_priority", "audio_effect_mode_sdk_builtin_priority"})
    @Writable
    public static final Key<String> KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = new Key<>("key_audio_effect_automatic_gain_control", String.class);

    /**
     * 设置AudioEffectMode 回声消除(disable，platform output，sdk middle)
     */
    @StringDef({"audio_effect_mode_disable", "audio_effect_mode_platform_builtin_priority", "audio_effect_mode_sdk_builtin_priority"})
    @Writable
    public static final Key<String> KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = new Key<>("key_audio_effect_acoustic_echo_canceler", String.class);

    /**
     * 通话时是否启用距离感应
     */
    @Writable
    public static final Key<Boolean> KEY_AUDIO_CALL_PROXIMITY = new Key<>("key_audio_call_proximity", Boolean.class);

    /**
     * 配置视频大小分辨率，对应的VALUE类型：int，可选的有(0,1,2,3,4,5,6)
     */
    @IntDef({1, 2, 3, 4, 6, 5, 0})
    @Runtime
    @Writable
    public static final Key<Integer> KEY_VIDEO_QUALITY = new Key<>("key_video_quality", Integer.class);

    /**
     * 配置视频预览分辨率，对应的VALUE类型：int，可选的有(0,1,2,3,4,5,6)
     */
    @IntDef({1, 2, 3, 4, 6, 5, 0})
    @Runtime
    @Writable
    public static final Key<Integer> KEY_VIDEO_PREVIEW_QUALITY = new Key<>("key_video_preview_quality", Integer.class);

    /**
     * 是否旋转视频渲染，对应的VALUE类型：boolean
     */
    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_ROTATE_IN_RENDING = new Key<>("key_video_rotate_in_rending", Boolean.class);

    /**
     * 设置多人模式用户角色 ==== 1:host(observer) 0:audience
     */
    @IntDef({0, 1})
    @Runtime
    @Writable
    public static final Key<Integer> KEY_SESSION_MULTI_MODE_USER_ROLE = new Key<>("key_session_multi_mode_user_role", Integer.class);

    /**
     * 开启后可以通过日志查看视频采集的帧率，对应的VALUE类型：boolean
     */
    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_FPS_REPORTED = new Key<>("key_video_fps_reported", Boolean.class);

    /**
     * 设置码率上限
     */
    @Runtime
    @Writable
    public static final Key<Integer> KEY_VIDEO_MAX_BITRATE = new Key<>("key_video_max_bitrate", Integer.class);

    /**
     * 设置视频预期帧率，可选5/10/15/20/25
     */
    @IntDef({5, 10, 15, 20, 25})
    @Runtime
    @Writable
    public static final Key<Integer> KEY_VIDEO_FRAME_RATE = new Key<>("key_video_frame_rate", Integer.class);


    /**
     * 是否开启视频帧处理，对应的VALUE类型：boolean
     */
    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_FRAME_FILTER = new Key<>("key_video_frame_filter", Boolean.class);

    /**
     * 是否开启视频帧处理（新接口），对应的VALUE类型：boolean
     */
    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_FRAME_FILTER_NEW = new Key<>("key_video_frame_filter_new", Boolean.class);

    /**
     * 视频帧处理时传递的帧格式
     */
    @IntDef({13, 1})
    @Runtime
    @Writable
    public static final Key<Integer> KEY_VIDEO_FRAME_FILTER_FORMAT = new Key<>("key_video_frame_filter_format", Integer.class);

    /**
     * 是否开启音频帧回调，对应的VALUE类型：boolean
     */
    @Runtime
    @Writable
    public static final Key<Boolean> KEY_AUDIO_FRAME_FILTER = new Key<>("key_audio_frame_filter", Boolean.class);

    /**
     * 设置旁路推流地址，对应的VALUE类型：String
     */
    @Deprecated
    @Runtime
    @Writable
    public static final Key<String> KEY_SESSION_LIVE_URL = new Key<>("key_session_live_url", String.class);

    /**
     * 是否上报当前讲话者，对应的VALUE类型：boolean
     */
    @Runtime
    @Writable
    public static final Key<Boolean> KEY_AUDIO_REPORT_SPEAKER = new Key<>("key_audio_report_speaker", Boolean.class);

    /**
     * 设置音频高品质，对应的VALUE类型：boolean
     */
    @Writable
    public static final Key<Boolean> KEY_AUDIO_HIGH_QUALITY = new Key<>("key_audio_high_quality", Boolean.class);

    /**
     * 配置视频采集方向，对应的VALUE类型：int
     */
    @IntDef({0, 2, 3, 1})
    @Runtime
    @Writable
    public static final Key<Integer> KEY_VIDEO_CAPTURE_ORIENTATION = new Key<>("key_video_capture_orientation", Integer.class);

    /**
     * 视频固定裁剪比例，对应的VALUE类型：int
     */
    @IntDef({0, 4, 2, 1})
    @Runtime
    @Writable
    public static final Key<Integer> KEY_VIDEO_FIXED_CROP_RATIO = new Key<>("key_video_fixed_crop_ratio", Integer.class);

    /**
     * 本地预览是否开启镜像，对应的VALUE类型：boolean
     */
    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_LOCAL_PREVIEW_MIRROR = new Key<>("key_video_local_preview_mirror", Boolean.class);

    /**
     * 发送的视频数据是否开启镜像，对应的VALUE类型：boolean
     */
    @Runtime
    @Writable
    public static final Key<Boolean> KEY_VIDEO_TRANSPORT_MIRROR = new Key<>("key_video_transport_mirror", Boolean.class);

    /**
     * 服务器音频录制开关，对应的VALUE类型：boolean
     */
    @Writable
    public static final Key<Boolean> KEY_SERVER_AUDIO_RECORD = new Key<>("key_server_audio_record", Boolean.class);

    /**
     * 服务器视频录制开关，对应的VALUE类型：boolean
     */
    @Writable
    public static final Key<Boolean> KEY_SERVER_VIDEO_RECORD = new Key<>("key_server_video_record", Boolean.class);

    /**
     * 服务器录制模式，对应的VALUE类型：int
     */
    @IntDef({0, 1, 2})
    @Runtime
    @Writable
    public static final Key<Integer> KEY_SERVER_RECORD_MODE = new Key<>("key_server_record_mode", Integer.class);

    /**
     * 服务器录制时是否录制讲话者，对应的VALUE类型：boolean
     */
    @Writable
    public static final Key<Boolean> KEY_SERVER_RECORD_SPEAKER = new Key<>("key_server_record_speaker", Boolean.class);

    /**
     * 设置直播录制，对应的VALUE类型：boolean
     */
    @Deprecated
    @Writable
    public static final Key<Boolean> KEY_SERVER_LIVE_RECORD = new Key<>("key_server_live_record", Boolean.class);

    /**
     * 设置旁路直播布局参数，对应的VALUE类型：AVChatLiveCompositingLayout
     */
    @Deprecated
    @Writable
    public static final Key<AVChatLiveCompositingLayout>
                             KEY_SESSION_LIVE_COMPOSITING_LAYOUT = new Key<>("key_session_live_compositing_layout", AVChatLiveCompositingLayout.class);

    /**
     * 设置会议是否为直播模式，对应的VALUE类型：boolean
     */
    @Writable
    public static final Key<Boolean> KEY_SESSION_LIVE_MODE = new Key<>("key_session_live_mode", Boolean.class);

    /**
     * 设置服务器兼容性配置，对应的VALUE类型：String
     */
    @Writable
    public static final Key<String> KEY_COMPATIBILITY_CONFIG_SERVER = new Key<>("key_compatibility_config_server", String.class);

    /**
     * 设置本地兼容性配置，对应的VALUE类型：String
     */
    @Writable
    public static final Key<String> KEY_COMPATIBILITY_CONFIG_LOCAL = new Key<>("key_compatibility_config_local", String.class);

    /**
     * 设置音频外部采集，对应的VALUE类型：boolean
     */
    @Deprecated
    @Writable
    public static final Key<Boolean> KEY_AUDIO_EXTERNAL_CAPTURE = new Key<>("key_audio_external_capture", Boolean.class);

    /**
     * 音频处理数据dump，对应的VALUE值为dump掩码
     */
    @Writable
    public static final Key<Integer> KEY_AUDIO_PROCESS_DUMP_FLAG_DEBUG = new Key<>("key_audio_process_dump_flag_debug", Integer.class);

    /**
     * 设置性能跟踪，对应value类型boolean
     */
    @Runtime
    @Writable
    public static final Key<Boolean> KEY_PROFILE_TRACE_FLAG_DEBUG = new Key<>("key_profile_trace_flag_debug", Boolean.class);

    /**
     * 设置内部默认播放采样率，对应的VALUE类型：int
     */
    @IntDef({8000, 16000, 32000, 48000})
    @Writable
    public static final Key<Integer> KEY_AUDIO_PLAYBACK_DEFAULT_SAMPLE_RATE = new Key<>("key_audio_playback_default_sample_rate", Integer.class);


    //音视频设置RawParams
    private RtcParameters mRawParams = new RtcParameters();


    /**
     * Empties the backing store in place, so anyone holding the object from getRawParameters sees
     * the cleared state too.
     */
    public void clear() {
        mRawParams.clear();
    }

    /**
     * Returns the live backing store, not a copy, so writes through it change what the typed
     * getters return. After a later setRawParameters, an object returned earlier is no longer
     * connected to this instance.
     */
    public RtcParameters getRawParameters() {
        return mRawParams;
    }

    /**
     * 用传入参数的内容替换当前参数，内部会创建新的 RtcParameters 实例。
     */
    public void setRawParameters(RtcParameters parameters) {
        // Replaces rather than merges: entries not present in the argument are gone afterwards.
        // The field is reassigned before the argument is used, so a null argument leaves an empty
        // store behind and then throws NullPointerException at keys().
        mRawParams = new RtcParameters();
        Set<String> keys = parameters.keys();
        // If keys() returns null, nothing is copied and the store stays empty.
        if (keys != null) {
            for (String key : keys) {
                // Entries are moved one name at a time into the new store, so later changes to the
                // argument's set of keys do not reach this object.
                mRawParams.setObject(key, parameters.getObject(key));
            }
        }
    }

    /**
     * A null set throws before any state changes. A null element throws at key.name() inside the
     * loop, which is before the store is touched. Two Key objects with the same name collapse into
     * one entry in the HashSet, so three keys where two share a name forward two names. Returns
     * this so calls can be chained.
     */
    public final AVChatParameters setRequestKeys(Set<AVChatParameters.Key> requestKeys) {
        checkNotNull(requestKeys);
        Set<String> names = new HashSet<>(requestKeys.size());
        for (AVChatParameters.Key<?> key : requestKeys) {
            names.add(key.name());
        }
        mRawParams.setRequestKeys(names);
        return this;
    }


    /**
     * Single-key form of setRequestKeys: forwards only the key's name and returns this for
     * chaining.
     */
    public final AVChatParameters setRequestKey(AVChatParameters.Key requestKey) {
        checkNotNull(requestKey);
        mRawParams.setRequestKey(requestKey.name());
        return this;
    }

    /**
     * 获取boolean类型的参数
     *
     * @param key 对应的key值，会有对应的存储类型
     */
    public final boolean getBoolean(AVChatParameters.Key<Boolean> key) {
        // The Boolean from get is auto-unboxed, so a null stored value throws NullPointerException
        // here; call containsKey first when the value may be unset.
        return get(key);
    }

    /**
     * Unboxes like getBoolean, so a null stored value throws NullPointerException.
     */
    public final int getInteger(Key<Integer> key) {
        return get(key);
    }

    /**
     * Needs no unboxing, so an absent or null value comes back as null rather than throwing.
     */
    public final String getString(Key<String> key) {
        return get(key);
    }

    /**
     * The int is boxed to Integer and stored under the key's name through the generic set.
     */
    public final void setInteger(Key<Integer> key, int value) {
        set(key, value);
    }

    public final void setBoolean(Key<Boolean> key, boolean value) {
        set(key, value);
    }

    public final void setString(Key<String> key, String value) {
        set(key, value);
    }

    /**
     * Matches by name only, so any Key built with the same name, including one from
     * createSpecializedKey, finds the same entry.
     */
    public final boolean containsKey(AVChatParameters.Key key) {
        checkNotNull(key);
        return mRawParams.containsKey(key.name());
    }

    /**
     * Only the key is null-checked; a null value is passed to the store as is. Because Key is
     * generic, this method alone cannot put a value of the wrong class under a typed key.
     */
    public final <T> void set(AVChatParameters.Key<T> key, T value) {
        checkNotNull(key);
        mRawParams.setObject(key.name(), value);
    }

    /**
     * The cast to T is unchecked and erased. If another class was stored under this name, for
     * example through getRawParameters, the ClassCastException surfaces in the caller, such as
     * during getInteger's unboxing, not at this line.
     */
    public final <T> T get(AVChatParameters.Key<T> key) {
        checkNotNull(key);
        return (T) mRawParams.getObject(key.name());
    }

    public final void setFloat(Key<Float> key, float value) {
        set(key, value);
    }

    /**
     * Unboxes the Float, so a null stored value throws NullPointerException.
     */
    public final float getFloat(Key<Float> key) {
        return get(key);
    }

    /**
     * Removes the entry by name, so it affects every Key that shares that name.
     */
    public final void removeParameters(Key key) {
        checkNotNull(key);
        mRawParams.removeParameters(key.name());
    }

    /**
     * Return non null value.
     *
     * @param value T
     * @return T
     * @throws NullPointerException if value is null
     */
    private static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }

        return value;
    }


    /**
     * A typed name for one parameter. Its constructor is package-private, so outside code gets
     * keys either from the constants above or from createSpecializedKey. The writable and runtime
     * flags are fixed when the key is built.
     */
    public static class Key<T> implements Serializable {

        private final RtcKey<T> mKey;

        private final boolean mWritable;

        private final boolean mRuntime;

        /**
         * Both flags are worked out once here from the name and cached; later changes inside
         * RtcParameters are not reflected.
         */
        Key(String name, Class<T> type) {
            mKey = new RtcKey<>(name, type);
            mWritable = RtcParameters.writeSupported(name);
            mRuntime = RtcParameters.runtimeSupported(name);
        }

        /**
         * Builds a key from a name string at runtime, taking the value class from RtcParameters.
         * An unknown name, where getKeyType returns null, throws IllegalArgumentException instead
         * of producing an untyped key. The result is a wildcard Key, so callers must cast before
         * using the typed getters.
         */
        public static Key<?> createSpecializedKey(String name) {
            Class<?> type = RtcParameters.getKeyType(name);
            if (type == null) {
                throw new IllegalArgumentException("Key " + name + " unsupported！");
            }
            return new SpecializedKey<>(name, type);
        }

        /**
         * Gives createSpecializedKey a concrete subclass to return. Because equals accepts any
         * Key, a SpecializedKey equals a constant whose RtcKey is equal.
         */
        private static class SpecializedKey<T> extends Key<T> {

            SpecializedKey(String name, Class<T> type) {
                super(name, type);
            }
        }

        /**
         * Returns the name of the key.
         */
        public String name() {
            return mKey.getName();
        }

        /**
         * Returns if the key can be modified while sessions is running.
         */
        public boolean runtime() {
            return mRuntime;
        }

        /**
         * Returns if the key can be modified.
         */
        public boolean writable() {
            return mWritable;
        }

        /**
         * Returns the type of the key.
         */
        public final Class<T> type() {
            return mKey.getType();
        }

        /**
         * Delegates to mKey, just as equals does, so keys behave the same in hash-based sets such
         * as the one in setRequestKeys.
         */
        @Override
        public final int hashCode() {
            return mKey.hashCode();
        }

        @Override
        public final boolean equals(Object obj) {
            // Ignores the writable and runtime flags and uses instanceof rather than getClass, so
            // a SpecializedKey and a static constant compare equal when their RtcKeys do.
            return obj instanceof Key && ((Key<?>) obj).mKey.equals(mKey);
        }

        @Override
        public String toString() {
            // Prints the name, the value class and both cached flags in one line for logging.
            return String.format("Key(Name:%s, Type:%s, Writable:%s, Runtime:%s)", name(), type(), writable(), runtime());
        }
    }
}
