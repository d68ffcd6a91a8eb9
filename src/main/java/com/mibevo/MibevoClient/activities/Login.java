/*
 * Runs the login screen. It fills the portal, user and password fields from launch extras, stored
 * credentials or saved instance state, checks them, and starts the native login through the
 * application object. Results come back through overridden LoginProcessing callbacks:
 * LoginSuccessful opens MainPage, LoginFailed clears the password, and handleSSLCertFailure asks
 * whether to accept a portal certificate and retry. The credentials object is the state shared by
 * the fields, the saved state and every login call. onCreate prepares the fields and may flag an
 * automatic login, which onResume then starts; onPause and onDestroy log out unless a
 * configuration change is in progress.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.CustomDialogBase;
import com.mibevo.MibevoClient.settings.SettingsStatic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Login extends LoginProcessing implements AdapterView.OnItemSelectedListener
{
  /**
   * Exit confirmation dialog while it is shown. It is set back to null when the user declines or
   * when it is removed on pause, and onSaveInstanceState reads it to decide whether to restore it.
   */
  private CustomDialog exit_alert = null;
  /**
   * Holds the portal, user and password in use. It is filled from the fields, intent extras,
   * storage or saved state, and every login call and callback reads it.
   */
  LoginCredentials credentials = null;

  private ArrayAdapter<String> PHAdapter;
  
  LinearLayout portalClearLayout = null;
  LinearLayout usernameClearLayout = null;
  LinearLayout passwordClearLayout = null;
  
  LinearLayout historyLayout = null;


  TextView portalTextView = null;

  TextView usernameTextView = null;

  TextView passwordTextView = null;

  /**
   * Mirrors the keep-me-logged-in checkbox and the native automatic-login setting. When false,
   * stored password credentials are cleared after a successful login.
   */
  private boolean bKeepMeLoggedIn = false;

  /**
   * Set by LoginDialog when the launch intent carries portal, user and password, all non-null.
   * onResume consumes it once to start the login without any user action.
   */
  private boolean bDoLogin = false;

  /**
   * Conference ID and PIN from the launch intent, passed on to MainPage after a successful login.
   * onResume clears them when no automatic login is pending.
   */
  private String joinConfID = null;
  private String joinPIN = null;

  /**
   * Track whether the certificate dialog is open and what it said, so that onCreate can reopen it
   * after recreation.
   */
  private boolean portalCertErrorVisible = false;
  private String savePortalCertErrorMessage = null;

  CheckBox keepMeLoggedInCheckbox = null;

  Button loginButton = null;
  RelativeLayout loginBackground = null;
  ImageView showChangeImage = null;

  LinearLayout showChangeLayout = null;

  private static String TAG = "LmiLogin";

  /**
   * Registered app-wide in onCreate under TAG. A KILL_APPLICATION message closes the app with the
   * was-killed result; other message ids are ignored.
   */
  final Handler message_handler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (msg.what == MessageIDs.KILL_APPLICATION)
      {
        Log.d(TAG, "got kill application message");
        exitApplication(TAG, MessageIDs.ACTIVITYRESULT_WASKILLED);
      }
    }
  };

  /**
   * Returns to the portal entry screen, passing the current portal as ExtraPortal so that screen
   * is prefilled. The stored portal, user and password are cleared first; when credentials is null
   * the extra is null. finish() takes this screen off the back stack.
   */
  private View.OnClickListener changeButtonClick = new View.OnClickListener()
  {
    @Override
    public void onClick(View arg0)
    {
      String tempPortal = null;
      if (credentials != null)
      {
        tempPortal = credentials.serverString;
        // clear the stored portal and login credentials
        LoginCredentials.clearCredential(Login.this, LoginCredentials.CREDENTIAL_SERVER);
        LoginCredentials.clearCredential(Login.this, LoginCredentials.CREDENTIAL_USER);
        LoginCredentials.clearCredential(Login.this, LoginCredentials.CREDENTIAL_PASSWORD);
      }

      // brings user back to LoginPortal screen
      Intent intent = new Intent(Login.this, LoginPortal.class);
      intent.putExtra("ExtraPortal", tempPortal);
      startActivity(intent);
      finish();
    }
  };

  /**
   * Asks whether to go on despite a portal certificate error, saving the message first so it
   * survives recreation. Yes marks the URL server + "/services/;" + user (e.g.
   * "portal/services/;user1") as accepted, locks input and reruns the login with the same
   * credentials; No only unlocks input. Back and outside touches cannot close the dialog, so one
   * of the buttons must be pressed.
   */
  @Override
  public void handleSSLCertFailure(final String cort_errmsg)
  {
    if (credentials == null)
    {
      Log.e(TAG, "Credentials are not set!");
      return;
    }
    savePortalCertErrorMessage = cort_errmsg;

    String title = " \"" + credentials.serverString + "\"";
    CustomDialog alert = new CustomDialog(this);
    alert.setMessage(cort_errmsg);
    alert.setTitle(title);
    alert.setCancelable(false);
    alert.setPositiveButton(R.string.yes, new CustomDialogBase.OnClickListener()
    {
      @Override
      public void onClick()
      {
        portalCertErrorVisible = false;
        String url = credentials.serverString + "/services/;" + credentials.userString;
        app.LmiAndroidJniSetAcceptPortalCertFailure(url);
        inputSetEnabled(false);
        app.LmiAndroidJniLogin(credentials.serverString, credentials.userString, credentials.userpwString);
        displayDialog(MessageIDs.CONNECTING);
      }
    });
    alert.setNegativeButton(getResources().getString(R.string.no), new CustomDialogBase.OnClickListener()
    {
      @Override
      public void onClick()
      {
        portalCertErrorVisible = false;
        inputSetEnabled(true);
      }
    });
    alert.setCanceledOnTouchOutside(false);
    alert.show();
    portalCertErrorVisible = true;
  }

  private void setUserNameField(String uname)
  {
    EditText username_edit = (EditText) findViewById(R.id.username_edit);
    username_edit.setText(uname);
  }

  private void setPasswordField(String upass)
  {
    EditText password_edit = (EditText) findViewById(R.id.password_edit);
    password_edit.setText(upass);
  }

  /**
   * Wipes the password from the field, from storage and from memory. Portal and user stay, so the
   * user only has to retype the password.
   */
  @Override
  public void LoginFailed()
  {
    setPasswordField("");
    if (credentials != null)
    {
      credentials.clearPasswordCredentials();
      credentials.userpwString = "";
    }
  }

  /**
   * Keeps the stored password only when keep-me-logged-in is on and the login did not use a token.
   * The password on screen and in memory is wiped either way. Portal features and version are read
   * before MainPage opens; MainPage gets the join conference ID and, only together with it, the
   * PIN.
   */
  @TargetApi(Build.VERSION_CODES.ECLAIR)
  @Override
  public void LoginSuccessful()
  {
    // Make sure to remove the saved
    // username/password if requested
    if (bKeepMeLoggedIn == false || app.GetLoggedInWithToken())
    {
      if (credentials != null)
        credentials.clearPasswordCredentials();
    }

    setPasswordField("");
    if (credentials != null)
      credentials.userpwString = "";
    
    app.getPortalFeatures();
    checkIfValidPortal();

    Intent mainPage = new Intent(this, MainPage.class);
    if (joinConfID != null)
    {
      mainPage.putExtra("ExtraEntityID", joinConfID);
      if (joinPIN != null)
        mainPage.putExtra("ExtraPIN", joinPIN);
    }
    startActivity(mainPage);
    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
  }

  /**
   * Parses the portal version as major.minor.point(build); e.g. "2.2.3(7)" gives 2, 2, 3 and build
   * "7". With no match all three numbers stay 0, so the portal counts as invalid. The
   * show-invalid-portal setting is written only when no value exists yet.
   */
  private void checkIfValidPortal()
  {
    String version = app.LmiAndroidJniGetPortalVersion();
    Log.d(TAG, "Portal Version=" + version);

    // versionPmIPortal = 3.0.2.21(2)
    int verMajor = 0;
    int verMinor = 0;
    int verPoint = 0;
    String verBuild = null;
    Pattern patt = Pattern.compile("(\\d+).(\\d+).(\\d+)\\((.*?)\\)");
    Matcher matcher = patt.matcher(version);
    boolean match = matcher.find();

    if (match)
    {
      String vMajor = matcher.group(1);
      String vMinor = matcher.group(2);
      String vPoint = matcher.group(3);
      String vBuild = matcher.group(4);

      if (vMajor != null && vMinor != null && vPoint != null)
      {
        verMajor = Integer.parseInt(vMajor);
        verMinor = Integer.parseInt(vMinor);
        verPoint = Integer.parseInt(vPoint);
        verBuild = vBuild;
        Log.d(TAG, "Portal Version= groupCount=" + matcher.groupCount() +
               ", verMajor=" + verMajor + ", verMinor=" + verMinor +
               ", verPoint=" + verPoint +
               ", verBuild=" + verBuild);
      }
    }
    boolean validPortal = false;

    // Accepts 2.2.2 and later: 2.2.3 passes the third branch, 3.0.0 the first, and 2.1.9 none of
    // them.
    if (verMajor > 2)
      validPortal = true;
    else if (verMajor == 2 && verMinor > 2)
      validPortal = true;
    else if (verMajor == 2 && verMinor == 2 && verPoint >= 2)
      validPortal = true;

    // Only set it if no value is stored yet.
    if (SettingsStatic.showInvalidPortalExists(this) == false)
    {
      // "showInvalidPortal" is set to true only if Portal is older than ver 2.2.2.
      SettingsStatic.setShowInvalidPortal(this, !validPortal);
    }
  }

  /**
   * Locks or unlocks both edit fields. Unlocking rewrites them from credentials, so any typing not
   * yet copied into credentials is replaced.
   */
  private void inputSetEnabled(boolean bEnable)
  {
    EditText username_edit = (EditText) findViewById(R.id.username_edit);
    EditText password_edit = (EditText) findViewById(R.id.password_edit);

    username_edit.setEnabled(bEnable);
    password_edit.setEnabled(bEnable);

    if (bEnable && credentials != null)
    {
      setPasswordField(credentials.userpwString);
      setUserNameField(credentials.userString);
    }
  }

  /**
   * An intent with any of portal, user or password replaces all three credentials from its extras,
   * and absent extras become null. Only when all three are present is an automatic login flagged,
   * together with the conference ID and PIN. Otherwise stored credentials are loaded when
   * bfetchStored is set, and no automatic login is flagged. The method then fills the fields and
   * wires the button, the text watchers and the keyboard Done action to handleStartLogin.
   */
  public void LoginDialog(Intent intent, boolean bfetchStored)
  {
    joinConfID = null;

    if (intent != null && (intent.hasExtra("ExtraPortal") || intent.hasExtra("ExtraUserName") || intent.hasExtra("ExtraPassword")))
    {
      credentials.serverString = intent.getStringExtra("ExtraPortal");
      credentials.userString = intent.getStringExtra("ExtraUserName");
      credentials.userpwString = intent.getStringExtra("ExtraPassword");

      if (credentials.serverString != null && credentials.userString != null && credentials.userpwString != null)
      {
        bDoLogin = true;
        joinConfID = intent.getStringExtra("ExtraEntityID");
        joinPIN = intent.getStringExtra("ExtraPIN");
      }
      else
        bDoLogin = false;
    }
    else
    {
      if (bfetchStored)
        credentials.getLoginCredentials();
      if (bKeepMeLoggedIn && credentials.userpwString != null && credentials.userpwString.length() > 0)
        bDoLogin = false;
      bDoLogin = false;
    }

    TextView portal_edit = (TextView) findViewById(R.id.portal_edit);


    inputSetEnabled(true);

    portal_edit.setText(credentials.serverString);
    setUserNameField(credentials.userString);
    setPasswordField(credentials.userpwString);
    // Runs once here because the text watchers added below only react to later edits.
    enableLoginButtonAfterInputVerification();

    Button btnLogin = (Button) findViewById(R.id.login_button);
    btnLogin.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleStartLogin();
      }
    });

    setTextVerificationListener(R.id.password_edit);
    setTextVerificationListener(R.id.username_edit);

    EditText password_edit = (EditText) findViewById(R.id.password_edit);
    password_edit.setTypeface(Typeface.DEFAULT);
    password_edit.setTransformationMethod(new PasswordTransformationMethod());

    password_edit.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
          handleStartLogin();
        }
        // Returning false leaves the Done action to its default handling as well.
        return false;
      }
    });
  }

  /**
   * Sums each item's measured height at the list width, plus one divider between each pair of
   * items. For example, three 40px rows with 1px dividers give 122. Nothing changes when the list
   * has no adapter.
   */
  private void setListViewHeightBasedOnChildren(ListView listView)
  {
    ArrayAdapter listAdapter = (ArrayAdapter) listView.getAdapter();
    if (listAdapter == null)
    {
      return;
    }

    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
    int totalHeight = 0;
    View mView = null;
    for (int i = 0; i < listAdapter.getCount(); i++)
    {
      mView = listAdapter.getView(i, null, listView);
      mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

      totalHeight += mView.getMeasuredHeight();
    }
    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
    listView.setLayoutParams(params);
    listView.requestLayout();
  }

  /**
   * Lowercases the portal, applies the OS web proxy settings and starts the native login. The
   * portal and user are then recorded in the application and saved as credentials, and a
   * connecting dialog is shown. Clearing the invalid-portal setting lets checkIfValidPortal write
   * it afresh after this login.
   */
  private void handleStartLogin(String server, String username, String passwd)
  {
    // If server name and user name is case sensitive comment following lines
    server = server.toLowerCase();
    setWebProxyOSSettings();
    app.LmiAndroidJniLogin(server, username, passwd);

    app.setPortalName(server);
    app.setUserName(username);

    if (credentials != null)
      credentials.setLoginCredentials(server, username, passwd);
    displayDialog(MessageIDs.CONNECTING);
    SettingsStatic.clearShowInvalidPortal(this);
  }

  /**
   * Checks the input before logging in: a network must be active, available and connected; the
   * portal must be non-blank; the trimmed user and the raw password must be non-empty. Each
   * failure shows a message and returns with input still enabled. The password is not trimmed, so
   * leading or trailing spaces stay part of it.
   */
  private void handleStartLogin()
  {
    final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when no network is active, so null is tested before the
    // other calls.
    if (conMgr.getActiveNetworkInfo() == null || conMgr.getActiveNetworkInfo().isAvailable() == false || conMgr.getActiveNetworkInfo().isConnected() == false)
    {
      showMessage(getString(R.string.app_name), (getString(R.string.message_error_networkunavailable)));
      return;
    }

    TextView portal_edit = (TextView) findViewById(R.id.portal_edit);
    TextView username_edit = (TextView) findViewById(R.id.username_edit);
    TextView password_edit = (TextView) findViewById(R.id.password_edit);
    String checkedPortal = verifyInputPortal(portal_edit.getText().toString());

    if (checkedPortal == null)
    {
      displayDialog(MessageIDs.INVALID_PORTALADDRESS);
      return;
    }

    if (credentials == null)
    {
      Log.e(TAG, "Credentials object not valid!");
      return;
    }

    // copy all the data from fields
    credentials.userString = username_edit.getText().toString().trim();
    credentials.userpwString = password_edit.getText().toString();
    credentials.serverString = checkedPortal.trim();

    if (credentials.userString.length() == 0 || credentials.userpwString.length() == 0)
    {
      showMessage(getString(R.string.app_name), (getString(R.string.login_no_username_password)));
      return;
    }

    // Input stays locked until a login callback or a certificate or proxy dialog unlocks it.
    inputSetEnabled(false);
    
    // now we do the login
    handleStartLogin(credentials.serverString, credentials.userString, credentials.userpwString);
  }

  /**
   * Rechecks the login button after every edit of the given field.
   */
  private void setTextVerificationListener(int resource)
  {
    EditText editText = (EditText) findViewById(resource);
    editText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void afterTextChanged(Editable s)
      {
        enableLoginButtonAfterInputVerification();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
  }

  /**
   * Uses the same rule as handleStartLogin: the user name counts only after trimming, and the
   * password counts as typed. A user field of "  " therefore keeps the button disabled.
   */
  private void enableLoginButtonAfterInputVerification()
  {
    EditText et_uname = (EditText) findViewById(R.id.username_edit);
    EditText et_passw = (EditText) findViewById(R.id.password_edit);

    int uname_length = et_uname.getText().toString().trim().length();
    int passw_length = et_passw.getText().toString().length();

    Button btnLogin = (Button) findViewById(R.id.login_button);

    if (uname_length > 0 && passw_length > 0)
    {
      btnLogin.setEnabled(true);
    }
    else
    {
      btnLogin.setEnabled(false);
    }
  }

  /**
   * Returns the trimmed portal, or null when it is blank; " " gives null.
   */
  private String verifyInputPortal(String checkedPortal)
  {
    checkedPortal = checkedPortal.trim();
    if (checkedPortal.length() == 0)
      return null;

    return checkedPortal;
  }

  /**
   * When restored while the application state is unknown, the activity finishes at once. Otherwise
   * the dialog message, certificate state and field contents are restored. If no dialog message
   * was pending, the exit prompt is reopened when it was visible, and guiRefresh is cleared so a
   * proxy or certificate dialog can be shown again from the restored fields.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Log.d(TAG, "onCreate Begin");
    boolean webProxyVisible = false;
    boolean certErrorVisible = false;
    String certErrorMessage = "";
    boolean guiRefresh = true;

    if (savedInstanceState != null && app.getAppState() == ApplicationJni.AppStates.UNKNOWN)
    {
      finish();
      return;
    }

    // Retrieve credential object
    credentials = new LoginCredentials(this);

    app = (ApplicationJni) this.getApplication();
    app.addApplicationWideMessageHandler(TAG, message_handler);

    if (app.getAppState() == ApplicationJni.AppStates.UNKNOWN)
    {
      Log.d(TAG, "application state is unknown");
      setDialogMessage(null);
    }
    else
    {
      // Restored field values go into credentials so that LoginDialog(null, false) below refills
      // the fields with them rather than with stored values.
      if (savedInstanceState != null)
      {
        setDialogMessage(savedInstanceState.getString(STATE_DIALOGMESSAGE));
        webProxyVisible = savedInstanceState.getBoolean("WebProxyVisible");
        certErrorVisible = savedInstanceState.getBoolean(STATE_PORTALCERTERRORVISIBLE);
        certErrorMessage = savedInstanceState.getString(STATE_PORTALCERTERRORMESG);
        credentials.userpwString = savedInstanceState.getString(STATE_CREDENTIALPW);
        credentials.userString = savedInstanceState.getString(STATE_CREDENTIALUSER);
        credentials.serverString = savedInstanceState.getString(STATE_CREDENTIALPORTAL);
        if (getDialogMessage() == null)
        {
          if (savedInstanceState.getBoolean(STATE_EXITVISIBLE))
            showExitPrompt();

          guiRefresh = false;
        }
      }
    }

    setContentView(R.layout.login);

    portalTextView = (TextView)findViewById(R.id.portal_edit);
    usernameTextView = (TextView)findViewById(R.id.username_edit);
    usernameClearLayout = (LinearLayout)findViewById(R.id.usernameClearIcon);
    setupEntryAndClear(R.id.username_edit, R.id.usernameClearIcon, LoginCredentials.CREDENTIAL_USER);

    passwordTextView = (TextView)findViewById(R.id.password_edit);
    passwordClearLayout = (LinearLayout)findViewById(R.id.passwordClearIcon);
    setupEntryAndClear(R.id.password_edit, R.id.passwordClearIcon, LoginCredentials.CREDENTIAL_PASSWORD);

    keepMeLoggedInCheckbox = (CheckBox)findViewById(R.id.keep_me_logged_in_cbox);

    loginButton = (Button)findViewById(R.id.login_button);

    wvPACScript = (WebView) findViewById(R.id.PACWebview);

    setLoginCancelMsg(getString(R.string.login_cancelled));
    
    setupClearIcons();

    showChangeLayout = (LinearLayout) findViewById(R.id.portal_change_button_layout);
    showChangeLayout.setOnClickListener(changeButtonClick);
    showChangeImage = (ImageView) findViewById(R.id.portal_change_button_image);
    
    wvPACScript = (WebView) findViewById(R.id.PACWebview);

    // The checkbox starts from the native automatic-login setting. Unchecking it also clears
    // stored password credentials right away.
    bKeepMeLoggedIn = app.LmiAndroidJniGetAutomaticLogin();

    keepMeLoggedInCheckbox = (CheckBox) findViewById(R.id.keep_me_logged_in_cbox);
    keepMeLoggedInCheckbox.setChecked(bKeepMeLoggedIn);
    keepMeLoggedInCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        bKeepMeLoggedIn = isChecked;
        if (isChecked)
          app.LmiAndroidJniSetAutomaticLogin(true);
        else
        {
          credentials.clearPasswordCredentials();
          app.LmiAndroidJniSetAutomaticLogin(false);
        }
      }
    });

    // Only a fresh start reads intent extras and stored credentials; a recreation keeps the
    // restored values.
    if (savedInstanceState == null)
    {
      LoginDialog(getIntent(), true);
    }
    else
      LoginDialog(null, false);

    // The fields were just filled, so their contents are copied back into credentials before the
    // dialog that was visible is reopened.
    if (guiRefresh == false)
    {
      if (webProxyVisible)
      {
        credentials.userString = usernameTextView.getText().toString().trim();
        credentials.userpwString = passwordTextView.getText().toString();
        credentials.serverString = portalTextView.getText().toString().trim();
        getWebProxyAuthentication();
      }
      else if (certErrorVisible)
      {
        credentials.userString = usernameTextView.getText().toString().trim();
        credentials.userpwString = passwordTextView.getText().toString();
        credentials.serverString = portalTextView.getText().toString().trim();
        handleSSLCertFailure(certErrorMessage);
      }
    }
    super.hideMenuOption(R.id.menubar_options_logout);
    super.onCreatePost();
    super.hideMenuOption(R.id.menubar_options_logout_layout);
    Log.d(TAG, "onCreate End");

  }

  /**
   * Binds each field to its clear icon after the base class setup. onCreate calls this after
   * looking up the views, so the views must be found first.
   */
  @Override
  protected void setupClearIcons()
  {
    super.setupClearIcons();
    setupTextAndClearIconGUI(portalTextView, portalClearLayout);
    setupTextAndClearIconGUI(usernameTextView, usernameClearLayout);
    setupTextAndClearIconGUI(passwordTextView, passwordClearLayout);
  }

  /**
   * After the base class handles the proxy result, the pending login is retried with the current
   * credentials.
   */
  @Override
  public void WebPortalAuthOkay(String LastUsed, String ProxyList, boolean checkBoxChecked)
  {
    super.WebPortalAuthOkay(LastUsed, ProxyList, checkBoxChecked);

    if (credentials == null)
    {
      Log.e(TAG, "Credentials is not set!");
      return;
    }

    app.LmiAndroidJniLogin(credentials.serverString, credentials.userString, credentials.userpwString);
    displayDialog(MessageIDs.CONNECTING);
  }

  /**
   * Cancelling proxy authentication drops the attempt and unlocks input.
   */
  @Override
  public void WebPortalAuthCancel()
  {
    super.WebPortalAuthCancel();
    inputSetEnabled(true);
  }

  /**
   * Yes exits the app with the kill result. No only drops the reference, so onSaveInstanceState
   * then records the prompt as not visible.
   */
  private void showExitPrompt()
  {
    exit_alert = new CustomDialog(Login.this);
    exit_alert.setMessage(R.string.leave_question);
    exit_alert.setTitle(R.string.app_name);
    exit_alert.setCancelable(false);
    exit_alert.setPositiveButton(R.string.yes, new CustomDialogBase.OnClickListener()
    {
      @Override
      public void onClick()
      {
        exitApplication(TAG, MessageIDs.ACTIVITYRESULT_KILLAPPLICATION);
      }

    });
    exit_alert.setNegativeButton(R.string.no, new CustomDialogBase.OnClickListener()
    {
      @Override
      public void onClick()
      {
        exit_alert = null;
      }

    });
    exit_alert.setCanceledOnTouchOutside(false);
    exit_alert.show();
  }

  /**
   * Dismisses and forgets a showing exit prompt; it does nothing when none is shown.
   */
  private void removeExitPrompt()
  {
    if (exit_alert != null)
    {
      exit_alert.dismiss();
      exit_alert = null;
    }
  }

  /**
   * Sends the task to the background instead of finishing, so onPause does not run destroyImpl and
   * the login is kept.
   */
  @Override
  public void onBackPressed()
  {
    moveTaskToBack(true);
  }

  /**
   * Bundle keys written in onSaveInstanceState and read in onCreate.
   */
  final String STATE_DIALOGMESSAGE = "DialogMsg";
  final String STATE_PORTALCERTERRORVISIBLE = "CertErrorVisible";
  final String STATE_PORTALCERTERRORMESG = "CertErrorMessage";
  final String STATE_EXITVISIBLE = "ExitVisible";
  final String STATE_CREDENTIALPW = "CredPW";
  final String STATE_CREDENTIALPORTAL = "CredPortal";
  final String STATE_CREDENTIALUSER = "CredUser";

  /**
   * Saves the field contents rather than credentials, because the fields may hold edits not yet
   * submitted. Portal and user are trimmed; the password is kept as typed.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    savedInstanceState.putString(STATE_DIALOGMESSAGE, getDialogMessage());
    savedInstanceState.putBoolean(STATE_PORTALCERTERRORVISIBLE, portalCertErrorVisible);
    savedInstanceState.putString(STATE_PORTALCERTERRORMESG, savePortalCertErrorMessage);
    boolean exitVis = (exit_alert == null) ? false : exit_alert.isActive;
    savedInstanceState.putBoolean(STATE_EXITVISIBLE, exitVis);

    savedInstanceState.putString(STATE_CREDENTIALPW, passwordTextView.getText().toString());
    savedInstanceState.putString(STATE_CREDENTIALPORTAL, portalTextView.getText().toString().trim());
    savedInstanceState.putString(STATE_CREDENTIALUSER, usernameTextView.getText().toString().trim());
  }

  /**
   * Makes destroyImpl run only once, although onPause (when finishing) and onDestroy both call it.
   */
  private boolean destroyProcessed = false;

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Log.d(TAG, "onDestroy Begin");
    destroyImpl();
    Log.d(TAG, "onDestroy End");

  }

  /**
   * Drops the login handler and logs out of the native layer, except during a configuration
   * change, when the recreated activity takes over. onPause sets configChangeInProcess when the
   * activity is paused without finishing.
   */
  private void destroyImpl()
  {
    if (destroyProcessed)
      return;
    destroyProcessed = true;
    Log.d(TAG, "destroyImpl Begin");
    if (app == null)
      return;

    if (configChangeInProcess == false) {
  
      app.setLoginMessageHandler(null);
      app.LmiAndroidJniLogout();
    }
    Log.d(TAG, "destroyImpl End");
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    removeExitPrompt();
    if (app == null)
      return;
    Log.d(TAG, "onPause Begin");
    // A finishing activity cleans up now and removes the connecting dialog. Otherwise the pause
    // counts as a configuration change, so destroyImpl later skips the logout.
    if (isFinishing())
    {
      destroyImpl();
      removeCurrentDialog(MessageIDs.CONNECTING);
    }
    else
      configChangeInProcess = true; // Set if not finishing

    Log.d(TAG, "onPause End");
  }

  /**
   * While a guest link is active, this screen closes itself, first opening Conference if a call is
   * in progress. Returning true tells onResume to stop.
   */
  private boolean checkIfGuestLink()
  {
    if (ApplicationJni.guestLinkActive)
    {
      if (app.CallInProgress())
      {
        Log.d(TAG, "GuestLink Call is in progress");
        Intent conference = new Intent(Login.this, Conference.class);
        String call_ongoing = getResources().getString(R.string.APP_STRINGS_LAL_CALL_ONGOING);
        startActivity(conference);
      }
      Log.d(TAG, "Is in guest link login, exiting");
      finish();
      return true;
    }

    return false;
  }

  /**
   * The order matters: background request, then guest link, then a credentials reload unless an
   * automatic login is pending, then unlocking the fields. Next, an existing login is treated as
   * successful or the stored password is cleared. Last, a pending automatic login runs once.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    if (app == null)
      return;
    Log.d(TAG, "onResume Begin");

    // A pending background request sends the task back and skips the rest of resume.
    if (app.getAppGoingToBackground())
    {
      app.setAppGoingToBackground(false);
      moveTaskToBack(true);
      return;
    }
    if (checkIfGuestLink())
      return;

    if (!bDoLogin)
    {
      credentials.getPasswordCredentials();
    }

    inputSetEnabled(true);

    // When the app is already logged in, the success path runs directly and opens MainPage.
    if (app.checkLoginStatus())
      LoginSuccessful();
    else
      LoginCredentials.clearPasswordCredentials(this);

    // The flag is cleared before the call so that a later resume does not log in again.
    if (bDoLogin)
    {
      bDoLogin = false;
      handleStartLogin(credentials.serverString, credentials.userString, credentials.userpwString);
    }
    else
    {
      joinConfID = null;
      joinPIN = null;
    }

    Log.d(TAG, "onResume End");
  }

  /**
   * The item-selection callbacks required by the listener interface do nothing.
   */
  @Override
  public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3)
  {

  }

  @Override
  public void onNothingSelected(AdapterView<?> arg0)
  {

  }
}
