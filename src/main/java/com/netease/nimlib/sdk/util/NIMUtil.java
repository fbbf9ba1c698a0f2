/*
 * Null-safe emptiness check for collections: null counts as empty.
 */
package com.netease.nimlib.sdk.util;

import java.util.Collection;

public class NIMUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
