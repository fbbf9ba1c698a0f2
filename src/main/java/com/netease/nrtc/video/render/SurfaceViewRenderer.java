/*
 * Shows video frames in a SurfaceView by handing each one to an owned EglRenderer, while tracking
 * the rotated frame size so the view can measure itself and, with the hardware scaler on, shrink
 * its surface buffer. renderFrame first checks for a change in size or rotation, records it under
 * layoutLock and posts a surface-size update and relayout to the UI thread, then passes the frame
 * on for drawing. The SurfaceHolder callbacks create and release the EGL surface on the UI thread.
 * init resets the tracked frame state and hands the shared context, config and drawer to the
 * EglRenderer. A separate sessionLock guards the session id, which is also set on the EglRenderer
 * as its tag.
 */
package com.netease.nrtc.video.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.gl.GlRectDrawer;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.CountDownLatch;

public class SurfaceViewRenderer extends SurfaceView
        implements SurfaceHolder.Callback, EglRenderer.RendererListener, GenericVideoRender {
    private static final String TAG = "SurfaceViewRenderer";
    /**
     * Turns the measure specs and the rotated frame size into the view's measured size; it is only
     * touched while holding layoutLock.
     */
    private final RenderCommon.VideoLayoutMeasure videoLayoutMeasure = new RenderCommon.VideoLayoutMeasure();
    private RendererEvents rendererEvents;
    private final Object layoutLock = new Object();
    /**
     * Last size given to setFixedSize, or 0 while the surface follows the layout;
     * updateSurfaceSize compares against it so setFixedSize runs only when the requested size
     * differs.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Volatile so the unlocked first check in updateFrameDimensionsAndReportEvents sees current
     * values, while writes happen under layoutLock; all three are 0 until a frame arrives, so the
     * first frame counts as a change unless it is 0x0 with rotation 0.
     */
    @GuardedBy("layoutLock")
    private volatile int frameRotation;
    @GuardedBy("layoutLock")
    private volatile int rotatedFrameWidth;
    @GuardedBy("layoutLock")
    private volatile int rotatedFrameHeight;
    private boolean enableFixedSize;
    private final EglRenderer eglRenderer;
    @GuardedBy("sessionLock")
    private long sessionId = 0;
    private final Object sessionLock = new Object();
    /**
     * Cleared by init and set by the next rendered frame, which is the one reported through
     * onFirstFrameRendered.
     */
    private volatile boolean isFirstFrameRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
        this.eglRenderer = new EglRenderer();
        // Registers for the surface created, changed and destroyed callbacks, which drive the EGL
        // surface lifetime.
        this.getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.eglRenderer = new EglRenderer();
        this.getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.eglRenderer = new EglRenderer();
        this.getHolder().addCallback(this);
    }

    public void init(EglBase.Context sharedContext, RendererEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN_565, new GlRectDrawer());
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, configAttributes, new GlRectDrawer());
    }

    /**
     * Zeroing the tracked size and rotation makes the next frame register as a resolution change
     * and trigger a relayout; this view is passed to the EglRenderer as its listener, which is
     * where onReportedFps comes from.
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

        // The unlocked check keeps the usual no-change path off the lock; repeating it inside the
        // lock stops two threads from both reporting the same change.
        if (this.frameDimensionChanged(frame)) {
            synchronized (this.layoutLock) {
                if (this.frameDimensionChanged(frame)) {
                    Trace.d(TAG, this.getAttachedSession(), "Reporting frame resolution changed to "
                            + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight() + " with rotation " + frame.getRotation());
                    if (this.rendererEvents != null) {
                        // Reports the unrotated buffer size plus rotation, while the fields below
                        // keep the rotated size that layout uses.
                        this.rendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(),
                                frame.getBuffer().getHeight(), frame.getRotation());
                    }

                    this.rotatedFrameWidth = frame.getRotatedWidth();
                    this.rotatedFrameHeight = frame.getRotatedHeight();
                    this.frameRotation = frame.getRotation();
                    // Posted because updateSurfaceSize and requestLayout act on the view, and
                    // onMeasure and onLayout assert they run on the UI thread.
                    this.post(() -> {
                        this.updateSurfaceSize();
                        this.requestLayout();
                    });
                }
            }
        }
    }

    /**
     * A rotation change alone counts, e.g. 0 to 180 degrees, even when the rotated width and
     * height stay the same.
     */
    private boolean frameDimensionChanged(VideoFrame frame) {
        return this.rotatedFrameWidth != frame.getRotatedWidth()
                || this.rotatedFrameHeight != frame.getRotatedHeight()
                || this.frameRotation != frame.getRotation();
    }

    // With the hardware scaler enabled, the surface buffer is sized to the frame cropped to the layout's aspect ratio.
    private void updateSurfaceSize() {
        synchronized (this.layoutLock) {
            // Fixed sizing needs the scaler enabled plus a known frame size and a laid-out view;
            // otherwise the surface goes back to following the layout.
            if (this.enableFixedSize && this.rotatedFrameWidth != 0 && this.rotatedFrameHeight != 0 && this.getWidth() != 0 && this.getHeight() != 0) {
                float layoutAspectRatio = (float) this.getWidth() / (float) this.getHeight();
                int frameAspectRatioWidth;
                int frameAspectRatioHeight;
                // Crops the frame to the layout's aspect ratio: for a 1280x720 frame in a
                // 1080x1920 view the layout ratio is 0.5625 and the frame's 1.78 is larger, so
                // width becomes (int)(720 * 0.5625) = 405 and height stays 720.
                if ((float) this.rotatedFrameWidth / (float) this.rotatedFrameHeight > layoutAspectRatio) {
                    frameAspectRatioWidth = (int) ((float) this.rotatedFrameHeight * layoutAspectRatio);
                    frameAspectRatioHeight = this.rotatedFrameHeight;
                } else {
                    frameAspectRatioWidth = this.rotatedFrameWidth;
                    frameAspectRatioHeight = (int) ((float) this.rotatedFrameWidth / layoutAspectRatio);
                }

                // Never requests more pixels than the view has: the 405x720 crop above fits a
                // 1080x1920 view, but in a 270x480 view it is cut to 270x480.
                int drawnFrameWidth = Math.min(this.getWidth(), frameAspectRatioWidth);
                int drawnFrameHeight = Math.min(this.getHeight(), frameAspectRatioHeight);
                Trace.d("SurfaceViewRenderer", this.getAttachedSession(), "updateSurfaceSize. Layout size: " + this.getWidth() + "x" + this.getHeight() + ", frame size: " + this.rotatedFrameWidth + "x" + this.rotatedFrameHeight + ", requested surface size: " + drawnFrameWidth + "x" + drawnFrameHeight + ", old surface size: " + this.surfaceWidth + "x" + this.surfaceHeight);
                // Avoids calling setFixedSize again for a size the surface already has, since each
                // call resizes the surface buffer.
                if (drawnFrameWidth != this.surfaceWidth || drawnFrameHeight != this.surfaceHeight) {
                    this.surfaceWidth = drawnFrameWidth;
                    this.surfaceHeight = drawnFrameHeight;
                    this.getHolder().setFixedSize(drawnFrameWidth, drawnFrameHeight);
                }

            } else {
                // Zeroing the cache makes the next fixed-size request go through even if it
                // matches the last one.
                this.surfaceHeight = this.surfaceWidth = 0;
                this.getHolder().setSizeFromLayout();
            }
        }
    }

    @Override
    public void setEnableHardwareScaler(boolean enabled) {
        synchronized (this.layoutLock) {
            this.enableFixedSize = enabled;
        }
        this.updateSurfaceSize();
    }

    public void setMirror(boolean mirror) {
        this.eglRenderer.setMirror(mirror);
    }

    /**
     * Only stores the type; it takes effect on the next measure, e.g. after refreshLayout.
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
        // Posting lets callers off the UI thread trigger a relayout.
        this.post(this::requestLayout);
    }

    protected void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnUiThread();
        Point size;
        synchronized (this.layoutLock) {
            // Before the first frame the rotated size passed in is 0x0.
            size = this.videoLayoutMeasure.measure(widthSpec, heightSpec, this.rotatedFrameWidth, this.rotatedFrameHeight);
        }

        this.setMeasuredDimension(size.x, size.y);
        Trace.d("SurfaceViewRenderer", this.getAttachedSession(), "onMeasure(). New size: " + size.x + "x" + size.y);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnUiThread();
        // The width-to-height ratio goes to the EglRenderer, and the surface size is recomputed
        // here because fixed sizing depends on getWidth and getHeight.
        this.eglRenderer.setLayoutAspectRatio((float) (right - left) / (float) (bottom - top));
        this.updateSurfaceSize();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Trace.i(TAG, this.getAttachedSession(), "surfaceCreated ");
        ThreadUtils.checkIsOnUiThread();
        // A new surface has an unknown buffer size, so the cache is cleared below to make
        // updateSurfaceSize call setFixedSize again when fixed sizing applies.
        this.eglRenderer.createEglSurface(holder.getSurface());
        synchronized (this.layoutLock) {
            this.surfaceHeight = this.surfaceWidth = 0;
        }

        this.updateSurfaceSize();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only logs; surface sizing is driven from onLayout and updateSurfaceSize instead.
        ThreadUtils.checkIsOnUiThread();
        Trace.i(TAG, this.getAttachedSession(), "surfaceChanged: format: " + format + " size: " + width + "x" + height);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        ThreadUtils.checkIsOnUiThread();
        // Blocks the UI thread until the EglRenderer signals the surface is released, or 500 ms
        // pass, because the surface must not be drawn to after this callback returns.
        CountDownLatch completionLatch = new CountDownLatch(1);
        this.eglRenderer.releaseEglSurface(completionLatch::countDown);
        ThreadUtils.awaitUninterruptibly(completionLatch, 500L);
        Trace.i(TAG, this.getAttachedSession(), "surfaceDestroyed ");
    }

    public void renderFrame(VideoFrame frame) {
        this.updateFrameDimensionsAndReportEvents(frame);
        this.eglRenderer.renderFrame(frame);
    }

    /**
     * The first attach wins: with a session already set it returns true only for the same id and
     * changes nothing, e.g. attach(5) true, attach(7) false, attach(5) true; attaching 0 stores
     * nothing new and returns false.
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
     * Resets to 0 and clears the EglRenderer tag, so any id can attach next.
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
     * Registers a frame listener at scale 1.0 whose callback reports success when a bitmap is
     * present; the true return means only that the listener was added.
     */
    public boolean snapshot(ISnapshooter snapshooter) {
        this.eglRenderer.addFrameListener((bitmap) -> snapshooter.onSnapshotData(bitmap != null, bitmap), 1.0F);
        return true;
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale, GlDrawer drawer) {
        this.eglRenderer.addFrameListener(listener, scale, drawer);
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        this.eglRenderer.addFrameListener(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        this.eglRenderer.removeFrameListener(listener);
    }

    /**
     * Releases the EglRenderer first, then detaches so the session id and tag go back to 0.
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
     * The four-argument View constructor exists only from API 21, hence the annotation.
     */
    @TargetApi(21)
    public SurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.eglRenderer = new EglRenderer();
        this.getHolder().addCallback(this);
    }
}
