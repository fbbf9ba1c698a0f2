/*
 * Owns one video capturer and the state around it: start and stop, capture and encode sizes, a
 * frame-rate controller and an optional raw YUV dump. Frames from the capturer arrive through
 * capturerObserver, are optionally written to the dump, get timestamps rebased against
 * EngineConfig2.baseTimestampMs and go to the subclass's sendFrame. Camera callbacks become
 * listener.onCaptureEvent calls tagged with getSourceId. setCapturer must come before start, and
 * running is set by the capturer's start callback rather than by start.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.monitor.NetDetectMonitor;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.SimulcastUtil;
import com.netease.nrtc.utility.video.YuvDump;
import com.netease.nrtc.video.FpsController;
import com.netease.nrtc.video.capturer.camera.impl.CameraCapturer;
import com.netease.nrtc.video.encoder.CaptureEventListener;
import com.netease.nrtc.video.encoder.VideoFormat;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.trace.Trace;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * captureLock guards capturer, external and surfaceHelper, dumpLock guards yuvDump, and formatLock
 * guards the sizes and rate. Locks nest only as formatLock then captureLock then dumpLock, never
 * the other way.
 */
public abstract class CaptureManager {

    @GuardedBy("captureLock")
    private SurfaceTextureHelper surfaceHelper;

    /**
     * Per-manager rate controller; the wrapper methods below forward to it, and start sets its
     * target to the start frame rate.
     */
    private FpsController fpsController;

    private IVideoCapturer capturer;

    private int width, height;              //编码宽高
    private int rawWidth, rawHeight;        //采集宽高
    private int frameRate;                  //帧率

    /**
     * Stays true until setCapturer installs a CameraCapturer; external sources skip capture format
     * changes.
     */
    private boolean external = true;        // 视频源是否外部
    private final Object captureLock = new Object();

    /**
     * Set by the capturer's start and stop callbacks and cleared by stop; setCapturer and start
     * refuse to act while it is true.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private final Object formatLock = new Object();

    private final Object dumpLock = new Object();

    private YuvDump yuvDump = null;
    /**
     * Oriented size of the open dump file; a frame with a different oriented size reopens the
     * dump.
     */
    private int dumpWidth, dumpHeight;

    private final CaptureEventListener listener;

