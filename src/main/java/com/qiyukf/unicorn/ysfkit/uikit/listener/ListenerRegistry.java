/*
 * Creates one shared dispatcher on the first add, using UiKit's context, so UiKit.init should run
 * first. Removing a listener before any add does nothing.
 */
package com.qiyukf.unicorn.ysfkit.uikit.listener;

import com.qiyukf.unicorn.ysfkit.uikit.UiKit;

public class ListenerRegistry {

    private static ListenerDispatcher registry;

    public static void addListener(ListenerDispatcher.Listener listener) {
        if (registry == null) {
            registry = new ListenerDispatcher(UiKit.getContext());
        }
        registry.addListener(listener);
    }

    public static void removeListener(ListenerDispatcher.Listener listener) {
        if (registry != null) {
            registry.removeListener(listener);
        }
    }

}
