/*
 * Encodes captured video for one send profile on a dedicated looper thread through a native
 * encoder, and packs each encoded frame into packets for the transport. onFrame keeps only the
 * newest frame in a single pending slot and posts the work to the encode thread. There,
 * encodeFrame throttles by fps, works out the target size, registers the codec again when needed,
 * and crops, mirrors and rotates the buffer before encoding. The encoder's onEncoded callback is
 * checked to run on that same thread; it copies, sequences and sends the data. Other threads only
 * set flags under codecLock, which the encode thread acts on at the next frame; sizeLock guards
 * the last input size and rate, and frameLock guards the pending slot.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.ReportInitializer;
import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigManager;
import com.netease.nrtc.engine.impl.AudioFrameSource;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.profile.ProfileHolder;
import com.netease.nrtc.event.audioframe.AudioFrameEvent;
import com.netease.nrtc.filter.AudioFrameFilterRegistry;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.bitrate.BitrateTable;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.FpsController;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.VideoFrame2;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.CodecNames.CodecDescriptor;
import com.netease.nrtc.video.codec.CodecParams;
import com.netease.nrtc.video.coding.VideoPacket;
import com.netease.nrtc.video.encoder.CaptureEventListener;
import com.netease.nrtc.video.encoder.CodecManager;
import com.netease.nrtc.video.encoder.VideoFormat;
import com.netease.nrtc.video.processing.FrameContext;
import com.netease.yunxin.base.thread.ThreadChecker;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Size;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementing the encoded-frame callback lets initNative register this instance with the native
 * encoder, so encoder output comes back through onEncoded.
 */
class VideoSender2 extends VideoSender implements FrameEncodedCallback {
    /**
     * Shared sender state read for activity, profile support, codec info and protocol version; its
     * listener is added in the constructor and removed in dispose.
     */
    private final SenderShared sendConfig;
    private final SenderManager.SendProfile streamType;
    /**
     * Native setup, encoding, codec registration, packet sending and release all run here;
     * threadChecker is attached to this thread in initNative.
     */
    private final LooperThread encodeThread;
    /**
     * Guards lastWidth, lastHeight, lastRotation and frameRate, which getEffectiveFrameRate also
     * reads.
     */
    private final Object sizeLock = new Object();
    /**
     * Guards the dirty flags, the pending bitrate and fps changes, encodeParams and encoderInfo,
     * which are written both by listener or config callers and by the encode thread.
     */
    private final Object codecLock = new Object();
    /**
     * Guards pendingFrame, which onFrame fills and the encode thread empties.
     */
    private final Object frameLock = new Object();
    private final PendingFrame pendingFrame = new PendingFrame();
    private ThreadChecker threadChecker;
    private VideoNative nativeEncoder;
    private VideoPacket.Packer packetizer;
    private Context context;
    private CaptureEventListener renderStats;

    /**
     * Advanced only for key frames (frameType 1) and wrapped from 127 back to 0, so sent sequences
     * stay within 0..126.
     */
    private byte frameSeq = 0;
    private long sentFrames = 0;
    private FpsController sender;
    private boolean firstFrameSent = false;

    private AudioFrameSource transport;

    /**
     * A single frame object is reused for every encoded output, together with the two byte arrays
     * below, which only ever grow.
     */
    private VideoFrame2 outFrame;
    private byte[] packetBuffer;
    private byte[] frameData;
    private int lastWidth;
    private int lastHeight;
    private int lastRotation;
    /**
     * Capture frame rate from the last frame; it is 0 until the first frame arrives, so
     * getEffectiveFrameRate returns 0 before then.
     */
    private int frameRate;

    /**
     * latest holds the size and qos that were requested; applied holds those of the last
     * registration that succeeded.
     */
    private EncodeResPair encodeParams = new EncodeResPair();
    /**
     * Both flags start true, so the first encodable frame computes a target size and does a full
     * codec registration.
     */
    private boolean cropDirty = true;
    private boolean codecDirty = true;
    /**
     * Scaled target size cached between frames and recomputed only when the input size changes or
     * cropDirty is set.
     */
    private int targetWidth;
    private int targetHeight;

    /**
     * Codec chosen at the last registration; the hardware checks, fallback checks and stats read
     * it.
     */
    private CodecDescriptor encoderInfo = new CodecDescriptor(1);
    /**
     * A full registration overwrites this value from BitrateTable; updateEncodeConfig sets it
     * between registrations and marks bitrateChanged.
     */
    private int bitrate = 0;
    private boolean fpsChanged;
    private boolean bitrateChanged;

    private static class EncodeResPair {
        private EncodeRes latest = new EncodeRes();
        private EncodeRes applied = new EncodeRes();

        public EncodeRes getLatest() {
            return latest;
        }

        public EncodeRes getApplied() {
            return applied;
        }

        /**
         * Compares width, height and rotation only; a qos-only change is detected separately, so
         * it can take the lighter fromQos registration.
         */
        boolean hasSizeChange() {
            return latest.isSizeChanged(applied);
        }

        boolean hasQosChange() {
            return latest.isQosChanged(applied);
        }

        /**
         * Called only after setSendCodec returns 0, so applied never describes a configuration
         * that failed to register.
         */
        void applyPending() {
            applied.copyFrom(latest);
        }
    }

    /**
     * Source size and rotation plus a qos scale; the aligned sizes are the scaled size passed
     * through VideoUtils.alignment and are recomputed on every setter.
     */
    private static class EncodeRes {
        private int width;
        private int height;
        private int alignedWidth;
        private int alignedHeight;
        private int rotation;
        private float qos = 1.0f;

