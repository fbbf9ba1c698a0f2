/*
 * Sets up an EGL context, current on a small pixel buffer surface, on a dedicated handler thread,
 * along with an external OES texture wrapped by a SurfaceTexture, and tears them down again on
 * that thread. create starts the thread, builds the helper on it and waits for the result. dispose
 * runs the cleanup there and then ends the thread's looper.
 */
package com.netease.nrtc.video.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

/**
 * Owns a thread with an EGL context current on it, and an OES texture with a SurfaceTexture that a
 * camera can draw into. Capturers run their device work on getHandler().
 */
public class SurfaceTextureHelper {
    private static final String TAG = "SurfaceTextureHelper";

    private final Handler handler;
    private final EglBase eglBase;
    private final SurfaceTexture surfaceTexture;
    private final int oesTextureId;

    /**
     * Returns null when the EGL context or the texture can't be made.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        SurfaceTextureHelper[] result = new SurfaceTextureHelper[1];
        // The constructor issues GL calls, so it must run on the new thread, where the context
        // becomes current; the one-element array carries the result out of the lambda.
        ThreadUtils.runOnThreadBlocking(handler, () -> {
            try {
                result[0] = new SurfaceTextureHelper(sharedContext, handler);
            } catch (RuntimeException e) {
                Trace.e(TAG, threadName + " create failure: " + e.getMessage());
            }
        });
        if (result[0] == null) {
            // After a failure nothing else uses the thread, so its looper is stopped here.
            thread.quit();
        }
        return result[0];
    }

    private SurfaceTextureHelper(EglBase.Context sharedContext, Handler handler) {
        this.handler = handler;
        eglBase = EglBase.create(sharedContext, EglBase.CONFIG_PIXEL_BUFFER);
        try {
            // A dummy pixel buffer surface lets the context be made current without any window; if
            // that fails, the context is released before the error is rethrown.
            eglBase.createDummyPbufferSurface();
            eglBase.makeCurrent();
        } catch (RuntimeException e) {
            eglBase.release();
            throw e;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        oesTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(oesTextureId);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Releases the texture and the EGL context on the helper's thread, then ends the thread.
     */
    public void dispose() {
        ThreadUtils.runOnThreadBlocking(handler, () -> {
            // The SurfaceTexture is released before the texture it wraps, and the context goes
            // last because glDeleteTextures needs it current. Quitting the looper from inside its
            // own task ends the thread once this task returns.
            surfaceTexture.release();
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            eglBase.release();
            handler.getLooper().quit();
        });
    }
}
