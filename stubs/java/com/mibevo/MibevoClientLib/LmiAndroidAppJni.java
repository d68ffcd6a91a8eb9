/*
 * Keeps every setting and device flag in static fields, so all instances and LmiEngine, in the
 * same package, read one shared copy. Calls that need the portal or a call pass the app object on
 * to LmiEngine, while the device and view calls only record state that LmiEngine reads later. For
 * example, LmiAndroidJniResize stores the view size that LmiEngine.touched hit-tests against, and
 * only a lifted touch (phase 1) is passed on. After LmiAndroidJniRenderRelease sets the size to 0
 * by 0, the button rectangle is empty, so a touch starts nothing. Of the settings here, only the
 * EULA and automatic-login setters call LmiEngine.keep, which writes them to the engine's disk
 * file. The web proxy setter stores its own copy of the record it is given, and the getter copies
 * the stored settings into the caller's record.
 */
package com.mibevo.MibevoClientLib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the conferencing engine's Java face, the Application that the app's ApplicationJni
 * extends: the shared fields the engine reads (context, the conference and guest link Handlers,
 * the font copied for it) and the LmiAndroidJni* calls. Settings the engine is given are kept
 * here; everything that needs the portal or the call goes to LmiEngine, which keeps that state
 * and answers through the callbacks registered by class path and method name.
 */
public class LmiAndroidAppJni extends Application {
	protected static Context context = null;
	protected static Handler conferenceMessageHandle = null;
	protected static Handler guestLinkHandle = null;
	protected static String fontFileName = null;

	static boolean eulaAgreed = false;
	static boolean automaticLogin = false;
	static boolean autoStartCamera = true;
	static boolean autoStartMicrophone = true;
	static boolean autoStartSpeaker = true;
	static boolean enableBackgrounding = true;
	static boolean echoCancellation = false;
	static boolean automaticGainControl = false;
	static boolean forceMibevoProxy = false;
	static boolean menuBarEnabled = true;
	static int cameraDevice = 1;
	static int orientation = 0;
	static int speakerVolume = 0;
	static int videoPreferences = 0;
	static String logging = "";
	static String acceptedPortalCertFailure = "";
	static String guestTag = "";
	static WebProxyJniEntity webProxySettings = null;
	static Activity defaultActivity = null;

	// Devices and rendering, as the conference screen drives them
	static boolean cameraMuted = false;
	static boolean microphoneMuted = false;
	static boolean speakerMuted = false;
	static boolean previewOn = true;
	static boolean videoStreamsEnabled = true;
	static boolean mediaStarted = false;
	static boolean videoDockVisible = false;
	static boolean applicationDockVisible = false;
	static int renderedFrames = 0;
	static int viewWidth = 0;
	static int viewHeight = 0;
	static int touchEvents = 0;
	static byte[] playedWav = null;

	public long LmiAndroidJniConstruct(String certFile, String machineID, String diskDir, String cacheDir,
			String memoryDir, String version, Activity defaultActivity) {
		LmiAndroidAppJni.defaultActivity = defaultActivity;
		return LmiEngine.construct(this, diskDir);
	}

	public void LmiAndroidJniInitialize() {
		LmiEngine.app = this;
	}

	public void LmiAndroidJniDispose() {
		LmiEngine.dispose();
	}

	public void LmiAndroidJniLoginSetCallbacks(LmiAndroidJniLoginCallbacks callbacks) { LmiEngine.loginCallbacks = callbacks; }
	public void LmiAndroidJniConferenceSetCallbacks(LmiAndroidJniConferenceCallbacks callbacks) { LmiEngine.conferenceCallbacks = callbacks; }
	public void LmiAndroidJniChatSetCallbacks(LmiAndroidJniChatCallbacks callbacks) { LmiEngine.chatCallbacks = callbacks; }
	public void LmiAndroidJniMessageSetCallbacks(LmiAndroidJniMessageCallbacks callbacks) { LmiEngine.messageCallbacks = callbacks; }

