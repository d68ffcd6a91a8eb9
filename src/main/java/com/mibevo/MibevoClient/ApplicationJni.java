/*
 * Connects a native conferencing library to the Android screens. The native side calls back into
 * the applicationJni* and update* methods, which record state in static fields and forward each
 * event as an android.os.Message to whichever Handler a screen has registered through a
 * set*Handler or add*Handler method. Because nearly all state is static, every instance shares the
 * same handlers, login and call flags, and record lists, and the constructor remembers the latest
 * instance for getAppObject. initialize sets the native layer up in a fixed order before the
 * client is constructed. Each join method shows a connecting dialog and starts a native join, and
 * the conference status callback later finishes that flow by opening the conference screen or
 * reporting failure.
 */
package com.mibevo.MibevoClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.mibevo.MibevoClient.entities.AttendeeEntity;
import com.mibevo.MibevoClient.entities.ConfigInfo;
import com.mibevo.MibevoClient.entities.DeviceInfo;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.entities.VideoCapabilities;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.MibevoClient.messages.StickyMessageHandler;
import com.mibevo.MibevoClientLib.LmiAndroidAppJni;
import com.mibevo.MibevoClientLib.LmiAndroidJniChatCallbacks;
import com.mibevo.MibevoClientLib.LmiAndroidJniConferenceCallbacks;
import com.mibevo.MibevoClientLib.LmiAndroidJniLoginCallbacks;
import com.mibevo.MibevoClientLib.LmiAndroidJniMessageCallbacks;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ApplicationJni extends LmiAndroidAppJni {
	private static String TAG = "LmiApplicationJni";
	/**
	 * Receivers for application-wide broadcasts, keyed so a screen can replace or remove its own
	 * entry. Every read and write synchronizes on this map, and adding under an existing key drops
	 * the old handler before storing the new one.
	 */
	private static Map<String,Handler> applicationWideMessageHandlers = new HashMap<String, Handler>();
	/**
	 * Each single-slot handler below holds at most one receiver, and a new setter call replaces
	 * the previous one. Callbacks that find their slot null either drop the event or fall back to
	 * showing a dialog directly through PortalDialogInterface.
	 */
	private static Handler roomsHandle = null;
	private static Handler roomParticipantsHandle = null;
	private static Handler contactsHandle = null;
	private static Handler globalHandle = null;
	private static Handler searchHandle = null;
	private static Handler memberRoomsHandle = null;
	private static Handler backgroundCheckHandle = null;
	private static Handler attendeesHandle = null;
	private static Handler webProxyUpdateHandle = null;
	private static Handler dialogHandle = null;
	private static Handler joinFailedMsgHandle = null;
	protected static Handler entityHandle = null;
	protected static Handler schedRoomHandle = null;
	/**
	 * These three fields mirror the last audio processing choices passed to
	 * setEchoCancellationType, setAutomaticGainControlType and setNoiseSuppression, so their
	 * getters can answer without asking the native layer.
	 */
	static EchoCancelType echoCancellationType = EchoCancelType.NONE;
	static AutomaticGainControlType automaticGainControlType = AutomaticGainControlType.NONE;
	static boolean noiseSuppressionSetting = true;
	private static String errorString = "";
	private static String portalName = "";
	private static String userName = "";
	/**
	 * connectStateChange compares incoming values against these two, and connectState starts as
	 * DISCONNECTED.
	 */
	static int CONNECTED = 1;
	static int DISCONNECTED = 0;
	public static int DEVICE_FRONT_CAMERA = 1;
	public static int DEVICE_BACK_CAMERA = 0;
	final int MIN_PIN_LENGTH = 4;

	/**
	 * setEchoCancellationType maps these values as follows. PROPRIETARY turns the native canceller
	 * on and the platform one off, ANDROID does the reverse, and NONE turns both off.
	 */
	public enum EchoCancelType {
		NONE,
		PROPRIETARY,
		ANDROID
	}
	/**
	 * setAutomaticGainControlType maps these values the same way as the echo cancel values above:
	 * PROPRIETARY is native on, ANDROID is platform on, and NONE is both off.
	 */
	public enum AutomaticGainControlType {
		NONE,
		PROPRIETARY,
		ANDROID
	}
	/**
	 * Passed to ActivityFactory.startApplicationActivity to choose which screen opens, and kept in
	 * preCallActivity so restartPreCallActivity can return to the screen a call was started from.
	 * doRecordShift acts only on SEARCH.
	 */
	public enum ActivityType {
		ROOMS,
		ROOM_DETAILS,
		MEMBER_DETAILS,
		SEARCH,
		CONTACTS,
		CONFERENCE,
		IPC_DETAILS,
		SCHEDROOMEXT_DETAILS;
	}
	/**
	 * setAppState broadcasts every change of this state. Any state other than INITIALIZING also
	 * clears the stored initializer task reference.
	 */
	public enum AppStates {
		UNKNOWN,
		INITIALIZING,
		INIT_FAILED,
		RUNNING,
	}
	public enum AppInitStates {
		UNKNOWN,
		SKIPPING,
		COMPLETE,
		READINGCERTIFICATES,
		MERGINGCERTIFICATES,
		INITNETWORK,
	}
	public enum AppStateFailures {
		NONE,
		UNKNOWN,
		NETWORK_UNAVAILABLE,
		INIT_FAILED
	}
	/**
	 * The lecture stage callback maps native modes 1 and 2 to LectureModeListen, 3 to
	 * LectureModePresent and 4 to LecureModeNone. Calling setDefaultActivity with null resets the
	 * state to LecureModeNone.
	 */
	public enum LectureModeState {
		LectureModeListen,
		LectureModePresent,
		LecureModeNone
	}
	/**
	 * A shared zero-length array used to reset record handlers and search results. Sharing it is
	 * harmless because it has no elements to change.
	 */
	private static PortalEntity[] empty = new PortalEntity[0];
	private static PortalEntity[] invitedList;
	/**
	 * Holds the single scheduled-room-extension entity that startSearch builds when the search
	 * text is a number carrying the portal prefix.
	 */
	private static PortalEntity[] schedRoomExtensionList;
	private static AttendeeEntity[] emptyAttendeeList = new AttendeeEntity[0];
	/**
	 * The signed-in user's own entity. Login completion clears it, and a successful login or a
	 * later GetMyEntity call fills it from GetSelfAccountData.
	 */
	protected static PortalEntity myEntity;
	/**
	 * The record handlers below are all replaced with fresh empty ones on every login completion,
	 * whatever the result. The Get* accessors return their entities arrays.
	 */
	private static RecordHandler roomParticipants;
	private static RecordHandler rooms;
	private static RecordHandler contacts;
	private static RecordHandler search;
	private static AttendeeRecordHandler attendees;
	private static RecordHandler memberRooms;
	/**
	 * Gates updateMemberRooms. While this is false, member-room updates still reach the record
	 * handler but no UPDATE message goes to the screen.
	 */
	private static boolean memberRoomsActive;
	/**
	 * The most recently constructed instance, returned by the static getAppObject.
	 */
	private static ApplicationJni This = null;
	/**
	 * Set when a join completes with reason 0. Cleared by the call-ended callback and by
	 * leaveConference.
	 */
	protected static boolean callInProgress = false;
	private static ActivityType preCallActivity;
	/**
	 * Also set on a successful join, but only the native call-ended callback clears it.
	 * leaveConference leaves it true until that callback arrives.
	 */
	protected static boolean nativeLayer_conferenceInProgress = false;
	/**
	 * The entity of the room being joined or in use. Join methods set it before the result is
	 * known, a failed join or call end clears it, and guest links set it from getMyRoom.
	 */
	protected static PortalEntity conferenceEntity;
	/**
	 * callUser fills these two on the PIN path. A join that completes with reason 7 while both are
	 * set reopens the PIN dialog for the same entity.
	 */
	protected static PortalDialogInterface.PinDialogInterface savedPinCallback = null;
	protected static PortalEntity savedJoinEntity = null;

	protected static boolean conferenceRecording = false;
	protected static boolean conferenceWebcast = false;
	/**
	 * Boxed Booleans that getSettings fills from the native auto-start settings. The
	 * applicationJniSet*Enabled methods update them with the live device state.
	 */
	protected static Boolean cameraEnabled = true;
	protected static Boolean microphoneEnabled = true;
	protected static Boolean speakerEnabled = true;
	/**
	 * lecturePresenter starts empty, so IsLecturePresenterAvailable is false until the
	 * presenter-changed callback stores a non-empty name.
	 */
	private static LectureModeState lectureMode = LectureModeState.LecureModeNone;
	private static String lecturePresenter = "";
	private static String roomPin;
	/**
	 * Becomes true once getSettings has read the auto-start values. After that, the get*Enabled
	 * methods stop reloading from native.
	 */
	private static boolean settingsRead = false;
	/**
	 * True only between a login completion with result 0 and a logout or a guest-link disconnect.
	 */
	private static boolean loggedIn = false;
	/**
	 * Created lazily by whichever login path first needs it, always under the same name. Login
	 * events therefore have a target even before setLoginMessageHandler attaches a Handler.
	 */
	private static StickyMessageHandler loginMessageHandle = null;
	/**
	 * Delivered by login status state 7. startSearch uses it to recognise scheduled room
	 * extensions typed as numbers.
	 */
	protected static String portalPrefix = "";
	protected static ActivityFactory ActivityFactorycallback_;
	static Map<String, Handler> audioClientMessageHandlers = new HashMap<String, Handler>();
	static Handler audioServerMessageHandle = null;
	public static int consumeHeadsetBroadcasts = 0;
	/**
	 * Built by constructJniInterface and handed to the native layer through the matching
	 * LmiAndroidJni*SetCallbacks call.
	 */
	private LmiAndroidJniLoginCallbacks loginCallbacks;
	private LmiAndroidJniConferenceCallbacks conferenceCallbacks;
	private LmiAndroidJniChatCallbacks chatCallbacks;
	private LmiAndroidJniMessageCallbacks messageCallbacks;
	static Map<String,Handler> networkUpdateHandlers = new HashMap<String, Handler>();
	private static AppStates curAppState = AppStates.UNKNOWN;
	private static AppStateFailures curAppStateFailure = AppStateFailures.NONE;
	private static AppInitStates curInitState = AppInitStates.UNKNOWN;
	/**
	 * The running Initialize task, if any. startAppInitialization refuses to start a second task
	 * while this one has not finished.
	 */
	private static AsyncTask initializerAsyncTask = null;
	/**
	 * getGuestLinkUri returns guestLinkURI only while guestLinkActive is true. handleExternalLink
	 * and handleJoinWithRoomKey set the URI, and a link with no key clears it.
	 */
	public static boolean guestLinkActive = false;
	public static boolean normalActive = false;
	private static String guestLinkURI = null;
	private static boolean goingToBack = false;
	static Handler progressDialogHandle = null;
	private static boolean portalHasSchedRoomEnabled = false;
	private static boolean portalHasControlMeetingEnabled = false;
	private static Handler controlMeetingHandler = null;
	/**
	 * bTemporaryBackgroundAllowed tracks the last setTemporaryBackgroundingAllowed call. The two
	 * state fields record the native backgrounding flag that was in force before a temporary
	 * enable, so it can be restored later.
	 */
	private static boolean bTemporaryBackgroundAllowed = false;
	private static boolean bTemporaryBackgroundState;
	private static boolean bTemporaryBackgroundStateSaved = false;
	/**
	 * Set from conference event 1203. Cleared when a call ends or leaveConference runs.
	 */
	protected static boolean videoMutedByServer = false;
	protected static Object conferenceClass = null;
	/**
	 * Handed to LmiAndroidJniConstruct during initialize. setDefaultActivity(null) also resets the
	 * lecture, recording and webcast flags.
	 */
	private Activity defaultActivity;
	/**
	 * Holds the value returned by LmiAndroidJniConstruct. initialize treats 0 as a failed
	 * construction, and uninitialize sets it back to 0.
	 */
	long address = 0L;

	//slate sharing variables
	public static final int CONF_STATE_APPLICATION_START = 1;
	/**
	 * Values for _confState, which starts at CONF_STATE_APPLICATION_START and is read and written
	 * through getConfSlateState and setConfSlateState.
	 */
	public static final int CONF_STATE_WATCH = 2;
	public static final int CONF_STATE_WATCH_REQUESTED = 3;
	public static final int CONF_STATE_SHARING = 4;
	public static final int CONF_STATE_SHAREFILE = 9;
	/**
	 * Starts at 50, so the first frame through NEWframeReveivedCallback dumps its pixels. After
	 * that, a dump happens every 51st frame.
	 */
	static int slateFrameDebugCnt = 50;

	static {
		// Runs once when the class is loaded, so the library is in place before any native method
		// here is called.
		System.loadLibrary("MibevoMobileApp");
	}

	/**
	 * Each callbacks object receives this class's slash-separated name and the names of methods
	 * declared below. Renaming any of those methods therefore has to be mirrored in these strings.
	 */
	public void constructJniInterface() {
		loginCallbacks = new LmiAndroidJniLoginCallbacks("com/mibevo/MibevoClient/ApplicationJni",
				"applicationJniLoginStatusCallback");
		LmiAndroidJniLoginSetCallbacks(loginCallbacks);
		conferenceCallbacks = new LmiAndroidJniConferenceCallbacks("com/mibevo/MibevoClient/ApplicationJni",
                "applicationJniConferenceStatusCallback",
                "applicationJniConferenceEventCallback",
                "applicationJniConferenceShareEventCallback",
                "applicationJniFeccCameraControl",
                "applicationJniCameraSwitchCallback",
                "applicationJniNotifyParticipantsChanged");
		// The lecture-mode callback names are added to the same conference callbacks object before
		// LmiAndroidJniConferenceSetCallbacks receives it.
		conferenceCallbacks.LmiAndroidJniConferenceLectureModeCallbacks("com/mibevo/MibevoClient/ApplicationJni",
                "applicationJniConferenceLectureModeStageCallback",
                "applicationJniConferenceLectureHandClearedCallback",
                "applicationJniConferenceLecturePresenterChangedCallback");
		LmiAndroidJniConferenceSetCallbacks(conferenceCallbacks);
		chatCallbacks = new LmiAndroidJniChatCallbacks("com/mibevo/MibevoClient/ApplicationJni",
                "applicationJniChatMsgRcvCallback");
		LmiAndroidJniChatSetCallbacks(chatCallbacks);
		messageCallbacks = new LmiAndroidJniMessageCallbacks("com/mibevo/MibevoClient/ApplicationJni",
                "applicationJniMessageOutMsgCallback",
                "applicationJniMessageOutMsgIdCallback");
		LmiAndroidJniMessageSetCallbacks(messageCallbacks);
	}
	public Boolean IsLectureModeListener() {
		return lectureMode == LectureModeState.LectureModeListen;
	}

	protected void SetLectureMode(LectureModeState mode) {
		ApplicationJni.lectureMode = mode;
	}

	public Boolean IsLecturePresenterAvailable() {
		return !lecturePresenter.isEmpty();
	}

	protected void SetLecturePresenter(String presenter) {
		lecturePresenter = presenter;
	}

	/**
	 * In the guest link flow, progress goes to the guest handler as JOIN_PROGRESS_NOTIFICATION.
	 * Otherwise the connecting dialog opens with connectingProgressCancel, whose cancel action
	 * aborts the native call.
	 */
	private void applicationJniJoinProgress() {
		if (guestLinkHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(guestLinkHandle);
			msg.what = MessageIDs.JOIN_PROGRESS_NOTIFICATION;
			msg.sendToTarget();
		} else {
			PortalDialogInterface.showConnectingDialog(context, connectingProgressCancel);
		}
	}

	/**
	 * reason 0 takes the joined path. Both call flags are set before the connecting dialog is
	 * dismissed. With no dialog handler the conference screen is started directly and the method
	 * returns early. With one, the handler gets JOIN_SUCCEEDED instead.
	 */
	private void applicationJniJoinComplete(int reason) {
		Log.d(TAG,"applicationJniJoinComplete Begin");
		if (reason == 0) {
			callInProgress = true;
			nativeLayer_conferenceInProgress = true;
			killConnectingDialog();
			if (dialogHandle == null) {
				conferenceStart(context);
				return;
			} else {
				Message msg = Message.obtain();
				msg.setTarget(dialogHandle);
				msg.what = MessageIDs.JOIN_SUCCEEDED;
				msg.sendToTarget();
			}
		} else {
			//Handle PIN failed case
			if ((savedJoinEntity != null) && (savedPinCallback != null) && (reason == 7)) {
				PortalDialogInterface.showPinDialog(context, savedJoinEntity, savedPinCallback, false);
			} else if (reason != 0) {
				// When no join-failed handler is registered, a failure reason other than the PIN
				// retry is only logged and the user sees nothing.
				if (joinFailedMsgHandle != null) {
					Message msg = Message.obtain();
					msg.setTarget(joinFailedMsgHandle);
					msg.what = MessageIDs.JOIN_FAILED;
					msg.arg1 = reason;
					msg.sendToTarget();
				} else {
					Log.d(TAG,"joinFailedMsgHandle is null");
				}
			}
			// Every nonzero reason clears the entity, including the PIN retry path, so
			// getConferenceEntity returns null after any failed join.
			conferenceEntity =  null;
		}
		Log.d(TAG,"applicationJniJoinComplete End");
	}

	/**
	 * Only the guest link flow hears about this error, as OPEN_GUESTLINK_FAILED with the native
	 * result in arg1. Outside that flow nothing is sent.
	 */
	private void applicationJniErrorWhileJoiningRoomAsGuest (int result) {
		Log.d(TAG,"errorWhileJoiningRoomAsGuest Begin");
		if (guestLinkHandle != null) {
			Log.d(TAG,"errorWhileJoiningRoomAsGuest - sending message!!");
			Message msg = Message.obtain();
			msg.setTarget(guestLinkHandle);
			msg.what = MessageIDs.OPEN_GUESTLINK_FAILED;
			msg.arg1 = result;
			msg.sendToTarget();
		}
		Log.d(TAG,"errorWhileJoiningRoomAsGuest End");
	}

	/**
	 * The call flags, the server video mute and the entity are reset before the handler check, so
	 * the state is correct even when no conference screen is registered.
	 */
	private void applicationJniCallEndedCallback() {
		Log.d(TAG,"applicationJniCallEndedCallback Begin");
		callInProgress = false;
		videoMutedByServer = false;
		nativeLayer_conferenceInProgress = false;
		conferenceEntity = null;
		if (conferenceMessageHandle == null) {
			return;
		}
		Message msg = Message.obtain();
		msg.setTarget(conferenceMessageHandle);
		msg.what = MessageIDs.CALL_ENDED;
		msg.sendToTarget();
		Log.d(TAG,"applicationJniCallEndedCallback End");

	}
	/**
	 * A registered dialog handler gets CALL_RECEIVED with the caller's display name as obj.
	 * Without one, the incoming call dialog is shown directly.
	 */
	private void applicationJniAuthorizeIncomingCallRequest(String displayName) {
		Log.d(TAG,"authorizeIncomingCallRequest called");
		if(dialogHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(dialogHandle);
			msg.what = MessageIDs.CALL_RECEIVED;
			msg.obj = displayName;
			msg.sendToTarget();
		} else {
			PortalDialogInterface.showIncomingCallDialog(context, displayName);
		}
	}
	/**
	 * Both this and applicationJniEndCallingEvent only close the connecting dialog through
	 * killConnectingDialog.
	 */
	private void applicationJniIncomingCallCancelled() {
		Log.d(TAG,"incomingCallCancelled called");
		killConnectingDialog();
	}

	public void applicationJniEndCallingEvent() {
		Log.d(TAG,"applicationJniEndCallingEvent called");
		killConnectingDialog();
	}
	/**
	 * Dispatches native conference states 101 to 107 to the handlers above. Any other state is
	 * logged and ignored. eventDetails is used only for state 105, where it carries the caller's
	 * display name.
	 */
	public void applicationJniConferenceStatusCallback(int state, int reason, String eventDetails) {
		Log.d(TAG, "applicationJniConferenceStatusCallback: loginStatus=" + state + ", loginError=" + reason);
		switch (state) {
		case 101:
			applicationJniJoinComplete(reason);
			break;
		case 102:
			applicationJniJoinProgress();
			break;
		case 103:
			applicationJniErrorWhileJoiningRoomAsGuest(reason);
			break;
		case 104:
			applicationJniCallEndedCallback();
			break;
		case 105:
			applicationJniAuthorizeIncomingCallRequest(eventDetails);
			break;
		case 106:
			applicationJniIncomingCallCancelled();
			break;
		case 107:
			applicationJniEndCallingEvent();
			break;
		}
	}

	/**
	 * The state is stored first, so getCameraEnabled reflects it even with no conference screen.
	 * The screen gets START_CAMERA for on and STOP_CAMERA for off.
	 */
	public void applicationJniSetCameraEnabled(boolean newCameraState) {
		// Example: with no conference screen, calling this with false still sets cameraEnabled to
		// false, so getCameraEnabled returns false once the settings have been read.
		Log.d(TAG,"setCameraEnabled Begin: state=" + newCameraState);
		cameraEnabled = newCameraState;
		if (conferenceMessageHandle == null) {
			return;
		}

		Message msg = Message.obtain();
		msg.setTarget(conferenceMessageHandle);
		if (newCameraState) {
			msg.what = MessageIDs.START_CAMERA;
		} else {
			msg.what = MessageIDs.STOP_CAMERA;
		}
		msg.sendToTarget();
		Log.d(TAG,"setCameraEnabled End");
	}

	/**
	 * Same pattern as the camera: START_SPEAKER for on, STOP_SPEAKER for off.
	 */
	public void applicationJniSetSpeakerEnabled(boolean newSpeakerState) {
		Log.d(TAG,"setSpeakerEnabled Begin: state=" + newSpeakerState);
		speakerEnabled = newSpeakerState;
		if (conferenceMessageHandle == null) {
			return;
		}

		Message msg = Message.obtain();
		msg.setTarget(conferenceMessageHandle);
		if (newSpeakerState) {
			msg.what = MessageIDs.START_SPEAKER;
		} else {
			msg.what = MessageIDs.STOP_SPEAKER;
		}
		msg.sendToTarget();
		Log.d(TAG,"setSpeakerEnabled End");
	}

	/**
	 * Same pattern as the camera: START_MICROPHONE for on, STOP_MICROPHONE for off.
	 */
	public void applicationJniSetMicrophoneEnabled(boolean newMicroState) {
		Log.d(TAG,"setMicrophoneEnabled Begin");
		microphoneEnabled = newMicroState;
		if (conferenceMessageHandle == null) {
			return;
		}

		Message msg = Message.obtain();
		msg.setTarget(conferenceMessageHandle);
		if (newMicroState) {
			msg.what = MessageIDs.START_MICROPHONE;
		} else {
			msg.what = MessageIDs.STOP_MICROPHONE;
		}
		msg.sendToTarget();
		Log.d(TAG,"setMicrophoneEnabled End");
	}

	/**
	 * Sent whenever the recording, webcast or server video mute flags change, or on event 1207, so
	 * the conference screen can redraw its indicators.
	 */
	protected void applicationJniIncallGUIChanged() {
		Log.d(TAG,"applicationJniIncallGUIChanged Begin");
		if (conferenceMessageHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(conferenceMessageHandle);
			msg.what = MessageIDs.INCALL_GUI_CHANGE_EVENT;
			msg.sendToTarget();
		}
		else {
			Log.d(TAG,"applicationJniIncallGUIChanged: conferenceMessageHandle is null");
		}
		Log.d(TAG,"applicationJniIncallGUIChanged end");

	}


  private void applicationJniFECCButtonClickCallback(boolean lmi_status) {
    Log.d(TAG, "applicationJniFECCButtonClickCallback called");

    if (conferenceMessageHandle != null) {
      Message msg = Message.obtain();
      msg.setTarget(conferenceMessageHandle);
      msg.what = MessageIDs.FECC_BUTTON_CLICK;
      // The boolean status travels as arg1, with 1 for true and 0 for false.
      msg.arg1 = lmi_status == true ? 1 : 0;
      msg.sendToTarget();
    }

  }

	/**
	 * The videoMuted argument carries the new value for every event number, not just video. 1201
	 * to 1203 store a flag and refresh the GUI, while 1204 to 1206 switch the camera, microphone
	 * or speaker.
	 */
	public void applicationJniConferenceEventCallback(int state, boolean videoMuted) {
		Log.d(TAG,"applicationJniConferenceEventCallback: event=" + state + ", state=" + videoMuted);
		switch (state) {
		case 1201:
			conferenceRecording = videoMuted;
			applicationJniIncallGUIChanged();
			break;
		case 1202:
			conferenceWebcast = videoMuted;
			applicationJniIncallGUIChanged();
			break;
		case 1203:
			videoMutedByServer = videoMuted;
			applicationJniIncallGUIChanged();
			break;
		case 1204:
			// Event 1204 is applied only while the camera is on. An event with false can switch it
			// off, but once cameraEnabled is false, a later 1204 event with true is ignored.
			if(cameraEnabled) {
				applicationJniSetCameraEnabled(videoMuted);
			}
			break;
		case 1205:
			applicationJniSetMicrophoneEnabled(videoMuted);
			break;
		case 1206:
			applicationJniSetSpeakerEnabled(videoMuted);
			break;
		case 1207:
			applicationJniIncallGUIChanged();
			break;
		case 1208:
			applicationJniFECCButtonClickCallback(videoMuted);
      break;
		}
	}

	private void applicationJniConferenceLectureModeStageCallback(int mode) {
		Log.d(TAG,"applicationJniConferenceLectureModeStageCallback Begin");
		Message msg = Message.obtain();
		msg.setTarget(conferenceMessageHandle);
		msg.what = MessageIDs.LECTURE_MODE_STAGE;
		msg.arg1 = mode;
		// Modes other than 1 to 4 leave the lecture state as it was, but the message still carries
		// the mode in arg1 to the conference screen.
		switch (msg.arg1) {
			case 1:
			case 2:
				SetLectureMode(LectureModeState.LectureModeListen);
				break;
			case 3:
				SetLectureMode(LectureModeState.LectureModePresent);
				break;
			case 4:
				SetLectureMode(LectureModeState.LecureModeNone);
				break;
		}
		if (conferenceMessageHandle != null)
			msg.sendToTarget();
		Log.d(TAG,"applicationJniConferenceLectureModeStageCallback End");
	}

	private void applicationJniConferenceLecturePresenterChangedCallback(String presenter) {
		Log.d(TAG,"applicationJniConferenceLecturePresenterChangedCallback Begin");
		// The presenter is stored even with no conference screen, so IsLecturePresenterAvailable
		// stays current.
		SetLecturePresenter(presenter);
		if (conferenceMessageHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(conferenceMessageHandle);
			msg.what = MessageIDs.LECTURE_MODE_PRESENTER_CHANGED;
			msg.obj = presenter;
			msg.sendToTarget();
		}
		Log.d(TAG,"applicationJniConferenceLecturePresenterChangedCallback End");
	}

	private void applicationJniConferenceLectureHandClearedCallback() {
		Log.d(TAG,"applicationJniConferenceLectureHandClearedCallback Begin");
		if (conferenceMessageHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(conferenceMessageHandle);
			msg.what = MessageIDs.LECTURE_MODE_HAND_CLEARED;
			msg.sendToTarget();
		}
		Log.d(TAG,"applicationJniConferenceLectureHandClearedCallback End");
	}

	/**
	 * The command string goes as obj and its value as arg1 to the conference screen. Without that
	 * screen the command is dropped.
	 */
	private void applicationJniFeccCameraControl(String cmd, int value) {
		Log.d(TAG,"feccCameraControl Begin");
		if (conferenceMessageHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(conferenceMessageHandle);
			msg.what = MessageIDs.FECC_CAMERA_CONTROL;
			msg.obj = cmd;
			msg.arg1 = value;
			msg.sendToTarget();
		}
		Log.d(TAG,"feccCameraControl End");
	}

	private void setConferenceEntityUsingUri(String linkURI) {
		// This becomes null when the link does not match one of the user's own rooms, or before a
		// room list is loaded.
		conferenceEntity = getMyRoom(linkURI);
	}

	/**
	 * Decides whether the guest connection is secure, records the link for getGuestLinkUri, and
	 * asks the native layer to join. A link without a key query parameter only clears the stored
	 * URI and returns.
	 */
	public void handleExternalLink(Uri link, String displayName, String pin) {
		String host = link.getHost();
		int port = link.getPort();
		String key = link.getQueryParameter("key");
		String secure = link.getQueryParameter("secure");
		boolean secureConnectionRequired = false;

		// handle case where request contains "?key=" or ";secure="
		if (secure != null) {
			// Lowercasing lets values such as YES or True match, and contains also accepts longer
			// words such as yes-please.
			secure = secure.toLowerCase();
			if (secure.contains("yes") || secure.contains("true")) {
				secureConnectionRequired = true;
			}
		}
		else {
			String mibevoLink = link.toString();
			// The split yields exactly two parts only when ";secure=" appears once. A link ending
			// in ";secure=TRUE" gives a second part that lowercases to "true" and sets the flag,
			// while zero or two occurrences leave it false.
			String[] splitlink = mibevoLink.split(";secure=");
			if (splitlink.length == 2) {
				String extractedSecure = splitlink[1].toLowerCase();
				if (extractedSecure.contains("yes") || extractedSecure.contains("true")) {
					secureConnectionRequired = true;
				}
			}
		}

		/*
		* Overriding for HTTPS
		*/
		if (URLUtil.isHttpsUrl(String.valueOf(link))) {
			// An https link is always treated as secure, even when secure=no was given.
			secureConnectionRequired = true;
		}

		// The key check comes after the secure parsing, but a missing key aborts before anything
		// reaches the native layer.
		if (key == null) {
			guestLinkURI = null;
			return;
		}
		String uri = link.getEncodedSchemeSpecificPart();
		guestLinkURI = uri;
		setConferenceEntityUsingUri(uri);
		// Uri.getPort returns -1 when the link has no explicit port, and that value is passed on
		// unchanged.
		LmiAndroidJniHandleGuestLink((secureConnectionRequired ? "https://" + host : "http://" + host), port, key, displayName, pin, secureConnectionRequired);
	}

	public void handleJoinWithRoomKey(Uri link, String pin) {
		String host = link.getHost();
		int port = link.getPort();
		String key = link.getQueryParameter("key");
		if (key == null) {
			// With no key query parameter, the second path segment is used instead, so /join/abc
			// yields abc. get(1) throws when the path has fewer than two segments.
			key = link.getPathSegments().get(1);
		}
		String linkURI = link.getEncodedSchemeSpecificPart();
		guestLinkURI = linkURI;
		setConferenceEntityUsingUri(linkURI);
		// Calls the native overload declared at the end of the class, with the host, port, key and
		// PIN taken from the link.
		handleJoinWithRoomKey(host, port, key, pin);
	}

	public String getGuestLinkUri() {
		if (guestLinkActive) {
			return guestLinkURI;
		} else {
			return null;
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Reports the flag that only the native call-ended callback clears, so it can still be true
	 * after leaveConference.
	 */
	public boolean NativeConferenceInProgress() {
		return nativeLayer_conferenceInProgress;
	}

	public boolean CallInProgress() { return callInProgress; }

	public void setContext(Context applicationContext) {
		context = applicationContext;
	}

	public boolean getEulaAgreed() {
		return LmiAndroidJniGetEulaAgreed();
	}

	public void setEulaAgreed(boolean agreed) {
		LmiAndroidJniSetEulaAgreed(agreed);
	}

	/**
	 * The native methods declared below are implemented in the library loaded by the static block.
	 * Several take a PortalEntity to fill or act on, the way GetSelfAccountData fills myEntity.
	 */
	public native VideoCapabilities GetVideoCapabilities(int index);
	public native int GetVideoCapabilitiesCount();
	public native void SetHasCamera(boolean hasCamera, boolean enabled);
	public native boolean GetLoggedInWithToken();
	public native int GetLoginState();
	public native String GetMyPID();
	public native void GetSelfAccountData(PortalEntity entity);
	public native void UnlockRoom(PortalEntity entity);
	public native void LockRoom(PortalEntity entity);
	public native void ClearRoomPin(PortalEntity entity);
	public native void SetRoomPin(PortalEntity entity, String pin);
	public native void GetRoomEmailInviteContent(String roomUrl);
	public native void StartWatch(String pID);
	public native void StopWatch(String pID);
	public native void SetParticipantAudioMute(PortalEntity entity);
	public native void SetParticipantAudioUnmute(PortalEntity entity);
	public native void DropParticipant(PortalEntity entity);
	public native void CallOnHold(boolean enable);
	public native void SetLanguage(String languageCode);
	public native boolean AddContact(PortalEntity portalEntityObj);
	public native boolean ShiftSearch(int shiftNumber);
	public native void StartPortalUpdates();
	public native void StopPortalUpdates();
	private native void StartSearch(String searchStr);
	public native void StopSearch();
	public native void StartRoomParticipantsUpdates(PortalEntity entity);
	public native void StopRoomParticipantsUpdates();
	public native void RemoveContact(PortalEntity entity);
	public native void StartEntityUpdates(PortalEntity entity);
	public native void StopEntityUpdates();
	public native void InviteEntity(PortalEntity entity);
	public native void CreateRoom(String roomName, String roomDescription);
	public native void DestroyRoom(PortalEntity entity);
	public native void CreateScheduledRoom(boolean useDefaultRoommode);
	public native void StartShare();
	public native void StopShare();
	public native String[] GetActiveShares();
	public native void SendShareFrame(byte[] videoFrame, int width, int height);
	public native void EnableStatistics();
	public native void DisableStatistics();
	public native void EnableShareEvents();
	public native void DisableShareEvents();
	public native int GetAttendeeCount();
	public native boolean SetEncoderConfiguration(boolean conferenceSharing, int maxWidth, int maxHeight);
	public native int GetNumProcessorCores();
	public native boolean ProcessorHasNeon();
	public native ConfigInfo GetConfigInfo();
	public native void setPixelDensity(double density);
	public native void switchVisibleStats();
	public native void setStatsVisibility(boolean enabled);
	public native void setLabelsVisibility(boolean enabled);
	public native String stringFromJNI();

	/**
	 * Only Chinese locales add the country. A zh locale in CN is sent as zh-cn after the final
	 * lowercasing, and French is sent as fr.
	 */
	public void setLanguage() {
		String language = java.util.Locale.getDefault().getLanguage();
		language.toLowerCase();
		if(language.equals("zh")) {
			language = language + '-' + java.util.Locale.getDefault().getCountry() ;
		}
		SetLanguage(language.toLowerCase());
	}

	/**
	 * The login handler is created on demand so that LOGGING_IN has a target even before any
	 * screen registers.
	 */
	private void applicationJniLoggingIn() {
		Log.d(TAG,"loggingIn Begin");
		if (loginMessageHandle == null) {
			loginMessageHandle = new StickyMessageHandler("loginMessageHandler");
		}
		loginMessageHandle.sendMessage(MessageIDs.LOGGING_IN);
		Log.d(TAG,"loggingIn End");
	}

	public void getLoginTypeCallback(int loginType) {
		Log.d(TAG,"getLoginTypeCallback Begin");
		sendApplicationWideAppMessage(MessageIDs.LOGIN_TYPE, loginType);
		Log.d(TAG,"getLoginTypeCallback End");
	}

	/**
	 * The logout reason, when one is given, is shown to the user through
	 * applicationJniMessageOutMsgCallback after LOGGED_OUT is queued.
	 */
	public void applicationJniLoggedOut(String details) {
		Log.d(TAG,"loggedOut Begin");
		loggedIn = false;
		if (loginMessageHandle == null) {
			loginMessageHandle = new StickyMessageHandler("loginMessageHandler");
		}
		loginMessageHandle.sendMessage(MessageIDs.LOGGED_OUT);
		if (details != null)
			applicationJniMessageOutMsgCallback(details);
		Log.d(TAG,"loggedOut End");
	}

	/**
	 * The certificate failure details travel with the SSLCACERT_FAILED message, so the login
	 * screen can show them.
	 */
	private void applicationJniLoginFailedSecurityCertificate(String details) {
		Log.d(TAG,"failedSecurityCertificate Begin");
		if (loginMessageHandle == null) {
			loginMessageHandle = new StickyMessageHandler("loginMessageHandler");
		}
		loginMessageHandle.sendMessage(MessageIDs.SSLCACERT_FAILED, details);
		Log.d(TAG,"failedSecurityCertificate End");
	}
	/**
	 * All record lists and myEntity are reset before the result is checked, so even a failed login
	 * clears them. Result 0 sends LOGIN_SUCCEEDED, 1001 takes the certificate path and returns
	 * early, 1002 sends LOGIN_FAILED, 1003 sends LOGIN_INCORRECT, and any other code sends a
	 * message whose what is 0.
	 */
	private void applicationJniLoginCompleted(int result, String eventDetails) {
		Log.d(TAG,"loginCompleted Begin");
		int msg = 0;
		myEntity = null;
		roomParticipants = new RecordHandler(empty);
		contacts = new RecordHandler(empty);
		memberRooms = new RecordHandler(empty);
		rooms = new RecordHandler(empty);
		search = new RecordHandler(empty);
		attendees = new AttendeeRecordHandler(emptyAttendeeList);

		loggedIn = false;
		if (result != 0) {
			switch (result) {
				case 1001:
					applicationJniLoginFailedSecurityCertificate(eventDetails);
					return;
				case 1002:
					msg = MessageIDs.LOGIN_FAILED;
					break;
				case 1003:
					msg = MessageIDs.LOGIN_INCORRECT;
					break;
				default:
					break;
			}
		} else {
			msg = MessageIDs.LOGIN_SUCCEEDED;
			loggedIn = true;
			myEntity = new PortalEntity();
			// The fresh entity is filled by the native layer right away, so GetMyEntity returns it
			// without another native call.
			this.GetSelfAccountData(myEntity);
		}
		if (loginMessageHandle == null) {
			loginMessageHandle = new StickyMessageHandler("loginMessageHandler");
		}
		loginMessageHandle.sendMessage(msg);
		Log.d(TAG,"loginCompleted End");
	}

	private void applicationJniSetPortalPrefix(String prefix) {
		Log.d(TAG,"Portal Prefix=" + prefix);
		ApplicationJni.portalPrefix = prefix;
	}

	public String getPortalPrefix() {
		return portalPrefix;
	}

	private void applicationJniDisconnectFromGuestLink () {
		Log.d(TAG,"disconnectFromGuestLink begin");
		loggedIn = false;
	}

	private void applicationJniGuestLoginConferenceEnded () {
		Log.d(TAG,"guestLoginConferenceEnded called");
	}
	//LmiLoginCallback
	public void applicationJniLoginStatusCallback(int state, int reason, String eventDetails) {
		Log.d(TAG, "applicationJniLoginStatusCallback: loginStatus=" + state + ", loginError=" + reason);
		switch (state) {
		case 1:
			applicationJniLoggingIn();
			break;
		case 2:
			applicationJniLoggedOut(eventDetails);
			break;
		case 3:
			applicationJniLoginCompleted(reason, eventDetails);
			break;
		case 4:
			applicationJniDisconnectFromGuestLink();
			break;
		case 5:
			applicationJniGuestLoginConferenceEnded();
			break;
		case 7:
			applicationJniSetPortalPrefix(eventDetails);
			break;
		}
	}

	/**
	 * If a login event already created the sticky handler, the new Handler is attached to it
	 * instead of building another one.
	 */
	public void setLoginMessageHandler(Handler loginHandle) {
		if (loginMessageHandle == null) {
			loginMessageHandle = new StickyMessageHandler("loginMessageHandler", loginHandle);
		} else {
			loginMessageHandle.setHandler(loginHandle, true);
		}
	}

	public boolean checkLoginStatus() {
		return loggedIn;
	}

	public void setPortalName(String name) {
		portalName = name;
	}

	/**
	 * The address is read from the native layer on every call.
	 */
	public String getPortalName() {
		return LmiAndroidJniGetPortalAddress();
	}

	public void setUserName(String username) {
		userName = username;
	}

	/**
	 * The user ID is read from the native layer on every call.
	 */
	public String getUserName() {
		return LmiAndroidJniGetUserID();
	}

	public void setWebProxyUpdateEventHandler(Handler webproxyHandle) {
		webProxyUpdateHandle = webproxyHandle;
	}

	//LmiNetworkCallback
	public void updateWebProxyEvent(String username) {
		Log.d(TAG,"updateWebProxyEvent Begin");
		if (webProxyUpdateHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(webProxyUpdateHandle);
			msg.what = MessageIDs.UPDATE;
			msg.obj = username;
			msg.sendToTarget();
		}
		Log.d(TAG,"updateWebProxyEvent End");
	}

	/**
	 * Routed through the login handler, so the login screen reports the failed proxy
	 * authentication.
	 */
	public void failedWebProxyAuthenticationEvent() {
		Log.d(TAG,"failedWebProxyAuthenticationEvent Begin");
		if (loginMessageHandle == null) {
			loginMessageHandle = new StickyMessageHandler("loginMessageHandler");
		}
		loginMessageHandle.sendMessage(MessageIDs.WEBPROXY_AUTH_FAILED);
		Log.d(TAG,"failedWebProxyAuthenticationEvent End");
	 }

	/**
	 * Fetches the entity lazily when login completion has not filled it, for example after a
	 * failed login, so callers always get an entity object.
	 */
	public PortalEntity GetMyEntity() {
		if (myEntity == null) {
			Log.d(TAG,"GetMyEntity called when myEntity is null, calling GetSelfAccountData() to get myEntity");
			myEntity = new PortalEntity();
			this.GetSelfAccountData(myEntity);
		}
		return myEntity;
	}

	public void updateMyEntity(PortalEntity entity) {
		Log.d(TAG,"updatemyEntity Begin");
		Log.d(TAG,"updatemyEntity End");
	}

	public void setEntityHandler(Handler newEntityHandle) {
		entityHandle = newEntityHandle;
	}

	/**
	 * Forwards a single entity's update as ENTITY_UPDATE with the entity as obj. It is dropped
	 * when no entity handler is set.
	 */
	public void updateEntity(PortalEntity obj) {
		if (entityHandle == null) {
			return;
		}
		Log.d(TAG,"updateEntity Begin");
		Message msg = Message.obtain();
		msg.setTarget(entityHandle);
		msg.what = MessageIDs.ENTITY_UPDATE;
		msg.obj = obj;
		msg.sendToTarget();
		Log.d(TAG,"updateEntity End");

	}

	/**
	 * Adds or replaces the handler stored under key. A second call with the same key drops the
	 * earlier handler.
	 */
	public boolean addAudioClientMessageHandler(String key, Handler newAudioClientHandler) {
		boolean rc =true;
		synchronized(audioClientMessageHandlers) {
			if (audioClientMessageHandlers == null) {
				rc = false;
			} else {
				if (audioClientMessageHandlers.get(key) != null) {
					audioClientMessageHandlers.remove(key);
				}
				audioClientMessageHandlers.put(key,newAudioClientHandler);
			}
		}
		return rc;
	}

	/**
	 * Returns false when key was not registered.
	 */
	public boolean removeAudioClientMessageHandler(String key) {
		boolean rc =true;
		synchronized(audioClientMessageHandlers) {
		if ((audioClientMessageHandlers == null) || (audioClientMessageHandlers.remove(key) == null)) {
			rc = false;
			}
		}
		return rc;
	}

	/**
	 * A null handle is skipped, so a missing key in the keyed overload sends nothing.
	 */
	private void sendAudioClientMessage(Handler handle, int what, Object obj, int arg1, int arg2) {
		if (handle != null) {
			Message msg = Message.obtain();
			msg.setTarget(handle);
			msg.what = what;
			if (obj != null) {
				msg.obj = obj;
			}
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.sendToTarget();
		}
	}

	/**
	 * A null key broadcasts to every registered audio client, while a specific key sends to that
	 * client only. The map stays locked while messages are sent.
	 */
	public void sendAudioClientMessage(String key, int what, Object obj, int arg1, int arg2) {
		synchronized(audioClientMessageHandlers) {
			if (audioClientMessageHandlers == null) {
				return;
			}
			if(key != null) {
				sendAudioClientMessage(audioClientMessageHandlers.get(key),
						what,
						obj,
						arg1,
						arg2);
			} else {
				for (Map.Entry<String, Handler> entry : audioClientMessageHandlers.entrySet()) {
					Handler handle = entry.getValue();
					sendAudioClientMessage(handle,
											what,
											obj,
											arg1,
											arg2);
				}
			}
		}
	}

	public void setAudioServerMessageHandler(Handler newAudioServerHandler) {
		audioServerMessageHandle = newAudioServerHandler;
	}

	/**
	 * Sends one message to the single audio server handler. It is dropped when no handler is set.
	 */
	public void sendAudioServerMessage(int what, Object obj, int arg1, int arg2) {
		Log.d(TAG,"sendAudioServerMessage Begin");
		if (audioServerMessageHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(audioServerMessageHandle);
			msg.what = what;
			msg.obj = obj;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.sendToTarget();
		}
		Log.d(TAG,"sendAudioServerMessage End");

	}

	/**
	 * Adds or replaces the handler stored under key, the same way as the audio client map.
	 */
	public boolean addApplicationWideMessageHandler(String key, Handler newApplicationWideHandler) {
		boolean rc =true;
		synchronized(applicationWideMessageHandlers) {
			if (applicationWideMessageHandlers == null) {
				rc = false;
			} else {
				if (applicationWideMessageHandlers.get(key) != null) {
					applicationWideMessageHandlers.remove(key);
				}
				applicationWideMessageHandlers.put(key,newApplicationWideHandler);
			}
		}
		return rc;
	}

	public boolean removeApplicationWideMessageHandler(String key) {
		boolean rc =true;
		synchronized(applicationWideMessageHandlers) {
			if ((applicationWideMessageHandlers == null) || (applicationWideMessageHandlers.remove(key) == null)) {
				rc = false;
			}
		}
		return rc;
	}

	/**
	 * A new Message is obtained for each handler, because one Message object can only be queued
	 * once. Null entries in the map are skipped.
	 */
	public void sendApplicationWideAppMessage(int what, Object obj, int arg) {
		synchronized(applicationWideMessageHandlers) {
			if (applicationWideMessageHandlers != null) {
				for (Map.Entry<String, Handler> entry : applicationWideMessageHandlers.entrySet()) {
					Handler handle = entry.getValue();
					if (handle != null) {
						Message msg = Message.obtain();
						msg.setTarget(handle);
						msg.what = what;
						msg.obj = obj;
						msg.arg1 = arg;
						msg.sendToTarget();
					}
				}
			}
		}
	}

	public void sendApplicationWideAppMessage(int what, Object obj) {
		sendApplicationWideAppMessage(what, obj, 0);
	}

	public void sendApplicationWideAppMessage(int what) {
		sendApplicationWideAppMessage(what, null, 0);
	}

	/**
	 * Overload resolution matters here. Passing an int such as loginType or 0 selects this
	 * overload, so the value lands in arg1 with obj null rather than being boxed into obj.
	 */
	public void sendApplicationWideAppMessage(int what, int arg) {
		sendApplicationWideAppMessage(what, null, arg);
	}

	/**
	 * Broadcasts KILL_APPLICATION to every application-wide handler.
	 */
	public void sendKillAppMessage() {
		Log.d(TAG,"sendKillAppMessage Begin");
		sendApplicationWideAppMessage(MessageIDs.KILL_APPLICATION);
	}

	public void setConferenceMessageHandler(Handler handle) {
		conferenceMessageHandle = handle;
	}

	public void setAttendeesHandler(Handler newAttendeesHandle) {
		attendeesHandle = newAttendeesHandle;
	}
	public void setDialogHandler(Handler newDialogHandle) {
		dialogHandle = newDialogHandle;
	}
	public void setRoomsHandler(Handler newRoomsHandle) {
		roomsHandle = newRoomsHandle;
	}
	public void setRoomParticipantsHandler(Handler newRoomParticipantsHandle) {
		roomParticipantsHandle = newRoomParticipantsHandle;
	}
	public void setContactsHandler(Handler newContactsHandle) {
		contactsHandle = newContactsHandle;
	}
	public void setGlobalHandler(Handler newGlobalHandle) {
		globalHandle = newGlobalHandle;
	}
	public void setSearchHandler(Handler newSearchHandle) {
		searchHandle = newSearchHandle;
	}
	public void setMemberRoomsHandler(Handler newMemberRoomsHandle) {
		memberRoomsHandle = newMemberRoomsHandle;
	}

	/**
	 * A null handler is ignored, so screens cannot clear the slot through this method.
	 */
	public void setJoinFailedHandler(Handler newJoinFailedHandle) {
		if (newJoinFailedHandle != null) {
			joinFailedMsgHandle = newJoinFailedHandle;
		}
	}

	/**
	 * The slot is cleared only if the caller still owns it, so a closing screen cannot remove a
	 * handler that a newer screen has already registered.
	 */
	public void unsetJoinFailedHandler(Handler joinFailedHandle) {
		if (joinFailedMsgHandle == joinFailedHandle) {
			joinFailedMsgHandle = null;
		}
	}

	public void setBackgroundCheckHandler(Handler newBackgroundCheckHandle) {
		backgroundCheckHandle = newBackgroundCheckHandle;
	}

	/**
	 * Adds or replaces the handler stored under key, the same way as the other keyed maps.
	 */
	public boolean addNetworkUpdateMessageHandler(String key, Handler networkHandle) {
		boolean rc = true;
		synchronized (networkUpdateHandlers) {
			if (networkUpdateHandlers == null) {
				rc = false;
			} else {
				if (networkUpdateHandlers.get(key) != null) {
					networkUpdateHandlers.remove(key);
				}
				networkUpdateHandlers.put(key, networkHandle);
			}
		}
		return rc;
	}

	public boolean removeNetworkUpdateMessageHandler(String key) {
		boolean rc = true;
		synchronized (networkUpdateHandlers) {
			if ((networkUpdateHandlers == null) || (networkUpdateHandlers.remove(key) == null)) {
				rc = false;
			}
		}
		if (!rc) {
			Log.e(TAG, "Failed to remove " + key + " from Network Update handler list");
		}
		return rc;
	}

	/**
	 * Every registered receiver gets its own NETWORK_UPDATE message carrying the same two
	 * arguments.
	 */
	public void sendNetworkUpdateMessage(int arg1, int arg2) {
		Log.d(TAG, "updateNetworkEvent Begin");
		synchronized (networkUpdateHandlers) {
			if (networkUpdateHandlers != null) {
				for (Map.Entry<String, Handler> entry : networkUpdateHandlers.entrySet()) {
					Handler networkHandle = entry.getValue();
					if (networkHandle != null) {
						Message msg = Message.obtain();
						msg.setTarget(networkHandle);
						msg.what = MessageIDs.NETWORK_UPDATE;
						msg.arg1 = arg1;
						msg.arg2 = arg2;
						msg.sendToTarget();
					}
				}
			}
		}
		Log.d(TAG, "updateNetworkEvent End");
   }

	/**
	 * Returns the app's internal files directory with a trailing slash, or null when the platform
	 * gives no directory.
	 */
	private String getAndroidInternalMemDir() throws IOException {
		String dir = null;
		File filesDir = getFilesDir();

		if (filesDir != null) {
			dir = filesDir.toString() + '/';
			Log.d(TAG, "file directory = " + dir);
		} else {
			Log.e(TAG, "Something went wrong, filesDir is null");
		}

		return dir;
	}

	private String getAndroidCacheDir() throws IOException {
		String dir = null;
		File cacheDir = getCacheDir();
		if (cacheDir != null) {
			dir = cacheDir.toString() + '/';
			Log.d(TAG, "cache directory = " + dir);
		} else {
			Log.e(TAG, "Something went wrong, cacheDir is null");
		}

		return dir;
	}

	/**
	 * mkdirs is called on every use, and the path is returned with a trailing slash whether or not
	 * the directory could be created.
	 */
	private String getAndroidSDcardMemDir() throws IOException {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/MibevoMobile");
		dir.mkdirs();

		// Add a slash to end
		return dir.toString() + '/';
	}

	/**
	 * Copies every root asset whose name starts with AppStrings into the app's files directory
	 * under the same name, 1024 bytes at a time. An IOException stops the remaining copies without
	 * any report.
	 */
	private void moveAppStrings2InternalMemory() {
		byte[] buffer = new byte[1024];
		int count;

		try {
			String[] files = getAssets().list("");

			for (String file : files) {
				if (file.startsWith("AppStrings")) {
					InputStream istr = getAssets().open(file);
					File newFile = getFileStreamPath(file);
					// Both streams are closed by try-with-resources, including the asset stream
					// opened before the try.
					try (istr; FileOutputStream ostr = new FileOutputStream(newFile)) {
						while((count = istr.read(buffer)) != -1) {
							ostr.write(buffer, 0, count);
						}
					}
				}
			}
		}
		catch (IOException e) {
		}
	}


	/**
	 * Order matters. The MibevoMobile native layer is initialized first, then the Android layer and
	 * the callback registrations, and only then is the client constructed. Returns false if the
	 * first step fails or if construction yields address 0.
	 */
	public boolean initialize(Context applicationContext, String certFile) {
		if (! LmiMibevoMobileJniInitialize()) {
			Log.e(TAG, "MibevoMobile JNI initialization failed!");
			return false;
		}

		LmiAndroidJniInitialize();
		constructJniInterface();
		String memoryDir = null;
		String diskDir = null;
		String cacheDir = null;

		try {
			memoryDir = getAndroidInternalMemDir();
		} catch (IOException ioe) {
			memoryDir = null;
		}

		// Internal storage is preferred for disk data, and the SD card directory is used only when
		// the internal path is null.
		try {
			diskDir = (memoryDir != null) ? memoryDir : getAndroidSDcardMemDir();
		} catch (IOException ioe) {
			diskDir = null;
		}

		try {
			cacheDir = getAndroidCacheDir();
		} catch (IOException ioe) {
			cacheDir = null;
		}

		// The cache falls back to the same SD card directory when the platform cache directory is
		// missing.
		try {
			cacheDir = (cacheDir != null) ? cacheDir : getAndroidSDcardMemDir();
		} catch (IOException e) {
		}
		/*
		 * For android, we can get the device IMEI/MEID to use as machineID
		 */
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String machineID;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				machineID = telephonyManager.getImei();
			} else {
				machineID = telephonyManager.getDeviceId();
			}
		} catch (SecurityException se) {
			Log.e(TAG, "Hardware id not readable: " + se.getMessage());
			machineID = null;
		}

		if (machineID == null) {
			// The content resolver needs a context, so the passed one is used when none has been
			// set yet.
			if (ApplicationJni.context == null) {
				ApplicationJni.context = applicationContext;
			}
			Log.e(TAG,"Using the ANDROID_ID as the MachineID!!!");
			machineID = Settings.Secure.getString(ApplicationJni.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if (machineID == null) {
			Log.e(TAG,"We cannot create a MachineID!!!");
		}

		// The previous context is kept so it can be restored if native construction fails. The
		// asset and font copies below run with applicationContext.
		Context currentContext = ApplicationJni.context;
		/*
		* Initialize the context since it is used for copying the strings into memory.
		*/
		ApplicationJni.context = applicationContext;

		moveAppStrings2InternalMemory();

		/*
		* Copy the System font to memory before construction
		*/
		copySystemFontToMemory();
		// The version stays empty when the package cannot be found.
		String version = "";
		try {
			version = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			version = "";
		}

		// The native client receives the certificate file, machine ID, the three directories, the
		// app version and the default activity. A return value of 0 is treated as failure below.
		address = LmiAndroidJniConstruct(certFile, machineID, diskDir, cacheDir, memoryDir, version, defaultActivity);

		if (address == 0) {
			ApplicationJni.context = currentContext;
			return false;
		}

		ApplicationJni.context = applicationContext;

		return true;
	}

	/**
	 * The UNKNOWN state is broadcast before the native layer is disposed, so listeners react while
	 * the native layer is still present.
	 */
	public void uninitialize() {
		setAppState(AppStates.UNKNOWN, AppStateFailures.NONE);
		LmiAndroidJniDispose();
		address = 0;
	}

	public void copySystemFontToMemory () {
		Log.d(TAG,"Begin copySystemFontToMemory");
		// The font name is reset first, so it stays null unless the whole copy succeeds.
		fontFileName = null;
		try {
			InputStream istr = getAssets().open("fonts/System.vyf");
			if (istr != null) {
				File newFile = getFileStreamPath("System.vyf");
				try (istr; FileOutputStream ostr = new FileOutputStream(newFile)) {
					byte[] buffer = new byte[1024];
					int count;

					while((count = istr.read(buffer)) != -1) {
						ostr.write(buffer, 0, count);
					}
				}
				fontFileName = newFile.getPath();

			} else {
				Log.d(TAG,"End copySystemFontToMemory no fonts/System.vyf file");
			}
		} catch (IOException ioe) {
			Log.d(TAG,"End copySystemFontToMemory with exception");
		}
	}
	/**
	 * Asks the native layer to leave and clears the Java call flags at once.
	 * nativeLayer_conferenceInProgress waits for the call-ended callback.
	 */
	public void leaveConference() {
		LmiAndroidJniLeave();
		callInProgress = false;
		videoMutedByServer = false;
	}

	/**
	 * These accessors return the handler's current array itself, not a copy made here.
	 */
	public PortalEntity[] GetRooms() {
		return rooms.entities;
	}
	public PortalEntity[] GetRoomParticipants() {
		return roomParticipants.entities;
	}

	public PortalEntity[] GetContacts() {
		return contacts.entities;
	}
	public PortalEntity[] GetSearch() { return search.entities; }
	public AttendeeEntity[] GetAttendees() {
		return attendees.entities;
	}
	public PortalEntity[] GetMemberRooms() { return memberRooms.entities; }
	public void forceUpdateAttendeeList() { startAttendeeUpdates(); }
	/**
	 * Starts native attendee updates, then pulls the current attendees one by one. Example: native
	 * reports 5 and GetAttendee fails at index 3, so i is 3 and the first three are copied into a
	 * 3-element array. A failure at index 0 leaves the list untouched.
	 */
	public void startAttendeeUpdates() {
		StartAttendeeUpdates();
		int numAttendees = LmiAndroidJniGetParticiapntsNumber();
		if (numAttendees > 0) {
			AttendeeEntity[] newAttendees = new AttendeeEntity[numAttendees];
			int i=0;
			for (i=0;i<numAttendees;i++) {
				newAttendees[i] = new AttendeeEntity();
				if (GetAttendee(i,newAttendees[i]) == false) {
					break;
				}
			}

			if (i > 0) {
				if (newAttendees.length > i) {
					AttendeeEntity[] fixedNewAttendees = new AttendeeEntity[i];
					for (int j=0;j<i;j++) {
						fixedNewAttendees[j] = newAttendees[j];
					}
					updateAttendees(fixedNewAttendees, true);
				} else {
					updateAttendees(newAttendees, true);
				}
			}
		}
	}

	public void stopAttendeeUpdates() {
		StopAttendeeUpdates();
	}

	public void LectureRaiseHand(boolean state) {
		LmiAndroidJniLectureRaiseHand(state);
	}

	/**
	 * The choice goes to the native layer first, and DeviceInfo is then told which camera was
	 * selected.
	 */
	public void SelectCameraDevice(int cameraID) {
		LmiAndroidJniSetCameraDevice(cameraID);
		DeviceInfo.cameraSerelctionChanged(cameraID);
	}

	public boolean doRecordShift(ActivityType  activity, int i) {
		if (activity == ActivityType.SEARCH) {
			return ShiftSearch(i);
		}
		return false;
	}
	/**
	 * Contacts are matched by id with a linear scan of the current contact array.
	 */
	public boolean IsAContact(PortalEntity entity) {
		boolean rc = false;
		int i;
		PortalEntity[] contactList = contacts.entities;
		for (i=0;i<contactList.length;i++) {
			if(contactList[i].getId().equals(entity.getId())) {
				rc = true;
				break;
			}
		}
		return rc;
	}

	/**
	 * Returns false only when the contact lock is busy. Otherwise the native remove is requested
	 * even when the entity is not a local contact, and the lock is released before returning true.
	 */
	public boolean performRemoveContact(PortalEntity entity) {
		int i;

		if(contacts.getLock() == false) {
			return false;
		}

		Log.d(TAG,"performRemoveContact Begin");

		if (IsAContact(entity)) {
			// The new array holds exactly one fewer entry, which fits a single contact with this
			// id.
			PortalEntity[] newArray = new PortalEntity[contacts.entities.length - 1];
			int j = 0;
			try {
				for(i=0;i< contacts.entities.length;i++) {
					if (contacts.entities[i].getId().equals(entity.getId()) == false) {
						newArray[j++] = contacts.entities[i];
					}
				}
				contacts.update(newArray);
			} catch (NullPointerException e) {
				Log.e(TAG,"Null Pointer Exception deleting contact!");
			}
		}
		RemoveContact(entity);
		contacts.clearLock();
		Log.d(TAG,"performRemoveContact End");
		return true;
	}

	/**
	 * Refused while the contact handler is processing updates or is locked. The native add is
	 * requested first, and then a contact not already present is inserted locally in display-name
	 * order.
	 */
	public boolean performAddContact(PortalEntity newContact) {
		Log.d(TAG,"performAddContact Begin");
		if (contacts.processingUpdates || (contacts.getLock() == false)) {
			return false;
		}

		AddContact(newContact);

		if (IsAContact(newContact) == false) {
			int newRecords = contacts.entities.length + 1;
			PortalEntity[] newArray = new PortalEntity[newRecords];
			boolean newContactInserted = false;
			int j = 0;
			// The existing contact is only consumed when it was copied, so it follows the inserted one
			for(int i=0;i < contacts.entities.length;) {
				// Example: for Ann and Cid, adding Bob copies Ann, inserts Bob when Cid compares
				// greater, and then copies Cid. compareTo is case-sensitive, so a lowercase name
				// such as ann sorts after Bob.
				if ((newContactInserted == false) &&(contacts.entities[i].getDisplayName().compareTo(newContact.getDisplayName()) > 0)) {
					newArray[j++] = newContact;
					newContactInserted = true;
				} else {
					newArray[j++] = contacts.entities[i++];
				}
			}
			// A name that sorts after every existing contact is never inserted by the loop, so it
			// takes the last slot.
			if (newContactInserted == false) {
				newArray[newArray.length-1] = newContact;
			}
			contacts.update(newArray);
		}
		contacts.clearLock();
		Log.d(TAG,"performAddContact End");
		return true;
	}
	/**
	 * The cache indices are reset to -1 and the counts to 0, which setSearchCounts also uses to
	 * mean no results.
	 */
	public void ClearSearch() {
		if (search != null) {
			search.update(empty);
			search.numPortalRecords = 0;
			search.startCacheIndex = -1;
			search.endCacheIndex = -1;
			search.numMyRoomsRemoved = 0;
		}
	}
	public void setProgressDialogHandler(Handler progressHandle) {
		progressDialogHandle = progressHandle;
	}

	/**
	 * Progress dialogs forward cancel and interrupt as distinct messages to the registered
	 * progress handler.
	 */
	public PortalDialogInterface.ProgressDialogInterface messageProgressCancel = new PortalDialogInterface.ProgressDialogInterface() {
		@Override
		public void onCancel() {
			if (progressDialogHandle != null) {
				Message msg = Message.obtain();
				msg.setTarget(progressDialogHandle);
				msg.what = MessageIDs.PROGRESS_DIALOG_CANCEL;
				msg.sendToTarget();
			}
		}

		@Override
		public void onInterrupt() {
			if (progressDialogHandle != null) {
				Message msg = Message.obtain();
				msg.setTarget(progressDialogHandle);
				msg.what = MessageIDs.PROGRESS_DIALOG_INTERRUPTED;
				msg.sendToTarget();
			}
		}
	};


	/**
	 * Cancelling the connecting dialog aborts the pending native call. An interrupt has no effect.
	 */
	private PortalDialogInterface.ProgressDialogInterface connectingProgressCancel = new PortalDialogInterface.ProgressDialogInterface() {
		@Override
		public void onCancel() {
			LmiAndroidJniCancelCall();
		}

		@Override
		public void onInterrupt() {
		}
	};

	/**
	 * The PIN is stored and the dialog shown before the native join. conferenceEntity is set
	 * whatever the join returns, and a failed completion callback clears it again.
	 */
	private boolean joinConference(PortalEntity entity, boolean audioOnly, String pin) {
		Log.d(TAG,"joinConference Begin");
		roomPin = pin;

		PortalDialogInterface.showConnectingDialog(context, connectingProgressCancel);

		boolean rc = Join(entity,audioOnly, pin);

		conferenceEntity = entity;
		Log.d(TAG, "joinConference End");
		return rc;
	}

	public boolean joinRoomByName(String entityName, String DisplayName, String pin) {
		Log.d(TAG,"joinRoomByName Begin");

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The join is refused while the phone is ringing or a voice call is active, that is, in
		// any state other than idle, and the user is shown why.
		if( tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			applicationJniMessageOutMsgCallback(context.getString(R.string.message_error_voicecallactive));
			return false;
		}

        PortalDialogInterface.showConnectingDialog(context, connectingProgressCancel);

		boolean rc = JoinByName(entityName, pin);
		Log.d(TAG,"joinRoomByName End");
		return rc;
	}

	/**
	 * Same voice call check and connecting dialog as joinRoomByName, but conferenceEntity records
	 * the joined entity.
	 */
	public boolean joinIPC(PortalEntity entity, String pin) {
		Log.d(TAG,"joinIPC Begin");

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if( tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			applicationJniMessageOutMsgCallback(context.getString(R.string.message_error_voicecallactive));
			return false;
		}

		roomPin = pin;

		PortalDialogInterface.showConnectingDialog(context, connectingProgressCancel);

		boolean rc = JoinIPC(entity,pin);
		conferenceEntity = entity;
		Log.d(TAG,"joinIPC End");

		return rc;
	}

	public boolean joinSchedRoomExtension(String inviteURL, String pin) {
		Log.d(TAG,"joinSchedRoomExtension Begin");

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if( tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			applicationJniMessageOutMsgCallback(context.getString(R.string.message_error_voicecallactive));
			return false;
		}

		roomPin = pin;
		PortalDialogInterface.showConnectingDialog(context, connectingProgressCancel);

		boolean rc = JoinSchedRoomExtension(inviteURL, pin);
		// Both fields are cleared so that a later reason-7 failure cannot reopen the PIN dialog
		// for an earlier room.
		conferenceEntity = null;
		savedJoinEntity = null;

		Log.d(TAG,"joinSchedRoomExtension End");
		return rc;
	}

	/**
	 * Same voice call check and connecting dialog as joinRoomByName, then a direct native call by
	 * display name.
	 */
	public boolean callDirectByName(String DisplayName, String pin) {
		Log.d(TAG,"callDirectByName Begin");
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if( tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			applicationJniMessageOutMsgCallback(context.getString(R.string.message_error_voicecallactive));
			return false;
		}

        PortalDialogInterface.showConnectingDialog(context, connectingProgressCancel);

		boolean rc = CallByNameDirect(DisplayName);
		Log.d(TAG,"callDirectByName End");
		return rc;
	}

	/**
	 * Returns true if callee is instance of PortalEntity in User's Myroom entities, else returns false.
	 */
	public boolean IsMyRoom(PortalEntity callee) {
		boolean rc = false;
		PortalEntity[] roomArray = rooms.entities;

		// With no room list loaded yet, only the user's own entity id is compared against the
		// callee.
		if (roomArray.length == 0) {
			//Check PortalEntity record for Myroom
			PortalEntity me = GetMyEntity();
			if (myEntity != null && me.getId() != null && me.getId().equals(callee.getId())) {
				rc = true;
			}
		} else {
			//Iterate through rooms database
			for (int i=0; i < roomArray.length; i++) {
				if(roomArray[i].getId().equals(callee.getId())) {
					rc = true;
					break;
				}
			}
		}

		return rc;
	}

	/**
	 * Finds the room whose URL has the same host, compared without case, and exactly the same key
	 * as linkURI. A link with host HOST and key k matches a room URL with host host and key k, but
	 * not one with key K.
	 */
	public PortalEntity getMyRoom(String linkURI) {
		if (linkURI == null || rooms == null)
			return null;

		Uri link = Uri.parse(linkURI);
		String linkHost = link.getHost();
		String linkKey = link.getQueryParameter("key");
		if (linkHost == null || linkKey == null)
			return null;

		PortalEntity[] roomArray = rooms.entities;
		if (roomArray.length == 0) {
			//Check PortalEntity record for Myroom
			PortalEntity me = GetMyEntity();
			if (myEntity != null && me.getRoomUrl() != null) {
				Uri myroom = Uri.parse(me.getRoomUrl());
				String myHost = myroom.getHost();
				String myKey = myroom.getQueryParameter("key");

				if (linkHost.equalsIgnoreCase(myHost) && linkKey.equals(myKey)) {
					return myEntity;
				}
			}
		} else {
			//Iterate through rooms database
			for (int i=0; i < roomArray.length; i++) {
				if (roomArray[i].getRoomUrl() != null) {
					Uri myroom = Uri.parse(roomArray[i].getRoomUrl());
					String myHost = myroom.getHost();
					String myKey = myroom.getQueryParameter("key");
					if (linkHost.equalsIgnoreCase(myHost) && linkKey.equals(myKey)) {
						return roomArray[i];
					}
				}
			}
		}

		return null;
	}

	public boolean IsMyRoomLink (String linkURI) {
		return getMyRoom(linkURI) != null;
	}

	/**
	 * The voice call check comes first. The PIN path runs only for a PIN-protected room that is
	 * not the caller's own and only for video joins. A supplied PIN joins at once, and otherwise
	 * the PIN dialog's completion performs the join.
	 */
	public void callUser(PortalEntity callee, boolean audioOnly, String pin, ActivityType activityType) {
		Log.d(TAG,"callUser Begin");

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			applicationJniMessageOutMsgCallback(context.getString(R.string.message_error_voicecallactive));
			return;
		}

		if (callee.hasPin() && !IsMyRoom(callee) && !audioOnly) {
			/* Join with PIN */
			savedJoinEntity = callee;
			savedPinCallback = OnPinDialogComplete;
			if (pin == null)
				PortalDialogInterface.showPinDialog(context, callee, OnPinDialogComplete, true);
			else
				joinConference(callee, false, pin);
		} else {
			/* Join without PIN */
			savedJoinEntity = null;
			joinConference(callee, audioOnly, null);
		}
		// A null activityType keeps the screen recorded by an earlier call.
		if (activityType != null)
			preCallActivity = activityType;
		Log.d(TAG,"callUser End");
	}

	public void callUser(PortalEntity callee, boolean audioOnly, ActivityType activityType) {
		callUser(callee, audioOnly, null, activityType);
	}
	/**
	 * The dialog hands back the entity and the typed PIN, which are used for a video join.
	 */
	PortalDialogInterface.PinDialogInterface OnPinDialogComplete = new PortalDialogInterface.PinDialogInterface() {
		@Override
		public void action(PortalEntity portalRoom, String roomPin) {
			joinConference(portalRoom, false, roomPin);
		}
	};

	PortalDialogInterface.PinDialogInterface OnPinDialogCompleteIPC = new PortalDialogInterface.PinDialogInterface() {
		@Override
		public void action(PortalEntity portalRoom, String roomPin) {
			joinIPC(portalRoom, roomPin);
		}
	};

	/**
	 * In the guest link flow the text goes to the guest handler in a Bundle under the key message.
	 * Otherwise a message box is shown directly.
	 */
	public void messageBoxWithTitle(String title) {
		if (guestLinkHandle != null) {
			Bundle bundle = new Bundle();
			bundle.putString("message", title);
			Message messgae = Message.obtain();
			messgae.what = MessageIDs.SHOW_MESSAGE_BOX;
			messgae.setData(bundle);
			messgae.setTarget(guestLinkHandle);
			messgae.sendToTarget();
		} else {
			PortalDialogInterface.showMessageBox(context,title,true);
		}
	}

	/*
	 * Return the entity associated with the current room.
	 */
	public PortalEntity getConferenceEntity() {
		return conferenceEntity;
	}


	/**
	 * Success and failure share CREATE_SCHEDROOM_RESULT. Here arg1 is 1 and the map is obj; the failure callback
	 * sends arg1 0 with the reason in arg2. roomKey is stored under SchedRoomInvite and inviteUrl
	 * under SchedRoomURL.
	 */
	public void createScheduledRoomCallback(String roomExtension, String roomPin, String roomKey, String inviteUrl, String subject) {
		Log.d(TAG,"createScheduledRoomCallback Begin");
		if (schedRoomHandle != null) {
			Map<String, String> info = new HashMap<String, String>();
			info.put("SchedRoomExt", roomExtension);
			info.put("SchedRoomPIN", roomPin);
			info.put("SchedRoomInvite", roomKey);
			info.put("SchedRoomURL", inviteUrl);
			info.put("SchedRoomSubject", subject);

			Message msg = Message.obtain();
			msg.setTarget(schedRoomHandle);
			msg.what = MessageIDs.CREATE_SCHEDROOM_RESULT;
			msg.arg1 = 1;
			msg.obj = info;
			msg.sendToTarget();
		}
		Log.d(TAG,"createScheduledRoomCallback End");
	}

	public void createScheduledRoomFailedCallback(int reason) {
		Log.d(TAG,"createScheduledRoomFailedCallback Begin");
		if (schedRoomHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(schedRoomHandle);
			msg.what = MessageIDs.CREATE_SCHEDROOM_RESULT;
			msg.arg1 = 0;
			msg.arg2 = reason;
			msg.sendToTarget();
		}
		Log.d(TAG,"createScheduledRoomFailedCallback End");
	}

	/**
	 * The count is boxed into obj as an Integer rather than passed in arg1.
	 */
	private void applicationJniNotifyParticipantsChanged(int numParticipants) {
		Log.d(TAG,"notifyParticipantsChanged Begin");
		if (conferenceMessageHandle != null) {
			Message message = Message.obtain();
			message.setTarget(conferenceMessageHandle);
			message.what = MessageIDs.PARTICIPANTS_CHANGED;
			message.obj = numParticipants;
			message.sendToTarget();
		}
		else {
			Log.d(TAG,"notifyParticipantsChanged: conferenceMessageHandle is null");
		}
		Log.d(TAG,"notifyParticipantsChanged end");
	}

	public void setSchedRoomHandler(Handler handle) {
		schedRoomHandle = handle;
	}

	public boolean isSchedRoomCapable() {
		return portalHasSchedRoomEnabled;
	}

	/**
	 * Any nonzero setting from the native layer counts as enabled.
	 */
	public void setSchedRoomCapableCallback(int setting) {
		portalHasSchedRoomEnabled = (setting != 0);
	}

	public boolean isControlMeetingCapable() {
		return portalHasControlMeetingEnabled;
	}

	public void setControlMeetingCapableCallback(int setting) {
		portalHasControlMeetingEnabled = (setting != 0);
	}

	public void getPortalFeatures() {
		GetPortalFeatures();
	}

	/**
	 * Only one requester is kept. A second call replaces the handler, so only the latest caller
	 * receives the URL.
	 */
	public void getControlMeetingURL(Handler newControlMeetingHandler, String roomURL) {
		controlMeetingHandler = newControlMeetingHandler;
		GetControlMeetingURL(roomURL);
	}

	public void cancelControlMeetingURL() {
		controlMeetingHandler = null;
	}

	/**
	 * The handler is cleared after delivery, so a repeated callback reaches no one. After
	 * cancelControlMeetingURL the result is dropped.
	 */
	public void getControlMeetingURLCallback(String controlMeetingURL) {
		Log.d(TAG,"getControlMeetingURLCallback Begin");
		if (controlMeetingHandler != null) {
			Message msg = Message.obtain();
			msg.setTarget(controlMeetingHandler);
			msg.what = MessageIDs.GET_CONTROLMEETINGURL_RESULT;
			msg.obj = controlMeetingURL;
			msg.sendToTarget();
			controlMeetingHandler = null;
		}
		Log.d(TAG,"getControlMeetingURLCallback End");
	}

	/**
	 * The content and subject are broadcast in a map with arg1 1. The failed callback sends the
	 * same what with arg1 0 and obj null.
	 */
	public void getInviteContentsCallback(String content, String subject) {
		Log.d(TAG,"getInviteContentsCallback Begin");
		Map<String, String> emailInfo = new HashMap<String, String>();
		 emailInfo.put("EmailContent",content);
		 emailInfo.put("EmailSubject", subject);

		sendApplicationWideAppMessage(MessageIDs.GET_INVITECONTENT_RESULT, emailInfo, 1);
		Log.d(TAG,"getInviteContentsCallback End");
	}

	public void getInviteContentsFailedCallback() {
		Log.d(TAG,"getInviteContentsFailedCallback Begin");
		sendApplicationWideAppMessage(MessageIDs.GET_INVITECONTENT_RESULT, 0);
		Log.d(TAG,"getInviteContentsFailedCallback End");
	}

	/**
	 * A true result from the record handler's update ends here. Only a false result posts UPDATE,
	 * with the room entity as obj.
	 */
	public void updateRoomParticipants(PortalEntity entity, PortalEntity[] participants, boolean complete) {
		if (roomParticipants.update(participants, complete)) {
			//Direct Update so just exit
			return;
		}
		if (roomParticipantsHandle == null) {
			return;
		}
		Log.d(TAG,"roomParticipantsHandle Begin");
		Message msg = Message.obtain();
		msg.setTarget(roomParticipantsHandle);
		msg.what = MessageIDs.UPDATE;
		msg.obj = entity;
		msg.sendToTarget();
		Log.d(TAG,"roomParticipantsHandle End");
	}

	public void updateRooms(PortalEntity entity, PortalEntity[] rms, boolean complete) {
		if (rooms.update(rms, complete)) {
			//Direct Update so just exit
			return;
		}
		if (roomsHandle == null) {
			return;
		}
		Log.d(TAG,"updateRooms Begin");
		Message msg = Message.obtain();
		msg.setTarget(roomsHandle);
		msg.what = MessageIDs.UPDATE;
		msg.obj = entity;
		msg.sendToTarget();
		Log.d(TAG,"updateRooms End");
	}

	public void startMemberRoomsUpdates(PortalEntity entity) {
	        // The flag is raised before the native request so that updates arriving right away
	        // pass the check in updateMemberRooms.
	        memberRoomsActive = true;
		StartMemberRoomsUpdates(entity);
	}
	public void stopMemberRoomsUpdates() {
	        memberRoomsActive = false;
		StopMemberRoomsUpdates();
	}
	/**
	 * Checked in order: the record handler's result, then the active flag, then the handler. An
	 * update outside an active session is stored but not announced.
	 */
	public void updateMemberRooms(PortalEntity entity, PortalEntity[] memberOfRooms, boolean complete) {
		if (memberRooms.update(memberOfRooms, complete)) {
			//Direct Update so just exit
			return;
		}

		if (memberRoomsActive == false) {
			return;
		}

		if (memberRoomsHandle == null) {
			return;
		}

		Log.d(TAG,"updateMemberRooms Begin");
		Message msg = Message.obtain();
		msg.setTarget(memberRoomsHandle);
		msg.what = MessageIDs.UPDATE;
		msg.obj = entity;
		msg.sendToTarget();
		Log.d(TAG,"updateMemberRooms End");
	}

	/**
	 * If the contact lock is busy, the whole batch is dropped rather than queued. The lock is
	 * released before the screen is notified.
	 */
	public void updateContacts(PortalEntity[] contactsArray, boolean complete) {
		Log.d(TAG,"updateContacts Begin");

		boolean rc;
		if (contacts.getLock() == false) {
			Log.d(TAG,"updateContacts:contact records locked, exiting");
			return;
		}
		rc = contacts.update(contactsArray,complete);
		contacts.clearLock();
		if (rc) {
			//Direct Update so just exit
			return;
		}
		if (contactsHandle == null) {
			Log.d(TAG,"updateContacts:contactsHandle is null, exiting");
			return;
		}
		Log.d(TAG,"No error in response event, #entities" + contactsArray.length + " lastrec = " + complete);
		Message msg = Message.obtain();
		msg.setTarget(contactsHandle);
		msg.what = MessageIDs.UPDATE;
		msg.sendToTarget();
		Log.d(TAG,"updateContacts End");
	}

	/**
	 * The native result code goes in arg1 to the global handler. removeContactCallback follows the
	 * same pattern with REMOVE_CONTACT_RSP.
	 */
	public void addContactCallback(int result) {
		Log.d(TAG,"addContactCallback called");
		if (globalHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(globalHandle);
			msg.what = MessageIDs.ADD_CONTACT_RSP;
			msg.arg1 = result;
			msg.sendToTarget();
		}
	}

	public void removeContactCallback(int result) {
		Log.d(TAG,"removeContactCallback called");
		if (globalHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(globalHandle);
			msg.what = MessageIDs.REMOVE_CONTACT_RSP;
			msg.arg1 = result;
			msg.sendToTarget();
		}
	}

	/**
	 * Replaces the attendee list with the shared empty array without notifying any screen.
	 */
	public void ClearAttendees() {
		attendees.update(emptyAttendeeList);
	}

	public void updateAttendees(AttendeeEntity[] attendeeArray, boolean complete) {
		if (attendees.update(attendeeArray,complete)) {
			//Direct Update so just exit
			return;
		}
		if (attendeesHandle == null) {
			return;
		}
		Log.d(TAG,"updateAttendees Begin");
		Message msg = Message.obtain();
		msg.setTarget(attendeesHandle);
		msg.what = MessageIDs.UPDATE;
		msg.sendToTarget();
		Log.d(TAG,"updateAttendees End");
	}

	/**
	 * No screen message is sent here. setSearchCounts announces search results once the counts
	 * arrive.
	 */
	public void updateSearch(PortalEntity[] searchArray, boolean complete) {
		if (search.update(searchArray,complete)) {
			//Direct Update so just exit
			return;
		}
	}

	/**
	 * Counts the user's own rooms, then copies the others into a smaller array. Example: 10
	 * results with 2 own rooms leave 8, endCacheIndex drops from 9 to 7, and both record counts
	 * drop by 2. If every result is an own room, the indices become -1 and the counts 0.
	 */
	private void removeUserRoomsFromSearchResults(RecordHandler rec) {
		GetMyEntity();
		if ((myEntity == null) || (rec == null)) {
			return;
		}

		//Count the rooms
		int numMyRooms = 0;
		for (int i=0;i<rec.entities.length;i++) {
			if (IsMyRoom(rec.entities[i])) {
				numMyRooms++;
			}
		}
		if (numMyRooms == 0) {
			rec.numMyRoomsRemoved = 0;
			return;
		}
		Log.d(TAG,"removeUserRoomsFromSearchResults, removing " + numMyRooms + " rooms from list");
		int newArraySize = rec.entities.length - numMyRooms;
		PortalEntity[] newArray = new PortalEntity[newArraySize];
		int j=0;
		for (int i=0;i<rec.entities.length;i++) {
			if (IsMyRoom(rec.entities[i]) == false) {
				newArray[j++] = rec.entities[i];
			}
		}
		rec.update(newArray);

		if (newArraySize > 0) {
			rec.endCacheIndex -= numMyRooms;
			rec.numCacheRecords -= numMyRooms;
			rec.numPortalRecords -= numMyRooms;
			rec.numMyRoomsRemoved = numMyRooms;
			}
		else {
			rec.startCacheIndex = -1;
			rec.endCacheIndex = -1;
			rec.numCacheRecords = 0;
			rec.numPortalRecords = 0;
			rec.numMyRoomsRemoved = 0;
			}
	}
	/**
	 * A server count of 0 forces both cache indices to -1. Own-room removal and the UPDATE message
	 * happen only while a search handler is registered, so without one the counts are stored
	 * unfiltered.
	 */
	public void setSearchCounts(int serverRecords, int cacheRecords, int maxCache, int startCacheIndex, int endCacheIndex) {
		search.numPortalRecords = serverRecords;
		if (serverRecords > 0) {
			search.startCacheIndex = startCacheIndex;
			search.endCacheIndex = endCacheIndex;
		} else {
			search.startCacheIndex = -1;
			search.endCacheIndex = -1;
		}
		search.maxCacheRecords = maxCache;
		search.numCacheRecords = cacheRecords;

		if (searchHandle == null) {
			return;
		}
		removeUserRoomsFromSearchResults(search);

		Log.d(TAG,"setSearchCounts: calling search message handler Begin");
		Message msg = Message.obtain();
		msg.setTarget(searchHandle);
		msg.what = MessageIDs.UPDATE;
		msg.sendToTarget();
		Log.d(TAG,"setSearchCounts: calling search message handler End");
	}

	public void sendUpdateSearchResults() {
		if (searchHandle != null) {
			Log.d(TAG,"sendUpdateSearchResults: calling search message handler Begin");
			Message msg = Message.obtain();
			msg.setTarget(searchHandle);
			msg.what = MessageIDs.UPDATE;
			msg.sendToTarget();
			Log.d(TAG,"sendUpdateSearchResults: calling search message handler End");
		}
	}

	public int getSearchNumPortalRecords() {
		return search.numPortalRecords;
	}

	public int getSearchStartIndex() {
		return search.startCacheIndex;
	}

	public int getSearchEndIndex() {
		return search.endCacheIndex;
	}

	public int getSearchMaxCacheRecs() {
		return search.maxCacheRecords;
	}

	public int getSearchNumMyRoomsRemoved() {
		return search.numMyRoomsRemoved;
	}

	/*
	 * A numeric searchStr starting with the portal prefix is shown locally as a scheduled room extension;
	 * returns false if it is only the prefix. Anything else starts a portal search.
	 */
	public boolean startSearch(String searchStr, boolean mayBeSchedRoomInvite) {
		if (mayBeSchedRoomInvite && (portalPrefix != null) &&
				(portalPrefix.length() > 0) &&
				(searchStr.length() >= portalPrefix.length()) &&
				(searchStr.startsWith(portalPrefix))) {
			BigInteger num = null;
			try {
				// A number that carries the prefix is parsed with BigInteger. With prefix 12, the
				// text 12ab fails to parse and falls through to a portal search, 12 alone stops
				// the search and returns false, and 12345 becomes a single extension entity.
				num = new BigInteger(searchStr);
			} catch (Exception e) {
			}
			if (num != null) {
				StopSearch();
				if (searchStr.length() == portalPrefix.length()) {
					return false;
				}
				schedRoomExtensionList = new PortalEntity[1];
				schedRoomExtensionList[0] = new PortalEntity(searchStr, PortalEntity.Type.SCHEDROOMEXT, searchStr, searchStr, "", "", "");
				search.update(schedRoomExtensionList);
				// This describes one portal record and one cached record at index 0.
				// setSearchCounts also runs own-room removal and may post UPDATE, and
				// sendUpdateSearchResults posts a second UPDATE.
				setSearchCounts(1, 1, 1, 0, 0);
				sendUpdateSearchResults();
				return true;
			}
		}

		StartSearch(searchStr);
		return true;
	}

	/**
	 * isICE picks CREATE_ROOM_SUCCEEDED or CREATE_ROOM_FAILED here, and DESTROY_ROOM_SUCCEEDED or DESTROY_ROOM_FAILED for a destroyed room. The room URL travels as obj.
	 */
	public void roomCreated(String roomUrl, boolean isICE) {
		if (roomsHandle == null) {
			return;
		}
		Log.d(TAG,"roomCreated Begin");
		Message msg = Message.obtain();
		msg.setTarget(roomsHandle);
		msg.obj = roomUrl;
		if (isICE == true) {
			msg.what = MessageIDs.CREATE_ROOM_SUCCEEDED;
		} else {
			msg.what = MessageIDs.CREATE_ROOM_FAILED;
		}
		msg.sendToTarget();
		Log.d(TAG,"roomCreated End");
	}

	public void roomDestroyed(String roomUrl, boolean isICE) {
		if (roomsHandle == null) {
			return;
		}
		Log.d(TAG,"roomDestroyed Begin");
		Message msg = Message.obtain();
		msg.setTarget(roomsHandle);
		msg.obj = roomUrl;
		if (isICE == true) {
			msg.what = MessageIDs.DESTROY_ROOM_SUCCEEDED;
		} else {
			msg.what = MessageIDs.DESTROY_ROOM_FAILED;
		}
		msg.sendToTarget();
		Log.d(TAG,"roomDestroyed End");
	}

	public String getErrorMessage() {
		return errorString;
	}

	public void setCallActivity(ActivityType  activity) {
		preCallActivity = activity;
	}
	/**
	 * When a dialog handler is registered, the restart is only flagged on PortalDialogInterface.
	 * Otherwise the activity factory reopens the screen saved in preCallActivity.
	 */
	public void restartPreCallActivity() {
		Log.d(TAG,"restartPreCallActivity Begin");
		if (dialogHandle != null) {
			PortalDialogInterface.setRestartPreCallActivity();
			return;
		} else {
			if (ActivityFactorycallback_ != null) {
				ActivityFactorycallback_.startApplicationActivity(context, preCallActivity);
			}
		}
		Log.d(TAG,"restartPreCallActivity End");
	}

	/**
	 * The factory is preferred by conferenceStart, and the activity class is used only when no
	 * factory is set.
	 */
	public void setCallback(ActivityFactory callback, Class activityClass) {
		ActivityFactorycallback_ = callback;
		conferenceClass = activityClass;
	}

	public void updateBackgroundCheck(int what, Object obj) {
		Log.d(TAG,"updateBackgroundCheck Begin");
		if (backgroundCheckHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(backgroundCheckHandle);
			msg.what = what;
			msg.obj = obj;
			msg.sendToTarget();
		}
		Log.d(TAG,"updateBackgroundCheck End");
	}

	/**
	 * Example: with native backgrounding off, passing true turns it on and saves false, and
	 * passing false later restores false. If native backgrounding was already on, nothing is
	 * saved, so passing false leaves it on. Repeated true calls do not overwrite the saved state.
	 */
	public void setTemporaryBackgroundingAllowed(boolean isTemporary) {
		if (isTemporary == true) {
			if ((bTemporaryBackgroundAllowed == false) && (LmiAndroidJniGetEnableBackgrounding() == false)) {
				LmiAndroidJniSetEnableBackgrounding(true);
				bTemporaryBackgroundStateSaved = true;
				bTemporaryBackgroundState = false;
			}
		} else {
			if ((bTemporaryBackgroundAllowed == true) && bTemporaryBackgroundStateSaved) {
				LmiAndroidJniSetEnableBackgrounding(bTemporaryBackgroundState);
				bTemporaryBackgroundStateSaved = false;
			}
		}
		bTemporaryBackgroundAllowed = isTemporary;
	}

	public boolean getTemporaryBackgroundingAllowed() {	return bTemporaryBackgroundAllowed;	}

	/**
	 * The given id becomes what on a message to the background check handler, with no payload.
	 */
	public void voiceRecognitionMessage(int what) {
		Log.d(TAG,"voiceRecognitionMessage Begin");
		if (backgroundCheckHandle != null) {
			Message msg = Message.obtain();
			msg.setTarget(backgroundCheckHandle);
			msg.what = (what);
			msg.sendToTarget();
		}
		Log.d(TAG,"voiceRecognitionMessage End");
	}

	public boolean GetVideoMutedServer() {
		return videoMutedByServer;
	}

	public boolean GetConferenceRecording() {
		return conferenceRecording;
	}
	public boolean GetConferenceWebcast() {
		return conferenceWebcast;
	}

	/**
	 * eventType is used directly as the message what on the conference screen.
	 */
	public void notifyDBChanged(int eventType) {
		Log.d(TAG,"notifyDBChanged Begin");
		if (conferenceMessageHandle != null) {
			Message message = Message.obtain();
			message.setTarget(conferenceMessageHandle);
			message.what = eventType;
			message.sendToTarget();
		} else {
			Log.d(TAG,"notifyDBChanged: conferenceMessageHandle is null");
		}
		Log.d(TAG,"notifyDBChanged end");
	}

	/**
	 * Looks only at the characters directly before and after the first dot. 3.1 gives true, 2.1
	 * gives false, 2.2 gives true, and an empty version, .5 or 2. gives false.
	 */
	public boolean doesServerSupportIPC() {
		boolean rc = false;

		String version = LmiAndroidJniGetPortalVersion();
		if((version == null) || (version.equals(""))) {
			return rc;
		}
		int minorIndex = version.indexOf('.');
		if ((minorIndex <= 0) || (minorIndex >= version.length()-1)) {
			return rc;
		}
		char major = version.charAt(minorIndex -1);
		char minor = version.charAt(minorIndex + 1);
		if ((major > '2') && (major <= '9')) {
			rc = true;
			Log.d(TAG,"Portal version found "+major+"."+minor+" is 3.0 or newer");
		}
		else if ((major == '2') && ((minor >= '2') && (minor <= '9'))) {
			rc = true;
			Log.d(TAG,"Portal version found "+major+"."+minor+" is 2.2 or newer");
		}
		else {
			Log.d(TAG,"Portal version found "+major+"."+minor+" is too early to support IPC");
		}
		return rc;

	}

	private int connectState = DISCONNECTED;

	public void connectStateChange(int stateChange) {
		Log.d(TAG,"connectStateChange set to "+ stateChange);
		if (stateChange != connectState) {
			connectState = stateChange;
		}
	}
	/**
	 * A non-null guest handle redirects join progress, guest errors and message boxes to the guest
	 * flow instead of dialogs.
	 */
	public static void setGuestLinkHandle(Handler newGuestLinkHandle) {
		guestLinkHandle = newGuestLinkHandle;
	}

	/**
	 * The room name and key travel as a two-element String array in obj. Without a conference
	 * screen the request is only logged.
	 */
	public void startChatSession(String roomname, String roomKey) {
		if (conferenceMessageHandle == null) {
			Log.d(TAG,"Got chat start session for: "+ roomKey);
			return;
		} else {
			Message message = Message.obtain();
			message.setTarget(conferenceMessageHandle);
			message.what = MessageIDs.CHAT_START_SESSION;
			message.obj = new String[] { roomname, roomKey};
			message.sendToTarget();
			Log.d(TAG,"startChatSession sent message");
		}
	}


	/**
	 * obj carries sender id, sender name and text in that order, and arg1 is 1 for public messages
	 * and 0 for private ones.
	 */
	private void applicationJniChatMsgRcvCallback(boolean isPublicMessage, String senderID, String senderName,
                                                  String chatMsg) {
		if (conferenceMessageHandle == null) {
			Log.d(TAG,"Got chat message from: "+ senderName);
			Log.d(TAG,"Chat msg: "+ chatMsg);
		} else {
			Message message = Message.obtain();
			message.setTarget(conferenceMessageHandle);
			message.what = MessageIDs.CHAT_MSG_RECEIVED;
			message.arg1 = isPublicMessage == true ? 1:0;
			message.obj = new String[] { senderID, senderName, chatMsg};
			message.sendToTarget();
			Log.d(TAG,"chatMsgReceive sent message");
		}
	}


	/**
	 * In the guest link flow the text goes to the guest handler under the key message, with what
	 * SHOW_MESSAGE_BOX. Otherwise a message box is shown.
	 */
	public void applicationJniMessageOutMsgCallback(String details) {

		if (guestLinkHandle != null) {

			Bundle bundle = new Bundle();
			bundle.putString("message", details);
			Message messgae = Message.obtain();
			messgae.what = MessageIDs.SHOW_MESSAGE_BOX;
			messgae.setData(bundle);
			messgae.setTarget(guestLinkHandle);
			messgae.sendToTarget();
		} else {
			PortalDialogInterface.showMessageBox(context,details,false);
		}
	}

	/**
	 * Each listed id maps to the same sign-in error string. Any other id shows the fixed fallback
	 * text, routed to the guest flow or a message box like the callback above.
	 */
	public void applicationJniMessageOutMsgIdCallback(int messageId) {

		String details = new String("Unknown error!");
		switch (messageId) {
			case 200:
				details = context.getString(R.string.error_signin);
				break;
			case 301:
				details = context.getString(R.string.error_signin);
				break;
			case 302:
				details = context.getString(R.string.error_signin);
				break;
			case 401:
				details = context.getString(R.string.error_signin);
				break;
			case 407:
				details = context.getString(R.string.error_signin);
				break;
			case 408:
				details = context.getString(R.string.error_signin);
				break;
		}

		if (guestLinkHandle != null) {

			Bundle bundle = new Bundle();
			bundle.putString("message", details);
			Message messgae = Message.obtain();
			messgae.what = MessageIDs.SHOW_MESSAGE_BOX;
			messgae.setData(bundle);
			messgae.setTarget(guestLinkHandle);
			messgae.sendToTarget();
		} else {
			PortalDialogInterface.showMessageBox(context,details,false);
		}
	}

	/**
	 * The activity factory is preferred. Without one, the conference class is started with
	 * CLEAR_TOP and the extra LaunchByApp set to true, and with neither nothing opens.
	 */
	public void conferenceStart(Context context) {
		Log.d(TAG,"conferenceStart called");
		if (ActivityFactorycallback_ != null) {
			ActivityFactorycallback_.startApplicationActivity(context, ActivityType.CONFERENCE);
		} else if (conferenceClass != null) {
			Intent intent = new Intent(context, (Class<?>) conferenceClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("LaunchByApp", true);
			context.startActivity(intent);
		} else {
			Log.d(TAG,"conferenceStart: ActivityFactorycallback_ is NULL!");
		}
	}

	/**
	 * With no dialog handler, any message box shown directly is closed. Otherwise the handler
	 * receives KILL_DIALOG.
	 */
	public void killConnectingDialog() {
		Log.d(TAG,"killConnectingDialog Begin");
		if (dialogHandle == null) {
			//Clear any non-interface owned dialog
			Log.d(TAG,"calling killMessageBox");
			PortalDialogInterface.killMessageBox(context);
		} else {
			Log.d(TAG,"sending KILL_DIALOG message");
			Message msg = Message.obtain();
			msg.setTarget(dialogHandle);
			msg.what = MessageIDs.KILL_DIALOG;
			msg.sendToTarget();
		}
		Log.d(TAG,"killConnectingDialog End");
	}

	private native boolean CallByNameDirect(String objectId);
	private native boolean Join(PortalEntity entity, boolean audioOnly, String pin);
	private native boolean JoinByName(String extension, String pin);
	private native boolean JoinIPC(PortalEntity entity, String pin);
	private native boolean JoinSchedRoomExtension(String inviteURL, String pin);
	private native void StartAttendeeUpdates();
	private native void StopAttendeeUpdates();
	private native void StartMemberRoomsUpdates(PortalEntity entity);
	private native void StopMemberRoomsUpdates();
	private native boolean GetAttendee(int index, AttendeeEntity obj);
	private native void GetControlMeetingURL (String roomKey);
	private native void GetPortalFeatures();
	private native boolean LmiMibevoMobileJniInitialize();
	private native boolean GetBandwidthInfo(int[] array);
	/**
	 * The native layer fills a 27-element array. null is returned when it reports failure.
	 */
	public Statistics getStatistics() {
		int[] statArray = new int[27];
		if (GetBandwidthInfo(statArray)) {
			return new Statistics(statArray);
		}
		return null;
	}

	/*
	*
	* Slate sharing work
	* */

	public int getConfSlateState() { return _confState; }

	public void setConfSlateState(int newConfState) { _confState = newConfState; }

	public void setSlateHandler(Handler newSlateHandle) { _slateHandler = newSlateHandle; }

	/**
	 * Posts SHARE_ADDED to the slate handler with no participant data, unlike the share event
	 * callback.
	 */
	public void addShareCallback() {
		if (_slateHandler == null) {
			return;
		}
		Message msg = Message.obtain();
		msg.setTarget(_slateHandler);
		msg.what = MessageIDs.SHARE_ADDED;
		msg.sendToTarget();

	}

	/**
	 * The participant id travels in the Bundle. 1211 maps to SHARE_ADDED and 1212 to
	 * SHARE_REMOVED, and any other state is still sent with what left at 0.
	 */
	public void applicationJniConferenceShareEventCallback(
			int state,
			String participantId) {

		if (_slateHandler == null) {
			return;
		}

		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("participantId", participantId);
		msg.setData(bundle);
		msg.setTarget(_slateHandler);

		switch (state) {
			case 1211:
				msg.what = MessageIDs.SHARE_ADDED;
				break;
			case 1212:
				msg.what = MessageIDs.SHARE_REMOVED;
				break;
		}
		msg.sendToTarget();
	}

	static Handler _slateHandler;
	public int _confState = CONF_STATE_APPLICATION_START;

	/**
	 * Returns the smaller of the two rounded ratios, or 1 when the image already fits. A
	 * 4000-wide, 3000-high image with a 1000 by 1000 request gives ratios 4 and 3, so 3 is
	 * returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * The frame bytes are read as ARGB_8888, 4 bytes per pixel, so a 640 by 480 frame needs
	 * 1,228,800 bytes. If the bitmap cannot be allocated, null is returned.
	 */
	private Bitmap localFrameToBitmap(int width, int height, Object frameBuff) {
		byte[] frameBytes = (byte[]) frameBuff;
		Log.d(TAG, "localFrameToBitmap: frameBuff.length=" + frameBytes.length + ",width=" + width + ",height=" + height);
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception | OutOfMemoryError e) {
			Log.d(TAG, "confFrameReceived: exception 1");
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(frameBytes);
		buffer.rewind();
		bitmap.copyPixelsFromBuffer(buffer);
		return bitmap;
	}

	private void storeImage(Bitmap image) {
		Log.d(TAG, "in storeImage");
		File pictureFile = getOutputMediaFile();
		if (pictureFile == null) {
			Log.d(TAG, "Error creating media file, check storage permissions: ");
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			image.compress(Bitmap.CompressFormat.PNG, 90, bos);
			bos.flush();
			bos.close();
			Log.d(TAG, "storeImage saved file to " + pictureFile);
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
	}

	private File getOutputMediaFile() {
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/MibevoClient/Files");
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			return null;
		}
		String imageName = "MI_" + new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date()) + ".png";
		return new File(mediaStorageDir.getPath() + File.separator + imageName);
	}

	/**
	 * Converts the raw frame to a Bitmap before posting it, so the slate handler receives a ready
	 * image in obj and the size and participant in the Bundle. A failed conversion sends nothing.
	 */
	public void NEWframeReveivedCallback(
			int width,
			int height,
			String participantId,
			Object frameBuff) {

		if (_slateHandler == null) {
			return;
		}

		Bitmap resultBmp;
		resultBmp = localFrameToBitmap(width, height, frameBuff);
		if (resultBmp == null) {
			Log.e(TAG, "frameReceivedCallback: bitmap not converted!");
			return;
		}

		if (slateFrameDebugCnt >= 50) {
			slateFrameDebugCnt = 0;
			// The dump walks column by column and logs only the non-zero pixels.
			for (int i = 0; i < resultBmp.getWidth(); i++) {
				for (int j = 0; j < resultBmp.getHeight(); j++) {
					if (resultBmp.getPixel(i, j) != 0) {
						Log.d(TAG, "Pixel[" + i + "," + j + "]=" + resultBmp.getPixel(i, j));
					}
				}
			}
		} else {
			slateFrameDebugCnt++;
		}
		Message msg = Message.obtain();
		msg.setTarget(_slateHandler);
		msg.what = MessageIDs.FRAME_RECEIVED;
		Bundle bundle = new Bundle();
		bundle.putInt("width", width);
		bundle.putInt("height", height);
		bundle.putString("participantId", participantId);
		msg.setData(bundle);
		msg.obj = resultBmp;
		msg.sendToTarget();

	}


	/**
	 * Unlike the variant above, the raw frame object is posted unconverted, so the receiver must
	 * turn it into an image itself.
	 */
	public void frameReveivedCallback(
			int width,
			int height,
			String participantId,
			Object frameBuff) {

		if (_slateHandler == null) {
			return;
		}

		Message msg = Message.obtain();
		msg.setTarget(_slateHandler);
		msg.what = MessageIDs.FRAME_RECEIVED;
		Bundle bundle = new Bundle();
		bundle.putInt("width", width);
		bundle.putInt("height", height);
		bundle.putString("participantId", participantId);
		msg.setData(bundle);
		msg.obj = frameBuff;
		msg.sendToTarget();
	}

	public void setDefaultActivity(Activity activity) {
		if (activity == null) {
			SetLectureMode(LectureModeState.LecureModeNone);
			conferenceRecording = false;
			conferenceWebcast = false;
		}
		defaultActivity = activity;
	}

	/**
	 * Each construction replaces the instance returned by getAppObject.
	 */
	public ApplicationJni() {
		This = this;
	}

	/**
	 * Implemented by the host app to open screens. conferenceStart and restartPreCallActivity use
	 * it before any fallback.
	 */
	public interface ActivityFactory
	{
		public void startApplicationActivity(Context callbackContext, ActivityType type);
	}


	/*
	* Code for support of background state changes
	 */
	public void setAppState(AppStates newState) {
		// The one-argument form records the failure as UNKNOWN, while uninitialize passes NONE
		// explicitly.
		setAppState(newState, AppStateFailures.UNKNOWN);
	}
	public AppStateFailures getAppStateFailure() { return curAppStateFailure; }

	public AppInitStates getAppInitState() { return curInitState; }

	public void setAppInitState(AppInitStates newState) {
		curInitState = newState;
	}

	/**
	 * Every change goes to all application-wide handlers with what APPLICATION_STATE and the new state as obj.
	 * Leaving INITIALIZING drops the task reference, so the next startAppInitialization may start
	 * a new task.
	 */
	public void setAppState(AppStates newState, AppStateFailures failure) {
		Log.d(TAG,"setAppState Begin");
		curAppState = newState;
		curAppStateFailure = failure;
		sendApplicationWideAppMessage(MessageIDs.APPLICATION_STATE, curAppState);
		// Clear out the async task ptr when initialization is no longer running
		if (curAppState != AppStates.INITIALIZING) {
			initializerAsyncTask = null;
		}
		Log.d(TAG,"setAppState End");
	}
	public AppStates getAppState() {
		return curAppState;
	}

	/**
	 * Returns the current state unchanged while an earlier task is still running. Otherwise
	 * INITIALIZING is broadcast before the Initialize task starts with the context, this instance
	 * and the activity class.
	 */
	public AppStates startAppInitialization(Context appContext, Class activityClass) {
		if (initializerAsyncTask != null && initializerAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			return getAppState();
		}
		// Put UI into initializing state
		setAppState(AppStates.INITIALIZING);
		initializerAsyncTask = new Initialize().execute(new Initialize.Arguments(appContext, this, activityClass));
		return AppStates.INITIALIZING;
	}

	public static ApplicationJni getAppObject() {
		return This;
	}

	public void setAppGoingToBackground(boolean goingToBackground){ goingToBack = goingToBackground; }

	public boolean getAppGoingToBackground(){	return goingToBack; }
	/*
	* Settings support
	* The auto-start settings are read from native once and then tracked at the Java level.
	 */
	public void getSettings() {
		// Values set through the applicationJniSet*Enabled methods before this first read are
		// replaced by the native auto-start values.
		microphoneEnabled = LmiAndroidJniGetAutoStartMicrophone();
		cameraEnabled = LmiAndroidJniGetAutoStartCamera();
		speakerEnabled = LmiAndroidJniGetAutoStartSpeaker();
		settingsRead = true;
	}

	/**
	 * Stores the auto-start preference in the native layer and applies it to the live camera at
	 * once. The microphone and speaker setters follow the same pattern.
	 */
	public void setCameraAutoEnabled(boolean enabled) {
		LmiAndroidJniAutoStartCamera(enabled);
		applicationJniSetCameraEnabled(enabled);
	}

	public boolean getCameraEnabled() {
		if (!settingsRead) {
			getSettings();
		}
		return cameraEnabled;
	}

	/**
	 * The new camera's device name goes to the conference screen as obj.
	 */
	private void applicationJniCameraSwitchCallback(String deviceName) {
		Log.d(TAG,"cameraSwitchCallback Begin");
		if (conferenceMessageHandle != null) {
			Message message = Message.obtain();
			message.setTarget(conferenceMessageHandle);
			message.what = MessageIDs.CAMERA_SWITCH;
			message.obj = deviceName;
			message.sendToTarget();
		}
		Log.d(TAG,"cameraSwitchCallback End");
	}

	public void setMicrophoneAutoEnabled(boolean enabled) {
		LmiAndroidJniAutoStartMicrophone(enabled);
		applicationJniSetMicrophoneEnabled(enabled);
	}

	public boolean getMicrophoneEnabled() {
		if (!settingsRead) {
			getSettings();
		}
		return microphoneEnabled;
	}

	public void setSpeakerAutoEnabled(boolean enabled) {
		LmiAndroidJniAutoStartSpeaker(enabled);
		applicationJniSetSpeakerEnabled(enabled);
	}

	public boolean getSpeakerEnabled() {
		if (!settingsRead) {
			getSettings();
		}
		return speakerEnabled;
	}

	public void setEchoCancellationType(EchoCancelType newType) {
		Log.d(TAG,"setEchoCancellationType Begin");
		// In each branch the mechanism being turned off is switched off before the other is
		// switched on, so both are never enabled at the same moment.
		if (newType == EchoCancelType.PROPRIETARY) {
			com.mibevo.LmiDeviceManager.LmiAudioCapturerDeviceInfo.setEnableEchoCancel(false);
			LmiAndroidJniSetEchoCancellation(true);
			Log.d(TAG,"setEchoCancellationEnabled to Mibevo AEC");
		} else if (newType == EchoCancelType.ANDROID) {
			LmiAndroidJniSetEchoCancellation(false);
			com.mibevo.LmiDeviceManager.LmiAudioCapturerDeviceInfo.setEnableEchoCancel(true);
			Log.d(TAG,"setEchoCancellationEnabled Android AEC");
		} else {
			com.mibevo.LmiDeviceManager.LmiAudioCapturerDeviceInfo.setEnableEchoCancel(false);
			LmiAndroidJniSetEchoCancellation(false);
			Log.d(TAG,"setEchoCancellationEnabled AEC OFF");
		}
		echoCancellationType = newType;
		Log.d(TAG,"setEchoCancellationType End");
	}

	public EchoCancelType getEchoCancellationType() {
		return echoCancellationType;
	}

	public void setAutomaticGainControlType(AutomaticGainControlType newType) {
		Log.d(TAG,"setAutomaticGainControlType Begin");
		// The same ordering as echo cancellation applies: the gain control being dropped is turned
		// off before the other one is turned on.
		if (newType == AutomaticGainControlType.PROPRIETARY) {
			com.mibevo.LmiDeviceManager.LmiAudioCapturerDeviceInfo.setEnableAutomaticGainControl(false);
			LmiAndroidJniSetAutomaticGainControl(true);
			Log.d(TAG,"setAutomaticGainControl to Mibevo AGC");
		} else if (newType == AutomaticGainControlType.ANDROID) {
			LmiAndroidJniSetAutomaticGainControl(false);
			com.mibevo.LmiDeviceManager.LmiAudioCapturerDeviceInfo.setEnableAutomaticGainControl(true);
			Log.d(TAG,"setAutomaticGainControl Android AGC");
		} else {
			com.mibevo.LmiDeviceManager.LmiAudioCapturerDeviceInfo.setEnableAutomaticGainControl(false);
			LmiAndroidJniSetAutomaticGainControl(false);
			Log.d(TAG,"setAutomaticGainControl AGC OFF");
		}
		automaticGainControlType = newType;
		Log.d(TAG,"setAutomaticGainControlType End");
	}

	public AutomaticGainControlType getAutomaticGainControlType() {
		return automaticGainControlType;
	}

	/**
	 * Noise suppression is set only on the platform capturer, and the value is remembered for
	 * later reads.
	 */
	public void setNoiseSuppression(boolean enabled) {
		Log.d(TAG,"setNoiseSuppression Begin");
		noiseSuppressionSetting = enabled;
		com.mibevo.LmiDeviceManager.LmiAudioCapturerDeviceInfo.setEnableNoiseSuppression(enabled);
		Log.d(TAG,"setNoiseSuppression End");
	}

	/**
	 * Used by the Uri overload after the key has been taken from the query or the path.
	 */
	public native void handleJoinWithRoomKey(String server, int port, String key, String pin);
}
