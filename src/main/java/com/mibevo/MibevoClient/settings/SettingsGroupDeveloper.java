/*
 * Developer settings section titled settings_group_developer. When show is false it removes its
 * category from the screen. While show is true, each copy2Config applies the menu-bar and logging
 * settings through SettingsStatic.
 */
package com.mibevo.MibevoClient.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

import com.mibevo.MibevoClient.R;

public class SettingsGroupDeveloper extends SettingsGroup {
	
	public SettingsGroupDeveloper(PreferenceActivity activity) {
		super(activity);
		titleTextRes = R.string.settings_group_developer;
	}
	
	@Override
	public void refreshDisplayed() {
		// Runs only for a group the host has not marked shown; SettingsEmbedded sets show before
		// refreshing, so its developer screen keeps the category.
		if (!this.show) {
			hideCategory(R.string.settings_key_category_developer);
		}
	}
	@Override
	public void copy2Config(SharedPreferences prefs) {
		super.copy2Config(prefs);
		if (show) {
			updateSettings();
		}
	}
	@Override
	public void updateSettings() {
		super.updateSettings();
		
		SettingsStatic.setMenuBarEnabled(activity, app);
		SettingsStatic.setLoggingString(activity, app);
		
		prefs.getBoolean(activity.getString(R.string.settings_key_chat), false);			
	}

}
