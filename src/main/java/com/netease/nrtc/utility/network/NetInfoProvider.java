/*
 * Reports the device's connection as an integer code and turns codes back into labels.
 * getNetworkType reads the active network from ConnectivityManager and, for mobile links, passes
 * the radio subtype to mobileType to choose between the 2G, 3G and 4G codes. getNetTypeName maps a
 * code to its label, and getMccMnc reads the operator string from TelephonyManager. All methods
 * are static and keep no state, and the two that take a Context query the system services on every
 * call.
 */
package com.netease.nrtc.utility.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's active network as the SDK codes it: 0 none, 10 2G, 20 3G, 30 4G, 40 Wi-Fi,
 * 50 Ethernet.
 */
public class NetInfoProvider {
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service, no active network, or a network that exists but is not connected all
        // count as none (0).
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 40;
            case ConnectivityManager.TYPE_ETHERNET:
                return 50;
            case ConnectivityManager.TYPE_MOBILE:
                // A mobile link needs the radio subtype to tell 2G, 3G and 4G apart.
                return mobileType(info.getSubtype());
            // Any other transport type reports 0, the same code as no network.
            default:
                return 0;
        }
    }

    private static int mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 10;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 30;
            // Any subtype not listed above, including unknown ones, counts as 3G (20), and NR is
            // grouped with LTE as 4G.
            default:
                return 20;
        }
    }

    public static String getNetTypeName(int type) {
        switch (type) {
            case 10:
                return "2G";
            case 20:
                return "3G";
            case 30:
                return "4G";
            case 40:
                return "WIFI";
            case 50:
                return "ETHERNET";
            // Any code without a label, including 0, gives "NONE".
            default:
                return "NONE";
        }
    }

    /** Operator code of the mobile network, e.g. "46000"; empty when unknown. */
    public static String getMccMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // A missing telephony service or a null operator gives the empty string, so callers never
        // receive null.
        return operator == null ? "" : operator;
    }
}
