/*
 * Adapts the public NRtc API onto an IRtcEngine and relays the engine's events back to the app's
 * NRtcCallback. Most calls are forwarded directly and answer -501 (or -1, 0 or false for some
 * groups) once dispose has cleared the engine. Joining takes two hops: joinChannel queues a
 * ChannelRequest on the shared room thread, which posts an HTTP request for channel info with
 * retries, and on success the parsed RtcConfig is handed to the engine on the main thread. An
 * AtomicInteger call state enforces the order join request, engine join, leave. The static channel
 * server URL is shared by every instance and can be set by the constructor, manifest meta-data or
 * a parameter.
 */
package com.netease.nrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.debug.NRtcDebugBridgeDevOnly;
import com.netease.nrtc.debug.NRtcDebugBridgeNop;
import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.impl.LoginConfigResponse;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.sdk.EngineConfig;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcNetworkProxy;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcRoomServerCallback;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.SdkInfoLogger;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.nrtc.utility.DeviceEnvUtil;
import com.netease.nrtc.utility.network.NetInfoProvider;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.yunxin.base.crypto.MD5;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.http.URIUtils;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.FileUtils;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;

public class NRtcImpl extends NRtcEx implements IRtcEventHandler {
    /**
     * Static, so one value serves every instance; the constructor, setServer and the
     * private-server parameter each overwrite it, and ChannelRequest.buildRequestUrl reads it each
     * time a request URL is built.
     */
    private static String channelServerUrl = "https://nrtc.netease.im/nrtc/getChannelInfos.action";

    /**
     * Written by joinChannel before any validation and later passed to engine.joinChannel along
     * with the fetched config.
     */
    private long joinTimestamp;

    /**
     * Written from the channel-info response on the room thread and read in the engine's join
     * callback, hence volatile; it stays 0 until the first successful fetch.
     */
    private volatile long channelId = 0;
    /** The channel name and uid of the last join request; the engine's join callback doesn't carry them. */
    private volatile String joinedChannelName;
    private volatile long joinedUid;
    /**
     * Chosen once in the constructor and also stored in the static EngineConfig2.debugBridge, so
     * the last instance built decides what that static holds; dispose clears it.
     */
    private NRtcDebugBridge debugBridge;

    private Context context;
    private IRtcEngine engine;
    private NRtcCallback callback;
    private String appKey;
    private String logDir;
    private Handler mainHandler;

    /**
     * Join progress: it starts and resets at 1, joinChannel moves 1 to 2, joinChannelInternal sets
     * 3 once it has called the engine, and leaveChannel moves 3 to 4 before returning it to 1.
     * compareAndSet keeps two racing joins from both passing.
     */
    private AtomicInteger callState;
    /**
     * Sent as the X-Forwarded-For header of the channel-info request; applyParameters keeps it
     * only for an internal package and otherwise sets it to null.
     */
    private String forwardedIp;
    /**
     * Filled by applyParameters from the matching keys and read when a ChannelRequest is built;
     * the three server-record flags are also narrowed by the server's answer on each successful
     * fetch.
     */
    private boolean multiSessionMode = false;
    private boolean serverAudioRecord = false;
    private boolean serverVideoRecord = false;
    private boolean serverRecordSpeaker = false;

    private boolean liveMode = false;
    /**
     * Only a false value is ever written into the engine config, and only for an internal package.
     */
    private boolean p2pEnabled = true;
    /**
     * Copied into an RtcNetworkProxy on each successful channel-info fetch, so setting it after
     * that fetch affects only the next join.
     */
    private NRtcNetworkProxy networkProxy = null;

    public NRtcImpl(Context context, String appKey, String logDir, NRtcCallback
        callback, EngineConfig
        config) throws Exception {
        // Checker failures are logged and rethrown as a plain Exception with the same message, so
        // callers see one exception type.
        try {
            Checker.checkArgument(context != null, "Context is null");
            Checker.checkArgument(callback != null, "Callback is null");
        } catch (Exception exception) {
            Log.e("NRtcImpl", "exception -> " + exception);
            throw new Exception(exception.getMessage());
        }

        debugBridge = DeviceEnvUtil.isDevBuild() ? new NRtcDebugBridgeDevOnly() : new NRtcDebugBridgeNop();
        EngineConfig2.debugBridge = debugBridge;

        // Starting at 1 is what lets the first joinChannel pass its compareAndSet.
        this.callState = new AtomicInteger(1);
        this.callback = callback;
        this.appKey = appKey;
        // Only the application context is kept, so the instance does not hold on to an Activity.
        this.context = context.getApplicationContext();

        // Log directory choice, in order: the given directory if it can be created, then the
        // external files "log" directory unless write permission to external storage is denied,
        // then the private app directory "log". Example: an empty logDir with the permission
        // denied ends at the directory from getDir.
        String logDirCandidate = null;
        if (StringUtils.isNotEmpty(logDir)) {
            try {
                File file = new File(logDir);
                FileUtils.forceMkdir(file);
                logDirCandidate = file.getAbsolutePath();
            } catch (Exception ex) {
                // ignore
            }
        }

        if (StringUtils.isEmpty(logDirCandidate)) {
            File logDirFile = this.context.getExternalFilesDir("log");
            // checkPermission returns -1 (PERMISSION_DENIED) for a denied permission, so any other
            // answer counts as granted.
            if (logDirFile != null && -1 != this.context.getPackageManager().checkPermission("android" +
                ".permission.WRITE_EXTERNAL_STORAGE", this.context.getPackageName())) {
                logDirCandidate = logDirFile.getAbsolutePath();
            } else {
                // Mode 0 is Context.MODE_PRIVATE.
                logDirCandidate = this.context.getDir("log", 0).getAbsolutePath();
            }
        }

        this.logDir = logDirCandidate;
        // A null config is replaced by the builder's defaults, so the code below reads it without
        // null checks.
        if (config == null) {
            config = new EngineConfig.Builder().build();
        }

        // With no addresses in the config, the privatization config read from the context is used
        // instead, and that may itself be null, hence the check further down.
        RtcServerAddresses addresses = convertServerAddresses(config.getServerAddresses(),
            context);
        this.engine = IRtcEngine.create(this.context, appKey, this.logDir,
            config.isLowEnergy(), config.getOsType(), addresses, this);
        // This main-looper handler carries room results, join errors and the engine join itself
        // onto the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Runs after the engine exists and before the address block, so a channel server from the
        // config, when it is an http URL, overrides one from the manifest meta-data.
        setServer();

        if (addresses != null) {
            // Only an http URL replaces the channel server; any other value leaves the current
            // one.
            if (SdkInfoLogger.isHttpUrl(addresses.channelServer)) {
                channelServerUrl = addresses.channelServer;
            }
            if (SdkInfoLogger.isHttpUrl(addresses.netDetectServer)) {
                INetDetectEngine.setCustomNetDetectServer(addresses.netDetectServer);
            }
            // Called whenever addresses exist, even when reLoginConfigServer is null.
            LoginConfigFetcher.setRejoinUrl(addresses.reLoginConfigServer);
        }
    }

