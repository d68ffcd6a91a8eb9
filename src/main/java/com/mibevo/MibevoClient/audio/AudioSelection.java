package com.mibevo.MibevoClient.audio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mibevo.LmiDeviceManager.LmiAudioPlaybackDevice;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AudioSelection {

    Activity activity = null;
    ApplicationJni app = null;
    AudioManager audioManager = null;
    Context context;
    private static String TAG = "LmiAudioSelection";
    private int mAudioStream; // The audio stream that will be used by this AudioSelection instance (Android's audiomanager)
	
    private ComponentName mRemoteControlResponder;
    private RemoteControlReceiver mRemoteControlReceiver;
    private BroadcastReceiver broadcastReceiver;

    private boolean consumeHeadsetClicks = false; // whether this instance of AudioSelection will consume headset clicks

    public static final int AUDIO_STREAM_CALL = 0;
    public static final int AUDIO_STREAM_RING = 1;
    public static final int AUDIO_STREAM_NOTIFICATION = 2;
    /**
     * The highest valid stream index, not the number of streams.
     */
    public static final int AUDIO_STREAM_MAX = 2;
    
    public interface AudioClientCallbacks {
    	
    	/**
    	 * handleAudioList handles a new list of audio devices.
    	 * @param maxEntries  - the maximum number of items that the host activity can accept, in items.
    	 * @param states  - the array describing the audio devices.  If the number of elements exceeds maxEntries, then the tail is ignored.
    	 */
    	public void handleAudioList(int maxEntries, AudioSelectionServer.AudioStateList states[]);
    	
    	/**
    	 * The named device has changed its state to selected.
    	 * @param devnum  - device number of the item.  
    	 */
    	public void handleAudioSet(int devnum);
    	
    	/**
    	 * handleAudioStarted indicates that after a succesful AudioClientSelectAudio call, an audio session has been established successfully.
    	 */
    	public void handleAudioStarted();
    	
    	/**
    	 * handleAudioDeviceSetVisible is called when a new audio device becomes available.
    	 * @param devnum  - a number representing the audio device.
    	 * @param name  - a unique string representing the audio device.  Use this for hash table lookups.
    	 * @param selected  - if true, denotes that the named device is currently set and selected.
    	 */
    	public void handleAudioDeviceSetVisible(int devnum, String name, boolean selected);  
    	
    	/**
    	 * handleAudioDeviceNotVisible is called when an audio device is no longer available.  Call handleAudioDeviceSetVisible to determine the name associated with the device number.
    	 * @param devnum - a number representing the audio device.
    	 */
    	public void handleAudioDeviceNotVisible(int devnum);
    	
    	/**
    	* Called when one of the headset buttons are clicked
		* @param button  - Bitmask representing the button(s) pressed on the headset.  if (0x0400 & button) headset multi-button. if (0x0020 & button) headset button.
		*/
    	public void receivedHeadsetClick(int button);

    }
    private AudioClientCallbacks clientCallback = null;
    private String clientTag = null;

    
    public AudioSelection(Activity activity, int audioStream, AudioClientCallbacks callback, String tag) {
    	Log.d(this.TAG, "Activity constructor Begin");

    	this.context =  activity;
    	this.mAudioStream = audioStream;
    	this.activity = activity;
    	this.clientTag = tag;
    	this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    	// Volume keys adjust the mapped stream while this activity is in front; destroy() restores
    	// the default.
    	activity.setVolumeControlStream( getAudioManagerStream(audioStream) );
		app = (ApplicationJni) activity.getApplication();
		
    	clientCallback = callback;
    	// The handler is registered only when both a callback and a tag are given; without them no
    	// server replies reach this instance.
    	if (clientCallback != null && tag != null) app.addAudioClientMessageHandler(tag, audioclient_message_handler);
		Log.d(this.TAG, "Activity constructor End");
	}
    
    public void destroy() {
    	Log.d(this.TAG, "destroy Begin");
    	activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    	clientCallback = null;
    	if (clientTag != null) {
    		app.removeAudioClientMessageHandler(clientTag);
    		clientTag = null;
 		}
    	// Decrements the shared counter only if this instance had incremented it, keeping the
    	// app-wide count balanced.
    	consumeHeadsetClicks(false); // consume headset clicks should be stopped on destroy()
    	if(mRemoteControlReceiver != null) this.context.unregisterReceiver(mRemoteControlReceiver);
        if(mRemoteControlResponder != null) audioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        if (broadcastReceiver != null) this.context.unregisterReceiver(broadcastReceiver);
    	Log.d(this.TAG, "destroy End");
    }
    
    @SuppressWarnings("deprecation")
	public static int getAudioManagerStream(int audioStream){
    	if (audioStream == AUDIO_STREAM_CALL) return LmiAudioPlaybackDevice.getValidAudioPlaybackStream();
    	if (audioStream == AUDIO_STREAM_RING) return AudioManager.STREAM_RING;
		return AudioManager.STREAM_NOTIFICATION;
    }

    public int getAudioManagerStream()  {
    	return getAudioManagerStream(mAudioStream);
    }
    
    
    public void consumeHeadsetClicks(boolean bool) {
    	// consumeHeadsetClicks(true) - adds one to the consumeHeadsetBroadcasts value in the Application instance
    	// consumeHeadsetClicks(false) - subtracts one from the consumeHeadsetBroadcasts value in the Application instance
    	// The application level value does not go below zero
    	if (consumeHeadsetClicks == bool) return;
    	consumeHeadsetClicks = bool;
    	if (app == null) return;
    	// The counter is static on ApplicationJni and shared by every AudioSelection instance.
    	if (bool) ApplicationJni.consumeHeadsetBroadcasts++;
    	else if (ApplicationJni.consumeHeadsetBroadcasts > 0) ApplicationJni.consumeHeadsetBroadcasts--;
    }
    
    public void muteAudio() {
    	if (activity == null || app == null) return;
    	// Sends the logical stream index (0–2), not the AudioManager stream constant.
    	app.sendAudioServerMessage(MessageIDs.AUDIOCLIENT_MUTEAUDIO, null, mAudioStream, 0); // mute
   	}
	    
    public void unmuteAudio() {
    	if (activity == null || app == null) return;
    	app.sendAudioServerMessage(MessageIDs.AUDIOCLIENT_UNMUTEAUDIO,null, mAudioStream, 0); // unmute
	}
    
    public void AudioClientGetList() {
    	// The only request here that carries clientTag.
    	app.sendAudioServerMessage(MessageIDs.AUDIOCLIENT_GETLIST, clientTag, 0, 0); // request device list
    }

    public static void AudioClientSelectAudio(ApplicationJni app, int oldaudiodev, int audiodev) {
        // Static so callers can switch devices without an instance; arg1 is the old device and
        // arg2 the new one.
        app.sendAudioServerMessage(MessageIDs.AUDIOCLIENT_SELECTAUDIO, null, oldaudiodev, audiodev); // select device
    }
    
    /**
     * Created without a Looper argument, so messages are handled on the thread that constructed
     * this object.
     */
    final Handler audioclient_message_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MessageIDs.AUDIOSERVER_LISTUPDATED:
					Log.d(TAG, "received AUDIOSERVER_LISTUPDATED");
					break;
				case MessageIDs.AUDIOSERVER_AUDIOSET:
					Log.d(TAG, "received AUDIOSERVER_AUDIOSET: device=" + msg.arg1);
	    			// Every case rechecks clientCallback because destroy() clears it while
	    			// messages may still be queued.
	    			if (clientCallback != null) clientCallback.handleAudioSet(msg.arg1);
	    			break;
				case MessageIDs.AUDIOSERVER_AUDIOSTARTED:
					Log.d(TAG, "received AUDIOEVENT_AUDIOSTARTED");
					if (clientCallback != null) clientCallback.handleAudioStarted();
					break;
				case MessageIDs.AUDIOSERVER_SETVISIBLE: // device became visible
	    			// obj holds the device name; a nonzero arg2 marks the device as currently
	    			// selected.
	    			if (clientCallback != null) clientCallback.handleAudioDeviceSetVisible(msg.arg1, (String) msg.obj, msg.arg2 != 0);
					break;
				case MessageIDs.AUDIOSERVER_NOTVISIBLE: // device no longer visible
	    			if (clientCallback != null) clientCallback.handleAudioDeviceNotVisible(msg.arg1);
					break;
				case MessageIDs.AUDIOSERVER_LIST: // device list
	    			if (clientCallback != null) clientCallback.handleAudioList(msg.arg1, (AudioSelectionServer.AudioStateList[]) msg.obj);
					break;
				case MessageIDs.AUDIOSERVER_AUDIOFOCUS: // register the media button receiver
					// An arg1 of zero means no registration is wanted. The responder is kept so
					// destroy() can unregister it.
					if (msg.arg1 == 0 || audioManager == null) break;
					Log.d(TAG, "Setting RemoteControlResponder!");
					mRemoteControlResponder = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
					audioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
					break;
				case MessageIDs.AUDIOEVENT_HEADSETBUTTON:
					Log.d(TAG, "received AUDIOEVENT_HEADSETBUTTON: button=" + msg.arg1);
	    			if (clientCallback != null) clientCallback.receivedHeadsetClick(msg.arg1);
	    			break;
				}
		}
	};	
    
}
