/*
 * Reads the device calendar through the ContentResolver and returns either the list of calendars
 * or up to five upcoming events that look like scheduled rooms. getListOfEvents queries the
 * Instances table first and falls back to the raw events table only when that returns null. Both
 * paths pass each cursor row to getCalendarSchedRom, which keeps a row only when its location or
 * description carries a room link marker. Arrays are sized up front and then trimmed to the number
 * of matches.
 */
package com.mibevo.MibevoClient.scheduledroom;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import java.util.Date;

public class CalendarInterface
{
	public class CalendarEntry
	{
		public String _id;
		public String name;
		public boolean selected;

		public CalendarEntry(String _id, String name, boolean selected)
		{
			this._id = _id;
			this.name = name;
			this.selected = selected;
		}
	}

	public class CalendarEvent
	{
		public String _id;
		public String name;
		public String date;
		public boolean scheduledroom;
		public String description;
		public String location;
	
		public CalendarEvent(String _id, String name, String date, String description, String location, boolean scheduledroom)
		{
			this._id = _id;
			this.name = name;
			this.date = date;
			this.scheduledroom = scheduledroom;
			this.description = description;
			this.location = location;
		}
	}

	/**
	 * Returns null when the query yields no cursor or no rows; otherwise it returns one entry per
	 * row, in the provider's order.
	 */
	public CalendarEntry[] getListOfCalendars(Context mContext) {
		Uri calendars = Uri.parse("content://calendar/calendars");
		ContentResolver contentResolver = mContext.getContentResolver();
		String[] projection = new String[] {"_id", "displayName", "selected"};
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor calendar_cursor = contentResolver.query(calendars,
				projection,
				selection,
				selectionArgs,
				sortOrder);
		if (calendar_cursor == null)
			return null;
		int totalColumn = calendar_cursor.getCount();
		if (totalColumn == 0) {
			calendar_cursor.close();
			return null;
		}

		CalendarEntry entries [] = new CalendarEntry[totalColumn];
		String _id;
		String name;
		boolean selected;

		int i = 0;
		while (calendar_cursor.moveToNext()) {
			_id = calendar_cursor.getString(0);
			name = calendar_cursor.getString(1);
			String selstr = calendar_cursor.getString(2);
			// Any value other than "0" counts as selected.
			selected = (selstr.equals("0") ? false : true);

			CalendarEntry temp = new CalendarEntry(_id, name, selected);		
			entries[i] = temp;
			i++;
		}
		calendar_cursor.close();

		return entries;
	}

	/**
	 * Reads title, begin and end using the column names it is given, so the same code serves both
	 * the Instances columns and the raw event columns. The description is checked only when the
	 * location did not match, and it is stored only in that case. Rows that match neither return
	 * null.
	 */
	private CalendarEvent getCalendarSchedRom(Cursor calendar_cursor, String col_begin, String col_end)
	{
		String name = calendar_cursor.getString(calendar_cursor.getColumnIndex("title"));
		String date = new Date( calendar_cursor.getLong(calendar_cursor.getColumnIndex(col_begin))).toString();
		long end = calendar_cursor.getLong(calendar_cursor.getColumnIndex(col_end));
		Date last = new Date(end);
		Date current = new Date();
		boolean scheduledroom = false;
		String roomurl = null;
		String description = null;

		int colidx = calendar_cursor.getColumnIndex("eventLocation");
		if(colidx != -1) {
			String location = calendar_cursor.getString(colidx);
			// The location is kept as the room URL even when only the description matches.
			roomurl = location;
			if (location != null && 
					(location.contains("Room URL:") || 
					location.contains("roomdirect.html&key=") ||
					location.contains("/join/"))) {
				scheduledroom = true;
			}
		}

		if(!scheduledroom && ((colidx = calendar_cursor.getColumnIndex("description")) != -1)) {
			String tdescription = calendar_cursor.getString(colidx);
			if (tdescription != null && 
					(tdescription.contains("Room URL:") || 
					tdescription.contains("roomdirect.html&key=") ||
					tdescription.contains("/join/"))) {
				scheduledroom = true;
				description = tdescription;
			}
		}
			
		if(scheduledroom) {
			return new CalendarEvent(null, name, date, description, roomurl, scheduledroom);
		}
		else {
			return null;
		}
	}

	@SuppressLint("NewApi")
	private CalendarEvent[] getCalendarEvents(Context mContext) {
		// Returns null below Ice Cream Sandwich so that getListOfEvents falls back to the older
		// events query.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return null;
		}

