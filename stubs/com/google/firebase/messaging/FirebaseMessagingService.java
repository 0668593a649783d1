/*
 * Stand-in for Firebase Cloud Messaging's service, which the registry does not serve: the push
 * service delivers a data message by calling onMessageReceived on the app's subclass.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /**
     * Abstract here, unlike Firebase's empty default method.
     */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
