package com.netease.nrtc.engine.rawapi;

/**
 * Automatic gain control settings; a null field keeps the engine's value.
 */
public class RtcAgcConfig {
    protected Integer mode;
    protected Integer compressionGainDb;
    protected Integer targetLevelDbfs;
    protected Boolean limiterEnabled;

    @Override
    public String toString() {
        return "AgcConfig{mode=" + mode + ", compressionGainDb=" + compressionGainDb
                + ", targetLevelDbfs=" + targetLevelDbfs + ", limiterEnabled=" + limiterEnabled + "}";
    }
}
