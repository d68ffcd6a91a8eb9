/*
 * Runs the annotate popup that lists shares for the conference activity. Showing it registers a
 * touch entry, requests full screen, sizes the popup from resource percentages, tells the activity
 * to show the shares list and restarts the auto-hide counter. Hiding removes the touch entry and
 * hides the list. orientationChanged resizes only while visible, and incrementSecCount reports
 * when the popup has been open for 20 ticks.
 */
package com.mibevo.MibevoClient.conference;

import android.os.Build;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

public class ConferenceAnnotateShareListGUIElement extends ConferenceGUIElement {
	static final String TAG = "ConferenceAnnotateShareListGUIElement";
	static final int INVITEE_TIMEOUT = 30000;	// 30 seconds
	Object	lock = new Object();
	private int  alertSecCount = 0;
	ApplicationJni app;
    ConferenceActivity.TouchInterface touchInterface;
	private Conference activity;
    Animation fadeInAnim;
	Animation fadeOutAnim;

	public ConferenceAnnotateShareListGUIElement(boolean enabled, Conference activity, ConferenceActivity.TouchInterface touchInterface) {
		super(ANNOTATE_SHARESLIST_WIDGET, DO_NOT_TIMEOUT, enabled);
		this.touchInterface = touchInterface;
		dependent = MENUBAR_WIDGET;
		needsFullScreen = true;
		this.activity = activity;

		fadeInAnim = AnimationUtils.loadAnimation (this.activity,  R.anim.incall_gui_fadein);
		fadeOutAnim = AnimationUtils.loadAnimation (this.activity, R.anim.incall_gui_fadeout);
		this.app = (ApplicationJni)activity.getApplication();
	}

	public void destroy() {
		super.destroy();
		activity = null;
		app = null;
	}

	// Visibility wrapper
	public void setVisibility(boolean isVisible, int fadeTime) {
		super.setVisibility(isVisible, fadeTime);
		if (isVisible) {
			// The touch entry is registered with an all-zero rectangle under TAG, the same key
			// that is used to remove it on hide.
			if (touchInterface != null)
				touchInterface.addTouchInterface(TAG, 0, 0, 0, 0);
            if (!Build.MANUFACTURER.equalsIgnoreCase("amazon"))
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			updateDimensions();
			activity.showSharesList();
			alertSecCount = 0;
		}
		else {
			if (touchInterface != null)
				touchInterface.removeTouchInterface(TAG);
			activity.hideSharesList();
		}
	}

	// Called every second to determine if the popup should be automatically hidden
	public boolean incrementSecCount() {
		if (visible == true) {
			alertSecCount++;
			
			// Example: on the 20th call while visible it resets the count and returns true, and
			// the next call starts counting again from 1. Calls while hidden never advance the
			// count.
			if (alertSecCount >= 20) {
				alertSecCount = 0;
				return true; // Hide popup now
			}
		}
		return false;
	}

	public void orientationChanged () {
		if (visible == true) {
			updateDimensions();
		}
	}

	/**
	 * Sizes the same annotate popup layout that the file-list element uses, with width and height
	 * percentages from integer resources and a full-parent height.
	 */
	private void updateDimensions() {
		LinearLayout thePopup = activity.getAnnotatePopupLayout();
		int widthPercentage = activity.getResources().getInteger(R.integer.incall_options_percent_width);
		int heightPercentage = activity.getResources().getInteger(R.integer.incall_options_percent_height);
		updateDimensions(
				activity, thePopup, R.dimen.incall_addparticipant_width,
				ViewGroup.LayoutParams.MATCH_PARENT, widthPercentage, heightPercentage);
	}
}
