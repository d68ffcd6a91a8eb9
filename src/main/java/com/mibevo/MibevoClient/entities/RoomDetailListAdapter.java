package com.mibevo.MibevoClient.entities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibevo.MibevoClient.R;

////////////////////////////////////
//
// RoomDetailListAdapter
// 
// Adapter for the room detail list
//
////////////////////////////////////
public class RoomDetailListAdapter extends BaseAdapter
{
	private final String TAG = "RoomDetailListAdapter";

	// Private data
	class ViewHolder
	{
		TextView text;
	}

	private Context context;         // Application context
	private LayoutInflater mInflater;
	/**
	 * Starts empty so getCount works before any list is set.
	 */
	PortalEntity[] entities = new PortalEntity[0];

	// Public methods
	public RoomDetailListAdapter(Context context)
	{
		super();

		// Save context
		this.context = context;

		// Initialize the LayoutInflator
		mInflater = LayoutInflater.from(context);	
	}

	/**
	 * The array must not be null, because getCount and getView read its length.
	 */
	public void setPortalEntityList(PortalEntity[] entities)
	{	
		this.entities = entities;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return entities.length;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, not the entity at that position.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		// Positions outside the list give -1.
		if (position+1 > entities.length || position < 0) return -1;
		else return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.room_details_list, null);

			// Creates a ViewHolder and store a reference to the child view
			// we want to bind data to
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);

			// Bind the data efficiently with the holder
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			holder = (ViewHolder) convertView.getTag();
		}

        // Positions past the end return null instead of a row.
        if (position >= entities.length) {
        	Log.e(TAG, "getView: position=" + position + " > entities.length=" + entities.length);
        	return null;
        }
        
        PortalEntity view = null;
        // A failed lookup, for example a negative position, returns the row without setting its
        // text.
        try {
        	view = entities[position];
        } catch (Exception ignored) {
        	Log.e(TAG, "GOT EXCEPTION ACCESSING ENTITIES");
        	return convertView;
        }
        
		if(view != null){ 
			// Save the basic entity properties
			holder.text.setText(view.getDisplayName());
		}

		// Make list entry unclickable
		convertView.setClickable(false);

		// All done
		return convertView;
	}
}
