/*
 * Drives an endless-scrolling list of portal entities on top of PortalEntityListAdapter, which
 * holds the loaded records. The caller supplies a window of records through setPortalEntityList,
 * plus the total record count and the cache limit. getCount and getItemViewType turn these numbers
 * into entity rows, one pending row and an optional end-of-list row. Drawing the pending row makes
 * getProcessingView call doRecordShift for the next index, and the caller answers with a longer
 * list. An optional EntityInterface decides, for each entity row, whether it is drawn enabled.
 */
package com.mibevo.MibevoClient.entities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

public class EndlessPortalEntityAdapter extends PortalEntityListAdapter {

    private static String TAG = "EndlessPortalEntityListAdapter";
	private Context context;
	private ApplicationJni app;
	private ApplicationJni.ActivityType type;
	private boolean useEndOfListAction = true;
	private String endOfListName = "Unknown";
	private TextView endOfListTextView = null;
	private View endOfListView = null;
	private int numPortalRecs = 0;
	private int startRecIndex = 0;
	/**
	 * Index of the last loaded record, or -1 when the list is empty; rows past it are pending or
	 * end-of-list rows.
	 */
	private int endRecIndex = 0;
	private int maxCacheRecs = 0;
	private int numMyRoomsRemoved = 0;
	/**
	 * Index last passed to doRecordShift; it keeps redraws of the pending row from repeating the
	 * request.
	 */
	private int nextEndRecIndex = 0;
	private EntityInterface entityInterface = null;
	private LayoutInflater mInflater;
    private final int VIEWTYPE_ENTITY = 0;
    private final int VIEWTYPE_PROCESSING = 1;
    private final int VIEWTYPE_ENDOFLIST = 2;
    private final int VIEWTYPE_COUNT = 3;
    private final int VIEWTYPE_DIVIDER_ALPHA = 4;

    /**
     * Lets the owner grey out entity rows; getView asks it each time it binds an entity row.
     */
    public interface EntityInterface {
    	public boolean entityEnabled(PortalEntity entity);
    }

    /**
     * The field starts true, but this constructor switches the end-of-list row off; the
     * five-argument constructor and setEndOfListAction turn it back on. With no own entity, the
     * parent gets an empty tenant.
     */
    public EndlessPortalEntityAdapter(Context context, boolean allRooms, ApplicationJni.ActivityType type, ApplicationJni app) {
    	super(context, allRooms, app.GetMyEntity() == null ? "" : app.GetMyEntity().getTenant());
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.type = type;
        this.app = app;
        useEndOfListAction = false;
	}

    public EndlessPortalEntityAdapter(Context context, boolean allRooms, ApplicationJni.ActivityType type, ApplicationJni app, boolean action) {
    	this(context, allRooms, type, app);
        useEndOfListAction = action;
	}

    public void setEndOfListAction(boolean action) {
    	useEndOfListAction = action;
    }

	public void setEntityInterface(EntityInterface entityInterface) {
		this.entityInterface = entityInterface;
	}

	/**
	 * An empty array forces both indices to -1. When the new end lies before the old one,
	 * nextEndRecIndex is cleared. For example, an old end of 99 had set it to 100 and the new end
	 * is 49; without the reset, the pending row at 50 would see 100 > 49 and never ask for more.
	 */
	public void setPortalEntityList(PortalEntity[] entity, int startIndex, int endIndex) {
		if (entity.length == 0) {
			startIndex = -1;
			endIndex = -1;
		}
		if (endIndex < this.endRecIndex) {
			nextEndRecIndex = 0;
		}
		this.startRecIndex = startIndex;
		this.endRecIndex = endIndex;
		Log.d(TAG, "setPortalEntityList: startIndex=" + startIndex + ",endIndex=" + endIndex + ",entity.length=" + entity.length);
		super.setPortalEntityList(entity);
		this.notifyDataSetChanged();
	}

	public void setPortalIndexBounds(int start, int end) {
		this.startRecIndex = start;
		this.endRecIndex = end;
		this.notifyDataSetChanged();
	}

	/**
	 * Unlike the index setters, this does not notify, so the new total shows at the next
	 * notifyDataSetChanged, such as the one from setPortalEntityList.
	 */
	public void setPortalRecCount(int numRecs) {
		this.numPortalRecs = numRecs;
	}

	public void setPortalMaxCacheRecs(int maxCacheRecs) {
		this.maxCacheRecs = maxCacheRecs;
	}

    public void setSearchNumMyRoomsRemoved(int numMyRoomsRemoved) {
    	this.numMyRoomsRemoved = numMyRoomsRemoved;
    }

    public int getMaxCount() {
    	return numPortalRecs;
    }

