/*
 * Wraps one native media engine from the nrtc_sdk library, which Java reaches only through the
 * handle held in engineHandle. The expected order is loadLibrary, initialize (creates the handle),
 * login (joins a session), then media, QoS and statistics calls, then logout and dispose (frees
 * the handle). Every instance call synchronizes on one lock. Each checks the initialized flag or
 * the logined flag before passing the handle to native code, and otherwise returns a fallback
 * value. Disposing while logged in is deferred: dispose sends a logout, then a background thread
 * retries dispose every 50 ms until the login flag clears or 2 seconds pass. Static volatile
 * fields carry logout and login timing that every instance shares.
 */
package com.netease.nrtc.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.nrtc.ReportInitializer;
import com.netease.nrtc.event.quality.QualityEvent;
import com.netease.nrtc.monitor.NetDetectMonitor;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.stats.RTCStats;
import com.netease.nrtc.stats.RemoteClientStats;
import com.netease.nrtc.stats.VideoJitterStats;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * C++ engine wrapper.
 */
public class NEMediaEngine {
    /** 登录前等待底层退出的最长时间 (ms) */
    private static long logoutWaitMs = 200;
    /** 记录登出时刻 */
    public static volatile long logoutTimestamp = 0;
    /** 记录登录时刻 */
    public static volatile long loginTimestamp = 0;
    /**
     * Handed to nativeCreate during initialize. It receives onLogoutFinished when logout finds no
     * session or when a deferred dispose times out, and it is null-checked before each call.
     */
    private NEMediaEngineSink sink;
    /** 底层是否彻底退出 */
    public static volatile boolean logoutFinished = true;
    /**
     * initialized, logined, loginAttempted and logoutInProgress are read and written only under
     * lock, so no native call runs on a handle that dispose has freed.
     */
    @GuardedBy("lock") private boolean  initialized = false;
    /**
     * Set from the nativeLogin result and by setLoggedIn. It gates media send and receive,
     * subscriptions and most statistics, and dispose will not free the engine while it is true.
     */
    private AtomicBoolean logined = new AtomicBoolean(false);
    /**
     * Set by any login that reached nativeLogin, whether it succeeded or failed, and cleared by
     * logout. It gates relogin and getSessionInfo.
     */
    private AtomicBoolean loginAttempted = new AtomicBoolean(false);
    /**
     * Set after logout has called nativeLogout, so that dispose's repeated logout calls do not
     * call the native logout again. The next login and initialize clear it.
     */
    private AtomicBoolean logoutInProgress = new AtomicBoolean(false);
    /**
     * Every native call that takes engineHandle is made while holding this lock, so none of them
     * can run at the same time as nativeDispose or see the handle half-reset.
     */
    private final Object lock = new Object();
    /**
     * Non-null only while a dispose checker is running, which also keeps startDisposeChecker from
     * starting a second one.
     */
    private Handler disposeHandler;
    /**
     * Zero before initialize, after a failed create, and after nativeDispose.
     */
    private long engineHandle;

    /**
     * Only stores the sink. No native work happens until initialize.
     */
    public NEMediaEngine(NEMediaEngineSink sink) {
        this.sink = sink;
    }

    /**
     * Static and needs no engine handle, but the library must already be loaded through
     * loadLibrary.
     */
    public static int version() {
        return nativeVersion();
    }

    /**
     * Loads nrtc_sdk, which holds the natives of this class and of the voice, video, detect and
     * record engines. Call before any of them.
     */
    public static void loadLibrary() {
        LibraryUtils.loadLibrary("nrtc_sdk");
    }

    /** The native engine, which the voice engine attaches to; 0 when none. */
    public long getNativeHandle() {
        // Reading under the lock means a completed dispose, which sets the handle to 0, is always
        // seen.
        synchronized (lock) {
            return engineHandle;
        }
    }

    /**
     * Initialize the engine
     *
     * @return true : succ. others failed.
     */
    public boolean initialize() {

        // Calling initialize again while initialized returns true without creating a second
        // engine. The three flags are reset before the create, so an engine reinitialized after
        // dispose starts logged out with no logout pending.
        synchronized (lock) {

            if (!initialized) {
                // Trace.CreateTrace is balanced by Trace.ReturnTrace: right below when the create
                // fails, and in dispose when the handle is freed.
                Trace.CreateTrace();
                logined.set(false);
                loginAttempted.set(false);
                logoutInProgress.set(false);
                // createEngine returns 0 only when nativeCreate gave a non-zero handle.
                initialized = (createEngine(sink) == 0);
                Trace.i("NEMediaEngine", "net engine init -> " + initialized);
                if (!initialized) {
                    Trace.ReturnTrace();
                }
            } else {
                Trace.i("NEMediaEngine", "net engine is already init!");
            }

            return initialized;

        }

    }


