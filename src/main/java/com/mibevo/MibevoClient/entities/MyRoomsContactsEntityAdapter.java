/*
 * Feeds one list made of the user's My Rooms, then a window of loaded contact or search records,
 * then a pending row and an optional end-of-list row. getItemViewType, getEntity and getEntityType
 * map positions by skipping the My Rooms rows, which search mode hides. Drawing the pending row
 * calls doRecordShift for records past endRecIndex, and the caller replies through
 * setPortalEntityList. One selected position is kept: it is highlighted in entity and end-of-list
 * rows, saved across search mode and clamped when the list shrinks. While the network is down,
 * rows show preloaded offline icons.
 */
package com.mibevo.MibevoClient.entities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;

public class MyRoomsContactsEntityAdapter extends BaseAdapter {
	/**
	 * Shown first in the list; setMyRoomsRecs may set this to null, and numOfMyRooms is then 0, so
	 * no read reaches it.
	 */
	PortalEntity[] myRooms = new PortalEntity[0];
	/**
	 * Loaded records, indexed from the first row after My Rooms; getEntity returns null for window
	 * rows beyond its length.
	 */
	PortalEntity[] myContacts = new PortalEntity[0];
	protected int selected = SELECTED_INVALID;
	/**
	 * Selection held while search mode is on and restored when it ends.
	 */
	protected int saved_selected = SELECTED_INVALID;
	private boolean useEndOfListAction = true;
	private String endOfListName = "Unknown";
	private TextView endOfListTextView = null;
	private View endOfListView = null;
	private int numPortalRecs = 0;
	private int startRecIndex = 0;
	/**
	 * Starts at -1, so with no records getCount shows only My Rooms and any end-of-list row.
	 */
	private int endRecIndex = -1;
	private int maxCacheRecs = 0;
	private int numMyRoomsRemoved = 0;
	/**
	 * Index last passed to doRecordShift; it stops redraws of the pending row from repeating the
	 * request.
	 */
	private int nextEndRecIndex = 0;
	private int numOfMyRooms = 0;
	private String tenantLabel = "";
	private String extensionLabel = "";
	private boolean allRooms = false;
	/**
	 * Own tenant; entity rows hide a tenant equal to it.
	 */
	private String myTenent;
	private boolean searchMode = false;
	private LayoutInflater mInflater;
    private static String TAG = "MyRoomsContactsEntityAdapter";

    private Context context;
	private ApplicationJni app;
	private ApplicationJni.ActivityType type;

	private final static int VIEWTYPE_COUNT = 6;
	public final static int VIEWTYPE_ENTITY = 0;
	private final static int VIEWTYPE_PROCESSING = 1;
	public final static int VIEWTYPE_ENDOFLIST = 2;

	public final static int ENTITYTYPE_UNKNOWN = 0;
	public final static int ENTITYTYPE_MYROOM = 1;
	public final static int ENTITYTYPE_CONTACT = 2;

	public final static int SELECTED_INVALID = -1;

	/**
	 * Decoded once in the constructor and used for every row while the network is down.
	 */
	private Bitmap roomOffline = null, memberOffline = null;
	private boolean useFragmentList = false;
	private boolean detailVisibility = true;
	private boolean networkAvailable = true;

	private int hiliteColor;
	private int regularColor;
	private int selectedColor;
	private int unselectedColor;

    public MyRoomsContactsEntityAdapter(Context context, boolean allRooms, ApplicationJni.ActivityType type, ApplicationJni app, boolean useFragmentList) {
    	super();
    	this.useFragmentList = useFragmentList;
    	this.allRooms = allRooms;
    	myTenent = app.GetMyEntity() == null ? "" : app.GetMyEntity().getTenant();
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.type = type;
        this.app = app;
        useEndOfListAction = false;
        tenantLabel = context.getResources().getString(R.string.contactlist_tenant_label);
        extensionLabel = context.getResources().getString(R.string.contactlist_extension_label);
        hiliteColor = context.getResources().getColor(R.color.black);
        regularColor = context.getResources().getColor(R.color.dark_gray);
        selectedColor = context.getResources().getColor(R.color.mibevo_list_background_selected);
        unselectedColor = context.getResources().getColor(android.R.color.transparent);

        Resources r = context.getResources();
		roomOffline = BitmapFactory.decodeResource(r, R.drawable.room_offline);
		memberOffline = BitmapFactory.decodeResource(r, R.drawable.contact_status_offline);
	}

