/*
 * Base activity for the login screens that turns login events from the application object into
 * dialog changes and subclass callbacks. onResume registers message_handler and webproxy_handler
 * with the application. onPause always drops the proxy handler, and drops the login handler too
 * when finishing. Dialog state lives in the static currentDialog, which every instance shares, and
 * all showing and hiding goes through displayDialog and removeCurrentDialog so that value matches
 * what is on screen. Subclasses pair text fields with clear buttons through setupEntryAndClear and
 * redraw them in their setupClearIcons override, which can call setupTextAndClearIconGUI for each
 * field.
 */
package com.mibevo.MibevoClient.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.CustomDialogBase;
import com.mibevo.MibevoClient.gui.CustomProgress;
import com.mibevo.MibevoClient.webproxy.WebProxy;
import com.mibevo.MibevoClient.webproxy.WebProxyAuth;
import com.mibevo.MibevoClient.webproxy.WebProxyEntity;

/** Common code for the login activities.
 *  The empty methods here are meant to be overridden by the subclasses.
 */
public class LoginProcessing extends ActivityWithOptions implements WebProxyAuth.Callback { 

    private static final String TAG = "LoginProcessing";

    /** The application */
    protected ApplicationJni app;
    protected boolean configChangeInProcess = false;

    /** ID of the dialog currently shown, MessageIDs.NO_DIALOG if none */
    protected static int currentDialog = MessageIDs.NO_DIALOG;
    
    /** holds a message to be displayed when a new dialog is displayed */
    private String dialogMessage = null;

    /** user readable message text to display when login was canceled by user action */
    private String loginCancelMsg = null;
    
    /** ID of the dialog shown while a login is in progress */
	protected int loggingInDialogID = MessageIDs.CONNECTING;
	
    /**
     * Proxy login popup created by getWebProxyAuthentication.
     */
    private WebProxyAuth webProxyAuthentication = null;
    /**
     * True from the moment the proxy popup is shown until WebPortalAuthOkay or WebPortalAuthCancel
     * runs; it is saved and restored across recreation.
     */
    private boolean webProxyAuthVisible = false;

    /**
     * WebView that webproxy_handler applies the PAC proxy to; it stays null unless a subclass
     * assigns it.
     */
    protected WebView wvPACScript = null;

	public String getLoginCancelMsg() { return loginCancelMsg; }

	public void setLoginCancelMsg(String loginCancelMsg) {
		this.loginCancelMsg = loginCancelMsg;
	}

	public String getDialogMessage() {
		return dialogMessage;
	}

	public void setDialogMessage(String dialogMessage) {
		this.dialogMessage = dialogMessage;
	}


	/**
	 * This virtual function is invoked if the login failed
	 */
    public void LoginFailed() {}
    
	/**
	 * This virtual function is invoked if the login succeeded
	 */
    public void LoginSuccessful() {}

	/**
	 * Tears down whatever currentDialog names, using the same route displayDialog used to show it,
	 * then resets to NO_DIALOG; it does nothing when no dialog is current.
	 */
	protected void removeCurrentDialog() {
		if (currentDialog != MessageIDs.NO_DIALOG) {
			switch (currentDialog) {
			case MessageIDs.CONNECTING: // logging in progress
			case MessageIDs.JOINING: // connecting to portal progress
				dismissConnectingProgress();
		        break;
		        
		    case MessageIDs.INVALID_PORTALADDRESS:
		    	dismissInvalidPortalDialog();
		        break;
		        
		    default:
		    	// Dialogs shown through showDialog are managed by the activity, so removeDialog
		    	// both dismisses them and drops the cached instance.
		    	removeDialog(currentDialog);
    		break;
			}
			
    		currentDialog = MessageIDs.NO_DIALOG;
		}
	}
	
	/**
	 * If the passed in dialogID is the current dialog, dismiss it
	 * @param dialogID
	 */
	protected void removeCurrentDialog(int dialogID) {
		// Lets a dialog's own button or cancel handler clear the state only while it is still the
		// current dialog, so a newer dialog is not torn down.
		if (currentDialog == dialogID) {
			removeCurrentDialog();
		}
	}

