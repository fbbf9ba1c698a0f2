/*
 * Installs a process-wide default uncaught exception handler that queues a CrashEvent with the
 * stack text, then passes the exception to the handler that was set before. stop puts that earlier
 * handler back. Both methods lock the class, and start does nothing again until stop has run.
 */
package com.netease.nrtc.event.crash;

import android.content.Context;
import android.util.Log;

import com.netease.nrtc.ReportInitializer;

/**
 * Reports uncaught exceptions of the app process, then hands them to the previous handler.
 */
public class CrashCatcher {
    private static Thread.UncaughtExceptionHandler previous;
    private static boolean started;

    public static synchronized void start(Context context, String appId) {
        if (started) {
            return;
        }
        started = true;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // Captured in a local so the lambda keeps delegating to it even after stop clears the
        // static field.
        Thread.UncaughtExceptionHandler chained = previous;
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // The event is queued before delegating, because the previous handler may end the
            // process.
            ReportInitializer.addEvent(new CrashEvent(appId, Log.getStackTraceString(error)));
            if (chained != null) {
                chained.uncaughtException(thread, error);
            }
        });
    }

    public static synchronized void stop() {
        if (started) {
            // Restores the saved handler even if some other code has replaced ours since start.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            previous = null;
            started = false;
        }
    }
}
