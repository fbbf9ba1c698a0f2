/*
 * Runs an RTC session by wiring a native media engine (login, transport, server events) to a voice
 * engine, video senders and receivers, a statistics monitor and a local recorder, all built in the
 * constructor and released in dispose. joinChannel stores the config and sends a login. Native
 * callbacks are mostly posted to mainHandler, where connectStatus, config and the remote-user sets
 * are updated and the app handler is called. Being in a channel is marked by config being
 * non-null: it is set by joinChannel and cleared only in onLeft, after the native logout finishes.
 * Values given to setParameters are stored and mostly read later, when a login config is built or
 * preview starts.
 */
package com.netease.nrtc.engine.impl;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.nrtc.ReportInitializer;
import com.netease.nrtc.config.ConfigManager;
import com.netease.nrtc.debug.INrtcDebugLocalEncodeDecodeVideo;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.event.audiodump.AudioDumpEvent;
import com.netease.nrtc.event.connection.ConnectionEvent;
import com.netease.nrtc.event.connection.ConnectionStateEvent;
import com.netease.nrtc.event.deviceinfo.DeviceInfoEvent;
import com.netease.nrtc.event.audioframe.AudioFrameEvent;
import com.netease.nrtc.event.disconnect.DisconnectEvent;
import com.netease.nrtc.event.feedback.FeedbackEvent;
import com.netease.nrtc.event.login.LoginEvent;
import com.netease.nrtc.event.logout.LogoutEvent;
import com.netease.nrtc.event.media.MediaEvent;
import com.netease.nrtc.event.networkstatus.NetworkStatusEvent;
import com.netease.nrtc.event.room.RoomEvent;
import com.netease.nrtc.event.timeout.TimeoutEvent;
import com.netease.nrtc.internal.ClientSocks5Info;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginExtraConfig;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.monitor.ForegroundMonitor;
import com.netease.nrtc.monitor.NetDetectMonitor;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.monitor.statistics.StatsCollector;
import com.netease.nrtc.monitor.statistics.StatsHub;
import com.netease.nrtc.profile.ProfileHolder;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.utility.DeviceEnvUtil;
import com.netease.nrtc.utility.SdkInfoLogger;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.nrtc.utility.UidConsumer;
import com.netease.nrtc.utility.network.NetInfoProvider;
import com.netease.nrtc.video.VideoReceiverManager;
import com.netease.nrtc.video.channel.SenderManager;
import com.netease.nrtc.video.encoder.CaptureEventListener;
import com.netease.nrtc.video.encoder.ReceiveStats;
import com.netease.nrtc.video.encoder.VideoFormat;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.voice.AudioEngineListener;
import com.netease.nrtc.voice.AudioMixing;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.config.VoiceConfig;
import com.netease.nrtc.voice.device.AudioModeSets;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RTC engine. It owns the native media engine (channel login, transport, server events) and
 * builds around it the voice engine, the video senders and receivers, the statistics monitor and
 * the local recorder. Native events arrive on native threads; the handler is called on the main
 * thread.
 */
