package com.netease.nrtc.sdk;

import android.content.Context;
import android.opengl.EGLContext;

import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.utility.DeviceEnvUtil;
import com.netease.yunxin.base.utils.StringUtils;

/**
 * NRTC 扩展引擎定义
 */

public abstract class NRtcEx extends NRtc {

    /**
     * 开启网络质量探测
     *
     * @param dest 探测的服务器地址
     * @param logDir 日志目录，为空时使用默认目录
     * @param probeSeq 探测参数
     * @return dest result unique uuid
     *
     * @see #stopNetDetect(String uuid)
     * @see #startNetDetect(Context context, String dest, int probeSeq, NRtcNetDetectCallback callback)
     */
    public static String startNetDetect(Context context, String dest, String logDir, int probeSeq,
        final NRtcNetDetectCallback callback) {
        // A logDir that StringUtils.isEmpty reports as empty is replaced by the device default log
        // directory.
        if (StringUtils.isEmpty(logDir)) {
            logDir = DeviceEnvUtil.getLogDir(context);
        }
        // A probeSeq of -1 sends 0 as the fourth argument and any other value sends 5. probeSeq
        // itself is always passed on unchanged.
        return INetDetectEngine.startNetDetect(context, dest, logDir, (probeSeq == -1 ? 0 : 5), probeSeq,
            new IRtcNetDetectHandler() {
            @Override
            public void onDetectResult(int code, RtcNetDetectResult result) {
                // With no callback, the detection still runs but its result is discarded.
                if (callback != null) {
                    // result is read only when a callback exists. Its fields are unpacked into
                    // separate callback arguments.
                    callback.onNetDetectResult(result.uuid, code,
                            result.loss, result.rttMax,  result.rttMin, result.rttAvg, result.rttMdev, result.detailInfo);
                }
            }
        });
    }

    /**
     * 开启网络质量探测
     *
     * @see #stopNetDetect(String uuid)
     * @see #startNetDetect(Context context, String dest, String logDir, int probeSeq, NRtcNetDetectCallback callback)
     *
     * @param dest 探测的服务器地址
     * @param probeSeq 探测参数
     * @return dest result unique uuid
     */
    public static String startNetDetect(Context context, String dest, int probeSeq,
        final NRtcNetDetectCallback callback) {
        // Same as the overload above, except the log directory is always the device default.
        return INetDetectEngine.startNetDetect(context, dest, DeviceEnvUtil.getLogDir(context), (probeSeq == -1 ?
            0 : 5), probeSeq, new IRtcNetDetectHandler() {
            @Override
            public void onDetectResult(int code, RtcNetDetectResult result) {
                // A null callback drops the result.
                if (callback != null) {
                    callback.onNetDetectResult(result.uuid, code,
                        result.loss, result.rttMax,  result.rttMin, result.rttAvg, result.rttMdev, result.detailInfo);
                }
            }
        });
    }
    /**
     * 关闭网络质量探测
     *
     * @param uuid startNetDetect 对应的返回值
     */
    public static void stopNetDetect(String uuid) {
        // uuid must be the value a startNetDetect call returned.
        INetDetectEngine.stopNetDetect(uuid);
    }

    /**
     * 设置外部音频混音流
     *
     * @return 0 if success else error code
     */
    public abstract int setExternalAudioMixingStream(boolean enable, boolean keepSelfMute, boolean withMusic);

    /**
     * 设置是否使用外部音频源
     *
     * @param loopback 是否使用外部音频源
     * @return 0 if success else error code
     */
    public abstract int setExternalAudioSource(boolean loopback);

    /**
     * 恢复播放插入的音频文件
     *
     * @see #startAudioMixing(String, boolean, boolean, int, float)
     *
     * @return 0 resumeAudioMixing set success.
     */
    public abstract int resumeAudioMixing();

    /**
     * 设置插入的音频文件的播放音量，播放过程中也可以调用
     *
     * @param volume 插入的音频文件的播放音量
     * @return 0 setAudioMixingPlaybackVolume set success.
     */
    public abstract int setAudioMixingPlaybackVolume(float volume);

    /**
     * 设置插入的音频文件的发送音量，播放过程中也可以调用
     *
     * @param volume 插入的音频文件的发送音量
     * @return 0 setAudioMixingSendVolume set success.
     */
    public abstract int setAudioMixingSendVolume(float volume);

    /**
     * 拖动当前播放的插入音频文件的播放位置
     *
     * @param seekMs 插入的音频文件的播放的拖动到的位置
     * @return 0 seekAudioMixing set success.
     */
    public abstract int seekAudioMixing(long seekMs);

    /**
     * 暂停播放插入的音频文件
     *
     * @see #startAudioMixing(String, boolean, boolean, int, float)
     *
     * @return 0 pauseAudioMixing set success.
     */
    public abstract int pauseAudioMixing();

