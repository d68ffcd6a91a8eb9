/*
 * Runs the conference participants panel, a ListView that shows pending invitees followed by
 * current attendees, with a title that follows whichever row is scrolled to the top. Invitee
 * arrays arrive through updateInviteeList and attendee arrays through updateAttendeeList. Both
 * take the same lock, and each rebuilds the combined row array in updateList and hands it to the
 * adapter. Attendee updates first call mergeLists, which drops invitees who have expired or
 * already joined. Buttons close the panel, go back to the menu bar and options, or switch to the
 * add-participant panel.
 */
package com.mibevo.MibevoClient.conference;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.AttendeeEntity;
import com.mibevo.MibevoClient.entities.PortalEntity;

public class ConferenceAttendeeListGUIElement extends ConferenceGUIElement {
	static final String TAG = "ConferenceAttendeeListGUIElement";
	/**
	 * Milliseconds an invitee may stay listed before mergeLists drops it.
	 */
	static final int INVITEE_TIMEOUT = 30000;	// 30 seconds
	/**
	 * Guards inviteeList, entityDetails and the rebuild that reads them. mergeLists re-enters it
	 * through updateInviteeList, which Java's intrinsic locks allow on the same thread.
	 */
	Object	lock = new Object();
	private int  alertSecCount = 0;
	ApplicationJni app;
    ConferenceActivity.TouchInterface touchInterface;
	private Activity activity;
    Animation fadeInAnim;
	Animation fadeOutAnim;
	public LinearLayout attendeesLayout;
	/**
	 * Rows handed to the adapter: invitees first, then an optional header string, then attendees.
	 */
	private Object[] attendeesList = new Object[0];
	private InviteeDetails[] inviteeList = new InviteeDetails[0];
	private AttendeeDetails[] entityDetails = new AttendeeDetails[0];
	private String inviteesHeader = null;
	private String attendeesHeader = null;
	private ListView lv = null;
	private TextView titleText = null;
	private ConferenceAttendeesListAdapter adapter = null;
	LinearLayout incallCloseAttendeesLayout = null;


