/*
 * Binds an array of PortalEntity objects to list rows in one of two layouts. The button layout
 * shows a connect label and a room-state icon, and enables or disables the row. The directory
 * layout shows a name, a status icon and an extension/tenant description, with bold highlight for
 * contacts and a background colour for selected rows. Bitmaps, colours and labels are loaded once
 * in the constructor. Selection lives as a flag on each entity: saveSelected or getSelected copy
 * the selected entities into a snapshot, and mergeSelected reapplies that snapshot to a newly set
 * list and then clears it.
 */
package com.mibevo.MibevoClient.entities;

import android.content.Context;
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

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.gui.StringFormatting;

////////////////////////////////////
//
// PortalEntityListAdapter
// 
// Main adapter for all user list
//
////////////////////////////////////
public class PortalEntityListAdapter extends BaseAdapter
{
	/**
	 * Tag passed to Log.e for bounds and access errors.
	 */
	private final String TAG = "PortalEntityListAdapter";

	// Private data
	class ViewHolder
	{
		TextView text;
		boolean  textIsHilited;
		ImageView icon;
		TextView description;
		TableLayout listBackground;
	}

	private Context context;         // Application context
	private LayoutInflater mInflater;
	/**
	 * Starts empty so getCount returns 0 before any list is set; replaced as a whole by
	 * setPortalEntityList.
	 */
	PortalEntity[] entities = new PortalEntity[0];
	/**
	 * Snapshot of selected entities used by mergeSelected; set to null by getSelected when nothing
	 * is selected and by clearSelected.
	 */
	private PortalEntity[] saveSelected = new PortalEntity[0];

	private Bitmap online;
	private Bitmap legacy;
	private Bitmap busy;
	private Bitmap offline;
	private Bitmap roomLock;
	private Bitmap roomKeypad;
	private Bitmap roomContact;
	private Bitmap roomFull;
	private Bitmap room;
	private Bitmap roomOffline;

	private boolean allRooms;
	/**
	 * Never null after construction, so the tenant equals tests in getView are safe to call; a
	 * tenant equal to this one is left out of the description.
	 */
	private String myTenent;
	private boolean dividerVisible = true;
	private boolean detailVisible = true;
	/**
	 * Read only when a row is inflated, so recycled rows keep the layout they were first built
	 * with.
	 */
	private boolean buttonView = false;

	private int hiliteColor;
	private int hiliteDisabledColor;
	private int regularColor;
	private int regularDisabledColor;

	private int selectedColor;
	private int unselectedColor;

	private String tenantLabel = "";
	private String extensionLabel = "";

	private String memberDefaultRoom = "";
	private String memberRooms = "";
	private String memberDirect = "";
	private Bitmap buttonLock;
	private Bitmap buttonKeypad;
	private Bitmap buttonFull;
	private Bitmap buttonOccupied;
	
	/**
	 * When false, directory rows show offline icons and button rows are disabled.
	 */
	private boolean networkAvailable = true;

