/*
 * Builds an event page address from the starting intent and loads it, JavaScript enabled, in a
 * WebView that fills the screen.
 */
package com.alnolia.theranch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows an event's page: the event in external_confid, or, for a tapped notification
 * (notification_pressed), the connected event at the question qid.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A tapped notification can start the process here, before Notifications has run.
        SharedData.context = getApplicationContext();
        // From now on a start-up reconnect in this process locks the field without opening the page.
        SharedData.appHasJustOpened = false;

        Intent intent = getIntent();
        String url = "https://www.events-portal.example/app/";
        if (intent.getBooleanExtra("notification_pressed", false)) {
            // On this path the event comes from SharedData, which is why the context is set first.
            // With RANCH1 connected and qid 7, the address ends in RANCH1#q7.
            url += SharedData.getConfid();
            String qid = intent.getStringExtra("qid");
            if (qid != null && !qid.isEmpty()) {
                url += "#q" + qid;
            }
        } else {
            url += intent.getStringExtra("external_confid");
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The WebView is the content frame's only child, which ServerTest.loadedUrl relies on when
        // reading the loaded address.
        setContentView(webView);
        webView.loadUrl(url);
    }
}
