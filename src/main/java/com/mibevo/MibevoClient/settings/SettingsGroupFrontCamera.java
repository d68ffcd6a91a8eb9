/*
 * Adds nothing to SettingsGroup; every hook stays empty and getTitle returns null.
 */
package com.mibevo.MibevoClient.settings;

import android.preference.PreferenceActivity;

public class SettingsGroupFrontCamera extends SettingsGroup {

	public SettingsGroupFrontCamera(PreferenceActivity activity) {
		super(activity);
		
	}
}