    /**
     * Only selection, saved selection, search mode and detail visibility carry over. Records, My
     * Rooms, counts and indices start empty, so the caller has to feed them again.
     */
    public MyRoomsContactsEntityAdapter copy(Context context, boolean allRooms, ApplicationJni.ActivityType type, ApplicationJni app) {
    	MyRoomsContactsEntityAdapter old = this;
    	MyRoomsContactsEntityAdapter copy = new MyRoomsContactsEntityAdapter(context, allRooms, type, app, useFragmentList);
    	copy.selected = old.selected;
    	copy.saved_selected = old.saved_selected;
    	copy.searchMode = old.searchMode;
    	copy.detailVisibility = old.detailVisibility;
    	return copy;
	}

    public void setDetailVisibility(boolean visibility) {
        this.detailVisibility = visibility;
    }

    public void setEndOfListAction(boolean action) {
    	useEndOfListAction = action;
    	notifyDataSetChanged();
    }

	/**
	 * Entering search saves the selection and clears it, and leaving restores it: 4 is saved, then
	 * 4 comes back. A new query while already searching clears the selection again. Switching off
	 * while already off changes nothing.
	 */
	public void setSearchMode(boolean searchMode) {
		if (this.searchMode == false && searchMode == true) {
			saved_selected = selected;
			selected = SELECTED_INVALID;
		} else if (this.searchMode == true && searchMode == false) {
	    	selected = saved_selected;
		} else if (this.searchMode == true && searchMode == true) {
			selected = 	SELECTED_INVALID;
		}
		this.searchMode = searchMode;
		notifyDataSetChanged();
	}

	public void setNetworkStatus(boolean available) {
		if (this.networkAvailable != available) {
			this.networkAvailable = available;
			notifyDataSetChanged();
		}
	}

    /**
     * After storing the window, a selection past the new count moves to the last row, then back
     * over disabled rows. Example: with no My Rooms, 100 records, endIndex 49 and the end-of-list
     * row off, the count is 51. A selection of 60 becomes 50, which is the pending row, and then
     * 49. The clamp reads numPortalRecs and maxCacheRecs as they stand at this call.
     */
    public void setPortalEntityList(PortalEntity[] entity, int startIndex, int endIndex) {
		if (entity.length == 0) {
			startIndex = SELECTED_INVALID;
			endIndex = SELECTED_INVALID;
		}
		// Cleared when the window shrinks, so the pending row at the new end can ask again.
		if (endIndex < this.endRecIndex) {
			nextEndRecIndex = 0;
		}
		this.startRecIndex = startIndex;
		this.endRecIndex = endIndex;
		Log.d(TAG, "setPortalEntityList: start=" + startIndex + ",End=" + endIndex + ",entity.length=" + entity.length);
        myContacts = entity;
        if (selected >= getCount()) {
            selected = getCount() - 1;
            while (selected >= 0 && !isEnabled(selected)) {
            	selected--;
            }
        }
        notifyDataSetChanged();
    }

	public void setPortalIndexBounds(int start, int end) {
		this.startRecIndex = start;
		this.endRecIndex = end;
		notifyDataSetChanged();
	}

	public void setPortalRecCount(int numRecs) {
		this.numPortalRecs = numRecs;
		notifyDataSetChanged();
	}

	public void setPortalMaxCacheRecs(int maxCacheRecs) {
		this.maxCacheRecs = maxCacheRecs;
		notifyDataSetChanged();
	}

