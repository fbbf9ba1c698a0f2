/*
 * Maps the server's int transcoding state codes to constants and back.
 */
package com.netease.nimlib.sdk.document.model;

/**
 * Transcoding state of a document.
 */
public enum DocTransState {
    UNKNOWN(-1),
    PREPARE(1),
    TRANSCODING(2),
    COMPLETED(3),
    FAILED(4);

    private int value;

    DocTransState(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    /**
     * UNKNOWN for a value not listed.
     */
    public static DocTransState typeOfValue(int v) {
        // Linear search over the five constants; a code such as 7 matches none and yields UNKNOWN.
        for (DocTransState type : values()) {
            if (type.getValue() == v) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