	// ListView on scroll listener
	private AbsListView.OnScrollListener AttendeeListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The title is refreshed only when the scroll state changes, not on every onScroll
			// call, which does nothing.
			updateTitle();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	private View.OnClickListener closeAttendeesClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (guiControlLayoutIsVisible(ATTENDEESLIST_WIDGET))
			guiControlSetVisibility(ATTENDEESLIST_WIDGET, false, ANIMTYPE_NORMAL);
		}
	};

	private View.OnClickListener backAttendeesClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (guiControlLayoutIsVisible(ATTENDEESLIST_WIDGET)) {
				guiControlSetVisibility(ATTENDEESLIST_WIDGET, false, ANIMTYPE_NORMAL);
				int []selElements = {MENUBAR_WIDGET, OPTIONS_WIDGET};
				guiControlSetVisibleList(selElements, ANIMTYPE_NORMAL);
			}
		}
	};

	/**
	 * Add participant button click listener
	 */
	private View.OnClickListener addParticipantClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (guiControlLayoutIsVisible(ATTENDEESLIST_WIDGET)) {
				guiControlSetVisibility(ATTENDEESLIST_WIDGET, false, ANIMTYPE_NORMAL);
				int[] selElement = {MENUBAR_WIDGET, ADDPARTICIPANT_WIDGET};
				guiControlSetVisibleList(selElement, ANIMTYPE_NORMAL);
			}
		}
	};

	public ConferenceAttendeeListGUIElement(boolean enabled, Activity activity, ConferenceActivity.TouchInterface touchInterface) {
		super(ATTENDEESLIST_WIDGET, DO_NOT_TIMEOUT, enabled);
		this.touchInterface = touchInterface;
		dependent = MENUBAR_WIDGET;
		needsFullScreen = true;
		this.activity = activity;
		fadeInAnim = AnimationUtils.loadAnimation (this.activity,  R.anim.incall_gui_fadein);
		fadeOutAnim = AnimationUtils.loadAnimation (this.activity, R.anim.incall_gui_fadeout);
		this.app = (ApplicationJni)activity.getApplication();
		PortalEntity conferenceEntity = app.getConferenceEntity();

		// The add-participant button is shown and wired only when a conference entity exists and
		// app.IsMyRoom returns true for it. Otherwise it is hidden and its listener is cleared.
		ImageView addParticipantButton = (ImageView) activity.findViewById(R.id.action_attendees_addparticipant);

		if (addParticipantButton != null) {
			if(conferenceEntity != null && app.IsMyRoom(conferenceEntity)) {
				addParticipantButton.setVisibility(View.VISIBLE);
				addParticipantButton.setOnClickListener(addParticipantClickListener);
			} else {
				addParticipantButton.setVisibility(View.GONE);
				addParticipantButton.setOnClickListener(null);
			}
		}

		// These views are used without null checks, so the activity's layout must already hold
		// them before this element is built.
		titleText = (TextView) activity.findViewById(R.id.participantslist_title_text);
		View closeButton = activity.findViewById(R.id.action_attendees_close);
		closeButton.setOnClickListener(closeAttendeesClickListener);
		View backButton = activity.findViewById(R.id.action_attendees_back);
		backButton.setOnClickListener(backAttendeesClickListener);
		// Both headers are format strings that take one integer count.
		inviteesHeader = activity.getString(R.string.incall_invitees_header);
		attendeesHeader = activity.getString(R.string.incall_participants_header);
		attendeesLayout = (LinearLayout)activity.findViewById(R.id.attendees_layout);
		attendeesLayout.setVisibility(View.GONE);
		lv = (ListView) activity.findViewById(R.id.attendee_list);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {

			}
		});
		lv.setOnScrollListener(AttendeeListScrollListener);
		app = (ApplicationJni) activity.getApplication();
		adapter = new ConferenceAttendeesListAdapter(activity, app);
		lv.setAdapter(adapter);
		updateTitle();
		Log.d(TAG, "ConferenceAttendees end");	}

	private void setHeaderParticipants() {
		if (attendeesHeader != null) {
			// A null or empty attendee array still shows a count of 1. For example, 0 attendees
			// formats the header with 1, and 4 attendees formats it with 4.
			int participantsCnt = 1;
			if (entityDetails != null && entityDetails.length != 0) {
				participantsCnt = entityDetails.length;
			}
			String participants = String.format(attendeesHeader, participantsCnt);
			titleText.setText(participants);
		}
	}

	private void setHeaderInvitees() {
		if (inviteesHeader != null) {
			int inviteesCnt = 1;
			if (inviteeList != null && inviteeList.length != 0) {
				inviteesCnt = inviteeList.length;
			}

			String invitees = String.format(inviteesHeader, inviteesCnt);
			titleText.setText(invitees);
		}
	}

	/**
	 * Picks the header from the type of the top visible row. Invitee rows show the invitee count,
	 * while attendee rows and the embedded header string show the participant count. Nothing
	 * changes when there is no row or no title view.
	 */
	private void updateTitle() {
		if (lv == null)
			return;

		int firstPos = lv.getFirstVisiblePosition();
		Object obj = lv.getItemAtPosition(firstPos);
		if (obj != null && titleText != null) {
			if (obj instanceof InviteeDetails) {
				setHeaderInvitees();
			}
			else if (obj instanceof AttendeeDetails) {
				setHeaderParticipants();
			}
			else {
				setHeaderParticipants();
			}
		}
	}

	public void destroy() {
		super.destroy();
		activity = null;
		app = null;
		adapter = null;
	}

	// Visibility wrapper
	public void setVisibility(boolean isVisible, int fadeTime) {
		super.setVisibility(isVisible, fadeTime);
		if (isVisible) {
			if (touchInterface != null)
				touchInterface.addTouchInterface(TAG, 0, 0, 0, 0);
            if (!Build.MANUFACTURER.equalsIgnoreCase("amazon"))
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			attendeesLayout.startAnimation(fadeInAnim);
			attendeesLayout.setVisibility(View.VISIBLE);
			alertSecCount = 0;
			// Each showing asks the application for a fresh attendee list.
			app.forceUpdateAttendeeList();
		}
		else {
			if (touchInterface != null)
				touchInterface.removeTouchInterface(TAG);

			attendeesLayout.startAnimation(fadeOutAnim);
			attendeesLayout.setVisibility(View.GONE);
		}
	}
	
	// Called every second to determine if the popup should be automatically hidden
	public boolean incrementSecCount() {
		if (visible == true) {

			alertSecCount++;
			
			// On the 20th tick while visible, it also requests a fresh attendee list before
			// resetting and asking for the panel to hide.
			if (alertSecCount >= 20) {
				app.forceUpdateAttendeeList();
				alertSecCount = 0;
				return true; // Hide popup now
			}
		}
		return false;
	}

	/**
	 * Example: 2 invitees and 3 attendees with a participants header give 6 rows: invitee,
	 * invitee, the header formatted with 3, then the three attendees. With no invitees no header
	 * row is added and only the attendees appear. With neither list the adapter gets an empty
	 * array.
	 */
	private void updateList() {
		int cnt = 0;
		boolean addTitle = false;
		if (inviteeList != null && inviteeList.length > 0) {
			addTitle = true;
			cnt += inviteeList.length;
		}
		if (entityDetails != null && entityDetails.length > 0) {
			cnt += entityDetails.length;
			if (addTitle && attendeesHeader != null)
				cnt++;
		}

		attendeesList = new Object[cnt];

		int index = 0;
		if (inviteeList != null && inviteeList.length > 0) {
			for (InviteeDetails pe : inviteeList) {
				attendeesList[index++] = pe;
			}
		}

		if (entityDetails != null && entityDetails.length > 0) {
			if (addTitle && attendeesHeader != null) {
				int tmp = entityDetails.length;
				attendeesList[index++] = String.format(attendeesHeader, tmp);
			}
			for (AttendeeDetails ae : entityDetails) {
				attendeesList[index++] = ae;
			}
		}

		adapter.setList(attendeesList);
		updateTitle();
	}

	/**
	 * Pairs an invited entity with the time it was added. remove is scratch state that mergeLists
	 * sets during one pass.
	 */
	public class InviteeDetails {
		PortalEntity entity;
		long addedTime;
		boolean remove;

		public InviteeDetails(PortalEntity pe, long currentTime) {
			entity = pe;
			addedTime = currentTime;
		}
	}

	/**
	 * Stores the array as given, keeping the earlier addedTime values; mergeLists uses this to
	 * store its filtered copy.
	 */
	public void updateInviteeList(InviteeDetails[] array) {
		synchronized (lock) {
			inviteeList = array;
			updateList();
		}
	}

	/**
	 * A null array clears the invitees. Otherwise every entity gets the same timestamp, so one
	 * batch expires together.
	 */
	public void updateInviteeList(PortalEntity[] array) {
		synchronized (lock) {
			if (array == null) {
				inviteeList = null;
			} else {
				// Save the current time, so we know when to expire the invited attendees
				long currentTime = System.currentTimeMillis();
				inviteeList = new InviteeDetails[array.length];
				int i = 0;
				for (PortalEntity pe : array) {
					inviteeList[i++] = new InviteeDetails(pe, currentTime);
				}
			}
			updateList();
		}
	}

	/**
	 * Does nothing unless both lists are non-empty. An invitee is removed when addedTime plus
	 * 30000 ms is at or before now, for example when it was added at 1000 and is checked at 31000.
	 * It is also removed when an attendee matches it, compared with PortalEntity.Equals or
	 * AttendeeEntity.Equals depending on the attendee's type.
	 */
	private void mergeLists() {
		if (inviteeList == null || inviteeList.length == 0)
			return;

		if (entityDetails == null || entityDetails.length == 0)
			return;

		long currentTime = System.currentTimeMillis();
		int rmCount = 0;

		// Select the items to remove
		for (InviteeDetails invitee : inviteeList) {
			invitee.remove = false;
			if (invitee.addedTime + INVITEE_TIMEOUT <= currentTime) {
				invitee.remove = true;
				rmCount++;
				continue;
			}

			// Not expired, now check if they are already attending
			for (AttendeeDetails attendee : entityDetails) {
				// Attendee entities of any other type never match an invitee.
				if (attendee.entity instanceof PortalEntity) {
					PortalEntity pe = (PortalEntity)attendee.entity;
					if (invitee.entity.Equals(pe)) {
						rmCount++;
						invitee.remove = true;
						break;
					}
				}
				else if (attendee.entity instanceof AttendeeEntity) {
					if (((AttendeeEntity)attendee.entity).Equals(invitee.entity)) {
						rmCount++;
						invitee.remove = true;
						break;
					}
				}
			}
		}

		// Create new array if necessary
		if (rmCount > 0) {
			// When everyone is removed, the list is set to null without a rebuild here;
			// updateAttendeeList calls updateList right after, which drops the invitee rows.
			if (rmCount >= inviteeList.length) {
				inviteeList = null;
			} else {
				InviteeDetails[] newArray = new InviteeDetails[inviteeList.length - rmCount];
				int i = 0;
				// Copy to new array
				for (InviteeDetails invitee : inviteeList) {
					if (invitee.remove == false) {
						newArray[i++] = invitee;
					}
				}
				// Going through updateInviteeList keeps the survivors' original addedTime and
				// rebuilds the rows at once.
				updateInviteeList(newArray);
			}
		}
	}

	public void updateAttendeeList(Object[] array) {
		synchronized (lock) {
			// An empty array is ignored, so the previous attendee rows stay on screen.
			if (array.length > 0) {
				AttendeeDetails[] entityList = new AttendeeDetails[array.length];
				int i = 0;
				for (Object ok : array) {
					// Every attendee built from this array is marked connected.
					entityList[i++] = new AttendeeDetails(ok);
					entityList[i - 1].connected = true;
				}

				entityDetails = entityList;
				mergeLists();
				updateList();
			}
		}
	}
}
