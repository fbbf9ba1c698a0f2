package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.audio.AudioFrame;

/**
 * What the voice engine reports to the RTC engine.
 */
public interface AudioEngineListener {
    /**
     * @param code 1 started, 2 error, 3 warning, 4 stopped, 5 restarted
     */
    void onDeviceEvent(int code, String message);

    void onReportSpeaker(int activeCount, long[] uids, int[] energies, int mixedEnergy);

    void onAudioMixingEvent(int event);

    void onAudioMixingProgress(AudioMixing mixing);

    void onAudioEffectPlayEvent(int effectId, int event);

    /** false drops the captured frame. */
    boolean filterAudioFrame(AudioFrame frame);

    void onAudioEffectPreloaded(int effectId, int status);
}
