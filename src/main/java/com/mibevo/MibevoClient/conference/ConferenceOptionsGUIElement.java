/*
 * Builds and drives the in-call options popup, a grid of up to eight icon-and-label buttons
 * centred over the conference layout. The inner popup class collects option entries, inflates a
 * grid layout sized to their count, binds each entry's icon, text and click listener to one
 * numbered slot, and shows, hides or animates the result. The outer element decides which options
 * to add from room ownership, meeting-control capability and annotate mode, and rebuilds the popup
 * whenever that mode changes. setVisibility creates the popup lazily and re-inflates it on every
 * show. The click listeners switch to other widgets or toggle settings and refresh the toggle
 * icons.
 */
package com.mibevo.MibevoClient.conference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;

public class ConferenceOptionsGUIElement extends ConferenceGUIElement {
	static final String TAG = "ConferenceOptionsGUIElement";
	ApplicationJni app;
	ConferenceActivity.TouchInterface touchInterface;
	Conference activity;

	boolean active;
	Animation fadeInAnim, fadeOutAnim;
	Animation flipInAnim, flipOutAnim;
	/**
	 * Set once in the constructor; it decides whether the invite and room lock options are
	 * offered.
	 */
	boolean isMyRoom = false;

	// Popup grid holding up to eight option buttons.
	private class OptionsPopupEntry {
		protected class OptionEntry {
			public int iconID;
			public int textID;
			public View.OnClickListener clickListener;

			public OptionEntry(int inIconID, int inTextID, View.OnClickListener inClickListener) {
				iconID = inIconID;
				textID = inTextID;
				clickListener = inClickListener;
			}
		}

		protected class OptionLayout {
			public ImageView image;
			public int layoutID, iconID, textID;

			public OptionLayout(int inLayoutID, int inIconID, int inTextID) {
				layoutID = inLayoutID;
				iconID = inIconID;
				textID = inTextID;
				image = null;
			}
		}

		/**
		 * Matches the eight slot layouts built in the constructor; addOption refuses a ninth
		 * entry.
		 */
		private final int maxOptions = 8;
		private boolean configured;
		private int numOptions;
		private OptionEntry options[];
		private OptionLayout layouts[];
		private LinearLayout optionsDialogLayout;

		/**
		 * Slot i of layouts holds the i-th layout, icon and text ids, so the index returned by
		 * addOption picks the grid cell an option lands in.
		 */
		public OptionsPopupEntry() {
			configured = false;
			numOptions = 0;
			options = new OptionEntry[maxOptions];

			layouts = new OptionLayout[maxOptions];
			layouts[0] = new OptionLayout(R.id.options_layout_1, R.id.options_icon_1, R.id.options_text_1);
			layouts[1] = new OptionLayout(R.id.options_layout_2, R.id.options_icon_2, R.id.options_text_2);
			layouts[2] = new OptionLayout(R.id.options_layout_3, R.id.options_icon_3, R.id.options_text_3);
			layouts[3] = new OptionLayout(R.id.options_layout_4, R.id.options_icon_4, R.id.options_text_4);
			layouts[4] = new OptionLayout(R.id.options_layout_5, R.id.options_icon_5, R.id.options_text_5);
			layouts[5] = new OptionLayout(R.id.options_layout_6, R.id.options_icon_6, R.id.options_text_6);
			layouts[6] = new OptionLayout(R.id.options_layout_7, R.id.options_icon_7, R.id.options_text_7);
			layouts[7] = new OptionLayout(R.id.options_layout_8, R.id.options_icon_8, R.id.options_text_8);
		}

		public void destroy() {
			options = null;
			layouts = null;
		}

		/**
		 * Removes the shared optionsVw from the conference layout; if that layout cannot be found,
		 * optionsVw is left set.
		 */
		public void releaseView() {
			RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.conference_relativelayout);
			if (layout == null)
				return;
			if (optionsVw != null)
				layout.removeView(optionsVw);
			optionsVw = null;
		}

		/**
		 * Add a new option to the current dialog layout
		 * 
		 * @param iconId resource id for the icon image
		 * @param textId resource id for the label
		 * @param clickListener action for when the option is clicked
		 * 
		 * @return index of the option in the current dialog layout or -1 if fail
		 */
		public int addOption(int iconId, int textId, View.OnClickListener clickListener) {
			// Options can only be added before configure, and at most maxOptions of them; any
			// later call gets -1 and is ignored.
			if (numOptions >= maxOptions)
				return -1;
			if (configured) {
				return -1;
			}

			OptionEntry entry = new OptionEntry(iconId, textId, clickListener);
			options[numOptions] = entry;
			// Post-increment returns the slot just filled, so the third option added gets index 2.
			return numOptions++;
		}

