/*
 * Runs the full-screen add-participant panel of the conference screen as one ConferenceGUIElement.
 * Showing it registers a touch entry, requests full screen, builds a new
 * ConferenceAddParticipantDialog and hides the attendees widget. Hiding it removes the touch entry
 * and tears the dialog down. goBack and close differ only in which widgets come back after the
 * panel hides.
 */
package com.mibevo.MibevoClient.conference;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

public class ConferenceAddParticipantGUIElement extends ConferenceGUIElement {
	private static final String TAG = "ConferenceAddParticipantGUIElement";

	Activity activity;
	ApplicationJni app;

	ConferenceAddParticipantDialog.InvitedListInterface returnInterface = null;
	ConferenceActivity.TouchInterface touchInterface;
	ConferenceAddParticipantDialog addParticipantDialog = null;

    /**
     * Marks the element as depending on the menu bar and needing full screen, and keeps the
     * activity's application object so the dialog can be built at show time.
     */
    public ConferenceAddParticipantGUIElement(boolean enabled, Activity activity, ConferenceAddParticipantDialog.InvitedListInterface returnInterface, ConferenceActivity.TouchInterface touchInterface) {
		super(ADDPARTICIPANT_WIDGET, DO_NOT_TIMEOUT, enabled);
		dependent = MENUBAR_WIDGET;
		needsFullScreen = true;
		this.activity = activity;
		this.app = (ApplicationJni)activity.getApplication();
		this.returnInterface = returnInterface;
		this.touchInterface = touchInterface;
	}

	public void destroy() {
		super.destroy();
		returnInterface = null;
		activity = null;
		app = null;
	}

	/**
	 * Brings back the menu bar plus the options widget, where close brings back only the menu bar;
	 * both do nothing when the panel is already hidden.
	 */
	public void goBack() {
		if (guiControlLayoutIsVisible(ADDPARTICIPANT_WIDGET)) {
			guiControlSetVisibility(ADDPARTICIPANT_WIDGET, false, ANIMTYPE_NORMAL);
			int []selElements = {MENUBAR_WIDGET, OPTIONS_WIDGET};
			guiControlSetVisibleList(selElements, ANIMTYPE_NORMAL);
		}
	}

	public void close() {
		if (guiControlLayoutIsVisible(ADDPARTICIPANT_WIDGET)) {
			guiControlSetVisibility(ADDPARTICIPANT_WIDGET, false, ANIMTYPE_NORMAL);
			guiControlSetVisibility(MENUBAR_WIDGET, true, ANIMTYPE_NORMAL);
		}
	}

	@Override
	public boolean setupGUIElements() {
		// The layout is hidden only if it exists in the current view tree, and the result is true
		// whether or not it was found.
		LinearLayout AddParticipantsLayout = (LinearLayout)activity.findViewById(R.id.conference_addparticipant);

		if (AddParticipantsLayout != null) {
			AddParticipantsLayout.setVisibility(View.GONE);
		}

		return true;
	}

	// Visibility wrapper
	public void setVisibility(boolean isVisible, int fadeTime) {
		super.setVisibility(isVisible, fadeTime);
		if (isVisible) {
			if (touchInterface != null)
				touchInterface.addTouchInterface("ConferenceAddParticipantGUIElement", 0, 0, 0, 0);

            // Full screen is requested for every manufacturer except the one named in this
            // case-insensitive check.
            if (!Build.MANUFACTURER.equalsIgnoreCase("amazon"))
                this.activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// A new dialog is built on every show and thrown away on hide, so no dialog state
			// carries over between openings. It is shown and then resumed, the reverse of the
			// pause-then-destroy order used on hide.
			addParticipantDialog = new ConferenceAddParticipantDialog(activity, app, returnInterface);
			addParticipantDialog.show();
			addParticipantDialog.resume();

			guiControlSetVisibility(SHOWATTENDEES_WIDGET, false, fadeTime);
		}
		else {
			if (touchInterface != null)
				touchInterface.removeTouchInterface("ConferenceAddParticipantGUIElement");

			// The null check makes a hide without an earlier show, or a repeated hide, leave the
			// dialog alone. Clearing the field lets the next show start fresh.
			if (addParticipantDialog != null) {
				addParticipantDialog.pause();
				addParticipantDialog.destroy();
				addParticipantDialog = null;
			}
		}
	}
}
