/*
 * Takes a one-shot battery reading from the sticky ACTION_BATTERY_CHANGED broadcast. register()
 * attaches the receiver to the application context, and the receiver stores the level and
 * temperature and then unregisters itself. Each reading therefore needs its own register() call.
 * Until the first broadcast arrives, both getters return 0.
 */
package com.netease.nrtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.utility.ReceiverUtils;
import com.netease.yunxin.base.trace.Trace;

import java.util.Locale;

public class BatteryMonitor {

    private float batteryLevel;

    private int temperature;

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering normally delivers the current battery state
     * right away, without waiting for a change.
     */
    public synchronized void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        ReceiverUtils.register(EngineConfig2.appContext, receiver, filter);
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public int getTemperature() {
        return temperature;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius and is stored unchanged. The
                // level is divided by 100, so a level of 85 becomes 0.85.
                batteryLevel = (float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / 100;

                Trace.d(TAG, String.format(Locale.US, "Battery monitor stats [battery usage: %s,  batteryTemperature: %s]",
                        String.format(Locale.US, "%.2f", batteryLevel), temperature));
            }

            // Runs for every intent received, including ones with another action, so the receiver
            // never delivers more than one callback per register().
            ReceiverUtils.unregister(EngineConfig2.appContext, receiver);
        }
    };

    private static final String TAG = "BatteryMonitor";

}
