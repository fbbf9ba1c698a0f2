package com.netease.nimlib.mixpush;

import java.util.Map;

/**
 * Tells the SDK's own notifications from the app's.
 */
public class MixPushUtils {
    /** The IM server marks each notification it pushes with "nim":"1". */
    public static boolean isNimMessage(Map<String, String> extras) {
        return extras != null && "1".equals(extras.get("nim"));
    }
}