	/**
	 * Passing the ID already shown does nothing. Any other ID first tears down the current dialog,
	 * and NO_DIALOG only removes it. IDs 109/111 and 10004 use their own dialogs; every other ID
	 * goes through showDialog and onCreateDialog.
	 */
	protected void displayDialog(int dialogId) {
		if (currentDialog != dialogId) // Do not display the same dialog
		{
			removeCurrentDialog();
			// Set before showing, so a dialog created now, including one created through
			// onCreateDialog, is recorded under the new ID.
			currentDialog = dialogId;
		
			if (currentDialog != MessageIDs.NO_DIALOG) {
				switch (currentDialog) {
				case MessageIDs.CONNECTING:
				case MessageIDs.JOINING:
					showConnectingProgress(dialogId == MessageIDs.JOINING);
					break;
		
				case MessageIDs.INVALID_PORTALADDRESS:
					showInvalidPortalDialog();
					break;
					
				default:
					showDialog(currentDialog);
					break;
				}
			}
		}
	}
	
	/**
	 * Held so dismissInvalidPortalDialog can close it; null when not shown.
	 */
	CustomDialog invalidPortalDialog = null;
	
	private void showInvalidPortalDialog() {
		currentDialog = MessageIDs.INVALID_PORTALADDRESS;
		
		invalidPortalDialog = new CustomDialog(this);
    	invalidPortalDialog.setMessage(R.string.login_invalid_portal);
    	invalidPortalDialog.setTitle(R.string.app_name);
    	invalidPortalDialog.setPositiveButton(R.string.general_ok_button, new CustomDialogBase.OnClickListener() {
			@Override
			public void onClick() {
				// Goes through removeCurrentDialog, which clears currentDialog and calls
				// dismissInvalidPortalDialog, instead of only dismissing the dialog.
				removeCurrentDialog(MessageIDs.INVALID_PORTALADDRESS);
			}
    	});
    	
    	invalidPortalDialog.show();
	}

