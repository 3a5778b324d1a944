/*
 * Keeps no state and decides nothing: each callback goes straight to this package's single shared
 * NotificationManager. A message is passed together with this service, and a token is passed
 * alone. Whether a message reaches Unity or becomes a notification is settled there, as
 * NotificationManagerTest shows.
 */
package com.obvero.pushnotifications;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM delivers messages and new tokens here (registered in the manifest); both go on to the
 * NotificationManager.
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        NotificationManager.getInstance().onMessageReceived(remoteMessage, this);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        NotificationManager.getInstance().onTokenReceived(token);
    }
}
