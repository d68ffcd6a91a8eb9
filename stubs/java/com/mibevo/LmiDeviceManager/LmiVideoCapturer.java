package com.mibevo.LmiDeviceManager;

/**
 * Stand-in for the conferencing engine's camera capturer: records whether the activity showing
 * the call is paused, during which no camera frames are taken.
 */
public class LmiVideoCapturer {
	public static boolean activityPaused = false;

	public static void onActivityPause() {
		activityPaused = true;
	}

	public static void onActivityResume() {
		activityPaused = false;
	}
}
