/*
 * Components are kept one per sdkType, so registering a second component of the same type replaces
 * the first for logging. Lookups take the class lock, but the callback runs outside it, so a slow
 * LogCallback does not block register, unregister or other loggers.
 */
package com.netease.yunxin.report.util;

import android.util.Log;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.report.sdk.ReportComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands report SDK log lines to the LogCallback of the component registered for their sdkType;
 * without one they go to Trace.
 */
public class ReportLogger {

    private static final Map<String, ReportComponent> COMPONENTS = new HashMap<>();

    public static synchronized void register(ReportComponent component) {
        COMPONENTS.put(component.getSdkType(), component);
    }

    public static synchronized void unregister(ReportComponent component) {
        // Removes the entry only while it still maps to this component, so unregistering a
        // replaced component leaves the newer one in place.
        COMPONENTS.remove(component.getSdkType(), component);
    }

    public static void info(String sdkType, String tag, String msg) {
        log(sdkType, Log.INFO, tag, msg);
    }

    public static void error(String sdkType, String tag, String msg) {
        log(sdkType, Log.ERROR, tag, msg);
    }

    public static void i(String sdkType, String tag, String msg) {
        info(sdkType, tag, msg);
    }

    public static void e(String sdkType, String tag, String msg) {
        error(sdkType, tag, msg);
    }

    private static void log(String sdkType, int priority, String tag, String msg) {
        ReportComponent component;
        synchronized (ReportLogger.class) {
            component = COMPONENTS.get(sdkType);
        }
        if (component != null && component.getLogCallback() != null) {
            component.getLogCallback().log(priority, tag, msg);
        } else if (priority == Log.ERROR) {
            Trace.e(tag, msg);
        } else {
            Trace.i(tag, msg);
        }
    }
}
