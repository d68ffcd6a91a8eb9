/*
 * Shows the entries of the one conversation passed to update, one "name: message" row each.
 * ConferenceChatGUIElement calls update whenever the shown conversation changes or gains an entry.
 * Count and rows are read live from that conversation, so entries added without an update appear
 * only at the next redraw.
 */
package com.mibevo.MibevoClient.conference;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

public class ConferenceChatListAdapter extends BaseAdapter {

	private final String TAG = "ConferenceChatListAdapter";

	class ViewHolder {
		LinearLayout layout;
		TextView text;
	}

	private Context context;
	private ApplicationJni app;
	private LayoutInflater mInflater;
	private int headerColor;
	private int listColor;
	/**
	 * Null until the first update call, during which getCount returns 0.
	 */
	private ConferenceChatGUIElement.ChatConversation curConversation = null;
	
	public ConferenceChatListAdapter(Context c, ApplicationJni a) {
		context = c;
		app = a;
		mInflater = LayoutInflater.from(context);
	}

	public void update(ConferenceChatGUIElement.ChatConversation c) {
		// Keeps a reference to the conversation, not a copy, so getView always reads its current
		// entries.
		curConversation = c;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (curConversation == null)
			return 0;
		else
			return curConversation.getCount();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the chat entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.conference_chat_list, null);				

			holder = new ViewHolder();
			holder.layout = (LinearLayout) convertView.findViewById(R.id.chat_entry_layout);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
			
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Positions at or beyond the live entry count get no view.
		if (position >= getCount()) {
			Log.e(TAG, "getView: position=" + position + " > entities.length=" + getCount());
			return null;
		}
		
		try {
			
			ConferenceChatGUIElement.ChatEntry entry = curConversation.getEntry(position);
			
			// Own and incoming messages use the same format, e.g. name "Ann" and message "hello"
			// show as "Ann: hello".
			holder.text.setText(entry.name + ": " + entry.message);
			
		} catch (Exception e) {
			// On failure the view is returned as it was, still showing whatever text it held
			// before.
			Log.e(TAG, "ERROR in ConferenceMeeting");
			return convertView;
		}				
		
		convertView.setClickable(false);
		
		return convertView;
	}

}
