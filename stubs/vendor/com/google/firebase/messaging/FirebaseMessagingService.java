package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service: Firebase calls onNewToken when it issues a
 * token; it does nothing until a subclass overrides it. Nothing binds to it. (The served
 * firebase-messaging is an AAR, and Maven puts no AAR on the compile class path.)
 */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
