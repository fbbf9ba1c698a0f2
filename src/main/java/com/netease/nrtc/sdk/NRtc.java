package com.netease.nrtc.sdk;

import android.content.Context;

import com.netease.nrtc.NRtcImpl;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

/**
 * NRTC 引擎定义
 */

public abstract class NRtc {

    /**
     * 创建 NRTC 实例
     *
     * @param context 应用环境上下文, 如 Activity, Fragment, Service 等
     * @param appKey 应用标识
     * @param callback 引擎回调函数
     * @return 返回 NRTC 实例
     * @throws Exception 初始化错误会抛异常
     *
     * @deprecated
     * @see {@link #create(Context context, String appKey, String logDir, EngineConfig engineConfig, NRtcCallback callback)}
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, NRtcCallback callback) throws Exception
    {
        // Delegates with logDir null and a default EngineConfig: osType 1, low energy off, and no
        // server addresses.
        return NRtc.create(context, appKey, null, new EngineConfig.Builder().build(), callback);
    }

    /**
     * 创建 NRTC 实例，需要指定引擎地址
     *
     * @param context 应用环境上下文, 如 Activity, Fragment, Service 等
     * @param appKey 应用标识
     * @param logDir SDK日志文件存放目录
     * @param serverAddresses 引擎服务地址
     * @param callback 引擎回调函数
     * @return 返回 NRTC 实例
     * @throws Exception 初始化错误会抛异常
     *
     * @deprecated
     * @see {@link #create(Context context, String appKey, String logDir, EngineConfig engineConfig, NRtcCallback callback)}
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, String logDir, NRtcServerAddresses serverAddresses,
        NRtcCallback callback) throws Exception {
        // Only serverAddresses is set; osType stays 1 and low energy stays off.
        return NRtc.create(context, appKey, logDir, new EngineConfig.Builder().serverAddresses(serverAddresses).build(), callback);
    }

    /**
     * 创建 NRTC 实例
     *
     * @param context 应用环境上下文, 如 Activity, Fragment, Service 等
     * @param appKey 应用标识
     * @param isLowEnergy 开启低功耗引擎
     * @param callback 引擎回调函数
     * @return 返回 NRTC 实例
     * @throws Exception 初始化错误会抛异常
     *
     * @deprecated
     * @see {@link #create(Context context, String appKey, String logDir, EngineConfig engineConfig, NRtcCallback callback)}
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, boolean isLowEnergy, NRtcCallback callback) throws Exception
    {
        // logDir is null. Only lowEnergy is set; osType stays 1 and there are no server addresses.
        return NRtc.create(context, appKey, null, new EngineConfig.Builder().lowEnergy(isLowEnergy).build(), callback);
    }

    /**
     * 创建 NRTC 实例
     *
     * @param context 应用环境上下文, 如 Activity, Fragment, Service 等
     * @param appKey 应用标识
     * @param logDir SDK日志文件存放目录
     * @param isLowEnergy 开启低功耗引擎
     * @param serverAddresses 引擎服务地址
     * @param callback 引擎回调函数
     * @return 返回 NRTC 实例
     * @throws Exception 初始化错误会抛异常
     *
     * @deprecated
     * @see {@link #create(Context context, String appKey, String logDir, EngineConfig engineConfig, NRtcCallback callback)}
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, String logDir, boolean isLowEnergy, NRtcServerAddresses serverAddresses,
        NRtcCallback callback) throws Exception {
        // osType stays at its default of 1.
        return NRtc.create(context, appKey, logDir, new EngineConfig.Builder().lowEnergy(isLowEnergy).serverAddresses(serverAddresses).build(), callback);
    }

    /**
     * 创建 NRTC 实例
     *
     * @param context 应用环境上下文, 如 Activity, Fragment, Service 等
     * @param appKey 应用标识
     * @param logDir SDK日志文件存放目录
     * @param isLowEnergy 开启低功耗引擎
     * @param osType 操作系统类型
     * @param serverAddresses 引擎服务地址
     * @param callback 引擎回调函数
     * @return 返回 NRTC 实例
     * @throws Exception 初始化错误会抛异常
     *
     * @deprecated
     * @see {@link #create(Context context, String appKey, String logDir, EngineConfig engineConfig, NRtcCallback callback)}
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, String logDir, boolean isLowEnergy, int osType, NRtcServerAddresses serverAddresses,
        NRtcCallback callback) throws Exception {
        // All three config fields are given explicitly.
        return NRtc.create(context, appKey, logDir, new EngineConfig.Builder().lowEnergy(isLowEnergy).osType(osType).serverAddresses(serverAddresses).build(), callback);
    }

    /**
     * 创建 NRTC 实例
     *
     * @param context 应用环境上下文, 如 Activity, Fragment, Service 等
     * @param appKey 应用标识
     * @param isLowEnergy 开启低功耗引擎
     * @param osType 操作系统类型
     * @param callback 引擎回调函数
     * @return 返回 NRTC 实例
     * @throws Exception 初始化错误会抛异常
     *
     * @deprecated
     * @see {@link #create(Context context, String appKey, String logDir, EngineConfig engineConfig, NRtcCallback callback)}
     */
    @Deprecated
    public static NRtc create(Context context, String appKey, boolean isLowEnergy, int osType, NRtcCallback callback) throws Exception {
        // logDir is null and there are no server addresses.
        return NRtc.create(context, appKey, null, new EngineConfig.Builder().lowEnergy(isLowEnergy).osType(osType).build(), callback);
    }

