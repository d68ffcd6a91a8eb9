/*
 * Declares the integer codes and string keys that activities, the service, dialogs and message
 * handlers use as Message.what values, activity results, dialog ids and Intent extras. Because it
 * extends BaseColumns, any implementer also inherits the _ID and _COUNT column names. Groups are
 * numbered in separate ranges, but several values repeat across groups, so a code is unambiguous
 * only within the channel that delivers it. A new code has to be checked against every constant
 * compared on the same path.
 */
package com.mibevo.MibevoClient;

import android.provider.BaseColumns;

/** Message ID Definitions.
 * <p>An interface containing message definitions for handling inter process communications</p>
 */
public interface MessageIDs extends BaseColumns{

	/** Activity Results for Interprocess Comm */
	/** Activity Result to kill application, e.g. communicating between parent activity and child activity. */
	public static final int ACTIVITYRESULT_KILLAPPLICATION = 10001;

	/** Activity Result to determining if the application was killed. */
	public static final int ACTIVITYRESULT_WASKILLED = 10002;

	/** Activity Result to determine if the Guest Link was processed. */
	public static final int ACTIVITYRESULT_GUESTLINKPROCESSED = 10003;

	/**
	 * Next activity result after GUESTLINKPROCESSED.
	 */
	public static final int ACTIVITYRESULT_EULAACCEPTED = 10004;

	/** statusBar Messages to the Application */
	public static final int START_CAMERA		   = 1;
	/**
	 * Camera, microphone and speaker codes come in start and stop pairs, with start odd and stop
	 * the following even value (1/2, 3/4, 5/6).
	 */
	public static final int STOP_CAMERA			   = 2;
	public static final int START_MICROPHONE	   = 3;
	public static final int STOP_MICROPHONE		   = 4;
	public static final int START_SPEAKER		   = 5;
	public static final int STOP_SPEAKER	 	   = 6;

	/** User Management Messages from Client */
	public static final int CREATE_ROOM_SUCCEEDED  = 7;
	/**
	 * Room results continue from 7 to 10, right after the status bar codes, so values 1 to 10 do
	 * not overlap between the two groups.
	 */
	public static final int CREATE_ROOM_FAILED 	   = 8;
	public static final int DESTROY_ROOM_SUCCEEDED = 9;
	public static final int DESTROY_ROOM_FAILED    = 10;

	/** Dialog Event Messages **/
	public static final int NO_DIALOG = -1;

	/**
	 * Base for the room dialog ids: each following id adds 1 to 8 to it, giving 12001 for
	 * DIALOGID_CREATE_ROOM through 12008 for DIALOGID_DESTROY_ROOM_FAILED, so changing this base
	 * moves all eight.
	 */
	public static final int DIALOGID_ABOUT = 12000;
	public static final int DIALOGID_CREATE_ROOM = DIALOGID_ABOUT+1;
	public static final int DIALOGID_CREATING_ROOM = DIALOGID_ABOUT+2;
	public static final int DIALOGID_DESTROY_ROOM = DIALOGID_ABOUT+3;
	public static final int DIALOGID_DESTROYING_ROOM = DIALOGID_ABOUT+4;
	public static final int DIALOGID_CREATE_ROOM_SUCCEEDED = DIALOGID_ABOUT+5;
	public static final int DIALOGID_CREATE_ROOM_FAILED = DIALOGID_ABOUT+6;
	public static final int DIALOGID_DESTROY_ROOM_SUCCEEDED = DIALOGID_ABOUT+7;
	public static final int DIALOGID_DESTROY_ROOM_FAILED = DIALOGID_ABOUT+8;
	/**
	 * These dialog ids are fixed numbers from 1005 to 1008 rather than offsets from
	 * DIALOGID_ABOUT, and each equals a service message: 1005 SVCMSG_GET_FILENAME, 1006
	 * SVCMSG_SET_BACKGROUND_TIMEOUT, 1007 SVCMSG_EXIT_APPLICATION, 1008
	 * SVCMSG_RECOGNIZER_START_LISTENING.
	 */
	public static final int DIALOGID_EXIT = 1006;
	public static final int DIALOGID_INITIALIZING = 1005;
	public static final int DIALOGID_FECCENABLE = 1007;
	public static final int DIALOGID_FECCDISABLE = 1008;

	/** Activity Events Messages */
	public static final int CALL_RECEIVED     = 100;
	/**
	 * Activity events occupy 100 to 111 with no gaps.
	 */
	public static final int JOIN_SUCCEEDED    = 101;
	public static final int MESSAGE     	  = 102;
	public static final int MESSAGE_WITH_TITLE= 103;
	public static final int PROGRESS          = 104;
	public static final int PIN 			  = 105;
	public static final int LOGGED_OUT        = 106;
	public static final int JOIN_FAILED		  = 107;
	public static final int KILL_DIALOG       = 108;
	public static final int CONNECTING        = 109;
	public static final int JOIN_PROGRESS_NOTIFICATION = 110;
	public static final int JOINING			  = 111;

