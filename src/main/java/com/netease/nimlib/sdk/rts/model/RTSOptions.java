package com.netease.nimlib.sdk.rts.model;

/**
 * Whether the server records the session's tunnels.
 */
public class RTSOptions {
    private boolean recordDataTun;
    private boolean recordAudioTun;

    public RTSOptions setRecordDataTun(boolean record) {
        recordDataTun = record;
        return this;
    }

    public boolean isRecordDataTun() {
        return recordDataTun;
    }

    /**
     * Recorded only where the audio tunnel's server supports it.
     */
    public RTSOptions setRecordAudioTun(boolean record) {
        recordAudioTun = record;
        return this;
    }

    public boolean isRecordAudioTun() {
        return recordAudioTun;
    }
}
