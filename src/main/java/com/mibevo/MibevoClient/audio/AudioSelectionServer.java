/*
 * Keeps a conferencing app's audio output on one of Bluetooth, wired headset or speakerphone, and
 * reports each choice to client code through the application object. A dedicated thread with its
 * own Looper does the setup in run(): it snapshots the starting audio state, picks a starting
 * device, and registers receivers for headset plug, vendor headset and media button broadcasts. It
 * also adds a call-state listener, Bluetooth callbacks and three muted AudioStream objects before
 * it hands its Handler to the app. Route choices from clients, plugs, Bluetooth and call events
 * all go through the synchronized pickAudioOutputDevice. That method turns request codes into a
 * concrete device, applies speakerphone and SCO settings unless devices are muted, records
 * audioOutputDevice and sends AUDIOSERVER_AUDIOSET. destroy() or AUDIOCONTROL_STOP quits the
 * Looper, and run() then unregisters everything and restores the saved mode and settings.
 */
package com.mibevo.MibevoClient.audio;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mibevo.LmiDeviceManager.LmiAudioPlaybackDevice;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.Util;
import com.mibevo.MibevoClient.entities.DeviceInfo;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Handles android specific audio operations
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AudioSelectionServer
{
    // Speakerphone states
        public final static int SELECT_AUDIO_UNKNOWN = 0;
    public final static int SELECT_HEADSET = 1; // output audio device
    public final static int SELECT_SPEAKER = 2; // output audio device
    /**
     * Codes 3, 6 and 7 are requests rather than devices: pickAudioOutputDevice resolves each of
     * them into SELECT_HEADSET, SELECT_SPEAKER or SELECT_BLUETOOTH before it touches the audio
     * routes.
     */
    public final static int SELECT_AUTO_NO_BT = 3;
    public final static int SELECT_BLUETOOTH = 4;
    public final static int SELECT_AUTO_NO_HDSET = 6;
        public final static int SELECT_AUTO = 7;
        public final static int SELECT_INTERNALSPEAKER = 8;
        /**
         * Static, so all instances share it. run() resets it to SELECT_AUTO before the first pick.
         * After that it changes only in pickAudioOutputDevice and
         * reset2StartingAudioDeviceSettings, and it is read to filter headset button events and to
         * answer list requests.
         */
        protected static int audioOutputDevice = SELECT_AUTO; // current audio output device

        // Headset Button Events
    public final static int HEADSETBUTTON_HEADSETHOOK   = 2201;
    public final static int HEADSETBUTTON_HEADSETHOOK_LONG = 2202;

        private static String TAG = "LmiAudioSelectionServer";

        /**
         * Null until run() assigns it on the server thread, so anything that sends client messages
         * depends on run() having got that far.
         */
        ApplicationJni app;
        Service mService;
        Context context;
        AudioSelectionServerThread serverThread = null;
        AudioManager audioManager;
        /**
         * Audio mode read just before the thread enters conference mode; each stream mute and the
         * end of run() put the AudioManager back into it.
         */
        private int audioModeWhenMuted;
        private RemoteControlReceiver mRemoteControlReceiver;
        private ComponentName mRemoteControlResponder;
        /**
         * Snapshot of the starting audio settings, taken only when still null, so it is taken once
         * per server object. The thread's mute path and its teardown both hand it to
         * reset2StartingAudioDeviceSettings.
         */
        protected AudioState origAudioState = null; // saved global audio state
        private ConferenceBluetooth conferenceBluetooth = null;
        /**
         * Set by the plug receiver and reported both in AUDIOSERVER_SETVISIBLE and in the
         * wired-headset row of the device list; it is null when the plug event gives no usable
         * name.
         */
        private String headsetName = null;
        /**
         * Starts true and goes back to true whenever a plug event has no microphone extra, so an
         * unknown headset is reported as having a microphone.
         */
        private boolean headsetHasMic = true;

        /**
         * Starts the server thread at once and returns; app, audioManager, the receivers and the
         * streams are only set up later inside run(), on that thread.
         */
        public AudioSelectionServer(Service service)
    {
                Log.d(TAG, "Service constructor Begin");
                mService = service;
                context = service;

                serverThread = new AudioSelectionServerThread();
                serverThread.start();

                Log.d(TAG, "Service constructor End");
        }

        /**
         * Shutdown only quits the Looper and unregisters receivers; the rest of the teardown
         * (mode, focus, starting settings) runs at the end of run() once Looper.loop() returns.
         */
        public void destroy()
    {
                Log.d(TAG, "destroy Begin");

                if (serverThread != null) {
                        serverThread.shutdown();
                }

                Log.d(TAG, "destroy End");
        }

        /**
         * One row of the AUDIOSERVER_LIST reply: a device code, whether it can be used now, an
         * optional display name and whether it has a microphone.
         */
        public class AudioStateList {
                public int device;
                public boolean available;
                public String name;
                public boolean hasMic;

                public AudioStateList(int Device, boolean Available, String Name, boolean HasMic)
                {
                        device = Device;
                        available = Available;
                          name = Name;
                          hasMic = HasMic;
                }
        }

        /**
         * Holds every receiver, listener and stream of the server. It implements the Bluetooth
         * callback interface because run() passes it to ConferenceBluetooth as the event target.
         */
        class AudioSelectionServerThread extends Thread implements ConferenceBluetooth.Callback
    {
                /**
                 * True from the end of the setup in run() until its teardown finishes; it stays
                 * false if run() returns early for lack of a main Looper.
                 */
                boolean running = false;
                Looper myLooper = null;               
                private BroadcastReceiver headsetStateReceiver = null;
                private BroadcastReceiver broadcastReceiver;
                private BroadcastReceiver plantronicsReceiver = null;
                private PhoneInterface phoneInterface = null;
                private AudioVolume mAudioVolume = null;
            /**
             * Filled by saveAudioManagerMode and used by restoreAudioManagerMode only while
             * savedAudioManagerMode is true.
             */
            private int prevAudioManagerMode;
            private AudioStream[] audioStreams;
                /**
                 * Set by muteAudioDevices and cleared by unmuteAudioDevices. While it is true,
                 * pickAudioOutputDevice still resolves and reports a device but leaves the routes
                 * and audioOutputDevice unchanged.
                 */
                private boolean audioDevicesMuted = false;
                private boolean savedAudioManagerMode = false;


          ////////////////////////////////////////////////////////
            // shutdown
            ////////////////////////////////////////////////////////
            public void shutdown()
        {
                          // Each receiver is unregistered and its field set to null here, so the
                          // null checks in run()'s teardown skip them and no receiver is
                          // unregistered twice.
                          conferenceBluetooth.stop();               

                    if (headsetStateReceiver != null) {
                            context.unregisterReceiver(headsetStateReceiver);
                            headsetStateReceiver = null;
                    }
                    
                    if (broadcastReceiver != null) {
                            context.unregisterReceiver(broadcastReceiver);
                            broadcastReceiver = null;
                    }

                    if (plantronicsReceiver != null) {
                            context.unregisterReceiver(plantronicsReceiver);
                            plantronicsReceiver = null;
                    }
                    
                    // Quitting the Looper makes Looper.loop() in run() return, which starts the
                    // teardown after it.
                    if (myLooper != null)
                            myLooper.quit();
            }

                ////////////////////////////////////////////////////////
            // headsetStateChangeReceiver
            ////////////////////////////////////////////////////////
            final BroadcastReceiver headsetStateChangeReceiver = new BroadcastReceiver() {
                    // This receiver is registered through context.registerReceiver with no
                    // Handler, so onReceive runs on the main thread; pickAudioOutputDevice is
                    // synchronized for such callers.
                    public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            
                            Log.i(TAG, "in headsetStateChangeReceiver(), action=" + action);
                            
                            if ( Intent.ACTION_HEADSET_PLUG.equals(action) ) {
                                    // A state extra of 1 means plugged in; any other value,
                                    // including a missing extra (read as 0), is handled as an
                                    // unplug.
                                    if (intent.getIntExtra("state", 0) == 1) {
                                            headsetName = intent.getStringExtra("name");
                                                        
                                            // An empty name becomes null, and the one name checked
                                            // below is also turned into null, so clients get
                                            // either a real name or none.
                                            if (headsetName == null || headsetName.length() <= 0) {
                                                    headsetName = null;
                                            } else {
                                                    Log.d(TAG, "Headset: name=" + headsetName);
                                                    if (headsetName.equals("h2w"))
                                                            headsetName = null;
                                            }
                                            
                                            // Only an explicit 0 microphone extra marks the
                                            // headset as having no microphone; a missing extra is
                                            // taken as having one.
                                            if (intent.hasExtra("microphone")) {
                                                    if (intent.getIntExtra("microphone", 0) != 0) {
                                                            headsetHasMic = true;
                                                            Log.d(TAG, "Headset has microphone");
                                                    } else {
                                                            headsetHasMic = false;
                                                            Log.d(TAG, "Headset does not have microphone");
                                                    }
                                            } else {
                                                    headsetHasMic = true;
                                                    Log.d(TAG, "Not sure if headset has microphone");
                                            }
                                            
                        Log.i(TAG, "headsetStateChangeReceiver ACTION_HEADSET_PLUG HEADSET");
                        // Clients are told the headset is visible before the forced switch to it,
                        // so the AUDIOSERVER_AUDIOSET sent at the end of the pick refers to a
                        // device they already list.
                        app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_SETVISIBLE, headsetName, SELECT_HEADSET, (headsetHasMic ? 1 : 0));
                        pickAudioOutputDevice(SELECT_HEADSET, SELECT_HEADSET, true);
                                    }
                                    else 
                                    {
                        Log.i(TAG, "headsetStateChangeReceiver SELECT_AUTO SELECT_AUTO_NO_HDSET");
                        app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_NOTVISIBLE, null, SELECT_HEADSET, 0);
                        // An unplug changes the route only when the headset was the active output.
                        // With force set and the current device SELECT_HEADSET,
                        // SELECT_AUTO_NO_HDSET resolves to Bluetooth if it is connected with SCO
                        // available off-call, and to the speaker otherwise.
                        if (isCurrentAudioOutputDevice(SELECT_HEADSET)) {
                                pickAudioOutputDevice(SELECT_AUTO_NO_HDSET, SELECT_AUTO_NO_HDSET, true);
                        }
                                    } // if (intent.getIntExtra("state", 0) == 1)
                            } // if ( Intent.ACTION_HEADSET_PLUG.equals(action) )
                    } // onReceive(Context context, Intent intent)
            }; // headsetStateChangeReceiver

     ////////////////////////////////////////////////////////
            // audioserver_message_handler
            ////////////////////////////////////////////////////////
        final Handler audioserver_message_handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
                         {
                        switch (msg.what) {
                            case MessageIDs.AUDIOEVENT_HEADSETBUTTON:
                                Log.d(TAG, "received AUDIOEVENT_HEADSETBUTTON: button=" + msg.arg1 + ", Device=" + msg.arg2);
                                // only send back the event if it came from the current device
                                if (msg.arg2 == audioOutputDevice) {
                                        app.sendAudioClientMessage(null, MessageIDs.AUDIOEVENT_HEADSETBUTTON, null, msg.arg1, msg.arg2);
                                }
                                break;
                                        
                            case MessageIDs.AUDIOCONTROL_STOP:
                                Log.d(TAG, "Received AUDIOCONTROL_STOP");
                                // stop the thread
                                if (myLooper != null)
                                    myLooper.quit();
                                                
                                break;
                                                
                            case MessageIDs.AUDIOCLIENT_SELECTAUDIO:
                                Log.d(TAG, "Received AUDIOCLIENT_SELECTAUDIO: device=" + msg.arg1 + ", intended=" + msg.arg2);
                                // A client choice is unforced. That makes approveSpeakerType
                                // accept it and store it as the setting to restore after a phone
                                // call.
                                pickAudioOutputDevice(msg.arg1, msg.arg2, false);
                                break;

                            case MessageIDs.AUDIOCLIENT_GETLIST:
                                Log.d(TAG, "Received AUDIOCLIENT_GETLIST");
                                // Rows are always sent in the order Bluetooth, speaker, wired
                                // headset. The speaker is always listed as available without a
                                // microphone and Bluetooth as having one. The reply goes to the
                                // requester named in msg.obj and carries the current device as its
                                // argument.
                                AudioStateList as[] = {
                                        new AudioStateList(SELECT_BLUETOOTH, conferenceBluetooth.audioConnected, conferenceBluetooth.headsetName, true /* hasMicrophone */),
                                        new AudioStateList(SELECT_SPEAKER, true, null /* name */, false /* hasMicrophone */),
                                        new AudioStateList(SELECT_HEADSET, Util.isWiredHeadsetOn(audioManager), headsetName, headsetHasMic)
                                };
                                app.sendAudioClientMessage((String)msg.obj, MessageIDs.AUDIOSERVER_LIST, as, audioOutputDevice, 0);
                                break;
                                
                                case MessageIDs.AUDIOCLIENT_MUTEAUDIO:
                                        Log.d(TAG, "Received AUDIOCLIENT_MUTEAUDIO");
                                        // bounds check
                                        if (msg.arg1 >= 0 && msg.arg1 <= AudioSelection.AUDIO_STREAM_MAX) { // Call(0), Ringtone(1), OtherSound(2)
                                                // Muting with byApp set marks the stream as muted by
                                                // the app, so only a forced unmute such as
                                                // AUDIOCLIENT_UNMUTEAUDIO can open it again.
                                                audioStreams[msg.arg1].mute(true); // byApp (AUDIOCLIENT_MUTEAUDIO)
                                        }
                                        break;
                                        
                                case MessageIDs.AUDIOCLIENT_UNMUTEAUDIO:
                                        Log.d(TAG, "Received AUDIOCLIENT_UNMUTEAUDIO");
                                        // bounds check
                                        if (msg.arg1 >= 0 && msg.arg1 <= AudioSelection.AUDIO_STREAM_MAX) { // Call(0), Ringtone(1), OtherSound(2)
                                                // Forced, so the app's own mute is lifted;
                                                // SELECT_AUTO lets pickAudioOutputDevice choose the
                                                // device based on what is connected at that moment.
                                                audioStreams[msg.arg1].unmute(SELECT_AUTO, true); // force
                                        }
                                        break;
                                        
                                default:
                                                        break;
                        }
                }

        }; // final Handler audioserver_message_handler
       
        ////////////////////////////////////////////////////////
        // run()
        ////////////////////////////////////////////////////////
            @Override
        public void run()
            {
            // The Looper must be prepared before the phone listener is created later in run(),
            // since that listener binds to the Looper of the thread that creates it. It is saved
            // so that shutdown and AUDIOCONTROL_STOP can quit it.
            Looper.prepare();
            myLooper = Looper.myLooper();

            // Returning here skips every registration and leaves running false, so there is
            // nothing for a teardown to undo.
            if (Looper.getMainLooper() == null) //app is not started
                return;

                app = (ApplicationJni) mService.getApplication();
                audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

                mAudioVolume = new AudioVolume(app, audioManager);

                // Passing this thread registers it for the Bluetooth callbacks below (headset and
                // audio connect/disconnect, button clicks).
                conferenceBluetooth = new ConferenceBluetooth(context, audioManager, this);

                // set running to 'true'
                running = true;
                
                // get current state
                currentAudioDevice("A: ");

                if (origAudioState == null) {
                        origAudioState = new AudioState(audioManager);
                }

                // Any starting code other than 1, 2 or 4 keeps the no-change shortcut in
                // pickAudioOutputDevice from skipping the starting device; SELECT_AUTO (7) never
                // equals the headset or speaker code chosen next.
                audioOutputDevice = SELECT_AUTO;
                origAudioState.bluetootAdapterEnabled = conferenceBluetooth.isEnabled();

                // phoneInterface is still null and audioDevicesMuted still false here, so this
                // first pick skips post-call approval and does apply the route.
                setStartingAudioDevice(); // bluetooth wins over headset wins over speaker
                currentAudioDevice("C: ");

                audioModeWhenMuted = audioManager.getMode();
                Log.d(TAG,"audioManger.getMode() =" + audioModeWhenMuted);

                headsetStateReceiver = headsetStateChangeReceiver;
                context.registerReceiver(headsetStateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

                // Plantronics headsets send their events as vendor-specific headset events.
                IntentFilter vendorFilter = new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
                // The filter category is the platform's company-ID category prefix, a dot, and the
                // assigned company number, which limits this receiver to that vendor's headset
                // events.
                vendorFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + BluetoothAssignedNumbers.PLANTRONICS);
                plantronicsReceiver = new AudioPlantronicsReceiver(audioserver_message_handler);
                context.registerReceiver(plantronicsReceiver, vendorFilter);
                
                // Read again just before conference mode is set below, so this value overrides the
                // earlier read and is the mode restored on mute and at exit.
                audioModeWhenMuted = audioManager.getMode();
                setInConferenceAudioMode();
                                
            broadcastReceiver = new RemoteControlReceiver();
            IntentFilter iFilter = new IntentFilter();

            // high priority so MEDIA_BUTTON events reach us first
            iFilter.setPriority(10000);

            // set the interest in MEDIA_BUTTON event
                iFilter.addAction(Intent.ACTION_MEDIA_BUTTON);

            // mService and context refer to the same Service object, so the
            // context.unregisterReceiver calls in shutdown and the teardown undo this
            // registration.
            mService.registerReceiver(broadcastReceiver, iFilter);

                conferenceBluetooth.setStarting(false); // we are now completely started!
                // Created after the starting device is chosen, so the call-state listener and its
                // post-call approval only affect later picks. Its callbacks run on this thread's
                // Looper.
                phoneInterface = new PhoneInterface();                

            // Indexed by the AudioSelection stream constants; the mute and unmute handler cases
            // use the same indices.
            audioStreams = new AudioStream[3]; // three audio streams of interest
                        
                AudioStream as;
                        // Call(0) is muted to start
            as = new AudioStream(audioManager, LmiAudioPlaybackDevice.getValidAudioPlaybackStream());
            as.abandonFocus();
                        as.mute(true);
                        audioStreams[AudioSelection.AUDIO_STREAM_CALL] = as;
                        
            // Ringtone(1) is muted to start
            as = new AudioStream(audioManager, AudioManager.STREAM_RING);
            as.abandonFocus();
                        as.mute(true);
                        audioStreams[AudioSelection.AUDIO_STREAM_RING] = as;
            
            // OtherSound(2) is muted to start
            as = new AudioStream(audioManager, AudioManager.STREAM_NOTIFICATION);
            as.abandonFocus();
                        as.mute(true);
                        audioStreams[AudioSelection.AUDIO_STREAM_NOTIFICATION] = as;

              // Attach message handler to app queue to receive message
              app.setAudioServerMessageHandler(audioserver_message_handler);
                        
                        // Blocks until the Looper is quit; everything below is teardown.
                        Looper.loop();                

                Log.d(TAG,"thread: processing has been stopped, closing things down!");

            // unbind message handler before closing things down
                app.setAudioServerMessageHandler(null);                        
                
                // release the listener
                        if( headsetStateReceiver != null ) {
                context.unregisterReceiver(headsetStateReceiver);
                    headsetStateReceiver = null;                    
                        }
                
                if (plantronicsReceiver != null) {
                        context.unregisterReceiver(plantronicsReceiver);
                        plantronicsReceiver = null;
                }

                conferenceBluetooth.stop();
                // Stops call-state callbacks so no handleReturnFromCall can unmute a stream after
                // the teardown.
                if (phoneInterface != null) phoneInterface.stop();
                
                // Puts back the mode read just before conference mode was entered.
                audioManager.setMode(audioModeWhenMuted);
                Log.d(TAG,"audioManager.setMode(" + audioModeWhenMuted +")");

                if (mRemoteControlReceiver != null)
                    context.unregisterReceiver(mRemoteControlReceiver);
                
                if (mRemoteControlResponder != null) {
                        audioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
                }
                
                if (broadcastReceiver != null) {
                        context.unregisterReceiver(broadcastReceiver);
                        broadcastReceiver = null;
                }

            // reset audio settings
                reset2StartingAudioDeviceSettings(origAudioState);

                running = false;
            }

        public boolean isRunning()
            {
                return running;
            }
                
        /**
         * Tracks audio focus for one stream type. state records the last known result, and
         * focusWanted records whether focus should be taken back after a loss.
         */
        protected class AudioFocus
            {
            public static final int NO_FOCUS = 0;
            public static final int HAS_FOCUS = 1;
            public static final int UNKNOWN_FOCUS = -1;

            /**
             * Stays UNKNOWN_FOCUS until the first request or abandon; abandon also goes back to it
             * when there is no AudioManager.
             */
            public int state = UNKNOWN_FOCUS;
            public boolean focusWanted = false;

            private int mStreamID;
                        private AudioManager mAudioManager = null;

            public AudioFocus(AudioManager audioManager, int Stream) {
                   mAudioManager = audioManager;
                   mStreamID = Stream;
            }

            // there can be more than one of these!!!
            AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener()
                    {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "OnAudioFocusChangeListener(stream=" + mStreamID +") Begin(" + focusChange + ")");

                    // A transient loss only records and reports NO_FOCUS, with no new request; the
                    // system is expected to send AUDIOFOCUS_GAIN later, which the next branch
                    // handles.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        // Pause playback
                        state = NO_FOCUS;
                                                app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_AUDIOFOCUS, null, NO_FOCUS, mStreamID);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // Resume playback
                        state = HAS_FOCUS;

                        if (focusWanted) {
                            // Focus came back while still wanted, so doResumeAudio re-applies the
                            // device that was in use before the phone call.
                            doResumeAudio();
                        }

                                                app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_AUDIOFOCUS, null, HAS_FOCUS, mStreamID);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                                app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_AUDIOFOCUS, null, NO_FOCUS, mStreamID);

                                                // After a permanent loss, focus is requested again
                                                // once, and only if the stream still wants it.
                                                // abandon() clears focusWanted, so a deliberately
                                                // dropped stream stays released.
                                                if (!focusWanted) {
                                                        // no need to attempt the reacquisition of focus
                                                        return;
                                                }

                        int result = audioManager.requestAudioFocus(afChangeListener, mStreamID, AudioManager.AUDIOFOCUS_GAIN);
                                                Log.d(TAG, "OnAudioFocusChangeListener(stream=" + mStreamID + ") requested audio focus returned:" + result);

                                                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                                        state = HAS_FOCUS;
                                                } else {
                                                        state = NO_FOCUS;
                                                }
                    }
                    Log.d(TAG, "OnAudioFocusChangeListener(stream=" + mStreamID +") End");
                            }
                    };

            /**
             * Clears focusWanted first so the listener will not request focus again after this
             * point. It returns 0 when there is no AudioManager, and otherwise the AudioManager's
             * abandon result.
             */
            public int abandon() {
                                                focusWanted = false;
                                                
                                                if (mAudioManager == null) {
                                                    state = UNKNOWN_FOCUS;
                                                        return 0;
                                                }

                        Log.d(TAG, "AudioFocus.abandon(stream=" + mStreamID + "): abandoning audio focus");
                state = NO_FOCUS;
                                            int res = mAudioManager.abandonAudioFocus(afChangeListener);
            return res;
                        }
                        
                        /**
                         * Returns at once if focus is already held. Otherwise it tries up to
                         * retries times, sleeping 500 ms after every failed attempt. With retries
                         * = 5 that means at most five requests and about 2.5 s of sleep before it
                         * gives up. focusWanted stays true on failure, so a later AUDIOFOCUS_GAIN
                         * still resumes audio.
                         */
                        public boolean requestFocus(int retries) {
                                int result = 0;
                                focusWanted = true;

                                if (state == HAS_FOCUS) return true;

                                Log.d(TAG, "AudioFocus.requestFocus(stream=" + mStreamID + "): requesting audio focus");
                                while (retries-- > 0) {
                                result = audioManager.requestAudioFocus(afChangeListener, mStreamID, AudioManager.AUDIOFOCUS_GAIN);

                                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                    Log.d(TAG, "Successfull request audioFocus listener");
                                    state = HAS_FOCUS;
                                // notify UI to change state
                                                                app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_AUDIOFOCUS, null, HAS_FOCUS, 0);
                                return true;
                                } else {
                                                                // request focus often fails if we are shutting down, so print informative message
                                    Log.d(TAG, "Failure to request focus listener, result=" + result);
                                }

                                // An interrupt only ends the current wait early; the loop goes on
                                // with the next attempt.
                                try { Thread.sleep(500);} catch(InterruptedException e) {}
                                }

                                // Reached only after every attempt was refused, or at once when
                                // retries is 0 or less.
                                state = NO_FOCUS;
                                return false;
                        }
            } // class AudioFocus
            
            /**
             * Ties a stream's mute state to its focus. isMuted makes mute and unmute run only on
             * an actual change, and isMutedByApp blocks unforced unmutes while the app wants
             * silence.
             */
            protected class AudioStream
            {
                private AudioFocus mAudioFocus;
                        private int mStreamID;
            private AudioManager mAudioManager = null;
            /**
             * When true, mute and unmute also ramp the volume through AudioVolume using the
             * message handler.
             */
            private boolean mGradualVolume = false;
            private boolean isMuted = false;
                        private boolean isMutedByApp = false;
                        
                        public AudioStream(AudioManager audioManager, int streamID) {
                                 mAudioManager = audioManager;
                                 mStreamID = streamID;
                                 mAudioFocus = new AudioFocus(mAudioManager, mStreamID);
                        }

                        public void setGradualVolume(boolean val) {
                                mGradualVolume = val;
                        }

                        public int abandonFocus() {
                               return mAudioFocus.abandon();
                        }
                        
                        // 'mute' 
                        private void mute(boolean byApp) {
                                // The by-app flag is set even if the stream is already muted. A
                                // stream that is muted for a call and then muted by the app stays
                                // silent after the call, because handleReturnFromCall's unforced
                                // unmute is refused.
                                if (byApp) isMutedByApp = true;
                                        
                                if (isMuted) return;

            Log.d(TAG, "serviceMuteAudio: muting audio");

            if (mGradualVolume) {
                            mAudioVolume.muteTemporarily(audioserver_message_handler);
                        }

            // abandon focus
            if (mAudioFocus != null)
                mAudioFocus.abandon();

            // The steps run in this order: release focus, reset the starting settings, switch
            // routes off, then go back to the pre-conference mode. isMuted becomes true only when
            // an AudioManager exists, so without one the next mute call tries again.
            if (audioManager != null)
                    {
                reset2StartingAudioDeviceSettings(origAudioState);
                muteAudioDevices(); // the counterpart of unmuteAudioDevices in unmute()

                audioManager.setMode(audioModeWhenMuted);
                Log.d(TAG,"audioManager.setMode(" + audioModeWhenMuted +")");

                 isMuted = true;
                    }
                        }
                        
            // 'unmute' 
            private void unmute(int intendedDevice, boolean force) {

                // check for abandoned
                        if (!isMuted) return;

                // if app wants to unmute, and it has been muted by the app, ok, otherwise ignore unmute (e.g. going off hold)
                        if (!force && isMutedByApp) return;
                                        
                        // Getting here means the stream is muted and the call is either forced or
                        // not blocked by an app mute; clearing the flag means only a new app mute
                        // can block unforced unmutes again.
                        isMutedByApp = false;

                        // grab focus
                        if (mAudioFocus != null && (!mAudioFocus.requestFocus(5))) {
                                // Failing to get focus is only logged; the unmute goes ahead and
                                // routes audio anyway.
                                Log.e(TAG, "Did not get Audio Focus!!!");
                        }

            if (audioManager != null) {
                    Log.d(TAG, "unmuteAudio: un-muting audio");

                        // set 'in conference' audio mode only for stream 0
                        if(mStreamID == 0) setInConferenceAudioMode();

                        // Clears audioDevicesMuted before an unforced pick of intendedDevice, so
                        // the route is applied and, through approveSpeakerType, stored as the
                        // setting to restore after a call.
                        unmuteAudioDevices(intendedDevice);

                    if (mGradualVolume) mAudioVolume.restoreFromMute(audioserver_message_handler);

                        isMuted = false;
                }

            // The timer starts whenever the guards pass, even without an AudioManager; whether
            // anything is sent depends on isMuted when the timer fires.
            startingAudioTimer(); // to rule out a-symmetry where otherwise one side would wait for 1st message
            } // unmute()
            
            private void startingAudioTimer()
            {
                        // A new Timer for each unmute, cancelled in finally once its single task
                        // has run so that its background thread ends.
                        final Timer timer = new Timer();
                        final TimerTask timerTask = new AudioStartTimerTask();
                        timer.schedule(new TimerTask() {
                                public void run() {
                                        try { timerTask.run(); } finally { timer.cancel(); }
                                }
                        }, 1500);
                }
                
                        // audio started, inform caller
            private class AudioStartTimerTask extends TimerTask
                    {
            public void run()
            {
                // Runs 1500 ms after the unmute on the Timer thread. If the stream was muted again
                // in the meantime, for example 1 s later, nothing is sent.
                if (!isMuted && app != null) {
                                    Log.d(TAG, "in AudioStartTimerTask.run(): sending ");
                    app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_AUDIOSTARTED, null, 0 /*intendedDevice*/, 0);
                                }
            }
            } // AudioStartTimerTask
                        
        } // class AudioStream
      
        ////////////////////////////////////////////////////////
            // class PhoneInterface - start
            ////////////////////////////////////////////////////////
            protected class PhoneInterface
            {
                /**
                 * Watches the phone's call state. It mutes the call stream when a call starts,
                 * unmutes it after the call ends, and for 10 s after a call holds forced route
                 * changes to the device used before the call.
                 */
                private TelephonyManager mTelephonyManager;  //The Android object used to read the state

                public boolean callEventRcvd = false;
                public boolean onCall = false;
                public int state = TelephonyManager.CALL_STATE_IDLE;  //its called by state, this is a 'state tracker' for i.e RINGING,OFFHOOK,IDLE events

                /**
                 * Starts as SELECT_AUDIO_UNKNOWN (0). It takes the current device when a call
                 * starts and each device approved by an unforced pick; doResumeAudio and the
                 * post-call check restore it.
                 */
                protected int preCallSpeakerSetting;  //setting used before the phone call.
                private boolean afterCall = false;  //flag to notify that a call just ended, used along with endOfCallTime variable
                private long endOfCallTime = 0;
                /**
                 * Length in milliseconds of the period after a call during which
                 * approveSpeakerType rejects forced picks of any other device.
                 */
                private final static int endOfCallWaitLength = 10000; // ms

                //Define the listener used by the telephonyManager to determine the current state
                //of the phone due to call activity
                PhoneStateListener mPhoneStateListener = new PhoneStateListener()
            {
                        @Override
                        public void onCallStateChanged(int new_state, String incomingNumber)
                        {
                                super.onCallStateChanged(new_state, incomingNumber);
                        // The raw state is stored before the switch, so state always holds the
                        // latest callback value even when no branch acts on it.
                        state = new_state;

                        switch (new_state + 0) 
                                {
                                        case TelephonyManager.CALL_STATE_IDLE:
                                                Log.d(TAG,"CALL_STATE_IDLE");
                                                // Only an IDLE that follows a tracked call counts as
                                                // a return from a call; IDLE without an earlier
                                                // RINGING or OFFHOOK does nothing.
                                                if (onCall) // came BACK from a call
                                                {
                                                        onCall = false;
                                                        afterCall = true;
                                                        endOfCallTime = System.currentTimeMillis();
                                                        callEventRcvd = false;
                                                        // This callback runs on the server thread's Looper,
                                                        // so the 2 s sleep in handleReturnFromCall holds up
                                                        // that thread's other callbacks.
                                                        handleReturnFromCall();
                                                }
                                                break;

                                        case TelephonyManager.CALL_STATE_OFFHOOK:
                                        case TelephonyManager.CALL_STATE_RINGING:
                                                if (new_state==TelephonyManager.CALL_STATE_RINGING)  Log.d(TAG,"CALL_STATE_RINGING");
                                                else /*                                          */   Log.d(TAG,"CALL_STATE_OFFHOOK");

                                                // An incoming call goes RINGING then OFFHOOK. Only
                                                // the first of those steps finds onCall false, so
                                                // the pre-call device is saved and the stream muted
                                                // once per call; both branches do the same work.
                                                if (!onCall) // going ON a call
                                                {
                                                        if (new_state==TelephonyManager.CALL_STATE_RINGING) {
                                                                onCall = true;
                                                                callEventRcvd = true;
                                                                preCallSpeakerSetting = audioOutputDevice;
                                                                handleGoingOnCall();
                                                        } else { //offhook
                                                                //A call just started, and it wasn't from ringing, so it must have been from dialing.
                                                                callEventRcvd = true;
                                                                onCall = true;
                                                                preCallSpeakerSetting = audioOutputDevice;
                                                                handleGoingOnCall();
                                                        }
                                                }
                                                break;

                                        default:
                                                break;
                                } //switch
                        }
                } ;  //mPhoneStateListener

                //Constructor - start listening for activities
                public PhoneInterface()
                {
                        // Without a TelephonyManager no listener is added and stop() does nothing,
                        // so calls never mute or unmute the streams.
                        mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (mTelephonyManager != null)
                    {
                                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        }
                }

                public void stop()
                {
                            if (mTelephonyManager != null)
                    {
                                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        }
                }

            /**
             * Unforced picks are always approved and become the remembered pre-call setting. A
             * forced pick within 10 s after a call is approved only if it matches that setting.
             * For example, with the call ending at t=100000 and the setting SELECT_SPEAKER, a
             * forced SELECT_HEADSET at t=105000 is refused, but at t=112000 it is approved and
             * afterCall is cleared.
             */
            public boolean approveSpeakerType(int intendedSpeaker, boolean force)
            {
                        if (force == false)
                {
                                preCallSpeakerSetting = intendedSpeaker;
                                return true;
                        }
                        if (afterCall)
                {
                                long currentTime = System.currentTimeMillis();
                                Log.d(TAG, "approveSpeakerType: currentTime=" + currentTime + ", endOfCallTime=" + endOfCallTime);
                                if (currentTime < endOfCallTime + endOfCallWaitLength)
                        {
                                        return (intendedSpeaker == preCallSpeakerSetting);                              
                        }
                                else
                {
                                        afterCall=false;
                                        return true;
                                }
                        }
                        return true;
                }
            } // class PhoneInterface
                        
        ////////////////////////////////////////////////////////
                // bluetooth callbacks
                ////////////////////////////////////////////////////////

                public void BluetoothHeadsetConnected()
                {
                    // A headset connection alone does not change the route; the switch happens
                    // when the Bluetooth audio link connects.
                    Log.d(TAG, "in BluetoothHeadsetConnected");
                }

                public void BluetoothHeadsetDisconnected()
                {
                    Log.d(TAG, "in BluetoothHeadsetDisconnected");

                        // Losing the headset is handled the same way as losing its audio link.
                        setBluetoothAudioState(false);
                }

                public void BluetoothAudioConnected()
                {
                    Log.d(TAG, "in BluetoothAudioConnected");

                        setBluetoothAudioState(true);
                }

                public void BluetoothAudioDisconnected()
                {
                    Log.d(TAG, "in BluetoothAudioDisconnected");

                        setBluetoothAudioState(false);
                }

                public void BluetoothButtonClicked()
                {
                    Log.d(TAG, "in BluetoothAudioDisconnected");
                        if (app != null) {
                                // The press is tagged with SELECT_BLUETOOTH as its device code.
                                app.sendAudioServerMessage(HEADSETBUTTON_HEADSETHOOK, null, HEADSETBUTTON_HEADSETHOOK, SELECT_BLUETOOTH);
                        }
                }

                /**
                 * On connect, a forced SELECT_AUTO with Bluetooth intended picks Bluetooth if it
                 * is connected and SCO is available off-call, then a wired headset, then the
                 * speaker. On disconnect, SELECT_AUTO_NO_BT keeps the current device unless it was
                 * Bluetooth, which falls back to the wired headset or the speaker.
                 */
                private void setBluetoothAudioState(boolean connected)
                {
                if(connected) {
                        app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_SETVISIBLE, conferenceBluetooth.headsetName, SELECT_BLUETOOTH, 0);
                        pickAudioOutputDevice(SELECT_AUTO, SELECT_BLUETOOTH, true);
                    } else {
                        app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_NOTVISIBLE,null, SELECT_BLUETOOTH,0);
                        pickAudioOutputDevice(SELECT_AUTO_NO_BT, SELECT_AUDIO_UNKNOWN, true);
                    }
                }
                ////////////////////////////////////////////////////////////////
            // Audio utility functions
            ////////////////////////////////////////////////////////////////

        private void reset2StartingAudioDeviceSettings(AudioState state)
        {
            // The body acts only when the speaker is selected and the snapshot shows speakerphone,
            // wired headset and SCO all off at startup. It then switches the speakerphone back to
            // that off value, refreshes the snapshot's headset flag and stops Bluetooth audio,
            // since bluetoothScoOn is false here. Finally audioOutputDevice goes back to the
            // snapshot's speakerSetting.
            if (audioManager == null) return;

            if (audioOutputDevice == SELECT_SPEAKER &&
                                    (state.wiredHeadsetOn      == false) &&
                                    (state.bluetoothScoOn      == false) &&
                        (state.speakerphoneOn      == false))
            {
                audioManager.setSpeakerphoneOn(state.speakerphoneOn);
                state.wiredHeadsetOn = Util.isWiredHeadsetOn(audioManager);

                if (state.bluetoothScoOn)
                conferenceBluetooth.startAudio(); // restore "on" if necessary
                else
                conferenceBluetooth.stopAudio(); // restore "off" if necessary

                audioOutputDevice = state.speakerSetting;
            }

            currentAudioDevice("After Reset: ");
        }

        private void currentAudioDevice(String indent) {
            if (audioManager == null) return;
            Log.d(TAG, indent + ": Microphone Muted = " + audioManager.isMicrophoneMute());
            Log.d(TAG, indent + ": Speakerphone is on = " + audioManager.isSpeakerphoneOn());
            Log.d(TAG, indent + ": Wired Headset is on = " + Util.isWiredHeadsetOn(audioManager));
            Log.d(TAG, indent + ": Bluetooth SCO is on = " + audioManager.isBluetoothScoOn());
        }

            /**
             * Synchronized with pickAudioOutputDevice, so the plug receiver on the main thread
             * never reads the device while a pick is in progress.
             */
            private synchronized boolean isCurrentAudioOutputDevice(int device) {
            if (audioOutputDevice == device) return true;
            else return false;
            }

            /**
             * Sent after every pick, including the no-change shortcut, so clients always get the
             * current device.
             */
            private void sendUpdateAudioSelectMessage() {
            app.sendAudioClientMessage(null, MessageIDs.AUDIOSERVER_AUDIOSET, null, audioOutputDevice, 0);                  
            }

        /**
         * Bluetooth with an audio link is chosen over a wired headset, which is chosen over the
         * speaker. Every pick here is unforced and resolves to a concrete device directly.
         */
        private void setStartingAudioDevice()
        {
                if (conferenceBluetooth.audioConnected)
        {
                pickAudioOutputDevice(SELECT_BLUETOOTH, SELECT_BLUETOOTH, false);
        }
        else if ( Util.isWiredHeadsetOn(audioManager) )
        {
                pickAudioOutputDevice(SELECT_HEADSET, SELECT_HEADSET, false);
        }
                else //use speaker
                {
                        pickAudioOutputDevice(SELECT_SPEAKER, SELECT_SPEAKER, false);
                }
        }
        
            /**
             * The muted flag is set first so that picks made while muted do not turn routes back
             * on. SCO and speakerphone are turned off inside the save/restore mode pair, and
             * Bluetooth is then stopped.
             */
            private void muteAudioDevices()
        {                       
            audioDevicesMuted = true;
            saveAudioManagerMode();

            /* ******************************
             * disabling audio devices
             * *****************************/
                    audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            
            restoreAudioManagerMode();

            if (conferenceBluetooth != null) conferenceBluetooth.stop();

                    currentAudioDevice("after muteAudioDevices");
        }
        
            /**
             * The flag is cleared and Bluetooth started before the pick, so the pick applies its
             * route and can find Bluetooth connected.
             */
            private void unmuteAudioDevices(int intendedAudio)
        {
            audioDevicesMuted = false;

                        // unmute microphone
                audioManager.setMicrophoneMute(false);

                        // enable bluetooth audio device
                        if (conferenceBluetooth != null) conferenceBluetooth.start();

                        pickAudioOutputDevice(intendedAudio, intendedAudio, false);

                        currentAudioDevice("after unmuteAudioDevices");
        }
        
            
    // function: pickAudioOutputDevice
        public synchronized void pickAudioOutputDevice(int device, int intended, boolean force) {
            
            // Works in four stages: turn request codes into a device; return early if nothing
            // would change; let approveSpeakerType replace the device shortly after a call; apply
            // the route only when not muted. It then updates the speaker volume flag and reports
            // the device. It is synchronized because it is called from the handler, the plug
            // receiver, Bluetooth callbacks, focus and call-state listeners and stream unmutes.
            Log.d(TAG, "in pickAudioOutputDevice: device=" + device + ", intended=" + intended);            
        printSpeaker("begin of pickAudioOutputDevice");
            // determine the device that should actually be used
            if (device == SELECT_AUTO) {
                // If Bluetooth is intended, Bluetooth (connected with SCO available off-call)
                // wins, then the wired headset, then the speaker. For any other intended code the
                // wired headset comes first, then Bluetooth, then the speaker.
                if (intended == SELECT_BLUETOOTH) {
                    if (conferenceBluetooth.connected && (audioManager.isBluetoothScoAvailableOffCall()) ) {
                                        device = SELECT_BLUETOOTH;
                                } else if (Util.isWiredHeadsetOn(audioManager))

                                {
                                        device = SELECT_HEADSET;
                                } else {
                                device = SELECT_SPEAKER;
                        }
                } else { // intended != SELECT_BLUETOOTH
                    if(Util.isWiredHeadsetOn(audioManager)){
                            device = SELECT_HEADSET;
                    } else { // no wired headset
                        if (conferenceBluetooth.connected && (audioManager.isBluetoothScoAvailableOffCall()) ) {
                            device = SELECT_BLUETOOTH;
                        } else {
                            device = SELECT_SPEAKER;
                                        }
                    }                            
                } 
            } else if (device == SELECT_AUTO_NO_BT) {
                    // Forced callers keep the current device unless it is the one that went away.
                    // For example, Bluetooth dropping while the speaker is active leaves the
                    // speaker selected. Unforced calls or a Bluetooth device go to the wired
                    // headset if plugged, else the speaker.
                    if (force == true && audioOutputDevice != SELECT_BLUETOOTH) {
                            device = audioOutputDevice;  // keep old device
                    } else if(Util.isWiredHeadsetOn(audioManager)){
                            device = SELECT_HEADSET;
                    } else { // no wired headset
                            device = SELECT_SPEAKER;
                    }
            } else if (device == SELECT_AUTO_NO_HDSET) {
                    // Same rule for a lost wired headset: a forced call keeps a non-headset
                    // device, and the rest go to Bluetooth if it is usable, else the speaker.
                    if (force == true && audioOutputDevice != SELECT_HEADSET) {
                            device = audioOutputDevice;  // keep old device
                    } else if (conferenceBluetooth.connected && (audioManager.isBluetoothScoAvailableOffCall()) ) { 
                            device = SELECT_BLUETOOTH;
                    } else {
                            device = SELECT_SPEAKER;
                    }
            }
                         
            // Only a repeated headset selection with SCO off returns early. A repeated speaker
            // selection, or a headset selection with SCO on, carries on and re-applies the route.
            // Bluetooth never takes this shortcut and has its own re-select branch below.
            if (device != SELECT_BLUETOOTH && device == audioOutputDevice) {
                    // check for discrepancy between supposed and actual state of output audio device
                    if (device == SELECT_HEADSET && audioManager.isBluetoothScoOn()) {
                            Log.d(TAG, "SELECT_HEADSET is already set but isBluetoothScoOn() is true!");
                    } else if (device == SELECT_SPEAKER) {
                            Log.d(TAG, "SELECT_SPEAKER is already set but isSpeakerphoneOn() is false!");
                    } else {
                            Log.d(TAG, "leaving pickAudioOutputDevice, no change");
                            sendUpdateAudioSelectMessage();
                            return;
                    }
            }
            
            // if we just exited a call, check speaker settings
            if (phoneInterface != null) {
                    // A refused forced pick is replaced by the remembered pre-call device, not
                    // dropped, so the route returns to what was in use before the call.
                    if (phoneInterface.approveSpeakerType(device, force) == false)
                            {
                            Log.d(TAG, "leaving pickAudioOutputDevice, approveSpeakerType failed, leaving!");
                            // phoneInterface.preCallSpeakerSetting is the one that can be taken
                            device = phoneInterface.preCallSpeakerSetting;
                        }
            }

            // While devices are muted, routes and audioOutputDevice are left as they are, yet the
            // device is still reported below.
            if (audioDevicesMuted == false) { // only execute following code when in "non-muted" state
                if (device == SELECT_BLUETOOTH) {
                    if (audioOutputDevice != SELECT_BLUETOOTH) {
                        Log.i(TAG, "pickAudioOutputDevice Enabling SELECT_BLUETOOTH");

                        // Routes are changed only when the check shows speakerphone on or SCO off;
                        // if Bluetooth is already in effect, only audioOutputDevice is updated.
                        if ( desiredAudioOutputDevice(SELECT_BLUETOOTH) == false) {
                            saveAudioManagerMode();

                            // in case they weren't already (thanks to step 1 of desiredAudioOutputDevice())
                            audioManager.setSpeakerphoneOn(false);
                            restoreAudioManagerMode();

                            Log.d(TAG, "isBluetoothScoAvailableOffCall() = " + audioManager.isBluetoothScoAvailableOffCall() + 
                                   ", isBluetoothScoon() = " + audioManager.isBluetoothScoOn() +
                                   ", isBluetoothA2dpOn() = " + audioManager.isBluetoothA2dpOn());

                            // SCO is turned on only after the speakerphone is off, outside the
                            // mode bracket.
                            audioManager.setBluetoothScoOn(true);

                            // Forced callers are Bluetooth callbacks and plug events, which come
                            // from the link's own state changes, so only unforced picks ask
                            // Bluetooth to reconnect.
                            if (force == false) { // reconnect only when not forced
                                Log.d(TAG, "pickAudioOutputDevice: calling bt.reconnect");
                                conferenceBluetooth.reconnect(true);
                                } 
                        }
                        audioOutputDevice = SELECT_BLUETOOTH;
                    } else {
                            Log.d(TAG, "pickAudioOutputDevice: resetting SELECT_BLUETOOTH");

                            // Selecting Bluetooth again restarts its audio only when SCO is
                            // available off-call; otherwise nothing changes.
                            if (audioManager.isBluetoothScoAvailableOffCall()) {
                                    conferenceBluetooth.startAudio(); // restore "on" if necessary
                            }
                            }
                } else if (device == SELECT_HEADSET || (device == SELECT_AUTO && Util.isWiredHeadsetOn(audioManager))) { 
                            // The SELECT_AUTO test matters only when approveSpeakerType
                            // substitutes a remembered SELECT_AUTO, since stage one turns
                            // SELECT_AUTO into a concrete device.
                            Log.i(TAG, "pickAudioOutputDevice Enabling SELECT_HEADSET");
                            saveAudioManagerMode();
                    conferenceBluetooth.stopAudio(); // return Sound Device to "OFF" if necessary

                    audioManager.setSpeakerphoneOn(false);
                    restoreAudioManagerMode();

                    audioOutputDevice = SELECT_HEADSET;
                } else if (device == SELECT_SPEAKER || device == SELECT_AUTO) {
                                // Also catches a substituted SELECT_AUTO when no wired headset is
                                // plugged in.
                                Log.i(TAG, "pickAudioOutputDevice Enabling SELECT_SPEAKER");

                                saveAudioManagerMode();
                        conferenceBluetooth.stopAudio(); // return Sound Device to "OFF" if necessary
                        audioManager.setSpeakerphoneOn(true);
                        restoreAudioManagerMode();

                            // The speaker route is checked after it is set; if the speakerphone is
                            // still off or SCO still on, the same steps are run once more and the
                            // speaker is recorded either way.
                            if (desiredAudioOutputDevice(SELECT_SPEAKER) == false) {
                                        Log.d(TAG, "pickAudioOutputDevice desiredAudioOutputDevice() failed!");

                                        saveAudioManagerMode();
                                conferenceBluetooth.stopAudio(); // return Sound Device to "OFF" if necessary
                                audioManager.setSpeakerphoneOn(true);
                                restoreAudioManagerMode();                            
                                    }

                                    audioOutputDevice = SELECT_SPEAKER;
                } else {
                        // Reached by codes stage one does not resolve, such as a remembered
                        // SELECT_AUDIO_UNKNOWN, and then the route and audioOutputDevice stay as
                        // they were.
                        Log.d(TAG, "picAudioOutputDevice, unhandled case!!!");
                        }
            } // unmuted

                // Set from the final recorded device, so it also follows a speaker selection kept
                // from before a mute.
                LmiAudioPlaybackDevice.setSpeakerNeedsVolumeIncrease(audioOutputDevice == SELECT_SPEAKER);
                                                        
            printSpeaker("end of pickAudioOutputDevice");
            sendUpdateAudioSelectMessage();
                    
                    Log.d(TAG, "leaving pickAudioOutputDevice, done");
        }
      
        /**
         * Sets the audio mode used while in a conference.
         * @return the audio mode, or -2 if there is no audio manager
         */
            private int setInConferenceAudioMode()
            {
                int audioMode = 0; // AudioManager.MODE_NORMAL (due to SDK dependency, cannot reference directly)
                if (audioManager == null) return -2; // arbitrary dummy value

                // Communication mode needs both the device setting and API level 11 or higher;
                // otherwise the target is normal mode.
                if (DeviceInfo.deviceAudioUseModeInCommunications() && (Build.VERSION.SDK_INT >= 11)) // Android 3.0 and later
                {
                    audioMode = 3; // AudioManager.MODE_IN_COMMUNICATION
                }
                // Set audio manager to desired audio mode
                if (audioManager.getMode() != audioMode)
                {
                    // setMode is called only when the mode actually differs from the target.
                    Log.d(TAG,"audioManager.setMode(" + audioMode +")");
                    audioManager.setMode(audioMode);
                }

                return audioMode;
            }

            // Some devices need the audio manager mode set to MODE_IN_CALL while changing routes
            private void saveAudioManagerMode()
            {
                // With the device setting off, the saved flag is cleared so the matching restore
                // does nothing. Calls must pair one save with one restore, since a second save
                // before a restore would record MODE_IN_CALL as the previous mode.
                if (!DeviceInfo.deviceAudioSetModeKludge())
                {
                    savedAudioManagerMode = false;
                    return;
                }

                prevAudioManagerMode = audioManager.getMode();
                // set audio manager to desired audio mode
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                Log.d(TAG,"audioManager.setMode(2)");
                savedAudioManagerMode = true;
            }

            private void restoreAudioManagerMode()
            {
                if (savedAudioManagerMode)
                {
                    audioManager.setMode(prevAudioManagerMode);
                    Log.d(TAG,"audioManager.setMode(" + prevAudioManagerMode + ")");
                }
            }

                ////////////////////////////////////////////////////////////////
            // desiredAudioOutputDevice: verify audio device is as desired after a select
            ////////////////////////////////////////////////////////////////

            private boolean desiredAudioOutputDevice(int desiredDevice)
        {
                // For Bluetooth it returns true only if the speakerphone is off and SCO is on; for
                // the speaker only if the speakerphone is on and SCO is off. Any other device, or
                // no AudioManager, returns false.
                if (desiredDevice == SELECT_BLUETOOTH)
        {
                    if (audioManager == null) return false;

                    // Step 1: verify speaker is OFF
                    if (audioManager.isSpeakerphoneOn() == true)
            {
                        return false;
            }

                    // Step 2: verify Bluetooth device is ON - if it is ON, then ok
                        if (audioManager.isBluetoothScoOn() == false)
                {
                                return false;
                }

                        return true;
        }
        else if (desiredDevice == SELECT_SPEAKER)
        {
            if (audioManager == null) return false;

            // Step 1: verify speaker is ON
            if (audioManager.isSpeakerphoneOn() == false)
            {
                return false;
            }

            // Step 2: verify Bluetooth device is OFF - if it is OFF, then ok
                if (audioManager.isBluetoothScoOn() == true)
            {
                return false;
            }
            return true;
        }

	    return false;
	}

            /**
             * Logs the recorded output device and then the AudioManager's actual microphone,
             * speakerphone, headset and SCO state, so mismatches between the two can be seen.
             */
            private void printSpeaker(String indent)
                {
                        // Print Current and Intended Audio Output Setting
                        switch ( audioOutputDevice ) {
                                case SELECT_BLUETOOTH:
                                        Log.d(TAG, "printSpeaker: SELECT_BLUETOOTH is set");
                                        break;
                                case SELECT_SPEAKER:
                                        Log.d(TAG, "printSpeaker: SELECT_SPEAKER is set");
                                        break;

                                case SELECT_HEADSET:
                                        Log.d(TAG, "printSpeaker: SELECT_HEADSET is set");
                                        break;

                                default:
                                        Log.d(TAG, "printSpeaker: UNKNOWN is set");
                                         break;
                        }

            // Print Current and Intended Audio Setting
            currentAudioDevice(indent);
            }

        /**
         * Runs on focus regain. If the pre-call device was Bluetooth and it is still connected,
         * the link is reconnected first. The unforced pick of that device then makes
         * approveSpeakerType store it again.
         */
        private void doResumeAudio()
        {
            Log.d(TAG, "doResumeAudio Begin");

            if (conferenceBluetooth.connected && phoneInterface.preCallSpeakerSetting == SELECT_BLUETOOTH) {
                        Log.d(TAG, "doResumeAudio: bt is connected, calling reconnect");
                conferenceBluetooth.reconnect(true);
            }

            pickAudioOutputDevice(phoneInterface.preCallSpeakerSetting, phoneInterface.preCallSpeakerSetting, false);
            Log.d(TAG, "doResumeAudio End");
        }

            /**
             * The call stream is muted without the by-app flag, so the unforced unmute after the
             * call can reopen it.
             */
            private void handleGoingOnCall() {
                Log.d(TAG, "handleGoingOnCall Begin");

                audioStreams[AudioSelection.AUDIO_STREAM_CALL].mute(false); // not byApp
            }

            private void handleReturnFromCall() {
                Log.d(TAG, "handleReturnFromCall Begin");

                Log.d(TAG, "handleReturnFromCall sleeping for 2 seconds");
                // Waits 2 s before the unmute, on the thread whose Looper delivers the call-state
                // callback.
                try { Thread.sleep(2000);} catch(InterruptedException e) {}

                // Unforced, so it is refused if the app muted the call stream. SELECT_AUTO makes
                // the device depend on what is connected, and approveSpeakerType accepts it
                // because the pick is unforced.
                audioStreams[AudioSelection.AUDIO_STREAM_CALL].unmute(SELECT_AUTO, false);
            }                
        }; // class
} // public class
