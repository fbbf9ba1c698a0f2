/*
 * Reports tracked events in batches every 60 seconds, and sooner once the number of added events
 * passes the component's threshold. Each report, whichever path triggers it, resets the event
 * count.
 */
package com.netease.yunxin.report.sdk.report;

import android.os.Handler;
import android.os.SystemClock;

import com.netease.yunxin.report.util.ReportLogger;
import com.netease.yunxin.report.sdk.ReportComponent;
import com.netease.yunxin.report.sdk.event.AbsEvent;

import java.io.File;

public class CycleEventReporter extends AbsEventReport {
    private static final String TAG = "CycleEventReporter";
    private final static int REPORT_INTERVAL = 60 * 1000;


    private int eventCount;

    public CycleEventReporter(Handler handler, File cacheDir, ReportComponent reportComponent) {
        super(handler, cacheDir, reportComponent);
    }



    @Override
    public void startMonitor() {
        // The first cycle runs one interval after start; cycleReport then reschedules itself until
        // released.
        handler.postDelayed(()->{cycleReport();}, REPORT_INTERVAL);
    }

    private void cycleReport() {
        if (released) return;
        long time = SystemClock.elapsedRealtime();
        report();
        // Keeps start-to-start spacing at 60 s: a report taking 1500 ms schedules the next in
        // 58500 ms, and one taking longer than the interval schedules it at once.
        long nextTime = REPORT_INTERVAL - (SystemClock.elapsedRealtime() - time);
        handler.postDelayed(()->{cycleReport();}, nextTime <= 0 ? 0 : nextTime);
    }


    @Override
    public void addEvent(AbsEvent event) {
        super.addEvent(event);
        eventCount++;
        // Strictly greater, so with a threshold of 50 the 51st event since the last report
        // triggers one.
        if (eventCount > reportComponent.getEventThresholdCount()) {
            ReportLogger.i(reportComponent.getSdkType(), TAG, "event count is larger than " + reportComponent.getEventThresholdCount());
            report();
        }
    }

    @Override
    protected void report() {
        super.report();
        eventCount=0;
    }



    @Override
    protected String tag() {
        return TAG;
    }
}
