/*
 * Receives new Firebase messaging tokens and, when PushChannelHandler reports it is available,
 * hands each token to channel 8's onToken.
 */
package com.netease.nimlib.mixpush.fcm;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.netease.nimlib.mixpush.channel.PushChannelHandler;

public class FCMTokenService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        if (PushChannelHandler.isAvailable()) {
            PushChannelHandler.getChannel(8).onToken(token);
        }
    }
}
