/*
 * Estimates the incoming frame rate from a rolling window of frame arrival times and decides,
 * frame by frame, whether to drop a frame so the passed rate approaches a target. onFrame records
 * each arrival, refreshes the estimate and may log. A caller then asks shouldDrop and reports
 * drops through onDroppedByFps or onDroppedByBuffer, which only feed the periodic log. Counters
 * used by the log share one lock, and the log interval grows over time.
 */
package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.atomic.AtomicInteger;

public class FpsController {

    private final String tag;
    private final Object lock;

    private long dropBufferCount;
    private long dropFpsCount;
    private int reportCount;

    /**
     * Defaults to 15; setTargetFps ignores non-positive values, so it stays above zero.
     */
    private AtomicInteger targetFps;
    /**
     * Frames passed since the last drop in the light branch, where the excess is under half the
     * input rate.
     */
    private int skipCount;
    /**
     * Consecutive frames dropped in the heavy branch, where the excess is at least half the input
     * rate.
     */
    private int holdCount;
    /**
     * Carry added to the next excess: the remainder after a pass in the heavy branch, or a small
     * negative value after a drop in the light branch.
     */
    private int adjustCredit;
    /**
     * Multiplies reportInterval; maybeReport raises it after every second report.
     */
    private int reportMultiplier = 1;

    private int traceId = -1;

    private long inputCount;

    /**
     * 实际输入帧率的计算
     */
    private long[] frameTimes;

    /**
     * Refreshed by updateMeasuredFps; it is zero when no earlier frame arrived in the last two
     * seconds.
     */
    private float measuredFps;
    private static final int frameTimeRecordSize = 90;

    /**
     * 日志间隔,单位毫秒
     */
    private long lastReportTime;
    private static final long reportInterval = 20000L;


    public FpsController(String tag) {
        this.lock = new Object();
        this.reportCount = 0;
        this.lastReportTime = 0;
        this.inputCount = 0;
        this.dropBufferCount = 0;
        this.dropFpsCount = 0;
        this.tag = "VideoFpsController-" + tag;
        this.targetFps = new AtomicInteger(15);
        this.frameTimes = new long[frameTimeRecordSize];
    }

    public void setTargetFps(int targetFps) {
        Trace.i(tag, traceId, "set target frame rate:" + targetFps);
        if (targetFps > 0) {
            this.targetFps.set(targetFps);
        }
    }

    /**
     * 捕捉到一帧
     */
    public void onFrame() {
        synchronized (lock) {
            inputCount++;
        }
        // Milliseconds since boot despite the name; every age and span in this class is in ms.
        long nanos = SystemClock.elapsedRealtime();
        // Shift only once a first frame exists, so the newest arrival sits at index 0 and the
        // oldest falls off the end.
        if (frameTimes[0] != 0) {
            System.arraycopy(frameTimes, 0, frameTimes, 1, frameTimes.length - 1);
        }
        frameTimes[0] = nanos;
        updateMeasuredFps(nanos);
        maybeReport();
    }


    public boolean shouldDrop() {
        boolean discard = false;
        if (measuredFps <= 0) {
            //do nothing
            return false;
        }
        int inputFps = (int) (measuredFps + 0.5f);
        int targetFps = this.targetFps.get();
        if (targetFps <= 0) {
            // all frames are dropped
            return true;
        }
        // Input at or below the target passes every frame and leaves the drop state untouched.
        if (inputFps > targetFps) {
            int credit = adjustCredit + inputFps - targetFps;
            if (credit < 0) {
                adjustCredit = 0;
                credit = 0;
            }
            // Heavy branch: drop credit/target frames, then pass one. E.g. input 30, target 15
            // gives credit 15 and factor 1, so frames alternate drop and pass, giving 15.
            if (credit == 0 || credit * 2 >= inputFps) {
                skipCount = 0;
                int factor = credit / targetFps;
                if (holdCount >= factor) {
                    // pass
                    adjustCredit = credit % targetFps;
                    holdCount = 0;
                } else {
                    // drop frame
                    discard = true;
                    holdCount++;
                }
            } else {
                // Coming from the heavy branch, drop one frame and clear its run before counting
                // passes.
                if (holdCount != 0) {
                    // drop frame
                    holdCount = 0;
                    return true;
                }
                // Light branch: pass input/credit frames, then drop one. E.g. input 20, target 15
                // gives credit 5 and factor 4; the first run passes 4, then skipCount restarts at
                // 1, so 3 of every 4 pass, giving 15.
                int factor = inputFps / credit;
                if(skipCount < factor){
                    // pass
                    skipCount++;
                }else{
                    // drop , return to slow state in orderly manner
                    discard = true;
                    // The negative carry trims the next excess by a third of the division
                    // remainder; for input 20 and credit 5 it is 0.
                    adjustCredit = -(inputFps % credit) / 3;
                    skipCount = 1;
                }
            }

        }
        return discard;
    }

