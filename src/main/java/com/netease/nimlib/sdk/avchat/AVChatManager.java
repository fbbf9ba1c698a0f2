package com.netease.nimlib.sdk.avchat;

import android.content.Context;

import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkProxy;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.util.List;

/**
 * 云信音视频通话管理类
 */
public abstract class AVChatManager extends AVChatManagerLite {
    /**
     * 获取服务实例
     *
     * @return AVChatManager
     */
    public static AVChatManager getInstance() {
        // Reads the same holder field as AVChatManagerLite.getInstance, so both getters return one
        // shared object. Because this line compiles with AVChatManager as the return type, a
        // reference obtained through the Lite getter can be cast to AVChatManager without error.
        // The holder is a nested class, so under Java's class-initialization rules its static
        // state is set up no earlier than the first access to it. Loading AVChatManager on its own
        // does not trigger that setup.
        // The holder's field is INSTANCE (it was read as "instance", which does not exist).
        return AVChatManagerImpl.InstanceHolder.INSTANCE;
    }

    /**
     * <p>
     * 检查相关权限是否已经授予，如果未授予，返回相应权限名字列表
     * </p>
     *
     * @param context 上下文
     * @return 返回需要处理的权限
     */
    public static List<String> checkPermission(Context context) {
        // Static and independent of any manager instance, so it can be called before getInstance
        // or enableRtc. It forwards straight to the engine's own check. The manager adds no
        // filtering or caching of the returned permission names.
        return IRtcEngine.checkPermission(context);
    }

    /**
     * 设置网络代理
     *
     * @param addresses 网络代理配置
     */
    public abstract void setNetworkProxy(AVChatNetworkProxy addresses);

    /**
     * 获取网络代理
     *
     * @return AVChatNetworkProxy
     */
    public abstract AVChatNetworkProxy getNetworkProxy();

    /**
     * 获取连接状态
     *
     * @return 连接状态
     */
    public abstract int getConnectStatus();

    /**
     * 设置是否以观众角色参与
     *
     * @param enable true 表示观众角色
     * @return 是否设置成功
     */
    public abstract boolean enableAudienceRole(boolean enable);

    /**
     * 是否为观众角色
     *
     * @return true 表示观众角色
     */
    public abstract boolean isAudienceRole();

    /**
     * 设置通信模式
     *
     * @param mode 通信模式
     * {@link com.netease.nimlib.sdk.avchat.constant.AVChatCommunicateMode#VIDEO_MODE}
     * {@link com.netease.nimlib.sdk.avchat.constant.AVChatCommunicateMode#AUDIO_MODE}
     */
    public abstract int switchCommunicateMode(int mode);

    /**
     * 是否自动对一路正在发言的音频信号进行订阅，若不开启，则需要自行决定是否订阅音频
     * @return 开启状态
     */
    public abstract boolean isAutoSubscribeAudio();

    /**
     * 是否自动对视频流进行订阅，若不开启，则需要自行决定是否订阅视频
     * @return 开启状态
     */
    public abstract boolean isAutoSubscribeVideo();

    /**
     * 是否自动发布视频流
     *
     * @return 开启状态
     */
    public abstract boolean isAutoPublishVideo();

    /**
     * 对正在发言的音频进行订阅
     */
    public abstract int subscribeActiveAudio();

    /**
     * 取消对正在发言的音频的订阅
     */
    public abstract int unsubscribeActiveAudio();

    /**
     * 对指定账号的视频流进行订阅
     *
     * @param account      视频流所属账号
     * @param videoQuality 视频质量
     */
    public abstract int subscribeVideo(String account, int videoQuality);

    /**
     * 取消订阅指定账号的视频流
     *
     * @param account 视频流所属账号
     */
    public abstract int unsubscribeVideo(String account);

    /**
     * 设置是否自动发布音视频流
     *
     * @param autoPublishAudio 是否自动发布音频
     * @param autoPublishVideo 是否自动发布视频
     */
    public abstract int setAutoPublish(boolean autoPublishAudio, boolean autoPublishVideo);

    /**
     * 发布视频流
     */
    public abstract int publishVideo();

    /**
     * 结束正在发布的视频流。
     */
    public abstract int unpublishVideo();

    /**
     * 设置发布回退选项
     *
     * @param option 回退选项
     */
    public abstract int setPublishFallbackOption(int option);

    /**
     * 设置主画面
     *
     * @param account  用户账号
     * @param callback 回调
     */
    public abstract void setAsMainArea(String account, AVChatRoomServerCallback callback);

    /**
     * 对外部音频数据进行编码并上传
     *
     * @param data           the external audio data, pcm
     * @param samples        采样点个数
     * @param frameTimeInSec frames time
     * @param sampleRates    sampleRate
     * @param channels       channels
     */
    public abstract int pushExternalAudioData(byte[] data, int samples, int frameTimeInSec, int sampleRates, int channels,
            boolean effect) throws NullPointerException, IllegalArgumentException;

    /**
     * 推送外部音频混音数据
     *
     * @param data           the external audio data, pcm
     * @param samples        采样点个数
     * @param frameTimeInSec frames time
     * @param sampleRates    sampleRate
     */
    public abstract int pushExternalAudioMixingStream(byte[] data, int samples, int frameTimeInSec, int sampleRates);

