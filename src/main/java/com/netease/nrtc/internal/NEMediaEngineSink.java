/*
 * Declares the callbacks through which the native side reports events back to Java. Every method
 * is marked @CalledByNative and returns void, so information flows only through the arguments. The
 * events cover the session lifecycle (connect, login, relogin, server and peer disconnects,
 * logout), members joining and leaving by uid, audio statistics, received video frames and network
 * quality. They also carry the results of publishing, subscribing and unsubscribing video and
 * audio, each reported with an errorCode. Changes in what remote members publish and subscribe
 * arrive through the last four methods.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.stats.NetStatInfo;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.util.ArrayList;
import java.util.Map;

@Keep
public interface NEMediaEngineSink {
    @CalledByNative
    @Keep
    void onConnected(ConnectInfo connectInfo);

    /**
     * Receives the same LoginResInfo type as onLogin, so one handler can serve both.
     */
    @CalledByNative
    @Keep
    void onReLogin(LoginResInfo connectInfo);

    @CalledByNative
    @Keep
    void onLogin(LoginResInfo connectInfo);

    @CalledByNative
    @Keep
    void onServerDisconnected(int reason);

    // 断线重连回调
    @CalledByNative
    @Keep
    void onReloginCallback(int reason);

    @CalledByNative
    @Keep
    void onLogoutFinished();

    @CalledByNative
    @Keep
    void onPeopleJoined(long uid, PeopleJoinInfo peopleJoinInfo);

    @CalledByNative
    @Keep
    void onPeopleLeft(long uid, int nReason);

    /**
     * Audio receive statistics arrive as two parallel triples, left and right, each holding a
     * decrease rate, a decrease time and a stuck count, stamped with curTs.
     */
    @CalledByNative
    @Keep
    void onReceivedAudioSignal(long curTs, long leftDecreaseRate, long leftDecreaseTime, long leftStucks,
                               long rightDecreaseRate, long rightDecreaseTime, long rightStucks);

    @CalledByNative
    @Keep
    void onSendAudioSignal(int nsEnable, int nTotalOffset);

    /**
     * The frame payload is data, with offset, width, height, timestamp and a key-frame flag passed
     * alongside it.
     */
    @CalledByNative
    @Keep
    void onReceiveVideo(byte[] data, long timestamp, int width, int height, int offset, boolean isKeyFrame);

    @CalledByNative
    @Keep
    void onNetQualityChange(long uid, int level, NetStatInfo netStatInfo);

    @CalledByNative
    @Keep
    void onPeerDisconnected();

    /**
     * Receives the published profiles as a map from Integer to PublishVideoProfile, with one
     * errorCode for the whole request.
     */
    @CalledByNative
    @Keep
    void onPublishVideoResult(Map<Integer, PublishVideoProfile> profiles, int errorCode);

    @CalledByNative
    @Keep
    void onSubscribeVideoResult(long uid, int channelType, int errorCode);

    @CalledByNative
    @Keep
    void onSubscribeAudioResult(int errorCode);

    @CalledByNative
    @Keep
    void onUnsubscribeVideoResult(long uid, int channelType, int errorCode);

    @CalledByNative
    @Keep
    void onUnsubscribeAudioResult(int errorCode);

    @CalledByNative
    @Keep
    void onUnpublishVideoResult(int errorCode);

    @CalledByNative
    @Keep
    void onVideoDropFrame(int channelType, int frameId, int count);

    @CalledByNative
    @Keep
    void onRequestChangeVideoBitrate(int channelType, int bitrate, float percent, int trigger_by_peer);

    @CalledByNative
    @Keep
    void onProtocolIncompatible(int state);

    @CalledByNative
    @Keep
    void onP2PState(int type);

    @CalledByNative
    @Keep
    void onLiveEvent(int err);

    @CalledByNative
    @Keep
    void onForceIdrFrame(long uid, int channelType);

    @CalledByNative
    @Keep
    void onPublicIpChange(String ip, boolean stun);

    @CalledByNative
    @Keep
    void onPeerNetTypeChange(int type);

    /**
     * channelTypes lists the channel types reported for the remote uid; onRemoteUnpublishVideo
     * carries only the uid.
     */
    @CalledByNative
    @Keep
    void onRemotePublishVideo(long uid, ArrayList<Integer> channelTypes);

    @CalledByNative
    @Keep
    void onRemoteUnpublishVideo(long uid);

    /**
     * Gets a batch of RemoteSubscribeLocalInfo entries in one call; onRemoteUnsubscribeCallback
     * carries no arguments.
     */
    @CalledByNative
    @Keep
    void onRemoteSubscribeCallback(ArrayList<RemoteSubscribeLocalInfo> infoList);

    @CalledByNative
    @Keep
    void onRemoteUnsubscribeCallback();
}
