/*
 * Checks that SDK init, given no login info or options, sets the foreground watcher following
 * activity lifecycles. Two activities start and then both stop, and the listener must hear exactly
 * one foreground change and one background change; once the listener is removed, a third activity
 * start must add nothing.
 */
package com.netease.nimlib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.nimlib.sdk.NIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppForegroundWatcherCompatTest {
    @Test
    public void initStartsWatchingActivitiesForTheListeners() {
        NIMClient.init(RuntimeEnvironment.getApplication(), null, null);
        List<String> changes = new CopyOnWriteArrayList<>();
        AppForegroundWatcherCompat.Listener listener = new AppForegroundWatcherCompat.Listener() {
            @Override
            public void onForeground() {
                changes.add("foreground");
            }

            @Override
            public void onBackground() {
                changes.add("background");
            }
        };
        AppForegroundWatcherCompat.addListener(listener);
        // Before any activity has started, the watcher reports the app as in the background.
        assertTrue(AppForegroundWatcherCompat.isBackground());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(AppForegroundWatcherCompat.isForeground());
        first.stop();
        second.stop();
        assertTrue(AppForegroundWatcherCompat.isBackground());
        AppForegroundWatcherCompat.removeListener(listener);
        // This activity starts after removeListener, so it must leave changes untouched, and the
        // list still holds only the two earlier entries.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("foreground", "background"), changes);
    }
}
