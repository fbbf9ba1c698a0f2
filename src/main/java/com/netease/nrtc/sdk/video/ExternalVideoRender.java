package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.render.IVideoRender;

/**
 * A renderer the app implements: each frame to draw arrives in onFrame, on the SDK's thread; the
 * frame is valid during the call only. It can't take snapshots.
 */
public abstract class ExternalVideoRender implements IVideoRender {
    private final Object sessionLock = new Object();
    private long sessionId;

    public abstract boolean initialize();

    public abstract void onFrame(VideoFrame frame);

    @Override
    public void release() {
        detachFromSession();
    }

    @Override
    public final void renderFrame(VideoFrame frame) {
        onFrame(frame);
    }

    @Override
    public final boolean isExternalRender() {
        return true;
    }

    @Override
    public boolean snapshot(ISnapshooter snapshooter) {
        return false;
    }

    /**
     * The first non-zero id wins; later calls only say whether they match it.
     */
    @Override
    public final boolean attachToSession(long sessionId) {
        synchronized (sessionLock) {
            if (this.sessionId != 0) {
                return this.sessionId == sessionId;
            }
            this.sessionId = sessionId;
            return sessionId != 0;
        }
    }

    @Override
    public final boolean isAttachedToSession() {
        synchronized (sessionLock) {
            return sessionId != 0;
        }
    }

    @Override
    public final long getAttachedSession() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    @Override
    public final void detachFromSession() {
        synchronized (sessionLock) {
            sessionId = 0;
        }
    }
}
