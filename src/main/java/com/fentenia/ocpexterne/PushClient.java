/*
 * Registers this device with the portal's push endpoint and keeps all local registration state in
 * one private preferences file. initialize creates a per-install identifier and a random secret
 * once, and identity packs both into every request body. sync starts from a visited portal URL. It
 * reads the WebView session cookie, gets a messaging token, fetches a CSRF value with a GET, then
 * posts a register action and stores the returned binding and user. clearLocal drops that binding,
 * cancels shown notifications and queues a revoke. Network work runs on one background thread, and
 * the shared generation counter lets a later sign-out discard registrations still in flight.
 */
package com.fentenia.ocpexterne;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PushClient {
    static final String ENDPOINT = "https://portal.example/pages/push_device.php";
    /**
     * A single worker thread runs revoke and register requests one at a time, in the order they
     * were submitted.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    // Bumped on every local sign-out so that registrations still in flight are dropped.
    private static volatile int generation = 0;

    /**
     * Keeps only the latest progress or error text; statusText appends it to its report.
     */
    static void status(Context context, String message) { prefs(context).edit().putString("status", message).apply(); }

    /**
     * Reports whether notifications are allowed system-wide, "connecté" once any token was ever
     * stored, and "enregistré" once a binding is saved, then the last status or a default hint.
     */
    static String statusText(Context context) {
        boolean enabled = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled();
        return "Version 1.2.1\nAutorisation Android : " + (enabled ? "accordée" : "désactivée")
                + "\nFirebase : " + (prefs(context).contains("token") ? "connecté" : "en attente")
                + "\nCompte : " + (prefs(context).contains("binding") ? "enregistré" : "non enregistré")
                + "\n" + prefs(context).getString("status", "Ouvrez une page après connexion puis réessayez.");
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("abda_push", Context.MODE_PRIVATE);
    }

    /**
     * The id and secret are created only when absent, so they survive later calls. The id is a
     * UUID with its dashes stripped, and the secret is 32 random bytes written as 64 lowercase hex
     * characters. synchronized stops two concurrent first calls from storing two different
     * identities. Channels are created again on every call.
     */
    static synchronized void initialize(Context context) {
        SharedPreferences preferences = prefs(context);
        if (!preferences.contains("installation")) {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < secret.length; i++) {
                // Masking with 0xff turns the signed byte into 0–255, so byte -1 prints as "ff".
                hex.append(String.format(Locale.ROOT, "%02x", secret[i] & 0xff));
            }
            preferences.edit()
                    .putString("installation", UUID.randomUUID().toString().replace("-", ""))
                    .putString("secret", hex.toString())
                    .apply();
        }
        PushService.channels(context);
    }

    /**
     * Falls back to empty values when initialize has not yet stored an identity.
     */
    static JSONObject identity(Context context) throws Exception {
        SharedPreferences preferences = prefs(context);
        return new JSONObject()
                .put("installation", preferences.getString("installation", ""))
                .put("secret", preferences.getString("secret", ""));
    }

    /**
     * Makes one HTTPS call to ENDPOINT: a GET when payload is null, otherwise a JSON POST. The
     * cookie header is sent only when it is non-empty.
     */
    static JSONObject request(JSONObject payload, String cookie) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        // Redirects are not followed, so a 3xx reply fails below as a non-200 status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/json");
        if (cookie != null && !cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try {
            if (payload != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // A 401 comes back as a value rather than an exception, so callers can tell a lost
            // session from a network failure.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new JSONObject().put("unauthenticated", true);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                // sync matches this exact message format to show the numeric code to the user.
                throw new IOException("Request status " + status);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 8192 bytes: a body of exactly 8192 bytes is accepted, and
                    // one byte more throws.
                    if (output.size() + read > 8192) {
                        throw new IOException("Response too large");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including the early 401 return and thrown errors.
            connection.disconnect();
        }
    }

    /**
     * Raising generation before anything else makes any queued or running sync task fail its next
     * comparison and skip saving a binding. The revoke carries no cookie and is identified only by
     * installation and secret. Its failures are ignored.
     */
    static void clearLocal(Context context) {
        Context application = context.getApplicationContext();
        generation++;
        prefs(application).edit().remove("binding").remove("user").apply();
        ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        WORK.execute(() -> {
            try { request(identity(application).put("action", "revoke"), null); }
            catch (Exception ignored) { }
        });
    }

    /**
     * Acts only on portal URLs. Login and logout pages count as signed out and clear local state
     * instead.
     */
    static void sync(Context context, String url) {
        if (url == null || !url.startsWith("https://portal.example/")) { return; }
        if (url.contains("/login") || url.contains("logout")) {
            status(context, "Connectez-vous à votre compte."); clearLocal(context); return;
        }
        Context application = context.getApplicationContext();
        // Reads the cookie the WebView holds for the endpoint, so requests run in the user's
        // browser session.
        String cookie = CookieManager.getInstance().getCookie(ENDPOINT);
        // Captured before the asynchronous token fetch; each later step compares against it.
        int current = generation;
        if (cookie == null) {
            status(application, "Session absente. Déconnectez-vous puis reconnectez-vous.");
            clearLocal(application); return;
        }
        status(application, "Connexion au service Google…");
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // The token is stored before registering, so statusText reports "connecté"
                    // even if registration then fails.
                    prefs(application).edit().putString("token", token).apply();
                    status(application, "Enregistrement du téléphone…");
                    WORK.execute(() -> {
                try {
                    if (current != generation) return;
                    // A GET with the cookie returns account data. A missing "csrf" makes getString
                    // throw, and the catch below reports it.
                    JSONObject account = request(null, cookie);
                    if (account.optBoolean("unauthenticated")) {
                        status(application, "Session non reconnue. Déconnectez-vous puis reconnectez-vous.");
                        clearLocal(application); return;
                    }
                    if (current != generation) return;
                    JSONObject response = request(
                            identity(application).put("action", "register")
                                    .put("app_version", 7)
                                    .put("csrf", account.getString("csrf"))
                                    .put("token", token), cookie);
                    // Saves the binding only if no sign-out happened meanwhile and the server
                    // answered ok. Otherwise the response is dropped.
                    if (current == generation && response.optBoolean("ok")) {
                        prefs(application).edit()
                                .putString("binding", response.getString("binding"))
                                .putString("user", response.getString("user"))
                                .apply();
                        status(application, "Prêt à recevoir les notifications.");
                    }
                } catch (Exception error) {
                    String message = error.getMessage();
                    // Only messages of the form built in request are shown as-is; anything else is
                    // reduced to its class name, such as "JSONException".
                    if (message == null || !message.matches("Request status [0-9]{3}")) {
                        message = error.getClass().getSimpleName();
                    }
                    status(application, "Connexion au serveur : " + message + ". Appuyez sur Réessayer.");
                }
                    });
                }).addOnFailureListener(error -> {
                    String message = error.getMessage();
                    // Extracts one of two known service codes from the message, or falls back to
                    // the exception class name.
                    String serviceStatus = message != null && message.contains("SERVICE_NOT_AVAILABLE")
                            ? "SERVICE_NOT_AVAILABLE"
                            : message != null && message.contains("AUTHENTICATION_FAILED")
                            ? "AUTHENTICATION_FAILED"
                            : error.getClass().getSimpleName();
                    status(application, "Service Google : " + serviceStatus
                            + ". Vérifiez Internet et Google Play Services puis réessayez.");
                });
    }
}
