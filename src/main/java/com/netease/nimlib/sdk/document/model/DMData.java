package com.netease.nimlib.sdk.document.model;

import java.util.List;

/**
 * A document the server transcoded into page images.
 */
public interface DMData {
    String getDocId();

    String getDocName();

    /**
     * Start of the page image URLs; see getTransCodedUrl.
     */
    String getUrlPrefix();

    long getDocSize();

    DocTransFileType getDocType();

    DocTransState getTransStat();

    DocTransImageType getTransType();

    long getTransSize();

    int getPageNum();

    String getExtra();

    /**
     * The page image info of each quality the document was transcoded in.
     */
    List<DMPicInfo> getPicInfoList();

    /**
     * The page image info of that quality; null when the document has none.
     */
    DMPicInfo getTransCodedImageInfo(DMDocTransQuality quality);

    /**
     * The URL of a page's image in that quality.
     *
     * @param pageNumber from 1 to getPageNum()
     */
    String getTransCodedUrl(int pageNumber, DMDocTransQuality quality);
}
