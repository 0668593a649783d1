/*
 * Checks that both settings buttons and the settings menu item on the main screen each start
 * SettingsActivity, and that each screen started shows exactly the preferences listed in KEYS.
 * startMainScreen and app are inherited from ServerTest.
 */
package com.alnolia.theranch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends ServerTest {

    /**
     * Both the count and each key are checked, so adding or removing a preference on the screen
     * means changing this list to match.
     */
    static final String[] KEYS = {"notifications_new_message", "netnotif", "notifications_new_message_sound",
            "notifications_new_message_ringtone", "notifications_new_message_vibrate", "sync_frequency"};

    @Test
    public void buttonsAndMenuOpenTheSixSettings() {
        Notifications screen = startMainScreen();
        screen.settingsButton.performClick();
        screen.settingsButton2.performClick();
        shadowOf(screen).clickMenuItem(R.id.action_settings);

        // The three clicks above each queued one started intent, and the loop takes them in that
        // order.
        for (int i = 0; i < 3; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
            assertEquals(KEYS.length, settings.getPreferenceScreen().getPreferenceCount());
            for (String key : KEYS) {
                assertNotNull(key, settings.findPreference(key));
            }
        }
    }
}
