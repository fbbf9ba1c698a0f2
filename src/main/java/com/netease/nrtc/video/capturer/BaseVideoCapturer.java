/*
 * Base class for capturers. initialize stores the context, the surface texture helper and the
 * frame observer, and subclasses read them back through the getters. Until initialize runs, every
 * getter returns null.
 */
package com.netease.nrtc.video.capturer;

import android.content.Context;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

/**
 * Keeps what initialize hands a capturer: the context, the engine's surface texture helper and the
 * observer frames go to.
 */
public abstract class BaseVideoCapturer implements IVideoCapturer {
    private Context context;
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Volatile, so a read on another thread sees the observer that initialize set most recently.
     */
    private volatile VideoCapturerObserver observer;

    @Override
    public void initialize(Context context, SurfaceTextureHelper surfaceTextureHelper, VideoCapturerObserver observer) {
        this.context = context;
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.observer = observer;
    }

    protected Context getContext() {
        return context;
    }

    protected SurfaceTextureHelper getSurfaceTextureHelper() {
        return surfaceTextureHelper;
    }

    public VideoCapturerObserver getVideoCapturerObserver() {
        return observer;
    }

    @Override
    public String getName() {
        // Uses the runtime class's simple name, so each subclass reports its own name without
        // overriding this method.
        return getClass().getSimpleName();
    }
}