	private void dismissInvalidPortalDialog() {
		if (invalidPortalDialog != null) {
			invalidPortalDialog.dismiss();
			invalidPortalDialog = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    // A non-null dialog from the base class is recorded as current, so currentDialog also
	    // tracks dialogs created outside displayDialog.
	    Dialog dialog = super.onCreateDialog(id);
        
        if (dialog != null) {
        	currentDialog = id;
        }
	
		return dialog;
	}
	
	/**
	 * Progress dialog for CONNECTING and JOINING; null when not shown.
	 */
	CustomProgress progress = null;
	
	private void showConnectingProgress(boolean bLogin) {
		
		// displayDialog passes true for JOINING, which gives the portal-connecting text, and false
		// for CONNECTING, which gives the logging-in text.
		int msgID = bLogin ? R.string.portaldialog_connecting : R.string.login_loggingin;
		progress = new CustomProgress(this, getString(msgID));
		// Cancelable, so a back press reaches the cancel listener below and aborts the login.
		progress.setCancelable(true);

		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancels the native login and reports a logout that carries loginCancelMsg, set
				// earlier through setLoginCancelMsg.
				app.LmiAndroidJniLoginCancel();
				app.applicationJniLoggedOut(loginCancelMsg);
				
				if (progress != null) {
					progress.setOnDismissListener(null);
				}

				// Clears the state when either progress dialog (109 or 111) is current.
				removeCurrentDialog(MessageIDs.CONNECTING);
				removeCurrentDialog(MessageIDs.JOINING);
			}
		});
		
		progress.show();
	}

	private void dismissConnectingProgress() {
		// Does nothing when no progress dialog exists; the field is nulled so the next show
		// creates a fresh dialog.
		if (progress != null) {
			progress.setOnDismissListener(null);
			progress.dismiss();
			progress = null;
		}
	}


	/**
	 * Registered in onResume as the application's proxy-update handler; an UPDATE message carries
	 * the PAC URL as msg.obj.
	 */
	final Handler webproxy_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MessageIDs.UPDATE:
				// for retrieving the PAC file
				setWebProxy(wvPACScript, (String) msg.obj);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Login events from the application arrive here while the activity is resumed. Failure and
	 * success close only a progress-style dialog (PROGRESS, CONNECTING or JOINING), so any other
	 * dialog stays up, and then hand off to the LoginFailed or LoginSuccessful override.
	 */
	private final Handler message_handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage=" + msg.what);
			
			switch (msg.what) {
			// Any dialog is closed first, and the message text in msg.obj goes to
			// handleSSLCertFailure, which does nothing in this class.
			case MessageIDs.SSLCACERT_FAILED:
				removeCurrentDialog();
				handleSSLCertFailure((String) msg.obj);
				break;

			case MessageIDs.LOGGED_OUT:
			case MessageIDs.LOGIN_INCORRECT:
			case MessageIDs.LOGIN_FAILED:
				if ((currentDialog == MessageIDs.PROGRESS)
					|| (currentDialog == MessageIDs.CONNECTING)
					|| (currentDialog == MessageIDs.JOINING)) {

						removeCurrentDialog();
				    }
				LoginFailed(); // will be implemented in heirs
				break;
	
			case MessageIDs.LOGIN_SUCCEEDED:
				if ((currentDialog == MessageIDs.PROGRESS)
					|| (currentDialog == MessageIDs.CONNECTING)
					|| (currentDialog == MessageIDs.JOINING)) {

						removeCurrentDialog();
				    }
				LoginSuccessful(); // will be implemented in heirs
				break;
	
			// The proxy rejected the credentials, so the current dialog closes and the proxy login
			// popup opens; its answer comes back through WebPortalAuthOkay or WebPortalAuthCancel.
			case MessageIDs.WEBPROXY_AUTH_FAILED:
				removeCurrentDialog();
				getWebProxyAuthentication();
				break;
				
			// loggingInDialogID defaults to CONNECTING; a subclass may set another ID to show
			// while logging in.
			case MessageIDs.LOGGING_IN:
				displayDialog(loggingInDialogID);
				break;
				
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate Begin");
		
		app = (ApplicationJni) getApplication();
		
		int dialogID;
		// After recreation, the dialog ID, the proxy popup flag and the dialog message come from
		// the bundle written by onSaveInstanceState; otherwise the static currentDialog is used.
		if (savedInstanceState != null) {
			dialogID = savedInstanceState.getInt(STATE_DIALOGID);
			webProxyAuthVisible = savedInstanceState.getBoolean(STATE_WEBPROXYAUTHVISIBLE);
			setDialogMessage(savedInstanceState.getString(STATE_DIALOGMESSAGE));
		} else {
			dialogID = currentDialog;
		}
		
		super.onCreatePost();
		// destroyImpl resets currentDialog to NO_DIALOG, so a saved ID such as CONNECTING differs
		// from it and that dialog is shown again. With no saved state the ID equals currentDialog,
		// so displayDialog changes nothing.
		displayDialog(dialogID);
		Log.d(TAG, "onCreate End");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        Log.d(TAG, "onDestroy Begin");
        destroyImpl();
        Log.d(TAG, "onDestroy End");
	}
	
	@Override
	protected void onPause() {
        Log.d(TAG, "onPause Begin");
        super.onPause();
        
        // The secret settings that a long press on the logo enables in onResume are turned off
        // again on every pause.
        setSecretSettings(false);

		app.setWebProxyUpdateEventHandler(null);
		
		// The login handler stays registered across ordinary pauses and is dropped only when
		// finishing; destroyImpl then runs here, so dialogs close now rather than waiting for
		// onDestroy.
		if (isFinishing()) {
	        Log.d(TAG, "onPause is calling destroyImpl()");
			app.setLoginMessageHandler(null);
	        destroyImpl();
		}
		
        Log.d(TAG, "onPause End");		
	}
	
	/**
	 * Guards destroyImpl, which onPause (when finishing) and onDestroy both call, so its work runs
	 * once per instance.
	 */
	private boolean destroyProcessed = false;
	
	private void destroyImpl() {
        Log.d(TAG, "destroyImpl Begin");
        
        if (destroyProcessed) {
        	return;
        }
        destroyProcessed = true;
		
        removeCurrentDialog();
        
        Log.d(TAG, "destroyImpl End");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Both handlers are registered again on every resume, which restores the proxy handler
		// that onPause always removes.
		app.setLoginMessageHandler(message_handler);
		app.setWebProxyUpdateEventHandler(webproxy_handler);
		
		ImageView logo = (ImageView)findViewById(R.id.login_logo);
		// The logo is optional in a layout; when it is present, a long press enables the secret
		// settings until the next pause.
		if (logo != null) {
			logo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					setSecretSettings(true);
					
					return true;
				}
			});
		}
	}
	
	/**
	 * Exit the whole application.
	 * @param caller_handler
	 * @param exitReason
	 */
    protected void exitApplication(String caller_handler, int exitReason) {
        Log.d(TAG, "exitApplication Begin");
        
    	// The application-wide handler registered under the caller's name is removed before
    	// finishing, so it gets no more messages once this activity ends.
    	if (caller_handler != null) {
        	Log.d(TAG, "exitApplication: called from " + caller_handler);
        	if (app != null) {
        		app.removeApplicationWideMessageHandler(caller_handler);
        	}
    	}
        
    	// The exit reason becomes the activity result returned to whoever started this activity
    	// for a result.
    	setResult(exitReason);
    	
    	finish();
    	
        Log.d(TAG, "exitApplication End");
    }
	
    /** 
     * Set proxy for this WebView Class. 					 <br>
     * 
     * @param view     The WebView that needs to set proxy. <br>
     * @param PACurl   The URL of the PAC.               	 <br>
     */
	private void setWebProxy(WebView view, String PACurl) {
		// get() waits on what execute returns, so this handler does not return until the proxy
		// step completes; any failure, including an interrupted wait, is only logged.
		try {
			new WebProxy().execute(new WebProxy.Arguments(
					getApplicationContext(), app, false, view, PACurl)).get();

		} catch (Exception e) {
			Log.e(TAG, "WebProxy setting execution failed!");
		}
	}

    public void getWebProxyAuthentication() {
    	// This activity is passed as the callback as well, so the popup reports back through
    	// WebPortalAuthOkay or WebPortalAuthCancel.
    	webProxyAuthentication = new WebProxyAuth(this, this);
		webProxyAuthentication.showPopUp();
		webProxyAuthVisible = true;
	}
    
    /**
     * Handles an SSL certificate error
     */
    public void handleSSLCertFailure( String msg ){
    	return;
    }

	/**
	 * Applies the OS web proxy settings if the current settings ask for them
	 */
    protected void setWebProxyOSSettings() {
    	// The entity is filled from the native layer. Only when it asks for the OS settings are
    	// those read in and written back; otherwise the native settings stay untouched.
    	WebProxyEntity entity = new WebProxyEntity();
		
		app.LmiAndroidJniGetWebProxySettings(entity);
	
		if (entity.getUseSettingsFromOS())
		{
			entity = WebProxyEntity.setWebProxyOSSettings(LoginProcessing.this, entity);
            app.LmiAndroidJniSetWebProxySettings(entity); 
		}
	}

	//-------- onSaveInstanceState (start) --------
	final String STATE_DIALOGID = "DialogID";
	final String STATE_DIALOGMESSAGE = "DialogMsg";
	final String STATE_WEBPROXYAUTHVISIBLE = "WebProxyVisible";

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		Log.d(TAG, "onSaveInstanceState Begin");

		// currentDialog is saved here before destroyImpl resets it, which is what lets onCreate
		// show the same dialog again.
		savedInstanceState.putInt(STATE_DIALOGID, currentDialog);
		savedInstanceState.putString(STATE_DIALOGMESSAGE, getDialogMessage());
		savedInstanceState.putBoolean(STATE_WEBPROXYAUTHVISIBLE, webProxyAuthVisible);

		Log.d(TAG, "onSaveInstanceState End");
	}
	//-------- onSaveInstanceState (end) --------

	@Override
	public void WebPortalAuthOkay(String username, String pwd, boolean save) {
		webProxyAuthVisible = false;
		// The credentials always go to the native layer; when save is set they are also stored in
		// preferences through WebProxyEntity.
		app.LmiAndroidJniSetWebProxyUserPassword(username, pwd, save);
		
		if (save) {
			WebProxyEntity entity = new WebProxyEntity();
			entity.setContext(this);
			entity.setUsername(username);
			entity.setPassword(pwd);
			entity.setPrefUsername();
			entity.setPrefPassword();
		}
	}

	@Override
	public void WebPortalAuthCancel() {
		webProxyAuthVisible = false;
		
		// Cancelling the proxy login aborts the whole login, not only the popup.
		app.LmiAndroidJniLoginCancel();
	}
	
	/**
	 * Empty here. Overrides redraw each field's clear button, and they are called on focus change,
	 * text change, clear click and layout.
	 */
	protected void setupClearIcons() { return; }
	
	protected void setupEntryAndClear(int entryFieldID, int clearButtonID) {
		// CREDENTIAL_NONE means clearing the field leaves stored credentials alone.
		setupEntryAndClear(entryFieldID, clearButtonID, LoginCredentials.CREDENTIAL_NONE);
	}
	
	protected void setupEntryAndClear(int entryFieldID, int clearButtonID, int credentialID) {
		// One ClearHandle is set as the tag on both the field and its button, so each listener
		// finds the pair and its credential from whichever view fired.
		ClearHandle h = new ClearHandle(entryFieldID, clearButtonID, credentialID);
		TextView entry = (TextView) findViewById(entryFieldID);
		LinearLayout clearButton = (LinearLayout) findViewById(clearButtonID);
		// padWithClear is the field's right padding plus the button width, and padNoClear is the
		// field's own right padding. The width can still be 0 before the first layout.
		h.setPads(entry.getPaddingRight() + clearButton.getWidth(), entry.getPaddingRight());
		entry.setTag(h);
		clearButton.setTag(h);
		
		entry.setOnFocusChangeListener(loginFieldFocus);
		entry.addTextChangedListener(loginEntryTextWatcher);
		clearButton.setOnClickListener(loginClearClick);
		// Reruns setupClearIcons after every layout pass, once real widths are known.
		clearButton.getViewTreeObserver().addOnGlobalLayoutListener(layoutChanged);
	}
	
	/**
	 * Expects the field's tag to be the ClearHandle from setupEntryAndClear. Only a focused field
	 * that holds text shows the button, with right padding equal to the button width so the text
	 * stops short of it; otherwise the button is GONE and the padding returns to padNoClear.
	 */
	protected void setupTextAndClearIconGUI( TextView clearEditText, LinearLayout clearLayout) {
		if( clearEditText == null || clearLayout == null )
			return;
		
		ClearHandle internalHandle = (ClearHandle) clearEditText.getTag();
		int leftPadding = clearEditText.getPaddingLeft();
		int topPadding  = clearEditText.getPaddingTop();
		int rightPadding = 0;
		int bottomPadding = clearEditText.getPaddingBottom();
		
		if( clearEditText.isFocused() ){
			
			String entryText = clearEditText.getText().toString();
			if(entryText.length() > 0 ){
				clearLayout.setVisibility(View.VISIBLE);
				rightPadding = clearLayout.getWidth();
				
				// Before the button has been laid out, getWidth returns 0, so the measured width
				// is used instead; a button measured at 48 px gives a right padding of 48.
				if (rightPadding == 0) {
					rightPadding = clearLayout.getMeasuredWidth();
				}
				
			}// else: no text -> no button visible
			else{
				clearLayout.setVisibility(View.GONE);
				rightPadding = internalHandle.padNoClear;
			}
		}
		else{
			clearLayout.setVisibility(View.GONE);
			rightPadding = internalHandle.padNoClear;
		}
		
		clearEditText.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
	}
	
	View.OnFocusChangeListener loginFieldFocus = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			setupClearIcons();
			
			// Forces the soft keyboard open when the field gains focus.
			if (hasFocus) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_FORCED);
		    }  
		}
	};
	
	View.OnClickListener loginClearClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object t = v.getTag();

			// Both the field and the button carry the handle, and this listener sits on the
			// button.
			if (t instanceof ClearHandle) {
				ClearHandle h = (ClearHandle) t;

				TextView entry = (TextView) findViewById(h.entryFieldID);
				
				if (entry != null) {
					entry.setText("");
					setupClearIcons();
				}
				
				// Stored login values are removed too, unless the field was set up with
				// CREDENTIAL_NONE.
				if (h.credentialID != LoginCredentials.CREDENTIAL_NONE) {
					LoginCredentials.clearCredential(LoginProcessing.this, h.credentialID);
				}
			}
		}
	};

	/**
	 * Per-field record that ties an entry field to its clear button and stored credential, plus
	 * the two right paddings computed in setupEntryAndClear.
	 */
	protected class ClearHandle {
		int clearButtonID;
		int entryFieldID;
		int credentialID;
		int padWithClear;
		int padNoClear;

		public ClearHandle(int entryFieldID, int clearButtonID, int credentialID)
		{
			this.clearButtonID = clearButtonID;
			this.entryFieldID = entryFieldID;
			this.credentialID = credentialID;
		}

		public void setPads(int padWithClear, int padNoClear) {
			this.padWithClear = padWithClear;
			this.padNoClear = padNoClear;
		}
	}
	
	/**
	 * Any edit can change whether the clear button should show, so each change refreshes it.
	 */
	TextWatcher loginEntryTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			setupClearIcons();
		}
	};
	
	private ViewTreeObserver.OnGlobalLayoutListener layoutChanged = new ViewTreeObserver.OnGlobalLayoutListener() { 
    	public void onGlobalLayout() {
    		setupClearIcons();
    	}
    };
    
}
