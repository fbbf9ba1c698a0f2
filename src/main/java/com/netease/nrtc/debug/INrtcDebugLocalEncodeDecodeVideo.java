/*
 * Defines the hook through which the engine gets its own encoded video back as if remote users had
 * sent it. create() returns the working implementation when EngineConfig.devMode is set, and one
 * that does nothing otherwise.
 */
package com.netease.nrtc.debug;

import com.netease.nrtc.engine.impl.EngineConfig;
import com.netease.nrtc.engine.impl.NrtcEngine;

public interface INrtcDebugLocalEncodeDecodeVideo {

    static INrtcDebugLocalEncodeDecodeVideo create() {
        if (EngineConfig.devMode) {
            return new NrtcDebugLocalEncodeDecodeVideoDev();
        }
        return new NrtcDebugLocalEncodeDecodeVideoNop();
    }

    void prepare(NrtcEngine engine, boolean isMeeting, int meetingType, int highResVideoCount, int lowResVideoCount);

    boolean onReceiveVideo(byte[] buffer, int length, int encodedType, int degreeType);

    boolean requestRemoteKeyFrame(int streamType);

    void release();
}
