/*
 * Builds one non-cancellable logout confirmation dialog in the constructor, which the owning
 * activity shows or hides. Confirming logs out through the application object, finishes the
 * activity and clears the saved password credentials. Declining only closes the dialog. isVisible
 * records whether the dialog is up, so hide() dismisses only a dialog that was shown.
 */
package com.mibevo.MibevoClient.activities;

import android.app.Activity;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.CustomDialogBase;

public class LogoutPrompt {
	private ApplicationJni mApp;
	private Activity mContext;
	public boolean isVisible = false;
	private CustomDialog logout_alert;


	public LogoutPrompt(Activity context, ApplicationJni app)
	{
		mApp = app;
		mContext = context;
		logout_alert = new CustomDialog(mContext);
		logout_alert.setMessage(R.string.dialog_logout_body);
		logout_alert.setTitle(R.string.dialog_logout_title);
		// Neither back nor an outside touch closes it, so it ends only through a button or hide(),
		// and each of these clears isVisible.
		logout_alert.setCancelable(false);
	    logout_alert.setPositiveButton(R.string.dialog_logout_positive, new CustomDialogBase.OnClickListener(){		
			@Override
			public void onClick() {
				mApp.LmiAndroidJniLogout();
				mApp.applicationJniLoggedOut(null);
				mContext.finish();
				isVisible = false;
				LoginCredentials.clearPasswordCredentials(mContext);
			}
		});
		logout_alert.setNegativeButton(R.string.dialog_logout_negative, new CustomDialogBase.OnClickListener(){
			@Override
			public void onClick() {
				isVisible = false;
			}	
		});
	    logout_alert.setCanceledOnTouchOutside(false);
	 }
	
	public void show()
	{
		isVisible = true;
		logout_alert.show();
	}
	public void hide()
	{
		if(isVisible)
		{
			isVisible = false;
			logout_alert.dismiss();
		}
	}
}
