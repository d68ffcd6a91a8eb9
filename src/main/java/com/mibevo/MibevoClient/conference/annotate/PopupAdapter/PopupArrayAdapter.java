/*
 * Base adapter for the popup file lists. It keeps its own list of entries and inflates or reuses
 * row views through a ViewHolder stored in each view's tag. For each row it resets the name and
 * icon visibility, then hands the row to the subclass setView. Drag-sort removal deletes the entry
 * from that list and refreshes the view.
 */
package com.mibevo.MibevoClient.conference.annotate.PopupAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.annotate.ViewHolder;
import com.mibevo.MibevoClient.conference.annotate.model.ShareFile;

import java.util.ArrayList;

public abstract class PopupArrayAdapter extends ArrayAdapter<ShareFile> implements DragSortListView.RemoveListener {
	Context _context;
	int _layoutResourceId;
	LayoutInflater _inflater;
	private ArrayList<ShareFile> _items;
	
	public PopupArrayAdapter(Context context, int layoutResourceId,
			ArrayList<ShareFile> items) {
		// The list is not given to ArrayAdapter, whose own storage stays empty, so getCount and
		// getItem are overridden to read _items instead.
		super(context, layoutResourceId);
		_context = context;
		_items = items;
		_layoutResourceId = layoutResourceId;
		_inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		// A recycled view without a holder tag is treated as unusable, and a fresh row is
		// inflated.
		if ((convertView == null) || (convertView.getTag() == null)) {
			convertView = _inflater.inflate(_layoutResourceId, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.view = convertView;
			viewHolder.btnMarkDelete = (ImageButton) convertView
					.findViewById(R.id.btnMarkDelete);
			viewHolder.txtFileName = (TextView) convertView
					.findViewById(R.id.txtListItem);
			viewHolder.imgShareMark = (ImageView) convertView
					.findViewById(R.id.imgShareMark);
			viewHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.listRowLayout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final ShareFile shareEntry = _items.get(position);
		// Defaults are restored on every bind because a recycled row keeps whatever text and
		// visibility its last entry left.
		viewHolder.txtFileName.setText(shareEntry.getFileName());
		viewHolder.imgShareMark.setVisibility(ImageView.VISIBLE);

		setView(position, shareEntry, viewHolder);
		return convertView;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public ShareFile getItem(int position) {
		return _items.get(position);
	}

	@Override
	public void remove(int which) {
		// _items is the same list object passed to the constructor, so removal also changes the
		// caller's list. An index out of range throws.
		_items.remove(which);
		notifyDataSetChanged();
	}

	abstract void setView(int position, final ShareFile shareEntry, ViewHolder viewHolder);
}
