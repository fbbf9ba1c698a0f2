/*
 * Collects events into per-class trackers and posts them as one JSON batch to the configured
 * server, while file events are zipped and uploaded through the NOS facade before their URL is
 * reported. addEvent routes an event to the tracker registered for its exact class and starts any
 * pending file upload; subclasses decide when report runs. After each post, checkRetry marks every
 * tracker and, on failure, schedules another report at the smallest tracker delay; file failures
 * schedule uploadAllFile the same way. Both schedules go through postNextTask on the shared
 * handler, which drops a retry landing within 10 s of one already queued.
 */
package com.netease.yunxin.report.sdk.report;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.UploadCallback;
import com.netease.yunxin.report.util.FileUtils2;
import com.netease.yunxin.report.util.HttpRequester;
import com.netease.yunxin.report.util.ReportLogger;
import com.netease.yunxin.report.sdk.ReportComponent;
import com.netease.yunxin.report.sdk.ReportManager;
import com.netease.yunxin.report.sdk.event.AbsEvent;
import com.netease.yunxin.report.sdk.event.AbsFileEvent;
import com.netease.yunxin.report.sdk.tracker.AbsEventTracker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsEventReport {

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_KEY_APP_KEY = "appkey";
    private static final String HEADER_PLATFORM = "platform";
    private static final String HEADER_SDK_VERSION = "sdkver";
    private static final String HEADER_SDK_TYPE = "sdktype";
    private static final String HEADER_ENCODING = "Content-Encoding";

    private static final String UTF_8= "UTF-8";

    private static final String CODE_KEY= "code";

    /**
     * Set by release and cleared by startMonitor; while true, addEvent ignores new events.
     */
    protected boolean released;
    protected Handler handler;
    private String sessionId = null;
    protected ReportComponent reportComponent;

    /**
     * Pending retry tasks keyed by planned execution time in elapsedRealtime milliseconds, so
     * postNextTask can spot near-duplicates; report retries and file retries are tracked apart.
     */
    private LongSparseArray<RetryTask> retryReportTasks = new LongSparseArray<>();
    private LongSparseArray<RetryTask> retryFileTasks = new LongSparseArray<>();

    private String mServer;

    public void startMonitor() {
        released = false;
        // Clears every tracker so monitoring restarts with no leftover events.
        for (Map.Entry<Class, AbsEventTracker> entry : trackerMap.entrySet()) {
            entry.getValue().clear();
        }
    }

    private File zipDir;

    AbsEventReport(Handler handler, File cacheDir, ReportComponent reportComponent) {
        this.handler = handler;
        this.reportComponent = reportComponent;
        this.zipDir = cacheDir;
        this.mServer = reportComponent.getServer();

        //init nos sdk
        NosComponent component = new NosComponent.Builder(reportComponent.getContext() ,reportComponent.getAppKey())
                .build();
        // Configures the upload facade that uploadFile relies on.
        NosFacade.setupOnce(component, false);
    }

    protected HashMap<Class, AbsEventTracker> trackerMap = new HashMap<>();

    protected abstract String tag();

    public void addEvent(final AbsEvent event) {
        if (event == null) return;
        if (released) return;
        // Lookup is by exact runtime class, so an event whose class was not passed to
        // setupTrackers is logged and dropped.
        AbsEventTracker tracker = trackerMap.get(event.getClass());
        if (tracker == null) {
            ReportLogger.e(reportComponent.getSdkType(), tag(), "cannot find trace , event : " + event);
            return;
        }
        tracker.addEvent(event);
        // Only file events with no URL yet go on to zip and upload; all others return at once.
        uploadFile(event);
    }

    /**
     * 开启文件发送
     */
    private void uploadFile(AbsEvent absEvent) {
        if (!(absEvent instanceof AbsFileEvent)) return;
        final AbsFileEvent fileEvent = (AbsFileEvent) absEvent;
        if (fileEvent.fileUploaded()) return;
        // False means no zip is available; when zipping throws, tryZipFile has already scheduled a
        // retry.
        if (!tryZipFile(fileEvent)) return;
        final String zipPath = fileEvent.getZipFile().getAbsolutePath();
        NosFacade.uploadSync(reportComponent.getSdkType(), reportComponent.getSdkVersion(),
                zipPath, zipPath, null, new UploadCallback() {
                    @Override
                    public void onProgress(Object context, long current, long total) {

                    }

                    @Override
                    public void onFailure(Object context, int code, String errorMessage) {
                        ReportLogger.e(reportComponent.getSdkType(), logTag(), "file upload failed , event : " +
                                fileEvent.getClass().getSimpleName() +
                                ", code : " + code + ", response : " + errorMessage
                        );
                        onFileUploadFail(fileEvent);
                    }

                    @Override
                    public void onSuccess(Object context, String url) {
                        // Storing the URL makes fileUploaded true, so later retries skip this
                        // event and its toJson now carries the URL.
                        fileEvent.setFileUrl(url);
                        //删除压缩文件
                        fileEvent.getZipFile().delete();
                        // The zip is always removed after success; the origin files are removed
                        // only when the event opts in through deleteOriginFile.
                        if (fileEvent.deleteOriginFile()){
                            List<String> originFiles = fileEvent.getOriginFiles();
                            if (originFiles!=null && !originFiles.isEmpty()){
                                for (String originFile : originFiles) {
                                    FileUtils2.deleteFile(new File(originFile));
                                }
                            }
                        }
                        onFileUploadSuccess(fileEvent);
                    }

                    @Override
                    public void onCanceled(Object context) {
                    }
                }
        );
    }

    protected void onFileUploadSuccess(AbsFileEvent fileEvent) {

    }

    /**
     * Counts the failure on the event, then schedules uploadAllFile at the shortest file delay
     * among the trackers.
     */
    protected void onFileUploadFail(AbsFileEvent fileEvent) {
        fileEvent.markFileRetry();
        markNextRetryFile();
    }

    protected void report() {
        Object entityJson;
        HttpRequester.HttpResponse result = null;
        JSONObject json = null;
        int bodyLength = -1;
        try {
            entityJson = createEntityJson();
            JSONObject commonJson = createCommonJson();

            // With no tracker output the method returns here, so nothing is posted, logged or
            // marked for retry.
            if (entityJson == null) return;
            json = new JSONObject();
            // Body shape: {"common": {...}, "event": {eventName: events, ...}}.
            json.putOpt("common", commonJson);
            json.put("event", entityJson);
            String bodyRawString = json.toString();

            bodyLength = bodyRawString.length();
            result = httpPost(json);
        } catch (Exception e) {
            // Any failure before the post completes leaves result null, which needRetry treats as
            // a failed post.
            e.printStackTrace();
            ReportLogger.e(reportComponent.getSdkType(), logTag(), "reporter exception : " + Log.getStackTraceString(e));
        }

        ReportLogger.i(reportComponent.getSdkType(), logTag(), "reporter, len : " + bodyLength + " , result :" + (result != null ? result.toString() : " null ") );
        // Runs after both success and failure so every tracker learns the outcome of this batch.
        checkRetry(result);
    }

    protected HttpRequester.HttpResponse httpPost(JSONObject json) throws Exception {
        Map<String, String> headers=new HashMap<>();
        headers.put(HEADER_CONTENT_TYPE,"application/json;charset=utf-8");
        headers.put(HEADER_KEY_APP_KEY, reportComponent.getAppKey());
        headers.put(HEADER_SDK_TYPE, reportComponent.getSdkType());
        headers.put(HEADER_SDK_VERSION, reportComponent.getSdkVersion());
        headers.put(HEADER_PLATFORM,"Android");
        // The body handed to HttpRequester below is the UTF-8 encoding of the JSON text.
        headers.put(HEADER_ENCODING, "gzip");

        HttpRequester.HttpResponse response= HttpRequester.post(mServer, headers, json.toString().getBytes(UTF_8));
        return response;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setupTrackers(HashMap<Class, AbsEventTracker> trackers) {
        trackerMap.clear();
        if (trackers != null) {
            trackerMap.putAll(trackers);
        }
    }

    public void release() {
        // Sends whatever is pending one last time before marking released, which blocks further
        // addEvent calls.
        report();
        released = true;
    }

    JSONObject createCommonJson() throws JSONException {
        // A custom assembler replaces the whole default common block.
        if (reportComponent.getAssembler() != null) {
            return reportComponent.getAssembler().createCommonJson();
        }
        JSONObject json = new JSONObject();
        json.put("ver", "2.0");
        json.put("sdk_type", reportComponent.getSdkType());
        ReportManager reportManager = ReportManager.getInstance(reportComponent.getSdkType());
        // Prefers the manager's event timestamp for this SDK type and falls back to the device
        // clock when no manager exists.
        json.put("time", reportManager != null ? reportManager.getEventTimestamp() : System.currentTimeMillis());
        if (sessionId != null) {
            json.put("session_id", sessionId);
        }
        json.put("device_id", reportComponent.getDeviceID());
        return json;
    }

    /**
     * 返回是否需要重试
     */
    boolean needRetry(HttpRequester.HttpResponse result) {
        boolean needRetry = true;
        // No response, or a response with no body, counts as a failure.
        if (result == null || result.body == null) {
            return true;
        }
        try {
            JSONObject bodyJson = new JSONObject(result.body);
            // Only a JSON body whose code is 200 counts as success; a missing code reads as 0, and
            // a body that is not JSON keeps the default true.
            needRetry = bodyJson.optInt(CODE_KEY) != 200;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return needRetry;
    }

    private void uploadAllFile() {
        for (Map.Entry<Class, AbsEventTracker> entry : trackerMap.entrySet()) {
            AbsEventTracker eventTracker = entry.getValue();
            // Retries every file event the trackers still report as needing upload, not just the
            // one that failed.
            List<AbsFileEvent> fileEvents = eventTracker.findAllNeedUploadFileEvent();
            for (AbsFileEvent fileEvent : fileEvents) {
                uploadFile(fileEvent);
            }
        }
    }

    private boolean tryZipFile(AbsFileEvent fileEvent) {
        // An earlier zip is reused, so a retry after a failed upload does not zip again.
        if (fileEvent.zipFileExists()){
            return true;
        }
        List<String> files = fileEvent.getOriginFiles();
        if (files == null || files.isEmpty()) {
            // A file event with no origin files throws instead of being retried.
            throw new RuntimeException("try upload file  , but the event not set files");
        }
        File zipFile = createZipFile(fileEvent);
        try {
            FileUtils2.zipFiles(files, zipFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            // A zip failure counts as a file failure and schedules a retry; a zip that did not
            // appear without an exception returns false with no retry scheduled.
            onFileUploadFail(fileEvent);
            return false;
        }
        if (zipFile.exists()) {
            fileEvent.setZipFile(zipFile);
            return true;
        }
        return false;
    }

    private File createZipFile(AbsFileEvent fileEvent) {
        if (!zipDir.exists()) {
            zipDir.mkdirs();
        }
        // Example name: 12345_987654.zip, from the event's hash code and uptime in milliseconds,
        // so repeated zips of one event get distinct names.
        String zipFileName = fileEvent.hashCode() + "_" +SystemClock.elapsedRealtime() + ".zip";
        return new File(zipDir, zipFileName);
    }

    private void checkRetry(HttpRequester.HttpResponse result) {
        boolean needRetry = needRetry(result);
        for (Map.Entry<Class, AbsEventTracker> entry : trackerMap.entrySet()) {
            // Each tracker is told whether the batch failed, so it can update its events' retry
            // state.
            entry.getValue().markRetry(needRetry);
        }
        if (needRetry) {
            markNextRetryReport();
        }
    }

    private Object createEntityJson() throws JSONException {
        JSONObject json = new JSONObject();
        boolean hasJson = false;
        for (Map.Entry<Class, AbsEventTracker> entry : trackerMap.entrySet()) {
            AbsEventTracker tracker = entry.getValue();
            Object eventsJson = tracker.toJson();
            if (eventsJson != null) {
                json.put(tracker.eventName(), eventsJson);
                hasJson = true;
            }
        }
        if (hasJson){
            return json;
        }
        return null;
    }

    protected String logTag() {
        return tag() + "_AbsEventReport";
    }

    /**
     * 对于批量上报的事件，在上报失败时需要设置重试时间
     * 以参与的事件中最小值为准
     */
    private void markNextRetryReport() {
        // The earliest delay wins, so no participating event waits longer than its own backoff;
        // Integer.MAX_VALUE remains only when no tracker gives a smaller delay, as with no
        // trackers.
        int min = Integer.MAX_VALUE;
        for (Map.Entry<Class, AbsEventTracker> e : trackerMap.entrySet()) {
            int time = e.getValue().nextRetryTime();
            if (min > time) {
                min = time;
            }
        }
        if (min == Integer.MAX_VALUE) {//没有
            return;
        }
        if (postNextTask(min, retryReportTasks, () -> report())) {
            ReportLogger.i(reportComponent.getSdkType(), logTag(), "mark next retry report: " + min);
        } else {
            ReportLogger.i(reportComponent.getSdkType(), logTag(), "not need post next retry report : " + min);
        }
    }

    private void markNextRetryFile() {
        int min = Integer.MAX_VALUE;
        for (Map.Entry<Class, AbsEventTracker> e : trackerMap.entrySet()) {
            int time = e.getValue().nextRetryFileTime();
            if (min > time) {
                min = time;
            }
        }
        if (min == Integer.MAX_VALUE) {//没有
            return;
        }
        if (postNextTask(min, retryFileTasks, () -> uploadAllFile())) {
            ReportLogger.i(reportComponent.getSdkType(), logTag(), "mark next retry file upload : " + min);
        } else {
            ReportLogger.i(reportComponent.getSdkType(), logTag(), "not need post next retry file upload : " + min);
        }
    }

    /**
     * 已有执行时间相近（10s内）的任务时不再重复投递
     */
    private boolean postNextTask(int time, LongSparseArray<RetryTask> tasks, Runnable action) {
        // Example: a queued task at now+15000 and a new delay of 22000 differ by 7000 ms, inside
        // the 10 s window, so the new task is not posted and false is returned.
        long newTime = SystemClock.elapsedRealtime() + time;
        boolean needPost = true;
        int size = tasks.size();
        long INNER_INTERVAL = 10 * 1000;
        for (int i = 0; i < size; i++) {
            long key = tasks.keyAt(i);
            if (Math.abs(key - newTime) < INNER_INTERVAL) {
                needPost = false;
                break;
            }
        }
        if (!needPost) return false;
        RetryTask task = new RetryTask(newTime, action) {
            @Override
            public void run() {
                // Removing its own key before running lets the action schedule a fresh retry at a
                // nearby time without being blocked by itself.
                tasks.remove(innerExecuteTime);
                super.run();
            }
        };
        tasks.put(newTime, task);
        return handler.postDelayed(task, time);
    }

    /**
     * Runnable carrying its planned execution time, which the wrapper in postNextTask uses to
     * remove its map entry.
     */
    static class RetryTask implements Runnable{

        Runnable innerAction;
        long innerExecuteTime;

        RetryTask(long time, Runnable action){
            innerExecuteTime = time;
            innerAction = action;
        }

        @Override
        public void run() {
            if (innerAction == null) return;
            innerAction.run();
        }
    }

    /**
     * Forwards cid and uid to every registered tracker; trackers installed by a later
     * setupTrackers call do not receive them.
     */
    public void configBaseInfo(long cid, long uid) {
        for (Map.Entry<Class, AbsEventTracker> tracker : trackerMap.entrySet()) {
            tracker.getValue().configBaseInfo(cid, uid);
        }
    }

}
