/*
 * Pairs each call type with an integer code (-1 unknown, 1 audio, 2 video) and converts a code
 * back by linear search.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * 音视频通话类型
 */
public enum AVChatType {

    /**
     * 未知类型
     */
    UNKNOWN(-1),

    /**
     * Audio
     */
    AUDIO(1),

    /**
     * Video
     */
    VIDEO(2),;

    private int value;

    AVChatType(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    public static AVChatType typeOfValue(int v) {
        for (AVChatType type : values()) {
            if (type.getValue() == v) {
                return type;
            }
        }

        // Unmatched codes, such as 0 or 3, yield UNKNOWN, never null.
        return UNKNOWN;
    }
}
