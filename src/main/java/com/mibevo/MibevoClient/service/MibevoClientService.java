package com.mibevo.MibevoClient.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.ApplicationJni.AppStates;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.activities.EULA;
import com.mibevo.MibevoClient.activities.MibevoClient;
import com.mibevo.MibevoClient.audio.AudioSelectionServer;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.voice.VoiceInHandlerService;
import com.mibevo.MibevoClient.widget.WidgetUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreground service that keeps the client process alive, watches network, screen and
 * background state, and relays messages between the registered clients.
 */
public class MibevoClientService extends Service {
	/**
	 * This is the fully qualified class name of this service.
	 */
	public static String SERVICE_NAME = "com.mibevo.MibevoClient.service.MibevoClientService";
	private final String TAG = "LmiMibevoClientService";
	private final int SHUTDOWN_NOTIFICATION = 1;
	private final int KILLCONFERENCE_NOTIFICATION = 2;

	/**
	 * This value is in milliseconds; the other timing constants here are in seconds.
	 */
	static final int TIME_TO_WAIT = 5000;
	static final int TIME_TO_LEAVE = 5;
	static final int TIME_TO_RESTART = 5;
	private static final int MAX_TIME_CONFERENCE_IN_LOCK_STATE = 10;

	NotificationManager mNM;

	/** Keeps track of all current registered clients. */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/** Holds last value set by a client. */
	int mValue = 0;
	private Thread svcThread;
	private volatile boolean threadRunning = false;
	private boolean networkUp = true;
	private boolean timerExpiredShutdownInProgress = false;
	private ApplicationJni app = null;
	private AudioSelectionServer mAudioSelection;
	private VoiceInHandlerService voiceIn;
        private volatile int mTimeOut = 0;

