package com.netease.nimlib.rts.internal.net;

/**
 * The data tunnel's native library: one instance per engine. Calls return 0 (or true) on success;
 * the results of login and everything the tunnel brings reach the net_callback given to
 * set_object.
 */
public class Netlib {
    static {
        System.loadLibrary("rts_netlib");
    }

    public native boolean create();

    public native int set_object(net_callback callback, user_info userInfo, auth_result authResult);

    public native boolean dispose();

    public native int login(net_config config);

    public native int relogin();

    /**
     * Sends to the member of that uid, or to all others for uid 0.
     */
    public native int send_data_to(byte[] data, int length, long uid);

    public native int logout();
}
