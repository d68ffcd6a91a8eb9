/*
 * Runs the in-call DTMF keypad panel. setupGUIElements must run before setVisibility, because it
 * loads the animations and finds the dtmfControls layout that setVisibility uses without a null
 * check. Showing or hiding stores the base visible flag, animates the view, and on show resizes
 * the panel. Key presses send a character through ApplicationJni. Back and close go through the
 * control interface, and every click then resets the shared timers.
 */
package com.mibevo.MibevoClient.conference;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

//Handles the DTMF panel

public class ConferenceDtmfGUIElement extends ConferenceGUIElement {
   
	//Layout
	LinearLayout dtmfControls = null;
	Animation dtmfFadeInAnim, dtmfFadeOutAnim;
	Animation dtmfFlipInAnim, dtmfFlipOutAnim;
	
	//Private
	private Activity activity;
	ApplicationJni app;
	
	//Constructor
	public ConferenceDtmfGUIElement (boolean initial_visibility, Activity inActivity) {
		// DO_NOT_TIMEOUT makes incrementSecCount return false before counting, so this panel never
		// hides itself on a timer.
		super(DTMF_WIDGET, DO_NOT_TIMEOUT, initial_visibility);
		// The base getDependent hands this value to the control layer.
		dependent = MENUBAR_WIDGET;
	    needsFullScreen = true;
		activity = inActivity;
		// The application object must be an ApplicationJni or this cast throws ClassCastException.
		app = (ApplicationJni) activity.getApplication();
	}
	
	//Destructor
	public void destroy() {
		super.destroy();
		// Clearing these after super.destroy means any later setup or click on this object hits a
		// null reference.
		activity = null;
		app = null;
	}
	
