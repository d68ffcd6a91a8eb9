/*
 * Runs the annotate popup of the conference activity, which lists either files or directories. The
 * two-argument setVisibility override does the showing and hiding, and the three-argument overload
 * wraps it to choose between the two lists. A pair of flags carries that choice through the inner
 * call. The popup is resized on show and on orientation changes while visible. A per-second
 * counter reports when the popup should hide itself.
 */
package com.mibevo.MibevoClient.conference;

import android.os.Build;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

public class ConferenceAnnotateFileListGUIElement extends ConferenceGUIElement {
	static final String TAG = "ConferenceAnnotateFileListGUIElement";
	static final int INVITEE_TIMEOUT = 30000;	// 30 seconds
	Object	lock = new Object();
	private int  alertSecCount = 0;
    /**
     * True selects the directories list and false the files list. It keeps its value only while a
     * call comes in through the three-argument overload.
     */
    private boolean setDirectory = false;
    /**
     * Set only for the length of the three-argument overload. Any other call that reaches the
     * two-argument override therefore resets the choice to files.
     */
    private boolean calledWithFlag = false;
	ApplicationJni app;
    ConferenceActivity.TouchInterface touchInterface;
	private Conference activity;
    Animation fadeInAnim;
	Animation fadeOutAnim;

	public ConferenceAnnotateFileListGUIElement(boolean enabled, Conference activity, ConferenceActivity.TouchInterface touchInterface) {
		super(ANNOTATE_FILELIST_WIDGET, DO_NOT_TIMEOUT, enabled);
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
    @Override
	public void setVisibility(boolean isVisible, int fadeTime) {
        super.setVisibility(isVisible, fadeTime);
        if (calledWithFlag == false)
            setDirectory = false;

        if (isVisible) {
            if (touchInterface != null)
                touchInterface.addTouchInterface(TAG, 0, 0, 0, 0);
            if (!Build.MANUFACTURER.equalsIgnoreCase("amazon"))
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			updateDimensions();
            if (setDirectory == true)
                activity.showDirectoriesList();
            else
                activity.showFilesList();
			// Restarting the counter gives each showing a full 20 ticks before incrementSecCount
			// asks for it to be hidden.
			alertSecCount = 0;
        }
        else {
            if (touchInterface != null)
                touchInterface.removeTouchInterface(TAG);
            // Hiding reads the same flag as showing. A popup shown as directories must also be
            // hidden through the three-argument overload with true, or the files list is hidden
            // instead.
            if (setDirectory == true)
                activity.hideDirectoriesList();
            else
                activity.hideFilesList();
        }
	}

    // Visibility wrapper for annotate files
    public void setVisibility(boolean isVisible, int fadeTime, boolean directory) {
        // Example: setVisibility(true, t, true) sets both flags, so the inner call keeps
        // setDirectory and shows directories. calledWithFlag is then cleared, so later plain calls
        // fall back to files.
        setDirectory = directory;
        calledWithFlag = true;
        setVisibility(isVisible, fadeTime);
        calledWithFlag = false;
    }

	// Called every second to determine if the popup should be automatically hidden
	public boolean incrementSecCount() {
		if (visible == true) {
			alertSecCount++;
			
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
	 * Reads the width and height percentages from integer resources. It passes them to the
	 * inherited sizing overload with the popup layout, a width dimension and a full-parent height.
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
