/*
 * Holds no state; its constructor accepts an activity and ignores it.
 */
package com.mibevo.MibevoClient.conference;

import android.app.Activity;

public class ConferenceAttendees {

    public ConferenceAttendees(Activity activity){
    }
}
