package com.mibevo.MibevoClient.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.mibevo.MibevoClient.MessageIDs;

/**
 * Clients that have to communicate with the MibevoClient service use this
 * proxy class
 */
public class ServiceClient {
	private static final String TAG = "ServiceClient";
	Messenger mService = null;
	Class serviceClass = null;
	String serviceClassName = null;
	private boolean mIsBound = false;
	
	/**
	 * The Handler takes the looper of the constructing thread, so a ServiceClient must be created
	 * on a thread with a Looper.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	private Activity activity;
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mService = new Messenger(service);
			Log.d(TAG, "Attached.");
			try {
				// register this client with the service
				Message msg = Message.obtain(null,
						MibevoClientService.SVCMSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
				// Give it some value as an example.
				msg = Message.obtain(null, MibevoClientService.SVCMSG_SET_VALUE,
						this.hashCode(), 0);
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
			Log.d(TAG, "Disconnected.");
		}
	};

	/**
	 * serviceClassName should be the class name of serviceClass: the running check compares by
	 * name while binding and stopping use the class.
	 */
	public ServiceClient (Activity parent, Class serviceClass, String serviceClassName) {
		activity = parent;
		this.serviceClass = serviceClass;
		this.serviceClassName = serviceClassName;
	}
	
	public boolean isMyServiceRunning() { 
	    ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE); 
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) { 
	        if (serviceClassName.equals(service.service.getClassName())) { 
	            return true; 
	        } 
	    } 
	    return false; 
	}
	
    public static boolean isServiceRunning(Activity activity, String serviceName) {
    	Log.d (TAG, "check for serviceName=" + serviceName);
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE); 
	    for (RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) { 
	    	String runningServiceName = serviceInfo.service.getClassName();
	    	Log.d (TAG, "running serviceName=" + runningServiceName);
	        if (serviceName.equals(runningServiceName)) { 
	            return true; 
	        } 
	    } 
	    return false; 
	}
	
	public void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation.
	    Log.d(TAG, "doBindService Begin");

	    Intent intent = new Intent(activity, serviceClass);
		
		if (isMyServiceRunning()) { 
			// Flags 0 attach only to an already running service; on failure mIsBound stays false.
			if (activity.bindService(intent, mConnection, 0) == false) {
				Log.d(TAG, "doBindService End");
				return;
			}
		} else {
			// With flags 0, bindService does not create the service, so it is started first;
			// started this way it also outlives the binding.
			activity.startService(intent);
			if (activity.bindService(intent, mConnection, 0) == false) {
				Log.d(TAG, "doBindService End");
				return;
			}			
		}
		// mIsBound is set only after bindService returned true, so doUnbindService never calls
		// unbindService for a connection that was not bound.
		mIsBound = true;
		Log.d(TAG, "Binding.");
	    Log.d(TAG, "doBindService End");
	}

	public void doUnbindService() {
	    Log.d(TAG, "doUnbindService Begin");

	    if (mIsBound) {
			// If we have received the service, and hence registered with
			// it, then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null,
							MibevoClientService.SVCMSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service
					// has crashed.
				}
			}
			// Detach our existing connection.
			try {
				// Any exception is caught so mIsBound is still cleared afterwards.
				activity.unbindService(mConnection);
			} catch (Exception e) {
				Log.d(TAG, "unbindService exception received");
			}
			mIsBound = false;
			Log.d( TAG, "Unbinding.");
			Log.d(TAG, "doUnbindService End");
		}
	}

	public void doStopService() {
		Log.d(TAG, "doStopService Begin");
		if (mService != null) {
			// ask the service to stop
			Message msg = Message.obtain(null,
					MibevoClientService.SVCMSG_STOP_SERVICE);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				Log.d(TAG, "Servic Message Stop Service exception!");
			}
		}
		doUnbindService();
		Intent intent = new Intent(activity,  serviceClass);
		activity.stopService(intent);
		// Already cleared by doUnbindService, so a later doUnbindService does nothing.
		mIsBound = false;
		Log.d(TAG, "Stopping Service.");
		Log.d(TAG, "doStopService End");
	}

	/**
	 * Returns false when not connected or when the send fails; true means only that the message
	 * was sent.
	 */
	public boolean sendMessage(int what) {
		if (mService == null) {
			return false;
		}
		Message msg = Message.obtain(null, what);
		msg.replyTo = mMessenger;
		try {
			mService.send(msg);
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}
	
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MibevoClientService.SVCMSG_SET_VALUE:
			case MibevoClientService.SERVICE_MSG_TYPE:
				Log.d(TAG, "Received from service: " + msg.arg1);
				break;
			case MibevoClientService.GRACEFUL_SHUTDOWN:
				// we got exit command from service, do it
				Log.d(TAG, "Received Exit Application from service!");
				activity.setResult(MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
				activity.finish();
				Log.d(TAG, "Application should be dead!");
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	}
}
