package com.mibevo.MibevoClient.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;

/**
 * RemoteControlReceiver is the Broadcast Receiver for RemoteControl.
 *
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    final static String TAG = "RemoteControlReceiver";

    /**
     * KEYCODE event counter to ensure that multiple event's don't result in more than one invocation
     */
    static int lastRepeatCount;

    /**
     * onReceive is the call that Android uses to trigger this receiver
     *
     * In this case, we only process ACTION_MEDIA_BUTTON, and further, only the events KEYCODE_HEADSETHOOK.  If the
     * app has set consumeHeadsetBroadcasts, we will abort the broadcast for either behavior ie short / long press
     *
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        Log.d(TAG, "in onReceive: intent=" + intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null && extras.size() > 0)
        {
            // Extras are logged only when present and non-empty.
            Log.d(TAG, "in onReceive: extras=" + extras.toString());
        }
        // if the intent is the one we are looking for then lets act on it...
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) 
        {

            Log.d(TAG, "Received event= ACTION_MEDIA_BUTTON");
            // Stays null when the application is not an ApplicationJni. Key events are then still
            // tracked, but nothing is sent or aborted.
            ApplicationJni app = null;

                // only act on behalf of the app if it is an ApplicationJni
                if (context.getApplicationContext() instanceof ApplicationJni){
                    app = (ApplicationJni) context.getApplicationContext();
                    Log.d(TAG, "getApplicationContext is ApplicationJni");
                }
                else
                {
                    Log.d(TAG, "getApplicationContext =" + context.getApplicationContext().toString());
                }

                // Requires EXTRA_KEY_EVENT. A media-button intent without it throws at the next
                // line.
                KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                Log.d(TAG, "Received event=" + keyEvent.toString());
                 int keyCode = keyEvent.getKeyCode();

                // On "down", only remember the repeat count;
                // only consume the  KEYCODE_HEADSETHOOK,
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // On down, only the headset hook is aborted, and only while
                    // consumeHeadsetBroadcasts is above 0.
                    if ((app != null) && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) &&
                            (app.consumeHeadsetBroadcasts > 0))
                    {
                        /*
                         * We want to eat further broadcast only if the app has protected us with consumeHeadsetBroadcasts counter, and the Event is KEYCODE_HEADSETHOOK
                         */
                        abortBroadcast();
                    }
                    // Recorded on every down, including auto-repeats, so the up sees the last
                    // repeat count. It is static so the value survives until the up arrives.
                    lastRepeatCount = keyEvent.getRepeatCount();

                } else
                {
                    // lastRepeatCount (previous repeats) tells what the "up" ends:
                    //      0 repeats = short click,  otherwise long click

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // No repeats before the up means a short press. Any repeat makes it a
                            // long press.
                            if (lastRepeatCount == 0)
                            {
                                Log.d(TAG, "Received KEYCODE_HEADSETHOOK");
                                if (app != null)
                                {
                                    // toggle pause/resume, short press, from remote control
                                    app.sendAudioServerMessage(MessageIDs.AUDIOEVENT_HEADSETBUTTON,
                                            null,
                                            AudioSelectionServer.HEADSETBUTTON_HEADSETHOOK,
                                            AudioSelectionServer.SELECT_HEADSET);
                                    // if applicable delete this broadcast ( we only care about those taken with consumeHeadsetBroadcasts protection)
                                    if (app.consumeHeadsetBroadcasts > 0)
                                    {
                                        abortBroadcast();
                                    }
                                }
                            }
                            else
                            {
                                Log.d(TAG, "Received KEYCODE_HEADSETHOOK long press");
                                if (app != null)
                                {
                                    // long press, from remote control
                                    app.sendAudioServerMessage(MessageIDs.AUDIOEVENT_HEADSETBUTTON,
                                            null,
                                            AudioSelectionServer.HEADSETBUTTON_HEADSETHOOK_LONG,
                                            AudioSelectionServer.SELECT_HEADSET);
                                    // if applicable delete this broadcast ( we only care about those taken with consumeHeadsetBroadcasts protection)
                                    if (app.consumeHeadsetBroadcasts > 0)
                                    {
                                        abortBroadcast();
                                    }
                                }
                            }
                            // The up of any other key is ignored and never aborted.
                            break;
                        default:
                            // ignore the other events...
                            break;
                    }
                }

            }
    }
}
