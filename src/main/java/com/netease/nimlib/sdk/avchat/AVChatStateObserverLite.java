package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;

import java.util.Map;
import java.util.Set;

/**
 * 音视频状态监听
 */
public interface AVChatStateObserverLite {

    /**
     * 加入频道回调
     */
    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    /**
     * 用户加入回调
     *
     * @param account 加入频道的用户ID
     */
    void onUserJoined(String account);

    /**
     * 通话建立（双方连通）
     *
     * The manager tells every state observer, Lite ones included, so the Lite interface declares
     * it.
     */
    void onCallEstablished();

    /**
     * 用户离开
     *
     * @param account 离开频道的用户ID
     * @param event 离开事件
     */
    void onUserLeave(String account, int event);

    /**
     * 服务器断开
     *
     * @param event 断开事件
     */
    void onDisconnectServer(int event);

    /**
     * 离开频道回调
     */
    void onLeaveChannel();

    /**
     * 因为协议不兼容而不能进入频道
     *
     * @param reason 原因
     */
    void onProtocolIncompatible(int reason);

    /**
     * 设备事件回调
     *
     * @param type 事件类型
     * @param event 事件描述
     */
    void onDeviceEvent(int type, String event);

    /**
     * 音频设备变化回调
     * @param current 当前设备
     * @param devices 可用设备列表
     */
    void onAudioDeviceChanged(int current, Set<Integer> devices, boolean timely);

    /**
     * 网络连接类型变化回调
     *
     * @param type 网络类型
     */
    void onConnectionTypeChanged(int type);

    /**
     * 音频数据处理回调
     *
     * @param audioFrame {@link AVChatAudioFrame}
     */
    boolean onAudioFrameFilter(AVChatAudioFrame audioFrame);

    /**
     * 视频数据处理回调
     *
     * @param videoFrame {@link AVChatVideoFrame}
     */
    boolean onVideoFrameFilter(AVChatVideoFrame videoFrame, boolean maybeDualInput);

    /**
     * 说话者信息回调
     *
     * @param speakers 账号到音量的映射
     */
    void onReportSpeaker(Map<String, Integer> speakers, int volumeType);

    /**
     * 网络状态回调
     * @param uid
     * @param networkStats
     */
    void onNetworkQuality(String uid, int txLevel, AVChatNetworkStats networkStats);

    /**
     * 会话期间统计数据
     *
     * @param sessionStats {@link AVChatSessionStats}
     */
    void onSessionStats(AVChatSessionStats sessionStats);


    /**
     * 直播事件通知
     *
     * @param event 直播状态码
     */
    void onLiveEvent(int event);

    /**
     * 第一帧视频数据可用时回调
     *
     * @param uid 用户id
     */
    void onFirstVideoFrameAvailable(String uid);

    /**
     * 第一帧视频渲染时回调
     *
     * @param uid 用户id
     */
    void onFirstVideoFrameRendered(String uid);

    /**
     * 本回调用于获取每个用户的当前视频帧率。
     *
     * @param uid        视频用户id
     * @param fps        帧率
     */
    void onVideoFpsReported(String uid, int fps);

    /**
     * 视频分辨率变化回调
     *
     * @param uid        视频用户id
     * @param width      视频宽度
     * @param height     视频高度
     * @param angle      视频旋转的角度
     */
    void onVideoFrameResolutionChanged(String uid, int width, int height, int angle);


    /**
     * 视频数据处理回调
     *
     * @param frame 输入的视频数据
     * @param outputAccount 输出的视频数据
     * @param outputExtraInfo 处理参数
     */
    boolean onVideoFrameFilter(VideoFrame frame,VideoFrame[] outputAccount,VideoFilterParameter outputExtraInfo);
}
