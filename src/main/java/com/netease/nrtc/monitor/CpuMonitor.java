/*
 * Samples CPU load and CPU frequency on the shared misc handler. Each sample() task reads one
 * randomly chosen core's current frequency. Below Android O, the same task also takes two
 * snapshots of jiffy counters, SAMPLE_INTERVAL_MS apart: the process's counters from
 * /proc/<pid>/stat and the system's from /proc/stat. App and total usage percentages are derived
 * from the difference between the snapshots. On Android O and higher the usage values stay at
 * their last value, which is 0 from construction.
 */
package com.netease.nrtc.monitor;

import android.os.Handler;
import android.os.Process;

import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class CpuMonitor {

    /**
     * Record the total CPU usage (percentage, range [0, 100])
     */
    private int totalCpuUsage = 0;

    /**
     * Record app cpu usage (percentage, range [0, 100])
     */
    private int appCpuUsage = 0;

    /**
     * Record the current frequency of a randomly picked CPU (unit: kHz)
     */
    private long cpuFreq = 0;

    /**
     * Candidate percentages from the latest pair of snapshots. They reach appCpuUsage and
     * totalCpuUsage only when both lie in [0, 100].
     */
    private int appUsage;
    private int totalUsage;
    /**
     * Process jiffies summed over four stat fields, from the previous snapshot and the current
     * one.
     */
    private long lastAppCpuTime;
    private long appCpuTime;

    private Random random = new Random();
    private final Handler handler = SharedMiscThread.getMiscThread().getHandler();
    /**
     * One entry per /proc/stat line that starts with "cpu". Index 0 is the aggregate line and
     * later entries are per core; only index 0 feeds the usage math.
     */
    private ArrayList<Long> idleTimes = new ArrayList<>();
    private ArrayList<Long> totalTimes = new ArrayList<>();
    private ArrayList<Long> lastIdleTimes = new ArrayList<>();
    private ArrayList<Long> lastTotalTimes = new ArrayList<>();
    private StringBuilder builder = new StringBuilder();
    /**
     * Built once from this process's pid, which is fixed for the object's lifetime.
     */
    private String statPath = "/proc/" + Process.myPid() + "/stat";

    CpuMonitor() {
    }

    /**
     * Do sampling
     */
    public synchronized void sample() {
        // The frequency read and the first usage snapshot run inside this task, given to
        // ThreadUtils.runOnThread with the shared misc handler. The second snapshot is posted from
        // scheduleSampling.
        ThreadUtils.runOnThread(handler, new Runnable() {
            @Override
            public void run() {
                readCpuFreq();
                scheduleSampling();

                // Logs only every 30th sample, going by MonitorCounter.tickCount.
                if (MonitorCounter.tickCount % 30 == 0) {
                    // cpuFreq is in kHz, so 1804800 is divided by 1e6 and printed as 1.80 GHz.
                    Trace.d(TAG, String.format(Locale.US,
                            "cpu monitor stats [total cpu usage: %s,  app cpu usage: %s,  cpu freq: %s GHz]",
                            totalCpuUsage, appCpuUsage, String.format(Locale.US, "%.2f", cpuFreq / 1000000.0)));
                }
            }
        });
    }

    /**
     * Get the total CPU load of the system
     *
     * @return The system CPU load is currently [0, 100]
     */
    public synchronized int getTotalCpuUsage() {
        return totalCpuUsage;
    }

    /**
     * Obtain the CPU load of the application
     *
     * @return App CPU load is now [0, 100]
     */
    public synchronized int getAppCpuUsage() {
        return appCpuUsage;
    }

    /**
     * Get the last sampled CPU frequency
     *
     * @return CPU frequency, unit: kHz
     */
    public synchronized long getCpuFreq() {
        return cpuFreq;
    }

    /**
     * Read the process stat
     */
    private void readProcessStat() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(statPath));
            // Cleared so that text from the previous read does not get mixed into this parse.
            builder.setLength(0);
            String statLine;
            while ((statLine = reader.readLine()) != null) {
                builder.append(statLine).append("\n");
            }

            // Index 0 is the pid, so the 0-based indexes 13 to 16 are the 14th to 17th fields of
            // the stat line.
            String[] array = builder.toString().split(" ");
            // utime(13) + stime(14) + cutime(15) + cstime(16), in jiffies
            appCpuTime = Long.parseLong(array[13]) + Long.parseLong(array[14])
                    + Long.parseLong(array[15]) + Long.parseLong(array[16]);

        } catch (FileNotFoundException e) {
            Trace.w(TAG, "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(reader);
        }
        // Runs right after the process counters are read, so the app and system jiffies of one
        // snapshot are taken back to back. Each call appends one entry per cpu line to idleTimes
        // and totalTimes.
        readCpuStat();
    }

    /**
     * read the cpu stat
     */
    private void readCpuStat() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String statLine;
            while ((statLine = reader.readLine()) != null) {
                // Stops at the first line without the "cpu" prefix, because the aggregate and
                // per-core lines come first in /proc/stat.
                if (statLine.startsWith("cpu")) {
                    String[] array = statLine.split("\\s+");
                    /**
                     * The number of jiffies that the system spent in idle time
                     */
                    idleTimes.add(Long.parseLong(array[4]));
                    // Sums the user, nice, system, idle, iowait, irq and softirq columns. Columns
                    // after softirq are not counted.
                    totalTimes.add(Long.parseLong(array[1]) + Long.parseLong(array[2]) + Long.parseLong(array[3])
                            + Long.parseLong(array[4]) + Long.parseLong(array[6]) + Long.parseLong(array[5])
                            + Long.parseLong(array[7]));
                } else {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(reader);
        }
    }

    private void scheduleSampling() {
        // Skipped on Android O and higher.
        if (Compatibility.runningOnOreoOrHigher()) {
            return;
        }
        // Cleared so that index 0 holds the aggregate line read just below, not one left over from
        // an earlier sample.
        idleTimes.clear();
        totalTimes.clear();
        readProcessStat();
        ThreadUtils.runOnThreadDelay(handler, new Runnable() {
            @Override
            public void run() {
                try {
                    // The first snapshot is copied into the last* fields and the lists are
                    // refilled. Index 0 of each list pair then compares the aggregate line at two
                    // moments.
                    if (totalTimes != null && totalTimes.size() > 0) {
                        lastTotalTimes = (ArrayList) totalTimes.clone();
                        lastAppCpuTime = appCpuTime;
                        lastIdleTimes = (ArrayList) idleTimes.clone();
                        totalTimes.clear();
                        idleTimes.clear();
                        readProcessStat();

                        // Example: the app used 3 jiffies while the system total grew by 20, so (3
                        // * 100) / 20 = 15.
                        appUsage = (int) (((appCpuTime - lastAppCpuTime) * 100.0f) /
                                ((float) totalTimes.get(0) - lastTotalTimes.get(0)));
                        // Example: the total grew by 20 and idle grew by 12, so (20 - 12) * 100 /
                        // 20 = 40.
                        totalUsage = (int) (((totalTimes.get(0) - lastTotalTimes.get(0)) -
                                (idleTimes.get(0) - lastIdleTimes.get(0))) * 100.0f /
                                ((float) totalTimes.get(0) - lastTotalTimes.get(0)));
                    } else {
                        appUsage = 0;
                        totalUsage = 0;
                    }

                    // check the legality of value
                    if (!(appUsage < 0 || appUsage > 100 || totalUsage < 0 || totalUsage > 100)) {
                        totalCpuUsage = totalUsage;
                        appCpuUsage = appUsage;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, SAMPLE_INTERVAL_MS);

    }

    /**
     * Read the current frequency of a randomly picked CPU.
     */
    private void readCpuFreq() {
        // Picks a core index in [0, cached CPU count). With 8 cores, one of cpu0 to cpu7 is read.
        final String fileName = "/sys/devices/system/cpu/cpu" + random.nextInt(DeviceUtils.getCachedCpuCount()) + "/cpufreq/scaling_cur_freq";
        long freq = DeviceUtils.readLongFile(fileName);
        // A reading of 0 or less keeps the last good frequency.
        if (freq > 0) {
            cpuFreq = freq;
        }
    }

    /**
     * Gap in milliseconds between the two usage snapshots.
     */
    private static final int SAMPLE_INTERVAL_MS = 15;

    private static final String TAG = "CPUMonitor";
}
