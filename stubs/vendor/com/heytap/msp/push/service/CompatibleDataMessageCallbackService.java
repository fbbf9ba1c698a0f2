package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.b.b;

/**
 * Stand-in for the Heytap (OPPO) push SDK's service for data messages in compatible mode (action com.coloros.mcs.action.RECEIVE_MCS_MESSAGE): the push service hands each
 * message to processMessage, which does nothing until a subclass overrides it. Nothing binds to it.
 */
public class CompatibleDataMessageCallbackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, b message) {
    }
}
