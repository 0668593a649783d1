/*
 * Builds its screen from the preferences XML; PreferenceActivity writes each change as the user
 * makes it, so there is no save step.
 */
package com.alnolia.theranch;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The notification settings, kept in the default preferences where NotificationsMessagingService
 * reads them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
