package com.fentenia.ocpexterne;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void opensThePortal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        assertEquals("https://portal.example/", web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(PushClient.prefs(activity).getString("secret", "").matches("[0-9a-f]{64}"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (String channel : new String[] {"abda_complaints", "abda_delivery", "abda_chat"}) {
            assertNotNull(manager.getNotificationChannel(channel));
        }
    }

    @Test public void notificationOpensItsEvent() {
        Intent push = new Intent().putExtra("push_kind", "chat").putExtra("push_event", "12");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        assertEquals("https://portal.example/?push_kind=chat&push_event=12", web(controller.get()).getUrl());
        controller.newIntent(new Intent().putExtra("push_kind", "bl_deliver").putExtra("push_event", "7"));
        assertEquals("https://portal.example/?push_kind=bl_deliver&push_event=7", web(controller.get()).getUrl());
    }

    @Test public void menuShowsStatusAndRetries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(PushClient.statusText(activity), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PushClient.statusText(activity).endsWith("Session absente. Déconnectez-vous puis reconnectez-vous."));
    }
}
