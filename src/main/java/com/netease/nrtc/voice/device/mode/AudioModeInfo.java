package com.netease.nrtc.voice.device.mode;

import android.media.AudioManager;
import android.media.MediaRecorder;

/**
 * Capture source and playout stream of a call.
 */
public class AudioModeInfo {
    public static int getAudioSource() {
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    public static int getStreamType() {
        return AudioManager.STREAM_VOICE_CALL;
    }
}