    public void setSearchNumMyRoomsRemoved(int numMyRoomsRemoved) {
    	this.numMyRoomsRemoved = numMyRoomsRemoved;
    	notifyDataSetChanged();
    }

    /**
     * Rows of data: in search mode the engine's record total alone, otherwise that total plus My
     * Rooms.
     */
    public int getMaxCount() {
    	return searchMode ? numPortalRecs : numPortalRecs + numOfMyRooms;
    }

    /**
     * Subtracts each disabled row at or before position. Entity rows come before any disabled row,
     * so they map to themselves. With no My Rooms, endRecIndex 49 and 100 records, the end-of-list
     * row at 51 follows the pending row at 50 and maps to 50. The loop calls getItemViewType once
     * per row up to position.
     */
    public int getRealEntityIndex(int position) {
    	int realPosition = position;
    	for (int x = position; x >= 0; x--) {
    		if (!isEnabled(x)) {
    			realPosition--;
    		}
    	}
    	return realPosition;
    }

    /**
     * A null array clears My Rooms; the other methods read numOfMyRooms, not the array length.
     */
    public void setMyRoomsRecs(PortalEntity[] entity) {
    	if (entity != null) {
    		myRooms = entity;
    		numOfMyRooms = myRooms.length;
    	} else {
    		numOfMyRooms = 0;
    		myRooms = null;
    	}
    	notifyDataSetChanged();
    }

    /**
     * Example: 100 records, endRecIndex 49, a cache limit of 200, the end-of-list row on and 3 My
     * Rooms give 51 + 1 + 3 = 55. As in the endless adapter, the pending row is counted even with
     * the end-of-list row off.
     */
    @Override
	public int getCount() {
		int count = 0;
    	if (numPortalRecs > this.endRecIndex + 1) {
    		if ((maxCacheRecs - this.numMyRoomsRemoved) > endRecIndex + 1) {
    			count = endRecIndex + 2;
    		} else {
    			count = endRecIndex + 1;
    		}
    	} else {
    		count = numPortalRecs;
    	}

    	// Add one for the end-of-list entry
		if (isEndOfListVisible()) {
    		count++;  
		}

		// My Rooms is prepended to the top
		if (searchMode == false && numOfMyRooms > 0) {
			// Search mode keeps myRooms stored but leaves them out, as getItemViewType and
			// getEntity do.
			count += numOfMyRooms;
		}
		return count;
    }

	private boolean isEndOfListVisible() {
		return (useEndOfListAction == true) ? true : false;
	}

	/**
	 * Unlike the endless adapter, the end-of-list row can be selected here; pending rows and -1
	 * rows cannot.
	 */
	@Override
	public boolean isEnabled(int position) {
		int type = this.getItemViewType(position);
		return type == VIEWTYPE_ENTITY || type == VIEWTYPE_ENDOFLIST; 
	}

    public void setSelectedPosition(int position) {
    	// Set the position as selected
        selected = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
    	return selected;
    }

    /**
     * Selects first available position
     * @return the index of the selected position, when -1 is returned, it means no position was selected
     */
    public int selectFirstAvailable() {
    	int position = 0;
    	while (position < getCount()) {
    		if (isEnabled(position)) {
    			setSelectedPosition(position);
    			return position;
    		}
    		++position;
    	}

    	return -1;
    }

