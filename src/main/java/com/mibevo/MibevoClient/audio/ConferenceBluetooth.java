/*
 * Routes call audio to a Bluetooth headset over SCO and reports headset, audio and button events
 * through a Callback. start() opens SCO and then calls setupListeners(). On API 11 and later, that
 * asks the adapter for a headset profile proxy, and also an A2DP proxy on devices flagged by
 * DeviceInfo; the proxy listeners register broadcast receivers. On older releases it registers one
 * receiver for ACL and SCO state broadcasts. The receivers, a one-second voice-recognition retry
 * timer and a main-thread restart post all update the shared connected, audioConnected and
 * headsetName state and fire the callbacks. stop() acts only after a successful start(), undoing
 * the setup through releaseListeners() and then stopping SCO.
 */
package com.mibevo.MibevoClient.audio;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mibevo.MibevoClient.entities.DeviceInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ConferenceBluetooth {
	/**
	 * May be null; every callback call site checks it first.
	 */
	private Callback callback = null;
	private AudioManager audioManager;
	private Context context;

	/**
	 * Name of the last reported headset, taken from a broadcast's device or the proxy's device;
	 * set to null when SCO audio drops on the API 11+ path or when a pre-11 event carries no
	 * device.
	 */
	public String headsetName = null;
	/**
	 * Set by the constructor and cleared only through setStarting(false); while it stays true,
	 * stopAudio() does nothing.
	 */
	private boolean starting = false;
	/**
	 * True only after start() got past startBluetoothSco() without an exception; stop() does
	 * nothing until then, so a failed start needs no teardown.
	 */
	private boolean started = false;
	
	private static final String TAG = "LmiConferenceBluetooth";

	/**
	 * Leaves starting set, so stopAudio() is a no-op until the owner calls setStarting(false). The
	 * adapter can be null on hardware without Bluetooth; isEnabled() and setupListeners() check
	 * for that.
	 */
	public ConferenceBluetooth(Context ctx, AudioManager am, Callback cb) {
		starting = true;
		context = ctx;
		audioManager = am;
		callback = cb;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		deviceHandleWithA2DP();
	}
	
	public void setStarting(boolean enable) {
		starting = enable;
	}
	
	public boolean getStarting() {
		return starting;
	}
	
	/**
	 * Reports false both when no adapter exists and when it is switched off.
	 */
	public boolean isEnabled() {
		boolean enabled = false;
		if (mBluetoothAdapter != null) {
			Log.d(TAG,"bluetoothAdapter found");
			if (mBluetoothAdapter.isEnabled()) {
				Log.d(TAG,"bluetoothAdapter enabled");
				enabled = true;
			}
		}
		else
			Log.d(TAG,"bluetoothAdapter NOT found");
		return enabled;
	}

	public void stop() {
		if (started == false) {
			return;
		}

		// releaseListeners() runs before stopBluetoothSco(), so the receivers are already
		// unregistered when SCO drops and cannot answer the drop with a restart through
		// startAudio().
		started = false;
		if (audioManager != null) {
			releaseListeners();
			
			Log.d(TAG,"stop() calling stopBluetoothSco()");
			audioManager.stopBluetoothSco();
		}
	}

	/**
	 * If startBluetoothSco() throws, the method returns before registering listeners and leaves
	 * started false, so a later stop() is a no-op. A null AudioManager likewise leaves started
	 * false.
	 */
	public void start() {
		if (audioManager != null)
		{
			Log.d(TAG,"startAudio: calling startBluetoothSco()");
			try {
				audioManager.startBluetoothSco();
			}
			catch (Exception e) {
				Log.d(TAG,"startAudio: startBluetoothSco() failed");
				e.printStackTrace();
				return;
			}
			setupListeners();
			started = true;
		}
	}

	/**
	 * Callbacks run on whichever thread delivers the event, including the thread blocked by the
	 * pre-11 receiver's wait. The SCO restart after a headset connects without audio calls back
	 * on the main thread.
	 */
	public interface Callback {
		void BluetoothButtonClicked();
		void BluetoothHeadsetConnected();
		void BluetoothHeadsetDisconnected();
		void BluetoothAudioConnected();
		void BluetoothAudioDisconnected();
	}
	
	
	/**
	 * connected tracks the headset link and audioConnected the SCO audio channel; both are written
	 * from receivers, profile listeners, the delayed restart and reconnect().
	 */
	protected boolean connected = false;			// headset is connected
	protected boolean audioConnected = false;

	private boolean stoppingAudio = false;

	/**
	 * Sticky intents returned by registerReceiver(); headsetReceiverIntent is read by
	 * previousHeadsetEventConnected() to seed connected.
	 */
	protected Intent headsetReceiverIntent = null;
	protected Intent audioReceiverIntent = null;
	
	protected Intent venderSpecificReceiverIntent = null;

	
	/**
	 * Compared with Build.VERSION.SDK_INT; 11 is the Honeycomb API level, the first that offers
	 * getProfileProxy().
	 */
	private final int btVersion11Check = 11;
	private BluetoothAdapter mBluetoothAdapter = null;

	private BluetoothA2dp mBluetoothA2DP = null;
	/**
	 * Set from DeviceInfo in the constructor; when true, setupListeners() also requests the A2DP
	 * proxy and stopBluetooth11() closes it.
	 */
	private boolean bDeviceNeedsA2DP;

	
	private BroadcastReceiver mA2dpBroadcastReceiver;

	private BluetoothProfile.ServiceListener mA2DPProfileListener;
	private BluetoothHeadset mBluetoothHeadset;
	/**
	 * First device in the A2DP proxy's connected list; only used to query its connection state.
	 */
	private BluetoothDevice mConnectedA2DP;
	private BluetoothProfile.ServiceListener mHeadsetProfileListener;
	/**
	 * Headset device used for audio checks and voice recognition; taken as the first connected
	 * device when the proxy arrives, replaced by each connect broadcast, cleared on disconnect.
	 */
	private BluetoothDevice mConnectedHeadset;
	
	/**
	 * Armed when SCO audio drops while the headset link stays up; the next audio-connected event
	 * within 1000 ms of check4buttonClickTime counts as a headset button press.
	 */
	private boolean check4buttonClick = false;
	private long check4buttonClickTime;

	/** Runs the SCO restart that follows a headset connecting without audio, on the main thread. */
	private final Handler scoRestartHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Cancels the voice timer and any pending SCO restart first, so neither fires against a proxy
	 * being closed. A2DP teardown is nested under the headset check, so it runs only while the
	 * headset proxy is still held.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void stopBluetooth11() {
		Log.d(TAG,"stopBluetooth11");
		btVoiceStopTimerTask();
		scoRestartHandler.removeCallbacksAndMessages(null);
		if (mBluetoothHeadset != null) {
			mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);

			// The headset receiver is registered in the headset onServiceConnected right after the
			// proxy is stored, so a non-null proxy here means it was registered;
			// unregisterReceiver() throws IllegalArgumentException for a receiver that is not
			// registered.
			context.unregisterReceiver(mHeadsetBroadcastReceiver);
			
			if (mBluetoothHeadset != null) {
				BluetoothHeadset headset = mBluetoothHeadset;
				// Nulling the proxy makes later calls skip this block and the timer task return
				// early, also the one that closing it makes through onServiceDisconnected.
				mBluetoothHeadset = null;
				// Close proxy connection after use.
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
			}
			
			if (bDeviceNeedsA2DP) {
				if (mBluetoothA2DP != null) {
					// The A2DP receiver is registered only once its proxy has arrived.
					context.unregisterReceiver(mA2dpBroadcastReceiver);
					// Close proxy connection after use.
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2DP);
					mBluetoothA2DP = null;
				}
			}
		}

	}

	/**
	 * Re-reads the DeviceInfo flag on each call, stores it and returns it.
	 */
	public boolean deviceHandleWithA2DP() {
		bDeviceNeedsA2DP = DeviceInfo.deviceBluetoothNeedsA2DP();
		return (bDeviceNeedsA2DP);
	}
	
	/**
	 * Does nothing without an adapter or when the AudioManager reports SCO unavailable off call.
	 * On API 11+ the work continues asynchronously in the profile listeners once the proxies
	 * arrive; older releases start SCO again (start() already did) and register the receiver
	 * straight away.
	 */
	public void setupListeners() {
		Log.d(TAG,"in setupListeners");
		
		stoppingAudio = false;

		if (mBluetoothAdapter != null) {
			// Only logs; the A2DP route is not changed here.
			if (bDeviceNeedsA2DP == false && audioManager.isBluetoothA2dpOn()) {
				Log.d(TAG,"setupListeners turning off A2DP");
			}
			if (audioManager.isBluetoothScoAvailableOffCall()) {
				if (Build.VERSION.SDK_INT >= btVersion11Check) {
					// Builds fresh profile listeners and a fresh A2DP receiver before the proxies
					// are requested, since the listeners are passed to getProfileProxy(); the
					// headset receiver stays the single field instance.
					setupListenerPointers();
					mBluetoothAdapter.getProfileProxy(context, mHeadsetProfileListener, BluetoothProfile.HEADSET);

					if (bDeviceNeedsA2DP) {
						mBluetoothAdapter.getProfileProxy(context, mA2DPProfileListener, BluetoothProfile.A2DP);
					}
				} else {
					Log.d(TAG,"setupListeners: calling startBluetoothSco()");
					try {
						audioManager.startBluetoothSco();
					}
					catch (Exception e) {
						Log.d(TAG,"onCreatePart2: startBluetoothSco() failed");
						e.printStackTrace();
					}
					// One receiver handles all three actions and branches on the intent action.
					context.registerReceiver(pre11bluetoothStateChangeReceiver,
							new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
					context.registerReceiver(pre11bluetoothStateChangeReceiver,
							new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						audioReceiverIntent = context.registerReceiver(
								pre11bluetoothStateChangeReceiver, new IntentFilter(
										AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
					} else {
						audioReceiverIntent = context.registerReceiver(
								pre11bluetoothStateChangeReceiver, new IntentFilter(
										AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
					}
				}
			}
		}
	}

	/**
	 * Chooses the path with the Honeycomb constant, which equals the numeric check in
	 * setupListeners(). On older releases one unregister call removes all three registrations of
	 * the pre-11 receiver.
	 */
	public void releaseListeners() {
		Log.d(TAG,"in releaseListeners");
		stoppingAudio = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			stopBluetooth11();
		} else {
			context.unregisterReceiver(pre11bluetoothStateChangeReceiver);

			audioReceiverIntent = null;
			venderSpecificReceiverIntent = null;
		}
	}

	/**
	 * Turns Bluetooth SCO audio routing off, unless start-up is still in progress.
	 */
	public void stopAudio() {
		Log.d(TAG,"in stopAudio");
		if (starting) {
			Log.d(TAG,"stopAudio: starting is in progress, no action taken!");
		} else {
			stoppingAudio = true;
			Log.d(TAG,"stopAudio: setBluetoothScoOn(false)");
			// stopBluetoothSco() is not called here; only the routing flag changes.
			audioManager.setBluetoothScoOn(false);
		}
	}

	/**
	 * Starts Bluetooth SCO if audio is not connected yet and turns SCO
	 * audio routing on.
	 */
	public void startAudio() {
	    // Also called by the receivers when SCO audio drops while the headset link is up, which
	    // retries the link. The routing flag is switched on even when startBluetoothSco() throws.
	    stoppingAudio = false;
		if (audioConnected) {
			Log.d(TAG,"startAudio: audio already connected, returning!");
		} else {
			Log.d(TAG,"startAudio: calling startBluetoothSco()");
			try {
				audioManager.startBluetoothSco();
			}
			catch (Exception e) {
				Log.d(TAG,"startAudio: startBluetoothSco() failed");
				e.printStackTrace();
			}
		}
		if (audioManager.isBluetoothScoOn() == false) {
			Log.d(TAG,"startAudio: setBluetoothScoOn(true)");
			audioManager.setBluetoothScoOn(true);
		}
	}
	
	/**
	 * Logs each bonded device's name and major class for diagnostics, using its own adapter lookup
	 * rather than the field; called from the pre-11 receiver on connect events.
	 */
	private void printBTDeviceList() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		String deviceBTName;
		BluetoothDevice blueDevice;
		String devClass;
		if (pairedDevices.size() > 0) {
			for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext();) {
				blueDevice = iterator.next();
				deviceBTName = blueDevice.getName();
				BluetoothClass btClass = blueDevice.getBluetoothClass();
				int majorCode = btClass.getMajorDeviceClass();
				devClass = getBTMajorDeviceClass(majorCode);
				Log.d(TAG,"deviceBTName="+deviceBTName + ", MajorClass=" + devClass);
			}
		}
	}

	/**
	 * Handles Bluetooth on releases before API 11, where no profile proxies exist: ACL link events
	 * stand for headset connect and disconnect, and SCO state updates stand for audio.
	 */
	final BroadcastReceiver pre11bluetoothStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.i(TAG,"in audioStateChangeReceiver(), action=" + action);
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Log.i(TAG,"audioStateChangeReceiver ACTION_ACL_CONNECTED");
				// Give the Bluetooth link a moment before starting SCO
				try {
					Log.i(TAG,"Wait for bluetooth for 5 sec");
					// Thread.sleep blocks the thread delivering this broadcast, normally the main
					// thread, for the full 5 s before SCO is started; an interrupt only cuts the
					// wait short.
					Thread.sleep(5000);
					Log.i(TAG,"Wait for bluetooth for 5 sec done");
				} catch (Exception e) {
				}
				Log.d(TAG,"pre11bluetoothStateChangeReceiver calling startBluetoothSco()");
				try {
					audioManager.startBluetoothSco();
				}
				catch (Exception e) {
					Log.d(TAG,"audioStateChangeReceiver:onReceive: startBluetoothSco() failed");
					e.printStackTrace();
				}
				
				// connected is set even if startBluetoothSco() failed above.
				connected = true;
				printBTDeviceList();
				if (device != null) {
					headsetName = device.getName();
					Log.d(TAG,"got device, name=" + headsetName);
				}
				else
					headsetName = null;

				if (callback != null)
					callback.BluetoothHeadsetConnected();
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Log.i(TAG,"audioStateChangeReceiver ACTION_ACL_DISCONNECTED");
				Log.d(TAG,"pre11bluetoothStateChangeReceiver calling stopBluetoothSco()");
				audioManager.stopBluetoothSco();
				connected = false;
				if (callback != null) {
					callback.BluetoothHeadsetDisconnected();
				}
			} else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
				// Yields -1 when the extra is missing, which falls through to the final logging
				// branch.
				int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					Log.i(TAG,"audioStateChangeReceiver SCO_AUDIO_STATE_CONNECTED");
					// With Bluetooth off or absent, the update is ignored and audioConnected keeps
					// its value.
					if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false)
						return;
					
					audioConnected = true;
					printBTDeviceList();
					// When the intent carries no EXTRA_DEVICE, headsetName is reset to null.
					if (device != null) {
						headsetName = device.getName();
						Log.d(TAG,"got device, name=" + headsetName);
					}
					else
						headsetName = null;

					// connected is set only inside this block, so with no callback it keeps its
					// old value.
					if (callback != null) {
						if(connected == false)
						{
							callback.BluetoothHeadsetConnected();
						}
						connected = true;
						callback.BluetoothAudioConnected();
					}
				} else if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
					Log.i(TAG,"audioStateChangeReceiver SCO_AUDIO_STATE_DISCONNECTED");
					audioConnected = false;
					// While the link is up, a lost SCO channel is retried through startAudio() and
					// no callback fires; a disconnect is reported only when the link is already
					// down.
					if (connected == true)
					{
						Log.d(TAG,"audioStateChangeReceiver: trying to restart audio");
						startAudio();
					}
					else
					{
						if (callback != null) {
							callback.BluetoothHeadsetDisconnected();
						}
					}
				} else if (status == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
					Log.i(TAG,"audioStateChangeReceiver SCO_AUDIO_STATE_CONNECTING");
					audioConnected = false;
				} else {
					Log.i(TAG,"audioStateChangeReceive status = " + status);
				}
			}
		}
	};

	/**
	 * Registered in the headset onServiceConnected for connection, audio and vendor events, and
	 * unregistered in stopBluetooth11(). It dereferences mBluetoothHeadset, which that callback
	 * stores before registering.
	 */
	private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = null;

			if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				// A missing state extra counts as disconnected.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
						BluetoothHeadset.STATE_DISCONNECTED);

				Log.d(TAG,"\nAction = " + action + "\nState = " + state);
				if (state == BluetoothHeadset.STATE_CONNECTED) {
					Log.d(TAG,"Bluetooth Headset connected");
					// connected is set before the device check, so it stays true even when the
					// intent has no device and the method returns early.
					connected = true;
					mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (mConnectedHeadset == null)
					{
						Log.d(TAG,"Connected headset == NULL!");
						return;
					}
					headsetName = mConnectedHeadset.getName();
					if (headsetName != null)
						Log.d(TAG,"Connected headset = " + headsetName);
					Log.d(TAG,"Connected state = " + mBluetoothHeadset.getConnectionState(mConnectedHeadset)); 
					// With audio already up, both connect events are reported at once. Otherwise
					// SCO and voice recognition are reset, and the delayed restart below retries
					// them.
					if (mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
						Log.d(TAG,"Bluetooth Connected Headset has audio connected");
						onHeadsetConnected();
						onAudioConnected();
					}
					else
					{
						mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
						audioManager.stopBluetoothSco();
						Log.i(TAG,"Wait for bluetooth for 3 sec");
						// SCO is stopped, then restarted after a 3 s pause, and voice recognition
						// retries begin. This runs when the headset connects without audio. The
						// pause is a delayed post, so the thread that delivers broadcasts is not held
						// up; a disconnect or a stop in between cancels it.
						scoRestartHandler.postDelayed(new Runnable() {
							public void run() {
								Log.i(TAG,"Wait for bluetooth for 3 sec done");
								Log.d(TAG,"mHeadsetBroadcastReceiver.onReceive calling startBluetoothSco()");
								try {
									audioManager.startBluetoothSco();
								}
								catch (Exception e) {
									Log.d(TAG,"mHeadsetBroadcastReceiver.onReceive: startBluetoothSco() failed");
									e.printStackTrace();
								}
								// Routing is switched on even if startBluetoothSco() threw. The
								// voice timer then calls startVoiceRecognition() once a second
								// until audio connects.
								audioManager.setBluetoothScoOn(true);

								btVoiceStartTimerTask();

								// In this case the headset-connected callback fires only after the
								// 3 s pause, on the main thread.
								onHeadsetConnected();
							}
						}, 3000);
					}
				} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
					Log.d(TAG,"Bluetooth Headset disconnected");
					// Both retry paths are cancelled before mConnectedHeadset is cleared, so
					// neither the timer nor the delayed restart acts on the old device.
					connected = false;
					if (mBluetoothHeadset != null && mConnectedHeadset != null)
						mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
					audioManager.stopBluetoothSco();
	        		btVoiceStopTimerTask();
					scoRestartHandler.removeCallbacksAndMessages(null);
					mConnectedHeadset = null;
					onHeadsetDisconnected();
				}
			} else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
				int state = 0;
				
				// Without a state extra nothing further is done.
				if (!intent.hasExtra(BluetoothProfile.EXTRA_STATE)) {
					Log.d(TAG,"mHeadsetBroadcastReceiver: expecting EXTRA_STATE, none received!");
					return;
				}
				if (!intent.hasExtra(BluetoothProfile.EXTRA_STATE)) {
					Log.d(TAG,"\nBluetoothHeadset.EXTRA_STATE NOT found in Intent!");
				} else {
					state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
							BluetoothHeadset.STATE_AUDIO_DISCONNECTED);

					Log.d(TAG,"\nAction = " + action + "\nState = " + state);
					if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
						// Audio can be reported before the link; checkHeadsetConnectionState()
						// then fires onHeadsetConnected() if the proxy shows audio on the stored
						// device.
						if (connected == false)
							checkHeadsetConnectionState();
						if (headsetName == null && mConnectedHeadset != null)
							headsetName = mConnectedHeadset.getName();
						Log.d(TAG,"Bluetooth Headset audio connected");
						audioConnected = true;

						// Audio is up, so voice-recognition retries are no longer needed.
						btVoiceStopTimerTask();

						onAudioConnected();
						
				        if (check4buttonClick) {
					        long click_time = System. currentTimeMillis();
							Log.d(TAG,"check4buttonClick: disconnect time=" + check4buttonClickTime + ", connect time=" + click_time);
				        	// Example: audio dropped at 10,000 ms, giving a limit of 11,000 ms. A
				        	// reconnect at 10,600 ms fires BluetoothButtonClicked; one at 11,200
				        	// ms does not. The flag is cleared either way, so one drop yields at
				        	// most one click.
				        	if (click_time < (check4buttonClickTime + (long)1000)) {
								if (callback != null)
									callback.BluetoothButtonClicked();
				        	}
				        	check4buttonClick = false;
				        }
					} else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
						Log.d(TAG,"Bluetooth Headset audio disconnected");
						audioConnected = false;
						headsetName = null;

						btVoiceStopTimerTask();
						
						// With the headset still linked, a drop is treated as transient: SCO is
						// restarted and no audio-disconnected callback fires.
						if (connected == true) {
							Log.d(TAG,"audioStateChangeReceiver: trying to restart audio");
							startAudio();
							
							// a quick audio reconnect after this is treated as a button click
							check4buttonClickTime = System.currentTimeMillis();
							check4buttonClick = true;
						}
						else
						{
							// The audio-disconnected callback is reached only when the headset
							// link is already down.
							mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
							onAudioDisconnected();
						}
					}
					else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
						// A connecting audio channel can likewise report a headset not yet marked
						// connected.
						if (connected == false)
							checkHeadsetConnectionState();
					}
				}
			} else if (action.equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) {
				Log.d(TAG,"mHeadsetBroadcastReceiver: action=ACTION_VENDOR_SPECIFIC_HEADSET_EVENT");
				// Vendor events are only logged; no state changes.
				extras = intent.getExtras();
		        if (extras != null && extras.size() > 0) {
		        	Log.d(TAG,"mHeadsetBroadcastReceiver: extras=" + extras.toString());
		        }
			}
		}
	};

	/**
	 * Each call replaces the previous listener and A2DP receiver objects, so stopBluetooth11()
	 * unregisters the A2DP receiver made in the latest round.
	 */
	private void setupListenerPointers() {
		mA2DPProfileListener = new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceDisconnected(int profile) {
				Log.d(TAG,"in mA2DPProfileListener.onServiceDisconnected");
				// Losing the A2DP service runs the same full teardown, including the headset
				// proxy.
				stopBluetooth11();
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onServiceConnected(int profile,
					BluetoothProfile proxy) {
				int state = BluetoothA2dp.STATE_DISCONNECTED;
				Log.d(TAG,"begin mA2DPProfileListener.onServiceConnected");
				Log.d(TAG,"profile=" + profile);
				if (proxy != null) {
					int devCount = 0;
					List<BluetoothDevice> deviceList;
					mBluetoothA2DP = (BluetoothA2dp) proxy;
					deviceList = mBluetoothA2DP.getConnectedDevices();
					devCount = deviceList.size();
					// Only the first connected A2DP device is examined.
					if (devCount > 0) {
						mConnectedA2DP = deviceList.get(0);
						state = mBluetoothA2DP.getConnectionState(mConnectedA2DP);
						Log.d(TAG,"Bluetooth A2DP state =" + state);
						if (state == BluetoothA2dp.STATE_CONNECTED) {
							Log.d(TAG,"mA2DPProfileListener.onServiceConnected: headset is connected");
							// A2DP is up but no headset link has been seen, so SCO is stopped and
							// reconnect(true) restarts it. If a headset device is known without
							// audio, reconnect also starts the voice timer.
							if (connected == false)
							{
								Log.d(TAG,"mA2DPProfileListener.onServiceConnected: not connected yet, will try to restart Bluetooth");
								audioManager.stopBluetoothSco();
								reconnect(true);
							}
						} else if (state == BluetoothA2dp.STATE_CONNECTING) {
							Log.d(TAG,"mA2DPProfileListener.onServiceConnected: headset is connecting");
						} else if (state == BluetoothA2dp.STATE_DISCONNECTING) {
							Log.d(TAG,"mA2DPProfileListener.onServiceConnected: headset is disconnecting");
						} else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
							Log.d(TAG,"mA2DPProfileListener.onServiceConnected: headset is disconnected");
						}
					}
				}
				context.registerReceiver(mA2dpBroadcastReceiver, new IntentFilter(
						BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
				context.registerReceiver(mA2dpBroadcastReceiver, new IntentFilter(
						BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED));
				Log.d(TAG,"end mA2DPProfileListener.onServiceConnected");
			}
		};
		
		// Only logs A2DP connection and playback changes; it changes no state.
		mA2dpBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
					int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
							BluetoothHeadset.STATE_DISCONNECTED);
	
					Log.d(TAG,"\nAction = " + action + "\nState = " + state);
					if (state == BluetoothA2dp.STATE_CONNECTED) {
						Log.d(TAG,"Bluetooth A2DP connected");
					} else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
						Log.d(TAG,"Bluetooth A2DP disconnected");
					} else if (state == BluetoothA2dp.STATE_CONNECTING) {
						Log.d(TAG,"Bluetooth A2DP connecting");
					} else if (state == BluetoothA2dp.STATE_DISCONNECTING) {
						Log.d(TAG,"Bluetooth A2DP disconnecting");
					}
				} else {
					if (!intent.hasExtra(BluetoothProfile.EXTRA_STATE)) {
						Log.d(TAG,"mA2dpBroadcastReceiver: expecting EXTRA_STATE, none received!");
						return;
					}
					// Any action other than a connection change is treated as a playing-state
					// change, defaulting to NOT_PLAYING.
					int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
							BluetoothA2dp.STATE_NOT_PLAYING);
	
					Log.d(TAG,"\nAction = " + action + "\nState = " + state);
					if (state == BluetoothA2dp.STATE_NOT_PLAYING) {
						Log.d(TAG,"Bluetooth A2DP Playing State = NOT Playing");
					} else if (state == BluetoothA2dp.STATE_PLAYING) {
						Log.d(TAG,"Bluetooth A2DP Playing State = Playing");
					}
				}
			}
		};
		
		
		mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceDisconnected(int profile) {
				Log.d(TAG,"in mHeadsetProfileListener.onServiceDisconnected");
				stopBluetooth11();
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				Log.d(TAG,"in mHeadsetProfileListener.onServiceConnected");

				int devCount = 0;
				List<BluetoothDevice> deviceList;
				// The proxy is stored before the receivers are registered below, because
				// mHeadsetBroadcastReceiver dereferences it.
				mBluetoothHeadset = (BluetoothHeadset) proxy;
				deviceList = mBluetoothHeadset.getConnectedDevices();
				devCount = deviceList.size();
				if (devCount > 0) {
					mConnectedHeadset = deviceList.get(0);
					if (mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
						Log.d(TAG,"mHeadsetProfileListener.onServiceConnected: headset is connected");
						headsetName = mConnectedHeadset.getName();

						onHeadsetConnected();
						onAudioConnected();
					}
					Log.d(TAG,"mHeadsetProfileListener.onServiceConnected: start count down");
						// The timer starts whenever a device is connected, even with audio already
						// up; its first run, at once, then sees audio connected and stops itself.
						btVoiceStartTimerTask();
				}

				// registerReceiver() returns the last sticky broadcast for the filter, or null.
				// The connection-state one is kept so a connection that predates registration can
				// be recovered.
				headsetReceiverIntent = context.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
						BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
				audioReceiverIntent = context.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
						BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
				venderSpecificReceiverIntent = context.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(
						BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT));
				
				// Must follow the registration above, which fills headsetReceiverIntent.
				previousHeadsetEventConnected();
			}
		};
		
	}
	
	/**
	 * Tests the audio channel, not the link, through isAudioConnected(); true means
	 * onHeadsetConnected() has just fired. Returns false below API 11 or before the proxy arrives.
	 */
	private boolean checkHeadsetConnectionState() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (mBluetoothHeadset == null)
				return false;
			if (mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
				Log.d(TAG,"checkHeadsetConnectionState: headset is connected");
				onHeadsetConnected();
				return true;
			} else {
				Log.d(TAG,"checkHeadsetConnectionState: headset is NOT connected");
			}
		}
		return false;
	}
	
	/**
	 * Seeds connected from the sticky connection-state intent without firing any callback. A null
	 * intent or action leaves connected untouched and returns false; any other action returns
	 * connected as it was.
	 */
	private boolean previousHeadsetEventConnected() {
		if (headsetReceiverIntent == null)
			return false;

		String action = headsetReceiverIntent.getAction();
		if (action == null) {
			Log.d(TAG,"previousHeadsetEventConnected: no action found!");
			return false;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = headsetReceiverIntent.getIntExtra(
						BluetoothHeadset.EXTRA_STATE,
						BluetoothHeadset.STATE_DISCONNECTED);
				Log.d(TAG,"previousHeadsetEventConnected: got ACTION_CONNECTION_STATE_CHANGED action");

				if (state == BluetoothHeadset.STATE_CONNECTED) {
					connected = true;
					Log.d(TAG,"previousHeadsetEventConnected: state=STATE_CONNECTED");
				} else {
					connected = false;
					Log.d(TAG,"previousHeadsetEventConnected: state=" + state);
				}
			}
		}
		return connected;
	}
	
	/**
	 * Runs on the Timer's own thread once a second. It calls startVoiceRecognition() on the
	 * headset until audio connects, the call succeeds or the budget runs out.
	 */
	private class BtVoiceTimerTask extends TimerTask {
		public void run() {
			Log.d(TAG,"in btVoiceTimerTask.run()");

			// only try to make Bluetooth SCO connection
			// for X*1 sec.
			if (btVoiceTimerIterations-- <= 0) {
				Log.d(TAG,"btVoiceTimerTask.run(): iterations complete!");
				btVoiceStopTimerTask();
				return;
			}

			if (mBluetoothHeadset == null) {
				Log.d(TAG,"btVoiceTimerTask.run(): mBluetoothHeadset == null");
				return;
			}
			if (mConnectedHeadset == null) {
				Log.d(TAG,"btVoiceTimerTask.run(): mConnectedHeadset == null");
				return;
			}

			if (mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
				Log.d(TAG,"btVoiceTimerTask.run: isAudioConnected returned TRUE");
				btVoiceStopTimerTask();
			} else if (mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset)) {
				Log.d(TAG,"btVoiceTimerTask.run: startVoiceRecognition returned TRUE");
				btVoiceStopTimerTask();
			}
			
		}
	}
	
	/**
	 * Non-null exactly while a retry run is scheduled. Both methods below synchronize on this
	 * object, so the timer thread and the receivers do not race on it.
	 */
	private Timer btVoiceTimer = null;
	private int btVoiceTimerIterations = 0;
	/**
	 * Returns false and leaves an existing run and its remaining budget untouched; otherwise
	 * starts a budget of 10 attempts, the first immediately.
	 */
	private synchronized boolean btVoiceStartTimerTask() {
		Log.d(TAG,"in btVoiceStartTimerTask");
		if (btVoiceTimer != null)
			return false;
		
		btVoiceTimerIterations = 10;

		btVoiceTimer = new Timer();
		BtVoiceTimerTask btVoiceTimerTask = new BtVoiceTimerTask();
		btVoiceTimer.scheduleAtFixedRate(btVoiceTimerTask, 0, 1000);

		return true;
	}
	
	/**
	 * Does nothing when no timer exists. It is also called from inside the task, and
	 * Timer.cancel() permits that.
	 */
	private synchronized void btVoiceStopTimerTask() {
		Log.d(TAG,"in btVoiceStopTimerTask");
		if (btVoiceTimer != null)
		{
			btVoiceTimer.cancel();
			btVoiceTimer = null;
		}
	}
	
	private void onHeadsetConnected() {
		Log.d(TAG,"in onHeadsetConnected");
		connected = true;
		if (callback != null)
			callback.BluetoothHeadsetConnected();
	}
	
	private void onHeadsetDisconnected() {
		Log.d(TAG,"in onHeadsetDisconnected");
		connected = false;
		if (callback != null)
			callback.BluetoothHeadsetDisconnected();
	}
	
	/**
	 * Also sets connected, since audio implies a headset link.
	 */
	private void onAudioConnected() {
		Log.d(TAG,"in onAudioConnected");
		audioConnected = true;
		connected = true;
		if (callback != null)
			callback.BluetoothAudioConnected();
	}

	/**
	 * Leaves connected unchanged.
	 */
	private void onAudioDisconnected() {
		Log.d(TAG,"in onAudioDisconnected");
		audioConnected = false;
		if (callback != null)
			callback.BluetoothAudioDisconnected();
	}

	/**
	 * Does nothing when SCO is unavailable off call. Otherwise it switches routing on and
	 * optionally restarts SCO. If the proxy knows a device, it either marks both flags without
	 * firing callbacks or starts the voice timer.
	 */
	public void reconnect(boolean forceStartSco)
	{
		Log.d(TAG,"in reconnect");
		if (audioManager.isBluetoothScoAvailableOffCall()) {
			audioManager.setBluetoothScoOn(true);

			if (forceStartSco)
			{
				Log.d(TAG,"reconnect: calling startBluetoothSco()");
				try {
					audioManager.startBluetoothSco();
				}
				catch (Exception e) {
					Log.d(TAG,"doResumeAudio: startBluetoothSco() failed");
					e.printStackTrace();
				}
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				if (mBluetoothHeadset != null && mConnectedHeadset != null) {
					if (mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
						Log.d(TAG,"reconnect: Bluetooth Connected Headset has audio connected");
						connected = true;
						audioConnected = true;
					} else {
						btVoiceStartTimerTask();
					}
				}
			}
		}
	}
	
    /**
     * Turns a major device class code into its constant name for logging; codes other than these
     * eleven give "unknown!".
     */
    private String getBTMajorDeviceClass(int majorDeviceClassCode) {
        switch (majorDeviceClassCode) {
        case BluetoothClass.Device.Major.AUDIO_VIDEO:
        	return("AUDIO_VIDEO");
        case BluetoothClass.Device.Major.COMPUTER:
        	return("COMPUTER");
        case BluetoothClass.Device.Major.HEALTH:
        	return("HEALTH");
        case BluetoothClass.Device.Major.IMAGING:
        	return("IMAGING");
        case BluetoothClass.Device.Major.MISC:
	       	return("MISC");
        case BluetoothClass.Device.Major.NETWORKING:
        	return("NETWORKING");
        case BluetoothClass.Device.Major.PERIPHERAL:
        	return("PERIPHERAL");
        case BluetoothClass.Device.Major.PHONE:
        	return("PHONE");
        case BluetoothClass.Device.Major.TOY:
        	return("TOY");
        case BluetoothClass.Device.Major.UNCATEGORIZED:
        	return("UNCATEGORIZED");
        case BluetoothClass.Device.Major.WEARABLE:
        	return("WEARABLE");
            
        default:
        	return("unknown!");
        }
    }
    
}
