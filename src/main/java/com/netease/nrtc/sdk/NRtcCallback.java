/*
 * Listener contract an app implements to hear from NRtc: channel join and leave, remote users
 * arriving, leaving and muting, network quality, device and capturer events, statistics, audio
 * mixing and effects, live events, and the results of publishing and subscribing video and audio.
 * The frame filter callbacks return a boolean to the caller; every other method returns nothing.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.util.Set;

/**
 * The app's listener for an {@link NRtc} instance. Calls come on the main thread, except the
 * frame filters, which run on the media threads.
 */
public interface NRtcCallback {
    /**
     * @param stage 1 getting the channel info, 2 joining, 3 during the session
     */
    void onError(int stage, int code);

    void onJoinedChannel(long channelId, String uid, String channelName, int role);

    /**
     * Receives the statistics of the session just left; onSessionStats delivers the same type
     * while the session runs.
     */
    void onLeftChannel(SessionStats stats);

    void onUserJoined(long uid);

    /**
     * Unlike onUserJoined, this carries the user's RtcStats and a reason code.
     */
    void onUserLeft(long uid, RtcStats stats, int reason);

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

    void onConnectionTypeChanged(int type);

    boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] outFrames, VideoFilterParameter parameter);

    /**
     * Overload of the filter above for the sdk.common frame type, with a flag that tells captured
     * frames apart from the rest.
     */
    boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame frame, boolean captured);

    boolean onAudioFrameFilter(AudioFrame frame);

    void onAudioDeviceChanged(int device, Set<Integer> devices, boolean available);

    void onReportSpeaker(int activeCount, long[] uids, int[] energies, int mixedEnergy);

    void onAudioMixingProgressUpdated(long position, long duration);

    void onAudioEffectPreload(int effectId, int result);

    void onAudioEffectPlayEvent(int effectId, int event);

    void onSessionStats(SessionStats stats);

    void onLiveEvent(int event);

    void onPublishVideoResult(int result);

    void onUnpublishVideoResult(int result);

    /**
     * Subscribe and unsubscribe results name the user and video type they concern; the publish
     * results carry only a code.
     */
    void onSubscribeVideoResult(long uid, int videoType, int result);

    void onUnsubscribeVideoResult(long uid, int videoType, int result);

    /**
     * Remote publishing gives the list of video types; unpublishing gives only the user.
     */
    void onRemotePublishVideo(long uid, int[] videoTypes);

    void onRemoteUnpublishVideo(long uid);

    void onSubscribeAudioResult(int result);

    void onUnsubscribeAudioResult(int result);
}
