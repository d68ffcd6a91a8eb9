package com.mobeta.android.dslv;

import static org.junit.Assert.*;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {
	static class Rows extends ArrayAdapter<String> implements DragSortListView.RemoveListener {
		Rows() {
			super(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
					new ArrayList<String>(Arrays.asList("a", "b", "c")));
		}

		@Override
		public void remove(int which) {
			remove(getItem(which));
		}
	}

	@Test
	public void removeItemTakesTheRowOutThroughTheAdapter() {
		DragSortListView list = new DragSortListView(RuntimeEnvironment.getApplication(), null);
		list.setAdapter(new Rows());
		list.removeItem(1);
		assertEquals(2, list.getCount());
		assertEquals("c", list.getItemAtPosition(1));
	}
}