	// Public methods
	public PortalEntityListAdapter(Context context, boolean allRooms, String myTenent)
	{
		super();

		// Save context
		this.context = context;
		this.allRooms = allRooms;
		if (myTenent == null) {
			this.myTenent = "";
		} else {
			this.myTenent = myTenent;
		}

		// Initialize the LayoutInflator
		mInflater = LayoutInflater.from(context);

		// Get default icons
		online = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.contact_status_available);
		legacy = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.legacy);
		busy = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.contact_status_busy);
		offline = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.contact_status_offline);
		roomLock = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.room_lock);
		roomKeypad = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.room_keypad);
		roomContact = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.room_contact);
		roomFull = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.room_full);
		room = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.room);
		roomOffline = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.room_offline);

		// Get color scheme
		hiliteColor = context.getResources().getColor(R.color.portalentity_list_hilighted_text);
		hiliteDisabledColor = context.getResources().getColor(R.color.portalentity_list_hilighted_text_disabled);
		regularColor = context.getResources().getColor(R.color.portalentity_list_text);
		regularDisabledColor = context.getResources().getColor(R.color.portalentity_list_text_disabled);

		selectedColor = context.getResources().getColor(R.color.mibevo_list_background_selected);
		// Unselected rows get a transparent background, letting the list's own background show
		// through.
		unselectedColor = context.getResources().getColor(android.R.color.transparent);

		tenantLabel = context.getResources().getString(R.string.contactlist_tenant_label);
		extensionLabel = context.getResources().getString(R.string.contactlist_extension_label);

		// Button entry strings
		memberDefaultRoom = context.getResources().getString(R.string.button_connect_to_member_room);
		memberRooms = context.getResources().getString(R.string.button_connect_to_member);
		memberDirect = context.getResources().getString(R.string.button_connect_with_member);

		// Button entry images
		buttonLock = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_connect_room_lock);
		buttonKeypad = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_connect_room_pin);
		buttonFull = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_connect_room_full);
		buttonOccupied = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ic_connect_room_occupied);
	}

	public void setDividerVisibility(boolean set)
	{
		dividerVisible = set;
	}

	public void setDetailVisibility(boolean set)
	{
		detailVisible = set;
	}

	public void setButtonView(boolean set)
	{
		buttonView = set;
	}
	
	/**
	 * Returns early when the status is unchanged, so the list is redrawn only on a real change.
	 */
	public void setNetworkStatus(boolean status){
		if(networkAvailable == status) return;
		networkAvailable = status;
		  this.notifyDataSetChanged();
	}

	public void setSelectedColor(int color)
	{
		selectedColor = color;
	}

	/**
	 * Toggles rather than sets the flag, so two calls with the same position restore the first
	 * state. A negative position passes the length check and fails on the array access; that
	 * failure is caught, logged, and ends the call.
	 */
	public void setSelected(int position)
	{
		if (position >= entities.length) {
			Log.e(TAG, "getView: position=" + position + " > entities.length=" + entities.length);
			return;
		}

		PortalEntity view = null;
		try {
			view = entities[position];
		} catch (Exception ignored) {
			Log.e(TAG, "GOT EXCEPTION ACCESSING ENTITIES");
			return;
		}
		if (view != null) {
			view.setSelected(!view.isSelected());

			this.notifyDataSetChanged();
		}
	}

	/**
	 * Counts first, then copies the selected entities in list order into an array of exactly that
	 * size. When none are selected, the previous snapshot is kept unchanged.
	 */
	public void saveSelected()
	{
		int count = 0;

		for (PortalEntity entity : entities) {
			if (entity.isSelected()) {
				count++;
			}
		}
		
		if (count > 0) {
			saveSelected = new PortalEntity[count];
			
			int i = 0;
			for (PortalEntity entity : entities) {
				if (entity.isSelected()) {
					saveSelected[i] = entity;
					i++;
				}
			}
		} 
	}
	
	/**
	 * Uses the same two-pass copy as saveSelected, but sets the snapshot to null and returns null
	 * when nothing is selected. Because it overwrites the snapshot, a later mergeSelected
	 * reapplies this result.
	 */
	public PortalEntity[] getSelected()
	{
		int count = 0;

		for (PortalEntity entity : entities) {
			if (entity.isSelected()) {
				count++;
			}
		}
		
		if (count > 0) {
			saveSelected = new PortalEntity[count];
			
			int i = 0;
			for (PortalEntity entity : entities) {
				if (entity.isSelected()) {
					saveSelected[i] = entity;
					i++;
				}
			}
		} else {
			saveSelected = null;
		}
		
		return saveSelected;
	}
	
	public int getSelectedCount()
	{
		int count = 0;
		for (PortalEntity entity : entities) {
			if (entity.isSelected()) {
				count++;
			}
		}

		return count;
	}

	public void clearSelected(){
		saveSelected = null;
	}
	
	/**
	 * Clears every flag, then selects each entity that Equals some snapshot entry, costing
	 * entities times snapshot comparisons. For example, with snapshot {A} and a new list {A2, B}
	 * where A2 Equals A, only A2 ends up selected. A null or empty snapshot, or an empty list,
	 * leaves the flags untouched. The snapshot is cleared in every case, so each save supports one
	 * merge.
	 */
	public void mergeSelected()
	{
		if (saveSelected !=null && saveSelected.length > 0 && entities != null && entities.length > 0) {

			for (PortalEntity entity : entities) {
				entity.setSelected(false);
			}

			for (PortalEntity blindEntity : saveSelected) {
				for (PortalEntity entity : entities) {
					if (entity.Equals(blindEntity)) {
						entity.setSelected(true);
					}
				}
			}
		}
		clearSelected();
	}

	/**
	 * Keeps the given array itself, with its entities' own selection flags; call mergeSelected
	 * afterwards to carry over a saved selection.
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
		// Returns null for any position outside the array instead of throwing.
		if (entities != null && position >= 0 && position < entities.length) {
			return entities[position];
		}

		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// position+1 > length is the same test as position >= length; the id is just the position,
		// so it changes whenever the list is replaced.
		if (position+1 > entities.length || position < 0) return -1;
		else return position;
	}

	/**
	 * Works only on rows built by getView, since it reads the ViewHolder tag. The text colour
	 * comes from two flags: enabled with highlight gives hiliteColor, and disabled without
	 * highlight gives regularDisabledColor. The description is touched only when details are
	 * shown.
	 */
	protected void setEnabled(View view, boolean enabled)
	{
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			return;
		}

		if (holder.text != null) {
			holder.text.setEnabled(enabled);
			if (enabled) {
				if (holder.textIsHilited) {
					holder.text.setTextColor(hiliteColor);
				} else {
					holder.text.setTextColor(regularColor);
				}
			} else {
				if (holder.textIsHilited) {
					holder.text.setTextColor(hiliteDisabledColor);
				} else {
					holder.text.setTextColor(regularDisabledColor);
				}
			}
		}

		if (holder.icon != null) {
			holder.icon.setEnabled(enabled);
		}

		if (detailVisible && (holder.description != null)) {
			holder.description.setEnabled(enabled);
		}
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
			if (buttonView) {
				convertView = mInflater.inflate(R.layout.list_room_buttons, null);
			} else {
				convertView = mInflater.inflate(R.layout.list_users, null);
			}

			// Creates a ViewHolder and store references to the children views
			// we want to bind data to
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.description = (TextView) convertView.findViewById(R.id.description);

			// Tries two layout ids because the row layouts may use either one; it can still end up
			// null, which getView checks before colouring.
			holder.listBackground = (TableLayout) convertView.findViewById(R.id.list_user_entry_phone);
			if(holder.listBackground == null) {
				holder.listBackground = (TableLayout) convertView.findViewById(R.id.list_user_entry);
			}

			// Bind the data efficiently with the holder
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView
			holder = (ViewHolder) convertView.getTag();
		}

		// Out-of-range positions are logged and null is returned in place of a row.
		if (position >= entities.length) {
			Log.e(TAG, "getView: position=" + position + " > entities.length=" + entities.length);
			return null;
		}

		PortalEntity view = null;
		try {
			view = entities[position];
		} catch (Exception ignored) {
			Log.e(TAG, "GOT EXCEPTION ACCESSING ENTITIES");
			return convertView;
		}
		if (view != null) {
			if (buttonView) {
				boolean showImage = false;

				// Set the main text
				if (view instanceof MemberDetailsEntity) {
					MemberDetailsEntity member = (MemberDetailsEntity) view;

					if (member.detailType == MemberDetailsEntity.MemberDetailEntityType.MEMBER) {
						holder.text.setText(StringFormatting.formatButtonText(memberDirect, member.getDisplayName()));

						if (networkAvailable && ((member.getMemberStatus() == PortalEntity.MemberStatus.ONLINE) || member.getType() == PortalEntity.Type.LEGACY)) {
							convertView.setEnabled(true);
						} else {
							convertView.setEnabled(false);
						}
					} else {
						if (member.detailType == MemberDetailsEntity.MemberDetailEntityType.ROOM) {
							holder.text.setText(StringFormatting.formatButtonText(memberRooms, member.getDisplayName()));
						} else if (member.detailType == MemberDetailsEntity.MemberDetailEntityType.DEFAULTROOM) {
							holder.text.setText(StringFormatting.formatButtonText(memberDefaultRoom, member.getDisplayName()));
						}

						// Room-type entries depend only on the network here; the icon checks below
						// may still disable them.
						convertView.setEnabled(networkAvailable);

						showImage = true;
					}
				} else {
					if (view.getType() == PortalEntity.Type.ROOM) {
						holder.text.setText(StringFormatting.formatButtonText(memberRooms, view.getDisplayName()));
					} else if (view.getType() == PortalEntity.Type.MEMBER) {
						holder.text.setText(StringFormatting.formatButtonText(memberDefaultRoom, view.getDisplayName()));
					}

					convertView.setEnabled(networkAvailable);

					showImage = true;
				}

				// Get the state icon
				if (showImage) {
					if (view.isLocked()) {
						holder.icon.setImageBitmap(buttonLock);
						holder.icon.setVisibility(View.VISIBLE);
						convertView.setEnabled(false);

					} else if (view.getRoomStatus() == PortalEntity.RoomStatus.FULL) {
						holder.icon.setImageBitmap(buttonFull);
						holder.icon.setVisibility(View.VISIBLE);
						convertView.setEnabled(false);

					} else if (view.hasPin()) {
						holder.icon.setImageBitmap(buttonKeypad);
						holder.icon.setVisibility(View.VISIBLE);

					} else if (view.getRoomStatus() == PortalEntity.RoomStatus.EMPTY) {
						holder.icon.setVisibility(View.GONE);

					} else {
						holder.icon.setImageBitmap(buttonOccupied);
						holder.icon.setVisibility(View.VISIBLE);
					}
				} else {
					holder.icon.setVisibility(View.GONE);
				}

			} else {
				// Collect detail type display items:
				// "extension"
				// "(tenant)"
				String detailExtension = "";
				String detailTenant = "";

				// Save the name
				holder.text.setText(view.getDisplayName());

				// With allRooms set, every entity takes this room path whatever its type,
				// including members.
				if (allRooms || view.getType() == PortalEntity.Type.ROOM) {
					// Get the tenant, if any
					String tenant = view.getTenant();
					if ((tenant != null) && (tenant.length() > 0) && (!tenant.equals(this.myTenent))) {
						detailTenant = tenant;
					}

					// Get the extension, if any
					String ext = view.getExtension();
					if ((ext != null) && (ext.length() > 0)) {
						detailExtension = extensionLabel + ext;
					}

					// No network overrides all room states with the offline room icon.
					if (!networkAvailable) {
						holder.icon.setImageBitmap(roomOffline);
					} else {

						// Get the status icon
						if (view.isLocked()) {
							holder.icon.setImageBitmap(roomLock);
						} else if (view.getRoomStatus() == PortalEntity.RoomStatus.FULL) {
							holder.icon.setImageBitmap(roomFull);
						} else if (view.hasPin()) {
							holder.icon.setImageBitmap(roomKeypad);
						} else if (view.getRoomStatus() == PortalEntity.RoomStatus.EMPTY) {
							holder.icon.setImageBitmap(room);
						} else {
							holder.icon.setImageBitmap(roomContact);
						}
					}

				} else if (view.getType() == PortalEntity.Type.MEMBER) {
					// Get the tenant, if any
					String tenant = view.getTenant();
					if ((tenant != null) && (tenant.length() > 0) && (!tenant.equals(this.myTenent))) {
						detailTenant = tenant;
					}

					// Get the extension, if any
					String ext = view.getExtension();
					if ((ext != null) && (ext.length() > 0)) {
						detailExtension = extensionLabel + ext;
					}

					// Get the status icon
					PortalEntity.MemberStatus status = view.getMemberStatus();
					if (!this.networkAvailable) {
						holder.icon.setImageBitmap(offline);
					} else {
						// All call-progress statuses share the busy icon; OFFLINE and any status
						// not listed fall through to the offline icon.
						switch (status) {
							case ONLINE:
								holder.icon.setImageBitmap(online);
								break;
							case BUSY:
							case BUSY_IN_OWN_ROOM:
							case ALERTING:
				            	case RINGING:
				            	case RING_ACCEPTED:
				            	case RING_REJECTED:
				            	case RING_NO_ANSWER:
				            	case ALERT_CANCELLED:
								holder.icon.setImageBitmap(busy);
								break;
							case OFFLINE:
							default:
								holder.icon.setImageBitmap(offline);
								break;
						}
					}
			} 	else if (view.getType() == PortalEntity.Type.LEGACY) {

					// Get the extension, if any
					String ext = view.getExtension();
					if ((ext != null) && (ext.length() > 0)) {
						detailExtension = extensionLabel + ext;
					}

					// Display the legacy icon
					if (!this.networkAvailable) {
						holder.icon.setImageBitmap(roomOffline);
					} else {
						holder.icon.setImageBitmap(legacy);
					}
				} // any other types
				else {
					// Display the room icon
					if (!this.networkAvailable) {
						holder.icon.setImageBitmap(roomOffline);
					} else {
						holder.icon.setImageBitmap(room);
					}
				}

				// Save the description item (or hide it)
				if (detailVisible) {
					String description = "";

					if (detailExtension.length() > 0) {
						if (description.length() > 0) {
							description += ", ";
						}

						description += detailExtension;
					}

					if (detailTenant.length() > 0) {
						if (description.length() > 0) {
							description += " (" + detailTenant + ")";
						} else {
							description = "(" + detailTenant + ")";
						}
					}

					holder.description.setVisibility(View.VISIBLE);
					holder.description.setText(description);
				} else {
					holder.description.setVisibility(View.GONE);
				}

				// Set text properties based on contact state
				if (view.getIsContact()) {
					holder.text.setTypeface(null, Typeface.BOLD);
					holder.textIsHilited = true;
					holder.text.setTextColor(hiliteColor);
				} else {
					holder.text.setTypeface(null, Typeface.NORMAL);
					holder.textIsHilited = false;
					holder.text.setTextColor(regularColor);
				}

				// Set background properties based on selected state
				if (holder.listBackground != null) {
					if (view.isSelected()) {
						holder.listBackground.setBackgroundColor(selectedColor);
					} else {
						holder.listBackground.setBackgroundColor(unselectedColor);
					}
				}
			}
		}

		// Make list entry unclickable
		convertView.setClickable(false);

		// Set divider bar visibility
		TextView divider = (TextView) convertView.findViewById(R.id.list_user_divider);
		// INVISIBLE hides the divider but keeps its space, so row height stays the same either
		// way.
		if (divider != null) {
			if (dividerVisible) {
				divider.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.INVISIBLE);
			}
		}

		// All done
		return convertView;
	}
}
