/*
 * Lets an activity ask the application to start or stop continuous speech listening by sending
 * recognizer message IDs through ApplicationJni.voiceRecognitionMessage. The constructor takes the
 * ApplicationJni from the activity's Application, and the listening calls rely on it. A
 * ServiceClient bound to MibevoClientService is created on the first bind and reused afterwards.
 */
package com.mibevo.MibevoClient.voice;

import android.app.Activity;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.service.ServiceClient;
import com.mibevo.MibevoClient.service.MibevoClientService;

public class VoiceInHandlerActivity
{
    Activity activity;

    ServiceClient serviceClient;

    ApplicationJni app;

    // ------------------------------------------------------------------------
    // CONSTRUCTOR
    // ------------------------------------------------------------------------

    public VoiceInHandlerActivity(Activity appActivity)
    {
        activity = appActivity;

        // The cast requires the activity's Application to be an ApplicationJni, or it throws
        // ClassCastException.
        app = (ApplicationJni) appActivity.getApplication();
    }

    // ------------------------------------------------------------------------
    // Start Service within Activity
    // ------------------------------------------------------------------------

    private void startServiceClient()
    {
        // Created once and kept, so repeated calls bind the same client again instead of creating
        // a new one.
        if (serviceClient == null)
            serviceClient = new ServiceClient(activity,
                    MibevoClientService.class,
                    MibevoClientService.SERVICE_NAME);

        serviceClient.doBindService();
    }

    /*
     * Voice-In functionality. Asks the application to start continuous listening.
     */
    public void startContinuousListening()
    {
        app.voiceRecognitionMessage(MessageIDs.SVCMSG_RECOGNIZER_START_LISTENING);
    }

    /*
     * Voice-In functionality. Asks the application to stop continuous listening.
     */
    public void stopContinuousListening()
    {
        app.voiceRecognitionMessage(MessageIDs.SVCMSG_RECOGNIZER_CANCEL);
    }
}
