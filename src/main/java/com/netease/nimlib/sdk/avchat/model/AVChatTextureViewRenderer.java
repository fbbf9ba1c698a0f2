/*
 * A deprecated subclass of the engine's TextureViewRender that adds no behavior. Each of its four
 * constructors passes its arguments unchanged to the matching superclass constructor, which keeps
 * the standard Android view signatures needed for layout inflation.
 */
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.sdk.video.TextureViewRender;

@Deprecated
public class AVChatTextureViewRenderer extends TextureViewRender {
    public AVChatTextureViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AVChatTextureViewRenderer(Context context) {
        super(context);
    }
}
