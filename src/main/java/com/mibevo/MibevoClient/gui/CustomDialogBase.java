package com.mibevo.MibevoClient.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

/**
 * Title, icon, buttons and cancel behaviour are only stored by the setters. They are applied to
 * the views in show(), so setter calls made after show() have no effect until the next show().
 */
public class CustomDialogBase 
       extends Dialog 
{
	private final String TAG = "CustomDialogBase";

	public boolean isActive = false;
	protected boolean isInitial = false;
	protected boolean isInflated = false;

	protected Context context;

	protected String title = null;
	protected Drawable icon = null;
	protected int dialogID;

	// Button tags
	public final static int BUTTON_POSITIVE = -1; // Match alert dialog constants
	/**
	 * Same values as the AlertDialog BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2) constants.
	 */
	public final static int BUTTON_NEGATIVE = -2;

	// Additional dialog attributes
	protected boolean cancelable = false; 		// Back button does not dismiss dialog by default
	protected boolean cancelOnTouchOutside = true; // Touching out side of dialog dismisses dialog by default
	protected OnKeyListener onKeyListener = null;
	private OnCancelListener onCancelListener = null;

	// Button parameters
	protected ButtonInfo posButtonInfo;
	protected ButtonInfo negButtonInfo;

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

	public interface OnClickListener {
		void onClick();
	}

	public CustomDialogBase(Context context) {
		super(context, R.style.CustomDialogTheme);

		// If no title is provided, don't show title by default
		this.context = context;
		title = null;
	}

	public CustomDialogBase(Context context, String title) {
		super(context, R.style.CustomDialogTheme);

		this.context = context;
		this.title = title;	
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitle(int stringId) {
		if (context != null) {
			title = context.getString(stringId);
		}
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setIcon(int resourceId) {		
		if (context != null) {
			icon = context.getResources().getDrawable(resourceId);
		}
	}


	public void setCancelable(boolean flag) {
		cancelable = flag;
	}

	public void setCanceledOnTouchOutside(boolean flag) {
		cancelOnTouchOutside = flag;
	}

	/**
	 * Returns null before inflate() and for any tag other than the two button constants.
	 */
	public TextView getButton(int tag) {
		if (isInflated) {
			if (tag == BUTTON_POSITIVE) {
				return (TextView) super.findViewById(R.id.positive_button);
			}
			else if (tag == BUTTON_NEGATIVE) {
				return (TextView) super.findViewById(R.id.negative_button);
			}
		}		
		return null;
	}

	/**
	 * Returns null until inflate() has run since the last dismiss(), because dismiss() clears
	 * isInflated.
	 */
	public View findViewById(int tag) {		
		if (isInflated) {
			return super.findViewById(tag);
		}
		return null;
	}

	public void setPositiveButton(String text, OnClickListener hdlr) {
		posButtonInfo = new ButtonInfo(text, hdlr);
	}

	public void setPositiveButton(int stringId, OnClickListener hdlr) {
		if (context != null) {
			String text = context.getString(stringId);
			posButtonInfo = new ButtonInfo(text, hdlr);
		}
	}

	public void setNegativeButton(String text, OnClickListener hdlr) {
		negButtonInfo = new ButtonInfo(text, hdlr);
	}

	public void setNegativeButton(int stringId, OnClickListener hdlr) {
		if (context != null) {
			String text = context.getString(stringId);
			negButtonInfo = new ButtonInfo(text, hdlr);
		}
	}

	public void setOnKeyListener(OnKeyListener l) {
		onKeyListener = l;
	}

	public void setOnCancelListener(OnCancelListener l) {
		onCancelListener = l;
	}

	/**
	 * Replaces dialogID, so later show() calls also use this layout.
	 */
	public void inflate(int dialogID) {
		
		this.dialogID = dialogID;
		super.setContentView(this.dialogID);
		isInflated = true;
	}

	// Unlike Android OS, inflate() method used internally, override custom dialog layout with inflate(int)
	public void inflate() {
		inflate(this.dialogID);
	}

	public void show() {
		isActive = true;

		// This path leaves isInflated false, so the lookups below call super.findViewById to work
		// whether or not inflate() ran.
		if (!isInflated)
			super.setContentView(dialogID);

		LinearLayout titleLayout = (LinearLayout) super.findViewById(R.id.title_layout);
		TextView positiveButton = (TextView) super.findViewById(R.id.positive_button);
		TextView negativeButton = (TextView) super.findViewById(R.id.negative_button);
		TextView buttonSeparator = (TextView) super.findViewById(R.id.button_separator);
		TextView titleText = (TextView) super.findViewById(R.id.title_text);
		ImageView titleIcon = (ImageView) super.findViewById(R.id.title_icon);

		// Title and Icon
		if (titleLayout != null && title == null) {
			// No title so don't show title text or green header area
			titleLayout.setVisibility(View.GONE);
		}
		else if (titleText != null && title != null) {
			// Title exists so show title 
			titleText.setText(title);
		}

		if (titleIcon != null && icon != null) {
			// Icon passed in so show icon
			titleIcon.setImageDrawable(icon);
		}

		// Display title and buttons appropriately
		// Setup default button onClick handlers and hide buttons if button info is not set
		if (positiveButton != null) {
			// A button with no ButtonInfo is hidden. Either button being hidden also hides the
			// shared separator.
			if (posButtonInfo != null) {
				// Setup onClick handler

				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog closes before the handler runs, so a handler can open another
						// dialog.
						dismiss();
						isActive = false;

						// The field is read at click time, so a setPositiveButton call made after
						// show() changes which handler runs.
						if (posButtonInfo != null && posButtonInfo.hdlr != null) {
							posButtonInfo.hdlr.onClick();
						}
					}
				});

				// Override button text if desired
				if (posButtonInfo.text != null) {
					positiveButton.setText(posButtonInfo.text);
				}
			}
			else {
				// Hide button if text and onClick handler are not set
				positiveButton.setVisibility(View.GONE);
				if (buttonSeparator != null) buttonSeparator.setVisibility(View.GONE);
			}
		}

		if (negativeButton != null) {
			if (negButtonInfo != null) {
				// Setup onClick handler
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						isActive = false;
												
						if (negButtonInfo != null && negButtonInfo.hdlr != null) {
							negButtonInfo.hdlr.onClick();
						}
					}
				});

				// Override button text if desired
				if (negButtonInfo.text != null) {
					negativeButton.setText(negButtonInfo.text);
				} 				
			}
			else {
				// Hide button if text and onClick handler are not set
				negativeButton.setVisibility(View.GONE);
				if (buttonSeparator != null) buttonSeparator.setVisibility(View.GONE);
			}			
		}

		// When cancelable, Back runs the negative handler and then dismisses.
		super.setCancelable(cancelable);
		if (cancelable) { 
			super.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (negButtonInfo != null && negButtonInfo.hdlr != null) {
						// Treat back button just like negative button
						negButtonInfo.hdlr.onClick();
					}
					dismiss();
					isActive = false;
				}
			});
		}

		super.setCanceledOnTouchOutside(cancelOnTouchOutside);
		if (onKeyListener != null) super.setOnKeyListener(onKeyListener);
		// Dialog keeps one cancel listener, so a listener set with setOnCancelListener replaces
		// the Back handling above.
		if (onCancelListener != null) super.setOnCancelListener(onCancelListener);	

		super.show();
	}

	/**
	 * Clearing isInflated makes the next show() set the content view again, which rebuilds the
	 * views and their listeners.
	 */
	public void dismiss() {		
		super.dismiss();	
		isActive = false;
		isInflated = false;
	}
	
	public void hide() {
		super.hide();	
	}

	@Override
	public void onBackPressed() {
		// Touch-outside cancelling turns the platform cancelable flag on, so Back follows our own flag.
		if (cancelable) {
			super.onBackPressed();
		}
	}
	
}
