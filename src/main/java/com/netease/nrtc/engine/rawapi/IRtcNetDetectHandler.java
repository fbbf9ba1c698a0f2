/*
 * Callback taking a result code and the probe result of a network detection.
 */
package com.netease.nrtc.engine.rawapi;

public interface IRtcNetDetectHandler {
    void onDetectResult(int code, RtcNetDetectResult result);
}