		CalendarEvent entries [] = null;
		ContentResolver contentResolver = mContext.getContentResolver();
		Date current = new Date();
		long currentmsecs = current.getTime();
		String[] projection = new String[] {"event_id", "begin", "end", "title", "description", "eventLocation"};
		String selection = "end > ?";
		String[] selectionArgs = new String[]{Long.toString(currentmsecs)};
		String sortOrder = "begin ASC";

		String col_begin, col_end;
		col_begin="begin";
		col_end="end";

	      	Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
	      	// The Instances URI takes a begin and an end time. With now = T this spans T minus one
	      	// day to T plus one week, and the end > ? selection then drops instances that have
	      	// already ended.
	      	ContentUris.appendId(builder, currentmsecs - DateUtils.DAY_IN_MILLIS);
	      	ContentUris.appendId(builder, currentmsecs + (DateUtils.WEEK_IN_MILLIS * 1));

		Cursor calendar_cursor = contentResolver.query(
			builder.build(),
			projection,
			selection,
			selectionArgs,
			sortOrder);
		// Unlike the older path, a cursor with no rows gives an empty array rather than null, so
		// the fallback is not tried.
		if(calendar_cursor != null) {
			int count = calendar_cursor.getCount();
			// Caps results at five: with 12 rows the array holds 5 slots, and with 3 rows it holds
			// 3.
			int numfound = 5;

			numfound = (count < numfound ? count : numfound);
			entries = new CalendarEvent[numfound];
			CalendarEvent temp;
	
			int i = 0;
			while (calendar_cursor.moveToNext()) {
				temp = getCalendarSchedRom(calendar_cursor, col_begin, col_end);
				if(temp != null) {
					entries[i] = temp;
	       			 	if ((i+1) == numfound) {
						while (calendar_cursor.moveToNext()) {
							getCalendarSchedRom(calendar_cursor, col_begin, col_end);
						}
						// Moves i past the last filled slot so that i equals numfound and no
						// trimming is done.
						i++;
						break;
	       			 	}
					i++;
				}
			}
	
			calendar_cursor.close();
			// Fewer matches than slots leaves trailing nulls; for example, 2 matches out of 5
			// rows. The array is then copied down to exactly i entries.
			if (i < numfound) {
				// Reduce array size
				CalendarEvent tentries[] = new CalendarEvent[i];
				for (int x=0;x<i;x++) {
					tentries[x] = entries[x];
				}
				entries = tentries;
				
			}
		}
		return entries;
	}

	private CalendarEvent[] getCalendarEventsOLD(Context mContext) {
		CalendarEvent entries [] = null;
		ContentResolver contentResolver = mContext.getContentResolver();
		Date current = new Date();

		// Compares dtend with the current epoch milliseconds, keeping only events that have not
		// ended, ordered by start time.
		String selection = "dtend > " + current.getTime();
		Cursor calendar_cursor = contentResolver.query(
			Uri.parse("content://com.android.calendar/events"),
			null,
			selection,
			null,
			"dtstart ASC");
		if (calendar_cursor == null)
			return null;
		String[] projection = new String[] {"title", "description", "begin", "eventLocation"};
		String col_begin, col_end;

		// The raw events table names its time columns dtstart and dtend instead of begin and end.
		col_begin = "dtstart";
		col_end = "dtend";
		
		int count = calendar_cursor.getCount();
		if (count == 0) {
			calendar_cursor.close();
			return null;
		}

		int numfound = 5;

		numfound = (count < numfound ? count : numfound);
		entries = new CalendarEvent[numfound];
		CalendarEvent temp;

		int i = 0;
		while (i < numfound && calendar_cursor.moveToNext()) {
			temp = getCalendarSchedRom(calendar_cursor, col_begin, col_end);
			if(temp != null) {
				entries[i] = temp;
       			 	if ((i+1) == numfound) {
					i++;
					break;
       			 	}
				i++;
			}
		}
		calendar_cursor.close();

		if (i < numfound) {
			// Reduce array size
			CalendarEvent tentries[] = new CalendarEvent[i];
			for (int x=0;x<i;x++) {
				tentries[x] = entries[x];
			}
			entries = tentries;
			
		}

		return entries;
	}

	/**
	 * The entry argument is not read, and neither query filters by calendar.
	 */
	public CalendarEvent[] getListOfEvents(Context mContext, CalendarEntry entry) {
		CalendarEvent entries [] = null;

		/* Try newer API first */
		entries = getCalendarEvents(mContext);

		/* Try the older API */
		if(entries == null) {
			entries = getCalendarEventsOLD(mContext);
		}

		return entries;
	}
}
