/*
 * Decodes the audio track of a media file into PCM one step at a time, using MediaExtractor to
 * read compressed samples and MediaCodec to decode them. Preparation runs either on the caller's
 * thread (initBlock) or on a lazily started HandlerThread (initUnblock), and mStatus tracks its
 * progress. Once prepared, the caller calls decodeFrame repeatedly; after each call it checks
 * isOutputReady and reads getOutputBuffer before the next call overwrites it. seekTo only records
 * a target, which the next decodeFrame applies. A release that arrives while decodeFrame is
 * running is deferred until that call ends.
 */
package com.netease.nrtc.voice.codec;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigManager;
import com.netease.yunxin.base.annotation.IntDef;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.LooperUtils;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Keep
public class AudioFileDecoder {
    private static final String TAG = "AudioFileDecoder";

    /**
     * Used as a modulus, so the end-of-stream heuristic is checked on every fifth consecutive
     * empty output poll.
     */
    private static final int DEQUEUE_TRY_COUNT = 5;
    /**
     * 150,000 µs = 150 ms: remaining time at or below this counts as the end of the file.
     */
    private static final int FRAME_THRESHOLD = 1000 * 150;
    /**
     * Microseconds per second; converts a byte count divided by byteRate (seconds) into µs.
     */
    private static final int SECOND_TO_MACRO = 1000000;

    /**
     * mInputEOF is set once the extractor has no more samples, and mOutputEOF ends decoding.
     * mOutputReady is true only after a decodeFrame call that copied a frame.
     */
    private boolean mInputEOF = false;
    private boolean mOutputEOF = false;
    private boolean mOutputReady = false;

    private static final long NONE_SEEK = -1L;

    private static final int sStatusNop = -2;
    /**
     * Values are -2 idle, 1 preparing, 0 prepared, -1 failed; only initInner sets prepared and
     * only releaseInner returns to idle.
     */
    @IntDef({sStatusNop, sStatusPreparing, sStatusPrepared, sStatusPrepareFailed})
    private volatile int mStatus = sStatusNop;
    private static final int sStatusPrepared = 0;
    private static final int sStatusPreparing = 1;
    private static final int sStatusPrepareFailed = -1;


    private static final int BIT_PER_SAMPLE = 16;

    private ByteBuffer mOutputBuffer;
    private MediaCodec mMediaCodec;
    private volatile MediaFormat mMediaFormat;
    private volatile MediaExtractor mExtractor;

    /**
     * Pending seek target in µs, where NONE_SEEK means none; seekTo writes it from any thread and
     * decodeFrame consumes it.
     */
    private AtomicLong seekPos = new AtomicLong(NONE_SEEK);

    /**
     * Estimated position of the decoded output, advanced by isEndOfStream from output byte counts;
     * set to the target on seek and reset on release.
     */
    private long decodedPresentationTimeUs = 0;

    private volatile Handler handler;
    private HandlerThread handlerThread;

    /**
     * Counts empty output polls; reset whenever the default branch of the output switch runs.
     */
    private int dequeueTryCount = 0;
    /**
     * Set after each output buffer when the estimated remaining time is at most 150 ms; on a later
     * buffer, together with mInputEOF, it marks output EOF.
     */
    private boolean isOutputEOFMonitor = false;

    /**
     * True while decodeFrame runs, so releaseInner backs off instead of freeing the codec under
     * it.
     */
    private volatile boolean isDecoding;
    private boolean isCallRelease;
    /**
     * PCM bytes per second, e.g. 44100 Hz × 2 bytes × 2 channels = 176400.
     */
    private int byteRate = 0;

    @Keep
    public boolean initBlock(File file) {
        // Allowed only from idle; while preparing, prepared or failed, the call returns false
        // until release resets the status.
        if (mStatus != sStatusNop) {
            return false;
        }
        if (!file.exists()) {
            Trace.e(TAG, "init audio decoder error, file is not exists!");
            return false;
        }
        // Runs synchronously; success is read back from the status set by initInner.
        initInner(file.getAbsolutePath());
        return mStatus == sStatusPrepared;
    }

