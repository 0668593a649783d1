/*
 * Before each test it resets the start-up flags and starts EventServer; after each test it stops
 * the server. Subclasses use startMainScreen for a registered app, and install for the server's
 * record of it. loadedUrl shows what a WebActivity intent would load, and until or settle let
 * Volley replies reach the main looper.
 */
package com.alnolia.theranch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import eventserver.EventServer;

import java.io.IOException;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the event server stand-in where the app's string resources point, holding the event RANCH1,
 * and starts each test as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    Application app = RuntimeEnvironment.getApplication();
    EventServer server;

    @Before
    public void startServer() throws IOException {
        // Both flags are static and outlive a test, so each test resets them to what a new process
        // starts with.
        SharedData.appHasJustOpened = true;
        SharedData.mainScreenJustOpened = true;
        // Only the port of the register address is taken, so every endpoint the app calls is
        // expected on that same port.
        server = new EventServer(Uri.parse(app.getString(R.string.register_url)).getPort(),
                Collections.singletonList("RANCH1"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The main screen as the launcher starts it, once the start-up registration has had its replies. */
    Notifications startMainScreen() {
        Notifications screen = Robolectric.buildActivity(Notifications.class).setup().get();
        // A non-empty regid on the server means push registration has arrived; the extra 200 ms
        // let any replies still queued be handled.
        until(() -> install() != null && !install().regid.isEmpty());
        settle(200);
        return screen;
    }

    EventServer.Install install() {
        // Returns null until the server has seen this install's UUID.
        return server.installs.get(SharedData.getUUID());
    }

    /** The address that WebActivity, started with this intent, loads. */
    static String loadedUrl(Intent intent) {
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The WebView shadow records the address passed to loadUrl, so the page is never fetched.
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    /** Runs the main looper, where Volley delivers the server's replies, until the condition holds. */
    static void until(BooleanSupplier condition) {
        // The limit is ten seconds, and the condition is checked again after each round of at
        // least 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(20);
        }
    }

    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // idle runs only tasks already posted; sleeping between rounds gives Volley's worker
            // threads time to post their replies.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
