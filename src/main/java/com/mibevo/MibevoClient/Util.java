package com.mibevo.MibevoClient;

import android.media.AudioManager;

public class Util {

	/**
	 * True while wired headphones or a wired or USB headset are plugged in. AudioManager's method
	 * of that name is deprecated, so the audio code asks here.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isWiredHeadsetOn(AudioManager audioManager) {
		return audioManager.isWiredHeadsetOn();
	}
}
