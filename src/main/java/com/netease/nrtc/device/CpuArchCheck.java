/*
 * Accepts only the architecture codes 4, 5 and 6; every other value returns false.
 */
package com.netease.nrtc.device;

public interface CpuArchCheck {

    static boolean isArchSupported(int arch) {
        switch (arch) {
        case 4:
        case 5:
        case 6:
            return true;
        default:
            return false;
        }
    }
}
