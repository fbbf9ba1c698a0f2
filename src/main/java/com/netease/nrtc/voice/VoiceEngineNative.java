/*
 * Wraps one native voice engine behind a reference count. acquire creates the engine through JNI
 * on the first reference and shares its handle with later callers, and release disposes it when
 * the last reference goes. Both transitions run under one ReentrantLock, so creation and disposal
 * never overlap. Every other method passes the stored nativeHandle as the first argument to a
 * matching private native method and returns its result unchanged, so callers need a successful
 * acquire before using them.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.stats.ApmStats;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.internal.AudioNativeCallback;
import com.netease.yunxin.base.trace.Trace;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

class VoiceEngineNative {

    /**
     * Native engine pointer returned by create. It is 0 before the first successful acquire and
     * after release disposes the engine, and every forwarder reads it without taking the lock.
     */
    private long nativeHandle;
    /**
     * Number of outstanding acquire calls. It changes only under the lock, release keeps it at 0
     * or above, and it is positive only while a created engine exists.
     */
    private int refCount = 0;
    /**
     * Passed to the native create call each time an engine is created, so every engine made by
     * this wrapper uses the same callback object.
     */
    private AudioNativeCallback callback;
    private ReentrantLock lock = new ReentrantLock();

    VoiceEngineNative(AudioNativeCallback callback) {
        this.callback = callback;
    }

    /**
     * Drops one reference; the call that brings the count to 0 disposes the engine while holding
     * the lock. A concurrent acquire therefore waits, then sees a count of 0 and creates a fresh
     * engine.
     */
    void release() {
        try {
            lock.lock();
            if (--refCount == 0) {
                Trace.i("VoiceEngineNative", "dispose voe");
                long start = System.currentTimeMillis();
                disposeNative();
                // Zeroing the handle marks the engine as gone, so later forwarders pass 0 instead
                // of the freed pointer.
                nativeHandle = 0;
                Trace.i("VoiceEngineNative", "dispose voe done (" + (System.currentTimeMillis() - start) + ")");
            } else if (refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds one reference and reports whether the engine is usable. Only the first reference
     * creates the engine, and only when isHighThread is true; otherwise the count is restored and
     * false is returned.
     */
    boolean acquire(boolean isHighThread) {
        try {
            lock.lock();
            refCount++;
            if (refCount == 1) {
                boolean ok = false;
                if (isHighThread) {
                    Trace.i("VoiceEngineNative", "create voe start");
                    // EngineConfig2.nativeRtcController, and EngineConfig2.mtu inside
                    // createNative, are read at this moment, so both must be set before the first
                    // acquire.
                    nativeHandle = createNative(EngineConfig2.nativeRtcController);
                    if (nativeHandle != 0) {
                        ok = true;
                        Trace.i("VoiceEngineNative", "create voe done");
                    } else {
                        Trace.i("VoiceEngineNative", "create voe error");
                        // Closes the trace scope that createNative opened, because disposeNative
                        // will never run for an engine that was never created.
                        Trace.ReturnTrace();
                    }
                }
                if (ok) {
                    return true;
                }
                // Undoes the increment on failure, so a later acquire retries creation at a count
                // of 1.
                refCount--;
                return false;
            }
            // Reached only at a count of 2 or more, because release never leaves the count
            // negative and the count-1 case returned above. So this returns true and shares the
            // existing handle.
            return refCount > 1;
        } finally {
            lock.unlock();
        }
    }

    private native long create(AudioNativeCallback nativeCallback, long nativeRtcController, int mtu);

    /**
     * Opens a trace scope before the native create. It is closed either by disposeNative or by the
     * failure path in acquire.
     */
    private long createNative(long nativeRtcController) {
        Trace.CreateTrace();
        return create(callback, nativeRtcController, EngineConfig2.mtu);
    }

    private native void dispose(long nativeVoe);

    /**
     * Called only from release, under the lock, after the last reference is dropped. It frees the
     * native engine and then closes the trace scope opened by createNative.
     */
    private void disposeNative() {
        dispose(nativeHandle);
        Trace.ReturnTrace();
    }

    private native int initialize(long nativeVoe, boolean isHifi);

    /**
     * acquire never calls this, so initializing the new handle with the hifi flag is a separate
     * step after creation.
     */
    int initializeEngine(boolean isHifi) {
        return initialize(nativeHandle, isHifi);
    }

    private native boolean isDeviceHighQualityAudioSupported(long nativeVoe);

    boolean isHighQualityAudioSupported() {
        return isDeviceHighQualityAudioSupported(nativeHandle);
    }

    private native int inputAudioSource(long nativeVoe, boolean openSLES);

    int configureInputAudioSource(boolean openSLES) {
        return inputAudioSource(nativeHandle, openSLES);
    }

    private native int inputSampleRate(long nativeVoe);

    int getInputSampleRate() {
        return inputSampleRate(nativeHandle);
    }

    private native int inputChannels(long nativeVoe);

    int getInputChannels() {
        return inputChannels(nativeHandle);
    }

    private native int recordDataIsAvailable(long nativeVoe, ByteBuffer audioSamples, int nBytesPerSample, int nChannels, int samplesPerSec, int totalDelayMS, int clockDrift);

    /**
     * Hands the captured-sample ByteBuffer and its format, delay and drift values straight to
     * native, with no copy or check in Java.
     */
    int onRecordData(ByteBuffer audioSamples, int nBytesPerSample, int nChannels, int samplesPerSec, int totalDelayMS, int clockDrift) {
        return recordDataIsAvailable(nativeHandle, audioSamples, nBytesPerSample, nChannels, samplesPerSec, totalDelayMS, clockDrift);
    }

    private native void createChannel(long nativeVoe, long nativeChannel);

    /**
     * Attaches a channel handle that was created elsewhere; removeChannel passes the same handle
     * to detach it.
     */
    void addChannel(long nativeChannel) {
        createChannel(nativeHandle, nativeChannel);
    }

    private native void deleteChannel(long nativeVoe, long nativeChannel);

    void removeChannel(long nativeChannel) {
        deleteChannel(nativeHandle, nativeChannel);
    }

    private native int startReceiving(long nativeVoe, long nativeChannel);

    int startReceivingChannel(long nativeChannel) {
        return startReceiving(nativeHandle, nativeChannel);
    }

    private native int stopReceiving(long nativeVoe, long nativeChannel);

    int stopReceivingChannel(long nativeChannel) {
        return stopReceiving(nativeHandle, nativeChannel);
    }

    private native boolean playing(long nativeVoe, long nativeChannel);

    boolean isChannelPlaying(long nativeChannel) {
        return playing(nativeHandle, nativeChannel);
    }

    private native int stopSend(long nativeVoe);

    int stopSending() {
        return stopSend(nativeHandle);
    }

    private native int startSend(long nativeVoe);

    int startSending() {
        return startSend(nativeHandle);
    }

    private native int stopPlayoutOnChannel(long nativeVoe, long nativeChannel);

    int stopChannelPlayout(long nativeChannel) {
        return stopPlayoutOnChannel(nativeHandle, nativeChannel);
    }

    private native int startPlayoutOnChannel(long nativeVoe, long nativeChannel);

    int startChannelPlayout(long nativeChannel) {
        return startPlayoutOnChannel(nativeHandle, nativeChannel);
    }

    private native int startPlayout(long nativeVoe);

    int startPlayback() {
        return startPlayout(nativeHandle);
    }

    private native int stopPlayout(long nativeVoe);

    int stopPlayback() {
        return stopPlayout(nativeHandle);
    }

    private native void setMute(long nativeVoe, boolean enabled);

    void setMuted(boolean enabled) {
        setMute(nativeHandle, enabled);
    }

    private native boolean isMute(long nativeVoe);

    boolean isMuted() {
        return isMute(nativeHandle);
    }

    private native void setSendCodec(long nativeVoe, short type, long bitDepth, short channel, short pacSize, long rate,
                                     boolean voiceActive, int packetLossRate, boolean redEnable, boolean nackEnable, int backgroundRate, int initRate);

    /**
     * Forwards the eleven codec settings to setSendCodec in the same order. Several neighbouring
     * parameters share a type, so a swapped argument would still compile.
     */
    void configureSendCodec(short type, long bitDepth, short channel, short pacSize, long rate, boolean voiceActive, int packetLossRate, boolean redEnable,
                            boolean nackEnable, int backgroundRate, int initRate) {
        setSendCodec(nativeHandle, type, bitDepth, channel, pacSize, rate, voiceActive, packetLossRate, redEnable, nackEnable, backgroundRate, initRate);
    }

    private native AudioConfigStats getAudioConfigStats(long nativeVoe);

    AudioConfigStats getConfigStats() {
        return getAudioConfigStats(nativeHandle);
    }

    private native AudioStats getAudioStats(long nativeVoe);

    AudioStats getAudioStatistics() {
        return getAudioStats(nativeHandle);
    }

    private native ApmStats getApmStats(long nativeVoe);

    ApmStats getApmStatistics() {
        return getApmStats(nativeHandle);
    }

    private native boolean registerAVRecording(long nativeVoe, long nativeAV1, long nativeAV2);

    boolean enableAVRecording(long nativeAV1, long nativeAV2) {
        return registerAVRecording(nativeHandle, nativeAV1, nativeAV2);
    }

    private native boolean registerAudioRecording(long nativeVoe, long nativeAudio, boolean mix);

    boolean enableAudioRecording(long nativeAudio, boolean mix) {
        return registerAudioRecording(nativeHandle, nativeAudio, mix);
    }

    private native void setReportSpeaker(long nativeVoe, boolean enable);

    void setReportSpeakerEnabled(boolean enable) {
        setReportSpeaker(nativeHandle, enable);
    }

    private native boolean isReportSpeakerEnabled(long nativeVoe);

    boolean isSpeakerReportEnabled() {
        return isReportSpeakerEnabled(nativeHandle);
    }

    private native int startAudioMixing(long nativeVoe, String path, boolean withSend, boolean withPlayout, int repeat, float volume);

    /**
     * Passes the path, the send and playout flags, the repeat count and the volume straight
     * through, with no checks in Java.
     */
    int startMixing(String path, boolean withSend, boolean withPlayout, int repeat, float volume) {
        return startAudioMixing(nativeHandle, path, withSend, withPlayout, repeat, volume);
    }

    private native int stopAudioMixing(long nativeVoe);

    int stopMixing() {
        return stopAudioMixing(nativeHandle);
    }

    private native int resumeAudioMixing(long nativeVoe);

    int resumeMixing() {
        return resumeAudioMixing(nativeHandle);
    }

    private native int pauseAudioMixing(long nativeVoe);

    int pauseMixing() {
        return pauseAudioMixing(nativeHandle);
    }

    private native int setMixingStreamPlaybackVolume(long nativeVoe, float volume);

    int setMixingPlaybackVolume(float volume) {
        return setMixingStreamPlaybackVolume(nativeHandle, volume);
    }

    private native int setMixingStreamSendVolume(long nativeVoe, float volume);

    int setMixingSendVolume(float volume) {
        return setMixingStreamSendVolume(nativeHandle, volume);
    }

    private native int seekAudioMixing(long nativeVoe, long pts);

    int seekMixing(long pts) {
        return seekAudioMixing(nativeHandle, pts);
    }

    private native int startPlayCapturedAudio(long nativeVoe);

    int startCapturedAudioPlayback() {
        return startPlayCapturedAudio(nativeHandle);
    }

    private native int stopPlayCapturedAudio(long nativeVoe);

    int stopCapturedAudioPlayback() {
        return stopPlayCapturedAudio(nativeHandle);
    }

    private native int setPlayCapturedAudioVolume(long nativeVoe, float volume);

    int setCapturedAudioPlaybackVolume(float volume) {
        return setPlayCapturedAudioVolume(nativeHandle, volume);
    }

    private native void notifyAudioRouter(long nativeVoe, int route, boolean broadcastToEarpiece);

    void onAudioRouteChanged(int route, boolean broadcastToEarpiece) {
        notifyAudioRouter(nativeHandle, route, broadcastToEarpiece);
    }

    private native int getMixedChannels(long nativeVoe, long[] nativeChannels);

    /**
     * The caller allocates and sizes nativeChannels, the array is handed to native as is, and the
     * int result is returned unchanged.
     */
    int getMixedChannelIds(long[] nativeChannels) {
        return getMixedChannels(nativeHandle, nativeChannels);
    }

    private native int adjustPlaybackSignalVolume(long nativeVoe, int level);

    int adjustPlaybackVolume(int level) {
        return adjustPlaybackSignalVolume(nativeHandle, level);
    }

    private native int setExternalAudioMixingStream(long nativeVoe, boolean mixPlayout, boolean mixPublish);

    int setExternalMixingStreamEnabled(boolean mixPlayout, boolean mixPublish) {
        return setExternalAudioMixingStream(nativeHandle, mixPlayout, mixPublish);
    }

    private native int pushExternalAudioMixingStreamData(long nativeVoe, byte[] audioData, int sampleRate, int nbChannel, int bytesPerSample);

    /**
     * Any check of audioData against sampleRate, nbChannel and bytesPerSample is left to native,
     * because Java passes the array through untouched.
     */
    int pushExternalMixingData(byte[] audioData, int sampleRate, int nbChannel, int bytesPerSample) {
        return pushExternalAudioMixingStreamData(nativeHandle, audioData, sampleRate, nbChannel, bytesPerSample);
    }

    private native int adjustCapturedSignalVolume(long nativeVoe, int level);

    int adjustCaptureVolume(int level) {
        return adjustCapturedSignalVolume(nativeHandle, level);
    }

    private native int setAgcTargetLeveldBFs(long nativeVoice, int level);

    int setAgcTargetLevel(int level) {
        return setAgcTargetLeveldBFs(nativeHandle, level);
    }

    private native int setAgcCompressionGainDb(long nativeVoice, int gain);

    int setAgcCompressionGain(int gain) {
        return setAgcCompressionGainDb(nativeHandle, gain);
    }

    private native int setAgcLimiter(long nativeVoice, boolean enable);

    int setAgcLimiterEnabled(boolean enable) {
        return setAgcLimiter(nativeHandle, enable);
    }

    private native int setFarEndAgcTargetLeveldBFs(long nativeVoice, int level);

    /**
     * The far-end setters follow the near-end AGC setters above (target level, compression gain,
     * limiter), and each calls its own native method.
     */
    int setFarEndAgcTargetLevel(int level) {
        return setFarEndAgcTargetLeveldBFs(nativeHandle, level);
    }

    private native int setFarEndAgcCompressionGainDb(long nativeVoice, int gain);

    int setFarEndAgcCompressionGain(int gain) {
        return setFarEndAgcCompressionGainDb(nativeHandle, gain);
    }

    private native int setFarEndAgcLimiter(long nativeVoice, boolean enable);

    int setFarEndAgcLimiterEnabled(boolean enable) {
        return setFarEndAgcLimiter(nativeHandle, enable);
    }

    private native int setApmDumpFlag(long nativeVoice, int flag);

    int setApmDumpFlagValue(int flag) {
        return setApmDumpFlag(nativeHandle, flag);
    }

    private native int createAudioEffectPlayer(long nativeVoe, AudioEffectLoader fileLoader);

    /**
     * Hands the loader object to native; playEffect and stopEffect then refer to effects only by
     * their int key.
     */
    int createEffectPlayer(AudioEffectLoader fileLoader) {
        return createAudioEffectPlayer(nativeHandle, fileLoader);
    }

    private native int playAudioEffect(long nativeVoe, int key, int loop, boolean send, float volume);

    int playEffect(int key, int loop, boolean send, float volume) {
        return playAudioEffect(nativeHandle, key, loop, send, volume);
    }

    private native int stopPlayAudioEffect(long nativeVoe, int key);

    int stopEffect(int key) {
        return stopPlayAudioEffect(nativeHandle, key);
    }

    private native int setDumpLogPath(long nativeVoe, String path);

    int setDumpLogDirectory(String path) {
        return setDumpLogPath(nativeHandle, path);
    }

    private native int setAgcNoiseGate(long nativeVoe, int level);

    int setAgcNoiseGateLevel(int level) {
        return setAgcNoiseGate(nativeHandle, level);
    }

    private native int setAgcFarNoiseGate(long nativeVoe, int level);

    int setAgcFarNoiseGateLevel(int level) {
        return setAgcFarNoiseGate(nativeHandle, level);
    }

    private native int enablePlayAudioCallback(long nativeVoe, boolean enable);

    /**
     * Like every forwarder, this uses whatever handle is current, without the lock and without
     * checking that acquire succeeded.
     */
    int enablePlaybackCallback(boolean enable) {
        return enablePlayAudioCallback(nativeHandle, enable);
    }
}