		/**
		 * Extract the selected image view based on the located index in the
		 * dialog.
		 * 
		 * @param index
		 *            location in the list of options
		 * @return the selected image view
		 */
		public ImageView getImageView(int index) {
			// Returns null until configure has bound the views, and for any index outside 0 to
			// numOptions-1, including the -1 used for an absent room lock option.
			if (!configured)
				return null;
			if ((index < 0) || (index >= numOptions))
				return null;
			return layouts[index].image;
		}
		
		/**
		 * Configure the option dialog to the current set of options to be
		 * drawn.
		 * 
		 * This routine must be explicitly called before the dialog can be
		 * resized and drawn.
		 *
		 * @param reConfigure indicates if the option menu should be reconfigured
		 * 		if it is already configured
		 * 
		 * @return true if the layout was properly configured.
		 */
		public boolean configure(boolean reConfigure) {
			//Disable duplicated configure
			if (numOptions == 0)
				return false;
			// A repeat call without reConfigure keeps the view already built.
			if (!reConfigure && configured)
				return false;
			
			RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.conference_relativelayout);
			if (layout == null)
				return false;
			// Drops the previously inflated view so that reconfiguring does not leave two popups
			// stacked in the layout.
			if (configured && optionsVw != null)
				layout.removeView(optionsVw);
			String inflate_service = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater inflater;
			inflater = (LayoutInflater) activity.getSystemService(inflate_service);
			
