package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatEngineConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatLiveTaskConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatServerAddresses;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

/**
 * 云信音视频通话管理类
 */
public abstract class AVChatManagerLite {

    /**
     * 获取服务实例
     *
     * @return AVChatManagerLite
     */
    public static AVChatManagerLite getInstance() {
        // Same field as AVChatManager.getInstance. The declared type only narrows what callers see
        // here: the object is an AVChatManager, so holding it through either type does not create
        // a second manager or separate state.
        // The holder's field is INSTANCE (it was read as "instance", which does not exist).
        return AVChatManagerImpl.InstanceHolder.INSTANCE;
    }

    /**
     * 启用RTC
     *
     * @param osType 系统类型
     * @return true启用
     */
    @Deprecated
    public abstract boolean enableRtc(int osType);

    /**
     * 启用RTC
     *
     * @param osType 系统类型
     * @param lowEnergy 是否低功耗模式
     * @return true 启用
     */
    @Deprecated
    public abstract boolean enableRtc(int osType, boolean lowEnergy);

    /**
     * 启用RTC
     *
     * @param osType 系统类型
     * @param lowEnergy 是否低功耗模式
     * @param serverAddresses {@link AVChatServerAddresses}
     * @return true 启用
     */
    @Deprecated
    public abstract boolean enableRtc(int osType, boolean lowEnergy, AVChatServerAddresses serverAddresses);

    /**
     * 使用默认配置启用RTC
     *
     * @return true 调用成功
     */
    public abstract boolean enableRtc();

    /**
     * 启用RTC
     *
     * @param serverAddresses {@link AVChatServerAddresses}
     * @return true 启用
     */
    @Deprecated
    public abstract boolean enableRtc(AVChatServerAddresses serverAddresses);

    /**
     * 启用RTC
     *
     * @param config {@link AVChatEngineConfig}
     * @return true 启用
     */
    public abstract boolean enableRtc(AVChatEngineConfig config);

    /**
     * 禁用RTC，如需再次启用请调用 {@link #enableRtc()}
     *
     * @return 是否执行成功
     */
    public abstract boolean disableRtc();

    /**
     * 启用视频功能
     *
     * @return 是否执行成功
     */
    public abstract boolean enableVideo();

    /**
     * 禁用视频功能
     *
     * @return 是否执行成功
     */
    public abstract boolean disableVideo();

    /**
     * 建立本地视频显示窗口
     *
     * @param render    视频渲染器
     * @param scaleMode 配置ScaleMode, {@link com.netease.nrtc.video.render.IVideoRender.ScalingType}
     * @return 返回是否设置成功
     */
    public abstract boolean setupLocalVideoRender(IVideoRender render, boolean logOnly, int scaleMode);

    /**
     * 建立远端视频显示窗口
     *
     * @param account   音视频通话账号
     * @param render    视频渲染器
     * @param scaleMode 配置ScaleMode, {@link com.netease.nrtc.video.render.IVideoRender.ScalingType}
     * @return 返回是否设置成功
     */
    public abstract boolean setupRemoteVideoRender(String account, IVideoRender render, boolean logOnly, int scaleMode);

    /**
     * 开启视频预览
     *
     * @return startVideoPreview
     */
    public abstract boolean startVideoPreview();

    /**
     * 关闭视频预览
     *
     * @return stopVideoPreview
     */
    public abstract boolean stopVideoPreview();

    /**
     * 拨打电话
     *
     * @param account      对方账号
     * @param callType     音视频通话类型
     * @param notifyOption 发送给对方的可选参数
     * @param callback     回调
     */
    public abstract void call2(String account, AVChatType callType, AVChatNotifyOption notifyOption,
        AVChatCallback<AVChatData> callback);

    /**
     * 接听
     *
     * @param chatId   标示
     * @param callback 回调
     */
    public abstract void accept2(long chatId, AVChatCallback<Void> callback);

    /**
     * 挂断/拒绝
     *
     * @param chatId   标示
     * @param callback 回调
     */
    public abstract void hangUp2(long chatId, AVChatCallback<Void> callback);

    /**
     * 离开房间
     *
     * @param channelName 房间名称
     * @param callback 回调
     */
    public abstract void leaveRoom2(String channelName, AVChatCallback<Void> callback);

    /**
     * 创建房间
     *
     * @param roomName  房间名称
     * @param extension 用户自定义数据
     * @param callback  回调
     */
    public abstract void createRoom(String roomName, String extension, AVChatCallback<AVChatChannelInfo> callback);

    /**
     * 创建房间
     *
     * @param roomName        房间名称
     * @param extension       用户自定义数据
     * @param liveTaskConfigs 直播任务配置列表
     * @param callback        回调
     */
    public abstract void createRoom(
        String roomName, String extension, List<AVChatLiveTaskConfig> liveTaskConfigs, AVChatCallback<AVChatChannelInfo> callback);

    /**
     * 加入房间
     *
     * @param roomName  房间名称
     * @param callType  音视频通话类型
     * @param callback  回调
     */
    public abstract void joinRoom2(String roomName, AVChatType callType, AVChatCallback<AVChatData> callback);

    /**
     * 设置视频采集器
     *
     * @param videoCapturer 视频采集器
     * @return 是否设置成功
     */
    public abstract boolean setupVideoCapturer(AVChatVideoCapturer videoCapturer);

    /**
     * 发送控制命令
     *
     * @param roomName 通话标识
     * @param command  命令类型
     * @param callback 回调
     */
    public abstract void sendControlCommand(long roomName, byte command, AVChatCallback<Void> callback);

