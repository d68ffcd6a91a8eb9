/*
 * Runs the in-call screen. onCreate builds the video view, the menu bar, the popups and the GUI
 * elements. After that, message_handler keeps them in step with events from the native layer and
 * from the elements, redrawing icons or showing and hiding elements. A 250 ms UpdateTimeTask
 * drives element timeouts, statistics refresh and single-tap detection by posting messages back to
 * that handler. Elements are addressed by integer widget ids through getGuiElement and walked in
 * id order by getFirstGuiElement and getNextGuiElement. Annotation calls are forwarded to
 * _slateInstance, and teardown runs once through destroyImpl, from onPause or onDestroy.
 */
package com.mibevo.MibevoClient.conference;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.mibevo.LmiDeviceManager.LmiDeviceManagerView;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.ClickTime;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.Statistics;
import com.mibevo.MibevoClient.audio.AudioSelectionServer;
import com.mibevo.MibevoClient.conference.annotate.NotifyUser;
import com.mibevo.MibevoClient.conference.annotate.SlateInstance;
import com.mibevo.MibevoClient.conference.annotate.ToolbarFragment;
import com.mibevo.MibevoClient.entities.AttendeeEntity;
import com.mibevo.MibevoClient.entities.DeviceInfo;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.CustomDialog;
import com.mibevo.MibevoClient.gui.CustomProgress;
import com.mibevo.MibevoClient.service.ServiceClient;
import com.mibevo.MibevoClient.service.MibevoClientService;
import com.mibevo.MibevoClient.settings.SettingsStatic;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves three roles: the control interface for every element passed to setupGUIElement, the click
 * listener for the menu-bar and annotation buttons, and the receiver of the add-participant
 * dialog's invited list.
 */
