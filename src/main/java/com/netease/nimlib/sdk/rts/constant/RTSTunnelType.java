package com.netease.nimlib.sdk.rts.constant;

/**
 * The tunnels a session can carry: audio, on the RTC engine, and data.
 */
public enum RTSTunnelType {
    AUDIO(1),
    DATA(2);

    private final int value;

    RTSTunnelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * null for a value no type has.
     */
    public static RTSTunnelType typeOfValue(int value) {
        for (RTSTunnelType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
