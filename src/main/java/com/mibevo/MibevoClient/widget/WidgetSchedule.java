/*
 * Activity started from the widget that turns the user's room invite into a calendar entry. After
 * a login check it either registers message_handler and requests the invite content, or hands off
 * to SchedRoom with EXTRA_USEMAIL set to false and finishes. The result handler builds a room-link
 * line from the entity's URL and PIN and passes it to RoomLink together with the invite text. It
 * then opens the calendar flow and ends the activity.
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
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.GetNameDialog;
import com.mibevo.MibevoClient.settings.SettingsStatic;

import java.util.Map;

public class WidgetSchedule extends Activity
{
	private static String TAG = "WidgetSchedule";

	ApplicationJni app;
	
	private RoomLink shareRoomLink = null;

	/**
	 * Passed to RoomLink as the subject before any content arrives; it is assigned only in
	 * personalCallback.
	 */
	private String roomInviteTitle;
	private String roomInviteContent = "TEST";
	private String roomInviteSubject = "Hi";
	private boolean roomInviteContentFailed = false;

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

            boolean usePersonalRoom = true;
            // Without sched-room capability, usePersonalRoom keeps its default of true.
            if(app.isSchedRoomCapable())
                usePersonalRoom = SettingsStatic.getUsePersonalRoom(this);
            if(usePersonalRoom)
            {
            	app.addApplicationWideMessageHandler(TAG, message_handler);

            	shareRoomLink = new RoomLink(this, app, app.GetMyEntity(), null, false);
            	shareRoomLink.setSubject(roomInviteTitle);
            	app.GetRoomEmailInviteContent(app.GetMyEntity().getId());
            }
            else
            {
            	Intent intent = new Intent(this, SchedRoom.class);
            	intent.putExtra("Entity", app.GetMyEntity());
            	intent.putExtra(WidgetInvite.EXTRA_USEMAIL, false);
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

    
    /**
     * When a name is confirmed, this repeats the personal-room setup from onCreate with that name
     * as the subject. Cancelling only closes the activity.
     */
    GetNameDialog.Callback personalCallback = new GetNameDialog.Callback()
    {
    	public void GetNameDialogOkay(String name)
    	{
    		roomInviteTitle = name;
        	app.addApplicationWideMessageHandler(TAG, message_handler);

        	shareRoomLink = new RoomLink(WidgetSchedule.this, app, app.GetMyEntity(), null, false);
        	shareRoomLink.setSubject(roomInviteTitle);
        	app.GetRoomEmailInviteContent(app.GetMyEntity().getId());
    	}

		public void GetNameDialogCancel()
		{
			endActivity();
		}
    };
    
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
    	// The removal by TAG runs on every path, including when onCreate took the SchedRoom path
    	// and registered no handler.
    	if(app != null)
    		app.removeApplicationWideMessageHandler(TAG);
    	super.onDestroy();
    }

	final Handler message_handler = new Handler()
	{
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
						Map<String, String> response = (Map<String, String>) msg.obj;
						roomInviteContent = response.get("EmailContent");
						roomInviteSubject =	response.get("EmailSubject");

						roomInviteContentFailed = false;

						// The PIN is appended only when it is non-empty. For example, pin "4821"
						// gives "Room URL: <url> PIN:4821", while a null or "" pin gives only
						// "Room URL: <url>".
						PortalEntity entity = app.GetMyEntity();
						String pin = entity.getRoomPin();
						String roomLinkText;
						if (pin != null && pin.length() > 0)
							roomLinkText = "Room URL: " + entity.getRoomUrl() + " PIN:" + pin;
						else
							roomLinkText = "Room URL: " + entity.getRoomUrl();

						//add the invite to the calendar and close
						if (shareRoomLink != null)
						{
							// This overload takes the link line as well as the invite content,
							// unlike the email path in WidgetInvite.
							shareRoomLink.updateSettings(roomLinkText, roomInviteContent, roomInviteContentFailed);
							// The subject from the response replaces the one set in onCreate
							// before the calendar entry is created.
							shareRoomLink.setSubject(roomInviteSubject);
							shareRoomLink.doRoomLinkViaCalendar();
							endActivity();
						}
					}

					break;
			}
		}
	};
}
