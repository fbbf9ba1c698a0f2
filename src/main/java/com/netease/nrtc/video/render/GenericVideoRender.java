package com.netease.nrtc.video.render;

import com.netease.nrtc.video.gl.EglBase;

/**
 * A render view the SDK draws into itself with GL.
 */
public interface GenericVideoRender extends IVideoRender {
    void init(EglBase.Context sharedContext, RendererEvents rendererEvents);

    void setMirror(boolean mirror);

    void setScalingType(RenderCommon.ScalingType scalingType);

    void refreshLayout();

    void setEnableHardwareScaler(boolean enabled);
}
