package com.netease.nimlib.sdk.document.model;

/**
 * The page images of a document in one transcoding quality.
 */
public interface DMPicInfo {
    long getDuration();

    long getHeight();

    long getWidth();

    DMDocTransQuality getType();

    /**
     * Size of the images, in bytes.
     */
    long getSize();
}
