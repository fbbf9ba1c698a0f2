/*
 * Routes each captured video frame from the capturer through a staged frame processor to the local
 * preview renderer and to one sender per publish profile, and forwards control calls to those
 * senders or to their shared SenderShared state. CaptureManager's sendFrame hook calls sendFrame,
 * which can drop the frame by fps, fills a pooled FrameContext from the shared state and runs the
 * processor. Its processStage renders one buffer and then hands the send buffer to every published
 * sender under the pool's read lock. ChannelPool keeps senders keyed by SendProfile behind a
 * read-write lock, creates real senders only on publish, and recomputes the best local profile
 * when one is added. Many setters only write SenderShared fields, several of which sendFrame
 * copies into the context of each frame it processes.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.engine.impl.AudioFrameSource;
import com.netease.nrtc.profile.ProfileHolder;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.encoder.CaptureEventListener;
import com.netease.nrtc.video.encoder.VideoFormat;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.processing.FrameContext;
import com.netease.nrtc.video.processing.FrameProcessor;
import com.netease.nrtc.video.processing.PreviewStage;
import com.netease.nrtc.video.processing.RenderStage;
import com.netease.nrtc.video.processing.SharedStage;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.yunxin.base.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SenderManager {
    private final Context context;
    private final ChannelPool channels;
    private final FrameProcessor frameProcessor;
    private final SenderRenderer renderer;
    private final CaptureManager capturer;

    public SenderManager(Context context, AudioFrameSource audioFrameSource, CaptureEventListener captureEventListener) {
        this.context = context;
        // capturer is only read when a sender is created, which happens after this constructor has
        // assigned it; each new sender starts with the capturer's target fps at that moment.
        this.channels = new ChannelPool(captureEventListener) {
            @Override
            protected VideoSender createChannel(SendProfile sendProfile, SenderShared controller) {
                return VideoSender.create(context, sendProfile, controller, audioFrameSource, SenderManager.this.capturer.getTargetFps());
            }
        };
        this.frameProcessor = new FrameProcessor() {
            @Override
            public void processStage(FrameContext context, VideoFrame buffer) {
                // The raw capture frame replaces the processed buffer separately for rendering and
                // for sending when the context asks for raw data and a raw frame exists. Example:
                // isRawForRender true with a raw frame present renders the raw frame, while
                // isRawForSend false still sends the processed buffer.
                VideoFrame previewBuffer = context.getRawFrame();
                VideoFrame renderBuffer = context.isRawForRender() && previewBuffer != null ? previewBuffer : buffer;
                SenderManager.this.renderer.renderFrame(context, renderBuffer);
                VideoFrame sendBuffer = context.isRawForSend() && previewBuffer != null ? previewBuffer : buffer;
                // Delivery waits at most 1000 ms for the pool's read lock; on timeout, for example
                // while releaseAll holds the write lock, the false result is ignored and this
                // frame reaches no sender.
                SenderManager.this.channels.runWithReadLock(() -> deliverFrame(context, sendBuffer), 1000);
            }

            private void deliverFrame(FrameContext context, VideoFrame sendBuffer) {
                // The caller holds the read lock, so ChannelPool writers, which take the write
                // lock, cannot change this live map view during the loop.
                for (VideoSender channel : SenderManager.this.channels.getChannels()) {
                    if (channel == null) {
                        continue;
                    }
                    // The sender's last argument is the capture frame rate; it takes the rotation
                    // from the frame context.
                    channel.onFrame(SenderManager.this.capturer, SenderManager.this.renderer, context, sendBuffer, context.getCaptureFps());
                }
            }
        };

        // The renderer and the pool's shared controller must exist before the stages that take
        // them; stages are added in render, shared, preview order.
        this.renderer = new SenderRenderer(context, channels.getController());
        this.frameProcessor.addStage(new RenderStage(renderer));
        this.frameProcessor.addStage(new SharedStage(channels.getController(), renderer));
        this.frameProcessor.addStage(new PreviewStage(renderer));

        this.capturer = new CaptureManager(captureEventListener) {
            @Override
            protected int sendFrame(VideoFrame frame, int captureFps, boolean mirror) {
                return SenderManager.this.sendFrame(frame, captureFps, mirror);
            }

            @Override
            protected SurfaceTextureHelper createSurfaceHelper() {
                // The texture helper is built on the EGL context given to setSharedEglContext and
                // is also stored in the controller.
                SurfaceTextureHelper helper = SurfaceTextureHelper.create("VideoCapturer", SenderManager.this.channels.getController().getEglContext());
                SenderManager.this.channels.getController().setTextureHelper(helper);
                return helper;
            }

            @Override
            public long getSourceId() {
                // The source id is the controller timestamp, which attachSession sets to the
                // session id.
                return SenderManager.this.channels.getController().getTimestamp();
            }
        };
    }

    /**
     * Always returns 0, whether the frame is dropped or processed. Two profiling sections, labeled
     * with High's and Base's video types (0 and 2), are opened on entry, and both exit paths close
     * both.
     */
    private int sendFrame(VideoFrame frame, int captureFps, boolean mirror) {
        String appToDeviceSlice = ProfileHolder.getBackend().beginSection("send", "video_proc", String.valueOf(SendProfile.High.videoType()), 100);
        String appToAppSlice = ProfileHolder.getBackend().beginSection("send", "video_proc", String.valueOf(SendProfile.Base.videoType()), 100);
        // These run before the drop decision, so they see every incoming frame, including ones
        // dropped below.
        channels.getController().updateFrameInterval(frame);
        capturer.onFrame();
        if (capturer.shouldDropFrame()) {
            capturer.onDroppedByFps();
            ProfileHolder.getBackend().endSection(appToDeviceSlice);
            ProfileHolder.getBackend().endSection(appToAppSlice);
            return 0;
        }
        // The context comes from FrameContext.obtain and is handed back through recycle right
        // after process returns.
        FrameContext frameContext = FrameContext.obtain();
        frameContext.setMirror(mirror);
        frameContext.setCaptureFps(captureFps);
        frameContext.setRotation(frame.getRotation());
        frameContext.setDeviceOrientation(channels.getController().getDeviceOrientation());
        frameContext.setCaptureOrientation(channels.getController().getCaptureOrientation());
        frameContext.setEnabled(channels.getController().getEnabled());
        frameContext.setRunning(channels.getController().getRunning());
        frameContext.setQualityLevel(channels.getController().getQualityLevel());
        frameContext.setSourceFormat(capturer.getCurrentFormat());
        frameContext.setRawFormat(capturer.getRawFormat());
        frameContext.setDisplayRotation(VideoUtils.getDisplayRotation(context));
        frameContext.setFrameFilter(channels.getController().isFrameFilter());
        frameContext.setFrameFilterNew(channels.getController().isFrameFilterNew());
        frameContext.setFrameFilterFormat(channels.getController().getFrameFilterFormat());
        // Mirrored frames keep the display rotation, others use its complement. Example: display
        // rotation 90 gives 90 when mirrored and (360 - 90) % 360 = 270 otherwise; rotation 0
        // gives 0 either way because of the modulo.
        frameContext.setOutputRotation(frameContext.isMirror() ? frameContext.getDisplayRotation() : (360 - frameContext.getDisplayRotation()) % 360);
        frameProcessor.process(frameContext, frame, capturer);
        frameContext.recycle();
        ProfileHolder.getBackend().endSection(appToDeviceSlice);
        ProfileHolder.getBackend().endSection(appToAppSlice);
        return 0;
    }

    public void release() {
        // Capture stops first so no new frames enter the processor while the renderer, senders and
        // processor are torn down; the capturer's surface helper goes last.
        stopCapturing();
        renderer.release();
        channels.releaseAll();
        frameProcessor.release();
        capturer.releaseHelper();
    }

    public void attachSession(long id) {
        // The renderer attaches only if it has no session yet; the id also becomes the controller
        // timestamp used by renderer callbacks and the capturer's source id.
        renderer.attachSession(id);
        channels.getController().setTimestamp(id);
    }

    public void setMaxBitrate(int maxBitrate) {
        // The bitrate is stored as the controller's quality level, which sendFrame copies into
        // each frame context.
        channels.getController().setQualityLevel(maxBitrate);
    }

    public void forceKeyFrame(SendProfile profile) {
        Trace.i("SenderManager", profile.videoType(), "forceKeyFrame");
        // getChannel never creates a real sender: with no published sender for the profile this
        // reaches a cached MockVideoChannel whose stop only writes a trace line.
        VideoSender channel = channels.getChannel(profile);
        channel.stop();
    }

    public boolean tryAttachSession(long id) {
        return channels.sendRec.registerAVRecording(id);
    }

    public void setCaptureMode(int mode) {
        channels.getController().setProtocolVersion(mode);
    }

    public void setVideoFlags(int flags, boolean enableFec, boolean disableRPSI) {
        channels.getController().setCodec(flags, enableFec, disableRPSI);
    }

    public void refreshCodec() {
        // Until High has been published this reaches a MockVideoChannel, whose resetCodec only
        // logs.
        VideoSender channel = channels.getChannel(SendProfile.High);
        channel.resetCodec();
    }

    public void setCaptureEnabled(boolean enabled) {
        channels.getController().setActive(enabled);
    }

    public void enablePublish(boolean enabled, SendProfile profile) {
        Trace.i("SenderManager", profile.videoType(), "enablePublish:" + enabled + " -> " + profile.name());
        // Enabling creates the profile's sender if missing, which also recomputes the best local
        // profile; disabling only clears the supported flag and keeps any existing sender.
        if (enabled) {
            channels.getOrCreateHighChannel(profile);
        }
        channels.getController().setProfileSupported(profile, enabled);
    }

    public void resetCapture() {
        channels.getController().disableAllProfiles();
    }

    public void setHighProfileEnabled(boolean enablePublish) {
        // Enabling uses the best local profile; when that is Unknown, High is published first.
        // Either way a key frame is then requested through forceKeyFrame.
        if (enablePublish) {
            SendProfile profile = channels.getController().getLocalBestProfile();
            if (profile == SendProfile.Unknown) {
                channels.getOrCreateHighChannel(SendProfile.High);
                profile = SendProfile.High;
            }
            channels.getController().setLocalRecordEnabled(true);
            forceKeyFrame(profile);
        } else {
            channels.getController().setLocalRecordEnabled(false);
        }
    }

    public boolean isHardwareEncoder() {
        // Reports the controller's active flag, the one setCaptureEnabled writes.
        return channels.getController().isActive();
    }

    public void setRendererMirror(boolean enable) {
        renderer.setFrameEnabled(enable);
    }

    public void setEncodeLevel(int level) {
        channels.getController().setDeviceOrientation(level);
    }

    public void setCaptureLevel(int level) {
        channels.getController().setCaptureOrientation(level);
    }

    public boolean isHighEncoding() {
        // False when High has no published sender, since MockVideoChannel answers false.
        return channels.getChannel(SendProfile.High).isHardwareEncoder();
    }

    public void setSendDropEnabled(boolean dropEnabled) {
        channels.getController().setFrameFilter(dropEnabled);
    }

    public void setPreviewEnabled(boolean enablePreview) {
        channels.getController().setFrameFilterNew(enablePreview);
    }

    public boolean snapshotRenderer() {
        return renderer.takeSnapshot();
    }

    public void setQosEnabled(boolean enabled) {
        channels.getController().setEnabled(enabled);
    }

    public int getEncodeParam(int streamType) {
        // Passes streamType to the controller's setFrameFilterFormat and returns that call's
        // result.
        return channels.getController().setFrameFilterFormat(streamType);
    }

    public boolean isCapturerRunning() {
        return capturer.isRunning();
    }

    public void setRotationEnabled(boolean enabled) {
        channels.getController().setRunning(enabled);
    }

    public EncodeStatInfo getEncodeStatInfo(int streamType) {
        // Unmatched stream types map to SendProfile.Unknown; with no published sender the
        // MockVideoChannel returns null, so callers get null.
        VideoSender channel = channels.getChannel(SendProfile.find(streamType));
        return channel.getEncodeStatInfo();
    }

    public String getCapturerName() {
        return capturer.getCapturerName();
    }

    /**
     * Callers must hold the pool's read lock because this walks the live map of published senders;
     * setVideoProfile calls it only through runWithReadLock.
     */
    private void applyFlagToChannels(boolean enabled) {
        for (VideoSender channel : channels.getChannels()) {
            if (channel == null) {
                continue;
            }
            channel.setNeedCrop(enabled);
        }
    }

    public void updateEncoderProfile(int bitrate, int fps, float scale, SendProfile profile) {
        Trace.d("SenderManager", profile.videoType(), "update video encoder profile:" + bitrate + " bps, fps:" + fps + ", scale:" + scale);
        // Scale outside (0, 1] falls back to 1.0 and fps is capped at 30: scale 1.5 or 0 becomes
        // 1.0 while 0.5 stays; fps 60 becomes 30, and values up to 30 pass as given.
        if (scale > 1.0f || scale <= 0.0f) {
            scale = 1.0f;
        }
        if (fps > 30) {
            fps = 30;
        }
        // Without a published sender this reaches a MockVideoChannel, whose updateEncodeConfig
        // does nothing, but the profile limit below is still recorded.
        VideoSender channel = channels.getChannel(profile);
        channel.updateEncodeConfig(bitrate, fps, scale);
        // fps is the profile's frame rate limit. The capture target fps changes only when the
        // highest limit of the profiles is positive and differs from the current target.
        channels.getController().setProfileLimit(profile, fps);
        int newfps = channels.getController().getMaxProfileLimit();
        if (newfps > 0 && newfps != capturer.getTargetFps()) {
            capturer.setTargetFps(newfps);
            Trace.i("SenderManager", "set capture frameRate(fps) by qos " + fps);
        }
    }

    public void onVideoDropFrame(int drop_flag, int is_long_time_drop, SendProfile profile) {
        Trace.i("SenderManager", profile.videoType(), String.format("onVideoDropFrame drop_flag=%d is_long_time_drop=%d", drop_flag, is_long_time_drop));
        // The drop flags go to the profile's sender; a MockVideoChannel only logs them.
        VideoSender channel = channels.getChannel(profile);
        channel.updateKeyFrameState(drop_flag, is_long_time_drop);
    }

    public boolean isEncodeRunning() {
        return channels.getController().isFrameFilter();
    }

    public boolean isLowDelay() {
        return channels.getController().getEnabled();
    }

    public boolean isAdaptiveLocked() {
        return channels.getController().getRunning();
    }

    public int getSendCode() {
        return channels.getController().getFrameFilterFormat();
    }

    public boolean setSharedEglContext(EglBase.Context eglContext) {
        Trace.i("SenderManager", "set shared egl context " + eglContext);
        // Always returns true; the context is later used for the capturer's texture helper and for
        // renderers initialized in SenderRenderer.
        channels.getController().setEglContext(eglContext);
        return true;
    }

    public int attachCapturer(IVideoCapturer capturer) {
        return this.capturer.setCapturer(capturer);
    }

    public boolean isCaptureStarted() {
        return capturer.isExternal();
    }

    public void startCapture(int targetw, int targeth, int width, int height, int fps) {
        capturer.start(context, targetw, targeth, width, height, fps);
    }

    public void stopCapturing() {
        capturer.stop();
    }

    public VideoFormat getCurrentLocalProfile() {
        return capturer.getCurrentFormat();
    }

    public VideoFormat getDefaultProfile() {
        return capturer.getRawFormat();
    }

    public boolean attachRenderer(IVideoRender renderer, boolean mirror, int scaling) {
        return this.renderer.attachRenderer(renderer, mirror, scaling);
    }

    public void setVideoProfile(int targetw, int targeth, int minw, int minh, int fps) {
        // needShift is a one-element out array that setCaptureFormat can set; its value is copied
        // into an effectively final local so the lambda can read it.
        boolean[] needShift = new boolean[1];
        capturer.setCaptureFormat(targetw, targeth, minw, minh, fps, needShift);
        // The target fps follows the profile here; updateEncoderProfile can later move it to the
        // highest positive profile limit.
        capturer.setTargetFps(fps);
        boolean isShift = needShift[0];
        // Every published sender gets the flag through setNeedCrop; if the read lock is not taken
        // within 1000 ms no sender gets it, only an error is logged, and the fps controller reset
        // below still runs.
        if (!channels.runWithReadLock(() -> SenderManager.this.applyFlagToChannels(isShift), 1000)) {
            Trace.e("SenderManager", "setVideoProfile try lock timeout!");
        }
        Trace.i("SenderManager", "set capture frameRate(fps) by set profile " + fps);
        capturer.resetFpsController();
    }

    public VideoFormat getSendFormat(int streamType) {
        // An unmatched stream type or unpublished profile yields the MockVideoChannel format: the
        // capture format for High, the normalized one for Base, VideoFormat(0, 0, 0) for Unknown.
        VideoSender channel = channels.getChannel(SendProfile.find(streamType));
        return channel.getEncodeParams(capturer);
    }

    /**
     * highChannels holds published senders, the ones frames are delivered to; baseChannels caches
     * MockVideoChannel objects returned for lookups that must not create. Writes to either map
     * happen under the write lock.
     */
    private abstract static class ChannelPool {
        private final SenderShared controller;
        private Map<SendProfile, VideoSender> highChannels;
        private Map<SendProfile, VideoSender> baseChannels;
        private final ReentrantReadWriteLock lock;
        private final VideoSenderRec sendRec;

        ChannelPool(CaptureEventListener captureEventListener) {
            this.highChannels = new HashMap<>();
            this.baseChannels = new HashMap<>();
            this.lock = new ReentrantReadWriteLock();
            // The recorder is created here and handed to the controller, and updateActiveChannel
            // tells it which sender to record.
            this.sendRec = new VideoSenderRec();
            this.sendRec.create();
            this.controller = new SenderShared(captureEventListener, sendRec);
        }

        /**
         * Picks the first profile in declaration order (High, then Base, then Unknown) that has a
         * published sender. Example: with only Base published the best profile is Base; with none,
         * the loop ends on Unknown and channel stays null.
         */
        private void updateActiveChannel() {
            SendProfile[] profiles = SendProfile.values();
            SendProfile profile = SendProfile.Unknown;
            VideoSender channel = null;
            lock.readLock().lock();
            for (SendProfile sendProfile : profiles) {
                profile = sendProfile;
                channel = highChannels.get(sendProfile);
                if (channel != null) {
                    break;
                }
            }
            // The lock is released before the controller and recorder are called, so they run
            // without the pool lock held.
            lock.readLock().unlock();
            controller.setLocalBestProfile(profile);
            // The recorder gets the chosen sender only while local recording is enabled, otherwise
            // null.
            sendRec.setRecording(profile, controller.isLocalRecordEnabled() ? channel : null);
        }

        /**
         * service decides whether to create and publish. Real senders are made only with service
         * set and a profile other than Unknown; every other miss gets the profile's cached
         * MockVideoChannel, which is published only when service is set.
         */
        private VideoSender getOrCreateChannel(SendProfile sendProfile, boolean service) {
            VideoSender channel = null;
            boolean update = false;
            lock.readLock().lock();
            channel = highChannels.get(sendProfile);
            lock.readLock().unlock();

            // The fast path uses only the read lock; a miss rechecks under the write lock because
            // another thread may have added the sender in between.
            if (channel == null) {
                update = true;
                lock.writeLock().lock();
                channel = highChannels.get(sendProfile);
                boolean isReal = sendProfile != SendProfile.Unknown;
                if (channel == null && service && isReal) {
                    channel = createChannel(sendProfile, controller);
                } else if (channel == null) {
                    // Lookups without creation get a cached mock sender
                    channel = baseChannels.get(sendProfile);
                    if (channel == null) {
                        channel = new MockVideoChannel(sendProfile);
                        baseChannels.put(sendProfile, channel);
                    }
                }
                // Only service lookups publish, so a MockVideoChannel returned by getChannel never
                // receives frames.
                if (service) {
                    highChannels.put(sendProfile, channel);
                }
                lock.writeLock().unlock();
            }
            // The best profile is recomputed only after a miss under service, and only once the
            // write lock is released.
            if (update && service) {
                updateActiveChannel();
            }
            return channel;
        }

        VideoSender getOrCreateHighChannel(SendProfile profile) {
            return getOrCreateChannel(profile, true);
        }

        protected SenderShared getController() {
            return this.controller;
        }

        protected abstract VideoSender createChannel(SendProfile sendProfile, SenderShared controller);

        VideoSender getChannel(SendProfile profile) {
            return getOrCreateChannel(profile, false);
        }

        /**
         * Returns the live values view, not a copy; it must be iterated while holding the read
         * lock.
         */
        Collection<VideoSender> getChannels() {
            return highChannels.values();
        }

        protected void releaseAll() {
            // The write lock waits until in-flight frame deliveries, which hold the read lock,
            // finish before senders are disposed.
            controller.setLocalBestProfile(SendProfile.Unknown);
            lock.writeLock().lock();
            for (VideoSender channel : highChannels.values()) {
                channel.dispose();
            }
            highChannels.clear();
            lock.writeLock().unlock();
            sendRec.dispose();
        }

        // The task runs only when the read lock is taken in time
        boolean runWithReadLock(Runnable task, int timeoutMs) {
            boolean getLock = false;
            try {
                // A timeout makes tryLock return false without throwing, and the method then
                // returns false without running the task. It also returns false when the wait is
                // interrupted (task not run) or the task throws.
                getLock = lock.readLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS);
                if (!getLock) {
                    return false;
                }
                task.run();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Trace.e("SenderManager", "runWithReadLock err:" + e.toString());
            } finally {
                // Unlock only after a successful tryLock; releasing a read lock this thread does
                // not hold throws IllegalMonitorStateException.
                if (getLock) {
                    lock.readLock().unlock();
                }
            }
            return false;
        }
    }

    /**
     * Declaration order matters: updateActiveChannel prefers High over Base over Unknown.
     * videoType is the numeric stream type used by find, trace lines and profiling labels.
     */
    public enum SendProfile {
        High(0),
        Base(2),
        Unknown(404);

        SendProfile(int videoType) {
            this.videoType = videoType;
        }

        /**
         * Linear scan by video type: find(0) is High, find(2) is Base, and any other value, for
         * example 1, gives Unknown.
         */
        public static SendProfile find(int sendParams) {
            for (SendProfile value : SendProfile.values()) {
                if (value.videoType == sendParams) {
                    return value;
                }
            }
            return Unknown;
        }

        public int videoType() {
            return videoType;
        }
        int videoType;
    }
}
