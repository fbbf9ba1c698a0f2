/*
 * Immutable holder that native code builds through the annotated constructor for a joined user. It
 * carries a protocol version, a screen resolution and an OS type, but only the protocol version
 * has a getter; the other two show up only in toString.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * What the media server tells about a user who joined.
 */
@Keep
public class PeopleJoinInfo {
    private final long protocolVersion;
    private final int screenResolution;
    private final int osType;

    @CalledByNative
    @Keep
    public PeopleJoinInfo(long protocolVersion, int screenResolution, int osType) {
        this.protocolVersion = protocolVersion;
        this.screenResolution = screenResolution;
        this.osType = osType;
    }

    public long getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        // Log form, for example PeopleJoinInfo{protocol=2, screen=1, os=0}.
        return "PeopleJoinInfo{protocol=" + protocolVersion + ", screen=" + screenResolution + ", os=" + osType + "}";
    }
}
