// Stand-in for Firebase Cloud Messaging's service base class: no Google Play services here, so
// whoever plays the push host calls onNewToken and onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage message) { }
}
