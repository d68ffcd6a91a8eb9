package com.mibevo.MibevoClient.webproxy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.CustomDialogBase;

/**
 * Shows a modal dialog that asks for the web proxy username and password. The result goes to
 * Callback. This class stores only the state of the remember checkbox.
 */
public class WebProxyAuth
{
	/******************************************************************************
	 * Constants
	 ******************************************************************************/
	private static final String PREFERENCES_WEBPROXYAUTH = "webproxyauth";
	/**
	 * The remember flag lives in its own preferences file, not in the default preferences that
	 * WebProxyEntity reads.
	 */
	private static final String PREFERENCES_WEBPROXYAUTH_REMEMBERSETTINGS = "webproxyauth.remembersettings";

	/******************************************************************************
	 * Member Variables
	 ******************************************************************************/

	private Context context = null;
	private Callback callback = null;
	private EditText userName;
	private EditText password;
	private CustomDialog authDialog;
	private TextView okayButton;
    private CheckBox checkbox;

	/******************************************************************************
	 * Text watcher to enable/disable okay button based on content entered.
	 *******************************************************************************/
	private TextWatcher checkInput = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateDialog();
		}
	};

	/**
	 * The views are looked up once the dialog is shown. Until then updateDialog returns early
	 * because its fields are still null.
	 */
	private DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener()
	{
		public void onShow(DialogInterface dialog)
		{
			// get gui handles
			okayButton = authDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			userName =  (EditText) authDialog.findViewById(R.id.username);
			password = (EditText) authDialog.findViewById(R.id.password);

			// add watchers to the text fields
			userName.addTextChangedListener(checkInput);
			password.addTextChangedListener(checkInput);


			// fill in text fields based on proxy state
			// if proxy is correctly set we can use the current values
			WebProxyEntity proxy = new WebProxyEntity(context);
			// setFromPreferences returns false only when there is no context. Otherwise fields
			// fall back to empty strings when nothing is stored.
			if(proxy.setFromPreferences())
			{
				// setText fires checkInput, so the OK button state follows the prefilled values.
				userName.setText(proxy.getUsername());
				password.setText(proxy.getPassword());
			}
			// else clear the proxy attributes
			else
			{
				userName.setText("");
				password.setText("");
			}
		}
	};
	
	public WebProxyAuth(Context context, Callback callback)
	{
		this.context = context;
		this.callback = callback;
	}
	
	/**
	 * Builds a new dialog on every call. The OK handler reads checkbox, which is assigned further
	 * down after show().
	 */
	public void showPopUp()
	{
		// creating dialog
		authDialog = new CustomDialog(context);

		// adding auth elements to the dialog
		authDialog.inflate(R.layout.webproxy_auth);

		// adding all other elements
		authDialog.setTitle(R.string.webproxy_authdialog_title);

		authDialog.setMessage(R.string.webproxy_authdialog_summary);
		authDialog.setOnShowListener(onShowListener);

		// resize the dialog when the keyboard is shown
		authDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// adding callbacks in case OK/Cancel is pressed
		authDialog.setPositiveButton(R.string.general_ok_button, new CustomDialogBase.OnClickListener()
		{
			public void onClick()
			{
				String rawUsername = userName.getText().toString();
				String rawPassword = password.getText().toString();
                boolean storeSettings = checkbox.isChecked();

				callback.WebPortalAuthOkay(rawUsername, rawPassword, storeSettings);
			}
		});

		authDialog.setNegativeButton(R.string.general_cancel_button, new CustomDialogBase.OnClickListener()
		{
			public void onClick()
			{
				callback.WebPortalAuthCancel();
			}
		});

		// Keeps the dialog from being cancelled without a button, so one of the two callbacks
		// reports the outcome.
		authDialog.setCancelable(false);
		authDialog.show();

        // The checkbox comes from the inflated layout, so it is looked up only after show().
        checkbox = (CheckBox) authDialog.findViewById(R.id.save_checkbox);

		// read from shared preferences and set checkbox value to corresponding value
		boolean checked = getRememberSettingsPref();

		// The value is restored before the listener is attached, so restoring it does not write it
		// straight back.
		checkbox.setChecked(checked);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // make sure to save the preference as it is set
                saveRememberSettingsPref();
            }
        });

        // Fetched here as well, so the button is disabled at once when both fields start empty,
        // not only after the first keystroke.
        okayButton = authDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		updateDialog();
	}

	/**********************************************************************************
	 * Functions for reading and saving shared preferences related to the remember-me
	 * checkbox.
	 *
	 **********************************************************************************/
	private boolean getRememberSettingsPref()
	{
		SharedPreferences preferences;
		preferences = context.getSharedPreferences(PREFERENCES_WEBPROXYAUTH, Context.MODE_PRIVATE);

		// Defaults to true, so remember is checked when nothing has been saved yet.
		return preferences.getBoolean(PREFERENCES_WEBPROXYAUTH_REMEMBERSETTINGS,  true);
	}

	private void saveRememberSettingsPref()
	{
		// save the checkbox settings to shared prefs
		if (checkbox != null)
		{
			SharedPreferences preferences;
			preferences = context.getSharedPreferences(PREFERENCES_WEBPROXYAUTH, Context.MODE_PRIVATE);
			preferences.edit().putBoolean(PREFERENCES_WEBPROXYAUTH_REMEMBERSETTINGS, checkbox.isChecked()).commit();
		}
	}

	private void updateDialog()
	{
		// nothing to do until the dialog views are available
		if(userName == null || password == null || okayButton == null)
		{
			return;
		}

		// Both fields must be non-empty to enable OK. Whitespace counts as content.
		if(userName.getText().toString().length() != 0 && password.getText().toString().length()  != 0)
		{
			okayButton.setEnabled(true);
		}
		else
		{
			okayButton.setEnabled(false);
		}
	}

	public interface Callback
	{
		/**********************************************************************************
		 * Okay button clicked callback
		 *
		 * @param username
		 * @param password
		 * @param savePasswordToSharedPrefs
		 **********************************************************************************/
		void WebPortalAuthOkay(String username, String password, boolean savePasswordToSharedPrefs);

		/**********************************************************************************
		 * Cancel button clicked callback
		 **********************************************************************************/
		void WebPortalAuthCancel();
	}

}
