/*
 * Activity with no title bar, started from the widget, that emails an invite for the user's room
 * and then closes. When the user is not logged in, it only shows a toast and finishes. On the
 * personal-room path it registers message_handler with the application under TAG, requests the
 * invite content, and sends the email when GET_INVITECONTENT_RESULT arrives. Otherwise it hands
 * off to SchedRoom with EXTRA_USEMAIL set to true and finishes at once.
 */
package com.mibevo.MibevoClient.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.activities.RoomLink;
import com.mibevo.MibevoClient.activities.SchedRoom;
import com.mibevo.MibevoClient.settings.SettingsStatic;

import java.util.Map;

public class WidgetInvite extends Activity
{
	private static String TAG = "WidgetInvite";

	ApplicationJni app;
	
	private RoomLink shareRoomLink = null;

	/**
	 * Placeholder values. On success both are overwritten from the response map.
	 */
	private String roomInviteContent = "TEST";
	private String roomInviteSubject = "Hi";
	private boolean roomInviteContentFailed = false;
    private boolean usePersonalRoom = true;

	public static final String EXTRA_USEMAIL = "UseMail";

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
            // A client that cannot schedule rooms always uses the personal room, whatever the
            // saved setting says.
            if(app.isSchedRoomCapable())
                usePersonalRoom = SettingsStatic.getUsePersonalRoom(this);
            else
                usePersonalRoom = true;
            if(usePersonalRoom)
            {
            	// Registered before the request is sent, so the result message has a handler to
            	// receive it.
            	app.addApplicationWideMessageHandler(TAG, message_handler);

            	shareRoomLink = new RoomLink(this, app, app.GetMyEntity(), null, false);
            	app.GetRoomEmailInviteContent(app.GetMyEntity().getId());
            }
            else
            {
            	Intent intent = new Intent(this, SchedRoom.class);
            	intent.putExtra("Entity", app.GetMyEntity());
            	// The value true selects email delivery in SchedRoom; WidgetSchedule passes false
            	// to the same activity.
            	intent.putExtra(EXTRA_USEMAIL, true);
            	startActivity(intent);
            	endActivity();
            }
        }
        else
        {
			Toast.makeText(getBaseContext(), "MibevoMobile is not current running!", Toast.LENGTH_SHORT).show();
			finish();
        }
        Log.d(TAG, "Finishing onCreate");
    }
    
    private void endActivity()
    {
    	if(app != null)
    		app.removeApplicationWideMessageHandler(TAG);
    	finish();
    }
    
    @Override
	protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);

    	Log.d(TAG, "In onNewIntent");
	}

    @Override
    protected void onDestroy()
    {
    	// The handler is registered only on the personal-room path, so it is only removed in that
    	// case.
    	if(app != null && usePersonalRoom)
    		app.removeApplicationWideMessageHandler(TAG);
    	super.onDestroy();
    }

	final Handler message_handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case MessageIDs.GET_INVITECONTENT_RESULT:
					Log.d(TAG, "got Invite Content Result");
					//If we didn't succeed, tell the user and close
					if(msg.arg1 == 0)
					{
						roomInviteContent = null;
						roomInviteContentFailed = true;
						Toast.makeText(getBaseContext(), "Failed to get Invite text", Toast.LENGTH_SHORT).show();
						endActivity();
					}
					else
					{
						// On success, obj holds a map whose "EmailContent" and "EmailSubject"
						// entries are passed to RoomLink before the email is sent.
						Map<String, String> response = (Map<String, String>) msg.obj;
						roomInviteContent = response.get("EmailContent");
						roomInviteSubject =	response.get("EmailSubject");

						roomInviteContentFailed = false;

						//send the invite by email and close
						if (shareRoomLink != null)
						{
							shareRoomLink.updateSettings(roomInviteContent, roomInviteContentFailed);
							shareRoomLink.setSubject(roomInviteSubject);
							shareRoomLink.doRoomLinkViaEmail();
							endActivity();
						}
					}

					break;
			}
		}
	};
}
