/*
 * Counts the started activities of one application through its lifecycle callbacks and fires every
 * listener on the 0-to-1 and 1-to-0 transitions; isForeground and isBackground read the same
 * counter. init must run before the count means anything, and calling it for a different
 * application resets the count to zero.
 */
package com.netease.nimlib.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground: it is while one of its activities is started. The
 * listeners hear each change, on the main thread.
 */
class AppForegroundWatcher {
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating.
     */
    private static final List<AppForegroundWatcherCompat.Listener> listeners = new CopyOnWriteArrayList<>();
    private static Application application;
    private static int startedActivities;

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment, so listeners fire only when the count goes from 0 to 1; a second
            // activity starting when the count is 1 notifies no one.
            if (startedActivities++ == 0) {
                for (AppForegroundWatcherCompat.Listener listener : listeners) {
                    listener.onForeground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The guard keeps a stop without a counted start, such as one for an activity started
            // before init, from driving the count negative; only the step from 1 to 0 notifies.
            if (startedActivities > 0 && --startedActivities == 0) {
                for (AppForegroundWatcherCompat.Listener listener : listeners) {
                    listener.onBackground();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Watches the activities of the context's application from now on; a later call for another
     * application watches that one instead.
     */
    static synchronized void init(Context context) {
        Application app = (Application) context.getApplicationContext();
        // Same application again: the callbacks and the count stay as they are.
        if (app == application) {
            return;
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
        application = app;
        // Activities already started in the new application are not counted, so it reports
        // background until the next start.
        startedActivities = 0;
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    static void addListener(AppForegroundWatcherCompat.Listener listener) {
        // Each listener is held once; adding it again is ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static void removeListener(AppForegroundWatcherCompat.Listener listener) {
        listeners.remove(listener);
    }

    static boolean isForeground() {
        return startedActivities > 0;
    }

    static boolean isBackground() {
        return startedActivities == 0;
    }
}
