/*
 * Chooses the recorder implementation from canPushMode: true gives BufferedAudioRecorder, which
 * takes no Context, and false gives StreamAudioRecorder.
 */
package com.netease.nrtc.voice.device;

import android.content.Context;

import com.netease.nrtc.voice.device.recorder.BufferedAudioRecorder;
import com.netease.nrtc.voice.device.recorder.StreamAudioRecorder;

public class AudioRecorderFactory {

    public static AudioRecorder createRecorder(Context context, AudioRecorder.RecordCallback callback, AudioRecorder.RecorderListener listener, boolean canPushMode) {
        if(canPushMode) {
            // push
            return new BufferedAudioRecorder(callback, listener);
        } else {
            // pull
            return new StreamAudioRecorder(context, callback, listener);

        }
    }

}