	// Sign-in
	public void LmiAndroidJniLogin(String portal, String user, String password) { LmiEngine.login(this, portal, user, password); }
	public void LmiAndroidJniLoginWeb(SamlEntity saml) { LmiEngine.loginWeb(this, saml); }
	public void LmiAndroidJniLoginCancel() { LmiEngine.loginCancel(this); }
	public void LmiAndroidJniLogout() { LmiEngine.logout(this); }
	public void LmiAndroidJniGetLoginType(String portal) { LmiEngine.getLoginType(this, portal); }
	public PortalHistoryEntity[] LmiAndroidJniGetPortalHistory() { return LmiEngine.portalHistory(); }
	public String LmiAndroidJniGetPortalAddress() { return LmiEngine.portalAddress(); }
	public String LmiAndroidJniGetUserID() { return LmiEngine.userId(); }
	public String LmiAndroidJniGetPortalVersion() { return LmiEngine.portalVersion(); }
	public void LmiAndroidJniHandleGuestLink(String host, int port, String key, String displayName, String pin, boolean secure) {
		LmiEngine.handleGuestLink(this, host, port, key, displayName, pin, secure);
	}

	// Calls
	public void LmiAndroidJniAcceptCall() { LmiEngine.acceptCall(this); }
	public void LmiAndroidJniRejectCall() { LmiEngine.rejectCall(this); }
	public void LmiAndroidJniCancelCall() { LmiEngine.cancelCall(this); }
	public void LmiAndroidJniLeave() { LmiEngine.leave(this); }
	public int LmiAndroidJniGetParticiapntsNumber() { return LmiEngine.participantsNumber(); }
	public boolean LmiAndroidJniIsSecureConnection() { return LmiEngine.secureConnection(); }
	public boolean LmiAndroidJniGetMicrophoneMutedServer() { return LmiEngine.microphoneMutedServer; }
	public void LmiAndroidJniSendChatMsg(String uri, String msg) { LmiEngine.sendChat(uri, msg); }
	public void LmiAndroidJniSendGroupChatMsg(String msg) { LmiEngine.sendChat(null, msg); }
	public void LmiAndroidJniSendDTMFKey(char key) { LmiEngine.dtmf.append(key); }
	public void LmiAndroidJniFeccSendControlCommand(int command) { LmiEngine.feccCommand(command); }
	public void LmiAndroidJniLectureRaiseHand(boolean raised) { LmiEngine.handRaised = raised; }
	public void LmiAndroidJniSetGuestTag(String tag) { guestTag = tag; }

	// Settings
	public boolean LmiAndroidJniGetEulaAgreed() { return eulaAgreed; }
	public void LmiAndroidJniSetEulaAgreed(boolean agreed) { eulaAgreed = agreed; LmiEngine.keep(); }
	public boolean LmiAndroidJniGetAutomaticLogin() { return automaticLogin; }
	public void LmiAndroidJniSetAutomaticLogin(boolean enabled) { automaticLogin = enabled; LmiEngine.keep(); }
	public boolean LmiAndroidJniGetAutoStartCamera() { return autoStartCamera; }
	public void LmiAndroidJniAutoStartCamera(boolean enabled) { autoStartCamera = enabled; }
	public boolean LmiAndroidJniGetAutoStartMicrophone() { return autoStartMicrophone; }
	public void LmiAndroidJniAutoStartMicrophone(boolean enabled) { autoStartMicrophone = enabled; }
	public boolean LmiAndroidJniGetAutoStartSpeaker() { return autoStartSpeaker; }
	public void LmiAndroidJniAutoStartSpeaker(boolean enabled) { autoStartSpeaker = enabled; }
	public boolean LmiAndroidJniGetEnableBackgrounding() { return enableBackgrounding; }
	public void LmiAndroidJniSetEnableBackgrounding(boolean enabled) { enableBackgrounding = enabled; }
	public void LmiAndroidJniSetEchoCancellation(boolean enabled) { echoCancellation = enabled; }
	public void LmiAndroidJniSetAutomaticGainControl(boolean enabled) { automaticGainControl = enabled; }
	public void LmiAndroidJniSetForceMibevoProxy(boolean force) { forceMibevoProxy = force; }
	public void LmiAndroidJniSetAcceptPortalCertFailure(String certKey) { acceptedPortalCertFailure = certKey; }
	public void LmiAndroidJniSetCameraDevice(int camera) { cameraDevice = camera; LmiEngine.cameraSwitched(camera); }
	public void LmiAndroidJniSetOrientation(int newOrientation) { orientation = newOrientation; }
	public void LmiAndroidJniSetSpeakerVolume(int volume) { speakerVolume = volume; }
	public void LmiAndroidJniSetVideoPreferences(int preferences) { videoPreferences = preferences; }
	public void LmiAndroidJniSetLogging(String loggingString) { logging = loggingString; }
	public void LmiAndroidJniEnableMenuBar(boolean enabled) { menuBarEnabled = enabled; }
	public void LmiAndroidJniRegisterDefaultActivity(Activity activity) { defaultActivity = activity; }
	public void LmiAndroidJniUnregisterDefaultActivity() { defaultActivity = null; }

