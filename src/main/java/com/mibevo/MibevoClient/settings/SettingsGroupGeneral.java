/*
 * Manages the camera settings on the general settings page and applies the backgrounding options.
 * Four list preferences (front and back camera orientation and side rotation) share one change
 * listener. Each change, and each call to refreshDisplayed, rebuilds that preference's summary
 * from localized strings and passes the raw value to SettingsStatic. refreshDisplayed also
 * disables the controls for any camera the device lacks, and removes the meetings and slate
 * categories when those features are unsupported. copy2Config refreshes the page first and then,
 * if the group is shown, applies the background time and the backgrounding flag to app.
 */
package com.mibevo.MibevoClient.settings;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.annotate.SlateInstance;
import com.mibevo.MibevoClient.entities.DeviceInfo;

/**
 * The constructor fills the summary string tables by index: orientation tables hold up, down,
 * left, right at 0 to 3, and side-rotation tables hold off, on at 0 and 1.
 */
public class SettingsGroupGeneral extends SettingsGroup {

	public SettingsGroupGeneral(PreferenceActivity activity) {
		super(activity);
		titleTextRes = R.string.settings_group_general;
		forceStrings[0] = activity
				.getString(R.string.settings_cameraorientation_force_up);
		forceStrings[1] = activity
				.getString(R.string.settings_cameraorientation_force_down);
		forceStrings[2] = activity
				.getString(R.string.settings_cameraorientation_force_left);
		forceStrings[3] = activity
				.getString(R.string.settings_cameraorientation_force_right);
		automaticStrings[0] = activity
				.getString(R.string.settings_cameraorientation_automatic_up);
		automaticStrings[1] = activity
				.getString(R.string.settings_cameraorientation_automatic_down);
		automaticStrings[2] = activity
				.getString(R.string.settings_cameraorientation_automatic_left);
		automaticStrings[3] = activity
				.getString(R.string.settings_cameraorientation_automatic_right);
		sideRotationForceStrings[0] = activity
				.getString(R.string.settings_camerasiderotation_force_off);
		sideRotationForceStrings[1] = activity
				.getString(R.string.settings_camerasiderotation_force_on);
		sideRotationAutomaticStrings[0] = activity
				.getString(R.string.settings_camerasiderotation_automatic_off);
		sideRotationAutomaticStrings[1] = activity
				.getString(R.string.settings_camerasiderotation_automatic_on);
	}

	// camera related
	private CustomPreferenceList mFrontCameraOrientationPreference = null;
	/**
	 * Each key is read from string resources in init and again in refreshDisplayed, and the
	 * listener compares against it to decide which preference changed.
	 */
	private String mFrontCameraOrientationKey = null;

	private CustomPreferenceList mFrontCameraSideRotationPreference = null;
	private String mFrontCameraSideRotationKey = null;

	private CustomPreferenceList mBackCameraOrientationPreference = null;
	private String mBackCameraOrientationKey = null;

	private CustomPreferenceList mBackCameraSideRotationPreference = null;
	private String mBackCameraSideRotationKey = null;

	/**
	 * Holds the fragment that was current when init ran, so the change listener can later run its
	 * refresh against that fragment.
	 */
	private PreferenceFragment savedPrefFragment = null;

	@Override
	public void init() {
		// Captured before any early return below, so the listener always has a fragment to swap
		// in.
		savedPrefFragment = prefFragment;

		mFrontCameraOrientationKey = activity
				.getString(R.string.settings_key_frontcameraorientation);
		mFrontCameraOrientationPreference = (CustomPreferenceList) findPreference(mFrontCameraOrientationKey);
		// Each lookup is followed by a return when the preference is missing, so one absent
		// preference leaves it and every later preference without the listener.
		if (null == mFrontCameraOrientationPreference) {
			return;
		}
		mFrontCameraOrientationPreference
				.setOnPreferenceChangeListener(prefChangeListener);

		mFrontCameraSideRotationKey = activity
				.getString(R.string.settings_key_frontcamerasiderotation);
		mFrontCameraSideRotationPreference = (CustomPreferenceList) findPreference(mFrontCameraSideRotationKey);
		if (null == mFrontCameraSideRotationPreference) {
			return;
		}
		mFrontCameraSideRotationPreference
				.setOnPreferenceChangeListener(prefChangeListener);

		mBackCameraOrientationKey = activity
				.getString(R.string.settings_key_backcameraorientation);
		mBackCameraOrientationPreference = (CustomPreferenceList) findPreference(mBackCameraOrientationKey);
		if (null == mBackCameraOrientationPreference) {
			return;
		}
		mBackCameraOrientationPreference
				.setOnPreferenceChangeListener(prefChangeListener);

		mBackCameraSideRotationKey = activity
				.getString(R.string.settings_key_backcamerasiderotation);
		mBackCameraSideRotationPreference = (CustomPreferenceList) findPreference(mBackCameraSideRotationKey);
		if (null == mBackCameraSideRotationPreference) {
			return;
		}
		mBackCameraSideRotationPreference
				.setOnPreferenceChangeListener(prefChangeListener);

	}