	public static final String MESSAGE_KEY = "message";

	public static final String HEADER_KEY = "header";

	/** Additional Activity Start Messages from outside activities */
	public static final int START_LOGINACTIVITY = 1001;
	public static final int LOGIN_TYPE = 1002;

	/** Service messages */
	public static final int SVCMSG_REGISTER_CLIENT            = 1001;
	/**
	 * Service messages start at 1001, the same numbers as START_LOGINACTIVITY and LOGIN_TYPE, so a
	 * value alone cannot say which group it belongs to.
	 */
	public static final int SVCMSG_UNREGISTER_CLIENT          = 1002;
	public static final int SVCMSG_SET_VALUE                  = 1003;
	public static final int SVCMSG_STOP_SERVICE               = 1004;
	public static final int SVCMSG_GET_FILENAME               = 1005;
	public static final int SVCMSG_SET_BACKGROUND_TIMEOUT     = 1006;
	public static final int SVCMSG_EXIT_APPLICATION           = 1007;
	public static final int SVCMSG_RECOGNIZER_START_LISTENING = 1008;
	public static final int SVCMSG_RECOGNIZER_CANCEL          = 1009;
	public static final int SVCMSG_RECOGNIZER_RESTART         = 1010;

	/** Login messages **/
	public static final int LOGIN_SUCCEEDED   = 301;
	/**
	 * Login codes are not declared in numeric order: LOGIN_INCORRECT is 302 and LOGIN_FAILED is
	 * 303, and no constant here uses 304, so a range check over these codes meets a gap.
	 */
	public static final int LOGIN_FAILED      = 303;
	public static final int LOGIN_INCORRECT   = 302;
	public static final int SSLCACERT_FAILED  = 306;
	public static final int WEBPROXY_AUTH_FAILED  = 305;
	/**
	 * Unlike its neighbours, this login result is 10004, the same value as
	 * ACTIVITYRESULT_EULAACCEPTED.
	 */
	public static final int INVALID_PORTALADDRESS = 10004;
	public static final int OPEN_GUESTLINK_FAILED = 308;
	public static final int KILL_APPLICATION 	  = 309;
	public static final int LOGGING_IN			  = 310;
	public static final int APPLICATION_STATE 	  = 307;

	/** Participant Panel Update Messages */
	public static final int UPDATE 					= 401;
	/**
	 * Participant panel results run from 401 to 407 without gaps.
	 */
	public static final int ENTITY_UPDATE 			= 402;
	public static final int CREATE_SCHEDROOM_RESULT	= 403;
	public static final int GET_INVITECONTENT_RESULT= 404;
	public static final int ADD_CONTACT_RSP         = 405;
	public static final int REMOVE_CONTACT_RSP      = 406;
	public static final int GET_CONTROLMEETINGURL_RESULT = 407;

	/**
	 * The stored strings differ from the constant names (EXTRA_RETURNVALUE is "ReturnValue"), so
	 * extras have to be read through these constants, not through strings derived from the names.
	 */
	public static final String EXTRA_ENTITYID		= "ExtraEntityID";
	public static final String EXTRA_PIN			= "ExtraPIN";
	public static final String EXTRA_USERNAME       = "ExtraUserName";
	public static final String EXTRA_PASSWORD       = "ExtraPassword";
	public static final String EXTRA_PORTAL         = "ExtraPortal";
	public static final String EXTRA_RETURNVALUE    = "ReturnValue";
	public static final String EXTRA_ROOMLINK		= "ExtraRoomLink";
	public static final String EXTRA_STOPCONFERENCE = "StopConference";
	public static final String EXTRA_GUESTNAME		= "ExtraGuestName";
	public static final String ACTION_EXIT			= "ActionExit";
	public static final String ACTION_BRINGTOFRONT	= "BringToFront";
	public static final String EXTRA_LAUNCHBYAPP	= "LaunchByApp";

	/** Enable GUI Message */
	public static final int ENABLE_GUI    = 507;

	/** Audio Client messages */
	public static final int AUDIOCLIENT_SELECTAUDIO = 2001;
	/**
	 * Audio codes each use their own hundreds block: client 2001 and up, server 2101 and up, event
	 * 2201, control 2301, with frames and sharing from 2401 and guest login from 2701.
	 */
	public static final int AUDIOCLIENT_GETLIST     = 2002;
	public static final int AUDIOCLIENT_MUTEAUDIO   = 2003;
	public static final int AUDIOCLIENT_UNMUTEAUDIO = 2004;

	/** Audio Event messages */
	public static final int AUDIOEVENT_HEADSETBUTTON = 2201;

