/*
 * Asks the application to create a scheduled room and shows a progress indicator while it waits.
 * When the result arrives, the invitation goes to an email chooser or to the calendar's event
 * editor, and the activity finishes. onCreate registers message_handler and, on a fresh start,
 * requests creation. After a configuration change it reattaches the retained ProgressHandler
 * instead. message_handler stores the room details and completes or fails the progress. The
 * ProgressComplete callback then picks mail or calendar according to the EXTRA_USEMAIL flag.
 * Further helpers query the calendar provider for calendars and event ids.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.view.Window;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.gui.GetNameDialog;
import com.mibevo.MibevoClient.gui.ProgressHandler;
import com.mibevo.MibevoClient.settings.SettingsStatic;

import java.util.Map;

public class SchedRoom extends Activity implements ProgressHandler.Callback {

	ApplicationJni app;
	PortalEntity myEntity = null;
	private String roomExtn = null;
	private String roomPIN = null;
	private String invite = null;
	private String roomURL = null;
	private String messageTitle = null;
	/**
	 * Read from settings in onCreate and passed to CreateScheduledRoom.
	 */
	private boolean addWithPIN = true;
	private boolean configChangeInProcess = false;
    public static final String EXTRA_ENTITY = "Entity";
    public static final String EXTRA_USEMAIL = "UseMail";
    
    /**
     * Filled by getCalendars in row order of the calendars query.
     */
    private MyCalendar m_calendars[];
		
	private static final String TAG = "SchedRoom.java";

	private ProgressHandler progress = null; 
	private boolean useMail = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A non-null value means the activity was recreated after a configuration change, so no
		// second room request is made.
		Object recoveredData = (Object) getLastNonConfigurationInstance();
		if (recoveredData != null) {
			configChangeInProcess = false;
		}
		
		app = (ApplicationJni)getApplication();
		// The handler is registered on every create so results reach the current instance. onPause
		// unregisters it when the activity finishes.
		app.setSchedRoomHandler(message_handler);	
		
		Intent intent = getIntent();
		myEntity = (PortalEntity) intent.getSerializableExtra(EXTRA_ENTITY);
		useMail = intent.getBooleanExtra(EXTRA_USEMAIL, false);
		addWithPIN = SettingsStatic.getMibevoMeetingAddWithPIN(this);
		
		if (recoveredData == null) {
			app.CreateScheduledRoom(addWithPIN);
	    	String progressText = getString(R.string.schedroom_progress_text);
	    	progress = (ProgressHandler) new ProgressHandler().execute(
	        		new ProgressHandler.Arguments(this, this, 
	        				progressText,
	        				3,
	        				0
	        		));
		}
        if (recoveredData != null) {
    	    // The retained progress is rebound to this new instance as both context and callback.
    	    progress = ((SaveDataObject)recoveredData).progress;
    	    if (progress != null) {
    	    	progress.onRotationFinish(this, this);
    	    }
        }
        
        this.getCalendars();
        if (this.m_calendars != null && this.m_calendars.length != 0) {
            for (MyCalendar mc : m_calendars) {
            	Log.d(TAG, "Calendar ID=" + mc.id + ", Name=" + mc.name);
            }
        }

	}
	
	/**
	 * Hands the running progress to the next instance. The onRotationStart here pairs with
	 * onRotationFinish in onCreate.
	 */
	public Object onRetainNonConfigurationInstance() {
		SaveDataObject dataObj = new SaveDataObject();
		dataObj.progress = progress;
		configChangeInProcess = true;
	    if (progress != null) {
	    	progress.onRotationStart();
	    }
		return dataObj;
	}	
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// The handler is unregistered only when finishing, so a rotation keeps results flowing to
		// the next instance.
		if( isFinishing() ) {
			app.setSchedRoomHandler(null);
			app.removeApplicationWideMessageHandler(TAG);
		}
	}
	
	@Override
		  protected void onResume() {
		      Log.d(TAG, "onResume");
		      super.onResume();
		  }

	@Override
    public void onBackPressed () {
		finish();
	}
	
	
	final Handler message_handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case MessageIDs.CREATE_SCHEDROOM_RESULT: {
				Log.d(TAG, "got create scheduled room result");
				// arg1 of 0 signals failure. Otherwise obj carries a map of string fields under
				// the keys read below.
				if (message.arg1 == 0) {
					Log.e(TAG, "Scheduled Room creation failed!");
			        if( progress != null ) {
			        	progress.processFailed("Failed to create scheduled room!");
			        }
				} else {
					Log.d(TAG, "Scheduled Room creation success!");
				    Map<String, String> items = (Map<String, String>)message.obj;
				    roomExtn = items.get("SchedRoomExt");
				    roomPIN = items.get("SchedRoomPIN");
				    invite = items.get("SchedRoomInvite");
				    messageTitle = items.get("SchedRoomSubject");
				    String urlStr = items.get("SchedRoomURL");
				    // Builds the event location. For example, URL "u" and PIN "1234" give "Room
				    // URL: u PIN:1234".
				    roomURL = "Room URL: " + urlStr + " PIN:" + roomPIN;
			        if ( progress != null ) {
			        	progress.processComplete();
			        }
				}
				break;
			}
			default: {
				break;
			}
			}
		}
	};
	
	private Uri calendarsURI = null;
	private Uri eventsURI = null;

	/**
	 * Opens the event editor with a one-hour event starting now, using the stored title, location
	 * and invitation. The activity finishes whether or not an editor was found.
	 */
	private void setupCalendar() {
	       	       
        java.util.Calendar cal = java.util.Calendar.getInstance();
        Intent intent = new Intent(Intent.ACTION_EDIT);  
        intent.setType("vnd.android.cursor.item/event");  
        intent.putExtra("beginTime", cal.getTimeInMillis());  
        intent.putExtra("allDay", false);  
        intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000); // For 1 hour
        intent.putExtra("title", messageTitle); 		
		intent.putExtra("eventLocation", roomURL);
		intent.putExtra("description", invite);
		try {
			startActivity(intent);
			// Backgrounding is allowed only once the editor has launched.
			app.setTemporaryBackgroundingAllowed(true);
		} catch(ActivityNotFoundException e) {
			Log.e(TAG, "No activity found for calendar event");
		}
		
		finish();
		
	}	
	
	/**
	 * Sends the invitation text with the room subject through a chooser, then finishes the
	 * activity.
	 */
	public void setupMail () {
		app.setTemporaryBackgroundingAllowed(true);

        String emailChooserTitle = getString( R.string.shareroomlink_emailselection_title );
        if(emailChooserTitle == null) {
        	emailChooserTitle = "";
		}

        Intent emailIntent = new Intent( Intent.ACTION_SEND );
		emailIntent.setType( "text/plain" );
		emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, messageTitle );                                		
		emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, invite);

		try {
			startActivity(Intent.createChooser(emailIntent, emailChooserTitle));
		} finally {
			Log.e(TAG, "Error thrown");
		}
		finish();
	}

	/**
	 * Issues the same creation request and progress as a fresh onCreate. Cancelling ends the
	 * activity.
	 */
	GetNameDialog.Callback schedRoomCallback = new GetNameDialog.Callback() {
		@Override
		public void GetNameDialogOkay(String name) {
			app.CreateScheduledRoom(addWithPIN);
	    	String progressText = getString(R.string.schedroom_progress_text);
	    	progress = (ProgressHandler) new ProgressHandler().execute(
	        		new ProgressHandler.Arguments(SchedRoom.this, SchedRoom.this, 
	        				progressText,
	        				3,
	        				0
	        		));
		}

		@Override
		public void GetNameDialogCancel() {
	        finish();
		}
	};
	
	/**
	 * Carries the progress across a configuration change through onRetainNonConfigurationInstance.
	 */
	private class SaveDataObject {
		ProgressHandler progress;
	}

	@Override
	public void ProgressComplete() {
		// The choice comes from the EXTRA_USEMAIL extra read in onCreate.
		if (useMail) {
			setupMail();
		} else {
			setupCalendar();
		}
	}

	@Override
	public void ProgressCancel() {
		if (progress != null) {
			progress.cancel(true);
		}
		finish();	
	}

	class MyCalendar {
		public String name;
		public String id;
		public MyCalendar(String n, String i) {
			name = n;
			id = i;
		}

		public String toString() {
			return name;	
	    }	
	}
	
	private static Uri getCalendarsURI () {
        Uri uri = null;
        // The calendar provider authority differs by release: Froyo and later use
        // com.android.calendar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	uri = Uri.parse("content://com.android.calendar/calendars");
        } else {
        	uri = Uri.parse("content://calendar/calendars");
        }
        return uri;
    }
	
	private static Uri getEventsURI () {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	uri = Uri.parse("content://com.android.calendar/events");
        } else {
        	uri = Uri.parse("content://calendar/events");
        }
        return uri;
    }	
	
	private void setupCalendarGlobals() {
		if (calendarsURI == null)
			calendarsURI=getCalendarsURI();
		if (eventsURI == null)
			eventsURI=getEventsURI();		
	}
	
	@TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static String getCalander_displayName () {
		// The display-name column was renamed in Ice Cream Sandwich, so the name depends on the
		// running release.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return "calendar_displayName";
		else return "displayName";
		
	}
	
	private void getCalendars() {
	        
				String[] projection = new String[]{
						BaseColumns._ID,
						getCalander_displayName()
				};
	        	setupCalendarGlobals();
	        	Cursor cursor = null;
	        	cursor = getContentResolver().query(calendarsURI, projection, null, 
	        			null, null);
	        	// A null cursor leaves m_calendars untouched. An empty result does too, because
	        	// the array is created only when a first row exists.
	        	if (cursor == null)
	        		return;
	        	if (cursor.moveToFirst()) {
	        		// The array is sized by the row count, so every row fills exactly one slot in
	        		// order.
	        		m_calendars = new MyCalendar[cursor.getCount()];
	        		int nameColumn = cursor.getColumnIndex(projection[1]);
	        		int idColumn = cursor.getColumnIndex(projection[0]);
	        		int i=0;
	        		do {
						String calName = cursor.getString(nameColumn);
						String calID = cursor.getString(idColumn);
						m_calendars[i] = new MyCalendar(calName, calID);
						i++;
					} while (cursor.moveToNext());
	        	}
	        	cursor.close();
	}

	 /**
	  * Returns true when the calendars query yields at least one row. A null cursor gives false.
	  */
	 public static boolean doesCalendarExist(Activity act) {
     	String[] projection = new String[]{
				BaseColumns._ID,
				getCalander_displayName()
		};
     	Uri calUri = getCalendarsURI();
     	Cursor cursor = act.getContentResolver().query(calUri, 
     			projection, null, null, null);
     	if (cursor == null)
     		return false;
      	int calCount = cursor.getCount();
      	cursor.close();
      	return calCount>0;
         
   }
	 
	 /**
	  * Finds the highest event id with a MAX(_id) query, logs that event's title and dates, and
	  * returns the id plus one. For example, a maximum of 41 returns 42. Returns 0 when the query
	  * yields no row.
	  */
	 public long getNewEventId () {
		 
		 String[] eventUpdateProjection = new String[] {
                 Events._ID,
                 Events.TITLE,
                 Events.DTSTART,
                 Events.LAST_DATE};
		 
		 String[] maxIdProjection = new String[]
				 {"MAX(_id) as max_id"};
		 
		 long id;
		 setupCalendarGlobals();
		 Cursor cursor = getContentResolver().query(eventsURI, 
				 maxIdProjection, null, null, null);
		 int calCount = cursor.getCount();
		 if (calCount>0) {
			 cursor.moveToFirst();
			 id = cursor.getLong(cursor.getColumnIndex("max_id"));
			 cursor.close();
			 // The id is numeric, so it is concatenated straight into the where clause.
			 String whereClause = Events._ID+" = "+id;
			 cursor = getContentResolver().query(eventsURI, 
	        		eventUpdateProjection, whereClause, null, null);
			 if (cursor.getCount()>0) {
				 cursor.moveToFirst();
				 String lTitle = cursor.getString(cursor.getColumnIndex(Events.TITLE));
				 java.util.Calendar c = java.util.Calendar.getInstance();   
				 long lstart = cursor.getLong(cursor.getColumnIndex(Events.DTSTART));
				 long lend = cursor.getLong(cursor.getColumnIndex(Events.LAST_DATE));
				 c.setTimeInMillis(lstart);
				 String sdate = c.getTime().toLocaleString();
				 c.setTimeInMillis(lend);
				 String edate = c.getTime().toLocaleString();
				 Log.d(TAG, "getNewEventId: id="+id+", title="+lTitle+",begin="+sdate+",end="+edate);  				
			 }
			 
			 cursor.close();
			 return id+1;
		 } else {
			 Log.d(TAG, "getNewEventId returned nothing!");
			 cursor.close();
		 }
		 
		 return 0;
     }	 
}
