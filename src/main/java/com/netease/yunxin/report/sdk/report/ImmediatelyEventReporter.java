/*
 * Reporter that flushes on every addEvent: plain events are reported at once, while a file event
 * waits until onFileUploadSuccess is called for it.
 */
package com.netease.yunxin.report.sdk.report;

import android.os.Handler;

import com.netease.yunxin.report.sdk.ReportComponent;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.event.AbsFileEvent;

import java.io.File;

/**
 * Reports each event as soon as it arrives; a file event as soon as its file is uploaded.
 */
public class ImmediatelyEventReporter extends AbsEventReport {
    private static final String TAG = "ImmediatelyEventReporter";

    public ImmediatelyEventReporter(Handler handler, File cacheDir, ReportComponent reportComponent) {
        super(handler, cacheDir, reportComponent);
    }

    @Override
    public void addEvent(AbsEvent event) {
        // super.addEvent runs first, so the base class has the event before report() is called.
        super.addEvent(event);
        if (!(event instanceof AbsFileEvent)) {
            report();
        }
    }

    @Override
    protected void onFileUploadSuccess(AbsFileEvent fileEvent) {
        report();
    }

    @Override
    protected String tag() {
        return TAG;
    }
}
