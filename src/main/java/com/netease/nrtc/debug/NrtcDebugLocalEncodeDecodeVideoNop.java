/*
 * Implementation that create() returns when dev mode is off: prepare and release do nothing, and
 * onReceiveVideo and requestRemoteKeyFrame return false, where the dev version returns true.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.NrtcEngine;

public class NrtcDebugLocalEncodeDecodeVideoNop implements INrtcDebugLocalEncodeDecodeVideo {

    @Override
    public void prepare(NrtcEngine engine, boolean meeting, int meetingType, int highResVideoCount, int lowResVideoCount) {

    }

    @Override
    public boolean onReceiveVideo(byte[] buffer, int length, int encodedType, int degreeType) {
        return false;
    }

    @Override
    public boolean requestRemoteKeyFrame(int streamType) {
        return false;
    }

    @Override
    public void release() {

    }
}