	/**
	 * Always returns true, so Android stores every new value, including non-String values, which
	 * get no summary refresh.
	 */
	Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference pref, Object obj) {

			if (obj instanceof String) {
				PreferenceFragment prefFragment = SettingsGroupGeneral.this.prefFragment;
				// The inherited prefFragment points at the fragment captured in init for the
				// duration of the refresh and is then restored to whatever it was before.
				SettingsGroupGeneral.this.prefFragment = savedPrefFragment;
				if (pref.getKey().equals(mFrontCameraSideRotationKey)) {
					refreshFrontCameraSideRotation((String) obj);

				} else if (pref.getKey().equals(mFrontCameraOrientationKey)) {
					refreshFrontCameraOrientation((String) obj);

				} else if (pref.getKey().equals(mBackCameraSideRotationKey)) {
					refreshBackCameraSideRotation((String) obj);

				} else if (pref.getKey().equals(mBackCameraOrientationKey)) {
					refreshBackCameraOrientation((String) obj);

				}

				SettingsGroupGeneral.this.prefFragment = prefFragment;

			}
			return true;
		}
	};

	/**
	 * Empty placeholders that the constructor replaces with localized text; their lengths give the
	 * valid indexes, four orientations and two side-rotation states.
	 */
	private String[] forceStrings = { "", "", "", "" };
	private String[] automaticStrings = { "", "", "", "" };
	private String[] sideRotationForceStrings = { "", "" };
	private String[] sideRotationAutomaticStrings = { "", "" };

	private void refreshFrontCameraOrientation(String streVal) {

		// A value that is not a number makes parseInt throw, so values must be numeric strings.
		int val = Integer.parseInt(streVal);
		String streamOri;
		// A value of 5 means automatic: the index comes from DeviceInfo, and an out-of-range index
		// such as -1 or 4 falls back to 0, which is up.
		if (5 == val) {
			int index = DeviceInfo.getFrontCameraOrientation();
			if (index < 0 || index >= automaticStrings.length) {
				index = 0;
			}

			streamOri = String.format(automaticStrings[index],
					Build.MANUFACTURER, Build.DEVICE);

		} else {
			// Any other value is used directly as the index, so "2" selects the forced-left text;
			// String.format ignores the manufacturer and device arguments when the string has no
			// placeholders.
			streamOri = String.format(forceStrings[val], Build.MANUFACTURER,
					Build.DEVICE);

		}

		if (null != mFrontCameraOrientationPreference) {
			mFrontCameraOrientationPreference.setSummary(streamOri);

		}

		// The first argument is 1 for the front camera here and 0 for the back camera in
		// refreshBackCameraOrientation, and the raw string value is passed on unchanged.
		SettingsStatic.updateCameraOrientation(1, streVal);

	}

	private void refreshFrontCameraSideRotation(String streVal) {
		int val = Integer.parseInt(streVal);
		String side;

		if (5 == val) {
			boolean isOn = DeviceInfo.getFrontCameraSideRotation();
			// In automatic mode (5), DeviceInfo decides whether the "automatic on" or "automatic
			// off" text is shown.
			side = sideRotationAutomaticStrings[isOn ? 1 : 0];

		} else {
			// A forced value of 0 means off and any other value means on, so "1" shows the
			// forced-on text.
			side = sideRotationForceStrings[val == 0 ? 0 : 1];

		}

		if (null != mFrontCameraSideRotationPreference) {

			mFrontCameraSideRotationPreference.setSummary(side);

		}

		// The same front and back convention as orientation, 1 for front and 0 for back, applies
		// to the mirroring update.
		SettingsStatic.updateCameraMirrored(1, streVal);

	}

	private void refreshBackCameraOrientation(String streVal) {

		int val = Integer.parseInt(streVal);
		String streamOri;
		if (5 == val) {
			// Same rule as the front camera: 5 uses the detected back orientation clamped to 0 to
			// 3, and other values index forceStrings.
			int index = DeviceInfo.getBackCameraOrientation();

			if (index < 0 || index >= automaticStrings.length) {
				index = 0;
			}

			streamOri = String.format(automaticStrings[index],
					Build.MANUFACTURER, Build.DEVICE);

		} else {
			streamOri = String.format(forceStrings[val], Build.MANUFACTURER,
					Build.DEVICE);
		}

		if (null != mBackCameraOrientationPreference) {

			mBackCameraOrientationPreference.setSummary(streamOri);
		}

		SettingsStatic.updateCameraOrientation(0, streVal);

	}

	private void refreshBackCameraSideRotation(String streVal) {
		int val = Integer.parseInt(streVal);
		String side;

		if (5 == val) {
			boolean isOn = DeviceInfo.getBackCameraSideRotation();
			// Automatic mode reads the detected back-camera side rotation, and forced mode maps 0
			// to off and any other value to on.
			side = sideRotationAutomaticStrings[isOn ? 1 : 0];
		} else {
			side = sideRotationForceStrings[val == 0 ? 0 : 1];

		}
		if (null != mBackCameraSideRotationPreference) {
			mBackCameraSideRotationPreference.setSummary(side);

		}

		SettingsStatic.updateCameraMirrored(0, streVal);

	}

	@Override
	public void refreshDisplayed() {

		if (!show) {
			return;
		}

		// The preferences are looked up again on every call, so the fields and the summaries
		// follow whatever findPreference returns now rather than what init found.
		mFrontCameraOrientationKey = activity
				.getString(R.string.settings_key_frontcameraorientation);
		mFrontCameraOrientationPreference = (CustomPreferenceList) findPreference(mFrontCameraOrientationKey);
		mFrontCameraSideRotationKey = activity
				.getString(R.string.settings_key_frontcamerasiderotation);
		mFrontCameraSideRotationPreference = (CustomPreferenceList) findPreference(mFrontCameraSideRotationKey);

		mBackCameraOrientationKey = activity
				.getString(R.string.settings_key_backcameraorientation);
		mBackCameraOrientationPreference = (CustomPreferenceList) findPreference(mBackCameraOrientationKey);
		mBackCameraSideRotationKey = activity
				.getString(R.string.settings_key_backcamerasiderotation);
		mBackCameraSideRotationPreference = (CustomPreferenceList) findPreference(mBackCameraSideRotationKey);

		// front camera
		if (!DeviceInfo.hasFrontFacingCamera()) {
			// A missing camera only disables its two preferences; their summaries and the values
			// in SettingsStatic are not refreshed.
			mFrontCameraOrientationPreference.setEnabled(false);
			mFrontCameraSideRotationPreference.setEnabled(false);
		} else {

			// When nothing is stored yet, the default value from string resources is used, so it
			// must also be a numeric string.
			refreshFrontCameraOrientation(prefs
					.getString(
							mFrontCameraOrientationKey,
							activity.getString(R.string.settings_cameraorientation_defaultvalue)));

			refreshFrontCameraSideRotation(prefs
					.getString(
							mFrontCameraSideRotationKey,
							activity.getString(R.string.settings_camerasiderotation_defaultvalue)));

		}

		// back camera
		if (!DeviceInfo.hasBackFacingCamera()) {
			mBackCameraOrientationPreference.setEnabled(false);
			mBackCameraSideRotationPreference.setEnabled(false);
		} else {

			refreshBackCameraOrientation(prefs
					.getString(
							mBackCameraOrientationKey,
							activity.getString(R.string.settings_cameraorientation_defaultvalue)));

			refreshBackCameraSideRotation(prefs
					.getString(
							mBackCameraSideRotationKey,
							activity.getString(R.string.settings_camerasiderotation_defaultvalue)));

		}

		// remove the meetings category when scheduled rooms aren't supported
		String meetingsCategoryKey = activity
				.getString(R.string.settings_key_category_meetings);
		if (null != meetingsCategoryKey) {
			PreferenceCategory meetingPrefCategory = (PreferenceCategory) findPreference(meetingsCategoryKey);
			if (null != meetingPrefCategory) {
				// The meetings category is removed both when there is no app and when the app is
				// not capable of scheduled rooms.
				if (null == app || !app.isSchedRoomCapable()) {
					PreferenceScreen advScreen = (PreferenceScreen) findPreference(activity
							.getString(R.string.settings_key_general_preferencescreen));
					advScreen.removePreference(meetingPrefCategory);
				}
			}
		}

		// remove the mibevo slate category when slate isn't supported
		String slateCategoryKey = activity
				.getString(R.string.settings_key_category_vidyoslate);
		if (null != slateCategoryKey) {
			PreferenceCategory slatePrefCategory = (PreferenceCategory) findPreference(slateCategoryKey);
			if (null != slatePrefCategory) {
				// The slate category is removed from the same general preference screen when the
				// activity does not support slate.
				if (!SlateInstance.supportsSlate(activity)) {
					PreferenceScreen advScreen = (PreferenceScreen) findPreference(activity
							.getString(R.string.settings_key_general_preferencescreen));
					advScreen.removePreference(slatePrefCategory);
				}
			}
		}

	}

	@Override
	public void copy2Config(SharedPreferences preferences) {
		super.copy2Config(preferences);

		// Refreshing right after the base copy also pushes the camera values to SettingsStatic
		// through the refresh methods.
		refreshDisplayed();

		if (show) {
			updateSettings();
		}
	}

	@Override
	public void updateSettings() {
		super.updateSettings();

		// Unlike copy2Config, this method does not check show or null before using app.
		SettingsStatic.setBackgroundTime(activity, app);

		// Backgrounding counts as enabled when the checkbox value has never been stored.
		app.LmiAndroidJniSetEnableBackgrounding(prefs.getBoolean(activity
				.getString(R.string.settings_key_backgroundaction_checkbox),
				true));
	}
}
