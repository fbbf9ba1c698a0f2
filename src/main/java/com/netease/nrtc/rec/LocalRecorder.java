package com.netease.nrtc.rec;

/**
 * 本地录制相关接口定义
 */
public interface LocalRecorder {
    /**
     * 初始化本地录制
     * @param policy 录制策略，需保证非空
     * @param callback 录制回调，可空
     * @param logDir 媒体文件存放路径，需保证非空
     * @return 是否初始化成功
     */
    boolean init(RecordPolicy policy, RecordCallback callback, String logDir);

    /**
     * 设置音频模式
     * @param mode 音频模式
     */
    void setAudioMode(int mode);

    /**
     * 释放初始化分配的资源
     */
    void dispose2();

    /**
     * 请求开始音视频录制
     * @param uid 音视频流对应的uid
     * @return 是否可以开始录制
     */
    boolean startAVRecording(long uid);

    /**
     * 请求停止音视频录制
     * @param uid 音视频流对应的uid
     * @return 是否可以停止录制
     */
    boolean stopAVRecording(long uid);

    /**
     * 请求开始录制音频数据
     * @return 是否可以开始录制
     */
    boolean startAudioRecording();

    /**
     * 请求停止录制音频数据
     * @return 是否可以停止录制
     */
    boolean stopAudioRecording();

    /**
     * Start/stop gate for recording. RecEngine passes its native handle to start and 0 to stop,
     * and records a uid as recording only when canRecord returned true for a start.
     */
    interface RecordPolicy {

        /**
         * 启停音视频录制的策略回调
         *
         * @param uid 指定用户id
         * @param handle 录制引擎句柄，非零值表示启用，零值表示禁用
         * @return 是否允许启停
         */
        boolean canRecord(long uid, long handle);

        /**
         * 启停音频录制的策略回调
         *
         * @param handle 0表示停止，其它表示开始
         * @return 是否允许启停
         */
        boolean enableAudioRecord(long handle);
    }

    /**
     * 录制引擎回调接口
     */
    interface RecordCallback {

        /** 音视频录制开始 */
        void onAVRecordingStart(long uid, String filePath);

        /** 音频录制开始 */
        void onAudioRecordingStart(String filePath);

        /** 音视频录制完成 */
        void onAVRecordingCompletion(long uid, String filePath);

        /** 音频录制完成 */
        void onAudioRecordingCompletion(String filePath);

        /** 磁盘空间不足 */
        void onLowStorage(long availableSize);
    }
}
