package com.mibevo.MibevoClient.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.CustomDialog;

/**
 * Base of the activities that show the menubar: it builds their ActionBarHandler in onCreate and
 * hands it the key, touch, pause, resume and save events, as ActionBarHandler asks. A subclass
 * sets its content view after super.onCreate, then calls onCreatePost.
 */
public class ActivityWithOptions extends FragmentActivity {

	protected ApplicationJni app;
	protected ActionBarHandler actionBar;
	/**
	 * False skips FragmentActivity's own saved state (fragments and views), so a subclass that
	 * rebuilds its fragments on every create does not get the old ones back too. The menubar's
	 * state is saved either way.
	 */
	protected boolean doSuperOnSaveInstance = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ApplicationJni) getApplication();
		// Built before any setContentView, because it requests the window's no-title feature.
		actionBar = new ActionBarHandler(this, savedInstanceState);
	}

	/**
	 * Looks up the menubar's views; call after setContentView.
	 */
	protected void onCreatePost() {
		actionBar.onCreatePost();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (doSuperOnSaveInstance) {
			super.onSaveInstanceState(outState);
		}
		actionBar.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		actionBar.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		actionBar.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (actionBar.onKeyDown(keyCode, event) == true)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (actionBar.onTouchEvent(event) == true)
			return true;
		return super.onTouchEvent(event);
	}

	public void setBackActivity(boolean active) {
		actionBar.setBackActivity(active);
	}

	/**
	 * True makes the menubar's settings item open the settings with their hidden entries.
	 */
	public void setSecretSettings(boolean show) {
		actionBar.showSecretSettings = show;
	}

	public void hideMenuOption(int menuItemId) {
		actionBar.hideMenuOption(menuItemId);
	}

	public void showMessage(String message) {
		showMessage(getString(R.string.app_name), message);
	}

	public void showMessage(String title, String message) {
		CustomDialog dialog = new CustomDialog(this, title);
		dialog.setMessage(message);
		dialog.setPositiveButton(R.string.general_ok_button, null);
		dialog.show();
	}
}
