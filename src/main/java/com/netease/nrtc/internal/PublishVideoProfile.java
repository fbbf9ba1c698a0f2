/*
 * Holds a published video stream's type, width, height and frame rate, set once in the constructor
 * and read through getters marked @CalledByNative. It has no setters. Instances travel in the map
 * passed to NEMediaEngineSink.onPublishVideoResult.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

@Keep
public class PublishVideoProfile {
    private int type;
    private int width;
    private int height;
    private int frameRate;

    public PublishVideoProfile(int type, int width, int height, int frameRate) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @CalledByNative
    @Keep
    public int getType() {
        return type;
    }

    @CalledByNative
    @Keep
    public int getWidth() {
        return width;
    }

    @CalledByNative
    @Keep
    public int getHeight() {
        return height;
    }

    @CalledByNative
    @Keep
    public int getFrameRate() {
        return frameRate;
    }
}
