/*
 * Translates codes between two numberings. Network types 20, 30, 40 and 50 map to 2, 12, 1 and 11
 * and back again, and sample rates map to small codes.
 */
package com.netease.nrtc.internal;

public class NetCodeConverter {

    /**
     * Any input outside the four known codes, including an already converted code, returns 0.
     */
    public static int toEngineNetType(int netType) {
        int result = 0;
        switch (netType) {
            case 20:
                result = 2;
                break;
            case 30:
                result = 12;
                break;
            case 40:
                result = 1;
                break;
            case 50:
                result = 11;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Exact inverse of toEngineNetType for the four known codes; anything else returns 0.
     */
    public static int toAppNetType(int netType) {
        int result = 0;
        switch (netType) {
            case 1:
                result = 40;
                break;
            case 2:
                result = 20;
                break;
            case 11:
                result = 50;
                break;
            case 12:
                result = 30;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 8000 gives 2 and 48000 gives 0; 16000 and every other rate give 1.
     */
    public static int toEngineSampleRate(int rate) {
        int result = 1;
        switch (rate) {
            case 8000:
                result = 2;
                break;
            case 48000:
                result = 0;
                break;
            case 16000:
            default:
                break;
        }
        return result;
    }

}
