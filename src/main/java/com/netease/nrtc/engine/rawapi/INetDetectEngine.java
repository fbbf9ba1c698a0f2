package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.NetDetector;

import java.util.Set;

/**
 * Network quality detection, independent of any engine instance. Results come back on the main
 * thread, one per probe task.
 */
public class INetDetectEngine {
    private INetDetectEngine() {
    }

    public static void setCustomNetDetectServer(String url) {
        NetDetector.getInstance().setDetectUrl(url);
    }

    /**
     * Asks the detect server for its TURN and proxy addresses under appKey and probes them.
     *
     * @return the uuid the results carry, for {@link #stopNetDetect(String)}
     */
    public static String startNetDetect(Context context, String appKey, String logDir, int type,
                                        int timeout, IRtcNetDetectHandler handler) {
        NetDetector detector = init(context, appKey, logDir);
        return detector.startDetect(appKey, type, timeout, handler);
    }

    /** Probes the given addresses once each with one task type. */
    public static void startNetDetect(Context context, String logDir, IRtcNetDetectHandler handler,
                                      Set<String> addresses, int type, int flag, int timeout) {
        init(context, null, logDir).startDetectForType(addresses, type, timeout, flag, handler);
    }

    /** Probes each TURN address through each proxy, for every type, loopCount times. */
    public static void startNetDetect(Context context, String logDir, IRtcNetDetectHandler handler,
                                      Set<String> turnAddresses, Set<String> proxyAddresses,
                                      Set<Integer> types, int timeout, int loopCount) {
        init(context, null, logDir).startDetectTasks(turnAddresses, proxyAddresses, types, timeout,
                loopCount, handler);
    }

    public static void stopNetDetect(String uuid) {
        NetDetector.getInstance().cancelTask(uuid);
    }

    private static NetDetector init(Context context, String appKey, String logDir) {
        NetDetector detector = NetDetector.getInstance();
        detector.initialize(context.getApplicationContext(), appKey, logDir);
        return detector;
    }
}
