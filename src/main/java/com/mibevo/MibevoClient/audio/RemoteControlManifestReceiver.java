package com.mibevo.MibevoClient.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * RemoteControlManifestReceiver is the Broadcast Receiver for RemoteControl and is 
 * declared in the androidManifest
 *
 */
public class RemoteControlManifestReceiver extends BroadcastReceiver {
    final static String TAG = "RemoteControlManifestReceiver";

    /**
     * KEYCODE event counter to ensure that multiple event's don't result in more than one invocation
     */
    static int lastRepeatCount;

    /**
     * onReceive is the call that Android uses to trigger this receiver.
     * It only logs the received intent.
     *
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only logs. The broadcast is never aborted here, so it passes on unchanged.
        Log.d(TAG, "in onReceive: intent=" + intent.toString());
    }
}
