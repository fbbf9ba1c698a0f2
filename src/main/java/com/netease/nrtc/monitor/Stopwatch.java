/*
 * Records start and end times with SystemClock.elapsedRealtime, in milliseconds, and reports the
 * start offset from a caller-given base, the duration, and the time from base to end. Each getter
 * casts its difference to int and clamps negative results to 0. So a value read before the marks
 * it depends on, or with a base later than a mark, comes out as 0.
 */
package com.netease.nrtc.monitor;

import android.os.SystemClock;

public class Stopwatch {

    private long baseTime;
    private long startTime;
    private long endTime;

    private boolean ended = false;

    /**
     * Compared directly with elapsedRealtime readings, so it must come from the same clock.
     */
    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

    public void markStart() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void markEnd() {
        endTime = SystemClock.elapsedRealtime();
        ended = true;
    }

    public int getStartOffset() {
        int offset = (int) (startTime - baseTime);
        if (offset < 0) {
            offset = 0;
        }
        return offset;
    }

    public int getDuration() {
        int duration = (int) (endTime - startTime);
        if (duration < 0) {
            duration = 0;
        }
        return duration;
    }

    public int getTotalElapsed() {
        int total = (int) (endTime - baseTime);
        if (total < 0) {
            total = 0;
        }
        return total;
    }
}