    @Keep
    public boolean initUnblock(String path) {
        if (StringUtils.isEmpty(path)) {
            Trace.e(TAG, "init audio decoder error, path is empty!");
            return false;
        }

        if (isCallReleased()) {
            // 若release手动调用等待audio_file_decoder_prepare线程结束
            ThreadUtils.joinUninterruptibly(handlerThread, 1000);
            Trace.w(TAG, "init audio decoder , but pre is release ing , so wait");
        }

        if (mStatus != sStatusNop) {
            return false;
        }


        // The thread is created once and reused; releaseInner quits its looper and clears handler,
        // so the next call starts a new thread.
        if (handler == null) {
            handlerThread = new HandlerThread("audio_file_decoder_prepare");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // Set before posting so a second call made in between returns false; callers poll
        // getStatus for prepared or failed.
        mStatus = sStatusPreparing;
        handler.post(() -> initInner(path));
        return true;
    }

    private boolean initInner(String path) {
        seekPos.set(NONE_SEEK); // 文件解码重新初始化,不允许进行seek操作
        try {
            mStatus = sStatusPreparing;
            // 设置MediaCodec
            mExtractor = new MediaExtractor();
            mExtractor.setDataSource(path);
            int trackCount = mExtractor.getTrackCount();

            // Deselects every track so that only the one selected below feeds readSampleData.
            for (int i = 0; i < trackCount; ++i) {
                mExtractor.unselectTrack(i);
            }

            // 过滤不支持的录制文件格式
            List<String> excludedMimeTypes = null;
            if (ConfigManager.contains(ConfigKey.EXCLUDED_MIME_TYPES)) {
                excludedMimeTypes = ConfigManager.getValues(ConfigKey.EXCLUDED_MIME_TYPES);
            }

            // Stops at the first audio track whose MIME is not excluded and for which a codec is
            // created.
            for (int index = 0; index < trackCount; ++index) {
                mMediaFormat = mExtractor.getTrackFormat(index);
                String mime = mMediaFormat.getString(MediaFormat.KEY_MIME);
                if (!mime.contains("audio/")) {
                    continue;
                }
                if (excludedMimeTypes != null && excludedMimeTypes.contains(mime)) {
                    continue;
                }
                mExtractor.selectTrack(index);
                // On API 21+, looks up a decoder for the full format and falls back to
                // createDecoderByType when none is found or on older platforms.
                if (Compatibility.runningOnLollipopOrHigher()) {
                    final String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(mMediaFormat);
                    if (StringUtils.isNotEmpty(codecName)) {
                        mMediaCodec = MediaCodec.createByCodecName(codecName);
                        Trace.i(TAG, "create codec by name: " + codecName);
                    }
                }
                if (mMediaCodec == null) {
                    mMediaCodec = MediaCodec.createDecoderByType(mime);
                    Trace.i(TAG, "create codec by type: " + mime);
                }
                if (mMediaCodec != null) {
                    // No surface, no crypto and flags 0, so output arrives in ByteBuffers.
                    mMediaCodec.configure(mMediaFormat, null, null, 0);
                    Trace.i(TAG, "configure codec:" + mMediaFormat.toString());
                    break;
                }
            }

            if (mMediaCodec == null) {
                mStatus = sStatusPrepareFailed;
                return false;
            }

            // getBitPerSample reads the codec output format, so this must follow codec creation;
            // e.g. 48000 × (16/8) × 1 = 96000.
            byteRate = getSampleRate() * (getBitPerSample() / 8) * getChannelCount();

            mMediaCodec.start();
            mStatus = sStatusPrepared;
            return true;
        } catch (Exception e) {
            Trace.e(TAG, "init audio decoder exception, " + e.getMessage());
            release();
        }
        mStatus = sStatusPrepareFailed;
        return false;
    }

    @Keep
    public void release() {
        Trace.i(TAG, "release file decoder");
        setCallRelease(true);
        decodedPresentationTimeUs = 0;
        // Without a handler (blocking init), release runs at once; otherwise it is queued behind
        // any pending prepare on the handler thread.
        if (handler == null) {
            releaseInner();
            return;
        }
        handler.post(() -> releaseInner());
    }

    private void releaseInner() {
        // isCallRelease stays true here, so decodeFrame calls release again when it finishes.
        if (isDecoding) {
            Trace.i(TAG, "release inner file decoder , decoding , return ");
            return;
        }
        try {
            if (mMediaCodec != null) {
                if(Compatibility.runningOnJellyBeanMR2OrHigher()) {
                    Trace.i(TAG, "release codec:" + mMediaCodec.getName());
                } else {
                    Trace.i(TAG, "release codec");
                }
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            }
        } catch (Exception e) {
            Trace.e(TAG, "release MediaCodec exception:" + e.getMessage());
        }
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        // Quitting the looper ends the prepare thread, which lets the join in initUnblock return.
        if (handler != null) {
            LooperUtils.quitSafely(handler);
            handler = null;
        }
        mMediaFormat = null;
        mInputEOF = false;
        mOutputEOF = false;
        mOutputReady = false;
        setCallRelease(false);
        mStatus = sStatusNop;
    }

    private void setCallRelease(boolean isCallRelease) {
        synchronized (this) {
            this.isCallRelease = isCallRelease;
        }
    }

    //所有的get必须要保证prepare,否则返回失败;
    @Keep
    public int getChannelCount() {
        // Like the next two getters, this returns -1 before a track format is chosen.
        return mMediaFormat == null ? -1 : mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Keep
    public int getSampleRate() {
        return mMediaFormat == null ? -1 : mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @Keep
    public long getDurationUs() {
        return mMediaFormat == null ? -1 : mMediaFormat.getLong(MediaFormat.KEY_DURATION);
    }

    @Keep
    public long getCurrentUs() {
        // Position of the next sample the extractor will read, which is on the input side and
        // ahead of the decoded output.
        return mExtractor == null ? -1 : mExtractor.getSampleTime();
    }

    @Keep
    public int getBitPerSample() {
        // Needs a created codec. If the output format has no "bit-width" key, the getInteger
        // exception is swallowed and 16 is used.
        MediaFormat outputFormat = mMediaCodec.getOutputFormat();
        int bit = BIT_PER_SAMPLE;
        try {
            bit = outputFormat.getInteger("bit-width");
        } catch (Exception e) {
        }
        return bit;
    }

    // 重置为初始状态，并清空当前的定位
    @Keep
    public void rewind() {
        // Besides recording the seek, clears the EOF flags at once so the next decodeFrame
        // resumes.
        seekTo(0);
        mInputEOF = false;
        mOutputEOF = false;
        mOutputReady = false;
    }

    // microseconds
    @Keep
    public boolean seekTo(long positionUs) {
        if (!isPrepared()) {
            return false;
        }
        // Zero or negative targets become 0; the seek is applied by the next decodeFrame, not
        // here.
        if (positionUs > 0) {
            seekPos.set(positionUs);
        } else {
            seekPos.set(0);
        }
        return true;
    }

    private boolean isCallReleased() {
        synchronized (this) {
            return isCallRelease;
        }
    }

    @Keep
    public int getStatus() {
        return mStatus;
    }

    @Keep
    public boolean isOutputReady() {
        return mOutputReady;
    }

    @Keep
    public ByteBuffer getOutputBuffer() {
        return mOutputBuffer;
    }

    public boolean isOutputEOF() {
        return mOutputEOF;
    }

    private boolean isPrepared() {
        return mStatus == sStatusPrepared;
    }

    /**
     * Each call applies any pending seek, feeds at most one input sample and polls at most one
     * output buffer, all without blocking. It returns false when released, not prepared, or once
     * output EOF is reached.
     */
    @Keep
    public boolean decodeFrame() {
        isDecoding = true;
        if (isCallReleased()) {
            isDecoding = false;
            release();
            return false;
        }
        if (!isPrepared()) {
            isDecoding = false;
            return false;
        }

        // getAndSet consumes the request, so each seek is applied once even if seekTo runs
        // concurrently.
        long seekPosUs = seekPos.getAndSet(NONE_SEEK);
        if (seekPosUs >= 0) {
            decodedPresentationTimeUs = seekPosUs;
            // SEEK_TO_NEXT_SYNC moves to the next sync sample after the target. flush drops
            // buffers already queued in the codec so audio from before the seek is not emitted.
            mExtractor.seekTo(seekPosUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            mMediaCodec.flush();
            mInputEOF = false;
            mOutputEOF = false;
        }

        // feed input
        if (!mInputEOF) {
            int inputBufferId = mMediaCodec.dequeueInputBuffer(0);
            if (inputBufferId >= 0) {
                ByteBuffer inputBuffer =
                        Compatibility.runningOnLollipopOrHigher()
                                ? mMediaCodec.getInputBuffer(inputBufferId)
                                : mMediaCodec.getInputBuffers()[inputBufferId];

                int bytes = mExtractor.readSampleData(inputBuffer, 0);
                // At the end of the data, an empty buffer carrying the end-of-stream flag is
                // queued so the codec drains.
                if (bytes <= 0) {
                    mInputEOF = true;
                    bytes = 0;
                }
                long pts = mExtractor.getSampleTime();
                int flag = mExtractor.getSampleFlags();
                if (mInputEOF) {
                    flag |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                mMediaCodec.queueInputBuffer(inputBufferId, 0, bytes, pts, flag);
                // Advances after queueing so the next call reads the following sample.
                mExtractor.advance();
            } else {
                Trace.d(TAG, "decoder dequeue input buffer error : " + inputBufferId);
            }
        }

        if (!mOutputEOF) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputBufferId = mMediaCodec.dequeueOutputBuffer(info, 0);
            // Cleared on every poll so that a frame from an earlier call is not reported again.
            mOutputReady = false;
            switch (outputBufferId) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    ++dequeueTryCount;
                    // 连续5次获取不到数据且剩余播放时间不超过150ms,判断为结束
                    if (dequeueTryCount % DEQUEUE_TRY_COUNT == 0
                            && getDurationUs() - decodedPresentationTimeUs <= FRAME_THRESHOLD) {
                        mOutputEOF = true;
                    }
                    Trace.d(TAG, "decode:INFO_TRY_AGAIN_LATER");
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Trace.d(TAG, "decode:INFO_OUTPUT_BUFFERS_CHANGED");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Trace.i(TAG, "decode:INFO_OUTPUT_FORMAT_CHANGED");
                    // The new format is only logged; byteRate is not recomputed.
                    MediaFormat newMediaFormat = mMediaCodec.getOutputFormat();
                    Trace.i(TAG, "decode output new format:" + newMediaFormat.toString());
                    break;
                default:
                    if (outputBufferId >= 0) {
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            mOutputEOF = true;
                        }else if (mInputEOF && isOutputEOFMonitor) {
                            mOutputEOF = true;
                        }
                        if (Compatibility.runningOnLollipopOrHigher()) {
                            cloneByteBuffer(mMediaCodec.getOutputBuffer(outputBufferId));
                        } else {
                            // Before API 21, info.size bounds the copy.
                            cloneByteBuffer(
                                    mMediaCodec.getOutputBuffers()[outputBufferId], info.size);
                        }
                        // Returned without rendering once copied, since the codec may reuse the
                        // buffer afterwards.
                        mMediaCodec.releaseOutputBuffer(outputBufferId, false);
                        mOutputReady = true;
                    } else {
                        Trace.e(TAG, "decoder dequeue output buffer error : " + outputBufferId);
                    }
                    // Also runs for unrecognised negative ids, using this poll's info.size.
                    isOutputEOFMonitor = isEndOfStream(info.size);
                    dequeueTryCount = 0;
                    break;
            }
        }
        isDecoding = false;
        // Carries out a release that was requested while this call was running.
        if (isCallReleased()) {
            release();
        }
        return !mOutputEOF;
    }

    /**
     * Clone the given source buffer. All the data between the position which the buffer pointed
     * to and the limit will be cloned to the cloned buffer. The previous data in the cloned
     * buffer will be erased.
     */
    private void cloneByteBuffer(ByteBuffer buffer) {
        // The direct buffer is reused unless it is too small. After put, its position equals the
        // limit, so readers must reset the position before reading.
        if (mOutputBuffer == null || mOutputBuffer.capacity() < buffer.limit()) {
            if (mOutputBuffer != null) {
                ((Buffer) mOutputBuffer).clear();
                mOutputBuffer = null;
            }
            mOutputBuffer = ByteBuffer.allocateDirect(buffer.limit());
        }
        ((Buffer) mOutputBuffer).position(0);
        ((Buffer) mOutputBuffer).limit(buffer.limit());
        mOutputBuffer.put(buffer);
    }

    private void cloneByteBuffer(ByteBuffer buffer, int length) {
        if (mOutputBuffer == null || mOutputBuffer.capacity() < length) {
            if (mOutputBuffer != null) {
                ((Buffer) mOutputBuffer).clear();
                mOutputBuffer = null;
            }
            mOutputBuffer = ByteBuffer.allocateDirect(length);
        }
        ((Buffer) mOutputBuffer).position(0);
        ((Buffer) mOutputBuffer).limit(length);
        ((Buffer) buffer).limit(length);
        mOutputBuffer.put(buffer);
    }

    private boolean isEndOfStream(int bufLen) {
        if (byteRate == 0) {
            Trace.e(TAG, "byteRate is 0 ");
            return false;
        }
        // E.g. 4096 bytes at 176400 B/s ≈ 0.02322 s ≈ 23,219 µs added to the decoded position.
        double totalTime = bufLen * 1.0 / byteRate * SECOND_TO_MACRO;
        decodedPresentationTimeUs = (long) (decodedPresentationTimeUs + totalTime);

        return getDurationUs() - decodedPresentationTimeUs <= FRAME_THRESHOLD;
    }

}
