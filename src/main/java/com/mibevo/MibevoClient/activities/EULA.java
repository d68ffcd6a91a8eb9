/*
 * Shows a license agreement screen until the user accepts, keeps the acceptance as a flag in
 * private shared preferences, and reports the outcome to the caller through result codes. If the
 * flag is already set, no layout is shown and the permission check runs at once; otherwise the
 * accept button starts that check. Two links hide the main scroll view and load the license or
 * privacy page into an embedded web view. Once permissions are handled, doAccepted stores the flag
 * and finishes with 10004, while back from the main page finishes with 10001.
 */
package com.mibevo.MibevoClient.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.CustomProgress;

public class EULA extends Activity {

	private static String TAG = "MibevoMobileEULA";

	/**
	 * Bundle key under which onSaveInstanceState stores whether the license body is showing.
	 */
	final String STATE_LICENSEVISIBLE = "LicenseVisible";

	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String PREFERENCES_EULA = "MibevoMobileAndroidEula";
	private static final String LICENSE_URL = "https://www.license-site.example/eula";
	private static final String PRIVACY_POLICY_URL = "https://www.license-site.example/privacy-policy";

	/**
	 * Returns false until doAccepted has written the flag, since false is the default for a
	 * missing key.
	 */
	static boolean accepted(Activity aActivity) {
		SharedPreferences preferences = aActivity.getSharedPreferences(
				PREFERENCES_EULA, Activity.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
	}

	/**
	 * Reads the same preferences file and key as the Activity overload, for callers that only hold
	 * a Context.
	 */
	public static boolean accepted(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_EULA, Activity.MODE_PRIVATE);
		return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the user already accepted, go straight to the permission check
		if (accepted(EULA.this)) {
			checkPermissions();
		} else {
			setContentView(R.layout.eula_dialog);
			Button lButton = (Button) findViewById(R.id.agreement_dialog_accept);
			lButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					checkPermissions();
				}
			});

			TextView lLicenseText = (TextView) findViewById(R.id.eula_viewlicense_text);
			if (lLicenseText != null) {
				lLicenseText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View aView) {
						makePageVisible();
						makeWebStoryVisible(EULA.LICENSE_URL);
					}
				});
			}

			// Reuses the same variable for the privacy link, which gets the same handling with the
			// privacy URL.
			lLicenseText = (TextView) findViewById(R.id.eula_viewprivacy_text);
			if (lLicenseText != null) {
				lLicenseText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View aView) {
						makePageVisible();
						makeWebStoryVisible(EULA.PRIVACY_POLICY_URL);
					}
				});
			}
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // doAccepted runs only when the value Permissions returns differs from the request code
        // passed in.
        int retCode = Permissions.permissionsResult(requestCode, permissions, grantResults);
        if (retCode != requestCode) {
            doAccepted();
        }
    }

    private void checkPermissions() {
        // Runtime permission requests exist from API 23, so on 22 and below, or when everything is
        // already granted, acceptance completes right away.
        if ((Build.VERSION.SDK_INT > 22) && !Permissions.checkIfAllPermissionsGranted(this)) {
            Permissions.checkPermissions(this);
        } else {
            doAccepted();
        }
    }

	@Override
	public void onSaveInstanceState(Bundle aSavedInstanceState) {
		super.onSaveInstanceState(aSavedInstanceState);
		Log.d(TAG, "onSaveInstanceState Begin");
		aSavedInstanceState.putBoolean(STATE_LICENSEVISIBLE, licenseVisible());
		Log.d(TAG, "onSaveInstanceState End");
	}

	private boolean licenseVisible() {

		boolean lVisible = false;
		LinearLayout lLicenseText = (LinearLayout) findViewById(R.id.eula_licensebody_layout);
		// Null when no layout was set, as on the already-accepted path, so the result is then
		// false.
		if (lLicenseText != null && lLicenseText.getVisibility() == View.VISIBLE) {
			lVisible = true;
		}
		return lVisible;
	}

	private void makePageVisible() {
		// Hide the view license link
		LinearLayout lViewLicense = (LinearLayout) findViewById(R.id.eula_viewlicense_layout);
		if (lViewLicense != null) {
			lViewLicense.setVisibility(View.GONE);
		}

		// Make the license text visible
		LinearLayout lLicenseText = (LinearLayout) findViewById(R.id.eula_licensebody_layout);
		TextView lHeader = (TextView) findViewById(R.id.header_text);

		if (lLicenseText != null) {

			lLicenseText.setVisibility(View.VISIBLE);
			ScrollView mainscrollview = (ScrollView) findViewById(R.id.scroll_cont);
			// Hiding the main scroll view makes room for the license body that holds the web view.
			mainscrollview.setVisibility(View.GONE);
		}
	}

	private void makePrivacyInvisible() {
		// Make the view license link visible
		LinearLayout lViewLicense = (LinearLayout) findViewById(R.id.eula_viewlicense_layout);
		if (lViewLicense != null) {
			lViewLicense.setVisibility(View.VISIBLE);
		}

		// Hide the license text
		LinearLayout lLicenseText = (LinearLayout) findViewById(R.id.eula_licensebody_layout);
		if (lLicenseText != null) {
			lLicenseText.setVisibility(View.GONE);
		}
		ScrollView mainscrollview = (ScrollView) findViewById(R.id.scroll_cont);
		mainscrollview.setVisibility(View.VISIBLE);
	}

	private void makeViewLicenseVisible() {
		// Hide the license text
		LinearLayout lLicenseText = (LinearLayout) findViewById(R.id.eula_licensebody_layout);
		if (lLicenseText != null) {
			lLicenseText.setVisibility(View.GONE);
		}

		// Show the view license link
		LinearLayout lViewLicense = (LinearLayout) findViewById(R.id.eula_viewlicense_layout);
		if (lViewLicense != null) {
			lViewLicense.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		// While a page is open, back returns to the main agreement view instead of rejecting.
		if (licenseVisible()) {
			makePrivacyInvisible();
			// Repeats hiding the body and shows the link again; the order of these two calls does
			// not change the final state.
			makeViewLicenseVisible();
		} else {
			doRejected();
		}
	}

	private void doAccepted() {
		Log.d(TAG, "doAccepted Begin");
		SharedPreferences lPreferences = getSharedPreferences(
				PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (lPreferences != null) {
			SharedPreferences.Editor lEdit = lPreferences.edit();
			lEdit.putBoolean(PREFERENCE_EULA_ACCEPTED, true);
			// commit writes the flag before finish, so a later accepted() call returns true.
			lEdit.commit();
		}
		// 10004 signals acceptance and 10001 rejection to the activity that started this one.
		setResult(10004);
		finish();
		Log.d(TAG, "doAccepted End");
	}

	private void doRejected() {
		Log.d(TAG, "doRejected Begin");
		setResult(10001);
		finish();
		Log.d(TAG, "doRejected End");
	}

	private void makeWebStoryVisible(String aUrl) {
		// The progress dialog stays up until onPageFinished dismisses it for the loaded URL.
		final CustomProgress customprogress = new CustomProgress(EULA.this);
		customprogress.show();
		WebView my_webView = (WebView) findViewById(R.id.privacy_webView);
		WebSettings webSettings = my_webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		my_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				customprogress.dismiss();
			}
		});
		my_webView.loadUrl(aUrl);
	}
}
