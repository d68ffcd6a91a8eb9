/*
 * Entry activity that shows an animated splash and makes sure the EULA is accepted. It then starts
 * the shared ApplicationJni object, asking for permissions first if needed, binds a background
 * service through ServiceClient, and routes the launching intent to a normal login (portal
 * selection, web or regular) or to the guest link handler. A login waits until the app state is
 * RUNNING and the splash icon animation has ended; whichever of onCreate, the animation listener
 * or the application-state message sees both conditions last calls startLogin. Results from the
 * login activities clear the application-wide normalActive and guestLinkActive flags, and then
 * either finish this activity or shut down the whole app. Teardown goes through destroyImpl, which
 * runs once per instance and, unless the finish was marked graceful, stops the service and kills
 * the process.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.mibevo.MibevoClient.ActivityFactoryImpl;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.MibevoURIContents;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.entities.DeviceInfo;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.CustomDialogBase;
import com.mibevo.MibevoClient.gui.CustomProgress;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.MibevoClient.service.ServiceClient;
import com.mibevo.MibevoClient.service.MibevoClientService;
import com.mibevo.MibevoClient.settings.SettingsStatic;

public class MibevoClient extends Activity {
	
	/**
	 * Also used as the key under which message_handler is registered with, and later removed from,
	 * the application's message handlers.
	 */
	private static String TAG = "LmiMibevoClient";
	ApplicationJni app;	
	/**
	 * Read from EULA.accepted in onCreate and set again on the EULA_DISPLAY result; both
	 * application init and startLogin wait for it.
	 */
	protected boolean			eulaAgreed		= false;
	/**
	 * Set whenever this activity finishes on purpose to hand off to another activity; if it is
	 * still false when the activity finishes, onPause and onDestroy set killTheApplication.
	 */
	private boolean				gracefulFinish	= false;
	/**
	 * Read by destroyImpl to choose between stopping the service and killing the process, or only
	 * unbinding.
	 */
	private boolean				killTheApplication	= false;

	/**
	 * Built from the intent data for MAIN (or null) and VIEW actions only, so it stays null for
	 * any other action; used to add arguments to the LoginPortal and Login intents.
	 */
	private MibevoURIContents	mibevoURI;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them and ignores
	 * any other code.
	 */
	static final int			NORMAL_LOGIN	= 1;
	static final int			GUESTLINK_LOGIN	= 2;
	static final int			EULA_DISPLAY	= 3;

	/**
	 * Pending-login flags, saved across recreation and consumed by startLogin, so each one starts
	 * at most one login.
	 */
	private boolean				startNormalLogin	= false;
	private boolean				startGuestLogin		= false;
	/**
	 * Set when onCreate decides to start a login, so that the onResume which follows skips its
	 * bring-to-front routing; that onResume clears it again.
	 */
	private boolean				startingLogin		= false;
	/**
	 * Static, so the tracked dialog id is shared by every instance of this activity in the
	 * process.
	 */
	protected static int	currentDialog		= MessageIDs.NO_DIALOG;
	/**
	 * Text for the exit dialog; a non-null value restored after recreation makes onCreate show the
	 * exit dialog again.
	 */
	private String				dialogMessage		= null;
	
	ServiceClient serviceClient = null;
	
	/**
	 * Records whether the service was running before this activity bound to it; when true,
	 * handleApplicationFailed leaves the service running.
	 */
	private boolean serviceAlreadyRunning = false;
	private ViewFlipper mFlipper;

	private boolean isServiceRunning() {
		return ServiceClient.isServiceRunning(this, MibevoClientService.SERVICE_NAME);
	}
	
	/**
	 * Creates the client lazily and reports whether one exists, which is true once it has been
	 * constructed.
	 */
	private boolean createServiceClient() {
		if ( serviceClient == null ) {
			serviceClient = new ServiceClient(this, MibevoClientService.class, MibevoClientService.SERVICE_NAME);
		}
		return (serviceClient != null);
	}

	/**
	 * Only drops the reference; callers unbind or stop the service before calling this.
	 */
	private void deleteServiceClient() {
		serviceClient = null;
	}
	
	/**
	 * Binds through the lazily created client; onCreate calls this whether or not the service was
	 * already running.
	 */
	private void startServiceClient() {
		if ( serviceClient  == null ) {
			serviceClient = new ServiceClient(this, MibevoClientService.class, MibevoClientService.SERVICE_NAME);
		}
		serviceClient.doBindService();
	}
	
	private void unbindServiceClient() {
		if ( serviceClient != null ) {
			serviceClient.doUnbindService();
		}
	}
	
	/**
	 * Creates a client if needed, so a stop request still works after deleteServiceClient has
	 * dropped the old one.
	 */
	private void stopServiceClient() {
		Log.d(TAG, "stopServiceClient Begin");
		if ( createServiceClient() ) {
			serviceClient.doStopService();
		} else {
			Log.d(TAG, "stopServiceClient: serviceClient is NULL!");
		}
		Log.d(TAG, "stopServiceClient End");
	}

	/**
	 * Only logs the action; the new intent is not passed to setIntent, so getIntent below still
	 * returns the intent that created the activity.
	 */
	@Override
	/**
	 * If the activity is in "single top" mode the intent will show up here
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.d(TAG, "onNewIntent Begin");
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Log.d(TAG, "Action = VIEW");
		} else if (Intent.ACTION_MAIN.equals(action)) {
			Log.d(TAG, "Action = MAIN");
		} else {

			Intent i = getIntent();
			if ((i.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				Log.d(TAG, "FLAG_ACTIVITY_BROUGHT_TO_FRONT is set!");
			}
		}

		Log.d(TAG, "onNewIntent End");
	}
	
    ImageView iconView;
    Animation fadeInAnim;
    Animation fadeOutAnim;
    LogoSplashBouncing anim_view;
	boolean	logoSplashBouncingActive	= false;

	/**
	 * When the logo fade-in ends it hides the bouncing view and clears the splash flag. It starts
	 * the login only if the app is already RUNNING; otherwise the RUNNING message in
	 * message_handler starts it later.
	 */
	Animation.AnimationListener animationIconListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			if (anim_view != null)
				anim_view.setVisibility(View.GONE);

			logoSplashBouncingActive = false;

			if (eulaAgreed && (app.getAppState() == ApplicationJni.AppStates.RUNNING)) {
				startLogin();
			}

		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {

		}
	};

	/**
	 * The flag is raised before the animation is set up and cleared again if there is no logo
	 * view, so a login never waits for an animation that cannot end. The fixed 1500 ms replaces
	 * the duration from the animation resource.
	 */
	private void setupLogoSplashBouncing() {
		logoSplashBouncingActive = true;

		iconView = (ImageView) findViewById(R.id.logo_image);
		if (iconView != null) {
			iconView.setVisibility(View.INVISIBLE);
			Animation iconAnim = AnimationUtils.loadAnimation(this, R.anim.logosplash_icon_fadein);
			iconAnim.setDuration(1500);
			iconAnim.setAnimationListener(animationIconListener);
			iconView.setAnimation(iconAnim);
			iconView.setVisibility(View.VISIBLE);
		} else
			logoSplashBouncingActive = false;

		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		if (mFlipper != null) {
			mFlipper.startFlipping();
			mFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein));
			mFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout));
		}
	}

	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	final String STATE_STARTNORMALLOGIN	= "NormalLogin";
	final String STATE_STARTGUESTLOGIN	= "GuestLogin";
	final String STATE_SERVICEALREADYRUNNING = "ServiceRunning";

	final String STATE_SERVICECLIENT	= "ServiceClient";
	final String STATE_DIALOGMESSAGE	= "DialogMsg";
	/**
	 * Guards destroyImpl, which both onPause and onDestroy can reach.
	 */
	private boolean				destroyProcessed	= false;

	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate Begin");
		startingLogin = false;
		
		PortalDialogInterface.setActivityClass(PortalDialog.class);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.logo_splash_bouncing);
		
		DeviceInfo.readInDeviceCapabilities(this);
		
		// First check if the user has accepted the EULA
		eulaAgreed = EULA.accepted(this);
		// The EULA activity is started for a result; onCreate carries on, but application init
		// waits until the EULA_DISPLAY result reports acceptance.
		if (!eulaAgreed)
			startEula();

		// Get the application object
		app = (ApplicationJni) getApplication();
		if (app == null) {
			Log.e(TAG, "Application object not found, Finishing!");
			finish();
		}

		app.setDefaultActivity(this);

		// Once the app has been reset to UNKNOWN, the saved state is dropped, so a recreated
		// activity takes the same path as a fresh launch.
		if( app.getAppState() == ApplicationJni.AppStates.UNKNOWN ) {
			savedInstanceState = null;
		}
		

		// When the app is already RUNNING no splash is shown, logoSplashBouncingActive stays
		// false, and the end of onCreate can start the login directly.
		if (app.getAppState() != ApplicationJni.AppStates.RUNNING) {
			// Setup the logo bouncing activity while initializing
			setupLogoSplashBouncing();
		}
		
		if (savedInstanceState != null) {
			
			Log.d(TAG, "savedInstanceState != null");

			// Read the previous state, if there is one.
			setDialogMessage(savedInstanceState.getString(STATE_DIALOGMESSAGE));
			serviceAlreadyRunning = savedInstanceState.getBoolean(STATE_SERVICEALREADYRUNNING);
			startNormalLogin = savedInstanceState.getBoolean(STATE_STARTNORMALLOGIN);
			startGuestLogin = savedInstanceState.getBoolean(STATE_STARTGUESTLOGIN);
			
			// While a failure message is pending, the failure dialog is shown again and the rest of
			// onCreate is skipped. That includes registering the message handler, reading the
			// intent and binding the service.
			if( getDialogMessage() != null ) {
				// currentDialog is static, so the id left behind by the previous instance is
				// cleared first; otherwise displayDialog would treat the exit dialog as already
				// shown and return early.
				currentDialog = MessageIDs.NO_DIALOG;
				displayDialog(MessageIDs.DIALOGID_EXIT);
				return;
			}
			
			// UNKNOWN was already mapped to a null bundle above, so only INITIALIZING and RUNNING
			// survive here; any other state finishes without gracefulFinish, which leads to a full
			// teardown.
			if ((app.getAppState() != ApplicationJni.AppStates.INITIALIZING)
					&& (app.getAppState() != ApplicationJni.AppStates.RUNNING)) {
				Log.e(TAG, "Application in strange state, finishing! appstate: " + app.getAppState());
				finish();
				return;
			}

		} else {
			
			// On a fresh start the service state is sampled before startServiceClient binds, so it
			// reflects whether another component had already started the service.
			createServiceClient();
			
			serviceAlreadyRunning = isServiceRunning();
			
			if( app.getAppState() == ApplicationJni.AppStates.INIT_FAILED ) {
				// Since the app init failed we will need to reset the context and app state or we will 
				// stay in the failure state forever!
				app.setContext(null);
				app.setAppState(ApplicationJni.AppStates.UNKNOWN);
			}
				
		}

		// Setup the default handler for application wide messages
		app.addApplicationWideMessageHandler(TAG, message_handler);

		// Initialize the application if EULA has been accepted
		if ( eulaAgreed && (app.getAppState() == ApplicationJni.AppStates.UNKNOWN) ) {
			// After the INIT_FAILED reset above the state is UNKNOWN again, so a relaunch retries
			// initialization.
			initApplicationObject();
		}

		// See what the user asked for in the intent that woke us
		boolean normalLoginStart = false;
		Intent intent = getIntent();
		String action = intent.getAction();

		// A null or MAIN action always counts as a normal login; for VIEW the URI decides; for any
		// other action normalLoginStart stays false and the launch is treated as a guest link.
		if (action == null || action.equals(Intent.ACTION_MAIN)) {
			Log.d(TAG, "Action = MAIN");
			Uri data = intent.getData();
			mibevoURI = new MibevoURIContents(data);
			normalLoginStart = true;
		} else if (action.equals(Intent.ACTION_VIEW)) {
			Log.d(TAG, "Action = VIEW");
			Uri data = intent.getData();
			mibevoURI = new MibevoURIContents(data);
			mibevoURI.print();
			normalLoginStart = mibevoURI.isNormalLoginURI();
		}
		
		if (normalLoginStart) {
			// An active guest link that is not in a call is brought forward and asked to quit, and
			// this method then goes on to the normal-login handling; one that is in a call gets
			// the conference brought forward and this activity finishes gracefully.
			if (app.guestLinkActive) {
				if (!app.CallInProgress()) {
					// guest link login is underway but not in the call. End it.
					Log.d(TAG, "Guest Link Login needs to be stopped!");
					Intent guestLinkIntent = new Intent(this, GuestLinkHandler.class);
					guestLinkIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Start the Guest Link Login and ask it to quit.
					startActivity(guestLinkIntent);
				} else {
					Log.d(TAG, "Guest Link Conference in session!");
					Intent guestLinkIntent = new Intent(this, Conference.class);
					guestLinkIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Bring the ongoing conference to the front.
					startActivity(guestLinkIntent);
	
					// we don't want to do anything else like start up.
					gracefulFinish = true;
					finish();
					return;					
				}
			}

			// These branches apply only to a fresh launch; after recreation the pending flags come
			// from the bundle instead. If a normal login is already active, it is reordered to the
			// front and this activity finishes gracefully.
			if (!app.normalActive && (savedInstanceState == null)) {
				startNormalLogin = true;
				startingLogin = true;

			} else if (app.normalActive  && (savedInstanceState == null)) {
				Log.d(TAG, "Starting the Normal login again, it is already running so bring it to the front! and finish");
				normalLoginActive : {
					Intent normalLoginIntent = new Intent(this, Login.class);
					normalLoginIntent = mibevoURI.addIntentArgs(normalLoginIntent);
					normalLoginIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Start the Normal Login and ask it to come to the front
					startActivity(normalLoginIntent);
					gracefulFinish = true;
					finish();
					return;
				}
			}

		} else {

			// this should be a guest link then. 
			// did we just come back from a guestlink launch from a website?
			if ( !app.guestLinkActive ) {
				startGuestLogin = true;
				startingLogin = true;
			} else {
				Log.d(TAG, "already processing a guest link");
				if (app.CallInProgress()) {
					Log.d(TAG, "Guest Link Conference in session!");
					Intent guestLinkIntent = new Intent(this, Conference.class);
					String message = this.getResources().getString(R.string.APP_STRINGS_LAL_CALL_ONGOING);
					guestLinkIntent.putExtra(Conference.INTENT_MESSAGE, message);
					startActivity(guestLinkIntent);
					
					// we don't want to do anything else like start up.
					gracefulFinish = true;
					finish();
					return;					
				}
			}
		}
		
		// Only logs; startServiceClient below binds in both cases.
		if( !serviceAlreadyRunning ) {
			Log.d(TAG, "Service is NOT running, will start it");
		} else {
			Log.d(TAG, "Service is already running, will NOT start it");
		}
		
		startServiceClient();
		
		Log.d(TAG, "eulaAgreed: " + eulaAgreed + 
				" appState: " + app.getAppState() + 
				" logoSplashBouncingActive: " + logoSplashBouncingActive );
		
		// Starts immediately only when the splash is not running, which happens when the app was
		// RUNNING at create time or no logo view was found; otherwise the animation listener or
		// message_handler starts the login.
		if ( eulaAgreed && 
				(app.getAppState() == ApplicationJni.AppStates.RUNNING) && 
				logoSplashBouncingActive == false ) {
			startLogin();
		}

		Log.d(TAG, "onCreate End");
	}

	/**
	 * Clears each flag before acting on it, so the several callers cannot launch the same login
	 * twice; the normal login takes precedence, and a guest login reads its data from getIntent().
	 */
	private void startLogin() {
		Log.d(TAG, "startLogin Begin");
		if (startNormalLogin) {
			Log.d(TAG, "startLogin normal");
			startNormalLogin = false;
			handleNormalLogin();
		} else if (startGuestLogin) {
			Log.d(TAG, "startLogin guest");
			startGuestLogin = false;
			handleActionView(getIntent());
		}
		Log.d(TAG, "startLogin end");
	}

	/**
	 * Persists the dialog text and the pending-login state; eulaAgreed is not stored because
	 * onCreate reads it again from EULA.accepted.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState Begin");

		savedInstanceState.putString(STATE_DIALOGMESSAGE, getDialogMessage());
		savedInstanceState.putBoolean(STATE_STARTNORMALLOGIN, startNormalLogin);
		savedInstanceState.putBoolean(STATE_STARTGUESTLOGIN, startGuestLogin);
		savedInstanceState.putBoolean(STATE_SERVICEALREADYRUNNING, serviceAlreadyRunning);

		Log.d(TAG, "onSaveInstanceState End");
	}

	/**
	 * Kept out of recents; its result comes back under EULA_DISPLAY.
	 */
	private void startEula() {
		Intent eula_intent = new Intent(this, EULA.class);

		eula_intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivityForResult(eula_intent, EULA_DISPLAY);
	}

	/*
	 * The activity was invoked from the VIEW Action This means that the user
	 * clicked on a Guest Link in the browser.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@SuppressLint("NewApi")
	private void handleActionView(Intent incomingIntent) {
		app = (ApplicationJni) getApplication();
		if (app == null) {
			Log.e(TAG, "handleActionView - getApplication returned null!!");
			return;
		}
		
		ApplicationJni.AppStates appState = app.getAppState();
		if (appState == ApplicationJni.AppStates.UNKNOWN)
			Log.d(TAG, "ApplicationState = UNKNOWN");
		else if (appState == ApplicationJni.AppStates.INITIALIZING)
			Log.d(TAG, "ApplicationState = INITIALIZING");
		else if (appState == ApplicationJni.AppStates.RUNNING)
			Log.d(TAG, "ApplicationState = RUNNING");
		if (app.checkLoginStatus())
			Log.d(TAG, "User is logged in to " + app.getPortalName());
		else
			Log.d(TAG, "User is NOT logged in");

		if (incomingIntent != null && incomingIntent.getData() != null) {
			// Start the Guest Link Login.
			Intent guestLinkIntent = new Intent(this, GuestLinkHandler.class);
			guestLinkIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			guestLinkIntent.setData(incomingIntent.getData());
			startActivityForResult(guestLinkIntent, GUESTLINK_LOGIN);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			app.guestLinkActive = true;

			// we don't want to do anything here with the UI, let the guest link
			// activity do its thing
			gracefulFinish = true;
			Log.e(TAG, "handleActionView - graceful finish");
			finish();
		} else {
			Log.e(TAG, "handleActionView - incomingIntent or it's data payload is null!!");
		}
	}

	/*
	 * Starts the portal selection when no server is stored, otherwise the
	 * web (SAML) or the regular login for the stored server.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@SuppressLint("NewApi")
    @SuppressWarnings("unused")
	private void handleNormalLogin() {
		// Called from startLogin and from onResume, and each call starts a new login activity for
		// a result and sets normalActive.
		Log.d(TAG, "handleNormalLogin Begin");

		LoginCredentials login = new LoginCredentials(this);
		login.getLoginCredentials();
		
		// With no stored server the user picks a portal, using the launch URI arguments, which
		// relies on mibevoURI having been built from a MAIN or VIEW intent; a login type
		// containing "saml" goes to LoginWeb, and any other type goes to Login, both with the
		// stored server as ExtraPortal.
		if (login.serverString.isEmpty()) {
			Intent normalLoginIntent = new Intent(this, LoginPortal.class);
			
			normalLoginIntent = mibevoURI.addIntentArgs(normalLoginIntent);
			startActivityForResult(normalLoginIntent, NORMAL_LOGIN);
		} else {
			
			if (login.loginType.contains("saml")) {
				Intent normalLoginIntent = new Intent(this, LoginWeb.class);
				normalLoginIntent.putExtra("ExtraPortal", login.serverString);
				startActivityForResult(normalLoginIntent, NORMAL_LOGIN);

			} else {
				
				Intent normalLoginIntent = new Intent(this, Login.class);
				normalLoginIntent.putExtra("ExtraPortal", login.serverString);
				startActivityForResult(normalLoginIntent, NORMAL_LOGIN);
			}
		}
		
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		app = (ApplicationJni) getApplication();
		if (app != null) {
			app.normalActive = true;
		}
		
		Log.d(TAG, "handleNormalLogin end");
	}
	
    /**
     * Permissions.permissionsResult returning the same request code means more permissions are
     * still pending, so they are asked for again and init waits; any other value lets app
     * initialization start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // recheck for any additional permissions requested and process them if present
        int permissionRequestCode = Permissions.permissionsResult(requestCode, permissions, grantResults);
        if ( (permissionRequestCode == requestCode) ) {
            Permissions.checkPermissions(this);
            return;
        }

        // no new permission requests can proceed, so call start application init.
        app.startAppInitialization(this, MibevoClient.class);
    }
    
	/**
	 * Acts only while the application has no context, so repeated calls do not initialize twice.
	 * In the UNKNOWN state it either asks for permissions, with init resuming in
	 * onRequestPermissionsResult, or starts init directly; progress then arrives as
	 * APPLICATION_STATE messages in message_handler.
	 */
	private void initApplicationObject() {

		Log.d(TAG, "initApplicationObject Begin");
		
			app = (ApplicationJni) getApplication();
			if (app != null && app.getContext() == null) {
				Log.d(TAG, "setting context and callbacks");
				app.setContext(this);
				app.setCallback(new ActivityFactoryImpl(), Conference.class);
				Log.d(TAG, "Application State =" + app.getAppState());
				if (app.getAppState() == ApplicationJni.AppStates.UNKNOWN) {
	            	SettingsStatic.setLoggingString(this, app);
	            	/*
	            	 * Handle Android permissions here...we need to ask the user permissions if we are to operate properly!
	            	 */
	            	if ( !Permissions.checkIfAllPermissionsGranted(this) ) {
	            	    Permissions.checkPermissions(this);
	            	} else {
                        app.startAppInitialization(this, MibevoClient.class);
	            	}
				}

			}
		Log.d(TAG, "initApplicationObject End");
	}

	/*
	 * destroyImpl can be reached from both onPause and onDestroy, so it only
	 * does its work once.
	 */
	@Override
	public void onDestroy() {
		// A finish without gracefulFinish marks the whole app for shutdown; usually onPause has
		// already run destroyImpl, so the call below returns at once.
		super.onDestroy();
		Log.d(TAG, "onDestroy Begin");

		if (isFinishing()) {
			if( !gracefulFinish ) {
				Log.d(TAG, "isFinishing is true!");
				killTheApplication = true;
			}
		}

		destroyImpl();

		Log.d(TAG, "onDestroy End");
	}

	/**
	 * Dismisses any tracked dialog first. On the kill path it clears both login flags and calls
	 * stop again every 100 ms until the service no longer reports running, with no limit on the
	 * retries and interruptions ignored, then kills its own process; otherwise it only unbinds and
	 * leaves the service running.
	 */
	private void destroyImpl() {

		if(destroyProcessed) {
			return;
		}

		Log.d(TAG, "destroyImpl Begin");

		destroyProcessed = true;

		// get rid of any dialogs across the board
		removeCurrentDialog();

		if (killTheApplication) {
			Log.d(TAG, "destroyImpl: killTheApplication is true!");
			app = (ApplicationJni) getApplication();
			if ( app == null ) {
				Log.d(TAG, "destroyImpl: app == NULL!");
			} else {
				app.normalActive = false;
				app.guestLinkActive = false;
			}

			while (isServiceRunning()) {
				Log.d(TAG, "Service was running will stop it now");
				stopServiceClient();
				try {
					Log.d(TAG, "Waiting for service to stop, before shutting downt!");
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			deleteServiceClient();
			
			Log.d(TAG, "destroyImpl: Going to kill the process now!");
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			unbindServiceClient();
		}
		
		Log.d(TAG, "destroyImpl End");

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause Begin");
		
		// This gets sent first as long as we are finishing
		if (isFinishing()) {			
			if( !gracefulFinish ) {
				killTheApplication = true;
			}
			destroyImpl();
		}

		Log.d(TAG, "onPause End");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume Begin");
		
		// The resume that follows a login started by onCreate is skipped. On later resumes, a
		// guest link in a call brings the conference forward; a guest link not in a call with a
		// normal login active relaunches the normal login; a guest link alone shuts the app down;
		// and a normal login alone is brought forward.
		if ((!startingLogin) && (app != null)) {
			if (app.guestLinkActive) {
				if (app.CallInProgress()) {
					Log.d(TAG, "Guest Link Conference in session!");
					Intent i = new Intent(this, Conference.class);
					startActivity(i);
				} else {
					Log.d(TAG, "Guest Link Login in session");				
					if (app.normalActive) {
						// if the normal login is also active then bring it up
						// to the front and also notify it to bring itself to the front
						app.sendApplicationWideAppMessage(MessageIDs.START_LOGINACTIVITY, null);
						handleNormalLogin();	// bring the normal login to the front
					} else {
						// kill the currrent guest-link login
						stopApplication( false );
					}
				}
			} else if (app.normalActive ) {
				Log.d(TAG, "Bringing normal login to front!");
				app.sendApplicationWideAppMessage(MessageIDs.START_LOGINACTIVITY, null);
				handleNormalLogin();
			}
		} else {
			startingLogin = false;
		}
		Log.d(TAG, "onResume End");
	}

	/**
	 * Unregisters its own handler before sending the kill broadcast, then uninitializes the app
	 * and resets its context and state to UNKNOWN so the next launch initializes again. Setting
	 * killTheApplication makes the finish below end in the process kill in destroyImpl.
	 */
	private void stopApplication(boolean sendMessage) {

		Log.d(TAG, "stopApplication Entry");
		app = (ApplicationJni) getApplication();
		if ( app != null ) {
			Log.d(TAG, "stopApplication: uninitializing");
			app.removeApplicationWideMessageHandler(TAG);
			if ( sendMessage ) {
				Log.d(TAG, "Sending Kill message to other activities");
				app.sendKillAppMessage();				
			}
			app.uninitialize();
			app.setContext(null);
			app.setAppState(ApplicationJni.AppStates.UNKNOWN);
		}
		killTheApplication = true;
		unbindServiceClient();

		Log.d(TAG, "stopApplication: Going to kill the service now!");
		
		if( isServiceRunning() ) {
			stopServiceClient();
		}
		
		Log.d(TAG, "stopApplication: MibevoClient service is gone!");
		deleteServiceClient();
		
		finish();
		
		Log.d(TAG, "stopApplication Exit");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		boolean	finishThisActivity = false;
		Log.d(TAG, "onActivityResult Begin");
		
		app = (ApplicationJni) getApplication();
		
		// Results other than the EULA's are ignored while the app is still UNKNOWN or
		// INITIALIZING.
		if( (requestCode != EULA_DISPLAY) && 
				( app.getAppState() == ApplicationJni.AppStates.UNKNOWN || 
					app.getAppState() == ApplicationJni.AppStates.INITIALIZING ) ) {
			// only process if we are not starting up
			return;
		}
		
		switch (requestCode) {
			case NORMAL_LOGIN:
				Log.d(TAG, "onActivityResult result for Normal Login");
				if (app != null)
					app.normalActive = false;
				break;

			case GUESTLINK_LOGIN:
				Log.d(TAG, "onActivityResult result for Guest Link");
				if (app != null)
					app.guestLinkActive = false;
				break;

			// An accepted EULA starts initialization and keeps this activity on the splash screen;
			// a declined one falls through to the result-code handling below.
			case EULA_DISPLAY:
				if (EULA.accepted(this)) {
					eulaAgreed = true;
					initApplicationObject();
					return;
				}
				break;

			default:
				return;
		}

		// A kill result shuts the app down only when neither login flow is still active; otherwise
		// the task goes to the back and only this activity finishes. Every other result code
		// finishes this activity.
		if( resultCode == MessageIDs.ACTIVITYRESULT_KILLAPPLICATION ) {
			Log.d(TAG, "got kill application");
			
			if( app != null ) {
				
				if((app.guestLinkActive == false) && (app.normalActive == false ) ) {
					Log.d(TAG, "stopping Application");
					stopApplication(true);
				} else {
					Log.d(TAG, "NOT stopping Application");
					this.moveTaskToBack(true);
					finishThisActivity = true;
				}
				
			} else {
				Log.d(TAG, "stopping Application");
				stopApplication(true);
			}
		} else {
			finishThisActivity = true;
		}
		
		// Setting this after stopApplication does not cancel the shutdown, because stopApplication
		// has already set killTheApplication, which destroyImpl reads.
		gracefulFinish = true;
		if (finishThisActivity) {
			Log.e(TAG, "onActivityResult - graceful finish");
			finish();
		}
		Log.d(TAG, "onActivityResult End");
	}

	// handle any messages that were sent to us here.
	final Handler	message_handler	= new Handler() {
										@Override
										public void handleMessage(Message msg) {
											switch (msg.what) {
												case MessageIDs.APPLICATION_STATE:
													if ((ApplicationJni.AppStates) msg.obj == ApplicationJni.AppStates.INITIALIZING) {
													} else if ((ApplicationJni.AppStates) msg.obj == ApplicationJni.AppStates.INIT_FAILED) {
														removeCurrentDialog();
														handleApplicationFailed();
													} else if ((ApplicationJni.AppStates) msg.obj == ApplicationJni.AppStates.RUNNING) {
														removeCurrentDialog();
														if (eulaAgreed && (logoSplashBouncingActive == false))
															startLogin();
													}

													break;

												case MessageIDs.KILL_APPLICATION:
													Log.d(TAG, "got kill application message");
													stopApplication( false );
													break;
												default:
													break;
											}

										}
										
									};

	/**
	 * Picks the message from the failure kind, with a general message for any other kind, and
	 * shows the exit dialog; the service is stopped only if this launch found it not running.
	 */
	protected void handleApplicationFailed() {
        if ( app != null ) {
            if( (app.getAppStateFailure()== ApplicationJni.AppStateFailures.INIT_FAILED) ) {
                setDialogMessage(getString(R.string.message_error_initfailure));
            } else if ( (app.getAppStateFailure() == ApplicationJni.AppStateFailures.NETWORK_UNAVAILABLE) ) {
                setDialogMessage(getString(R.string.message_error_networkunavailable));
            } else {
                setDialogMessage(getString(R.string.message_error_generalfailure));            
            }
        }

        // application failure dialog
        displayDialog(MessageIDs.DIALOGID_EXIT);

        if ( !serviceAlreadyRunning ) {
            unbindServiceClient();
            stopServiceClient();
        }
	}

	public void setDialogMessage(String msg) {
		dialogMessage = msg;
	}

	public String getDialogMessage() {
		return dialogMessage;
	}

	/**
	 * Only the initializing progress is actually dismissed; for any other id only the tracked id
	 * is reset, so an exit dialog that is already showing stays on screen.
	 */
	private void removeCurrentDialog() {
		Log.d(TAG, "removeCurrentDialog Begin");

		if (currentDialog == MessageIDs.NO_DIALOG) {
			return;
		}
		
		Log.d(TAG, "removeCurrentDialog: currentDialog=" + currentDialog);
		
		if(currentDialog == MessageIDs.DIALOGID_INITIALIZING) {
			dismissInitializingProgress();
		} 
		
		currentDialog = MessageIDs.NO_DIALOG;

		Log.d(TAG, "removeCurrentDialog End");
	}

	/**
	 * Showing the dialog that is already tracked does nothing. Any id other than
	 * DIALOGID_INITIALIZING builds the exit dialog from dialogMessage, and both its button and a
	 * cancel shut the app down through stopApplication.
	 */
	private void displayDialog(int dialogId) {
		Log.d(TAG, "displayDialog Begin");
		
		
		if (currentDialog == dialogId) {
			return;
		}

		if (currentDialog != MessageIDs.NO_DIALOG) {
			if( currentDialog == MessageIDs.DIALOGID_INITIALIZING) {
				dismissInitializingProgress();
			} else {
				removeCurrentDialog();
			}
		}

		currentDialog = dialogId;

		switch (dialogId) {
			case MessageIDs.DIALOGID_INITIALIZING:
				showInitializingProgress();
				break;
			default:
                final CustomDialog dialog = new CustomDialog(this);
		        dialog.setMessage(getDialogMessage());
				dialog.setTitle(R.string.app_name);
				dialog.setPositiveButton(R.string.general_exit_button, new CustomDialogBase.OnClickListener() {							
					@Override
					public void onClick() {
						stopApplication( false );
					}
				});
				dialog.setCancelable(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						stopApplication( false );
					}
				});
				dialog.show();
				break;
		}

		Log.d(TAG, "displayDialog End");
	}
	
    /**
     * Set only by showInitializingProgress and not cleared by dismissInitializingProgress.
     */
    CustomProgress progress = null;

    @SuppressWarnings("deprecation")
    protected void showInitializingProgress() {
        // Records the id itself, so a direct caller keeps currentDialog consistent with what is on
        // screen.
        currentDialog = MessageIDs.DIALOGID_INITIALIZING;
        progress = new CustomProgress(this, R.string.login_initializing);
        progress.show();
    }

    protected void dismissInitializingProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

}
