/*
 * Drives the overlay service CustomNotifForOldVersions under Robolectric. show starts it with a
 * full question intent, touch sends a down and up pair to its layout, and browser builds resolver
 * entries for named browsers. The tests check the overlay's texts and its alternating header. They
 * also check that the overlay stops itself after a sticky restart, a swipe, a tap, the settings
 * button or a ringing call, and which browser a tap starts.
 */
package com.alnolia.theranch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomNotifForOldVersionsTest {

    Application app = RuntimeEnvironment.getApplication();

    CustomNotifForOldVersions show(String eventid) {
        Intent intent = new Intent(app, CustomNotifForOldVersions.class)
                .putExtra("title", "Q&A").putExtra("message", "Who speaks next?")
                .putExtra("eventid", eventid).putExtra("qid", "7").putExtra("time", "09:41 PM");
        // Started as Android does, without running the main looper, where the overlay's timer posts.
        CustomNotifForOldVersions overlay = Robolectric.setupService(CustomNotifForOldVersions.class);
        // setupService only creates the service, so onStartCommand is called directly, with start
        // ID 1.
        overlay.onStartCommand(intent, 0, 1);
        return overlay;
    }

    static String text(CustomNotifForOldVersions overlay, int id) {
        return ((TextView) overlay.mView.findViewById(id)).getText().toString();
    }

    static void touch(CustomNotifForOldVersions overlay, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // Both events carry the same time, so only the distance from (100, 100) decides tap or
        // swipe. In the tests below, 5 px each way counts as a tap and 30 px sideways as a swipe.
        overlay.notLay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        overlay.notLay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    static ResolveInfo browser(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The lowercased name doubles as the package name, so each browser is a separate package.
        info.activityInfo.packageName = name.toLowerCase();
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void showsTheQuestionAndFlipsToItsHint() throws InterruptedException {
        // Threads alive before the overlay starts are recorded, so only the text effect thread it
        // creates is checked after onDestroy.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        CustomNotifForOldVersions overlay = show("RANCH1-DAY-2");
        // RANCH1-DAY-2 is cut to nine characters plus three dots, and the time comes back
        // lowercased with two spaces on each side.
        assertEquals("RANCH1-DA...", text(overlay, R.id.event_right));
        assertEquals("  09:41 pm  ", text(overlay, R.id.time));
        assertEquals("Q&A", text(overlay, R.id.notifHeader));
        assertEquals("Who speaks next?", text(overlay, R.id.notifText));

        // The header alternates between the hint and the full event ID. until runs the main looper
        // and fails after ten seconds if either text never shows.
        ServerTest.until(() -> text(overlay, R.id.event_right).equals("tap to open questions"));
        ServerTest.until(() -> text(overlay, R.id.event_right).equals("RANCH1-DAY-2"));

        overlay.onDestroy();
        // Each new thread named text effect gets up to one second to end; one still alive means
        // onDestroy did not stop it.
        for (Thread timer : Thread.getAllStackTraces().keySet()) {
            if (timer.getName().equals("text effect") && !before.contains(timer)) {
                timer.join(1000);
                assertFalse(timer.isAlive());
            }
        }
    }

    @Test
    public void stickyRestartWithoutIntentAndTapWithoutBrowserStopQuietly() {
        CustomNotifForOldVersions restarted = Robolectric.setupService(CustomNotifForOldVersions.class);
        // A null intent is what a sticky restart delivers; the overlay has to stop itself rather
        // than read missing extras.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        // With checkActivities on, startActivity throws when nothing resolves the intent. With no
        // browser registered, the tap still has to end with the service stopped once the looper
        // has run.
        shadowOf(app).checkActivities(true);
        CustomNotifForOldVersions tapped = show("RANCH1");
        touch(tapped, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(tapped).isStoppedBySelf());
    }

    @Test
    public void swipeTapDotsAndRingingCallClose() {
        CustomNotifForOldVersions swiped = show("RANCH1");
        touch(swiped, 30, 0);
        assertTrue(shadowOf(swiped).isStoppedBySelf());

        Uri page = Uri.parse("https://www.events-portal.example/app/RANCH1#q7");
        Intent view = new Intent(Intent.ACTION_VIEW, page).setDataAndType(page, "text/html");
        // Two browsers resolve the page's view intent, and the test expects the tap to start the
        // one named ChromeMain explicitly.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser("Browser"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser("ChromeMain"));
        CustomNotifForOldVersions tapped = show("RANCH1");
        touch(tapped, 5, 5);
        assertTrue(shadowOf(tapped).isStoppedBySelf());
        // The service has already stopped itself, but the page starts only after the main looper
        // runs for up to one second, so the start is posted with a delay.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(page, opened.getData());
        assertEquals("ChromeMain", opened.getComponent().getClassName());

        CustomNotifForOldVersions dotted = show("RANCH1");
        dotted.settings.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(dotted).isStoppedBySelf());

        CustomNotifForOldVersions rung = show("RANCH1");
        assertFalse(shadowOf(rung).isStoppedBySelf());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The assertion follows the call-state change directly, so the overlay reacts without any
        // looper idling.
        assertTrue(shadowOf(rung).isStoppedBySelf());
    }
}
