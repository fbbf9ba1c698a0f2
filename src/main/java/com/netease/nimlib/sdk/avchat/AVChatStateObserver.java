/*
 * Holds callbacks only, with no logic: an implementer must supply every method here and in
 * AVChatStateObserverLite, and the result and event values arrive as plain ints whose meanings are
 * not defined here.
 */
package com.netease.nimlib.sdk.avchat;

/**
 * The full state observer: AVChatStateObserverLite and the results of recording, snapshots,
 * audio mixing and effects, publishing and subscribing. Accounts name the users.
 */
public interface AVChatStateObserver extends AVChatStateObserverLite {
    void onAVRecordingStart(String account, String filePath);

    void onAVRecordingCompletion(String account, String filePath);

    void onAudioRecordingStart(String filePath);

    void onAudioRecordingCompletion(String filePath);

    void onLowStorageSpaceWarning(long availableSize);

    void onTakeSnapshotResult(String account, boolean success, String filePath);

    void onAudioMixingEvent(int event);

    /**
     * Both values are in milliseconds.
     */
    void onAudioMixingProgressUpdated(long progressMs, long durationMs);

    void onAudioEffectPreload(int effectId, int result);

    void onAudioEffectPlayEvent(int effectId, int event);

    void onPublishVideoResult(int result);

    void onUnpublishVideoResult(int result);

    void onSubscribeVideoResult(String account, int videoType, int result);

    void onUnsubscribeVideoResult(String account, int videoType, int result);

    /**
     * Only the publishing side carries video types; onRemoteUnpublishVideo takes the account
     * alone.
     */
    void onRemotePublishVideo(String account, int[] videoTypes);

    void onRemoteUnpublishVideo(String account);

    void onSubscribeAudioResult(int result);

    void onUnsubscribeAudioResult(int result);
}
