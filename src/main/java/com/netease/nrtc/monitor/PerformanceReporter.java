package com.netease.nrtc.monitor;

import com.netease.nrtc.profile.ProfileHolder;

public class PerformanceReporter {

    public synchronized void report(int totalCpuUsage,
                                    long appMemoryMb, long availableMemoryMb) {
        // Skipped entirely when the profile backend is a no-op.
        if (!ProfileHolder.getBackend().isNoOp()) {
            // This monitor is freshly registered, so its getters return 0 until the battery
            // broadcast has been handled.
            BatteryMonitor batteryMonitor = new BatteryMonitor();
            batteryMonitor.register();

            CpuTopParser.CpuInfo cpuInfo = CpuTopParser.parseTopFile("/mnt/sdcard/cpu/top");
            if (cpuInfo != null) {
                ProfileHolder.getWriter().setCpu(cpuInfo.getTotalUsage());
                StringBuilder builder = new StringBuilder();
                int index = 0;
                for (CpuTopParser.CpuThreadInfo threadInfo : cpuInfo.getThreads()) {
                    if (builder.length() != 0) {
                        builder.append(',');
                    }
                    builder.append(String.format("%s,%.2f", threadInfo.getName(), threadInfo.getCpuUsage()));
                    // The counter increments after each append, so at most 5 threads are written,
                    // as "name,usage,name,usage,…".
                    if (++index > 4) {
                        break;
                    }
                }
                ProfileHolder.getWriter().setCpuThreadInfo(builder.toString());
            } else {
                // Converts the percent to a fraction, e.g. 35 gives 0.35, matching the top-file
                // value.
                ProfileHolder.getWriter().setCpu(totalCpuUsage / 100f);
            }
            ProfileHolder.getWriter().setCpuCoreCnt(Runtime.getRuntime().availableProcessors());
            ProfileHolder.getWriter().setBattery(batteryMonitor.getBatteryLevel());
            ProfileHolder.getWriter().setTemperature(batteryMonitor.getTemperature());
            // App memory is passed in MB and available memory in kB.
            ProfileHolder.getWriter().setMemoryUsage((int) appMemoryMb);
            ProfileHolder.getWriter().setAvailableMemory((int) (availableMemoryMb * 1024));
        }
    }
}
