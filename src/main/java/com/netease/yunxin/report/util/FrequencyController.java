package com.netease.yunxin.report.util;

import android.os.SystemClock;

import com.netease.yunxin.report.sdk.event.AbsFrequencyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets through at most times() events of one tag in each period() seconds.
 */
public class FrequencyController {

    /** tag -> {window start, events let through in the window} */
    private final Map<String, long[]> windows = new HashMap<>();

    /**
     * 0 when the event may go; when throttled, minus the milliseconds until its window reopens.
     */
    public synchronized long checkFrequency(AbsFrequencyEvent event) {
        if (event.isDisableFrequency()) {
            return 0;
        }
        long now = SystemClock.elapsedRealtime();
        long period = event.period() * 1000L;
        long[] window = windows.get(event.tag());
        if (window == null || now - window[0] >= period) {
            window = new long[]{now, 0};
            windows.put(event.tag(), window);
        }
        if (window[1] >= event.times()) {
            return -Math.max(1, window[0] + period - now);
        }
        window[1]++;
        return 0;
    }
}
