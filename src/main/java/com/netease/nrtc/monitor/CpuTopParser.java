/*
 * Parses a text dump of top output into a CpuInfo. Each non-empty trimmed line goes first through
 * parseCpuLine, which takes the overall usage from the first line that holds both "%cpu" and
 * "%idle" with a non-zero total. The line then goes through parseLine, which learns the CPU and
 * THREAD column indexes from a header line. After that, parseLine records a CpuThreadInfo for each
 * row whose first token is this process's pid. The column indexes and the usage flag live in the
 * CpuInfo being built, which carries state from line to line. Both kinds of usage are fractions of
 * the whole device.
 */
package com.netease.nrtc.monitor;

import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class CpuTopParser {

    /**
     * Returns null when the file is missing. An IOException during reading is printed, and
     * whatever was parsed up to that point is returned.
     */
    public static CpuInfo parseTopFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        CpuInfo cpuInfo = new CpuInfo();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // Every line is offered to both parsers; each one ignores lines it does not
                // recognise.
                parseCpuLine(line, cpuInfo);
                parseLine(line, cpuInfo);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return cpuInfo;
    }

    private static void parseLine(String line, CpuInfo cpuInfo) {
        // get column number for cpu and thread name
        if (!cpuInfo.hasColumns()) {
            // Overwrites both indexes on every line until they are found together, so one header
            // line must contain both "CPU" and "THREAD".
            cpuInfo.setColumns(findCpuColumn(line), findThreadColumn(line));
        }
        if (!cpuInfo.hasColumns()) {
            // return if no columns found
            return;
        }
        final int cpuColumn = cpuInfo.getCpuColumn();
        final int threadColumn = cpuInfo.getThreadColumn();
        String[] arr = line.split("\\s+");
        // Only rows whose first token is this process's pid are kept.
        if (!arr[0].equals(String.valueOf(Process.myPid()))) {
            // first token is not app pid, ignore
            return;
        }
        final int max = Math.max(cpuColumn, threadColumn);
        // Rows too short to reach both columns are skipped.
        if (arr.length <= max) {
            return;
        }
        String cpuStr = arr[cpuColumn];
        if (cpuStr.endsWith("%")) {
            cpuStr = cpuStr.substring(0, cpuStr.lastIndexOf("%"));
        }
        // Example: "25%" on a device with 8 available processors gives 25 / 8 / 100 = 0.03125.
        final float cpuUsage = Float.parseFloat(cpuStr) / Runtime.getRuntime().availableProcessors() / 100f;
        cpuInfo.addThread(arr[threadColumn], cpuUsage);
    }

    private static void parseCpuLine(String line, CpuInfo cpuInfo) {
        if (cpuInfo.isTotalUsageSet()) {
            // cpu usage set already, ignore
            return;
        }
        String cpuText = "%cpu";
        String idleText = "%idle";
        if (line.contains(cpuText) && line.contains(idleText)) {
            String[] arr = line.split("\\s+");
            int total = 0, idle = 0;
            for (String s : arr) {
                if (s.contains(cpuText)) {
                    // A token such as "800%cpu" yields 800; what remains after the suffix is
                    // removed must parse as an integer.
                    total = Integer.parseInt(s.replaceAll(cpuText, ""));
                } else if (s.contains(idleText)) {
                    idle = Integer.parseInt(s.replaceAll(idleText, ""));
                }
            }
            // A total of 0 leaves the usage unset, so a later matching line can still provide it.
            if (total != 0) {
                // Example: total 800 and idle 700 give (800 - 700) / 800 = 0.125.
                float cpu = (total - idle) * 1.0f / total;
                cpuInfo.setTotalUsage(cpu);
            }
        }
    }

    private static int findCpuColumn(String line) {
        String desire = "CPU";
        if (line.contains(desire)) {
            String[] arr = line.split("\\s+");
            for (int i = 0; i < arr.length; i++) {
                // Uses contains, so a header token such as "%CPU" matches too; the first matching
                // token wins.
                if (arr[i].contains(desire)) {
                    return i;
                }
            }
        }
        return -1;
    }


    private static int findThreadColumn(String line) {
        String desire = "THREAD";
        if (line.contains(desire)) {
            String[] arr = line.split("\\s+");
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].contains(desire)) {
                    return i;
                }
            }
        }
        // -1 means not found and keeps hasColumns() false.
        return -1;
    }

    public static class CpuInfo {

        /**
         * total cpu usage
         */
        private float totalUsage;

        /**
         * Kept separately so that a measured usage of 0.0 still counts as set and blocks later
         * lines.
         */
        private boolean totalUsageSet;

        private List<CpuThreadInfo> threads;

        /**
         * -1 is the "not found yet" marker that hasColumns() checks for.
         */
        private int cpuColumn = -1;

        private int threadColumn = -1;

        public CpuInfo() {
            // A LinkedList keeps the threads in the order their rows appear in the file.
            threads = new LinkedList<>();
        }

        void setTotalUsage(float usage) {
            totalUsage = usage;
            totalUsageSet = true;
        }

        boolean isTotalUsageSet() {
            return totalUsageSet;
        }

        void setColumns(int cpuColumn, int threadColumn) {
            this.cpuColumn = cpuColumn;
            this.threadColumn = threadColumn;
        }

        boolean hasColumns() {
            return cpuColumn != -1 && threadColumn != -1;
        }

        int getCpuColumn() {
            return cpuColumn;
        }

        int getThreadColumn() {
            return threadColumn;
        }

        void addThread(String threadName, float usage) {
            threads.add(new CpuThreadInfo(threadName, usage));
        }

        public float getTotalUsage() {
            return totalUsage;
        }

        public List<CpuThreadInfo> getThreads() {
            return threads;
        }

        @Override
        public String toString() {
            return "CpuInfo{" +
                    "cpu=" + totalUsage +
                    ", threads=" + threads +
                    '}';
        }
    }

    public static class CpuThreadInfo {

        private String name;

        private float cpuUsage;

        CpuThreadInfo(String name, float cpuUsage) {
            this.name = name;
            this.cpuUsage = cpuUsage;
        }

        public String getName() {
            return name;
        }

        public float getCpuUsage() {
            return cpuUsage;
        }

        @Override
        public String toString() {
            return "CpuThreadInfo{" +
                    "name='" + name + '\'' +
                    ", cpu=" + cpuUsage +
                    '}';
        }
    }

}
