/*
 * Shows video frames in a TextureView: each frame given to renderFrame is checked against the
 * tracked rotated size and rotation, reported as first-frame and resolution events, and recorded
 * under layoutLock with a relayout posted to the UI thread, then drawn by the owned EglRenderer.
 * The SurfaceTexture callbacks create the EGL surface when the texture becomes available and wait
 * for its release when it is destroyed. There is no fixed-size surface path, so the hardware
 * scaler setting is ignored and layout only feeds the aspect ratio to the EglRenderer. Session ids
 * are kept under a separate sessionLock and set on the EglRenderer as its tag.
 */
package com.netease.nrtc.video.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.gl.GlRectDrawer;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.CountDownLatch;

public class TextureViewRenderer extends TextureView
        implements TextureView.SurfaceTextureListener, EglRenderer.RendererListener, GenericVideoRender {
    private static final String TAG = "TextureViewRenderer";
    /**
     * Computes the measured view size from the specs and rotated frame size; used only while
     * holding layoutLock.
     */
    private final RenderCommon.VideoLayoutMeasure videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();
    private RendererEvents rendererEvents;
    private final Object layoutLock = new Object();
    /**
     * Volatile for the lock-free first check on each frame; written only under layoutLock and 0
     * until a frame arrives.
     */
    @GuardedBy("layoutLock")
    private volatile int frameRotation;
    @GuardedBy("layoutLock")
    private volatile int rotatedFrameWidth;
    @GuardedBy("layoutLock")
    private volatile int rotatedFrameHeight;
    private final EglRenderer eglRenderer;
    @GuardedBy("sessionLock")
    private long sessionId = 0;
    private final Object sessionLock = new Object();
    /**
     * Cleared by init; the next rendered frame is the one that fires onFirstFrameRendered.
     */
    private volatile boolean isFirstFrameRendered;

    public TextureViewRenderer(Context context) {
        super(context);
        this.eglRenderer = new EglRenderer();
        // This view takes its own SurfaceTexture lifecycle callbacks, which create and release the
        // EGL surface.
        this.setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }

    public TextureViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }

    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN_565, new GlRectDrawer());
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, configAttributes, new GlRectDrawer());
    }

    /**
     * Zeroing the tracked size and rotation makes the next frame count as a resolution change and
     * relayout; this view becomes the EglRenderer's listener, which is the source of
     * onReportedFps.
     */
    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents, int[] configAttributes, GlDrawer drawer) {
        this.rendererEvents = rendererEvents;
        synchronized (this.layoutLock) {
            this.rotatedFrameWidth = 0;
            this.rotatedFrameHeight = 0;
            this.frameRotation = 0;
        }

        this.isFirstFrameRendered = false;
        this.eglRenderer.init(sharedContext, configAttributes, drawer, this);
    }

    private void updateFrameDimensionsAndReportEvents(VideoFrame frame) {
        if (!this.isFirstFrameRendered) {
            this.isFirstFrameRendered = true;
            Trace.i(TAG, this.getAttachedSession(), "Reporting first rendered frame.");
            if (this.rendererEvents != null) {
                this.rendererEvents.onFirstFrameRendered();
            }
        }

        // The unlocked check keeps unchanged frames off the lock; the repeat under the lock stops
        // two threads from reporting one change twice.
        if (this.frameDimensionChanged(frame)) {
            synchronized (this.layoutLock) {
                if (this.frameDimensionChanged(frame)) {
                    Trace.d(TAG, this.getAttachedSession(), "Reporting frame resolution changed to "
                            + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + " with rotation " + frame.getRotation());
                    if (this.rendererEvents != null) {
                        // Reports the unrotated buffer size with rotation, while the stored fields
                        // hold the rotated size for measuring.
                        this.rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(),
                                frame.getBuffer().getHeight(), frame.getRotation());
                    }

                    this.rotatedFrameWidth = frame.getRotatedWidth();
                    this.rotatedFrameHeight = frame.getRotatedHeight();
                    this.frameRotation = frame.getRotation();
                    // Only a relayout is posted, since there is no fixed surface buffer size to
                    // update here; onMeasure must run on the UI thread.
                    this.post(this::requestLayout);
                }
            }
        }
    }

    /**
     * A rotation change alone, e.g. 90 to 270 degrees, counts even if the rotated size stays the
     * same.
     */
    private boolean frameDimensionChanged(VideoFrame frame) {
        return this.rotatedFrameWidth != frame.getRotatedWidth()
                || this.rotatedFrameHeight != frame.getRotatedHeight()
                || this.frameRotation != frame.getRotation();
    }

    public void setMirror(boolean mirror) {
        this.eglRenderer.setMirror(mirror);
    }

    /**
     * Left empty: without a fixed-size surface the flag has nothing to act on.
     */
    public void setEnableHardwareScaler(boolean enabled) {

    }

    /**
     * Only stores the type; it applies at the next measure, e.g. after refreshLayout.
     */
    public void setScalingType(RenderCommon.ScalingType scalingType) {
        synchronized (this.layoutLock) {
            this.videoLayoutMeasure.setScalingType(scalingType);
        }
    }

    public void setScalingType(RenderCommon.ScalingType scalingTypeMatchOrientation, RenderCommon.ScalingType scalingTypeMismatchOrientation) {
        synchronized (this.layoutLock) {
            this.videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation);
        }
    }

    public void refreshLayout() {
        // Posting lets this be called from threads other than the UI thread.
        this.post(this::requestLayout);
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnUiThread();
        Point size;
        synchronized (this.layoutLock) {
            // Before any frame the rotated size passed in is 0x0.
            size = this.videoLayoutMeasure.measure(widthSpec, heightSpec, this.rotatedFrameWidth, this.rotatedFrameHeight);
        }

        this.setMeasuredDimension(size.x, size.y);
        Trace.d(TAG, this.getAttachedSession(), "onMeasure(). New size: " + size.x + "x" + size.y);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnUiThread();
        // Only the width-to-height ratio is passed on; no surface size is set in this view.
        this.eglRenderer.setLayoutAspectRatio((float) (right - left) / (float) (bottom - top));
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        ThreadUtils.checkIsOnUiThread();
        // The EGL surface is built on the SurfaceTexture itself; the given width and height are
        // only logged.
        this.eglRenderer.createEglSurface(surface);
        Trace.i(TAG, this.getAttachedSession(), "onSurfaceTextureAvailable:  size: " + width + "x" + height);
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        ThreadUtils.checkIsOnUiThread();
        // Only logs; size changes reach the renderer through onLayout.
        Trace.i(TAG, this.getAttachedSession(), "onSurfaceTextureSizeChanged:  size: " + width + "x" + height);
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        ThreadUtils.checkIsOnUiThread();
        // Blocks the UI thread until the EglRenderer confirms the surface is released or 500 ms
        // pass; returning true lets the TextureView release the SurfaceTexture.
        CountDownLatch completionLatch = new CountDownLatch(1);
        this.eglRenderer.releaseEglSurface(completionLatch::countDown);
        ThreadUtils.awaitUninterruptibly(completionLatch, 500L);
        Trace.i(TAG, this.getAttachedSession(), "onSurfaceTextureDestroyed");
        return true;
    }

    /**
     * Nothing to do per texture update, since frames are pushed through renderFrame.
     */
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void renderFrame(VideoFrame frame) {
        this.updateFrameDimensionsAndReportEvents(frame);
        this.eglRenderer.renderFrame(frame);
    }

    /**
     * The first attach wins: later calls return true only for the same id and change nothing, and
     * attaching 0 stores nothing new and returns false.
     */
    public final boolean attachToSession(long sessionId) {
        synchronized (this.sessionLock) {
            if (this.sessionId != 0L) {
                return sessionId == this.sessionId;
            } else {
                this.sessionId = sessionId;
                this.eglRenderer.setTagId(this.sessionId);
                return this.sessionId != 0L;
            }
        }
    }

    public final boolean isAttachedToSession() {
        synchronized (this.sessionLock) {
            return this.sessionId != 0L;
        }
    }

    /**
     * Resets to 0 and clears the EglRenderer tag so another id can attach.
     */
    public final void detachFromSession() {
        synchronized (this.sessionLock) {
            this.sessionId = 0L;
            this.eglRenderer.setTagId(this.sessionId);
        }
    }

    public final long getAttachedSession() {
        synchronized (this.sessionLock) {
            return this.sessionId;
        }
    }

    /**
     * Adds a frame listener at scale 1.0 whose callback passes success as bitmap != null; the true
     * return means only that it was registered.
     */
    public boolean snapshot(ISnapshooter snapshooter) {
        this.eglRenderer.addFrameListener((bitmap) -> snapshooter.onSnapshotData(bitmap != null, bitmap), 1.0F);
        return true;
    }

    /**
     * The EglRenderer is released before the session id and tag go back to 0.
     */
    public void release() {
        this.eglRenderer.release();
        this.detachFromSession();
    }

    public void clearImage() {
        this.eglRenderer.clearImage();
    }

    /**
     * The rate is truncated for the event, e.g. 29.7 becomes 29.
     */
    public void onReportedFps(float reportedFps) {
        if (rendererEvents != null) {
            this.rendererEvents.onRenderFps((int) reportedFps);
        }
    }

    public final boolean initialize() {
        return true;
    }

    public final boolean isExternalRender() {
        return false;
    }

    /**
     * The four-argument View constructor only exists from API 21, hence the annotation.
     */
    @TargetApi(21)
    public TextureViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.eglRenderer = new EglRenderer();
        this.setSurfaceTextureListener(this);
    }
}
