/*
 * Exercises the main screen against the event server from ServerTest, reading both the views and
 * the server's record of this install. connected leaves a screen joined to RANCH1 with the list of
 * started activities emptied. assertLockedOn and assertFormOpen state the two layouts the screen
 * switches between. openedPage replays the next started WebActivity to get the address it loads.
 */
package com.alnolia.theranch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NotificationsTest extends ServerTest {

    Notifications connected() {
        Notifications screen = startMainScreen();
        // The spaces are meant to be trimmed by the screen, as the locked field later showing
        // RANCH1 confirms.
        type(screen, "  RANCH1 ");
        // The button reads Enter only once the server has accepted the event, so this waits for
        // the whole round trip.
        until(() -> "Enter".equals(screen.connect.getText().toString()));
        // The page started by this connect is dropped, so callers begin with an empty list.
        shadowOf(app).clearNextStartedActivities();
        return screen;
    }

    static void type(Notifications screen, String text) {
        screen.enterEventID.setText(text);
        screen.connect.performClick();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void assertLockedOn(Notifications screen, String confid) {
        assertEquals(confid, screen.enterEventID.getText().toString());
        assertFalse(screen.enterEventID.isEnabled());
        assertEquals("Enter", screen.connect.getText().toString());
        assertEquals(View.VISIBLE, screen.disconnect.getVisibility());
        assertEquals(View.GONE, screen.qrcodeButton.getVisibility());
    }

    void assertFormOpen(Notifications screen) {
        assertTrue(screen.enterEventID.isEnabled());
        assertEquals("Connect", screen.connect.getText().toString());
        assertEquals(View.GONE, screen.disconnect.getVisibility());
        assertEquals(View.VISIBLE, screen.qrcodeButton.getVisibility());
    }

    String openedPage() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return ServerTest.loadedUrl(intent);
    }

    @Test
    public void firstStartRegistersInstallAndPushAndLeavesFormOpen() {
        Notifications screen = startMainScreen();

        // The local token must be the one the server issued, and the server must hold the push ID
        // the app stored.
        assertEquals(install().token, SharedData.getAuthToken());
        assertEquals(SharedData.getRegid(), install().regid);
        assertFormOpen(screen);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startUpReconnectsToLastEventAndOpensItsPageOnlyOnce() {
        connected();

        // Setting the flag again acts as a new launch in the same process, so the next screen
        // reconnects to the event named in the register reply.
        SharedData.mainScreenJustOpened = true;
        Notifications again = Robolectric.buildActivity(Notifications.class).setup().get();
        until(() -> "Enter".equals(again.connect.getText().toString()));
        assertLockedOn(again, "RANCH1");
        assertEquals("https://www.events-portal.example/app/RANCH1", openedPage());

        // openedPage built a WebActivity, which cleared appHasJustOpened, so this third launch
        // reconnects without opening the page.
        SharedData.mainScreenJustOpened = true;
        Notifications third = Robolectric.buildActivity(Notifications.class).setup().get();
        until(() -> "Enter".equals(third.connect.getText().toString()));
        // The extra 200 ms give a page start, if there were one, time to be posted before checking
        // that none happened.
        settle(200);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void typedIdConnectsAndEnterOpensThePageAgain() {
        Notifications screen = startMainScreen();
        type(screen, "  RANCH1 ");
        // The toast appears once the reply has been handled, which marks the end of connecting.
        until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Successfully connected to RANCH1", ShadowToast.getTextOfLatestToast());
        assertLockedOn(screen, "RANCH1");
        assertEquals("RANCH1", install().event);
        assertEquals("RANCH1", SharedData.getConfid());
        assertEquals("https://www.events-portal.example/app/RANCH1", openedPage());

        // Once connected, the same button opens the event page directly.
        screen.connect.performClick();
        assertEquals("https://www.events-portal.example/app/RANCH1", openedPage());
    }

    @Test
    public void blankOrUnknownIdShowsADialogAndLeavesFormOpen() {
        Notifications screen = startMainScreen();
        // The dialog is checked without waiting, so a blank ID is refused before any request.
        type(screen, "   ");
        assertEquals("Please enter a valid Event ID and try again.", dialogMessage());

        type(screen, "NOPE");
        // The blank-ID dialog stays the latest until the server answers, so the wait looks for the
        // new ID in the message.
        until(() -> dialogMessage().contains("NOPE"));
        assertEquals("There is no event with the ID NOPE. Please check it and try again.", dialogMessage());
        assertFormOpen(screen);
        assertEquals("", install().event);
    }

    @Test
    public void launchWithExternalConfidConnects() {
        // The first screen completes install registration, so the launched screen already has a
        // token when it connects to the ID from its intent.
        startMainScreen();
        Notifications launched = Robolectric.buildActivity(Notifications.class,
                new Intent(app, Notifications.class).putExtra("external_confid", "RANCH1")).setup().get();
        until(() -> "Enter".equals(launched.connect.getText().toString()));

        assertEquals("Successfully connected to RANCH1", ShadowToast.getTextOfLatestToast());
        assertEquals("RANCH1", install().event);
    }

    @Test
    public void disconnectAsksAndLeavesTheEvent() {
        Notifications screen = connected();

        screen.disconnect.performClick();
        // The negative button cancels; after a short settle, nothing has changed on screen or on
        // the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(200);
        assertLockedOn(screen, "RANCH1");
        assertEquals("RANCH1", install().event);

        screen.disconnect.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "Connect".equals(screen.connect.getText().toString()));
        assertEquals("Successfully disconnected from RANCH1", ShadowToast.getTextOfLatestToast());
        assertFormOpen(screen);
        assertEquals("", install().event);
        assertEquals("", SharedData.getConfid());
    }

    @Test
    public void disconnectWithServerDownKeepsTheEvent() {
        Notifications screen = connected();
        // With the server stopped, the request ends in Volley's error listener, so logoutFromEvent
        // keeps the event and the screen stays locked.
        server.stop();

        screen.disconnect.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.getTextOfLatestToast().startsWith("There was a problem"));
        assertEquals("There was a problem disconnecting from RANCH1, please make sure you are connected to the internet",
                ShadowToast.getTextOfLatestToast());
        assertLockedOn(screen, "RANCH1");
    }

    @Test
    public void rateAppOpensTheStoreElseItsWebPage() {
        Notifications screen = startMainScreen();
        // Without checkActivities, Robolectric records any start, so the market link counts as
        // opened.
        shadowOf(screen).clickMenuItem(R.id.rateApp);
        assertEquals("market://details?id=com.alnolia.theranch",
                shadowOf(app).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.alnolia.theranch";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // Now starting the market intent throws for lack of a handler, and the screen falls back
        // to the web address, which the registered browser resolves.
        shadowOf(app).checkActivities(true);
        shadowOf(screen).clickMenuItem(R.id.rateApp);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
