/*
 * Device settings section that applies the camera, microphone, speaker, echo-cancel, gain-control
 * and video-quality preferences to the application, and fits the screen to the hardware.
 * refreshDisplayed disables the camera or microphone checkbox when that hardware is missing. It
 * also builds the video quality list from two VideoCapabilities sets, or removes the list when
 * only one option would apply. init attaches a listener that applies echo, gain and quality
 * changes at once, and copy2Config reapplies everything from stored preferences while show is
 * true.
 */
package com.mibevo.MibevoClient.settings;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.DeviceInfo;
import com.mibevo.MibevoClient.entities.VideoCapabilities;

import java.util.Collection;
import java.util.Vector;

public class SettingsGroupDevices extends SettingsGroup {
	private static String TAG = "SettingsGroupDevices";
	
	/**
	 * init copies the fragment here; the change listener swaps it into prefFragment for the
	 * duration of its handler and then restores the previous value.
	 */
	private PreferenceFragment savedPrefFragment = null;
	
	private String mAECKey = null;
	private CheckBoxPreference mAECPreference = null;
	private String mAGCKey = null;
	private CheckBoxPreference mAGCPreference = null;
	private CustomPreferenceList mVideoQualityPreference = null;
	private String videoQualityKey = null;
	
	public SettingsGroupDevices(PreferenceActivity activity) {
		super(activity);
		titleTextRes = R.string.settings_group_devices;
	}
	
	public void init() {
		savedPrefFragment = this.prefFragment;
		
		mAECKey = activity.getString(R.string.settings_key_enableechocancel);
		mAECPreference = (CheckBoxPreference) findPreference(mAECKey);
		// init stops early: when the echo-cancel preference is missing, the gain-control and
		// video-quality preferences get no listener either.
		if(mAECPreference == null) {
			return;
		}
		mAECPreference.setOnPreferenceChangeListener(prefChangeListener);
		
		mAGCKey = activity.getString(R.string.settings_key_enableautogainctrl);
		mAGCPreference = (CheckBoxPreference) findPreference(mAGCKey);
		
		if(mAGCPreference == null) {
			return;
		}
		mAGCPreference.setOnPreferenceChangeListener(prefChangeListener);
		
		videoQualityKey = activity.getString(R.string.settings_key_videoquality);
		mVideoQualityPreference = (CustomPreferenceList) findPreference(videoQualityKey);
		if (mVideoQualityPreference != null) {
			mVideoQualityPreference.setOnPreferenceChangeListener(prefChangeListener);
		}
	}
	
