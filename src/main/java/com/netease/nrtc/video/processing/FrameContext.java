package com.netease.nrtc.video.processing;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.encoder.VideoFormat;
import com.netease.yunxin.base.memory.SimplePool;

/**
 * What the send pipeline knows about one captured frame: the capture and sender settings at the
 * time it arrived, and what the stages decided (rotations, mirroring, the raw frame). Pooled and
 * reference counted: obtain() starts at one reference, the last release() returns it to the pool.
 * <p>
 * Rotations: {@link #getRotation()} is the capturer's, the output rotation turns it upright for
 * this display. A mirrored source (a front camera) is drawn mirrored on the local preview when
 * enabled, and sent mirrored when running.
 */
public class FrameContext {
    private static final SimplePool<FrameContext> POOL = new SimplePool<FrameContext>(8) {
        @Override
        public FrameContext newInstance() {
            return new FrameContext();
        }
    };

    private int refCount;

    private boolean mirror;
    private int captureFps;
    private int rotation;
    private int deviceOrientation;
    private int captureOrientation;
    private boolean enabled;
    private boolean running;
    private int qualityLevel;
    private VideoFormat sourceFormat;
    private VideoFormat rawFormat;
    private int displayRotation;
    private boolean frameFilter;
    private boolean frameFilterNew;
    private int frameFilterFormat;
    private int outputRotation;

    private VideoFrame rawFrame;
    private boolean rawForRender;
    private boolean rawForSend;
    private int renderRotation;
    private int encodeRotation;
    private int sendRotation;

    public static FrameContext obtain() {
        FrameContext context;
        synchronized (POOL) {
            context = POOL.acquire();
        }
        context.refCount = 1;
        return context;
    }

    public void recycle() {
        release();
    }

    public synchronized void retain() {
        refCount++;
    }

    public void release() {
        synchronized (this) {
            if (--refCount > 0) {
                return;
            }
            if (rawFrame != null) {
                rawFrame.release();
            }
            rawFrame = null;
            rawForRender = rawForSend = false;
            sourceFormat = rawFormat = null;
        }
        synchronized (POOL) {
            POOL.release(this);
        }
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setCaptureFps(int captureFps) {
        this.captureFps = captureFps;
    }

    public int getCaptureFps() {
        return captureFps;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
    }

    public void setCaptureOrientation(int captureOrientation) {
        this.captureOrientation = captureOrientation;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setQualityLevel(int qualityLevel) {
        this.qualityLevel = qualityLevel;
    }

    public void setSourceFormat(VideoFormat sourceFormat) {
        this.sourceFormat = sourceFormat;
    }

    public void setRawFormat(VideoFormat rawFormat) {
        this.rawFormat = rawFormat;
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    public void setFrameFilter(boolean frameFilter) {
        this.frameFilter = frameFilter;
    }

    public boolean isFrameFilter() {
        return frameFilter;
    }

    public void setFrameFilterNew(boolean frameFilterNew) {
        this.frameFilterNew = frameFilterNew;
    }

    public boolean isFrameFilterNew() {
        return frameFilterNew;
    }

    public void setFrameFilterFormat(int frameFilterFormat) {
        this.frameFilterFormat = frameFilterFormat;
    }

    public int getFrameFilterFormat() {
        return frameFilterFormat;
    }

    public void setOutputRotation(int outputRotation) {
        this.outputRotation = outputRotation;
    }

    /**
     * The rotation that shows the frame upright on this display.
     */
    int getUprightRotation() {
        return (rotation + outputRotation) % 360;
    }

    public boolean isMirror() {
        return mirror;
    }

    public boolean isMirrorEnabled() {
        return mirror && enabled;
    }

    public boolean isMirrored() {
        return mirror && running;
    }

    /**
     * Takes over one reference to the frame.
     */
    synchronized void setRawFrame(VideoFrame frame) {
        if (rawFrame != null) {
            rawFrame.release();
        }
        rawFrame = frame;
    }

    public synchronized VideoFrame getRawFrame() {
        return rawFrame;
    }

    void setRawForRender(boolean rawForRender) {
        this.rawForRender = rawForRender;
    }

    public boolean isRawForRender() {
        return rawForRender;
    }

    void setRawForSend(boolean rawForSend) {
        this.rawForSend = rawForSend;
    }

    public boolean isRawForSend() {
        return rawForSend;
    }

    void setRenderRotation(int renderRotation) {
        this.renderRotation = renderRotation;
    }

    public int getRenderRotation() {
        return renderRotation;
    }

    void setEncodeRotation(int encodeRotation, int sendRotation) {
        this.encodeRotation = encodeRotation;
        this.sendRotation = sendRotation;
    }

    /**
     * Degrees the pixels are turned before encoding.
     */
    public int getEncodeRotation() {
        return encodeRotation;
    }

    /**
     * Degrees the receiver turns the decoded frame, carried with the packet.
     */
    public int getSendRotation() {
        return sendRotation;
    }
}
