/*
 * Routes debug events to the observers registered for each exact event class, and delivers them on
 * the Android main thread. observe adds an observer to a per-class set. fireEvent looks up the set
 * for the event's runtime class and posts one runnable that notifies every observer in it. clear
 * drops all registrations.
 */
package com.netease.nrtc.debug;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NRtcDebugBridgeDevOnly implements NRtcDebugBridge {

    private Map<Class, Set<NRtcDebugObserver>> map = new ConcurrentHashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public <T extends NRtcDebugEvent> void observe(Class<T> clazz, NRtcDebugObserver<T> observer) {
        Set<NRtcDebugObserver> observers = map.get(clazz);
        if (observers == null) {
            observers = new HashSet<>();
            map.put(clazz, observers);
        }
        observers.add(observer);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public final <T extends NRtcDebugEvent> void fireEvent(T event) {
        // The lookup uses the exact runtime class, so observers registered under a superclass such
        // as NRtcDebugEvent are not notified.
        Set<NRtcDebugObserver> observers = map.get(event.getClass());
        if (observers == null) {
            return;
        }

        // The captured set is iterated only when the runnable runs on the main thread, so
        // observers added to it after fireEvent returns are notified too.
        Runnable runnable = () -> {
            for (NRtcDebugObserver<T> observer : observers) {
                observer.onNRtcDebugEvent(event);
            }
        };

        handler.post(runnable);
    }
}
