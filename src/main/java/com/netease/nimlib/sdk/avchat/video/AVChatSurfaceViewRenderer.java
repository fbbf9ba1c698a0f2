/*
 * A SurfaceView-based video renderer that adds no behavior of its own. Each constructor passes its
 * arguments unchanged to the engine's SurfaceViewRenderer, including the variant that also takes a
 * layout resource id.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video.render.SurfaceViewRenderer;

public class AVChatSurfaceViewRenderer extends SurfaceViewRenderer {

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs, int defStyle, int layoutResId) {
        super(context, attrs, defStyle, layoutResId);
    }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AVChatSurfaceViewRenderer(Context context) {
        super(context);
    }
}
