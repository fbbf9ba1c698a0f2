/*
 * Keeps a handler thread that owns an EGL context and, once a surface is attached, draws each
 * VideoFrame it is given onto that surface. Any thread may call renderFrame; the frame is parked
 * in pendingFrame under frameLock, and one posted task converts it to I420, uploads the three
 * planes as textures, crops the picture to the layout aspect ratio and hands the textures to the
 * GlDrawer. GL work and the frame listener list are touched only on that thread.
 * renderThreadHandler doubles as the initialized flag: it is null before init and after release,
 * and each call that posts work checks it under handlerLock. Drawn frames are counted and the rate
 * is reported every two seconds.
 */
package com.netease.nrtc.video.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/**
 * Draws frames on an EGL surface from its own render thread. Only the newest frame waits to be
 * drawn; an older one still waiting is dropped. Frame listeners get the next drawn frame once, as
 * a bitmap.
 */
public class EglRenderer {
    private static final String TAG = "EglRenderer";
    private static final long FPS_REPORT_INTERVAL_MS = 2000;

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    public interface RendererListener {
        void onReportedFps(float fps);
    }

    private static class FrameListenerAndParams {
        final FrameListener listener;
        final float scale;
        final GlDrawer drawer;

        FrameListenerAndParams(FrameListener listener, float scale, GlDrawer drawer) {
            this.listener = listener;
            this.scale = scale;
            this.drawer = drawer;
        }
    }

    /**
     * Guards renderThreadHandler; posting under this lock keeps a task from going to a handler
     * that release has already cleared.
     */
    private final Object handlerLock = new Object();
    private Handler renderThreadHandler;
    private EglBase eglBase;
    private GlDrawer drawer;
    private RendererListener rendererListener;
    /**
     * Y, U and V texture names, 0 until the first upload creates them; uploadYuv binds them to
     * units 0 to 2.
     */
    private final int[] yuvTextures = new int[3];
    /**
     * Scratch space for copying a plane whose stride is wider than its width; it only grows and is
     * reused across frames.
     */
    private ByteBuffer packedPlane;

    private final Object frameLock = new Object();
    /**
     * At most one frame waits to be drawn; the renderer holds one reference to it until it is
     * drawn or dropped.
     */
    private VideoFrame pendingFrame;

    private final Object layoutLock = new Object();
    private float layoutAspectRatio;
    private boolean mirror;
    private volatile long tagId;

    private final ArrayList<FrameListenerAndParams> frameListeners = new ArrayList<>();

    private final Object statisticsLock = new Object();
    private int framesRendered;
    private long statisticsStartTimeMs;

    /**
     * Reschedules itself every FPS_REPORT_INTERVAL_MS until release clears the handler; the null
     * check keeps it from posting to a looper that is quitting.
     */
    private final Runnable reportFpsRunnable = new Runnable() {
        @Override
        public void run() {
            reportFps();
            synchronized (handlerLock) {
                if (renderThreadHandler != null) {
                    renderThreadHandler.postDelayed(this, FPS_REPORT_INTERVAL_MS);
                }
            }
        }
    };

