/*
 * Feeds a participant list from one flat Object array in which String elements are section headers
 * and AttendeeDetails or ConferenceAttendeeListGUIElement.InviteeDetails elements are rows.
 * setList swaps in a new array and makes the list redraw. getViewTypeCount and getItemViewType
 * split headers from rows so that recycled views keep the right layout. An attendee row shows a
 * chat icon when conference chat was enabled in settings. Tapping that icon reaches onClick, which
 * reads the AttendeeEntity stored in the icon's tag and asks the application to start a chat
 * session with it. Invitee rows show a ringing icon with no click handler.
 */
package com.mibevo.MibevoClient.conference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.entities.AttendeeEntity;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.settings.SettingsStatic;

public class ConferenceAttendeesListAdapter extends BaseAdapter implements View.OnClickListener {

	private final String TAG = "ConferenceAttendeesListAdapter";

	class ViewHolder {
		LinearLayout layout;
		TextView text;
		ImageView callinIndicator;
	}

	private Context context;
	private ApplicationJni app;
	private LayoutInflater mInflater;
	/**
	 * Mixed array of headers (String) and rows (AttendeeDetails or InviteeDetails); it starts
	 * empty so getCount returns 0 before the first setList.
	 */
	Object[] entityDetails = {};
	/**
	 * Read once in the constructor, so changing the setting later does not affect an adapter that
	 * already exists.
	 */
	private boolean chatEnabled = false;
	private int headerColor;
	private int listColor;
	private Drawable invitingDrawable;
	private Drawable chatDrawable;
	private String guestStr;

	public ConferenceAttendeesListAdapter(Context c, ApplicationJni a) {
		context = c;
		app = a;
		chatEnabled = SettingsStatic.getConferenceChat(c);
		headerColor = c.getResources().getColor(R.color.incall_participants_header_background);
		listColor = c.getResources().getColor(R.color.incall_participants_list_background);
		invitingDrawable = context.getResources().getDrawable(R.drawable.ic_conference_attendee_ringing);
		chatDrawable = context.getResources().getDrawable(R.drawable.ic_conference_chat);
		guestStr = context.getResources().getString(R.string.incall_stats_guest);
		mInflater = LayoutInflater.from(context);
	}

	public void setList(Object[] list) {
		// The given array is kept by reference, and notifyDataSetChanged makes the list ask again
		// for the count and every visible view.
		entityDetails = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entityDetails.length;
	}

	@Override
	public Object getItem(int position) {
		if (entityDetails != null && position >= 0 && position < entityDetails.length)
			return entityDetails[position];
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 1 for headers and 0 for both kinds of row; every value must stay below the 2
		// returned by getViewTypeCount.
		return entityDetails[position] instanceof String ? 1 : 0;
	}

	@Override
	public void onClick(View v) {
		// Only the row indicator gets this adapter as its listener (in getView, when chat is on),
		// and its tag was set to the row's AttendeeEntity before that.
		if (v.getId() == R.id.calling_indicator) {
			AttendeeEntity attendee = (AttendeeEntity)v.getTag();
			app.startChatSession(attendee.getUri(), attendee.getDisplayName());
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			
			// The header or row layout is chosen when a new view is inflated; the list recycles
			// views by getItemViewType, so a recycled convertView has the same layout.
			if (entityDetails[position] instanceof String) {
				convertView = mInflater.inflate(R.layout.conference_attendees_list_header, null);
			} else {
				convertView = mInflater.inflate(R.layout.conference_attendees_list, null);				
			}

			holder = new ViewHolder();
			// Header and row layouts are looked up with the same ids; the invitee branch tolerates
			// a null indicator.
			holder.layout = (LinearLayout) convertView.findViewById(R.id.attendee_list_layout);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.callinIndicator = (ImageView) convertView.findViewById(R.id.calling_indicator);
			convertView.setTag(holder);
			
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		if (position >= entityDetails.length) {
			Log.e(TAG, "getView: position=" + position + " > entities.length=" + entityDetails.length);
			return null;
		}
		
		
		if (entityDetails[position] instanceof AttendeeDetails) {
			
			AttendeeDetails details = (AttendeeDetails)entityDetails[position];

			try {
				if (details.entity instanceof PortalEntity) {
					PortalEntity pe = (PortalEntity)details.entity;
					holder.text.setText(pe.getDisplayName());
					holder.callinIndicator.setVisibility(View.GONE);
				} else if (details.entity instanceof AttendeeEntity) {
					AttendeeEntity att = (AttendeeEntity)details.entity;
					// Builds the guest prefix, e.g. with guestStr "Guest" a guest attendee "Ann"
					// shows as "(Guest) Ann", while a non-guest shows just "Ann".
					String guest = "";
					if (att.getIsGuest())
						guest = "(" + guestStr +") ";
					holder.text.setText(guest + att.getDisplayName());
					holder.callinIndicator.setTag(details.entity);
					// The local user's own row gets no indicator at all, so no one can chat with
					// or call themselves.
					if (att.Equals(app.GetMyEntity())) {
						// don't display anything - no chat or call-in
						holder.callinIndicator.setOnClickListener(null);
						holder.callinIndicator.setVisibility(View.GONE);
					} else {
						if (chatEnabled) {
							holder.callinIndicator.setOnClickListener(this);
							holder.callinIndicator.setImageDrawable(chatDrawable);
							holder.callinIndicator.setVisibility(View.VISIBLE);
						} else {
							holder.callinIndicator.setOnClickListener(null);
							holder.callinIndicator.setVisibility(View.GONE);
						}
					}
				} else {
					holder.text.setText("PROBLEM");
					holder.callinIndicator.setVisibility(View.GONE);
				}
				holder.layout.setBackgroundColor(listColor);
			} catch (Exception e) {
				Log.e(TAG, "ERROR in ConferenceMeeting");
				return convertView;
			}

		} else if (entityDetails[position] instanceof String) {
			
			String title = (String)entityDetails[position];
			holder.text.setText(title);
			holder.layout.setBackgroundColor(headerColor);

		} else if (entityDetails[position] instanceof ConferenceAttendeeListGUIElement.InviteeDetails) {
			
			PortalEntity pe = ((ConferenceAttendeeListGUIElement.InviteeDetails)entityDetails[position]).entity;

			// Attendee and invitee rows share view type 0, so a recycled attendee view can still
			// carry the chat listener; clearing it keeps a tap on the ringing icon from starting a
			// chat.
			if (holder.callinIndicator != null)
				holder.callinIndicator.setOnClickListener(null);

			try {
				holder.text.setText(pe.getDisplayName());
				if (holder.callinIndicator != null) {
					holder.callinIndicator.setImageDrawable(invitingDrawable);
					holder.callinIndicator.setVisibility(View.VISIBLE);
				}
				holder.layout.setBackgroundColor(listColor);

			} catch (Exception e) {
				Log.e(TAG, "ERROR in ConferenceMeeting");
				return convertView;
			}				
		}

		convertView.setClickable(false);
		return convertView;
	}
}