    /**
     * 停止播放插入的音频文件
     *
     * @see #startAudioMixing(String, boolean, boolean, int, float)
     *
     * @return 0 stopAudioMixing set success.
     */
    public abstract int stopAudioMixing();

    /**
     * 开始录制
     *
     * @param uid 音视频录制对应的用户id
     *
     * @return 0 if success else error code
     *
     * @see #stopAVRecording(long uid)
     * @see #startAudioRecording()
     * @see #stopAudioRecording()
     * @see #startAudioRecording(int duration)
     */
    public abstract int startAVRecording(long uid);

    /**
     * 停止录制
     *
     * @param uid 音视频录制对应的用户id
     *
     * @return 0 if success else error code
     *
     * @see #startAVRecording(long uid)
     */
    public abstract int stopAVRecording(long uid);

    /**
     * 开启音频本地录制
     *
     * @return 0 if success else error code
     *
     * @see #stopAudioRecording()
     * @see #startAudioRecording(int duration)
     */
    public abstract int startAudioRecording();

    /**
     * 开启音频本地录制
     *
     * @param duration 录制参数
     * @return 0 if success else error code
     *
     * @see #stopAudioRecording()
     */
    public abstract int startAudioRecording(int duration);

    /**
     * 停止音频本地录制
     *
     * @return 0 if success else error code
     *
     * @see #startAudioRecording()
     */
    public abstract int stopAudioRecording();

    /**
     * 插入本地音频文件
     *
     * @param localFilePath 本地音频文件（路径和文件名）
     * @param loopback 是否回环
     * @param replace 是否替换麦克风采集的音频数据
     * @param cycles 循环次数
     * @param startPosition 开始位置
     * @return 0 startAudioMixing set success.
     *
     * @see #resumeAudioMixing()
     * @see #pauseAudioMixing()
     * @see #stopAudioMixing()
     */
    public abstract int startAudioMixing(String localFilePath, boolean loopback, boolean replace, int cycles, float startPosition);

    /**
     * 外部音频数据写入接口
     *
     * @param buffer  音频数据
     * @param offset  数据开始偏移量
     * @param size    数据长度
     * @param channels 外部音频数据的通道数
     * @param sampleRate 外部音频数据的采样频率
     * @param autoResample true: 将外部提供的数据根据需要进行重采样 false: 不对外部提供的数据进行重采样
     *
     * @return 0 if success else error code
     */
    public abstract int pushExternalAudioData(byte[] buffer, int offset, int size, int channels, int sampleRate, boolean autoResample)
        throws NullPointerException, IllegalArgumentException;

    /**
     * 外部插入的音频数据写入接口
     *
     * @param buffer  音频数据
     * @param offset  数据开始偏移量
     * @param size    数据长度
     * @param channels 外部音频数据的通道数
     *
     * @return 0 if success else error code
     */
    public abstract int pushExternalAudioMixingStream(byte[] buffer, int offset, int size, int channels);

    /**
     * 设置采集到的音频数据的播放音量
     *
     * @param volume 播放音量
     * @return 0 if success else error code
     */
    public abstract int setPlayCapturedAudioVolume(float volume);

    /**
     * 开始播放采集到的音频
     *
     * @return 0 if success else error code
     */
    public abstract int startPlayCapturedAudio();

    /**
     * 停止播放采集到的音频
     *
     * @return 0 if success else error code
     */
    public abstract int stopPlayCapturedAudio();

    /**
     * 拍照
     *
     * @param uid 用于拍照的用户uid
     * @return 0 if success else error code
     */
    public abstract int takeSnapshot(long uid);

    /**
     * 设置网络代理
     *
     * @param proxy 网络代理
     */
    public abstract void setNetworkProxy(NRtcNetworkProxy proxy);

    /**
     * 获取网络代理
     * @return 网络代理
     */
    public abstract NRtcNetworkProxy getNetworkProxy();

    /**
     * 更新视频渲染的渲染上下文，请传入视频渲染所在线程的 EGLContext，此接口会影响内部视频渲染逻辑，请谨慎调用
     *
     * @param eglContext EGLContext
     * @return 0 if success else error cod
     */
    public abstract int updateSharedEGLContext(EGLContext eglContext);

    /**
     * 更新视频渲染的渲染上下文，请传入视频渲染所在线程的 EGLContext，此接口会影响内部视频渲染逻辑，请谨慎调用
     *
     * @param eglContext EGLContext
     * @return 0 if success else error cod
     */
    public abstract int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext eglContext);

    /**
     * 获取 debug 开关句柄，如果要设置，注意极其谨慎，不合适设置会引起音视频通话异常
     *
     * @return debug 开关句柄
     */
    public abstract NRtcDebugBridge getDebugBridge();
}
