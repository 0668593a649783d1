/*
 * Starts a barcode scanner in QR mode and, when it returns a result, starts the main screen with
 * the scanned text as external_confid. It finishes after every result, so it never stays on the
 * back stack. Without a scanner app it shows a toast and finishes at once.
 */
package com.alnolia.theranch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Asks a barcode scanner app for a QR code and hands the scanned event ID to a new main screen,
 * which connects to it as if it had been typed.
 */
public class QRCodes extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        try {
            // Request code 0 is never checked in onActivityResult, since this activity starts
            // nothing else for a result.
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please install a barcode scanner app to scan QR codes", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The main screen connects only in onCreate, so the one below is replaced.
            Intent intent = new Intent(this, Notifications.class);
            // The scan text is passed as it came; QRCodesTest expects a scan of "  RANCH1 " to
            // connect to RANCH1, so the main screen does the trimming.
            intent.putExtra("external_confid", data.getStringExtra("SCAN_RESULT"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Finishing on every result, a cancel included, returns the user to whatever screen is
        // below.
        finish();
    }
}
