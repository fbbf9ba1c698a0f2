/*
 * Collects CPU facts once per process and caches them in static fields. These are the core count,
 * the highest per-core maximum frequency, the architecture family and feature bits from native
 * code, and the implementer and part codes parsed from /proc/cpuinfo. getArch triggers the
 * one-time load through double-checked locking and then returns the architecture, the only value
 * exposed. The loaded values are logged once.
 */
package com.netease.nrtc.device;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CpuInfo {

    /**
     * Volatile, so a thread that sees true on the unlocked check also sees the fields written
     * before the flag was set.
     */
    private static volatile boolean initialized = false;

    private static int cores;
    private static long maxFreq;
    private static int arch;
    private static long features;

    /**
     * Both stay 0 when /proc/cpuinfo is missing or lacks these lines; when several cores list
     * them, the last value read wins.
     */
    private static int part;
    private static int implementer;

    /**
     * Delegates to the identity hash; the class holds no instance state.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Takes the largest cpuinfo_max_freq across cores. A core whose file can't be read or parsed
     * counts as 0, so the result is 0 when none can be read.
     */
    private static long readMaxFreq() {
        long maxFreq = 0;
        int cores = DeviceUtils.getCpuCount();
        for (int i = 0; i < cores; ++i) {
            long freq = DeviceUtils
                    .readLongFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (freq > maxFreq) {
                maxFreq = freq;
            }
        }
        return maxFreq;
    }

    private static void readCpuInfo() {
        File file = new File("/proc/cpuinfo");
        if (file.exists()) {
            try {
                BufferedReader fbr = null;
                try {
                    fbr = new BufferedReader(new FileReader(file));
                    String l;
                    while ((l = fbr.readLine()) != null) {
                        // Integer.decode accepts 0x-prefixed hexadecimal as well as decimal; a
                        // value it rejects leaves the field unchanged.
                        if (l.contains("CPU implementer\t:")) {
                            try {
                                implementer = Integer.decode(DeviceUtils.extractValueAfterColon(l));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (l.contains("CPU part\t:")) {
                            try {
                                part = Integer.decode(DeviceUtils.extractValueAfterColon(l));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The reader is closed whether or not reading fails; the outer try catches
                    // anything thrown by that close.
                    StreamUtils.closeQuietly(fbr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static int getArch() {
        initIfNeeded();
        return arch;
    }

    private static void initIfNeeded() {
        // The unlocked check lets later calls skip the lock, and the second check inside it means
        // only one thread performs the reads.
        if (!initialized) {
            synchronized (CpuInfo.class) {
                if (!initialized) {
                    cores = DeviceUtils.getCpuCount();
                    maxFreq = readMaxFreq();
                    arch = DeviceUtils.getCpuFamily();
                    features = DeviceUtils.getCpuFeatures();
                    readCpuInfo();
                    // Set only after every field is written; readCpuInfo catches its own errors,
                    // so a parse failure still ends with the flag set.
                    initialized = true;

                    Trace.i("CPUInfo",
                            "cores:" + cores + ", max freq:" + maxFreq + ", arch:" + arch
                                    + ", features:" + features + ", part:" + part + ", implementer:"
                                    + implementer);
                }
            }
        }
    }
}