	//Load animations and hook up the controls
	public boolean setupGUIElements() {
		//Get resources we will need to use later
		dtmfFadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadein);
		dtmfFadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadeout);
		dtmfFlipInAnim = AnimationUtils.loadAnimation(activity, R.anim.flip_from_middle);
		dtmfFlipOutAnim = AnimationUtils.loadAnimation(activity, R.anim.flip_to_middle);
		
		//Controls
		dtmfControls = (LinearLayout) activity.findViewById(R.id.dtmf_controls_layout);
		// The view starts INVISIBLE whatever initial_visibility says, so layoutIsVisible, which
		// reads the view, can differ from the base visible flag until setVisibility runs.
		dtmfControls.setVisibility(View.INVISIBLE);
		//Set listeners
		activity.findViewById(R.id.digit_1).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_2).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_3).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_4).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_5).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_6).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_7).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_8).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_9).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_0).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_star).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.digit_pound).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.action_dtmf_back).setOnClickListener(dtmfClickListener);
		activity.findViewById(R.id.action_dtmf_close).setOnClickListener(dtmfClickListener);
		return true;
	}

    public void orientationChanged() {
        // This checks the base flag, not the view, so resizing follows the last setVisibility
        // call.
        if (visible) {
            updateDimensions();
        }
    }

    private void updateDimensions() {
        int percentWidth = activity.getResources().getInteger(R.integer.incall_dtmf_percent_width);
        int percentHeight = activity.getResources().getInteger(R.integer.incall_dtmf_percent_height);
        // The base method scales the layout down when its dimension resource exceeds these
        // percentages of the screen size.
        updateDimensions(activity, R.id.conference_dtmf_layout,
        		R.dimen.incall_dtmf_body_width, R.dimen.incall_dtmf_body_height,
        		percentWidth, percentHeight);
    }

    //Check if dtmf button is currently being displayed
	public boolean layoutIsVisible() {
		// The null check lets this return false before setupGUIElements has run.
		if ((dtmfControls != null) && (dtmfControls.getVisibility() == View.VISIBLE))
			return true;
		else
			return false;
	}

	//Show/hide dtmf controls
	//animType selects whether the flip or the fade animation is used
	public void setVisibility(boolean onOff, int animType) {
		// The flag is stored first, so orientationChanged sees the new state.
		super.setVisibility(onOff, animType);
		
		//Display controls
		if (onOff == true) {
			dtmfControls.setVisibility(View.GONE); //hide while we get ready for animation
			// ANIMTYPE_IMMEDIATE, or any other value, matches neither branch, so the panel appears
			// with no animation.
			if (animType == ANIMTYPE_FLIP) {
				dtmfControls.startAnimation(dtmfFlipInAnim);
			} else if (animType == ANIMTYPE_NORMAL) {
				dtmfControls.startAnimation(dtmfFadeInAnim);
			}
			dtmfControls.setVisibility(View.VISIBLE);
            
            // Sizing runs after the view is set VISIBLE, which is the same condition
            // orientationChanged later uses to decide whether to resize.
            updateDimensions();
			//Reset timers
			clearCounter();
		} else {
			
			//Animate out and hide
			if (animType == ANIMTYPE_FLIP) {
				dtmfControls.startAnimation(dtmfFlipOutAnim);
			} else if (animType == ANIMTYPE_NORMAL) {
				dtmfControls.startAnimation(dtmfFadeOutAnim);
			}
			// After this, layoutIsVisible reports false right away, even while the out animation
			// runs.
			dtmfControls.setVisibility(View.INVISIBLE);
		}
	}

	//Click handler for DTMF event buttons
	View.OnClickListener dtmfClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// An unlisted id sends nothing, but the timers are still reset below.
			switch (v.getId()) {
			case R.id.digit_1:
				// Each key is passed as a single char, with '*' and '#' handled the same way as
				// digits.
				app.LmiAndroidJniSendDTMFKey((char)'1');
				break;
			case R.id.digit_2:
				app.LmiAndroidJniSendDTMFKey((char)'2');
				break;
			case R.id.digit_3:
				app.LmiAndroidJniSendDTMFKey((char)'3');
				break;
			case R.id.digit_4:
				app.LmiAndroidJniSendDTMFKey((char)'4');
				break;
			case R.id.digit_5:
				app.LmiAndroidJniSendDTMFKey((char)'5');
				break;
			case R.id.digit_6:
				app.LmiAndroidJniSendDTMFKey((char)'6');
				break;
			case R.id.digit_7:
				app.LmiAndroidJniSendDTMFKey((char)'7');
				break;
			case R.id.digit_8:
				app.LmiAndroidJniSendDTMFKey((char)'8');
				break;
			case R.id.digit_9:
				app.LmiAndroidJniSendDTMFKey((char)'9');
				break;
			case R.id.digit_0:
				app.LmiAndroidJniSendDTMFKey((char)'0');
				break;
			case R.id.digit_star:
				app.LmiAndroidJniSendDTMFKey((char)'*');
				break;
			case R.id.digit_pound:
				app.LmiAndroidJniSendDTMFKey((char)'#');
				break;
			case R.id.action_dtmf_back:
				//If DTMF is showing, pressing "back" closes it and brings back the menu bar and options
		        if (guiControlLayoutIsVisible(DTMF_WIDGET)) {
		        	// The flip hide runs first, then the same flip type brings back the menu bar
		        	// and options together in one list call.
		        	guiControlSetVisibility(DTMF_WIDGET, false, ANIMTYPE_FLIP);
		        	guiControlSetVisibleList(new int [] {MENUBAR_WIDGET, OPTIONS_WIDGET}, ANIMTYPE_FLIP);
		        }
		        break;
			case R.id.action_dtmf_close:
				// Close uses the fade and, unlike back, leaves the menu bar and options as they
				// are.
				guiControlSetVisibility(DTMF_WIDGET, false, ANIMTYPE_NORMAL);
				break;
			}
			
			//Reset timeouts
			guiControlResetTimers();
		}
	};
	
	//Not used
	boolean active = false;
}
