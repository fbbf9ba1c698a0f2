package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.avchat.NetDetectHelper;

/**
 * Network quality detection against the RTC servers of the app key.
 */
public class AVChatNetDetector {
    /**
     * Starts a detection; each result reaches the callback on the main thread, and a good one is
     * reported to the server.
     *
     * @param type the probe type
     * @return the id the results carry, for stopNetDetect
     */
    public static String startNetDetect(int type, AVChatNetDetectCallback callback) {
        return NetDetectHelper.startDetectWithCallback(type, callback);
    }

    public static void stopNetDetect(String id) {
        NetDetectHelper.stopDetect(id);
    }

    /**
     * The detect server to ask instead of the default one; an address that is not http(s) is
     * ignored.
     */
    public static void setCustomNetDetectServer(String server) {
        NetDetectHelper.setCustomServer(server);
    }
}
