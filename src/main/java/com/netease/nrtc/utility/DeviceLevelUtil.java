/*
 * Grades the device by cached CPU core count and total RAM, checking the strongest level first.
 * For example, 8 cores with 3 GB fail level 3 and get level 2.
 */
package com.netease.nrtc.utility;

import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.device.MemInfo;

/**
 * Rates the device from 0 (weakest) to 3 by CPU cores and RAM.
 */
public class DeviceLevelUtil {
    private static final long GB = 1024L * 1024 * 1024;

    public static int getDeviceLevel() {
        int cores = DeviceUtils.getCachedCpuCount();
        long ram = MemInfo.getTotalMemory();
        if (cores >= 8 && ram >= 4 * GB) {
            return 3;
        }
        if (cores >= 4 && ram >= 2 * GB) {
            return 2;
        }
        // A device below level 2 gets 1 with at least two cores, otherwise 0.
        return cores >= 2 ? 1 : 0;
    }
}
