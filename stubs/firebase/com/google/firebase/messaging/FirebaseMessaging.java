// Stand-in for Firebase Cloud Messaging's token source: the token is made once at random, and
// unavailable stands for Google Play services being unreachable.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public static volatile boolean unavailable = false;
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        return unavailable ? new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE")) : new Task<>(token, null);
    }
}