        boolean isSizeChanged(EncodeRes other) {
            return other.width != width || other.height != height || other.rotation != rotation;
        }

        boolean isQosChanged(EncodeRes other) {
            return other.qos != qos;
        }

        void copyFrom(EncodeRes other) {
            setQos(other.qos);
            setSize(other.width, other.height, other.rotation);
        }

        private void setQos(float qos) {
            this.qos = qos;
            updateAligned();
        }

        private void setSize(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            updateAligned();
        }

        /**
         * The scale is applied before alignment, e.g. width 1280 with qos 0.5 is aligned from
         * 640.0; the current alignment step is set globally by applyAlignment.
         */
        private void updateAligned() {
            this.alignedWidth = VideoUtils.alignment(width * qos);
            this.alignedHeight = VideoUtils.alignment(height * qos);
        }

        /**
         * The modulo only folds positive multiples, e.g. 450 becomes 90 and counts as rotated,
         * while -90 stays -90 and does not.
         */
        private static boolean isRotated(int rotation) {
            rotation = rotation % 360;
            return rotation == 90 || rotation == 270;
        }

        /**
         * For 90 or 270 degrees the aligned sides swap, e.g. aligned 640x360 at rotation 90 gives
         * an encode size of 360x640.
         */
        int getEncodeWidth() {
            return isRotated(rotation) ? getAlignedHeight() : getAlignedWidth();
        }

        int getEncodeHeight() {
            return isRotated(rotation) ? getAlignedWidth() : getAlignedHeight();
        }

        int getAlignedWidth() {
            return alignedWidth;
        }

        int getAlignedHeight() {
            return alignedHeight;
        }

        @Override
        public String toString() {
            return "EncodeRes{" +
                    "w=" + width +
                    ", h=" + height +
                    ", qos=" + qos +
                    ", ws=" + alignedWidth +
                    ", hs=" + alignedHeight +
                    ", r=" + rotation +
                    '}';
        }

        /**
         * The argument is not read; only the aligned sizes are recomputed, so they follow an
         * alignment step that applyAlignment has just set.
         */
        private void onRotationChanged(int rotation) {
            updateAligned();
        }

        /**
         * The threshold is an area of 32*32 = 1024, e.g. aligned 32x32 passes while 48x16 = 768
         * fails.
         */
        public boolean isLargeEnough() {
            int aligned = alignedWidth * alignedHeight;
            return aligned >= 32 * 32;
        }
    }

    /**
     * A profile that is only recorded locally is still encoded, even though canSend keeps its
     * packets from being sent.
     */
    private boolean shouldEncode() {
        return sendConfig.isActive() && (
                sendConfig.isProfileSupported(streamType)
                        || sendConfig.isLocalProfileRecorded(streamType)
        );
    }

    private boolean canSend() {
        return sendConfig.isActive() && sendConfig.isProfileSupported(streamType);
    }

    private String videoTypeName() {
        return String.valueOf(streamType.videoType);
    }

    /**
     * The rate given to the encoder is capped by the capture rate, see getEffectiveFrameRate.
     */
    private int applyFrameRate() {
        threadChecker.checkIsOnValidThread();
        int targetFrameRate = getEffectiveFrameRate();

        synchronized (codecLock) {
            return nativeEncoder.applyFrameRate(targetFrameRate);
        }
    }

    private void setTargetBitrate(int newBitRateBps) {
        threadChecker.checkIsOnValidThread();
        synchronized (codecLock) {
            nativeEncoder.applyBitrate(newBitRateBps);
        }
    }

