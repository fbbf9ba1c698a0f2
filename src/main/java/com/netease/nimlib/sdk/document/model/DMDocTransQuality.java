package com.netease.nimlib.sdk.document.model;

/**
 * Quality of a document's transcoded page images.
 */
public enum DMDocTransQuality {
    UNKNOWN(-1),
    HIGH(1),
    MEDIUM(2),
    LOW(3);

    private int value;

    DMDocTransQuality(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    /**
     * UNKNOWN for a value not listed.
     */
    public static DMDocTransQuality typeOfValue(long v) {
        for (DMDocTransQuality type : values()) {
            if (type.getValue() == v) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
