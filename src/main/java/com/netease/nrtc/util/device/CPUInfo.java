/*
 * Lazily collects CPU details once per process and serves them through static getters. Each getter
 * first calls ensureInitialized, which runs under the class lock. It takes the core count,
 * architecture and feature flags from native calls, reads cpu0's maximum frequency by running cat
 * on its sysfs file, then scans /proc/cpuinfo for implementer and part ids. The frequency,
 * implementer and part stay 0 when they cannot be read or parsed.
 */
package com.netease.nrtc.util.device;

import com.netease.yunxin.base.trace.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class CPUInfo {
    /**
     * Volatile, so the unlocked first check in ensureInitialized sees all fields written before
     * another thread set this to true.
     */
    private static volatile boolean initialized = false;
    private static int cpuCount = 0;
    private static long maxFreq = 0;
    private static int cpuFamily;
    private static int cpuFeatures;
    private static int cpuPart = 0;
    private static int cpuImplementer = 0;

    public static int getCoreCount() {
        ensureInitialized();
        return cpuCount;
    }

    /**
     * Returns the trimmed text after a single colon, or an empty string when the line has no colon
     * or more than one. An empty result makes the caller's Integer.decode throw, so the field
     * keeps its previous value.
     */
    private static String parseValue(String line) {
        String[] kv = line.split(":");
        if (kv.length != 2) {
            return "";
        }
        return kv[1].trim();
    }

    public static long getMaxFreq() {
        ensureInitialized();
        return maxFreq;
    }

    public static int getCpuPart() {
        ensureInitialized();
        return cpuPart;
    }

    public static int getCpuImplementer() {
        ensureInitialized();
        return cpuImplementer;
    }

    public static int getCpuArch() {
        ensureInitialized();
        return cpuFamily;
    }

    public static int getCpuFeatureFlags() {
        ensureInitialized();
        return cpuFeatures;
    }

    /**
     * Runs cat on cpu0's cpuinfo_max_freq and parses the output as a decimal int. Any I/O or parse
     * failure is printed and yields 0. Only cpu0 is consulted, not the other cores.
     */
    private static int readMaxCpuFreq() {
        String result = "";
        try {
            ProcessBuilder cmd;
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            // Output is collected in 24-byte chunks and trimmed before parsing.
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        int maxCpuFreq = 0;
        try {
            maxCpuFreq = Integer.valueOf(result.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxCpuFreq;
    }

    /**
     * Double-checked locking. The outer check skips the class lock once the data is loaded. The
     * inner check stops a thread that was waiting on the lock from repeating the work.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            synchronized (CPUInfo.class) {
                if (!initialized) {
                    cpuCount = getCpuCount();
                    maxFreq = readMaxCpuFreq();
                    cpuFamily = getCpuFamily();
                    cpuFeatures = getCpuFeatures();
                    File file = new File("/proc/cpuinfo");
                    if (file.exists()) {
                        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                // The match includes the tab before the colon, as in /proc/cpuinfo
                                // lines. Every matching line overwrites the field, so when several
                                // cores are listed the last core's value wins.
                                if (line.contains("CPU implementer\t:")) {
                                    try {
                                        // Integer.decode accepts the hex form, e.g. "CPU
                                        // implementer\t: 0x41" gives "0x41" and then 65.
                                        cpuImplementer = Integer.decode(parseValue(line));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (line.contains("CPU part\t:")) {
                                    try {
                                        cpuPart = Integer.decode(parseValue(line));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Set only after every field is written, so readers that pass the volatile
                    // check see complete values. The log line comes afterwards.
                    initialized = true;
                    Trace.i("CPUInfo", new StringBuilder()
                            .append("cores:").append(cpuCount)
                            .append(", max freq:").append(maxFreq)
                            .append(", arch:").append(cpuFamily)
                            .append(", features:").append(cpuFeatures)
                            .append(", part:").append(cpuPart)
                            .append(", implementer:").append(cpuImplementer)
                            .toString());
                }
            }
        }
    }

    static native int getCpuFeatures();
    static native int getCpuFamily();
    static native int getCpuCount();
}
