package com.fentenia.ocpexterne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 5 against the portal stand-in, which runs in its own process. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static Process portal;

    @BeforeClass public static void startPortal() throws Exception {
        portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/portal/Portal.java", "target/portal.p12").inheritIO().start();
        await(() -> {
            try (Socket socket = new Socket("portal.example", 443)) { return true; }
            catch (IOException refused) { return false; }
        });
    }

    @AfterClass public static void stopPortal() { portal.destroy(); }

    @After public void reachable() { FirebaseMessaging.unavailable = false; }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    static SharedPreferences prefs() { return PushClient.prefs(RuntimeEnvironment.getApplication()); }

    static void awaitStatus(String status) throws Exception { await(() -> status.equals(prefs().getString("status", null))); }

    /** Signs in at the portal as the WebView would, leaving the session cookie in the CookieManager. */
    static void signIn(String user) throws Exception {
        HttpsURLConnection login = (HttpsURLConnection) new URL("https://portal.example/login").openConnection();
        login.setDoOutput(true);
        try (OutputStream output = login.getOutputStream()) { output.write(("user=" + user).getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, login.getResponseCode());
        CookieManager.getInstance().setCookie("https://portal.example/", login.getHeaderField("Set-Cookie"));
    }

    static void finish(MainActivity activity, String url) {
        WebView web = MainActivityTest.web(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    static MainActivity register(String user) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(user);
        finish(activity, "https://portal.example/accueil.php");
        awaitStatus("Prêt à recevoir les notifications.");
        return activity;
    }

    static boolean allowed(String binding) throws Exception {
        return PushClient.request(PushClient.identity(RuntimeEnvironment.getApplication())
                .put("action", "check").put("kind", "chat").put("event", "1").put("binding", binding), null)
                .optBoolean("allowed");
    }

    @Test public void signInRegistersThePhone() throws Exception {
        register("alice");
        assertEquals("alice", prefs().getString("user", null));
        assertTrue(allowed(prefs().getString("binding", null)));
    }

    @Test public void signOutRevokesThePhone() throws Exception {
        MainActivity activity = register("bob");
        String binding = prefs().getString("binding", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupService(PushService.class).onMessageReceived(push("chat", "3", binding));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, manager.getActiveNotifications().length);
        finish(activity, "https://portal.example/logout.php");
        assertFalse(prefs().contains("binding") || prefs().contains("user"));
        assertEquals(0, manager.getActiveNotifications().length);
        await(() -> !allowed(binding));
    }

    @Test public void newTokenRegistersAgain() throws Exception {
        register("carol");
        String old = prefs().getString("binding", null);
        // The push host hands the service its token, as Firebase does when it makes a new one.
        PushService service = Robolectric.setupService(PushService.class);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(service::onNewToken);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !old.equals(prefs().getString("binding", old)));
        assertTrue(allowed(prefs().getString("binding", null)));
    }

    @Test public void syncReportsEachFailure() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finish(activity, "https://portal.example/");
        assertEquals("Session absente. Déconnectez-vous puis reconnectez-vous.", prefs().getString("status", null));
        CookieManager.getInstance().setCookie("https://portal.example/", "PHPSESSID=unknown");
        finish(activity, "https://portal.example/");
        awaitStatus("Session non reconnue. Déconnectez-vous puis reconnectez-vous.");
        FirebaseMessaging.unavailable = true;
        finish(activity, "https://portal.example/");
        assertEquals("Service Google : SERVICE_NOT_AVAILABLE. Vérifiez Internet et Google Play Services puis réessayez.",
                prefs().getString("status", null));
        signIn("dave");
        String cookie = CookieManager.getInstance().getCookie(PushClient.ENDPOINT);
        IOException refused = assertThrows(IOException.class, () ->
                PushClient.request(PushClient.identity(activity).put("action", "register"), cookie));
        assertEquals("Request status 403", refused.getMessage());
    }

    static RemoteMessage push(String kind, String event, String binding) {
        return new RemoteMessage(Map.of("kind", kind, "event", event, "binding", binding));
    }

    @Test public void pushShowsANotification() throws Exception {
        register("erin");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String binding = prefs().getString("binding", null);
        PushService service = Robolectric.setupService(PushService.class);
        service.onMessageReceived(push("chat", "12", binding));
        service.onMessageReceived(push("complaint", "5", binding));
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        Notification chat = shadowOf(manager).getNotification(("chat:12".hashCode() & 0x7fffffff));
        assertEquals("abda_chat", chat.getChannelId());
        assertEquals("Événement 12", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Événement 12 pour erin", chat.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("chat", open.getStringExtra("push_kind"));
        assertEquals("12", open.getStringExtra("push_event"));
        Notification complaint = shadowOf(manager).getNotification(("complaint:5".hashCode() & 0x7fffffff));
        assertEquals("abda_complaints", complaint.getChannelId());
        assertEquals("Une nouvelle réclamation est à consulter.", complaint.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void pushIsDroppedUnlessAllowed() throws Exception {
        register("frank");
        Application application = RuntimeEnvironment.getApplication();
        String binding = prefs().getString("binding", null);
        PushService service = Robolectric.setupService(PushService.class);
        service.onMessageReceived(push("chat", "1", binding));
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(push("unknown", "1", binding));
        prefs().edit().putString("binding", "other").commit();
        service.onMessageReceived(push("chat", "1", binding));
        prefs().edit().putString("binding", binding).commit();
        PushClient.request(PushClient.identity(application).put("action", "revoke"), null);
        service.onMessageReceived(push("chat", "1", binding));
        assertEquals(0, application.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }
}
