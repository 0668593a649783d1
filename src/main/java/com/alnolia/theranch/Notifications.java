/*
 * Main screen where the user joins an event by ID, leaves it, or opens settings and QR codes; it
 * also starts the app's server registration. onCreate sets SharedData.context, creates the
 * notification channel that NotificationsMessagingService posts to, and seeds default preferences
 * before wiring the buttons. It then either connects to an event ID passed as the external_confid
 * extra or, on the first creation only, registers the app instance and reconnects to the last
 * event the server reports. sendConnect and sendDisconnect go through ServerCom; on success they
 * save the event ID with storeConfId and switch the layout with disableEventTextField or
 * enableEventTextField, which also swap what the connect button does.
 */
package com.alnolia.theranch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.kontakt.sdk.android.common.KontaktSDK;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends Activity {

    String regid;
    /**
     * Application context saved in onCreate and passed to getMainScreenPreferences when
     * checkIfConnected builds its request parameters.
     */
    Context context;
    DateFormat dateTime = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa");
    TextView connect;
    TextView disconnect;
    TextView orLabel;
    ImageButton settingsButton;
    ImageButton settingsButton2;
    ImageButton qrcodeButton;

    AtomicInteger msgId = new AtomicInteger();

    private static final String PROPERTY_APP_VERSION = "appVersion";
    TextView enterEventID;

    String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Key under which checkIfConnected reads the registration ID from the main-screen preferences
     * file, not from the default preferences that SharedData uses.
     */
    public final static String PROPERTY_REG_ID = "registration_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else because every SharedData preference accessor builds its
        // preferences from this context.
        SharedData.context = getApplicationContext();

        /*
         Initialize Kontakt SDK
         */
        KontaktSDK.initialize("YOUR_KONTAKT_API_KEY");

        /*
         Create notification channel
         */
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The channel ID string is the same one
        // NotificationsMessagingService sets on each notification, so IMPORTANCE_HIGH and this
        // pattern (wait 0 ms, vibrate 1000, pause 500, vibrate 1000) apply to those notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.notif_channel),
                    getString(R.string.notif_channel_desc),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        setContentView(R.layout.activity_notifications);

		/* Lock screen orientation */
        if (isTablet(getApplicationContext())) {
            // isTablet is true only for extra-large screens, which are held in landscape; all
            // other screens are held in portrait, and either choice still follows the sensor
            // between its two opposite rotations.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Set default values
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Each line writes back the stored value, or the default when the key is missing, so user
        // choices survive and only a first run gets defaults. NotificationsMessagingService reads
        // these keys, for example sync_frequency as the number of pushes per shown notification.
        pref.edit().putString("sync_frequency", pref.getString("sync_frequency", "1")).apply();
        pref.edit().putBoolean("notifications_new_message", pref.getBoolean("notifications_new_message", true)).apply();
        pref.edit().putBoolean("netnotif", pref.getBoolean("netnotif", true)).apply();
        pref.edit().putBoolean("agnotif", pref.getBoolean("agnotif", false)).apply();
        pref.edit().putBoolean("notifications_new_message_sound", pref.getBoolean("notifications_new_message_sound", false)).apply();
        pref.edit().putBoolean("notifications_new_message_vibrate", pref.getBoolean("notifications_new_message_vibrate", true)).apply();
        pref.edit().putString("notifications_new_message_ringtone", pref.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound")).apply();

        setContentView(R.layout.activity_notifications);

        orLabel = findViewById(R.id.orLabel);
        enterEventID = findViewById(R.id.eventid);
        connect = findViewById(R.id.enter);
        // While disconnected, the connect button sends the typed ID; disableEventTextField later
        // replaces this listener with one that opens WebActivity.
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendConnect(enterEventID.getText().toString());
            }
        });

        disconnect = findViewById(R.id.clear);
        disconnect.setVisibility(View.GONE);
        // Hidden until an event is joined; it asks for confirmation, and dialogYesNoListener
        // performs the disconnect.
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Notifications.this);
                alertDialog.setMessage("This will end your session. Are you sure you want to end now?")
                        .setPositiveButton("Yes", dialogYesNoListener)
                        .setNegativeButton("No", dialogYesNoListener)
                        .show();
            }
        });

        // move to settings button
        settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            }
        });

        settingsButton2 = findViewById(R.id.settingsButton2);
        settingsButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            }
        });

        qrcodeButton = findViewById(R.id.qrcodeButton);
        qrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), QRCodes.class));
            }
        });

        context = getApplicationContext();

        Log.d("watch", "Heeello from init");
        Bundle extras = getIntent().getExtras();
        // An external_confid extra connects straight away through the connect button's current
        // listener, which is sendConnect. The return skips registration and so leaves
        // SharedData.mainScreenJustOpened true for a later creation.
        if (extras != null) {
            String confid = extras.getString("external_confid");
            if (confid != null) {
                Log.d("error", "eeee 1");
                enterEventID.setText(confid);
                connect.performClick();
                System.out.println(extras + "tt");
                return;
            }
        }

        // only register the app instance at app start, not when the user navigates back etc.
        if (SharedData.mainScreenJustOpened) {
            // Cleared before the asynchronous calls start, so recreating the activity (rotation,
            // navigating back) does not register again while the process lives.
            SharedData.mainScreenJustOpened = false;
            // Register app instance at server
            ServerCom.registerAppInstance(new ServerCallback() {
                // Runs only after the instance is registered; regid acquisition and the event
                // reconnect below then proceed independently of each other.
                @Override
                public void onSuccess(String response) {
                    // once the instance has been registered, fetch a registration ID
                    ServerCom.acquireRegid(new ServerCallback() {
                        // Push registration is attempted whether or not a regid was acquired.
                        @Override
                        public void onSuccess(String result) {
                            ServerCom.registerForPush();
                        }

                        @Override
                        public void onError(String err) {
                            ServerCom.registerForPush();
                        }
                    });
                    // The server's reply names the last event this instance joined; an empty
                    // result means none, and the field is opened for typing.
                    final String lastConfid = ServerCom.extractLastConfid(response);
                    if (!lastConfid.isEmpty()) {
                        ServerCom.registerForEvent(lastConfid, "", new ServerCallback() {
                            @Override
                            public void onSuccess(String result) {
                                storeConfId(getApplicationContext(), lastConfid);
                                disableEventTextField(lastConfid);

                                // WebActivity is opened automatically only while
                                // SharedData.appHasJustOpened is true; otherwise the screen just
                                // shows the locked event field.
                                if (SharedData.appHasJustOpened) {
                                    Intent intent = new Intent(getBaseContext(), WebActivity.class);
                                    intent.putExtra("external_confid", lastConfid);
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onError(String err) {
                                // The layout is not changed here, so the connect button keeps the
                                // sendConnect listener from onCreate and the user can retry by
                                // typing the ID.
                                new AlertDialog.Builder(Notifications.this)
                                        .setMessage("There was an error connecting to the event: " + lastConfid + ". Please make sure you are connected to the internet and try again.")
                                        .setPositiveButton("Ok", null)
                                        .show();
                            }
                        });
                    } else {
                        enableEventTextField();
                    }
                }

                @Override
                public void onError(String err) {
                    // A failed instance registration is only printed; no regid request or event
                    // reconnect follows.
                    System.out.println(err);
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This only replaces what getIntent returns. The external_confid extra is read in onCreate
        // alone, so a new intent delivered to a running instance does not connect by itself.
        this.setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            return true;
        }

        // Unlike the settings item, this branch does not return true; after launching the store it
        // falls through and returns the superclass result.
        if (id == R.id.rateApp) {
            rateApp();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // from_web is a one-shot flag: the first resume that sees it clears it, and any other
        // resume only logs.
        boolean enterLandingWeb = settings.getBoolean("from_web", false);
        if (enterLandingWeb) {
            settings.edit().putBoolean("from_web", false).apply();
        } else {
            System.out.println("entered on resume");
        }
    }

    private void rateApp() {
        final String appPackageName = getPackageName();
        // The market: scheme needs a store app; without one, startActivity throws
        // ActivityNotFoundException and the store's web page is opened instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * @return the main screen's own {@code SharedPreferences}.
     */
    private SharedPreferences getMainScreenPreferences(Context context) {
        // A private file named after this class's simple name, separate from the default
        // preferences used by SharedData and the messaging service, so its confid key is not the
        // one SharedData.getConfid reads.
        return getSharedPreferences(
                Notifications.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the installed versionCode. The package queries itself, so NameNotFoundException is
     * wrapped in an unchecked exception rather than declared.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * commit writes synchronously; an empty confid is how a disconnect records that there is no
     * current event.
     */
    private void storeConfId(Context contextIn, String confid) {
        SharedPreferences prefs = getMainScreenPreferences(contextIn);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("confid", confid);
        editor.commit();
    }

    /**
     * Connected layout: the field shows the event ID read-only, and the connect button, relabelled
     * Enter, now opens WebActivity for this ID instead of contacting the server. The disconnect
     * button and the second settings button replace the QR and first settings buttons.
     */
    private void disableEventTextField(final String confid) {
        enterEventID.setText(confid);
        enterEventID.setGravity(Gravity.CENTER);
        enterEventID.setEnabled(false);
        connect.setText("Enter");
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), WebActivity.class);
                intent.putExtra("external_confid", confid);
                startActivity(intent);
            }
        });
        disconnect.setVisibility(View.VISIBLE);
        qrcodeButton.setVisibility(View.GONE);
        orLabel.setVisibility(View.INVISIBLE);
        settingsButton.setVisibility(View.GONE);
        settingsButton2.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses disableEventTextField: it clears and unlocks the field and restores the sendConnect
     * listener and the QR and first settings buttons. settingsButton2 becomes INVISIBLE, so it
     * still takes layout space, while disconnect is GONE.
     */
    private void enableEventTextField() {
        enterEventID.setText("");
        enterEventID.setEnabled(true);
        enterEventID.setGravity(Gravity.CENTER);
        connect.setText("Connect");
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendConnect(enterEventID.getText().toString());
            }
        });
        disconnect.setVisibility(View.GONE);
        orLabel.setVisibility(View.VISIBLE);
        qrcodeButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton2.setVisibility(View.INVISIBLE);
    }

    /**
     * Asks the server at check_url whether this registration ID is attached to an event. Data "1"
     * stores and locks the returned event and, when enterEvent is true, also connects to it; data
     * "0" clears the stored ID and reopens the field. Any other status or data changes nothing,
     * and malformed JSON is only printed.
     */
    private void checkIfConnected(final boolean enterEvent) {

        System.out.println("checked");
        System.out.println(regid);

        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.check_url), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.d("watch", "geeeeting response: " + response);
                    System.out.println(response);
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getString("status").equals("OK")) {
                        String resultString = responseObject.getString("data");
                        if (resultString.equals("1")) {
                            String confid = responseObject.getString("event");
                            storeConfId(getApplicationContext(), confid);
                            disableEventTextField(confid);
                            if (enterEvent) {
                                sendConnect(confid);
                            }
                        } else if (resultString.equals("0")) {
                            storeConfId(getApplicationContext(), "");
                            enableEventTextField();
                        }
                    }
                    System.out.println("check Response: " + response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body, so the regid is read at
                // send time; a missing one is still sent, as an empty string.
                String regid = getMainScreenPreferences(context).getString(PROPERTY_REG_ID, "");
                if (regid.isEmpty()) {
                    Log.i("error", "Registration not found.");
                }
                Log.d("watch", "seeending regid: " + regid);
                Map<String, String> params = new HashMap<>();
                params.put("regid", regid);
                return params;
            }
        };

        // A new request queue is created on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        requestQueue.add(request);
    }

    private void sendDisconnect(final String confid) {
        // The ID comes from the field's text, which disableEventTextField filled; an empty field
        // means there is nothing to leave, so no request is sent.
        if (confid.isEmpty())
            return;

        // The logout request takes no event ID; confid is used only in the messages. The layout
        // and the stored ID are reset only on success, so a failed logout leaves the screen in its
        // connected state.
        ServerCom.logoutFromEvent(new ServerCallback() {
            @Override
            public void onSuccess(String result) {
                Notifications.this.enableEventTextField();
                Toast.makeText(getBaseContext(), "Successfully disconnected from " + confid, Toast.LENGTH_LONG).show();
                storeConfId(getApplicationContext(), "");
            }

            @Override
            public void onError(String err) {
                Toast.makeText(getBaseContext(), "There was a problem disconnecting from " + confid + ", please make sure you are connected to the internet", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendConnect(final String confid) {
        // Surrounding spaces are dropped, e.g. " AB12 " becomes "AB12", and that trimmed form is
        // what is sent, stored and shown.
        final String trimmedConfid = confid.trim();

        if (trimmedConfid.isEmpty()) {
            new AlertDialog.Builder(Notifications.this)
                    .setMessage("Please enter a valid Event ID and try again.")
                    .setPositiveButton("Ok", null)
                    .show();
        } else {
            // On success the ID is stored, the field locked and WebActivity opened; on failure the
            // server's error text is shown unchanged.
            ServerCom.registerForEvent(trimmedConfid, "", new ServerCallback() {
                @Override
                public void onSuccess(String result) {
                    storeConfId(getApplicationContext(), trimmedConfid);
                    disableEventTextField(trimmedConfid);
                    Toast.makeText(getBaseContext(), "Successfully connected to " + trimmedConfid, Toast.LENGTH_LONG).show();


                    Intent intent = new Intent(getBaseContext(), WebActivity.class);
                    intent.putExtra("external_confid", trimmedConfid);
                    startActivity(intent);
                }

                @Override
                public void onError(String errorMsg) {
                    new AlertDialog.Builder(Notifications.this)
                            .setMessage(errorMsg)
                            .setPositiveButton("Ok", null)
                            .show();
                }
            });
        }
    }

    /**
     * Handles the end-session dialog: Yes disconnects from the ID currently in the field, and No
     * does nothing.
     */
    DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    sendDisconnect(enterEventID.getText().toString());
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    DialogInterface.OnClickListener dialogYesNoListenerExit = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    // finish runs right after the logout request is started, without waiting for
                    // its callback.
                    sendDisconnect(enterEventID.getText().toString());
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    public static boolean isTablet(Context context) {
        // Masks the screen-size bits and compares them; LARGE (3) is below XLARGE (4), so only
        // extra-large screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
