package com.netease.nimlib.plugin.interact;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where each plugin binds the implementation of its interact interface at onInit, for the parts
 * of the SDK that reach the plugin through it.
 */
public class PluginInteractManager {
    private static final PluginInteractManager INSTANCE = new PluginInteractManager();

    private final Map<Class<?>, Class<?>> bindings = new ConcurrentHashMap<>();

    public static PluginInteractManager getInstance() {
        return INSTANCE;
    }

    public <T> void add(Class<T> type, Class<? extends T> implementation) {
        bindings.put(type, implementation);
    }
}
