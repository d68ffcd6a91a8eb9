/*
 * Shows one modal dialog at a time: a plain message, a progress spinner, a PIN prompt or an
 * incoming-call screen. Which one is chosen by the type extra of the launching intent or by
 * messages posted to message_handler. Both paths clear the dialog on screen through
 * removeCurrentDialog before showing the next, and the static currentDialog records which one is
 * up across activity instances. Dialog state crosses configuration changes as a SaveDataObject
 * returned by onRetainNonConfigurationInstance and read back in onCreate. Wake locks, ringtone,
 * vibration and the AudioSelection are taken while a dialog shows and released when it closes or
 * the activity is destroyed.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.ClickTime;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.audio.AudioSelection;
import com.mibevo.MibevoClient.audio.AudioSelectionServer;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.CustomDialogBase;
import com.mibevo.MibevoClient.gui.CustomProgress;
import com.mibevo.MibevoClient.gui.PinDialog;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts a single dialog at a time: a message, a progress spinner, a PIN prompt or an incoming
 * call. currentDialog holds the id of the one being shown and is NO_DIALOG when none is.
 */
@SuppressWarnings("deprecation")
public class PortalDialog extends Activity implements PinDialog.Callback {
	/**
	 * Used as the log tag, as the wake lock tag and as the key under which app_message_handler is
	 * registered with the application.
	 */
	private static String TAG = "LmiPortalDialog";
	/**
	 * Static, so the value survives the activity being recreated. Every path that closes a dialog
	 * resets it to NO_DIALOG.
	 */
	private static int currentDialog = MessageIDs.NO_DIALOG;
	/**
	 * Fallback text for a progress dialog that arrives with no message; filled in onCreate and
	 * lazily in showProgressDialog.
	 */
	private static String mConnectingString;

	private static boolean doNotOverrideCurrentDialog = false;
	/**
	 * Read from the "launchedByApp" extra; a fresh onCreate with this false shows nothing and
	 * finishes. Reset in onDestroy.
	 */
	private static boolean launchedByApp = false;

	ApplicationJni app;
	boolean messageWithTitle = false;
	AudioManager amgr;
	Vibrator vib;

	/**
	 * The next three fields describe the dialog to show; they come from intent extras, handler
	 * messages or a restored SaveDataObject.
	 */
	int dialogType;
	String dialogMessage;
	boolean dialogCancellable;
	/**
	 * Set true by OneShotTimerTask once the 2 second delay passes, and carried across rotation
	 * only for progress dialogs, so a restored dialog does not disable its cancel button again.
	 */
	boolean cancelButtonEnabled = false;
	/**
	 * True while the incoming-call alert is active; stops onCreateDialog from starting vibration a
	 * second time.
	 */
	private boolean mAlarmOn = false;
	private boolean vibrate;
	private CustomProgress progressDialog;
	private CustomDialog messageDialog;
	private PinDialog pinDialog;
	/**
	 * Entity read from the "entity" extra for the PIN prompt and passed back with the entered PIN.
	 */
	PortalEntity pinnedEntity;
	private String startPin;
	/**
	 * Static, so the same ringtone object survives activity recreation and onCreateDialog reuses
	 * it; ringAudioStream is chosen together with it.
	 */
	private static Ringtone tone;
	private static int ringAudioStream;

	/**
	 * Created fresh for each progress dialog; the back key cancels only after it reports expired.
	 */
	private ClickTime clickTimer;
	private PowerManager.WakeLock mWakelock = null;
	private SaveDataObject mSavedConfig = null;
	private AudioSelection mAudioSelection = null;
	/**
	 * When true, teardown destroys the AudioSelection without muting it; onCreateDialog resets it
	 * to false.
	 */
	private boolean skipAudioMute = false;

	/**
	 * arg1 value of an ENABLE_GUI message meaning the progress cancel button should be enabled.
	 */
	private static final int ENABLE_GUI_BUTTON = 1;

