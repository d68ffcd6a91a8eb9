/*
 * A support settings group with no preferences of its own to wire or refresh; applying the
 * configuration only runs the base updateSettings, and only while the group is shown.
 */
package com.mibevo.MibevoClient.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

import com.mibevo.MibevoClient.R;

public class SettingsGroupSupport extends SettingsGroup {

	public SettingsGroupSupport(PreferenceActivity activity) {
		super(activity);
		titleTextRes = R.string.settings_group_support;

	}

	@Override
	public void init() {
	}

	@Override
	public void refreshDisplayed() {
		if (!show) {
			return;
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
		super.updateSettings();

	}

}
