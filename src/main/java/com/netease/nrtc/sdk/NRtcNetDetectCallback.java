/*
 * Receives the result of one network probe: loss and round-trip figures, plus details.
 */
package com.netease.nrtc.sdk;

public interface NRtcNetDetectCallback {
    void onNetDetectResult(String uuid, int code, int loss, int rttMax, int rttMin, int rttAvg,
                           int rttMdev, String detailInfo);
}
