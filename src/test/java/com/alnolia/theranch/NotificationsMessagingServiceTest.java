/*
 * Feeds data messages straight into NotificationsMessagingService.onMessageReceived and inspects
 * what the NotificationManager shadow holds. push turns alternating key, value arguments into
 * message data and returns every notification posted so far, so counts add up across calls in one
 * test. The tests cover the title, text, channel and tap target of a notification, and the
 * defaults for an empty message. They also check that the auth token is never logged and how the
 * settings screen filters pushes.
 */
package com.alnolia.theranch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsMessagingServiceTest {

    Context app = RuntimeEnvironment.getApplication();
    NotificationsMessagingService service = Robolectric.setupService(NotificationsMessagingService.class);

    @Before
    public void connected() {
        SharedData.context = app;
        // SharedData needs its context before setConfid can store anything, so this order matters.
        SharedData.setConfid("RANCH1");
    }

    List<Notification> push(String... fields) {
        Map<String, String> data = new HashMap<>();
        // Arguments come in key, value pairs, so their count must be even.
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messageBecomesNotificationThatOpensTheQuestion() {
        SharedData.setAuthToken("token-of-this-install");
        Notification notification = push("title", "Q&A", "message", "Who speaks next?", "eventid", "RANCH1", "qid", "7").get(0);
        assertEquals("Q&A", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Who speaks next?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.notif_channel), notification.getChannelId());
        // The content intent is replayed through WebActivity to compare the address it actually
        // loads, question 7 of RANCH1.
        assertEquals("https://www.events-portal.example/app/RANCH1#q7",
                ServerTest.loadedUrl(shadowOf(notification.contentIntent).getSavedIntent()));

        // Even an empty message posts a notification, the second in the list, with the default
        // title and text.
        Notification empty = push().get(1);
        assertEquals("New Question", empty.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", empty.extras.getString(Notification.EXTRA_TEXT));
        // The token was set earlier only so this check can show it appears in no log line.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("token-of-this-install")));
    }

    @Test
    public void followsTheSettingsChosenOnTheSettingsScreen() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((ListPreference) settings.findPreference("sync_frequency")).setValue("3");
        assertEquals(0, push("eventid", "RANCH1").size());
        assertEquals(0, push("eventid", "RANCH1").size());
        assertEquals(1, push("eventid", "RANCH1").size());
        assertEquals(1, push("eventid", "RANCH1").size());

        ((ListPreference) settings.findPreference("sync_frequency")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("notifications_new_message")).setChecked(false);
        // With every push now eligible, turning off notifications_new_message keeps the count at
        // 1, as does turning off netnotif; only with both on does it reach 2.
        assertEquals(1, push("eventid", "RANCH1").size());
        ((CheckBoxPreference) settings.findPreference("notifications_new_message")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("netnotif")).setChecked(false);
        assertEquals(1, push("eventid", "RANCH1").size());
        ((CheckBoxPreference) settings.findPreference("netnotif")).setChecked(true);
        assertEquals(2, push("eventid", "RANCH1").size());
    }
}
