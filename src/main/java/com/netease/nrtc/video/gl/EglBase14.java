/*
 * Wraps the EGL14 API to set up one OpenGL ES 2 context, optionally sharing objects with another
 * context, and attach at most one surface to it. The constructor gets the default display,
 * initializes it, takes the first config that matches the attributes and creates the context,
 * throwing on any failure. A window surface or a 1x1 pixel buffer must be attached before
 * makeCurrent or swapBuffers. release tears everything down and sets eglContext to EGL_NO_CONTEXT,
 * and checkIsNotReleased tests that value, so later calls that check it throw.
 */
package com.netease.nrtc.video.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EglBase on the EGL14 API.
 */
public class EglBase14 extends EglBase {

    /**
     * Holds the raw EGLContext so another instance can pass it to eglCreateContext as its share
     * context.
     */
    public static class Context implements EglBase.Context {
        private final EGLContext egl14Context;

        public Context(EGLContext eglContext) {
            this.egl14Context = eglContext;
        }
    }

    private final EGLDisplay eglDisplay;
    private final EGLConfig eglConfig;
    /**
     * Not final because release replaces it with EGL_NO_CONTEXT, and that value is what marks the
     * object as released.
     */
    private EGLContext eglContext;
    /**
     * EGL_NO_SURFACE means nothing is attached; both surface creators refuse to run while this
     * holds anything else.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    EglBase14(Context sharedContext, int[] configAttributes) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("Unable to get EGL14 display: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        int[] version = new int[2];
        // The major version goes to index 0 and the minor to index 1; neither is read afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL14: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config. A failed call, a count of zero or a null entry all count as
        // no match.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw new RuntimeException("Unable to find an EGL config: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        eglConfig = configs[0];
        // Client version 2 requests an OpenGL ES 2 context, which matches the ES2 renderable bit
        // in the config attribute arrays.
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext shared = sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext.egl14Context;
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, shared, contextAttributes, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Failed to create EGL context: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public void createSurface(Surface surface) {
        createWindowSurface(surface);
    }

    @Override
    public void createSurface(SurfaceTexture surfaceTexture) {
        createWindowSurface(surfaceTexture);
    }

    /**
     * The parameter is Object because eglCreateWindowSurface accepts either a Surface or a
     * SurfaceTexture.
     */
    private void createWindowSurface(Object surface) {
        checkIsNotReleased();
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, surfaceAttribs, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Failed to create window surface: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public void createDummyPbufferSurface() {
        checkIsNotReleased();
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        // A 1x1 pixel buffer gives makeCurrent a surface to bind when no window is involved.
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttribs, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Failed to create pixel buffer surface: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public Context getEglBaseContext() {
        // Builds a new wrapper on each call, around whatever context this object holds at that
        // moment.
        return new Context(eglContext);
    }

    @Override
    public boolean hasSurface() {
        return eglSurface != EGL14.EGL_NO_SURFACE;
    }

    @Override
    public int surfaceWidth() {
        return querySurface(EGL14.EGL_WIDTH);
    }

    @Override
    public int surfaceHeight() {
        return querySurface(EGL14.EGL_HEIGHT);
    }

    /**
     * The result of eglQuerySurface is not checked; the array starts at 0, so 0 comes back if EGL
     * writes nothing.
     */
    private int querySurface(int attribute) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, attribute, value, 0);
        return value[0];
    }

    @Override
    public void releaseSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    private void checkIsNotReleased() {
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("This object has been released");
        }
    }

    @Override
    public void release() {
        checkIsNotReleased();
        // Steps run in order: destroy the surface, unbind from this thread, destroy the context,
        // free this thread's EGL state, then terminate the display. A second release throws from
        // checkIsNotReleased.
        releaseSurface();
        detachCurrent();
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
        eglContext = EGL14.EGL_NO_CONTEXT;
    }

    @Override
    public void makeCurrent() {
        checkIsNotReleased();
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
        // The same surface is bound for both drawing and reading.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public void detachCurrent() {
        // Does not check for release; it unbinds whatever context is current on the calling
        // thread, even one made current by another instance.
        if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglDetachCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    @Override
    public void swapBuffers() {
        checkIsNotReleased();
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface - can't swap buffers");
        }
        // Posts the back buffer of a window surface; for the pixel buffer surface the swap has no
        // visible effect.
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }
}