    private IVideoCapturer.VideoCapturerObserver capturerObserver = new IVideoCapturer.VideoCapturerObserver() {

        @Override
        public void onCapturerStarted(boolean success) {
            // A failed start leaves running false, so a later start is allowed.
            running.set(success);
            Trace.i("CaptureManager", "onCapturerStarted -> " + success);
            if (listener != null) {
                listener.onCaptureStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            running.set(false);
            Trace.i("CaptureManager", "onCapturerStopped");
            if (listener != null) {
                listener.onCaptureStopped();
            }
        }

        @Override
        public int onFrameCaptured(VideoFrame frame, int captureFps, boolean mirror) {
            if (EngineConfig2.dumpLocalYuv) {
                synchronized (dumpLock) {
                    dumpFrame(frame, captureFps);
                }
            }
            // Rebase to the engine's base time; the new VideoFrame wraps the same buffer and
            // rotation, so only the timestamp differs.
            long timeStamp = frame.getTimestampMs() - EngineConfig2.baseTimestampMs;
            VideoFrame rebased = new VideoFrame(frame.getBuffer(), frame.getRotation(), timeStamp);
            // The subclass's return value goes back to the capturer unchanged.
            return sendFrame(rebased, captureFps, mirror);
        }
    };

    /**
     * Each camera callback forwards its message to the listener with its own fixed event code;
     * only onCameraOpened skips the trace log.
     */
    private CameraCapturer.CameraErrorListener cameraErrorObserver = new CameraCapturer.CameraErrorListener() {

        @Override
        public void onCameraError(String msg) {
            Trace.i("CaptureManager", "onCamera Error :" + msg);
            if (CaptureManager.this.listener != null) {
                CaptureManager.this.listener.onCaptureEvent(
                        getSourceId(),
                        2,
                        msg);
            }
        }

        @Override
        public void onCameraFreezed(String msg) {
            Trace.i("CaptureManager", "onCameraFreezed :" + msg);
            if (CaptureManager.this.listener != null) {
                CaptureManager.this.listener.onCaptureEvent(
                        getSourceId(),
                        3,
                        msg);
            }
        }

        @Override
        public void onCameraOpening(String msg) {
            Trace.i("CaptureManager", "onCameraOpening :" + msg);
            if (CaptureManager.this.listener != null) {
                CaptureManager.this.listener.onCaptureEvent(
                        getSourceId(),
                        1,
                        msg);
            }
        }

        @Override
        public void onCameraOpened() {
            if (CaptureManager.this.listener != null) {
                CaptureManager.this.listener.onCaptureEvent(
                        getSourceId(),
                        5,
                        "open success");
            }
        }

        @Override
        public void onCameraClosed() {
            Trace.i("CaptureManager", "onCameraClosed");
            if (CaptureManager.this.listener != null) {
                CaptureManager.this.listener.onCaptureEvent(
                        getSourceId(),
                        4,
                        "");
            }
        }
    };

    /**
     * Switch results use the same event path; the done event carries the facing flag as the text
     * "true" or "false".
     */
    private CameraCapturer.CameraSwitchListener cameraSwitchObserver = new CameraCapturer.CameraSwitchListener() {

        @Override
        public void onCameraSwitchDone(boolean isFront) {
            Trace.i("CaptureManager", "onCameraSwitchDone :front=" + isFront);
            if (CaptureManager.this.listener != null) {
                CaptureManager.this.listener.onCaptureEvent(
                        getSourceId(),
                        10,
                        Boolean.toString(isFront));
            }
        }

        @Override
        public void onCameraSwitchError(String msg) {
            Trace.i("CaptureManager", "onCameraSwitchError :" + msg);
            if (CaptureManager.this.listener != null) {
                CaptureManager.this.listener.onCaptureEvent(
                        getSourceId(),
                        11,
                        msg);
            }
        }
    };

    CaptureManager(CaptureEventListener listener) {
        this.listener = listener;
        this.fpsController = new FpsController("CaptureManager");
    }

    /**
     * Returns the controller's log spacing to the base 20 s.
     */
    void resetFpsController(){
        this.fpsController.resetReportMultiplier();
    }

    public int setCapturer(IVideoCapturer videoCapturer) {
        synchronized (captureLock) {
            // A null capturer is rejected with the same -1 and log message as a running one.
            if (isRunning() || videoCapturer == null) {
                Trace.e("CaptureManager", "video capturer is capturing, please stop preview before set a new one!");
                return -1;
            }
            capturer = videoCapturer;
            // Only camera capturers get the error and switch listeners.
            if (capturer instanceof CameraCapturer) {
                ((CameraCapturer) capturer).setListeners(cameraErrorObserver, cameraSwitchObserver);
            }

            // Created once and kept across capturer changes and stops; only releaseHelper drops
            // it.
            if (surfaceHelper == null) {
                surfaceHelper = createSurfaceHelper();
            }

            // Every non-camera capturer counts as external, and each one installed is recorded
            // with NetDetectMonitor.
            external = !CameraCapturer.class.isInstance(videoCapturer);
            if (external) {
                NetDetectMonitor.record(NetDetectMonitor.EXTERNAL_CAPTURER);
            }
        }
        return 0;
    }

    boolean isRunning() {
        return running.get();
    }

    public void stop() {
        Trace.i("CaptureManager", "stop");
        synchronized (captureLock) {
            if (capturer == null) {
                Trace.e("CaptureManager", "stopSend : capturer is null, may not set or has stopped");
            } else {
                try {
                    // A failure in stopCapture is only logged; dispose still runs.
                    capturer.stopCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                    Trace.e("CaptureManager", "stop video capture error: " + e.getMessage());
                }
                capturer.dispose();
                //release surface in releaseHelper
            }
            // Cleared even when no capturer is set, so isRunning reads false after stop without
            // waiting for onCapturerStopped.
            running.compareAndSet(true, false);
            // dumpLock is taken inside captureLock, as the lock order allows; the next dumped
            // frame opens a fresh file.
            synchronized (dumpLock) {
                if (yuvDump != null) {
                    yuvDump.release();
                    yuvDump = null;
                }
            }
        }
    }

    boolean isExternal() {
        synchronized (captureLock) {
            return external;
        }
    }

    private void applyCaptureFormat(int width, int height, int fps) {
        // External sources keep their own format. isExternal takes and releases captureLock before
        // the block below takes it again.
        if (isExternal()) {
            return;
        }
        synchronized (captureLock) {
            if (capturer == null) {
                Trace.e("CaptureManager", "changeCaptureFormat : Capturer is null!");
                return;
            }
            capturer.changeCaptureFormat(width, height, fps);
        }
    }

    void setTargetFps(int targetFps){
        this.fpsController.setTargetFps(targetFps);
    }

    private int getOutputFps(){
        return this.fpsController.getOutputFps();
    }

    int getTargetFps(){
        return this.fpsController.getTargetFps();
    }

    void onFrame() {
        this.fpsController.onFrame();
    }

    boolean shouldDropFrame() {
        return this.fpsController.shouldDrop();
    }

    public void onDroppedByBuffer(){
        this.fpsController.onDroppedByBuffer();
    }

    void onDroppedByFps(){
        this.fpsController.onDroppedByFps();
    }

    /**
     * sizeChanged is an out-parameter of length at least 1. Only the encode size counts, so a
     * change in raw size or rate alone reports false. The raw size reaches the capturer under
     * formatLock and then captureLock, matching the lock order.
     */
    void setCaptureFormat(int width, int height, int rawWidth, int rawHeight, int fps, boolean[] sizeChanged) {
        synchronized (formatLock) {
            applyCaptureFormat(rawWidth, rawHeight, fps);
            boolean changed = this.width != width || this.height != height;
            this.width = width;
            this.height = height;
            this.rawWidth = rawWidth;
            this.rawHeight = rawHeight;
            this.frameRate = fps;
            sizeChanged[0] = changed;
        }
    }

    /**
     * A zero width or height in the request falls back to the current encode size. The rate is the
     * controller output, the lower of target and measured input; e.g. target 15 with 24 measured
     * gives 15.
     */
    VideoFormat buildFormat(int reqWidth, int reqHeight) {
        int rawWidth, rawHeight;
        if (reqWidth * reqHeight == 0) {
            synchronized (formatLock) {
                rawWidth = this.width;
                rawHeight = this.height;
            }
        } else {
            rawWidth = reqWidth;
            rawHeight = reqHeight;
        }
        int captureFps = getOutputFps();
        return new VideoFormat(rawWidth, rawHeight, captureFps);
    }

    VideoFormat getCurrentFormat() {
        synchronized (formatLock) {
            return new VideoFormat(width, height, frameRate);
        }
    }

    VideoFormat getRawFormat() {
        synchronized (formatLock) {
            return new VideoFormat(rawWidth, rawHeight, frameRate);
        }
    }

    VideoFormat getFormat(SenderManager.SendProfile type) {
        synchronized (formatLock) {
            // getCurrentFormat takes formatLock again, which Java monitors allow because they are
            // reentrant.
            VideoFormat format = getCurrentFormat();
            switch (type) {
                case Base:
                    // Only the Base profile is normalized by SimulcastUtil; every other profile
                    // gets the encode format as it is.
                    return SimulcastUtil.normalizeResolution(format);
                default:
                    break;
            }
            return format;
        }
    }

    public void start(Context context, int width, int height, int rawWidth, int rawHeight, int frameRate) {
        // Checked without captureLock; the block below checks capturer again under the lock.
        if (capturer == null) {
            Trace.e("CaptureManager", "start failed, capturer has not set yet!");
            return;
        }
        synchronized (captureLock) {
            if (isRunning()) {
                Trace.e("CaptureManager", "startSend : Capturer is running!");
                return;
            }
        }

        // Sizes are stored before the capturer starts, so the getters report the requested format
        // even if startCapture then fails.
        synchronized (formatLock) {
            this.width = width;
            this.height = height;
            this.rawWidth = rawWidth;
            this.rawHeight = rawHeight;
            this.frameRate = frameRate;
        }

        boolean isSuc = true;
        synchronized (captureLock) {
            if (capturer != null) {
                try {
                    // initialize must come before startCapture; the observer's start callback
                    // later sets running.
                    capturer.initialize(context, surfaceHelper, capturerObserver);
                    capturer.startCapture(rawWidth, rawHeight, frameRate);
                } catch (Exception e) {
                    isSuc = false;
                    Trace.e("CaptureManager", e.getMessage());
                }
            }
        }

        // On failure the listener is told directly, and the controller target and report clock
        // stay as they were.
        if (!isSuc) {
            if (listener != null) {
                listener.onCaptureStarted(false);
            }
            return;
        }
        // A non-positive frameRate keeps the previous target because setTargetFps ignores it;
        // markStart restarts the report interval.
        setTargetFps(frameRate);
        this.fpsController.markStart();
    }

    /**
     * Called only from onFrameCaptured, under dumpLock.
     */
    private void dumpFrame(VideoFrame frame, int captureFrameRate) {
        if (frame == null) {
            return;
        }

        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        // A rotation of 90 or 270 swaps the sides, so a 640x480 buffer at 90 opens a 480x640 dump.
        int orientation = frame.getRotation() % 180;
        int tmpW = orientation == 0 ? width : height;
        int tmpH = orientation == 0 ? height : width;
        if (tmpW != dumpWidth || tmpH != dumpHeight) {
            if (yuvDump != null) {
                yuvDump.release();
                yuvDump = null;
            }
            dumpWidth = tmpW;
            dumpHeight = tmpH;
        }

        // A failed open leaves yuvDump null, so the next frame retries. The file name carries the
        // capture rate at opening, and later rate changes do not reopen it.
        if (yuvDump == null) {
            final String fileName = "local_yuv_" + dumpWidth + "_" + dumpHeight + "_" + captureFrameRate + ".y4m";
            try {
                yuvDump = new YuvDump("sdcard/" + fileName, dumpWidth, dumpHeight, captureFrameRate, null);
            } catch (IOException e) {
                Trace.e("CaptureManager", "create local yuv dump file error:" + e);
            }
        }

        if (yuvDump != null) {
            yuvDump.onFrame(frame);
        }
    }

    /**
     * Kept separate from stop so the helper can be reused; after this call, the next setCapturer
     * creates a new one.
     */
    public void releaseHelper() {
        synchronized (captureLock) {
            if (surfaceHelper != null) {
                surfaceHelper.dispose();
                surfaceHelper = null;
            }
        }
    }

    /**
     * Receives every captured frame with its rebased timestamp; the return value goes back to the
     * capturer.
     */
    protected abstract int sendFrame(VideoFrame frame, int captureFps, boolean mirror);

    protected abstract SurfaceTextureHelper createSurfaceHelper();

    public abstract long getSourceId();

    String getCapturerName() {
        // Read without captureLock; returns an empty string when no capturer was set.
        return (capturer == null) ? "" : capturer.getName();
    }
}
