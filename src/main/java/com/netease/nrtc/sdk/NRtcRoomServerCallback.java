/*
 * Receives the outcome of a room server request as a code and a message.
 */
package com.netease.nrtc.sdk;

public interface NRtcRoomServerCallback {
    void onResult(int code, String message);
}
