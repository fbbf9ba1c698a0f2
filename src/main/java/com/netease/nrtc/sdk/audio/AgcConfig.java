/*
 * Holds automatic gain control settings by writing the four fields inherited from RtcAgcConfig,
 * either all at once through the constructor or one at a time through the setters.
 */
package com.netease.nrtc.sdk.audio;

import com.netease.nrtc.engine.rawapi.RtcAgcConfig;

/**
 * 提供自动增益API的参数配置
 */

public class AgcConfig extends RtcAgcConfig {

    /**
     * Arguments are boxed types, so any of them may be null, and each is stored exactly as given
     * with no range or null check.
     */
    public AgcConfig(Integer mode, Integer compressionGainDb, Integer targetLevelDbfs, Boolean limiterEnabled) {
        this.mode = mode;
        this.compressionGainDb = compressionGainDb;
        this.targetLevelDbfs = targetLevelDbfs;
        this.limiterEnabled = limiterEnabled;
    }

    /**
     * 设置工作模式
     *
     * @param mode 工作模式
     */
    public void setMode(Integer mode) {
        this.mode = mode;
    }

    /**
     * 设置增益值
     *
     * @param compressionGainDb 增益值
     */
    public void setCompressionGainBb(Integer compressionGainDb) {
        this.compressionGainDb = compressionGainDb;
    }

    /**
     * 设置目标响度
     *
     * @param targetLevelDbfs  目标响度
     */
    public void setTargetLevelDbfs(Integer targetLevelDbfs) {
        this.targetLevelDbfs = targetLevelDbfs;
    }

    /**
     * 是否设置限幅功能
     *
     * @param limiterEnabled  设置为 true 则打开限幅功能
     */
    public void setLimiterEnabled(Boolean limiterEnabled) {
        this.limiterEnabled = limiterEnabled;
    }

    @Override
    public String toString() {
        // Delegates to RtcAgcConfig, so the text shown is whatever the parent class builds from
        // the same four fields.
        return super.toString();
    }
}
