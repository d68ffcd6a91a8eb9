/*
 * Progress popup that wraps a platform Dialog it builds itself. The setters only store the
 * message, button, cancel flags and listeners in fields, and each show() applies them to a newly
 * built Dialog. show() also starts a looping three-frame panel animation. The single button and
 * the back key hide the Dialog and call the button handler. dismiss() stops the animation and
 * releases the Dialog; isActive tracks which of these steps happened last.
 */
package com.mibevo.MibevoClient.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

public class CustomProgress 
{
	private final String TAG = "CustomProgress";

	public boolean isActive = false;
	public boolean isInitial = false;

	/**
	 * Null until the first show(), so buttonSetEnabled() and dismiss() do nothing to it before
	 * then.
	 */
	private Dialog customDialog;
	private String message = null;
	private Context context;

	/**
	 * Built only when the layout has progress_icon and null otherwise; dismiss() and the start
	 * step after show() both test for null.
	 */
	private AnimationDrawable animation;
	private ImageView progressImage = null;
	
	public interface OnClickListener {
		void onClick();
	}

	// Button parameters
	private ButtonInfo buttonInfo;
	private boolean cancelable = false; 		// Back button does not dismiss dialog by default
	private boolean cancelOnTouchOutside = false; // Touching out side of dialog does not dismiss dialog by default
	private DialogInterface.OnKeyListener onKeyListener = null;
	private DialogInterface.OnCancelListener onCancelListener = null;
	private DialogInterface.OnDismissListener onDismissListener = null;

	class ButtonInfo {
		String text;
		OnClickListener hdlr;

		public ButtonInfo(){
		}

		public ButtonInfo(String text, OnClickListener hdlr){
			this.text = text;
			this.hdlr = hdlr;
		}
	}

	public CustomProgress(Context context) {
		this.context = context;
	}

	public CustomProgress(Context context, int stringId) {
		this.context = context;
		message = context.getString(stringId);
	}

	public CustomProgress(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	public void setMessage(String message) {		
		this.message = message;
	}

	public void setMessage(int stringId) {	
		if (context != null) {
			message = context.getString(stringId);
		}
	}

	public void setCancelable(boolean flag) {
		cancelable = flag;
	}

	public void setCanceledOnTouchOutside(boolean flag) {
		cancelOnTouchOutside = flag;
	}

	public void setButton(String text, OnClickListener hdlr) {
		buttonInfo = new ButtonInfo(text, hdlr);
	}

	public void setButton(int stringId, OnClickListener hdlr) {
		if (context != null) {
			String text = context.getString(stringId);
			buttonInfo = new ButtonInfo(text, hdlr);
		}
	}

	public void setOnKeyListener(DialogInterface.OnKeyListener l) {
		onKeyListener = l;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener l) {
		onCancelListener = l;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener l) {
		onDismissListener = l;
	}

	/**
	 * Acts on the Dialog that is currently built. Calling it before show() has no effect, and the
	 * next show() builds a new button in its default state.
	 */
	public void buttonSetEnabled(boolean flag) {
		if (customDialog != null) {
			TextView button = (TextView) customDialog.findViewById(R.id.button);
			if (button != null) {
				button.setEnabled(flag);
			}
		}
	}

	public void show() {
		isActive = true;

		// A new Dialog and layout are made on every call, so setter changes made while a dialog is
		// showing appear only on the next show().
		customDialog = new Dialog(context, R.style.CustomDialogTheme);
		customDialog.setContentView(R.layout.custom_dialog_progress);

		progressImage = (ImageView) customDialog.findViewById(R.id.progress_icon);
		
		if(progressImage != null){
			BitmapDrawable green = (BitmapDrawable)context.getResources().getDrawable(R.drawable.mibevo_greenpanel);
			BitmapDrawable blue = (BitmapDrawable)context.getResources().getDrawable(R.drawable.mibevo_bluepanel);
			BitmapDrawable yellow = (BitmapDrawable)context.getResources().getDrawable(R.drawable.mibevo_yellowpanel);
			
			animation = new AnimationDrawable();
			
			// Three frames of 300 ms each give a 900 ms cycle, which setOneShot(false) below makes
			// repeat.
			animation.addFrame(green, 300);
			animation.addFrame(blue, 300);
			animation.addFrame(yellow, 300);
			
			progressImage.setBackground(animation);
		}
		else{
			animation = null;
		}


		LinearLayout buttonLayout = (LinearLayout) customDialog.findViewById(R.id.button_layout);
		TextView button = (TextView) customDialog.findViewById(R.id.button);
		TextView view = (TextView) customDialog.findViewById(R.id.body_text);

		// Set body text if a message was given
		if (view != null && message != null) {
			view.setText(message);
		}
		
		if (button != null) {
			// The button is wired only when a handler exists. For example, setButton("Stop", null)
			// hides the whole button layout, text included.
			if (buttonInfo != null && buttonInfo.hdlr != null) {
				// Setup onClick handler
				button.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
						// This hides rather than dismisses, so the Dialog stays alive and any
						// dismiss listener does not fire; dismiss() is still needed to stop the
						// animation and release the Dialog.
						customDialog.hide();
						isActive = false;

						if (buttonInfo != null && buttonInfo.hdlr != null) {
							buttonInfo.hdlr.onClick();
						}
					}

				});

				// Override button text if desired
				if (buttonInfo.text != null) {
					button.setText(buttonInfo.text);
				}
			}
			else {
				// If no button exists, hide button layout
				if (buttonLayout != null) {
					buttonLayout.setVisibility(View.GONE);
				}
			}
		}	



		// The back key obeys this flag. When it is true, the listener below treats a cancel
		// exactly like a button press.
		customDialog.setCancelable(cancelable);
		if (cancelable) { 
			customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (buttonInfo != null && buttonInfo.hdlr != null) {
						// Treat back button just like button
						buttonInfo.hdlr.onClick();
					}
					customDialog.hide();
					isActive = false;
				}
			});
		}

		// The platform makes the Dialog cancelable when this is true, even after
		// setCancelable(false) above.
		customDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		if (onKeyListener != null) customDialog.setOnKeyListener(onKeyListener);
		// A caller's cancel listener set here replaces the internal one from above. Back then no
		// longer calls the button handler or clears isActive.
		if (onCancelListener != null) customDialog.setOnCancelListener(onCancelListener);
		if (onDismissListener != null) customDialog.setOnDismissListener(onDismissListener);

		customDialog.show();

		// Start animation
		if (animation != null) {
			// Posted to the image's message queue so that start() runs after show() has attached
			// the view.
			progressImage.post(new Runnable() {
				public void run() {
				 animation.start();
				 animation.setOneShot(false);
				}
			});					
		}		
	}

	/**
	 * Every step checks for null, so a call before show() only clears isActive.
	 */
	public void dismiss() {		
		if (animation != null) animation.stop();
		if (customDialog != null) customDialog.dismiss();	
		isActive = false;
	}

}