    /**
     * Runs one frame through fps throttling, size tracking, codec preparation and key-frame
     * gating, then through crop/scale, mirror and rotation into the native encoder; any early
     * return leaves encodedFrames untouched.
     */
    private void encodeFrame(
            CaptureManager manager, SenderRenderer renderer, FrameContext info, VideoFrame videoFrame, int frameRate) {
        threadChecker.checkIsOnValidThread();
        long timeNs = videoFrame.getTimestampMs();
        int width = videoFrame.getBuffer().getWidth();
        int height = videoFrame.getBuffer().getHeight();
        int videoRotation = videoFrame.getRotation();

        // Frames that the fps controller drops return before any size, codec or first-frame
        // bookkeeping.
        sender.onFrame();
        if (sender.shouldDrop()) {
            sender.onDroppedByFps();
            return;
        }

        boolean needEncode = shouldEncode();
        boolean resetFrameRate;
        boolean resetSize;

        // check video size
        synchronized (sizeLock) {
            // Any change in width, height or rotation marks the size for recomputation; the new
            // values are stored so that later frames compare against them.
            if (lastWidth != width || lastHeight != height || lastRotation != videoRotation) {
                lastWidth = width;
                lastHeight = height;
                lastRotation = videoRotation;
                resetSize = true;
            } else {
                resetSize = false;
            }
            if (this.frameRate != frameRate) {
                this.frameRate = frameRate;
                resetFrameRate = true;
            } else {
                resetFrameRate = false;
            }
        }


        // A crop or quality-level change also forces recomputation, even if the input size stayed
        // the same.
        synchronized (codecLock) {
            if (cropDirty) {
                cropDirty = false;
                resetSize = true;
            }
        }

        // Unchanged frames reuse the cached target size without asking the capture manager again.
        int targetW = targetWidth;
        int targetH = targetHeight;
        if (resetSize) {
            // The input is fitted to the profile's requested format, e.g. a 1280x720 input with a
            // 640x360 request yields whatever scaleSizeWithAlignment returns for that pair.
            VideoFormat encodeParams = manager.getFormat(streamType);
            Size finalSize = VideoUtils.scaleSizeWithAlignment(
                    width, height,
                    encodeParams.width, encodeParams.height);
            targetW = finalSize.getWidth();
            targetH = finalSize.getHeight();
            logInfo(String.format("sender video crop scale input (%d x %d) request (%d x %d) -> final (%d x %d)",
                    width, height, encodeParams.width, encodeParams.height, targetW, targetH));
            targetWidth = targetW;
            targetHeight = targetH;
        }

        // Reported once for the sender's lifetime, even when the frame is not encoded afterwards.
        if (!firstFrameSent) {
            if (renderStats != null) {
                renderStats.onFirstFrame(getSenderId());
            }
            firstFrameSent = true;
            Trace.i("VideoSender", getSenderId(), "onFirstFrameAvailable. " + streamType.name());
        }

        int frameRotation = info.getEncodeRotation();
        int sendRotation = info.getSendRotation();
        int rotation = frameRotation % 360;

        if (needEncode) {
            // Buffers of format 16 are treated as surface input, which makes the codec name end in
            // _tex and hands the EGL context to the encoder.
            boolean isSurface = videoFrame.getBuffer().getFormat() == 16;
            int ret = prepareCodec(targetW, targetH, rotation, resetFrameRate, isSurface);
            // If registration fails, the frame is dropped; because applied did not advance, a size
            // change is detected again on the next frame.
            if (ret < 0) {
                logError("failed to register codec targetW: " + targetW + " targetH: " + targetH +
                        " resetFrameRate: " + resetFrameRate + " surfaceHW: " + isSurface);
                return;
            }

            // The first two frames that pass codec preparation are discarded and not counted in
            // totalFrames.
            if (framesToSkip > 0) {
                framesToSkip--;
                return;
            }
            totalFrames++;

            // With interval -1 every frame passes this first check; with an interval N only frames
            // whose count is a multiple of N do, e.g. N = 3 lets through frames 3, 6, 9. With -1,
            // a pending keyFrameRequested makes this frame skip encoding and clears the flag, and
            // a set intraRefreshRequested also skips it; with an interval set, the passing frames
            // are always encoded.
            if (keyFrameInterval == -1 || totalFrames % keyFrameInterval == 0) {
                if (keyFrameRequested.get() && keyFrameInterval == -1) {
                    keyFrameRequested.set(false);
                } else if (!intraRefreshRequested.get() || keyFrameInterval != -1) {
                    String beginSection = ProfileHolder.getBackend().beginSection("send", "encode_proc",
                            videoTypeName(), 110);

                    // The crop target is the applied aligned size from the last successful
                    // registration, not the latest requested size, so the buffer matches what the
                    // encoder was configured with.
                    int pendingWidth = encodeParams.getApplied().getAlignedWidth();
                    int pendingHeight = encodeParams.getApplied().getAlignedHeight();
                    // for target size
                    VideoFrame.Buffer cropFrame = videoFrame.getBuffer().cropAndScale(0, 0,
                            width, height, pendingWidth, pendingHeight);

                    // 镜像
                    boolean isMirroredX = info.isMirrored();
                    // The frame context decides whether to mirror; the first argument is always
                    // false.
                    VideoFrame.Buffer mixFrame = cropFrame.mirror(false, isMirroredX);

                    // The renderer sees each stage twice, once with rotation 0 and once with the
                    // input frame's rotation.
                    renderer.onRotatedFrame("VideoSender_mirror_" + isMirroredX,
                            info, mixFrame, 0);
                    renderer.onRotatedFrame("VideoSender_mirror_" + isMirroredX,
                            info, mixFrame, videoFrame.getRotation());

                    VideoFrame.Buffer rotateFrame = mixFrame.rotate(frameRotation);
                    renderer.onRotatedFrame("VideoSender_encodeRotate_" + frameRotation,
                            info, rotateFrame, 0);
                    renderer.onRotatedFrame("VideoSender_encodeRotate_" + frameRotation,
                            info, rotateFrame, videoFrame.getRotation());

                    // The intermediate buffers are released once rotateFrame exists; rotateFrame
                    // is owned by outVideoFrame and released after the encode call.
                    cropFrame.release();
                    mixFrame.release();

                    VideoFrame outVideoFrame = new VideoFrame(rotateFrame, sendRotation, timeNs);
                    renderer.onRotatedFrame("VideoSender_sendRotation_" + sendRotation,
                            info, rotateFrame, sendRotation);
                    // Counts frames handed to the encoder; dispose reports totalFrames minus this
                    // count as dropped by qos.
                    encodedFrames++;

                    ProfileHolder.getBackend().endSection(beginSection);

                    ProfileHolder.getBackend().beginSectionWithId("send", "encode_frame",
                            videoTypeName(), String.valueOf(outVideoFrame.getTimestampMs()), 200);
                    int rc = nativeEncoder.encodeFrame(outVideoFrame);
                    // Only the hardware error code -13 triggers a fallback: the counter grows,
                    // hardware encoding is switched off in CodecManager, and codecDirty makes the
                    // next frame register a codec again.
                    if (rc < 0 && isHardwareEncoder() && rc == -13) {
                        swFallbackCount.incrementAndGet();
                        logError("encode failed, fallback to sw!");
                        synchronized (codecLock) {
                            CodecManager.setHardwareAccelerated(false);
                            CodecManager.setHardwareEncoderEnabled(false);
                            codecDirty = true;
                        }
                    }
                    outVideoFrame.release();
                }
            }
        }
    }

