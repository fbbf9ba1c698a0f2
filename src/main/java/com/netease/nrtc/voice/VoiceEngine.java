/*
 * Wraps a native voice engine on Android: each public call takes a short hold with
 * engine.acquire(false), makes one native request, releases, and returns a preset failure value
 * (false, -1, null or a default) when the hold can't be taken. Capture runs through the inner
 * AudioSender, whose recorder hands PCM chunks to onAudioData; they are length-checked, copied
 * into a reusable frame, optionally passed to the listener's filter and pushed to the native
 * engine. The native side calls back through the AudioNativeCallback methods to exchange frames
 * with the AudioFrameSource and to report speakers, mixing progress and playback frames to the
 * listener and registered callbacks. senderLock ties the sender's lifetime to sendFrame,
 * startSender, stopSender and route changes. initialize takes the engine with acquire(true), and
 * dispose stops capture, releases it and drops the callbacks.
 */
package com.netease.nrtc.voice;

import android.content.Context;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.netease.nrtc.ReportInitializer;
import com.netease.nrtc.filter.AudioFrameFilterRegistry;
import com.netease.nrtc.event.apm.ApmEvent;
import com.netease.nrtc.event.audioframe.AudioFrameEvent;
import com.netease.nrtc.engine.impl.AudioFrameSource;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.stats.ApmStats;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.voice.config.VoiceConfig;
import com.netease.nrtc.voice.device.AudioModeSets;
import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.nrtc.voice.device.AudioRecorderFactory;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.nrtc.voice.internal.AudioNativeCallback;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.trace.Trace;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts both as the recorder's listener for start, stop, restart, error and warning notices and as
 * the native engine's callback; both paths end at the one AudioEngineListener given to the
 * constructor, and every call to it is skipped while it is null.
 */
