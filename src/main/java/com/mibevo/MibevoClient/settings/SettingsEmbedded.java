/*
 * Shows one settings section in a PreferenceActivity. The string extra stored under the
 * settings_intent key selects a preference XML and a SettingsGroup subclass; without that extra,
 * preferences_manualsettings loads with no group. The group is marked shown and refreshed after
 * the XML loads, and a shared-preferences listener passes every change through the group's
 * copy2Config and refreshDisplayed. On pause the proxy preferences go to the application through
 * JNI calls. The activity finishes on an application-wide kill message, or when a user who was
 * logged in at creation is logged out on resume.
 */
package com.mibevo.MibevoClient.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.activities.ActionBarHandler;
import com.mibevo.MibevoClient.webproxy.WebProxyEntity;

public class SettingsEmbedded extends PreferenceActivity {
	private final String TAG = "SettingsEmbedded";
	boolean loggedIn = false;

	protected ActionBarHandler actionBar;
	protected ApplicationJni app = null;
	protected SettingsGroup settingsGroup = null;
	protected SharedPreferences prefs = null;
	protected SharedPreferences.OnSharedPreferenceChangeListener listener;

	/**
	 * Registered application-wide in onCreate. Only KILL_APPLICATION is acted on; every other
	 * message is ignored.
	 */
	final Handler message_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MessageIDs.KILL_APPLICATION) {
				Log.d(TAG, "got kill application message");
				finish();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		actionBar = new ActionBarHandler(this);

		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate started");

		app = (ApplicationJni)getApplication();

		// The key is this class's private TAG, so subclass instances register under the same key.
		app.addApplicationWideMessageHandler(TAG, message_handler);
		
		int preferenceId = R.xml.preferences_manualsettings;
		String sectionTitle = null;
		
		// For example, an extra equal to the settings_key_group_network string loads
		// preferences_network with SettingsGroupNetwork. Any other non-null value keeps
		// preferences_manualsettings but uses SettingsGroupWebProxyManual.
		String intentKey = getString(R.string.settings_intent);
		if(intentKey != null) {	
			String intentValue = getIntent().getStringExtra(intentKey);
			if(intentValue != null) {			
				if(isKey(intentValue, R.string.settings_key_group_devices)) {
					preferenceId = R.xml.fragmented_preferences_devices;
					settingsGroup = new SettingsGroupDevices(this);
				} else if(isKey(intentValue, R.string.settings_key_group_general)) {
					preferenceId = R.xml.fragmented_preferences_general;
					settingsGroup = new SettingsGroupGeneral(this);
				} else if(isKey(intentValue, R.string.settings_key_group_network)) {
					preferenceId = R.xml.preferences_network;
					settingsGroup = new SettingsGroupNetwork(this);
				} else if(isKey(intentValue, R.string.settings_key_group_support)) {
					preferenceId = R.xml.fragmented_preferences_support;
					settingsGroup = new SettingsGroupSupport(this);
				} else if(isKey(intentValue, R.string.settings_key_group_developer)) {
					preferenceId = R.xml.fragmented_preferences_developer;
					settingsGroup = new SettingsGroupDeveloper(this);
				} else {
					settingsGroup = new SettingsGroupWebProxyManual(this);
				}
				if (settingsGroup != null) {
					sectionTitle = settingsGroup.getTitle();
				}
			}
		}
		// Must run before the group is refreshed, because the group looks up its preferences in
		// the screen this builds.
		addPreferencesFromResource(preferenceId);

		// Login state is captured once here; onResume compares the current state against it.
		loggedIn = app.checkLoginStatus();
		setContentView(R.layout.settings);

		// Embedded options
		if (settingsGroup != null) {
			// show must be set before refreshDisplayed, because the Devices group returns early
			// and the Developer group hides its category when show is false.
			settingsGroup.show = true;
			settingsGroup.refreshDisplayed();
		}

		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (settingsGroup == null) {
					return;
				}
				settingsGroup.copy2Config(prefs);
				settingsGroup.refreshDisplayed();
			}
		};

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.registerOnSharedPreferenceChangeListener(listener);
		if (settingsGroup != null) {
			// Pushes the values already stored into the application config once, since the
			// listener fires only on later changes.
			settingsGroup.copy2Config(prefs);
		}

		// The default title is set first and then replaced after onCreatePost by the group's
		// title, when the group has one.
		actionBar.setTitle(R.string.settings_menu);
		actionBar.onCreatePost();

		if (sectionTitle != null) {
			actionBar.setTitle(sectionTitle);
		}

		actionBar.setBackActivity(true);
		actionBar.setSchedRoomActive(false);

		actionBar.setAnimations(R.anim.pull_in_from_left, R.anim.pull_out_to_right);

		//Remove the log out option if not logged in
		if (!loggedIn) {
			actionBar.hideMenuOption(R.id.menubar_options_logout_layout);
		}

		Log.d(TAG, "onCreate ended");
	}
	
	/**
	 * Exact string match against the resource value; returns false when the resource yields null.
	 */
	private boolean isKey(String intentValue, int stringResource) {
		String key = getString(stringResource);
		if(key != null) {	
			return intentValue.equals(key);
		} else {
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only a user who was logged in at creation is checked. If that session has ended, the
		// screen closes.
		if (loggedIn) {
			if (!app.checkLoginStatus()) {
				finish();
				return;
			}
		}
	}
	@SuppressWarnings("deprecation")
	private void hideCategory(int resId) {
		PreferenceScreen psRoot = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_screen_key));
		PreferenceCategory category = (PreferenceCategory) findPreference(getResources().getString(resId));
		psRoot.removePreference(category);
	}
	
	private void copyPrefs2Config() {
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(SettingsEmbedded.this.getBaseContext());

		// Read with a literal key and a default of false when the preference has never been
		// stored.
		boolean forceMibevoProxy = customSharedPreference.getBoolean("settings_key_forceMibevoProxy", false);
		app.LmiAndroidJniSetForceMibevoProxy(forceMibevoProxy);

		copyWebProxyPrefs2Config(customSharedPreference);
	}
	
	private void copyWebProxyPrefs2Config(SharedPreferences customSharedPreference) {
		WebProxyEntity proxyEntity = new WebProxyEntity(SettingsEmbedded.this);
		proxyEntity.setFromPreferences();
		app.LmiAndroidJniSetWebProxySettings(proxyEntity);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause Begin");

		// app is assigned in onCreate; the guard skips the JNI calls when it is still null.
		if (app != null) {
			copyPrefs2Config();
		}

		Log.d(TAG, "onPause End");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The action bar gets the key first. When it consumes the key, the activity's default
		// handling is skipped.
		if (actionBar != null && actionBar.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
