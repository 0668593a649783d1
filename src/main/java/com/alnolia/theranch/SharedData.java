/*
 * Process-wide static state: flags that let the main screen act only on its first creation, and
 * typed accessors over the default SharedPreferences for the event ID, regid, device UUID, auth
 * token and role. Every method except getAppID and getDeviceType reads context, so context must be
 * set first; Notifications.onCreate sets it before its other work. getUUID creates and saves a
 * random UUID on first use, so later calls return the same value.
 */
package com.alnolia.theranch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.UUID;

public class SharedData {

	// the main screen Activity should only open the web view on app
	// startup and not when resuming from stack
	public static boolean appHasJustOpened = true;

	// only the first creation of the main screen registers the app instance
	public static boolean mainScreenJustOpened = true;

	/**
	 * Application context behind every preference accessor and getAppVersion.
	 */
	public static Context context = null;

	public static String getConfid() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("confid", "");
	}

	/**
	 * apply writes asynchronously. This default-preferences confid is separate from the one that
	 * Notifications.storeConfId commits to its own file.
	 */
	public static void setConfid(String confid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("confid", confid).apply();
	}

	public static String getRegid() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("regid", "");
	}

	public static void setRegid(String regid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("regid", regid).apply();
	}

	public static String getUUID() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String uuid = prefs.getString("uuid", "");

		// An empty stored value counts as missing, so a new random UUID is generated and saved;
		// later calls return the saved one.
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString();
			setUUID(uuid);
		}

		return uuid;
	}

	public static void setUUID(String uuid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("uuid", uuid).apply();
	}

	public static String getAuthToken() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("authToken", "");
	}

	public static void setAuthToken(String authToken) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("authToken", authToken).apply();
	}

	public static String getRegisteredRole() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("registeredRole", "");
	}

	public static void setRegisteredRole(String registeredRole) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("registeredRole", registeredRole).apply();
	}

	public static int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static String getAppID() {
		return "theranch";
	}

	public static String getDeviceType() {
		return "android";
	}

}
