package com.mibevo.LmiDeviceManager;

import android.media.AudioManager;

/**
 * Stand-in for the conferencing engine's audio playback device: records the stream it is told to
 * play on and whether the loudspeaker needs its volume raised.
 */
public class LmiAudioPlaybackDevice {
	private static int validAudioPlaybackStream = AudioManager.STREAM_VOICE_CALL;
	public static boolean speakerNeedsVolumeIncrease = false;

	public static int getValidAudioPlaybackStream() {
		return validAudioPlaybackStream;
	}

	public static void setValidAudioPlaybackStream(int stream) {
		validAudioPlaybackStream = stream;
	}

	public static void setSpeakerNeedsVolumeIncrease(boolean needsIncrease) {
		speakerNeedsVolumeIncrease = needsIncrease;
	}
}
