/*
 * Declares the engine API as abstract methods and adds static helpers that need no instance.
 * create hands out an NrtcEngine, and the version and build queries return fixed values.
 * checkPermission tests the PERMISSIONS list against the app's grants, and initCompat stores the
 * application context in EngineConfig2 ahead of create. Every non-static method is abstract, so
 * runtime behavior comes from the subclass that create returns.
 */
package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.netease.nrtc.engine.impl.EngineConfig;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.impl.NrtcEngine;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTC engine: one per app session, created with {@link #create}. Methods return 0 on success
 * unless they say otherwise; events go to the {@link IRtcEventHandler} given at create.
 */
public abstract class IRtcEngine {
    /**
     * These are seven manifest permissions, checked in this order by checkPermission; any entry
     * added here is reported as missing on apps that have not been granted it.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.RECORD_AUDIO",
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.CAMERA",
            "android.permission.WAKE_LOCK",
    };

    /**
     * @param addresses servers of a private deployment, or null for the defaults
     * @throws Exception when the native engine can't be created
     */
    public static IRtcEngine create(Context context, String appKey, String logDir, boolean lowEnergy,
                                    int osType, RtcServerAddresses addresses, IRtcEventHandler handler)
            throws Exception {
        // Each call builds a new NrtcEngine from the arguments as given and keeps no reference to
        // it, so holding only one engine per session is left to the caller.
        return new NrtcEngine(context, appKey, logDir, lowEnergy, osType, addresses, handler);
    }

    public static int versionCode() {
        return 1;
    }

    public static String versionName() {
        return "1.0.0";
    }

    public static String buildRevision() {
        return "";
    }

    public static String buildDate() {
        return "";
    }

    public static String buildType() {
        // This is the only build value here that varies: it reads the static EngineConfig.devMode
        // at call time, giving "dev" when the flag is true and "release" otherwise.
        return EngineConfig.devMode ? "dev" : "release";
    }

    public static String buildHost() {
        return "";
    }

    public static String serverEnv() {
        return "online";
    }

    public static String buildBranch() {
        return "";
    }

    /** The permissions the SDK needs that the app has not been granted. */
    public static List<String> checkPermission(Context context) {
        // The list starts empty, so a fully granted app gets an empty list, not null.
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // checkCallingOrSelfPermission also passes when the caller of an IPC being handled
            // holds the permission; called in-process, it reduces to the app's own grants.
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** Lets the device parts (audio routing, capture) use the app context before create. */
    public static void initCompat(Context context) {
        // Only the application context is stored, so an Activity passed in is not held by this
        // static field.
        EngineConfig2.appContext = context.getApplicationContext();
    }

    public abstract int dispose();

    /**
     * It returns nothing, so a rejected parameter shows up only as the declared
     * IllegalArgumentException.
     */
    public abstract void setParameters(RtcParameters parameters) throws IllegalArgumentException;

    /** Values of the requested keys (all set values when request is null or asks for none). */
    public abstract RtcParameters getParameters(RtcParameters request);

    /** @param startTs elapsedRealtime when the app asked to join; the join event reports the time since. */
    public abstract int joinChannel(RtcConfig config, long startTs);

    public abstract int leaveChannel();

    public abstract void setNewLoginConfig(RtcConfig config);

    public abstract int setChannelProfile(int profile);

    public abstract int setVideoQualityStrategy(int strategy);

    public abstract int setRole(int role);

    public abstract int getRole();

    public abstract int getConnectStatus();

    public abstract int switchCommunicateMode(int mode);

    public abstract void rate(int rating, String description);

    public abstract void setAsMainArea(long uid, IRtcRoomServerHandler handler);

    public abstract int enableVideo();

    public abstract int disableVideo();

    public abstract int startVideoPreview();

    public abstract int stopVideoPreview();

    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    public abstract int setupLocalVideoRenderer(IVideoRender renderer, int scalingType, boolean mirror);

    public abstract int setupRemoteVideoRenderer(IVideoRender renderer, long uid, int scalingType, boolean mirror);

    public abstract int muteLocalVideoStream(boolean mute);

    /**
     * Boolean queries like this return the state itself rather than a status code.
     */
    public abstract boolean localVideoStreamMuted();

    public abstract int muteRemoteVideoStream(long uid, boolean mute);

    public abstract boolean remoteVideoStreamMuted(long uid);

    public abstract int setAutoPublish(boolean autoPublishVideo, boolean autoSubscribeVideo);

    public abstract boolean isAutoPublishVideo();

    public abstract boolean isAutoSubscribeVideo();

    public abstract boolean isAutoSubscribeAudio();

    public abstract int publishVideo();

    public abstract int unpublishVideo();

    public abstract int setLocalVideoSimulcastModel(int model);

    public abstract int subscribeVideo(long uid, int videoType);

    public abstract int unsubscribeVideo(long uid);

    public abstract int subscribeActiveAudio();

    public abstract int unsubscribeActiveAudio();

    public abstract int setPublishFallbackOption(int option);

    public abstract int takeSnapshot(long uid);

    /**
     * The two overloads take the EGL10 (javax.microedition.khronos) and EGL14 (android.opengl)
     * context types, so code on either GL binding can pass its context.
     */
    public abstract int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext context);

    public abstract int updateSharedEGLContext(android.opengl.EGLContext context);

    public abstract int muteLocalAudioStream(boolean mute);

    public abstract boolean localAudioStreamMuted();

    /** @param uid -1 for all remote users */
    public abstract int muteRemoteAudioStream(long uid, boolean mute);

    public abstract boolean remoteAudioStreamMuted(long uid);

    public abstract void selectAudioDevice(int device);

    public abstract int setSpeakerphoneOn(boolean on);

    public abstract boolean isSpeakerphoneOn();

    public abstract int setMicrophoneMute(boolean mute);

    public abstract boolean isMicrophoneMute();

    public abstract boolean registerPlayAudioCallBack(IPlayAudioCallBack callback);

    /** A null callback unregisters. */
    public abstract boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack callback);

    public abstract int startAVRecording(long uid);

    public abstract int stopAVRecording(long uid);

    public abstract int startAudioRecording();

    public abstract int startAudioRecording(int mixingMode);

    public abstract int stopAudioRecording();

    public abstract int startAudioMixing(String path, boolean loopback, boolean replace, int cycle, float volume);

    public abstract int setAudioMixingPlaybackVolume(float volume);

    public abstract int setAudioMixingSendVolume(float volume);

    public abstract int seekAudioMixing(long position);

    public abstract int stopAudioMixing();

    public abstract int resumeAudioMixing();

    public abstract int pauseAudioMixing();

    public abstract int setExternalAudioSource(boolean enabled);

    /**
     * Both runtime exceptions are declared, so bad input may throw instead of returning a code; as
     * a sizing example, 10 ms of 48000 Hz mono 16-bit PCM is 480 frames in 960 bytes.
     */
    public abstract int pushExternalAudioData(byte[] data, int sampleRate, int channels, int bytesPerSample,
                                              int frames, boolean highQuality)
            throws NullPointerException, IllegalArgumentException;

    public abstract int setExternalAudioMixingStream(boolean enabled, boolean publish, boolean playback);

    /**
     * Unlike pushExternalAudioData, it takes no bytesPerSample or highQuality argument and
     * declares no exceptions.
     */
    public abstract int pushExternalAudioMixingStream(byte[] data, int sampleRate, int channels, int frames);

    public abstract int startPlayCapturedAudio();

    public abstract int stopPlayCapturedAudio();

    public abstract int setPlayCapturedAudioVolume(float volume);

    /**
     * It returns void, so a bad path cannot show up in a result here.
     */
    public abstract void preloadAudioEffect(int effectId, String path);

    public abstract int playAudioEffect(int effectId, int loopCount, boolean send, float volume);

    public abstract int stopPlayAudioEffect(int effectId);
}
