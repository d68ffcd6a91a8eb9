/*
 * Sets up the network settings page. Each time it is shown, the web proxy username field gets a
 * text input type, and the web proxy settings screen is enabled only while the use-the-OS-proxy
 * option is off. Applying the settings passes the force-proxy flag to app.
 */
package com.mibevo.MibevoClient.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.mibevo.MibevoClient.R;

public class SettingsGroupNetwork extends SettingsGroup {

	public SettingsGroupNetwork(PreferenceActivity activity) {
		super(activity);
		titleTextRes = R.string.settings_group_network;
	}

	@Override
	public void refreshDisplayed() {

		if (!show) {
			return;
		}

		CustomPreferenceEditText webProxyUsername;

		webProxyUsername = (CustomPreferenceEditText) findPreference(activity
				.getString(R.string.settings_key_webProxyUsername));
		// Text class with the visible-password variation, so the username is typed as plain text
		// and is not masked.
		webProxyUsername.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

		// Defaults to true when never stored, so the manual proxy screen starts out disabled.
		boolean checked = prefs.getBoolean(activity
				.getString(R.string.settings_key_useOSWebProxySettings), true);

		PreferenceScreen webProxySettings = (PreferenceScreen) findPreference(activity
				.getString(R.string.settings_key_webproxy_settings));
		if (checked) {
			webProxySettings.setEnabled(false);
		} else {
			webProxySettings.setEnabled(true);
		}

	}

	@Override
	public void copy2Config(SharedPreferences preferences) {
		super.copy2Config(preferences);
		if (show) {
			updateSettings();
		}
	}

	@Override
	public void updateSettings() {

		// The key is a literal string rather than a string resource, and it defaults to false when
		// never stored.
		boolean forceMibevoProxy = prefs.getBoolean("settings_key_forceMibevoProxy",
				false);
		app.LmiAndroidJniSetForceMibevoProxy(forceMibevoProxy);
	}

}