			// The grid layout is chosen by option count: 2 gives 1x1, 3 gives 1x2, 4 gives 2x2, 5
			// gives 3x2, 6 gives 3x3, 7 and 8 have their own layouts, and 1 falls through to 1x1.
			// For example, 6 options inflate conference_options_3x3.
			if (numOptions == 3) {
				optionsVw = inflater.inflate(R.layout.conference_options_1x2, null);
			} else if (numOptions == 2) {
				optionsVw = inflater.inflate(R.layout.conference_options_1x1, null);
			} else if (numOptions == 4) {
				optionsVw = inflater.inflate(R.layout.conference_options_2x2, null);
			} else if (numOptions == 5) {
				optionsVw = inflater.inflate(R.layout.conference_options_3x2, null);
			} else if (numOptions == 6) {
				optionsVw = inflater.inflate(R.layout.conference_options_3x3, null);
			} else if (numOptions == 7) {
				optionsVw = inflater.inflate(R.layout.conference_options_7options, null);
			} else if (numOptions == 8) {
				optionsVw = inflater.inflate(R.layout.conference_options_8options, null);
			} // 1x1 option menu is the default menu style
			else {
				optionsVw = inflater.inflate(R.layout.conference_options_1x1, null);
			}
			// The view is inflated with a null root and so has no layout params; adding it first
			// lets RelativeLayout supply default params that the cast on the next line can read
			// and adjust.
			layout.addView(optionsVw);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) optionsVw.getLayoutParams();
			params.width = (int) activity.getResources().getDimension(R.dimen.incall_optiondialog_width);
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.conference_relativelayout);
			optionsVw.setLayoutParams(params);
			
			LinearLayout option_layout;
			TextView option_text;

			// Ids are looked up through the activity, so they resolve in the view just added. Only
			// the first numOptions slots are bound, and any other slots in the layout keep their
			// inflated state.
			for (int i = 0; i < numOptions; i++) {
				option_layout = (LinearLayout) activity.findViewById(layouts[i].layoutID);
				// The icon view is cached so that getImageView and the toggle listeners can swap
				// its image later.
				layouts[i].image = (ImageView) activity.findViewById(layouts[i].iconID);
				option_text = (TextView) activity.findViewById(layouts[i].textID);

				layouts[i].image.setImageResource(options[i].iconID);
				option_text.setText(options[i].textID);
				option_layout.setOnClickListener(options[i].clickListener);
			}

			// setVisibility, getVisibility and startAnimation act on this view and do nothing
			// until configure has set it.
			optionsDialogLayout = (LinearLayout) activity.findViewById(R.id.options_controls_layout);
			
			configured = true;
			return true;
		}
		
		public void setVisibility(int setting) {
			if (optionsDialogLayout != null)
				optionsDialogLayout.setVisibility(setting);
		}
		
		public int getVisibility() {
			if (optionsDialogLayout != null)
				return optionsDialogLayout.getVisibility();
			// An unconfigured popup reports INVISIBLE, so layoutIsVisible returns false for it.
			return View.INVISIBLE;
		}
		
		public void startAnimation(Animation anim) {
			if (optionsDialogLayout != null)
				optionsDialogLayout.startAnimation(anim);
		}
	}

	/**
	 * Built lazily, and rebuilt when annotate mode changes; curOptionsAreAnnotate records the mode
	 * it was built for.
	 */
	private OptionsPopupEntry optionPopup = null;
	private boolean curOptionsAreAnnotate = false; 

	// Icons of the toggle options, updated to show their current state
	ImageView optionsLabelsIcon = null;
	ImageView optionsCallQualityIcon = null;
	ImageView optionsRoomLockIcon = null;
	/**
	 * Slot indices returned by addOption, used to fetch the toggle icon views; roomLockId is -1
	 * when the lock option is not offered.
	 */
	int labelsId;
	int callqaulId;
	int roomLockId;

	/**
	 * Root view of the inflated popup; the inner class replaces it on each configure and removes
	 * it on release.
	 */
	View optionsVw = null;

	public ConferenceOptionsGUIElement(boolean inAttach, Conference inActivity, ConferenceActivity.TouchInterface interf) {
		super(OPTIONS_WIDGET, guiDefaultTimeout, inAttach);
		touchInterface = interf;
		dependent = MENUBAR_WIDGET;
		needsFullScreen = true;
		active = false;
		activity = inActivity;
		app = (ApplicationJni)activity.getApplication();		
		PortalEntity room = app.getConferenceEntity();		
		// The user owns the meeting either when the conference room is their own room or when an
		// active guest link points to their own room.
		if( room != null && app.IsMyRoom( room ) ) {
			isMyRoom = true;
		} else {
			if( ApplicationJni.guestLinkActive && app.IsMyRoomLink( app.getGuestLinkUri() ) ) {
				isMyRoom = true;
			} else {
				isMyRoom = false;
			}
		}
	}

	public void destroy() {
		super.destroy();
		activity = null;
		app = null;
		
		if (optionPopup != null) {
			optionPopup.destroy();
			optionPopup = null;
		}
		
		optionsLabelsIcon = null;
	    optionsCallQualityIcon = null;
		fadeInAnim = null;
		fadeOutAnim = null;
	}

	/**
	 * The four animations stay null until this runs, and setVisibility with ANIMTYPE_FLIP or
	 * ANIMTYPE_NORMAL starts them.
	 */
	public boolean setupGUIElements() {
		fadeInAnim = AnimationUtils.loadAnimation( activity, R.anim.incall_gui_fadein );
		fadeOutAnim = AnimationUtils.loadAnimation( activity, R.anim.incall_gui_fadeout );
		flipInAnim = AnimationUtils.loadAnimation( activity, R.anim.flip_from_middle);
		flipOutAnim = AnimationUtils.loadAnimation( activity, R.anim.flip_to_middle);
		return true;
	}
	
	/**
	 * Determines the option GUI to be used
	 * 
	 * @param inAnnotateMode whether annotation mode is active
	 */
	private void setupOptionGUI( boolean inAnnotateMode ) {
		// The popup is rebuilt only when it does not exist yet or the annotate mode differs from
		// the one it was built for; otherwise the call returns at once.
		boolean reconfigure = false;
		if (optionPopup != null) {
	    	if (curOptionsAreAnnotate == inAnnotateMode) { 
	    		return;
	    	} else { 
	    		optionPopup.releaseView();
	    		optionPopup = null;
	    		reconfigure = true;
	    	}
		}

    	// The order of addOption calls fixes the slot order. For example, in the user's own room
    	// outside annotate mode without the manage option: participant list 0, invite 1, labels 2,
    	// call quality 3, room lock 4, DTMF 5, giving six options.
    	curOptionsAreAnnotate = inAnnotateMode;
        optionPopup = new OptionsPopupEntry();
		optionPopup.addOption(R.drawable.ic_conference_options_participant_list,
                R.string.incall_optiondiallg_participantlist, 
                optionsParticipantListClickListener);

		if (isMyRoom) {
			optionPopup.addOption( R.drawable.ic_conference_options_add_participant, 
					R.string.incall_optiondialog_invite, 
					optionsAddParticipantClickListener );
		}
		
		// Manage needs the control capability, a guest link that is either inactive or for the
		// user's own room, and a room with an id.
		if( app.isControlMeetingCapable() &&
            //guests may manage only through their own room link
			(!ApplicationJni.guestLinkActive || app.IsMyRoomLink(app.getGuestLinkUri()) ) ) {
			PortalEntity room = app.getConferenceEntity();		
			if( room != null && room.getId() != null ) {
				optionPopup.addOption( R.drawable.ic_conference_options_manage, 
					R.string.incall_optiondialog_manage, 
					optionsManageClickListener );
			}
		}
		// Outside annotate mode only. In annotate mode labelsId and callqaul keep older values,
		// but they are read only when curOptionsAreAnnotate is false.
		if (!inAnnotateMode) {
		    labelsId = optionPopup.addOption(
				R.drawable.ic_conference_options_label_off,
				R.string.incall_optiondialog_names, 
				optionsToggleLabelsClickListener);
		    callqaulId = optionPopup.addOption(
		    		R.drawable.ic_conference_options_callstat_off,
		    		R.string.incall_optiondialog_callquality, 
		    		optionsToggleCallQualityClickListener);  
  		}

  		if( isMyRoom == true && app.getConferenceEntity() != null ) {
			roomLockId = optionPopup.addOption(R.drawable.ic_conference_options_room_unlocked, 
					R.string.incall_optiondialog_room_lock,
					optionsToggleRoomLockClickListener );
		}
		else {
			// Placeholder only. getImageView returns null for it while the lock option is
			// absent.
			roomLockId = -1;
		}
		
		
		// Participant list and DTMF are always added, so a popup holds between 2 and 7 options.
		optionPopup.addOption(
                R.drawable.ic_conference_options_dtmf,
                R.string.incall_optiondialog_dtmf,
                optionsDtmfClickListener
            );
		
    	// The popup is configured here and then kept hidden until setVisibility shows it.
    	setupDialogDimensions( reconfigure );
		optionPopup.setVisibility( View.GONE );
	}
	
	/**
     * Set the proper GUI size based on which dialog is visible.
     * inResize forces the option layout to be rebuilt if it is already configured.
     */
    private void setupDialogDimensions( boolean inResize ) {
    	// Re-enters setupOptionGUI with the activity's current mode. When called from
    	// setupOptionGUI the mode matches and that call returns at once; when called elsewhere it
    	// rebuilds the popup if the mode has changed since.
    	setupOptionGUI( activity.getAnnotateMode() );
    	
    	// true forces re-inflation of an already configured popup; a freshly built popup is
    	// configured either way.
    	optionPopup.configure(inResize);
		
		/// Cancel button:
        ImageView optionsCancelButton = (ImageView) activity.findViewById(R.id.options_cancel_button);
        if(optionsCancelButton != null)
        	optionsCancelButton.setOnClickListener(optionsCancelClickListener);
      	
      
      	if (!curOptionsAreAnnotate) { 
      		// The icon views are fetched again after every configure because configure inflates
      		// new views.
      		optionsLabelsIcon = optionPopup.getImageView(labelsId);
      		optionsCallQualityIcon = optionPopup.getImageView(callqaulId);
      	}
      	
      	// Uses the same condition under which the lock option was added, so roomLockId names a
      	// real slot here.
      	if (isMyRoom && app.getConferenceEntity() != null) {
      		optionsRoomLockIcon = optionPopup.getImageView(roomLockId);
      	} else {
      		optionsRoomLockIcon = null;
      	}
    }

	public void orientationChanged() {
		// A hidden popup is not touched here; it is rebuilt when it is next shown.
		if(visible) {
			setupDialogDimensions(true);
			updateDimensions();
			setOptionsIcons();
		}
	}

	private void	updateDimensions() {
		//Get the size information
		int dialogWidthPercent = activity.getResources().getInteger(R.integer.incall_options_percent_width);
		int dialogHeightPercent = activity.getResources().getInteger(R.integer.incall_options_percent_height);

		// Hands the width dimension, wrap-content height and the configured percentages to the
		// base-class overload for the options controls layout.
		updateDimensions( activity, R.id.options_controls_layout, R.dimen.incall_optiondialog_width, RelativeLayout.LayoutParams.WRAP_CONTENT, dialogWidthPercent, dialogHeightPercent );
	}

	private void          setOptionsIcons() {
		// Non-null only when the conference entity existed at setup, so the entity is read here
		// without a null check.
		if( optionsRoomLockIcon != null ) {
			if( app.getConferenceEntity().isLocked() ) {
				optionsRoomLockIcon.setImageResource(R.drawable.ic_conference_options_room_locked);
			}
			else {
				optionsRoomLockIcon.setImageResource(R.drawable.ic_conference_options_room_unlocked);
			}
		}
    	if (!curOptionsAreAnnotate) {
    		if (optionsLabelsIcon != null) {
    			// Saved modes default to VISIBLE, so a setting never saved shows its "on" icon.
    			if (ConferencePreferences.getSavedLabelsMode(activity) == ConferencePreferences.LABELS_VISIBLE) {
    				optionsLabelsIcon.setImageResource(R.drawable.ic_conference_options_label_on);
    			} else {
    				optionsLabelsIcon.setImageResource(R.drawable.ic_conference_options_label_off);
    			}
    		}
    		
    		if (optionsCallQualityIcon != null) {
    			if (ConferencePreferences.getSavedCallQualityMode(activity) == ConferencePreferences.CALLQUALITY_VISIBLE) {
    				optionsCallQualityIcon.setImageResource(R.drawable.ic_conference_options_callstat_on);
    			} else {
    				optionsCallQualityIcon.setImageResource(R.drawable.ic_conference_options_callstat_off);
    			}
    		}
    	}
    }
	
	
	public boolean          layoutIsVisible() {
		return (optionPopup != null ) && (optionPopup.getVisibility() == View.VISIBLE);
	}

	public void             setVisibility( boolean inVisible, int animationStyle ) {
		// The base class records the new state first; the popup is then created if needed, and
		// nothing more happens if it still cannot be built.
		super.setVisibility(inVisible, animationStyle);


		if(optionPopup == null) {
			setupOptionGUI( activity.getAnnotateMode() );
			if(optionPopup == null)
				return;
		}
		
		if (inVisible) {
			if(touchInterface != null)
		    	touchInterface.addTouchInterface("ConferenceOptionsGUIElement", 0, 0, 0, 0);

    		// true re-inflates the popup on every show, so it reflects the current orientation,
    		// options and icon states.
    		setupDialogDimensions( true );
			updateDimensions();
			setOptionsIcons();
			
			// The popup is hidden, its animation started, and only then made visible, so the enter
			// animation plays as it appears.
			optionPopup.setVisibility( View.GONE );

    		// ANIMTYPE_FLIP flips, ANIMTYPE_NORMAL fades, and any other value shows without animation.
    		if (animationStyle == ANIMTYPE_FLIP) {
    			optionPopup.startAnimation( flipInAnim );
    		} else if (animationStyle == ANIMTYPE_NORMAL) {
    			optionPopup.startAnimation( fadeInAnim );
    		}

			optionPopup.setVisibility( View.VISIBLE );

    		//Reset the dismiss counter
    	    clearCounter();
		} else {
    	
			if(touchInterface != null)
		    	touchInterface.removeTouchInterface("ConferenceOptionsGUIElement" );

    		if (animationStyle == ANIMTYPE_FLIP) {
    			optionPopup.startAnimation( flipOutAnim );
    		} else if (animationStyle == ANIMTYPE_NORMAL) {  
    			optionPopup.startAnimation( fadeOutAnim );
    		}
			// Hidden as INVISIBLE, which getVisibility reports and layoutIsVisible treats as not
			// visible.
			optionPopup.setVisibility( View.INVISIBLE );
		}
	}

	/**
	 * Closes the options popup with a fade if it is showing, clears the menu bar button listeners,
	 * then opens the attendee list.
	 */
	View.OnClickListener optionsParticipantListClickListener = new View.OnClickListener() {
        public void onClick( View view ) {
			
			//If the options menu is showing, hide it with fade animation
			if (guiControlElementExists( OPTIONS_WIDGET ) &&
				guiControlLayoutIsVisible( OPTIONS_WIDGET ) ) {
				guiControlSetVisibility( OPTIONS_WIDGET, false, ANIMTYPE_NORMAL );
	            guiControlSetMenuBarButtonListeners( 0 );
			} 
				
            //Then display the attendee list
            guiControlSetVisibility( ATTENDEESLIST_WIDGET, true, ANIMTYPE_NORMAL );
            guiControlResetTimers();
        }
    };

    View.OnClickListener optionsAddParticipantClickListener = new View.OnClickListener() {
        public void onClick(View view) {
    		//If the options menu is showing, hide it with fade animation
    		if (guiControlElementExists( OPTIONS_WIDGET ) &&
    			guiControlLayoutIsVisible( OPTIONS_WIDGET ) ) {
    			guiControlSetVisibility( OPTIONS_WIDGET, false, ANIMTYPE_NORMAL );
                guiControlSetMenuBarButtonListeners( 0 );
    		} 
	          
            guiControlSetVisibility( ADDPARTICIPANT_WIDGET, true, ANIMTYPE_NORMAL );
            guiControlResetTimers();
        }
    };
    
    /**
     * Does not close the popup; it asks the application for the meeting control URL with
     * message_handler, or shows a toast when there is no room id.
     */
    View.OnClickListener optionsManageClickListener = new View.OnClickListener() {
        public void onClick(View view) {

			guiControlResetTimers();
			
			PortalEntity room = app.getConferenceEntity();
			String roomId = null;
			if (room != null) {
				roomId = room.getId();
			}
			if( roomId != null ) {
				app.getControlMeetingURL(message_handler, roomId);
			}
			else {
				Toast.makeText( activity, "No valid Room ID!", Toast.LENGTH_SHORT).show();
			}
        }
    };
    
    /**
     * Uses the flip style on both sides, so the options popup flips out while the DTMF widget
     * flips in.
     */
    View.OnClickListener optionsDtmfClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	if (guiControlElementExists( OPTIONS_WIDGET ) &&
                	guiControlLayoutIsVisible( OPTIONS_WIDGET ) ) {
                	//If the options menu is showing, hide it with flip animation
                	guiControlSetVisibility( OPTIONS_WIDGET, false, ANIMTYPE_FLIP );
                    guiControlSetMenuBarButtonListeners( 0 );
                }
                
            guiControlSetVisibility( DTMF_WIDGET, true, ANIMTYPE_FLIP );
            guiControlResetTimers();
        }
    };

    View.OnClickListener optionsToggleRoomLockClickListener = new View.OnClickListener() {
        public void onClick(View view) {
			PortalEntity room = app.getConferenceEntity();
			// The local flag is flipped right after the lock or unlock request so that
			// setOptionsIcons shows the new state.
			if( room.isLocked() ) {
		            app.UnlockRoom( room );
					room.setLocked( false );
			}
			else {
		            app.LockRoom( room );
					room.setLocked( true );
			}
            setOptionsIcons();
            guiControlResetTimers();
        }
    };

    View.OnClickListener optionsToggleLabelsClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	// Inverts the saved mode: a saved LABELS_VISIBLE (1) gives newState false, which hides
        	// the labels and saves LABELS_GONE (0). Because the default is VISIBLE, the first tap
        	// hides the labels.
        	boolean newState = ConferencePreferences.getSavedLabelsMode(activity) != ConferencePreferences.LABELS_VISIBLE;
            app.setLabelsVisibility(newState);
            ConferencePreferences.saveLabelsMode(activity, newState ? ConferencePreferences.LABELS_VISIBLE : ConferencePreferences.LABELS_GONE);
            setOptionsIcons();
            guiControlResetTimers();
        }
    };

    View.OnClickListener optionsToggleCallQualityClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	// Same inversion as the labels toggle, applied to the call quality statistics and
        	// their saved mode.
        	boolean newState = ConferencePreferences.getSavedCallQualityMode(activity) != ConferencePreferences.CALLQUALITY_VISIBLE;
        	app.setStatsVisibility(newState);
        	ConferencePreferences.saveCallQualityMode(activity, newState ? ConferencePreferences.CALLQUALITY_VISIBLE : ConferencePreferences.CALLQUALITY_GONE);
            setOptionsIcons();
            guiControlResetTimers();
        }
    };
    
    /**
     * Calls this element's own setVisibility rather than going through the GUI controller, then
     * clears the menu bar listeners as the other closing paths do.
     */
    View.OnClickListener optionsCancelClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	// The cancel button always hides with the fade style.
        	setVisibility(false, ANIMTYPE_NORMAL);
            guiControlSetMenuBarButtonListeners(0);
        }
    };
}