    /**
     * 设置本地视频多流模式
     *
     * @param subStreamVideoProfile 从流的视频流规格
     */
    public abstract int setLocalVideoSimulcastModel(int subStreamVideoProfile);

    /**
     * 设置外部音频
     *
     * @param enable 是否使用外部音频
     * @return true表示使用外部音频设备
     */
    public abstract boolean setExternalAudioSource(boolean enable);

    /**
     * 设置是否将外部音频文件混音到RTC上行流。
     *
     * @param enable    是否启用该功能，true表示开启
     * @param local     本地播放
     * @param auxiliary 发送到对端
     * @return true表示设置成功
     */
    public abstract boolean setExternalAudioMixingStream(boolean enable, boolean local, boolean auxiliary);

    /**
     * 启动伴音混音
     *
     * @param file    伴音文件的绝对路径
     * @param loop    是否循环播放
     * @param replace replace = true 时，原音频使用伴音替换；replace = false时，原音频和伴音混音
     * @param volume  伴音音量
     * @return true表示启动成功
     */
    public abstract boolean startAudioMixing(String file, boolean loop, boolean replace, int send, float volume);

    /**
     * 暂停伴音混音
     *
     * @return true表示暂停成功
     */
    public abstract boolean pauseAudioMixing();

    /**
     * 恢复伴音混音
     *
     * @return true表示恢复成功
     */
    public abstract boolean resumeAudioMixing();

    /**
     * 停止伴音混音
     */
    public abstract boolean stopAudioMixing();

    /**
     * 设置伴音混音的本地播放音量
     *
     * @param volume 伴音播放音量
     * @return true表示设置成功
     */
    public abstract boolean setAudioMixingPlaybackVolume(float volume);

    /**
     * 设置伴音混音的发送音量
     *
     * @param volume 伴音发送音量
     * @return true表示设置成功
     */
    public abstract boolean setAudioMixingSendVolume(float volume);

    /**
     * 设置混音文件播放进度
     *
     * @param timeMs 毫秒
     * @return true表示设置成功
     */
    public abstract boolean seekAudioMixing(long timeMs);

    /**
     * 播放指定 soundId 的音效，停止播放可以调用 {@link #stopPlayAudioEffect(int)}
     *
     * @param soundId 音效 ID
     * @param loopCount 循环次数
     * @param sendEnable 是否发送到对端，true表示发送
     * @param sendVolume 发送音量
     * @return true表示开启成功
     */
    public abstract boolean playAudioEffect(int soundId, int loopCount, boolean sendEnable, float sendVolume);

    /**
     * 停止指定 soundId 的音效播放。
     *
     * @param soundId 音效 ID
     * @return true表示停止成功
     */
    public abstract boolean stopPlayAudioEffect(int soundId);

    /**
     * 设置本地采集音频的播放音量。
     *
     * @param volume 音量
     * @return true表示设置成功
     */
    public abstract boolean setPlayCapturedAudioVolume(float volume);

    /**
     * 预加载音效文件到内存。
     *
     * @param soundId 音效 ID
     * @param filePath 音效文件路径
     */
    public abstract void preloadAudioEffect(int soundId, String filePath);

    /**
     * 开启音频录制。
     *
     * @return true表示开启成功
     */
    public abstract boolean startAudioRecording();

    /**
     * 开启音频录制。
     *
     * @param sampleRate 音频采样率
     * @return true表示开启成功
     */
    public abstract boolean startAudioRecording(int sampleRate);

    /**
     * 停止音频录制。
     *
     * @return true表示关闭成功
     */
    public abstract boolean stopAudioRecording();

    /**
     * 开启音视频通话录制，录制文件写入指定的文件路径。
     *
     * @param filePath  文件路径。
     * @return true表示开启成功
     */
    public abstract boolean startAVRecording(String filePath);

    /**
     * 结束 {@link #startAVRecording(String)} 开启的录制。
     *
     * @param filePath 文件路径，与 startAVRecording 一致。
     * @return true表示关闭成功
     */
    public abstract boolean stopAVRecording(String filePath);

    /**
     * 注册音频播放数据回调
     *
     * @param callback IAVChatPlayAudioCallBack
     * @return true 调用成功
     */
    public abstract boolean registerPlayAudioCallBack(IAVChatPlayAudioCallBack callback);

    /**
     * 开始播放本地采集的音频
     *
     * @return true 调用成功
     */
    public abstract boolean startPlayCapturedAudio();

    /**
     * 停止播放本地采集的音频
     *
     * @return true 调用成功
     */
    public abstract boolean stopPlayCapturedAudio();

    /**
     * 注册指定远端用户的音频数据回调
     *
     * @param account  用户账号
     * @param callback IAVChatRemoteAudioCallBack
     * @return true 调用成功
     */
    public abstract boolean registerRemoteAudioCallBack(String account, IAVChatRemoteAudioCallBack callback);

    /**
     * 截取视频图片
     *
     * @param filePath 文件路径
     * @return true表示调用成功
     */
    public abstract boolean takeSnapshot(String filePath);

    /**
     * 超时通知观察
     *
     * @param observer 事件观察者
     * @param register true 注册监听 false 取消监听
     */
    @Deprecated
    public abstract void observeTimeoutNotification(Observer<Long> observer, boolean register);
}
