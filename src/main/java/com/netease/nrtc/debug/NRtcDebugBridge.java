package com.netease.nrtc.debug;

/**
 * Lets an app's debug tools talk to the engine's parts: observers register per event class and
 * receive each fired event of that class.
 */
public interface NRtcDebugBridge {
    <T extends NRtcDebugEvent> void observe(Class<T> clazz, NRtcDebugObserver<T> observer);

    void clear();

    <T extends NRtcDebugEvent> void fireEvent(T event);
}
