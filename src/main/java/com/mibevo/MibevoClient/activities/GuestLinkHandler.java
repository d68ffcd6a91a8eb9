/*
 * An Android activity that takes a guest-link URI from its intent and either joins the linked room
 * with the current portal login or shows a display-name form and logs in as a guest. onCreate
 * registers guestlink_message_handler with the application and builds the layout, and the first
 * onResume runs setupExternalLinkActivity. That method converts older links, picks one of the two
 * paths and wires the Login button to joinListener. Join failures come back as messages to the
 * handler, which shows an error for each fault code; a wrong-PIN fault opens the PinDialog, whose
 * OK runs joinListener again with the entered PIN. The flags startConference, pinClick,
 * firstTimeWeAskForPin and startSettings are shared between these callbacks and the lifecycle
 * methods, and startConference is also kept across recreation in the saved instance state.
 */
package com.mibevo.MibevoClient.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ActivityFactoryImpl;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.PinDialog;
import com.mibevo.MibevoClient.service.ServiceClient;
import com.mibevo.MibevoClient.service.MibevoClientService;
import com.mibevo.MibevoClient.settings.Settings;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/**
 * Implements PinDialog.Callback so the PIN popup built in onCreate, and rebuilt in
 * onConfigurationChanged, reports OK and Cancel back to this activity.
 */
public class GuestLinkHandler extends LoginProcessing implements PinDialog.Callback {
    /**
     * TAG is used for log lines and also as the key passed to addApplicationWideMessageHandler and
     * exitApplication.
     */
    protected static final String TAG = "ExternalLinkHandler";
    // preference related info
    private static final String PREFERENCES_GUESTLINK = "guestlink";
    /**
     * Used in two roles: as the preference key for the saved name and as the link's query
     * parameter that supplies a guest name.
     */
    private static final String PREFERENCES_GUESTNAME = "guestname";
    /**
     * verifyDisplaynameInput rejects names shorter than this; with a value of 1 only an empty
     * string is refused, because the length is taken before any trimming.
     */
    private static final int   MIN_DISPLAY_NAME_LEN = 1;

    /**
     * Fault codes arrive as msg.arg1 of OPEN_GUESTLINK_FAILED and are switched on in
     * handleGuestLinkFailed.
     */
    public static final int MIBEVO_CLIENT_PRIVATE_FAULT_NONE                    = 0;
    public static final int MIBEVO_CLIENT_PRIVATE_FAULT_INVALID_ARGUMENT        = 1;
    public static final int MIBEVO_CLIENT_PRIVATE_FAULT_NOT_LICENSED            = 2;
    public static final int MIBEVO_CLIENT_PRIVATE_FAULT_GENERAL                 = 3;
    public static final int MIBEVO_CLIENT_PRIVATE_FAULT_CONFERENCE_LOCKED       = 4;
    public static final int MIBEVO_CLIENT_PRIVATE_FAULT_LICENSE_EXPIRED         = 5;
    public static final int MIBEVO_CLIENT_PRIVATE_FAULT_WRONG_PIN               = 6;
    public static final int MIBEVO_CLIENT_PRIVATE_FAULT_RESOURCES_NOT_AVAILABLE = 7;	
    public static final int MIBEVO_CLIENT_PRIVATE_FAULT_ACCESS_RESTRICTED       = 8;

    /**
     * Last fault code passed to handleGuestLinkFailed, stored even when the code matched no case.
     */
    int errorCode;
    LinearLayout userClearLayout;
    EditText userTextView;

    /**
     * Link being processed. setupExternalLinkActivity sets it, and keeps the earlier value when a
     * later intent has no data; handleJoinRoomButton and handleSSLCertFailure read it directly.
     */
    Uri    externalLinkURI            = null;
    /**
     * Lets onResume run setupExternalLinkActivity only on the first resume; every later resume
     * takes the cancel-or-exit branch.
     */
    private boolean        ranOnce              = false;
    /**
     * Set once a join has been started. onPause then ends the activity with
     * ACTIVITYRESULT_GUESTLINKPROCESSED, and setActivity4LinkLoginAndJoin will not start its
     * automatic join a second time.
     */
    private boolean        startConference      = false;
    /**
     * Raised when the settings screen is opened, so the next onResume clears it and keeps this
     * activity instead of exiting.
     */
    private boolean        startSettings        = false;

    /**
     * Value stored in currentDialog while the PIN popup is showing after a wrong-PIN fault.
     */
    static final int PIN = 105;
    private PinDialog pinDialog;
    /**
     * Empty until the PIN dialog's OK stores a value; both join calls pass it along, and a
     * wrong-PIN fault resets it to empty so the popup opens blank.
     */
    String currentPin = "";
    /**
     * Passed to showPopUp. A join the user starts sets it to true, and the first wrong-PIN popup
     * sets it to false, so each later popup in the same attempt gets false.
     */
    boolean firstTimeWeAskForPin = true;
	/**
	 * Copy of firstTimeWeAskForPin taken when the popup is shown; onConfigurationChanged passes it
	 * when it rebuilds the popup.
	 */
	boolean savePinStatusForRotation = true;
    OrientationEventListener     myOrientationEventListener;
    
