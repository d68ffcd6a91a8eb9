/*
 * Sets the keyboard types for the manual web proxy fields each time the group is displayed: the
 * address and auto-config script fields use a visible-password text input, and the port field uses
 * the phone keypad. copy2Config only forwards to the base class and never calls updateSettings, so
 * this group pushes no values to the app itself.
 */
package com.mibevo.MibevoClient.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.text.InputType;

import com.mibevo.MibevoClient.R;

public class SettingsGroupWebProxyManual extends SettingsGroup {

	public SettingsGroupWebProxyManual(PreferenceActivity activity) {
		super(activity);
		titleTextRes = R.string.settings_title_webproxy_settings;
	}

	@Override
	public void refreshDisplayed() {
		if (!show) {
			return;
		}

		CustomPreferenceEditText webProxyAddress = (CustomPreferenceEditText) findPreference(activity
				.getString(R.string.settings_key_webProxyAddress));
		webProxyAddress.getEditText().setInputType(
					      InputType.TYPE_CLASS_TEXT
					      | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		CustomPreferenceEditText webProxyPort = (CustomPreferenceEditText) findPreference(activity
				.getString(R.string.settings_key_webProxyPort));
		// The phone input class gives a numeric keypad for entering the port number.
		webProxyPort.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		CustomPreferenceEditText webProxyScript = (CustomPreferenceEditText) findPreference(activity
				.getString(R.string.settings_key_webproxy_autoconfigscript));
		webProxyScript.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	}

	@Override
	public void copy2Config(SharedPreferences preferences) {
		super.copy2Config(preferences);
	}
}
