package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;

/**
 * A renderer of local or remote video. It is bound to one session id (the user's uid) at a time.
 */
public interface IVideoRender {
    boolean attachToSession(long sessionId);

    boolean isAttachedToSession();

    long getAttachedSession();

    void detachFromSession();

    boolean initialize();

    boolean isExternalRender();

    void renderFrame(VideoFrame frame);

    boolean snapshot(ISnapshooter snapshooter);

    void release();
}
