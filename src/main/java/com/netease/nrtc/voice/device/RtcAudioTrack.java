/*
 * Plays PCM audio pulled from native code through an Android AudioTrack. initPlayout allocates a
 * direct buffer holding 10 ms of 16-bit samples, registers it with native code and creates the
 * track. startPlayout starts the track and a PlayoutThread, which repeatedly has native code fill
 * the buffer and writes the buffer to the track. stopPlayout ends the thread and releases the
 * track. Calls must come in init, start, stop order, and a failed start releases the track, so
 * init has to run again.
 */
package com.netease.nrtc.voice.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.voice.device.routing.AudioRoutingListener;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.SystemPermissionUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Keep
public class RtcAudioTrack {

    private class PlayoutThread extends Thread {

        /**
         * Volatile so that the loop sees the value stopThread clears from another thread.
         */
        private volatile boolean running = true;

        PlayoutThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Trace.i(TAG, TRACE_ID, "audio track thread run");
            if (Compatibility.runningOnMarshmallowOrHigher()) {
                AudioDeviceInfo routedDevice = audioTrack.getRoutedDevice();
                if (routedDevice != null)
                    Trace.i(TAG, TRACE_ID, "Routed device: " + AudioDeviceInfo2.deviceInfoToString(routedDevice));
            }
            // Each pass moves exactly one buffer: at 48000 Hz stereo, 2 * 2 * 480 = 1920 bytes.
            int capacity = directBuffer.capacity();
            while (running) {
                nativeGetPlayoutData(capacity, nativeAudioSink);
                // Filling must leave the whole capacity between position and limit, or the write
                // below would send fewer bytes.
                Checker.assertTrue(capacity <= directBuffer.remaining());
                int written = Compatibility.runningOnLollipopOrHigher()
                        ? writeBuffer(audioTrack, directBuffer, capacity)
                        : writeBufferLegacy(audioTrack, directBuffer, capacity);
                // A short write is only logged and the loop continues; only
                // ERROR_INVALID_OPERATION ends playout and reports the error.
                if (written != capacity) {
                    Trace.e(TAG, TRACE_ID, "AudioTrack.write failed: " + written);
                    if (written == AudioTrack.ERROR_INVALID_OPERATION) {
                        running = false;
                        logPlayError("AudioTrack.write failed: " + written);
                    }
                }
                ((Buffer) directBuffer).rewind();
            }
            try {
                // The track is stopped on this thread after the loop, so the stop never overlaps a
                // write; flush then drops data that was queued but not played.
                audioTrack.stop();
            } catch (IllegalStateException e) {
                Trace.e(TAG, "AudioTrack.stop failed: " + e.getMessage());
            }
            Checker.assertTrue(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
            audioTrack.flush();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private int writeBuffer(AudioTrack audioTrack, ByteBuffer buffer, int capacity) {
            // WRITE_BLOCKING returns only after all bytes are queued or an error occurs, which
            // paces the loop to the playback rate.
            return audioTrack.write(buffer, capacity, AudioTrack.WRITE_BLOCKING);
        }

        private int writeBufferLegacy(AudioTrack audioTrack, ByteBuffer buffer, int capacity) {
            return audioTrack.write(buffer.array(), buffer.arrayOffset(), capacity);
        }

        /**
         * Blocks until the thread exits; interrupts during join are swallowed and the join is
         * retried.
         */
        void stopThread() {
            running = false;
            while (isAlive()) {
                try {
                    join();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private static final String TAG = "AudioSink";
    private static final long TRACE_ID = -99998;

    private final long nativeAudioSink;
    /**
     * Allocated in initPlayout and shared with the playout thread, which reads its capacity and
     * writes its contents.
     */
    private ByteBuffer directBuffer;

    private AudioTrack audioTrack = null;
    private PlayoutThread playoutThread = null;

    private AudioRouting.OnRoutingChangedListener routingChangedListener;

    @Keep
    RtcAudioTrack(long nativeAudioSink) {
        Trace.i(TAG, TRACE_ID, "Audio sink use RtcAudioTrack");
        this.nativeAudioSink = nativeAudioSink;
    }

    @Keep
    private boolean initPlayout(int streamType, int sampleRate, int channels) {
        Trace.i(TAG, TRACE_ID, "RtcAudioTrack(streamType = " + streamType
                + ", sampleRate=" + sampleRate + ", channels=" + channels + ")");
        if (!SystemPermissionUtils.hasAudioOutputFeature(EngineConfig2.appContext)) {
            Trace.w(TAG, TRACE_ID, "No audio output feature!!!! ");
        }
        // sampleRate / 100 frames is 10 ms, and each 16-bit sample takes 2 bytes; at 44100 Hz mono
        // this is 2 * 1 * 441 = 882 bytes.
        directBuffer = ByteBuffer.allocateDirect(
                2 * channels * (sampleRate / 100));
        Trace.d(TAG, TRACE_ID, "byteBuffer.capacity: " + directBuffer.capacity());
        nativeCacheDirectBufferAddress(directBuffer, nativeAudioSink);
        int channelConfig = getChannelConfig(channels);
        int minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        Trace.d(TAG, TRACE_ID, "AudioTrack.getMinBufferSize: " + minBufferSize);
        // getMinBufferSize returns a negative error code on failure, so this check rejects that
        // case as well as any size too small for one 10 ms buffer.
        if (minBufferSize < directBuffer.capacity()) {
            logInitError("AudioTrack.getMinBufferSize returns an invalid value!!");
            return false;
        }
        if (audioTrack != null) {
            logInitError("Conflict with existing AudioTrack!!");
            return false;
        }
        try {
            audioTrack = new AudioTrack(streamType, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

        } catch (IllegalArgumentException e) {
            logInitError(e.getMessage());
            releaseAudioResources();
            return false;
        }
        // A track can be constructed without throwing and still be uninitialized, so the state is
        // checked and the track released.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            logInitError("Init audio track failed!!");
            releaseAudioResources();
            return false;
        }
        // The listener is added only on API 24 and up, which matches the removal in
        // releaseAudioResources.
        if (Compatibility.runningOnNougatOrHigher()) {
            routingChangedListener = new AudioRoutingListener(TAG);
            audioTrack.addOnRoutingChangedListener(routingChangedListener, null);
        }
        logAudioTrackInfo();
        logBufferSizes();
        return true;
    }

    @Keep
    private boolean startPlayout() {
        Trace.d(TAG, TRACE_ID, "startPlayout");
        Checker.assertTrue(audioTrack != null);
        Checker.assertTrue(playoutThread == null);
        try {
            audioTrack.play();
        } catch (IllegalStateException e) {
            logStartError("AudioTrack.play failed: " + e.getMessage());
            releaseAudioResources();
            return false;
        }
        // play can return while the track is not playing, so the state is checked before the
        // thread starts.
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            logStartError("AudioTrack.play failed - incorrect state :"
                    + audioTrack.getPlayState());
            releaseAudioResources();
            return false;
        }
        playoutThread = new PlayoutThread("nrtc_audio_sink");
        playoutThread.start();
        return true;
    }

    @Keep
    private boolean stopPlayout() {
        Trace.d(TAG, TRACE_ID, "stopPlayout");
        Checker.assertTrue(playoutThread != null);
        // Underruns are logged here, while audioTrack is still set.
        logUnderrunCount();
        // The thread is joined before release because its loop and its final stop and flush use
        // audioTrack.
        playoutThread.stopThread();
        playoutThread = null;
        releaseAudioResources();
        return true;
    }

    private void logAudioTrackInfo() {
        Trace.i(TAG, "AudioTrack: "
                + "session ID: " + audioTrack.getAudioSessionId() + ", "
                + "channels: " + audioTrack.getChannelCount() + ", "
                + "sample rate: " + audioTrack.getSampleRate() + ", "
                + "max gain: " + AudioTrack.getMaxVolume());
    }

    @SuppressLint("NewApi")
    private void logBufferSizes() {
        if (Compatibility.runningOnMarshmallowOrHigher()) {
            Trace.i(TAG, "AudioTrack: "
                    + "buffer size in frames: "
                    + audioTrack.getBufferSizeInFrames());
        }
        if (Compatibility.runningOnNougatOrHigher()) {
            Trace.i(TAG, "AudioTrack: "
                    + "buffer capacity in frames: "
                    + audioTrack.getBufferCapacityInFrames());
        }
    }

    @SuppressLint("NewApi")
    private void logUnderrunCount() {
        if (Compatibility.runningOnNougatOrHigher()) {
            Trace.i(TAG, "Underrun count: " + audioTrack.getUnderrunCount());
        }
    }

    private void releaseAudioResources() {
        Trace.d(TAG, "releaseAudioResources");
        if (Compatibility.runningOnNougatOrHigher()) {
            // The listener is removed before release, and only when both exist, so this also works
            // after a partial init.
            if (routingChangedListener != null && audioTrack != null) {
                audioTrack.removeOnRoutingChangedListener(routingChangedListener);
                routingChangedListener = null;
            }
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    private void logInitError(String error) {
        Trace.e(TAG, TRACE_ID, "Init error: " + error);
        AudioDeviceInfo2.reportError(TAG);
    }

    private void logStartError(String error) {
        Trace.e(TAG, TRACE_ID, "Start error: " + error);
        AudioDeviceInfo2.reportError(TAG);
    }

    private void logPlayError(String error) {
        Trace.e(TAG, TRACE_ID, "Play error: " + error);
        AudioDeviceInfo2.reportError(TAG);
    }

    /**
     * Any channel count other than 1 maps to stereo.
     */
    private int getChannelConfig(int channels) {
        return channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    }

    private native void nativeCacheDirectBufferAddress(ByteBuffer byteBuffer, long audioSink);

    private native void nativeGetPlayoutData(int bytes, long audioSink);

}
