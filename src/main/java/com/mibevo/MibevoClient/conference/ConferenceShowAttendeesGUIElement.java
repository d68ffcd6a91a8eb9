/*
 * Acts as the show-attendees widget, fading a single layout in and out when the base element's
 * visibility changes. Its click listener asks the GUI controller to show the menu bar and the
 * attendee list together, both with the normal fade.
 */
package com.mibevo.MibevoClient.conference;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.mibevo.MibevoClient.R;

public class ConferenceShowAttendeesGUIElement extends ConferenceGUIElement {
	private	Activity activity;
	//Animation for fade in/out of the layout
	Animation incallMenuFadeInAnim;
	Animation incallMenuFadeOutAnim;
	LinearLayout incallShowAttendeesLayout = null;

	public ConferenceShowAttendeesGUIElement(boolean inAttached, Activity inActivity) {
		super(SHOWATTENDEES_WIDGET, guiDefaultTimeout, inAttached);
		activity = inActivity;
		// Both fade animations are loaded once here and reused on every visibility change.
		incallMenuFadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadein);
		incallMenuFadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadeout);

		// The click listener is attached only if the layout is already set when the constructor
		// runs.
		if (incallShowAttendeesLayout != null) {
			incallShowAttendeesLayout.setOnClickListener(showAttendeeListClickListener);
		}
	}
	
	public void destroy() {
		super.destroy();
		activity = null;
	}
	
	public void             setVisibility(boolean inVisible, int animationStyle) {
		
		// Returns before calling the base class, so the base visibility state is left unchanged
		// when there is no layout.
		if (incallShowAttendeesLayout == null)
			return;

		super.setVisibility(inVisible, animationStyle);

		//Fade the layout in or out
		if(inVisible) {
			incallShowAttendeesLayout.startAnimation(incallMenuFadeInAnim);
			// The animation is started before the visibility change so that it plays as the layout
			// appears; on hide the layout becomes GONE and frees its space.
			incallShowAttendeesLayout.setVisibility( View.VISIBLE );
		} else {
			incallShowAttendeesLayout.startAnimation(incallMenuFadeOutAnim);
			incallShowAttendeesLayout.setVisibility( View.GONE );
		}
	}

	private View.OnClickListener showAttendeeListClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	// Both widgets are passed in one call so that they are made visible together with the
        	// same animation style.
        	int elementList[] = { MENUBAR_WIDGET, ATTENDEESLIST_WIDGET };
            guiControlSetVisibleList(elementList, ANIMTYPE_NORMAL);
        }
    };
}
