/*
 * A deprecated subclass of the engine's SurfaceViewRenderer that adds no behavior. Each of its
 * four constructors passes its arguments straight to the matching superclass constructor, which
 * keeps the standard Android view constructor signatures that layout inflation calls.
 */
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video.render.SurfaceViewRenderer;

@Deprecated
public class AVChatSurfaceViewRenderer extends SurfaceViewRenderer {
    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AVChatSurfaceViewRenderer(Context context) {
        super(context);
    }
}
