/*
 * Receives each debug event of type T fired through the bridge it observes.
 */
package com.netease.nrtc.debug;

public interface NRtcDebugObserver<T> {
    void onNRtcDebugEvent(T event);
}
