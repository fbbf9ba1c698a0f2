/*
 * Draws the local preview on the sending side. Frames from the frame processor arrive tagged, a
 * frame listener decides which tag is shown, and dispatchFrame applies the context's mirror flag
 * and render rotation to final frames before handing them to the attached IVideoRender under
 * renderLock. On dev builds the listener can switch the shown tag to an intermediate stage through
 * the debug bridge and report the tags seen; other builds ignore rotated intermediate frames.
 * Render callbacks and snapshot results go to the capture event listener with the controller
 * timestamp as session id. setFrameEnabled gates rendering and snapshots, and attachRenderer
 * rejects renderers attached to another session.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.debug.SenderRendererAvailableReq;
import com.netease.nrtc.debug.SenderRendererTagConfirmEvent;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.DeviceEnvUtil;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.SnapshotSaver;
import com.netease.nrtc.video.encoder.CaptureEventListener;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.processing.FrameContext;
import com.netease.nrtc.video.render.GenericVideoRender;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SenderRenderer implements RendererEvents {
    /**
     * Tag of every frame passed to renderFrame; on dev builds it is also the tag shown until the
     * debug bridge picks another.
     */
    private static String FINAL_TAG = "TAG_RENDERER_FINAL";
    @GuardedBy("renderLock")
    private IVideoRender renderer;
    private final SenderShared channel;
    private final SnapshotSaver engine;
    /**
     * renderLock guards the renderer and every call on it, while enabledLock guards only the
     * enable flag, so checking the flag never waits on a render in progress.
     */
    private final Object renderLock;
    private boolean renderEnabled;
    private final Object enabledLock;
    private final CaptureEventListener config;
    private final FrameListener frameListener;

    SenderRenderer(Context context, SenderShared controller) {
        this.renderer = null;
        this.renderLock = new Object();
        this.renderEnabled = false;
        this.enabledLock = new Object();
        this.channel = controller;
        this.config = controller.getEncoder();
        // Snapshot results are reported through notifyChange with the controller's timestamp.
        this.engine = new SnapshotSaver(context, (save, url) -> notifyChange(controller, save, url));

        // The dev sink shows only frames whose tag matches the selected one; the other sink passes
        // tagged frames straight through and ignores rotated ones. Both end in dispatchFrame.
        if (DeviceEnvUtil.isDevBuild()) {
            this.frameListener = new DebugFrameSink() {
                @Override
                public void onFrame(String tag, FrameContext context, VideoFrame buffer) {
                    dispatchFrame(tag, context, buffer);
                }
            };
        } else {
            this.frameListener = new NoDebugFrameSink() {
                @Override
                public void onFrame(String tag, FrameContext context, VideoFrame buffer) {
                    dispatchFrame(tag, context, buffer);
                }
            };
        }
    }

    /**
     * This and the renderer callbacks below are dropped when config is null, and otherwise carry
     * the controller timestamp as the session id.
     */
    private void notifyChange(SenderShared channel, boolean save, String url) {
        if (config != null) {
            config.onSnapshot(channel.getTimestamp(), save, url);
        }
    }

    @Override
    public void onRenderFps(int fps) {
        if (config != null) {
            config.onRenderFps(channel.getTimestamp(), fps);
        }
    }

    @Override
    public void onFirstFrameRendered() {
        if (config != null) {
            config.onFirstFrameRendered(channel.getTimestamp());
        }
    }

    @Override
    public void onFrameResolutionChanged(int width, int height, int rotation) {
        if (config != null) {
            config.onFrameResolutionChanged(channel.getTimestamp(), width, height, rotation);
        }
    }

    /**
     * All cases run under renderLock. A renderer already attached to a session is accepted only
     * when one is already held here and its session equals the controller timestamp; then mirror,
     * scaling and layout are refreshed. null releases the held renderer. Otherwise the new
     * renderer is attached to the session and replaces the old one. Returns false when the session
     * attach or external initialization fails.
     */
    boolean attachRenderer(IVideoRender inRender, boolean mirror, int scalingType) {
        Trace.i("SenderRenderer", "setup renderer");
        synchronized (renderLock) {
            if (inRender != null && inRender.isAttachedToSession()) {
                if (renderer == null) {
                    Trace.i("SenderRenderer", "setup renderer error: the renderer already attached a user");
                    throw new RuntimeException("the renderer already attached a user");
                } else if (inRender.getAttachedSession() == channel.getTimestamp()) {
                    if (!inRender.isExternalRender()) {
                        GenericVideoRender genericRenderer = (GenericVideoRender) inRender;
                        genericRenderer.setMirror(mirror);
                        genericRenderer.setScalingType(VideoUtils.videoScalingTypeToGlScalingType(scalingType));
                        genericRenderer.refreshLayout();
                        Trace.i("SenderRenderer", "setup renderer done");
                        return true;
                    } else {
                        Trace.i("SenderRenderer", "setup renderer done");
                        return true;
                    }
                } else {
                    Trace.i("SenderRenderer", "setup renderer error: a renderer already exists");
                    throw new RuntimeException("A renderer already exists");
                }
            } else if (inRender == null) {
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
            } else {
                // Timestamp 0 means no session yet: the renderer is kept without attaching, and
                // attachSession attaches it later.
                if (channel.getTimestamp() == 0L || inRender.attachToSession(channel.getTimestamp())) {
                    if (inRender != renderer) {
                        GenericVideoRender genericRenderer;
                        // Internal GL renderers are cast to GenericVideoRender and initialized on
                        // the shared EGL context with this object as event sink, after the old
                        // renderer is released.
                        if (!inRender.isExternalRender()) {
                            if (renderer != null) {
                                renderer.release();
                                renderer = null;
                            }

                            genericRenderer = (GenericVideoRender) inRender;
                            genericRenderer.init(getEglContext(), this);
                            genericRenderer.setMirror(mirror);
                            genericRenderer.setScalingType(VideoUtils.videoScalingTypeToGlScalingType(scalingType));
                            genericRenderer.refreshLayout();
                        } else {
                            // External renderers initialize before the old renderer is released,
                            // so a failed init returns false and keeps the current renderer.
                            boolean initDone = inRender.initialize();
                            if (!initDone) {
                                Trace.e("SenderRenderer", channel.getTimestamp(), "renderer init error");
                                return false;
                            }
                            if (renderer != null) {
                                renderer.release();
                                renderer = null;
                            }
                        }
                        renderer = inRender;
                    } else {
                        // Re-attaching the held renderer refreshes mirror, scaling and layout only
                        // for internal renderers; external ones are left as they are.
                        if (inRender.isExternalRender()) {
                            Trace.i("SenderRenderer", "setup renderer done");
                            return true;
                        }
                        ((GenericVideoRender) renderer).setMirror(mirror);
                        ((GenericVideoRender) renderer).setScalingType(VideoUtils.videoScalingTypeToGlScalingType(scalingType));
                        ((GenericVideoRender) renderer).refreshLayout();
                    }
                } else {
                    Trace.e("SenderRenderer", channel.getTimestamp(), "try attachToSession id error");
                    return false;
                }
            }
            return true;
        }
    }

    @Keep
    void renderFrame(FrameContext context, VideoFrame buffer) {
        // On dev builds this frame is shown only while FINAL_TAG is the selected tag.
        frameListener.onTaggedFrame(FINAL_TAG, context, buffer);
    }

    public void onRotatedFrame(String tag, FrameContext context, VideoFrame.Buffer buffer, int rotation) {
        // The rotation is appended to the tag, so each rotation of a stage shows up as its own
        // tag; for example, tag X at 90 becomes X_frameRotate90.
        frameListener.onRotatedFrame(tag + "_frameRotate" + rotation, context, buffer, rotation);
    }

    /**
     * Remembers the tags seen since the last confirmation and the selected tag; the debug bridge
     * switches the selection and queries both. Without a bridge the selection stays FINAL_TAG.
     */
    private abstract static class DebugFrameSink implements FrameListener {
        private Set<String> observedTags;
        private String currentTag;
        private final NRtcDebugBridge debugBridge;

        DebugFrameSink() {
            this.observedTags = new LinkedHashSet<>();
            this.currentTag = FINAL_TAG;
            this.debugBridge = EngineConfig2.debugBridge;
            if (this.debugBridge != null) {
                this.debugBridge.observe(SenderRendererTagConfirmEvent.class, this::onTagConfirmed);
                this.debugBridge.observe(SenderRendererAvailableReq.class, this::onAvailableRequest);
            }
        }

        /**
         * Selecting a tag clears the collected set, so the list restarts from the next tag that
         * comes from capture.
         */
        private void onTagConfirmed(SenderRendererTagConfirmEvent event) {
            this.currentTag = event.getTag();
            this.observedTags.clear();
        }

        private void onAvailableRequest(SenderRendererAvailableReq event) {
            // The reply wraps observedTags in an unmodifiable view, not a copy, so it reflects
            // tags added later.
            event.resp(new SenderRendererAvailableReq.Result(Collections.unmodifiableCollection(observedTags), currentTag));
        }

        @Override
        public void onRotatedFrame(String tag, FrameContext context, VideoFrame.Buffer buffer, int inRotation) {
            // Until a capture tag is seen, only tags coming from capture are collected
            if (observedTags.isEmpty()) {
                if (tag.contains("FromCapture")) {
                    observedTags.add(tag);
                }
            } else {
                observedTags.add(tag);
            }
            if (TextUtils.equals(currentTag, tag)) {
                // Rotated buffers are wrapped in a new frame with timestamp 0 before display.
                onFrame(tag, context, new VideoFrame(buffer, inRotation, 0L));
            }
        }

        @Override
        public void onTaggedFrame(String tag, FrameContext context, VideoFrame buffer) {
            observedTags.add(tag);
            if (TextUtils.equals(currentTag, tag)) {
                onFrame(tag, context, buffer);
            }
        }
    }

    /**
     * Nothing is drawn while rendering is disabled. Final frames get the context's mirror flag and
     * render rotation in a new frame that is released after drawing; frames with other tags are
     * drawn as they are.
     */
    private void dispatchFrame(String tag, FrameContext context, VideoFrame buffer) {
        if (!isFrameEnabled()) {
            return;
        }
        if (TextUtils.equals(tag, FINAL_TAG)) {
            int rotation = context.getRenderRotation();
            VideoFrame.Buffer originBuffer = buffer.getBuffer();
            VideoFrame.Buffer mapped = originBuffer.mirror(false, context.isMirrorEnabled());
            VideoFrame renderFrame = new VideoFrame(mapped, rotation, buffer.getTimestampMs());
            synchronized (renderLock) {
                if (renderer != null) {
                    renderer.renderFrame(renderFrame);
                }
            }
            // Released outside renderLock once the renderer call returns; the incoming frame is
            // not released here.
            renderFrame.release();
        } else {
            synchronized (renderLock) {
                if (renderer != null) {
                    renderer.renderFrame(buffer);
                }
            }
        }
    }

    protected EglBase.Context getEglContext() {
        return channel.getEglContext();
    }

    public void attachSession(long id) {
        synchronized (renderLock) {
            // Only a held renderer with no session yet is attached, which covers renderers set
            // while the timestamp was 0.
            if (renderer != null && !renderer.isAttachedToSession()) {
                renderer.attachToSession(id);
            }
        }
    }

    public void release() {
        synchronized (renderLock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
        }
    }

    public void setFrameEnabled(boolean frameEnabled) {
        synchronized (enabledLock) {
            renderEnabled = frameEnabled;
        }
    }

    public boolean isFrameEnabled() {
        synchronized (enabledLock) {
            return renderEnabled;
        }
    }

    public boolean takeSnapshot() {
        // False when rendering is disabled or no renderer is held; otherwise returns the
        // renderer's snapshot result, given the SnapshotSaver built in the constructor.
        if (!isFrameEnabled()) {
            return false;
        } else {
            synchronized (renderLock) {
                if (renderer != null) {
                    return renderer.snapshot(engine);
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Non-dev sink: ignores rotated intermediate frames and passes every tagged frame on without
     * filtering.
     */
    private abstract static class NoDebugFrameSink implements FrameListener {
        @Override
        public void onRotatedFrame(String tag, FrameContext context, VideoFrame.Buffer buffer, int rotation) {
        }

        @Override
        public void onTaggedFrame(String tag, FrameContext context, VideoFrame buffer) {
            onFrame(tag, context, buffer);
        }
    }

    /**
     * onRotatedFrame and onTaggedFrame receive frames; onFrame is the output each owner implements
     * to reach dispatchFrame.
     */
    private interface FrameListener {
        void onRotatedFrame(String tag, FrameContext context, VideoFrame.Buffer buffer, int rotation);

        void onFrame(String tag, FrameContext context, VideoFrame buffer);

        void onTaggedFrame(String tag, FrameContext context, VideoFrame buffer);
    }
}
