/*
 * Samples this app's memory use and the device's available memory. Each sample() posts two queries
 * to the shared misc handler. The queries store their results in volatile fields that any thread
 * can read. A log line is written every 30th tick of MonitorCounter. The log reads the fields
 * right away, so it may show values from earlier queries while the newly posted ones are still
 * pending.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Process;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.yunxin.base.trace.Trace;

import java.lang.ref.SoftReference;
import java.util.Locale;

public class MemoryMonitor {

    private volatile long appMemoryMb = 0;

    private volatile long availableMemoryMb = 0;

    /**
     * Starts empty and is filled on first use. If the reference is cleared later, the service is
     * fetched again.
     */
    private SoftReference<ActivityManager> activityManagerRef = new SoftReference<>(null);

    /**
     * Holds only this process's pid, so getProcessMemoryInfo returns at most one entry of
     * interest.
     */
    private int[] pids = new int[]{Process.myPid()};

    private int sampleCount = 0;

    private final Handler handler = SharedMiscThread.getMiscThread().getHandler();

    MemoryMonitor() {
    }

    /**
     * Do sampling
     */
    public void sample() {
        queryAppMemory(EngineConfig2.appContext);
        queryAvailableMemory(EngineConfig2.appContext);

        if (MonitorCounter.tickCount % 30 == 0) {
            Trace.i(TAG, String.format(Locale.US,
                    "memory monitor stats [app memory use: %s kb, total memory available: %s kb]",
                    appMemoryMb * 1024, availableMemoryMb * 1024));
        }
    }

    private void queryAppMemory(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Debug.MemoryInfo[] matrixInfoList = getActivityManager(context).getProcessMemoryInfo(pids);
                if (matrixInfoList != null && matrixInfoList.length > 0) {
                    // getTotalPss is in KB. Integer division truncates, so 154000 KB becomes 150
                    // MB.
                    appMemoryMb = matrixInfoList[0].getTotalPss() / 1024;
                } else {
                    appMemoryMb = 0;
                }
            }
        });
    }

    /**
     * One instance is reused for every query. It is only filled inside tasks posted to the misc
     * handler.
     */
    private MemoryInfo memoryInfo = new MemoryInfo();

    private void queryAvailableMemory(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getActivityManager(context).getMemoryInfo(memoryInfo);
                long available = memoryInfo.availMem;
                // availMem is in bytes. For example, 2147483648 / 1024 / 1024 = 2048 MB.
                availableMemoryMb = available / 1024 / 1024;
            }
        });
    }

    /**
     * Get app memory
     *
     * @return return app total memory, unit by MB
     */
    public long getAppMemoryMb() {
        return appMemoryMb;
    }

    /**
     * Get available system memory
     *
     * @return return the available system memory, unit by MB
     */
    public long getAvailableMemoryMb() {
        return availableMemoryMb;
    }

    private static final String TAG = "MemoryMonitor";

    private ActivityManager getActivityManager(Context context) {
        ActivityManager am = activityManagerRef.get();
        if (am == null) {
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManagerRef = new SoftReference<>(am);
        }
        return am;
    }
}
