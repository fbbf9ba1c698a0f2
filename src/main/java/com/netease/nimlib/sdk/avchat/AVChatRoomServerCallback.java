package com.netease.nimlib.sdk.avchat;

/**
 * The room server's answer to a room request such as setAsMainArea, on the main thread.
 */
public interface AVChatRoomServerCallback {
    void onResult(int code, String message);
}