    /**
     * Starts the render thread and makes the EGL context there; configAttributes pick the surface
     * config.
     */
    public void init(EglBase.Context sharedContext, int[] configAttributes, GlDrawer drawer, RendererListener listener) {
        // Initializing twice without a release in between throws.
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                throw new IllegalStateException(TAG + " already initialized");
            }
            this.drawer = drawer;
            this.rendererListener = listener;
            HandlerThread renderThread = new HandlerThread(TAG);
            renderThread.start();
            renderThreadHandler = new Handler(renderThread.getLooper());
            // Blocks until the context is built on the render thread, where all later GL work
            // runs, so eglBase is set before init returns.
            ThreadUtils.runOnThreadBlocking(renderThreadHandler, () -> eglBase = EglBase.create(sharedContext, configAttributes));
            resetStatistics();
            // The first report comes one interval after init; resetStatistics starts that
            // interval's window.
            renderThreadHandler.postDelayed(reportFpsRunnable, FPS_REPORT_INTERVAL_MS);
        }
    }

    public void createEglSurface(Surface surface) {
        createEglSurfaceInternal(surface);
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {
        createEglSurfaceInternal(surfaceTexture);
    }

    private void createEglSurfaceInternal(Object surface) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            renderThreadHandler.post(() -> {
                // A surface is attached only when there is none; a second create while one exists
                // is ignored until releaseEglSurface runs.
                if (eglBase != null && !eglBase.hasSurface()) {
                    if (surface instanceof Surface) {
                        eglBase.createSurface((Surface) surface);
                    } else {
                        eglBase.createSurface((SurfaceTexture) surface);
                    }
                    eglBase.makeCurrent();
                    // Unpack alignment 1 lets uploadYuv send rows of any byte length, such as a
                    // 321-byte chroma row, without GL assuming 4-byte row padding.
                    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                }
            });
        }
    }

    /**
     * Releases the EGL surface on the render thread and then runs completionCallback; runs it at
     * once when the renderer is released.
     */
    public void releaseEglSurface(Runnable completionCallback) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                // Posted ahead of queued draws so none of them runs against a surface that is
                // about to go; the context is detached before the surface is released.
                renderThreadHandler.postAtFrontOfQueue(() -> {
                    if (eglBase != null) {
                        eglBase.detachCurrent();
                        eglBase.releaseSurface();
                    }
                    completionCallback.run();
                });
                return;
            }
        }
        completionCallback.run();
    }

    /**
     * Frees the GL resources and ends the render thread; blocks until that is done.
     */
    public void release() {
        CountDownLatch released = new CountDownLatch(1);
        Handler handler;
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            // Clearing the handler under the lock makes later posting calls return early and stops
            // the fps runnable from posting again.
            handler = renderThreadHandler;
            renderThreadHandler = null;
            handler.removeCallbacks(reportFpsRunnable);
            // Posted at the front of the queue so cleanup runs before any draw still waiting; the
            // surface, when present, is made current so the GL deletes act on this context.
            handler.postAtFrontOfQueue(() -> {
                if (eglBase != null) {
                    if (eglBase.hasSurface()) {
                        eglBase.makeCurrent();
                    }
                    drawer.release();
                    GLES20.glDeleteTextures(3, yuvTextures, 0);
                    // Zeroed so a later upload would create fresh textures instead of reusing
                    // deleted names.
                    yuvTextures[0] = yuvTextures[1] = yuvTextures[2] = 0;
                    eglBase.release();
                    eglBase = null;
                }
                frameListeners.clear();
                released.countDown();
            });
        }
        // Waits for the GL cleanup, then lets the looper finish messages already due and stop.
        ThreadUtils.awaitUninterruptibly(released);
        handler.getLooper().quitSafely();
        // Both this code and the draw task take pendingFrame and set it to null under frameLock,
        // so a frame left waiting is released exactly once, by whichever takes it first.
        synchronized (frameLock) {
            if (pendingFrame != null) {
                pendingFrame.release();
                pendingFrame = null;
            }
        }
        Trace.i(TAG, tagId, "released");
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setMirror(boolean mirror) {
        synchronized (layoutLock) {
            this.mirror = mirror;
        }
    }

    /**
     * The view's width over height; frames are cropped to it. 0 draws the whole frame.
     */
    public void setLayoutAspectRatio(float layoutAspectRatio) {
        synchronized (layoutLock) {
            this.layoutAspectRatio = layoutAspectRatio;
        }
    }

    public void addFrameListener(FrameListener listener, float scale) {
        addFrameListener(listener, scale, null);
    }

    /**
     * listener gets the next drawn frame scaled by scale, drawn with drawerParam or, when that is
     * null, with the renderer's drawer.
     */
    public void addFrameListener(FrameListener listener, float scale, GlDrawer drawerParam) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            renderThreadHandler.post(() -> frameListeners.add(new FrameListenerAndParams(listener, scale, drawerParam)));
        }
    }

    public void removeFrameListener(FrameListener listener) {
        CountDownLatch latch = new CountDownLatch(1);
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            // The wait below is for a task on the render thread, so a call from that thread would
            // wait on itself forever.
            if (Thread.currentThread() == renderThreadHandler.getLooper().getThread()) {
                throw new RuntimeException("removeFrameListener must not be called on the render thread.");
            }
            // Posted ahead of queued draws so that, once this call returns, the removed listener
            // gets no further frame; entries are matched by identity, not by equals.
            renderThreadHandler.postAtFrontOfQueue(() -> {
                Iterator<FrameListenerAndParams> iterator = frameListeners.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().listener == listener) {
                        iterator.remove();
                    }
                }
                latch.countDown();
            });
        }
        ThreadUtils.awaitUninterruptibly(latch);
    }

    public void renderFrame(VideoFrame frame) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            boolean dropOld;
            synchronized (frameLock) {
                // A waiting frame means a draw task is already queued, and that task picks up the
                // newest frame, so only the reference is swapped and nothing more is posted.
                dropOld = pendingFrame != null;
                if (dropOld) {
                    pendingFrame.release();
                }
                pendingFrame = frame;
                // The renderer keeps its own reference, so the caller may release its reference as
                // soon as this returns.
                frame.retain();
            }
            if (!dropOld) {
                renderThreadHandler.post(this::renderFrameOnRenderThread);
            }
        }
    }

    public void clearImage() {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            // Clears the surface to transparent black and shows it at once, ahead of any queued
            // draw.
            renderThreadHandler.postAtFrontOfQueue(() -> {
                if (eglBase != null && eglBase.hasSurface()) {
                    GLES20.glClearColor(0, 0, 0, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    eglBase.swapBuffers();
                }
            });
        }
    }

    private void resetStatistics() {
        synchronized (statisticsLock) {
            framesRendered = 0;
            statisticsStartTimeMs = SystemClock.elapsedRealtime();
        }
    }

    private void reportFps() {
        float fps;
        synchronized (statisticsLock) {
            long elapsed = SystemClock.elapsedRealtime() - statisticsStartTimeMs;
            // A zero or negative window reports nothing and keeps counting into the same window.
            if (elapsed <= 0) {
                return;
            }
            // For example, 50 frames over 2000 ms gives 50 * 1000 / 2000 = 25.0 fps; the count and
            // the window then restart.
            fps = framesRendered * 1000f / elapsed;
            framesRendered = 0;
            statisticsStartTimeMs = SystemClock.elapsedRealtime();
        }
        if (rendererListener != null) {
            rendererListener.onReportedFps(fps);
        }
    }

    private void renderFrameOnRenderThread() {
        VideoFrame frame;
        synchronized (frameLock) {
            frame = pendingFrame;
            pendingFrame = null;
        }
        // Null when release has already taken the waiting frame.
        if (frame == null) {
            return;
        }
        // Without a surface there is nowhere to draw, so the frame is dropped and its reference
        // released.
        if (eglBase == null || !eglBase.hasSurface()) {
            frame.release();
            return;
        }
        float frameAspect = frame.getRotatedWidth() / (float) frame.getRotatedHeight();
        float drawnAspect;
        boolean mirrorNow;
        synchronized (layoutLock) {
            // A layout ratio of 0 means no crop: the frame's own ratio is used, and both scales
            // come out as 1.
            drawnAspect = layoutAspectRatio != 0f ? layoutAspectRatio : frameAspect;
            mirrorNow = mirror;
        }
        // The wider side is scaled down to match the layout. A 1280x720 frame (1.778) in a square
        // layout (1.0) gives scaleX = 1.0 / 1.778 = 0.5625 and scaleY = 1; a 720x1280 frame
        // (0.5625) in the same layout gives scaleX = 1 and scaleY = 0.5625.
        float scaleX = frameAspect > drawnAspect ? drawnAspect / frameAspect : 1f;
        float scaleY = frameAspect > drawnAspect ? 1f : frameAspect / drawnAspect;
        float[] texMatrix = RenderCommon.frameMatrix(frame.getRotation(), mirrorNow, scaleX, scaleY);

        // The I420 buffer and the frame reference taken in renderFrame are both released only
        // after the listeners have been served.
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        uploadYuv(i420);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The whole surface is the viewport; the crop is carried by texMatrix.
        drawer.drawYuv(yuvTextures, texMatrix, frame.getRotatedWidth(), frame.getRotatedHeight(),
                0, 0, eglBase.surfaceWidth(), eglBase.surfaceHeight());
        eglBase.swapBuffers();
        // A frame is counted only after its swap, so dropped frames never reach the reported rate.
        synchronized (statisticsLock) {
            framesRendered++;
        }
        notifyFrameListeners(frame);
        i420.release();
        frame.release();
    }

    private void uploadYuv(VideoFrame.I420Buffer i420) {
        // Chroma planes are half the size, rounded up: a 641x361 frame has a 641x361 Y plane and
        // 321x181 U and V planes.
        int[] widths = {i420.getWidth(), (i420.getWidth() + 1) / 2, (i420.getWidth() + 1) / 2};
        int[] heights = {i420.getHeight(), (i420.getHeight() + 1) / 2, (i420.getHeight() + 1) / 2};
        int[] strides = {i420.getStrideY(), i420.getStrideU(), i420.getStrideV()};
        ByteBuffer[] planes = {i420.getDataY(), i420.getDataU(), i420.getDataV()};
        // Textures are created on the first upload and reused afterwards; each glTexImage2D
        // redefines the image, so a change in frame size needs nothing more.
        if (yuvTextures[0] == 0) {
            GLES20.glGenTextures(3, yuvTextures, 0);
        }
        for (int i = 0; i < 3; i++) {
            ByteBuffer plane = planes[i];
            // glTexImage2D reads rows packed back to back, so when the stride adds padding, the
            // first widths[i] bytes of each row are copied into packedPlane; with stride 704 and
            // width 641, row 2 is read from byte 1408 up to byte 2049.
            if (strides[i] != widths[i]) {
                int size = widths[i] * heights[i];
                if (packedPlane == null || packedPlane.capacity() < size) {
                    packedPlane = ByteBuffer.allocateDirect(size);
                }
                packedPlane.clear();
                for (int row = 0; row < heights[i]; row++) {
                    // duplicate gives each row its own position and limit, so the plane's own
                    // position is left untouched.
                    ByteBuffer line = plane.duplicate();
                    line.position(row * strides[i]);
                    line.limit(row * strides[i] + widths[i]);
                    packedPlane.put(line);
                }
                // flip sets the limit to the bytes written and the position to 0 for the upload.
                packedPlane.flip();
                plane = packedPlane;
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, widths[i], heights[i], 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        }
    }

    /**
     * Draws the frame once more, upright and unmirrored, into a texture framebuffer for each
     * listener and reads it back as a bitmap. The readback starts at the bottom row, so the
     * drawing is flipped once more.
     */
    private void notifyFrameListeners(VideoFrame frame) {
        // Runs on the render thread right after a draw, so yuvTextures still hold this frame's
        // planes.
        if (frameListeners.isEmpty()) {
            return;
        }
        float[] readbackMatrix = new float[16];
        android.opengl.Matrix.multiplyMM(readbackMatrix, 0,
                RenderCommon.frameMatrix(frame.getRotation(), false, 1f, 1f), 0, RenderCommon.verticalFlipMatrix(), 0);
        for (FrameListenerAndParams params : frameListeners) {
            // The size is truncated: scale 0.5 on a 641-pixel width gives 320. A result of 0 or
            // less hands the listener null.
            int width = (int) (params.scale * frame.getRotatedWidth());
            int height = (int) (params.scale * frame.getRotatedHeight());
            if (width <= 0 || height <= 0) {
                params.listener.onFrame(null);
                continue;
            }
            int[] texture = new int[1];
            int[] frameBuffer = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            // A fresh texture-backed framebuffer for each listener gives an offscreen target of
            // exactly width x height, deleted again once it has been read.
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texture[0], 0);
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GlDrawer listenerDrawer = params.drawer != null ? params.drawer : drawer;
            listenerDrawer.drawYuv(yuvTextures, readbackMatrix, frame.getRotatedWidth(), frame.getRotatedHeight(),
                    0, 0, width, height);
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            GLES20.glViewport(0, 0, width, height);
            // Reads 4 RGBA bytes per pixel, the byte layout an ARGB_8888 bitmap takes in as is.
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            // Binding 0 points drawing back at the window surface for the next frame.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, texture, 0);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixels);
            params.listener.onFrame(bitmap);
        }
        // Listeners are one-shot: after each has received one bitmap or null, all are removed and
        // must be added again to get another frame.
        frameListeners.clear();
    }
}
