/*
 * Two checks that accept null: a case-sensitive http or https prefix test, and a test for a null
 * or empty collection.
 */
package com.netease.nrtc.utility;

import java.util.Collection;

public class SdkInfoLogger {
    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
