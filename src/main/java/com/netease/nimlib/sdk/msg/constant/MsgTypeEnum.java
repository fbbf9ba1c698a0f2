package com.netease.nimlib.sdk.msg.constant;

/**
 * The type of a message, as its int value travels in the message.
 */
public enum MsgTypeEnum {
    /**
     * A notification: its attachment is a JSON {"id": NotificationType value, "data": {...}}.
     */
    notification(5);

    private final int value;

    MsgTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