    /**
     * 启用扬声器
     *
     * @param enable 是否启用扬声器
     */
    public abstract void setSpeaker(boolean enable);

    /**
     * 扬声器是否开启
     *
     * @return true表示扬声器已开启
     */
    public abstract boolean speakerEnabled();

    /**
     * 静音开关
     *
     * @param mute true表示静音
     */
    public abstract void setMicrophoneMute(boolean mute);

    /**
     * 麦克风是否静音
     *
     * @return true表示静音
     */
    public abstract boolean isMicrophoneMute();

    /**
     * 静音/取消静音所有远端用户。
     *
     * @param mute
     *            true: 静音所有远端用户
     *            false: 取消上面的设定。
     */
    public abstract void muteAllRemoteAudio(boolean mute);

    /**
     * 获取所有远端用户是否被静音的标志。
     * @return true表示所有远端用户被静音，false表示没有。
     */
    public abstract boolean isAllRemoteAudioMuted();

    /**
     * 静音/取消静音远端用户音频。
     *
     * @param account 指定用户的account
     * @param mute
     *            true: 静音指定用户
     *            false: 取消上面的设定
     */
    public abstract void muteRemoteAudio(String account, boolean mute);

    /**
     * 获取特定远端用户是否被静音。
     *
     * @param account 指定用户的account
     * @return true表示指定用户的语音被静音，false表示没有。
     */
    public abstract boolean isRemoteAudioMuted(String account);

    /**
     * 静音/取消静音远端用户视频。
     *
     * @param account 指定用户的account
     * @param mute
     *            true: 关闭指定用户的视频
     *            false: 取消上面的设定
     */
    @Deprecated
    public abstract void muteRemoteVideo(String account, boolean mute);

    /**
     * 获取特定远端用户视频是否被关闭
     *
     * @param account 指定用户的account
     * @return true表示指定用户的视频被关闭，false表示没有。
     */
    public abstract boolean isRemoteVideoMuted(String account);

    /**
     * 静音/取消静音本地音频流。
     *
     * @param mute
     *            true: 静音本地音频
     *            false: 取消上面的设定
     */
    public abstract void muteLocalAudio(boolean mute);

    /**
     * 获取本地是否静音。
     * @return true表示本地语音被静音，false表示没有。
     */
    public abstract boolean isLocalAudioMuted();

    /**
     * 设置是否禁止发送视频流。
     *
     * @param mute
     *            true: 禁止发送本地视频
     *            false: 取消上面的设定
     */
    @Deprecated
    public abstract void muteLocalVideo(boolean mute);

    /**
     * 获取是否禁止发送视频流。
     *
     * @return true表示本地视频被禁止发送，false表示没有。
     */
    public abstract boolean isLocalVideoMuted();

    /**
     * 通过account获取uid
     *
     * @param account 账号
     * @return 对端uid
     */
    public abstract Long getUidByAccount(String account);

    /**
     * 获取当前的chatId
     *
     * @return chatId 当前的id
     */
    public abstract long getCurrentChatId();

    /**
     * 通话过程中音视频状态相关回调观察
     *
     * @param observer 观察者回调 {@link AVChatStateObserverLite}
     * @param register 是否监听
     */
    public abstract void observeAVChatState(AVChatStateObserverLite observer, boolean register);

    /**
     * 来电通知
     *
     * @param callObserver 对方呼入观察回调 {@link AVChatData}
     * @param register     是否注册接受呼入的监听
     */
    public abstract void observeIncomingCall(Observer<AVChatData> callObserver, boolean register);

    /**
     * 在线响应通知
     *
     * @param observer 回调处理
     * @param register true 开启监听
     */
    public abstract void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> observer, boolean register);

    /**
     * 发起通话方收到被叫响应（接听/拒绝）
     *
     * @param observer 被叫响应
     * @param register true为开启监听
     */
    public abstract void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register);

    /**
     * 通话过程中控制通知
     *
     * @param observer 控制通知监听
     * @param register true表示开启监听
     */
    public abstract void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register);

    /**
     * 挂断通知
     *
     * @param observer 挂断通知回调{@link AVChatCommonEvent}
     * @param register 注册为true
     */
    public abstract void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register);

    /**
     * 对本次通话进行评价和反馈。
     *
     * @param score 评分
     * @param desc  描述
     */
    public abstract void rate(int score, String desc);

    /**
     * 设置频道场景
     *
     * @param v 频道场景
     * @return true:设置成功
     */
    public abstract boolean setChannelProfile(int v);

    /**
     * 设置视频质量策略
     *
     * @param strategy 策略
     */
    public abstract boolean setVideoQualityStrategy(int strategy);

    /**
     * 获取参数
     *
     * @param key 参数键
     * @param <T>
     * @return v
     */
    public abstract <T> T getParameter(AVChatParameters.Key<T> key);

    /**
     * 设置参数
     *
     * @param key   参数键
     * @param value 参数值
     * @param <T>
     */
    public abstract <T> void setParameter(AVChatParameters.Key<T> key, T value) throws IllegalArgumentException;

    /**
     * 批量设置参数
     *
     * @param parameters AVChatParameters
     */
    public abstract void setParameters(AVChatParameters parameters) throws IllegalArgumentException;

    /**
     * 批量获取参数
     *
     * @param parameters AVChatParameters
     */
    public abstract AVChatParameters getParameters(AVChatParameters parameters);

    /**
     * 选择音频设备
     *
     * @param type 设备类型
     */
    public abstract void selectAudioDevice(int type);
}
