/*
 * Shows one room entity (name, tenant, extension, status text, icon and a join button) and adapts
 * the screen to who owns the room: the user's own room gets a live participant list, an
 * invite-link popup and pin and lock toggles, while other rooms get an add or remove contact
 * button. onCreate picks the room from saved state or the fragment arguments and registers
 * message_handler with the application. onActivityCreated finds the views, configures the owner or
 * visitor layout and reopens at most one saved dialog. onResume and onPause start and stop
 * participant and entity updates. Handler messages replace the room, the participants, the invite
 * content or the network flag, and each one ends in setRoomDetails, which redraws every view from
 * room and networkUp.
 */
package com.mibevo.MibevoClient.activities;

import android.content.res.Configuration;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.ErrorMessageStrings;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.NetworkConnection;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.entities.RoomDetailListAdapter;
import com.mibevo.MibevoClient.gui.MessageDialog;
import com.mibevo.MibevoClient.gui.PinDialog;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.MibevoClient.gui.StringFormatting;

import java.util.Map;

public class RoomDetails extends Fragment implements PinDialog.Callback, View.OnClickListener, RemoveContactPrompt.Callback {
    /**
     * Used as the log tag and also as the key for registering and removing this fragment's
     * handlers with the application, so adding and removing must use the same value.
     */
    private static String TAG = "RoomDetails";
    /**
     * Static, so it is shared by every instance; setActivityType changes it for all later join
     * calls, and onClick passes it to app.callUser.
     */
    private static ApplicationJni.ActivityType myActivityType = ApplicationJni.ActivityType.ROOM_DETAILS;

    /**
     * Set in onCreate from the hosting activity's application; every later lifecycle method
     * dereferences it, so onCreate must run first.
     */
    ApplicationJni   app;
    /**
     * The displayed entity. ENTITY_UPDATE messages replace it whole, and the pin and lock toggles
     * change its flags locally so the screen reflects a change straight away.
     */
    PortalEntity     room;
    private ErrorMessageStrings errorMessages;

    private TextView tenant_text;
    private LinearLayout tenant_layout;
    private TextView roomName;
    private TextView roomStatus;
    private TextView roomExtension;

    private LinearLayout   roomLinkLayout;

    private RemoveContactPrompt removePrompt;
    private ImageView         addToContacts;
    private ImageView         roomIcon;
    private Button            joinButton;
    private LinearLayout      searchingDialog;
    private LinearLayout      notFound;
    private MessageDialog     msgDialog;
    private PinDialog         pinDialog;

    String invalidPinText = "";

    /**
     * Starts as a zero-length array, so pushing it to the adapter before the first UPDATE message
     * passes an empty list rather than null.
     */
    PortalEntity[] roomParticipants = new PortalEntity[0];
    /**
     * Shared zero-length array that updateParticipants substitutes whenever the room reports
     * EMPTY.
     */
    PortalEntity[] emptyList = new PortalEntity[0];
    ListView      lv;
    /**
     * Loaded in onActivityCreated and shown when someone tries to join a locked room they do not
     * own.
     */
    private String roomislockedmessage = "";

    /**
     * Starts true, then comes from NetworkConnection in onActivityCreated and from NETWORK_UPDATE
     * messages; it gates the join, contact, pin, lock and room-link controls and picks the room
     * icon.
     */
    private   boolean networkUp = true;
    /**
     * Decoded once in onActivityCreated and shown in place of the room's own icon while networkUp
     * is false.
     */
    private   Bitmap  roomOffline;

    /**
     * The lock and pin views stay null unless this is the user's own room and the actions panel
     * exists; setLockIcon and setPinIcon check for null so they can be called for any room.
     */
    private ImageView     lockImage = null;
    private TextView     lockText = null;
    private LinearLayout lockLayout = null;

    private ImageView     pinImage = null;
    private TextView     pinText = null;
    private LinearLayout pinLayout = null;

    /**
     * Invite popup, rebuilt on each click of the room-link layout; invite-content results update
     * it only while isActive is true.
     */
    private RoomLink shareRoomLink = null;
    /**
     * Invite text, subject and failure flag are cached from GET_INVITECONTENT_RESULT and handed to
     * each new RoomLink; content and failure flag are also saved in the state bundle.
     */
    private String roomInviteContent = null;
    private String roomInviteSubject = null;
    private boolean roomInviteContentFailed = false;

