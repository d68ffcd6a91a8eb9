/*
 * Device stand-in: the phone's calendar provider (authorities com.android.calendar and the older
 * calendar), which Robolectric lacks. One local calendar, and the events the app inserts, kept in
 * SQLite: calendars, events, and instances/when/<begin>/<end> (events overlapping that window).
 * DeviceRunner registers it; a test registers it with register().
 */
package com.mibevo.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

public class CalendarProvider extends ContentProvider {
	private SQLiteDatabase db;

	public static void register() {
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		Robolectric.setupContentProvider(CalendarProvider.class, "calendar");
	}

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, displayName TEXT, selected INTEGER)");
				d.execSQL("INSERT INTO calendars VALUES (1, 'Phone', 'Phone', 1)");
				d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
						+ " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, lastDate INTEGER, eventTimezone TEXT, hasAlarm INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		return path.isEmpty() ? "" : path.get(0).replace("eventsURI", "events");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String table = table(uri);
		if (table.equals("instances")) {
			List<String> path = uri.getPathSegments();
			// Each event gives exactly one instance, spanning its own start and end; no recurrence
			// is expanded, unlike the phone's provider, which returns one row per occurrence.
			table = "(SELECT _id AS event_id, dtstart AS begin, CAST(COALESCE(dtend, lastDate) AS INTEGER) AS \"end\", title, description, eventLocation"
					+ " FROM events WHERE dtstart <= " + Long.parseLong(path.get(3)) + " AND COALESCE(dtend, lastDate, dtstart) >= "
					+ Long.parseLong(path.get(2)) + ")";
		}
		return db.query(table, projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!values.containsKey("lastDate") && values.containsKey("dtend"))
			values.put("lastDate", values.getAsLong("dtend"));
		// The insert takes any values without the phone provider's checks, which reject an event
		// that lacks dtstart or a time zone.
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
