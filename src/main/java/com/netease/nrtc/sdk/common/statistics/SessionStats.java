/*
 * Holds one snapshot of call statistics: audio counters, packet and bit rates, byte totals, device
 * CPU and memory figures, plus one SimulcastVideo entry per sent video stream. fork copies all of
 * it, creating a new list and forking each SimulcastVideo, so later changes to this object, its
 * list or its entries never show up in the copy. printStats writes the summary fields and then
 * each stream's line to an android.util.Printer. sessionState starts at State.RUNNING and only
 * State.STOPPED makes isSessionStopped true.
 */
package com.netease.nrtc.sdk.common.statistics;

import android.util.Printer;

import java.util.ArrayList;

public class SessionStats {

    /**
     * Plain int constants stored in sessionState; nothing in this class checks that the field
     * holds one of these three values.
     */
    public interface State {

        int RUNNING = 0;
        int SELF_LEAVING = 1;
        int STOPPED = 2;
    }

    // 会话状态
    public int sessionState;

    // 音频打断总次数
    public int audioFreeze;

    // 音频丢包总次数
    public int audioGapPacket;

    // 音频总包数
    public int audioTotalPacket;

    // 本端接收音频包每秒速率(packets/秒)
    public int rxAudioPacketsPerSecond;

    // 本端接收视频包每秒速率(packets/秒)
    public int rxVideoPacketsPerSecond;

    // 本端发送音频包每秒速率(packets/秒)
    public int txAudioPacketsPerSecond;

    // 本端发送音频编码后原始码率(kbps)
    public int txAudioEncodedBitrate;

    // 本端发送音频发送码率(kbps)
    public long txAudioSentBitrate;

    // 累计接收字节(bytes)
    public long rxBytes;

    // 累计发送字节(bytes)
    public long txBytes;

    // CPU频率(kHz)
    public long appCpuFreq;

    // 能使用的内存大小(MB)
    public long sysMemoryAvailable;

    // 当前进程占用的CPU百分比
    @Deprecated
    public int appCpuRate;

    // app 的内存使用量（MB）
    public long appMemoryUse;

    // 通话时长（ms）
    public long sessionDuration;

    // 系统的CPU总比例
    @Deprecated
    public int sysCpuRate;

    /**
     * The capacity of 3 is only the starting size; the list can grow past it. Entries compare
     * equal by videoType alone, so contains, indexOf and remove match any entry with the same
     * type.
     */
    public ArrayList<SimulcastVideo> simulcastVideos =
            new ArrayList<>(3);

    /**
     * Both new instances and fork copies begin as RUNNING; fork then overwrites the field with the
     * source's state.
     */
    public SessionStats() {
        sessionState = State.RUNNING;
    }

    /**
     * SELF_LEAVING and RUNNING both return false here, so a session that is still leaving does not
     * count as stopped.
     */
    public boolean isSessionStopped() {
        return sessionState == State.STOPPED;
    }

    /**
     * Copies every scalar field, the deprecated appCpuRate and sysCpuRate included. If a field is
     * added to the class, it must also be copied here, or snapshots will leave it at its default.
     */
    public SessionStats fork() {
        SessionStats copy = new SessionStats();
        copy.sessionState = sessionState;
        copy.audioFreeze = audioFreeze;
        copy.audioGapPacket = audioGapPacket;
        copy.audioTotalPacket = audioTotalPacket;
        copy.rxAudioPacketsPerSecond = rxAudioPacketsPerSecond;
        copy.rxVideoPacketsPerSecond = rxVideoPacketsPerSecond;
        copy.txAudioPacketsPerSecond = txAudioPacketsPerSecond;
        copy.txAudioEncodedBitrate = txAudioEncodedBitrate;
        copy.txAudioSentBitrate = txAudioSentBitrate;
        copy.rxBytes = rxBytes;
        copy.txBytes = txBytes;
        copy.appCpuFreq = appCpuFreq;
        copy.appCpuRate = appCpuRate;
        copy.appMemoryUse = appMemoryUse;
        copy.sysMemoryAvailable = sysMemoryAvailable;
        copy.sessionDuration = sessionDuration;
        copy.sysCpuRate = sysCpuRate;
        // copy.simulcastVideos is the fresh empty list from the constructor, so each forked entry
        // is added once and the copy's order matches this list's order.
        for (SimulcastVideo simulcastVideo : simulcastVideos) {
            copy.simulcastVideos.add(simulcastVideo.fork());
        }
        return copy;
    }

