package com.netease.nimlib.sdk.avchat;

/**
 * One result of a network detection; code 200 is a finished probe.
 */
public interface AVChatNetDetectCallback {
    void onDetectResult(String id, int code, int loss, int rttMax, int rttMin, int rttAvg, int mdev, String detailInfo);
}