public class Conference extends ConferenceActivity implements ConferenceGUIElement.ConferenceGUIControlInterface,
		OnClickListener, ConferenceAddParticipantDialog.InvitedListInterface {
	/**
	 * Last list handed over by the add-participant dialog through setInvitedList; it is null until
	 * that first call.
	 */
	private PortalEntity[] invitedList;
    /**
     * Set by the first destroyImpl run. When finishing, onPause and then onDestroy both call
     * destroyImpl, so the second call returns at once.
     */
    private boolean destroyProcessed = false;
    /**
     * Extra key read in onNewIntent; when the intent carries it, its text is shown in a dialog.
     */
    public static String INTENT_MESSAGE = "message";
	private static String TAG = "LmiConference";

	// GUI widgets
	private ConferenceAddParticipantGUIElement addParticipantWidget;
	private ConferenceAnnotateFileListGUIElement annotateFileWidget;
	private ConferenceAnnotateShareListGUIElement annotateSharesWidget;
	private RelativeLayout annotateWidget;
	private ConferenceAttendeeListGUIElement attendeeListWidget;
	private ConferenceChatGUIElement chatWidget;
	/**
	 * Built with 1500 in onCreate and reset in onResume. onBackPressed leaves the call only once
	 * this reports isExpired.
	 */
	private ClickTime clickTimer;
	public Drive client;
	private ConferenceDtmfGUIElement dtmfWidget;
	private ConferenceFeccGUIElement feccWidget;
	private ConferenceMenuBarGUIElement menuBarWidget;
	private ConferenceOptionsGUIElement optionsWidget;
	private Timer statsTimer;

	View conferenceView = null;
	LinearLayout callOnHoldLayout = null;
	RelativeLayout waitingRoomLayout = null;

	// Action buttons
	LinearLayout cameraLayout = null;
	LinearLayout micLayout = null;
	LinearLayout speakerLayout = null;
	LinearLayout videoDock = null;
	LinearLayout applicationDock = null;
	LinearLayout optionsLayout = null;
	LinearLayout annotateLayout = null;
	LinearLayout annotateStartLayout = null;
	LinearLayout annotateEmailLayout = null;
	LinearLayout lectureLayout = null;
    ImageView annotateSwitchButton = null;
	ImageView lectureButton = null;
	ImageView cameraButton = null;
	ImageView micButton = null;
	ImageView speakerButton = null;
	ImageView recordingIcon = null;
	ImageView webcastIcon = null;
	ImageView secureIcon = null;
	
	/**
	 * Set from the annotation side through the setAnnotate...Visibility methods. setActionIcons
	 * applies them as enabled states, and only while annotateMode is true.
	 */
	boolean annotateFilesVisible = false;
	boolean annotateSharesVisible = false;
	boolean annotateStartVisible = false;
	boolean annotateUndoVisible = false;
	boolean annotateEmailVisible = false;
	
	LinearLayout annotateControlLayout = null;
	LinearLayout annotateUndoLayout = null;
	ImageView annotateFilesIcon = null;
	ImageView annotateSharesIcon = null;
	LinearLayout annotateExportLayout = null;
	
	// Action popup menus
	LinearLayout incallMenuLayout = null;

	// Misc
	boolean annotateMode = false;
	/**
	 * Stored lecture status text. SetLectureModeStatusTmp shows other text for a while, and
	 * ClearTemporaryText puts this value back on the status button.
	 */
	private String LectureStatusText = "";
	/**
	 * Local view of the raised-hand state. The raise-hand button flips it and
	 * LECTURE_MODE_HAND_CLEARED resets it; setActionIcons uses it to pick the lecture icon.
	 */
	private boolean raisedHand = false;
	/**
	 * The camera or audio popup now shown in incallMenuLayout, or null. While it is set, a click
	 * on any menu-bar button only closes it.
	 */
	private MenuPopupEntry curPopupMenu = null;
	private AsyncTask startStopFeccControl = null;
	/**
	 * Countdown of pending icon refreshes; UpdateTimeTask takes one per tick.
	 */
	private int generateGUIupdate = 0;

	// Annotate
    SlateInstance _slateInstance = null;

	/**
	 * True on Amazon devices, where makeMenuBarVisible leaves the full-screen window flag as
	 * onCreate set it.
	 */
	private boolean amazonNeedFullScreen = false;
	
	/**
	 * Read from settings in onCreate. When false, chatWidget ends up null and CHAT_MSG_RECEIVED
	 * and CHAT_START_SESSION are dropped.
	 */
	private boolean chatEnabled = false;

	// Messages from the native layer and the GUI elements
	final Handler message_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is built without a Looper, so it binds to the thread that constructs the
			// activity. The timer task and the GUI elements post here so that view changes happen
			// on that thread. Unknown ids fall to the default branch and are ignored.
			switch (msg.what) {
				case MessageIDs.START_CAMERA:
					// Camera state changes only on a real transition. As in the mic and speaker
					// cases, the icons are redrawn here.
					if (!cameraStarted) {
						cameraStarted = true;
						setActionIcons();
					}
					break;
				case MessageIDs.STOP_CAMERA:
					if (cameraStarted) {
						cameraStarted = false;
						setActionIcons();
					}
					break;
				case MessageIDs.START_MICROPHONE:
					if (!microphoneStarted) {
						microphoneStarted = true;
						setActionIcons();
					}
					break;
				case MessageIDs.STOP_MICROPHONE:
					if (microphoneStarted) {
						microphoneStarted = false;
						setActionIcons();
					}
					break;
				case MessageIDs.START_SPEAKER:
					if (!speakerStarted) {
						speakerStarted = true;
						modifySpeaker(true, "START_SPEAKER");
						setActionIcons();
					}
					break;
				case MessageIDs.STOP_SPEAKER:
					if (speakerStarted) {
						speakerStarted = false;
						modifySpeaker(false, "STOP_SPEAKER");
						setActionIcons();
					}
					break;
				// finish() leads to onPause with isFinishing true, which removes the video view
				// and runs destroyImpl.
				case MessageIDs.CALL_ENDED:
					finish();
					break;
				case MessageIDs.CAMERA_SWITCH: {
					String camera = (String) msg.obj;
					boolean front = camera.equals("FrontCamera");
					Log.d(TAG, "Got camera switch = " + camera);
					if (front) {
						boolean forceFrontHardcodedSettings = bForceFrontOrientationSetting || mForcedFrontCamOrientation != 0
								|| bForceFrontSideRotationSetting || mForcedFrontCamMirror;
					} else {
						boolean forceBackHardcodedSettings = bForceBackOrientationSetting || mForcedBackCamOrientation != 0
								|| bForceBackSideRotationSetting || mForcedBackCamMirror;
					}
					break;
				}
				// An arg1 of zero hides the on-hold banner; any other value shows it.
				case MessageIDs.CALL_ON_HOLD: {
					Log.d(TAG, "CALL_ON_HOLD received, arg=" + msg.arg1);
					if (msg.arg1 == 0) {
						callOnHoldLayout.setVisibility(View.GONE);
					} else {
						callOnHoldLayout.setVisibility(View.VISIBLE);
					}
					break;
				}
				// An arg1 of zero runs the stop sequence and any other value the start sequence. A
				// FECC progress dialog still showing is dismissed first. The tap that produced the
				// click is marked for UpdateTimeTask to discard, so it doesn't also toggle the
				// menu bar.
				case MessageIDs.FECC_BUTTON_CLICK: {
					Log.d(TAG, "FECC_CLICK received, arg=" + msg.arg1);
					dismissFECCProgress();
					if (msg.arg1 == 0) {
						startStopFeccControl = new FeccStartStop().execute(false);
					} else {
						startStopFeccControl = new FeccStartStop().execute(true);
					}
					ignoreNextTap();
					break;
				}
				// arg1 picks a name from commands and obj is the command id text. For example,
				// arg1 4 shows ZOOMIN, while -1 or 8 falls outside the array and shows Unknown!.
				case MessageIDs.FECC_CAMERA_CONTROL: {
					Log.d(TAG, "FECC_CLICK received, arg=" + msg.arg1);
					String[] commands = { "PANRIGHT", "PANLEFT", "TILTUP", "TILTDOWN", "ZOOMIN", "ZOOMOUT",
							"VISCACOMMAND", "VISCARESPONSE" };
					String text = "CommandID =" + (String) msg.obj + ", Command ="
							+ (msg.arg1 >= 0 && msg.arg1 < commands.length ? commands[msg.arg1] : "Unknown!");
					Toast.makeText(Conference.this, text, Toast.LENGTH_SHORT).show();
					break;
				}
				// The full attendee array is pulled from the application each time instead of
				// riding in the message. It is skipped until attendeeListWidget exists.
				case MessageIDs.UPDATE: {
					AttendeeEntity[] attendees = app.GetAttendees();
					if (attendeeListWidget != null) {
						attendeeListWidget.updateAttendeeList(attendees);
					}
					break;
				}
				// Backgrounding is allowed before the browser opens, so leaving for it is
				// permitted. resumeHandler switches it off again when this activity comes back.
				case MessageIDs.GET_CONTROLMEETINGURL_RESULT:
					if (msg.obj != null) {
						String url = (String) msg.obj;
						String text = "URL =" + url;
						Toast.makeText(Conference.this, text, Toast.LENGTH_SHORT).show();
						Log.d(TAG, "Congrol Meeting URL=" + url);
						if (url != null) {
							app.setTemporaryBackgroundingAllowed(true);
							Uri uri = Uri.parse(url);
							Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
							startActivity(viewIntent);
						}
					}
					break;
				case MessageIDs.HIDE_MENU_BAR:
					// arg1 is an element id from getGuiElement. The menu bar also closes
					// the open popup before hiding.
					if (msg.arg1 == ConferenceGUIElement.MENUBAR_WIDGET) {
						if (incallMenuLayout != null && incallMenuLayout.getVisibility() == View.VISIBLE) {
							removeCurPopupMenu();
						}
						makeMenuBarVisible(false);
					} else {
						ConferenceGUIElement element = getGuiElement(msg.arg1);
						if (element != null) {
							element.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
						}
					}
					break;
				case MessageIDs.SHOW_MENU_BAR: {
					// The menu bar goes through makeMenuBarVisible so the full-screen flag and button
					// listeners stay consistent.
					if (msg.arg1 == ConferenceGUIElement.MENUBAR_WIDGET) {
						makeMenuBarVisible(true);
						break;
					}
					ConferenceGUIElement element = getGuiElement(msg.arg1);
					if (element != null) {
						element.setVisibility(true, ConferenceGUIElement.ANIMTYPE_NORMAL);
					}
					break;
				}
				// Posted by UpdateTimeTask while displayStatistics is true. fillStatistics writes
				// values only while the panel is visible.
				case MessageIDs.UPDATE_STATISTICS: {
					Statistics statistics = app.getStatistics();
					if (statistics != null) {
						fillStatistics(statistics);
					}
					break;
				}
				// Posted by UpdateTimeTask only when chatWidget is non-null and its counter has
				// run out.
				case MessageIDs.HIDE_DIALOG:
					chatWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
					break;
				case MessageIDs.UPDATE_MENU_BAR:
					setActionIcons();
					break;
				case MessageIDs.INCALL_GUI_CHANGE_EVENT:
					Log.d(TAG, "INCALL_GUI_CHANGE_EVENT recieved");
					startVideoMedia();
					generateGUIupdate = 2;
					break;
				case MessageIDs.UPDATE_STATUS_AREA:
					setStateIcons();
					break;
				// obj holds at least three strings, passed in order to addOutput; a nonzero arg1
				// marks the message as private.
				case MessageIDs.CHAT_MSG_RECEIVED:
					if (chatEnabled && msg.obj != null) {
						String[] chat = (String[]) msg.obj;
						if (chatWidget != null) {
							boolean isPrivate = msg.arg1 != 0;
							chatWidget.addOutput(isPrivate, chat[0], chat[1], chat[2]);
						}
					}
					break;
				// obj holds at least two strings, passed in order to startChatSession.
				case MessageIDs.CHAT_START_SESSION:
					if (chatEnabled && msg.obj != null) {
						String[] chat = (String[]) msg.obj;
						if (chatWidget != null) {
							chatWidget.startChatSession(chat[0], chat[1]);
						}
					}
					break;
				// Each known stage updates the waiting-room panel or the status text. Whatever the
				// stage, including unlisted values, setActionIcons then redraws the lecture and
				// mic icons.
				case MessageIDs.LECTURE_MODE_STAGE: {
					Log.d(TAG, "Lecture mode : LECTURE_MODE_STAGE Lecture mode command=" + msg.arg1);
					switch (msg.arg1) {
						case 1:
							Log.d(TAG, "Lecture mode : JNI_LECTUREMODE_STATE_LISTEN");
							SwitchToLectureModeListener(IsLecturePresenterAvailable());
							break;
						case 2:
							Log.d(TAG, "Lecture mode : JNI_LECTUREMODE_STATE_START");
							SwitchToLectureModeListener(IsLecturePresenterAvailable());
							SetLectureModeStatus(getString(R.string.lecture_on_lecture_mode), true);
							break;
						case 3:
							Log.d(TAG, "Lecture mode : JNI_LECTUREMODE_STATE_PRESENT");
							SwitchToNonListernerMode();
							waitingRoomLayout.setVisibility(View.VISIBLE);
							SetLectureModeStatus(getString(R.string.lecture_out_lecture_mode), true);
							break;
						case 4:
							Log.d(TAG, "Lecture mode : JNI_LECTUREMODE_STATE_STOP");
							SwitchToNonListernerMode();
							break;
						case 5:
							Log.d(TAG, "Lecture mode : JNI_LECTUREMODE_STATE_ALLOWEDTOSPEAK");
							SetLectureModeStatus(getString(R.string.lecture_unmuted), true);
							break;
						default:
							break;
					}
					setActionIcons();
					break;
				}
				// Only listeners react. When a presenter is present, the status reads
				// presenter_changed for five seconds and then the stored status returns.
				case MessageIDs.LECTURE_MODE_PRESENTER_CHANGED:
					Log.d(TAG, "Lecture mode : LECTURE_MODE_PRESENTER_CHANGED");
					if (IsLectureModeListener()) {
						SwitchToLectureModeListener(IsLecturePresenterAvailable());
						if (IsLecturePresenterAvailable()) {
							SetLectureModeStatusTmp(getString(R.string.lecture_presenter_changed));
						}
					}
					break;
				case MessageIDs.LECTURE_MODE_HAND_CLEARED:
					Log.d(TAG, "Lecture mode : LECTURE_MODE_HAND_CLEARED");
					SetUiRaisedHand(false);
					setActionIcons();
					break;
				// obj must be an Integer; it is unboxed for the base-class handler.
				case MessageIDs.PARTICIPANTS_CHANGED:
					Log.d(TAG, "PARTICIPANTS_CHANGED recieved");
					handlePArticipantsChanged((Integer) msg.obj);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Lecture state lives in the application object. These two wrappers read it there on every
	 * call, so no copy is kept in this activity.
	 */
	private Boolean IsLectureModeListener()
	{
		return ((ApplicationJni)getApplication()).IsLectureModeListener();
	}
	private Boolean IsLecturePresenterAvailable()
	{
		return ((ApplicationJni)getApplication()).IsLecturePresenterAvailable();
	}
	private String GetLectureStatusText()
	{
		return LectureStatusText;
	}
	private void SetLectureStatusText(String text)
	{
		LectureStatusText = text;
	}
	private Boolean IsUiRaisedHand()
	{
		return raisedHand;
	}
	private void SetUiRaisedHand(boolean RaisedHand)
	{
		raisedHand = RaisedHand;
	}	
	
	private void switchCamera(boolean front) {
		
		if (front) {
			// determine FrontCam settings
			boolean forceFrontHardcodedSettings = bForceFrontOrientationSetting || mForcedFrontCamOrientation != 0
					|| bForceFrontSideRotationSetting || mForcedFrontCamMirror;
		} else {
			// determine BackCam settings
			boolean forceBackHardcodedSettings = bForceBackOrientationSetting || mForcedBackCamOrientation != 0
					|| bForceBackSideRotationSetting || mForcedBackCamMirror;
		}
		
	
	}

	/**
	 * Swaps the layout's glsurfaceview placeholder for a new LmiDeviceManagerView at the same
	 * child index, so the new view keeps the placeholder's place in the drawing order. It has to
	 * run after setContentView, because the placeholder is looked up by id.
	 */
	private void addLmiDeviceManagerView() {
		bcView = new LmiDeviceManagerView (getApplicationContext(), this);
	    View view = findViewById(R.id.glsurfaceview);
	    ViewGroup parent = (ViewGroup)view.getParent();
	    int index = parent.indexOfChild(view);
	    parent.removeView(view);
	    parent.addView(bcView, index);
	    ViewGroup.LayoutParams params = bcView.getLayoutParams();
	    Log.d (TAG, "bcView LayoutParams: height=" + params.height + ", width=" + params.width);
	}
	
	/**
	 * Undoes addLmiDeviceManagerView: it detaches the view, calls its onDestroy and clears bcView,
	 * so a second call does nothing. onPause calls it only when finishing.
	 */
	private void removeLmiDeviceManagerView() {
		if (bcView != null) {
			Log.d (TAG, "removeLmiDeviceManagerView()");
		    ViewGroup parent = (ViewGroup)bcView.getParent();
		    int index = parent.indexOfChild(bcView);
		    parent.removeView(bcView);
		    bcView.onDestroy();
		    bcView = null;
		}
	}
	
	// ******************************************************************************************
	// ** standard onCreate(), onPause() and onResume() **
	// ******************************************************************************************	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. The window feature is requested before setContentView, every
		// setupGUIElements call comes after it, and the slate's onCreate runs last, once every
		// view and element exists.
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate Begin");
		
		_slateInstance = new SlateInstance(this);
		clickTimer = new ClickTime(1500);

		app.LmiAndroidJniEnableMenuBar(false);

		// Share events stay off until the slate is set up (SlateInstance.onCreate).
		app.DisableShareEvents();

		menuBarWidget = new ConferenceMenuBarGUIElement(true, this);
		setupGUIElement(menuBarWidget);

		optionsWidget = new ConferenceOptionsGUIElement(false, this, defaultTouchInterface);
		setupGUIElement(optionsWidget);

		feccWidget = new ConferenceFeccGUIElement(false, this);
		setupGUIElement(feccWidget);

		addParticipantWidget = new ConferenceAddParticipantGUIElement(false, this, this, defaultTouchInterface);
		setupGUIElement(addParticipantWidget);

		dtmfWidget = new ConferenceDtmfGUIElement(false, this);
		setupGUIElement(dtmfWidget);

		int callQualityMode = ConferencePreferences.getSavedCallQualityMode(this);
		
		// A saved mode of CALLQUALITY_VISIBLE turns the in-call stats on; any other value turns them
		// off.
		app.setStatsVisibility((callQualityMode == ConferencePreferences.CALLQUALITY_VISIBLE));

		int nameDisplayMode = ConferencePreferences.getSavedLabelsMode(this);
		
		// Same rule as the stats setting: only LABELS_VISIBLE turns labels on, and any other saved
		// value turns them off.
		app.setLabelsVisibility((nameDisplayMode == ConferencePreferences.LABELS_VISIBLE));
		
		Resources res = this.getResources();
		String guestTag = res.getString(R.string.incall_stats_guest);
		
		// The guest tag goes to the native layer wrapped in parentheses; a resource text of Guest
		// is sent as (Guest).
		app.LmiAndroidJniSetGuestTag("(" + guestTag + ")");

		Intent intent = getIntent();
		// The extra overrides launchedByApp only when present; otherwise the static value, for
		// example the one start() sets, is kept.
		if (intent.hasExtra("LaunchByApp")) {
			launchedByApp = intent.getBooleanExtra("LaunchByApp", launchedByApp);
		}

		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Amazon devices get plain full screen. Others also get FLAG_LAYOUT_NO_LIMITS, so the
		// layout may extend past the screen decorations. amazonNeedFullScreen records which path
		// ran, for makeMenuBarVisible.
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			amazonNeedFullScreen = true;
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					             WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			amazonNeedFullScreen = false;
		}

		setContentView(R.layout.conference);
		conferenceView = findViewById(R.id.conference_relativelayout);
		
		// Needs the content view in place, since it replaces the glsurfaceview found by id.
		addLmiDeviceManagerView();
		
		addParticipantWidget.setupGUIElements();

		callOnHoldLayout = (LinearLayout) findViewById(R.id.callonhold_layout);
		callOnHoldLayout.setVisibility(View.GONE);

		waitingRoomLayout = (RelativeLayout) findViewById(R.id.waitingroom_layout);
		
		// Lecture listeners start behind the waiting-room panel; everyone else starts with it
		// hidden.
		if (IsLectureModeListener())
		{
			SwitchToLectureModeListener(IsLecturePresenterAvailable());
		}
		else
		{
			SwitchToNonListernerMode();
		}
		
		// Kindle handling
		if (!android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
			// The Kindle soft key pad is hidden on every device that isn't Amazon.
			LinearLayout kindle_soft_nav_bar = (LinearLayout) findViewById(R.id.kindle_softkey_pad);
			if (kindle_soft_nav_bar != null) {
				kindle_soft_nav_bar.setVisibility(View.GONE);
			}
		}

		// Init the options menu bar
		menuBarWidget.setupGUIElements();
		
		// Setup the popup menu layout
		incallMenuLayout = (LinearLayout) findViewById(R.id.incall_menus);
		incallMenuLayout.setVisibility(View.GONE);

		optionsLayout = (LinearLayout) findViewById(R.id.action_options);

		// Setup immutable handlers
		findViewById(R.id.action_options).setOnTouchListener(statisticsTouchListener);
		// Stop and raise-hand keep these listeners for good. setMenuBarButtonListeners rewires
		// only the options, dock, camera, mic and volume buttons.
		findViewById(R.id.action_stop).setOnClickListener(actionStopClickListener);
		findViewById(R.id.action_lecture_raise_hand).setOnClickListener(actionRaiseHandListener);

		// Camera button
		cameraLayout = (LinearLayout) findViewById(R.id.action_camera);
		micLayout = (LinearLayout) findViewById(R.id.action_mic);
		
		// handle no camera or microphone on the device
		if (DeviceInfo.hasFrontFacingCamera() == false && DeviceInfo.hasBackFacingCamera() == false) {
			// With neither camera, the camera and mic buttons are hidden and their layouts nulled.
			// cameraButton and micButton then stay null, so setActionIcons and makeMenuBarVisible
			// skip them.
			cameraLayout.setVisibility(View.GONE);
			cameraLayout = null;
			micLayout.setVisibility(View.GONE);
			micLayout = null;
		} else {
			cameraButton = (ImageView) findViewById(R.id.action_camera_icon);
			micButton = (ImageView) findViewById(R.id.action_mic_icon);
		}
		
		// Speaker button
		speakerButton = (ImageView) findViewById(R.id.action_volume_icon);
		speakerLayout = (LinearLayout) findViewById(R.id.action_volume);

		// Video dock
		videoDock = (LinearLayout) findViewById(R.id.action_video_dock);

		// Application dock
		applicationDock = (LinearLayout) findViewById(R.id.action_application_dock);

		// Annotation
		annotateLayout = (LinearLayout) findViewById(R.id.action_annotate);
		annotateSwitchButton = (ImageView) findViewById(R.id.action_annotate_icon);
		annotateStartLayout = (LinearLayout) findViewById(R.id.action_start_share);
		annotateEmailLayout = (LinearLayout) findViewById(R.id.action_share_email);
		lectureLayout = (LinearLayout) findViewById(R.id.action_lecture_raise_hand);
		lectureButton = (ImageView) findViewById(R.id.action_lecture_raise_hand_icon);
		
		// The raise-hand layout shows for listeners, and its icon only once a presenter is
		// present. setActionIcons applies the same rule on every refresh.
		if (IsLectureModeListener()) {
			lectureLayout.setVisibility(View.VISIBLE);
			if (IsLecturePresenterAvailable()) {
				lectureButton.setVisibility(View.VISIBLE);
			} else {
				lectureButton.setVisibility(View.GONE);
			}
		} else {
			lectureLayout.setVisibility(View.GONE);
			lectureButton.setVisibility(View.GONE);
		}

		annotateControlLayout = (LinearLayout) findViewById(R.id.annotate_action_control);
		annotateUndoLayout = (LinearLayout) findViewById(R.id.annotate_action_undo);		
		annotateFilesIcon = (ImageView) findViewById(R.id.annotate_action_files_icon);
		annotateSharesIcon = (ImageView) findViewById(R.id.annotate_action_shares_icon);
		annotateExportLayout = (LinearLayout) findViewById(R.id.annotate_action_export);
		
		findViewById(R.id.annotate_action_files).setOnClickListener(this);
		findViewById(R.id.annotate_action_shares).setOnClickListener(this);
		annotateLayout.setOnClickListener(this);

		// Both dock tests read feccWidget, which is already built at this point. setActionIcons
		// redoes this choice later with icons and counts.
		videoDock.setVisibility(isVideoDockDisplayable() ? View.VISIBLE : View.GONE);
		applicationDock.setVisibility(isApplicationDockDisplayable() ? View.VISIBLE : View.GONE);

		recordingIcon = (ImageView) findViewById(R.id.conf_status_recording_icon);
		webcastIcon = (ImageView) findViewById(R.id.conf_status_webcast_icon);
		secureIcon = (ImageView) findViewById(R.id.conf_status_secure_icon);

		feccWidget.setupGUIElements();
		dtmfWidget.setupGUIElements();

		// Statistics Setup
		if (setupStatistics()) {
			// The panel starts hidden, which also sets statsState to NOSTATS so the first long
			// press can arm the timer.
			setStatisticsVisibility(false);
		}

		// Setup options
		optionsWidget.setupGUIElements();

		super.onCreatePart2(message_handler, this);

		// Init the attendee list dialog
		attendeeListWidget = new ConferenceAttendeeListGUIElement(false, this, defaultTouchInterface);
		setupGUIElement(attendeeListWidget);

		annotateFileWidget = new ConferenceAnnotateFileListGUIElement (false,this, defaultTouchInterface);
		setupGUIElement(annotateFileWidget);

		annotateSharesWidget = new ConferenceAnnotateShareListGUIElement(false, this, defaultTouchInterface);
		setupGUIElement(annotateSharesWidget);

		// The slate adds the annotation layout before it is looked up by id on the next line.
		_slateInstance.addAnnotateView ();
		annotateWidget = (RelativeLayout)findViewById(R.id.conference_annotation_layout);
		
		// hide it as default
		annotateWidget.setVisibility(View.GONE);
		
		// With chat off, chatWidget is hidden and then set to null, so every later use checks it
		// for null. With chat on, it is wired like the other elements.
		chatEnabled = SettingsStatic.getConferenceChat(this);
	    chatWidget = new ConferenceChatGUIElement(false, this);
		if (chatEnabled == false) {
			if (chatWidget != null) {
				chatWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
				chatWidget = null;
			}
		} else {
			 setupGUIElement(chatWidget);
		}
		

		if (mbTimer != null) {
			// Starts UpdateTimeTask after 250 ms and repeats it every 250 ms on the timer's own
			// thread. When mbTimer is null, no timeouts, statistics refresh or tap detection run.
			mbTimer.schedule(new UpdateTimeTask(), 250, 250);
		}

		menuBarWidget.visible = false;
		menuBarWidget.show();
		
		// Setup the action icons
		setActionIcons();
		setStateIcons();
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
        app.setPixelDensity(metrics.density);
        
		// Runs last, once every view and element above exists.
		_slateInstance.onCreate();
		Log.d(TAG, "onCreate End");
	}

	/**
	 * The annotation layout's visibility is the toggle's state: visible means leave annotate mode.
	 * Entering also shows the current share and swaps the switch icon, and setActionIcons then
	 * replaces the docks with the annotate controls.
	 */
	private void toggleAnnotateVisibility() {
		
	    if (annotateWidget.getVisibility() == View.VISIBLE) {
			// hide the annotate view
            restoreConferenceFromAnnotateMode();
			annotateWidget.setVisibility(View.GONE);
			annotateMode = false;
			annotateSwitchButton.setImageResource(R.drawable.ic_conference_annotate);
		} else {
            putConferenceInAnnotateMode();
			annotateWidget.setVisibility(View.VISIBLE);
			annotateMode = true;
			_slateInstance.showShare();
			annotateSwitchButton.setImageResource(R.drawable.ic_conference_conferencemode);
		}
		setActionIcons();
	}

	public void setAnnotateFilesVisibility (boolean state) {
		annotateFilesVisible = state;
	}

	public void setAnnotateSharesVisibility (boolean state) {
		annotateSharesVisible = state;
	}

	public void setAnnotateStartVisibility (boolean state) {
		annotateStartVisible = state;
	}

	public void setAnnotateUndoVisibility (boolean state) {
		annotateUndoVisible = state;		
	}

	/**
	 * Unlike the other setters, this one also applies the state to the export button at once,
	 * provided that view has been found.
	 */
	public void setAnnotateEmailVisibility (boolean state) {
		annotateEmailVisible = state;
		if(annotateExportLayout != null) {
			annotateExportLayout.setEnabled(annotateEmailVisible);
		}
	}

	public boolean getAnnotateMode() {
		return annotateMode;
	}

	public void sendMsgToAnnotate(int msg) {
		_slateInstance.sendMsgToAnnotate(msg);
	}

	public void sendGuiUpdateToAnnotate() {
        _slateInstance.sendGuiUpdateToAnnotate();
	}

	public View getView() {
		return conferenceView;
	}

    public NotifyUser getNotifyUser() {
        return _slateInstance.getNotifyUser();
    }

    public ToolbarFragment getToolbarFragment() {
        return _slateInstance.getToolbarFragment();
    }

    public ArrayList<String> confGetShareNamesList(){
        return _slateInstance.confGetShareNamesList();
    }

    /**
     * Share and frame events are dropped outside annotate mode, so the slate receives them only
     * while its view is shown.
     */
    public void confShareAdded(String name){
        if(!annotateMode)
            return;
        _slateInstance.confShareAdded(name);
    }

    public void confShareRemoved(String name){
        if(!annotateMode)
            return;
        _slateInstance.confShareRemoved(name);
    }

    public void confFrameReceived(int id, int width, String hexString, Object object){
        if(!annotateMode)
            return;
        _slateInstance.confFrameReceived(id, width, hexString, object);
    }

    public void confStopWatch(){
        _slateInstance.confStopWatch();
    }

    public void confStartShare(){
        _slateInstance.confStartShare();
    }

    public void confStopShare(){
        _slateInstance.confStopShare();
    }

    public void confStartWatchLIFO(){
        _slateInstance.confStartWatchLIFO();
    }

    public void confStartWatchByPosition(int listPosition){
        _slateInstance.confStartWatchByPosition(listPosition);
    }

    public void confSendFrame(Bitmap bitmap){
        _slateInstance.confSendFrame(bitmap);
    }

	public void showFilesList () {
		_slateInstance.showFilesList ();
	}

	public void hideFilesList () {
		_slateInstance.hideFilesList ();
	}

    public void showDirectoriesList() {
        _slateInstance.showDirectoriesList();
    }

    public void hideDirectoriesList()
    {
        _slateInstance.hideDirectoriesList();
    }

    /**
     * Unlike the other list calls, this opens the file list element directly, through the
     * three-argument setVisibility.
     */
    public void showFilesForDirectories() {
        annotateFileWidget.setVisibility(true, ConferenceGUIElement.ANIMTYPE_NORMAL, true);
    }

	public void showSharesList () {
		_slateInstance.showSharesList ();
	}

    public LinearLayout getAnnotatePopupLayout() {
        return _slateInstance.getPopupLayout();
    }

	public void hideSharesList () {
		_slateInstance.hideSharesList ();
	}

	/**
	 * Closes at most one list per call, the file list before the share list, and returns true only
	 * when it closed one.
	 */
	public boolean deactivatePoupListIfOpen() {
		if (annotateFileWidget != null && annotateFileWidget.visible) {
			annotateFileWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
			return true;
		}
		if (annotateSharesWidget != null && annotateSharesWidget.visible) {
			annotateSharesWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
			return true;
		}
		return false;
	}

	public void hideMenubar () {
		menuBarWidget.hide();
	}

	/**
	 * True while the user has the stats panel on. It keeps native statistics enabled and makes
	 * UpdateTimeTask post UPDATE_STATISTICS.
	 */
	private boolean displayStatistics = false;

	TextView statsRxAvailTotal = null;
	TextView statsRxActualVideo = null;
	TextView statsRxActualAudio = null;
	TextView statsRxActualApp = null;
	TextView statsRxActualTotal = null;

	TextView statsTxAvailTotal = null;
	TextView statsTxActualVideo = null;
	TextView statsTxActualAudio = null;
	TextView statsTxActualApp = null;
	TextView statsTxActualTotal = null;

	TextView statsWxH = null;
	TextView statsFPS = null;

	TextView statsLayers = null;

	TextView statsIFrames = null;
	TextView statsFIRs = null;
	TextView statsNACKs = null;
	TextView statsRTT = null;

	TextView statsCPUTotal = null;
	TextView statsCPU0Util = null;
	LinearLayout statsCPU0Layout = null;
	
	TextView statsCPU1Util = null;
	LinearLayout statsCPU1Layout = null;
	
	TextView statsCPU2Util = null;
	LinearLayout statsCPU2Layout = null;
	
	TextView statsCPU3Util = null;
	LinearLayout statsCPU3Layout = null;
	
	LinearLayout statsDialogLayout = null;

	/**
	 * Set on the timer thread by LongClickTask and read on ACTION_UP.
	 */
	private boolean statsTimerExpired = false;
	/**
	 * Current step of the options-button long press, kept in step with the panel's visibility by
	 * setStatisticsVisibility.
	 */
	private StatsState statsState = StatsState.NOSTATS;

	// Holding the options button for 7 seconds toggles the statistics display
	View.OnTouchListener statisticsTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (menuBarWidget != null) {
				menuBarWidget.clearCounter();
			}
			switch (event.getAction()) {
				// A press arms a 7000 ms timer only from NOSTATS. Worked case: an 8 s hold sets
				// statsTimerExpired at 7 s, and release flips displayStatistics to true, shows the
				// panel and moves to SHOWSTATS. A 3 s hold instead cancels the timer and returns
				// to NOSTATS with nothing shown.
				case MotionEvent.ACTION_DOWN:
					if (statsState == StatsState.NOSTATS) {
						statsTimer = new Timer();
						statsTimer.schedule(new LongClickTask(), 7000);
						statsTimerExpired = false;
						statsState = StatsState.INPRESS;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if (statsState == StatsState.INPRESS) {
						if (statsTimer != null) {
							statsTimer.cancel();
							statsTimer = null;
						}
						// After a successful hold, the break skips the NOSTATS reset because
						// setStatisticsVisibility has already set the state. In SHOWSTATS a press
						// arms nothing; onBackPressed hides the panel and returns the state to
						// NOSTATS.
						if (statsTimerExpired) {
							displayStatistics = !displayStatistics;
							if (displayStatistics) {
								app.EnableStatistics();
							} else {
								app.DisableStatistics();
							}
							setStatisticsVisibility(displayStatistics);
							break;
						}
						statsState = StatsState.NOSTATS;
					}
					break;
				default:
					break;
			}
			return false;
		}
	};

	/**
	 * Returns false when the layout has no stats panel. The value views then stay null, and
	 * fillStatistics and setStatisticsVisibility both stop at their statsDialogLayout null check.
	 */
	private boolean setupStatistics() {
		statsDialogLayout = (LinearLayout) findViewById(R.id.conference_stats_layout);
		
		if (statsDialogLayout != null) {
			statsRxAvailTotal = (TextView) findViewById(R.id.stats_rx_avail_total_value);
			statsRxActualVideo = (TextView) findViewById(R.id.stats_rx_actual_video_value);
			statsRxActualAudio = (TextView) findViewById(R.id.stats_rx_actual_audio_value);
			statsRxActualApp = (TextView) findViewById(R.id.stats_rx_actual_app_value);
			statsRxActualTotal = (TextView) findViewById(R.id.stats_rx_actual_total_value);
			
			statsTxAvailTotal = (TextView) findViewById(R.id.stats_tx_avail_total_value);
			statsTxActualVideo = (TextView) findViewById(R.id.stats_tx_actual_video_value);
			statsTxActualAudio = (TextView) findViewById(R.id.stats_tx_actual_audio_value);
			statsTxActualApp = (TextView) findViewById(R.id.stats_tx_actual_app_value);
			statsTxActualTotal = (TextView) findViewById(R.id.stats_tx_actual_total_value);
			
			statsWxH = (TextView) findViewById(R.id.stats_wxh_value);
			statsFPS = (TextView) findViewById(R.id.stats_fps_value);
			
			statsLayers = (TextView) findViewById(R.id.stats_layers_value);
			
			statsIFrames = (TextView) findViewById(R.id.stats_iframes_value);
			statsFIRs = (TextView) findViewById(R.id.stats_firs_value);
			statsNACKs = (TextView) findViewById(R.id.stats_nacks_value);
			statsRTT = (TextView) findViewById(R.id.stats_rtt_value);
			
			statsCPUTotal = (TextView) findViewById(R.id.stats_cpu_total_value);
			statsCPU0Util = (TextView) findViewById(R.id.stats_cpu0_value);
			statsCPU1Util = (TextView) findViewById(R.id.stats_cpu1_value);
			statsCPU2Util = (TextView) findViewById(R.id.stats_cpu2_value);
			statsCPU3Util = (TextView) findViewById(R.id.stats_cpu3_value);
			
			return true;
		}
		
		return false;
	}

	/**
	 * Writes only while the panel is visible, so updates that arrive after it is hidden are
	 * ignored. The total CPU figure is cpuUtil[0] followed by a percent sign; a value of 37 shows
	 * as 37%.
	 */
	private void fillStatistics(Statistics _stats) {
		if (statsDialogLayout != null && statsDialogLayout.getVisibility() == View.VISIBLE) {
			statsRxAvailTotal.setText(Integer.toString(_stats.rxAvailTotal));
			statsRxActualVideo.setText(Integer.toString(_stats.rxActualVideo));
			statsRxActualAudio.setText(Integer.toString(_stats.rxActualAudio));
			statsRxActualApp.setText(Integer.toString(_stats.rxActualApp));
			statsRxActualTotal.setText(Integer.toString(_stats.rxActualTotal));

			statsTxAvailTotal.setText(Integer.toString(_stats.txAvailTotal));
			statsTxActualVideo.setText(Integer.toString(_stats.txActualVideo));
			statsTxActualAudio.setText(Integer.toString(_stats.txActualAudio));
			statsTxActualApp.setText(Integer.toString(_stats.txActualApp));
			statsTxActualTotal.setText(Integer.toString(_stats.txActualTotal));

			statsWxH.setText(_stats.resolution);
			statsFPS.setText(_stats.frameRate);

			statsLayers.setText(_stats.layers);

			statsIFrames.setText(Integer.toString(_stats.iframes));
			statsFIRs.setText(Integer.toString(_stats.firs));
			statsNACKs.setText(Integer.toString(_stats.nacks));
			statsRTT.setText(Integer.toString(_stats.rtt));

			statsCPUTotal.setText(_stats.cpuUtil[0] + "%");
			statsCPU0Util.setText("TBD");
			statsCPU1Util.setText("TBD");
			statsCPU2Util.setText("TBD");
			statsCPU3Util.setText("TBD");
		}
	}

	/**
	 * The panel's visibility and statsState change together, so the touch listener's state always
	 * matches what is on screen.
	 */
	private void setStatisticsVisibility(boolean visible) {
		if (statsDialogLayout != null) {
			if (visible) {
				statsDialogLayout.setVisibility(View.VISIBLE);
				statsState = StatsState.SHOWSTATS;
			} else {
				statsDialogLayout.setVisibility(View.GONE);
				statsState = StatsState.NOSTATS;
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (annotateMode == true) {
			if (annotateFileWidget.visible) {
				annotateFileWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
			} else if (annotateSharesWidget.visible) {
				annotateSharesWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
			} else if (optionsWidget.layoutIsVisible()) {
				optionsWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
				setMenuBarButtonListeners(0);
			} else {
				toggleAnnotateVisibility();
			}
		} else {
			if (addParticipantWidget.layoutIsVisible()) {
				addParticipantWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
			} else if (dtmfWidget.layoutIsVisible()) {
				dtmfWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_FLIP);
			} else if (displayStatistics == true) {
				app.DisableStatistics();
				displayStatistics = false;
				setStatisticsVisibility(displayStatistics);
			} else if (optionsWidget.layoutIsVisible()) {
				optionsWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
				setMenuBarButtonListeners(0);
			} else if (chatWidget != null && chatWidget.layoutIsVisible()) {
				chatWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
			} else if (attendeeListWidget.visible) {
				attendeeListWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
			} else {
				if (menuBarWidget.visible) {
					menuBarWidget.hide();
				} else {
					if (clickTimer != null && clickTimer.isExpired()) {
						Log.d(TAG, "onBackPressed: handling back!");
						app.leaveConference ();
						finish();
					} else {
						Log.d(TAG, "onBackPressed: ignoring back!");
					}
				}
			}
		}
	}
	
	/**
	 * With updateStatusText false only the button text changes and the stored status stays. The
	 * button is looked up in the waiting room on each call and skipped if absent.
	 */
	private void SetLectureModeStatus(String txt, boolean updateStatusText)
	{
		if (updateStatusText)
		{
			SetLectureStatusText(txt);
		}
		
		Button status_button = (Button) waitingRoomLayout.findViewById(R.id.status_button);

		if (status_button != null)
		{
			status_button.setText(txt);
		}
	}

	/**
	 * Shows txt for five seconds. Removing pending callbacks first means a second call within that
	 * window restarts the five seconds instead of queuing two restores.
	 */
	private void SetLectureModeStatusTmp(String txt)
	{		
		SetLectureModeStatus(txt, false);
		
		Button status_button = (Button) waitingRoomLayout.findViewById(R.id.status_button);

		if (status_button != null)
		{
			status_button.removeCallbacks(ClearTemporaryText);
			status_button.postDelayed(ClearTemporaryText, 5 * 1000);
		}
	}
	
    /**
     * Puts the stored status back without storing it again.
     */
    private Runnable ClearTemporaryText = new Runnable() {
		public void run() {
			SetLectureModeStatus(GetLectureStatusText(), false);
		}
	};

	// Handlers here

	private OnClickListener actionStopClickListener = new OnClickListener() {
		// Same exit as the stop case in onClick and the last branch of onBackPressed: tell the
		// application to leave, then finish.
		public void onClick(View v) {
			app.leaveConference();
			finish();
		}
	};

	private OnClickListener actionRaiseHandListener = new OnClickListener() {
		public void onClick(View v)
		{
			// The hand state flips locally right after asking the application, without waiting for
			// a reply. LECTURE_MODE_HAND_CLEARED later resets it to false.
			boolean NewHandStatus = !IsUiRaisedHand();
			
			app.LectureRaiseHand(NewHandStatus);
			
			SetUiRaisedHand(NewHandStatus);
			
			setActionIcons();
		}
	};

	private OnClickListener actionLectureStatus = new OnClickListener() {
		public void onClick(View v)
		{
			// Tapping the status button hides its whole row.
			LinearLayout layout = (LinearLayout)waitingRoomLayout.findViewById(R.id.status_button_layout);

			layout.setVisibility(View.GONE);
		}
	};

	private OnClickListener menubarDisabledClickListener = new OnClickListener() {
		// Installed on the other menu-bar buttons while a popup or options is open. A tap there
		// closes the popup and options and re-enables every button, instead of doing the button's
		// own action.
		public void onClick(View v) {
			if (curPopupMenu != null) {
				removeCurPopupMenu();
			}
			if (optionsWidget.layoutIsVisible() == true) {
				optionsWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
			}

			setMenuBarButtonListeners(0);
		}
	};

	// Timer and counters here
	private boolean windowHasFocus = true;
	/**
	 * Tap debounce state for UpdateTimeTask: a tick that sees taps sets hadTaps, and the following
	 * tick decides what they meant.
	 */
	private boolean hadTaps = false;
	private int prevTaps = 0;
	
	/**
	 * Set by ignoreNextTap. The next tick that sees taps discards them and clears this flag.
	 */
	private boolean ignoreTap = false;
	
	CustomProgress progress = null;

	// Selection of an entry in a popup menu
	private OnClickListener buttonClickListener = new OnClickListener() {
		// The row's tag is the SelectDevice bound by setupSelectEntry. After it is selected, the
		// popup closes, all buttons are re-enabled and the icons are redrawn for the new device.
		public void onClick(View v) {
			((SelectDevice) v.getTag()).select();
			removeCurPopupMenu();
			setMenuBarButtonListeners(0);
			setActionIcons();
		}
	};
	
	class UpdateTimeTask extends TimerTask {
		/**
		 * Runs every 250 ms on mbTimer's thread. updateVolume runs even without focus; everything
		 * after the focus check is skipped while another window has focus.
		 */
		public void run() {
			
			updateVolume (false);
			
			// check the focus
			if (windowHasFocus == false) {
				return;
			}
			if (displayStatistics == true) {
				sendMBMessage(MessageIDs.UPDATE_STATISTICS, 0);
			}
			// Each pending count posts one icon refresh and one state-icon refresh. The
			// INCALL_GUI_CHANGE_EVENT handler sets 2, so the icons are redrawn on the next two ticks,
			// about 250 ms and 500 ms later.
			if (generateGUIupdate > 0) {
				generateGUIupdate--;
				sendMBMessage(MessageIDs.UPDATE_MENU_BAR, 0);
				sendMBMessage(MessageIDs.UPDATE_STATUS_AREA, 0);
			}
			
			// Menubar handling for displaying menubar popups and timing them out.  Menubar timeout handling.
			ConferenceGUIElement curElement = getFirstGuiElement();
			
			// Only visible elements have their counter advanced; guiCiResetTimers and clearCounter
			// restart them.
			while (curElement != null) {
				if (curElement.layoutIsVisible()) {
					curElement.incrementSecCount();
				}
				curElement = getNextGuiElement(curElement.widgetType);
			}
			// When the chat element reports its counter has run out, it is hidden through message
			// HIDE_DIALOG, so the hide runs on the handler thread.
			if (chatWidget != null) {
				if (chatWidget.incrementSecCount()) {
					sendMBMessage(MessageIDs.HIDE_DIALOG, 0);
				}
			}

			//////////////////////////////
			// Tap handling
				
			// ignore the tap if requested
			if ((taps > 0) && (ignoreTap == true)) {
				Log.d(TAG, "PWCTAP: taps=" + taps + ", ignoreTap=true!");
				taps = 0;
				
				prevTaps = 0;
				ignoreTap = false;
				
				return;
			}
			// A single tap is acted on one tick late so that a double tap can be told apart.
			// Trace: one tap before tick N stores prevTaps 1 and sets hadTaps, and with no further
			// taps, tick N+1 toggles the menu bar. A second tap before N+1 makes prevTaps 2, and
			// the pair is dropped.
			if (hadTaps == true) {
				prevTaps += taps;
				Log.d(TAG, "PWCTAP: hadTaps true, prevTaps=" + prevTaps);
					
				if (prevTaps == 1) {
					// Hiding is refused while options, add-participant or the attendee list is
					// open. The FECC controls are shown again whenever FECC is active and they are
					// not on screen.
					if (menuBarWidget.layoutIsVisible()) {
						// make sure another item isn't up that needs it...
						if ((optionsWidget.layoutIsVisible() == false) &&
							(addParticipantWidget.layoutIsVisible() == false) &&
							(attendeeListWidget.layoutIsVisible() == false)){
							menuBarWidget.hide();
						}
					} else {
						menuBarWidget.show();
					}
					if (feccWidget.active && !feccWidget.layoutIsVisible()) feccWidget.show();
				}
				hadTaps = false;
				taps = 0;
				prevTaps = 0;
			} else if (taps > 0) {
				prevTaps = taps;
				taps = 0;
				hadTaps = true;
			}
		}
	};

	/**
	 * Fires on the stats timer's thread after 7000 ms. It only flags expiry; ACTION_UP does the
	 * toggling.
	 */
	class LongClickTask extends TimerTask {
		public void run() {
			statsTimerExpired = true;
			statsTimer.cancel();
			statsTimer = null;
		}
	}
	
	// Subroutines here
	private void ignoreNextTap() {
		ignoreTap = true;
	}
	
	/**
	 * Posts to message_handler, so work requested from the timer thread runs on the handler's
	 * thread. Message.obtain reuses pooled messages, and obj is left null.
	 */
	private void sendMBMessage(int message, int arg) {
		Message m = Message.obtain();
		m.setTarget(message_handler);
		m.what = message;
		m.arg1 = arg;
		m.sendToTarget();
	}


	/**
	 * Each button takes one of three states. With disabledID 0 it gets the normal background and
	 * onClick. The button matching disabledID is marked selected and still routed to onClick, so a
	 * second tap closes its popup. Any other button gets a transparent background and
	 * menubarDisabledClickListener. Buttons missing from the layout are skipped.
	 */
	private void setMenuBarButtonListener (int buttonID, int disabledID) {
		LinearLayout buttonLayout = (LinearLayout) findViewById(buttonID);
		
		if (buttonLayout == null) {
			return;
		}
		if (disabledID == 0) {
			buttonLayout.setSelected(false);
			buttonLayout.setOnClickListener (Conference.this);
			buttonLayout.setBackgroundResource(R.drawable.incall_menu_button_background);
		} else if (buttonID == disabledID){
			buttonLayout.setSelected(true);
			buttonLayout.setOnClickListener (Conference.this);
			buttonLayout.setBackgroundResource(R.drawable.incall_menu_button_background);
		} else {
			buttonLayout.setSelected(false);
			buttonLayout.setOnClickListener(menubarDisabledClickListener);
			Resources res = Conference.this.getResources();
			buttonLayout.setBackgroundColor (res.getColor (android.R.color.transparent));
		}
	}
	
	private void setMenuBarButtonListeners(int disabledID) {
		setMenuBarButtonListener(R.id.action_options, disabledID);
		setMenuBarButtonListener(R.id.action_video_dock, disabledID);
		setMenuBarButtonListener(R.id.action_application_dock, disabledID);
		setMenuBarButtonListener(R.id.action_camera, disabledID);
		setMenuBarButtonListener(R.id.action_mic, disabledID);
		setMenuBarButtonListener(R.id.action_volume, disabledID);
	}

	
	/**
	 * Annotate mode is left first; setActionIcons logs an error if both modes are on. Without a
	 * presenter the header shows and the status reads waiting_to_begin; with one, the header hides
	 * and the status reads on_lecture_mode. Either text is stored.
	 */
	private void SwitchToLectureModeListener(boolean Presenter_Available) {
		
		if (annotateMode)
		{
			toggleAnnotateVisibility();
		}
		
		waitingRoomLayout.setVisibility(View.VISIBLE);
		
		if (null != waitingRoomLayout.findViewById(R.id.status_button))
		{
			waitingRoomLayout.findViewById(R.id.status_button).setOnClickListener(actionLectureStatus);
		}
		
		LinearLayout header_layout = (LinearLayout)waitingRoomLayout.findViewById(R.id.header_waiting_layout);

		if (!Presenter_Available)
		{
			header_layout.setVisibility(View.VISIBLE);
			
			SetLectureModeStatus(getString(R.string.lecture_waiting_to_begin), true);
		}
		else
		{
			header_layout.setVisibility(View.GONE);
			
			SetLectureModeStatus(getString(R.string.lecture_on_lecture_mode), true);
		}
	}

	private void SwitchToNonListernerMode() {
		waitingRoomLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Recomputes every menu-bar icon and button visibility from current state, so callers simply
	 * call it after any change. Server-side mutes win: a camera or mic muted by the server shows
	 * the disabled icon, and its button is disabled as well.
	 */
	public void setActionIcons() {

		// Camera icon
		if (cameraButton != null) {
			boolean videoMutedServer = app.GetVideoMutedServer();
			if (cameraStarted == true && videoMutedServer == false) {
				if (DeviceInfo.usingFrontCamera() == true) {
					cameraButton.setImageResource(R.drawable.ic_conference_front_camera);
				} else {
					cameraButton.setImageResource(R.drawable.ic_conference_back_camera);
				}
			} else {
				cameraButton.setImageResource(R.drawable.camera_disabled_icon);
				cameraButton.setEnabled(videoMutedServer == false);
			}
		}

		// Microphone icon
		if (micButton != null) {
			// For listeners, the mic state also drives the status. Unmuted shows the unmuted text;
			// muted calls SwitchToLectureModeListener, which resets the waiting-room panel and
			// status text.
			boolean microphoneMutedServer = app.LmiAndroidJniGetMicrophoneMutedServer();
			if (microphoneStarted == true && microphoneMutedServer == false) {
				micButton.setImageResource(R.drawable.ic_conference_mic_on);
				
				if (IsLectureModeListener())
				{
					SetLectureModeStatus(getString(R.string.lecture_unmuted), true);						
				}
			} else {
				micButton.setImageResource(R.drawable.microphone_disabled);
				micButton.setEnabled(microphoneMutedServer == false);
				
				if (IsLectureModeListener())
				{
					SwitchToLectureModeListener(IsLecturePresenterAvailable());						
				}
			}
		}

		// Speaker icon
		if (speakerStarted) {
			// Picks the icon of the active audio device. If several report active the last one
			// wins, and if none does, the previous icon stays.
			for (SelectDevice curSelect : selectAudio) {
				if (curSelect.getActive()) {
					speakerButton.setImageResource(curSelect.getIconResourceID(false));
				}
			}
		} else {
			speakerButton.setImageResource(R.drawable.audio_mute);
		}
		
		if (IsLectureModeListener()) {
			lectureLayout.setVisibility(View.VISIBLE);
			lectureButton.setVisibility(View.VISIBLE);
			if (IsUiRaisedHand()) {
				lectureButton.setImageResource(R.drawable.ic_conference_raised_hand);
			} else {
				lectureButton.setImageResource(R.drawable.ic_conference_cleared_hand);
			}
			if (!IsLecturePresenterAvailable()) {
				lectureButton.setVisibility(View.GONE);				
			}
		} else {
			lectureLayout.setVisibility(View.GONE);				
			lectureButton.setVisibility(View.GONE);			
		}
		// Hide/Show appropriate buttons
		if(annotateMode)
		{
			// In annotate mode the annotate button stays, its controls follow the flags set by the
			// slate, and both docks are hidden.
			if (IsLectureModeListener())
			{
				Log.e(TAG, "lecture mode on but we are in annotate mode");
			}
			annotateLayout.setVisibility(View.VISIBLE);
		
			annotateUndoLayout.setEnabled(annotateUndoVisible);
			annotateControlLayout.setEnabled(annotateStartVisible);
			annotateExportLayout.setEnabled(annotateEmailVisible);
			videoDock.setVisibility(View.GONE);
			applicationDock.setVisibility(View.GONE);
		}
		else
		{
			// Video Dock
			if (isVideoDockDisplayable () && !IsLectureModeListener()) {
				// Dock icons take the hide or show image from the dock's current state and get the
				// dock count painted on by writeOnDrawable. Lecture listeners never see the video
				// dock.
				ImageView vIcon = (ImageView) findViewById(R.id.action_video_dock_icon);
				BitmapDrawable bd = writeOnDrawable (app.LmiAndroidJniGetVideoDockVisibility() ? R.drawable.ic_conference_video_dock_hide : R.drawable.ic_conference_video_dock_show, 
													 app.LmiAndroidJniGetVideoDockCount());
				if (null != bd)
					vIcon.setImageDrawable(bd);
				videoDock.setVisibility(View.VISIBLE);
			} else {
				videoDock.setVisibility(View.GONE);
			}

			// Application dock
			if (isApplicationDockDisplayable()) {
				ImageView aIcon = (ImageView) findViewById(R.id.action_application_dock_icon);
				BitmapDrawable bd = writeOnDrawable (app.LmiAndroidJniGetApplicationDockVisibility() ? R.drawable.ic_conference_application_dock_hide : R.drawable.ic_conference_application_dock_show, 
													 app.LmiAndroidJniGetApplicationDockCount());
				if (null != bd)
					aIcon.setImageDrawable(bd);				
				applicationDock.setVisibility(View.VISIBLE);
			} else {
				applicationDock.setVisibility(View.GONE);
			}

			// Annotation (slate)

			if (SlateInstance.supportsSlate(this) == true && !IsLectureModeListener()) {
				// The annotate button appears only where the slate is supported, and never for
				// lecture listeners.
				annotateLayout.setVisibility(View.VISIBLE);
			} else {
				annotateLayout.setVisibility(View.GONE);
			}

			// Annotation Controls
			annotateStartLayout.setVisibility(View.GONE);
			annotateEmailLayout.setVisibility(View.GONE);
		}
		if (menuBarWidget != null) {

			menuBarWidget.updateWidth();
		}
	}

	/**
	 * Each status icon mirrors one application flag: recording, webcast, or secure connection.
	 */
	private void setStateIcons() {
		if (recordingIcon != null) {
			if (app.GetConferenceRecording()) {
				recordingIcon.setVisibility(View.VISIBLE);
			} else {
				recordingIcon.setVisibility(View.GONE);
			}
		}
		
		if (webcastIcon != null) {
			if (app.GetConferenceWebcast()) {
				webcastIcon.setVisibility(View.VISIBLE);
			} else {
				webcastIcon.setVisibility(View.GONE);
			}
		}
		
		if (secureIcon != null) {
			if (app.LmiAndroidJniIsSecureConnection()) {
				secureIcon.setVisibility(View.VISIBLE);
			} else {
				secureIcon.setVisibility(View.GONE);
			}
		}
	}

	
	// Called on OnClick button here
	public void onClick(View v) {
		// restoreMode is ANIMTYPE_IMMEDIATE only for the stop button. It is passed to every element
		// this click closes.
		boolean restoreDTMF = false;
		
		int restoreMode = ConferenceGUIElement.ANIMTYPE_NORMAL;
		
		boolean stopping = (v.getId() == R.id.action_stop);
		
		if (stopping) {
			restoreMode = ConferenceGUIElement.ANIMTYPE_IMMEDIATE;
		}
				
		
		// While options is open, every click here is dropped before any other element is touched.
		if (optionsWidget.layoutIsVisible()) {
			// don't handle onClick() for this...
			return; 
		}
		
		// Add-participant, the attendee list and both annotation lists are closed before the click
		// acts; the stop button closes them immediately.
		if (addParticipantWidget.layoutIsVisible()) {
			addParticipantWidget.setVisibility(false, restoreMode);
		}
		if (attendeeListWidget.layoutIsVisible()) {
			attendeeListWidget.setVisibility(false, restoreMode);
		}
		if (annotateFileWidget.layoutIsVisible()) {
			annotateFileWidget.setVisibility(false, restoreMode);
		}
		if (annotateSharesWidget.layoutIsVisible()) {
			annotateSharesWidget.setVisibility(false, restoreMode);
		}
		
		if (dtmfWidget.layoutIsVisible()) {
			restoreDTMF = true;
			
			// When moving from DTMF to options, DTMF closes with the flip animation and options opens
			// with it too.
			if (v.getId() == R.id.action_options) {
				dtmfWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_FLIP);
			} else {
				dtmfWidget.setVisibility(false, restoreMode);
			}
		}

		// An open popup makes this click only close it; the button's own action needs a second
		// click.
		if (curPopupMenu != null) {
			removeCurPopupMenu();
			setMenuBarButtonListeners(0);
			return;
		}
		
		// Every button except stop first brings back the menu bar if it was hidden.
		if (!(menuBarWidget.visible) && !(stopping)) {
			// make sure the menubar is visible if it's not..
			makeMenuBarVisible(true);
		}
		
		switch (v.getId()) {
			case R.id.action_stop: {
				app.leaveConference();
				finish();
	
				break;
			}
			case R.id.action_camera: {
				// A camera muted by the server ignores the click, matching the disabled icon from
				// setActionIcons.
				boolean videoMutedServer = app.GetVideoMutedServer();
				if (videoMutedServer == true) {
					break;
				}
	
				// When the layout lacks incallMenuLayout, the camera is toggled directly from the
				// device checks below instead of through a popup.
				if (incallMenuLayout != null) {
					curPopupMenu = new CameraMenuPopup();
	
					curPopupMenu.setup();
					curPopupMenu.setVisibility(true);
					setMenuBarButtonListeners(R.id.action_camera);
				} else {
					if (cameraStarted) {
						if (DeviceInfo.hasFrontFacingCamera() && DeviceInfo.usingFrontCamera()
								&& DeviceInfo.hasBackFacingCamera()) {
							switchCamera(false);
						} else {
							cameraStarted = false;
							setPreviewMode(ConferencePreferences.PREVIEW_NONE, false);
							app.LmiAndroidJniMuteCamera(true);
						}
					} else {
						if (DeviceInfo.hasFrontFacingCamera()) {
							app.LmiAndroidJniMuteCamera(false);
	
							setPreviewMode(getPreviewMode(), false);
	
							switchCamera(true);
							cameraStarted = true;
						} else if (DeviceInfo.hasBackFacingCamera()) {
							app.LmiAndroidJniMuteCamera(false);
	
							setPreviewMode(getPreviewMode(), false);
	
							switchCamera(false);
							cameraStarted = true;
						}
					}
				}
				setActionIcons();
				break;
			}
			case R.id.action_mic: {
				// The mic toggles locally and in the native layer together; a mute from the server
				// blocks the click.
				boolean microphoneMutedServer = app.LmiAndroidJniGetMicrophoneMutedServer();
				if (microphoneMutedServer == false) {
					if (microphoneStarted) {
						microphoneStarted = false;
						app.LmiAndroidJniMuteMicrophone(true);
					} else {
						microphoneStarted = true;
						app.LmiAndroidJniMuteMicrophone(false);
					}	
	
					// Update image
					setActionIcons();
				}
				break;
			}
			case R.id.action_volume: {
				if (incallMenuLayout != null) {
					curPopupMenu = new AudioMenuPopup();
	
					curPopupMenu.setup();
					curPopupMenu.setVisibility(true);
					setMenuBarButtonListeners(R.id.action_volume);
				} else {
					if (speakerStarted) {
						speakerStarted = false;
						app.LmiAndroidJniMuteSpeaker(true);
					} else {
						speakerStarted = true;
						app.LmiAndroidJniMuteSpeaker(false);
					}
				}
				// Update image
				setActionIcons();
				
				break;
			}
			case R.id.action_video_dock: {
				// Toggling either dock also hides the menu bar.
				app.LmiAndroidJniToggleVideoDock();
				makeMenuBarVisible(false);
				break;
			}
			case R.id.action_application_dock: {
				app.LmiAndroidJniToggleApplicationDock();
				makeMenuBarVisible(false);
				break;
			}
			case R.id.action_options: {
				if (restoreDTMF) {
					optionsWidget.setVisibility(true, ConferenceGUIElement.ANIMTYPE_FLIP);
				} else {
					optionsWidget.setVisibility(true, ConferenceGUIElement.ANIMTYPE_NORMAL);
				}
				setMenuBarButtonListeners(R.id.action_options);
				break;
			}
	
			case R.id.annotate_action_files: {
				annotateFileWidget.setVisibility(true, ConferenceGUIElement.ANIMTYPE_NORMAL);
				break;
			}
			case R.id.annotate_action_shares: {
				annotateSharesWidget.setVisibility(true, ConferenceGUIElement.ANIMTYPE_NORMAL);
				break;
			}
			case R.id.action_annotate: {
				toggleAnnotateVisibility();
				break;
			}
			// Unknown ids return before guiCiResetTimers, so only handled clicks restart element
			// timeouts.
			default:
				return;
		}
		
		guiCiResetTimers();		
	}

	

	public void simulateScreenTap() {
		simulateScreenTap(true);
	}
	
	/**
	 * Tapping while the bar is shown closes, in order, options, the popup, or the bar itself. The
	 * bar stays if a visible dependent has timeout DO_NOT_TIMEOUT. callSuper false skips the
	 * base-class tap handling when the bar is shown.
	 */
	public void simulateScreenTap(boolean callSuper) {
		boolean skipHiding = false;
		
		if (menuBarWidget.visible) {
			if (optionsWidget.visible) {
				optionsWidget.hide();
			} else {
				if (curPopupMenu != null) {
					removeCurPopupMenu ();
					setMenuBarButtonListeners(0);
				} else {
					// keep the menu bar while a dependent without timeout is visible
					List<Integer> dependentList = getVisibleGuiDependents(menuBarWidget.widgetType);
					
					for (Integer curDep : dependentList) {
						ConferenceGUIElement depWidget = getGuiElement(curDep);
						if ((depWidget != null) && (depWidget.getTimeout() == ConferenceGUIElement.DO_NOT_TIMEOUT)) {
							skipHiding = true;
						}
					}
					if (skipHiding == false) {
						menuBarWidget.hide();
					}
				}
			}
		} else {
			menuBarWidget.show();
			if (callSuper == true) {
				super.simulateScreenTap();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown: keyCode=" + keyCode + ", event=" + event.toString());
		
		// The hardware menu key acts like a screen tap and is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			simulateScreenTap();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyUp: keyCode=" + keyCode + ", event=" + event.toString());
		
		// The headset hook button is forwarded to the audio selection server and consumed, even
		// when app is null.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			Log.d(TAG, "Received KEYCODE_HEADSETHOOK");
			if (app != null) {
				app.sendAudioServerMessage(MessageIDs.AUDIOEVENT_HEADSETBUTTON, null, AudioSelectionServer.HEADSETBUTTON_HEADSETHOOK, AudioSelectionServer.SELECT_HEADSET);
			}
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Update the menu bar for gui changes
		if (menuBarWidget != null) {

			menuBarWidget.updateWidth();
		}
		
		// Read by UpdateTimeTask, which pauses tap handling, statistics and timeouts while this is
		// false.
		windowHasFocus = hasFocus;
		Log.d(TAG, "onWindowFocusChanged = " + hasFocus);
	}


	// Main menu misc
	private void makeMenuBarVisible(boolean inputMakeVisible) {
		// Showing always resets the button listeners, redraws icons and clears the bar's timeout,
		// even when the bar is already up. The bar itself opens only while the FECC controls are
		// off screen. Camera, mic and speaker buttons are hidden during call-on-hold.
		if (menuBarWidget == null) {
			return;
		}
		
		if (inputMakeVisible == false) {
			if (menuBarWidget.visible) {
				// On Amazon devices the full-screen flag set in onCreate is never toggled.
				// Elsewhere, the flag is added while the bar is hidden and cleared while it is
				// shown.
				if (amazonNeedFullScreen == false) {
					Window w = getWindow();
					w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				menuBarWidget.visible = false;
				
				// A popup still open when the bar hides is hidden with it, but curPopupMenu is
				// kept.
				if (getSubMenusVisibility() == true) {
					setSubMenusVisibility(false);
				}
				// Hide the menu bar
				menuBarWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
			}
		} else {
			setMenuBarButtonListeners(0);
			setActionIcons();
			
			if (menuBarWidget.visible == false) {
				if (menuBarCanDisplay() == false) {
					return;
				}
				// The window leaves full screen while the bar shows, except on Amazon devices or
				// when a visible element has needsFullScreen.
				if ((amazonNeedFullScreen == false) && (anyVisibleNeedFullScreenGuiDependents() == false)) {
					Window w = getWindow();  
					w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
				}
				menuBarWidget.visible = true;
				int buttonVisibility = (callOnHold == true) ? View.GONE : View.VISIBLE;
								
				if (cameraLayout != null) {
					cameraLayout.setVisibility(buttonVisibility);
				}
				if (micLayout != null) {
					micLayout.setVisibility(buttonVisibility);
				}
				
				speakerLayout.setVisibility(buttonVisibility);
				
				menuBarWidget.setVisibility(true, ConferenceGUIElement.ANIMTYPE_NORMAL);

			}
			menuBarWidget.clearCounter();
		}
	}

	/**
	 * The bar stays closed while the FECC controls are on screen.
	 */
	private boolean menuBarCanDisplay() {
		if (feccWidget.layoutIsVisible() == false) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean getSubMenusVisibility() {
		return (curPopupMenu != null) && (curPopupMenu.getVisibility() != View.GONE);
	}

	private void setSubMenusVisibility(boolean visible) {
		if (curPopupMenu != null) {
			curPopupMenu.setVisibility(visible);
		}
	}

	/**
	 * The video dock shows only with FECC inactive and at least one docked video; the answer is
	 * false while feccWidget or app is missing.
	 */
	private boolean isVideoDockDisplayable() {
		return ((feccWidget != null) && (feccWidget.active == false)) && (app != null)
				&& (app.LmiAndroidJniGetVideoDockCount() != 0);
	}

	/**
	 * Same test for the application dock, except that it answers true when feccWidget or app is
	 * missing.
	 */
	private boolean isApplicationDockDisplayable() {
		if ((feccWidget != null) && (app != null)) {
			return ((feccWidget.active == false) && (app.LmiAndroidJniGetApplicationDockCount() != 0));
		} else {
			return true;
		}
	}

	private int calcDocTextSize(String text, Paint paint, int height, int width) {
		Rect bounds = new Rect();
		boolean foundingGoodSize = false;
		int foundSize = 1;

		while (foundingGoodSize == false) {
			paint.setTextSize(foundSize);

			paint.getTextBounds(text, 0, text.length(), bounds);

			int testHeight = bounds.height();
			int testnWidth = bounds.width();

			foundSize++;
			if ((height <= testHeight) || (width <= testnWidth)) {
				foundingGoodSize = true;
			}
		}

		return foundSize - 1;
	}

	/**
	 * Decodes the icon and copies it to a mutable ARGB_8888 bitmap, since a Canvas can only draw
	 * on a mutable one. The count is drawn bold and white at 16 dp, centred on x = 30/128 of the
	 * width, with its baseline at 40/128 of the height. A 128 px icon gets x 30, y 40; a 96 px one
	 * gets x 22, y 30 after integer division.
	 */
	public BitmapDrawable writeOnDrawable(int drawableId, int count) {
		String text = String.valueOf(count);
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);
		Paint paint = new Paint();
		  
		paint.setStyle(Paint.Style.FILL);  
		paint.setColor(Color.WHITE);  
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);			
		
		Canvas canvas = new Canvas(bm);

		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		canvas.drawText(text, 30 * bm.getWidth() / 128, 40 * bm.getHeight() / 128, paint);  
		
		return new BitmapDrawable (getResources(), bm);  
	}
	
	/**
	 * Handlers are detached on every pause. Only when finishing does it stop the background
	 * service (unless ApplicationJni.normalActive is set), clear guestLinkActive, turn statistics
	 * off, remove the video view and run destroyImpl. A plain pause keeps all of that for
	 * onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause Begin");
		
		pauseHandler();
		
		if (isFinishing()) {
			if (app != null) {
				if (ApplicationJni.normalActive == false) {
					if (ServiceClient.isServiceRunning(this, MibevoClientService.SERVICE_NAME)) {
						ServiceClient svcClient = new ServiceClient(this, MibevoClientService.class,
								MibevoClientService.SERVICE_NAME);
						svcClient.doStopService();
					}
				}
				ApplicationJni.guestLinkActive = false;
				if (displayStatistics == true) {
					app.DisableStatistics();
					displayStatistics = false;
				}
			}
			removeLmiDeviceManagerView();
		}

		if (isFinishing()) {
	        Log.d(TAG, "calling destroyImpl()");
			destroyImpl ();
		}

		Log.d(TAG, "onPause End");
	}
	
	/**
	 * Counterpart of resumeHandler: attendee and slate messages stop reaching this activity while
	 * it is paused.
	 */
	public void pauseHandler() {

		app.setAttendeesHandler(null);
		app.stopAttendeeUpdates();
		app.setSlateHandler(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	
		Log.d(TAG, "onDestroy Begin");
		
        destroyImpl ();
		
		Log.d(TAG, "onDestroy End");
	}
	
	/**
	 * The slate is destroyed first, then each GUI element that exists is destroyed and set to
	 * null.
	 */
	private void destroyImpl () {
		if (destroyProcessed) {
			return;
		}

		destroyProcessed = true;

		_slateInstance.doDestroy();

		if (menuBarWidget != null) {
			menuBarWidget.destroy();
			menuBarWidget = null;
		}
		if (feccWidget != null) {
			feccWidget.destroy();
			feccWidget = null;
		}
		if (dtmfWidget != null) {
			dtmfWidget.destroy();
			dtmfWidget = null;
		}
		if (optionsWidget != null) {
			optionsWidget.destroy();
			optionsWidget = null;
		}
		if (addParticipantWidget != null) {
			addParticipantWidget.destroy();
			addParticipantWidget = null;
		}
		if (attendeeListWidget != null) {
			attendeeListWidget.destroy();
			attendeeListWidget = null;
		}
		if (annotateFileWidget != null) {
			annotateFileWidget.destroy();
			annotateFileWidget = null;
		}
		if (annotateSharesWidget != null) {
			annotateSharesWidget.destroy();
			annotateSharesWidget = null;
		}
		
		Log.d(TAG, "destroyImpl Begin");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// clickTimer restarts on every resume, so back can't leave the call until it has expired
		// again.
		clickTimer.reset();
		resumeHandler();
	}
	
	/**
	 * Reattaches the attendee and slate handlers and restarts attendee updates. Backgrounding,
	 * allowed earlier for the meeting URL, is switched off again here.
	 */
	public void resumeHandler() {

		app.setAttendeesHandler(message_handler);
		app.startAttendeeUpdates();
		app.setSlateHandler(_slateInstance._msgHandler);

		app.setTemporaryBackgroundingAllowed(false);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged called");
		
		// Only visible elements are told about the new orientation.
		sendOrientationChangeToGuiElements();
	}

	
	@Override
	public void setInvitedList(PortalEntity[] invitedListEntities) {
		// The reference is kept, and it is pushed to the attendee list once that element exists.
		this.invitedList = invitedListEntities;
		
		// update the invitees in the attendee list
		if (attendeeListWidget != null) {
			attendeeListWidget.updateInviteeList (this.invitedList);
		}
	}

	public PortalEntity[] getInvitedList() {
		return this.invitedList;
	}
	
	public void removeInvitedListEntry(PortalEntity entity) {
		// nothing needed here
	}
	

	

	@Override
	public void closeAddParticipantDialog(boolean backOnly) {
		// backOnly steps the add-participant element back one screen; false closes it.
		if (backOnly) {
			addParticipantWidget.goBack();
		} else {
			addParticipantWidget.close();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)  
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// A StopConference extra makes the activity leave the call and finish when app is set, and
		// nothing else in the intent is read. Otherwise, an INTENT_MESSAGE text is shown in a
		// non-cancelable dialog with an OK button, titled with the portal message title unless the
		// bundle holds a header.
		boolean stopConference = intent.getBooleanExtra("StopConference", false);
		
		if (stopConference == true) {
			if (app != null) {
				app.leaveConference();
				finish();
			}
			return;
		}		
	    
	    if (message_handler != null){
		
		    String message = intent.getStringExtra(INTENT_MESSAGE);
		    
		    if (message != null) {
		    	Bundle extras = new Bundle();
				
			    extras.putString("message", message);
			    
				showDialog(MessageIDs.MESSAGE_WITH_TITLE, extras);
			    
				String header = getString(R.string.portaldialog_messagetitle);
				
				if (extras.containsKey("header")) {
					header = extras.getString("header");
				}
		        
		        String msg = extras.getString("message");
		        
				CustomDialog dialog = new CustomDialog(this,header);
		        dialog.setMessage(msg);
		        dialog.setIcon(R.drawable.mibevo_dialog);
		        dialog.setCancelable(false);
		        dialog.setPositiveButton(getString(R.string.general_ok_button), null);
		        dialog.show();
		    }		    		    
	    }
	}
	
	
	// ******************************************************************************************
	// ** Dialog creation **
	// ******************************************************************************************
	@Override
	protected Dialog onCreateDialog(int id, Bundle arg) {
		Log.d(TAG, "onCreateDialog id=" + id);
		
		// Only DIALOG_CALLONHOLD is built here, as a full-window dialog that can't be cancelled;
		// any other id returns null.
		switch (id) {
			case MessageIDs.DIALOG_CALLONHOLD: {
				Dialog onHoldDialog = new ConferenceOnHoldDialog(this, R.style.ConferenceMessageDialog);
				onHoldDialog.setContentView(R.layout.conference_dialog);
				
				onHoldDialog.setCancelable(false);
				
				return onHoldDialog;
			}
		}
		
		return null;
	}
	
	/**
	 * Covers the whole window but hands each touch to bcView first, so the video view below keeps
	 * receiving gestures. Touches that bcView doesn't consume go to the dialog.
	 */
	public class ConferenceOnHoldDialog extends Dialog {
		public ConferenceOnHoldDialog(Context context, int theme) {
			super (context, theme);
		}
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			this.getWindow().setLayout (WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		}

		public boolean dispatchTouchEvent (MotionEvent touch) {
			if ((bcView != null) && (bcView.onTouchEvent(touch))) {
				return true;
			} else {
				return super.dispatchTouchEvent (touch);
			}
		}
	}
	
	/**
	 * Start sequence: the enable dialog shows, a 2 s wait follows, then the dialog closes and the
	 * FECC controls appear with active set. Stop sequence: active is cleared, the controls are
	 * hidden and the disable dialog shows, then after 2 s it closes. The wait runs on the worker
	 * thread, and all view changes happen in onProgressUpdate on the UI thread.
	 */
	class FeccStartStop extends AsyncTask<Boolean, Integer, Boolean> {
		private final int PROGRESS_SHOW_FECCENABLE_DIALOG = 1;
		private final int PROGRESS_SHOW_CAMERA_CONTROLS = 2;
		private final int PROGRESS_SHOW_FECC_DISABLE_DIALOG = 3;
		private final int PROGRESS_DONE = 4;

		protected void onPreExecute() {
			
		}
		protected Boolean doInBackground(Boolean... isStart) {
			Boolean start = isStart[0];
			
			if (start) {
				publishProgress(PROGRESS_SHOW_FECCENABLE_DIALOG);
			} else {
				publishProgress (PROGRESS_SHOW_FECC_DISABLE_DIALOG);
			}
			
			// An interrupted sleep still goes on to the second step.
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				// nothing...
			}
			
			if (start) {
				publishProgress(PROGRESS_SHOW_CAMERA_CONTROLS);
			} else {
				publishProgress (PROGRESS_DONE);
			}
			
			return start;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
				case PROGRESS_SHOW_FECCENABLE_DIALOG: 
					makeMenuBarVisible(false);
					showFECCProgress(MessageIDs.DIALOGID_FECCENABLE);
					break;
				case PROGRESS_SHOW_CAMERA_CONTROLS: 
					dismissFECCProgress();
					feccWidget.setVisibility(true, ConferenceGUIElement.ANIMTYPE_NORMAL);
					// With active true, both docks stay hidden and UpdateTimeTask shows the
					// controls again on a single tap.
					feccWidget.active = true;

					break;
				case PROGRESS_SHOW_FECC_DISABLE_DIALOG:
					feccWidget.active = false;
					feccWidget.setVisibility(false, ConferenceGUIElement.ANIMTYPE_NORMAL);
					showFECCProgress(MessageIDs.DIALOGID_FECCDISABLE);
					break;
				
				case PROGRESS_DONE: {
					dismissFECCProgress();
					break;
				}
			}
		}
		protected void onPostExecute(Boolean start) {
			
		}
		protected void onCancelled() {
			
		}
	}

	// DIALOGID_FECCENABLE = FECC start, anything else = FECC stop
	protected void showFECCProgress(int state) {
		int newFeccMessage=R.string.conference_fecc_enable;

		if (state == MessageIDs.DIALOGID_FECCENABLE) {
			newFeccMessage = R.string.conference_fecc_enable;
		} else {
			newFeccMessage = R.string.conference_fecc_disable;
		}
		
		// Each call replaces progress with a new dialog, so dismissFECCProgress closes only the
		// latest one.
		progress=new CustomProgress(this,newFeccMessage);
		progress.setCancelable(true);
		progress.show();
	}
	
	protected void dismissFECCProgress(){
		if(progress!=null)
			progress.dismiss();
	}
	
	/**
	 * Hides the popup area even when no popup is set, then clears the popup's row bindings and
	 * drops it.
	 */
	private void removeCurPopupMenu() {
		incallMenuLayout.setVisibility(View.GONE);
		if (curPopupMenu != null) {
			curPopupMenu.setVisibility(false);
			curPopupMenu.clear();
			curPopupMenu = null;
		}
	}

	private void setupGUIElement(ConferenceGUIElement guiElement) {
		guiElement.setMessageHandler(message_handler);
		guiElement.setControlInterface(this);
	}
	
	// Widget ids run from 1 (menu bar) to 10 (annotation share list)
	private ConferenceGUIElement getGuiElement (int id) {
		switch (id) {
			case ConferenceGUIElement.MENUBAR_WIDGET:
				return menuBarWidget;
			case ConferenceGUIElement.FECC_WIDGET:
				return feccWidget;
			case ConferenceGUIElement.OPTIONS_WIDGET:
				return optionsWidget;
			case ConferenceGUIElement.ADDPARTICIPANT_WIDGET:
				return addParticipantWidget;
			case ConferenceGUIElement.DTMF_WIDGET:
				return dtmfWidget;
			case ConferenceGUIElement.ANNOTATE_FILELIST_WIDGET:
				return annotateFileWidget;
			case ConferenceGUIElement.ANNOTATE_SHARESLIST_WIDGET:
				return annotateSharesWidget;
			case ConferenceGUIElement.ATTENDEESLIST_WIDGET:
				return attendeeListWidget;
			case ConferenceGUIElement.CHAT_WIDGET:
				return chatWidget;
			default:
				return null;
		}
	}
	
	private ConferenceGUIElement getFirstGuiElement() {
		return getNextGuiElement (ConferenceGUIElement.UNKNOWN_WIDGET);
	}
	
	/**
	 * Walks ids upward from id+1 to MAX_GUI_WIDGET and skips nulls. Callers continue from
	 * curElement.widgetType, so each element's widgetType must equal the id it is mapped to above.
	 * A smaller widgetType would revisit elements without end, and a larger one would skip some.
	 */
	private ConferenceGUIElement getNextGuiElement (int id) {
		for (int curId = id + 1; curId <= ConferenceGUIElement.MAX_GUI_WIDGET; ++curId) {
			ConferenceGUIElement guiElement = getGuiElement(curId);
			if (guiElement != null) {
				return guiElement;
			}
		}
		return null;
	}
	
	/**
	 * Collects the ids of visible elements whose getDependent equals id. The list is never null
	 * and is empty when nothing matches.
	 */
	List<Integer> getVisibleGuiDependents (int id) {
		List<Integer> dependentList = new ArrayList<Integer>();
		ConferenceGUIElement curElement = getFirstGuiElement();
		
		while (curElement != null) {
			if ((curElement.layoutIsVisible()) && (curElement.getDependent() == id)) {
				dependentList.add(curElement.widgetType);
			}
			curElement = getNextGuiElement(curElement.widgetType);
		}
		
		return dependentList;
	}
	
	/**
	 * True when any visible element has needsFullScreen; makeMenuBarVisible then keeps the window
	 * full screen.
	 */
	private boolean anyVisibleNeedFullScreenGuiDependents() {
		ConferenceGUIElement curElement = getFirstGuiElement();
		
		while (curElement != null) {
			if ((curElement.layoutIsVisible()) && (curElement.needsFullScreen)) {
				return true;
			}
			
			curElement = getNextGuiElement(curElement.widgetType);
		}
		
		return false;
	}
	
	private void sendOrientationChangeToGuiElements() {
		ConferenceGUIElement curElement = getFirstGuiElement();
		
		while (curElement != null) {
			if (curElement.layoutIsVisible()) {
				curElement.orientationChanged();
			}

			curElement = getNextGuiElement(curElement.widgetType);
		}
	}
	
	// GuiControlInterface methods
	@Override
	public void guiCiResetTimers() {
		// Restarts the counter of each visible element; onClick calls this after each handled
		// button.
		ConferenceGUIElement curElement = getFirstGuiElement();
		
		while (curElement != null) {
			if (curElement.layoutIsVisible()) {
				curElement.clearCounter();
			}

			curElement = getNextGuiElement(curElement.widgetType);
		}
	}
	
	@Override
	public boolean guiCiElementExists (int elementId) {
		return getGuiElement(elementId) != null;
	}

	@Override
	public void guiCiShow (int elementId) {
		ConferenceGUIElement tmpElement = getGuiElement(elementId);
		
		if (tmpElement != null) {
			tmpElement.show();
		}
	}
	
	@Override
	public void guiCiHide (int elementId) {
		ConferenceGUIElement tmpElement = getGuiElement(elementId);
		
		if (tmpElement != null) {
			tmpElement.hide();
		}
	}
	
	@Override
	public boolean guiCiLayoutIsVisible(int elementId) {
		ConferenceGUIElement tmpElement = getGuiElement(elementId);
		
		if (tmpElement != null) {
			return tmpElement.layoutIsVisible();
		} else {
			return false;
		}
	}
	
	@Override
	public boolean guiCiSetVisibility(int elementId, boolean visible, int restoreLevel) {
		// Returns false only when no element has that id.
		ConferenceGUIElement tmpElement = getGuiElement(elementId);
		
		if (tmpElement != null) {
			tmpElement.setVisibility(visible, restoreLevel);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean guiCiSetVisibleList (int[] ids, int restoreLevel) {
		// Makes the listed ids exactly the visible set: listed hidden elements are shown and
		// unlisted visible ones hidden, the menu bar included. For example, ids holding only
		// OPTIONS_WIDGET open options and close everything else; null or empty ids hide every
		// element.
		ConferenceGUIElement curElement = getFirstGuiElement();
		
		while (curElement != null) {
			boolean found = false;
			if (ids != null) {
				for (int cur = 0; cur < ids.length; ++cur) {
					if (curElement.widgetType == ids[cur]) {
						found = true;
						break;
					}
				}
			}
			if (found && (curElement.layoutIsVisible() == false)) {
				curElement.setVisibility(true, restoreLevel);
			} else if ((found == false) && (curElement.layoutIsVisible())) {
				curElement.setVisibility(false, restoreLevel);
			}

			curElement = getNextGuiElement(curElement.widgetType);
		}
		
		return true;
	}

	@Override
	public boolean guiCiSetMenuBarButtonListeners(int disabledID) {
		setMenuBarButtonListeners(disabledID);
		return false;
	}

	@Override
	public ConferenceGUIElement guiCiGetElement(int elementId) {
		return getGuiElement(elementId);
	}

	@Override
	public boolean guiCiAnyDependents(int parent) {
		// True when at least one visible element names parent as its dependent.
		List<Integer> dependentList = getVisibleGuiDependents(parent);
		
		if (dependentList != null) {
			if (dependentList.size() != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean guiCiAnyNoTimeoutDependents(int parent) {
		// True when a visible dependent of parent has DO_NOT_TIMEOUT, the same test
		// simulateScreenTap uses to keep the bar.
		List<Integer> dependentList = getVisibleGuiDependents(parent);
		
		if (dependentList != null) {
			for (Integer curDep : dependentList) {
				ConferenceGUIElement depWidget = getGuiElement(curDep);
				if ((depWidget != null) && (depWidget.getTimeout() == ConferenceGUIElement.DO_NOT_TIMEOUT)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Records the launch in the static launchedByApp, which onCreate keeps unless the intent
	 * carries LaunchByApp. CLEAR_TOP removes activities above an existing Conference in the task.
	 */
	public static void start(Context context) {
		Log.d(TAG, "Conference.start Begin");
		launchedByApp = true;
		Intent startIntent = new Intent(context, Conference.class);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(startIntent);
		Log.d(TAG, "Conference.start End");
	}

	// ******************************************************************************************
	// *********************** POPUP inner classes here ***********************
	private class MenuPopupEntry {
		
		/**
		 * Binds one SelectDevice to one popup row. The row carries the device as its tag for
		 * buttonClickListener and shows its icon, name and device name; the description hides when
		 * there is no device name, and the whole row hides when the device is unavailable. Both
		 * popups reuse the same four row ids, so each setup rebinds them.
		 */
		protected void setupSelectEntry(SelectDevice selectDevice, int layoutID, int imageID, int nameID, int descID) {
			selectDevice.layout = (LinearLayout) findViewById(layoutID);
			selectDevice.layout.setOnClickListener(buttonClickListener);
			selectDevice.layout.setTag(selectDevice);

			ImageView selectImage = (ImageView) findViewById(imageID);
			
			selectImage.setImageResource(selectDevice.getIconResourceID(false));
			
			TextView selectName = (TextView) findViewById(nameID);
			
			selectName.setText(selectDevice.toString());

			TextView selectDesc = (TextView) findViewById(descID);
			
			String descText = selectDevice.getDeviceName();
			if (descText != null) {
				selectDesc.setText(descText);
				selectDesc.setVisibility(View.VISIBLE);
			} else {
				selectDesc.setVisibility(View.GONE);
			}

			selectDevice.layout.setVisibility(selectDevice.isAvailable() ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * All popups share incallMenuLayout, so showing or hiding one shows or hides the shared
		 * area.
		 */
		protected void setVisibility(boolean visible) {
			if (visible) {
				incallMenuLayout.setVisibility(View.VISIBLE);
			} else {
				incallMenuLayout.setVisibility(View.GONE);
			}
		}
		
		protected int getVisibility() {
			return incallMenuLayout.getVisibility();
		}
		
		public void setup() {
			
		}
		
		public void clear() {

		}
	}
	
	private class CameraMenuPopup extends MenuPopupEntry {
		public CameraMenuPopup() {
			
		}
		
		/**
		 * The front camera takes the top row when present; the back camera follows or takes the
		 * top. A fresh SelectDevice fills any unused middle row, and the CAMERASELECT_DISABLED entry
		 * always sits at the bottom.
		 */
		public void setup() {
			super.setup();

			if (DeviceInfo.hasFrontFacingCamera()) {
				setupSelectEntry(selectCamera[SelectDevice.CAMERASELECT_FRONT], R.id.layout_top, R.id.top_image, R.id.top_name, R.id.top_description);
				if (DeviceInfo.hasBackFacingCamera()) {
					setupSelectEntry(selectCamera[SelectDevice.CAMERASELECT_BACK], R.id.layout_middle_1, R.id.middle_1_image, R.id.middle_1_name, R.id.middle_1_description);
				} else {
					setupSelectEntry(new SelectDevice(), R.id.layout_middle_1, R.id.middle_1_image, R.id.middle_1_name, R.id.middle_1_description);
				}
			} else {
				setupSelectEntry(selectCamera[SelectDevice.CAMERASELECT_BACK], R.id.layout_top, R.id.top_image, R.id.top_name, R.id.top_description);
				setupSelectEntry(new SelectDevice(), R.id.layout_middle_1, R.id.middle_1_image, R.id.middle_1_name,R.id.middle_1_description);
			}
			
			setupSelectEntry(new SelectDevice(), R.id.layout_middle_2, R.id.middle_2_image, R.id.middle_2_name, R.id.middle_2_description);
			setupSelectEntry(selectCamera[SelectDevice.CAMERASELECT_DISABLED], R.id.layout_bottom, R.id.bottom_image, R.id.bottom_name, R.id.bottom_description);

			// The CAMERASELECT_DISABLED entry is marked selected exactly when the camera is stopped.
			if (cameraStarted) {
				selectCamera[SelectDevice.CAMERASELECT_DISABLED].layout.setSelected(false);
				if (DeviceInfo.hasFrontFacingCamera()) {
					selectCamera[SelectDevice.CAMERASELECT_FRONT].layout.setSelected(DeviceInfo.usingFrontCamera());
				}
				if (DeviceInfo.hasBackFacingCamera()) {
					selectCamera[SelectDevice.CAMERASELECT_BACK].layout.setSelected(!DeviceInfo.usingFrontCamera());
				}
			} else {
				selectCamera[SelectDevice.CAMERASELECT_DISABLED].layout.setSelected(true);
				if (DeviceInfo.hasFrontFacingCamera()) {
					selectCamera[SelectDevice.CAMERASELECT_FRONT].layout.setSelected(false);
				}
				if (DeviceInfo.hasBackFacingCamera()) {
					selectCamera[SelectDevice.CAMERASELECT_BACK].layout.setSelected(false);
				}
			}
		}
		
		/**
		 * Clears the UI bindings of every camera entry in selectCamera.
		 */
		public void clear() {
			for (SelectDevice cam : selectCamera) {
				cam.clearUI();
			}
		}
	}
	
	private class AudioMenuPopup extends MenuPopupEntry {
		public AudioMenuPopup() {
			
		}
		
		/**
		 * The rows are fixed as speaker, bluetooth, headphones and muted; setupSelectEntry hides
		 * those whose device is unavailable.
		 */
		public void setup() {
			super.setup();
			
			setupSelectEntry(selectAudio[SelectDevice.AUDIOSELECT_SPEAKER], R.id.layout_top, R.id.top_image, R.id.top_name, R.id.top_description);
			setupSelectEntry(selectAudio[SelectDevice.AUDIOSELECT_BLUETOOTH], R.id.layout_middle_1, R.id.middle_1_image, R.id.middle_1_name, R.id.middle_1_description);
			setupSelectEntry(selectAudio[SelectDevice.AUDIOSELECT_HEADPHONES], R.id.layout_middle_2, R.id.middle_2_image, R.id.middle_2_name, R.id.middle_2_description);
			setupSelectEntry(selectAudio[SelectDevice.AUDIOSELECT_MUTED], R.id.layout_bottom, R.id.bottom_image, R.id.bottom_name, R.id.bottom_description);

			// The AUDIOSELECT_MUTED entry is marked selected exactly when the speaker is stopped.
			// Otherwise each other entry mirrors getActive().
			if (speakerStarted) {
				selectAudio[SelectDevice.AUDIOSELECT_MUTED].layout.setSelected(false);
				selectAudio[SelectDevice.AUDIOSELECT_SPEAKER].layout.setSelected(selectAudio[SelectDevice.AUDIOSELECT_SPEAKER].getActive());
				selectAudio[SelectDevice.AUDIOSELECT_BLUETOOTH].layout.setSelected(selectAudio[SelectDevice.AUDIOSELECT_BLUETOOTH].getActive());
				selectAudio[SelectDevice.AUDIOSELECT_HEADPHONES].layout.setSelected(selectAudio[SelectDevice.AUDIOSELECT_HEADPHONES].getActive());
			} else {
				selectAudio[SelectDevice.AUDIOSELECT_MUTED].layout.setSelected(true);
				selectAudio[SelectDevice.AUDIOSELECT_SPEAKER].layout.setSelected(false);
				selectAudio[SelectDevice.AUDIOSELECT_BLUETOOTH].layout.setSelected(false);
				selectAudio[SelectDevice.AUDIOSELECT_HEADPHONES].layout.setSelected(false);
			}
		}
		
		public void clear() {
			selectAudio[SelectDevice.AUDIOSELECT_MUTED].clearUI();
			selectAudio[SelectDevice.AUDIOSELECT_SPEAKER].clearUI();
			selectAudio[SelectDevice.AUDIOSELECT_BLUETOOTH].clearUI();
			selectAudio[SelectDevice.AUDIOSELECT_HEADPHONES].clearUI();
		}
	}

	/**
	 * Steps of the options-button long press, driven by statisticsTouchListener and
	 * setStatisticsVisibility.
	 */
	private enum StatsState {
		NOSTATS,
		INPRESS,
		SHOWSTATS
	}
}
