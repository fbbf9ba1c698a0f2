/*
 * Maps integer signalling event codes to enum constants, and retrieval scans all constants in
 * order and returns the first whose code matches.
 */
package com.netease.nimlib.sdk.avsignalling.constant;

import java.io.Serializable;

public enum SignallingEventType implements Serializable {
    //未定义
    UN_KNOW(-1),
    // 频道关闭
    CLOSE(1),
    // 加入频道
    JOIN(2),
    // 邀请用户
    INVITE(3),
    // 取消邀请
    CANCEL_INVITE(4),
    // 拒绝邀请
    REJECT(5),
    // 接受邀请
    ACCEPT(6),
    // 离开频道
    LEAVE(7),
    // 控制事件
    CONTROL(8),
    ;

    private int value;

    SignallingEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SignallingEventType retrieval(int type) {
        for (SignallingEventType typeEnum : SignallingEventType.values()) {
            if (typeEnum.getValue() == type) {
                return typeEnum;
            }
        }
        // Codes that match no constant, such as 0 or 9, land here, since codes run from 1 to 8
        // plus -1 for UN_KNOW.
        return UN_KNOW;
    }
}