    /**
     * 创建 NRTC 实例
     *
     * @param context 应用环境上下文, 如 Activity, Fragment, Service 等
     * @param appKey 应用标识
     * @param logDir SDK日志文件存放目录
     * @param engineConfig 引擎配置数据
     * @param callback 引擎回调函数
     * @return 返回 NRTC 实例
     * @throws Exception 初始化错误会抛异常
     */
    public static NRtc create(Context context, String appKey, String logDir, EngineConfig engineConfig, NRtcCallback callback)
        throws Exception {
        // Every create overload ends here. NRtcImpl takes callback before engineConfig, the
        // reverse of this method's parameter order. logDir and engineConfig are passed on as
        // given, null included.
        return new NRtcImpl(context, appKey, logDir, callback, engineConfig);
    }

    /**
     * 获取 NRTC 引擎版本信息， 包括版本号，编译版本，编译分支等等
     *
     * @return 版本信息
     */
    public static NRtcVersion version() {
        // A new NRtcVersion is built on each call, and every field is read from IRtcEngine static
        // methods at call time.
        NRtcVersion version = new NRtcVersion();
        version.versionCode = IRtcEngine.versionCode();
        version.versionName = IRtcEngine.versionName();
        version.buildRevision = IRtcEngine.buildRevision();
        version.buildDate = IRtcEngine.buildDate();
        version.buildType = IRtcEngine.buildType();
        version.buildHost = IRtcEngine.buildHost();
        version.serverEnv = IRtcEngine.serverEnv();
        version.buildBranch = IRtcEngine.buildBranch();
        return version;
    }

    /**
     * 检查是否有权限
     * @param context 应用环境上下文
     * @return 未授予的权限列表
     */
    public static List<String> checkPermission(Context context) {
        // Static, so permissions can be checked before any instance exists. The list holds the
        // permissions not yet granted.
        return IRtcEngine.checkPermission(context);
    }

    /**
     * 初始化兼容设置
     *
     * @param context 应用环境上下文, 如 Activity, Fragment, Service 等
     */
    public static void initCompat(Context context) {
        // Static, so it can run before create.
        IRtcEngine.initCompat(context);
    }

    /**
     * 销毁 NRTC 实例，释放资源
     *
     * @return 0 if success else error code
     * @throws IllegalStateException 状态异常时抛出
     */
    public abstract int dispose() throws IllegalStateException;

    /**
     * 注册播放音频回调
     * @param listener 播放音频回调接口
     * @return 是否注册成功
     */
    public abstract boolean registerPlayAudioCallBack(IPlayAudioCallBack listener);

