/*
 * Adds nothing to SettingsGroup; every hook stays empty and getTitle returns null.
 */
package com.mibevo.MibevoClient.settings;

import android.preference.PreferenceActivity;

public class SettingsGroupConference extends SettingsGroup {

	public SettingsGroupConference(PreferenceActivity activity) {
		super(activity);
	}
}