public class VoiceEngine implements AudioRecorder.RecorderListener, AudioNativeCallback {
    /**
     * Guards sender and externalAudioSource; startSender, stopSender, sendFrame, dispose and
     * onDeviceChanged all hold it, so creating, starting, restarting and stopping the sender never
     * overlap with frames pushed through sendFrame.
     */
    private final Object senderLock = new Object();
    private AudioFrameSource audioFrameSource;
    private Context context;
    private AudioEngineListener engineListener;
    /**
     * Every native call here is bracketed by acquire and release; a call whose acquire returns
     * false is skipped and its method returns its preset default.
     */
    private VoiceEngineNative engine;
    private VoiceConfig pendingConfig;
    @GuardedBy("senderLock")
    private AudioSender sender = null;
    @GuardedBy("senderLock")
    private boolean externalAudioSource;
    private String cacheDir;
    private AudioMixing audioMixing = new AudioMixing();
    /**
     * Atomic because the capture path reads it on each frame while setFrameFilterEnabled may
     * change it from another thread.
     */
    private AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);
    /**
     * Keyed by channel id and guarded by locking the map itself, since onGetAudioFrame reads it on
     * the native callback path.
     */
    private LongSparseArray<IRemoteAudioCallBack> remoteCallbacks = new LongSparseArray<>();
    /**
     * Set only after the native side accepts the change in setPlayAudioCallBack; onPlayAudioFrame
     * reads it once into a local.
     */
    private IPlayAudioCallBack playCallback;

    /**
     * Keeps the application context rather than the one passed in, builds the native wrapper with
     * this object as its callback, and starts with the microphone unmuted through the static
     * AudioRecorder state. The native engine is not acquired here; initialize does that.
     */
    public VoiceEngine(Context context, AudioFrameSource audioFrameSource, AudioEngineListener engineListener, String cacheDir) {
        this.context = context.getApplicationContext();
        this.engine = new VoiceEngineNative(this);
        this.audioFrameSource = audioFrameSource;
        this.engineListener = engineListener;
        this.externalAudioSource = false;
        this.cacheDir = cacheDir;
        AudioRecorder.setMicrophoneMute(false);
    }

    /**
     * The only acquire(true) in this class; its hold is not released here, and dispose is the one
     * place that calls release without an acquire of its own. When that acquire fails, false is
     * returned and the log directory is not set up.
     */
    public boolean initialize() {
        if (this.engine.acquire(true)) {
            this.setupEngine();
            return true;
        } else {
            return false;
        }
    }

    /**
     * With a non-empty cacheDir, makes sure the directory exists and points the native dump log at
     * it with a trailing slash, so a cacheDir of logs becomes logs/. A null or empty cacheDir
     * skips all of it.
     */
    private void setupEngine() {
        if (!TextUtils.isEmpty(this.cacheDir)) {
            this.ensureCacheDir();
            if (this.engine.acquire(false)) {
                String logDir = this.cacheDir + "/";
                this.engine.setDumpLogDirectory(logDir);
                this.engine.release();
            }
        }

    }

    /**
     * mkdirs also creates missing parent directories; its result is not checked.
     */
    private void ensureCacheDir() {
        if (!TextUtils.isEmpty(this.cacheDir)) {
            File dir = new File(this.cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

    }

    /**
     * Stops the capture device if a sender exists but leaves the sender object in place, then
     * releases the engine, clears every per-channel remote callback and drops the playback
     * callback, so onPlayAudioFrame and onGetAudioFrame no longer reach user code.
     */
    public void dispose() {
        Trace.i("VoiceEngine", "dispose start");
        synchronized (this.senderLock) {
            if (this.sender != null) {
                this.sender.stop();
                Trace.i("VoiceEngine", "dispose sender done.");
            }
        }

        this.engine.release();
        synchronized (this.remoteCallbacks) {
            this.remoteCallbacks.clear();
        }
        this.playCallback = null;
        Trace.i("VoiceEngine", "dispose engine done.");
    }

    /**
     * True only when native initializeEngine returns 0; false also when the engine can't be
     * acquired.
     */
    public boolean setRecordingEnabled(boolean enabled) {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.initializeEngine(enabled) == 0;
            this.engine.release();
        }

        return res;
    }

    /**
     * Reports the native isHighQualityAudioSupported answer, or false when the engine can't be
     * acquired.
     */
    public boolean isEngineActive() {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.isHighQualityAudioSupported();
            this.engine.release();
        }

        return res;
    }

    /**
     * Input sample rate used by AudioSender.start to configure the capture device; falls back to
     * 16000 when the engine can't be acquired.
     */
    private int getSampleRate() {
        int res = 16000;
        if (this.engine.acquire(false)) {
            res = this.engine.getInputSampleRate();
            this.engine.release();
        }

        return res;
    }

    /**
     * Channel count for the same configure call; falls back to 1 without the engine.
     */
    private int getChannelCount() {
        int count = 1;
        if (this.engine.acquire(false)) {
            count = this.engine.getInputChannels();
            this.engine.release();
        }

        return count;
    }

    /**
     * Passes the flag to configureInputAudioSource and returns its answer, or 7 without the
     * engine; AudioSender.start uses the result as the first argument of device.configure.
     */
    private int getVolumeStreamType(boolean selected) {
        int type = 7;
        if (this.engine.acquire(false)) {
            type = this.engine.configureInputAudioSource(selected);
            this.engine.release();
        }

        return type;
    }

    /**
     * Stores the config and pushes every codec field to the native sender in one call; when the
     * engine can't be acquired neither happens and nothing reports it.
     */
    public void setConfig(VoiceConfig config) {
        if (this.engine.acquire(false)) {
            this.pendingConfig = config;
            this.engine.configureSendCodec(config.codecType, config.sampleRate, config.channels, config.bitrate, config.frameSize, config.complexity, config.fecEnabled, config.vadEnabled, config.packetLossRate, config.dtxEnabled, config.application);
            this.engine.release();
        }

    }

    /**
     * Releases the engine before queuing the event, so the report runs without the native hold; a
     * null statistics result queues nothing.
     */
    public void reportStats() {
        if (this.engine.acquire(false)) {
            ApmStats stats = this.engine.getApmStatistics();
            this.engine.release();
            if (stats != null) {
                ReportInitializer.addEvent(new ApmEvent(stats));
            }
        }

    }

    /**
     * Always returns true. The new flag only shapes a sender built afterwards, that is after
     * stopSender has discarded a running one, while sendFrame checks it at once.
     */
    public boolean setExternalAudioSource(boolean externalAudioSource) {
        Trace.i("VoiceEngine", "setExternalAudioSource: " + externalAudioSource);
        synchronized (this.senderLock) {
            this.externalAudioSource = externalAudioSource;
            return true;
        }
    }

    public boolean isExternalAudioSource() {
        synchronized (this.senderLock) {
            return this.externalAudioSource;
        }
    }

    /**
     * Applies the config on every call, builds the sender on first use from the current
     * external-source flag and trans, then starts native sending before the capture device.
     * Returns false when the sender is already running, when the engine can't be acquired or when
     * native startSending is non-zero; in those cases the device is not started.
     */
    public boolean startSender(int trans, VoiceConfig config) {
        synchronized (this.senderLock) {
            this.setConfig(config);
            if (this.sender == null) {
                this.sender = new AudioSender(this.externalAudioSource, trans);
            }

            boolean res = false;
            if (!this.sender.isRunning()) {
                boolean started = false;
                if (this.engine.acquire(false)) {
                    started = this.engine.startSending() == 0;
                    this.engine.release();
                }

                if (started) {
                    // the result reflects the native sender; the capture device start result is not reported
                    this.sender.start();
                    res = true;
                }
            } else {
                Trace.i("VoiceEngine", "sender is already running");
            }

            return res;
        }
    }

    /**
     * The sender is discarded only when it was running; a stopped sender is kept and reused by the
     * next startSender. Native stopSending is called in every case, outside senderLock, and its
     * result alone decides the return value.
     */
    public boolean stopSender() {
        synchronized (this.senderLock) {
            if (this.sender != null) {
                if (this.sender.isRunning()) {
                    this.sender.stop();
                    this.sender = null;
                }
            }
        }

        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.stopSending() == 0;
            this.engine.release();
        }

        return res;
    }

    /**
     * Zero from the native call means success; here and in disableRemoteAudio any other code, or a
     * failed acquire, gives false.
     */
    public boolean enableRemoteAudio(long uid) {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.startReceivingChannel(uid) == 0;
            this.engine.release();
        }

        return res;
    }

    public boolean disableRemoteAudio(long uid) {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.stopReceivingChannel(uid) == 0;
            this.engine.release();
        }

        return res;
    }

    /**
     * Unlike the calls that test for 0, playback start and stop count any non-negative native
     * result as success.
     */
    public boolean startDevice() {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.startPlayback() >= 0;
            this.engine.release();
        }

        return res;
    }

    public boolean stopPlayout() {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.stopPlayback() >= 0;
            this.engine.release();
        }

        return res;
    }

    public boolean isRemoteAudioEnabled(long uid) {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.isChannelPlaying(uid);
            this.engine.release();
        }

        return res;
    }

    /**
     * Adds the channel natively without reporting a result; removing it in stopRemoteStream is
     * likewise silent.
     */
    public void startRemoteStream(long uid) {
        if (this.engine.acquire(false)) {
            this.engine.addChannel(uid);
            this.engine.release();
        }

    }

    public void stopRemoteStream(long uid) {
        if (this.engine.acquire(false)) {
            this.engine.removeChannel(uid);
            this.engine.release();
        }

    }

    /**
     * Starts native playout for the given channel id and counts any non-negative result as
     * success; the mixing and effect methods make the same call with channel 0.
     */
    public boolean startRecordingFile(long uid) {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.startChannelPlayout(uid) >= 0;
            this.engine.release();
        }

        return res;
    }

    public boolean stopRecordingFile(long uid) {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.stopChannelPlayout(uid) >= 0;
            this.engine.release();
        }

        return res;
    }

    /**
     * Forwards the flag to native setMuted; isSpeakerphoneOn reads it back through isMuted.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (this.engine.acquire(false)) {
            this.engine.setMuted(on);
            this.engine.release();
        }

    }

    public boolean isSpeakerphoneOn() {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.isMuted();
            this.engine.release();
        }

        return res;
    }

    /**
     * Toggles native speaker reporting; isAudioMixingActive reads this same setting back.
     */
    public void setAudioRouteMode(boolean audioMode) {
        if (this.engine.acquire(false)) {
            this.engine.setReportSpeakerEnabled(audioMode);
            this.engine.release();
        }

    }

    public boolean isAudioMixingActive() {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.isSpeakerReportEnabled();
            this.engine.release();
        }

        return res;
    }

    /**
     * Passes the gain to the native mixing playback volume and returns its code, or -1 without the
     * engine; setPlayoutGain does the same for the mixing send volume.
     */
    public int setMicGain(float gain) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setMixingPlaybackVolume(gain);
            this.engine.release();
        }

        return res;
    }

    public int setPlayoutGain(float gain) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setMixingSendVolume(gain);
            this.engine.release();
        }

        return res;
    }

    /**
     * Seeks the active mixing to the given value and returns the native code. The session state is
     * checked before acquiring, so with no active mixing -1 comes back and no native call is made.
     */
    public int getAudioMixingDuration(long duration) {
        if (!this.audioMixing.isActive()) {
            return -1;
        } else {
            int res = -1;
            if (this.engine.acquire(false)) {
                res = this.engine.seekMixing(duration);
                this.engine.release();
            }

            return res;
        }
    }

    /** Refused with -1, as seeking is, unless a mixing session is active. */
    public int pauseAudioMixing() {
        int res = -1;
        if (this.audioMixing.isActive() && this.engine.acquire(false)) {
            res = this.engine.pauseMixing();
            this.engine.release();
        }

        return res;
    }

    public int resumeAudioMixing() {
        int res = -1;
        if (this.audioMixing.isActive() && this.engine.acquire(false)) {
            res = this.engine.resumeMixing();
            this.engine.release();
        }

        return res;
    }

    public AudioConfigStats getAudioConfigStats() {
        AudioConfigStats res = null;
        if (this.engine.acquire(false)) {
            res = this.engine.getConfigStats();
            this.engine.release();
        }

        return res;
    }

    public AudioStats getAudioStats() {
        AudioStats res = null;
        if (this.engine.acquire(false)) {
            res = this.engine.getAudioStatistics();
            this.engine.release();
        }

        return res;
    }

    /**
     * Channel 0 playout is started only after captured-audio playback returns 0, and that second
     * call's result is ignored; stopAudioEffect mirrors this on the way down.
     */
    public int startAudioEffect() {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.startCapturedAudioPlayback();
            if (res == 0) {
                this.engine.startChannelPlayout(0L);
            }

            this.engine.release();
        }

        return res;
    }

    public int stopAudioEffect() {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.stopCapturedAudioPlayback();
            if (res == 0) {
                this.engine.stopChannelPlayout(0L);
            }

            this.engine.release();
        }

        return res;
    }

    public int setAudioEffectVolume(float volume) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setCapturedAudioPlaybackVolume(volume);
            this.engine.release();
        }

        return res;
    }

    /**
     * On a 0 result, starts channel 0 playout and marks the mixing session active, which is what
     * lets seek, pause and resume through. A non-zero result leaves the session state unchanged.
     */
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle, float speed) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.startMixing(filePath, loopback, replace, cycle, speed);
            if (res == 0) {
                this.engine.startChannelPlayout(0L);
                this.audioMixing.activate();
            }

            this.engine.release();
        }

        return res;
    }

    /**
     * The session is reset only when native stopMixing returns 0, so after a failed stop, seek,
     * pause and resume still reach the native engine.
     */
    public int stopAudioMixing() {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.stopMixing();
            if (res == 0) {
                this.engine.stopChannelPlayout(0L);
                this.audioMixing.reset();
            }

            this.engine.release();
        }

        return res;
    }

    /**
     * Returns the native createEffectPlayer code, or -1 when the engine can't be acquired.
     */
    public int loadAudioEffect(AudioEffectLoader loader) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.createEffectPlayer(loader);
            this.engine.release();
        }

        return res;
    }

    /**
     * As with mixing, a successful play also starts channel 0 playout, but no session state is
     * kept for effects, so nothing here gates later effect calls.
     */
    public int startAudioEffectPlay(int effectId, int loopback, boolean replace, float speed) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.playEffect(effectId, loopback, replace, speed);
            if (res == 0) {
                this.engine.startChannelPlayout(0L);
            }

            this.engine.release();
        }

        return res;
    }

    public int stopAudioEffectPlay(int effectId) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.stopEffect(effectId);
            if (res == 0) {
                this.engine.stopChannelPlayout(0L);
            }

            this.engine.release();
        }

        return res;
    }

    public void onDeviceChanged(int oldDevice, int newDevice) {
        // A capture restart is needed only when the old and new modes differ in channel count. The
        // native side is told of every new route along with that flag. A failed restart is only
        // logged.
        boolean chanslChanged = AudioModeSets.getChannelCountForMode(oldDevice) != AudioModeSets.getChannelCountForMode(newDevice);
        if (chanslChanged) {
            synchronized (this.senderLock) {
                if (this.sender != null) {
                    // restart returns false without touching the device when the sender isn't
                    // running; senderLock is held throughout, so sendFrame waits until the restart
                    // ends.
                    boolean res = this.sender.restart();
                    if (res) {
                        Trace.i("VoiceEngine", -99999L, "restart audio input device ok");
                    } else {
                        Trace.i("VoiceEngine", -99999L, "restart audio input device error");
                    }
                }
            }
        }

        if (this.engine.acquire(false)) {
            // The new route, not the one left.
            this.engine.onAudioRouteChanged(newDevice, chanslChanged);
            this.engine.release();
        }

    }

    /**
     * Forwards both values to native enableAVRecording and returns its answer; muteRemoteAudio
     * likewise forwards to enableAudioRecording.
     */
    public boolean adjustAudioMixingPosition(long position, long range) {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.enableAVRecording(position, range);
            this.engine.release();
        }

        return res;
    }

    public boolean muteRemoteAudio(long position, boolean mute) {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.enableAudioRecording(position, mute);
            this.engine.release();
        }

        return res;
    }

    /**
     * Hands the caller's array to native getMixedChannelIds and returns its code, or -1 without
     * the engine.
     */
    public int getRemoteVolumes(long[] ids) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.getMixedChannelIds(ids);
            this.engine.release();
        }

        return res;
    }

    public int setAudioMode(boolean echoCancel, boolean loopback) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setExternalMixingStreamEnabled(echoCancel, loopback);
            this.engine.release();
        }

        return res;
    }

    public int getCaptureLevel(int conversionGain) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.adjustCaptureVolume(conversionGain);
            this.engine.release();
        }

        return res;
    }

    public int setExternalMixingVolume(int volume) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.adjustPlaybackVolume(volume);
            this.engine.release();
        }

        return res;
    }

    /**
     * Pushes data straight to native external mixing, independent of the sender and of the
     * external-source flag that sendFrame checks.
     */
    public int sendExternalFrame(byte[] data, int size, int sampleRate, int channels) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.pushExternalMixingData(data, size, sampleRate, channels);
            this.engine.release();
        }

        return res;
    }

    /**
     * This and the following setters up to setFarEndAgcLimiterEnabled each forward one value to
     * the native AGC setting named by the called method and return its code, or -1 without the
     * engine.
     */
    public int setCaptureVolume(int limiter) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setAgcTargetLevel(limiter);
            this.engine.release();
        }

        return res;
    }

    public int setPlayoutVolume(int compression) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setAgcCompressionGain(compression);
            this.engine.release();
        }

        return res;
    }

    public int setAutoGainControl(boolean lowActive) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setAgcLimiterEnabled(lowActive);
            this.engine.release();
        }

        return res;
    }

    public int setNoiseSuppression(int noiseGate) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setFarEndAgcTargetLevel(noiseGate);
            this.engine.release();
        }

        return res;
    }

    public int setEchoCancel(int farNoiseGate) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setFarEndAgcCompressionGain(farNoiseGate);
            this.engine.release();
        }

        return res;
    }

    public int setFarEndAgcLimiterEnabled(boolean calibration) {
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setFarEndAgcLimiterEnabled(calibration);
            this.engine.release();
        }

        return res;
    }

    /**
     * Creates the cache directory first, as setupEngine does, before setting the native APM dump
     * flag.
     */
    public int setRecordMode(int limiter) {
        this.ensureCacheDir();
        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setApmDumpFlagValue(limiter);
            this.engine.release();
        }

        return res;
    }

    /**
     * Clamps to 0..32767 before passing it on as the native noise gate level: -5 becomes 0, 40000
     * becomes 32767 and 1200 passes unchanged.
     */
    public int setMicVolumeLimit(int limit) {
        if (limit < 0) {
            limit = 0;
        }

        if (limit > 32767) {
            limit = 32767;
        }

        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setAgcNoiseGateLevel(limit);
            this.engine.release();
        }

        return res;
    }

    /**
     * Same clamp as setMicVolumeLimit, applied to the far-end noise gate level.
     */
    public int setPlayVolumeLimit(int limit) {
        if (limit < 0) {
            limit = 0;
        }

        if (limit > 32767) {
            limit = 32767;
        }

        int res = -1;
        if (this.engine.acquire(false)) {
            res = this.engine.setAgcFarNoiseGateLevel(limit);
            this.engine.release();
        }

        return res;
    }

    /**
     * Entry point for audio supplied by the app: -700 when the external-source flag is off, -501
     * when there is no sender, otherwise AudioSender.sendFrame decides. senderLock keeps the
     * sender from being stopped or replaced during the call.
     */
    public int sendFrame(byte[] buffer, int count, int sampleRate, int channels, int timestamp, boolean channelInter) throws IllegalArgumentException {
        synchronized (this.senderLock) {
            if (!this.externalAudioSource) {
                return -700;
            } else {
                return this.sender != null ? this.sender.sendFrame(buffer, count, sampleRate, channels, timestamp, channelInter) : -501;
            }
        }
    }

    /**
     * The recorder notices below each become one listener onDeviceEvent call with a fixed code and
     * text, and all are dropped while no listener is set.
     */
    @Override
    public void onDeviceError(String message) {
        if (this.engineListener != null) {
            this.engineListener.onDeviceEvent(2, message);
        }

    }

    @Override
    public void onDeviceWarning(String message) {
        if (this.engineListener != null) {
            this.engineListener.onDeviceEvent(3, message);
        }

    }

    @Override
    public void onStarted() {
        if (this.engineListener != null) {
            this.engineListener.onDeviceEvent(1, "opening");
        }

    }

    @Override
    public void onStopped() {
        if (this.engineListener != null) {
            this.engineListener.onDeviceEvent(4, "closed");
        }

    }

    @Override
    public void onRestarted() {
        if (this.engineListener != null) {
            this.engineListener.onDeviceEvent(5, "opened");
        }

    }

    /**
     * Takes effect on the next captured frame, since onCapturedFrame reads the flag per frame.
     */
    public void setFrameFilterEnabled(boolean enabled) {
        Trace.i("VoiceEngine", "frame filter -> " + enabled);
        this.frameFilterEnabled.set(enabled);
    }

    public boolean isFrameFilterEnabled() {
        return this.frameFilterEnabled.get();
    }

    /**
     * Mutes through the static AudioRecorder state rather than the native engine, so it applies
     * whether or not a sender exists, and returns AudioRecorder's code.
     */
    public int setMicrophoneMute(boolean mute) {
        Trace.i("VoiceEngine", "setMicrophoneMute(" + mute + ")");
        return AudioRecorder.setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMuted() {
        return AudioRecorder.isMicrophoneMute();
    }

    @Override
    public void onReportSpeaker(int totalLevel, long[] involvedUids, int[] energies, int currentLevel) {
        if (this.engineListener != null) {
            this.engineListener.onReportSpeaker(totalLevel, involvedUids, energies, currentLevel);
        }

    }

    @Override
    public void onAudioMixingEvent(int event) {
        if (this.engineListener != null) {
            this.engineListener.onAudioMixingEvent(event);
        }

    }

    /**
     * The listener is called only when updatePosition reports a change, and receives the shared
     * AudioMixing object rather than the raw values.
     */
    @Override
    public void onAudioMixingProgress(long timeStamp, long percentage) {
        boolean changed = this.audioMixing.updatePosition(timeStamp, percentage);
        if (this.engineListener != null && changed) {
            this.engineListener.onAudioMixingProgress(this.audioMixing);
        }

    }

    @Override
    public void onAudioEffectPlayEvent(int effectId, int event) {
        if (this.engineListener != null) {
            this.engineListener.onAudioEffectPlayEvent(effectId, event);
        }

    }

    /**
     * Reads playCallback once, so a concurrent setPlayAudioCallBack(null) can't clear it between
     * the check and the call. Without a callback it returns true and leaves the frame alone; with
     * one, the data is rewound to position 0, the callback's answer is returned, and the frame is
     * recycled once the callback returns.
     */
    @Override
    public boolean onPlayAudioFrame(WrappedNativeAudioFrame frame) {
        IPlayAudioCallBack callback = this.playCallback;
        if (callback == null) {
            return true;
        } else {
            AudioFrame playframe = frame.getAudioFrame();
            ((Buffer) playframe.getData()).position(0);
            boolean result = callback.onPlayAudioFrame(playframe);
            frame.recycle();
            return result;
        }
    }

    /**
     * Hands an outgoing frame to the AudioFrameSource and returns its code, or -1 when there is
     * none; the registry decides per channel whether a report event is queued first.
     */
    @Override
    public int onSendAudioFrame(long channelId, WrappedNativeAudioFrame frame) {
        if (this.audioFrameSource != null) {
            if (AudioFrameFilterRegistry.getInstance().shouldReport(channelId, 0)) {
                ReportInitializer.addEvent(new AudioFrameEvent(0));
            }

            return this.audioFrameSource.sendAudioFrame(channelId, frame);
        } else {
            return -1;
        }
    }

    /**
     * Pulls the decoded frame for a channel and, when both a frame and a callback for that channel
     * exist, shows it to the callback after rewinding the data to 0. The callback is looked up
     * under the map lock but invoked outside it, so it may call setRemoteAudioCallBack without
     * blocking. The frame is returned to the native side, not recycled.
     */
    @Override
    public WrappedNativeAudioFrame onGetAudioFrame(long channelId, int decodeFrameRate) {
        WrappedNativeAudioFrame frame = null;
        if (this.audioFrameSource != null) {
            frame = this.audioFrameSource.getAudioFrame(channelId, decodeFrameRate);
        }

        IRemoteAudioCallBack callback;
        synchronized (this.remoteCallbacks) {
            callback = this.remoteCallbacks.get(channelId);
        }
        if (callback != null && frame != null) {
            AudioFrame remoteframe = frame.getAudioFrame();
            ((Buffer) remoteframe.getData()).position(0);
            callback.onAudioFrame(channelId, remoteframe);
        }

        return frame;
    }

    /**
     * A null callback removes the entry for that id; no native call is needed and the result is
     * always true.
     */
    public boolean setRemoteAudioCallBack(long uid, IRemoteAudioCallBack callback) {
        synchronized (this.remoteCallbacks) {
            if (callback != null) {
                this.remoteCallbacks.put(uid, callback);
            } else {
                this.remoteCallbacks.remove(uid);
            }
        }

        return true;
    }

    /**
     * Enables native playback callbacks for a non-null callback and disables them for null; the
     * field changes only when the native call returns 0, so on failure the previous callback stays
     * in place.
     */
    public boolean setPlayAudioCallBack(IPlayAudioCallBack callback) {
        boolean res = false;
        if (this.engine.acquire(false)) {
            res = this.engine.enablePlaybackCallback(callback != null) == 0;
            this.engine.release();
        }

        if (res) {
            this.playCallback = callback;
        }

        return res;
    }

    /**
     * Owns the capture device for one sending session. The sending flag gates both inputs:
     * recorder data through onAudioData and app data through sendFrame get -500 while it is false.
     */
    private class AudioSender implements AudioRecorder.RecordCallback {
        private final int sampleRate;
        private AudioRecorder device;
        private AtomicBoolean sending = new AtomicBoolean(false);
        private com.netease.nrtc.sdk.audio.AudioFrame captureFrame = new com.netease.nrtc.sdk.audio.AudioFrame();
        private boolean firstFrameReported = false;

        AudioSender(boolean externalAudioSource, int stream) {
            // The trans value from startSender is kept here and only compared with 1, to pick the
            // flag given to getVolumeStreamType.
            this.sampleRate = stream;
            // The factory picks the recorder by the external-source flag fixed at construction;
            // start, stop and sendFrame each allow for a null result.
            this.device = AudioRecorderFactory.createRecorder(context, this, VoiceEngine.this, externalAudioSource);
        }

        /**
         * Only the false-to-true transition configures the device with the stream type, sample
         * rate and channel count read from the engine; calling start while already sending returns
         * true without touching the device. A null device or failed configure returns false.
         */
        public boolean start() {
            if (this.sending.compareAndSet(false, true)) {
                if (this.device == null || !this.device.configure(VoiceEngine.this.getVolumeStreamType(this.sampleRate == 1), VoiceEngine.this.getSampleRate(), VoiceEngine.this.getChannelCount())) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Only a running sender stops its device, and the first-frame flag is cleared so the next
         * session logs its first frame again.
         */
        public void stop() {
            if (this.sending.compareAndSet(true, false) && this.device != null) {
                this.device.stop();
                this.firstFrameReported = false;
            }

        }

        /**
         * When running, stops and runs start again, which reads the stream type, sample rate and
         * channel count from the engine afresh.
         */
        public boolean restart() {
            Trace.i("VoiceEngine", -99999L, "restart audio input device");
            if (!this.isRunning()) {
                return false;
            } else {
                this.stop();
                return this.start();
            }
        }

        public boolean isRunning() {
            return this.sending.get();
        }

        /**
         * Copies the chunk into the single reusable captureFrame buffer, cleared first, and sets
         * samplesPerChannel to size / 2 for 16-bit samples. The length given to onRecordData is
         * that count times 2: 640 bytes give 320 and then 640 again, while an odd 641 also gives
         * 640, leaving out the last byte.
         */
        private void onCapturedFrame(byte[] buffer, int size, int channels, int sampleRate) {
            if (!this.firstFrameReported) {
                Trace.i("VoiceEngine", -99998L, "onFirstAudioFrameCaptured: len:" + size + ", sampleRate:" + sampleRate + ", channels:" + channels);
                this.firstFrameReported = true;
            }

            ByteBuffer frame = this.captureFrame.getData();
            ((Buffer) frame).clear();
            // put throws BufferOverflowException if size exceeds the frame buffer's capacity;
            // onAudioData's 100 ms limit bounds size before this point.
            frame.put(buffer, 0, size);
            this.captureFrame.setSamplesPerSec(sampleRate);
            this.captureFrame.setSamplesPerChannel(size / 2);
            this.captureFrame.setChannels(channels);
            // when filtering is on, the listener may drop the captured frame
            if (!VoiceEngine.this.frameFilterEnabled.get() || VoiceEngine.this.engineListener == null || VoiceEngine.this.engineListener.filterAudioFrame(this.captureFrame)) {
                // The finally releases the hold even if onRecordData throws.
                if (VoiceEngine.this.engine.acquire(false)) {
                    try {
                        VoiceEngine.this.engine.onRecordData(frame, this.captureFrame.getSamplesPerChannel() * 2, 0, this.captureFrame.getChannels(), this.captureFrame.getSamplesPerSec(), 0);
                    } finally {
                        VoiceEngine.this.engine.release();
                    }
                }

            }
        }

        /**
         * Rejects chunks longer than 100 ms with -600, measured as size * 1000 / (sampleRate *
         * channels * 2 bytes per sample) in integer division. At 16000 Hz mono, 320 bytes is 10
         * ms, 3200 bytes is exactly 100 ms and still accepted, and 3520 bytes is 110 ms and
         * rejected. Returns 0 once the chunk is handed on, even if the filter drops it or the
         * engine can't be acquired.
         */
        @Override
        public int onAudioData(byte[] buffer, int size, int sampleRate, int channels, long timestamp) {
            if (!this.sending.get()) {
                return -500;
            } else {
                int D_MAX_SEND_IN_DELAY_MS = 100;
                int millis = size * 1000 / (sampleRate * channels * 2);
                if (millis > D_MAX_SEND_IN_DELAY_MS) {
                    return -600;
                } else {
                    this.onCapturedFrame(buffer, size, channels, sampleRate);
                    return 0;
                }
            }
        }

        /**
         * Returns -500 when not sending and -501 without a device; otherwise the recorder's
         * readData code is returned as is.
         */
        public int sendFrame(byte[] buffer, int count, int sampleRate, int channels, int timestamp, boolean channelInter) {
            if (!this.sending.get()) {
                return -500;
            } else {
                return this.device != null ? this.device.readData(buffer, count, sampleRate, channels, timestamp, channelInter) : -501;
            }
        }
    }
}
