package com.mibevo.LmiDeviceManager;

/**
 * Stand-in for the conferencing engine's microphone settings: records whether the platform's echo
 * canceller, gain control and noise suppression are to be used.
 */
public class LmiAudioCapturerDeviceInfo {
	public static boolean enableEchoCancel = false;
	public static boolean enableAutomaticGainControl = false;
	public static boolean enableNoiseSuppression = false;

	public static void setEnableEchoCancel(boolean enable) {
		enableEchoCancel = enable;
	}

	public static void setEnableAutomaticGainControl(boolean enable) {
		enableAutomaticGainControl = enable;
	}

	public static void setEnableNoiseSuppression(boolean enable) {
		enableNoiseSuppression = enable;
	}
}
