/*
 * Wraps a non-cancelable confirmation dialog for deleting a contact, reports the choice through
 * Callback and tracks whether it is on screen in isVisible.
 */
package com.mibevo.MibevoClient.activities;

import android.app.Activity;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.CustomDialogBase;

public class RemoveContactPrompt {
	/**
	 * Set by show, cleared by either button or by hide.
	 */
	public boolean isVisible = false;
	private CustomDialog dialog;
	private Callback mCallback;
	private Activity mContext;
	
	public RemoveContactPrompt(Activity context, Callback callback) {
		mCallback = callback;
		mContext = context;
			
		dialog = new CustomDialog(mContext);
		dialog.setMessage(R.string.deletecontact_message);
		dialog.setTitle(R.string.deletecontact_title);
		dialog.setCancelable(false);
		
		dialog.setPositiveButton(R.string.deletecontact_button, new CustomDialogBase.OnClickListener() {
			@Override
			public void onClick() {
				// The callback may be null; the dialog still clears isVisible.
				if (null != mCallback)
					mCallback.DeleteContact();
				
				isVisible = false;
			}
		});
		
		dialog.setNegativeButton(R.string.dialog_logout_negative, new CustomDialogBase.OnClickListener() {
			@Override
			public void onClick() {
				if (null != mCallback)
					mCallback.CancelDelete();

				isVisible = false;
			}
		});

		dialog.setCanceledOnTouchOutside(false);
	}
	
	public void show() {
		isVisible = true;
		dialog.show();
	}
	/**
	 * Dismisses only while isVisible is true, so after a button has cleared the flag this does
	 * nothing.
	 */
	public void hide() {
		if (isVisible) {
			isVisible = false;
			dialog.dismiss();
		}
	}
	
	public interface Callback {
		public void CancelDelete();
		public void DeleteContact();
	}
}