    /**
     * Stamps the sequence and key-frame flag onto outFrame, packs it into packetBuffer and hands
     * it to the transport with the stream's video type.
     */
    private void sendPacket() {
        threadChecker.checkIsOnValidThread();
        final int version = sendConfig.getProtocolVersion();
        // For example, a key frame arriving with frameSeq 126 moves it to 127, which wraps
        // straight to 0.
        if (outFrame.frameType == 1) {
            frameSeq++;
            if (frameSeq == 127) {
                frameSeq = 0;
            }
        }

        outFrame.sequence = frameSeq;
        // Flags and the key-frame marker are reset on every call because outFrame is reused across
        // frames.
        outFrame.flags = 0;
        outFrame.keyFrame = false;

        if (outFrame.frameType == 1) {
            outFrame.keyFrame = true;
        }

        // The buffer keeps 24 bytes beyond the payload and is reallocated only when a larger frame
        // arrives.
        if (packetBuffer == null || packetBuffer.length < outFrame.dataLen + 24) {
            packetBuffer = new byte[outFrame.dataLen + 24];
        }

        int pktLen = packetizer.pack(outFrame, packetBuffer, version);

        // A pack result of -1 or a missing transport is logged as a drop and not counted in
        // sentFrames.
        if (transport != null && pktLen != -1) {
            // The fourth argument is 2 for key frames and 1 otherwise.
            transport.sendVideoPacket(packetBuffer, pktLen, streamType.videoType(),
                    outFrame.keyFrame ? 2 : 1,
                    outFrame.encodeCostTimeMs, outFrame.frameCaptureIntervalMs
            );

            if (AudioFrameFilterRegistry.getInstance().shouldReport(getSenderId(), 1)) {
                ReportInitializer.addEvent(new AudioFrameEvent(1));
            }
            sentFrames += 1;
        } else {
            logError("send drop, len = " + pktLen);
        }
    }

    @Override
    public boolean isHardwareEncoder() {
        synchronized (codecLock) {
            return CodecManager.isHardwareCodec(encoderInfo.getCodecType());
        }
    }

    /**
     * Only a codec matching type 5 allows the high-profile retry in registerCodecWithFallback.
     */
    private boolean canFallbackToSw() {
        synchronized (codecLock) {
            return encoderInfo.matchesCodecType(5);
        }
    }

    /**
     * Takes the smaller of the fps controller's target and the capture rate, e.g. a target of 30
     * with a capture rate of 15 gives 15.
     */
    private int getEffectiveFrameRate() {
        int targetFrameRate = sender.getTargetFps();
        synchronized (sizeLock) {
            // 限制设置的帧率不大于采集顶帧
            return Math.min(frameRate, targetFrameRate);
        }
    }

    /**
     * Tries up to three registrations: first as configured; then, if the current codec is
     * hardware, again with hardware encoding disabled in CodecManager; then, if it still fails and
     * the codec matches type 5, again with EngineConfig2.highProfileEnabled set to false. That
     * static field stays false for later registrations.
     */
    private int registerCodecWithFallback(boolean fromQos, boolean surfaceHW) {
        logInfo("register codec safe fromQos: " + fromQos);
        int ret = registerCodec(fromQos, surfaceHW);
        if (ret != 0) {
            // hw 失败切到 sw
            if (isHardwareEncoder()) {
                swFallbackCount.incrementAndGet();
                logError("register codec failed, fallback to sw!");
                CodecManager.setHardwareAccelerated(false);
                CodecManager.setHardwareEncoderEnabled(false);
                ret = registerCodec(fromQos, surfaceHW);
                if (ret != 0) {
                    logError("register codec failed again!");
                }
            }
            if (ret != 0 && canFallbackToSw()) {
                EngineConfig2.highProfileEnabled = false;
                ret = registerCodec(fromQos, surfaceHW);
                if (ret != 0) {
                    logError("register codec failed again!");
                }
            }
        }
        return ret;
    }

    /**
     * Pending fps and bitrate changes are applied first; then a size change or codecDirty leads to
     * a full registration, a qos-only change leads to a registration that keeps the qos, and
     * otherwise a changed capture rate only updates the frame rate. It returns 0 when nothing had
     * to be done.
     */
    private int prepareCodec(int targetWidth, int targetHeight, int rotation,
                             boolean resetFrameRate, boolean surfaceHW) {
        threadChecker.checkIsOnValidThread();
        int ret = 0;
        boolean sizeChanged;
        boolean qosChanged;

        synchronized (codecLock) {
            // 帧率改变，修改编码器参数
            if (fpsChanged) {
                applyFrameRate();
                fpsChanged = false;
            }
            // 码率改变，修改编码器参数
            if (bitrateChanged) {
                setTargetBitrate(bitrate);
                bitrateChanged = false;
            }
            // 校验尺寸是否改变
            encodeParams.getLatest().setSize(targetWidth, targetHeight, rotation);
            if (encodeParams.hasSizeChange()) {
                codecDirty = true;
            }
            // 上面改变 codecDirty == true 则进行编码器全部重建
            sizeChanged = codecDirty;
            // codecDirty == false && qosChanged == true
            qosChanged = encodeParams.hasQosChange();
        }

        // codecDirty is cleared after the attempt; if it failed, the new size is still not in
        // applied, so hasSizeChange sets codecDirty again on the next frame.
        if (sizeChanged) {
            ret = registerCodecWithFallback(false, surfaceHW);
            synchronized (codecLock) {
                codecDirty = false;
            }
        } else if (qosChanged) {
            ret = registerCodecWithFallback(true, surfaceHW);
        } else if (resetFrameRate) {
            ret = applyFrameRate();
        }
        return ret;
    }