	// Handler used by the Dialog Activity
	final Handler message_handler = new Handler() {
		// Registered with the application through setDialogHandler in onCreate and cleared in
		// onDestroy. Any message other than KILL_DIALOG first drops the wake lock and the current
		// dialog, then records obj as the text and what as the new dialogType.
		@Override
		public void handleMessage(Message msg) {
			// 108 is a cancel request and keeps the current dialog state
			if (msg.what != MessageIDs.KILL_DIALOG) {
				// The wake lock goes first because the dialog shown next takes its own.
				removeWakelock();
				removeCurrentDialog();
				dialogMessage = (String) msg.obj;
				dialogType = msg.what;
			}

			switch (msg.what) {
			// A message or PIN dialog stays open here; only a progress or call-received dialog
			// closes the activity.
			case MessageIDs.KILL_DIALOG:
				// close only a progress or incoming call dialog
				if (currentDialog == MessageIDs.PROGRESS
						|| currentDialog == MessageIDs.CALL_RECEIVED) {
					removeCurrentDialog();
					finish();
					overridePendingTransition(0, 0);
				}
				break;
			case MessageIDs.CALL_RECEIVED:
				// incoming call, rejected while a phone call is off-hook
				TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// Off-hook means a phone call is active, so the incoming conference call is
				// rejected without showing anything.
				if (tmgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
					app.LmiAndroidJniRejectCall();
				} else {
					displayDialog(MessageIDs.CALL_RECEIVED);
				}
				break;
			case MessageIDs.JOIN_SUCCEEDED:
				// Hands this activity to conferenceStart as its context, then closes the dialog
				// activity.
				app.conferenceStart(PortalDialog.this);
				finish();
				overridePendingTransition(0, 0);
				break;
			case MessageIDs.MESSAGE:
				// messageWithTitle keeps whatever value it already had.
				showMessageDialog(msg.what);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Registered application-wide under TAG. Created on the activity's thread, so ENABLE_GUI
	 * posted from the timer thread changes the button on that thread.
	 */
	final Handler app_message_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageIDs.KILL_APPLICATION:
				Log.d(TAG, "got kill application message");

				finish();
				overridePendingTransition(0, 0);
				break;
			case MessageIDs.ENABLE_GUI:
				// sent by OneShotTimerTask to enable the cancel button
				int state = msg.arg1;
				// obj carries the CustomProgress that was on screen when the timer was scheduled.
				if (state == ENABLE_GUI_BUTTON) {
					((CustomProgress) msg.obj).buttonSetEnabled(true);
				}
				break;
			}
		}
	};

