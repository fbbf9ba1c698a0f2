package com.netease.nrtc.debug;

/**
 * The bridge of release builds: nothing is observed and fired events go nowhere.
 */
public class NRtcDebugBridgeNop implements NRtcDebugBridge {
    @Override
    public <T extends NRtcDebugEvent> void observe(Class<T> clazz, NRtcDebugObserver<T> observer) {
    }

    @Override
    public void clear() {
    }

    @Override
    public <T extends NRtcDebugEvent> void fireEvent(T event) {
    }
}