	/**
	 * The record boundary shifts by the number of shown My Rooms. With 3 rooms, endRecIndex 49 and
	 * 100 records, rows 0 to 52 are entities, 53 is pending and 54 is end-of-list. The total and
	 * cache checks still compare record counts only. -1 doubles as Android's value for a row the
	 * list does not recycle.
	 */
	@Override
    public int getItemViewType(int position) {
		int numMyRoomBaseCount = 0;

		if (searchMode == false) {
			numMyRoomBaseCount = numOfMyRooms > 0 ? numOfMyRooms : 0;
		}

    	if (position > endRecIndex + numMyRoomBaseCount) {
        	if (isEndOfListVisible()) {
    	        if ((endRecIndex + 1) == numPortalRecs) {  // Any empty spaces to show the end of list?
        			return VIEWTYPE_ENDOFLIST;
	        	} else if ((endRecIndex + 1) == (maxCacheRecs - numMyRoomsRemoved)) { // Any empty spaces to show the end of list?
        			return VIEWTYPE_ENDOFLIST;
	        	} else if (position == endRecIndex + numMyRoomBaseCount + 1) {   // Row right after the loaded records shows the pending indicator
	        		return VIEWTYPE_PROCESSING;
	        	} else if (position == endRecIndex + numMyRoomBaseCount + 2) {   // Row after the pending indicator is the end-of-list entry
	        		return VIEWTYPE_ENDOFLIST;
	        	}
        	} else {
	        	if (position == endRecIndex + numMyRoomBaseCount + 1) {   // Row right after the loaded records shows the pending indicator
	        		return VIEWTYPE_PROCESSING;
	        	}
        	}

        	return SELECTED_INVALID;
    	}
        return VIEWTYPE_ENTITY;
    }

	@Override
    public Object getItem(int position) {
   		return position;
	}

    @Override
    public long getItemId(int position) {
    	if ((position+1 > myContacts.length) || position < 0) {
    		return -1;
    	}
        return position;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int entityType = this.getItemViewType(position);
        switch (entityType) {
        case VIEWTYPE_ENTITY:
        	return this.getEntityView(position, convertView, parent);
			
        case VIEWTYPE_PROCESSING:
        	return this.getProcessingView(convertView);
			
        case VIEWTYPE_ENDOFLIST:
            return this.getEndOfListView(convertView);

        default:
        	return null;
        }
	}

	/**
	 * With 3 My Rooms and search off, position 1 gives myRooms[1] and position 5 gives
	 * myContacts[2]. In search mode, position 5 gives myContacts[5]. Returns null for negative
	 * positions, pending or end-of-list rows, and window rows beyond myContacts.
	 */
	public PortalEntity getEntity(int position) {
		int offset = 0;
		PortalEntity entity = null;
		if (position < 0) {
			return entity;
		}
        int entityType = this.getItemViewType(position);
        switch (entityType) {
        case VIEWTYPE_ENTITY:
        	// Should we be in My Room entity mode?
        	if (searchMode == false && numOfMyRooms > 0) {
        		if (position < numOfMyRooms) {
        			entity = myRooms[position];
        			return entity;
        		} else {
        			// Extend the offset past the number of my rooms
        			offset = offset + numOfMyRooms;
        		}
        	}
        	position = position - offset;

        	// See if we are in the valid range of the array length
        	if (position < 0 || position >= myContacts.length) {
        		return null;
        	}

        	entity = myContacts[position];
        	return entity;

        default:
        	break;
        }
        return null;
	}

	/**
	 * Uses the same mapping as getEntity: MYROOM for the leading rows, CONTACT when myContacts
	 * holds the shifted index, UNKNOWN otherwise.
	 */
	public int getEntityType(int position) {
		int offset = 0;
       int entityType = this.getItemViewType(position);
       switch (entityType) {
       case VIEWTYPE_ENTITY:
       	// Should we be in My Room entity mode?
       	if (searchMode == false && numOfMyRooms > 0) {
       		if (position < numOfMyRooms) {
       			return ENTITYTYPE_MYROOM;
       		} else {
       			// Extend the offset past the number of my rooms
       			offset = offset + numOfMyRooms;
       		}
       	}
       	position = position - offset;

       	// See if we are in the valid range of the array length
       	if (position < 0 || position >= myContacts.length) {
       		return ENTITYTYPE_UNKNOWN;
       	}

       	return ENTITYTYPE_CONTACT;

       default:
       	break;
       }
       return ENTITYTYPE_UNKNOWN;
	}

