/*
 * Activity with no title bar, started from the widget, that starts a call to the user's own entity
 * and finishes straight away. It refuses with a toast when the user is not logged in or a call is
 * already in progress.
 */
package com.mibevo.MibevoClient.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.mibevo.MibevoClient.ApplicationJni;

public class WidgetJoin extends Activity
{
	private static String TAG = "WidgetJoin";

	ApplicationJni app;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Starting onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        app = (ApplicationJni)getApplication();
        if(app != null)
        {
        	// Check non-logged in case
			if(!app.checkLoginStatus())
			{
				Toast.makeText(getBaseContext(), "You are not currently logged in!", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			if(app.CallInProgress())
			{
				// Only in one call at a time.
				Toast.makeText(getBaseContext(), "You are currently in a call!", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}

			// finish comes directly after the call request, so this activity never stays on
			// screen.
			app.callUser(app.GetMyEntity(), false, null);
			finish();
        }
        Log.d(TAG, "Finishing onCreate");
    }

    @Override
	protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);

    	Log.d(TAG, "In onNewIntent");
	}
}
