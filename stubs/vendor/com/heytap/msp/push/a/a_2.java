package com.heytap.msp.push.a;

/**
 * Stand-in for the Heytap (OPPO) push SDK's callback, under its shrunk name: the push service's
 * answers to register and the other requests.
 */
public interface a_2 {
    void onRegister(int state, String registerId);

    void onGetNotificationStatus(int code, int status);

    void onGetPushStatus(int code, int status);

    void onSetPushTime(int code, String time);

    void onUnRegister(int code);
}