    /**
     * dispose the engine
     *
     * @return true : done. false: dispose still pending.
     */
    public boolean dispose() {

        // Disposing is two-phase when a session is live. For example, while logged in the first
        // call starts the checker, sends the logout and returns false. Every 50 ms the checker
        // calls dispose again, and once logined is false that call frees the handle and returns
        // true.
        synchronized (lock) {
            if (initialized) {
                // disposing if needed.
                if (logined.get()) {
                    // start timer
                    startDisposeChecker();
                    // logout.
                    logout(0,0,0);
                } else {
                    // Reached only when no session is logged in. The handle is zeroed immediately
                    // so that later calls and getNativeHandle see no engine.
                    int res = nativeDispose(engineHandle);
                    engineHandle = 0;
                    Trace.i("NEMediaEngine", "dispose result " + res);
                    Trace.ReturnTrace();
                    initialized = false;
                }

            } else {
                Trace.w("NEMediaEngine", "dispose warning, not initialized!");
            }

            // Returns true both when the engine was freed just now and when it was never
            // initialized.
            return !initialized;
        }

    }

    /**
     * Called only from dispose, with the lock held. It starts a dedicated HandlerThread named
     * nrtc_check and posts two tasks to it: a poll that repeats every 50 ms and a one-shot timeout
     * after 2000 ms.
     */
    private void startDisposeChecker() {

        if (disposeHandler == null) {

            Trace.i("NEMediaEngine", "net engine dispose checker start");
            HandlerThread thread = new HandlerThread("nrtc_check");
            thread.start();
            disposeHandler = new Handler(thread.getLooper());
            disposeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // check if disposed.
                    boolean disposed = dispose();
                    // While dispose is still pending, the same runnable re-posts itself 50 ms
                    // later. Once dispose succeeds, quitting the looper drops the pending timeout
                    // task, and clearing the handler lets a later dispose start a new checker.
                    if (!disposed) {
                        // repost
                        disposeHandler.postDelayed(this, 50);
                    } else {
                        // finish timer
                        disposeHandler.getLooper().quit();
                        disposeHandler = null;
                    }
                }
            }, 50);

            // start timeout condition.
            disposeHandler.postDelayed(() -> onDisposeTimeout(), 2000);

        }

    }

    /**
     * Tells the sink that logout has finished, tries dispose once more, then stops all further
     * polling by quitting the checker thread's looper.
     */
    private void onDisposeTimeout() {
        Trace.w("NEMediaEngine", "net dispose timeout!");
        if (sink != null) {
            sink.onLogoutFinished();
        }
        dispose();
        disposeHandler.getLooper().quit();
        disposeHandler = null;
    }

    /**
     * Ignored when the engine is not initialized, so a late call after dispose cannot mark a freed
     * engine as logged in. Clearing the flag while a dispose is pending lets the checker's next
     * poll free the engine.
     */
    public void setLoggedIn(boolean set) {
        synchronized (lock) {
            if (initialized) {
                logined.set(set);
            }
        }
    }

    /**
     * Join the room.
     *
     * @return true : OK. others failed.
     */
    public boolean login(NEMediaEngineConfig config, LoginExtraConfig extraConfig) {

        // Returns the resulting logined value. A call while already logged in returns true without
        // reaching native code, and a call on an uninitialized engine returns false.
        synchronized (lock) {
            if (initialized) {
                if (logined.get()) {
                    Trace.w("NEMediaEngine", "login warning, already logined!");
                } else {
                    Trace.d("NEMediaEngine", "login -> " + config.toString());

                    // 计算空跑时间
                    int cost = (int) (NEMediaEngine.loginTimestamp - NEMediaEngine.logoutTimestamp);
                    if (cost > 0) {
                        NetDetectMonitor.report(NetDetectMonitor.coastTimeKey, cost);
                        Trace.i("NEMediaEngine", "pre login out coast time :  " + cost);
                    }

                    // 检查底层是否已经退出，最长等待 logoutWaitMs
                    if (!logoutFinished) {
                        // This spins without sleeping while holding the lock, rereading the
                        // volatile flag so it sees a write from another thread. It is capped by
                        // logoutWaitMs, and afterwards the flag is forced to true whatever the
                        // outcome.
                        long ts = SystemClock.elapsedRealtime();
                        while (SystemClock.elapsedRealtime() - ts < logoutWaitMs) {
                            if (logoutFinished) {
                                break;
                            }
                        }
                        Trace.w("NEMediaEngine", "login warning, logout may finish , wait time :" + (SystemClock.elapsedRealtime() - ts) + " ms , finish : " + logoutFinished);
                        logoutFinished = true;
                    }

                    int engineRet = nativeLogin(engineHandle, config, extraConfig);
                    // These two flags change even when nativeLogin fails, so relogin and
                    // getSessionInfo become available after a failed attempt.
                    logoutInProgress.set(false);
                    loginAttempted.set(true);
                    logined.set(engineRet == 0);
                    if (engineRet == 0) {
                        // Only a successful native login marks the native side as active, so a
                        // failed login does not make the next login wait.
                        logoutFinished = false;
                    }
                }
            } else {
                Trace.e("NEMediaEngine", "login error, not initialized!");
            }

            return logined.get();

        }
    }

    /**
     * logout.
     */
    public void logout(int penetrateNeeded, int logoutHoldTimeS, int report_delay_time_s) {

        synchronized (lock) {
            if (initialized) {

                if (logined.get()) {
                    // This runs at most once per session. The logined flag stays true after it;
                    // while the engine is initialized, only setLoggedIn(false) clears that flag,
                    // and that is what lets a pending dispose finish.
                    if (!logoutInProgress.get()) {
                        Trace.i("NEMediaEngine", "logout, freeze:" + penetrateNeeded + ", gap:" + logoutHoldTimeS + ", timeout:" + report_delay_time_s);
                        // The timestamp is taken before the native logout call, so the idle time
                        // that login later measures includes that call.
                        logoutTimestamp = SystemClock.elapsedRealtime();
                        nativeLogout(engineHandle, penetrateNeeded, logoutHoldTimeS, report_delay_time_s);
                        Trace.i("NEMediaEngine", "logout -> OK");
                        logoutInProgress.set(true);
                        // Clearing this stops relogin and getSessionInfo from using the session as
                        // soon as logout begins.
                        loginAttempted.set(false);
                    }
                } else {
                    Trace.w("NEMediaEngine", "logout warning, not logined!");
                    // With no session to end, the sink is told at once, so a caller waiting for
                    // onLogoutFinished is not left hanging.
                    if (sink != null) {
                        sink.onLogoutFinished();
                    }
                }
            } else {
                Trace.w("NEMediaEngine", "logout warning, not initialized!");
            }
        }
    }

    /**
     * reconnect .
     *
     * @return true : OK. others failed.
     */
    public boolean relogin() {
        synchronized (lock) {
            boolean ret = false;
            // Requires a login attempt with no logout since, but not a successful one, so this can
            // retry after a failed login. Otherwise it returns false without a native call.
            if (initialized && loginAttempted.get() && !logoutInProgress.get()) {

                int res = nativeRelogin(engineHandle);

                Trace.i("NEMediaEngine", "relogin -> " + res);
                ret = res == 0;
            }

            return ret;
        }
    }

    /**
     * Send a video frame
     *
     * @param data      YUV data
     * @param frameRate frame rate
     * @param width     width
     * @param height    height
     * @param rotation  the current rotation degree
     * @param status    camera status
     * @return true : OK. others failed.
     */
    public boolean sendVideo(byte[] data, int frameRate, int width, int height, int rotation, int status) {

        boolean ret = false;
        // The native call runs under lock and is gated by the logined flag, so frames sent when
        // not logged in are dropped and return false.
        synchronized (lock) {
            if (logined.get()) {
                // A native result of 0 means the frame was accepted.
                ret = nativeSendVideo(engineHandle, data, frameRate, width, height, rotation, status) == 0;
            }
        }
        return ret;
    }

    /**
     * Get raw audio frame
     *
     * @return raw audio frame
     */
    public WrappedNativeAudioFrame getAudio(long uid, int millis) {
        // Returns the native frame, or null when not logged in, so callers must handle null.
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetAudio(engineHandle, uid, millis);
            } else {
                Trace.e("NEMediaEngine", "get audio err , not login");
            }
        }
        return null;
    }

    /**
     * Send a audio frame
     */
    public boolean sendAudio(WrappedNativeAudioFrame frame) {

        // Like sendVideo, a frame sent while not logged in is dropped and false is returned.
        boolean ret = false;
        synchronized (lock) {
            if (logined.get()) {
                ret = nativeSendAudio(engineHandle, frame) == 0;
            }
        }
        return ret;
    }

    /**
     * 从进入会议到现在一共上行的音视频数据量
     */
    public long getSessionTotalSendBytes() {
        // Gated by initialized rather than logined, so the count can still be read after logout
        // and until dispose. It is 0 when the engine is not initialized.
        synchronized (lock) {
            long ret = 0;
            if (initialized) {
                ret = nativeGetSessionTotalSendBytes(engineHandle);
            }
            return ret;
        }
    }

    /**
     * 从进入会议到现在一共下行的音视频数据量
     */
    public long getSessionTotalRecvBytes() {
        synchronized (lock) {
            long ret = 0;
            // Same gating as the send counter: readable after logout, and 0 when not initialized.
            if (initialized) {
                ret = nativeGetSessionTotalRecvBytes(engineHandle);
            }
            return ret;
        }
    }

    /**
     * @param fpsQos true to set rtc mode (2). otherwise, live mode (1).
     * @return true : OK. others failed.
     */
    public boolean setRtcMode(boolean fpsQos) {
        synchronized (lock) {
            if (initialized) {
                // fpsQos true sends mode 2 and false sends mode 1, and the same number is logged.
                Trace.i("NEMediaEngine", "set rtc mode " + (fpsQos ? 2 : 1));
                return nativeSetMode(engineHandle, fpsQos ? 2 : 1) == 0;
            }
            Trace.w("NEMediaEngine", "set rtc mode warning");
            return false;
        }
    }

    /**
     * set audience
     *
     * @param audienceMode is audience mode
     * @return true : OK. others failed.
     */
    public boolean setAudience(boolean audienceMode) {

        synchronized (lock) {
            // Needs only initialization, so audience mode can be set before login.
            if (initialized) {
                Trace.i("NEMediaEngine", "set audience " + audienceMode);
                return nativeSetAudience(engineHandle, audienceMode) == 0;
            }
            Trace.w("NEMediaEngine", "set audience warning");
            return false;
        }

    }

    /**
     * 设置当前网络类型
     *
     * @return true : OK. others failed.
     */
    public boolean setNetType(int netType) {
        // Logged before taking the lock, so the request shows in the trace even when it fails for
        // lack of initialization. The app-level type is converted with
        // NetCodeConverter.toEngineNetType before the native call.
        Trace.i("NEMediaEngine", "set net type:" + netType);
        synchronized (lock) {
            if (initialized) {
                return nativeSetNetType(engineHandle, NetCodeConverter.toEngineNetType(netType)) == 0;
            } else {
                Trace.e("NEMediaEngine", "set net type error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 根据上行 rtt 和带宽切换音频编码码率
     */
    public boolean setAudioBitrateRttThreshold(int thresholdMax, int thresholdMin, int rttMax, int rttMin) {
        // Logged outside the lock. The four values reach native code unchanged and in the same
        // order.
        Trace.i("NEMediaEngine", "set audio bitrate threshold and rtt, max:" + thresholdMax + " kbps, min:" + thresholdMin
            + " kbps, rtt_max:" + rttMax + ", rtt_min:" + rttMin);
        synchronized (lock) {
            if (initialized) {
                return nativeSetAudioBitrateRttThreshold(engineHandle, thresholdMax, thresholdMin, rttMax, rttMin) == 0;
            } else {
                Trace.e("NEMediaEngine", "set audio bitrate and rtt error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 根据上行带宽切换视频分辨率
     */
    public boolean setVideoBitrateThreshold(int thresholdMax, int thresholdMin) {
        Trace.i("NEMediaEngine", "set video bitrate threshold, max:" + thresholdMax
            + " kbps, min:" + thresholdMin + " kbps");
        synchronized (lock) {
            if (initialized) {
                // The two thresholds reach native code unchanged, and a native result of 0 means
                // success.
                return nativeSetVideoBitrateThreshold(engineHandle, thresholdMax, thresholdMin) == 0;
            } else {
                Trace.e("NEMediaEngine", "set video bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 根据cpu占用率阈值切换视频分辨率
     */
    public boolean setEncodeUsageThresholdPercent(int high, int low) {
        synchronized (lock) {
            if (initialized) {
                // Here any result of 0 or more counts as success, unlike the other setters, which
                // accept only 0.
                return nativeSetEncodeUsageThresholdPercent(engineHandle, high, low) >= 0;
            } else {
                Trace.e("NEMediaEngine", "set setHighEncodeUsageThresholdPercent error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 设置旁路推流地址
     */
    public boolean setLiveUrl(String url) {
        synchronized (lock) {
            if (initialized) {
                // The URL is passed through unchanged. Success needs only initialization, not
                // login.
                return nativeSetLiveUrl(engineHandle, url) == 0;
            } else {
                Trace.e("NEMediaEngine", "set live url error, not initialized!");
                return false;
            }
        }
    }

    public SessionInfo getSessionInfo() {
        synchronized (lock) {
            // This is gated by loginAttempted, not logined. Session info is read even after a
            // failed login, up until logout or dispose.
            if (initialized && loginAttempted.get()) {
                return nativeGetSessionInfo(engineHandle);
            }
        }
        // Reached when the engine is not initialized or no login has been attempted.
        return SessionInfo.obtain();
    }

    /**
     * 设置音视频 qos 参数
     *
     * @param videoEncodeMode 视频编码模式
     * @param videoEncodeCodec 视频编码类型
     * @param net 网络类型
     * @param profile 优化模式
     * @param bfb 全频带音频
     * @param videoBitrateMode 视频码率控制模式
     * @param turnOffVideo 关视频策略
     * @param minKeepAudioMode 透传最低1路音频
     * @param musicQosRollback 为 true 时音频 profile 使用 0
     * @param arqmode 重传模式
     * @param framerate 帧率
     */
    public boolean setQosParams(int videoEncodeMode, int videoEncodeCodec, int net, int profile,
                                boolean bfb, int videoBitrateMode, int turnOffVideo,
                                int minKeepAudioMode, boolean musicQosRollback, int arqmode, int framerate) {
        Trace.i("NEMediaEngine", "set qos, video encode mode："+ videoEncodeMode +
            ", video encode codec:" + videoEncodeCodec +
            ", net:" + net + ", audio profile:" + profile +
            ", audio fullBand:" + bfb + ", video bitrate mode:" + videoBitrateMode +
            ", turn off video: " + turnOffVideo + ", min keep audio mode: " + minKeepAudioMode +
            ", music qos rollback: " + musicQosRollback + ", arq mode: " + arqmode + ", frame rate: " + framerate);
        // For example, profile 3 with musicQosRollback true sends audio profile 0. The rollback
        // flag itself is not passed to native code, and net is converted to the engine's net type.
        int audioProfile = profile;
        if (musicQosRollback) {
            audioProfile = 0;
        }
        synchronized (lock) {
            if (initialized) {
                return nativeSetQosParams(engineHandle, videoEncodeMode, videoEncodeCodec,
                    NetCodeConverter.toEngineNetType(net), audioProfile, bfb,
                    videoBitrateMode, turnOffVideo, minKeepAudioMode, arqmode, framerate) == 0;
            } else {
                Trace.e("NEMediaEngine", "set video qos params error, not initialized!");
                return false;
            }
        }
    }

    /**
     * A non-positive native result and an uninitialized engine both give 800. For example, a
     * native result of -1 becomes 800, while 600 is returned as is. netType is converted before
     * the call.
     */
    public int getVideoDefaultBitrate(PublishVideoProfile param, int netType) {
        synchronized (lock) {
            if (initialized) {
                int result = nativeGetVideoDefaultBitrate(engineHandle, param, NetCodeConverter.toEngineNetType(netType));
                if (result <= 0) {
                    Trace.e("NEMediaEngine", "get video default bitrate internal error!!!!");
                    result = 800;
                }
                return result;
            } else {
                Trace.e("NEMediaEngine", "get video default bitrate error, not initialized!");
                return 800;
            }
        }
    }

    /**
     * Both a non-positive native result and an uninitialized engine fall back to level 1. For
     * example, a native result of 0 becomes 1, while 2 is returned as is.
     */
    public int getLowStreamPublishResolutionLevel(int netType) {
        synchronized (lock) {
            if (initialized) {
                int result = nativeGetLowStreamPublishResolutionLevel(engineHandle, netType);
                if (result <= 0) {
                    Trace.e("NEMediaEngine", "get low stream publish internal error!!!!");
                    result = 1;
                }
                return result;
            } else {
                Trace.e("NEMediaEngine", "get low stream publish error, not initialized!");
                return 1;
            }
        }
    }

    /**
     * The int bitrate is widened to the native long parameter. fps goes to the native parameter
     * named fpsQos.
     */
    public boolean setVideoRealInfo(int bitrate, int width, int height, int fps) {
        synchronized (lock) {
            if (initialized) {
                return nativeSetVideoRealInfo(engineHandle, bitrate, width, height, fps) == 0;
            } else {
                Trace.e("NEMediaEngine", "set video real bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * Get statistics of remote client.
     *
     * @param uid remote uid
     * @return statistics
     */
    public RemoteClientStats getUserStats(long uid) {
        // When not logged in, this returns RemoteClientStats.obtain() without any native call.
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetUserStats(engineHandle, uid);
            } else {
                return RemoteClientStats.obtain();
            }
        }
    }

    /**
     * Get video jitter buffer stats
     *
     * @param uid remote uid
     * @return jitter stats
     */
    public VideoJitterStats getVideoJitterBufferStats(long uid) {
        // When not logged in, this returns VideoJitterStats.obtain() instead of querying the
        // engine.
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetVideoJitterBufferStats(engineHandle, uid);
            } else {
                return VideoJitterStats.obtain();
            }
        }
    }

    /**
     * When not logged in, this returns NetStatInfo.obtain() instead of querying the engine.
     */
    public NetStatInfo getNetStatInfo() {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetNetStatInfo(engineHandle);
            } else {
                return NetStatInfo.obtain();
            }
        }
    }

    /**
     * Request local video key frame
     *
     * @return true : OK. others failed.
     */
    public boolean requestKeyFrame(long uid, int streamType) {

        // Logged before the login check, so even rejected requests appear in the trace.
        Trace.i("NEMediaEngine", "request key frame:" + uid + " , type : " + streamType);

        synchronized (lock) {
            if (logined.get()) {
                return nativeRequestKeyFrame(engineHandle, uid, streamType) == 0;
            } else {
                Trace.e("NEMediaEngine", "request key frame error, not logined!");
                return false;
            }
        }

    }

    /**
     * Does nothing when not logged in. A null native result is replaced by an RTCStats over an
     * empty map, so an event is always built: transmit stats go into the QualityEvent with time
     * and rtt, receive stats are added through setStats, and the event is queued with
     * ReportInitializer.addEvent.
     */
    public void reportOnceStats(long time, long rtt) {
        synchronized (lock) {
            if (logined.get()) {
                RTCStats netTxStats = nativeGetOnceNetStatInfo(engineHandle);
                if (netTxStats == null) {
                    Trace.w("NEMediaEngine", "get net tx stat error");
                    netTxStats = new RTCStats(Collections.emptyMap());
                }

                RTCStats netRxStats = nativeGetOnceUserStats(engineHandle);
                if (netRxStats == null) {
                    Trace.w("NEMediaEngine", "get net rx stat error");
                    netRxStats = new RTCStats(Collections.emptyMap());
                }
                QualityEvent event = new QualityEvent(time, rtt, netTxStats);
                event.setStats(netRxStats);
                ReportInitializer.addEvent(event);
            }
        }
    }

    /**
     * Get audio receive statistics, only works after login.
     *
     * @return AudioRxInfo statistics of AudioReceiving
     */
    public AudioRxInfo getAudioRxInfo(long uid) {
        // When not logged in, this returns AudioRxInfo.obtain() without any native call.
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetAudioRxInfo(engineHandle, uid);
            } else {
                return AudioRxInfo.obtain();
            }
        }
    }

    /**
     * Get av sync, only works after login.
     *
     * @return AVSyncStat audio/video sync statistics
     */
    public AVSyncStat getAVSyncStat(long uid) {
        // When not logged in, this returns AVSyncStat.obtain() without any native call.
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetAVSyncStat(engineHandle, uid);
            } else {
                return AVSyncStat.obtain();
            }
        }
    }

    /**
     * set audio codec
     * @return true : OK. others failed.
     */
    public boolean setAudioCodecType(int type) {

        synchronized (lock) {
            if (initialized) {
                // The codec type is passed through unconverted. Only initialization is required.
                return nativeSetAudioCodecType(engineHandle, type) == 0;
            } else {
                Trace.e("NEMediaEngine", "set audio codec error, not initialized!");
                return false;
            }
        }

    }
    /**
     * Set audio quality
     *
     * @return true : OK. others failed.
     */
    public boolean setAudioQualityMode(int audioProfile) {

        synchronized (lock) {
            if (initialized) {
                // The profile is converted with NetCodeConverter.toEngineSampleRate before it
                // reaches native code.
                return nativeSetAudioQualityMode(engineHandle, NetCodeConverter.toEngineSampleRate(audioProfile)) == 0;
            } else {
                Trace.e("NEMediaEngine", "set audio quality error, not initialized!");
                return false;
            }
        }

    }

    /**
     * Set audio bitrate
     *
     * @param audioBitrate : Audio bitrate with kbps unit
     * @return true : OK. others failed.
     */
    public boolean setAudioBitrate(int audioBitrate) {

        synchronized (lock) {
            if (initialized) {
                // The kbps value reaches native code unchanged.
                return nativeSetAudioBitrate(engineHandle, audioBitrate) == 0;
            } else {
                Trace.e("NEMediaEngine", "set audio bitrate error, not initialized!");
                return false;
            }
        }

    }

    /**
     * Reset video jitter
     *
     */
    public void resetVideoJitter(long uid) {
        // Stopping and then starting the same uid's jitter state restarts its video receiving.
        // This is gated by initialized, unlike start and stop, which need login, and both native
        // results are ignored.
        Trace.i("NEMediaEngine", "reset video jitter:" + uid);
        synchronized (lock) {
            if (initialized) {
                nativeSetVideoJitterState(engineHandle, uid, false);
                nativeSetVideoJitterState(engineHandle, uid, true);
            }
        }
    }

    /**
     * Stop video jitter
     *
     */
    public boolean stopVideoReceiving(long uid) {
        Trace.i("NEMediaEngine", "stop video receiving:" + uid);
        synchronized (lock) {
            boolean res = false;
            // Returns true only when the native stop returns 0. It returns false without a native
            // call when not logged in.
            if (logined.get()) {
                res = nativeSetVideoJitterState(engineHandle, uid, false) == 0;
                Trace.i("NEMediaEngine", "stop video receiving res:" + res);
            } else {
                Trace.e("NEMediaEngine", "stop video receiving error, not logined!");
            }
            return res;
        }
    }

    /**
     * Start video jitter
     *
     */
    public boolean startVideoReceiving(long uid) {
        Trace.i("NEMediaEngine", "start video receiving:" + uid);
        synchronized (lock) {
            boolean res = false;
            // Returns true only when the native start returns 0. It returns false without a native
            // call when not logged in.
            if (logined.get()) {
                res = nativeSetVideoJitterState(engineHandle, uid, true) == 0;
                Trace.i("NEMediaEngine", "start video receiving res:" + res);
            } else {
                Trace.e("NEMediaEngine", "start video receiving error, not logined!");
            }
            return res;
        }
    }

    /**
     * 发布本端视频流
     */
    public int publishVideo(ArrayList<PublishVideoProfile> profiles) {
        synchronized (lock) {
            if (logined.get()) {
                // Returns the native result unchanged. When not logged in, it returns -1 and
                // passes -300000 as the code argument to Trace.e.
                return nativePublishVideo(engineHandle, profiles);
            } else {
                final long reportCode = -300000L;
                Trace.e("NEMediaEngine", reportCode, "publish video error, not logined!");
                return -1;
            }
        }
    }

    /**
     * 取消本端视频流的发布
     * @return 0 成功 其他失败
     */
    public int unpublishVideo() {
        synchronized (lock) {
            if (logined.get()) {
                // Same gating and -1 result as publishVideo.
                return nativeUnpublishVideo(engineHandle);
            } else {
                final long reportCode = -300000L;
                Trace.e("NEMediaEngine", reportCode, "un publish video error, not logined!");
                return -1;
            }
        }
    }

    /**
     * 订阅远端视频流
     * @return 0 成功 其他失败
     */
    public int subscribeVideo(long uid, int videoQuality) {
        synchronized (lock) {
            if (logined.get()) {
                // The uid and quality reach native code unchanged. When not logged in, it returns
                // -1 without a native call.
                return nativeSubscribeVideo(engineHandle, uid, videoQuality);
            } else {
                final long reportCode = -300000L;
                Trace.e("NEMediaEngine", reportCode, "subscribe video error, not logined! uid = " + uid);
                return -1;
            }
        }
    }

    /**
     * 取消订阅远端视频流
     * @return 0 成功 其他失败
     */
    public int unsubscribeVideo(long uid) {
        synchronized (lock) {
            if (logined.get()) {
                // When not logged in, it returns -1 without a native call, and the uid is included
                // in the error trace.
                return nativeUnsubscribeVideo(engineHandle, uid);
            } else {
                final long reportCode = -300000L;
                Trace.e("NEMediaEngine", reportCode, "un subscribe video error, not logined! uid = " + uid);
                return -1;
            }
        }
    }

    /**
     * 批量订阅活跃流的音频
     * @return 0 成功 其他失败
     */
    public int subscribeActiveAudio() {
        synchronized (lock) {
            if (logined.get()) {
                // Same gating and -1 result as the other subscription calls.
                return nativeSubscribeActiveAudio(engineHandle);
            } else {
                final long reportCode = -300000L;
                Trace.e("NEMediaEngine", reportCode, "subscribe active audio error, not logined!");
                return -1;
            }
        }
    }

    /**
     * 批量取消订阅活跃流的音频
     * @return 0 成功 其他失败
     */
    public int unsubscribeActiveAudio() {
        synchronized (lock) {
            if (logined.get()) {
                // Same gating and -1 result as subscribeActiveAudio.
                return nativeUnsubscribeActiveAudio(engineHandle);
            } else {
                final long reportCode = -300000L;
                Trace.e("NEMediaEngine", reportCode, "un subscribe active audio error, not logined!");
                return -1;
            }
        }
    }

    /**
     * set native engine log level
     */
    public void setLogLevel(int level) {
        synchronized (lock) {
            if (initialized) {
                // The native return value is discarded. Before initialization this call does
                // nothing.
                nativeSetLogLevel(engineHandle, level);
            }
        }
    }

    /**
     * 设置新的 config
     */
    public void setNewConfig(NEMediaEngineConfig config) {
        synchronized (lock) {
            if (initialized) {
                // Needs only initialization, not login. Before initialization it does nothing.
                nativeSetNewConfig(engineHandle, config);
            }
        }
    }

    // NATIVE calls.

    private int createEngine(NEMediaEngineSink sink) {
        // Called only from initialize, under the lock. The handle is stored even when it is 0, and
        // 0 is mapped to -1 so that initialize reports failure.
        engineHandle = nativeCreate(sink);
        if (engineHandle == 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Must return 0 on failure, since createEngine treats 0 as no engine.
     */
    private native long nativeCreate(NEMediaEngineSink sink);

    /**
     * Called only from dispose, and only when not logged in.
     */
    private native int nativeDispose(long engineHandle);

    /**
     * Returns 0 on success, which login uses to set logined.
     */
    private native int nativeLogin(long engineHandle,
                                   NEMediaEngineConfig config,
                                   LoginExtraConfig extraConfig);

    private native int nativeRelogin(long   engineHandle);

    private native int nativeLogout(long   engineHandle,
                                    int  penetrateNeeded,
                                    int  logoutHoldTimeS,
                                    int  report_delay_time_s);

    private native int nativeSendVideo(long engineHandle,
                                       byte[] data,
                                       int frameRate,
                                       int width,
                                       int height,
                                       int rotation,
                                       int status);

    /**
     * The ssrc parameter receives the uid passed to getAudio.
     */
    private native WrappedNativeAudioFrame nativeGetAudio(long   engineHandle, long ssrc, int  millis);

    private native int nativeSendAudio(long   engine, WrappedNativeAudioFrame frame);

    private native int nativeSetMode(long   engine, int mode);

    private native int nativeSetAudience(long   engine, boolean isAudience);

    private native int nativeSetNetType(long   engine, int netType);

    private native int nativeSetAudioBitrateRttThreshold(long engine, int thresholdMax, int thresholdMin, int rttMax, int rttMin);

    private native int nativeSetVideoBitrateThreshold(long engine, int thresholdMax, int thresholdMin);

    private native int nativeSetEncodeUsageThresholdPercent(long engine, int high, int low);

    private native int nativeSetLiveUrl(long engine, String url);

    /**
     * Called only from getSessionInfo, after a login attempt.
     */
    private native SessionInfo nativeGetSessionInfo(long engine);

    private native int nativeSetQosParams(long engine, int videoEncodeMode, int videoEncodeCodec,
        int net, int params, boolean bfb, int videoBitrateMode, int turnOffVideo,
        int minKeepAudioMode, int arqMode, int framerate);

    private native int nativeGetVideoDefaultBitrate(long engine, PublishVideoProfile profile, int net);

    private native int nativeGetLowStreamPublishResolutionLevel(long engine, int netType);

    private native int nativeSetVideoRealInfo(long engine, long bitrate, int width, int height, int fpsQos);

    private native RemoteClientStats nativeGetUserStats(long engine, long uid);

    private native VideoJitterStats nativeGetVideoJitterBufferStats(long engine, long uid);

    private native NetStatInfo nativeGetNetStatInfo(long engine);

    private native int nativeRequestKeyFrame(long engine, long uid, int streamType);

    private native RTCStats nativeGetOnceNetStatInfo(long engine);

    private native RTCStats nativeGetOnceUserStats(long engine);

    private native AudioRxInfo nativeGetAudioRxInfo(long engine, long uid);

    private native AVSyncStat nativeGetAVSyncStat(long engine, long uid);

    private native int nativeSetAudioCodecType(long engine, int codecType);

    private native int nativeSetAudioQualityMode(long engine, int quality);

    private native int nativeSetAudioBitrate(long engine, int bitrate);

    private native int nativeSetVideoJitterState(long engine, long uid, boolean start);

    private native int nativePublishVideo(long engine, ArrayList<PublishVideoProfile> profiles);

    private native int nativeUnpublishVideo(long engine);

    private native int nativeSubscribeVideo(long engine, long uid, int videoQuality);

    private native int nativeUnsubscribeVideo(long engine, long uid);

    private native int nativeSubscribeActiveAudio(long engine);

    private native int nativeUnsubscribeActiveAudio(long engine);

    /**
     * Static, so version can call it without an engine handle.
     */
    public static native int nativeVersion();

    private native long nativeGetSessionTotalSendBytes(long engine);

    private native long nativeGetSessionTotalRecvBytes(long engine);

    private native int nativeSetLogLevel(long engine, int level);

    private native void nativeSetNewConfig(long engine, NEMediaEngineConfig config);
}
