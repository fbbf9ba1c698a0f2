/*
 * Tracks the active network's type in lastType, or NONE when nothing is connected; startup records
 * it and registers a connectivity broadcast receiver, and shutdown unregisters it. On each
 * broadcast onConnectivityChanged compares the new type with the stored one: no change is ignored,
 * a drop to NONE calls onNetworkDisconnect with the old type, and any other change calls
 * onReconnect with both, a switch between two connected types included. The started flag makes
 * repeated startup or shutdown calls do nothing.
 */
package com.netease.nimlib.rts.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the device's connectivity between startup and shutdown: the listener hears when the
 * network goes, and when it comes back (with the types before and now, or on a change of type).
 */
public class NetworkMonitor {
    public interface NetworkListener {
        void onNetworkDisconnect(int type);

        void onReconnect(int oldType, int newType);
    }

    private static final int NONE = -1;

    private final Context context;
    private final NetworkListener listener;
    private int lastType = NONE;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged(currentType());
        }
    };

    public NetworkMonitor(Context context, NetworkListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public synchronized void startup() {
        if (started) {
            return;
        }
        started = true;
        lastType = currentType();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void shutdown() {
        if (!started) {
            return;
        }
        started = false;
        context.unregisterReceiver(receiver);
    }

    private synchronized void onConnectivityChanged(int type) {
        // lastType is stored before the listener runs: TYPE_WIFI to NONE calls
        // onNetworkDisconnect(TYPE_WIFI), then NONE to TYPE_MOBILE calls onReconnect(NONE,
        // TYPE_MOBILE).
        int old = lastType;
        lastType = type;
        if (type == old) {
            return;
        }
        if (type == NONE) {
            listener.onNetworkDisconnect(old);
        } else {
            listener.onReconnect(old, type);
        }
    }

    private int currentType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is active but not connected counts as NONE, as does a missing
        // ConnectivityManager.
        return info != null && info.isConnected() ? info.getType() : NONE;
    }
}
