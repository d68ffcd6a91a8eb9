/*
 * Runs SettingsEmbedded unchanged except for an extra log line after creation and a repeated slide
 * transition on start; the section shown still comes from the intent extra.
 */
package com.mibevo.MibevoClient.settings;

import android.os.Bundle;
import android.util.Log;

import com.mibevo.MibevoClient.R;

public class SettingsEmbeddedWebProxyManual extends SettingsEmbedded {
	private final String TAG = "SettingsEmbeddedWebProxyManual";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate ended");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
	}
}