    /**
     * Registers the encoder with the latest encode parameters and the effective frame rate,
     * updates the bitrate for a full registration, and moves latest into applied on success.
     */
    private int registerCodec(boolean fromQos, boolean surfaceHW) {
        threadChecker.checkIsOnValidThread();
        logInfo("register codec, from qos: " + fromQos);
        int frameRate = getEffectiveFrameRate();

        // Surface input gets the shared EGL context, while buffer input clears it.
        if (surfaceHW) {
            nativeEncoder.applyHwAcceleration(sendConfig.getEglContext());
        } else {
            nativeEncoder.applyHwAcceleration(null);
        }

        int ret;
        synchronized (codecLock) {
            SenderShared.CodecInfo codecInfo = sendConfig.getCodecInfo();
            final int version = sendConfig.getProtocolVersion();

            // A qos scale survives only a qos-driven registration whose scaled area is at least
            // 32x32; any other case resets qos to 1, so a full registration always encodes at the
            // full target size.
            final boolean paramsSafe = encodeParams.getLatest().isLargeEnough();
            if (fromQos && paramsSafe) {
                // pass
            } else {
                // 定制情况下回到 default
                if (!paramsSafe) {
                    logWarn("pending param check failed: " + encodeParams.getLatest().toString());
                }
                encodeParams.getLatest().setQos(1);
            }

            // The codec is chosen for the rotation-swapped encode size, and the alignment step is
            // then set for that codec, which can change the aligned size read next.
            encoderInfo = CodecManager.selectCodec(context, codecInfo.getCodecType(),
                    encodeParams.getLatest().getEncodeWidth(),
                    encodeParams.getLatest().getEncodeHeight(),
                    streamType, EngineConfig2.highProfileEnabled);
            applyAlignment(surfaceHW);

            int encodeW = encodeParams.getLatest().getEncodeWidth();
            int encodeH = encodeParams.getLatest().getEncodeHeight();
            // A full registration takes its bitrate from BitrateTable for the new size, fps and
            // video type, replacing any bitrate set through updateEncodeConfig; a qos registration
            // keeps the current bitrate.
            if (!fromQos) {
                BitrateTable.getInstance()
                        .update(encodeW,
                                encodeH,
                                frameRate,
                                streamType.videoType());
                bitrate = BitrateTable.getInstance()
                        .getBitrate(streamType.videoType());
                logInfo(
                        "default video config:" + encodeW + "x" + encodeH + "@" + frameRate + "@"
                                + bitrate / 1000 + "kbps");
            }
            logDebug("register codec, pending: " + encodeParams.getLatest().toString());
            final int codecFlags = CodecManager.getCodecFlags();
            String codecParams = "";
            // Extra codec parameters are built only for codec type 1 with protocol version 1 or
            // higher; frame skipping is enabled only if the codec info allows it and the
            // resolution level is at least 4.
            if (version >= 1 && encoderInfo.matchesCodecType(1)) {
                CodecParams vp8Config = new CodecParams();
                vp8Config.mode = 1;
                vp8Config.frameRate = frameRate;
                vp8Config.level = 1;
                vp8Config.frameSkip = codecInfo.isFrameSkip()
                        && CodecManager.getResolutionLevel(encodeW, encodeH) >= 4;
                codecParams = vp8Config.build();
            }
            // The suffix records whether the codec was registered for surface or buffer input; for
            // the High profile it is written to the profile writer on success.
            String codecName = encoderInfo.getCodecName() + (surfaceHW ? "_tex" : "_buf");
            logInfo("register codec:" + codecName + "@" + encodeW + "x" + encodeH + "@" + frameRate
                    + "@" + bitrate / 1000 + "kbps@" + codecFlags);
            ret = nativeEncoder.setSendCodec(encoderInfo.getCodecType(),
                    encodeW, encodeH,
                    frameRate, bitrate,
                    5 * 1024 * 1024,
                    codecFlags, codecInfo.isHighProfileSupported(),
                    codecParams,
                    streamType.videoType);
            if (ret < 0) {
                logError("registerSendCodec failed " + ret);
            }
            // Applied is updated only on success, so getEncodeParams and the crop in encodeFrame
            // keep the previous size after a failure.
            if (ret == 0) {
                encodeParams.applyPending();
                EncodeRes pendingParam = encodeParams.getApplied();
                logInfo("apply encode param applied: " + pendingParam);
                if (streamType == SenderManager.SendProfile.High) {
                    ProfileHolder.getWriter().setCodecName(codecName);
                    ProfileHolder.getWriter().setResolution(pendingParam.getAlignedWidth(),
                            pendingParam.getAlignedHeight());
                    ProfileHolder.getWriter().setFrameRate(frameRate);
                }
            }
            // Both flags are cleared because the registration already used the current bitrate and
            // fps.
            bitrateChanged = false;
            fpsChanged = false;
        }
        // The profile sends at the bitrate the codec was registered with.
        sendConfig.setProfileBitrate(streamType, bitrate);
        return ret;
    }

