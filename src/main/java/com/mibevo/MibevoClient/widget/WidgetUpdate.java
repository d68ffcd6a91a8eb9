/*
 * Maps the application's login and call state to one of the STATE_ constants. updateStatus
 * broadcasts that status to the widget only when it differs from the last value sent, which is
 * kept in the static laststate.
 */
package com.mibevo.MibevoClient.widget;

import android.content.Context;
import android.content.Intent;

import com.mibevo.MibevoClient.ApplicationJni;

/**
 * Computes the login/call state and broadcasts it to MibevoClientWidgetProvider, but only when the
 * state changes.
 */
public class WidgetUpdate
{
    public final static int STATE_UNKNOWN = 0;
    public final static int STATE_LOGGEDIN_INCONFERENCE = 1;
    public final static int STATE_LOGGEDIN_NOCONFERENCE = 2;
    public final static int STATE_LOGGEDOUT = 3;
    /**
     * Starts at STATE_UNKNOWN, so the first status other than 0 is always broadcast.
     */
    static int laststate = 0;

	public static int calculateStatus(ApplicationJni app)
	{
		int state;
		if(app == null || !app.checkLoginStatus())
			state = STATE_LOGGEDOUT;
		else
		{
			if(app.CallInProgress())
				state = STATE_LOGGEDIN_INCONFERENCE;
			else
				state = STATE_LOGGEDIN_NOCONFERENCE;
		}

		return state;
	}
    
    public static void updateStatus(Context context, int status)
    {
        if(laststate == status)
        	return;

    	Intent updateIntent = new Intent();
		updateIntent.setAction(MibevoClientWidgetProvider.SHOW_NEW_DATA_ACTION);
		updateIntent.putExtra(MibevoClientWidgetProvider.EXTRA_UPDATE_STATUS, status);
        // The first broadcast is sticky, so a receiver registered later still gets the current
        // state; later changes use ordinary broadcasts. For example, 0→2 is sent sticky, 2→1 is
        // sent normally, and 1→1 sends nothing.
        if(laststate == STATE_UNKNOWN)
        	context.sendStickyBroadcast(updateIntent);
        else
        	context.sendBroadcast(updateIntent);
        laststate = status;
    }
}
