/*
 * Shows or hides an activity's network-down banner (R.id.warning_text) and keeps that state, even
 * when the activity has no such view. enable() sets the banner from a fresh connectivity check,
 * then registers message_handler with ApplicationJni under a key built from the activity class
 * name. disable() removes the handler by the same key.
 */
package com.mibevo.MibevoClient;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class NetworkWarning {

	private final String TAG = "NetworkWarning"; 

	private TextView warningIndication; 
	private ApplicationJni mApp;
	private String classAndTag;
	private String networkDownMessage;
	private boolean warningState;

	public NetworkWarning(Activity act, ApplicationJni app) {
		mApp = app;
		String className = act.getClass().getName();
		Log.d(TAG, "ClassName =" + className);

		// Key for registering and removing the handler; two instances in activities of the same
		// class share it.
		classAndTag = className + ".NetworkWarning";

		warningIndication = (TextView)act.findViewById(R.id.warning_text);
		if (warningIndication != null) {
			Resources resources = act.getResources();
			networkDownMessage = resources.getString(R.string.message_network_down);
			warningIndication.setText(networkDownMessage);
		}

		warningState = false;
	}

	public void setTitleWarning(boolean warningIndicator)
	{
		Log.d(TAG, "setTitleWarning Begin (" + classAndTag + ")");
		if (warningIndication != null)
			warningIndication.setVisibility(warningIndicator ? View.VISIBLE : View.GONE);

		warningState = warningIndicator;

		Log.d(TAG, "setTitleWarning End(" + classAndTag + ")");
	}
	
	public boolean getWarningState() {
		return warningState;
	}
	
	public void enable() {
		Log.d(TAG, "enable (" + classAndTag + ")");
		
		if (!NetworkConnection.checkInternetConnection(mApp.getApplicationContext()))
			setTitleWarning(true);
		else
			setTitleWarning(false);
		
		mApp.addNetworkUpdateMessageHandler(classAndTag, message_handler);		
	}

	public void disable() {
		Log.d(TAG, "disable (" + classAndTag + ")");
		mApp.removeNetworkUpdateMessageHandler(classAndTag);
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * creates this object. NETWORK_UPDATE with arg2 == 0 shows the banner, any other arg2 hides
	 * it, and other codes are ignored.
	 */
	final Handler message_handler = new Handler () {
		@Override
		public void handleMessage (Message msg)
		{
			Log.d(TAG, "message_handler Begin (" + classAndTag + ")");
			switch (msg.what)
			{
			case MessageIDs.NETWORK_UPDATE:
			{
				setTitleWarning(msg.arg2 == 0);
				break;
			}

			default:
				break;
			}


			Log.d(TAG, "message_handler End (" + classAndTag + ")");
		}
	};



};
