package com.netease.nrtc.sdk;

/**
 * Adds the local recording and snapshot results to {@link NRtcCallback}.
 */
public interface NRtcCallbackEx extends NRtcCallback {
    void onAVRecordingStart(long uid, String filePath);

    void onAudioRecordingStart(String filePath);

    void onAVRecordingCompletion(long uid, String filePath);

    void onAudioRecordingCompletion(String filePath);

    void onLowStorageSpaceWarning(long availableSize);

    void onTakeSnapshotResult(long uid, boolean success, String filePath);
}
