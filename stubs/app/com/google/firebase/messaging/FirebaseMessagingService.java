/*
 * Stand-in for Firebase's messaging service (see FirebaseApp): the service that the push
 * service hands each message and each new token to.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Firebase's service returns a binder; the stub gives null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