    /**
     * A configured alignment step is used only for a hardware encoder with buffer input when the
     * config key is present; every other case restores the default step.
     */
    private void applyAlignment(boolean surfaceHW) {
        if (isHardwareEncoder() && !surfaceHW && ConfigManager.contains(ConfigKey.VIDEO_ALIGNMENT)) {
            int alignment = ConfigManager.getInt(ConfigKey.VIDEO_ALIGNMENT,
                    VideoUtils.getAlignmentDefault());
            VideoUtils.setAlignment(alignment);
            encodeParams.getLatest().onRotationChanged(alignment);
            if (alignment != VideoUtils.getAlignmentDefault()) {
                logInfo("alignment from Compat: " + alignment);
            }
        } else {
            VideoUtils.setAlignment(VideoUtils.getAlignmentDefault());
        }
    }

    public static VideoSender2 create(Context context,
                                      SenderManager.SendProfile streamType,
                                      SenderShared sendConfig,
                                      AudioFrameSource transport,
                                      int defaultFps) {
        return new VideoSender2(context, streamType, sendConfig, transport, defaultFps);
    }

    /**
     * Runs on the encode thread through runBlocking; attachThread binds threadChecker to that
     * thread, so every later checked method must run there.
     */
    private void initNative(SenderShared config, SenderManager.SendProfile streamType) {
        nativeEncoder.initialize(0L);
        nativeEncoder.setFrameSender(this);
        nativeEncoder.enableAVRecording(config.getSenderProfileLimit(streamType));
        threadChecker.attachThread();
    }

    /**
     * The thread is started and the native encoder set up before the listener is added, so no
     * config callback can arrive before the encoder exists.
     */
    private VideoSender2(Context context, SenderManager.SendProfile streamType,
                         SenderShared sendConfig, AudioFrameSource transport, int defaultFps) {
        super();
        this.context = context;
        this.streamType = streamType;
        this.sendConfig = sendConfig;
        this.transport = transport;
        this.outFrame = new VideoFrame2();
        this.renderStats = sendConfig.getEncoder();
        this.encodeThread = new LooperThread("nrtc_video_tx_" + streamType.videoType(), -8);
        this.packetizer = new VideoPacket.Packer();
        this.sender = new FpsController("VideoSender");
        this.sender.setTraceId(streamType.videoType());
        this.sender.setTargetFps(defaultFps);

        encodeThread.start();
        threadChecker = new ThreadChecker();
        nativeEncoder = new VideoNative();
        encodeThread.runBlocking(() -> initNative(sendConfig, streamType));

        sendConfig.addListener(configListener);
        sender.markStart();
    }

    /**
     * The callbacks can arrive on any thread, so they only set flags under codecLock; the encode
     * thread acts on them at its next frame.
     */
    private SenderShared.SenderListener configListener = new SenderShared.SenderListener() {
        @Override
        public void onActiveChanged(boolean newSetting, boolean oldSetting) {
            onSendingEnabled(newSetting, oldSetting);
        }

        @Override
        public void onProfileSupportChanged(SenderManager.SendProfile profile, boolean newSetting, boolean oldSetting) {
            // Support changes for other profiles are ignored.
            if (streamType != profile) {
                return;
            }
            onPublishEnabled(newSetting, oldSetting);
        }

        @Override
        public void onCodecChanged(SenderShared.CodecInfo info) {
            synchronized (codecLock) {
                codecDirty = true;
                logInfo("onSharedCodecInfoChanged : " + info);
            }
        }

        // The new level is not stored; the next frame recomputes the target size from the capture
        // manager's format.
        @Override
        public void onQualityLevelChanged(int newValue, int oldValue) {
            synchronized (codecLock) {
                cropDirty = true;
                logInfo("set fixed crop ratio : " + newValue);
            }
        }
    };

    /**
     * Only a change from off to on forces a full registration; turning sending off leaves the
     * codec as it is.
     */
    private void onSendingEnabled(boolean newValue, boolean oldValue) {
        boolean enableSending = newValue;
        boolean active = (!oldValue && enableSending);
        logInfo(" enable sending -> " + enableSending);
        if (active) {
            synchronized (codecLock) {
                codecDirty = true;
            }
        }
    }

    /**
     * Same rule as for sending: only enabling publish marks the codec dirty.
     */
    private void onPublishEnabled(boolean newValue, boolean oldValue) {
        boolean enablePublish = newValue;
        boolean active = (!oldValue && enablePublish);
        logInfo("[Subscribe] enable publish -> " + enablePublish);
        if (active) {
            synchronized (codecLock) {
                codecDirty = true;
            }
        }
    }

    /**
     * Posts to the encode thread and returns without waiting; the native call made there is
     * sendKeyFrameRequest.
     */
    @Override
    public void stop() {
        encodeThread.post(this::stopNative);
    }

    private void stopNative() {
        nativeEncoder.sendKeyFrameRequest();
    }

    private void releaseResources() {
        nativeEncoder.setRenderHandle(0L);
        nativeEncoder.enableAVRecording(0L);
        nativeEncoder.dispose();
    }