    /**
     * Created only for the user's own room, which is the only path that calls updateParticipants
     * or sets the adapter's list.
     */
    RoomDetailListAdapter adapter;


    /**
     * An EMPTY status wins over the last fetched list, so stale participants vanish as soon as the
     * room reports empty; the result is then pushed to the adapter.
     */
    private void updateParticipants(){

        // An empty room shows no participants.
        if ( room.getRoomStatus() == PortalEntity.RoomStatus.EMPTY ) {
            roomParticipants = emptyList;
        }
        adapter.setPortalEntityList(roomParticipants);

    }

    /**
     * Returns a string resource id. Precedence: a room that cannot be joined is always "disabled";
     * otherwise a FULL room ignores lock and pin, while EMPTY and other statuses check lock before
     * pin. Example: joinable, status neither EMPTY nor FULL, unlocked, has a pin gives
     * roomdetails_status_pin.
     */
    private int getRoomStatusText() {

        // Every branch below assigns a value, so this 0 is never returned.
        int statusid = 0;

        if (!room.canJoinMeeting()) {
            statusid = R.string.roomdetails_status_disabled;
        } else if ( room.getRoomStatus() == PortalEntity.RoomStatus.EMPTY ) {

            if (!room.isLocked()) {
                if ( room.hasPin() ) {
                    statusid = R.string.roomdetails_status_pin;
                } else {
                    statusid = R.string.roomdetails_status_available;
                }
            } else {
                statusid = R.string.roomdetails_status_locked;
            }
        } else if ( room.getRoomStatus() == PortalEntity.RoomStatus.FULL )  {

            statusid = R.string.roomdetails_status_full;

        } else {

            if (!room.isLocked()) {
                if (room.hasPin()) {
                    statusid = R.string.roomdetails_status_pin;
                } else {
                    statusid = R.string.roomdetails_status_occupied;
                }
            } else {
                statusid = R.string.roomdetails_status_locked;
            }
        }

        return statusid;
    }

