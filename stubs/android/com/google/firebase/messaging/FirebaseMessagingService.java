// Stand-in for Firebase Cloud Messaging's service base class: a plain Service whose
// onMessageReceived the app overrides; messages are handed to it by whoever calls it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
