/*
 * Tracks audio-mixing playback progress and throttles progress notifications. updatePosition
 * stores each reported position and duration, and returns true only after a change and at most
 * once per 300 ms window. activate and reset both clear the state, but only activate lets later
 * updates through.
 */
package com.netease.nrtc.voice;

import com.netease.nrtc.utility.ElapsedTimeUtil;
import com.netease.yunxin.base.annotation.Keep;

/**
 * 混音播放进度，按间隔判断是否需要通知上层
 */
@Keep
public class AudioMixing {

    private long position;//当前进度 单位：微妙
    private long duration;//持续时间 单位：微妙
    private long lastUpdateTime;//最后一次通知的时间戳
    private boolean pendingUpdate;//上次通知后进度或时长是否有变化
    private boolean active;//混音是否激活

    AudioMixing() {
        resetState();
    }

    /**
     * 更新混音进度信息
     *
     * @param position 当前进度
     * @param duration 音频总时长
     * @return 是否需要通知上层
     */
    boolean updatePosition(long position, long duration) {
        if (!active) {
            return false;
        }
        boolean changed = false;
        if (this.position != position || this.duration != duration) {
            changed = true;
        }
        this.position = position;
        this.duration = duration;
        pendingUpdate |= changed;//进度有变化时设置
        int now = ElapsedTimeUtil.getElapsedMillis();
        boolean result = false;

        // A change waits in pendingUpdate until more than 300 ms have passed. For example, after a
        // notify at 1000, a change at 1200 returns false, and a later call at 1350 returns true
        // even if nothing new changed.
        if (pendingUpdate && (now - lastUpdateTime) > 300L) {
            //间隔到达，刷新状态并更新
            lastUpdateTime = now;
            pendingUpdate = false;
            result = true;
        }
        return result;
    }

    /**
     * 当前播放的位置，单位：毫秒
     */
    @Keep
    public long getCurrentMs() {
        return position / 1000;
    }

    /**
     * 音频总时长，单位：毫秒
     */
    @Keep
    public long getDurationMs() {
        return duration / 1000;
    }

    /**
     * 混音是否激活了
     */
    boolean isActive() {
        return active;
    }

    /**
     * 激活混音
     */
    void activate() {
        resetState();
        active = true;
    }

    /**
     * 重置混音状态
     */
    void reset() {
        resetState();
    }

    private void resetState() {
        // Setting both to -1 makes the first real report after activate count as a change. Until
        // then the getters return 0, since -1 / 1000 truncates to 0.
        position = -1;
        duration = -1;
        lastUpdateTime = 0;
        pendingUpdate = false;
        active = false;
    }
}
