/*
 * Shows the portal's web (SAML) login page in a WebView and, once the user is back on the portal
 * host, takes the connection details from the page to start the native web login. onStart clears
 * cookies and loads the portal. After a later finished page on the portal host, an injected script
 * reads the connectInfo element and calls WebJSInterface.processConnectInfo, which parses it into
 * the SamlEntity that also holds the page cookies. connectInfoPending links these steps, and
 * pendingAuthHandler keeps an HTTP auth request alive across pause and resume. Success opens
 * MainPage; failure or a change request returns to LoginPortal.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.LoginDialog;
import com.mibevo.MibevoClientLib.SamlEntity;

public class LoginWeb extends LoginProcessing implements AdapterView.OnItemSelectedListener
{
	private static final String TAG;

	static
	{
		TAG = "LoginWeb";
	}

	WebView webView;
	protected ApplicationJni app;
	private LoginDialog loginDialog;
	private SamlEntity se;
	String portal;
	CookieManager cookieManager;
	/**
	 * Written on the UI thread by the WebViewClient and read in processConnectInfo, which WebView
	 * calls on a background thread, hence volatile.
	 */
	private volatile boolean connectInfoPending = false;
	/**
	 * Non-null while an HTTP auth dialog awaits an answer, so onResume can show the dialog again
	 * after onPause dismissed it.
	 */
	private HttpAuthHandler pendingAuthHandler;

	/**
	 * Registered application-wide under TAG in onCreate; only KILL_APPLICATION is handled, which
	 * ends this activity with ACTIVITYRESULT_WASKILLED.
	 */
	final Handler message_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MessageIDs.KILL_APPLICATION:
				Log.d(TAG, "got kill application message");
				exitApplication(TAG, MessageIDs.ACTIVITYRESULT_WASKILLED);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A first launch takes the portal from the intent extra; a recreated activity takes the
		// value onSaveInstanceState stored under the same key.
		if(savedInstanceState == null)
		{
			Bundle extras = getIntent().getExtras();
			if(extras == null)
			{
				portal = null;
			} 
			else 
			{
				portal = extras.getString("ExtraPortal");
			}
		}
		else
			portal = (String) savedInstanceState.getSerializable("ExtraPortal");

		setContentView(R.layout.login_webview);

		((TextView) findViewById(R.id.portal_edit)).setText(portal);
		((LinearLayout) findViewById(R.id.portal_change_button_layout)).setOnClickListener(changeButtonClick);

		app = (ApplicationJni) getApplication();
		// The TAG key is what exitApplication and navigateToChangePortalActivity use to remove
		// this handler.
		app.addApplicationWideMessageHandler(TAG, message_handler);
		
		se = new SamlEntity();
		
		app.LmiAndroidJniSetAutomaticLogin(false);
		
		// Set up a web view to show SAML webpage to user
		webView = (WebView) findViewById(R.id.weblogin);
		webView.getSettings().setJavaScriptEnabled(true);
		// The injected page script reaches WebJSInterface as window.Android.
		webView.addJavascriptInterface(new WebJSInterface(), "Android");
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setDomStorageEnabled(true);

		CookieSyncManager.createInstance(getApplicationContext());
		cookieManager = CookieManager.getInstance();

		// Get username and password if it gives challenge to this webpage
		webView.setWebViewClient(new WebViewClient()
		{
			// The first finished page is never read for connection details, even on the portal
			// host; only later loads are.
			boolean isFirstAccess = true;

			@Override
			public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm)
			{
				// Each auth request gets a new dialog. OK passes the entered name and password to
				// the handler, and Cancel leaves for the portal screen.
				loginDialog = new LoginDialog();
				pendingAuthHandler = handler;
				loginDialog.setOnLoginDialogEvents(new LoginDialog.OnLoginDialogEvents()
				{
					@Override
					public void onPositiveButtonClicked()
					{
						pendingAuthHandler = null;
						handler.proceed(loginDialog.getUserName(), loginDialog.getPassword());
					}

					@Override
					public void onNegativeButtonClicked()
					{
						navigateToChangePortalActivity();
						loginDialog.getDialog().cancel();
						return;
					}
				});

				loginDialog.show(getFragmentManager(), "SAML");
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// A new page load withdraws any outstanding request, so a callback from the
				// previous page is refused.
				connectInfoPending = false;
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
				Log.d(TAG, "url: " + url);
				
				if( url == null || portal == null ){
					Log.e(TAG, "onPageFinished url or portal is null");
					return;
				}
				
				// The cookies for each finished URL are handed to the SamlEntity, so the latest
				// set travels with se into the login.
				if (cookieManager.hasCookies()) {   
			        String cookies = cookieManager.getCookie(url);

			        if (cookies != null) {
			             // Every cookie for the URL is passed together, each under its own name.
			             se.setCookie(cookies);
			        }
				}

				if (!isFirstAccess && isPortalPage(url))
				{
					// Raised just before the script is injected, so it arms exactly one
					// processConnectInfo call.
					connectInfoPending = true;
					webView.loadUrl("javascript:window.Android.processConnectInfo(document.getElementById('connectInfo').innerHTML);");
				}
				isFirstAccess = false;
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Cookies are cleared on every start so each visit begins a new web session. Nothing is
		// loaded without a portal.
		cookieManager.removeAllCookie();
		// The page loads anew and asks again for credentials; a request left from before is dropped.
		pendingAuthHandler = null;

		if (portal == null)
		{
			Log.e(TAG, "onStart portal is null");
			return;
		}

		if (portal.startsWith("https://") || portal.startsWith("http://"))
			webView.loadUrl(portal);
		else
			webView.loadUrl("https://"+ portal);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("ExtraPortal", portal);
	}

	private boolean isPortalPage(String url)
	{
		// The portal gets the same https default as in onStart, and hosts are compared ignoring
		// case; a portal whose host cannot be parsed never matches.
		String portalUrl = (portal.startsWith("https://") || portal.startsWith("http://")) ? portal : "https://" + portal;
		String portalHost = Uri.parse(portalUrl).getHost();
		return portalHost != null && portalHost.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Only the dialog is dismissed; pendingAuthHandler is kept so onResume can show the dialog
		// again.
		if (loginDialog != null)
			loginDialog.dismiss();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (pendingAuthHandler != null && loginDialog != null && !loginDialog.isAdded())
			loginDialog.show(getFragmentManager(), "SAML");

		if (app == null)
			return;
		
		Log.d(TAG, "onResume Begin");
		
		// If the app was marked as going to the background, the flag is cleared and the task is
		// sent back; otherwise an already logged-in session goes straight to MainPage.
		if (app.getAppGoingToBackground())
		{
			app.setAppGoingToBackground(false);
			moveTaskToBack(true);
		}
		else
		{
			if (app.checkLoginStatus())
			{
				LoginSuccessful();
			}
		}
        
        Log.d(TAG, "onResume End");
	}

	class WebJSInterface
	{
		@JavascriptInterface
		public void processConnectInfo(String connectInfo)
		{
			Log.d(TAG, "connectInfo received");
			// Calls not preceded by the script injection in onPageFinished are ignored, and the
			// flag is cleared so each injection is honoured once.
			if (!connectInfoPending)
			{
				Log.e(TAG, "connectInfo not requested by the portal page");
				return;
			}
			connectInfoPending = false;
			if (connectInfo == null || connectInfo.length() == 0) 
				return;

			// innerHTML escapes ampersands, e.g. "a=1&amp;b=2" becomes "a=1&b=2".
			connectInfo = connectInfo.replace("amp;", "");
			// On a good parse, OS proxy settings are applied if configured, the native web login
			// starts and the CONNECTING progress shows. The result arrives through the base class
			// as LoginSuccessful or LoginFailed.
			if (se.parseUrlHiddenTag(connectInfo))
			{
				setWebProxyOSSettings();
				app.LmiAndroidJniLoginWeb(se);
				displayDialog(MessageIDs.CONNECTING);
			}
			else
			{
				Log.e(TAG, "SAML webpage has problem! connectInfo info has issue");
			}
		}
	}

	// do not exit on back press
	@Override
	public void onBackPressed()
	{
		// Back sends the task to the background instead of finishing, so the login page and its
		// session remain.
		moveTaskToBack(true);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void LoginSuccessful()
	{
		// This activity is not finished, so it stays beneath MainPage.
		Intent intent = new Intent(this, MainPage.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public void LoginFailed()
	{
		navigateToChangePortalActivity();
	}

	@Override
	protected void exitApplication(String caller_handler, int exitReason)
	{
		Log.d(TAG, "exitApplication Begin");

		if (caller_handler != null)
		{
			Log.d(TAG, "exitApplication: called from " + caller_handler);
			if (app != null)
			{
				app.removeApplicationWideMessageHandler(caller_handler);
			}
		}

		setResult(exitReason);
		finish();

		Log.d(TAG, "exitApplication End");
	}

	private View.OnClickListener changeButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			navigateToChangePortalActivity();
		}
	};
	
	private void navigateToChangePortalActivity()
	{
		// Stored server and password are cleared before leaving, the current portal is passed
		// under ExtraPortal, and the handler registered under TAG is removed before finishing.
		new LoginCredentials(LoginWeb.this);
		LoginCredentials.clearCredential(this, LoginCredentials.CREDENTIAL_SERVER);
		LoginCredentials.clearCredential(this, LoginCredentials.CREDENTIAL_PASSWORD);
		
		Intent intent = new Intent(this, LoginPortal.class);
		intent.putExtra("ExtraPortal", portal);
		startActivity(intent);
		if (app != null)
			app.removeApplicationWideMessageHandler(TAG);
		finish();
	}
}
