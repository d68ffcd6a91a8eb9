/*
 * Message dialog built on CustomDialogBase. The text from setMessage is held until show(). show()
 * inflates the layout in dialogID, writes the text into body_text, and then lets the base class
 * set up the title, buttons and cancelling.
 */
package com.mibevo.MibevoClient.gui;

import android.content.Context;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

public class CustomDialog 
       extends CustomDialogBase 
{
	private final String TAG = "CustomDialog";
	
	private String message = null;

	public CustomDialog(Context context) {
		super(context);
		
		// If no title is provided, don't show title by default
		this.context = context;
		title = null;
		
		dialogID = R.layout.custom_dialog_message;
	}

	public CustomDialog(Context context, String title) {
		super(context, title);
		
		this.context = context;
		this.title = title;
		
		dialogID = R.layout.custom_dialog_message;
	}
	
	public void setLayout(int layoutId) {
		this.dialogID = layoutId;
	}
	
	public void setMessage(String message) {		
		this.message = message;
	}
	
	public void setMessage(int stringId) {		
		if (context != null) {
			message = context.getString(stringId);
		}
	}
	
	public void show() {
		// Base class method to setup buttons, etc...
		inflate();

		// The lookup returns a view only after inflate(). Base dismiss() clears isInflated, so
		// every show() inflates again and fills a fresh view.
		TextView view = (TextView) findViewById(R.id.body_text);
		if (view != null && message != null) view.setText(message);
				
		super.show();
	}

	public void dismiss() {	
		
		super.dismiss();
	}

}