    /**
     * Writes four summary lines and then one line per simulcast stream, in list order.
     * sessionState is not printed, and an empty list adds no lines.
     */
    public void printStats(Printer printer) {
        printer.println(String.format(
                "a_freezed:%s, a_gap:%s, a_packet:%s, rx:%s bytes, tx:%s bytes",
                audioFreeze, audioGapPacket, audioTotalPacket, rxBytes, txBytes));
        printer.println(String.format("rx_a_pps:%s, tx_a_pps:%s, tx_a_enc_rate:%s kbps, "
                        + "tx_a_sen_rate:%s kbps", rxAudioPacketsPerSecond, txAudioPacketsPerSecond,
                txAudioEncodedBitrate, txAudioSentBitrate));
        printer.println(String.format("rx_v_pps:%s", rxVideoPacketsPerSecond));

        printer.println(String.format("duration:%s ms, sys_cpu:%s, app_cpu:%s, cpu_freq:%s khz, "
                        + "app_mem:%s mb, mem_available:%s mb", sessionDuration, sysCpuRate, appCpuRate,
                appCpuFreq, appMemoryUse, sysMemoryAvailable));
        for (SimulcastVideo simulcastVideo : simulcastVideos) {
            simulcastVideo.printStats(printer);
        }
    }

    /**
     * Send statistics for one simulcast video stream; videoType is its identity for equals and
     * hashCode.
     */
    public static class SimulcastVideo {
        // 发送视频流类型
        public int videoType;

        // 本端发送视频包每秒速率
        public int txVideoPacketsPerSecond;

        // 本端发送视频编码后原始码率(kbps)
        public int txVideoEncodedBitrate;

        // 本端发送视频发送码率(kbps)
        public long txVideoSentBitrate;

        // 被跳过（丢弃）的视频帧数
        public int txVideoSkipFrameRate;

        // 视频编码帧率（fps）
        public int txVideoEncodedFrameRate;

        // 强制编成关键帧的帧数
        public int txVideoEncodedForceIFrame;

        // 视频编码帧间隔（I 到 I）
        public int txVideoEncodedGop;

        // 视频硬件编码回退软件编码标识
        public int txVideoHwFallback;

        // 视频编码器当前 CPU 昂贵度
        public int txVideoEncodeUsage;

        // 视频编码器类型
        public int txVideoCodec;

        public SimulcastVideo(int videoType) {
            this.videoType = videoType;
        }

        /**
         * Leaves videoType at 0 and every counter at 0; fork uses this constructor and then sets
         * videoType itself.
         */
        public SimulcastVideo() {
        }

        /**
         * Field-by-field copy of all eleven counters; the result is equal to this entry because
         * equality depends only on videoType.
         */
        public SimulcastVideo fork() {
            SimulcastVideo video = new SimulcastVideo();
            video.videoType = videoType;
            video.txVideoPacketsPerSecond = txVideoPacketsPerSecond;
            video.txVideoEncodedBitrate = txVideoEncodedBitrate;
            video.txVideoSentBitrate = txVideoSentBitrate;
            video.txVideoSkipFrameRate = txVideoSkipFrameRate;
            video.txVideoEncodedFrameRate = txVideoEncodedFrameRate;
            video.txVideoEncodedForceIFrame = txVideoEncodedForceIFrame;
            video.txVideoEncodedGop = txVideoEncodedGop;
            video.txVideoHwFallback = txVideoHwFallback;
            video.txVideoEncodeUsage = txVideoEncodeUsage;
            video.txVideoCodec = txVideoCodec;
            return video;
        }

        /**
         * Two entries with the same videoType are equal even when their counters differ, so a list
         * lookup finds a stream by type rather than by its values.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SimulcastVideo that = (SimulcastVideo) o;

            if (videoType != that.videoType) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Returning videoType keeps hashCode consistent with equals, so equal entries always
            // hash alike.
            return videoType;
        }

        /**
         * Prints only the type and the three rate fields; the frame, GOP, fallback, usage and
         * codec counters appear in neither this line nor toString's full set.
         */
        public void printStats(Printer printer) {
            printer.println(String.format(
                    "tv_v_type:%s, tx_v_pps:%s, tx_v_enc_rate:%s kbps, tx_v_sen_rate:%s kbps",
                    videoType, txVideoPacketsPerSecond, txVideoEncodedBitrate, txVideoSentBitrate));
        }

        /**
         * Includes skip, fps, force-I, GOP and fallback but not txVideoEncodeUsage or
         * txVideoCodec.
         */
        @Override
        public String toString() {
            return "SimulcastVideo{" +
                    "videoType=" + videoType +
                    ", pps=" + txVideoPacketsPerSecond +
                    ", enc_rate=" + txVideoEncodedBitrate +
                    ", sen_rate=" + txVideoSentBitrate +
                    ", skip=" + txVideoSkipFrameRate +
                    ", enc_fps=" + txVideoEncodedFrameRate +
                    ", force_i=" + txVideoEncodedForceIFrame +
                    ", gop=" + txVideoEncodedGop +
                    ", fallback=" + txVideoHwFallback +
                    '}';
        }
    }
}