    /**
     * True only while PinDialogOkay is calling joinListener, so the listener can tell a PIN retry
     * from a fresh button press.
     */
    boolean pinClick = false;
    /**
     * Null until setupExternalLinkActivity wires one of the two join paths; PinDialogOkay calls
     * whichever listener is current.
     */
    View.OnClickListener           joinListener                = null;
    /**
     * Checked at the start of destroyImpl so that its steps are skipped when it is set.
     */
    private boolean destroyProcessed     = false;

    /**
     * Called when the user confirms the PIN dialog. Stores the entered PIN and
     * re-runs the join through the current join listener.
     */
    @Override
        public void PinDialogOkay(Object theDialog, String pin) {
        // currentPin is stored before the listener runs because both join paths read it. With
        // pinClick raised, the listener leaves firstTimeWeAskForPin false, so a second wrong PIN
        // shows the retry form of the popup.
        currentPin = pin;
        pinClick = true;
        joinListener.onClick(null);
        pinClick = false;
    }

    /**
     * Cancelling the PIN popup changes no state and starts no further join attempt.
     */
    @Override
        public void PinDialogCancel() {
    }

    /**
     * Function LoginSuccessful
     * 	
     * Not used by this activity.
     */
    @Override
        public void LoginSuccessful() {
	}

