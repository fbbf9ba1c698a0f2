/*
 * Exposes the TextureView renderer under the SDK's public video package. Each constructor passes
 * its arguments straight to the matching TextureViewRenderer constructor, so all drawing and
 * lifecycle behavior comes from the parent.
 */
package com.netease.nrtc.sdk.video;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video.render.TextureViewRenderer;

/**
 * The public name of the TextureView renderer.
 */
public class TextureViewRender extends TextureViewRenderer {
    public TextureViewRender(Context context) {
        super(context);
    }

    public TextureViewRender(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextureViewRender(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextureViewRender(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