	/**
	 * Returning true lets every change be stored, which then reaches copy2Config through the
	 * shared-preference listener that SettingsEmbedded registers.
	 */
	Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			
			PreferenceFragment tempPrefFragment = prefFragment;
			prefFragment = savedPrefFragment;
			
			
			// Video quality is matched by key and takes a String value; echo cancel and gain
			// control take Boolean values, and any other combination is ignored.
			if (preference.getKey().equals(videoQualityKey)) {
				if(newValue instanceof String) {
					String optionStr = (String) newValue;
					SettingsStatic.updateVideoQuality(app, optionStr);
				}
			} else if(newValue instanceof Boolean) {
			
				if (preference.getKey().equals(mAECKey)) {
					boolean val = ((Boolean) newValue).booleanValue();
					
					SettingsStatic.setEchoCancellationEnabled(app, val);
				} else if (preference.getKey().equals(mAGCKey)) {
					boolean val = ((Boolean) newValue).booleanValue();
					SettingsStatic.setAutomaticGainControlEnabled(app, val);
				}
			}
			
			
			prefFragment = tempPrefFragment;
			return true;
		}
	};

	
	/**
	 * Returns the sizes in low, good, high order as "WxH" strings, with "" for a missing level.
	 * For example, low 320x240, no good level and high 1280x720 give {"320x240", "", "1280x720"}.
	 * Returns null when there is no low capability.
	 */
	private String[] getVideoCapString(VideoCapabilities videoCaps) {		
		String[] stringValues = new String[3];
		
		VideoCapabilities.Capability highCapability = videoCaps.getCapability(videoCaps.highPref);			
		VideoCapabilities.Capability goodCapability = videoCaps.getCapability(videoCaps.goodPref);			
		VideoCapabilities.Capability lowCapability = videoCaps.getCapability(videoCaps.lowPref);
		
		if (lowCapability == null) {
			return null;
		}
		
		stringValues[0] = lowCapability.width + "x" + lowCapability.height;
		
		if (goodCapability != null) {
			stringValues[1]  = goodCapability.width + "x" + goodCapability.height;
		} else {
			stringValues[1] = "";
		}
		
		if(highCapability != null) {
			stringValues[2] = highCapability.width+"x"+highCapability.height;
		} else {
			stringValues[2] = "";
		}
		
		return stringValues;
	}
	/**
	 * Merges the arrays index by index and expects lstB to be at least as long as lstA. For
	 * example, {"320x240","640x480",""} and {"320x240","","1280x720"} give
	 * {"320x240","640x480","1280x720"}. Two different non-empty sizes are joined as "a, b".
	 */
	private String[] mergeVideoCapString(String[] lstA, String[] lstB) {
		if (lstA == null && lstB == null) {
			return null;
		} else if(lstB == null) {
			return lstA;
		} else if(lstA == null) {
			return lstB;
		}
		
		Vector<String> combined = new Vector<String>();
		
		for(int i=0;i<lstA.length;i++) {
			if(lstA[i].contains(lstB[i]) && !lstA[i].isEmpty()) {
				combined.add(lstA[i]);
			} else if (lstA[i].isEmpty()) {
				combined.add(lstB[i]);
			} else if(lstB[i].isEmpty()) {
				combined.add(lstA[i]);
			} else {
				combined.add(lstA[i] + ", "+lstB[i]);
			}
		}
		return (String[]) combined.toArray(new String[combined.size()]);
		
	}	

	@Override
	public void refreshDisplayed() {
		if (!this.show) {
			return;
		}

		// With neither camera present, the checkbox is disabled and unchecked, and auto-enable is
		// switched off in the application.
		if ((!DeviceInfo.hasBackFacingCamera()) && (!DeviceInfo.hasFrontFacingCamera())) {
			// disable the camera enable/disable pref if no camera is available.
			CheckBoxPreference cp = (CheckBoxPreference)findPreference(activity.getString(R.string.settings_key_enablecameraonjoin));
			cp.setEnabled(false);
			cp.setChecked(false);
			app.setCameraAutoEnabled(false);
		}
		if (!DeviceInfo.hasMicrophone()) {
			// disable the microphone enable/disable pref if no microphone is available.
			CheckBoxPreference cp = (CheckBoxPreference)findPreference(activity.getString(R.string.settings_key_enablemicrophoneonjoin));
			cp.setEnabled(false);
			cp.setChecked(false);
			app.setMicrophoneAutoEnabled(false);
		}
		
		// Setup video quality setting arrays.
		videoQualityKey = activity.getString(R.string.settings_key_videoquality);
		mVideoQualityPreference = (CustomPreferenceList) findPreference(videoQualityKey);
		if(mVideoQualityPreference != null) {
			boolean shouldHideQualityOption = false;
			
			
			// Multiple quality levels are offered only with NEON or more than one core, and only
			// when more than one capability set exists; otherwise the option is removed below.
			boolean hasNeon = app.ProcessorHasNeon();
			//allow all devices that have NEON, or have more than 1 CPU to have multiple video quality options
			if (hasNeon || app.GetNumProcessorCores() > 1 ) {
				//and hide the pref if only one video capabilities option is found
				if (app.GetVideoCapabilitiesCount() <= 1) {
					shouldHideQualityOption = true;
				}
			} else {
				shouldHideQualityOption = true;
			}
			
			
			// Both slots are filled only when both capability sets are non-null; otherwise both
			// stay null.
			VideoCapabilities videoCapsArr[] = new VideoCapabilities[2];
			String videoCapStringArr[];

			if (!shouldHideQualityOption) {
				VideoCapabilities vc_a, vc_b;
			
				vc_a = app.GetVideoCapabilities(0);
				vc_b = app.GetVideoCapabilities(1);
			

				if (vc_a != null && vc_b != null) {
					videoCapsArr[0] = vc_a;
					videoCapsArr[1] = vc_b;
				}
			

				// The labels run high, good, low while the size strings run low, good, high, so
				// the loop below reads the strings from the end.
				String[] entries = new String[3];

				entries[0] = activity.getResources().getString(R.string.settings_videoquality_high);
				entries[1] = activity.getResources().getString(R.string.settings_videoquality_good);
				entries[2] = activity.getResources().getString(R.string.settings_videoquality_low);
					
				if(videoCapsArr.length != 0) {
					String capStringArray[][] = new String[videoCapsArr.length][];
					if (videoCapsArr[0]!=null) { capStringArray[0] = getVideoCapString(videoCapsArr[0]); }
					if (videoCapsArr[1]!=null) { capStringArray[1] = getVideoCapString(videoCapsArr[1]); }
						
					videoCapStringArr = mergeVideoCapString(capStringArray[0], capStringArray[1]);
					
					Collection<String> finishedEntries = new Vector<String>();
					// Trace: sizes {"320x240","","1280x720"} pair "high" with 1280x720, skip
					// "good" because its size is empty, and pair "low" with 320x240. That yields
					// two entries.
					int idx2 = videoCapStringArr.length - 1;
					for (int idx = 0 ; idx < videoCapStringArr.length ; idx++, idx2--) {
						if(!videoCapStringArr[idx2].isEmpty()) {
							finishedEntries.add(entries[idx]+ " (" + videoCapStringArr[idx2] +")");
						}
					}
					// Two entries need the two-element values array, so that the stored values
					// line up with the labels shown.
					if (finishedEntries.size() == 2) {
						//Change the corresponding values array to one with two elements
						mVideoQualityPreference.setValues(R.array.videoQualityReturnValueTwo);
					}
					mVideoQualityPreference.setEntries((String[])finishedEntries.toArray(new String[finishedEntries.size()]));
				} else {
					shouldHideQualityOption = true;
				}
			}
			
			// The preference is removed from the camera category. The field is then cleared so it
			// no longer points at a removed preference.
			if (shouldHideQualityOption) {

				PreferenceCategory cp = (PreferenceCategory)findPreference(activity.getString(R.string.settings_key_category_camera));
				if(cp!=null) {
					cp.removePreference(mVideoQualityPreference);
				}

				mVideoQualityPreference = null;
			}		
		}
		
	}
	@Override
	public void copy2Config(SharedPreferences prefs) {
		super.copy2Config(prefs);
		if (show)
			updateSettings();
	}
	@Override
	public void updateSettings() {
		super.updateSettings();
		
		// Without any camera, auto-enable is forced off whatever is stored. The camera, microphone
		// and speaker values default to true when never stored.
		if ((!DeviceInfo.hasBackFacingCamera()) && (!DeviceInfo.hasFrontFacingCamera())) {
			// automatically disable if no camera is available
			app.setCameraAutoEnabled(false);
		} else {
			app.setCameraAutoEnabled(prefs.getBoolean(activity.getString(R.string.settings_key_enablecameraonjoin), true));			
		}
		app.setMicrophoneAutoEnabled(prefs.getBoolean(activity.getString(R.string.settings_key_enablemicrophoneonjoin), true));			
		app.setSpeakerAutoEnabled(prefs.getBoolean(activity.getString(R.string.settings_key_enablespeakeronjoin), true));			
		
		// These run on every copy2Config, so echo, gain and quality changes already applied by the
		// listener are applied again here from stored values.
		SettingsStatic.setEchoCancellationEnabled(activity, app);
		SettingsStatic.setAutomaticGainControlEnabled(activity, app);
		SettingsStatic.updateVideoQuality(activity, app);
	}

}
