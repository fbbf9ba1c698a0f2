/*
 * Reports total RAM in bytes by scanning the start of /proc/meminfo for the MemTotal line and
 * multiplying its kilobyte figure by 1024. The first nonzero result is cached under double-checked
 * locking.
 */
package com.netease.nrtc.device;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StreamUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class MemInfo {

    /**
     * 0 doubles as "not loaded", so a failed or zero read is retried on the next call.
     */
    private static volatile long totalMemory = 0;

    /**
     * Get the total ram memory by reading /proc/meminfo file.
     * 
     * @return total ram memory in bytes.
     */
    public static long getTotalMemory() {
        if (totalMemory == 0) {
            synchronized (MemInfo.class) {
                if (totalMemory == 0) {
                    try {
                        FileInputStream stream = new FileInputStream("/proc/meminfo");
                        try {
                            // Example: "MemTotal: 3882340 kB" gives 3882340 * 1024 = 3975516160
                            // bytes, logged as 3791 MB.
                            long memTotalKb = findMemValue("MemTotal", stream);
                            totalMemory = memTotalKb * 1024;
                            Trace.i("MemInfo", "RAM:" + totalMemory / (1024 * 1024) + " MB");
                        } finally {
                            StreamUtils.closeQuietly(stream);
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
        return totalMemory;
    }

    private static int findMemValue(String whichMem, FileInputStream fis) {

        // Only the first 1024 bytes are read, in one call, so a key that appears later in the file
        // is not found and the method returns 0.
        byte[] buffer = new byte[1024];
        try {
            int len = fis.read(buffer);
            int i, start = 0;

            for (i = 0; i < len; i++) {
                // Tries a match at the buffer start and after each newline, comparing bytes with
                // the key until one differs or the whole key matches.
                if (buffer[i] == '\n' || i == 0) {
                    // Also moves the outer index past the newline, so matching starts at the next
                    // line's first byte.
                    start = (buffer[i] == '\n') ? ++i : i;
                    for (int j = start; j < len; j++) {
                        if (buffer[j] == whichMem.charAt(j - start)) {
                            if (j - start == whichMem.length() - 1) {
                                // Parsing starts at the key's last character and takes the first
                                // run of digits on that line.
                                return parseFirstNumber(buffer, j);
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Scans from offset to the end of the line for the first digit, then takes every consecutive
     * digit, and returns 0 if the line has none. A run too long for an int throws
     * NumberFormatException, which findMemValue turns into 0. The four-argument String constructor
     * with a high byte of 0 maps each byte to one char.
     */
    private static int parseFirstNumber(byte[] buffer, int offset) {
        for (int i = offset; i < buffer.length && buffer[i] != '\n'; i++) {
            if (Character.isDigit(buffer[i])) {
                int j = i + 1;
                while (j < buffer.length && Character.isDigit(buffer[j])) {
                    j++;
                }
                return Integer.parseInt(new String(buffer, 0, i, j - i));
            }
        }
        return 0;
    }
}
