/*
 * Runs the screen for a conference that is already in progress. It connects the native engine held
 * by ApplicationJni to the render view, the accelerometer, audio routing, phone-call state, the
 * keyguard and the dock. Setup happens in two steps. onCreate restores any saved flags, picks a
 * camera, reads the forced camera orientation settings and builds the camera, mic and audio
 * selector objects. onCreatePart2 must then be called with the UI message handler so camera, mic
 * and speaker can be started from saved state or from the auto-start settings. After that,
 * resumeImpl (called from onResume, or from the unlock broadcast when the screen was locked),
 * onPause and destroyImpl move the shared started and paused flags. A cellular call puts the
 * conference on hold and pauses audio until the call ends.
 */
package com.mibevo.MibevoClient.conference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.LmiDeviceManager.LmiAudioPlaybackDevice;
import com.mibevo.LmiDeviceManager.LmiDeviceManagerView;
import com.mibevo.LmiDeviceManager.LmiVideoCapturer;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.Util;
import com.mibevo.MibevoClient.audio.AudioSelection;
import com.mibevo.MibevoClient.audio.AudioSelectionServer;
import com.mibevo.MibevoClient.audio.AudioVolume;
import com.mibevo.MibevoClient.entities.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.apache.commons.io.IOUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConferenceActivity extends Activity implements LmiDeviceManagerView.Callback, SensorEventListener,
																AudioSelection.AudioClientCallbacks {
	/**
	 * Static, so it outlives one activity instance. onPause and resumeImpl do nothing while it is
	 * false, and destroyImpl stops before leaving the conference. In this class it is set true
	 * only when the activity is recreated from a bundle, and it is cleared on a real
	 * (non-config-change) teardown.
	 */
	static boolean launchedByApp = false;
	static int curCall = 1;
	// Tags and flags constants
	private static String TAG = "ConferenceActivity";

	// Globals
	ApplicationJni app;
	/**
	 * Receives onPause and onResume forwarding only when non-null.
	 */
	LmiDeviceManagerView bcView;
	String dialogMessage;
	private ComponentName mRemoteControlResponder;

	/**
	 * Cleared by startVideoMedia so LmiAndroidJniStartMedia is issued at most once per activity
	 * instance.
	 */
	boolean mediaNotStartedYet = true;
	/**
	 * Compared by conferenceOnHold to decide whether the engine must be told about a hold change.
	 */
	protected boolean callOnHold = false; // flag indicating that the
												// conference is on hold
	Boolean cameraStarted = false;
	Boolean cameraPaused = false;

	boolean hardKeyboardVisible = false;

	Boolean speakerStarted = false;
	Boolean speakerPaused = false;
	Boolean microphoneStarted = false;
	Boolean microphonePaused = false;
	PowerManager.WakeLock wl;
	private SensorManager sensorManager;

	/**
	 * onCreate sets this to -1 before its first orientationChanged, so the real rotation never
	 * matches and is always pushed once.
	 */
	private int currentRotation = 0;
	/**
	 * The forced orientation and mirror values come from preferences. A stored "5" means no
	 * override, and then the matching bForce flag stays false.
	 */
	boolean mForcedFrontCamMirror;
	boolean bForceFrontOrientationSetting = false;
	int mForcedFrontCamOrientation;
	boolean bForceFrontSideRotationSetting = false;
	boolean mForcedBackCamMirror;
	boolean bForceBackOrientationSetting = false;
	int mForcedBackCamOrientation;
	boolean bForceBackSideRotationSetting = false;
	/**
	 * Holds the user's persisted preview mode. Calls to setPreviewMode that are not permanent
	 * leave it unchanged, so it can be restored later.
	 */
	int mCurrentPreviewMode = ConferencePreferences.PREVIEW_DOCK;

	// Degrees per radian, 360/(2*PI)
	final float degreePerRadian = (float) 57.2957795;
	/**
	 * These are compared against the view_id argument of LmiDeviceManagerViewTouchEvent, which
	 * carries the touch phase.
	 */
	final static int TOUCH_START = 0;
	final static int TOUCH_STOP = 1;
	final static int TOUCH_MOVE = 2;
	/**
	 * These static counters are shared by all instances. onCreate resets started and stopped. taps
	 * is only ever incremented.
	 */
	static int taps;
	static int stopped;
	static int started;
	static int start_x;
	static int start_y;
	/**
	 * Maximum Manhattan distance, in pixels, between touch down and touch up for the gesture to
	 * count as a tap. onCreate scales it by screen density, so a density of 2.0 gives 30.
	 */
	static int LMI_CONFERENCETILES_MaxTapWiggle = 15;
	protected boolean classicMenuStyle;

	// Arrays containing interfaces for select devices
	protected SelectSpeakerDevice selectAudio[];
	protected SelectDevice selectCamera[];
	protected SelectDevice selectMic[];

	/**
	 * Set by onCreatePart2. While it is null, sendMBMessage and conferenceOnHold drop their
	 * messages.
	 */
	private Handler message_handler = null;

	static NotificationManager mNM;
	/**
	 * Non-null only when onCreate received a saved bundle. onCreatePart2 then restores from it
	 * instead of applying the auto-start settings.
	 */
	private SaveDataObject restartData = null;

	public interface TouchInterface {
		public void addTouchInterface(String name, int a1, int a2, int b1, int b2);

		public void removeTouchInterface(String name);
	}

	/**
	 * Ignores the coordinates and registers the name with a null Handler. The entry still counts
	 * in countHandlers, so conference touch forwarding stays blocked until the name is removed.
	 */
	protected TouchInterface defaultTouchInterface = new TouchInterface() {

		@Override
		public void addTouchInterface(String name, int a1, int a2, int b1, int b2) {
			if (touchHandler != null)
				touchHandler.addHandler(name, null);
		}

		@Override
		public void removeTouchInterface(String name) {
			if (touchHandler != null)
				touchHandler.removeHandler(name);
		}
	};

	protected ConferenceTouchHandler touchHandler;

	/**
	 * Registry of named touch consumers. Any entry at all, including one with a null Handler,
	 * makes LmiDeviceManagerViewTouchEvent drop touches.
	 */
	protected class ConferenceTouchHandler {
		Map<String, Handler> touchHandlers = new HashMap<String, Handler>();

		public ConferenceTouchHandler() {

		}

		/**
		 * Re-adding an existing name replaces its entry, so the count does not grow. A null
		 * Handler is stored like any other, because HashMap accepts null values. The method
		 * returns true.
		 */
		public boolean addHandler(String name, Handler head) {
			boolean result = false;
			synchronized (touchHandlers) {
				if (touchHandlers != null) {
					if (touchHandlers.get(name) != null)
						touchHandlers.remove(name);
					touchHandlers.put(name, head);
					result = true;
				}
			}
			return result;

		}

		/**
		 * Returns true only when the removed value was a non-null Handler. Removing a name that
		 * was added with null still deletes the entry, but returns false.
		 */
		public boolean removeHandler(String name) {
			boolean result = false;
			synchronized (touchHandlers) {
				if (touchHandlers != null) {
					Handler head = touchHandlers.remove(name);
					if (head != null) {
						result = true;
					}
				}
			}
			return result;
		}

		/**
		 * Counts entries whether or not their Handler is null.
		 */
		public int countHandlers() {
			int num = 0;
			synchronized (touchHandlers) {
				if (touchHandlers != null) {
					num = touchHandlers.size();
				}
			}
			return num;
		}

		/**
		 * Returns null for every point.
		 */
		public Handler getHandler(int x, int y) {
			return null;
		}

	}

	/**
	 * Base selector for one menu choice. Its defaults report the choice as unavailable, give icon
	 * 0 and make select a no-op. Subclasses override these and set type to their slot constant.
	 */
	protected class SelectDevice {
		protected static final int CAMERASELECT_DISABLED = 0; // NOTE: These
																// MUST start
																// at 0, and
																// CNT must be
																// last!!
		protected static final int CAMERASELECT_FRONT = 1;
		protected static final int CAMERASELECT_BACK = 2;
		protected static final int CAMERASELECT_CNT = 3;
		protected static final int MICSELECT_DISABLED = 0;
		protected static final int MICSELECT_ENABLED = 1;
		protected static final int MICSELECT_CNT = 2;
		protected static final int AUDIOSELECT_MUTED = 0;
		protected static final int AUDIOSELECT_BLUETOOTH = 1;
		protected static final int AUDIOSELECT_SPEAKER = 2;
		protected static final int AUDIOSELECT_HEADPHONES = 3;
		protected static final int AUDIOSELECT_INTERNALSPEAKER = 4;
		protected static final int AUDIOSELECT_CNT = 5;

		public String name = null;
		public LinearLayout layout = null;
		public TextView description = null;
		/**
		 * setVisibleAudio and removeVisibleAudio write this field directly, which skips the
		 * logging done in setConnected.
		 */
		protected boolean connected;
		private boolean active;
		public int type = 0;
		protected String devType = "base";

		public SelectDevice() {
		}

		/**
		 * Returns the flag it was given, so callers can use the call as the value.
		 */
		public boolean setConnected(boolean flag) {
			Log.d(TAG, devType + ": connected set to " + flag);
			connected = flag;
			return flag;
		}

		public boolean getConnected() {
			return connected;
		}

		public boolean setActive(boolean flag) {
			Log.d(TAG, devType + ": active set to " + flag);
			active = flag;
			return flag;
		}

		public boolean getActive() {
			return active;
		}

		/**
		 * After this, setVisibility does nothing until a new layout is assigned.
		 */
		public void clearUI() {
			layout = null;
			description = null;
		}

		public String getDeviceName() {
			return name;
		}

		public void setDeviceName(String newName) {
			name = newName;
		}

		/**
		 * The no-argument form asks for the large icon.
		 */
		public int getIconResourceID() {
			return getIconResourceID(true);
		}

		public void setVisibility(boolean isVisible) {
			if (layout != null)
				layout.setVisibility((isVisible == true) ? View.VISIBLE : View.GONE);
		}

		public int getIconResourceID(boolean large) {
			return 0;
		}

		public boolean isAvailable() {
			return false;
		}

		public boolean select() {
			return false;
		}

		public String toString() {
			return "Unknown";
		}
	}

	/**
	 * Unmutes the engine microphone only. microphoneStarted and microphonePaused are not touched.
	 */
	protected class SelectEnabledMic extends SelectDevice {
		public SelectEnabledMic() {
			super();
			type = MICSELECT_ENABLED;
		}

		@Override
		public String toString() {
			return ConferenceActivity.this.getString(R.string.incall_select_mic_enabled);
		}

		@Override
		public boolean select() {
			app.LmiAndroidJniMuteMicrophone(false);
			return true;
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			result = R.drawable.microphone_enabled;
			return result;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}
	};

	/**
	 * Mutes the engine microphone only. The microphone flags stay as they are.
	 */
	protected class SelectDisabledMic extends SelectDevice {
		public SelectDisabledMic() {
			super();
			type = MICSELECT_DISABLED;
		}

		@Override
		public String toString() {
			return ConferenceActivity.this.getString(R.string.incall_select_mic_disabled);
		}

		@Override
		public boolean select() {
			app.LmiAndroidJniMuteMicrophone(true);
			return true;
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			result = R.drawable.microphone_disabled;
			return result;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}
	};

	protected class SelectBackCamera extends SelectDevice {
		public SelectBackCamera() {
			super();
			type = CAMERASELECT_BACK;
		}

		@Override
		public String toString() {
			return ConferenceActivity.this.getString(R.string.incall_select_camera_back);
		}

		/**
		 * When the camera is already running, only the device is switched. When it is off, the
		 * camera is also unmuted and the current preview mode is reapplied without saving it, and
		 * cameraStarted is set.
		 */
		@Override
		public boolean select() {
			if (cameraStarted) {
				app.SelectCameraDevice(ApplicationJni.DEVICE_BACK_CAMERA);
			} else {
				app.SelectCameraDevice(ApplicationJni.DEVICE_BACK_CAMERA);
				app.LmiAndroidJniMuteCamera(false);
				setPreviewMode(getPreviewMode(), false);
				cameraStarted = true;
			}
			// set correct orientation for the new camera
			DeviceInfo.SetDeviceOrientation();

			return true;
		}

		@Override
		public boolean isAvailable() {
			// Reports unavailable while app is null, even if the hardware has a back camera.
			boolean result = false;
			if (app != null) {
				result = DeviceInfo.hasBackFacingCamera();
			}
			return result;
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			if (large) {
				result = R.drawable.camera_back_icon;
			} else {
				result = R.drawable.ic_conference_back_camera;
			}
			return result;
		}

	};

	protected class SelectFrontCamera extends SelectDevice {
		public SelectFrontCamera() {
			super();
			type = CAMERASELECT_FRONT;
		}

		@Override
		public String toString() {
			return ConferenceActivity.this.getString(R.string.incall_select_camera_front);
		}

		/**
		 * Uses the same start-or-switch logic as the back camera and shares cameraStarted with it.
		 */
		@Override
		public boolean select() {
			if (cameraStarted) {
				app.SelectCameraDevice(ApplicationJni.DEVICE_FRONT_CAMERA);
			} else {
				app.SelectCameraDevice(ApplicationJni.DEVICE_FRONT_CAMERA);
				app.LmiAndroidJniMuteCamera(false);
				setPreviewMode(getPreviewMode(), false);
				cameraStarted = true;
			}
			// set correct orientation for the new camera
			DeviceInfo.SetDeviceOrientation();
			return true;
		}

		@Override
		public boolean isAvailable() {
			boolean result = false;
			if (app != null) {
				result = DeviceInfo.hasFrontFacingCamera();
			}
			return result;
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			if (large) {
				result = R.drawable.camera_front_icon;
			} else {
				result = R.drawable.ic_conference_front_camera;
			}
			return result;
		}
	};

	protected class SelectDisabledCamera extends SelectDevice {
		public SelectDisabledCamera() {
			super();
			type = CAMERASELECT_DISABLED;
		}

		@Override
		public String toString() {
			return ConferenceActivity.this.getString(R.string.incall_select_camera_disabled);
		}

		/**
		 * Acts only while the camera is running, so a second call does nothing. Preview is hidden
		 * without being persisted, which keeps mCurrentPreviewMode for the next camera selection.
		 */
		@Override
		public boolean select() {
			if (cameraStarted) {
				cameraStarted = false;
				setPreviewMode(ConferencePreferences.PREVIEW_NONE, false);
				app.LmiAndroidJniMuteCamera(true);
			}
			return true;
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			if (large) {
				result = R.drawable.camera_disabled_icon;
			} else {
				result = R.drawable.ic_conference_camera_off;
			}
			return result;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}
	};

	/**
	 * hasMic is changed only for the headphones slot, by handleAudioList and setVisibleAudio. For
	 * other entries it stays at its default of true.
	 */
	protected class SelectSpeakerDevice extends SelectDevice {
		boolean hasMic = true;
	}
	protected class SelectMutedAudioOut extends SelectSpeakerDevice {
		public SelectMutedAudioOut() {
			super();
			type = AUDIOSELECT_MUTED;
			devType = "MutedAudio";
			setConnected(true);
		}

		@Override
		public String toString() {
			return ConferenceActivity.this.getString(R.string.incall_select_audio_muted);
		}

		/**
		 * Mutes speaker output without changing the audio route.
		 */
		@Override
		public boolean select() {
			app.LmiAndroidJniMuteSpeaker(true);
			return true;
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			if (large) {
				result = R.drawable.audio_mute_icon;
			} else {
				result = R.drawable.audio_mute;
			}
			return result;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}
	}

	protected class SelectBluetoothAudio extends SelectSpeakerDevice {
		public SelectBluetoothAudio() {
			super();
			type = AUDIOSELECT_BLUETOOTH;
			devType = "BluetoothAudio";
			// Starts out disconnected and becomes available only after handleAudioList or
			// setVisibleAudio marks it connected.
			setConnected(false);
		}

		@Override
		public String toString() {
			return ConferenceActivity.this.getString(R.string.incall_select_audio_bluetooth);
		}

		@Override
		public boolean select() {
			// Speaker output is unmuted after routing.
			AudioSelection.AudioClientSelectAudio(app, AudioSelectionServer.SELECT_BLUETOOTH, AudioSelectionServer.SELECT_BLUETOOTH);
			app.LmiAndroidJniMuteSpeaker(false);
			return true;
		}

		@Override
		public boolean isAvailable() {
			return getConnected();
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			if (large) {
				result = R.drawable.audio_bluetooth_icon;
			} else {
				result = R.drawable.audio_bluetooth;
			}
			return result;
		}
	}

	protected class SelectSpeakerAudio extends SelectSpeakerDevice {
		public SelectSpeakerAudio() {
			super();
			type = AUDIOSELECT_SPEAKER;
			devType = "SpeakerAudio";
			setConnected(true);
		}

		@Override
		public String toString() {
			return ConferenceActivity.this.getString(R.string.incall_select_audio_speaker);
		}

		/**
		 * Asks AudioSelection to route to the speaker, then unmutes. The speaker is always
		 * offered.
		 */
		@Override
		public boolean select() {
			AudioSelection.AudioClientSelectAudio(app, AudioSelectionServer.SELECT_SPEAKER, AudioSelectionServer.SELECT_SPEAKER);
			app.LmiAndroidJniMuteSpeaker(false);
			return true;
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			if (large) {
				result = R.drawable.audio_speaker_icon;
			} else {
				result = R.drawable.audio_speaker;
			}
			return result;
		}
	}

	protected class SelectHeadphonesAudio extends SelectSpeakerDevice {
		public SelectHeadphonesAudio() {
			super();
			type = AUDIOSELECT_HEADPHONES;
			devType = "HeadphonesAudio";
			setConnected(false);
		}

		@Override
		public String toString() {
			// Uses the incall_select_audio_headphone label when hasMic is true and the
			// incall_select_audio_headset label otherwise. getIconResourceID picks its icon pair
			// by the same flag.
			if (hasMic)
				return ConferenceActivity.this.getString(R.string.incall_select_audio_headphone);
			else
				return ConferenceActivity.this.getString(R.string.incall_select_audio_headset);
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			if (hasMic) {
				if (large) {
					result = R.drawable.audio_headphones_icon;
				} else {
					result = R.drawable.audio_headphones;
				}
			} else {
				if (large) {
					result = R.drawable.audio_headphones_nomic_icon;
				} else {
					result = R.drawable.audio_headphones_nomic;
				}
			}
			return result;
		}

		@Override
		public boolean select() {
				AudioSelection.AudioClientSelectAudio(app, AudioSelectionServer.SELECT_HEADSET, AudioSelectionServer.SELECT_HEADSET);
				app.LmiAndroidJniMuteSpeaker(false);
			
			return true;
		}

		/**
		 * Availability comes from the wired-headset state read through audioManager, not from the
		 * connected flag. audioManager is assigned in onCreatePart2.
		 */
		@Override
		public boolean isAvailable() {
			return Util.isWiredHeadsetOn(audioManager);
		}
	}

	protected class SelectInternalSpeakerAudio extends SelectSpeakerDevice {
		public SelectInternalSpeakerAudio() {
			super();
			type = AUDIOSELECT_INTERNALSPEAKER;
			devType = "InternalSpeakerAudio";
			setConnected(false);
		}

		@Override
		public String toString() {
			return ConferenceActivity.this.getString(R.string.incall_select_audio_internalspeakers);
		}

		@Override
		public int getIconResourceID(boolean large) {
			int result = 0;
			if (large) {
				result = R.drawable.audio_internalspeaker_icon;
			} else {
				result = R.drawable.audio_internalspeaker;
			}
			return result;
		}

		@Override
		public boolean select() {
			AudioSelection.AudioClientSelectAudio(app, AudioSelectionServer.SELECT_INTERNALSPEAKER, AudioSelectionServer.SELECT_INTERNALSPEAKER);
			app.LmiAndroidJniMuteSpeaker(false);
			return true;
		}

		/**
		 * Always reports unavailable, although select would still route audio to this output if
		 * called.
		 */
		@Override
		public boolean isAvailable() {
			return false;
		}
	}

	// Listens for phone call state changes.
	protected class PhoneInterface {
		public boolean callEventRcvd = false;
		public boolean onCall = false;
		public int state = 0;
		// this method invoked each time the on-call state changes
		PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int newState, String incomingNumber) {
				super.onCallStateChanged(newState, incomingNumber);
				final int prevState = state;
				// Update local state
				state = newState;
				switch (newState) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.d(TAG, "CALL_STATE_IDLE");
					conferenceDialogHide();
					if (onCall) {
						onCall = false;
						doResumeAudio();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.d(TAG, "CALL_STATE_OFFHOOK");
					if (!onCall) {
						callEventRcvd = true;
						onCall = true;
						handleGoingOnCall();
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.d(TAG, "CALL_STATE_RINGING");
					onCall = false;
					callEventRcvd = true;
					break;
				default:
					break;
				}
			}
		};

		/**
		 * Field initializers run before the constructor body, so the manager is ready when the
		 * constructor registers the listener.
		 */
		private TelephonyManager mTelephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));

		public PhoneInterface() {
			if (mTelephonyManager != null) {
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}

		public void stop() {
			if (mTelephonyManager != null)
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	private PhoneInterface phoneInterface = null;
	private AudioSelection audioSelection = null;

	/**
	 * Snapshot of the device flags across recreation. onCreate fills it from the bundle.
	 * onRetainNonConfigurationInstance builds its own copy.
	 */
	private class SaveDataObject {
		boolean cameraStarted;
		boolean cameraPaused;
		boolean frontCamera;
		boolean microphoneStarted;
		boolean microphonePaused;
		boolean speakerStarted;
		boolean speakerPaused;
		boolean onCall;
	}

	/**
	 * Bundle keys. The same constants are used when saving in onSaveInstanceState and when
	 * restoring in onCreate.
	 */
	final String STATE_CAMERAPAUSED = "CameraPaused";
	final String STATE_CAMERASTARTED = "CameraStarted";
	final String STATE_FRONTCAMERA = "FrontCamera";
	final String STATE_MICSTARTED = "MicStarted";
	final String STATE_MICPAUSED = "MicPaused";
	final String STATE_SPEAKERSTARTED = "SpeakerStarted";
	final String STATE_SPEAKERPAUSED = "SpeakerPaused";
	final String STATE_ONCALL = "OnCall";

	/** A callback called when the activity is first created. */
	
	//One time only actions
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // Required very first
		Log.d(TAG, "onCreate Begin");

		DisplayMetrics dm = new DisplayMetrics();
		float fdensity = getResources().getDisplayMetrics().density;
		// Example: with density 1.5, the tap tolerance becomes 22 pixels after the int cast.
		LMI_CONFERENCETILES_MaxTapWiggle = (int) (15 * fdensity);
		
		touchHandler = new ConferenceTouchHandler();
                // This activity is passed as the callback, so device list and route changes come
                // back through the handleAudio methods. Consuming headset clicks sends button
                // presses to receivedHeadsetClick.
                audioSelection = new AudioSelection(this, AudioSelection.AUDIO_STREAM_CALL, this, TAG);
                audioSelection.unmuteAudio();
                audioSelection.consumeHeadsetClicks(true);		
		stopped = 0;
		started = 0;
		// The KeyguardManager is cached in a static field and shared with onResume.
		if (myKM == null) {
			myKM = (KeyguardManager) getBaseContext().getSystemService(getBaseContext().KEYGUARD_SERVICE);
		}

		// While the device is locked, these flags let the call screen appear over the lock screen.
		if ((myKM != null) && myKM.inKeyguardRestrictedInputMode()) {
			// The keyguard is active, so show this activity over the lock screen
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		
		//Restore prior state.

		if (savedInstanceState != null) {
			// A bundle means the activity is being recreated. Marking a config change keeps
			// destroyImpl from leaving the conference on this path unless onPause later finds the
			// activity finishing. getBoolean returns false for any key that was not saved.
			configChangeInProcess = true;
			launchedByApp = true;
			restartData = new SaveDataObject();
			restartData.cameraStarted = savedInstanceState.getBoolean(STATE_CAMERASTARTED);
			restartData.cameraPaused = savedInstanceState.getBoolean(STATE_CAMERAPAUSED);
			restartData.frontCamera = savedInstanceState.getBoolean(STATE_FRONTCAMERA);
			restartData.microphoneStarted = savedInstanceState.getBoolean(STATE_MICSTARTED);
			restartData.microphonePaused = savedInstanceState.getBoolean(STATE_MICPAUSED);
			restartData.speakerStarted = savedInstanceState.getBoolean(STATE_SPEAKERSTARTED);
			restartData.speakerPaused = savedInstanceState.getBoolean(STATE_SPEAKERPAUSED);
			restartData.onCall = savedInstanceState.getBoolean(STATE_ONCALL);
		}
		
		// initial state of the application
		
		app = (ApplicationJni) getApplication();
		
		// Registers this activity with both the application and the engine. destroyImpl undoes
		// both registrations.
		app.setDefaultActivity(this);
		app.LmiAndroidJniRegisterDefaultActivity(this);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		classicMenuStyle = false;

		if (DeviceInfo.hasMicrophone() == false) {
			app.setMicrophoneAutoEnabled(false);
		}
		// Only on NEON, multi-core processors: the videoquality setting "1" gives an underclock
		// value of 2, and any other number gives 1. Integer.valueOf throws NumberFormatException
		// if the stored string is not numeric.
		if (app.ProcessorHasNeon() && app.GetNumProcessorCores() > 1) {
			int videoQuality = Integer.valueOf(settings.getString(getString(R.string.settings_key_videoquality), "0"));
			int underclock = videoQuality == 1 ? 2 : 1;
			app.SetEncoderConfiguration(false, 0, underclock);
		}
		// The front camera is preferred. On restore with the camera running, the saved choice
		// wins. If that choice is the back camera and none exists, no camera is selected.
		boolean frontCamera = DeviceInfo.hasFrontFacingCamera();
		if (restartData != null) {
			if (restartData.cameraStarted) {
				frontCamera = restartData.frontCamera;
			}
		}
		if (frontCamera) {
			app.SelectCameraDevice(ApplicationJni.DEVICE_FRONT_CAMERA);
		} else if (DeviceInfo.hasBackFacingCamera()) {
			app.SelectCameraDevice(ApplicationJni.DEVICE_BACK_CAMERA);
		}
		currentRotation = -1;
		orientationChanged();

		// Example for the side rotation setting: "5" means no override, "0" forces no mirroring,
		// and any other number forces mirroring.
		if (DeviceInfo.hasFrontFacingCamera()) {
			// Get Mirror and Side orientation configuration
			String frontCamOrientationString = settings.getString(getString(R.string.settings_key_frontcameraorientation), "5");
			mForcedFrontCamOrientation = Integer.valueOf(frontCamOrientationString);

			if (mForcedFrontCamOrientation == 5) {
				bForceFrontOrientationSetting = false;
			} else {
				bForceFrontOrientationSetting = true;
			}

			String frontCamSideOrientationString = settings.getString(getString(R.string.settings_key_frontcamerasiderotation), "5");
			int frontCameraSideRotation = Integer.valueOf(frontCamSideOrientationString);

			if (frontCameraSideRotation == 5) {
				bForceFrontSideRotationSetting = false;
			} else {
				bForceFrontSideRotationSetting = true;
				mForcedFrontCamMirror = frontCameraSideRotation == 0 ? false : true;
			}
		}

		if (DeviceInfo.hasBackFacingCamera()) {
			// Get Mirror and Side orientation configuration
			String backCamOrientationString = settings.getString(getString(R.string.settings_key_backcameraorientation), "5");
			mForcedBackCamOrientation = Integer.valueOf(backCamOrientationString);

			if (mForcedBackCamOrientation == 5) {
				bForceBackOrientationSetting = false;
			} else {
				bForceBackOrientationSetting = true;
			}

			String backCamSideOrientationString = settings.getString(getString(R.string.settings_key_backcamerasiderotation), "5");
			int backCameraSideRotation = Integer.valueOf(backCamSideOrientationString);

			if (backCameraSideRotation == 5) {
				bForceBackSideRotationSetting = false;
			} else {
				bForceBackSideRotationSetting = true;
				mForcedBackCamMirror = backCameraSideRotation == 0 ? false : true;
			}
		}

		// Pass override settings to DeviceInfo on front/back camera
		if (DeviceInfo.hasFrontFacingCamera()) {
			DeviceInfo.setForcedFrontOrientation(bForceFrontOrientationSetting, mForcedFrontCamOrientation, bForceFrontSideRotationSetting,
					mForcedFrontCamMirror);
		}
		if (DeviceInfo.hasBackFacingCamera()) {
			DeviceInfo.setForcedBackOrientation(bForceBackOrientationSetting, mForcedBackCamOrientation, bForceBackSideRotationSetting,
					mForcedBackCamMirror);
		}

		// registers unlockReciever
		registerReceiver(unlockReciever, new IntentFilter(Intent.ACTION_USER_PRESENT));

		// initial state of the application
		selectAudio = new SelectSpeakerDevice[SelectSpeakerDevice.AUDIOSELECT_CNT];
		selectAudio[SelectDevice.AUDIOSELECT_MUTED] = new SelectMutedAudioOut();
		selectAudio[SelectDevice.AUDIOSELECT_BLUETOOTH] = new SelectBluetoothAudio();
		selectAudio[SelectDevice.AUDIOSELECT_HEADPHONES] = new SelectHeadphonesAudio();
		selectAudio[SelectDevice.AUDIOSELECT_SPEAKER] = new SelectSpeakerAudio();
		selectAudio[SelectDevice.AUDIOSELECT_INTERNALSPEAKER] = new SelectInternalSpeakerAudio();

                // The list reply arrives through handleAudioList, which writes into selectAudio,
                // so that array has to be built before this request.
                audioSelection.AudioClientGetList();
                
		selectCamera = new SelectDevice[SelectDevice.CAMERASELECT_CNT];
		selectCamera[SelectDevice.CAMERASELECT_FRONT] = new SelectFrontCamera();
		selectCamera[SelectDevice.CAMERASELECT_BACK] = new SelectBackCamera();
		selectCamera[SelectDevice.CAMERASELECT_DISABLED] = new SelectDisabledCamera();

		selectMic = new SelectDevice[SelectDevice.MICSELECT_CNT];
		selectMic[SelectDevice.MICSELECT_ENABLED] = new SelectEnabledMic();
		selectMic[SelectDevice.MICSELECT_DISABLED] = new SelectDisabledMic();

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreatePart2(Handler h, Activity a) {
		Log.d(TAG, "onCreate2 Begin");
		message_handler = h;
		
		// Enable Camera
		if (restartData != null) {
			if (restartData.cameraStarted) {
				cameraStarted = true;
			}
		} else {
			boolean status = app.LmiAndroidJniGetAutoStartCamera();
			app.applicationJniSetCameraEnabled(status);
			cameraStarted = status;
		}

		Log.i(TAG, "Getting system services");
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// Enable volume control hard button
		setVolumeControlStream(LmiAudioPlaybackDevice.getValidAudioPlaybackStream());

		Log.i(TAG, "Setting audio services");
		// audioManager becomes available from this point. The headphones selector and AudioVolume
		// depend on it.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAudioVolume = new AudioVolume(app, audioManager);
		mAudioVolume.updateVolume(true);		
		// mAudioVolume is created just before this registration. destroyImpl's early path uses it
		// as the sign that the dock receiver was registered.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
		registerReceiver(dockedStateChangeReceiver, intentFilter);		

		hardKeyboardVisible = getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		phoneInterface = new PhoneInterface();

		// On restore, the paused flags are copied as they were. A speaker that was running is
		// unmuted again through modifySpeaker. For the microphone, only the flag is restored.
		if (restartData != null) {
			microphonePaused = restartData.microphonePaused;
			speakerPaused = restartData.speakerPaused;
			if (phoneInterface != null)
				phoneInterface.onCall = restartData.onCall;

			if (restartData.microphoneStarted) {
				microphoneStarted = true;
			}
			if (restartData.speakerStarted) {
				modifySpeaker(true, "onCreate:A");
				speakerStarted = true;
			}
		} else {
			microphonePaused = false;
			speakerPaused = false;
			boolean status = app.LmiAndroidJniGetAutoStartMicrophone();
			app.applicationJniSetMicrophoneEnabled(status);
			microphoneStarted = status;
			status = app.LmiAndroidJniGetAutoStartSpeaker();
			app.applicationJniSetSpeakerEnabled(status);
			speakerStarted = status;
		}

		// Cancelled and cleared in destroyImpl.
		mbTimer = new Timer();
		// classicMenuStyle is always false after onCreate, so this branch runs. With the camera
		// off, preview is forced to none without changing the saved mode.
		if (classicMenuStyle == false) {
			mCurrentPreviewMode = ConferencePreferences.getSavedPreviewMode(this);
			if (cameraStarted)
				setPreviewMode(mCurrentPreviewMode, false);
			else
				setPreviewMode(ConferencePreferences.PREVIEW_NONE, false);
		}

		Log.d(TAG, "onCreate2 End");
	}

	Timer mbTimer = null;

	/**
	 * The wake lock is held between onStart and onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		keepScreenActive(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		keepScreenActive(false);
	}

	/**
	 * True while the activity is being recreated. During that time destroyImpl neither leaves the
	 * conference nor clears launchedByApp.
	 */
	private boolean configChangeInProcess = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy Begin");
		destroyImpl();
		Log.d(TAG, "onDestroy End");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume Begin");
		if (myKM == null) {
			myKM = (KeyguardManager) getBaseContext().getSystemService(getBaseContext().KEYGUARD_SERVICE);
		}
		if ((myKM == null) ? true : !myKM.inKeyguardRestrictedInputMode()) {
			// if it is not locked then call resumeImpl here in onResume
			resumeImpl();
		}
		Log.d(TAG, "onResume End");
	}
	
	/**
	 * Fires on each unlock while it is registered, that is, from onCreate until destroyImpl.
	 */
	final BroadcastReceiver unlockReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "in unlockReciever(), action=" + action);
			if (Intent.ACTION_USER_PRESENT.equals(action)) {
				Log.i(TAG, "unlockReciever ACTION_USER_PRESENT");
				// when the phone is unlocked call resumeImpl()
				resumeImpl();
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged called");
		// This should take care of keeping camera orientation correct if user
		// puts the phone to sleep and re-wakes it. As well as other cases...
		orientationChanged();
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			hardKeyboardVisible = true;
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED) {
			hardKeyboardVisible = false;
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			hardKeyboardVisible = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState Begin");

		savedInstanceState.putBoolean(STATE_CAMERAPAUSED, cameraPaused);
		savedInstanceState.putBoolean(STATE_CAMERASTARTED, cameraStarted);
		savedInstanceState.putBoolean(STATE_FRONTCAMERA, DeviceInfo.usingFrontCamera());
		savedInstanceState.putBoolean(STATE_MICSTARTED, microphoneStarted);
		savedInstanceState.putBoolean(STATE_MICPAUSED, microphonePaused);
		savedInstanceState.putBoolean(STATE_SPEAKERSTARTED, speakerStarted);
		savedInstanceState.putBoolean(STATE_SPEAKERPAUSED, speakerPaused);
		if (phoneInterface != null)
			savedInstanceState.putBoolean(STATE_ONCALL, phoneInterface.onCall);

		configChangeInProcess = true;
		Log.d(TAG, "onSaveInstanceState End");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		SaveDataObject nonConfigInst = new SaveDataObject();
		Log.d(TAG, "onRetainNonConfigurationInstance Begin");
		configChangeInProcess = true;
		nonConfigInst.cameraStarted = cameraStarted;
		nonConfigInst.cameraPaused = cameraPaused;
		if (cameraPaused)
			nonConfigInst.frontCamera = DeviceInfo.usingFrontCamera();
		nonConfigInst.microphoneStarted = microphoneStarted;
		nonConfigInst.microphonePaused = microphonePaused;
		nonConfigInst.speakerStarted = speakerStarted;
		nonConfigInst.speakerPaused = speakerPaused;

		if (phoneInterface != null)
			nonConfigInst.onCall = phoneInterface.onCall;
		Log.d(TAG, "onRetainNonConfigurationInstance End");
		return nonConfigInst;
	}

	/**
	 * Update the selected or active audio association in the UI to that which
	 * is supplied by the argument.
	 * 
	 * @param type  An integer describing which setting to update.
	 */
	private void updateAudioSelectDevices(int type) {
		Log.d(TAG, "updateAudioSelectDevices run");
		selectAudio[SelectDevice.AUDIOSELECT_BLUETOOTH].setActive(type == AudioSelectionServer.SELECT_BLUETOOTH);
		selectAudio[SelectDevice.AUDIOSELECT_HEADPHONES].setActive(type == AudioSelectionServer.SELECT_HEADSET);
		selectAudio[SelectDevice.AUDIOSELECT_SPEAKER].setActive(type == AudioSelectionServer.SELECT_SPEAKER);
		selectAudio[SelectDevice.AUDIOSELECT_INTERNALSPEAKER].setActive(type == AudioSelectionServer.SELECT_INTERNALSPEAKER);
	}

	/**
	 * Each true call creates and acquires a new bright-screen wake lock. A false call releases the
	 * current lock and clears it, so repeated false calls do nothing.
	 */
	private void keepScreenActive(boolean keep) {
		if (keep) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			int levelAndFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE;
			wl = pm.newWakeLock(levelAndFlags, "Mibevo");
			wl.acquire();
		} else {
			if (wl != null) {
				wl.release();
				wl = null;
			}
		}
	}
	

	private void conferenceOnHold(boolean onHold) {
		Log.d(TAG, "conferenceOnHold Begin");
		// The engine is told only when the hold state actually changes. CALL_ON_HOLD is still sent
		// every time, with arg1 = 1 for hold and 0 for release.
		if (app != null && callOnHold != onHold) {
			app.CallOnHold(onHold);
		}
		callOnHold = onHold;
		if (message_handler != null) {
			Message msg;
			msg = Message.obtain();
			msg.setTarget(message_handler);
			msg.what = MessageIDs.CALL_ON_HOLD;
			msg.arg1 = onHold ? 1 : 0;
			msg.sendToTarget();
		}
		Log.d(TAG, "conferenceOnHold End");
	}

	private android.app.Dialog onHoldDialog = null;

	/**
	 * The dialog is created once, through onCreateDialog, and then reused. Showing it also puts
	 * the conference on hold.
	 */
	private void conferenceDialogShow() {
		Log.d(TAG, "in conferenceDialogShow");
		if (onHoldDialog == null)
			onHoldDialog = onCreateDialog(MessageIDs.DIALOG_CALLONHOLD, null);
		onHoldDialog.show();
		conferenceOnHold(true);
	}

	/**
	 * Always sends the hold release, even when no dialog was ever shown.
	 */
	private void conferenceDialogHide() {
		Log.d(TAG, "in conferenceDialogHide");
		if (onHoldDialog != null)
			onHoldDialog.dismiss();
		conferenceOnHold(false);
	}

	protected int getPreviewMode() {
		return mCurrentPreviewMode;
	}

	/*
	 * preview_mode valid values: 0 = 0ff 1 = On 2 = Auto
	 */
	protected void setPreviewMode(int preview_mode, boolean permanent) {
		if (preview_mode == 0) {
			app.LmiAndroidJniSetPreviewModeOFF();
		} else if (preview_mode == 1) {
			app.LmiAndroidJniSetPreviewModeON(false);
		} else if (preview_mode == 2) {
			app.LmiAndroidJniSetPreviewModeON(false);
		} else {
			return; // illegal values
		}
		if (permanent) {
			mCurrentPreviewMode = preview_mode;
			ConferencePreferences.savePreviewMode(this, mCurrentPreviewMode);
		}
	}

	private void handleGoingOnCall() {
		// put the conference on hold and pause audio; it is re-enabled on resume
		Log.d(TAG, "handleGoingOnCall Begin");
		conferenceDialogShow();
		// Each started flag becomes a paused flag, so doResumeAudio knows what to restore. A
		// second call finds nothing started and only shows the dialog again.
		if (speakerStarted) {
			modifySpeaker(false, "handleGoingOnCall");
			speakerStarted = false;
			speakerPaused = true;
		}
		if (microphoneStarted) {
			Log.d(TAG, "stopping microphone");
			app.LmiAndroidJniMuteMicrophone(true);
			microphoneStarted = false;
			microphonePaused = true;
		}
		Log.d(TAG, "handleGoingOnCall End");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause Begin");
		if (launchedByApp == false) {
			Log.d(TAG, "onPause End(1)");
			return;
		}
		if (bcView != null)
			bcView.onPause();

		LmiVideoCapturer.onActivityPause();
		sensorManager.unregisterListener(this);
		if (cameraStarted) {
			cameraPaused = true;
			cameraStarted = false;
		} else
			cameraPaused = false;
		if ((phoneInterface != null) && phoneInterface.onCall) {
			handleGoingOnCall();
		} else {
			speakerPaused = false;
			microphonePaused = false;
		}
		//This disables video streams within conference
		app.LmiAndroidJniDisableAllVideoStreams();

		if (isFinishing()) {
			Log.d(TAG, "calling destroyImpl()");
			// Clearing the flag makes destroyImpl treat this exit as real and leave the
			// conference, even if onSaveInstanceState had marked a config change.
			configChangeInProcess = false;
			destroyImpl();
		}
		Log.d(TAG, "onPause End");
	}

	/**
	 * While true, LmiDeviceManagerViewTouchEvent drops all touches.
	 */
	private boolean inAnnotateMode = false;

	protected void putConferenceInAnnotateMode() {
		inAnnotateMode = true;
	}

	protected void restoreConferenceFromAnnotateMode() {
		inAnnotateMode = false;
	}

	/**
	 * Lets destroyImpl's teardown run once, since both onPause (when finishing) and onDestroy call
	 * it.
	 */
	private boolean destroyProcessed = false;
	
	private void destroyImpl() {
		// Placed before the guard, so every call clears the conference message handler.
		app.setConferenceMessageHandler(null);

		if (destroyProcessed)
			return;
		destroyProcessed = true;

		Log.d(TAG, "destroyImpl Begin");
		app.setDefaultActivity(null);
		app.LmiAndroidJniUnregisterDefaultActivity();
		app.LmiAndroidJniEnableAllVideoStreams(); // re-enable

		unregisterReceiver(unlockReciever);
		if (phoneInterface != null) {
			phoneInterface.stop();
			phoneInterface = null;
		}

		if (mbTimer != null) {
			mbTimer.cancel();
			mbTimer = null;
		}

		// When the activity was not launched by the app, teardown stops here. The receiver, phone
		// listener and timer are already released and the dock receiver is unregistered, but the
		// conference is not left.
		if (launchedByApp == false) {
			if (mAudioVolume != null)
				unregisterReceiver(dockedStateChangeReceiver);
			if (audioSelection != null)
				audioSelection.destroy();
			Log.d(TAG, "destroyImpl End(1)");
			return;
		}

		// The conference is left only on a real exit, not during recreation.
		if (configChangeInProcess == false) {
			Log.d(TAG, "destroyImpl ! configChangeInProcess");
			app.leaveConference();
		}
		// Only the speaker gets an engine mute here. The camera and mic flags are just cleared.
		if (cameraStarted) {
			cameraStarted = false;
		}
		if (microphoneStarted) {
			microphoneStarted = false;
		}
		if (speakerStarted) {
			modifySpeaker(false, "destroyImpl");
			speakerStarted = false;
		}

		unregisterReceiver(dockedStateChangeReceiver);		
		// Helper objects/interfaces
		if (audioSelection != null) {
                    audioSelection.muteAudio();
                    audioSelection.destroy();
                }
		// Clearing this static flag on a real exit makes a later instance skip pause and resume
		// handling until the flag is set again.
		if (configChangeInProcess == false) {
			launchedByApp = false;
		}

		selectAudio = null;
		selectCamera = null;
		selectMic = null;
		Log.d(TAG, "destroyImpl End");
	}

	/**
	 * Does nothing unless launched by the app, and finishes the activity if no call is in
	 * progress. The participant count is read as a baseline for handlePArticipantsChanged. The
	 * sensorManager and message_handler used here come from onCreatePart2.
	 */
	private void resumeImpl() {
		Log.d(TAG, "resumeImpl Begin");
		if (launchedByApp == false) {
			Log.d(TAG, "onResume End(1)");
			return;
		}
		if (app.CallInProgress() == false) {
			finish(); // No call in progress, so close this window
			Log.d(TAG, "onResume End(2)");
			return;
		}
		LmiVideoCapturer.onActivityResume();
		startVideoMedia();
		app.LmiAndroidJniEnableAllVideoStreams();
		lastNumOfPArticipants = app.LmiAndroidJniGetParticiapntsNumber();
		if (bcView != null)
			bcView.onResume();
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		app.setConferenceMessageHandler(message_handler);
		// The engine's camera mute wins. Otherwise a camera paused by onPause, or one enabled in
		// the app but not yet marked started, becomes started. Example: cameraPaused true and not
		// muted gives cameraStarted true.
		if (app.LmiAndroidJniGetCameraMuted())
			cameraStarted = false;
		else if (cameraPaused || (app.getCameraEnabled() && cameraStarted == false))
			cameraStarted = true;
		cameraPaused = false;
		doResumeAudio();
		
		Log.d(TAG, "resumeImpl End");
	}

	protected void startVideoMedia() {
		// Media starts only once, and only when neither the server nor the local engine has video
		// muted. Otherwise it is tried again on the next resume.
		if (mediaNotStartedYet && !app.GetVideoMutedServer() && !app.LmiAndroidJniGetCameraMuted()) {
			mediaNotStartedYet = false;
			app.LmiAndroidJniStartMedia();
		}
	}

	private void doResumeAudio() {
		Log.d(TAG, "doResumeAudio Begin");
		// While a phone call is active, audio stays down. The IDLE event calls this method again
		// afterwards.
		if ((phoneInterface != null) && phoneInterface.onCall) {
			// Don't bring up audio stuff yet...
			return;
		}
		// Audio is restored only after a phone event was seen. Example: after a call ends with
		// speakerPaused true, the speaker is unmuted, speakerStarted becomes true and the event
		// flag is reset.
		if ((phoneInterface != null) && (phoneInterface.onCall == false) && phoneInterface.callEventRcvd) {
			Log.d(TAG, "onCall is FALSE");
			if (speakerPaused) {
				modifySpeaker(true, "doResumeAudio");
				speakerStarted = true;
				speakerPaused = false;
			}
			if (microphonePaused) {
				Log.d(TAG, "starting microphone");
				app.LmiAndroidJniMuteMicrophone(false);
				microphoneStarted = true;
				microphonePaused = false;
			}
			if (phoneInterface != null)
				phoneInterface.callEventRcvd = false;
		}
		Log.d(TAG, "doResumeAudio End");
	}

	/**
	 * Synchronized so that start and stop requests from different callers do not interleave. where
	 * is used only for logging.
	 */
	protected synchronized void modifySpeaker(boolean state, String where) {
		if (state == true) {
			startSpeaker(where);
		} else {
			stopSpeaker(where);
		}
	}

	private void startSpeaker(String where) {
		Log.d(TAG, "startSpeaker: " + where);
		app.LmiAndroidJniMuteSpeaker(false);
	}

	private void stopSpeaker(String where) {
		Log.d(TAG, "stopSpeaker: " + where);
		app.LmiAndroidJniMuteSpeaker(true);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		if (sensorType == Sensor.TYPE_ACCELEROMETER || sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
			orientationChanged();
		}
	}

	/**
	 * The rotation is pushed to DeviceInfo only when it differs from the last one seen.
	 */
	public void orientationChanged() {
		int oldRotation = currentRotation;
		currentRotation = (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).getRotation();
		if (currentRotation != oldRotation) {
			DeviceInfo.SetDeviceOrientation(currentRotation);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	@Override
	public void LmiDeviceManagerViewRender() {
		app.LmiAndroidJniRender();
	}

	@Override
	public void LmiDeviceManagerViewResize(int width, int height) {
		app.LmiAndroidJniResize(width, height);
	}

	@Override
	public void LmiDeviceManagerViewRenderRelease() {
		app.LmiAndroidJniRenderRelease();
	}

	/**
	 * Sends a touch start and a touch stop at (1,1) straight to the engine, bypassing the tap
	 * counting and blocking done in LmiDeviceManagerViewTouchEvent.
	 */
	protected void simulateScreenTap() {
		app.LmiAndroidJniTouchEvent(0, 0, 1, 1); // press
		app.LmiAndroidJniTouchEvent(0, 1, 1, 1); // release
	}

	@Override
	public void LmiDeviceManagerViewTouchEvent(int msg_code, int view_id, int x, int y) {
		// Block touch events in conference if conference has children
		if (touchHandler.countHandlers() > 0) {
			return;
		}
		if (inAnnotateMode) {
			return;
		}

		// Each touch start is counted and the last start position is kept. With multi-touch, later
		// starts overwrite the position.
		if (view_id == TOUCH_START) {
			started++;
			start_x = x;
			start_y = y;
		}
		// A tap is counted only when a single start is matched by its stop within the tolerance.
		// Example: tolerance 30, start at (100,100), stop at (110,115): 10 + 15 = 25, which
		// counts. Two-finger gestures reset the counters without counting a tap.
		if (view_id == TOUCH_STOP) {
			stopped++;
			if (stopped >= started) {
				if (started == 1) {
					int tmp_x_axis = Math.abs(x - start_x);
					int tmp_y_axis = Math.abs(y - start_y);
					int tap_radius = tmp_x_axis + tmp_y_axis;
					if (tap_radius <= LMI_CONFERENCETILES_MaxTapWiggle) {
						taps++;
					}
				}
				started = 0;
				stopped = 0;
			}
		}
		// Every event that was not blocked is forwarded to the engine, tap or not.
		app.LmiAndroidJniTouchEvent(msg_code, view_id, x, y);
	}

	/**
	 * -1 means there is no baseline yet. resumeImpl sets the real count.
	 */
	private int lastNumOfPArticipants = -1;

	/**
	 * Example: 3 to 2 plays the exit tone, 1 to 0 plays nothing, 2 to 3 plays the entry tone and
	 * starts attendee updates, and -1 to 2 plays nothing because there is no baseline.
	 */
	protected void handlePArticipantsChanged(int numParticiapnts) {
		Log.d(TAG, "handlePArticipantsChanged lastNumOfPArticipants: " + lastNumOfPArticipants + " numParticiapnts: " + numParticiapnts);
		if (lastNumOfPArticipants > numParticiapnts && numParticiapnts > 0) {
			playTone(R.raw.exittone);
		} else if (lastNumOfPArticipants < numParticiapnts && numParticiapnts > 1 && lastNumOfPArticipants != -1) {
			playTone(R.raw.entrytone);
			app.startAttendeeUpdates();
		}
		lastNumOfPArticipants = numParticiapnts;
	}

	/**
	 * Reads the whole raw resource into memory in 2048-byte chunks and hands the bytes to the
	 * engine. If reading fails, the stream is closed and nothing is played.
	 */
	private void playTone(int resId) {
		Log.d(TAG, "playTone begin");
		ByteArrayOutputStream toneByteStream = new ByteArrayOutputStream();
		InputStream toneio = getResources().openRawResource(resId);
		byte[] readData = new byte[2048];
		int i;
		try {
			while ((i = toneio.read(readData)) != -1) {
				toneByteStream.write(readData, 0, i);
			}
			toneio.close();
		} catch (IOException e) {
			Log.d(TAG, "playTone IOException");
			IOUtils.closeQuietly(toneio);
			return;
		}

		app.LmiAndroidJniPlayAudioWav(toneByteStream.toByteArray());
		Log.d(TAG, "playTone exit");
	}

	private void setVisibleAudio(int type, String name, boolean hasMic) {
		SelectSpeakerDevice dev = null;
		// Only headphones and bluetooth can be shown or hidden. Other types return without
		// change.
		switch(type) {
		case AudioSelectionServer.SELECT_HEADSET:
			dev = selectAudio[SelectDevice.AUDIOSELECT_HEADPHONES];			
			break;
		case AudioSelectionServer.SELECT_BLUETOOTH:
			dev = selectAudio[SelectDevice.AUDIOSELECT_BLUETOOTH];
			break;
		default:
		return;
		}
		// Marks the entry connected, names it, shows its row if one is attached and records
		// whether it has a microphone.
		dev.connected = true;
		dev.setDeviceName(name);
		dev.setVisibility(true);
		dev.hasMic = hasMic;
	}

	/**
	 * Both entries are marked disconnected and hidden. Only bluetooth also loses its device name,
	 * and headphones keep theirs.
	 */
	private void removeVisibleAudio(int type) {
		SelectSpeakerDevice dev = null;
		switch(type) {
		case AudioSelectionServer.SELECT_HEADSET:
			dev = selectAudio[SelectDevice.AUDIOSELECT_HEADPHONES];			
			dev.connected = false;
			dev.setVisibility(false);
			break;
		case AudioSelectionServer.SELECT_BLUETOOTH:
			dev = selectAudio[SelectDevice.AUDIOSELECT_BLUETOOTH];
			dev.connected = false;
			dev.setVisibility(false);
			dev.setDeviceName(null);
			break;
		default:
		return;
		}
	}

	/**
	 * Sends a message with only what and arg1 set. It is dropped when no handler was supplied yet.
	 */
	private void sendMBMessage(int message, int arg) {
		if (message_handler != null) {
			Message msg = Message.obtain();
			msg.setTarget(message_handler);
			msg.what = message;
			msg.arg1 = arg;
			msg.sendToTarget();
		}
	}


	/**
	 * Static cache, set on first need by onCreate or onResume.
	 */
	private static KeyguardManager myKM = null;

	
	public void handleAudioStarted() {
		 Log.d(TAG, "in handleAudioStarted");
	}

	public void handleAudioSet(int device) {
        Log.d(TAG, "in handleAudioSet: device="+device);        
		updateAudioSelectDevices(device);
		// UPDATE_MENU_BAR is sent after every audio device change so the handler can refresh its view.
		sendMBMessage(MessageIDs.UPDATE_MENU_BAR, 0);
	}

	/**
	 * Devices missing from the list keep their previous connected state and name.
	 */
	public void handleAudioList(int selectedDevice, AudioSelectionServer.AudioStateList[] devmask) {
		Log.d(TAG, "in handleAudioList: selected device=" + selectedDevice);
		// Only bluetooth, headset and speaker update the list, and other device values are skipped.
		// hasMic is copied only for headphones.
		for(int i=0; i < devmask.length; i++) {
			int tmp = 0;
			if (devmask[i].device == AudioSelectionServer.SELECT_BLUETOOTH) {
				tmp = SelectSpeakerDevice.AUDIOSELECT_BLUETOOTH;
			} else
			if (devmask[i].device == AudioSelectionServer.SELECT_HEADSET) {
				tmp = SelectSpeakerDevice.AUDIOSELECT_HEADPHONES;
				selectAudio[tmp].hasMic = devmask[i].hasMic;
			} else
			if (devmask[i].device != AudioSelectionServer.SELECT_SPEAKER) {
				continue;
			} else {
				tmp = SelectSpeakerDevice.AUDIOSELECT_SPEAKER;
			}
			// For each reported device, the connected state and name are overwritten. The active
			// flags are then set from selectedDevice.
			selectAudio[tmp].setConnected(devmask[i].available);
			selectAudio[tmp].name = devmask[i].name;			
			Log.d(TAG, "Device="+tmp+", connected="+devmask[i].available+", name="+devmask[i].name);
		}
		updateAudioSelectDevices(selectedDevice);
		sendMBMessage(MessageIDs.UPDATE_MENU_BAR, 0);
	}

	public void handleAudioDeviceSetVisible(int device, String name, boolean hasMic) {
		Log.d(TAG, "in handleAudioDeviceSetVisible: device="+device);
		setVisibleAudio(device, name, hasMic);
		sendMBMessage(MessageIDs.UPDATE_MENU_BAR, 0);
	}


	public void handleAudioDeviceNotVisible(int device) {
	     Log.d(TAG, "in handleAudioDeviceNotVisible: device="+device);
			removeVisibleAudio(device);
			sendMBMessage(MessageIDs.UPDATE_MENU_BAR, 0);

	}

	/**
	 * Short and long hook presses both leave the conference and close the screen. Other button
	 * states are ignored.
	 */
	public void receivedHeadsetClick(int state){
		Log.d(TAG, "Recevied Headset click="+state);
		if(state == AudioSelectionServer.HEADSETBUTTON_HEADSETHOOK) {
			if(app != null) {
				app.leaveConference();
				finish();
			}
		}
		else if(state == AudioSelectionServer.HEADSETBUTTON_HEADSETHOOK_LONG) {
			if(app != null) {
				app.leaveConference();
				finish();
			}
		}
	}

	// Tracks dock state changes.
	final BroadcastReceiver dockedStateChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as -1, which is not UNDOCKED and so counts as docked.
			DeviceInfo.setDockState(intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1) != Intent.EXTRA_DOCK_STATE_UNDOCKED);
		}
	};
	private AudioVolume mAudioVolume = null;

	/**
	 * Relies on mAudioVolume, which is created in onCreatePart2.
	 */
	protected void updateVolume(boolean updateUI) {
		mAudioVolume.updateVolume(updateUI);
	}
	/**
	 * Assigned in onCreatePart2 and read by the headphones selector when it checks whether it is
	 * available.
	 */
	AudioManager audioManager = null;			
}
