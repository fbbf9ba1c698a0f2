/*
 * Holds a plain, public-field snapshot of the engine's session statistics. fork builds one from a
 * SessionStats by copying each scalar field and wrapping every simulcast entry in a new
 * SimulcastVideo. The session state stays private and can be read only through isSessionStopped.
 * An instance made by the public constructor has every field at zero and an empty list.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.ArrayList;

/**
 * 音视频会话统计信息<br>
 *
 */
public class AVChatSessionStats {

    /**
     * 当前会话统计的持续时间
     */
    public long sessionDuration;

    /**
     * 接收到的音频包个数(一秒钟的平均值)
     */
    public int rxAudioPacketsPerSecond;

    /**
     * 接收到的视频包个数(一秒钟的平均值)
     */
    public int rxVideoPacketsPerSecond;

    /**
     *  发送出去的音频包的个数(一秒钟的平均值)
     */
    public int txAudioPacketsPerSecond;

    /**
     *  音频的发送码率，单位bps（一秒钟的平均值）
     */
    public long txAudioSentBitrate;

    /**
     * 发送出去的音频编码码率，单位bps（一秒钟的平均值）
     */
    public int txAudioEncodedBitrate;

    /**
     * 音频卡顿次数
     */
    public int audioFreeze;

    /**
     * 音频包总数累计值
     */
    public int audioTotalPacket;

    /**
     * 音频丢包累计值，丢包率为 audioGapPacket/audioTotalPacket
     */
    public int audioGapPacket;

    /**
     * 总接收字节数（单位：字节）
     */
    public long rxBytes;

    /**
     * 总发送字节数（单位：字节）
     */
    public long txBytes;

    /**
     * 当前app的cpu频率
     */
    public long appCpuFreq;

    /**
     * 当前app的cpu使用率
     */
    @Deprecated
    public int appCpuRate;

    /**
     * 系统当前的cpu使用率
     */
    @Deprecated
    public int sysCpuRate;

    /**
     * app的内存使用量
     */
    public long appMemoryUse;

    /**
     * 系统当前的可用内存
     */
    public long sysMemoryAvailable;


    /**
     * 各路视频发包信息
     */
    public ArrayList<SimulcastVideo> simulcastVideos;

    /**
     * 会话状态，用于判断会话是否已结束
     */
    private int sessionState;

    /**
     * Creates the list up front so fork can append to it without a null check; 3 is only the
     * starting capacity, not a limit.
     */
    public AVChatSessionStats() {
        simulcastVideos = new ArrayList<>(3);
    }

    /**
     * sessionState is assigned only in fork, so an instance from the constructor holds 0 and
     * reports not stopped.
     */
    public boolean isSessionStopped() {
        // 2 表示会话已停止
        return sessionState == 2;
    }

    /**
     * Throws NullPointerException if stats is null, or if stats.simulcastVideos is null, since the
     * enhanced for loop needs a non-null collection. Each field is copied one to one with no
     * conversion, so units match the source.
     */
    public static AVChatSessionStats fork(SessionStats stats) {
        AVChatSessionStats sessionStats = new AVChatSessionStats();
        sessionStats.sessionState = stats.sessionState;
        sessionStats.audioFreeze = stats.audioFreeze;
        sessionStats.audioGapPacket = stats.audioGapPacket;
        sessionStats.audioTotalPacket = stats.audioTotalPacket;

        sessionStats.rxAudioPacketsPerSecond = stats.rxAudioPacketsPerSecond;
        sessionStats.rxVideoPacketsPerSecond = stats.rxVideoPacketsPerSecond;
        sessionStats.txAudioPacketsPerSecond = stats.txAudioPacketsPerSecond;
        sessionStats.txAudioEncodedBitrate = stats.txAudioEncodedBitrate;
        sessionStats.txAudioSentBitrate = stats.txAudioSentBitrate;

        sessionStats.rxBytes = stats.rxBytes;
        sessionStats.txBytes = stats.txBytes;

        sessionStats.appCpuFreq = stats.appCpuFreq;
        sessionStats.appCpuRate = stats.appCpuRate;
        sessionStats.appMemoryUse = stats.appMemoryUse;
        sessionStats.sysMemoryAvailable = stats.sysMemoryAvailable;
        sessionStats.sessionDuration = stats.sessionDuration;

        sessionStats.sysCpuRate = stats.sysCpuRate;

        // Entries are appended in source order. ArrayList does not check equals, so two entries
        // with the same videoType both stay in the list.
        for (SessionStats.SimulcastVideo simulcastVideo : stats.simulcastVideos) {
            sessionStats.simulcastVideos.add(new SimulcastVideo(simulcastVideo));
        }

        return sessionStats;
    }

    /**
     * One outgoing video stream's send figures, copied field by field from the engine's matching
     * type.
     */
    public static class SimulcastVideo {

        /**
         * 视频类型，分为主流，辅流
         */
        public int videoType;

        /**
         * 发送出去的视频包的个数(1s平均值)
         */
        public int txVideoPacketsPerSecond;

        /**
         * 发送出去的视频编码码率，单位bps（一秒钟的平均值）
         */
        public long txVideoEncodedBitrate;

        /**
         * 发送出去的视频的发送码率，单位bps（一秒钟的平均值）
         */
        public long txVideoSentBitrate;

        public SimulcastVideo(SessionStats.SimulcastVideo simulcastVideo) {
            videoType = simulcastVideo.videoType;
            txVideoPacketsPerSecond = simulcastVideo.txVideoPacketsPerSecond;
            txVideoEncodedBitrate = simulcastVideo.txVideoEncodedBitrate;
            txVideoSentBitrate = simulcastVideo.txVideoSentBitrate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SimulcastVideo that = (SimulcastVideo) o;

            // Equality uses videoType only, so two entries with different bitrates but the same
            // type are equal, and contains or indexOf on the list match by type alone.
            return videoType == that.videoType;
        }

        @Override
        public int hashCode() {
            // Returns videoType itself, which stays consistent with equals comparing only that
            // field.
            return videoType;
        }
    }
}