    /**
     * Reads the manifest meta-data key com.netease.nrtc.server and, when non-empty, makes it the
     * channel server URL; any failure, such as a missing package entry, is only logged.
     */
    private void setServer() {
        try {
            ApplicationInfo appInfo =
                context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                String customServerStr = appInfo.metaData.getString("com.netease.nrtc.server");
                if (StringUtils.isNotEmpty(customServerStr)) {
                    channelServerUrl = customServerStr;
                }
            }
        } catch (Throwable t) {
            Trace.e("NRtcImpl", t.getMessage());
        }
    }


    @Override
    public int setChannelProfile(int profile) {
        // -501 is this class's answer whenever the engine is null, which after dispose holds for
        // every code-returning forwarder written this way.
        if (engine == null) {
            return -501;
        }
        return engine.setChannelProfile(profile);
    }

    @Override
    public int setVideoQualityStrategy(int strategy) {
        if (engine == null) {
            return -501;
        }
        return engine.setVideoQualityStrategy(strategy);
    }


    @SuppressLint("NewApi")
    @Override
    public int dispose() throws IllegalStateException {
        // Returns the engine's dispose code, or 0 when already disposed.
        int engineCode = engine != null ? engine.dispose() : 0;

        debugBridge.clear();
        // With the callback nulled, engine events that still arrive are dropped by the null checks
        // in each handler.
        engine = null;
        callback = null;

        return engineCode;
    }


    @Override
    public void setNetworkProxy(NRtcNetworkProxy networkProxy) {
        this.networkProxy = networkProxy;
    }

    @Override
    public NRtcNetworkProxy getNetworkProxy() {
        return networkProxy;
    }

    @Override
    public void setParameters(NRtcParameters parameters) throws IllegalArgumentException {
        // applyParameters runs before the engine call because it strips the keys it consumes (p2p,
        // private server, forwarded ip) from the raw parameters, so the engine never sees them.
        Checker.checkArgument(parameters != null, "parameters is null");
        applyParameters(parameters);
        if (engine != null) {
            engine.setParameters(parameters.getRawParameters());
        }
    }

    @Override
    public <T> void setParameter(NRtcParameters.Key<T> key, T object) throws IllegalArgumentException {
        // Wraps one key into a fresh NRtcParameters so it goes through the same filtering path as
        // setParameters.
        Checker.checkNotNull(key, "key is null");

        NRtcParameters parameters = new NRtcParameters();
        parameters.set(key, object);

        applyParameters(parameters);
        if (engine != null) {
            engine.setParameters(parameters.getRawParameters());
        }
    }

    private void applyParameters(NRtcParameters parameters) {
        RtcParameters rtcParameters = parameters.getRawParameters();
        // Each field changes only when its key is present, so a partial parameter set leaves the
        // other fields as they were.
        if (rtcParameters.containsKey("key_session_multi_mode")) {
            multiSessionMode = parameters.getBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE);
        }
        if (rtcParameters.containsKey("key_server_audio_record")) {
            serverAudioRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_AUDIO_RECORD);
        }
        if (rtcParameters.containsKey("key_server_video_record")) {
            serverVideoRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_VIDEO_RECORD);
        }
        if (rtcParameters.containsKey("key_server_record_speaker")) {
            serverRecordSpeaker = parameters.getBoolean(NRtcParameters.KEY_SERVER_RECORD_SPEAKER);
        }
        if (rtcParameters.containsKey("key_session_live_mode")) {
            liveMode = parameters.getBoolean(NRtcParameters.KEY_SESSION_LIVE_MODE);
        }
        if (rtcParameters.containsKey("key_net_p2p")) {
            p2pEnabled = rtcParameters.getBoolean("key_net_p2p");
            // key_net_p2p 这个字段不应该提供给engine层
            rtcParameters.removeParameters("key_net_p2p");
        }

        if (rtcParameters.containsKey("key_session_private_server")) {
            // Replaces the static channel server URL for every instance; the key is then removed
            // so only this class uses it.
            channelServerUrl = rtcParameters.getString("key_session_private_server");
            rtcParameters.removeParameters("key_session_private_server");
        }

        if (rtcParameters.containsKey("key_dispatcher_forwarded_ip")) {
            // Outside an internal package the key is still removed, but the stored ip becomes null
            // and no header is sent.
            forwardedIp = DeviceEnvUtil.isInternalPackage(context) ? rtcParameters.getString("key_dispatcher_forwarded_ip") : null;
            rtcParameters.removeParameters("key_dispatcher_forwarded_ip");

            Trace.d("NRtcImpl", "forward ip : " + forwardedIp);
        }
    }

    @Override
    public NRtcParameters getParameters(NRtcParameters requestKeys) {
        // Returns null once the engine is gone; a null requestKeys is passed on to the engine as
        // null.
        if (engine != null) {
            NRtcParameters params = new NRtcParameters();
            RtcParameters rtcParams = engine.getParameters(requestKeys != null ? requestKeys.getRawParameters() : null);
            params.setRawParameters(rtcParams);
            return params;
        } else {
            return null;
        }
    }

    @Override
    public <T> T getParameter(NRtcParameters.Key<T> key) {
        // Requests just this key and returns null when the engine is gone or did not report it.
        NRtcParameters keySet = new NRtcParameters();
        keySet.setRequestKey(key);

        NRtcParameters params = getParameters(keySet);
        if (params != null && params.containsKey(key)) {
            return params.get(key);
        }

        return null;
    }

    @Override
    public int enableVideo() {
        if (engine == null) {
            return -501;
        }
        return engine.enableVideo();
    }

    @Override
    public int disableVideo() {
        if (engine == null) {
            return -501;
        }
        return engine.disableVideo();
    }

    @Override
    public int startVideoPreview() {
        if (engine == null) {
            return -501;
        }
        return engine.startVideoPreview();
    }

    @Override
    public int setupVideoCapturer(IVideoCapturer videoCapturer) {
        if (engine == null) {
            return -501;
        }
        return engine.setupVideoCapturer(videoCapturer);
    }

    @Override
    public int stopVideoPreview() {
        if (engine == null) {
            return -501;
        }
        return engine.stopVideoPreview();
    }

    // Same order as NRtc.joinChannel: the channel name comes first, the token second.
    @Override
    public int joinChannel(String channelName, String token, long uid) {
        Trace.i("NRtcImpl", "joinChannel, name = " + channelName + ", uid = " + uid);
        // Set on every call, including ones rejected just below.
        joinTimestamp = SystemClock.elapsedRealtime();

        // An empty name or zero uid is rejected with -400 before the call state changes, so a bad
        // call leaves state 1 in place for a retry.
        if (StringUtils.isEmpty(channelName)) {
            Trace.e("NRtcImpl", "joinChannel error: channel name is empty!");
            return -400;
        }

        if (uid == 0) {
            Trace.e("NRtcImpl", "joinChannel error: uid == 0!");
            return -400;
        }

        // Only a caller that finds state 1 proceeds; a second join while one is pending or joined
        // gets -500.
        if (!this.callState.compareAndSet(1, 2)) {
            Trace.e("NRtcImpl", "joinChannel error: statue illegal!");
            return -500;
        }
        // Returns 0 once the request is queued; the outcome arrives later through onJoinedChannel
        // or onError.
        return submitJoin(token, channelName, uid);
    }


    @Override
    public int leaveChannel() {
        int ret = 0;
        // Only state 3 leads to engine.leaveChannel; from any other state, including a join still
        // fetching channel info, -500 is returned. Either way state goes back to 1, so a pending
        // joinChannelInternal then finds a state other than 2 and reports an error instead of
        // joining.
        if (callState.compareAndSet(3, 4) && engine != null) {
            engine.leaveChannel();
        } else {
            ret = -500;
        }

        callState.set(1);
        return ret;
    }

    @Override
    public int setRole(int role) {
        if (engine == null) {
            return -501;
        }

        return engine.setRole(role);
    }


    @Override
    public int getRole() {
        // Answers role 0 when the engine is gone.
        return engine != null ? engine.getRole() : 0;
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteLocalAudioStream(mute);
    }

    @Override
    public boolean localAudioStreamMuted() {
        // false covers both an unmuted stream and a missing engine.
        return engine != null && engine.localAudioStreamMuted();
    }

    @Override
    public int muteRemoteAudioStream(long uid, boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteRemoteAudioStream(uid, mute);
    }

    @Override
    public int muteAllRemoteAudioStream(boolean mute) {
        // Uses -1 as the uid for the all-streams form; allRemoteAudioStreamMuted reads it back
        // with the same uid.
        return muteRemoteAudioStream(-1, mute);
    }

    @Override
    public boolean remoteAudioStreamMuted(long uid) {
        return engine != null && engine.remoteAudioStreamMuted(uid);
    }

    @Override
    public boolean allRemoteAudioStreamMuted() {
        return remoteAudioStreamMuted(-1);
    }

    @Override
    public void selectAudioDevice(int audioDevice) {
        if (engine != null) {
            engine.selectAudioDevice(audioDevice);
        }
    }

    @Override
    public int setSpeaker(boolean enabled) {
        if (engine == null) {
            return -501;
        }

        // After the engine accepts, the speaker state is read back and a mismatch turns success
        // into -1. Example: enabling returns 0 but isSpeakerphoneOn reports false, so the result
        // is -1.
        int ret = engine.setSpeakerphoneOn(enabled);
        if (ret == 0) {
            final boolean audioOn = speakerEnabled();
            ret = (audioOn == enabled) ? 0 : -1;
        }
        return ret;
    }

    @Override
    public boolean speakerEnabled() {
        return engine != null && engine.isSpeakerphoneOn();
    }

    @Override
    public int setMicrophoneMute(boolean mute) {
        if (engine == null) {
            return -501;
        }

        return engine.setMicrophoneMute(mute);
    }

    @Override
    public boolean isMicrophoneMute() {
        return engine != null && engine.isMicrophoneMute();
    }

    @Override
    public int setupLocalVideoRenderer(IVideoRender renderer, int renderMode, boolean mirror) {
        if (engine == null) {
            return -501;
        }
        return engine.setupLocalVideoRenderer(renderer, renderMode, mirror);
    }

    @Override
    public int setupRemoteVideoRenderer(IVideoRender renderer, long uid, int renderMode, boolean mirror) {
        if (engine == null) {
            return -501;
        }
        return engine.setupRemoteVideoRenderer(renderer, uid, renderMode, mirror);
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteLocalVideoStream(mute);
    }

    @Override
    public boolean localVideoStreamMuted() {
        return engine != null && engine.localVideoStreamMuted();
    }

    @Override
    public int muteRemoteVideoStream(long uid, boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteRemoteVideoStream(uid, mute);
    }

    @Override
    public boolean remoteVideoStreamMuted(long uid) {
        return engine != null && engine.remoteVideoStreamMuted(uid);
    }

    @Override
    public void setAsMainArea(long uid, final NRtcRoomServerCallback callback) {
        // When the engine is gone the callback gets -501 at once on the calling thread; otherwise
        // the engine's result is reposted to the main looper.
        if (engine == null) {
            if (callback != null) {
                callback.onResult(-501, "mEngine == null");
            }
            return;
        }
        engine.setAsMainArea(uid, (valueCode, message) -> postRoomResult(callback, valueCode, message));
    }

    private void postRoomResult(final NRtcRoomServerCallback callback, final int valueCode, String
        message) {
        // mainHandler is assigned in the constructor; the result runs on the main thread whatever
        // thread the engine answers on.
        if (mainHandler != null) {
            mainHandler.post(() -> invokeRoomResult(callback, valueCode, message));
        }
    }

    private static void invokeRoomResult(NRtcRoomServerCallback callback, int valueCode, String
        message) {
        // A null room callback is accepted and the result is then discarded.
        if (callback != null) {
            callback.onResult(valueCode, message);
        }
    }


    @Override
    public void rate(int rating, String desc) {
        if (engine == null) {
            return;
        }
        engine.rate(rating, desc);
    }


    @Override
    public int setAutoPublish(boolean publish, boolean subscribe) {
        // This publish and subscribe group answers -1 rather than -501 when the engine is gone.
        if (engine != null) {
            return engine.setAutoPublish(publish, subscribe);
        }
        return -1;
    }

    @Override
    public boolean isAutoPublishVideo() {
        return engine != null && engine.isAutoPublishVideo();
    }

    @Override
    public int publishVideo() {
        if (engine != null) {
            return engine.publishVideo();
        }
        return -1;
    }

    @Override
    public int unpublishVideo() {
        if (engine != null) {
            return engine.unpublishVideo();
        }
        return -1;
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        return engine != null && engine.isAutoSubscribeVideo();
    }

    @Override
    public boolean isAutoSubscribeAudio() {
        return engine != null && engine.isAutoSubscribeAudio();
    }

    @Override
    public int setLocalVideoSimulcastModel(int configs) {
        if (engine != null) {
            return engine.setLocalVideoSimulcastModel(configs);
        }
        return -1;
    }

    @Override
    public int subscribeVideo(long uid, int profile) {
        if (engine != null) {
            return engine.subscribeVideo(uid, profile);
        }
        return -1;
    }

    @Override
    public int unsubscribeVideo(long uid) {
        if (engine != null) {
            return engine.unsubscribeVideo(uid);
        }
        return -1;
    }

    @Override
    public int subscribeActiveAudio() {
        if (engine != null) {
            return engine.subscribeActiveAudio();
        }
        return -1;
    }

    @Override
    public int unsubscribeActiveAudio() {
        if (engine != null) {
            return engine.unsubscribeActiveAudio();
        }
        return -1;
    }

    @Override
    public int setPublishFallbackOption(int option) {
        if (engine != null) {
            return engine.setPublishFallbackOption(option);
        }
        return -1;
    }

    @Override
    public boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack callBack) {
        // false when the engine is gone, otherwise the engine's own answer.
        return engine != null && engine.registerRemoteAudioCallBack(uid, callBack);
    }

    @Override
    public boolean registerPlayAudioCallBack(IPlayAudioCallBack callBack) {
        return engine != null && engine.registerPlayAudioCallBack(callBack);
    }

    @Override
    public int startAVRecording(long uid) {
        if (engine == null) {
            return -501;
        }
        return engine.startAVRecording(uid);
    }

    @Override
    public int stopAVRecording(long uid) {
        if (engine == null) {
            return -501;
        }
        return engine.stopAVRecording(uid);
    }

    @Override
    public int startAudioRecording() {
        if (engine == null) {
            return -501;
        }
        return engine.startAudioRecording();
    }

    @Override
    public int startAudioRecording(int mixingMode) {
        if (engine == null) {
            return -501;
        }
        return engine.startAudioRecording(mixingMode);
    }

    @Override
    public int stopAudioRecording() {
        if (engine == null) {
            return -501;
        }
        return engine.stopAudioRecording();
    }

    @Override
    public int takeSnapshot(long uid) {
        if (engine == null) {
            return -501;
        }
        return engine.takeSnapshot(uid);
    }

    @Override
    public int startAudioMixing(String path, boolean play, boolean bothSide, int loopback,
                                float playbackVolume) {
        if (engine == null) {
            return -501;
        }
        return engine.startAudioMixing(path, play, bothSide, loopback, playbackVolume);
    }

    @Override
    public int setAudioMixingPlaybackVolume(float playbackVolume) {
        if (engine == null) {
            return -501;
        }
        return engine.setAudioMixingPlaybackVolume(playbackVolume);
    }

    @Override
    public int setAudioMixingSendVolume(float sendVolume) {
        if (engine == null) {
            return -501;
        }
        return engine.setAudioMixingSendVolume(sendVolume);
    }

    @Override
    public int seekAudioMixing(long pos) {
        if (engine == null) {
            return -501;
        }
        return engine.seekAudioMixing(pos);
    }

    @Override
    public int stopAudioMixing() {
        if (engine == null) {
            return -501;
        }
        return engine.stopAudioMixing();
    }

    @Override
    public int resumeAudioMixing() {
        if (engine == null) {
            return -501;
        }
        return engine.resumeAudioMixing();
    }

    @Override
    public int pauseAudioMixing() {
        if (engine == null) {
            return -501;
        }
        return engine.pauseAudioMixing();
    }

    @Override
    public int updateSharedEGLContext(EGLContext eglContext) {
        if (engine == null) {
            return -501;
        }
        return engine.updateSharedEGLContext(eglContext);
    }

    @Override
    public int updateSharedEGLContext(android.opengl.EGLContext eglContext) {
        if (engine == null) {
            return -501;
        }
        return engine.updateSharedEGLContext(eglContext);
    }

    @Override
    public int setExternalAudioSource(boolean enabled) {
        if (engine == null) {
            return -501;
        }
        return engine.setExternalAudioSource(enabled);
    }

    @Override
    public int pushExternalAudioData(byte[] audioData, int sampleRate, int channels, int
        bytesPerSample, int
                                         numberOfFrames, boolean highQuality) throws NullPointerException, IllegalArgumentException {
        if (engine == null) {
            return -501;
        }
        return engine.pushExternalAudioData(audioData, sampleRate, channels,
            bytesPerSample, numberOfFrames, highQuality);
    }

    @Override
    public int startPlayCapturedAudio() {
        if (engine == null) {
            return -501;
        }
        return engine.startPlayCapturedAudio();
    }

    @Override
    public int stopPlayCapturedAudio() {
        if (engine == null) {
            return -501;
        }
        return engine.stopPlayCapturedAudio();
    }

    @Override
    public int setPlayCapturedAudioVolume(float volume) {
        if (engine == null) {
            return -501;
        }
        return engine.setPlayCapturedAudioVolume(volume);
    }

    @Override
    public int setExternalAudioMixingStream(boolean enable, boolean publish, boolean playback) {
        if (engine == null) {
            return -501;
        }
        return engine.setExternalAudioMixingStream(enable, publish, playback);
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] data, int sampleRate, int channels, int numberOfFrames) {
        if (engine == null) {
            return -501;
        }
        return engine.pushExternalAudioMixingStream(data, sampleRate, channels, numberOfFrames);
    }

    @Override
    public NRtcDebugBridge getDebugBridge() {
        return debugBridge;
    }

    @Override
    public void preloadAudioEffect(int effectId, String localFile) {
        if (engine != null) {
            engine.preloadAudioEffect(effectId, localFile);
        }
    }

    @Override
    public int playAudioEffect(int effectId, int loopback, boolean send, float volume) {
        if (engine == null) {
            return -501;
        }
        return engine.playAudioEffect(effectId, loopback, send, volume);
    }

    @Override
    public int stopPlayAudioEffect(int effectId) {
        if (engine == null) {
            return -501;
        }
        return engine.stopPlayAudioEffect(effectId);
    }

    @Override
    public int getConnectStatus() {
        // Reports status 0 when there is no engine.
        if (engine == null) {
            return 0;
        }
        return engine.getConnectStatus();
    }

    @Override
    public int switchCommunicateMode(int mode) {
        // Answers 0 rather than -501 when there is no engine.
        if (engine == null) {
            return 0;
        }

        return engine.switchCommunicateMode(mode);
    }

    /**
     * Snapshots appKey and the current multi-session and live flags into the request, so parameter
     * changes after this call do not alter it. The work runs on the shared room thread, keeping
     * its sleeps and blocking HTTP calls off the caller's thread.
     */
    private int submitJoin(String token, String channel, long uid) {
        ChannelRequest request = new ChannelRequest(token, channel, uid, appKey,
            multiSessionMode, liveMode);
        Handler handler = SharedMiscThread.getRoomThread().getHandler();
        ThreadUtils.runOnThread(handler, () -> runRequest(request));
        return 0;
    }

    private void runRequest(ChannelRequest req) {
        requestChannelInfo(req);
    }

    /**
     * Fetches the channel config by HTTP POST and, on a 200 response whose body also reports code
     * 200, adjusts the config and hands it to joinChannelAsync. Each failure reports stage 1 with
     * a code: -1 for an empty encoded query, -2 for no response, the HTTP status for a non-200
     * answer, -3 for an unparseable body, or the body's own code otherwise.
     */
    private void requestChannelInfo(ChannelRequest req) {
        Trace.i("NRtcImpl", "request with req");
        HttpStack.HttpStackResponse response = null;
        LoginConfigResponse config = null;

        boolean success = false;
        boolean queryEncoded = true;
        String message = "";
        int errorStage = 1;
        int errorCode = 0;
        int retryTimes = -1;
        // retryTimes starts at -1 so the first pass uses 0, giving four attempts in all, each with
        // a 5000 ms timeout.
        int maxRetryTimes = 3;
        int timeOutMs = 5000;
        while (retryTimes < maxRetryTimes) {
            retryTimes++;
            // exponential backoff before each retry
            int delay = 0;
            if (retryTimes != 0) {
                // Retries 1, 2 and 3 wait 2*400=800, 4*400=1600 and 8*400=3200 ms, so waiting
                // alone adds 5600 ms before the last attempt.
                delay = ((int) Math.pow(2, retryTimes)) * 400;
            }
            Trace.i("NRtcImpl", "request rtc info " + "delay: " + delay);
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            // The query is rebuilt on each attempt, so curtime and any computed checksum are fresh
            // per attempt.
            String query = req.buildRequestUrl(context);
            if (TextUtils.isEmpty(query)) {
                message = "encode query failed";
                errorCode = -1;
                // An encoding failure ends the loop at once without sending anything, and
                // queryEncoded being false skips the response checks below.
                queryEncoded = false;
                break;
            }
            Map<String, String> headers = new HashMap<>();
            if (!TextUtils.isEmpty(forwardedIp)) {
                headers.put("X-Forwarded-For", forwardedIp);
            }

            response = HttpStack.doPost(query, headers, null, timeOutMs);

            // Any other outcome, a null response included, leads to the next attempt until the
            // count runs out; response then holds the last answer.
            if (response != null && response.code == 200) {
                break;
            }
        }

        if (queryEncoded) {
            if (response == null) {
                errorCode = -2;
                message = "http response is null";
            } else if (response.code != 200) {
                errorCode = response.code;
                message = "http failed ->" + response.code;
            } else {
                String parseMsg = "";
                try {
                    config = new LoginConfigResponse(response.result);
                } catch (Exception ex) {
                    parseMsg = ex.getMessage();
                }
                if (config == null) {
                    message = "parse config failed " + parseMsg;
                    errorCode = -3;
                } else {
                    if (config.getCode() != 200) {
                        message = "get config ->" + config.getCode() + " # " + config.getMessage();
                        errorCode = config.getCode();
                    } else {
                        RtcConfig rtcConfig = config.getRtcConfig();
                        // channelId and the joined name and uid are stored before the engine join
                        // so onJoinedChannel can report them.
                        channelId = rtcConfig.channel;
                        joinedChannelName = req.channelName;
                        joinedUid = req.uid;
                        rtcConfig.userId = req.uid;
                        // The user types are fixed at 3 and encryption at 0 whatever the server
                        // sent.
                        rtcConfig.userType = 3;
                        rtcConfig.peerUserType = 3;

                        // config encrypt
                        rtcConfig.encrypt_type = 0;

                        // The flags are ANDed with server support and written back to the fields,
                        // so once a server reports no support they stay false for later joins
                        // until parameters set them again.
                        serverAudioRecord = serverAudioRecord && config.isServerRecordSupported();
                        serverVideoRecord = serverVideoRecord && config.isServerRecordSupported();
                        serverRecordSpeaker = serverRecordSpeaker && config.isServerRecordSupported();
                        RtcParameters parameters = new RtcParameters();
                        parameters.setObject("key_server_audio_record",
                            serverAudioRecord);
                        parameters.setObject("key_server_video_record",
                            serverVideoRecord);
                        parameters.setObject("key_server_record_speaker",
                            serverRecordSpeaker);
                        if (!p2pEnabled && DeviceEnvUtil.isInternalPackage(context)) {
                            rtcConfig.p2p = p2pEnabled;
                        }
                        if (networkProxy != null) {
                            RtcNetworkProxy proxy = new RtcNetworkProxy();
                            proxy.scheme = networkProxy.scheme;
                            proxy.userName = networkProxy.userName;
                            proxy.userPassword = networkProxy.userPassword;
                            proxy.host = networkProxy.host;
                            proxy.port = networkProxy.port;
                            rtcConfig.networkProxy = proxy;
                        }

                        // The record parameters reach the engine before the join is queued; a null
                        // engine here skips them, and joinChannelInternal then reports the
                        // failure.
                        if (engine != null) {
                            engine.setParameters(parameters);
                        }
                        joinChannelAsync(rtcConfig);
                        success = true;
                    }
                }
            }
        }

        // Copies for the lambda, which needs effectively final values; errorStage stays 1
        // throughout this method.
        int finalErrorStage = errorStage;
        int finalErrorCode = errorCode;
        if (!success) {
            Trace.e("NRtcImpl", "joint channel error {" + message + "}");
            // Errors go out on the main thread, like the engine join itself.
            if (mainHandler != null) {
                mainHandler.post(() -> postError(finalErrorStage, finalErrorCode));
            }
        }
    }

    private void postError(int errorStage, int errorCode) {
        notifyError(errorStage, errorCode);
    }

    private void joinChannelAsync(RtcConfig config) {
        // Posts to the main looper, so engine.joinChannel and its error path run on the main
        // thread.
        ThreadUtils.runOnThread(mainHandler, () -> joinChannelInternal(config));
    }

    private void joinChannelInternal(RtcConfig config) {
        boolean success = false;
        // State 2 means the join is still wanted; after a leaveChannel or dispose in the meantime
        // the engine is not called and stage 3 code -10 is reported. State becomes 3 once the
        // engine has been called, whatever it returned.
        if (engine != null && callState.get() == 2) {
            success = engine.joinChannel(config, joinTimestamp) == 0;
            callState.set(3);
        }
        if (!success) {
            Trace.e("NRtcImpl", "joint channel return false ");
            notifyError(3, -10);
        }
    }

    private void notifyError(int errorStage, int errorCode) {
        // After dispose the callback is null and errors are dropped without a log line.
        if (callback == null) {
            return;
        }
        Trace.e("NRtcImpl", "onError(" + errorStage + "#" + errorCode + ")");
        callback.onError(errorStage, errorCode);
    }


    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
        // A non-200 join code from the engine is reported as a stage 2 error carrying that code.
        if (code != 200) {
            notifyError(2, code);
        } else {
            if (callback != null) {
                // The engine reports the server's record files and the join's duration; the app is
                // told the channel and uid it joined, and its role.
                callback.onJoinedChannel(channelId, String.valueOf(joinedUid), joinedChannelName, getRole());
            }
        }
    }

    @Override
    public void onLeaveChannel(SessionStats stats) {
        // Engine events are forwarded unchanged to the app callback; every handler checks for null
        // because dispose clears the callback.
        if (callback != null) {
            callback.onLeftChannel(stats);
        }
    }

    @Override
    public void onUserJoined(long uid) {
        if (callback != null) {
            callback.onUserJoined(uid);
        }
    }

    @Override
    public void onUserLeave(long uid, RtcStats stats, int leaveReason) {
        if (callback != null) {
            callback.onUserLeft(uid, stats, leaveReason);
        }
    }

    /**
     * Status 0 maps to 11002 and any other status to 11003, both as stage 3 errors.
     */
    @Override
    public void onProtocolIncompatible(int status) {
        notifyError(3, status == 0 ? 11002 : 11003);
    }


    @Override
    public void onDisconnectServer(int why) {
        // why 2 maps to 11004, 3 to 11005 and every other value to 11001, all as stage 3 errors.
        switch (why) {
            case 2:
                notifyError(3, 11004);
                break;
            case 3:
                notifyError(3, 11005);
                break;
            default:
                notifyError(3, 11001);
        }
    }

    @Override
    public void onNetworkQuality(long uid, int quality, NetStats stats) {
        if (callback != null) {
            callback.onNetworkQuality(uid, quality, stats);
        }
    }

    @Override
    public void onCallEstablished() {
        if (callback != null) {
            callback.onCallEstablished();
        }
    }

    @Override
    public void onDeviceEvent(int code, String param) {
        if (callback != null) {
            callback.onDeviceEvent(code, param);
        }
    }

    @Override
    public void onVideoFpsReported(long uid, int fps) {
        if (callback != null) {
            callback.onVideoFpsReported(uid, fps);
        }
    }

    @Override
    public void onFirstVideoFrameRendered(long uid) {
        if (callback != null) {
            callback.onFirstVideoFrameRendered(uid);
        }
    }

    @Override
    public void onVideoCapturerStarted(boolean started) {
        if (callback != null) {
            callback.onVideoCapturerStarted(started);
        }
    }

    @Override
    public void onVideoCapturerStopped() {
        if (callback != null) {
            callback.onVideoCapturerStopped();
        }
    }

    @Override
    public void onVideoFrameResolutionChanged(long uid, int width, int
        height, int rotate) {
        if (callback != null) {
            callback.onVideoFrameResolutionChanged(uid, width, height, rotate);
        }
    }


    @Override
    public void onUserMuteAudio(long uid, boolean muted) {
        if (callback != null) {
            callback.onUserMuteAudio(uid, muted);
        }
    }

    @Override
    public void onUserMuteVideo(long uid, boolean muted) {
        if (callback != null) {
            callback.onUserMuteVideo(uid, muted);
        }
    }

    @Override
    public void onUserEnableVideo(long uid, boolean enabled) {
        if (callback != null) {
            callback.onUserEnableVideo(uid, enabled);
        }
    }


    @Override
    public void onAVRecordingStart(long uid, String path) {
        // Recording, snapshot and storage events go only to an NRtcCallbackEx; with a plain
        // NRtcCallback they are dropped, some with a log line.
        NRtcCallbackEx callbackEx = getExtendedCallback();
        if (callbackEx != null) {
            callbackEx.onAVRecordingStart(uid, path);
        }
    }

    @Override
    public void onAudioRecordingStart(String filePath) {
        NRtcCallbackEx callbackEx = getExtendedCallback();
        if (callbackEx != null) {
            callbackEx.onAudioRecordingStart(filePath);
        }
    }

    @Override
    public void onAVRecordingCompletion(long uid, String recordPath) {
        NRtcCallbackEx callbackEx = getExtendedCallback();
        if (callbackEx != null) {
            callbackEx.onAVRecordingCompletion(uid, recordPath);
        }
    }

    @Override
    public void onAudioRecordingCompletion(String recordPath) {
        NRtcCallbackEx callbackEx = getExtendedCallback();
        if (callbackEx != null) {
            callbackEx.onAudioRecordingCompletion(recordPath);
        } else {
            Trace.e("NRtcImpl", "onAudioRecordingCompletion: Unable to find a callback");
        }
    }

    @Override
    public void onLowStorageSpaceWarning(long availableSize) {
        NRtcCallbackEx callbackEx = getExtendedCallback();
        if (callbackEx != null) {
            callbackEx.onLowStorageSpaceWarning(availableSize);
        } else {
            Trace.e("NRtcImpl", "onLowStorageSpaceWarning: Unable to find a callback");
        }
    }

    @Override
    public void onFirstVideoFrameAvailable(long uid) {
        if (callback != null) {
            callback.onFirstVideoFrameAvailable(uid);
        }
    }

    @Override
    public void onConnectionTypeChanged(int newConnectionType) {
        if (callback != null) {
            callback.onConnectionTypeChanged(newConnectionType);
        }
    }

    @Override
    public void onTakeSnapshotResult(long uid, boolean success, String filePath) {
        NRtcCallbackEx callbackEx = getExtendedCallback();
        if (callbackEx != null) {
            callbackEx.onTakeSnapshotResult(uid, success, filePath);
        } else {
            Trace.e("NRtcImpl", "onTakeSnapshotResult: Unable to find a callback");
        }
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] outFrames, VideoFilterParameter
        params) {
        // With no callback the video filters answer false, whereas onAudioFrameFilter answers
        // true.
        if (callback != null) {
            return callback.onVideoFrameFilter(frame, outFrames, params);
        }
        return false;
    }

    @Override
    public boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame frame, boolean
        captured) {
        if (callback != null) {
            return callback.onVideoFrameFilter(frame, captured);
        }
        return false;
    }

    @Override
    public boolean onAudioFrameFilter(AudioFrame frame) {
        if (callback != null) {
            return callback.onAudioFrameFilter(frame);
        }
        return true;
    }

    @Override
    public void onAudioDeviceChanged(int currentAudioDevice, Set<Integer> availableDevices, boolean
        available) {
        if (callback != null) {
            callback.onAudioDeviceChanged(currentAudioDevice, availableDevices, available);
        }
    }

    @Override
    public void onReportSpeaker(int activeCount, long[] uids, int[] energies, int mixedEnergy) {
        if (callback != null) {
            callback.onReportSpeaker(activeCount, uids, energies, mixedEnergy);
        }
    }

    @Override
    public void onAudioMixingEvent(int event) {
        if (callback != null) {
            // Mixing events are reported through onDeviceEvent with a text from
            // audioMixingMessage, which is empty for unrecognised events.
            callback.onDeviceEvent(event, audioMixingMessage(event));
        }
    }

    @Override
    public void onAudioMixingProgressUpdated(long currentProcess, long totalProcess) {
        if (callback != null) {
            callback.onAudioMixingProgressUpdated(currentProcess, totalProcess);
        }
    }

    @Override
    public void onAudioEffectPreload(int effectId, int valueCode) {
        if (callback != null) {
            callback.onAudioEffectPreload(effectId, valueCode);
        }
    }

    @Override
    public void onAudioEffectPlayEvent(int effectId, int event) {
        if (callback != null) {
            callback.onAudioEffectPlayEvent(effectId, event);
        }
    }

    @Override
    public void onSessionStats(SessionStats stats) {
        if (callback != null) {
            callback.onSessionStats(stats);
        }
    }

    @Override
    public void onLiveEvent(int status) {
        if (callback != null) {
            callback.onLiveEvent(status);
        }
    }

    @Override
    public void onPublishVideoResult(int status) {
        if (callback != null) {
            callback.onPublishVideoResult(status);
        }
    }

    @Override
    public void onUnpublishVideoResult(int status) {
        if (callback != null) {
            callback.onUnpublishVideoResult(status);
        }
    }

    @Override
    public void onSubscribeVideoResult(long uid, int videoType, int result) {
        if (callback != null) {
            callback.onSubscribeVideoResult(uid, videoType, result);
        }
    }

    @Override
    public void onUnsubscribeVideoResult(long uid, int videoType, int result) {
        if (callback != null) {
            callback.onUnsubscribeVideoResult(uid, videoType, result);
        }
    }

    @Override
    public void onRemotePublishVideo(long uid, int[] videoTypes) {
        if (callback != null) {
            callback.onRemotePublishVideo(uid, videoTypes);
        }
    }

    @Override
    public void onRemoteUnpublishVideo(long uid) {
        if (callback != null) {
            callback.onRemoteUnpublishVideo(uid);
        }
    }

    @Override
    public void onSubscribeAudioResult(int status) {
        if (callback != null) {
            callback.onSubscribeAudioResult(status);
        }
    }

    @Override
    public void onUnsubscribeAudioResult(int status) {
        if (callback != null) {
            callback.onUnsubscribeAudioResult(status);
        }
    }

    /**
     * Applies a fetched config only when the fetch reported 200 and the engine is still there; any
     * other code is ignored.
     */
    private void applyNewLoginConfig(int code, RtcConfig config) {
        if (code != 200 || engine == null) {
            return;
        }
        engine.setNewLoginConfig(config);
    }

    @Override
    public void onReloginCallback(int code, RtcConfig config) {
        // The engine's code is not checked here; the fetch uses appKey and the config the engine
        // passed, and answers through reloginCallback.
        LoginConfigFetcher fetcher = LoginConfigFetcher.getInstance();
        fetcher.fetch(appKey, config, reloginCallback);
    }

    /**
     * Built once per instance as a bound method reference, so each fetch reports back into this
     * instance.
     */
    private LoginConfigFetcher.ConfigCallback reloginCallback = NRtcImpl.this::applyNewLoginConfig;

    private NRtcCallbackEx getExtendedCallback() {
        // Returns the callback only when it also implements NRtcCallbackEx, which the recording,
        // snapshot and storage handlers need.
        if (callback != null && (callback instanceof NRtcCallbackEx)) {
            return (NRtcCallbackEx) callback;
        }
        return null;
    }

    /**
     * Copies the public address fields one by one into the engine's type, so a field added to
     * either class must be added here too; null input falls back to the privatization config.
     */
    private static RtcServerAddresses convertServerAddresses(NRtcServerAddresses addresses,
                                                             Context context) {
        RtcServerAddresses RtcServerAddresses;
        if (addresses != null) {
            RtcServerAddresses = new RtcServerAddresses();
            RtcServerAddresses.channelServer = addresses.channelServer;
            RtcServerAddresses.compatServer = addresses.compatServer;
            RtcServerAddresses.functionServer = addresses.functionServer;
            RtcServerAddresses.netDetectServer = addresses.netDetectServer;
            RtcServerAddresses.roomServer = addresses.roomServer;
            RtcServerAddresses.statisticsServer = addresses.statisticsServer;
            RtcServerAddresses.nosLbsServer = addresses.nosLbsServer;
            RtcServerAddresses.nosDefaultUploadSever = addresses.nosDefaultUploadSever;
            RtcServerAddresses.nosTokenServer = addresses.nosTokenServer;
            RtcServerAddresses.reLoginConfigServer = addresses.reLoginConfigServer;
            RtcServerAddresses.eventReportServer = addresses.eventReportServer;
        } else {
            RtcServerAddresses = RtcPrivatizationConfig.getServerAddress(context);
        }
        return RtcServerAddresses;
    }

    /**
     * Only two event codes get a text; every other code yields an empty string.
     */
    private static String audioMixingMessage(int event) {
        switch (event) {
            case 3104:
                return "audio mixing finished";
            case 3102:
                return "audio mixing error";
            default:
                return "";
        }
    }

    /**
     * Immutable snapshot of one join request that builds the query parameters, the signed query
     * string and the full URL against the static channel server URL current at build time.
     */
    private static class ChannelRequest {
        /**
         * Receives joinChannel's token; when empty, buildQueryString computes a checksum instead.
         */
        private final String checksumSecret;
        private final long uid;
        private final String channelName;
        private final String appKey;
        private final boolean multiMode;
        private final boolean live;

        ChannelRequest(String checksumSecret, String channelName, long uid, String appKey,
                       boolean multiMode, boolean live) {
            this.uid = uid;
            this.channelName = channelName;
            this.checksumSecret = checksumSecret;
            this.appKey = appKey;
            this.multiMode = multiMode;
            this.live = live;
        }

        private Map<String, String> buildQueryParams(Context context) {
            Map<String, String> params = new HashMap<>();
            params.put("uid", "" + uid);
            params.put("channelName", channelName);
            params.put("osType", "2");
            // secureType is 2 without a token and 1 with one, matching which checksum
            // buildQueryString sends.
            params.put("secureType", (StringUtils.isEmpty(checksumSecret) ? 2 : 1) + "");
            params.put("version", NRtc.version().versionName + "." + NRtc.version().versionCode);

            // Maps the provider's network type to the netType value sent, e.g. type 10 sends 5;
            // unlisted types leave netType out of the query.
            switch (NetInfoProvider.getNetworkType(context)) {
                case 0:
                    params.put("netType", "0");
                    break;
                case 10:
                    params.put("netType", "5");
                    break;
                case 20:
                    params.put("netType", "4");
                    break;
                case 30:
                    params.put("netType", "3");
                    break;
                case 40:
                    params.put("netType", "2");
                    break;
                case 50:
                    params.put("netType", "1");
                    break;
                default:
                    break;
            }

            if (multiMode) {
                params.put("mode", "2");
            } else {
                params.put("mode", "1");
            }

            // live is 1 only when both multi-session and live mode are set; live mode alone sends
            // 0.
            if (multiMode && live) {
                params.put("live", "1");
            } else {
                params.put("live", "0");
            }
            params.put("webrtc", String.valueOf(1));
            params.put("deviceid", DeviceUtils.getAndroidId(context));
            params.put("pkgName", context.getPackageName());

            StringBuilder sb = new StringBuilder();
            sb.append("{ ");
            // A debuggable app logs the full appKey; otherwise only its first and last three
            // characters appear, with *** between them.
            if (DeviceEnvUtil.isDebuggable(context)) {
                sb.append("appkey:").append(appKey).append(" ");
            } else {
                sb.append("appkey:").append(appKey.substring(0, 3));
                sb.append("***").append(appKey.substring(appKey.length() - 3)).append(" ");
            }

            // Logs every parameter after the appKey, in HashMap order, which is not fixed.
            for (String key : params.keySet()) {
                sb.append(key).append(":").append(params.get(key)).append(" ");
            }
            sb.append("}");

            Trace.i("NRtcImpl", sb.toString());
            return params;
        }

        private String buildQueryString(String appKey, long uid, String checksumSecret, Map<String,
            String> params) {
            // curtime is in seconds, and the same value goes into the checksum and the query.
            long now = System.currentTimeMillis();
            now /= 1000;

            // A given token is sent as the checksum as is; otherwise computeChecksum hashes
            // appKey, uid and curtime.
            String privateChecksum = StringUtils.isEmpty(checksumSecret) ? computeChecksum(appKey,
                uid, now) : checksumSecret;
            StringBuilder sb = new StringBuilder();
            sb.append("appkey").append("=").append(appKey);
            sb.append("&").append("checksum").append("=").append(privateChecksum);
            sb.append("&").append("curtime").append("=").append(now);

            // HashMap iteration order, so these parameters follow appkey, checksum and curtime in
            // no fixed order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
            }

            // Logs only the first two and last two characters of the checksum.
            Trace.i("NRtcImpl", "curtime->" + now + ", sum->" + privateChecksum.substring(0, 2) + "***" +
                privateChecksum.substring(privateChecksum.length() - 2, privateChecksum.length()));
            return sb.toString();
        }

        /**
         * MD5 of the three values joined by dots; buildQueryString passes appKey as the first.
         * Example: appKey "abc", uid 42 and curTime 100 hash the string "abc.42.100".
         */
        private String computeChecksum(String appSecret, long uid, long curTime) {
            String s = appSecret + "." + uid + "." + curTime;
            return MD5.md5(s);
        }

        /**
         * Returns null when encoding throws or yields an empty string, which requestChannelInfo
         * treats as a final failure with code -1.
         */
        String buildRequestUrl(Context context) {
            String queryWithoutEncode = buildQueryString(appKey, uid, checksumSecret, buildQueryParams(context));
            String encodeQuery;
            try {
                encodeQuery = URIUtils.encodeQuery(queryWithoutEncode, "UTF-8");
            } catch (Exception e) {
                Trace.e("NRtcImpl", e.getMessage());
                encodeQuery = null;
            }
            if (StringUtils.isEmpty(encodeQuery)) {
                return null;
            }

            // Reads the static URL at call time, so a private-server parameter set after
            // joinChannel but before a retry changes where that retry is sent.
            return channelServerUrl + "?" + encodeQuery;
        }
    }
}