    protected boolean onException(View convertView, Exception e) {
        Log.e(TAG, "Exception in cacheInBackground()", e);
        return(false);
    }

    /**
     * For example, endRecIndex 49 sends 50 once; a later list ending at 99 lets the next draw send
     * 100.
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

    private View getMyContactsHeaderView(View convertView) {
        View row = convertView;
        TextView text = null;
        if (row==null) {
            row = mInflater.inflate(R.layout.contacts_header, null);
            text = (TextView)row.findViewById(R.id.header_text);
            text.setText(R.string.contacts_header_mycontacts);
        }
        return row;
    }

    private View getMyContactsEmptyHeaderView(View convertView) {
        View row = convertView;
        TextView text = null;
        if (row==null) {
            row = mInflater.inflate(R.layout.contacts_empty_header, null);
            text = (TextView)row.findViewById(R.id.header_text);
            text.setText(R.string.contacts_header_mycontacts);
        }
        return row;
    }

    /**
     * The text view is captured only on inflate; each bind refreshes the label and tag. The row is
     * highlighted like an entity row when the selection points at it. The table and arrow may be
     * absent from the layout, and then the highlight is skipped.
     */
    private View getEndOfListView(View convertView) {
    	if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contacts_endoflist, null);
			endOfListTextView = (TextView)convertView.findViewById(R.id.text);
        }
    	endOfListTextView.setText(endOfListName);
    	convertView.setTag(endOfListName);

    	TableLayout table = (TableLayout) convertView.findViewById(R.id.list_user_entry);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.List_user_active_image);

		if (table != null && imageView != null) {
			if (getItemViewType(selected)==VIEWTYPE_ENDOFLIST) {
				imageView.setVisibility(View.VISIBLE);
				table.setBackgroundColor(selectedColor);
			} else {
				imageView.setVisibility(View.INVISIBLE);
				table.setBackgroundColor(unselectedColor);
			}
		}

    	endOfListView = convertView;
    	return convertView;
    }

    /**
     * Writes the label straight into the bound view and notifies, but only while the end-of-list
     * row is on and has been inflated; otherwise the new text shows at the next bind.
     */
    public void setEndOfListText(String text) {
    	endOfListName = text;
    	if (useEndOfListAction && endOfListTextView != null) {
        	endOfListTextView.setText(endOfListName);
			notifyDataSetChanged();
    	}
    }

    /**
     * The layout is chosen once for each inflated row, and the ViewHolder keeps its child views
     * for reuse. If getEntity throws, the error is logged and the row is returned without binding.
     */
    public View getEntityView(int position, View convertView, ViewGroup parent) {
        View row=convertView;
        ViewHolder holder;

        if (row == null) {
        	if (useFragmentList) {
        		row = mInflater.inflate(R.layout.list_users_fragment, null);
        	} else {
        		row = mInflater.inflate(R.layout.list_users, null);
        	}

        	holder=new ViewHolder();
        	holder.listBackground = (TableLayout) row.findViewById(R.id.list_user_entry);
        	holder.listArrow = (ImageView) row.findViewById(R.id.List_user_active_image);
        	holder.text = (TextView)row.findViewById(R.id.text);
    		holder.icon = (ImageView)row.findViewById(R.id.icon);
        	holder.description = (TextView)row.findViewById(R.id.description);
        	row.setTag(holder);
        } else {
        	holder=(ViewHolder)row.getTag();
        }

        // get the entity data, can get updated after the view was created
		PortalEntity e = null;
		try {
			e = getEntity(position);
		} catch (Exception ex) {
			Log.e(TAG, "GOT EXCEPTION ACCESSING ENTITIES");
			return row;
		}

        if (e != null) {
        	String tenant = null;
        	String extension = null;
        	String description = "";
    		// A My Rooms row counts as a room even when its entity type is not ROOM.
    		boolean isRoom = getEntityType(position) == ENTITYTYPE_MYROOM ? true : false;
    		holder.text.setText(e.getDisplayName());

    		// Offline, each row gets one of the two preloaded bitmaps instead of the entity's own
    		// icon.
    		if (networkAvailable) {
    			holder.icon.setImageBitmap(e.getIcon(context, isRoom));
    		} else {
    			if (e.getType() == PortalEntity.Type.ROOM || isRoom) {
    				holder.icon.setImageBitmap(roomOffline);
    			} else {
    				holder.icon.setImageBitmap(memberOffline);
    			}
    		}

    		// Example: a room with extension 12 and tenant Sales, when the own tenant differs,
    		// reads extensionLabel followed by "12 (Sales)". With the own tenant it shows only the
    		// label and extension, and with neither the description is empty. LEGACY rows never
    		// show a tenant.
    		if (detailVisibility) {
	        	if (e.getType() == PortalEntity.Type.ROOM || isRoom) {
					tenant = e.getTenant();
					if (tenant != null && tenant.length() > 0) {
						if (tenant.equals(myTenent)) {
							tenant = null;
						}
					}
					extension = e.getExtension();
					if (extension != null && extension.length() > 0) {
						extension = extensionLabel + extension;
					} else {
						extension = null;
					}

				} else if (e.getType() == PortalEntity.Type.MEMBER) {
					tenant = e.getTenant();
					if (tenant != null && tenant.length() > 0) {
						if (tenant.equals(myTenent)) {
							tenant = null;
						}
					}
					extension = e.getExtension();
					if (extension != null && extension.length() > 0) {
						extension = extensionLabel + extension;
					} else {
						extension = null;
					}
					e.getMemberStatus();

				} else if (e.getType() == PortalEntity.Type.LEGACY) {
					extension = e.getExtension();
					if (extension != null && extension.length() > 0) {
						extension = extensionLabel + extension;
					} else {
						extension = null;
					}

				}

				if (extension != null && extension.length() > 0) {
					if (description.length() > 0) {
						description += ", " + extension;
					} else {
						description = extension;
					}
				}

	        	if (tenant != null && tenant.length() > 0) {
					if (description.length() > 0) {
						description += (" (" + tenant + ")");
					} else {
						description = "(" + tenant + ")";
					}
				} 
	        	
	    		holder.description.setVisibility(View.VISIBLE);
	        	holder.description.setText(description);
    		} else {
    			holder.description.setVisibility(View.GONE);
    		}

    		// Entities flagged as contacts are drawn bold in the highlight color; others are drawn
    		// normal in the regular color.
    		if (e.getIsContact()) {
    			holder.text.setTypeface(null, Typeface.BOLD);
        		holder.text.setTextColor(hiliteColor);
    		} else {
    			holder.text.setTypeface(null, Typeface.NORMAL);
        		holder.text.setTextColor(regularColor);
    		}

        	// The selection compares list positions, so it counts My Rooms rows; both views may be
        	// absent from the chosen layout.
        	if (position == selected) {
            	if (holder.listArrow != null) {
            		holder.listArrow.setVisibility(View.VISIBLE);
            	}
            	if (holder.listBackground != null) {
					holder.listBackground.setBackgroundColor(selectedColor);
            	}
        	} else {
            	if (holder.listArrow != null) {
            		holder.listArrow.setVisibility(View.INVISIBLE);
            	}
            	if (holder.listBackground != null) {
            		holder.listBackground.setBackgroundColor(unselectedColor);
            	}
        	}
        } 

        // Leave click handling to the list
        row.setClickable(false);

        return row;
    }

	/**
	 * Kept as the row tag. ListView hands back a convertView only for the same view type, so an
	 * end-of-list row tagged with a String does not reach this cast.
	 */
	class ViewHolder {
		TableLayout listBackground;
		ImageView listArrow;
		TextView text;
		ImageView icon;
		TextView description;
	}

    protected Context getContext() {
    	return context;
    }

    @Override
    public int getViewTypeCount() {
    	return VIEWTYPE_COUNT;
    }
}
