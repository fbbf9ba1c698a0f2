/*
 * A TextureView-based video renderer that adds no behavior of its own. Each constructor passes its
 * arguments unchanged to the engine's TextureViewRender, including the variant that also takes a
 * layout id.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.sdk.video.TextureViewRender;

public class AVChatTextureViewRenderer extends TextureViewRender {

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs, int defStyle, int layout) {
        super(context, attrs, defStyle, layout);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AVChatTextureViewRenderer(Context context) {
        super(context);
    }
}