    /**
     * One handler serves several sources: onCreate registers it application-wide, and onResume
     * adds it as the participants, entity and network-update handler.
     */
    final Handler message_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MessageIDs.ENTITY_UPDATE:
                    {
                        PortalEntity newEntityItem = (PortalEntity) msg.obj;
                        // Entity updates are matched to this room by display name, not by id;
                        // updates for other entities are ignored.
                        if (newEntityItem.getDisplayName().equals(room.getDisplayName())) {
                            room = newEntityItem;
                            setRoomDetails();
                        }
                        break;
                    }
                    case MessageIDs.UPDATE: // room participants updated
                    {
                        // The full participant list is fetched from the application on every
                        // UPDATE, whatever the message carries.
                        roomParticipants = app.GetRoomParticipants();

                        // The searching indicator and the "not found" panel only take part in the
                        // owner layout; "not found" is shown when zero participants come back.
                        if (app.IsMyRoom(room))
                        {
                            searchingDialog.setVisibility(View.INVISIBLE);
                            notFound.setVisibility(roomParticipants.length == 0 ? View.VISIBLE : View.INVISIBLE);
                        }
                        setRoomDetails();
                        break;
                    }
                    case MessageIDs.GET_INVITECONTENT_RESULT: // room invite e-mail content result
                    {
                        Log.d(TAG, "got Invite Content Result");

                        // A non-zero arg1 means obj is a map holding "EmailContent" and
                        // "EmailSubject"; a missing key yields null. Zero means the request
                        // failed.
                        if (msg.arg1 != 0) {
                            Map<String,String> mailContentOrErrorCode = (Map<String,String>) msg.obj;
                            roomInviteContent = mailContentOrErrorCode.get("EmailContent");
                            roomInviteSubject = mailContentOrErrorCode.get("EmailSubject");
                            roomInviteContentFailed = false;
                            // Only an open popup is updated here; otherwise the cached values
                            // reach the popup when onClick builds it.
                            if (shareRoomLink != null && shareRoomLink.isActive) {
                                shareRoomLink.updateSettings(roomInviteContent, roomInviteContentFailed);
                                shareRoomLink.setSubject(roomInviteSubject);
                            }
                        } else {
                            // On failure the content is dropped but roomInviteSubject keeps its
                            // previous value.
                            roomInviteContent = null;
                            roomInviteContentFailed = true;
                            if (shareRoomLink != null && shareRoomLink.isActive) {
                                shareRoomLink.updateSettings(roomInviteContent, roomInviteContentFailed);
                            }
                        }
                        break;
                    }
                    case MessageIDs.KILL_APPLICATION:
                        Log.d(TAG, "got kill application message");
                        break;
                    case MessageIDs.NETWORK_UPDATE:
                    {
                        networkUp = (msg.arg2 == 0x0001);  // arg2 is 1 when the network is found.
                        if (!networkUp) {
                            if ( searchingDialog != null && searchingDialog.getVisibility() == View.VISIBLE ) {
                                // hide the searching indicator while the network is down
                                searchingDialog.setVisibility(View.GONE);
                            }
                        }
                        // Redraws so that the join, contact, pin, lock and room-link controls
                        // follow the new networkUp and the icon switches between the room icon and
                        // roomOffline.
                        setRoomDetails();
                        break;
                    }
                }
        }
    };

    /**
     * Installed in onResume and cleared only in onDestroy; arg1 is an error id that
     * ErrorMessageStrings turns into the text shown.
     */
    final Handler joinfailed_message_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MessageIDs.JOIN_FAILED:
                    {
                        String message = errorMessages.convertMessageIDToString(msg.arg1);
                        PortalDialogInterface.showMessageBox(getActivity(), message, false);
                        break;
                    }
                }
            }
    };

    /**
     * Stores the room under "entity"; onCreate reads that key when there is no saved state, and
     * getShown reads it too. PortalEntity must be Serializable for putSerializable.
     */
    public static RoomDetails newInstance(PortalEntity room)
    {
        RoomDetails newme = new RoomDetails();

        // Supply the entity as an argument.
        Bundle args = new Bundle();
        args.putSerializable("entity",room);
        newme.setArguments(args);

        return newme;
    }

    public static void setActivityType(ApplicationJni.ActivityType type) {
        myActivityType = type;
    }

    /**
     * Returns the entity the fragment was created with, which can differ from the room field once
     * updates have replaced it.
     */
    public PortalEntity getShown() {
        return (PortalEntity)getArguments().getSerializable("entity");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are later looked up through the activity rather than through this returned view.
        if (container == null) {
            // No container to attach the view to.
            return null;
        }

        return (View) inflater.inflate(R.layout.room_details, container, false);
    }

    /**
     * A state bundle supplied from outside; onActivityCreated prefers it over the framework's
     * bundle and clears it, so it is used only once.
     */
    private Bundle forceSavedInstanceState = null;

    public void setSavedInstanceState( Bundle _savedInstanceState )
    {
        forceSavedInstanceState = _savedInstanceState;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated Begin");

        // Neither saved state nor arguments gave a room; a placeholder keeps every later
        // dereference of room working.
        if (room == null) {
            Log.d(TAG, "onActivityCreated: room is null, using temporary unknown room");
            room = new PortalEntity();
            room.setDisplayName("Unknown");
            room.setType(PortalEntity.Type.ROOM);
        }

        errorMessages = new ErrorMessageStrings(getActivity());
        roomislockedmessage = getString(R.string.message_join_error_roomlocked);

        // Created for every room, because saving state reads pinDialog's fields without a null
        // check.
        pinDialog = new PinDialog(getActivity(), this, room, room.getRoomPin());
        roomName = (TextView) getActivity().findViewById(R.id.name);
        roomStatus = (TextView) getActivity().findViewById(R.id.details_status_text);
        roomExtension = (TextView) getActivity().findViewById(R.id.extension);

        tenant_text =  (TextView) getActivity().findViewById(R.id.tenant_text);
        tenant_layout = (LinearLayout) getActivity().findViewById(R.id.tenant_layout);
        roomIcon =  (ImageView) getActivity().findViewById(R.id.roomdetails_icon);
        joinButton =  (Button) getActivity().findViewById(R.id.Join);
        joinButton.setOnClickListener(this);
        roomLinkLayout = (LinearLayout) getActivity().findViewById(R.id.roomdetails_roomlinks);
        addToContacts =  (ImageView) getActivity().findViewById(R.id.add_contact);
        searchingDialog = (LinearLayout) getActivity().findViewById(R.id.roomdetails_searching);
        notFound =  (LinearLayout) getActivity().findViewById(R.id.roomdetails_empty);
        notFound.setVisibility(View.INVISIBLE);

        // Configure the view differently for rooms that the user owns.
        if ( app.IsMyRoom(room)) {
            // Stays visible until the first UPDATE message arrives or the network drops.
            searchingDialog.setVisibility(View.VISIBLE);

            adapter = new RoomDetailListAdapter(getActivity());
            lv =  (ListView) getActivity().findViewById(R.id.roomdetails_list);
            lv.setAdapter(adapter);

            if (addToContacts != null) {
                addToContacts.setVisibility(View.INVISIBLE);
            }

            if (roomLinkLayout != null) {
                roomLinkLayout.setVisibility(View.VISIBLE);
                roomLinkLayout.setOnClickListener(this);
                roomLinkLayout.setBackgroundResource(R.drawable.room_details_invite_background);
                roomLinkLayout.setFocusable(true);
            }

            LinearLayout roomctrl = (LinearLayout) getActivity().findViewById(R.id.roomdetails_actions);
            if (roomctrl != null) {
                roomctrl.setVisibility(View.VISIBLE);

                pinImage = (ImageView) getActivity().findViewById(R.id.room_details_pin_icon);
                pinText = (TextView) getActivity().findViewById(R.id.room_details_pin_name);
                setPinIcon();
                pinLayout = (LinearLayout) getActivity().findViewById(R.id.room_details_pin_layout);
                // With a pin set, a click clears it on the server and locally and the icon changes
                // at once; without one it opens the dialog, and the pin is only set later in
                // PinDialogOkay.
                pinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ( room.hasPin() ) {
                            app.ClearRoomPin(room);
                            room.setHasPin(false);
                        }
                        else {
                            pinDialog.showPopUp(room, room.getRoomPin(), true);
                        }
                        setPinIcon();
                        updateRoomIcon();
                    }
                });

                lockImage = (ImageView) getActivity().findViewById(R.id.room_details_lock_icon);
                lockText = (TextView) getActivity().findViewById(R.id.room_details_lock_name);
                setLockIcon();
                lockLayout = (LinearLayout) getActivity().findViewById(R.id.room_details_lock_layout);
                // Tells the application first, then flips the local flag, so setRoomDetails
                // redraws the lock icon and status text without waiting for an entity update.
                lockLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ( room.isLocked() ){
                            app.UnlockRoom(room);
                            room.setLocked(false);
                        }
                        else {
                            app.LockRoom(room);
                            room.setLocked(true);
                        }
                        setRoomDetails();
                    }
                });
            }

        } else {
            // Visitor layout: searching indicator, participant title, separator, room links and
            // actions are hidden, and the contact button is wired to onClick.
            searchingDialog.setVisibility(View.GONE);
            TextView tv = (TextView) getActivity().findViewById(R.id.ParticipantsInRoomTitle);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
            tv = (TextView) getActivity().findViewById(R.id.roomdetail_separator1);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
            if (roomLinkLayout != null) {
                roomLinkLayout.setVisibility(View.GONE);
            }

            if (addToContacts != null) {
                removePrompt = new RemoveContactPrompt(getActivity(), this);
                addToContacts.setOnClickListener(this);
                addToContacts.setVisibility(View.VISIBLE);
                addToContacts.setFocusable(true);
            }

            // hide the lock control panel
            LinearLayout roomctrl = (LinearLayout) getActivity().findViewById(R.id.roomdetails_actions);
            if (roomctrl != null) {
                roomctrl.setVisibility(View.GONE);
            }
        }

        // Reads actual connectivity before the first draw so the initial screen does not rely on
        // the default true.
        networkUp =  NetworkConnection.checkInternetConnection(app.getApplicationContext());
        roomOffline = BitmapFactory.decodeResource(getResources(), R.drawable.room_offline);
        setRoomDetails();


        // An externally forced bundle wins over the framework's savedInstanceState.
        Bundle bSaved = null;
        if ( forceSavedInstanceState != null ) {
            bSaved = forceSavedInstanceState;
            forceSavedInstanceState = null;
        }
        else if ( savedInstanceState != null ) {
            bSaved = savedInstanceState;
        }

        // Saving writes every dialog flag, but only one dialog is reopened, checked in order: pin,
        // then message, then room link.
        if ( bSaved != null ){

            boolean pinVisible = bSaved.getBoolean("PinVisible");
            String pinValue = bSaved.getString("PinValue");
            boolean pinIsInitial = bSaved.getBoolean("PinInitial");

            roomInviteContent = bSaved.getString("RoomInviteContent");
            roomInviteContentFailed = bSaved.getBoolean("RoomInviteContentFailed", false);

            if(pinVisible){
                pinDialog.showPopUp(room, pinValue, pinIsInitial);
            }
            else
            {
                boolean messageVisible = bSaved.getBoolean("MessageVisible");
                if(messageVisible){
                    String msgText = bSaved.getString("MessageText");
                    if(msgText != null){
                        msgDialog = new MessageDialog(getActivity(), msgText);
                    }
                }
                else
                {
                    boolean roomLinkVisible = bSaved.getBoolean("RoomLinkVisible");
                    if(roomLinkVisible){

                        // The popup gets the cached invite content restored just above and then
                        // reads its own keys from the same bundle.
                        shareRoomLink = new RoomLink(getActivity(), app, room, roomInviteContent, roomInviteContentFailed);
                        if (shareRoomLink != null) {
                            shareRoomLink.onRestoreInstanceState( bSaved );
                            shareRoomLink.showPopUp();
                        }
                    }
                }
            }
        }

        Log.d(TAG, "onActivityCreated End");
    }

    /**
     * Shows the room's own icon while online and the offline bitmap otherwise.
     */
    private void updateRoomIcon() {

        if ( networkUp ) {
            roomIcon.setImageBitmap(room.getIcon(getActivity(), true));
        }
        else {
            roomIcon.setImageBitmap(roomOffline);
        }
    }

    /**
     * showAdd true shows the add image for a room that is not yet a contact, false shows the
     * delete image; either way the button is disabled while offline.
     */
    private void updateContactButton(boolean showAdd){

        if ( showAdd) {
            addToContacts.setImageResource(R.drawable.button_add);
        }
        else {
            addToContacts.setImageResource(R.drawable.button_delete);
        }

        addToContacts.setEnabled(networkUp);
    }

    /**
     * Leaves the images untouched when the pin views were never found, as in the visitor layout,
     * but still enables the layout by network state if it exists.
     */
    public void setPinIcon(){
        if ( (pinImage != null) && (pinText != null) ) {
            if ( room.hasPin() ) {
                pinImage.setImageResource(R.drawable.btn_pin_on);
            }
            else{
                pinImage.setImageResource(R.drawable.btn_pin_off);
            }
        }
        if ( pinLayout != null ) {
            pinLayout.setEnabled(networkUp);
        }
    }

    /**
     * Same pattern as setPinIcon, for the lock image and layout.
     */
    public void setLockIcon(){
        if ( (lockImage != null) && (lockText != null) ) {
            if ( room.isLocked() ) {
                lockImage.setImageResource(R.drawable.btn_lock);
            }
            else{
                lockImage.setImageResource(R.drawable.btn_unlock);
            }
        }
        if ( lockLayout != null ) {
            lockLayout.setEnabled(networkUp);
        }
    }

    /**
     * The central redraw, called from the handler, onResume, the lock toggle and PinDialogOkay. It
     * returns early when detached because getString and the view updates need an activity.
     */
    private void setRoomDetails()
    {
        if (getActivity() == null) {
            return;
        }
        
        String tenant = room.getTenant();
        if ( ( tenant != null ) && ( tenant.length() > 0 ) )
        {
            tenant_layout.setVisibility(View.VISIBLE);
            tenant_text.setText(tenant);
        }
        else
        {
            tenant_layout.setVisibility(View.GONE);
        }
        
        updateRoomIcon();
        roomName.setText(room.getDisplayName());
        roomStatus.setText(getRoomStatusText());
        roomExtension.setText(room.getExtension());

        // Owner: join is enabled only when online and the room can be joined; participants are
        // only refreshed while online, so going offline keeps the last list on screen.
        if (app.IsMyRoom(room)) {
            joinButton.setText(StringFormatting.formatButtonText(
                    getString(R.string.button_connect_to_your_room),""));
            if ( networkUp ) {
                joinButton.setEnabled(room.canJoinMeeting());
                joinButton.forceLayout();
                updateParticipants();
                adapter.setPortalEntityList(roomParticipants);
            }
            else{
                joinButton.setEnabled(false);
                joinButton.forceLayout();
            }
            roomLinkLayout.setEnabled(networkUp);
            setLockIcon();
            setPinIcon();
        } else 	{
            joinButton.setText(StringFormatting.formatButtonText(
                    getString(R.string.button_connect_to_member), room.getDisplayName()));

            // Visitor: join is disabled if any one of offline, locked or not joinable holds.
            // Example: online, unlocked, but canJoinMeeting false gives a disabled button.
            boolean isDowned = !networkUp || room.isLocked() || !room.canJoinMeeting();
            joinButton.setEnabled(!isDowned);
            joinButton.forceLayout();

            // The add image is shown when the room is not yet a contact.
            updateContactButton( !app.IsAContact(room) );

        }
    }

    /**
     * The pin is sent to the application and marked locally before the redraw, so the status text
     * switches to the pin wording straight away.
     */
    @Override
    public void PinDialogOkay(Object caller, String outputText ) {
        app.SetRoomPin(room, outputText);
        room.setHasPin(true);
        setRoomDetails();
        setPinIcon();
    }

    @Override
    public void PinDialogCancel() {
        // do nothing here
    }


    /**
     * app must be assigned here before anything else uses it. A saved "RoomEntity" wins over the
     * arguments, so a room replaced by updates survives recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (ApplicationJni)getActivity().getApplication();

        // Establish a class-level instance of our handler for receiving messages
        // from the app object.
        {
            // Registered under TAG and removed only in onDestroy, so messages can arrive while
            // paused.
            app.addApplicationWideMessageHandler(TAG, message_handler);
        }

        Bundle args = getArguments();
        if ( savedInstanceState != null ) {
            room = (PortalEntity)savedInstanceState.getSerializable("RoomEntity");
        }
        else if (args != null) {
            room = (PortalEntity)args.getSerializable("entity");
        } else {
            room = null;
        }

        // The fragment is rebuilt on recreation, so all state travels through the bundle written
        // in noSuperOnSaveInstanceState.
        setRetainInstance(false);
    }

    /**
     * The message, pin and link dialogs are released and nulled; the remove prompt is only hidden
     * and kept.
     */
    private void cleanUpDialogs(){
        if (msgDialog != null) {
            msgDialog.dismiss();
            msgDialog = null;
        }

        if (removePrompt != null) {
            removePrompt.hide();
        }

        if (pinDialog != null) {
            pinDialog.destroy();
            pinDialog = null;
        }

        if (shareRoomLink != null) {
            shareRoomLink.destroy();
            shareRoomLink = null;
        }
    }

    /**
     * Beyond what onPause does, it also clears the join-failed handler and the application-wide
     * handler and releases the dialogs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy Begin");

        app.StopRoomParticipantsUpdates();
        app.StopEntityUpdates();
        app.setRoomParticipantsHandler(null);
        app.setEntityHandler(null);
        app.setJoinFailedHandler(null);
        app.removeApplicationWideMessageHandler(TAG);
        cleanUpDialogs();

        Log.d(TAG, "onDestroy End");
    }

    /**
     * Stops updates and drops the network handler; the application-wide and join-failed handlers
     * stay registered until onDestroy.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause Begin");

        app.StopRoomParticipantsUpdates();
        app.StopEntityUpdates();
        app.setRoomParticipantsHandler(null);
        app.setEntityHandler(null);

        // remove its handler.
        app.removeNetworkUpdateMessageHandler(TAG);

        Log.d(TAG, "onPause End");
    }

    /**
     * Reverses onPause. Owner rooms also start participant updates and request the invite e-mail
     * content, whose answer arrives as GET_INVITECONTENT_RESULT.
     */
    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume Begin");

        app.setRoomParticipantsHandler(message_handler);
        app.setEntityHandler(message_handler);
        app.setJoinFailedHandler(joinfailed_message_handler);

        if (app.IsMyRoom(room)) {

            app.StartRoomParticipantsUpdates(room);

            app.GetRoomEmailInviteContent(room.getId());

        } else{
            app.StopRoomParticipantsUpdates();
        }

        app.StartEntityUpdates(room);

        setRoomDetails();

        app.setTemporaryBackgroundingAllowed(false);

        app.addNetworkUpdateMessageHandler(TAG, message_handler);

        Log.d(TAG, "onResume End");
    }

    /**
     * Serves the join button, the contact button and the room-link layout, dispatched by view id.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId())
        {
            case R.id.Join :
                // A locked room the user does not own shows the locked message; a FULL room shows
                // the full message, replacing any earlier message dialog; otherwise the call
                // starts. The button is disabled on the locked and call paths and re-enabled only
                // by a later setRoomDetails.
                if ( (!app.IsMyRoom(room)) && room.isLocked() ) {
                    v.setEnabled(false);
                    String theMessage = roomislockedmessage;
                    PortalDialogInterface.showMessageBox(getActivity(), theMessage, false);
                } else if ( room.getRoomStatus() == PortalEntity.RoomStatus.FULL ) {
                    if ( msgDialog != null ){
                        msgDialog.dismiss();
                    }
                    msgDialog = new MessageDialog(getActivity(), R.string.message_roomstatus_isfull);
                } else {
                    v.setEnabled(false);
                    app.callUser(room, false, myActivityType);
                }
                break;
            case R.id.add_contact:
                // Removing an existing contact goes through the prompt, whose DeleteContact
                // callback does the work; adding happens directly, and the button changes only
                // when performAddContact returns true.
                if ( app.IsAContact(room) ) {
                    if (removePrompt != null) {
                        removePrompt.show();
                    }
                }
                else{
                    if (app.performAddContact(room)) {
                        updateContactButton(false);
                    }
                }
                updateRoomIcon();
                break;
            // Any previous popup is destroyed first so only one exists; the new one gets the
            // cached invite content, subject and failure flag.
            case R.id.roomdetails_roomlinks:
                if(shareRoomLink != null)
                {
                    shareRoomLink.destroy();
                }

                shareRoomLink = new RoomLink(getActivity(), app, room, roomInviteContent, roomInviteContentFailed);
                shareRoomLink.setSubject(roomInviteSubject);
                shareRoomLink.showPopUp();

                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The body is a separate public method so callers can write the same state without calling
        // super.
        noSuperOnSaveInstanceState(outState);
    }

    public void noSuperOnSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState Begin");

        // The room entity with its status.
        outState.putSerializable("RoomEntity", room);

        // Invite content already received.
        outState.putString("RoomInviteContent", roomInviteContent);
        outState.putBoolean("RoomInviteContentFailed", roomInviteContentFailed);

        // Live dialogs.
        outState.putBoolean("PinVisible", pinDialog.isActive);
        outState.putBoolean("PinInitial", pinDialog.isInitial);
        outState.putString("PinValue", pinDialog.getPin());

        // RoomLink writes its own keys into the same bundle, which onRestoreInstanceState reads
        // back.
        if(shareRoomLink != null)
        {
            outState.putBoolean("RoomLinkVisible", shareRoomLink.isActive);
            shareRoomLink.onSaveInstanceState(outState);
        }
        else
        {
            outState.putBoolean("RoomLinkVisible", false);
        }

        // Only a visible message dialog is saved, together with its text.
        if ( (msgDialog != null) && (msgDialog.isVisible) ) {
            outState.putBoolean("MessageVisible", true);
            outState.putString("MessageText", msgDialog.getDialogText());
        }
        else
        {
            outState.putBoolean("MessageVisible", false);
        }
        Log.d(TAG, "onSaveInstanceState End");
    }

    /**
     * These hold the same strings as the literal keys used when saving and restoring above.
     */
    final String STATE_MSGDIALOGVISIBLE = "MessageVisible";
    final String STATE_MSGDIALOGTEXT = "MessageText";
    final String STATE_ROOMLINKSDIALOGVISIBLE = "RoomLinkVisible";
    final String STATE_SETTINGSDIALOGVISIBLE = "SettingsVisible";
    final String STATE_PINDIALOGVISIBLE = "PinVisible";
    final String STATE_PINDIALOGINITIAL = "PinInitial";
    final String STATE_PINDIALOGCURRENTPIN = "PinValue";
    final String STATE_ROOM = "RoomEntity";
    final String STATE_ROOM_INVITECONTENT = "RoomInviteContent";
    final String STATE_ROOM_INVITECONTENTFAILED = "RoomInviteContentFailed";

    /**
     * Called by RemoveContactPrompt after the user confirms; removes the contact and switches the
     * button back to the add image.
     */
    @Override
    public void DeleteContact() {
        app.performRemoveContact(room);
        updateContactButton(true);
    }

    @Override
    public void CancelDelete() {
    }
}
