package com.netease.nimlib.sdk.document.model;

/**
 * Type of a transcoded document's source file.
 */
public enum DocTransFileType {
    UNKNOWN(-1),
    PPT(1),
    PPTX(2),
    PDF(3),
    DOC(4),
    DOCX(5);

    private int value;

    DocTransFileType(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    /**
     * UNKNOWN for a value not listed.
     */
    public static DocTransFileType typeOfValue(int v) {
        for (DocTransFileType type : values()) {
            if (type.getValue() == v) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
