package com.netease.nimlib.sdk.avsignalling.constant;

public enum ChannelType {
    // 音频频道
    AUDIO(1),
    // 视频频道
    VIDEO(2),
    // 自定义频道
    CUSTOM(3);

    private int value;

    ChannelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Codes with no matching constant fall back to CUSTOM.
     */
    public static ChannelType retrieve(int value) {
        for (ChannelType type : ChannelType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return CUSTOM;
    }
}
