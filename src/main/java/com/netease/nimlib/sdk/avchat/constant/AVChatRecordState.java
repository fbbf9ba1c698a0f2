/*
 * Maps the four call-record outcomes to the integer codes 0 to 3 and back. stateOfValue scans
 * values() in declaration order and returns the first constant whose code matches.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * 通话记录状态
 */
public enum AVChatRecordState {

    /**
     * Success
     */
    Success(0),

    /**
     * Missed
     */
    Missed(1),

    /**
     * Rejected
     */
    Rejected(2),

    /**
     * Canceled
     */
    Canceled(3),

    ;

    private int value;

    AVChatRecordState(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    public static AVChatRecordState stateOfValue(int v) {
        for (AVChatRecordState status : values()) {
            if (status.getValue() == v) {
                return status;
            }
        }

        // Any code outside 0 to 3, such as 7, falls through the loop and is reported as Success,
        // so an unknown code looks the same as a real success.
        return Success;
    }
}
