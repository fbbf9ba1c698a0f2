package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * A local video stream type that remote users subscribe to, with the flag the server sent along.
 */
@Keep
public class RemoteSubscribeLocalInfo {
    private final int streamType;
    private final int flag;

    @CalledByNative
    @Keep
    public RemoteSubscribeLocalInfo(int streamType, int flag) {
        this.streamType = streamType;
        this.flag = flag;
    }

    public int getStreamType() {
        return streamType;
    }

    @Override
    public String toString() {
        return "RemoteSubscribe{type=" + streamType + ", flag=" + flag + "}";
    }
}