    public int getOutputFps() {
        updateMeasuredFps(SystemClock.elapsedRealtime());
        // Measured at the current time, so the estimate decays once frames stop.
        return Math.min(targetFps.get(), (int) (measuredFps + 0.5f));
    }

    public int getInputFps() {
        updateMeasuredFps(SystemClock.elapsedRealtime());
        return (int) (measuredFps + 0.5f);
    }

    public int getTargetFps(){
        return targetFps.get();
    }

    public void onDroppedByFps() {
        synchronized (lock) {
            dropFpsCount++;
        }
    }

    public void onDroppedByBuffer() {
        synchronized (lock) {
            dropBufferCount++;
        }
    }

    public void resetReportMultiplier() {
        synchronized (lock) {
            reportMultiplier = 1;
        }
    }

    public void markStart() {
        synchronized (lock) {
            lastReportTime = SystemClock.elapsedRealtime();
        }
    }

    private void updateMeasuredFps(long nowMs) {
        long[] timeStamps = frameTimes;
        int count = 0;
        int index = 1;
        // Scan for the first sample that's more than measure interval old.
        while (index < frameTimeRecordSize - 1
                && timeStamps[index] > 0
                && nowMs - timeStamps[index] <= 2000L) {
            ++count;
            ++index;
        }
        // The scan stops at the first sample older than 2 s, at an empty slot, or at index 89.
        // count is the number of in-window samples after index 0, which is also the number of
        // intervals from the oldest of them to the newest frame. E.g. with frames every 50 ms, 40
        // samples have ages 50 to 2000, so diff is 2000 and 1000*40/2000 = 20 fps.
        if (index > 1) {
            long diff = nowMs - timeStamps[index - 1];
            // A zero span, where every in-window sample shares the current millisecond, falls back
            // to 1 fps.
            measuredFps = 1F;
            if (diff > 0) {
                measuredFps = 1000F * count / diff;
            }
        } else {
            // No sample after index 0 is in the window, so the estimate is 0.
            measuredFps = count;
        }
    }

    // 输出帧率统计日志; 每输出两次, 日志间隔增加20秒
    private void maybeReport() {
        synchronized (lock) {
            long intervalElapsedMs = SystemClock.elapsedRealtime() - lastReportTime;
            // Until markStart runs, lastReportTime is 0 and the interval counts from boot. The
            // thresholds run 20 s, 20 s, 40 s, 40 s, 60 s and so on.
            if (intervalElapsedMs >= reportInterval * reportMultiplier) {
                // Rounded average rate. E.g. 600 frames over 20000 ms gives (600000 + 10000) /
                // 20000 = 30.
                int outInputFps = ((int) ((inputCount * 1000 + (intervalElapsedMs / 2)) / intervalElapsedMs));
                Trace.i(tag, traceId, "Input:" + inputCount + ", DropByBuffer:" + dropBufferCount + ", DropByFPS:" + dropFpsCount);
                Trace.i(tag, traceId, "Input Fps:" + outInputFps +
                        ", Controller In: " + getInputFps() +
                        ", Controller Out: " + getOutputFps() +
                        ", Target Fps: " + targetFps.get());
                reportCount++;
                if (reportCount % 2 == 0) {
                    reportMultiplier++;
                }
                // Counters restart so that each report covers only its own interval.
                inputCount = 0;
                dropFpsCount = 0;
                dropBufferCount = 0;
                lastReportTime = SystemClock.elapsedRealtime();
            }
        }
    }

    public void setTraceId(int traceId) {
        this.traceId = traceId;
    }
}