    /**
     * Handles guest link messages posted by the application.
     */
    final Handler guestlink_message_handler = new Handler() {
            // The Handler is built with its no-argument constructor while the activity is
            // constructed on the main thread, so messages run on the main looper and can touch
            // views and dialogs.
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // arg1 holds the fault code. After the error is shown, closeActivity may stop the
                // service and clears guestLinkActive, but it does not finish the activity, so the
                // dialog or PIN popup stays on screen.
                case MessageIDs.OPEN_GUESTLINK_FAILED: {
                        handleGuestLinkFailed(msg.arg1);
                        Log.d(TAG, "guestlink_message_handler - OPEN_GUESTLINK_FAILED!");
                        GuestLinkHandler.this.closeActivity();
                        break;
                    }


                // The title falls back to the portal dialog title unless the bundle carries a
                // "header" key; the body text comes from "message".
                case MessageIDs.SHOW_MESSAGE_BOX: {
                        Bundle appmsgbundle = msg.getData();
                         
                        if (null != appmsgbundle) { 
                            String title = getString(R.string.portaldialog_messagetitle);
                            if (true == appmsgbundle.containsKey("header")) {
                                title = appmsgbundle.getString("header");
                            }
                            String messageText = appmsgbundle.getString("message");
                            showMessage(title, messageText);
                        }
                        break;
                    }
                
                // Swaps the JOINING dialog, if it is the current one, for the blocking PROGRESS
                // dialog.
                case MessageIDs.JOIN_PROGRESS_NOTIFICATION: {
                        Log.d(TAG, "guestlink_message_handler - JOIN_PROGRESS_NOTIFICATION!");
                        if (currentDialog == MessageIDs.JOINING) {
                            removeCurrentDialog(MessageIDs.JOINING);
                        }
                        /* Open a progress dialog to block the GUI until the join proceeds. */
                        showDialog(MessageIDs.PROGRESS);
                        break;
                    }
                // Ends the activity with ACTIVITYRESULT_WASKILLED rather than the KILLAPPLICATION
                // result used elsewhere.
                case MessageIDs.KILL_APPLICATION:

                    Log.d(TAG,"got kill application message");

                    GuestLinkHandler.this.exitApplication(TAG, MessageIDs.ACTIVITYRESULT_WASKILLED);
                    break; 
                default:
                    break;
                }
            }

            /**
             * handleGuestLinkFailed
             * 	
             * General Description:
             * Present the errors to the user depending on the possible private fault codes returned by
             * the GuestLink implementation. Unknown codes show nothing.
             * 
             * @param : errorCode - Error Code received when trying to connect.
             * @return: 
             */
            private void handleGuestLinkFailed(int errorCode) {
                ApplicationJni                app    = (ApplicationJni) GuestLinkHandler.this.getApplication();

                // Codes 0 to 3 share one generic dialog. Expired license, locked room, unavailable
                // resources and restricted access each send a resource string through
                // applicationJniMessageOutMsgCallback. Every known case first removes the current
                // dialog, which is normally JOINING or PROGRESS.
                switch (errorCode) {
                case MIBEVO_CLIENT_PRIVATE_FAULT_GENERAL:
                case MIBEVO_CLIENT_PRIVATE_FAULT_NONE:
                case MIBEVO_CLIENT_PRIVATE_FAULT_INVALID_ARGUMENT:
                case MIBEVO_CLIENT_PRIVATE_FAULT_NOT_LICENSED:  // treat MIBEVO_CLIENT_PRIVATE_FAULT_NOT_LICENSED as generic.
                    removeCurrentDialog();
                    showDialog(2702);  
                    break;
                case MIBEVO_CLIENT_PRIVATE_FAULT_LICENSE_EXPIRED:
                    removeCurrentDialog();
                    Resources res = getResources();
                    app.applicationJniMessageOutMsgCallback(res.getString(R.string.message_error_licenseexpired));
                    break;
                case MIBEVO_CLIENT_PRIVATE_FAULT_CONFERENCE_LOCKED:
                    removeCurrentDialog();
                    Resources resc = getResources();
                    app.applicationJniMessageOutMsgCallback(resc.getString(R.string.message_join_error_roomlocked));
                    break;
                // Trace: a button press sets firstTimeWeAskForPin to true, so the first fault
                // shows the popup with true and then stores false. OK on the popup joins again
                // with pinClick set, and a second fault shows the popup with false.
                case MIBEVO_CLIENT_PRIVATE_FAULT_WRONG_PIN:
                    removeCurrentDialog();
                    currentDialog = PIN;
                    savePinStatusForRotation = firstTimeWeAskForPin;
                    currentPin = "";
                    pinDialog.showPopUp(null, currentPin ,firstTimeWeAskForPin);
                    firstTimeWeAskForPin = false;
                    break;
				case MIBEVO_CLIENT_PRIVATE_FAULT_RESOURCES_NOT_AVAILABLE:
                    removeCurrentDialog();
					Resources res2 = getResources();
                    app.applicationJniMessageOutMsgCallback(res2.getString(R.string.resources_not_available));
					break;
				case MIBEVO_CLIENT_PRIVATE_FAULT_ACCESS_RESTRICTED:
                    removeCurrentDialog();					
                    Resources res3 = getResources();
                    app.applicationJniMessageOutMsgCallback(res3.getString(R.string.mobile_device_access_restricted));
                    break;
                default:
                    break;
				}
                // Unknown codes show nothing but are still recorded here.
                GuestLinkHandler.this.errorCode = errorCode;
            }
        };


    /**
     * onDestroy
     * @param : NONE
     * @return: NONE
     */
    @Override
        protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy Begin");
        // Stops the application from routing guest-link callbacks to this handler once the
        // activity is gone.
        ApplicationJni.setGuestLinkHandle(null);

        // destroyImpl runs only when the activity is really finishing, not when it is torn down to
        // be recreated.
        if (this.isFinishing()) {
            destroyImpl();
        }

        Log.d(TAG, "onDestroy End");
    }

    @Override
        protected void onNewIntent(Intent intent){
        // setupExternalLinkActivity reads getIntent, so replacing the stored intent lets later
        // setup calls, such as the one in onConfigurationChanged, see the newest link.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Destroy everything needed for termination.
     *
     * @param
     * @return
     */
    private void destroyImpl() {
        // don't do destroy steps more than once.
        if (destroyProcessed) {
            return;
        }
        Log.d(TAG, "destroyImpl Begin");
	
        // The PIN popup is dismissed only if it is currently showing.
        if (pinDialog != null && pinDialog.isActive) {
            pinDialog.destroy();
        }

        // exit activity.
        //
        if (!this.isFinishing()) {
            this.exitApplication(TAG, MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
        }
		
        Log.d(TAG, "destroyImpl End");
    }

    /**
     * onPause
     * @param : NONE
     * @return: NONE
     */
    @Override
        protected void onPause() {
        // The order matters: the progress dialog is removed first, then the join result is
        // reported, and only then does the finishing work run.
        super.onPause();
        Log.d(TAG, "onPause Begin");
    	
        // remove processing dialogs
        if (currentDialog == MessageIDs.PROGRESS) {
            // Removes the progress dialog so it is not left attached while the activity is paused.
            removeDialog(MessageIDs.PROGRESS);
        }
        // Once a join has started, leaving this screen ends the activity with the processed
        // result.
        if (startConference) {
            this.exitApplication(TAG, MessageIDs.ACTIVITYRESULT_GUESTLINKPROCESSED);
        }
        if (this.isFinishing()) {
            destroyImpl();
        }
        // closeActivity runs only when finishing without a started join, so a running conference
        // keeps its service.
        if (!startConference && this.isFinishing()) {
            closeActivity();
        }
        Log.d(TAG, "onPause End");
    }

    /**
     * closeActivity
     * 	
     * Stops the service when not in normal mode and clears the guest link flag.
     * 
     * @return: NONE
     */
    private void closeActivity() {
        Log.d(TAG, "closeActivity Begin");    	
        app = (ApplicationJni) this.getApplication();
        if (app != null) {
            // The service is stopped only outside normal mode and only when it is found running;
            // guestLinkActive is cleared whenever the application is available.
            if (false == app.normalActive) {
            	/*
            	 * If the service is actually found, stop the service.
            	 */
                if (ServiceClient.isServiceRunning(this, MibevoClientService.SERVICE_NAME)) {
                    ServiceClient sc = new ServiceClient(this,MibevoClientService.class,MibevoClientService.SERVICE_NAME);
                    sc.doStopService();   
                }            	        	
            }
            app.guestLinkActive = false;
        }
        Log.d(TAG, "closeActivity End");    	
    }

    /**
     * onResume
     * @param : NONE
     * @return: NONE
     */
    @Override
        protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume Begin");
        // The first resume builds the screen from the link; onConfigurationChanged is the only
        // other caller of this setup.
        if (ranOnce == false) {
            setupExternalLinkActivity();
            ranOnce = true;
        } else {
            Log.d(TAG, "ranOnce already!");
            app = (ApplicationJni)GuestLinkHandler.this.getApplication();
            if (app != null) {
                // A later resume with an active login cancels it outside normal mode. In normal
                // mode it returns to the search screen as the pre-call activity.
                if ( app.checkLoginStatus() ) {
                    // Outside normal mode, wait for a running conference to end
                    // and then cancel the login.
                    Log.d(TAG, "portal activity active");
                    if(!ApplicationJni.normalActive) {
                        // Polls up to 10 times at 500 ms, so the main thread waits at most about 5
                        // seconds. The login is cancelled whether or not the conference has ended
                        // by then.
                        int retries = 10;
                        while (retries-- > 0  && app.NativeConferenceInProgress()) {
                            try {
                                Log.i(TAG, "PAUSED, waiting for conference to end");
                                Thread.sleep(500);
                            } catch (Exception e) {
                                /* IGNORE */
                            }
                        }
                        app.LmiAndroidJniLoginCancel();
                    } else {
						/* Return to the search screen as the pre-call activity. */ 
			
                        app.setCallback(new ActivityFactoryImpl(), Conference.class);
                        app.setCallActivity(ApplicationJni.ActivityType.SEARCH);
					    app.restartPreCallActivity();
                    }
                }

                // Returning from settings only clears the flag; any other later resume ends the
                // activity.
                if (startSettings) {
                    startSettings = false;
                } else {
                    this.exitApplication(TAG, MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
                }
            }
        }

        Log.d(TAG, "onResume End");
    }

    /* Display name of the logged-in user, or empty if there is none. */
    private String getMyEntityDisplayName() {
		// Returns an empty string when there is no application, no login or no entity, so the
		// caller can pass the result straight to setText.
		if (null == app) {
			return "";
		}
		if (false == app.checkLoginStatus()) {
			return "";
		}
		PortalEntity pe  = app.GetMyEntity();
		if (null == pe) {
			return "";
		}
        return pe.getDisplayName();
    }

    /* Link to app screen with login. */
    private void setContentsToLoginAndJoin(Uri externalLinkURI) {
		// The name field is prefilled from the link's guest-name parameter, otherwise from the
		// logged-in user's display name, which is empty when there is none.
		EditText viewUserName = (EditText)findViewById(R.id.UserName);

		viewUserName.setVisibility(View.VISIBLE);
        // The watcher is attached before setText, so the prefill itself runs the check and sets
        // the Login button's state.
        setTextVerificationListener(R.id.UserName);
		String guestname = externalLinkURI.getQueryParameter(PREFERENCES_GUESTNAME);

		if (null != guestname ) {
			viewUserName.setText(guestname);
		} else {
			viewUserName.setText(getMyEntityDisplayName());
		}
	    TextView tv = (TextView) findViewById(R.id.description);	    
		tv.setText(R.string.externallink_dialog_explnation);
		
        /* Add a clear button to the username field. */
        setupClearIcons();
    }

    private void setTextVerificationListener(int editTextId) {
        EditText userNameView = (EditText)findViewById(editTextId);

        // Only afterTextChanged acts; every edit re-checks the whole field.
        userNameView.addTextChangedListener(new TextWatcher() {
                @Override
                public void  afterTextChanged(Editable s) {
                    enableLoginButtonAfterInputVerification();
                }

                @Override
                public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void  onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        
    }

    private void enableLoginButtonAfterInputVerification() {
        EditText userNameView = (EditText)findViewById(R.id.UserName);
        String userName = userNameView.getText().toString();
        int userNameLength = userName.trim().length();
        Button loginButton = (Button)findViewById(R.id.Login);

        // The check trims the text first: "  " disables the button, while " Ann " enables it.
        if (userNameLength > 0) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }
    
    /**
     * setContentsToJoinRoomByLink. with current portal processing.
     *
     * @param none
     */
    private void setContentsToJoinRoomByLink() {
	    EditText et = (EditText)findViewById(R.id.UserName);
	    // INVISIBLE keeps the field's space in the layout. onConfigurationChanged skips fields
	    // that are not VISIBLE, so nothing is captured from it on this path.
	    et.setVisibility(View.INVISIBLE);
	    TextView tv = (TextView) findViewById(R.id.description);
		tv.setText(Html.fromHtml(getString(R.string.externallink_join_dialog_explnation)));
    }

    private void setCancelButtonListener() {
        Button  cancel = (Button)findViewById(R.id.Cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GuestLinkHandler.this.exitApplication(TAG, MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
                }
            });
    }
    
    private void setSettingsButtonListener() {
	    LinearLayout optionsSettings = (LinearLayout) findViewById(R.id.options_settings);
	    // The listener is attached only when the layout contains options_settings.
	    if (optionsSettings != null) {
	    	optionsSettings.setOnClickListener(
	    			new View.OnClickListener() {
	    				public void onClick(View v) {
	    					// The flag is set before startActivity so that the onResume after
	    					// returning from settings keeps this activity. Settings is started
	    					// without a result.
	    					startSettings = true;
	    					Intent in = new Intent(GuestLinkHandler.this, Settings.class);
	    					// don't start current activity for result.
	    					GuestLinkHandler.this.startActivity(in);
	    					// now show the transition animation.
	    					GuestLinkHandler.this.overridePendingTransition(android.R.anim.fade_in,0);
	    				}
	    			}
	    	);
	    }    	
    }
    
    private void startActualLoginAndJoinProcess(Uri externalLinkURI) {

         /* If guest name is provided as query param, use it to join the link. */
         String guestname = externalLinkURI.getQueryParameter(PREFERENCES_GUESTNAME);

		 // A guest name in the link wins; the typed name is validated and saved only when the link
		 // has none.
		 if (null == guestname) {
          EditText et = (EditText)findViewById(R.id.UserName);
          guestname = verifyDisplaynameInput(et.getText().toString());
         
          /*
           * if a "safe" display name exists, write it to preferences.
           */
          if (guestname == null) {
             // An invalid name shows its dialog and returns before the JOINING dialog appears or
             // any join call is made.
             showDialog(MessageIDs.INVALID_GUEST_NAME);
             return;
          }
          // commit writes the name synchronously; setActivity4LinkLoginAndJoin reads it back as
          // the prefill for a later link that carries no name.
          SharedPreferences externalLinkSettings = getSharedPreferences(PREFERENCES_GUESTLINK, MODE_PRIVATE);
          SharedPreferences.Editor editor = externalLinkSettings.edit();
          editor.putString(PREFERENCES_GUESTNAME, guestname);
          editor.commit();
		}
  
          // The cancel message is set and JOINING is shown before the join call, so the dialog is
          // up while the application handles the link.
          String str = getResources().getString(R.string.guest_link_canceled_by_user);
          setLoginCancelMsg(str);
          displayDialog(MessageIDs.JOINING);
  
          // Proxy settings are applied before joining; wvPACScript from setupLayout serves
          // PAC-based setups.
          setWebProxyOSSettings();
          // Use URI to join
          app.handleExternalLink(externalLinkURI, guestname, currentPin);
        
    }

    private void setButtonListeners4LinkLoginAndJoin(final Uri externalLinkURI) {
        Button loginButton = (Button)findViewById(R.id.Login);
        joinListener = new View.OnClickListener() {
                public void onClick(View v) {
                    // A fresh press resets both PIN flags; a retry from PinDialogOkay keeps them
                    // so the popup keeps its retry form.
                    if (false == pinClick) {
                        firstTimeWeAskForPin = true;
			            savePinStatusForRotation = true;
                    }
                    startActualLoginAndJoinProcess(externalLinkURI);
                    startConference = true;
                }
            };
        loginButton.setOnClickListener(joinListener);
        setCancelButtonListener();
    }
    
    private void setActivity4LinkLoginAndJoin(Uri externalLinkURI) {
        // Content and listeners are set up first, so an automatic join below runs with
        // joinListener already in place for a wrong-PIN retry.
        setContentsToLoginAndJoin(externalLinkURI);
        setButtonListeners4LinkLoginAndJoin(externalLinkURI);
	/* If guest name is supplied, just let them join
	 * without login.
	 */
	String guestname = externalLinkURI.getQueryParameter(PREFERENCES_GUESTNAME);

	// With a guest name, the join starts without a button press. The startConference check stops a
	// restored or rotated activity, which runs this setup again, from joining twice.
	if (null != guestname ) {
		/* Supply the pin if one was entered and a re-try is needed. */
		if (!startConference) {
		if (false == pinClick) {
			firstTimeWeAskForPin = true;
            savePinStatusForRotation = true;
		}
		startActualLoginAndJoinProcess(externalLinkURI);  // Use URI to join
		startConference = true;
		}

        /* Take screen focus away from the text field. */
        EditText et = (EditText)findViewById(R.id.UserName);
        
        // Making the field unfocusable keeps the keyboard away while the automatic join runs.
        et.setFocusable(false);		
	} else {
		// Without a guest name, a saved name replaces the display-name prefill, and the cursor is
		// placed after its last character.
		SharedPreferences externalLinkSettings = getSharedPreferences(PREFERENCES_GUESTLINK, MODE_PRIVATE);
		String username = externalLinkSettings.getString(PREFERENCES_GUESTNAME, "");
		if (username != null && !username.isEmpty()) {
			EditText userNameView = (EditText)findViewById(R.id.UserName);
			userNameView.setText(username);
			// set cursor position to end of text.
			userNameView.setSelection(username.length());
             
        }
	}
    }

    private void handleJoinRoomButton() {
         // Same PIN-flag rule as the login path. No name is needed because the existing login is
         // used, and the join runs with the room key from externalLinkURI and currentPin.
         if (false == pinClick) {
            firstTimeWeAskForPin = true;
            savePinStatusForRotation = true;
         }
         String str = getResources().getString(R.string.guest_link_canceled_by_user);
         setLoginCancelMsg(str);
         displayDialog(MessageIDs.JOINING);

         setWebProxyOSSettings();
         app.handleJoinWithRoomKey(externalLinkURI, currentPin);
        
    }
    
    private void setButtonListeners4JoinRoomInCurrentPortal(final Uri externalLinkURI) {
      
       Button loginButton = (Button)findViewById(R.id.Login);
       joinListener =  new View.OnClickListener() {
         public void onClick(View v) {
               handleJoinRoomButton();
         }
       };

       loginButton.setOnClickListener(joinListener);
       setCancelButtonListener();    	
    }
    
    private void setActivity4JoinRoomInCurrentPortal(Uri externalLinkURI) {
    	
       String guestname = externalLinkURI.getQueryParameter(PREFERENCES_GUESTNAME);
         
       // When the link names a guest, the join starts at once, without waiting for the button.
       setContentsToJoinRoomByLink();
       setButtonListeners4JoinRoomInCurrentPortal(externalLinkURI);

       /* If guest name is supplied, just let them join. */
       if (null != guestname ) {
           /* Use URI to join.*/
           handleJoinRoomButton();
       } 
    }
    /*
     * Current logged in portal info.
     *
     */
    private boolean isAlreadyLoggedIn(Uri externalLinkURI) {
        ApplicationJni app = (ApplicationJni)this.getApplication();
        boolean ret = false;

        // A missing application, link, host or portal name counts as not logged in, so the
        // guest-login path is taken.
        if ((app == null) || (externalLinkURI == null)) {
            return false;
        }
        
        if ((externalLinkURI.getHost() == null) 
        		|| (app.getPortalName() == null) )
        	{
        		return false;
        	}

        /* 
         * Use the query parameter(guestname) as the
         * primary way to join if it exists.
         */
        String guestname = externalLinkURI.getQueryParameter(PREFERENCES_GUESTNAME);

        // True only when logged in, the portal name contains the link host ignoring case, and
        // either there is no guest name or it equals the user name ignoring case. Example: portal
        // "Alpha Portal" and host "alpha" become "ALPHA PORTAL" and "ALPHA", which match.
        ret = (app.checkLoginStatus() &&
            app.getPortalName().toUpperCase(Locale.getDefault()).contains(externalLinkURI.getHost().toUpperCase(Locale.getDefault())) &&
               ((null == guestname) || app.getUserName().equalsIgnoreCase(guestname)));
        return ret;
    }

    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate Begin");
        // Set first so it is in place even when onCreate returns early below.
        loggingInDialogID = MessageIDs.JOINING;
        // Restoring the flag stops a recreated activity from repeating an automatic join.
        if (savedInstanceState != null)
            startConference = savedInstanceState.getBoolean("StartConference");
        
        // for direct joined call scenario
        Intent intent = getIntent();
        
        if (intent != null) {
             String actionString = intent.getAction();
            // A "BringToFront" intent returns before the handler is registered and before the
            // layout is built.
            if (actionString != null && actionString.equals("BringToFront")) {
                Log.d(TAG, "onCreate bringing activity to front action");
                return;
            }
            intent.getStringExtra("SchedRoomPIN");
        }
       
        ApplicationJni app = (ApplicationJni)GuestLinkHandler.this.getApplication();
        if (app != null) {
			// The handler is registered under TAG. If a call is already running, the user is sent
			// to Conference with a message and this activity exits; otherwise the handler is also
			// set as the guest-link handle until onDestroy clears it.
			app.addApplicationWideMessageHandler(TAG, guestlink_message_handler);
            if (app.CallInProgress()) {
                Intent intentBack = new Intent(this, Conference.class);
                String message = getResources().getString(R.string.APP_STRINGS_LAL_CALL_ONGOING);
                intentBack.putExtra(Conference.INTENT_MESSAGE,message);
                startActivity(intentBack);
                this.exitApplication(TAG, MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
                return;
            }
            // guest link filtering. that is, send back any guest link callback to here instead of connect/launch requestor.
            ApplicationJni.setGuestLinkHandle(guestlink_message_handler);
		}
        setupLayout();
        // The popup is built after the layout, with currentPin, which is empty on a fresh create.
        pinDialog = new PinDialog(this, this, null, currentPin);
        Log.d(TAG, "onCreate End");
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only startConference is saved; the other flags start again from their defaults.
        super.onSaveInstanceState(outState);
        outState.putBoolean("StartConference", startConference);
    }

    private void setupLayout() {
        // Every view is replaced here, so any lookup by id and any listener must be redone after
        // each call, as onConfigurationChanged does.
        setContentView(R.layout.guestlink);
        /* Add a clear button to the username field. */
        setupEntryAndClear(R.id.UserName,R.id.usernameClearIcon);
        super.setTitle(R.string.externallink_dialog_title);
        
        // WebView used for PAC based proxy setups
        wvPACScript = (WebView)findViewById(R.id.PACWebview);
        // The settings row is wired again on each call because the views are new.
        setSettingsButtonListener();
    }
    /**
     * onConfigurationChanged
     * 	
     * General Description:
     * Save original contents, regenerate all layout views, and repopulate as necessary. 
     * This method is necessary if the activity class has opted to handle configChanges.
     * This should try to maintain as much of the Activity state as possible.
     * 
     * @param : Passed by a system thread
     * @return: 
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
              
        // -1 means no selection was captured, which happens when the name field is missing or not
        // visible.
        int selectionFrom = -1, selectionTo = -1;
        boolean nameEntryPreviouslyHadFocus = false;
        String originalName = null;


        /* User name processing. */

            EditText nameEntry = (EditText)findViewById(R.id.UserName);
            // Text, selection and focus are taken before setupLayout throws away the old views.
            if ((null != nameEntry) && (nameEntry.getVisibility()) == View.VISIBLE) {
                originalName = nameEntry.getText().toString();   // Capture contents

                selectionFrom = nameEntry.getSelectionStart();
                selectionTo = nameEntry.getSelectionEnd();
                nameEntryPreviouslyHadFocus = nameEntry.isFocused();
            } 

        // setupExternalLinkActivity may refill the field from the link or from preferences, so the
        // captured values are applied after it.
        setupLayout();
        setupExternalLinkActivity();             
         
        if (null != originalName) {
                nameEntry = (EditText)findViewById(R.id.UserName);
                if ((null != nameEntry) && (nameEntry.getVisibility()) == View.VISIBLE) {
                    nameEntry.setText(originalName);  // Apply contents.
                    /* If the relocated view had focus, set focus back and re-apply cursor position */
                    if (nameEntryPreviouslyHadFocus) {
                        nameEntry.requestFocus();
                    } 
                    // Example: a selection from 2 to 5 is restored as the range (2, 5), while 4 to
                    // 4 puts only the cursor at 4. The button check and the clear icon then run on
                    // the restored text.
                    if (-1 != selectionFrom) {
                        if (selectionFrom == selectionTo) {
                        	nameEntry.setSelection(selectionFrom);
                        } else {
                        	nameEntry.setSelection(selectionFrom, selectionTo);
                        }
                    } 

                    /* As we enter the text.  Need to set the visibility state of the login button.
                       Method depends on view already having the contents set before being invoked. */
                    enableLoginButtonAfterInputVerification();
                    
                    /* Add a clear button to the username field. */
                    setupClearIcons();
                 } 


        }
        
        // The popup is rebuilt with the PIN typed so far and savePinStatusForRotation, so it keeps
        // its first-time or retry form.
        if (pinDialog.isActive) {
            String originalPin = pinDialog.getPin();
            pinDialog.destroy();
	    pinDialog = new PinDialog(this, this, null, originalPin);
            pinDialog.showPopUp(null, originalPin, savePinStatusForRotation);
        }
    }

    @Override
        public void onBackPressed() {
        // Reports ACTIVITYRESULT_KILLAPPLICATION before the default back handling runs.
        this.exitApplication(TAG,MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
        super.onBackPressed();
    }
    
    public Uri configureGuestLinkToOldVersion(Uri uri) {
        // A link that already has a "key" query parameter is returned as it is, and so is a null
        // link.
        URL url = null;
        Uri ret = null;
        /*
         * Check if we might have an OLD style link for conversion.
         * Without a key specified, we assume this URL is from the older version.
         */
        if (null != uri && null == uri.getQueryParameter("key")) {
                    // Convert old code.
                    try {
                        String fullPath = null;
                        String   fullUriString = uri.toString();
                        String    key = fullUriString.substring(fullUriString.indexOf("join/") + "join/".length());
                        fullPath = "/flex.html?roomdirect.html&key=" + key;
                        // URL(scheme, host, file) uses the default port, so any port in the old
                        // link is dropped. A scheme that java.net.URL does not know raises
                        // MalformedURLException.
                        url = new URL(uri.getScheme(), uri.getHost(), fullPath);
                        ret = Uri.parse(url.toURI().toString());
                    }
                    catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    }
                    catch (URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                    // On either exception the result is null, which setupExternalLinkActivity
                    // treats like missing link data.
                    return ret;
        }
        return uri;
    }

    private void setupExternalLinkActivity() {
        Log.d(TAG, "setupExternalLinkActivity Begin");
        Intent intent = this.getIntent();

        if (null != intent) {
            Uri processUri = configureGuestLinkToOldVersion(intent.getData());

            // A null result keeps any earlier externalLinkURI, for example when setup runs again
            // after a new intent without data; the activity exits only when no link was ever set.
            if  (null != processUri) {
                externalLinkURI = processUri;
                Log.d(TAG, "URI=" + processUri.toString());
            } else if (null == externalLinkURI) {
                Log.e(TAG, "setupExternalLinkActivity called with no external Link URI data. closing guest link activity.");
                this.exitApplication(TAG,MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
                return;
            }

            // Chooses between joining with the current login and the guest login-and-join form.
            if (isAlreadyLoggedIn(externalLinkURI)) {
                setActivity4JoinRoomInCurrentPortal(externalLinkURI); // Use URI for joining.
            } else {
                setActivity4LinkLoginAndJoin(externalLinkURI); // Use URI for login and joining.
            }

        } else {
            this.exitApplication(TAG,MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
        }
    	
        Log.d(TAG, "setupExternalLinkActivity End");
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {

        // Each built dialog records itself in currentDialog. INVALID_GUEST_NAME and
        // GUEST_LINK_ERROR are simple OK alerts.
        switch (id) {
        case MessageIDs.INVALID_GUEST_NAME: {
                currentDialog = MessageIDs.INVALID_GUEST_NAME;
                CustomDialog	alert = new CustomDialog(this);
                alert.setMessage(R.string.invalid_guest_name_error);
                alert.setTitle(R.string.app_name);
                alert.setPositiveButton(R.string.general_ok_button,null);
                return alert;
            }
        case MessageIDs.GUEST_LINK_ERROR: {
                currentDialog = MessageIDs.GUEST_LINK_ERROR;
                CustomDialog	alert = new CustomDialog(this);
                alert.setMessage(R.string.guest_link_error);
                alert.setTitle(R.string.app_name);
                alert.setPositiveButton(R.string.general_ok_button,null);
                return alert;
            }
        case MessageIDs.PROGRESS: {
                // A second PROGRESS request while one is current returns null. Otherwise the id is
                // recorded and the dialog is built by the parent class.
                if (currentDialog == MessageIDs.PROGRESS) {
                    return null;
                }
                currentDialog = MessageIDs.PROGRESS;
                break;
            }
        }
        return super.onCreateDialog(id);
    }

    private String verifyDisplaynameInput(String inputName) {
        // Returns null for an empty name, otherwise the same string unchanged.
        if (inputName.length() < MIN_DISPLAY_NAME_LEN) {
            return null;
        }
        return inputName;
    }

    @Override
    public void handleSSLCertFailure(final String serverAddr) {
        final String hostname = externalLinkURI.getHost();
        final String key = externalLinkURI.getQueryParameter("key");
        // The title quotes the link host, and the message shows the server address passed in.
        String promptTitle = " \"" + hostname + "\"";
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(serverAddr).
            setTitle(promptTitle).
            setIcon(R.drawable.mibevo_dialog).
            setCancelable(false).
            setPositiveButton(getResources().getString(R.string.yes), 
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int id) {  
                                      // Example: host "h" and key "k" give the certificate key
                                      // "h/services/;k".
                                      String certKey = hostname + "/services/" + ";" + key;
                                      
                                      app.LmiAndroidJniSetAcceptPortalCertFailure(certKey);
                                   
                            /* Start guest path again after accepting cert. */
                            startActualLoginAndJoinProcess(externalLinkURI);  
                            // After the certificate is accepted, the guest login path starts again
                            // from the top, and startConference marks the join as started; No ends
                            // the activity.
                            startConference = true;
                            
                                  }
                              }).
            setNegativeButton(getResources().getString(R.string.no), 
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int id) {  
                                      exitApplication(TAG, MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
                                  }
                              });

        AlertDialog alert = builder.create();
        // The dialog cannot be dismissed by Back or by an outside touch, so the user must choose
        // Yes or No.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @Override
	protected void setupClearIcons() {
      // After the parent class's setup, the clear icon is attached to the UserName field; callers
      // run this after the field's text is set.
      super.setupClearIcons();
      setupTextAndClearIconGUI((EditText)findViewById(R.id.UserName) ,(LinearLayout)findViewById(R.id.usernameClearIcon));
    } 

}
