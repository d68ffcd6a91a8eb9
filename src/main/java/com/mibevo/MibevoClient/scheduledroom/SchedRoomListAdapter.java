/*
 * List adapter that shows CalendarEvent items, each row with a subject, a date and a room icon.
 * The items come from an array that setCalendarEventsList replaces wholesale.
 */
package com.mibevo.MibevoClient.scheduledroom;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

public class SchedRoomListAdapter extends BaseAdapter
{
	/**
	 * Starts empty so getCount is 0 before any events are supplied; it must stay non-null because
	 * getCount and getView read its length.
	 */
	CalendarInterface.CalendarEvent[] events = new CalendarInterface.CalendarEvent[0];
	private Context context;
	private final String TAG = "SchedRoomListAdapter";

	private LayoutInflater mInflater;


	class ViewHolder {
		TextView subject;
		TextView date;
		ImageView icon;
	}

	public SchedRoomListAdapter(Context context) {
		this.context = context;

		mInflater = LayoutInflater.from(context);
	}

	public void setCalendarEventsList(CalendarInterface.CalendarEvent[] events) {
		this.events = events;
        	// Tells the attached list to rebuild its rows from the new array.
        	this.notifyDataSetChanged();
	}

    	/**
    	 * Returns null for positions outside the array instead of throwing.
    	 */
    	public CalendarInterface.CalendarEvent getEvent (int position) {
		CalendarInterface.CalendarEvent event;

		if (position < this.events.length && position >= 0) {
			event = this.events[position];
		}
		else {
			event = null;
		}
		return event;
	}


	public int getCount () {
		return this.events.length;
	}


	public Object getItem (int position) {
		// Returns the position itself; the event is reached through getEvent.
		return position;
	}


	public long getItemId (int position) {
		long id;
		// Same test as position < length: with 3 events, position 2 gives id 2 and position 3
		// gives -1.
		if ((position+1) <= this.events.length && position >= 0) {
			id = position;
		}
		else {
			id = -1;
		}
		return id;
	}


	public View getView (int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates a row only when no recycled view is offered, storing its child views in a
		// ViewHolder tag so that recycled rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.scheduled_room_list, null);

			holder = new ViewHolder();

			holder.subject = (TextView) convertView.findViewById(R.id.subject);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		}
		else {
			// Get the ViewHolder back to get fast access to the TextViews
			holder = (ViewHolder) convertView.getTag();
		}

		if (position >= this.events.length) {
			Log.e(this.TAG, "getView: position=" + position + " > entities.length=" + this.events.length);
			// Positions past the end return a null view.
			convertView = null;
		}
		else {
			CalendarInterface.CalendarEvent event;
			// Retrieving the Event object associated to this item
			try {
				event = this.events[position];
			}
			catch (Exception e) {
				Log.e(this.TAG, "GOT EXCEPTION ACCESSING ENTITIES");
				return convertView;
			}
			if (event != null) {
				String title = event.name;

				// Get subject
				if (title == null || title.length() == 0) {
					// Null or empty titles show the untitled-event string.
					title = this.context.getString(R.string.schedroom_untitled_event);
				}

				holder.subject.setText(title);
				holder.date.setText(event.date);

				// Events built by CalendarInterface always carry scheduledroom true, so the icon
				// is normally shown; the invisible branch still keeps the icon's space in the row.
				if (event.scheduledroom == true) {
					holder.icon.setVisibility(View.VISIBLE);
				}
				else {
					holder.icon.setVisibility(View.INVISIBLE);
				}
			}

			// Leave click handling to the ListView
			convertView.setClickable(false);
		}
		return convertView;
	}
}
