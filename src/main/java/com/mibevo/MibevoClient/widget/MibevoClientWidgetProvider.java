/*
 * Drives the home-screen widget by rebuilding each instance's RemoteViews with four launch buttons
 * and a status icon. onUpdate computes the status directly from the application object. onReceive
 * instead takes a status pushed in a SHOW_NEW_DATA_ACTION broadcast and applies it to all
 * instances of this provider. Both paths end in updateWidgets, and the status is one of the
 * WidgetUpdate STATE_ constants.
 */
package com.mibevo.MibevoClient.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.activities.MibevoClient;

/**
 * Home-screen widget with app, join, invite and schedule buttons plus a login-state icon. The status is
 * pulled in onUpdate or pushed by SHOW_NEW_DATA_ACTION broadcasts from WidgetUpdate.
 */
public class MibevoClientWidgetProvider extends AppWidgetProvider
{
	/**
	 * Intent extra key carrying an int status. onReceive ignores the broadcast when this key is
	 * absent.
	 */
	public static String EXTRA_UPDATE_STATUS = "UpdateStatus";
	public static String SHOW_NEW_DATA_ACTION = "com.mibevo.MibevoClient.widget.UpdateData";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		final int N = appWidgetIds.length;
        int status = WidgetUpdate.STATE_UNKNOWN;
        
        // The application context is checked with instanceof first, because the cast would throw
        // ClassCastException if the Application were another class.
        Context gctx = context.getApplicationContext();
        // If the application is not an ApplicationJni, status stays STATE_UNKNOWN.
        if(gctx instanceof ApplicationJni)
        {
            ApplicationJni app = (ApplicationJni) gctx;
            status = WidgetUpdate.calculateStatus(app);
        }
        updateWidgets(context, appWidgetManager, appWidgetIds, status);
	}
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int status)
    {
        // Views are built from scratch for each widget, so every click intent and the icon must be
        // set again. updateAppWidget replaces the previous views entirely.
        for (int i=0; i<appWidgetIds.length; i++)
        {
            int appWidgetId = appWidgetIds[i];
            Intent intent;
            
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            intent = new Intent(context, MibevoClient.class);
            // Pending Intent - starts app.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget_app_button, pendingIntent);

            intent = new Intent(context, WidgetJoin.class);
            // Each of the three widget action activities is started with FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            // Pending Intent - calls the user's own room.
            views.setOnClickPendingIntent(R.id.widget_join_button, pendingIntent);

            intent = new Intent(context, WidgetInvite.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            // Pending Intent - starts invite room.
            views.setOnClickPendingIntent(R.id.widget_invite_button, pendingIntent);

            intent = new Intent(context, WidgetSchedule.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            // Pending Intent - starts schedule call.
            views.setOnClickPendingIntent(R.id.widget_schedule_button, pendingIntent);

            // STATE_UNKNOWN, and any other unlisted value, falls through to the available icon,
            // the same as logged in with no conference.
            if(status == WidgetUpdate.STATE_LOGGEDIN_INCONFERENCE)
            	views.setImageViewResource(R.id.widget_loggedin_state_image, R.drawable.contact_status_busy);
            else if(status == WidgetUpdate.STATE_LOGGEDIN_NOCONFERENCE)
            	views.setImageViewResource(R.id.widget_loggedin_state_image, R.drawable.contact_status_available);
            else if(status == WidgetUpdate.STATE_LOGGEDOUT)
            	views.setImageViewResource(R.id.widget_loggedin_state_image, R.drawable.contact_status_offline);
            else
            	views.setImageViewResource(R.id.widget_loggedin_state_image, R.drawable.contact_status_available);
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateStatus(Context context, int status)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, MibevoClientWidgetProvider.class);
        // A pushed status applies to every placed instance, because the broadcast carries no
        // widget ids.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        updateWidgets(context, appWidgetManager, appWidgetIds, status);
    }

    @Override
	public void onReceive(Context context, Intent intent)
    {
        Log.d("AppWidgetProvider", "Intent action=" + intent.getAction());
        if (intent.getAction().equals(SHOW_NEW_DATA_ACTION))
        {
            if (intent.hasExtra(EXTRA_UPDATE_STATUS))
            {
                // The default of 0 equals WidgetUpdate.STATE_UNKNOWN, but it is only read after
                // hasExtra has confirmed the key is present.
                int status = intent.getIntExtra(EXTRA_UPDATE_STATUS, 0);
                updateStatus(context, status);
            }
        }
        // super.onReceive still runs for every action, so the standard widget broadcasts reach
        // onUpdate and the other lifecycle callbacks.
        super.onReceive(context, intent);
    }
}