	/**
	 * Fills the given record with the settings last set; before any it keeps its own values.
	 */
	public void LmiAndroidJniGetWebProxySettings(WebProxyJniEntity entity) {
		if (webProxySettings != null)
			entity.copyFrom(webProxySettings);
	}

	public void LmiAndroidJniSetWebProxySettings(WebProxyJniEntity entity) {
		webProxySettings = new WebProxyJniEntity();
		webProxySettings.copyFrom(entity);
	}

	public void LmiAndroidJniSetWebProxyUserPassword(String username, String password, boolean save) {
		if (webProxySettings == null) {
			webProxySettings = new WebProxyJniEntity();
			webProxySettings.webProxyInit();
		}
		webProxySettings.username = username;
		webProxySettings.password = password;
	}

	// Devices
	public void LmiAndroidJniMuteCamera(boolean muted) { cameraMuted = muted; }
	public boolean LmiAndroidJniGetCameraMuted() { return cameraMuted; }
	public void LmiAndroidJniMuteMicrophone(boolean muted) { microphoneMuted = muted; }
	public void LmiAndroidJniMuteSpeaker(boolean muted) { speakerMuted = muted; LmiEngine.speakerChanged(); }
	public void LmiAndroidJniSetPreviewModeON(boolean permanent) { previewOn = true; }
	public void LmiAndroidJniSetPreviewModeOFF() { previewOn = false; }
	public void LmiAndroidJniEnableAllVideoStreams() { videoStreamsEnabled = true; }
	public void LmiAndroidJniDisableAllVideoStreams() { videoStreamsEnabled = false; }
	public void LmiAndroidJniStartMedia() { mediaStarted = true; }
	public void LmiAndroidJniPlayAudioWav(byte[] wav) { playedWav = wav; }

	// The video view
	public void LmiAndroidJniRender() { renderedFrames++; }
	public void LmiAndroidJniResize(int width, int height) { viewWidth = width; viewHeight = height; }
	public void LmiAndroidJniRenderRelease() { viewWidth = 0; viewHeight = 0; }
	public void LmiAndroidJniTouchEvent(int msgCode, int phase, int x, int y) {
		touchEvents++;
		if (phase == 1)
			LmiEngine.touched(x, y);
	}
	public void LmiAndroidJniToggleVideoDock() { videoDockVisible = !videoDockVisible; }
	public void LmiAndroidJniToggleApplicationDock() { applicationDockVisible = !applicationDockVisible; }
	public boolean LmiAndroidJniGetVideoDockVisibility() { return videoDockVisible; }
	public boolean LmiAndroidJniGetApplicationDockVisibility() { return applicationDockVisible; }
	/** The video dock holds a tile for each other participant. */
	public int LmiAndroidJniGetVideoDockCount() { return Math.max(0, LmiEngine.participantsNumber() - 1); }
	/** The application dock holds the shares being shown. */
	public int LmiAndroidJniGetApplicationDockCount() { return LmiEngine.shares.size(); }
}
