package com.netease.nimlib.sdk.msg.constant;

/**
 * The type of a notification, as its int value travels in the "id" of the notification's JSON.
 */
public enum NotificationType {
    /** an id that no type has */
    undefined(-1),
    /** a call that took place, with its duration */
    NetCallBill(501),
    /** a call nobody answered */
    NetCallMiss(502),
    /** a call the callee rejected */
    NetCallReject(503);

    private final int value;

    NotificationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static NotificationType typeOfValue(int value) {
        for (NotificationType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return undefined;
    }
}
