package com.mibevo.MibevoClient.gui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

/**
 * List dialog with five fixed entry slots that are filled from the items given to setItems().
 */
public class CustomDialogList 
       extends CustomDialogBase 
{
	private final String TAG = "CustomDialogListSelector";

	private String[] listText;
	private OnClickListener clickListener;

	int buttonArray[] = { R.id.listentry_1_button, R.id.listentry_2_button, R.id.listentry_3_button, R.id.listentry_4_button, R.id.listentry_5_button };
	int labelArray[] = { R.id.listentry_1_text, R.id.listentry_2_text, R.id.listentry_3_text, R.id.listentry_4_text, R.id.listentry_5_text };
	/**
	 * The fifth slot has no layout id (0). The hide loop in show() stops before it, so it is never
	 * hidden.
	 */
	int layoutArray[] = { R.id.listentry_1_layout, R.id.listentry_2_layout, R.id.listentry_3_layout, R.id.listentry_4_layout, 0 };
		
	public interface OnClickListener {
		void onClick(int index);
	}

	public CustomDialogList(Context context) {
		super(context);

		// If no title is provided, don't show title by default
		this.context = context;
		title = null;

		dialogID = R.layout.custom_dialog_list;
	}

	public CustomDialogList(Context context, String title) {
		super(context, title);

		this.context = context;
		this.title = title;

		dialogID = R.layout.custom_dialog_list;
	}

	public void setItems(String[] text, OnClickListener hdlr) {
		if (text != null && text.length > 0) {
			// The array is copied, so later changes to the caller's array do not show. A null or
			// empty array is stored as null.
			listText = text.clone();
		}
		else {
			listText = null;
		}
		clickListener = hdlr;
	}

	/**
	 * index picks the slot views and tag is the item index passed to the listener. This must run
	 * after inflate(), because findViewById returns null before that.
	 */
	private void setOnClickHandler(int index, int tag) {
		
		LinearLayout layout = (LinearLayout) findViewById(buttonArray[index]); // Click on button
		layout.setTag(new Integer(tag));
		layout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (clickListener != null) {
					Integer buttonTag = (Integer) v.getTag();
					clickListener.onClick(buttonTag);
				}
				
				// User selected item so hide and dismiss dialog
				hide();
				dismiss();
			}

		});


		// Set button label text
		TextView label = (TextView) findViewById(labelArray[index]);
		if (label != null) {
			label.setText(listText[tag]);
		}
	}

	// Hide unused list buttons
	private void hideButton(int index) {
	
		if (index < layoutArray.length) {			
			LinearLayout layout = (LinearLayout) findViewById(layoutArray[index]);			
			layout.setVisibility(View.GONE);
		}
	}

	// Unlike Android OS, inflate() method used internally, override custom dialog layout with inflate(int)
	public void show() {
		
		// Must come first so the slot lookups below find views.
		inflate();

		if (listText != null) {
			// Setup regular buttons
			for (int i = 0; i < listText.length - 1; i++) setOnClickHandler(i, i);

			// Special handling for back arrow button
			setOnClickHandler(layoutArray.length - 1, listText.length - 1);

			// Hide un-used buttons
			if (listText.length < layoutArray.length) {
				for (int i = listText.length - 1; i < layoutArray.length - 1; i++) {
					hideButton(i);
				}
			}
		}
		
		// Additional handling for previous screen back arrow
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_layout);
		
		// Find back_arrow view if override not set or fallback
		if (backLayout == null) backLayout = (LinearLayout) findViewById(R.id.back_arrow);
		
		if (backLayout != null) {
			backLayout.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					// Hide and dismiss on user click
					hide();
					dismiss();				
				}
	
			});
		}

		super.show();
	}

	public void dismiss() {
	
		super.dismiss();
	}

}
