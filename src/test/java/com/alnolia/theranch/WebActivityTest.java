package com.alnolia.theranch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;

/** What WebActivity shows; its jobs are tested where the app starts it. */
final class WebActivityTest {

    static String loadedUrl(Intent intent) {
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }
}
