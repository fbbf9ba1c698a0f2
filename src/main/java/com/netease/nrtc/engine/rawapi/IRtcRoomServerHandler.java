/*
 * Callback taking a result code and a message string from a request.
 */
package com.netease.nrtc.engine.rawapi;

public interface IRtcRoomServerHandler {
    void onResult(int code, String message);
}
