/*
 * Snapshot of the device's audio routing and mute flags that can travel through a Parcel. The
 * AudioManager constructor reads the current flags and derives speakerSetting from them.
 * writeToParcel and the private Parcel constructor carry the five flags as one boolean array
 * followed by speakerSetting, and CREATOR rebuilds instances from that.
 */
package com.mibevo.MibevoClient.audio;

import android.media.AudioManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mibevo.MibevoClient.Util;

class AudioState implements Parcelable {
	
	private static final String TAG = "AudioState";
	
	/**
	 * Set only by the AudioManager constructor; instances from the other constructors leave it
	 * null, and it is not parceled.
	 */
	private AudioManager am;

	//save audio settings
	public boolean microphoneMuted;
	public boolean speakerphoneOn;
	public boolean wiredHeadsetOn;
	public boolean bluetoothScoOn;
	/**
	 * Not read from the AudioManager, so it stays false unless assigned elsewhere, yet it is still
	 * parceled.
	 */
	public boolean bluetootAdapterEnabled;
    public int speakerSetting = AudioSelectionServer.SELECT_AUDIO_UNKNOWN;
    
    public AudioState() {
	}	

	public AudioState(AudioManager audiomanager) {
		am = audiomanager;
		
		microphoneMuted = am.isMicrophoneMute();
		
		speakerphoneOn = am.isSpeakerphoneOn();
		
		wiredHeadsetOn = Util.isWiredHeadsetOn(am); // custom method to check if headset is connected
		
		bluetoothScoOn = am.isBluetoothScoOn();
		
		// store which speaker is turned on
		if (wiredHeadsetOn) speakerSetting = AudioSelectionServer.SELECT_HEADSET; // headphones have priority over bluetooth and speaker
		else if (bluetoothScoOn) speakerSetting = AudioSelectionServer.SELECT_BLUETOOTH;
				else if (speakerphoneOn) speakerSetting = AudioSelectionServer.SELECT_SPEAKER;
					 else speakerSetting = AudioSelectionServer.SELECT_AUDIO_UNKNOWN;
	}
	
	public void printStates(String indent) {
		Log.d(TAG, indent + "Microphone Muted = " + microphoneMuted );
		Log.d(TAG, indent + "Speakerphone = " + speakerphoneOn );
		Log.d(TAG, indent + "Wired Headset = " + wiredHeadsetOn );
		Log.d(TAG, indent + "Bluetooth SCO = " + bluetoothScoOn );
		Log.d(TAG, indent + "Bluetooth Adapter Enabled = " + bluetootAdapterEnabled);
		Log.d(TAG, indent + "Speaker Type Setting = " + speakerSetting);
	}
	
	private AudioState(Parcel in) {
		// The array size and element order must match writeToParcel, and speakerSetting must be
		// read after the array; otherwise fields would receive each other's values.
		boolean[] booleans = new boolean[5];
		in.readBooleanArray(booleans);
		microphoneMuted = booleans[0];
		speakerphoneOn = booleans[1];
		wiredHeadsetOn = booleans[2];
		bluetoothScoOn = booleans[3];
		bluetootAdapterEnabled = booleans[4];
		speakerSetting = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) { // flags are ignored
		out.writeBooleanArray(new boolean[] { microphoneMuted, speakerphoneOn, wiredHeadsetOn, bluetoothScoOn, bluetootAdapterEnabled});
		out.writeInt(speakerSetting);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<AudioState> CREATOR = new Parcelable.Creator<AudioState>() {
		@Override
		public AudioState createFromParcel(Parcel in) {
			return new AudioState(in);
		}

		@Override
		public AudioState[] newArray(int size) {
			return new AudioState[size];
		}
	};
}
