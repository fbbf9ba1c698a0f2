/*
 * Holds two fixed sets of integer mode values, A and B, and provides membership tests, bulk add
 * and remove on a caller's Set, and a channel count for each value. Membership uses
 * Arrays.binarySearch, so both arrays must stay sorted in ascending order.
 */
package com.netease.nrtc.voice.device;

import java.util.Arrays;
import java.util.Set;

public class AudioModeSets {

    private static final int[] SAMPLE_RATES_A = new int[] { 3, 5 };
    private static final int[] SAMPLE_RATES_B = new int[] { 1, 4 };

    public static boolean isInSetA(int sample_rate) {
        return Arrays.binarySearch(AudioModeSets.SAMPLE_RATES_A, sample_rate) >= 0;
    }

    public static boolean isInSetB(int sample_rate) {
        return Arrays.binarySearch(AudioModeSets.SAMPLE_RATES_B, sample_rate) >= 0;
    }

    public static void addSetA(Set<Integer> audioDeviceModes) {
        for (int dm : SAMPLE_RATES_A) {
            audioDeviceModes.add(dm);
        }
    }

    public static void addSetB(Set<Integer> audioDeviceModes) {
        for (int dm : SAMPLE_RATES_B) {
            audioDeviceModes.add(dm);
        }
    }

    /**
     * Only set A has a removal helper; set B values stay in the caller's set.
     */
    public static void removeSetA(Set<Integer> audioDeviceModes) {
        for (int dm : SAMPLE_RATES_A) {
            audioDeviceModes.remove(dm);
        }
    }

    private static boolean containsAnyInSetA(Set<Integer> audioDeviceModes) {
        for (int deviceMode : audioDeviceModes) {
            if (isInSetA(deviceMode)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAnyInSetB(Set<Integer> audioDeviceModes) {
        for (int deviceMode : audioDeviceModes) {
            if (isInSetB(deviceMode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for an empty set; set B is checked before set A, and the check stops at the
     * first match.
     */
    public static boolean containsAnyInEitherSet(Set<Integer> audioMixDeviceMode) {
        return AudioModeSets.containsAnyInSetB(audioMixDeviceMode)
                || AudioModeSets.containsAnyInSetA(audioMixDeviceMode);
    }

    /**
     * Values in set A give 1, values in set B give 2, and any other value gives 0; this switch
     * must be kept in step with the two arrays.
     */
    public static int getChannelCountForMode(int sampleRate) {
        int res = 0;
        switch (sampleRate) {
            case 3:
            case 5:
                res = 1;
                break;
            case 1:
            case 4:
                res = 2;
                break;
        }
        return res;
    }

}
