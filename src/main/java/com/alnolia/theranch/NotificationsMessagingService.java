/*
 * Turns the data of each incoming push message into a system notification, throttled by the
 * sync_frequency preference and gated by the notifications_new_message and netnotif switches.
 * makeNotification keeps a counter in the default preferences: a notification is shown only when
 * the counter reaches sync_frequency, after which the counter resets to 1; otherwise it is
 * incremented. It also saves the message's qid and goto. On Android versions before 21, when the
 * screen is off or locked, it also hands the message to CustomNotifForOldVersions.
 */
package com.alnolia.theranch;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class NotificationsMessagingService extends FirebaseMessagingService {

	private NotificationManager mNotificationManager;
	public static final String TAG = "GCM Demo";
	/**
	 * Incremented after each notification so that notifications stack instead of replacing each
	 * other; it starts at 1 whenever the class is loaded.
	 */
	public static int nextNotificationId = 1;
	String cTime;
	TelephonyManager telephonyManager;
	Date today;
	DateFormat timeFormatter = new SimpleDateFormat("hh:mm aa");

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		makeNotification(data);
	}

	private void makeNotification(Map<String, String> data) {
		int count;
		SharedPreferences mpref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Counter of received pushes. With sync_frequency "3": a stored 1 shows nothing and stores
		// 2; a 2 stores 3; at 3 the notification is shown, count becomes 0, and 1 is stored twice
		// (the second time as 0 + 1), so every third push is shown. A missing key counts as 1, so
		// the default frequency of 1 shows every push.
		count = mpref.getInt("count", 1);
		Map<String, ?> map = mpref.getAll();
		for (Map.Entry<String, ?> entry : map.entrySet()) {

			// Keys only: the values hold the auth token and device identifiers.
			Log.d("heeeeey map values", entry.getKey());
		}

		// When either switch is off, the counter still advances at the end, so enabling
		// notifications later resumes the same cycle.
		if ((mpref.getBoolean("notifications_new_message", true)) && (mpref.getBoolean("netnotif", true))) {
			// sync_frequency is stored as a string; a value that is not a whole number makes
			// parseInt throw NumberFormatException.
			if ((count >= Integer.parseInt(mpref.getString("sync_frequency",
					"1")))) {
				count = 0;

				String title = "New Question";
				if (!(data.get("title") == null)) {
					title = data.get("title");
				}
				today = new Date();
				String eventId;
				cTime = timeFormatter.format(today);

				if (data.get("eventid") != null) {
					eventId = data.get("eventid");
				} else {
					eventId = "unknown";
				}

				String message = "Message";
				if (!(data.get("message") == null)) {
					message = data.get("message");
				}

				String qid;

				if (data.get("qid") != null) {
					qid = data.get("qid");
				} else {
					qid = "";
				}

				String goTo;
				if (data.get("goto") != null) {
					goTo = data.get("goto");
				} else {
					goTo = "";
				}

				Uri sound;
				long[] vibrate;

				// With vibration on, the pattern is wait 1000 ms, vibrate 1000, pause 1000; {0}
				// gives no vibration. With sound off, the sound is an empty URI.
				if (mpref.getBoolean("notifications_new_message_vibrate", false)) {
					vibrate = new long[] { 1000, 1000, 1000 };
				} else {
					vibrate = new long[] { 0 };
				}
				if (mpref
						.getBoolean("notifications_new_message_sound", true)) {
					sound = Uri.parse(mpref.getString(
							"notifications_new_message_ringtone",
							RingtoneManager
									.getDefaultUri(
											RingtoneManager.TYPE_NOTIFICATION)
									.toString()));
				} else {
					sound = Uri.parse("");
				}

				// When the screen is off or locked, older Android versions
				// additionally get the custom notification service.
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				KeyguardManager kgM = (KeyguardManager) getApplicationContext()
						.getSystemService(KEYGUARD_SERVICE);

				boolean screenPolicy = kgM.inKeyguardRestrictedInputMode();
				boolean userInteractive = pm.isScreenOn();
				telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

				// The custom service is used only for messages that carry an eventid. Any running
				// instance is stopped first so that it restarts with the new message, and it is
				// not started during an active call.
				if (!("unknown".equals(eventId))
						&& (!userInteractive || screenPolicy)) {
					if (CustomNotifForOldVersions.isInstanceCreated()) {
						stopService(new Intent(getApplicationContext(),
								CustomNotifForOldVersions.class));
					}

					if (Build.VERSION.SDK_INT < 21) {
						if (!(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)) {
							Intent sintent = new Intent(
									getApplicationContext(),
									CustomNotifForOldVersions.class);
							sintent.putExtra("eventid", eventId);
							sintent.putExtra("message", message);
							sintent.putExtra("title", title);
							sintent.putExtra("qid", qid);
							sintent.putExtra("goto", goTo);
							sintent.putExtra("time", cTime);
							startService(sintent);
						}
					}
				}

				// Saves the latest message's qid and goto in the default preferences.
				mpref.edit().putString("qid", qid).putString("goto", goTo)
						.apply();

				mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Intent intent = new Intent(getApplicationContext(), WebActivity.class);
				intent.putExtra("notification_pressed", true);
				intent.putExtra("qid", qid);
				intent.putExtra("goto", goTo);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Request code 0 and FLAG_UPDATE_CURRENT make all these notifications share one
				// PendingIntent, whose qid and goto extras are replaced by those of the newest
				// message.
				PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder mBuilder = new Notification.Builder(this)
						.setAutoCancel(true)
						.setSmallIcon(R.drawable.notifsmall)
						.setContentTitle(title)
						.setStyle(new Notification.BigTextStyle().bigText(message))
						.setContentText(message).setSound(sound)
						.setVibrate(vibrate);
				// Posts to the channel that Notifications.onCreate creates on Android O and later;
				// the priority set below applies on older versions.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mBuilder.setChannelId(getString(R.string.notif_channel));
				}
				mBuilder.setPriority(Notification.PRIORITY_HIGH);
				mBuilder.setContentIntent(pIntent);

				mNotificationManager.notify(nextNotificationId,
						mBuilder.build());

				nextNotificationId++;

				mpref.edit().putInt("count", 1).apply();
			}

		}

		mpref.edit().putInt("count", count + 1).apply();
	}
}
