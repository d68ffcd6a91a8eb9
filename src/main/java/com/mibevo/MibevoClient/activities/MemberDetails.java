/*
 * Fragment that shows one member's name, extension, tenant, phone, status icon and text, plus a
 * call button, an add/remove-contact button and a list of the member's rooms with the member as
 * the last row. The member arrives serialized in the arguments set by newInstance.
 * onActivityCreated binds the views and fills them through setMemberDetails. onResume registers
 * message_handler and starts entity and member-room updates; onPause and onDestroy stop them.
 * message_handler rebuilds memberDetails and refreshes the views on entity, room and network
 * messages, and networkUp gates calls and the contact button.
 */
package com.mibevo.MibevoClient.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.ErrorMessageStrings;
import com.mibevo.MibevoClient.LongClickDialog;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.NetworkConnection;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.MemberDetailsEntity;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.entities.PortalEntityListAdapter;
import com.mibevo.MibevoClient.gui.MessageDialog;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.MibevoClient.gui.StringFormatting;

public class MemberDetails extends Fragment implements RemoveContactPrompt.Callback {
	/**
	 * Also used as the key for the handler registrations added to and removed from the
	 * application.
	 */
	private static String TAG = "LmiMemberDetails";
	ApplicationJni app;
	PortalEntity member;
	PortalEntity room;
	/**
	 * Static, so setActivityType changes it for every instance; it is passed with each call and to
	 * each long-click dialog.
	 */
	private static ApplicationJni.ActivityType myActivityType = ApplicationJni.ActivityType.MEMBER_DETAILS;

	/**
	 * Assumed up until onActivityCreated checks the connection, then updated by NETWORK_UPDATE
	 * messages.
	 */
	private boolean networkUp = true;
	private Button callButton;
	private ImageView addToContacts;
	private RemoveContactPrompt removePrompt;
	private ErrorMessageStrings errorMessages;
	private ImageView statusIcon;
	private TextView statusText;
	private Bitmap memberOffline;
	private MessageDialog msgDialog;
	private String roomislockedmessage = null;
	private LongClickDialog lcDialog = null;

	
	String dialogMessage;

	PortalEntityListAdapter adapter;

	ListView detailListView;

	/**
	 * Holds the room rows followed by the member as the final element. It starts empty, gets one
	 * slot for the member on create, and becomes rooms plus one when the rooms arrive.
	 */
	MemberDetailsEntity[] memberDetails = new MemberDetailsEntity[0];

	private LinearLayout searchingDialog;
	private LinearLayout notFound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate Started");

		app = (ApplicationJni) this.getActivity().getApplication();

		// Register for application-wide messages
		app.addApplicationWideMessageHandler(TAG, message_handler);

		Bundle b = getArguments();
		if(b != null){
			member = (PortalEntity) b.getSerializable("member");

			// With no rows yet, makes one slot so the member can fill the last position.
			if (memberDetails == null || memberDetails.length == 0)
				memberDetails = new MemberDetailsEntity[1];

			int last = memberDetails.length - 1;

			memberDetails[last] = new MemberDetailsEntity(member, MemberDetailsEntity.MemberDetailEntityType.MEMBER);

			// The adapter is built in onActivityCreated, which reads memberDetails itself, so it
			// is normally still null at this point.
			if (adapter != null)
				adapter.setPortalEntityList(memberDetails);
		}else{
			member = null;
		}

		setRetainInstance(false);

