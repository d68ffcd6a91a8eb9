package com.mibevo.MibevoClientLib;

/**
 * Stand-in for the conferencing engine's conference callback registration: holds the class path
 * and the method names for conference states and events, share events, far-end camera control,
 * camera switches, participant counts and, once added, the lecture mode callbacks.
 */
public class LmiAndroidJniConferenceCallbacks {
	public String classPath;
	public String conferenceStatusCallback;
	public String conferenceEventCallback;
	public String conferenceShareEventCallback;
	public String feccCameraControl;
	public String cameraSwitchCallback;
	public String notifyParticipantsChanged;
	public String lectureModeClassPath;
	public String lectureModeStageCallback;
	public String lectureHandClearedCallback;
	public String lecturePresenterChangedCallback;

	public LmiAndroidJniConferenceCallbacks(String classPath, String conferenceStatusCallback,
			String conferenceEventCallback, String conferenceShareEventCallback, String feccCameraControl,
			String cameraSwitchCallback, String notifyParticipantsChanged) {
		this.classPath = classPath;
		this.conferenceStatusCallback = conferenceStatusCallback;
		this.conferenceEventCallback = conferenceEventCallback;
		this.conferenceShareEventCallback = conferenceShareEventCallback;
		this.feccCameraControl = feccCameraControl;
		this.cameraSwitchCallback = cameraSwitchCallback;
		this.notifyParticipantsChanged = notifyParticipantsChanged;
	}

	public void LmiAndroidJniConferenceLectureModeCallbacks(String classPath, String lectureModeStageCallback,
			String lectureHandClearedCallback, String lecturePresenterChangedCallback) {
		this.lectureModeClassPath = classPath;
		this.lectureModeStageCallback = lectureModeStageCallback;
		this.lectureHandClearedCallback = lectureHandClearedCallback;
		this.lecturePresenterChangedCallback = lecturePresenterChangedCallback;
	}
}
