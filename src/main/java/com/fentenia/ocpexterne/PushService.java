/*
 * Handles messaging callbacks. A new token triggers identity setup, token storage and a portal
 * sync. An incoming data message is filtered locally and then confirmed by a server "check"
 * request. Only after that is a notification built, with server-provided or fixed text, on one of
 * three channels.
 */
package com.fentenia.ocpexterne;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
    /**
     * Recreating an existing channel id is allowed by the platform, so callers may invoke this
     * repeatedly.
     */
    static void channels(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(
                "abda_complaints", "Réclamations", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(
                "abda_delivery", "Bons de livraison", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(
                "abda_chat", "Messenger", NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * initialize runs first so an identity exists before sync sends its register request.
     */
    @Override public void onNewToken(String token) {
        PushClient.initialize(this);
        PushClient.prefs(this).edit().putString("token", token).apply();
        // The portal root passes sync's prefix check and is neither a login nor a logout page, so
        // it triggers a full registration.
        new Handler(Looper.getMainLooper()).post(() -> PushClient.sync(this, "https://portal.example/"));
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String kind = data.get("kind");
        String event = data.get("event");
        String binding = data.get("binding");
        List<String> kinds = Arrays.asList("complaint", "chat", "bl_deliver", "bl_validate");
        // Drops the message unless its kind is one of four known values and its binding matches
        // the stored one, so messages for a previous account are ignored. On Android 13 and later,
        // notification permission must also be granted.
        if (!kinds.contains(kind) || binding == null || binding.isEmpty()
                || !binding.equals(PushClient.prefs(this).getString("binding", ""))
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)) return;
        // The check request has no cookie and is authenticated only by installation and secret.
        // Any failure here or while posting silently drops the notification.
        try {
            JSONObject response = PushClient.request(
                    PushClient.identity(this).put("action", "check")
                            .put("kind", kind).put("event", event).put("binding", binding), null);
            // The binding is read again after the network call, because a sign-out during the
            // check clears it.
            if (!response.optBoolean("allowed")
                    || !binding.equals(PushClient.prefs(this).getString("binding", ""))) return;
            channels(this);
            // Masked to a non-negative value, so a repeated kind and event replace the earlier
            // notification. A missing event appears as "null" in the key, for example "chat:null".
            int notificationId = (kind + ":" + event).hashCode() & 0x7fffffff;
            Intent launch = new Intent(this, MainActivity.class)
                    .putExtra("push_kind", kind)
                    .putExtra("push_event", event)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The same id is used as the request code, so each event keeps its own extras under
            // FLAG_UPDATE_CURRENT.
            PendingIntent openEvent = PendingIntent.getActivity(
                    this,
                    notificationId,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            boolean chat = "chat".equals(kind);
            boolean delivery = "bl_deliver".equals(kind) || "bl_validate".equals(kind);
            // Chat and delivery kinds take title and body from the response, with defaults.
            // Complaints always use fixed text.
            String title = chat || delivery
                    ? response.optString("title", "NOVA TRANS · Nouveau message")
                    : "NOVA TRANS · Nouvelle réclamation";
            String body = chat || delivery
                    ? response.optString("body", "Vous avez un nouveau message dans Messenger.")
                    : "Une nouvelle réclamation est à consulter.";
            String channel = delivery ? "abda_delivery" : (chat ? "abda_chat" : "abda_complaints");
            // VISIBILITY_PRIVATE hides the content on a secure lock screen.
            Notification notification = new Notification.Builder(this, channel)
                    .setSmallIcon(R.drawable.ic_push)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(openEvent).build();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(notificationId, notification);
        } catch (Exception error) {
        }
    }
}
