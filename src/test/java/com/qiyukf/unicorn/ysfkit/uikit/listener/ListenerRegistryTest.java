/*
 * Checks that a listener added to ListenerRegistry hears "foreground" when an activity comes up
 * and "background" when it stops, and hears nothing once removed.
 */
package com.qiyukf.unicorn.ysfkit.uikit.listener;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.qiyukf.unicorn.ysfkit.uikit.UiKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerRegistryTest {

    @Test
    public void dispatcherDeliversForegroundAndBackgroundUntilRemoved() {
        List<String> events = new ArrayList<>();
        ListenerDispatcher.Listener listener = new ListenerDispatcher.Listener() {
            @Override
            public void onForeground() {
                events.add("foreground");
            }

            @Override
            public void onBackground() {
                events.add("background");
            }
        };
        // Removing a listener that was never added must pass without throwing.
        ListenerRegistry.removeListener(listener);

        // UiKit is initialised with a null provider before the listener is added.
        UiKit.init(RuntimeEnvironment.getApplication(), null);
        ListenerRegistry.addListener(listener);
        // setup() runs create, start and resume, which should yield "foreground"; stop() should
        // then yield "background".
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.stop();
        assertEquals(List.of("foreground", "background"), events);

        ListenerRegistry.removeListener(listener);
        // After removal, another start and stop must leave the list at its two entries.
        controller.start().stop();
        assertEquals(2, events.size());
    }
}
