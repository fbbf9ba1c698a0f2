/*
 * Singleton bridge to a native network detector that measures loss and round-trip times to turn
 * and proxy addresses. Tasks are submitted through the native detect call, and each accepted task
 * is kept in a SparseArray under its id. The native side reports back through onDetectResult,
 * which builds an RtcNetDetectResult from the stored task, removes the task and posts the result
 * to the caller's handler on the main thread. startDetect first fetches addresses from the detect
 * endpoint on a new thread, while startDetectTasks and startDetectForType take addresses directly.
 * initialize stores the context that task creation reads network info from, so it has to run
 * first. The native handle is created in the constructor and disposed in finalize.
 */
package com.netease.nrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.monitor.NetDetectMonitor;
import com.netease.nrtc.utility.DeviceEnvUtil;
import com.netease.nrtc.utility.network.NetInfoProvider;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NetDetector {
    private Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile, so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile NetDetector instance;
    private long nativeHandle;
    /**
     * Guarded by its own monitor because the native callback and task submission both touch it.
     * Entries live from an accepted detect call until onDetectResult removes them.
     */
    @GuardedBy("tasks")
    private final SparseArray<DetectTask> tasks;
    private boolean initialized;
    private String detectUrl = "https://rtc.example/rtc/detect.action";
    /**
     * Static and atomic, so task ids are unique across the process and start at 1. They are int,
     * and onDetectResult narrows the native long id back to int to find the task.
     */
    private static final AtomicInteger taskIdCounter = new AtomicInteger(0);

    /**
     * A return of 0 marks the task as accepted. Only accepted tasks are tracked, and a rejected
     * task never produces a callback.
     */
    private native int detect(long nativeHandle, long task, int t, int timeout, String ip, String proxyIp, int flags);

    private native long create();

    private native void init(long nativeHandle, String appKey, String url, long flag);

    private native void dispose(long nativeHandle);

    private NetDetector() {
        // The native library must be loaded before create, which is itself native, can run.
        NEMediaEngine.loadLibrary();
        this.nativeHandle = create();
        this.tasks = new SparseArray<>();
        this.initialized = false;
    }

    public static NetDetector getInstance() {
        if (instance == null) {
            synchronized (NetDetector.class) {
                if (instance == null) {
                    instance = new NetDetector();
                }
            }
        }
        return instance;
    }

    public void setDetectUrl(String url) {
        // Empty values and values that do not start with http are ignored, and the current URL is
        // kept.
        if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
            this.detectUrl = url;
        }
    }

    /**
     * Runs only once: later calls are ignored even if their arguments differ. The context is
     * stored even when nativeHandle is 0.
     */
    public synchronized void initialize(Context context, String appKey, String model) {
        if (!this.initialized) {
            if (this.nativeHandle != 0) {
                long flag = 6;
                if (DeviceEnvUtil.isDebuggable(context) && DeviceEnvUtil.isInternalBuild(context)) {
                    flag = 7;
                }
                init(nativeHandle, appKey, model, flag);
            }
            this.context = context;
            this.initialized = true;
        }
    }

    /**
     * Returns the uuid at once, before any network work. Error codes delivered with a blank result
     * are -1 for no response, the HTTP status when it is not 200, -2 for an empty body, -3 for
     * malformed JSON, -4 for no turn address, or the body's own code when that is not 200.
     */
    public synchronized String startDetect(String appKey, int type, int timeout, IRtcNetDetectHandler callback) {
        NetDetectMonitor.record(NetDetectMonitor.NET_DETECT);
        final String uuid = UUID.randomUUID().toString();
        new Thread(() -> {
            HttpStack.HttpStackResponse res = HttpStack.doPost(detectUrl + "?appkey=" + appKey);
            if (res == null) {
                postResult(callback, uuid, -1, null);
            } else if (res.code != 200) {
                postResult(callback, uuid, res.code, null);
            } else {
                int code = 0;
                String result = res.result;
                if (StringUtils.isEmpty(result)) {
                    postResult(callback, uuid, -2, null);
                } else {
                    try {
                        JSONObject obj = new JSONObject(result);
                        code = obj.optInt("code");
                        if (code == 200) {
                            JSONArray array = obj.optJSONArray("turnaddrs");
                            Set<String> turnAddresses = new HashSet<>();
                            if (array != null && array.length() > 0) {
                                // Only the first entry of turnaddrs is used, and likewise of
                                // proxyaddrs below. Later entries are ignored.
                                turnAddresses.add(array.getString(0));
                            }
                            array = obj.optJSONArray("proxyaddrs");
                            Set<String> proxyAddresses = new HashSet<>();
                            if (array != null && array.length() > 0) {
                                proxyAddresses.add(array.getString(0));
                            }
                            Set<Integer> types = new HashSet<>();
                            types.add(type);
                            if (turnAddresses.isEmpty()) {
                                code = -4;
                            } else {
                                createAndSubmitTasks(turnAddresses, proxyAddresses, types, timeout, 1, callback, uuid, 0);
                            }
                        }
                    } catch (JSONException e) {
                        code = -3;
                    }
                    // On code 200 nothing is posted here, because each submitted task reports
                    // separately through onDetectResult.
                    if (code != 200) {
                        postResult(callback, uuid, code, null);
                    }
                }
            }
        }).start();
        return uuid;
    }

    public synchronized void startDetectTasks(Set<String> turnAddresses, Set<String> proxyAddresses, Set<Integer> types, int timeout, int loopCount, IRtcNetDetectHandler callback) {
        createAndSubmitTasks(turnAddresses, proxyAddresses, types, timeout, loopCount, callback, null, 0);
    }

    public synchronized void startDetectForType(Set<String> addresses, int type, int timeout, int flag, IRtcNetDetectHandler callback) {
        // Anonymous HashSet subclass whose initializer adds just the one requested type. No
        // proxies are passed, so one task is made per address.
        createAndSubmitTasks(addresses, new HashSet<>(), new HashSet<Integer>() {
            {
                this.add(type);
            }
        }, timeout, 1, callback, null, flag);
    }

    /**
     * Submits turns × types × loopCount × max(1, proxy count) detect calls. Example: 2 turns, 1
     * type, loopCount 3 and 2 proxies give 12 calls, each with a fresh id. An empty turn set
     * submits nothing and posts nothing.
     */
    private void createAndSubmitTasks(Set<String> turnAddresses, Set<String> proxyAddresses, Set<Integer> taskTypes, int timeout, int loopCount, IRtcNetDetectHandler callback, String uuid, int flag) {
        NetDetectMonitor.record(NetDetectMonitor.NET_DETECT);
        for (String turn : turnAddresses) {
            for (int type : taskTypes) {
                int remaining = loopCount;
                // The post-decrement runs the body exactly loopCount times, so a loopCount of zero
                // or less submits no tasks.
                while (remaining-- > 0) {
                    if (proxyAddresses.isEmpty()) {
                        DetectTask task = new DetectTask();
                        task.ip = turn;
                        // With no proxies, proxyIp is sent as an empty string, not null.
                        task.proxyIp = "";
                        task.taskType = type;
                        task.id = taskIdCounter.incrementAndGet();
                        task.netType = NetInfoProvider.getNetTypeName(NetInfoProvider.getNetworkType(context));
                        task.mccmnc = NetInfoProvider.getMccMnc(context);
                        task.callback = callback;
                        task.uuid = uuid;

                        if (detect(nativeHandle, task.id, task.taskType, timeout, task.ip, task.proxyIp, flag) == 0) {
                            synchronized (this.tasks) {
                                this.tasks.put(task.id, task);
                            }
                            Trace.d("NetDetector", "add detect task:" + task.toString());
                        }
                    } else {
                        for (String proxy : proxyAddresses) {
                            DetectTask task = new DetectTask();
                            task.ip = turn;
                            task.proxyIp = proxy;
                            task.taskType = type;
                            task.id = taskIdCounter.incrementAndGet();
                            task.netType = NetInfoProvider.getNetTypeName(NetInfoProvider.getNetworkType(context));
                            task.mccmnc = NetInfoProvider.getMccMnc(context);
                            task.callback = callback;
                            task.uuid = uuid;

                            if (detect(nativeHandle, task.id, task.taskType, timeout, task.ip, task.proxyIp, flag) == 0) {
                                synchronized (this.tasks) {
                                    this.tasks.put(task.id, task);
                                }
                                Trace.d("NetDetector", "add detect task:" + task.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the callback of the first tracked task whose uuid matches, so its later native result
     * is logged and dropped. The task stays in the map until onDetectResult removes it. Tasks from
     * startDetectTasks or startDetectForType carry a null uuid and never match.
     */
    public synchronized void cancelTask(String uuid) {
        if (!StringUtils.isEmpty(uuid)) {
            synchronized (this.tasks) {
                for (int i = 0; i < tasks.size(); ++i) {
                    DetectTask task = tasks.valueAt(i);
                    if (uuid.equals(task.uuid)) {
                        task.callback = null;
                        break;
                    }
                }
            }
        }
    }

    private void release() {
        // The handle is zeroed after dispose, so a second release does nothing.
        if (this.nativeHandle != 0) {
            dispose(this.nativeHandle);
            this.nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    private void postResult(IRtcNetDetectHandler callback, String uuid, int code, RtcNetDetectResult result) {
        // With a null callback nothing is posted; otherwise delivery always happens on the main
        // looper.
        if (callback != null) {
            mainHandler.post(() -> deliverResult(result, uuid, callback, code));
        }
    }

    private static void deliverResult(RtcNetDetectResult result, String uuid, IRtcNetDetectHandler callback, int code) {
        // Error paths pass a null result, so a blank result carrying only the uuid is built. The
        // handler therefore always receives a non-null result it can match to its request.
        if (result == null) {
            result = new RtcNetDetectResult();
            result.uuid = uuid;
        }
        callback.onDetectResult(code, result);
    }

    @Keep
    synchronized void onDetectResult(long taskId, int code, int loss, int rttMax, int rttMin, int rttAvg, int rttMdev, String detailInfo) {
        DetectTask task;
        synchronized (this.tasks) {
            task = this.tasks.get((int) taskId);
        }
        if (task != null && task.callback != null) {
            RtcNetDetectResult result = new RtcNetDetectResult();
            result.ip = task.ip;
            result.proxyIp = task.proxyIp;
            result.taskType = task.taskType;
            result.netType = task.netType;
            result.mccmnc = task.mccmnc;
            result.timestamp = System.currentTimeMillis();
            result.osType = "AOS";
            result.loss = loss;
            result.rttMax = rttMax;
            result.rttMin = rttMin;
            result.rttAvg = rttAvg;
            result.rttMdev = rttMdev;
            result.detailInfo = detailInfo;
            result.uuid = task.uuid;
            postResult(task.callback, task.uuid, code, result);
            Trace.i("NetDetector", "net detect task:" + taskId + " , code:" + code);
        } else {
            Trace.i("NetDetector", "not find task " + taskId + " info or task callback is null!");
        }
        synchronized (this.tasks) {
            this.tasks.remove((int) taskId);
        }
    }

    private class DetectTask {
        public int id;
        public String ip;
        public String proxyIp;
        public int taskType;
        public String netType;
        public String mccmnc;
        public IRtcNetDetectHandler callback;
        public String uuid;

        @Override
        public String toString() {
            return "Task{id=" + id + ", turn='" + ip + '\'' + ", proxy='" + proxyIp + '\'' + ", type=" + taskType + ", netType='" + netType + '\'' + ", mccmnc='" + mccmnc + '\'' + '}';
        }
    }
}