    /**
     * The native encoder is released on its own thread first and the call blocks until that is
     * done; then any pending frame is released, the listener is removed and the thread is stopped.
     */
    @Override
    public void dispose() {
        logInfo("dispose");
        encodeThread.runBlocking(this::releaseResources);

        synchronized (frameLock) {
            pendingFrame.clear();
        }
        sendConfig.removeListener(configListener);
        encodeThread.quit();

        // For example, 100 counted frames of which 70 were sent to the encoder report 30 as
        // dropped by qos.
        long droppedByQos = totalFrames - encodedFrames;
        logInfo("statistics -> (send:" + sentFrames + ", drop by qos:" + droppedByQos + ")");
    }

    /**
     * The current descriptor is compared with a fresh selection for the applied encode size using
     * !=, that is by reference; any difference marks the codec for a full registration on the next
     * frame.
     */
    @Override
    public void resetCodec() {
        synchronized (codecLock) {
            if (encoderInfo != CodecManager.selectCodec(context,
                    sendConfig.getCodecInfo().getCodecType(),
                    encodeParams.getApplied().getEncodeWidth(),
                    encodeParams.getApplied().getEncodeHeight(),
                    streamType, EngineConfig2.highProfileEnabled)) {
                codecDirty = true;
                logInfo("reset video codec");
            }
        }
    }

    private long getSenderId() {
        return sendConfig.getTimestamp();
    }

    @Override
    public VideoFormat getEncodeParams(CaptureManager manager) {
        // The encode size is the rotation-swapped one, so a stream rotated by 90 degrees reports
        // swapped dimensions.
        int width;
        int height;
        synchronized (codecLock) {
            width = encodeParams.getApplied().getEncodeWidth();
            height = encodeParams.getApplied().getEncodeHeight();
        }
        // Before any successful registration the applied size is 0x0: the stream is then told at
        // the format it is to be sent with.
        return width * height <= 0 ? manager.getFormat(streamType) : manager.buildFormat(width, height);
    }

    /**
     * Copies the encoded bytes out of the native buffer into frameData, fills outFrame, and sends
     * it only if the profile may send; a recorded-only profile is encoded but never sent.
     */
    private void onEncodedData(ByteBuffer buffer, int dataLen, int width, int height,
                               byte frameType, byte layer, long timestamp, int rotation, int encodeCostTimeMs) {
        threadChecker.checkIsOnValidThread();
        String beginSection = ProfileHolder.getBackend().beginSection("send", "send_post",
                videoTypeName(), 300);

        // The copy buffer only grows, e.g. a 40000-byte frame after a 30000-byte one causes one
        // reallocation, and smaller frames then reuse it.
        if (frameData == null || frameData.length < dataLen) {
            frameData = new byte[dataLen];
        }

        ((Buffer) buffer).rewind();
        ((Buffer) buffer).limit(dataLen);
        buffer.get(frameData, 0, dataLen);
        outFrame.width = width;
        outFrame.height = height;
        outFrame.dataLen = dataLen;
        outFrame.data = frameData;
        outFrame.frameType = frameType;
        outFrame.layerIndex = layer;
        outFrame.timestamp = timestamp;
        outFrame.rotation = rotation;
        outFrame.encodeCostTimeMs = encodeCostTimeMs;
        outFrame.frameCaptureIntervalMs = sendConfig.getFrameInterval();

        if (canSend()) {
            sendPacket();
        }

        ProfileHolder.getBackend().endSection(beginSection);
        ProfileHolder.getBackend().endSectionWithId("summary", "sdk_send",
                videoTypeName(), String.valueOf(timestamp + EngineConfig2.timestampOffset));
    }

    /**
     * Closes the encode_frame section that encodeFrame opened with the same timestamp, then
     * processes the data on the encode thread; it always returns 0.
     */
    @Override
    public int onEncoded(ByteBuffer buffer, int dataLen, int width, int height,
                         byte frameType, byte layer, long timestamp, int rotation, int encodeCostTimeMs) {
        ProfileHolder.getBackend().recordDuration("duration", "encode_duration",
                videoTypeName(), 0);
        ProfileHolder.getBackend().endSectionWithId("send", "encode_frame",
                videoTypeName(), String.valueOf(timestamp));
        threadChecker.checkIsOnValidThread();
        onEncodedData(buffer, dataLen, width, height, frameType, layer, timestamp, rotation, encodeCostTimeMs);
        return 0;
    }

    // ---------------------------------- frame state ----------------------------------

    private long totalFrames = 0; // 接收到的总帧数
    private long encodedFrames = 0; // 编码的完整帧数

    /**
     * Set from outside the encode thread through updateKeyFrameState and read by encodeFrame; the
     * atomics keep those reads and writes consistent.
     */
    private AtomicBoolean keyFrameRequested = new AtomicBoolean(false);
    private AtomicBoolean intraRefreshRequested = new AtomicBoolean(false);
    /**
     * -1 means no interval; a positive value N restricts encoding to every Nth counted frame in
     * encodeFrame.
     */
    private int keyFrameInterval = -1;

    /**
     * forceBit 0 sets keyFrameRequested and forceBit 1 sets intraRefreshRequested, each true only
     * when intervalFrames is 1. Any other forceBit becomes the interval when intervalFrames is 1,
     * e.g. (1, 3) sets interval 3; intervalFrames 0 clears it to -1, and other values change
     * nothing.
     */
    @Override
    public void updateKeyFrameState(int intervalFrames, int forceBit) {
        if (forceBit == 0) {
            keyFrameRequested.set(intervalFrames == 1);
        } else if (forceBit == 1) {
            intraRefreshRequested.set(intervalFrames == 1);
        } else {
            if (intervalFrames == 1) {
                keyFrameInterval = forceBit;
            } else if (intervalFrames == 0) {
                keyFrameInterval = -1;
            }
        }
    }

