/*
 * A progress dialog that, from either constructor, becomes a spinner that spins without end, drawn
 * with the app's own progress drawable. It cannot be cancelled by the back key or by touching
 * outside, so it closes only when code dismisses it. setMessage just passes the text to the base
 * dialog.
 */
package com.mibevo.MibevoClient.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mibevo.MibevoClient.R;

public class MibevoProgressDialog extends ProgressDialog
{
	public MibevoProgressDialog(Context context) {
		super(context);
		setup(context);
	}
	
    public MibevoProgressDialog(Context context, int theme)
    {
        super(context, theme);
        setup(context);
    }
    

	/**
	 * Both constructors call this after super, so these settings replace the dialog's defaults.
	 */
	private void setup(Context context)
	{
    	// Setup a new indeterminate spinner
		Drawable drawable = context.getResources().getDrawable(R.drawable.mibevo_progress);
    	this.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	this.setCancelable(false);
    	this.setCanceledOnTouchOutside(false);
        this.setIndeterminate(true);
        this.setIndeterminateDrawable(drawable);
	}

	@Override
	public void setMessage(CharSequence message)
	{
		super.setMessage(message);
	}
	    
}
