package com.netease.nimlib.rts.internal;

/**
 * What the data tunnel reports. onData runs on the tunnel's thread, the others on the engine's
 * handler thread.
 */
public interface RtsEngineListener {
    void onConnected();

    void onConnectError(int code);

    /**
     * The tunnel's answer to the login: 200, or the error.
     */
    void onAuthResult(int code, String recordId, String desc);

    void onUserJoin(long uid);

    void onUserLeave(long uid, int reason);

    void onDisconnectServer();

    void onData(byte[] data, int length, long timestamp, long senderUid);
}
