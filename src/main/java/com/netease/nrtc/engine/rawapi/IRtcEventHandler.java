package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.util.Set;

/**
 * What the engine reports to its owner. Channel, user and device events arrive on the main
 * thread; frame filters are called on the media threads.
 */
public interface IRtcEventHandler {
    /**
     * code 200 when joined, with the files the server records the session's audio and video into
     * (empty when it does not record) and the ms the join took.
     */
    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    void onLeaveChannel(SessionStats stats);

    void onUserJoined(long uid);

    void onUserLeave(long uid, RtcStats stats, int reason);

    void onProtocolIncompatible(int status);

    void onDisconnectServer(int reason);

    void onNetworkQuality(long uid, int quality, NetStats stats);

    void onCallEstablished();

    void onDeviceEvent(int code, String desc);

    void onVideoFpsReported(long uid, int fps);

    void onFirstVideoFrameRendered(long uid);

    void onFirstVideoFrameAvailable(long uid);

    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();

    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate);

    void onUserMuteAudio(long uid, boolean muted);

    void onUserMuteVideo(long uid, boolean muted);

    void onUserEnableVideo(long uid, boolean enabled);

    void onAVRecordingStart(long uid, String filePath);

    void onAudioRecordingStart(String filePath);

    void onAVRecordingCompletion(long uid, String filePath);

    void onAudioRecordingCompletion(String filePath);

    void onLowStorageSpaceWarning(long availableSize);

    void onConnectionTypeChanged(int type);

    void onTakeSnapshotResult(long uid, boolean success, String filePath);

    boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] outFrames, VideoFilterParameter parameter);

    boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame frame, boolean captured);

    boolean onAudioFrameFilter(AudioFrame frame);

    void onAudioDeviceChanged(int device, Set<Integer> devices, boolean available);

    void onReportSpeaker(int activeCount, long[] uids, int[] energies, int mixedEnergy);

    void onAudioMixingEvent(int event);

    void onAudioMixingProgressUpdated(long position, long duration);

    void onAudioEffectPreload(int effectId, int result);

    void onAudioEffectPlayEvent(int effectId, int event);

    void onSessionStats(SessionStats stats);

    void onLiveEvent(int event);

    void onPublishVideoResult(int result);

    void onUnpublishVideoResult(int result);

    void onSubscribeVideoResult(long uid, int videoType, int result);

    void onUnsubscribeVideoResult(long uid, int videoType, int result);

    void onRemotePublishVideo(long uid, int[] videoTypes);

    void onRemoteUnpublishVideo(long uid);

    void onSubscribeAudioResult(int result);

    void onUnsubscribeAudioResult(int result);

    /** The connection was lost; the owner fetches a new server list for config. */
    void onReloginCallback(int reason, RtcConfig config);
}
