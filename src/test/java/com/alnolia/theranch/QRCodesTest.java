/*
 * Checks QRCodes against the event server from ServerTest. It covers the scan request QRCodes
 * sends, and that a scanned ID reaches a new main screen and connects just like a typed one. It
 * also checks that a cancelled scan, or a device without a scanner, only finishes the activity.
 */
package com.alnolia.theranch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class QRCodesTest extends ServerTest {

    QRCodes scan(Intent intent) {
        return Robolectric.buildActivity(QRCodes.class, intent).setup().get();
    }

    @Test
    public void scannedIdConnectsAsIfTyped() {
        Notifications screen = startMainScreen();
        screen.qrcodeButton.performClick();
        // The QR button only records a start of QRCodes, so it is built here from the recorded
        // intent.
        QRCodes qr = scan(shadowOf(app).getNextStartedActivity());

        ShadowActivity.IntentForResult request = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        assertEquals("QR_CODE_MODE", request.intent.getStringExtra("SCAN_MODE"));
        // The scan text keeps its spaces, and the later connection to RANCH1 shows that the main
        // screen trims it.
        shadowOf(qr).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "  RANCH1 "));
        assertTrue(qr.isFinishing());

        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Robolectric does not act on CLEAR_TOP, so the recorded intent is built into a new main
        // screen by hand.
        Notifications replaced = Robolectric.buildActivity(Notifications.class, main).setup().get();
        until(() -> "Enter".equals(replaced.connect.getText().toString()));
        assertEquals("Successfully connected to RANCH1", ShadowToast.getTextOfLatestToast());
        NotificationsTest.assertLockedOn(replaced, "RANCH1");
        assertEquals("RANCH1", install().event);
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledOrImpossibleScanJustFinishes() {
        QRCodes qr = scan(new Intent(app, QRCodes.class));
        // The recorded scan request serves as the key for receiveResult, and the result data is
        // null, as for a cancel.
        shadowOf(qr).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(qr.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With activity checking on, no app handles the scan action. startActivityForResult throws
        // ActivityNotFoundException, and the activity finishes in onCreate.
        shadowOf(app).checkActivities(true);
        assertTrue(scan(new Intent(app, QRCodes.class)).isFinishing());
        assertEquals("Please install a barcode scanner app to scan QR codes", ShadowToast.getTextOfLatestToast());
    }
}