    /**
     * Bitrate and fps are taken only when positive and different from the current values, and they
     * take effect at the next frame's prepareCodec. dropLevel is always stored as the latest qos,
     * e.g. 0.5 on a 1280x720 target means the aligned size is computed from 640x360.
     */
    @Override
    public void updateEncodeConfig(int maxBitrate, int maxFps, float dropLevel) {
        synchronized (codecLock) {
            if (maxBitrate > 0 && maxBitrate != bitrate) {
                bitrate = maxBitrate;
                bitrateChanged = true;
            }
            if (maxFps > 0 && maxFps != getEffectiveFrameRate()) {
                sender.setTargetFps(maxFps);
                fpsChanged = true;
            }
            encodeParams.getLatest().setQos(dropLevel);
        }
    }

    // ---------------------------------- send frame ----------------------------------

    private static class PendingFrame {
        /**
         * A single slot holding one retained frame and its context; clear releases both only while
         * hasFrame is set.
         */
        private boolean hasFrame;
        private VideoFrame frame;
        private FrameContext frameInfo;

        public void clear() {
            if (!hasFrame) {
                return;
            }
            if (frame != null) {
                frame.release();
                frame = null;
            }
            if (frameInfo != null) {
                frameInfo.release();
                frameInfo = null;
            }
            hasFrame = false;
        }

        /**
         * Both objects are retained here, so the slot holds its own references; onFrame clears any
         * earlier frame before calling this.
         */
        public void setFrame(VideoFrame videoFrame, FrameContext frameInfo) {
            this.hasFrame = true;
            this.frame = videoFrame;
            this.frameInfo = frameInfo;
            this.frame.retain();
            this.frameInfo.retain();
        }
    }

    /**
     * The count is never reset, so it applies only to the first frames of the sender's lifetime.
     */
    private int framesToSkip = 2;

    /**
     * The newest frame always wins: an earlier frame that is still unprocessed is released and
     * counted as a buffer drop. Each call posts a task; tasks that find the slot empty do nothing.
     * The profiling section opened here is closed on the encode thread.
     */
    @Override
    public int onFrame(CaptureManager manager, SenderRenderer renderer, FrameContext info,
                       VideoFrame videoFrame, int frPara) {
        String beginSection = ProfileHolder.getBackend().beginSectionMultiThread("send",
                "video_proc_post",
                videoTypeName(), 101);
        synchronized (frameLock) {
            if (pendingFrame.hasFrame) {
                sender.onDroppedByBuffer();
                pendingFrame.clear();
            }
            pendingFrame.setFrame(videoFrame, info);
        }
        encodeThread.post(() -> processPendingFrame(beginSection, manager, renderer, frPara));
        return 0;
    }

    /**
     * Takes over the slot's references by clearing hasFrame without releasing them; they are
     * released here after encoding. The slot's fields are not nulled, but clear skips them once
     * hasFrame is false.
     */
    private void processPendingFrame(String beginSection, CaptureManager manager,
                                     SenderRenderer renderer, int frPara) {
        ProfileHolder.getBackend().endSection(beginSection);
        VideoFrame oneFrame = null;
        FrameContext oneInfo = null;
        boolean hasOne = false;

        synchronized (frameLock) {
            if (pendingFrame.hasFrame) {
                oneFrame = pendingFrame.frame;
                oneInfo = pendingFrame.frameInfo;
                pendingFrame.hasFrame = false;
                hasOne = true;
            }
        }

        if (hasOne) {
            encodeFrame(manager, renderer, oneInfo, oneFrame, frPara);
            oneFrame.release();
            oneInfo.release();
        }
    }

    /**
     * Assigns rather than sets the flag, so passing false also cancels a pending recomputation
     * requested by a quality-level change.
     */
    @Override
    public void setNeedCrop(boolean needCrop) {
        synchronized (codecLock) {
            cropDirty = needCrop;
        }
        sender.resetReportMultiplier();
    }

    // ---------------------------------- stat ----------------------------------

    private AtomicInteger swFallbackCount = new AtomicInteger(0);

    /**
     * getAndSet reads the fallback counter and resets it to zero, so each call reports only the
     * fallbacks since the previous call; 1 is used as the codec type when no descriptor is
     * present.
     */
    @Override
    public EncodeStatInfo getEncodeStatInfo() {
        EncodeStatInfo stat;
        stat = nativeEncoder.queryEncodeStat();
        CodecDescriptor currCodec = encoderInfo;
        if (stat != null) {
            stat.setEncodeBitrate(swFallbackCount.getAndSet(0));
            stat.setEncodeQp(currCodec != null ? currCodec.getCodecType() : 1);
        }
        return stat;
    }

    // ---------------------------------- log ----------------------------------

    private void logInfo(String message) {
        // The log helpers tag each message with the profile's video type, while the first-frame
        // trace uses getSenderId instead.
        Trace.i("VideoSender", (long) streamType.videoType, message);
    }

    private void logDebug(String message) {
        Trace.d("VideoSender", (long) streamType.videoType, message);
    }

    private void logError(String message) {
        Trace.e("VideoSender", (long) streamType.videoType, message);
    }

    private void logWarn(String message) {
        Trace.w("VideoSender", (long) streamType.videoType, message);
    }
}
