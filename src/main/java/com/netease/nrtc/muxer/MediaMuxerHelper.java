/*
 * Writes encoded H.264 video and audio samples into an MP4 file through Android's MediaMuxer.
 * Calls run in this order: init, then addVideoTrack and addAudioTrack, then writeVideo and
 * writeAudio, then release. The muxer is started by whichever add call completes the tracks that
 * the mode given to init requires. Before the start, writeAudio returns -1 and writeVideo copies
 * at most one keyframe, which addAudioTrack writes when it starts the muxer in mode 0. Every
 * method takes the same lock, and results are 1 for success and -1 for failure.
 */
package com.netease.nrtc.muxer;

import android.annotation.TargetApi;
import android.media.MediaMuxer;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
@Keep
public class MediaMuxerHelper {
    /**
     * Private copy of one video sample taken before the muxer started, so the caller can reuse its
     * own buffer afterwards.
     */
    private class CachedKeyframe{
        ByteBuffer data;
        int size;
        long timestampUs;
        boolean keyFrame;
    }
    private MediaMuxer muxer = null;
    private VideoFormatConfig videoConfig;
    private AudioFormatConfig audioConfig;
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    /**
     * Set to true only inside the add calls and back to false only in release.
     */
    private volatile boolean started = false;//控制MediaMuxer状态到started后才可以写入数据
    private volatile CachedKeyframe pendingKeyframe = null;//保存一份视频关键帧数据
    private int muxMode;//0: start after both tracks are added, 1: start on the video track, 2: start on the audio track
    private final Object lock = new Object();


    /**
     * Returns true only when a muxer was created; an empty path or an IOException gives false. The
     * mode is stored only after creation succeeds.
     */
    @Keep
    public boolean init(String path, int type){
        if (StringUtils.isEmpty(path)) {
            Trace.e("MediaMuxerHelper", "MediaMuxerHelper init empty path");
            return false;
        }
        Trace.i("MediaMuxerHelper", "init path: " + path + " type: " + type);
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Trace.i("MediaMuxerHelper", "new MediaMuxer: " + muxer);
            this.muxMode = type;
        }catch (IOException e){
            e.printStackTrace();
            Trace.e("MediaMuxerHelper", "MediaMuxerHelper new MediaMuxer failed: " + e.getMessage());
        }