	/** Audio Server messages */
	public static final int AUDIOSERVER_AUDIOSET     = 2101;
	public static final int AUDIOSERVER_LISTUPDATED  = 2102;
	public static final int AUDIOSERVER_LIST 		 = 2103;
	public static final int AUDIOSERVER_SETVISIBLE   = 2104;
	public static final int AUDIOSERVER_NOTVISIBLE   = 2105;
	public static final int AUDIOSERVER_AUDIOSTARTED = 2106;
	public static final int AUDIOSERVER_AUDIOFOCUS = 2107;

	/** Audio Control messages */
	public static final int AUDIOCONTROL_STOP = 2301;

	/** Scheduled Room Activity Messages */
	public static final int CALL_ON_HOLD      =  203;
	/**
	 * Scheduled room events are declared out of order: CALL_ENDED is 201 and CALL_ON_HOLD is 203.
	 */
	public static final int CAMERA_SWITCH     =  202;
	public static final int CALL_ENDED        =  201;
	public static final int FECC_BUTTON_CLICK =  204;
	public static final int FECC_CAMERA_CONTROL = 205;

	/** Network Update Messages to the Application */
	public static final int NETWORK_UPDATE = 901;
	/**
	 * NETWORK_UPDATE is the code NetworkWarning's handler reacts to; the participant and invitee
	 * change codes sit apart at 801 and 802.
	 */
	public static final int INVITEES_DB_CHANGED = 802;
	public static final int PARTICIPANTS_CHANGED = 801;

	/** Chat Message Events to the Application */
	public static final int CHAT_MSG_RECEIVED = 601;
	public static final int CHAT_START_SESSION = 602;

	/** Email Messages from the Application */
	public static final String EMAIL_SUBJECT = "EmailSubject";
	public static final String EMAIL_CONTENT = "EmailContent";

	/** Schedroom Messages from the Application */
	public static final String SCHEDROOM_URL = "SchedRoomURL";
	public static final String SCHEDROOM_PIN = "SchedRoomPIN";
	public static final String SCHEDROOM_SUBJECT = "SchedRoomSubject";
	public static final String SCHEDROOM_EXTENSION = "SchedRoomExt";
	public static final String SCHEDROOM_INVITE = "SchedRoomInvite";

	/** NotificationHandler Messages */

	public static final int PROGRESS_DIALOG_CANCEL = 509;
	/**
	 * Notification codes from 501 to 513 are declared out of order; ENABLE_GUI (507) and
	 * INCALL_GUI_CHANGE_EVENT (512) fall in this range but are declared elsewhere in this
	 * interface, and no constant here uses 503 or 504.
	 */
	public static final int PROGRESS_DIALOG_INTERRUPTED = 510;
	public static final int SHOW_MESSAGE_BOX = 505;
	public static final int UPDATE_STATISTICS = 506;
	public static final int UPDATE_MENU_BAR = 511;
	public static final int HIDE_DIALOG = 508;
	public static final int HIDE_MENU_BAR = 501;
	public static final int SHOW_MENU_BAR = 502;
	public static final int UPDATE_STATUS_AREA = 513;

	/** Add a constant per dialog id */
	public static final int DIALOG_CALLONHOLD = 10001;
	/**
	 * Dialog ids 10001 to 10003 equal the three ACTIVITYRESULT codes with the same numbers, so a
	 * value alone cannot tell them apart.
	 */
	public static final int DIALOG_AUDIOSELECT = 10002;
	public static final int LONG_CLICK_DIALOG = 10003;

	/** Image Orientation Definitions */
	public static final int ORIENTATION_DEFAULT = -1;
	/**
	 * ORIENTATION_DEFAULT is -1, so it cannot collide with the four directions 0 to 3, which run
	 * in the order up, down, left, right.
	 */
	public static final int ORIENTATION_UP = 0;
	public static final int ORIENTATION_DOWN = 1;
	public static final int ORIENTATION_LEFT = 2;
	public static final int ORIENTATION_RIGHT = 3;

	/** Lecture Mode Specific messages from Application */
	public static final int LECTURE_MODE_STAGE = 701;
	public static final int LECTURE_MODE_PRESENTER_CHANGED = 702;
	public static final int LECTURE_MODE_HAND_CLEARED = 703;

	/** Frame available Message from Application */
	public static final int FRAME_RECEIVED = 2401;

	/** Advanced Share api Messages from Application */
	public static final int SHARE_ADDED = 2402;
	/**
	 * Share and annotation codes continue from FRAME_RECEIVED at 2401.
	 */
	public static final int SHARE_REMOVED = 2403;
	public static final int ANNOTATE_UPDATE_GUI = 2404;

	/** Guest Login messages **/
	public static final int INVALID_GUEST_NAME = 2701;
	public static final int GUEST_LINK_ERROR = 2702;

	/**INCALL_GUI messages*/
	public static final int INCALL_GUI_CHANGE_EVENT = 512;
}