	/** Command to the service to register a client, receiving callbacks from the service. */
	static final int SVCMSG_REGISTER_CLIENT = 1001;
	/** Command to the service to unregister a client. */
	static final int SVCMSG_UNREGISTER_CLIENT = 1002;
	/** Command to service to set a new value and pass it on to the clients. */
	static final int SVCMSG_SET_VALUE = 1003;
	/** Command to the service to stop itself. */
	static final int SVCMSG_STOP_SERVICE = 1004;
	/** Value update to forward to the clients. */
	static final int SERVICE_MSG_TYPE = 1005;
	/** Sets the timeout, in seconds, after which the backgrounded app is shut down. */
	static final int SVCMSG_SET_BACKGROUND_TIMEOUT = 1006;
	static final int GRACEFUL_SHUTDOWN = 1007;

	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "in IncomingHandler");
			switch (msg.what) {
			case SVCMSG_REGISTER_CLIENT:
				Log.d(TAG, "got SVCMSG_REGISTER_CLIENT");
				mClients.add(msg.replyTo);
				break;
			case SVCMSG_UNREGISTER_CLIENT:
				Log.d(TAG, "got SVCMSG_UNREGISTER_CLIENT");
				mClients.remove(msg.replyTo);
				break;
			case SVCMSG_SET_VALUE:
				Log.d(TAG, "got SVCMSG_SET_VALUE");
				mValue = msg.arg1;
				for (int i=mClients.size()-1; i>=0; i--) {
					try {
						mClients.get(i).send(Message.obtain(null, SVCMSG_SET_VALUE, mValue, 0));
					} catch (RemoteException e) {
						// The client is dead. Remove it from the list; we are going through
						// the list from back to front so this is safe to do inside the loop.
						mClients.remove(i);
					}
				}
				break;
			case SVCMSG_STOP_SERVICE:
				Log.d(TAG, "got SVCMSG_STOP_SERVICE");
				// Clients are dropped before stopping, so no further broadcasts reach them.
				mClients.clear();
				shuttingDownUpdateWidgets();
				stopSelf();
				break;
                        case SVCMSG_SET_BACKGROUND_TIMEOUT:
                                Log.d(TAG, "got SVCMSG_SET_BACKGROUND_TIMEOUT");
                                // msg.obj must be a Number holding seconds. Anything else throws
                                // ClassCastException, and null throws NullPointerException.
                                mTimeOut = ((Number) msg.obj).intValue();
                                Log.d(TAG, "Setting timeout to " + mTimeOut);
                                break;
			// The value is forwarded to the clients as SVCMSG_SET_VALUE, exactly like a SET_VALUE
			// command.
			case SERVICE_MSG_TYPE:
				mValue = msg.arg1;
				for (int i=mClients.size()-1; i>=0; i--) {
					try {
						mClients.get(i).send(Message.obtain(null, SVCMSG_SET_VALUE, mValue, 0));
					} catch (RemoteException e) {
						// The client is dead. Remove it from the list; we are going through
						// the list from back to front so this is safe to do inside the loop.
						mClients.remove(i);
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	private void sendExitToUI() {
		Log.d(TAG,"in sendExitToUI");
		for (int i=mClients.size()-1; i>=0; i--) {
			try {
				Log.d(TAG,"sending to client "+i);
				mClients.get(i).send(Message.obtain(null, GRACEFUL_SHUTDOWN, 0, 0));
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going through
				// the list from back to front so this is safe to do inside the loop.
				mClients.remove(i);
				Log.d(TAG,"failed sending to client "+i);
			}
		}
	}

//START STUFF RELATED TO BACKGROUNDCHECKING
	Handler message_handler = new Handler() {
		public void handleMessage(Message message) {
			if (message.what == SVCMSG_SET_BACKGROUND_TIMEOUT) {
				// Same rule as in IncomingHandler: obj must be a Number of seconds. This handler
				// is the one handed to the application.
				mTimeOut = ((Number) message.obj).intValue();   
				Log.d(TAG, "Setting timeout to " +  mTimeOut);	
			}
			// The recognizer messages of ApplicationJni.voiceRecognitionMessage also come here.
			else if (message.what == MessageIDs.SVCMSG_RECOGNIZER_START_LISTENING) {
				voiceIn.startListening();
			}
			else if (message.what == MessageIDs.SVCMSG_RECOGNIZER_CANCEL) {
				voiceIn.cancelListening();
			}
			else if (message.what == MessageIDs.SVCMSG_RECOGNIZER_RESTART) {
				voiceIn.cancelListening();
				voiceIn.startListening();
			}
		}
	};

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate Begin");

		/* Get our handle to the NotificationManager so we can update the notification bar */
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		app = (ApplicationJni)getApplication();
		// The foreground notification is only shown after the EULA is accepted. Until then,
		// startForeground is not called here.
		if (EULA.accepted(getApplicationContext())) {
			showNotification();
		}
		voiceIn = new VoiceInHandlerService(this);
		app.setBackgroundCheckHandler(message_handler);
		Log.d(TAG, "onCreate End");
	}
//END STUFF RELATED TO BACKGROUNDCHECKING

	private void checkAppState() {
		if (app == null) {
			Log.d(TAG, "don't have application data!");
		}
		else {
			// Notification updates are also held back until the EULA is accepted.
			if (EULA.accepted(getApplicationContext())) {
				if (updateNotification()) {
					Log.d(TAG, "application state changed: AppState="+app.getAppState()+", LoggedIn="+app.checkLoginStatus() );
				}
			}
		}
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		Log.d(TAG, "in onTaskRemoved");
		// Removing the task from recents cancels every notification and stops the service.
		closeAllNotifications();
		stopSelf();
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand Begin");
		
		if(null == app){
			app = (ApplicationJni) getApplication();
		}	
		
		// Order: the UI is told to exit first, then the foreground state is dropped, then the
		// native layer is asked to exit.
		if ((intent != null) && (intent.getAction() != null) && intent.getAction().equals("ActionExit")){
			sendExitToUI();
			stopForeground(true);
				
			app.sendKillAppMessage();//call into JNI and execute exit() there
			
			shuttingDownUpdateWidgets();
			stopSelf();
			return START_NOT_STICKY;
		}
		
		if (svcThread != null && svcThread.isAlive()) {
			return START_STICKY;
		}
		if (mAudioSelection == null) {
			mAudioSelection = new AudioSelectionServer(this);
		}

		this.threadRunning = true;
		svcThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int backgroundTimer = 0;
				int conferenceLockTimer = 0;
				boolean backGroundTimerBegin = false;
				boolean backGroundTimerKill = false;
				boolean isAppOnForeground;
				boolean loggedIn = false;
				boolean conferenceRunning = false;
				boolean screenOn = true;
				boolean screenLocked = false;
				int keepAliveCounter = 0;
				checkAppState();
				// Create an instance of the PowerManager to do wakelocks
				PowerManager mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
				// A partial wake lock keeps the CPU running while the screen is off, so this loop
				// keeps polling. It is released when the loop ends normally.
				PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
				
				mWakeLock.acquire();

				while (threadRunning) {
					// The lock is the Runnable itself, which wait() needs to own; calling wait()
					// without holding it throws IllegalMonitorStateException.
					synchronized(this) {
						long startTime = SystemClock.uptimeMillis();
						long timeToWait = TIME_TO_WAIT;

						while (timeToWait > 0 && threadRunning) {
							try {
								wait(1000);
							}
							catch (InterruptedException exc) {
								Log.wtf(TAG, exc);
							}
							// Elapsed time is measured from uptime rather than counted in wait
							// slices, because wait(1000) can return early. Each outer cycle still
							// lasts about 5000 ms, with checkAppState running about once a second.
							timeToWait = TIME_TO_WAIT 
									- (SystemClock.uptimeMillis() - startTime);
							checkAppState();
						}
						// A stop ends the loop here, so the status pushed on shutting down stays on
						// the widgets.
						if (!threadRunning)
							break;
						// Always update the widgets.
						updateAllWidgets();
						
						try {
							ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	
							NetworkInfo info = connectivity.getActiveNetworkInfo();
							boolean netUp = (info != null) && 
									info.isAvailable() &&
									info.isConnected();
							// The native layer is told only about changes. networkUp starts as
							// true, so a network that is down at start is reported on the first
							// cycle, but one that is up is not.
							if (networkUp != netUp) {
								if (netUp) {
									app.sendNetworkUpdateMessage(0, 1);
								}
								else {
									app.sendNetworkUpdateMessage(0, 0);
								}

							}
							networkUp = netUp; 
						}
						catch (Exception e) {
							Log.e(TAG, "Got exception checking networking connection");
							Log.wtf(TAG, e);
						}
	
						conferenceRunning = app.CallInProgress();
						if (conferenceRunning) {
							Log.i(TAG, "Call is in progress");
						}
						else {
							Log.i(TAG, "Call is NOT progress");
						}
						screenOn = isScreenOn();
						isAppOnForeground = isAppOnForeground();
						screenLocked = isScreenLocked();
						Log.i(TAG, "Running Application is "+ (isAppOnForeground ? "Foreground " : "Background")+
								", screen is " + (screenOn ? "On" : "off") +" and " +
								(screenLocked ? "Locked" : "Unlocked"));
						if (app.checkLoginStatus()) {
							//If we're logged in, and the app is either in background or the screen is turned off, keep the logged-in status
							if (screenOn && isAppOnForeground) {
								// In the foreground with the screen on, keepalive tracking is
								// dropped. It restarts from zero the next time the app is hidden.
								loggedIn = false;
							} else {
								if (!loggedIn) {
									// The first hidden cycle only arms the counter. After that,
									// every third cycle (about 15 s) calls getPortalFeatures as a
									// network keepalive.
									loggedIn = true;
									keepAliveCounter = 0;
								} else {
									keepAliveCounter++;
									if (keepAliveCounter >= 3) {
										Log.i(TAG, "Sending network keepalive");
										keepAliveCounter = 0;
										app.getPortalFeatures();
									}
								}
							}
						}
						else {
							loggedIn = false;
						}
	
						// Any one of these conditions resets the background timer, so the shutdown
						// needs an unbroken run of hidden, idle cycles.
						if (isAppOnForeground || conferenceRunning || app.getTemporaryBackgroundingAllowed()) {
							// In the foreground, in a call or backgrounding temporarily allowed: reset the background timer
							backGroundTimerKill = false;
							backGroundTimerBegin = false;
							backgroundTimer = 0;
						} 
						else {
							if (backGroundTimerBegin) {
								// The timer counts seconds in steps of TIME_TO_WAIT/1000 = 5. The
								// first background cycle only starts it at 0. With mTimeOut = 30,
								// six more cycles reach 30, so the kill comes about 35 s after
								// backgrounding is first seen.
								backgroundTimer += TIME_TO_WAIT/1000;
								Log.i(TAG, "Background Timer = " + backgroundTimer);
								// A timeout of 0 or less, including the initial 0, never kills the
								// app.
								backGroundTimerKill = mTimeOut > 0 && backgroundTimer >= mTimeOut;
								if (backGroundTimerKill) {
									Log.i(TAG, "background timer expired, killing process");
									// This also cancels the ongoing foreground notification before
									// the warning is posted.
									closeAllNotifications();
									showWarningNotification(SHUTDOWN_NOTIFICATION);
									if (app != null) {
										app.sendKillAppMessage();//call into JNI and execute exit() there
										shuttingDownUpdateWidgets();
										stopSelf();
									} else {
										sendExitToUI();
									}
									// This flag makes onDestroy kill the whole process. Clearing
									// threadRunning and returning ends this loop at once.
									timerExpiredShutdownInProgress = true;
									threadRunning = false;
									return;
								}
							}
							else {
								Log.i(TAG, "Starting Background Timer");
								backGroundTimerBegin = true;
								backGroundTimerKill = false;
								backgroundTimer = 0;
							}							
						}

						if (screenLocked && conferenceRunning && !screenOn) {
							// Two 5 s cycles reach the 10 s limit. The counter is only cleared in
							// the else branch, so it stays past the limit until the screen, lock
							// or call state changes.
							conferenceLockTimer += TIME_TO_WAIT/1000;
							if (conferenceLockTimer >= MAX_TIME_CONFERENCE_IN_LOCK_STATE ) {
								Log.i(TAG, "locked conference timer expired, killing conference");
								closeAllNotifications();
								showWarningNotification(KILLCONFERENCE_NOTIFICATION);
								app.leaveConference();
							}
						}
						else {
							conferenceLockTimer = 0;
						}
					}
				}  		
				mWakeLock.release();
			} });

		svcThread.start();
		Log.d(TAG, "onStartCommand End");

		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy Begin");


		if (mAudioSelection != null) {
			mAudioSelection.destroy();

		}

		// Clearing the flag makes the loop exit within about one wait slice. The join below waits
		// at most 10 s.
		this.threadRunning = false;  
		// The handler is detached so the application no longer sends timeout updates here.
		app.setBackgroundCheckHandler(null);
		voiceIn.onDestroy();
               
		if (svcThread != null) {
			try {
				svcThread.join(10000);
				if (svcThread.isAlive()) {
					Log.d(TAG, "Thread is still alive");
				}
			}
			catch (InterruptedException exc) {    	         	
			}
		}

		/* Remove the service notification */
		mNM.cancel(R.string.vidyoclient_service_notification);
		Log.d(TAG, "onDestroy End");
		// The process is killed only after a background-timer shutdown. An ordinary stop keeps it
		// alive.
		if (timerExpiredShutdownInProgress) {
			Log.d(TAG, "killing process");
			android.os.Process.killProcess(android.os.Process.myPid());				
		}
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory Begin");
	}

	/** 
	 * Messenger through which clients send messages to the IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind Begin");
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind (Intent intent) {
		Log.d(TAG, "onUnbind Begin");
		Log.d(TAG, "onUnbind: Intent=" + intent.toString());
		// Returning false means onRebind is never called for later binds.
		return false;//no secondary unbind
	}

	private Notification serviceNotif = null;
	private int curNotifVal = 0; //points to default

	/** 
	 * Show a notification while this service is running.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNotification() {
		CharSequence text = getText(R.string.vidyoclient_service_notification);

		// Set the icon, scrolling text and timestamp
		int curNotificationIcon = getNotificationIcon();

		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MibevoClient.class), 0);

		Notification.Builder nb = new Notification.Builder(this).
				setContentTitle(text).
				setContentText(getText(R.string.vidyoclient_service_starting)).
				setSmallIcon(curNotificationIcon).
				setContentIntent(contentIntent).
				setWhen(System.currentTimeMillis());
				if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {
					nb.setChannelId(createNotificationChannel());	
				}
				serviceNotif =nb.build();	

				serviceNotif.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
				// This matches the "starting" text so that updateNotification does not rebuild
				// until the state changes. If this method never ran, curNotifVal stays 0 and the
				// first update always rebuilds.
				curNotifVal = 1;
				// we use a string id because it is a unique number.  we use it later to cancel.
				startForeground(R.string.vidyoclient_service_notification, serviceNotif);		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean updateNotification() {
		if ((mNM == null) || (app == null)) {
			return false;
		}

		CharSequence text = getText(R.string.vidyoclient_service_notification);
		// Set the icon, scrolling text and timestamp
		CharSequence contentText = null;
		// Codes: -1 no network, 1 starting, 2 initializing, 3 started, 4 logged in, 5 in
		// conference. The notification is rebuilt only when the code changes, and true is returned
		// only then.
		int newNotifVal = 0;
		if (networkUp){
			AppStates eCurrentState = app.getAppState();
			if (eCurrentState == AppStates.RUNNING) {
				if (app.CallInProgress()) {
					contentText = getText(R.string.vidyoclient_service_conference);
					newNotifVal = 5;
				}
				else {
					if (app.checkLoginStatus()) {
						contentText = getText(R.string.vidyoclient_service_loggedin);
						newNotifVal = 4;
					}
					else {
						contentText = getText(R.string.vidyoclient_service_started);
						newNotifVal = 3;
					}
				}
			}
			else if (eCurrentState == AppStates.INITIALIZING) {
				contentText = getText(R.string.vidyoclient_service_initializing);
				newNotifVal = 2;
			}
			else {
				contentText = getText(R.string.vidyoclient_service_starting);
				newNotifVal = 1;
			}
		}
		else {
			contentText = getText(R.string.vidyoclient_service_nonetwork);
			newNotifVal = -1;
		}

		if (newNotifVal != curNotifVal) {
			curNotifVal = newNotifVal;
			Intent notificationIntent = null;
			if (newNotifVal == 5) {
				notificationIntent = new Intent(this, Conference.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			else {
				notificationIntent = new Intent(this, MibevoClient.class);
			}

			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The PendingIntent to launch our activity if the user selects this notification
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			// Set the info for the views that show in the notification panel.

			int curNotificationIcon = getNotificationIcon();

			Notification.Builder nb = (new Notification.Builder(this)).
					setContentTitle(text).
					setContentText(contentText).
					setSmallIcon(curNotificationIcon).
					setContentIntent(contentIntent).
					setWhen(System.currentTimeMillis());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nb.setChannelId(createNotificationChannel());
			}

			// This adds an end-call action during a conference, or an exit action otherwise. It
			// only does so when the network is up and the app is running.
			nb= setNotificationIcon(nb);	

			serviceNotif =nb.build();	

			serviceNotif.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
			// Reusing the same id replaces the ongoing notification instead of adding a second
			// one.
			startForeground(R.string.vidyoclient_service_notification, serviceNotif);
			return true;
		}

		return false;
	}

	private int getNotificationIcon() {
		if ((app == null) || !networkUp) {
			return R.drawable.mibevo_inactive_notification;
		}

		if ((app.getAppState() == AppStates.RUNNING) && app.checkLoginStatus()) {	
			return R.drawable.mibevo_normal_notification;	
		}
		else {
			return R.drawable.mibevo_inactive_notification;
		}		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Notification.Builder setNotificationIcon( Notification.Builder nb) {
		if (app == null) {
			return nb;
		}
		if (networkUp && (app.getAppState() == AppStates.RUNNING)) {	
			if (app.CallInProgress()) {
				{						
					Intent intent = new Intent(this, Conference.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.putExtra( "StopConference", true );
					// FLAG_ONE_SHOT lets the end-call intent fire only once.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT);
					nb.addAction(R.drawable.ic_stat_end_call, "End Mibevo conference", contentIntent);
				}
			}
			else {
				// The "ActionExit" action is handled in onStartCommand, which shuts the app down.
				final Intent intent = new Intent(this, MibevoClientService.class);
				intent.setAction("ActionExit");
				PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, 0);				
				nb.addAction(R.drawable.ic_exit, "Exit from Mibevo", contentIntent);	
			}				
		}
		return nb;
	}

	private void closeAllNotifications() {
		mNM.cancelAll();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showWarningNotification(int notificationType) {//pass in a specifier for what's happening
		int icon = R.drawable.mibevo_warning_notification;        // icon from resources
		String contentTitle;
		String contentText;

		if (notificationType == KILLCONFERENCE_NOTIFICATION) {
			contentTitle = getString(R.string.backgroundcheck_killconference_title);
			contentText = getString(R.string.backgroundcheck_killconference_notification);
		}
		else {
			contentTitle = getString(R.string.backgroundcheck_default_title);
			contentText = getString(R.string.backgroundcheck_default_notification);
		}

		// start the main activity
		Intent migNotificationIntent = new Intent(this, MibevoClient.class);		
		migNotificationIntent.setAction(Intent.ACTION_MAIN);
		migNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, migNotificationIntent, 0);

		Notification.Builder nb =(new Notification.Builder(this).	
				setContentTitle(contentTitle).
				setContentText(contentText).
				setSmallIcon(icon).				
				setContentIntent(contentIntent).
				setWhen(System.currentTimeMillis()));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nb.setChannelId(createNotificationChannel());
		}
		Notification note =nb.build();

		// The warning closes when tapped and alerts only once. It uses its own id, separate from
		// the ongoing notification.
		note.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE ;
		note.number = 0;

		/* Pass the Notification to the NotificationManager */
		mNM.notify(R.string.backgroundcheck_default_title, note);            
	}

	private boolean isAppOnForeground() {
		boolean isInForegroud = false;
		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appInfoList = activityManager.getRunningAppProcesses();
		// A null list counts as background, which can start the background timer.
		if (appInfoList == null) { return false; }

		String pkgName = this.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appInfo : appInfoList) {
			// Only a process named exactly like the package counts, so other processes of the app
			// are ignored.
			if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
					appInfo.processName.equals(pkgName))    {
				isInForegroud = true;
				break;
			}
		}

		return isInForegroud;
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	private boolean isScreenOn()
	{
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm != null) {
			return pm.isScreenOn();
		}
		// Without a PowerManager, the screen is treated as off.
		return false;

	}
	private boolean isScreenLocked() {
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		if (keyguardManager != null) {
			return keyguardManager.inKeyguardRestrictedInputMode();
		}
		else {
			// Without a KeyguardManager, the screen is treated as unlocked.
			return false;
		}
	}

	private void updateAllWidgets() {
		int curStatus = 0;
		curStatus= WidgetUpdate.calculateStatus(app);
		WidgetUpdate.updateStatus(this,curStatus);
	}
	private void shuttingDownUpdateWidgets() {
		// A fixed status is pushed to the widgets while shutting down.
		int curStatus = 3;
		WidgetUpdate.updateStatus(this,curStatus);
	}
	
	//MibevoWorks - add channel for oreo and above
	  @RequiresApi(Build.VERSION_CODES.O)
	  private String createNotificationChannel() {
	    String channelId = "vw_channel";
	    String channelName = "Mibevo Works Channel";
	    // The channel id is fixed, so repeated calls return the same channel; importance is set at
	    // creation.
	    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
	    NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    service.createNotificationChannel(channel);
	    return channelId;
	  }
}