    /**
     * 注册指定uid的远端音频回调
     * @param uid 远端uid
     * @param listener 远端音频回调接口
     * @return 是否注册成功
     */
    public abstract boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack listener);

    /**
     * 获取角色类型，观众或主播
     *
     * @return 返回对应的角色类型
     */
    public abstract int getRole();

    /**
     * 设置本地参数
     *
     * @param parameters 参数集合
     */
    public abstract void setParameters(NRtcParameters parameters)
            throws IllegalArgumentException;

    /**
     * 设置指定参数类型的值
     *
     * @param key 参数类型
     * @param value 参数值
     * @param <T> 参数值类型
     */
    public abstract <T> void setParameter(NRtcParameters.Key<T> key, T value)
            throws IllegalArgumentException;

    /**
     * 获取指定参数的值的集合
     *
     * @param parameters 参数集合
     */
    public abstract NRtcParameters getParameters(NRtcParameters parameters);

    /**
     * 获取指定类型参数的值
     *
     * @param key 参数类型
     * @param <T> 参数值类型
     */
    public abstract <T> T getParameter(NRtcParameters.Key<T> key);

    /**
     * 切换通话模式
     * @param mode : 模式编号
     * @return 0 if success else error code
     */
    public abstract int switchCommunicateMode(int mode);

    /**
     * 评分
     *
     * @param level 评分等级
     * @param uuid 标识
     */
    public abstract void rate(int level, String uuid);

    /**
     * 订阅视频
     * @param uid 用户uid
     * @param level 订阅的视频等级
     */
    public abstract int subscribeVideo(long uid, int level);

    /**
     * 退订视频
     * @param uid 用户uid
     */
    public abstract int unsubscribeVideo(long uid);

    /**
     * 订阅活动音频
     */
    public abstract int subscribeActiveAudio();

    /**
     * unsubscribe active audio
     */
    public abstract int unsubscribeActiveAudio();

    /**
     * 是否开启自动订阅音频
     *
     * @return 是否开启
     */
    public abstract boolean isAutoSubscribeAudio();

    /**
     * 是否开启自动订阅视频
     *
     * @return 是否开启
     */
    public abstract boolean isAutoSubscribeVideo();

    /**
     * 是否开启自动发布视频
     *
     * @return 是否开启
     */
    public abstract boolean isAutoPublishVideo();

    /**
     * 设置自动发布和自动订阅
     *
     * @param autoPublishVideo 是否自动发布视频
     * @param autoSubscribeVideo 是否自动订阅视频
     * @return 0 if success else error code
     */
    public abstract int setAutoPublish(boolean autoPublishVideo, boolean autoSubscribeVideo);

    /**
     * 设置指定用户为主画面
     *
     * @param uid 用户uid
     * @param callback 房间服务器回调
     */
    public abstract void setAsMainArea(long uid, NRtcRoomServerCallback callback);

    /**
     * 设置 NRtc 角色类型，观众或主播
     *
     * @param  role 对应的角色类型
     * @return 0 if success else error code
     */
    public abstract int setRole(int role);

    /**
     * 选择音频设备
     *
     * @param audioDevice 音频设备
     */
    public abstract void selectAudioDevice(int audioDevice);

    /**
     * 设置视频采集器
     *
     * @param capturer 视频采集器
     * @return 0 if success else error code
     */
    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    /**
     * 设置本地视频渲染控件
     *
     * @param localView 本地视图窗口
     * @param z_order 本地视频视图的显示层次
     * @param mirror 渲染是否需要镜像
     * @return 0 if success else error code
     */
    public abstract int setupLocalVideoRenderer(IVideoRender localView, int z_order, boolean mirror);
    /**
     * 设置远程视频渲染控件
     *
     * @param remoteView 远程视图窗口
     * @param uid 远端用户
     * @param z_order 远端视频视图的显示层次
     * @param mirror 是否需要镜像翻转
     * @return 0 if success else error code
     */
    public abstract int setupRemoteVideoRenderer(IVideoRender remoteView, long uid, int z_order, boolean mirror);

    /**
     * 设置视频质量策略
     *
     * @param strategy 视频质量策略
     * @return 0 if success else error code
     */
    public abstract int setVideoQualityStrategy(int strategy);

    /**
     * 设置本地视频子码流模式，可多选
     *
     * @param flag 子码流模式，按位组合
     * @return 0 if success else error code
     */
    public abstract int setLocalVideoSimulcastModel(int flag);

    /**
     * 开始预览视频
     *
     * @return 0 if success else error code
     */
    public abstract int startVideoPreview();

    /**
     * 结束预览视频
     *
     * @return 0 if success else error code
     */
    public abstract int stopVideoPreview();

    /**
     * 关闭或打开本地视频传输
     *
     * @param needMute true: 关闭本地视频传输 false: 打开本地视频传输
     * @return 0 if success else error code
     */
    @Deprecated
    public abstract int muteLocalVideoStream(boolean needMute);

    /**
     * 本地视频传输是否关闭
     *
     * @return true: 已关闭 false: 未关闭
     */
    @Deprecated
    public abstract boolean localVideoStreamMuted();

    /**
     * 关闭或打开指定远端用户的视频流
     *
     * @param uid 远端用户uid
     * @param needMute true: 关闭 false: 打开
     * @return 0 if success else error code
     */
    @Deprecated
    public abstract int muteRemoteVideoStream(long uid, boolean needMute);

    /**
     * 指定远端用户的视频流是否关闭
     *
     * @param uid 远端用户uid
     * @return true: 已关闭 false: 未关闭
     */
    @Deprecated
    public abstract boolean remoteVideoStreamMuted(long uid);

    /**
     * 关闭视频
     *
     * @return 0 if success else error code
     */
    public abstract int disableVideo();

    /**
     * 开启视频
     *
     * @return 0 if success else error code
     */
    public abstract int enableVideo();

    /**
     * 发布视频
     *
     * @return 0 if success else error code
     */
    public abstract int publishVideo();

    /**
     * 取消发布视频
     *
     * @return 0 if success else error code
     */
    public abstract int unpublishVideo();

    /**
     * 设置发布回退选项
     *
     * @param fallbacOpt 回退选项
     * @return 0 if success else error code
     */
    public abstract int setPublishFallbackOption(int fallbacOpt);

    /**
     * 设置频道模式
     *
     * @param channelProfile 频道模式
     * @return 0 if success else error code
     */
    public abstract int setChannelProfile(int channelProfile);

    /**
     * 加入频道
     *
     * @param channelName 房间号
     * @param token 鉴权签名
     * @param uid 用户id
     * @return 0 if success else error code
     */
    public abstract int joinChannel(String channelName, String token, long uid);

    /**
     * 退出频道
     * @return 0 if success else error code
     */
    public abstract int leaveChannel();

    /**
     * 获取连接状态
     * @return 连接状态
     */
    public abstract int getConnectStatus();

    /**
     * 选择开关扬声器
     * @param enable 是否打开扬声器
     * @return 0 if success else error code
     */
    public abstract int setSpeaker(boolean enable);

    /**
     * 查询扬声器是否打开
     * @return 扬声器是否打开
     */
    public abstract boolean speakerEnabled();

    /**
     * 关闭或打开本地音频传输
     *
     * @param mute true: 关闭本地音频传输 false: 打开本地音频传输
     *
     * @return 0 if success else error code
     */
    public abstract int muteLocalAudioStream(boolean mute);

    /**
     * 静音/取消静音所有远端用户音频流
     *
     * @param mute true: 静音 false: 取消静音
     *
     * @return 0 if success else error code
     */
    public abstract int muteAllRemoteAudioStream(boolean mute);

    /**
     * 静音/取消静音远端用户音频流
     *
     * @param uid      指定的用户ID
     * @param muted true: 关闭指定远端用户的音频流 false: 打开指定远端用户的音频流
     *
     * @return 0 if success else error code
     */
    public abstract int muteRemoteAudioStream(long uid, boolean muted);

    /**
     * 是否设置麦克风静音
     * @return 麦克风是否静音
     */
    public abstract boolean isMicrophoneMute();

    /**
     * 设为真,则设置麦克风静音,反之解除静音
     * @param mute 是否静音
     * @return 0 if success else error code.
     */
    public abstract int setMicrophoneMute(boolean mute);

    /**
     * 本地声音是否静音
     * @return true: 本地声音是静音状态; false: 本地声音非静音状态
     */
    public abstract boolean localAudioStreamMuted();

    /**
     * 所有远端用户音频是否停止接收
     * @return true: 所有远端用户音频都静音; false: 有没被静音的远端用户
     */
    public abstract boolean allRemoteAudioStreamMuted();

    /**
     * 某一远端用户音频是否停止接收
     * @param uid 远端用户uid
     * @return true: 远端用户的音频是静音状态; false: 远端用户音频非静音状态
     */
    public abstract boolean remoteAudioStreamMuted(long uid);

    /**
     * 播放指定音效,使用此接口前请先使用preloadAudioEffect接口预加载effectId
     * @param effectId 音效id
     * @param repeatTimes 音效重复次数
     * @param mixToClient 是否混音
     * @param volume 音效音量大小
     * @return 0 if success else error code
     */
    public abstract int playAudioEffect(int effectId, int repeatTimes, boolean mixToClient, float volume);

    /**
     * 停止播放指定音效
     * @param effectId 音效id
     * @return 0 if success else error code
     */
    public abstract int stopPlayAudioEffect(int effectId);

    /**
     * 预加载指定音效
     * @param effectId 音效id
     * @param effectPath 音效文件路径
     */
    public abstract void preloadAudioEffect(int effectId, String effectPath);

}
