package com.mibevo.MibevoClient.conference;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

//Handles the FECC panel

public class ConferenceFeccGUIElement extends ConferenceGUIElement {
   
	//Layout
	RelativeLayout feccControls = null;
	Animation feccFadeInAnim, feccFadeOutAnim;
	
	//Private
	private Activity activity;
	ApplicationJni app;
	
	//Constructor
	public ConferenceFeccGUIElement (boolean initial_visibility, Activity inActivity) {
		// Never times out on its own.
		super(FECC_WIDGET, DO_NOT_TIMEOUT, initial_visibility);
		activity = inActivity;
		// The application must be an ApplicationJni, or this cast throws ClassCastException.
		app = (ApplicationJni) activity.getApplication();
	}
	
	//Destructor
	public void destroy() {
		super.destroy();
		activity = null;
		app = null;
	}
	
	//Load animations and hook up the controls
	public boolean setupGUIElements() {
		//Get resources we will need to use later
		feccFadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadein);
		feccFadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadeout);
		//Controls
		feccControls = (RelativeLayout) activity.findViewById(R.id.fecc_controls_layout);
	    // Start hidden regardless of initial_visibility.
	    feccControls.setVisibility(View.INVISIBLE);
	    //Set listeners
	    activity.findViewById(R.id.fecc_btn_up).setOnClickListener(feccClickListener);
		activity.findViewById(R.id.fecc_btn_down).setOnClickListener(feccClickListener);
		activity.findViewById(R.id.fecc_btn_left).setOnClickListener(feccClickListener);
		activity.findViewById(R.id.fecc_btn_right).setOnClickListener(feccClickListener);
		activity.findViewById(R.id.fecc_btn_zoomin).setOnClickListener(feccClickListener);
		activity.findViewById(R.id.fecc_btn_zoomout).setOnClickListener(feccClickListener);
		return true;
	}

	
	//Check if we are currently being displayed
	public boolean layoutIsVisible() {
		if ((feccControls != null) && (feccControls.getVisibility() == View.VISIBLE))
			return true;
		else
			return false;
	}

	//Show/hide  controls
	public void setVisibility(boolean onOff, int animType) {
		// The fade is always used; animType only reaches the parent's flag.
		super.setVisibility(onOff, animType);
		
		//Display controls
		if (onOff == true) {
			
			// Hidden before the fade starts so the fade-in begins from its first frame.
			feccControls.setVisibility(View.GONE); //Hide while we get ready for animation
			feccControls.startAnimation(feccFadeInAnim);
			feccControls.setVisibility(View.VISIBLE);
            
			//Reset timers
			clearCounter();
		} else {
			
			//Fade out and hide
			feccControls.startAnimation(feccFadeOutAnim);
			// INVISIBLE keeps the panel's space in the layout.
			feccControls.setVisibility(View.INVISIBLE);
		}
	}

	//Click handler for FECC event buttons
	View.OnClickListener feccClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	
            // Hide the menu bar when a FECC button is used
            if (guiControlLayoutIsVisible(MENUBAR_WIDGET)) {
                // Runs before the command is sent, on every FECC button press.
                guiControlHide(MENUBAR_WIDGET);
            }

        	//Fecc responds directly to the view that called this
        	switch (v.getId()) {
        	case R.id.fecc_btn_left:
        		app.LmiAndroidJniFeccSendControlCommand(1);
        		break;
        	case R.id.fecc_btn_right:
        		app.LmiAndroidJniFeccSendControlCommand(0);
        		break;
        	case R.id.fecc_btn_up:
        		app.LmiAndroidJniFeccSendControlCommand(2);
        		break;
        	case R.id.fecc_btn_down:
        		app.LmiAndroidJniFeccSendControlCommand(3);
        		break;
        	case R.id.fecc_btn_zoomin:
        		app.LmiAndroidJniFeccSendControlCommand(4);
        		break;
        	case R.id.fecc_btn_zoomout:
        		app.LmiAndroidJniFeccSendControlCommand(5);
        		break;
        	}

            //Reset timeouts
            guiControlResetTimers();
        }
    };
	
	//Not used
	boolean active = false;
}
