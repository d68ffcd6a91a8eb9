/*
 * Hosts a swipeable what's-new screen with one page per entry of pages. onCreate gives the
 * ViewPager a MyAdapter that builds one PageFragment per position, and it swaps the dot indicator
 * image as pages are selected. Each PageFragment inflates its page image and shrinks it when it
 * would take too much of the screen height. On the last page it shows a get-started image that
 * closes the activity, as the goto_next button also does.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.mibevo.MibevoClient.R;

public class WhatsNewFragment extends FragmentActivity {
	int curPage = 0;
	MyAdapter mAdapter;
	ViewPager mPager;

	/**
	 * Page images indexed by pager position; their count sets the page count in MyAdapter and
	 * decides which page is treated as last.
	 */
	static int[] pages = new int[] { 
		R.drawable.whatsnew_page1,
		R.drawable.whatsnew_page2, 
		R.drawable.whatsnew_page3, };
	
	// page indicator image for every page
	static int[] dots = new int[] { 
		R.drawable.whatsnew_dots_1,
		R.drawable.whatsnew_dots_2, 
		R.drawable.whatsnew_dots_3, };
	
	ImageView mDotsImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.whats_new);

		mAdapter = new MyAdapter(getSupportFragmentManager());
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		
		mDotsImage = (ImageView) findViewById(R.id.whatsnew_dots_image);
		
		// Update the page indicator when the page changes.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
		    // The position indexes dots directly, so dots needs at least as many entries as pages.
		    public void onPageSelected(int position) {
		    	curPage = position;
		    	mDotsImage.setImageResource(dots[curPage]);
		    }
		    public void onPageScrollStateChanged(int state){}
		});
		
		((Button) findViewById(R.id.goto_next)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
		});
	}

	public static class PageFragment extends Fragment {
		int mNum;
		Activity activity;

		/**
		 * The page number travels in the arguments bundle, so it survives the framework recreating
		 * the fragment through its no-argument constructor.
		 */
		static PageFragment newInstance(int num) {
			PageFragment f = new PageFragment();

			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A fragment created without arguments falls back to the first page.
			mNum = getArguments() != null ? getArguments().getInt("num") : 0;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.whatsnew_pager_list,
							container, false);
			View tv = v.findViewById(R.id.whatsnew_page_image);
			// Scaling runs before the image is set, and updateDimensions calls getActivity()
			// itself because the activity field is only filled in later, by onActivityCreated.
			updateDimensions(v);
			((ImageView) tv).setImageResource(pages[mNum]);
			
			ImageView getStarted = (ImageView) v.findViewById(R.id.whatsnew_getstarted_image);
			if (getStarted != null) {
				if (mNum == pages.length - 1) {
					getStarted.setVisibility(View.VISIBLE);
					// The listener reads the activity field when clicked, not when created, so it
					// sees the value set in onActivityCreated.
					getStarted.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							activity.finish();
						}
					});
				}
				else getStarted.setVisibility(View.GONE);
			}
			
			return v;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			activity = getActivity();
		}
		
		// Scales the page views down when they would take too much of the screen height
		@SuppressLint("NewApi")
		private void updateDimensions(View v) {
			ImageView body = (ImageView) v.findViewById(R.id.whatsnew_page_image);
			ImageView shadow = (ImageView) v.findViewById(R.id.whatsnew_shadow_image);
			ImageView getstarted = (ImageView) v.findViewById(R.id.whatsnew_getstarted_image);
			
			Activity act = getActivity();
			
			// get screen resolution
			Display display = act.getWindowManager().getDefaultDisplay();
			Point size = new Point();
				display.getSize(size);
			int width = size.x;
			int height = size.y;
			
			int bodyWidth = (int)act.getResources().getDimension(R.dimen.whatsnew_body_width);
			int bodyHeight = (int)act.getResources().getDimension(R.dimen.whatsnew_body_height);
			int getstartedHeight = (int)act.getResources().getDimension(R.dimen.whatsnew_getstarted_height);
			int shadowHeight = (int)act.getResources().getDimension(R.dimen.whatsnew_shadow_height);
			
			int mainBodyHeight = bodyHeight + getstartedHeight + shadowHeight;
			
			// calculate screen height percentage ocupied by these views
			// make sure that at least 20% of the screen is viewable
			int screenPerOcupied = mainBodyHeight * 100 / height;
			// Example: a 1000-pixel-high screen with views totalling 900 pixels gives 90 percent,
			// so scaling continues; 800 pixels gives 80 and keeps the layout sizes. Integer
			// division truncates, so 805 pixels also gives 80.
			if (screenPerOcupied <= 80) // they occupy up to 80% of the screen
				return; // will take the normal size
			
			double displayHeightOccupiedOverwritten = (double) height * 0.8;
			if ((double) mainBodyHeight <= displayHeightOccupiedOverwritten)
				return; // they fit in the height
		
			// In the 900-in-1000 case the limit is 800, so scale is about 0.889 and a 600-pixel
			// body width becomes 533.
			double scale = displayHeightOccupiedOverwritten / (double) mainBodyHeight;
			
			ViewGroup.LayoutParams bodyLP = body.getLayoutParams();
			ViewGroup.LayoutParams shadowLP = shadow.getLayoutParams();
			ViewGroup.LayoutParams getstartedLP = getstarted.getLayoutParams();						

			// All three views take the scaled body width, and each height uses the same factor, so
			// their proportions hold.
			int newbodyWidth = (int)(scale * (double)bodyWidth);
			bodyLP.width = newbodyWidth;
			bodyLP.height = (int)(scale * (double)bodyHeight);

			shadowLP.width = newbodyWidth;
			shadowLP.height = (int)(scale * (double)shadowHeight);
			
			getstartedLP.width = newbodyWidth;
			getstartedLP.height = (int)(scale * (double)getstartedHeight);

			body.setLayoutParams(bodyLP);
			shadow.setLayoutParams(shadowLP);
			getstarted.setLayoutParams(getstartedLP);
		}
	}

	/**
	 * Creates a new PageFragment for each position requested; FragmentPagerAdapter keeps fragments
	 * it has already made in the fragment manager and reuses them.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public Fragment getItem(int position) {
			return PageFragment.newInstance(position);
		}
	}
}