	// Closes the activity when the progress dialog is cancelled
	private DialogInterface.OnCancelListener myCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Attached only to cancellable progress dialogs.
			finish();
			overridePendingTransition(0, 0);
		}
	};

	/**
	 * A no-op when no dialog is recorded, so repeated calls do nothing extra. It stops vibration
	 * and ringtone, dismisses the one dialog it holds, and resets currentDialog. It does not
	 * release the wake lock; callers do that separately.
	 */
	private void removeCurrentDialog() {
		if (currentDialog == MessageIDs.NO_DIALOG) {
			return;
		}

		mAlarmOn = false;
		if (vib != null) {
			vib.cancel();
		}
		vib = null;

		if (tone != null) {
			tone.stop();
		}
		tone = null;

		// The managed-dialog branch, used for the incoming call, runs only when both messageDialog
		// and progressDialog are null.
		if (messageDialog != null) {
			messageDialog.dismiss();
			messageDialog = null;
		} else if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		} else {
			removeDialog(currentDialog);
		}

		currentDialog = MessageIDs.NO_DIALOG;
	}

	/**
	 * currentDialog is set before showDialog, which builds the dialog in onCreateDialog on first
	 * use, so the state already reads CALL_RECEIVED while it is created.
	 */
	private void displayDialog(int id) {
		currentDialog = MessageIDs.CALL_RECEIVED;
		showDialog(MessageIDs.CALL_RECEIVED);
	}

	/**
	 * A no-op when no wake lock is held.
	 */
	private void removeWakelock() {
		Log.d(TAG, "begin removeWakelock");
		if (mWakelock != null) {
			Log.d(TAG, "releasing wakelock");
			mWakelock.release();
			mWakelock = null;
		}
		Log.d(TAG, "end removeWakelock");
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected Dialog onCreateDialog(int d) {
		Log.d(TAG, "onCreateDialog id=" + d);

		switch (d) {
		case MessageIDs.CALL_RECEIVED:
			// Acquire WakeLock so that device is turned on during call
			PowerManager pmgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			boolean screenOn = pmgr.isScreenOn();
			Log.d(TAG, "onCreateDialog: screen is " + screenOn);
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on for the ringing call;
			// ON_AFTER_RELEASE keeps it lit briefly after release.
			mWakelock = pmgr.newWakeLock(
					PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE, TAG);
			mWakelock.acquire();

			onRetainNonConfigurationInstance();

			TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// If a phone call went off-hook meanwhile, the call is rejected and null is returned
			// so no dialog is shown; the wake lock just taken is released in onDestroy.
			if (tmgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
				app.LmiAndroidJniRejectCall();
				finish();
				overridePendingTransition(0, 0);
				return null;
			}

			currentDialog = d;

			// dialogMessage must be non-null here; it is the text placed in the description view.
			String incoming = new String(dialogMessage);

			// 0 ms delay, 200 ms on, 500 ms off, repeated from index 0 by vibrate(pattern, 0).
			long[] vibPattern = { 0, 200, 500 };

			amgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
			dialog.setOwnerActivity(this);
			dialog.setContentView(R.layout.incoming_call);

			// Falls back to the default notification sound when no default ringtone is available;
			// the stream chosen depends on which branch found a tone.
			if (tone == null) {
				tone = RingtoneManager.getRingtone(this,
						RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
				if (tone == null) {
					tone = RingtoneManager.getRingtone(this,
							RingtoneManager
									.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					ringAudioStream = AudioManager.STREAM_RING;
				} else {
					ringAudioStream = AudioManager.STREAM_SYSTEM;
				}
			}

			// Audio selection for the ringtone; headset clicks are consumed
			// to answer or reject the call
			mAudioSelection = new AudioSelection(this, ringAudioStream,
					receiveCallAudioCallbacks, TAG);
			// Headset clicks are consumed so that receivedHeadsetClick can answer or reject the
			// call.
			mAudioSelection.unmuteAudio();
			mAudioSelection.consumeHeadsetClicks(true);

			if (tone != null) {
				tone.setStreamType(mAudioSelection.getAudioManagerStream());
			}

			// Set the audio stream to be used by these dialogs. This will make
			// sure
			// that when the dialog is activated, the user can use the
			// volume keys on his device to change the playout audio level
			dialog.setVolumeControlStream(mAudioSelection
					.getAudioManagerStream());
			TextView reason = (TextView) dialog.findViewById(R.id.description);

			reason.setText(incoming);
			// Not cancelable: the back key does not close it; only answer, decline, a headset
			// click or leaving the app does.
			dialog.setCancelable(false);

			TextView answer = (TextView) dialog
					.findViewById(R.id.incomingcall_answer);
			answer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is removed before accepting so ringing and vibration stop first.
					removeCurrentDialog();
					app.LmiAndroidJniAcceptCall();
					finish();
					overridePendingTransition(0, 0);
				}
			});

			TextView decline = (TextView) dialog
					.findViewById(R.id.incomingcall_decline);
			decline.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeCurrentDialog();
					app.LmiAndroidJniRejectCall();
					finish();
					overridePendingTransition(0, 0);
				}
			});

			// vibrate is remembered so onDestroy and onUserLeaveHint cancel the vibrator only when
			// it was started.
			if (!mAlarmOn) {
				vibrate = amgr.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
				if (vibrate)
					vib.vibrate(vibPattern, 0);
				mAlarmOn = true;
			}

			skipAudioMute = false;

			return dialog;
		// Same rule as KILL_DIALOG in message_handler, but it also releases the wake lock; null is
		// returned so nothing is displayed.
		case MessageIDs.KILL_DIALOG:
			if (currentDialog == MessageIDs.PROGRESS
					|| currentDialog == MessageIDs.CALL_RECEIVED) {
				removeWakelock();
				currentDialog = MessageIDs.NO_DIALOG;
				finish();
				overridePendingTransition(0, 0);
			}
			break;
		}

		return null;
	}

	// Callback from the PinDialog class
	@Override
	public void PinDialogOkay(Object key, String pin) {

		// The key argument is not used; only the entity and the entered PIN are passed on.
		PortalDialogInterface.callPinDialogInterface(pinnedEntity, pin);
		currentDialog = MessageIDs.NO_DIALOG;
		finish();
		overridePendingTransition(0, 0);
	}

	// Callback from the PinDialog class
	@Override
	public void PinDialogCancel() {
		removeDialog(MessageIDs.PIN);
		currentDialog = MessageIDs.NO_DIALOG;
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * OK button of the message dialog: closes it and the activity.
	 */
	private CustomDialogBase.OnClickListener custommsgbutton1_listener = new CustomDialogBase.OnClickListener() {
		@Override
		public void onClick() {
			if (messageDialog != null) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			PortalDialog.currentDialog = MessageIDs.NO_DIALOG;
			finish();
			overridePendingTransition(0, 0);
		}
	};

	/**
	 * Cancel button of a progress dialog: reports the cancel before tearing down.
	 */
	private CustomProgress.OnClickListener canceldialog1_listener = new CustomProgress.OnClickListener() {
		@Override
		public void onClick() {
			PortalDialogInterface.callProgressCancelInterface();
			removeCurrentDialog();
			finish();
			overridePendingTransition(0, 0);
		}
	};

	/**
	 * Back closes the message dialog and the activity; other keys return false and get default
	 * handling.
	 */
	private DialogInterface.OnKeyListener cancelmsgkeylistener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				currentDialog = MessageIDs.NO_DIALOG;
				if (messageDialog != null) {
					messageDialog.dismiss();
					messageDialog = null;
				}
				finish();
				overridePendingTransition(0, 0);
				return true;
			}

			return false;
		}
	};

	/**
	 * Back is consumed even before clickTimer expires, so an early press does nothing instead of
	 * falling through to the dialog's own cancel.
	 */
	private DialogInterface.OnKeyListener cancelkeylistener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (clickTimer.isExpired()) {
					PortalDialogInterface.callProgressCancelInterface();
					removeCurrentDialog();
					finish();
					overridePendingTransition(0, 0);
				}
				return true;
			}

			return false;
		}
	};

	/**
	 * Missing extras default to type -1 and not cancellable; startPin is cleared so a new PIN
	 * prompt starts empty.
	 */
	private void intent_handler(Intent intent) {
		dialogType = intent.getIntExtra("type", -1);
		dialogMessage = intent.getStringExtra("message");
		dialogCancellable = intent.getBooleanExtra("cancellable", false);
		startPin = "";
		launchedByApp = intent.getBooleanExtra("launchedByApp", false);
		intent_handler(false);
	}

	/**
	 * restoring is true only when called from onCreate after a configuration change; then the
	 * default branch does not call displayDialog.
	 */
	private void intent_handler(boolean restoring) {
		// A second PROGRESS request while a progress dialog is showing returns here, keeping the
		// old dialog and its text.
		if (currentDialog == MessageIDs.PROGRESS
				&& dialogType == currentDialog) {
			return; // we are already showing it
		}

		removeCurrentDialog();

		switch (dialogType) {
		case MessageIDs.MESSAGE_WITH_TITLE: {
			messageWithTitle = true;
			showMessageDialog(dialogType);
			break;
		}
		case MessageIDs.MESSAGE:
			messageWithTitle = false;
			showMessageDialog(dialogType);
			break;
		case MessageIDs.PROGRESS:
			showProgressDialog();
			break;
		case MessageIDs.KILL_DIALOG:
			finish();
			overridePendingTransition(0, 0);
			break;
		case MessageIDs.PIN:

			// The entity comes from the activity's getIntent().
			pinnedEntity = (PortalEntity) getIntent().getSerializableExtra(
					"entity");
			// dialogMessage must be non-null for the PIN type; "initial" selects the initial-PIN
			// mode.
			boolean initialPin = dialogMessage.equals("initial");
			pinDialog.showPopUp(pinnedEntity, startPin, initialPin);
			break;
		// Any other type, including CALL_RECEIVED, shows the incoming-call dialog.
		default:
			if (!restoring) {
				displayDialog(dialogType);
			}

		}
	}

	/**
	 * id is recorded as currentDialog, so MESSAGE and MESSAGE_WITH_TITLE stay distinct, though
	 * both get the same title resource.
	 */
	private void showMessageDialog(int id) {
		currentDialog = id;
		messageDialog = new CustomDialog(this);
		messageDialog.setTitle(R.string.portaldialog_messagetitle);
		messageDialog.setMessage(dialogMessage);
		messageDialog.setPositiveButton(R.string.general_ok_button,
				custommsgbutton1_listener);
		messageDialog.setOnKeyListener(cancelmsgkeylistener);
		messageDialog.setCanceledOnTouchOutside(false);
		messageDialog.show();
	}

	private void showProgressDialog() {
		clickTimer = new ClickTime();

		if (dialogMessage == null) {
			if (mConnectingString == null) {
				mConnectingString = getString(R.string.portaldialog_connecting);
			}
			dialogMessage = mConnectingString;
		}

		currentDialog = MessageIDs.PROGRESS;
		progressDialog = new CustomProgress(this, dialogMessage);

		// Only a cancellable dialog gets the back key handler, cancel listener and cancel button.
		if (dialogCancellable) {
			progressDialog.setCancelable(true);
			progressDialog.setOnKeyListener(cancelkeylistener);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(myCancelListener);
			progressDialog.setButton(R.string.general_cancel_button,
					canceldialog1_listener);
		}

		progressDialog.show();
		// The cancel button stays disabled for 2 * 1000 = 2000 ms unless it was already enabled,
		// for example retained as true across a rotation. The task cancels its Timer after running
		// so the timer thread ends.
		if (dialogCancellable) {
			if (!cancelButtonEnabled) {
				progressDialog.buttonSetEnabled(false);
				final Timer timer = new Timer();
				timer.schedule(new OneShotTimerTask(progressDialog) {
					@Override
					public void run() {
						try { super.run(); } finally { timer.cancel(); }
					}
				}, 2 * 1000);
			}
		}

		// A screen-bright wake lock is held while the spinner shows; the next message or intent,
		// or onDestroy, releases it.
		PowerManager pmgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakelock = pmgr.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, TAG);
		mWakelock.acquire();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate Begin");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		if (intent != null) {
			launchedByApp = intent.getBooleanExtra("launchedByApp", false);
		}

		// get the last passed structure back
		final SaveDataObject data = (SaveDataObject) getLastNonConfigurationInstance();
		// Restored after a configuration change: fields are copied back, and the PIN typed so far
		// is kept if the PIN dialog was active.
		if (data != null) {
			this.app = data.app;
			this.messageWithTitle = data.messageWithTitle;
			this.dialogMessage = data.dialogMessage;
			this.dialogType = data.dialogType;
			this.dialogCancellable = data.dialogCancellable;
			this.cancelButtonEnabled = data.cancelButtonEnabled;

			setContentView(R.layout.dialog);

			if (data.pinDialog.isActive) {
				this.startPin = data.pinDialog.getPin();
			} else {
				this.startPin = "";
			}
			pinDialog = new PinDialog(this, this, null, this.startPin);

			intent_handler(true); // restoring the dialog if needed
		} else if (mSavedConfig != null) {
			this.app = mSavedConfig.app;
			this.messageWithTitle = mSavedConfig.messageWithTitle;
			this.dialogMessage = mSavedConfig.dialogMessage;
			this.dialogType = mSavedConfig.dialogType;
			this.dialogCancellable = mSavedConfig.dialogCancellable;
			this.cancelButtonEnabled = data.cancelButtonEnabled;
			mSavedConfig = null;

			setContentView(R.layout.dialog);

			pinDialog = new PinDialog(this, this, null, "");
			this.startPin = "";
			intent_handler(true);
		} else {
			this.app = ((ApplicationJni) getApplication());
			this.cancelButtonEnabled = false;

			// Without the launchedByApp flag nothing is shown. The app goes to the conference if a
			// call is in progress, otherwise to the pre-call activity. The early return skips the
			// handler registration below.
			if (!launchedByApp) {
				if ((this.app).CallInProgress()) {
					(this.app).conferenceStart(this);
				} else if (app != null) {
					app.restartPreCallActivity();
				}

				finish();
				overridePendingTransition(0, 0);
				Log.d(TAG, "onCreate End");
				return;
			}

			// layout
			setContentView(R.layout.dialog);

			removeWakelock();

			// a new PinDialog
			pinDialog = new PinDialog(this, this, null, "");

			// handle the launching intent
			intent_handler(getIntent());
		}

		// Reached on every path except the early return, so the application can push dialog
		// changes through message_handler.
		mConnectingString = getString(R.string.portaldialog_connecting);
		this.app.addApplicationWideMessageHandler(TAG, app_message_handler);
		this.app.setDialogHandler(message_handler);

		Log.d(TAG, "onCreate End");
	}

	/**
	 * Only logs; key handling is left to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d(TAG, "onKeyDown: keyCode=" + keyCode + ", event="
				+ event.toString());

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * Saving the state of the current dialog so that it can be retrieved if
	 * there is an orientation change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.d(TAG, "onRetainNonConfigurationInstance Begin");
		final SaveDataObject data = new SaveDataObject();
		data.app = this.app;
		data.messageWithTitle = this.messageWithTitle;
		data.dialogMessage = this.dialogMessage;
		data.dialogType = this.dialogType;
		data.pinDialog = this.pinDialog;
		data.dialogCancellable = this.dialogCancellable;
		if (this.dialogType == MessageIDs.PROGRESS) {
			data.cancelButtonEnabled = this.cancelButtonEnabled;
		} else {
			data.cancelButtonEnabled = false;
		}
		Log.d(TAG, "onRetainNonConfigurationInstance End");

		return data;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy Begin");

		if (null != mAudioSelection) {
			if (!skipAudioMute) {
				mAudioSelection.muteAudio();
				skipAudioMute = false;
			}
			mAudioSelection.destroy();
			mAudioSelection = null;
		}

		if (mWakelock != null)
		{
			this.removeWakelock();
		}
		this.app.setDialogHandler(null);
		PortalDialog.launchedByApp = false;
		PortalDialog.doNotOverrideCurrentDialog = false;

		removeCurrentDialog();

		if (mAlarmOn) {
			if (vibrate) {
				vib.cancel();
			}
			if (tone != null) {
				tone.stop();
			}
			mAlarmOn = false;
		}

		if (PortalDialogInterface.getRestartPreCallActivity()) {
			this.app.restartPreCallActivity();
		}

		Log.d(TAG, "onDestroy End");
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause Begin");

		// The audio selection is kept when pausing without finishing, such as the screen turning
		// off during ringing.
		final boolean bFinish = isFinishing();

		// release the audio selection only when the activity is finishing
		if (true == bFinish) {
			if (null != mAudioSelection) {
				if (!skipAudioMute) {
					mAudioSelection.muteAudio();
					skipAudioMute = false;
				}
				mAudioSelection.destroy();
				mAudioSelection = null;
			}
		}

		Log.d(TAG, "onPause End");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume Begin");

		// Cleared here so onDestroy restarts the pre-call activity only if the flag is set again
		// after this resume.
		PortalDialogInterface.setRestartPreCallActivity(false);

		PortalDialog.doNotOverrideCurrentDialog = false;

		Log.d(TAG, "onResume End");
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d(TAG, "onUserLeaveHint Begin");

		// Leaving the app cancels a connecting call or rejects an incoming one. Tone and vibration
		// are stopped directly because removeCurrentDialog is not called. Other dialog types stay
		// open.
		if (dialogType == MessageIDs.PROGRESS) {
			app.LmiAndroidJniCancelCall();
			currentDialog = MessageIDs.NO_DIALOG;
			finish();
			overridePendingTransition(0, 0);
		} else if (dialogType == MessageIDs.CALL_RECEIVED) {
			dismissDialog(MessageIDs.CALL_RECEIVED);
			app.LmiAndroidJniRejectCall();
			currentDialog = MessageIDs.NO_DIALOG;
			if (vibrate) {
				vib.cancel();
			}
			if (tone != null) {
				tone.stop();
			}
			finish();
			overridePendingTransition(0, 0);
		}

		Log.d(TAG, "onUserLeaveHint End");
	}

	@Override
	protected void onNewIntent(Intent newi) {
		super.onNewIntent(newi);

		// The wake lock is dropped before the new intent decides what to show.
		removeWakelock();

		intent_handler(newi);
	}

	// Audio callbacks for the incoming call dialog: the ringtone starts with
	// the audio, and headset clicks answer or reject the call
	AudioSelection.AudioClientCallbacks receiveCallAudioCallbacks = new AudioSelection.AudioClientCallbacks() {
		// The ringtone starts only once the audio selection reports audio started.
		@Override
		public void handleAudioStarted() {
			if (null != tone) {
				tone.play();
			}
		}

		@Override
		public void receivedHeadsetClick(int deviceType) {
			Log.d(TAG, "Recevied Headset click=" + deviceType);

			// Clicks count only while the incoming-call dialog shows: a short hook press answers,
			// a long one rejects, any other button is ignored.
			if (currentDialog == MessageIDs.CALL_RECEIVED) {
				if (deviceType == AudioSelectionServer.HEADSETBUTTON_HEADSETHOOK) {
					removeCurrentDialog();
					app.LmiAndroidJniAcceptCall();
					finish();
					overridePendingTransition(0, 0);
				} else if (deviceType == AudioSelectionServer.HEADSETBUTTON_HEADSETHOOK_LONG) {
					removeCurrentDialog();
					app.LmiAndroidJniRejectCall();
					finish();
					overridePendingTransition(0, 0);
				}
			}
		}

		// The remaining callbacks are not needed for ringing and do nothing.
		@Override
		public void handleAudioList(int serviceStatus,
				AudioSelectionServer.AudioStateList[] audioSelectList) {
		}

		@Override
		public void handleAudioSet(int serviceStatus) {
		}

		@Override
		public void handleAudioDeviceNotVisible(int deviceType) {
		}

		@Override
		public void handleAudioDeviceSetVisible(int deviceType,
				String deviceName, boolean isCurrentDevice) {
		}
	};

	/**
	 * Snapshot handed through getLastNonConfigurationInstance; it keeps the live PinDialog so its
	 * typed PIN can be read back.
	 */
	private class SaveDataObject {
		ApplicationJni app;
		boolean messageWithTitle;
		String dialogMessage;
		int dialogType;
		private PinDialog pinDialog;
		boolean dialogCancellable;
		boolean cancelButtonEnabled;
	}

	/**
	 * Runs on the Timer thread. It sets cancelButtonEnabled there and posts ENABLE_GUI to
	 * app_message_handler so the button itself is changed on the handler's thread.
	 */
	class OneShotTimerTask extends TimerTask {
		CustomProgress progress = null;

		public OneShotTimerTask(CustomProgress progress) {
			this.progress = progress;
		}

		@Override
		public void run() {
			cancelButtonEnabled = true;
			// With a null progress only the flag is set and nothing is posted.
			if (progress != null) {
				Message message = Message.obtain();
				message.setTarget(app_message_handler);
				message.what = MessageIDs.ENABLE_GUI;
				message.arg1 = ENABLE_GUI_BUTTON;
				message.obj = progress;

				message.sendToTarget();
			}
		}
	}
}
