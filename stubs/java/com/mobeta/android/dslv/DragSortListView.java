/*
 * Stands in for DragSortListView of the drag-sort-listview library (com.mobeta.android.dslv),
 * which no registry serves: a ListView whose removeItem takes a row out through the remove
 * listener, which is the adapter itself when it implements RemoveListener.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

	/** Takes the item at a position out of the list's data. */
	public interface RemoveListener {
		void remove(int which);
	}

	private RemoveListener removeListener;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		removeListener = (adapter instanceof RemoveListener) ? (RemoveListener) adapter : null;
	}

	/** Removes the row at which; without a remove listener the data stays as it is. */
	public void removeItem(int which) {
		if (removeListener != null) {
			removeListener.remove(which);
		}
	}
}