public class NrtcEngine extends IRtcEngine implements NEMediaEngineSink, AudioFrameSource,
        AudioEngineListener, CaptureEventListener, StatisticsMonitor.MonitorCallback,
        LocalRecorder.RecordPolicy, LocalRecorder.RecordCallback {
    private static final String TAG = "NrtcEngine";

    /** Connection states returned by getConnectStatus. */
    private static final int IDLE = 0;
    /**
     * Transitions: IDLE to CONNECTING when a login is sent, to CONNECTED on a 200 login or relogin
     * answer, to RECONNECTING on onReloginCallback, and back to IDLE on a failed login or in
     * onLeft.
     */
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int RECONNECTING = 3;
    /**
     * loginTimeout only reports a TimeoutEvent when the status is still CONNECTING after this
     * delay; it does not cancel the login or change the status.
     */
    private static final long LOGIN_TIMEOUT_MS = 30000;
    /** Capture size per key_video_quality: default, low, medium, high, 720p, 480p, 540p. */
    private static final int[][] QUALITY_SIZES = {
            {640, 480}, {176, 144}, {320, 240}, {640, 480}, {1280, 720}, {640, 480}, {960, 540}};

    /**
     * Holds the application context from the constructor, not the context the caller passed in.
     */
    private final Context context;
    private final String appKey;
    private final String logDir;
    /**
     * reportAudioDumps reads this directory when the channel is left, and the voice engine is
     * given it as its dump location.
     */
    private final String dumpDir;
    /**
     * Null when no addresses were given; setAsMainArea refuses to run unless this is an http URL.
     */
    private final String roomServer;
    private final boolean lowEnergy;
    private final int osType;
    /**
     * Most calls to it are posted to mainHandler. The frame-filter callbacks call it directly on
     * the calling thread, because their boolean result is needed there.
     */
    private final IRtcEventHandler handler;
    /**
     * Posting to the main looper runs every state change that native callbacks trigger one at a
     * time, in arrival order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final NEMediaEngine mediaEngine;
    private final VoiceEngine voiceEngine;
    private final AudioEffectLoader effectLoader;
    private final SenderManager senderManager;
    private final VideoReceiverManager receiverManager;
    private final StatisticsMonitor statisticsMonitor;
    private final RecEngine recEngine;
    private final INrtcDebugLocalEncodeDecodeVideo debugVideo;
    private final ForegroundMonitor.ForegroundListener foregroundListener;

    /**
     * Keeps every value accepted by setParameters. Most keys take effect only when
     * buildMediaConfig, startVideoPreview or onLoginResult reads them, so a change made during a
     * session waits for the next login unless applyParameter handles it at once.
     */
    private final RtcParameters parameters = new RtcParameters();
    /**
     * Users currently in the channel. It is added to and removed from only in posted main-thread
     * runnables, but statistics callbacks also iterate it; copy-on-write sets allow that iteration
     * while another thread changes the set.
     */
    private final Set<Long> remoteUids = new CopyOnWriteArraySet<>();
    /**
     * Holds a uid only after subscribeVideo returned 0. It is emptied for a user when they leave
     * and emptied completely in onLeft.
     */
    private final Set<Long> subscribedVideoUids = new CopyOnWriteArraySet<>();
    /**
     * Users whose decoding the app stopped through muteRemoteVideoStream; forEachVideoUid can skip
     * them.
     */
    private final Set<Long> mutedVideoUids = new CopyOnWriteArraySet<>();

    /**
     * Non-null from joinChannel until onLeft. This guards against a second join and makes late
     * native events for a finished session return early.
     */
    private volatile RtcConfig config;
    private volatile int connectStatus = IDLE;
    /**
     * Set by leaveChannel so that a relogin request arriving while the logout is running is
     * ignored; joinChannel resets it.
     */
    private volatile boolean leaving;
    /**
     * Used as a start time in the SystemClock.elapsedRealtime base: login and logout durations are
     * elapsedRealtime() minus this value.
     */
    private long joinStartTs;
    /**
     * 1 means audience; buildMediaConfig and setRole compare against 1 only, so any other value
     * counts as a speaker.
     */
    private int role;
    /**
     * Read only by buildMediaConfig, so a new value applies at the next login or
     * setNewLoginConfig.
     */
    private int publishFallbackOption;
    private int audioDevice;
    /**
     * Kept so that users who join later also start with their playout off.
     */
    private boolean allRemoteAudioMuted;
    private boolean videoEnabled;
    /**
     * Capture runs only when videoEnabled is true and this is false; enableVideo,
     * muteLocalVideoStream and publishVideo each recompute the capture state from both fields.
     */
    private boolean localVideoMuted;
    private boolean autoPublishVideo = true;
    private boolean autoSubscribeVideo = true;
    private boolean autoSubscribeAudio = true;
    /**
     * 0 sends only the High profile; any other value also sends Base (see publishVideo).
     */
    private int simulcastModel;
    /**
     * A single listener: a later addCollectorListener replaces the earlier one instead of adding
     * to it.
     */
    private StatsCollector.CollectorListener collectorListener;
    /** The audio packets sent by the last statistics cycle, and when it ran. */
    private long txAudioPackets;
    /**
     * Both are reset on a successful login, so the first rate computed in addStatsHubListener
     * counts from the login.
     */
    private long netStatTs;
    /** The last network quality of this user's link (up) and of a remote user's (down). */
    private volatile int upQuality;
    /**
     * Written from onNetQualityChange on the calling thread. Each update changes only one side,
     * and the profile writer gets both, so the other side keeps its last value.
     */
    private volatile int downQuality;

    public NrtcEngine(Context context, String appKey, String logDir, boolean lowEnergy, int osType,
                      RtcServerAddresses addresses, IRtcEventHandler handler) throws Exception {
        // All three checks run before any field is set, so a bad argument fails before anything is
        // loaded or registered.
        Checker.checkArgument(context != null, "context is null");
        Checker.checkArgument(!TextUtils.isEmpty(appKey), "appKey is empty");
        Checker.checkArgument(handler != null, "handler is null");
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        // An empty or null logDir falls back to the device default directory, and the audio dump
        // directory sits under whichever directory is chosen.
        this.logDir = TextUtils.isEmpty(logDir) ? DeviceEnvUtil.getLogDir(this.context) : logDir;
        this.dumpDir = this.logDir + "/audio_dump";
        this.roomServer = addresses != null ? addresses.roomServer : null;
        this.lowEnergy = lowEnergy;
        this.osType = osType;
        this.handler = handler;

        // Loads the native library before the media engine object is created.
        NEMediaEngine.loadLibrary();
        EngineConfig2.appContext = this.context;
        EngineConfig2.appKey = appKey;
        EngineConfig2.VERSION = versionName();
        // pushExternalAudioData stamps each pushed frame in milliseconds since this instant.
        EngineConfig2.baseTimestampMs = SystemClock.elapsedRealtime();

        ReportInitializer.init(this.context, appKey, addresses, appKey);
        ReportInitializer.addEvent(new DeviceInfoEvent(this.context));
        if (DeviceEnvUtil.isDevBuild()) {
            ProfileHolder.getBackend().init(false);
        }

        mediaEngine = new NEMediaEngine(this);
        // If the native engine fails to start, the report module started above is released and the
        // exception aborts construction, so no voice, video or monitor objects exist yet.
        if (!mediaEngine.initialize()) {
            ReportInitializer.release();
            throw new Exception("media engine create failed");
        }
        EngineConfig2.nativeRtcController = mediaEngine.getNativeHandle();

        voiceEngine = new VoiceEngine(this.context, this, this, dumpDir);
        // A failed voice engine is only logged, and construction goes on with it.
        if (!voiceEngine.initialize()) {
            Trace.e(TAG, "voice engine create failed");
        }
        effectLoader = AudioEffectLoader.create(this);
        voiceEngine.loadAudioEffect(effectLoader);
        senderManager = new SenderManager(this.context, this, this);
        // The sender packs video in the protocol version the others hear this engine has; its
        // "capture mode" is that version.
        senderManager.setCaptureMode(NEMediaEngine.version());
        receiverManager = new VideoReceiverManager(this.context, this);

        // The statistics server is null when no addresses were given.
        statisticsMonitor = new StatisticsMonitor(appKey, addresses != null ? addresses.statisticsServer : null, this);
        statisticsMonitor.registerCollector();

        recEngine = new RecEngine();
        recEngine.init(this, this, this.logDir);
        debugVideo = INrtcDebugLocalEncodeDecodeVideo.create();

        // A custom network-detection server is set only when the given address is an http URL;
        // otherwise the default stays.
        if (addresses != null && SdkInfoLogger.isHttpUrl(addresses.netDetectServer)) {
            INetDetectEngine.setCustomNetDetectServer(addresses.netDetectServer);
        }
        // Foreground maps to session state 0 and background to 1.
        foregroundListener = foreground -> statisticsMonitor.setSessionState(foreground ? 0 : 1);
        ForegroundMonitor.getInstance().addListener(foregroundListener);
        // dispose removes this listener and stops the monitor.
        ForegroundMonitor.getInstance().start();
        Trace.i(TAG, "engine created, version " + versionName());
    }

    @Override
    public int dispose() {
        Trace.i(TAG, "dispose");
        if (config != null) {
            leaveChannel();
        }
        ForegroundMonitor.getInstance().removeListener(foregroundListener);
        ForegroundMonitor.getInstance().stop();
        recEngine.dispose2();
        debugVideo.release();
        effectLoader.release();
        senderManager.release();
        receiverManager.clearReceivers();
        voiceEngine.dispose();
        mediaEngine.dispose();
        ReportInitializer.release();
        return 0;
    }

    // ---- parameters

    @Override
    public void setParameters(RtcParameters params) throws IllegalArgumentException {
        Checker.checkArgument(params != null, "parameters is null");
        Set<String> keys = params.keys();
        for (String key : keys) {
            Class<?> type = RtcParameters.getKeyType(key);
            Object value = params.getObject(key);
            // Rejects a key that has no registered type, or one that is read-only.
            if (type == null || !RtcParameters.writeSupported(key)) {
                throw new IllegalArgumentException("Key " + key + " unsupported!");
            }
            // A null value passes the type check and is stored as null.
            if (value != null && !type.isInstance(value)) {
                throw new IllegalArgumentException("Key " + key + " takes " + type.getSimpleName());
            }
        }
        for (String key : keys) {
            Object value = params.getObject(key);
            // Every accepted value is stored, including keys that applyParameter ignores; those
            // keys are read later from parameters.
            parameters.setObject(key, value);
            applyParameter(key, value);
        }
    }

    /**
     * Handles only the keys that act at once; the default branch leaves all other keys to be read
     * from parameters when needed.
     */
    private void applyParameter(String key, Object value) {
        switch (key) {
            case "key_compatibility_config_local":
                ConfigManager.load((String) value);
                break;
            case "key_sdk_feature_statistics":
                Pair<?, ?> feature = (Pair<?, ?>) value;
                NetDetectMonitor.report(String.valueOf(feature.first), feature.second);
                break;
            case "key_audio_report_speaker":
                // Boolean.TRUE.equals makes a null value mean off.
                voiceEngine.setAudioRouteMode(Boolean.TRUE.equals(value));
                break;
            case "key_audio_frame_filter":
                voiceEngine.setFrameFilterEnabled(Boolean.TRUE.equals(value));
                break;
            // The sender's "send drop" and "preview" switches are the byte and the frame filter,
            // and its "encode param" setter takes the byte filter's format.
            case "key_video_frame_filter":
                senderManager.setSendDropEnabled(Boolean.TRUE.equals(value));
                break;
            case "key_video_frame_filter_new":
                senderManager.setPreviewEnabled(Boolean.TRUE.equals(value));
                break;
            case "key_video_frame_filter_format":
                // A null format falls back to 1.
                senderManager.getEncodeParam(value == null ? 1 : (Integer) value);
                break;
            // The sender's "qos" switch is the preview's mirror flag.
            case "key_video_local_preview_mirror":
                // Unlike the switches above, this uses !Boolean.FALSE.equals, so a null value
                // counts as on.
                senderManager.setQosEnabled(!Boolean.FALSE.equals(value));
                break;
            case "key_session_multi_mode_user_role":
                // A null role means 0. The value goes through setRole, so it also reaches the
                // media engine at once when in a channel.
                setRole(value == null ? 0 : (Integer) value);
                break;
            default:
                break;
        }
    }

    @Override
    public RtcParameters getParameters(RtcParameters request) {
        RtcParameters result = new RtcParameters();
        Set<String> keys = request != null ? request.requestKeys() : new HashSet<>();
        if (keys.isEmpty()) {
            keys = parameters.keys();
        }
        for (String key : keys) {
            if (parameters.containsKey(key)) {
                result.setObject(key, parameters.getObject(key));
            }
        }
        return result;
    }

    private boolean getBoolean(String key) {
        // Both a missing value and a non-Boolean value read as false.
        return Boolean.TRUE.equals(parameters.getObject(key));
    }

    private int getInt(String key, int defaultValue) {
        Object value = parameters.getObject(key);
        // A missing value or a non-Integer value gives defaultValue.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    // ---- channel

    @Override
    public int joinChannel(RtcConfig rtcConfig, long startTs) {
        if (rtcConfig == null || config != null) {
            Trace.e(TAG, "join refused: " + (rtcConfig == null ? "no config" : "already in a channel"));
            return -1;
        }
        Trace.i(TAG, "join channel " + rtcConfig.channel + " as " + rtcConfig.userId);
        // config is set before the login is sent, so native callbacks that arrive during the login
        // already see a session.
        config = rtcConfig;
        joinStartTs = startTs;
        leaving = false;
        // The session id is channel and user joined by an underscore; for example, channel 12 and
        // user 34 give "12_34".
        ReportInitializer.setSessionId(rtcConfig.channel + "_" + rtcConfig.userId);
        senderManager.attachSession(rtcConfig.userId);
        String key = (String) parameters.getObject("key_video_encrypt_key");
        LoginExtraConfig extra = new LoginExtraConfig();
        extra.setEncryptType(getInt("key_video_encrypt_type", 0));
        if (key != null) {
            extra.setEncryptKey(key);
        }
        // If the login cannot be sent, config is cleared again; the status stays as it was and the
        // monitor and timeout are not started.
        if (!mediaEngine.login(buildMediaConfig(rtcConfig), extra)) {
            config = null;
            return -1;
        }
        setConnectStatus(CONNECTING);
        statisticsMonitor.start();
        // Removed in onLoginResult and in onLeft.
        mainHandler.postDelayed(loginTimeout, LOGIN_TIMEOUT_MS);
        return 0;
    }

    private final Runnable loginTimeout = () -> {
        if (connectStatus == CONNECTING) {
            Trace.w(TAG, "login timeout");
            ReportInitializer.addEvent(new TimeoutEvent(LOGIN_TIMEOUT_MS));
        }
    };

    /**
     * Only real changes are reported, so setting the status it already has adds no
     * ConnectionStateEvent.
     */
    private void setConnectStatus(int status) {
        if (connectStatus != status) {
            connectStatus = status;
            ReportInitializer.addEvent(new ConnectionStateEvent(status));
        }
    }

    /**
     * Builds the native login config from the RtcConfig, from the stored parameters as they are
     * now, and from role and publishFallbackOption. joinChannel and setNewLoginConfig both call
     * it, so a relogin picks up parameters changed since the join.
     */
    private NEMediaEngineConfig buildMediaConfig(RtcConfig rtcConfig) {
        NEMediaEngineConfig c = new NEMediaEngineConfig();
        c.setLogPath(logDir);
        c.setChannelId(rtcConfig.channel);
        c.setClientId(rtcConfig.userId);
        c.setClientType(rtcConfig.userType);
        c.setEncryptType(rtcConfig.encrypt_type);
        if (rtcConfig.encryptToken != null) {
            c.setEncryptToken(new String(rtcConfig.encryptToken));
        }
        c.setPunching(rtcConfig.p2p);
        c.setNetType(NetInfoProvider.getNetworkType(context));
        c.setOsType(osType);
        c.setLowEnergy(lowEnergy);
        c.setMeetingMode(getBoolean("key_session_multi_mode"));
        c.setAudience(role == 1);
        c.setAudioParameter((int) VoiceConfig.getAudioParameter(getBoolean("key_audio_high_quality")));
        c.setSupportAudioRecord(getBoolean("key_server_audio_record"));
        c.setSupportVideoRecord(getBoolean("key_server_video_record"));
        c.setHostSpeaker(getBoolean("key_server_record_speaker"));
        c.setRecordType(getInt("key_server_record_mode", 0));
        String liveUrl = (String) parameters.getObject("key_session_live_url");
        // The live mode flag is always set, but the RTMP URL is set only when one was stored; the
        // two are independent.
        c.setSupportBypassRtmp(getBoolean("key_session_live_mode"));
        if (liveUrl != null) {
            c.setBypassRtmpUrl(liveUrl);
        }
        c.setPublishFallbackOption(publishFallbackOption);
        applyServers(c, rtcConfig);
        // With a network proxy, the address is host and port joined by a colon, and a null scheme
        // becomes an empty type string.
        if (rtcConfig.networkProxy != null) {
            ClientSocks5Info socks5 = new ClientSocks5Info();
            socks5.setType(rtcConfig.networkProxy.scheme == null ? "" : rtcConfig.networkProxy.scheme);
            socks5.setSocks5Addr(rtcConfig.networkProxy.host + ":" + rtcConfig.networkProxy.port);
            socks5.setUserName(rtcConfig.networkProxy.userName);
            socks5.setPassword(rtcConfig.networkProxy.userPassword);
            c.setUseSocks5Proxy(true);
            c.setSocks5Info(socks5);
        }
        return c;
    }

    /**
     * The turn and proxy lists are joined with commas; for example, a list holding A and B becomes
     * "A,B". A null list leaves that field unset, while the reproxy list is passed as it is, even
     * when null.
     */
    private static void applyServers(NEMediaEngineConfig c, RtcConfig rtcConfig) {
        if (rtcConfig.turn != null) {
            c.setTurnIp(TextUtils.join(",", rtcConfig.turn));
        }
        if (rtcConfig.proxy != null) {
            c.setProxyIp(TextUtils.join(",", rtcConfig.proxy));
        }
        c.setReproxyAddrs(rtcConfig.reproxy);
    }

    @Override
    public int leaveChannel() {
        if (config == null) {
            return -1;
        }
        Trace.i(TAG, "leave channel " + config.channel);
        // Set first, so that a relogin request posted while shutting down is ignored.
        leaving = true;
        voiceEngine.stopSender();
        voiceEngine.stopPlayout();
        for (long uid : remoteUids) {
            voiceEngine.stopRemoteStream(uid);
        }
        receiverManager.clearReceivers();
        senderManager.enablePublish(false, SenderManager.SendProfile.High);
        senderManager.enablePublish(false, SenderManager.SendProfile.Base);
        mediaEngine.logout(0, 0, 0);
        return 0;
    }

    @Override
    public void setNewLoginConfig(RtcConfig newConfig) {
        RtcConfig current = config;
        if (current == null || newConfig == null) {
            return;
        }
        current.turn = newConfig.turn;
        current.proxy = newConfig.proxy;
        current.reproxy = newConfig.reproxy;
        mediaEngine.setNewConfig(buildMediaConfig(current));
        Trace.i(TAG, "new login config, relogin -> " + mediaEngine.relogin());
    }

    /** @param profile 0 communication (the media engine's RTC mode), else live */
    @Override
    public int setChannelProfile(int profile) {
        // Profile 0 switches the native RTC mode on; any other value switches it off.
        return mediaEngine.setRtcMode(profile == 0) ? 0 : -1;
    }

    @Override
    public int setVideoQualityStrategy(int strategy) {
        // The sender's "max bitrate" is its quality level.
        senderManager.setMaxBitrate(strategy);
        return 0;
    }

    /** @param newRole 0 speaker, 1 audience */
    @Override
    public int setRole(int newRole) {
        // The role is always stored. It reaches the media engine at once only when in a channel;
        // otherwise buildMediaConfig sends it with the next login.
        role = newRole;
        if (config != null) {
            return mediaEngine.setAudience(newRole == 1) ? 0 : -1;
        }
        return 0;
    }

    @Override
    public int getRole() {
        return role;
    }

    @Override
    public int getConnectStatus() {
        return connectStatus;
    }

    /** @param mode 1 video, 2 audio only */
    @Override
    public int switchCommunicateMode(int mode) {
        // Any mode other than 2 enables video.
        return mode == 2 ? disableVideo() : enableVideo();
    }

    @Override
    public void rate(int rating, String description) {
        ReportInitializer.addEvent(new FeedbackEvent(rating, description));
    }

    /** Asks the room server to show uid in the main area of the live layout. */
    @Override
    public void setAsMainArea(long uid, IRtcRoomServerHandler roomHandler) {
        // Fails synchronously with -500 on the calling thread when not in a channel or when no
        // http room server is set. Otherwise it posts on the room thread, and the handler is
        // called there, not on the main thread.
        RtcConfig current = config;
        if (current == null || !SdkInfoLogger.isHttpUrl(roomServer)) {
            roomHandler.onResult(-500, current == null ? "not in a channel" : "no room server");
            return;
        }
        // For example, appkey K, channel 12 and uid 34 give the query "?appkey=K&cid=12&uid=34".
        String url = roomServer + "?appkey=" + appKey + "&cid=" + current.channel + "&uid=" + uid;
        ThreadUtils.runOnThread(SharedMiscThread.getRoomThread().getHandler(), () -> {
            HttpStack.HttpStackResponse res = HttpStack.doPost(url, 5000);
            // Result codes: -1 when there was no response, the HTTP code when it is not 200, the
            // JSON "code" when it is 200, and -3 when that JSON cannot be read.
            int code = res == null ? -1 : res.code;
            String desc = "http " + code;
            if (code == 200) {
                try {
                    JSONObject json = new JSONObject(res.result);
                    code = json.getInt("code");
                    desc = json.optString("desc");
                } catch (JSONException e) {
                    code = -3;
                    desc = "bad answer";
                }
            }
            roomHandler.onResult(code, desc);
        });
    }

    // ---- video: the senders and receivers

    @Override
    public int enableVideo() {
        // When not connected, or with auto-publish off, this only turns capture on (unless muted)
        // and returns 0; onLoginResult publishes later if both flags still allow it.
        videoEnabled = true;
        senderManager.setCaptureEnabled(!localVideoMuted);
        return connectStatus == CONNECTED && autoPublishVideo ? publishVideo() : 0;
    }

    @Override
    public int disableVideo() {
        videoEnabled = false;
        senderManager.setCaptureEnabled(false);
        // Unpublishes only when connected; otherwise it only stops capture.
        return connectStatus == CONNECTED ? unpublishVideo() : 0;
    }

    @Override
    public int startVideoPreview() {
        // key_video_quality picks a row of QUALITY_SIZES, and an out-of-range index falls back to
        // row 0. For example, 4 gives 1280x720, while 9 or -1 give 640x480. The frame rate
        // defaults to 15. The same size is used for the send profile and for capture.
        int quality = getInt("key_video_quality", 0);
        int[] size = QUALITY_SIZES[quality >= 0 && quality < QUALITY_SIZES.length ? quality : 0];
        int fps = getInt("key_video_frame_rate", 15);
        senderManager.setVideoProfile(size[0], size[1], size[0], size[1], fps);
        senderManager.startCapture(size[0], size[1], size[0], size[1], fps);
        return 0;
    }

    @Override
    public int stopVideoPreview() {
        senderManager.stopCapturing();
        return 0;
    }

    @Override
    public int setupVideoCapturer(IVideoCapturer capturer) {
        return senderManager.attachCapturer(capturer);
    }

    @Override
    public int setupLocalVideoRenderer(IVideoRender renderer, int scalingType, boolean mirror) {
        // A failed attach returns -1 and leaves the local drawing switch as it was; a null
        // renderer turns it off.
        if (!senderManager.attachRenderer(renderer, mirror, scalingType)) {
            return -1;
        }
        // The sender's "renderer mirror" switch turns local drawing on.
        senderManager.setRendererMirror(renderer != null);
        return 0;
    }

    @Override
    public int setupRemoteVideoRenderer(IVideoRender renderer, long uid, int scalingType, boolean mirror) {
        // Only users announced by onPeopleJoined can get a renderer.
        if (!remoteUids.contains(uid)) {
            return -1;
        }
        return receiverManager.bindRender(uid, renderer, mirror, scalingType) ? 0 : -1;
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        // Does not unpublish: it only stops or restarts capture, and only while video is enabled.
        localVideoMuted = mute;
        senderManager.setCaptureEnabled(videoEnabled && !mute);
        return 0;
    }

    @Override
    public boolean localVideoStreamMuted() {
        return localVideoMuted;
    }

    @Override
    public int muteRemoteVideoStream(long uid, boolean mute) {
        // Muting stops decoding but keeps receiving, and records the user for forEachVideoUid.
        if (!remoteUids.contains(uid)) {
            return -1;
        }
        if (mute) {
            mutedVideoUids.add(uid);
            receiverManager.stopDecoding(uid);
        } else {
            mutedVideoUids.remove(uid);
            receiverManager.startDecoding(uid);
        }
        return 0;
    }

    @Override
    public boolean remoteVideoStreamMuted(long uid) {
        return mutedVideoUids.contains(uid);
    }

    @Override
    public int setAutoPublish(boolean autoPublish, boolean autoSubscribe) {
        // These flags only steer later choices: the publish in enableVideo and onLoginResult, and
        // the auto-subscribe in onRemotePublishVideo.
        autoPublishVideo = autoPublish;
        autoSubscribeVideo = autoSubscribe;
        return 0;
    }

    @Override
    public boolean isAutoPublishVideo() {
        return autoPublishVideo;
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        return autoSubscribeVideo;
    }

    @Override
    public boolean isAutoSubscribeAudio() {
        return autoSubscribeAudio;
    }

    /** Publishes the main stream, and the base stream too when the simulcast model asks for it. */
    @Override
    public int publishVideo() {
        // Each profile is enabled before its send format is read, and the native publish receives
        // one entry per profile with width, height and frame rate. For example, with
        // simulcastModel 1 it gets two entries, High then Base.
        ArrayList<PublishVideoProfile> profiles = new ArrayList<>();
        for (SenderManager.SendProfile profile : simulcastModel != 0
                ? new SenderManager.SendProfile[]{SenderManager.SendProfile.High, SenderManager.SendProfile.Base}
                : new SenderManager.SendProfile[]{SenderManager.SendProfile.High}) {
            senderManager.enablePublish(true, profile);
            VideoFormat format = senderManager.getSendFormat(profile.videoType());
            profiles.add(new PublishVideoProfile(profile.videoType(), format.width, format.height, format.frameRate));
        }
        senderManager.setCaptureEnabled(videoEnabled && !localVideoMuted);
        return mediaEngine.publishVideo(profiles);
    }

    @Override
    public int unpublishVideo() {
        // Both profiles are turned off whatever the simulcast model, so a model change between
        // publish and unpublish leaves nothing sending.
        senderManager.enablePublish(false, SenderManager.SendProfile.High);
        senderManager.enablePublish(false, SenderManager.SendProfile.Base);
        return mediaEngine.unpublishVideo();
    }

    /** @param model 0 main stream only, else main and base streams */
    @Override
    public int setLocalVideoSimulcastModel(int model) {
        simulcastModel = model;
        return 0;
    }

    @Override
    public int subscribeVideo(long uid, int videoType) {
        // The uid is tracked only when the native subscribe returned 0.
        int res = mediaEngine.subscribeVideo(uid, videoType);
        if (res == 0) {
            subscribedVideoUids.add(uid);
        }
        return res;
    }

    @Override
    public int unsubscribeVideo(long uid) {
        // The uid is dropped from tracking before the native result is known.
        subscribedVideoUids.remove(uid);
        return mediaEngine.unsubscribeVideo(uid);
    }

    @Override
    public int subscribeActiveAudio() {
        // autoSubscribeAudio records the last request, not whether the native call succeeded.
        autoSubscribeAudio = true;
        return mediaEngine.subscribeActiveAudio();
    }

    @Override
    public int unsubscribeActiveAudio() {
        autoSubscribeAudio = false;
        return mediaEngine.unsubscribeActiveAudio();
    }

    @Override
    public int setPublishFallbackOption(int option) {
        publishFallbackOption = option;
        return 0;
    }

    @Override
    public int takeSnapshot(long uid) {
        // The local user's snapshot comes from the local renderer, and any other uid from its
        // receiver; it returns -1 when not in a channel.
        RtcConfig current = config;
        if (current == null) {
            return -1;
        }
        return (uid == current.userId ? senderManager.snapshotRenderer() : receiverManager.snapshot(uid)) ? 0 : -1;
    }

    /** The video side draws with EGL14 only; an EGL10 context can't be shared. */
    @Override
    public int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext eglContext) {
        Trace.e(TAG, "EGL10 shared context not supported");
        return -1;
    }

    @Override
    public int updateSharedEGLContext(android.opengl.EGLContext eglContext) {
        // A null context clears the shared context for both senders and receivers.
        EglBase.Context shared = eglContext == null ? null : new EglBase14.Context(eglContext);
        senderManager.setSharedEglContext(shared);
        receiverManager.setEglContext(shared);
        return 0;
    }

    // ---- audio: the voice engine

    @Override
    public int muteLocalAudioStream(boolean mute) {
        // The voice engine's "speakerphone" switch is the mute of the sent stream.
        voiceEngine.setSpeakerphoneOn(mute);
        return 0;
    }

    @Override
    public boolean localAudioStreamMuted() {
        return voiceEngine.isSpeakerphoneOn();
    }

    @Override
    public int muteRemoteAudioStream(long uid, boolean mute) {
        if (uid == -1) {
            allRemoteAudioMuted = mute;
            for (long remote : remoteUids) {
                setRemotePlayout(remote, !mute);
            }
            return 0;
        }
        if (!remoteUids.contains(uid)) {
            return -1;
        }
        return setRemotePlayout(uid, !mute) ? 0 : -1;
    }

    private boolean setRemotePlayout(long uid, boolean play) {
        // The voice engine's "recording file" calls start and stop one user's playout.
        return play ? voiceEngine.startRecordingFile(uid) : voiceEngine.stopRecordingFile(uid);
    }

    @Override
    public boolean remoteAudioStreamMuted(long uid) {
        // For -1 it returns the all-users flag; for one user it returns the voice engine's state,
        // so a user muted one by one shows as muted while the flag stays false.
        return uid == -1 ? allRemoteAudioMuted : !voiceEngine.isRemoteAudioEnabled(uid);
    }

    @Override
    public void selectAudioDevice(int device) {
        // The previous device is passed along with the new one, and the callback gets a set
        // holding just the selected device.
        int old = audioDevice;
        audioDevice = device;
        voiceEngine.onDeviceChanged(old, device);
        // No device manager watches plugs here: the selected device is the one in use, and a
        // headset is in when it is one of the voice engine's device modes.
        Set<Integer> devices = Collections.singleton(device);
        boolean headset = AudioModeSets.containsAnyInEitherSet(devices);
        mainHandler.post(() -> handler.onAudioDeviceChanged(device, devices, headset));
    }

    @Override
    public int setSpeakerphoneOn(boolean on) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return -1;
        }
        audioManager.setSpeakerphoneOn(on);
        return 0;
    }

    @Override
    public boolean isSpeakerphoneOn() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isSpeakerphoneOn();
    }

    @Override
    public int setMicrophoneMute(boolean mute) {
        return voiceEngine.setMicrophoneMute(mute);
    }

    @Override
    public boolean isMicrophoneMute() {
        return voiceEngine.isMicrophoneMuted();
    }

    @Override
    public boolean registerPlayAudioCallBack(IPlayAudioCallBack callback) {
        return voiceEngine.setPlayAudioCallBack(callback);
    }

    @Override
    public boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack callback) {
        return voiceEngine.setRemoteAudioCallBack(uid, callback);
    }

    @Override
    public int startAVRecording(long uid) {
        return recEngine.startAVRecording(uid) ? 0 : -1;
    }

    @Override
    public int stopAVRecording(long uid) {
        return recEngine.stopAVRecording(uid) ? 0 : -1;
    }

    @Override
    public int startAudioRecording() {
        return recEngine.startAudioRecording() ? 0 : -1;
    }

    @Override
    public int startAudioRecording(int mixingMode) {
        // The mixing mode is set on the recorder before recording starts.
        recEngine.setAudioMode(mixingMode);
        return startAudioRecording();
    }

    @Override
    public int stopAudioRecording() {
        return recEngine.stopAudioRecording() ? 0 : -1;
    }

    @Override
    public int startAudioMixing(String path, boolean loopback, boolean replace, int cycle, float volume) {
        return voiceEngine.startAudioMixing(path, loopback, replace, cycle, volume);
    }

    @Override
    public int setAudioMixingPlaybackVolume(float volume) {
        return voiceEngine.setMicGain(volume);
    }

    @Override
    public int setAudioMixingSendVolume(float volume) {
        return voiceEngine.setPlayoutGain(volume);
    }

    @Override
    public int seekAudioMixing(long position) {
        // The voice engine seeks under the name getAudioMixingDuration.
        return voiceEngine.getAudioMixingDuration(position);
    }

    @Override
    public int stopAudioMixing() {
        return voiceEngine.stopAudioMixing();
    }

    @Override
    public int resumeAudioMixing() {
        return voiceEngine.resumeAudioMixing();
    }

    @Override
    public int pauseAudioMixing() {
        return voiceEngine.pauseAudioMixing();
    }

    @Override
    public int setExternalAudioSource(boolean enabled) {
        return voiceEngine.setExternalAudioSource(enabled) ? 0 : -1;
    }

    @Override
    public int pushExternalAudioData(byte[] data, int sampleRate, int channels, int bytesPerSample,
                                     int frames, boolean highQuality) {
        Checker.checkNotNull(data, "data is null");
        Checker.checkArgument(bytesPerSample == 2, "only 16-bit samples");
        int size = frames * channels * bytesPerSample;
        Checker.checkArgument(size > 0 && size <= data.length, "bad frame count");
        return voiceEngine.sendFrame(data, size, sampleRate, channels,
                (int) (SystemClock.elapsedRealtime() - EngineConfig2.baseTimestampMs), highQuality);
    }

    @Override
    public int setExternalAudioMixingStream(boolean enabled, boolean publish, boolean playback) {
        // Disabling turns off both playback and publishing; the two flags only count when enabled
        // is true.
        return voiceEngine.setAudioMode(enabled && playback, enabled && publish);
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] data, int sampleRate, int channels, int frames) {
        return voiceEngine.sendExternalFrame(data, sampleRate, channels, frames);
    }

    @Override
    public int startPlayCapturedAudio() {
        return voiceEngine.startAudioEffect();
    }

    @Override
    public int stopPlayCapturedAudio() {
        return voiceEngine.stopAudioEffect();
    }

    @Override
    public int setPlayCapturedAudioVolume(float volume) {
        return voiceEngine.setAudioEffectVolume(volume);
    }

    @Override
    public void preloadAudioEffect(int effectId, String path) {
        // The load finishes later and is reported through onAudioEffectPreloaded.
        effectLoader.preload(effectId, path);
    }

    @Override
    public int playAudioEffect(int effectId, int loopCount, boolean send, float volume) {
        return voiceEngine.startAudioEffectPlay(effectId, loopCount, send, volume);
    }

    @Override
    public int stopPlayAudioEffect(int effectId) {
        return voiceEngine.stopAudioEffectPlay(effectId);
    }

    // ---- native media engine events (native threads)

    @Override
    public void onLogin(LoginResInfo info) {
        mainHandler.post(() -> onLoginResult(info));
    }

    /**
     * Ignored when the session is already gone. Otherwise it stops the login timeout and reports
     * the time since the join. On code 200 it marks the session connected, starts statistics,
     * voice and the debug video, and publishes if allowed; any other code sets IDLE. The handler
     * is told in both cases.
     */
    private void onLoginResult(LoginResInfo info) {
        RtcConfig current = config;
        if (current == null) {
            return;
        }
        mainHandler.removeCallbacks(loginTimeout);
        // elapsed is in milliseconds in the elapsedRealtime base, the same base the caller used
        // for startTs.
        int elapsed = (int) (SystemClock.elapsedRealtime() - joinStartTs);
        ReportInitializer.addEvent(new LoginEvent(info.getCode(), elapsed));
        if (info.getCode() == 200) {
            setConnectStatus(CONNECTED);
            // Resetting the counter and time makes the first packet rate in addStatsHubListener
            // measure from the login.
            txAudioPackets = 0;
            netStatTs = SystemClock.elapsedRealtime();
            ProfileHolder.getWriter().setSessionId(current.channel + "_" + current.userId);
            ProfileHolder.getWriter().setChannel(String.valueOf(current.channel));
            ProfileHolder.getWriter().setNetworkType(NetInfoProvider.getNetworkType(context));
            statisticsMonitor.startTxSession(current.userId);
            statisticsMonitor.markSessionConnected();
            if (collectorListener != null) {
                collectorListener.onSession(current.channel, current.userId, NetInfoProvider.getNetworkType(context));
            }
            // The sender starts with the high-quality setting stored at this moment, and the audio
            // device starts after it.
            voiceEngine.startSender(1, new VoiceConfig(getBoolean("key_audio_high_quality")));
            voiceEngine.startDevice();
            debugVideo.prepare(this, getBoolean("key_session_multi_mode"), 0, 1, 0);
            // This is the deferred publish for video that was enabled before the session
            // connected.
            if (videoEnabled && autoPublishVideo) {
                publishVideo();
            }
        } else {
            setConnectStatus(IDLE);
        }
        handler.onJoinedChannel(info.getCode(), info.getAudioFile(), info.getVideoFile(), elapsed);
    }

    @Override
    public void onReLogin(LoginResInfo info) {
        mainHandler.post(() -> {
            Trace.i(TAG, "relogin result " + info.getCode());
            if (config != null && info.getCode() == 200) {
                setConnectStatus(CONNECTED);
            }
        });
    }

    @Override
    public void onConnected(ConnectInfo connectInfo) {
        mainHandler.post(handler::onCallEstablished);
    }

    @Override
    public void onServerDisconnected(int reason) {
        // The disconnect is reported and the handler told on the main thread; the connection
        // status is left as it is.
        mainHandler.post(() -> {
            ReportInitializer.addEvent(new DisconnectEvent(reason));
            handler.onDisconnectServer(reason);
        });
    }

    @Override
    public void onReloginCallback(int reason) {
        mainHandler.post(() -> {
            RtcConfig current = config;
            if (current == null || leaving) {
                return;
            }
            setConnectStatus(RECONNECTING);
            RtcConfig copy = new RtcConfig();
            copy.channel = current.channel;
            copy.userId = current.userId;
            copy.turn = current.turn;
            copy.proxy = current.proxy;
            copy.reproxy = current.reproxy;
            handler.onReloginCallback(reason, copy);
        });
    }

    @Override
    public void onLogoutFinished() {
        mediaEngine.setLoggedIn(false);
        NEMediaEngine.logoutFinished = true;
        mainHandler.post(this::onLeft);
    }

    private void onLeft() {
        // A second logout event finds config null and does nothing.
        if (config == null) {
            return;
        }
        ReportInitializer.addEvent(new LogoutEvent((int) (SystemClock.elapsedRealtime() - joinStartTs)));
        // Clearing config here is what allows the next joinChannel.
        config = null;
        mainHandler.removeCallbacks(loginTimeout);
        setConnectStatus(IDLE);
        reportAudioDumps();
        remoteUids.clear();
        subscribedVideoUids.clear();
        mutedVideoUids.clear();
        // The whole session's audio figures, then stop() reports them with state STOPPED: that is
        // onLeaveChannel.
        statisticsMonitor.getBestVoiceStats();
        statisticsMonitor.stop();
    }

    private void reportAudioDumps() {
        // listFiles gives null when the directory is missing. Reporting happens only when the
        // debug dump flag is non-zero and at least one file exists, and it lists every file in the
        // directory, not only those written by this session.
        File[] dumps = new File(dumpDir).listFiles();
        if (getInt("key_audio_process_dump_flag_debug", 0) != 0 && dumps != null && dumps.length > 0) {
            List<String> files = new ArrayList<>();
            for (File dump : dumps) {
                files.add(dump.getAbsolutePath());
            }
            ReportInitializer.addEvent(new AudioDumpEvent(files));
        }
    }

    @Override
    public void onPeopleJoined(long uid, PeopleJoinInfo info) {
        mainHandler.post(() -> {
            if (config == null || !remoteUids.add(uid)) {
                return;
            }
            Trace.i(TAG, "user joined " + uid + " " + info);
            ReportInitializer.addEvent(new RoomEvent(uid, true, 0));
            statisticsMonitor.onUserJoined(uid);
            voiceEngine.startRemoteStream(uid);
            voiceEngine.enableRemoteAudio(uid);
            // Playout starts only when the app has not muted all remote audio.
            if (!allRemoteAudioMuted) {
                setRemotePlayout(uid, true);
            }
            // The receiver is created with the user's protocol version and then starts receiving
            // and decoding, so muteRemoteVideoStream can stop decoding later.
            receiverManager.addReceiver(uid, (int) info.getProtocolVersion());
            receiverManager.startReceiving(uid);
            receiverManager.startDecoding(uid);
            handler.onUserJoined(uid);
        });
    }

    @Override
    public void onPeopleLeft(long uid, int reason) {
        mainHandler.post(() -> {
            if (!remoteUids.remove(uid)) {
                return;
            }
            subscribedVideoUids.remove(uid);
            ReportInitializer.addEvent(new RoomEvent(uid, false, reason));
            statisticsMonitor.collectVoiceStats(uid);
            RtcStats stats = statisticsMonitor.getRtcStats(uid);
            voiceEngine.stopRemoteStream(uid);
            receiverManager.removeReceiver(uid);
            mutedVideoUids.remove(uid);
            handler.onUserLeave(uid, stats, reason);
        });
    }

    @Override
    public void onReceivedAudioSignal(long curTs, long leftDecreaseRate, long leftDecreaseTime, long leftStucks,
                                      long rightDecreaseRate, long rightDecreaseTime, long rightStucks) {
        Trace.d(TAG, "audio signal, stucks " + leftStucks + "/" + rightStucks);
    }

    @Override
    public void onSendAudioSignal(int nsEnable, int totalOffset) {
        Trace.d(TAG, "send audio signal, ns " + nsEnable + ", offset " + totalOffset);
    }

    @Override
    public void onReceiveVideo(byte[] data, long uid, int packId, int length, int type, boolean last) {
        receiverManager.feedFrame(uid, packId, data, length, last);
    }

    @Override
    public void onNetQualityChange(long uid, int level, NetStatInfo info) {
        NetStats stats = new NetStats();
        if (info != null) {
            stats.audioLostRate = info.getAudioLostRate();
            stats.videoLostRate = info.getVideoLostRate();
            stats.rtt = info.getRtt();
            info.recycle();
        }
        // The native engine is given the RTT on the calling thread, before anything is posted.
        mediaEngine.reportOnceStats(System.currentTimeMillis(), stats.rtt);
        RtcConfig current = config;
        if (current != null && uid == current.userId) {
            upQuality = level;
        } else {
            downQuality = level;
        }
        ProfileHolder.getWriter().addNetStatus(System.currentTimeMillis(), upQuality, downQuality);
        mainHandler.post(() -> {
            ReportInitializer.addEvent(new NetworkStatusEvent(uid, level, stats.rtt));
            handler.onNetworkQuality(uid, level, stats);
        });
    }

    @Override
    public void onPeerDisconnected() {
        mainHandler.post(() -> {
            for (long uid : remoteUids) {
                onPeopleLeft(uid, 1);
            }
        });
    }

    @Override
    public void onPublishVideoResult(Map<Integer, PublishVideoProfile> profiles, int errorCode) {
        mainHandler.post(() -> {
            reportMedia("publish", 0, errorCode);
            handler.onPublishVideoResult(errorCode);
        });
    }

    @Override
    public void onSubscribeVideoResult(long uid, int channelType, int errorCode) {
        mainHandler.post(() -> {
            reportMedia("subscribe_video", uid, errorCode);
            handler.onSubscribeVideoResult(uid, channelType, errorCode);
        });
    }

    @Override
    public void onSubscribeAudioResult(int errorCode) {
        mainHandler.post(() -> {
            reportMedia("subscribe_audio", 0, errorCode);
            handler.onSubscribeAudioResult(errorCode);
        });
    }

    /**
     * uid 0 means the local user: in a channel it is replaced by the own user id, otherwise it
     * stays 0; a non-zero uid is kept.
     */
    private void reportMedia(String action, long uid, int code) {
        RtcConfig current = config;
        ReportInitializer.addEvent(new MediaEvent(action, uid != 0 || current == null ? uid : current.userId, code));
    }

    @Override
    public void onUnsubscribeVideoResult(long uid, int channelType, int errorCode) {
        mainHandler.post(() -> handler.onUnsubscribeVideoResult(uid, channelType, errorCode));
    }

    @Override
    public void onUnsubscribeAudioResult(int errorCode) {
        mainHandler.post(() -> handler.onUnsubscribeAudioResult(errorCode));
    }

    @Override
    public void onUnpublishVideoResult(int errorCode) {
        mainHandler.post(() -> handler.onUnpublishVideoResult(errorCode));
    }

    @Override
    public void onVideoDropFrame(int channelType, int dropFlag, int longTimeDrop) {
        // The native channel type is mapped to a send profile before the drop is passed on.
        senderManager.onVideoDropFrame(dropFlag, longTimeDrop, SenderManager.SendProfile.find(channelType));
    }

    @Override
    public void onRequestChangeVideoBitrate(int channelType, int bitrate, float percent, int triggerByPeer) {
        // The new bitrate keeps the frame rate of that channel's current send format.
        VideoFormat format = senderManager.getSendFormat(channelType);
        senderManager.updateEncoderProfile(bitrate, format.frameRate, percent, SenderManager.SendProfile.find(channelType));
    }

    @Override
    public void onProtocolIncompatible(int state) {
        mainHandler.post(() -> handler.onProtocolIncompatible(state));
    }

    @Override
    public void onP2PState(int type) {
        mainHandler.post(() -> {
            ReportInitializer.addEvent(new ConnectionEvent(type));
            handler.onConnectionTypeChanged(type);
        });
    }

    @Override
    public void onLiveEvent(int err) {
        mainHandler.post(() -> handler.onLiveEvent(err));
    }

    @Override
    public void onForceIdrFrame(long uid, int channelType) {
        senderManager.forceKeyFrame(SenderManager.SendProfile.find(channelType));
    }

    @Override
    public void onPublicIpChange(String ip, boolean stun) {
        Trace.i(TAG, "public ip " + ip + (stun ? " (stun)" : ""));
    }

    @Override
    public void onPeerNetTypeChange(int type) {
        Trace.i(TAG, "peer net type " + type);
    }

    @Override
    public void onRemotePublishVideo(long uid, ArrayList<Integer> channelTypes) {
        int[] types = new int[channelTypes.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = channelTypes.get(i);
        }
        mainHandler.post(() -> {
            if (autoSubscribeVideo && types.length > 0 && remoteUids.contains(uid)) {
                subscribeVideo(uid, types[0]);
            }
            handler.onRemotePublishVideo(uid, types);
        });
    }

    @Override
    public void onRemoteUnpublishVideo(long uid) {
        mainHandler.post(() -> handler.onRemoteUnpublishVideo(uid));
    }

    @Override
    public void onRemoteSubscribeCallback(ArrayList<RemoteSubscribeLocalInfo> infoList) {
        Trace.i(TAG, "remote subscribes " + infoList);
        // Each stream type a remote user subscribed to has its send profile switched on.
        for (RemoteSubscribeLocalInfo info : infoList) {
            senderManager.enablePublish(true, SenderManager.SendProfile.find(info.getStreamType()));
        }
    }

    @Override
    public void onRemoteUnsubscribeCallback() {
        Trace.i(TAG, "remote unsubscribed");
    }

    // ---- transport for the voice and video senders

    @Override
    public int sendAudioFrame(long channelId, WrappedNativeAudioFrame frame) {
        // Returns 0 when the native engine accepts the frame and -1 otherwise.
        return mediaEngine.sendAudio(frame) ? 0 : -1;
    }

    @Override
    public WrappedNativeAudioFrame getAudioFrame(long channelId, int decodeFrameRate) {
        return mediaEngine.getAudio(channelId, decodeFrameRate);
    }

    @Override
    public void sendVideoPacket(byte[] packet, int length, int videoType, int frameKind, int encodeCostMs,
                                int captureIntervalMs) {
        // The debug video gets each packet first; the packet goes to the native engine only when
        // the debug video does not take it.
        if (!debugVideo.onReceiveVideo(packet, length, videoType, frameKind)) {
            mediaEngine.sendVideo(packet, length, videoType, frameKind, encodeCostMs, captureIntervalMs);
        }
    }

    // ---- voice engine events

    @Override
    public void onDeviceEvent(int code, String message) {
        mainHandler.post(() -> handler.onDeviceEvent(code, message));
    }

    @Override
    public void onReportSpeaker(int activeCount, long[] uids, int[] energies, int mixedEnergy) {
        mainHandler.post(() -> handler.onReportSpeaker(activeCount, uids, energies, mixedEnergy));
    }

    @Override
    public void onAudioMixingEvent(int event) {
        mainHandler.post(() -> handler.onAudioMixingEvent(event));
    }

    @Override
    public void onAudioMixingProgress(AudioMixing mixing) {
        // Position and duration are read before posting, so the handler gets the values from the
        // moment of the callback.
        long position = mixing.getCurrentMs();
        long duration = mixing.getDurationMs();
        mainHandler.post(() -> handler.onAudioMixingProgressUpdated(position, duration));
    }

    @Override
    public void onAudioEffectPlayEvent(int effectId, int event) {
        mainHandler.post(() -> handler.onAudioEffectPlayEvent(effectId, event));
    }

    @Override
    public boolean filterAudioFrame(AudioFrame frame) {
        return handler.onAudioFrameFilter(frame);
    }

    @Override
    public void onAudioEffectPreloaded(int effectId, int status) {
        mainHandler.post(() -> handler.onAudioEffectPreload(effectId, status));
    }

    // ---- statistics monitor

    @Override
    public boolean isSampling() {
        // Samples are taken only while CONNECTED, not while connecting or reconnecting.
        return connectStatus == CONNECTED;
    }

    @Override
    public int fillVideoUids(long[] uids) {
        int count = 0;
        for (long uid : remoteUids) {
            if (count == uids.length) {
                break;
            }
            uids[count++] = uid;
        }
        return count;
    }

    @Override
    public ReceiveStats getVideoRawStats(long uid) {
        return receiverManager.getFrameStats(uid);
    }

    @Override
    public AudioRxInfo getAudioRxInfo(long uid) {
        return mediaEngine.getAudioRxInfo(uid);
    }

    @Override
    public AVSyncStat getAvSyncStat(long uid) {
        return mediaEngine.getAVSyncStat(uid);
    }

    /** filterVideoActive leaves out the users whose video the app muted. */
    @Override
    public void forEachVideoUid(UidConsumer consumer, boolean filterVideoActive) {
        for (long uid : remoteUids) {
            if (!filterVideoActive || !mutedVideoUids.contains(uid)) {
                consumer.accept(uid);
            }
        }
    }

    @Override
    public void addCollectorListener(StatsCollector.CollectorListener listener) {
        collectorListener = listener;
    }

    @Override
    public void addStatsHubListener(StatsHub.StatsHubListener listener) {
        listener.onTraffic(mediaEngine.getSessionTotalSendBytes(), mediaEngine.getSessionTotalRecvBytes());
        NetStatInfo net = mediaEngine.getNetStatInfo();
        long now = SystemClock.elapsedRealtime();
        long packets = net.getAudioTotalPtks();
        long sentBitrate = net.getAudioSendBitrateKbps();
        // The encoded audio is what is sent less its redundant copies, redRate percent on top.
        listener.onAudioTx(now > netStatTs ? (int) ((packets - txAudioPackets) * 1000 / (now - netStatTs)) : 0,
                (int) (sentBitrate * 100 / (100 + net.getRedRate())), sentBitrate);
        net.recycle();
        // The packet count and time are saved so the next call measures only its own interval.
        txAudioPackets = packets;
        netStatTs = now;
    }

    @Override
    public boolean hasPendingSession() {
        // A session is pending while CONNECTING or RECONNECTING.
        return connectStatus == CONNECTING || connectStatus == RECONNECTING;
    }

    @Override
    public void reportSession(SessionStats stats) {
        // A stopped session is reported as onLeaveChannel and any other session as periodic stats;
        // the stop comes from statisticsMonitor.stop in onLeft.
        mainHandler.post(() -> {
            if (stats.isSessionStopped()) {
                handler.onLeaveChannel(stats);
            } else {
                handler.onSessionStats(stats);
            }
        });
    }

    @Override
    public HashSet<Long> getSubscribedUids() {
        // Returns a copy, so the caller's changes do not reach the tracked set.
        return new HashSet<>(subscribedVideoUids);
    }

    // ---- video sender and receiver events

    @Override
    public void onCaptureStarted(boolean success) {
        mainHandler.post(() -> handler.onVideoCapturerStarted(success));
    }

    @Override
    public void onCaptureStopped() {
        mainHandler.post(handler::onVideoCapturerStopped);
    }

    @Override
    public void onCaptureEvent(long sourceId, int code, String msg) {
        mainHandler.post(() -> handler.onDeviceEvent(code, msg));
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] out) {
        // Called directly on the capture path with a new VideoFilterParameter for every frame,
        // because the handler's result decides what happens to that frame.
        return handler.onVideoFrameFilter(frame, out, new VideoFilterParameter());
    }

    @Override
    public boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame frame, boolean captured) {
        return handler.onVideoFrameFilter(frame, captured);
    }

    @Override
    public void onFirstFrame(long senderId) {
        Trace.i(TAG, "first video frame sent by " + senderId);
    }

    /** The send bitrate the encoder now targets, told to the media engine with the send size. */
    @Override
    public void setBitrate(int bitrate) {
        // The size and frame rate come from the current local profile, sent together with the new
        // bitrate.
        VideoFormat format = senderManager.getCurrentLocalProfile();
        mediaEngine.setVideoRealInfo(bitrate, format.width, format.height, format.frameRate);
    }

    @Override
    public void onSnapshot(long id, boolean success, String path) {
        mainHandler.post(() -> handler.onTakeSnapshotResult(id, success, path));
    }

    @Override
    public void onFrameResolutionChanged(long id, int width, int height, int rotation) {
        mainHandler.post(() -> handler.onVideoFrameResolutionChanged(id, width, height, rotation));
    }

    @Override
    public void onRenderFps(long id, int fps) {
        // The flag is read on each call, so changing it with setParameters takes effect at once.
        if (getBoolean("key_video_fps_reported")) {
            mainHandler.post(() -> handler.onVideoFpsReported(id, fps));
        }
    }

    @Override
    public void onFirstFrameRendered(long id) {
        mainHandler.post(() -> handler.onFirstVideoFrameRendered(id));
    }

    @Override
    public void onFrameReceived(long id) {
        // Adds an AudioFrameEvent with 1 for every received-frame notice.
        ReportInitializer.addEvent(new AudioFrameEvent(1));
    }

    @Override
    public void onBufferFull(long id) {
        // The native jitter buffer is reset for that user when the receiver's buffer is full.
        mediaEngine.resetVideoJitter(id);
    }

    @Override
    public void onCodecMismatch(long id, int videoType) {
        // The debug video may take the key-frame request; if it does not, the native engine asks
        // the sender for a key frame.
        if (!debugVideo.requestRemoteKeyFrame(videoType)) {
            mediaEngine.requestKeyFrame(id, videoType);
        }
    }

    @Override
    public void onSnapshotTaken(long id, boolean success, String path) {
        mainHandler.post(() -> handler.onTakeSnapshotResult(id, success, path));
    }

    @Override
    public void onResolutionChanged(long id, int width, int height, int rotation) {
        mainHandler.post(() -> handler.onVideoFrameResolutionChanged(id, width, height, rotation));
    }

    @Override
    public void onFirstFrameReadyForDecoder(long id) {
        mainHandler.post(() -> handler.onFirstVideoFrameAvailable(id));
    }

    // ---- local recording

    @Override
    public boolean canRecord(long uid, long handle) {
        // The voice engine registers AV recording under the name adjustAudioMixingPosition.
        boolean video = config != null && uid == config.userId
                ? senderManager.tryAttachSession(handle) : receiverManager.bindSender(uid, handle);
        // A user whose video can't be recorded gets no audio recording either; a stop (0) ends both.
        return (video || handle == 0) && voiceEngine.adjustAudioMixingPosition(uid, handle) && video;
    }

    @Override
    public boolean enableAudioRecord(long handle) {
        // ... and audio recording under the name muteRemoteAudio.
        return voiceEngine.muteRemoteAudio(handle, true);
    }

    @Override
    public void onAVRecordingStart(long uid, String filePath) {
        mainHandler.post(() -> handler.onAVRecordingStart(uid, filePath));
    }

    @Override
    public void onAudioRecordingStart(String filePath) {
        mainHandler.post(() -> handler.onAudioRecordingStart(filePath));
    }

    @Override
    public void onAVRecordingCompletion(long uid, String filePath) {
        mainHandler.post(() -> handler.onAVRecordingCompletion(uid, filePath));
    }

    @Override
    public void onAudioRecordingCompletion(String filePath) {
        mainHandler.post(() -> handler.onAudioRecordingCompletion(filePath));
    }

    @Override
    public void onLowStorage(long availableSize) {
        mainHandler.post(() -> handler.onLowStorageSpaceWarning(availableSize));
    }
}