		Log.d(TAG, "onCreate Ended");
	}
	public static MemberDetails newInstance(PortalEntity member){
		MemberDetails md = new MemberDetails();

		Bundle b = new Bundle();
		b.putSerializable("member", member);
		md.setArguments(b);

		return md;
	}

	public static void setActivityType(ApplicationJni.ActivityType type){
		myActivityType = type;
	}

	/**
	 * Reads the arguments rather than the member field, so it gives the member passed to
	 * newInstance even after ENTITY_UPDATE has replaced the field; it throws if no arguments were
	 * set.
	 */
	public PortalEntity getShownMember(){
		return (PortalEntity) this.getArguments().getSerializable("member");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView Called");
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.member_details, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		Log.d(TAG, "onActivityCreated Begin");

		// Placeholder so the code below has a member to read when the fragment was created without
		// arguments.
		if (member == null) {
			Log.d(TAG, "onActivityCreated: room is null, using temporary unknown room");
			member = new PortalEntity();
			member.setDisplayName("Unknown");
			member.setType(PortalEntity.Type.MEMBER);
		}

		errorMessages = new ErrorMessageStrings(this.getActivity());

		searchingDialog = (LinearLayout) getActivity().findViewById(R.id.member_details_searching);
		// Legacy entries get no room updates (see onResume), so the searching indicator is hidden
		// for them; other entries keep it until the room list arrives.
		if(member.getType() == PortalEntity.Type.LEGACY){
			searchingDialog.setVisibility(View.INVISIBLE);
		}else{
			searchingDialog.setVisibility(View.VISIBLE);
		}
		notFound = (LinearLayout) getActivity().findViewById(R.id.member_details_empty);
		notFound.setVisibility(View.INVISIBLE);

		roomislockedmessage = this.getString(R.string.message_join_error_roomlocked);

		statusIcon = (ImageView) getActivity().findViewById(R.id.memberdetails_icon);
		statusText = (TextView) getActivity().findViewById(R.id.memberdetails_status);

		callButton = (Button) getActivity().findViewById(R.id.Call);
		if (callButton != null) {
			// Compared by id, the call button is hidden when the shown member is the logged-in
			// user.
			if(app.GetMyEntity().getId().equals(member.getId())){
				callButton.setVisibility(View.GONE);
			}else{
				callButton.setVisibility(View.VISIBLE);
			}
			callButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					app.callUser(member, true, myActivityType);
				}
			});
		}

		addToContacts = (ImageView) getActivity().findViewById(R.id.add_contact);
		if(addToContacts != null){
			removePrompt = new RemoveContactPrompt(getActivity(), MemberDetails.this);
			addToContacts.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The button toggles. Removal goes through a confirmation prompt that calls
					// back DeleteContact. Adding happens at once and then switches to the delete
					// icon.
					if(app.IsAContact(member)){
						if(removePrompt != null){
							removePrompt.show();
						}
					}else{
						if(app.performAddContact(member)){
							updateContactButton(false);
						}
					}
				}
			});
		}

		adapter = new PortalEntityListAdapter(getActivity(), true, app.GetMyEntity().getTenant());
		adapter.setDividerVisibility(false);
		adapter.setDetailVisibility(false);
		adapter.setButtonView(true);
		if (memberDetails != null)
			adapter.setPortalEntityList(memberDetails);

		detailListView = (ListView) getActivity().findViewById(R.id.member_details_room_list);
		detailListView.setAdapter(adapter);

		detailListView.setDivider(null);
		detailListView.setDividerHeight(0);

		detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {

			public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
				if (networkUp && v.isEnabled()) {
					// The member itself is the last entry in the list
					if (position == memberDetails.length - 1) {
						app.callUser(member, true, myActivityType);
					}else{
						// A locked room shows a message and a full room opens a message dialog.
						// Any other room is called with false, while the member row passes true.
						if (memberDetails[position].isLocked()){
							PortalDialogInterface.showMessageBox(getActivity(), roomislockedmessage, false);
						}
						else if (memberDetails[position].getRoomStatus() == PortalEntity.RoomStatus.FULL){
							msgDialog = new MessageDialog(getActivity(), R.string.message_roomstatus_isfull);
						}else{
							app.callUser(memberDetails[position], false, myActivityType);
						}
					}
				}
			}
		});

		detailListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,int position, long rowId) {
				if (!v.isEnabled()) {
					return true;
				}
				// Stores the long-pressed row, member row included, in room and tells the dialog
				// whether the row is a member. Returning true consumes the press, so no click
				// follows.
				room = memberDetails[position];
				lcDialog = new LongClickDialog(getActivity(), app, myActivityType, room, room.getType() == PortalEntity.Type.MEMBER);
				lcDialog.show();
				return true;
			}
		}
				);

		// Reads the actual connection state before the first fill, replacing the initial
		// assumption.
		networkUp = NetworkConnection.checkInternetConnection(app.getApplicationContext());
		// Decoded once and reused as the status icon whenever the network is down.
		memberOffline = BitmapFactory.decodeResource(getResources(),
				R.drawable.contact_status_offline);

		setMemberDetails();

		Log.d(TAG, "onActivityCreated End");
	}


	private class SaveDataObject {
		ApplicationJni app;
		PortalEntity room;
	}

	/**
	 * Fills the header views from member; called from onActivityCreated and after each handler
	 * update. It returns early when the fragment has no activity, since every view is looked up
	 * through it.
	 */
	private synchronized void setMemberDetails() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		updateMemberIcon();
		((TextView) activity.findViewById(R.id.name)).setText(member.getDisplayName());
		((TextView) activity.findViewById(R.id.extension)).setText(member.getExtension());

		TextView tenant = (TextView) activity.findViewById(R.id.tenant_text);
		LinearLayout tenantLayout = (LinearLayout) activity.findViewById(R.id.tenant_layout);
		String tenantText = member.getTenant();
		// The tenant and phone rows are hidden when their value is null or empty; the phone row
		// may be absent from the layout.
		if(tenantText != null && tenantText.length() > 0){
			tenant.setText(member.getTenant());
			tenantLayout.setVisibility(View.VISIBLE);
		}else{
			tenantLayout.setVisibility(View.GONE);
		}

		TextView phone = (TextView) activity.findViewById(R.id.phone_text);
		LinearLayout phoneLayout = (LinearLayout) activity.findViewById(R.id.phone_layout);
		if(phoneLayout != null){
			String phoneText = member.getPhone();
			if (phoneText != null && phoneText.length() > 0) {
				phone.setText(phoneText);
				phoneLayout.setVisibility(View.VISIBLE);
			}else{
				phoneLayout.setVisibility(View.GONE);
			}
		}

		if(callButton != null){
			// Needs the network, and the member has to be online or be a legacy entry.
			if(networkUp && (member.getMemberStatus() == PortalEntity.MemberStatus.ONLINE || member.getType() == PortalEntity.Type.LEGACY)){
				callButton.setEnabled(true);
			}else{
				callButton.setEnabled(false);
			}
			callButton.setText(StringFormatting.formatButtonText(getString(R.string.button_connect_with_member), member.getDisplayName()));
		}

		// The argument is true when the member is not a contact, which selects the add icon; a
		// contact gets the delete icon.
		updateContactButton(!app.IsAContact(member));
	}

	private void updateContactButton(boolean isContact){
		if (isContact) {
			addToContacts.setImageResource(R.drawable.button_add);
		} else {
			addToContacts.setImageResource(R.drawable.button_delete);
		}
		addToContacts.setEnabled(networkUp);
	}

	private void updateMemberIcon(){

		Context context;

		context = this.getActivity().getApplicationContext();
		
		if(context == null){
			return;
		}

		Bitmap icon;
		// When offline, the shared offline bitmap is used; if the member's own icon is null, both
		// the icon and the status text stay unchanged.
		if (networkUp) {
			icon = member.getIcon(context, false);
		}else {
			icon = memberOffline;
		}
		if (icon == null){
			return;
		}
		statusIcon.setImageBitmap(icon);
		statusIcon.refreshDrawableState();

		statusText.setText(getMemberStatusString(member));
	}

	/**
	 * Legacy entries get their own text whatever their status. All call-progress states read as
	 * busy, and any other status, including unlisted ones, reads as offline.
	 */
	private String getMemberStatusString(PortalEntity member){
		String memberStatusString;

		if ( member.getType() == PortalEntity.Type.LEGACY) {
			memberStatusString = getString(R.string.memberdetails_status_legacy);
		}
		else
		{
			switch(member.getMemberStatus()) {
			case ONLINE:
				memberStatusString = getString(R.string.memberdetails_status_online);
				break;
			case BUSY:
			case BUSY_IN_OWN_ROOM:
			case ALERTING:
			case RINGING:
			case RING_ACCEPTED:
			case RING_REJECTED:
			case RING_NO_ANSWER:
			case ALERT_CANCELLED:
				memberStatusString = getString(R.string.memberdetails_status_busy);
				break;
			default:
				memberStatusString = getString(R.string.memberdetails_status_offline);
				break;
			}
		}

		return memberStatusString;
	}

	final Handler message_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what){
			case MessageIDs.ENTITY_UPDATE: // member status update
			{
				// Matched by display name rather than id. The new entity replaces member and the
				// last row of memberDetails, and any room rows are kept.
				if (((PortalEntity) msg.obj).getDisplayName().equals(member.getDisplayName())) {
					member = (PortalEntity) msg.obj;

					if (memberDetails == null || memberDetails.length == 0)
						memberDetails = new MemberDetailsEntity[1];

					int last = memberDetails.length - 1;

					memberDetails[last] = new MemberDetailsEntity(member, MemberDetailsEntity.MemberDetailEntityType.MEMBER);

					adapter.setPortalEntityList(memberDetails);
					setMemberDetails();
				}
				break;
			}
			case MessageIDs.UPDATE: // member rooms received
			{
				PortalEntity[] roomList = app.GetMemberRooms();
				// One extra slot keeps the member last, after the rooms; room entries of member
				// type are shown as default rooms.
				MemberDetailsEntity[] memberRoomDetails = new MemberDetailsEntity[roomList.length+1];

				for(int i = 0; i < roomList.length; i++){
					if (roomList[i].getType() == PortalEntity.Type.MEMBER) {
						memberRoomDetails[i] = new MemberDetailsEntity(roomList[i], MemberDetailsEntity.MemberDetailEntityType.DEFAULTROOM);
					}
					else {
						memberRoomDetails[i] = new MemberDetailsEntity(roomList[i], MemberDetailsEntity.MemberDetailEntityType.ROOM);
					}
				}
				memberRoomDetails[roomList.length] = new MemberDetailsEntity(member, MemberDetailsEntity.MemberDetailEntityType.MEMBER);

				memberDetails = memberRoomDetails;
				// The search indicator is hidden once the first room list comes back, even an
				// empty one.
				searchingDialog.setVisibility(View.INVISIBLE);
				adapter.setPortalEntityList(memberDetails);

				setMemberDetails();
			}
			break;
			case MessageIDs.NETWORK_UPDATE:
			{
				// An arg2 of 1 means up; any other value means down.
				networkUp = (msg.arg2 == 1) ? true : false;
				if(adapter != null) {
					adapter.setNetworkStatus(networkUp);
				}
				setMemberDetails();
				break;
			}
			case MessageIDs.KILL_APPLICATION:
				Log.d(TAG, "got kill application message");
				break;
			}
		}
	};

	final Handler joinfailed_message_handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MessageIDs.JOIN_FAILED)
			{
				String msgString = errorMessages.convertMessageIDToString(msg.arg1);
				PortalDialogInterface.showMessageBox(getActivity(), msgString, false);
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy Begin");

		app.stopMemberRoomsUpdates();
		app.StopEntityUpdates();
		app.setMemberRoomsHandler(null);
		app.setEntityHandler(null);
		// The join-failed and application-wide handlers are removed only here, not in onPause.
		app.unsetJoinFailedHandler(joinfailed_message_handler);
		app.removeApplicationWideMessageHandler(TAG);
		if(removePrompt != null){
			removePrompt.hide();
		}

		Log.d(TAG, "onDestroy End");
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.d(TAG, "onPause Begin");

		// Stops the updates and detaches message_handler, so room, entity and network messages
		// stop reaching the fragment while it is paused.
		app.stopMemberRoomsUpdates();
		app.StopEntityUpdates();
		app.setMemberRoomsHandler(null);
		app.setEntityHandler(null);

		app.removeNetworkUpdateMessageHandler(TAG);

		Log.d(TAG, "onPause End");
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume Begin");

		// Member rooms are not requested for legacy entries
		if (member.getType() != PortalEntity.Type.LEGACY) {
			app.setMemberRoomsHandler(message_handler);
		}

		// The handlers are set before the updates start, so the first results have somewhere to
		// go.
		app.setEntityHandler(message_handler);

		if (member.getType() != PortalEntity.Type.LEGACY) {
			app.startMemberRoomsUpdates(member);
		}

		app.StartEntityUpdates(member);

		app.setJoinFailedHandler(joinfailed_message_handler);

		app.addNetworkUpdateMessageHandler(TAG,message_handler);

		Log.d(TAG, "onResume End");
	}
	@Override
	public void DeleteContact() {
		app.performRemoveContact(member);
		// true selects the add icon, since the member is no longer a contact.
		updateContactButton(true);		
	}
	@Override
	public void CancelDelete() {
	}

}
