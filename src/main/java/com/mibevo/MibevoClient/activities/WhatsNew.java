/*
 * Shows the what's-new screen once per release version. showPopUp needs an activity and an English
 * default locale, and checks the version stored in shared preferences. If that check passes, it
 * records the current version and starts WhatsNewFragment as a new activity.
 */
package com.mibevo.MibevoClient.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public class WhatsNew {
	private static final String PREFERENCE_WHATSNEW = "WhatsNew";
	private static final String PREFERENCE_WHATSNEW_VERSION_KEY = PREFERENCE_WHATSNEW + ".version";
	
	private static final String PREFERENCE_WHATSNEW_VERSION = "2.1.0";
	
	private Dialog wnDialog;
	private Activity activity;
	private final String TAG = "WhatsNew";
	public boolean isActive = false;
	
	public WhatsNew(Activity activity) {
		this.activity =  activity;
	}
	
	/**
	 * Returns true when the stored version matches the current constant; if no version has been
	 * stored yet, it returns false and the screen is shown.
	 */
	private boolean displayed() {
		if (activity == null) return false;
		SharedPreferences sp = activity.getSharedPreferences(PREFERENCE_WHATSNEW, 0);
		return (sp.getString(PREFERENCE_WHATSNEW_VERSION_KEY, "").equals(PREFERENCE_WHATSNEW_VERSION));
	}

	public void showPopUp() {
		if (activity == null) {
			Log.e(TAG, "No activity set before calling WhatsNew dialog!");
			return;
		}

		// The dialog is only displayed for English
		Locale currentLocale = Locale.getDefault();
		if (!currentLocale.getLanguage().toLowerCase().equals("en")) return;

		if (displayed()) return;

		SharedPreferences sp = activity.getSharedPreferences(PREFERENCE_WHATSNEW, 0);
		// The version is saved before the activity starts, so the screen is not shown again even
		// if the user leaves it early.
		if (sp != null) sp.edit().putString(PREFERENCE_WHATSNEW_VERSION_KEY, PREFERENCE_WHATSNEW_VERSION).commit();
		
		Intent intent = new Intent();
		intent.setClass(activity, WhatsNewFragment.class);
		activity.startActivity(intent);
	}


}