        return muxer != null;
    }

    /**
     * Returns the new track index, or -1 when init has not created a muxer. In mode 0 the muxer
     * starts here only if audio was added first; in mode 1 video alone is enough.
     */
    @Keep
    public int addVideoTrack(int width, int height, ByteBuffer sps, ByteBuffer pps) {
        synchronized (lock) {
            if(muxer == null){
                return -1;
            }
            videoConfig = new VideoFormatConfig(width, height, sps, pps);
            videoTrackIndex = muxer.addTrack(videoConfig.getFormat());
            Trace.i("MediaMuxerHelper", "addVideoTrack: width=" + width + " height=" + height +
                    " return: " + videoTrackIndex);

            if(videoTrackIndex != -1) {
                if (muxMode == 0) {
                    //MediaMuxer must add all streams BEFORE start() is called
                    if (audioTrackIndex != -1) {
                        muxer.start();
                        started = true;
                        Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                    }
                } else if (muxMode == 1) {
                    muxer.start();
                    started = true;
                    Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                }
            }
            return videoTrackIndex;
        }
    }

    @Keep
    public int addAudioTrack(int sampleRate, int channelCount, ByteBuffer extra) {
        synchronized (lock) {
            if(muxer == null){
                return -1;
            }
            audioConfig = new AudioFormatConfig(extra, sampleRate, channelCount);
            audioTrackIndex = muxer.addTrack(audioConfig.getFormat());
            Trace.i("MediaMuxerHelper", "addAudioTrack: sample_rate=" + sampleRate +
                    " channel_count: " + channelCount + " return: " + audioTrackIndex);
            if (audioTrackIndex != -1) {
                if (muxMode == 0) {
                    //MediaMuxer must add all streams BEFORE start() is called
                    if (videoTrackIndex != -1) {
                        muxer.start();
                        started = true;
                        Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                        // Java monitors are reentrant, so the nested writeVideo can take the lock
                        // this method already holds. Because the lock is held throughout, the
                        // cached keyframe is written before any later video frame.
                        if (pendingKeyframe != null) {
                            Trace.w("MediaMuxerHelper", "MediaMuxer has cache video keyframe so write it");
                            writeVideo(pendingKeyframe.data, pendingKeyframe.size, pendingKeyframe.timestampUs, pendingKeyframe.keyFrame);
                            pendingKeyframe = null;
                        }
                    }
                } else if (muxMode == 2) {
                    muxer.start();
                    started = true;
                    Trace.i("MediaMuxerHelper", "MediaMuxer start()");
                }
            }
            return audioTrackIndex;
        }
    }

    @Keep
    public int writeVideo(ByteBuffer buffer, int size, long timeStampUs, boolean keyFrame){
        int ret = -1;
        synchronized (lock){
            if(muxer == null || videoConfig == null || videoTrackIndex == -1) {
                Trace.w("MediaMuxerHelper", "writeVideo status error return");
                return ret;
            }
            if(!started){
                // Only the first keyframe seen before the start is kept; later keyframes and all
                // non-key frames that arrive before the start return -1.
                if (keyFrame && pendingKeyframe == null) {//条件不成立说明音频未回调，这一帧要被抛弃掉
                    byte[] bytes = new byte[size];
                    // Copies size bytes from the buffer's current position and advances that
                    // position; the wrapped copy starts at 0, which matches the offset 0 given to
                    // updateBufferInfo.
                    buffer.get(bytes);
                    pendingKeyframe = new CachedKeyframe();
                    pendingKeyframe.data = ByteBuffer.wrap(bytes);
                    pendingKeyframe.size = size;
                    pendingKeyframe.timestampUs = timeStampUs;
                    pendingKeyframe.keyFrame = keyFrame;
                    Trace.w("MediaMuxerHelper", "writeVideo keyframe but muxer not start so cache it");
                    return 1;
                }
                return ret;
            }
            // One BufferInfo is refilled for every video sample, which is why it is touched only
            // under the lock.
            videoConfig.updateBufferInfo(0, size, timeStampUs, keyFrame);
            try {
                muxer.writeSampleData(videoTrackIndex, buffer, videoConfig.getBufferInfo());
                ret = 1;
            }catch (Exception e){
                ret = -1;
            }

        }
        return ret;
    }

    /**
     * Audio has no cache: samples that arrive before the start, or without an audio track, return
     * -1 and are lost.
     */
    @Keep
    public int writeAudio(ByteBuffer buffer, int size, long timeStampUs){
        int ret = -1;
        synchronized (lock) {
            if(muxer == null || audioConfig == null ||  audioTrackIndex == -1 || !started){
                Trace.w("MediaMuxerHelper", "writeAudio status error return");
                return ret;
            }
            audioConfig.updateBufferInfo(0, size, timeStampUs);
            try {
                muxer.writeSampleData(audioTrackIndex, buffer, audioConfig.getBufferInfo());
                ret = 1;
            }catch (Exception e){
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * Stops the muxer only if it was started, then releases it, logging each step's exception so
     * the remaining steps still run. It clears tracks, configs and the cached frame so that init
     * can be called again; the mode is kept until the next successful init.
     */
    @Keep
    public void release(){
        synchronized (lock) {
            Trace.i("MediaMuxerHelper", "unInit");
            if (started) {
                started = false;
                Trace.i("MediaMuxerHelper", "MediaMuxer stop and release");
                try {
                    muxer.stop();
                }catch (Exception e){
                    Trace.e("MediaMuxerHelper", "MediaMuxer stop and release failed: " + e.getMessage());
                }
            }
            if (muxer != null) {
                try {
                    muxer.release();
                }catch (Exception e){
                    Trace.e("MediaMuxerHelper", "MediaMuxer stop and release failed: " + e.getMessage());
                }
            }
            pendingKeyframe = null;
            muxer = null;
            videoConfig = null;
            audioConfig = null;
            audioTrackIndex = -1;
            videoTrackIndex = -1;
            Trace.i("MediaMuxerHelper", "unInit finish");
        }
    }
}