	@Override
	public int getCount() {
		int count = 0;
    	// Example with the end-of-list row on: 100 records, endRecIndex 49 and a cache limit of
    	// 200 give 51 (50 rows plus pending), then 52 with the end-of-list row. With that row off,
    	// the count stays 51.
    	if (numPortalRecs > this.endRecIndex + 1) {
    		if ((maxCacheRecs - this.numMyRoomsRemoved) > endRecIndex + 1) {
    			count = endRecIndex + 2;
    		} else {
    			count = endRecIndex + 1;
    		}
    	} else {
    		count = numPortalRecs;
    	}
		if (isEndOfListVisible()) {
    		count++;  // add one for the end-of-list entry
		}
		return count;
    }

	private boolean isEndOfListVisible() {
		return (useEndOfListAction == true) ? true : false;
	}

	/**
	 * Past endRecIndex, once the loaded records reach the total or the cache limit less
	 * numMyRoomsRemoved, every extra row is end-of-list. Otherwise endRecIndex+1 is the pending
	 * row. Other positions give -1, Android's value for a row the list does not recycle.
	 */
	@Override
    public int getItemViewType(int position) {
    	if (position > endRecIndex) {
        	if (isEndOfListVisible()) {
    	        if ((endRecIndex + 1) == numPortalRecs) {  // Any empty spaces to show the end of list?
        			return VIEWTYPE_ENDOFLIST;
	        	} else if ((endRecIndex + 1) == (maxCacheRecs - this.numMyRoomsRemoved)) { // Any empty spaces to show the end of list?
        			return VIEWTYPE_ENDOFLIST;
	        	} else if (position == endRecIndex + 1) {   // Row right after the loaded records shows the pending indicator
	        		return VIEWTYPE_PROCESSING;
	        	} else if (position == endRecIndex + 2) {   // Row after the pending indicator is the end-of-list entry
	        		return VIEWTYPE_ENDOFLIST;
	        	}
        	} else {
	        	if (position == endRecIndex + 1) {   // Row right after the loaded records shows the pending indicator
	        		return VIEWTYPE_PROCESSING;
	        	}
        	}
        	return -1;
    	}
        return VIEWTYPE_ENTITY;
    }

	@Override
	public boolean isEnabled(int position) {
		// The pending and end-of-list rows hold no entity to tap.
		return getItemViewType(position) == VIEWTYPE_ENTITY;
	}

	/**
	 * Non-entity rows hold no record, so their position comes back as an Integer; getView checks
	 * for PortalEntity before calling entityInterface.
	 */
	@Override
	public Object getItem(int position) {
    	if (getItemViewType(position) == VIEWTYPE_ENTITY) {
    		return super.getItem(position);
    	} else {
    		return position;
    	}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
        int entityViewType = getItemViewType(position);
		switch (entityViewType) {
		case VIEWTYPE_ENTITY:
			v = super.getView(position, convertView, parent);
			if (entityInterface != null) {
				Object entity = getItem(position);
				if (entity instanceof PortalEntity) {
					PortalEntity portalEntity = (PortalEntity)entity;
					boolean enabled = entityInterface.entityEnabled(portalEntity);
					setEnabled(v, enabled);
				}
			}
			break;
			
		case VIEWTYPE_PROCESSING:
			v = this.getProcessingView(convertView);
			break;
			
        case VIEWTYPE_ENDOFLIST:
			v = this.getEndOfListView(convertView);
        	break;

        default:
        	break;
		}
		return v;
	}

    protected boolean onException(View convertView, Exception e) {
        Log.e(TAG, "Exception in cacheInBackground()", e);
        return(false);
    }

    /**
     * The request passes the first index not yet loaded. With endRecIndex 49 it sends 50 once;
     * later draws skip the call until a longer list moves endRecIndex to 50 or beyond.
     */
    private View getProcessingView(View convertView) {
        View row=convertView;
        if (row==null) {
            row = mInflater.inflate(R.layout.pending_entity, null);
        }
        // The pending row is in view: the engine is asked once for as many records again.
        if (nextEndRecIndex <= endRecIndex) {
            nextEndRecIndex = endRecIndex + 1;
            app.doRecordShift(type, endRecIndex + 1);
        }
        return row;
	}

    /**
     * endOfListTextView is captured only when a row is inflated; each bind writes endOfListName
     * into it and tags the row with the same text.
     */
    private View getEndOfListView(View convertView) {
    	if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contacts_endoflist, null);
			endOfListTextView = (TextView)convertView.findViewById(R.id.text);
        }
    	endOfListTextView.setText(endOfListName);
    	convertView.setTag(endOfListName);
    	endOfListView = convertView;
    	return convertView;
    }
    
    /**
     * Updates the bound label at once and notifies, but only while the end-of-list row is on and
     * has been inflated; otherwise the text appears at the next bind.
     */
    public void setEndOfListText(String text) {
    	endOfListName = text;
    	if (useEndOfListAction && endOfListTextView != null) {
        	endOfListTextView.setText(endOfListName);
			notifyDataSetChanged();
    	}
    }

    protected Context getContext() {
    	return context;
    }

    @Override
    public int getViewTypeCount() {
    	return VIEWTYPE_COUNT;
    }
}
