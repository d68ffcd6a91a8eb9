/*
 * A web proxy settings group that adds nothing to the base class.
 */
package com.mibevo.MibevoClient.settings;

import android.preference.PreferenceActivity;

public class SettingsGroupWebProxy extends SettingsGroup {

	public SettingsGroupWebProxy(PreferenceActivity activity) {
		super(activity);
	}

}
