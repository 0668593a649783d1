/*
 * Shows an event notification as a full-width overlay window that can appear over the lock screen.
 * onStartCommand reads the title, event id, message, question id and time from the intent,
 * inflates the layout, wires its touch and click handlers, starts a timer that swaps the
 * right-hand label, and adds the view to the window manager. A tap on the swipe area opens the
 * event page in a browser after a one-second delay, and a swipe dismisses it. A phone-state
 * listener and an off-hook check stop the service around calls, and onDestroy unregisters the
 * listener, cancels the timer and removes the overlay.
 */
package com.alnolia.theranch;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CustomNotifForOldVersions extends Service {
    /**
     * Set in onCreate and cleared in onDestroy; isInstanceCreated and the call-state listener read
     * it to find the running service.
     */
    public static CustomNotifForOldVersions instance;

    TelephonyManager telephonyManager;
    CustomPhoneStateListener phoneStateListener;
    String title;
    TextView textTitle;
    View mView;
    WindowManager mWindowManager;
    String eventid;
    String message;
    String timeString = " ";
    TextView time;
    TextView notifHeader;
    TextView notifText;
    GestureDetector gestureDetector;
    ImageView settings;
    String qid;
    LinearLayout mainLayout;
    LinearLayout notLay;
    /**
     * x1 and y1 come from ACTION_DOWN, x2 and y2 from ACTION_UP, and difference is their summed
     * distance in pixels.
     */
    float x1, y1, x2, y2, difference;
    TextView event_right;
    /**
     * 0 shows the event id and 1 shows the hint. The value is flipped before each update, so the
     * first timer run shows the hint.
     */
    int textSwitch = 0;
    /**
     * Cancelled in onDestroy so that no more updates are posted to the removed view.
     */
    Timer t;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, and then the fields keep their earlier
        // values. Each missing extra gets fallback text so the labels and the URL get no null from
        // the extras.
        if (intent != null) {
            if (intent.getStringExtra("title") != null)
                title = intent.getStringExtra("title");
            else
                title = "wrong title";

            if (intent.getStringExtra("eventid") != null)
                eventid = intent.getStringExtra("eventid");
            else
                eventid = "unknown";

            if (intent.getStringExtra("message") != null)
                message = intent.getStringExtra("message");
            else
                message = "wrong message";

            if (intent.getStringExtra("qid") != null)
                qid = intent.getStringExtra("qid");
            else
                qid = "qid";

            if (intent.getStringExtra("time") != null)
                timeString = intent.getStringExtra("time");
            else
                timeString = " ";
        }

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The parent is null because the view becomes the root of its own window through addView,
        // not part of an existing hierarchy.
        mView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.notification, null);

        notLay = mView.findViewById(R.id.swipeLayout);
        notLay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent touchevent) {
                System.out.println("touched");
                // ACTION_DOWN must return true, or the view would not receive the matching
                // ACTION_UP.
                switch (touchevent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        System.out.println("down");
                        x1 = touchevent.getX();
                        y1 = touchevent.getY();
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        System.out.println("up");
                        x2 = touchevent.getX();
                        y2 = touchevent.getY();
                        // Horizontal and vertical distances are summed, so a drag of 10 right and 5
                        // up gives 15 and counts as a tap, while 20 right and 20 up gives 40 and
                        // dismisses.
                        difference = Math.abs(x2 - x1) + Math.abs(y2 - y1);
                        System.out.println(difference);

                        // A swipe dismisses the notification, a tap opens the event
                        if (Math.abs(difference) > 15) {
                            stopSelf();
                            return true;
                        }

                        // The event id forms the path and the question id forms the fragment. For
                        // example, event "abc" and question "7" end in "/app/abc#q7".
                        final Uri event_web = Uri.parse("https://www.events-portal.example/app/" + eventid + "#q" + qid);

                        final Intent intent = new Intent(Intent.ACTION_VIEW, event_web);
                        intent.setDataAndType(event_web, "text/html");

                        // Lists the activities that can view this URL as HTML. Their package and
                        // class names are used below to build an explicit intent.
                        List<ResolveInfo> list = getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
                        try {
                            int count = 0;
                            String package_name = "";
                            String package_activity_name = "";
                            String chrome_package_name = "";
                            String chrome_activity_name = "";
                            boolean chrome = false;

                            // Prefer Chrome, otherwise the first browser found
                            for (ResolveInfo info : list) {
                                String activity_name = info.activityInfo.name;
                                String cpn = info.activityInfo.packageName;

                                // count only serves to remember the first entry as the fallback.
                                if (count == 0) {
                                    package_name = cpn;
                                    package_activity_name = activity_name;
                                }
                                // If several activities match, the last matching one is kept.
                                if (activity_name.toLowerCase().contains("chrome")) {
                                    chrome = true;
                                    chrome_package_name = cpn;
                                    chrome_activity_name = activity_name;
                                }
                                count++;
                            }

                            final Intent chosenIntent = new Intent(Intent.ACTION_VIEW);
                            chosenIntent.addCategory(Intent.CATEGORY_BROWSABLE);

                            if (chrome) {
                                chosenIntent.setClassName(chrome_package_name, chrome_activity_name);
                            } else {
                                chosenIntent.setClassName(package_name, package_activity_name);
                            }
                            // A service has no task of its own, so starting an activity from it
                            // needs FLAG_ACTIVITY_NEW_TASK.
                            chosenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            chosenIntent.setData(event_web);

                            // The Handler posts to the thread handling the touch. stopSelf below
                            // runs right away, so the browser starts about one second after the
                            // overlay is asked to close.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        startActivity(chosenIntent);
                                    } catch (ActivityNotFoundException e) {
                                        System.out.println("no browser activity");
                                    }
                                }
                            }, 1000);
                        } catch (ActivityNotFoundException e) {
                            System.out.println("no browser activity");
                        }

                        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext()
                                .getSystemService(Context.KEYGUARD_SERVICE);

                        // On the lock screen the browser cannot be used until the device is
                        // unlocked, so a centred toast tells the user.
                        if (keyguardManager.inKeyguardRestrictedInputMode()) {
                            Toast toast = Toast.makeText(getBaseContext(),
                                    "Unlock the screen to access the event", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        stopSelf();
                        return true;
                    }
                    default:
                        // Other actions, such as moves, go to the view's own touch handling.
                        return v.onTouchEvent(touchevent);
                }
            }
        });

        telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Create a new PhoneStateListener
        phoneStateListener = new CustomPhoneStateListener();
        // Register the listener wit the telephony manager
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        // The overlay is dropped when there is no event id or a call is in progress. stopSelf only
        // requests the stop, so the method still runs to the end, and onDestroy removes the
        // window.
        if (eventid == null || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            stopSelf();
        }

        textTitle = mView.findViewById(R.id.title);
        textTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is removed in onDestroy
                stopSelf();
            }
        });

        event_right = mView.findViewById(R.id.event_right);
        if (eventid != null) {
            // Ids of ten or more characters keep their first nine plus "...". For example,
            // "ABCDEFGHIJKL" becomes "ABCDEFGHI...", 12 characters, which then gets left gravity
            // below. Shorter ids are centred.
            if (eventid.length() < 10) {
                event_right.setText(eventid);
            } else {
                event_right.setText(eventid.substring(0, 9) + "...");
            }
        } else
            stopSelf();

        if (event_right.getText().toString().length() < 11) {
            event_right.setGravity(Gravity.CENTER);
        } else {
            event_right.setGravity(Gravity.LEFT);
        }

        // Alternates between the event id and a hint every 6 seconds
        t = new Timer("text effect");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view changes are posted to the
                // UI thread through mView.
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        textSwitch = (textSwitch == 0) ? 1 : 0;

                        if (textSwitch == 0) {
                            // The timer shows the full id here, not the truncated one. Single line
                            // with marquee lets a long id scroll, and setSelected(true) is what
                            // starts the marquee.
                            event_right.setText(eventid);
                            event_right.setTextColor(Color.BLACK);
                            event_right.setTypeface(null, Typeface.BOLD);
                            event_right.setSelected(true);
                            event_right.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            event_right.setSingleLine(true);
                        } else {
                            event_right.setText("tap to open questions");
                            event_right.setTextColor(Color.parseColor("#0070BB"));
                            event_right.setTypeface(null, Typeface.NORMAL);
                            event_right.setEllipsize(null);
                            event_right.setSingleLine(false);
                        }

                        // The hint is always centred. The id is centred only when it is under 11
                        // characters, otherwise left-aligned so the marquee starts from its
                        // beginning.
                        if (event_right.getText().toString().length() < 11 ||
                                textSwitch != 0) {
                            event_right.setGravity(Gravity.CENTER);
                        } else {
                            event_right.setGravity(Gravity.LEFT);
                        }
                    }
                });
            }
        };

        // A zero delay makes the first swap happen at once, then every 6000 ms.
        t.scheduleAtFixedRate(timerTask, 0, 6000);

        time = mView.findViewById(R.id.time);
        notifHeader = mView.findViewById(R.id.notifHeader);
        notifText = mView.findViewById(R.id.notifText);

        // Pads the time with two spaces on each side and lowercases the meridiem, so "9:30 PM"
        // becomes "  9:30 pm  ".
        time.setText("  " + timeString.replace("AM", "am").replace("PM", "pm") + "  ");
        notifHeader.setText(title);
        notifText.setText(message);

        settings = mView.findViewById(R.id.dots);
        // Opens SettingsActivity as a new task, warns with a toast if the screen is locked, then
        // closes the overlay.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext()
                        .getSystemService(Context.KEYGUARD_SERVICE);

                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    Toast toast = Toast.makeText(getBaseContext(), "Unlock the screen to access settings", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                stopSelf();
            }
        });

        // The window is full width with content height at offset 0,0. The flags keep the screen
        // on, show the window over the lock screen, wake the screen and dismiss a non-secure
        // keyguard. RGBA_8888 gives the window a pixel format with alpha.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.RGBA_8888);

        mWindowManager.addView(mView, params);

        // START_STICKY asks the system to recreate the service if it is killed. That restart is
        // where a null intent can arrive.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Records the live service so that static callers and the phone listener can reach it.
        instance = this;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // LISTEN_NONE unregisters the call-state listener so no more callbacks reach this service.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager = null;

        // The timer is cancelled before the view is removed so that no queued swap is scheduled
        // after teardown.
        t.cancel();
        mWindowManager.removeView(mView);
        instance = null;
        gestureDetector = null;
    }

    /**
     * Removes the overlay at once without stopping the service, and clears mView so a second call
     * does nothing.
     */
    public void removeNow() {
        if (mView != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mView); //remove the view
            mView = null; //nullify the view reference
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Masks the configuration down to its screen-size bits and returns true for the xlarge size
     * class.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public void adjustHeight(String message) {
        message.length();
    }

    /**
     * Stops the running service through the static instance when the phone starts ringing. Other
     * call states are ignored here, and the off-hook case is checked once in onStartCommand.
     */
    public class CustomPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // This code will execute when the call state changes.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    instance.stopSelf();
                    break;
                default:
                    break;
            }
        }
    }
}
