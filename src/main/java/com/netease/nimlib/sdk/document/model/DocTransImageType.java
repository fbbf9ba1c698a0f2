package com.netease.nimlib.sdk.document.model;

/**
 * Image type a document's pages are transcoded to.
 */
public enum DocTransImageType {
    UNKNOWN(-1),
    PNG(11),
    JPG(12);

    private int value;

    DocTransImageType(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    /**
     * UNKNOWN for a value not listed.
     */
    public static DocTransImageType typeOfValue(int v) {
        for (DocTransImageType type : values()) {
            if (type.getValue() == v) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
