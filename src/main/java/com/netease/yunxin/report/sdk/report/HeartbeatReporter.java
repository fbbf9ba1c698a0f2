/*
 * Sends heartbeat events one at a time as soon as they are added, using a single
 * HeartbeatEventTracker. Each event goes out as its own request with the common block, and a
 * failure is retried per event on the handler with that event's own backoff, reposting the same
 * JSON. report keeps pulling available events until the tracker returns none.
 */
package com.netease.yunxin.report.sdk.report;

import android.os.Handler;
import android.util.Log;

import com.netease.yunxin.report.util.HttpRequester;
import com.netease.yunxin.report.util.ReportLogger;
import com.netease.yunxin.report.sdk.ReportComponent;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;
import com.netease.yunxin.report.sdk.tracker.HeartbeatEventTracker;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class HeartbeatReporter extends AbsEventReport {

    private static final String TAG = "HeartbeatReporter";
    private HeartbeatEventTracker heartbeatTracker;

    public HeartbeatReporter(Handler handler, File cacheDir, ReportComponent reportComponent) {
        super(handler, cacheDir, reportComponent);
    }

    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    public void addEvent(AbsEvent event) {
        if (released) return;
        if (event == null) return;
        // Until setupTrackers has supplied a tracker, events are dropped.
        if (heartbeatTracker == null) return;
        heartbeatTracker.addEvent(event);
        report();

    }

    @Override
    protected void report() {
        // 心跳协议的上报数据格式和普通的定时上报不同，
        if (heartbeatTracker == null) return;
        HttpRequester.HttpResponse result = null;
        AbsEvent event = null;
        JSONObject json = null;
        try {
            event = heartbeatTracker.getAvailableEvent();
            if (event == null) return;
            // The event's own JSON is sent directly under the tracker's event name, not wrapped in
            // an "event" object as in the base report.
            JSONObject entityJson = event.toJson();
            if (entityJson == null) {
                return;
            }
            JSONObject commonJson = createCommonJson();
            json = new JSONObject();
            json.putOpt("common", commonJson);
            json.put(heartbeatTracker.eventName(), entityJson);

            result = httpPost(json);
        } catch (Exception e) {
            e.printStackTrace();
            ReportLogger.e(reportComponent.getSdkType(), logTag(), "reporter exception : " + Log.getStackTraceString(e));
        }
        // A thrown exception leaves result null, which counts as a failure and schedules a retry
        // if the JSON had already been built.
        checkHeartbeatReportResult(false, result, event, json);
        /**
         *  每次成功或者最终失败了，都继续发，直到没有可以发送的event
         */
        report();
    }

    private void checkHeartbeatReportResult(boolean isRetry, HttpRequester.HttpResponse result, AbsEvent event, JSONObject json) {
        // Nothing was sent, so there is nothing to log or retry.
        if (event == null || json == null) return;

        int bodyLength = json.toString().length();
        ReportLogger.i(reportComponent.getSdkType(), logTag(), "reporter, len : " + bodyLength + ", is retry : " + isRetry + " , result : "
                + (result != null ? result.toString() : " null "));
        if (!needRetry(result)) {
            return;
        }
        // Counting comes before the limit check: with the default limit of 3, the fourth failure
        // ends retries, so nextRetryTime sees counts 1 to 3.
        event.markRetry();
        if (event.retryUseUp()) {
            return;
        }


        // With the base backoff, counts 1, 2 and 3 give delays of 2.5–10 s, 10–20 s and 20–40 s.
        int nextRetryTime = event.nextRetryTime();
        boolean postRet = handler.postDelayed(() -> {
            // The retry reposts the stored JSON, so its common block, including its time, is the
            // one built for the first attempt.
            heartbeatRetry(event, json);
        }, nextRetryTime);
        ReportLogger.i(reportComponent.getSdkType(), logTag(), "next try : time  " + nextRetryTime + " , post ret : " + postRet);
    }

    private void heartbeatRetry(AbsEvent event, JSONObject json) {
        HttpRequester.HttpResponse result = null;
        try {
            // Exceptions are swallowed; the null result feeds back into the result check, which
            // chains the next attempt.
            result = httpPost(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkHeartbeatReportResult(true, result, event, json);
    }


    @Override
    public void setupTrackers(HashMap<Class, AbsEventTracker> trackers) {
        // Exactly one tracker is accepted; a null map skips both the check and the cast, and the
        // base class then empties its map.
        if (trackers != null && trackers.size() != 1) { //heartbeat 只支持一个事件
            throw new RuntimeException("heartbeat tracker count must be 1");
        }
        if (trackers != null) {
            // The single tracker is cast to HeartbeatEventTracker, so a tracker of any other type
            // throws ClassCastException here.
            heartbeatTracker = (HeartbeatEventTracker) trackers.values().toArray()[0];
        }
        super.setupTrackers(trackers);
    }
}
