/*
 * Runs the real main screen once under Robolectric and prints its state, so the app can be tried
 * from the command line against a running event server. start lets start-up registration finish,
 * then, if the event property is set, types it and presses connect. print reports the event field,
 * the button text, the visible controls and every activity the screen started.
 */
package com.alnolia.theranch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, not a test: Robolectric stands in for the phone. Start the event server stand-in
 * first (README), then: mvn -B test -Dtest=Launch [-Devent=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Notifications screen = Robolectric.buildActivity(Notifications.class).setup().get();
        // Three seconds of looper running let Volley's replies arrive; there is no condition to
        // wait for here.
        ServerTest.settle(3000);
        print("After start-up", screen);

        String event = System.getProperty("event");
        if (event != null) {
            screen.enterEventID.setText(event);
            screen.connect.performClick();
            ServerTest.settle(3000);
            // The outcome is shown either as a toast or as a dialog, so both are printed; the
            // dialog is null when none was shown.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Toast:  " + ShadowToast.getTextOfLatestToast());
            System.out.println("Dialog: " + (dialog == null ? null : shadowOf(dialog).getMessage()));
            print("After Connect with \"" + event + "\"", screen);
        }
    }

    static void print(String when, Notifications screen) {
        System.out.println("== " + when);
        System.out.println("Event field: \"" + screen.enterEventID.getText() + "\""
                + (screen.enterEventID.isEnabled() ? "" : " (locked)"));
        System.out.println("Button:      " + screen.connect.getText());
        System.out.println("Visible:     " + visible(screen.disconnect, "Disconnect") + visible(screen.orLabel, "or-label")
                + visible(screen.qrcodeButton, "QR-code") + visible(screen.settingsButton, "settings")
                + visible(screen.settingsButton2, "settings2"));
        // getNextStartedActivity removes each intent it returns, so the loop drains the list and a
        // later print shows only newer starts.
        for (Intent opened; (opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("Opened:      " + opened.getComponent().getShortClassName() + " " + opened.getExtras());
        }
    }

    static String visible(View view, String name) {
        return view.getVisibility() == View.VISIBLE ? name + " " : "";
    }
}
