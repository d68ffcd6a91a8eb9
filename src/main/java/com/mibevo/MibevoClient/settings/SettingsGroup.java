/*
 * Base for one section of settings tied to a PreferenceActivity. It holds the activity, the
 * application and the default shared preferences, and offers empty hooks (refreshDisplayed,
 * updateSettings, init, copy2Config) for subclasses to override. Preference lookups go through the
 * fragment when one is set, and otherwise through the activity's preference screen, so the same
 * subclass code works in either host.
 */
package com.mibevo.MibevoClient.settings;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

public class SettingsGroup {
	protected PreferenceActivity activity;
	protected PreferenceFragment prefFragment = null;
	protected ApplicationJni app;
	protected SharedPreferences prefs = null;
	protected int titleTextRes = 0;
	
	
	/**
	 * The host sets this to true before calling refreshDisplayed; subclasses check it to decide
	 * whether to hide content or apply settings.
	 */
	public boolean show = false;
	
	public SettingsGroup(PreferenceActivity activity) {
		this.activity = activity;
		app = (ApplicationJni)activity.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setFragment(PreferenceFragment pf) {
		prefFragment = pf;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected Preference findPreference(String key) {
		if(prefFragment != null) {
			return prefFragment.findPreference(key);
		} else {
			@SuppressWarnings("deprecation")
			PreferenceScreen ps = activity.getPreferenceScreen();
			if(ps != null) {
				return ps.findPreference(key);
			} else {
				return null;
			}
		}
	}
	@SuppressWarnings("deprecation")
	protected void hideCategory(int resId) {
		PreferenceScreen psRoot = (PreferenceScreen) findPreference(activity.getResources().getString(R.string.settings_screen_key));
		PreferenceCategory category = (PreferenceCategory) findPreference(activity.getResources().getString(resId));
		// Does nothing when either the root screen or the category cannot be found.
		if(psRoot != null && category != null) {
			psRoot.removePreference(category);
		}
	}

	public String getTitle() {
		// 0 means no title, so the method returns null and SettingsEmbedded keeps its default
		// title.
		if (titleTextRes == 0) {
			return null;
		}
		return activity.getResources().getString(titleTextRes);
	}
	public void refreshDisplayed() {}
	public void updateSettings() {}
	public void init() {}
	public void copy2Config(SharedPreferences prefs) {}
}
