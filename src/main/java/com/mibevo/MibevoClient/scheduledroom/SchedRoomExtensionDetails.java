/*
 * Fragment that shows one scheduled-room extension and joins it through ApplicationJni when Join
 * is pressed. A join first goes out with an empty PIN. Failures come back to
 * joinfailed_message_handler, which either opens the PIN dialog or shows an error box, and
 * PinDialogOkay retries the join with the entered PIN. The failure handler is registered in
 * onResume, after onActivityCreated has built the dialog and error strings it uses. It is removed
 * in onDestroy together with the application-wide handler added in onCreate.
 */
package com.mibevo.MibevoClient.scheduledroom;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.ErrorMessageStrings;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.gui.PinDialog;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;

public class SchedRoomExtensionDetails extends Fragment implements com.mibevo.MibevoClient.gui.PinDialog.Callback
{
	private static String TAG = "SchedRoomExtensionDetails";
	/**
	 * Static, so setActivityType changes it for every instance.
	 */
	private static ApplicationJni.ActivityType myActivityType = ApplicationJni.ActivityType.SCHEDROOMEXT_DETAILS;
	String extension;
	ApplicationJni app;
	private PinDialog pinDialog;
	private ErrorMessageStrings errorMessages;
	private long timeOfClick = 0;
	/**
	 * True for the first PIN prompt after a Join click and false for later prompts in the same
	 * attempt; it is passed to showPopUp.
	 */
	boolean firstTimeWeAskForPin = true;
	boolean savePinStatusForRotation = true;

	final Handler message_handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MessageIDs.KILL_APPLICATION) {
				Log.d(TAG, "got kill application message");
			}
		}
	};

	final Handler joinfailed_message_handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MessageIDs.JOIN_FAILED) {
				// Join needs a PIN: ask the user for it
				if (msg.arg1 == 7) {
					app.killConnectingDialog();
					// Records whether this prompt was the first one before the flag is cleared
					// below.
					savePinStatusForRotation = firstTimeWeAskForPin; 
					pinDialog.showPopUp(extension,"",firstTimeWeAskForPin);
					firstTimeWeAskForPin = false;
				}
				else {
					String message = errorMessages.convertMessageIDToString(msg.arg1);
					PortalDialogInterface.showMessageBox(getActivity(), message, false);
				}
			}
		}
	};

	private void setIPCDetails () {
		TextView name_view = (TextView)getActivity().findViewById(R.id.name);
		name_view.setText(extension);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (ApplicationJni)getActivity().getApplication(); 
		app.addApplicationWideMessageHandler(TAG, message_handler);

		// Read the extension passed as argument
		Bundle myarg = getArguments();
		if (myarg != null) {
			extension = myarg.getString("extension");
		} else {
			// Used only when there are no arguments at all; a bundle without the key leaves
			// extension null, which onActivityCreated then replaces.
			extension = "Unknown";
		}
		// Keeps this instance across configuration changes, so extension and the PIN flags survive
		// rotation.
		setRetainInstance(true);
	}

	public static SchedRoomExtensionDetails newInstance(String _extension) {
		// Create a new fragment instance
		SchedRoomExtensionDetails f = new SchedRoomExtensionDetails();

		// Supply extension choice as an argument
		Bundle args = new Bundle();

		args.putString("extension", _extension);
		f.setArguments(args);

		return f;
	}

	public static void setActivityType(ApplicationJni.ActivityType myActivityTypeArg) {
		myActivityType = myActivityTypeArg;
	}

	public String getShown() {
		return getArguments().getString("extension");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		if (container == null) {
			// No containing frame: the view would never be displayed.
			return null;
		}
		View newView = inflater.inflate(R.layout.ipc_details, container, false);
		ImageView image = (ImageView) newView.findViewById(R.id.icon);
		image.setImageResource(R.drawable.room_scheduled);
		return newView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated Begin");


		if (extension == null) {
			Log.d(TAG, "onActivityCreated: extension is null, using temporary unknown extension");
			extension = "unknown";
		}

		errorMessages = new ErrorMessageStrings(getActivity());

		Button bv = (Button) getActivity().findViewById(R.id.Join);
		bv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long clickTime = System.currentTimeMillis();
				// Ignores clicks within two seconds of the last accepted one: after a click at
				// 10000 ms, a click at 11500 is dropped and one at 12001 goes through. The first
				// click always passes because timeOfClick starts at 0.
				if(clickTime > timeOfClick + 2000)
				{
					timeOfClick = clickTime;
					savePinStatusForRotation = true;
					// A new Join restarts the PIN sequence, so the next prompt counts as the
					// first.
					firstTimeWeAskForPin = true;
					app.joinSchedRoomExtension(extension,"");
				}
			}
		});

		// Hide the call controls
		Button camsButton = (Button)getActivity().findViewById(R.id.Call);
		camsButton.setVisibility(View.GONE);
		final TextView join_text = (TextView)getActivity().findViewById(R.id.join_text);
		join_text.setVisibility(View.GONE);
		LinearLayout sub2 = (LinearLayout)getActivity().findViewById(R.id.call_layout);
		sub2.setVisibility(View.GONE);

		setIPCDetails();

		// Needs the activity, and must exist before onResume registers the failure handler that
		// shows it.
		pinDialog = (new PinDialog (getActivity(), SchedRoomExtensionDetails.this, extension, ""));

		Log.d(TAG, "onActivityCreated End");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy Begin");

		app.unsetJoinFailedHandler(joinfailed_message_handler);
		app.removeApplicationWideMessageHandler(TAG);

		Log.d(TAG, "onDestroy End");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With a call already running, the conference screen is opened instead and the
		// join-failure handler is not registered.
		if(app.CallInProgress()) {
			Conference.start(getActivity());
		}
		else {
			Log.d(TAG, "onResume Begin");
			app.setJoinFailedHandler(joinfailed_message_handler);
			Log.d(TAG, "onResume End");
		}
	}

	@Override
	public void PinDialogOkay (Object object, String password) {
		// Retries the same extension with the PIN the user typed; another PIN failure reopens the
		// dialog with the first-time flag now false.
		app.joinSchedRoomExtension(extension, password);
	}

	@Override
	public void PinDialogCancel () {
	}

	private class SaveDataObject {
		private PinDialog pinDialog;
		boolean savePinStatusForRotation;
		boolean firstTimeWeAskForPin;
	}
}
