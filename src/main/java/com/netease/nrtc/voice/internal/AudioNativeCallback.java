/*
 * Java entry points the native voice engine calls. They carry speaker energy reports, mixing and
 * effect events, mixing progress, and per-frame hooks for playout, sending and fetching audio
 * frames by channel.
 */
package com.netease.nrtc.voice.internal;

import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * Called by the native voice engine.
 */
@Keep
public interface AudioNativeCallback {
    @CalledByNative
    void onReportSpeaker(int activeCount, long[] uids, int[] energies, int mixedEnergy);

    @CalledByNative
    void onAudioMixingEvent(int event);

    @CalledByNative
    void onAudioMixingProgress(long positionUs, long durationUs);

    @CalledByNative
    void onAudioEffectPlayEvent(int effectId, int event);

    @CalledByNative
    boolean onPlayAudioFrame(WrappedNativeAudioFrame frame);

    @CalledByNative
    int onSendAudioFrame(long channelId, WrappedNativeAudioFrame frame);

    @CalledByNative
    WrappedNativeAudioFrame onGetAudioFrame(long channelId, int decodeFrameRate);
}
