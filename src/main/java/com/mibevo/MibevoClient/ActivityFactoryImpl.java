/*
 * Maps an ActivityType to the screen it should open. CONFERENCE goes through Conference.start.
 * ROOMS, SEARCH and CONTACTS start nothing. The three detail types build an explicit Intent for a
 * nested MainPage activity and start it from the given context. Any other type returns without
 * starting anything.
 */
package com.mibevo.MibevoClient;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mibevo.MibevoClient.ApplicationJni.ActivityFactory;
import com.mibevo.MibevoClient.ApplicationJni.ActivityType;
import com.mibevo.MibevoClient.activities.MainPage;
import com.mibevo.MibevoClient.conference.Conference;

public class ActivityFactoryImpl implements ActivityFactory {
    private static final String TAG 			= "ActivityFactoryImpl";

    @Override
    public void startApplicationActivity(Context context,
            ActivityType activityType) {

        Log.d(TAG, "startApplicationActivity Begin");

        if (activityType == ActivityType.CONFERENCE) {
            Conference.start(context);
        }
        else if ((activityType == ActivityType.ROOMS) ||
        		 (activityType == ActivityType.SEARCH) ||
        		 (activityType == ActivityType.CONTACTS)) {
        	// nothing to start for these activity types
        }
        else {

            Intent intent;
            if (activityType == ActivityType.ROOM_DETAILS) {
                intent = new Intent(context,
                        MainPage.RoomDetailsActivity.class);
            } else if (activityType == ActivityType.MEMBER_DETAILS) {
                intent = new Intent(
                        context, MainPage.MemberDetailsActivity.class);
            } else if (activityType == ActivityType.IPC_DETAILS) {
                intent = new Intent(
                        context, MainPage.IPCDetailsActivity.class);
            } else {
                return;
            }
            // Only reached when one of the three detail branches has assigned the intent, because
            // every other type has already returned.
            context.startActivity(intent);
            Log.d(TAG, "startApplicationActivity End");
        }
    }
}
