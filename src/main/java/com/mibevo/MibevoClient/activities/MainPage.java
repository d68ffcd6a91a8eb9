/*
 * Main screen for the user's rooms and portal contacts. It shows both in one list and switches
 * that list to portal search results while a search is active. Choosing a row opens its details
 * either in an embedded pane or in a separate details activity. Records arrive through Handlers
 * given to the application object: the contacts and rooms handlers outside search, the search
 * handler during search. These are detached in onPause and reattached in onResume. Each handler
 * reloads from the application, feeds the shared adapter, then refreshes the status line, scroll
 * position and details pane; the nested activities host the same details fragments full-screen
 * when the layout has no pane.
 */
package com.mibevo.MibevoClient.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.ApplicationJni.ActivityType;
import com.mibevo.MibevoClient.ApplicationJni.AppStates;
import com.mibevo.MibevoClient.ErrorMessageStrings;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.LongClickDialog;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.Search;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.entities.MyRoomsContactsEntityAdapter;
import com.mibevo.MibevoClient.entities.PortalEntity;
import com.mibevo.MibevoClient.entities.PortalEntity.Type;
import com.mibevo.MibevoClient.gui.PortalDialogInterface;
import com.mibevo.MibevoClient.scheduledroom.SchedRoomExtensionDetails;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Search reports user actions back through searchStateChange, searchTextChanged,
 * handleSearchActionsDialog and searchFailed, which switch the list between portal records and
 * search results.
 */
public class MainPage extends ActivityWithOptions implements Search.SearchActionListener {
	/**
	 * Also the key under which this activity registers and removes its application-wide and
	 * network handlers, so each add below is matched by a remove under the same name.
	 */
	private static String TAG = "MainPage";
	public static final String DETAILS_FRAGMENT_ROOMDETAILS = "RoomDetails_Fragment";
	public static final String DETAILS_FRAGMENT_MEMBERDETAILS = "MemberDetails_Fragment";
	public static final String DETAILS_FRAGMENT_LOGODETAILS = "LogoFragment";

	/**
	 * Bundle keys for saved state; the save and restore code spells the same literals out
	 * directly, so renaming one here must be matched there.
	 */
	final String STATE_MAIN_LASTPOSITION = "MainLastPosition";
	final String STATE_MAIN_SEARCHING = "MainSearchingState";
	final String STATE_MAIN_SEARCHTHREADSTATUS = "MainSearchThreadStatus";

	/**
	 * Shared by every handler and listener; searchTextChanged replaces it with a copy, so later
	 * calls reach the copy, not the original.
	 */
	MyRoomsContactsEntityAdapter adapter;
	ListView lv;
	ApplicationJni app;

	/**
	 * Both start empty so length reads before the first load give zero. rooms holds the my-room
	 * records; entities holds whichever contacts or search results were loaded last.
	 */
	PortalEntity rooms[] = new PortalEntity[0];
	PortalEntity entities[] = new PortalEntity[0];
	/**
	 * List position of the last entity row chosen by tap or long press.
	 */
	int userSelected = -1;

	// Holder for the status text line
	LinearLayout statusLayout;
	TextView statusText;

	/**
	 * Spinner shown from creation until a load returns records.
	 */
	private LinearLayout searchingDialog;
	private LinearLayout notFound;
	/**
	 * Set when the latest load returned nothing. setScreenStatus shows the empty panel only when
	 * this is set and the adapter also counts zero. The contacts and rooms handlers both write it,
	 * so whichever ran last decides.
	 */
	private boolean notFoundFlag = true;
	private ErrorMessageStrings errorMessages;

	/**
	 * Static, so it outlives this instance; once the kill message sets it, onResume returns before
	 * touching the application.
	 */
	private static boolean killActivity = false;
	/**
	 * Non-null only when the loaded layout has a details pane. Across the class this null check
	 * chooses between swapping a fragment in place and starting a separate details activity.
	 */
	private LinearLayout detailsFragment;
	/**
	 * Last position passed to updateDetails; saved across recreation and replayed after a
	 * configuration change.
	 */
	private int lastUpdatedPosition;
	private LongClickDialog lcDialog = null;
	/**
	 * True between onPause and onResume; the contacts and rooms handlers drop messages while it is
	 * set.
	 */
	private boolean isPaused;

	Search searchContext;
	private boolean configChangeInProcess = false;
	/**
	 * Marks a configuration change seen while paused, so onPostResume can redo the details update
	 * once handlers are attached again.
	 */
	private boolean rotatedPleaseUpdateDetails = false;

	// Handles the kill application and network status messages
	final Handler message_handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// The kill message raises the static flag before finishing so a later onResume leaves
			// at once. A network update passes true to the adapter only when arg2 is 1. This
			// handler is registered application-wide in onCreate and for network updates in each
			// onResume.
			if (m.what == MessageIDs.KILL_APPLICATION) {
				Log.d(TAG, "got kill application message");
				killActivity = true;
				finish();
			} else if (m.what == MessageIDs.NETWORK_UPDATE && adapter != null) {
				adapter.setNetworkStatus(m.arg2 == 1);
			}
		}
	};

	/**
	 * Decides whether the two-pane layout is used. A smallest width of 0 or of 600dp and above is
	 * pinned to 600, so only widths from 1 to 599 fail the width test: 360dp fails, while 0 and
	 * 720dp pass. Beyond that the API level must be Honeycomb or later and the screen size class
	 * large or xlarge.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private boolean supportsFragmentedPrefs()  {
		int smallestScreenWidth = getResources().getConfiguration().smallestScreenWidthDp;

		// Possible flag values for screenLayout:
		// SCREENLAYOUT_LONG_NO = 0x10, SCREENLAYOUT_LONG_YES = 0x20,
		// SCREENLAYOUT_SIZE_NORMAL = 0x02, SCREENLAYOUT_SIZE_LARGE = 0x03, SCREENLAYOUT_SIZE_XLARGE = 0x04,
		// SCREENLAYOUT_SIZE_SMALL = 0x01, SCREENLAYOUT_SIZE_UNDEFINED = 0x00.

		// Set the smallest screen width to some reasonable default if it cannot be determined.
		if (smallestScreenWidth == 0 || smallestScreenWidth >= 600) {
			smallestScreenWidth = 600;
		}

		// The size class comes from masking screenLayout; the long/not-long bits are ignored.
		return ((smallestScreenWidth >= 600) &&
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) &&
				((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
				     Configuration.SCREENLAYOUT_SIZE_LARGE ||
				(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
				     Configuration.SCREENLAYOUT_SIZE_XLARGE));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate begin");

		app = (ApplicationJni) getApplication();

		// Unknown state, an active guest link, or a lost login each finish the activity before any
		// view or handler exists.
		if (app.getAppState() == AppStates.UNKNOWN) {
			finish();	// finish and don't do anything else
			return;
		}

		if (checkIfGuestLink()) {
			return;
		}

		if (!app.checkLoginStatus()) {
			// finish and don't do anything else, will end up at login screen
			finish();
			return;
		}

		// The same result picks the layout and is passed to the adapter.
		final boolean bPrefsFragSupported = supportsFragmentedPrefs();

		if (bPrefsFragSupported) {
			setContentView(R.layout.myrooms_contacts_fragment);
		}
		else {
			setContentView(R.layout.myrooms_contacts);
		}

		super.setBackActivity(false);
		doSuperOnSaveInstance = false;
		errorMessages = new ErrorMessageStrings(this);
		searchingDialog = (LinearLayout) this.findViewById(R.id.myrooms_contacts_searching);
		// The spinner is shown and the empty panel hidden until the first load arrives through a
		// handler or onResume.
		searchingDialog.setVisibility(View.VISIBLE);
		notFound = (LinearLayout) this.findViewById(R.id.myrooms_contacts_empty);
		notFound.setVisibility(View.GONE);
		notFoundFlag = false;

		statusLayout = (LinearLayout) this.findViewById(R.id.statusLayout);
		statusText = (TextView) this.findViewById(R.id.statusLine);

		detailsFragment = (LinearLayout) findViewById(R.id.details_fragment);
		app = (ApplicationJni) getApplication();
		// Registered under TAG so onDestroy can remove exactly this handler.
		app.addApplicationWideMessageHandler(TAG, message_handler);

		// Set up ListView, set up the adapter, and click handling
		adapter = new MyRoomsContactsEntityAdapter(this, false, ActivityType.SEARCH, app, bPrefsFragSupported);
		adapter.setDetailVisibility(false);
		lv = (ListView) this.findViewById(R.id.myrooms_contacts_list);
		// See if it is okay to adjust the overscroll effects. This was added in API 9+.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// The setters are found by reflection so the class still works where ListView lacks
			// them; any lookup or call failure below is swallowed and leaves the default
			// overscroll images in place.
			Method overscrollFooterMethod = null;
			Method overscrollHeaderMethod = null;
			try {
				// This function was added in API 9+.
				overscrollFooterMethod = lv.getClass().getMethod("setOverscrollFooter", Drawable.class);
				// This function was added in API 9+.
				overscrollHeaderMethod = lv.getClass().getMethod("setOverscrollHeader", Drawable.class);
			}
			catch (NoSuchMethodException e) {
				overscrollFooterMethod = null;
				overscrollHeaderMethod = null;
			}
			if (overscrollFooterMethod != null && 
				overscrollHeaderMethod != null && 
				getResources().getDrawable(R.drawable.overscroll_glow) != null) {
				try {
					// This removes the overscroll footer image.
					overscrollFooterMethod.invoke(lv, new Object[]{null});
					// This removes the overscroll header image.
					overscrollHeaderMethod.invoke(lv, new Object[]{null});
				}
				catch (IllegalArgumentException e) { }
				catch (IllegalAccessException e) { }
				catch (InvocationTargetException e) { }
			}
		}

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		lv.setAdapter(adapter);

		// every click should get rid of the keyboard
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				searchContext.setSearchTextFocus(false);
				// The row type picks the action: the end-of-list row opens the search actions, an
				// entity row opens the long-press menu for its record; other row types do nothing.
				int type = adapter.getItemViewType(pos);
				if (type == MyRoomsContactsEntityAdapter.VIEWTYPE_ENDOFLIST) {
					// search actions item
					handleSearchActionsDialog();
				} else if (type == MyRoomsContactsEntityAdapter.VIEWTYPE_ENTITY) {
					userSelected = pos;
					PortalEntity e = (PortalEntity) adapter.getEntity(pos);
					if (e != null) {
						lcDialog = new LongClickDialog(MainPage.this, app, ActivityType.CONTACTS, e);
						if (lcDialog != null) {
							lcDialog.show();
						}
					}
				}
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				searchContext.setSearchTextFocus(false);
				// Taps go through updateDetails, the same path used after rotation and data
				// refreshes.
				updateDetails(pos);
			}
		});

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fling or finger scroll drops search focus; returning to idle leaves it alone.
				if (scrollState == OnScrollListener.SCROLL_STATE_FLING ||
					scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					searchContext.setSearchTextFocus(false);
			}
		});

		// The listeners above dereference searchContext only when an event fires, which is after
		// this assignment. The last-but-one argument tells Search whether this is a recreation.
		searchContext = new Search(this, this, R.id.searchField, R.id.searchMagnifyIcon, R.id.searchClearIcon, savedInstanceState != null, true);

		// Restores the search state and, only in the two-pane layout, the highlighted row; -1
		// means none was saved.
		if (savedInstanceState != null) {
			searchContext.stateSearching = savedInstanceState.getBoolean("MainSearchingState", false);
			searchContext.setSearchThreadStatus(savedInstanceState.getInt("MainSearchThreadStatus", searchContext.getSearchThreadStatus()));
			if (detailsFragment != null) {
				int savedPosition = savedInstanceState.getInt("MainLastPosition", -1);
				if (savedPosition != -1) {
					adapter.setSelectedPosition(savedPosition);
				} // if
			} // if
		} // if

		super.onCreatePost();

		actionBar.setInviteActive(true);

		Intent intent = getIntent();
		// Launch extras can ask to join a room at once: the id becomes a ROOM entity with blank
		// other fields, and any PIN marks it as PIN-protected before the call is placed.
		String email = intent.getStringExtra("ExtraEntityID");
		if ((email) != null) {
			PortalEntity p = new PortalEntity(email, Type.ROOM, "", "", "", "", "");
			String pin = intent.getStringExtra("ExtraPIN");
			if (pin != null)
				p.setHasPin(true);
			app.callUser(p, false, pin, ActivityType.CONTACTS);
		}

		new WhatsNew(this).showPopUp();

		Log.d(TAG, "onCreate end");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState Begin");
		// lastUpdatedPosition is the last row sent to updateDetails, even if that row was disabled
		// and only cleared the pane.
		outState.putInt("MainLastPosition", lastUpdatedPosition);
		outState.putBoolean("MainSearchingState", searchContext.stateSearching);
		outState.putInt("MainSearchThreadStatus", searchContext.getSearchThreadStatus());
		Log.d(TAG, "onSaveInstanceState End");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only update the details screen when multi-pane.
		if (detailsFragment != null) {
			// While paused the refresh is deferred through the flag and finished in onPostResume.
			if (this.isPaused) {
				rotatedPleaseUpdateDetails = true;
			}
			else {
				// Set the details fragment to the newly rotated/sized size.
				updateDetails(lastUpdatedPosition);
			}
		}
	}

	/**
	 * It stores the position first, so even a rejected row becomes the one saved and replayed
	 * after rotation. Disabled rows reset the pane to the logo, the end-of-list row opens the
	 * search actions, and entity rows are routed by kind to room, scheduled-room-extension or
	 * member details. Synchronized on the activity.
	 */
	private synchronized void updateDetails(int position) {
		lastUpdatedPosition = position;
		
		if (adapter.isEnabled(position) == false) {
			if (detailsFragment != null)
				clearDetailsView();
			return;
		}
		
		int itemType = adapter.getItemViewType(position);
		// The end-of-list row gets its highlight here because it skips the highlight at the end of
		// the entity branch.
		if (itemType == MyRoomsContactsEntityAdapter.VIEWTYPE_ENDOFLIST) {
			// search actions item
			handleSearchActionsDialog();
			if (detailsFragment != null) {
				MyRoomsContactsEntityAdapter entAdapter =
					(MyRoomsContactsEntityAdapter)lv.getAdapter();
				entAdapter.setSelectedPosition(position);
			}
		} else if (itemType == MyRoomsContactsEntityAdapter.VIEWTYPE_ENTITY) {
			userSelected = position;
			PortalEntity entity = (PortalEntity) adapter.getEntity(position);

			// A null record returns before the highlight below, so the previously marked row stays
			// marked.
			if (entity == null)
				return;
			int rt = adapter.getEntityType(position);
			// A row the adapter tags as my room goes to room details whatever the record's own
			// type. Otherwise ROOM goes to room details, SCHEDROOMEXT to extension details, and
			// every other type to member details.
			if (rt == MyRoomsContactsEntityAdapter.ENTITYTYPE_MYROOM)
				callRoomDetails(entity);
			else if (entity.getType() == Type.ROOM)
				callRoomDetails(entity);
			else if (entity.getType() == Type.SCHEDROOMEXT) {
				callSchedRoomExtension(entity);
			}
			else {
				if (detailsFragment != null) {
					// The pane is found by container id. A MemberDetails already showing the same
					// id is kept, so repeated taps on one contact do not rebuild it; any other
					// fragment is removed and replaced. For example, if the pane shows contact X,
					// tapping X again changes nothing, while tapping Y builds a new fragment.
					Fragment c = (Fragment) getSupportFragmentManager().findFragmentById(R.id.details_fragment);
					MemberDetails newFragment = null;
					Fragment oldFragment = null;

					if (c instanceof MemberDetails) {
						newFragment = (MemberDetails) c;
					} else if (c != null) {
						oldFragment = c;
					}

					PortalEntity prev = null;
					if (newFragment != null) {
						prev = newFragment.getShownMember();
					}

					if (newFragment == null || prev == null || !prev.getId().equals(entity.getId())) {
						// Create a new MemberDetails
						newFragment = MemberDetails.newInstance(entity);
						// Called on the class, so the activity type applies to MemberDetails as a
						// whole.
						MemberDetails.setActivityType(ActivityType.CONTACTS);

						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						if (oldFragment != null) {
							transaction.remove(oldFragment);
						}
						transaction.replace(R.id.details_fragment, newFragment, DETAILS_FRAGMENT_MEMBERDETAILS);
						transaction.commit();
					} // if
				} // if
				else {
					// Single-pane path: the record travels as the "member" extra, and
					// MemberDetailsActivity hands its extras to the fragment as arguments.
					Intent intent = new Intent();
					intent.setClass(this, MemberDetailsActivity.class);
					intent.putExtra("member", entity);
					startActivity(intent);
					overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
				} // else
			} // else
			
			// Highlights the row for all three entity kinds once their details are shown.
			MyRoomsContactsEntityAdapter entAdapter =
				(MyRoomsContactsEntityAdapter)lv.getAdapter();
			entAdapter.setSelectedPosition(position);
		} // else if
	}
	
	/**
	 * Puts the logo fragment in the pane; in the single-pane layout it does nothing.
	 */
	private void clearDetailsView() {
		if (detailsFragment != null) {
			// If the logo has already been shown, just leave it in place.
			Fragment c = 
				(Fragment) getSupportFragmentManager().findFragmentById(R.id.details_fragment);
			if (c instanceof LogoFragment) {
				return;
			}

			FragmentTransaction transaction = 
				getSupportFragmentManager().beginTransaction();
			if (c != null) {
				transaction.remove(c);
			}

			LogoFragment newFragment = new LogoFragment();				
			transaction.replace(R.id.details_fragment, newFragment, DETAILS_FRAGMENT_LOGODETAILS);

			transaction.commit();
		}
	}

	/**
	 * Same reuse rule as member details, keyed on the id of the entity RoomDetails shows. The
	 * single-pane path passes the record as the "entity" extra to RoomDetailsActivity.
	 */
	private void callRoomDetails(PortalEntity entity) {
		if (detailsFragment != null) {
			Fragment f = (Fragment) getSupportFragmentManager().findFragmentById(R.id.details_fragment);
			Fragment oldFragment = null;
			RoomDetails newFragment = null;

			if (f instanceof RoomDetails) {
				newFragment = (RoomDetails) f;
			} else if (f != null) {
				oldFragment = f;
			}

			PortalEntity prev = null;
			if (newFragment != null) {
				prev = newFragment.getShown();
			}
			if (newFragment == null || prev == null || !prev.getId().equals(entity.getId())) {
				// Create a new RoomDetails
				newFragment = RoomDetails.newInstance(entity);
				RoomDetails.setActivityType(ActivityType.CONTACTS);

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (oldFragment != null) {
					transaction.remove(oldFragment);
				}
				transaction.replace(R.id.details_fragment, newFragment,
						DETAILS_FRAGMENT_MEMBERDETAILS);
				transaction.commit();
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(this, RoomDetailsActivity.class);
			intent.putExtra("entity", entity);
			startActivity(intent);
			overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
		}
	}

	/**
	 * Only the extension string travels, to the fragment or as the activity's "extension" extra. A
	 * null extension counts as different from whatever is shown, so the pane is rebuilt each time.
	 */
	private void callSchedRoomExtension(PortalEntity entity) {
		String ext = entity.getExtension();
		if (detailsFragment != null) {
			Fragment f =
				(Fragment)getSupportFragmentManager().findFragmentById(R.id.details_fragment);
			Fragment oldFragment = null;
			SchedRoomExtensionDetails newFragment = null;

			if (f instanceof SchedRoomExtensionDetails) {
				newFragment = (SchedRoomExtensionDetails) f;
			} else if (f != null) {
				oldFragment = f;
			}

			// The same extension already shown is left in place; any other one replaces it.
			if (newFragment == null || ext == null || !ext.equals(newFragment.getShown())) {
				// Create a new SchedRoomExtensionDetails
				newFragment = SchedRoomExtensionDetails.newInstance(ext);
				SchedRoomExtensionDetails.setActivityType(ActivityType.CONTACTS);

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (oldFragment != null) {
					transaction.remove(oldFragment);
				}
				transaction.replace(R.id.details_fragment, newFragment,
						DETAILS_FRAGMENT_MEMBERDETAILS);
				transaction.commit();
			} 
		}
		else {
			Intent intent = new Intent();
			intent.setClass(this, SchedRoomExtensionDetailsActivity.class);
			intent.putExtra("extension", ext);
			startActivity(intent);
			overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
		}
	}

	/**
	 * Reached from handleSearchActionsDialog. The reuse rule is keyed on entity id, so reopening
	 * it for the same query text keeps the pane as it is.
	 */
	private void callIPCDetails(PortalEntity entity) {
		if (detailsFragment != null) {
			Fragment f = (Fragment) getSupportFragmentManager().findFragmentById(R.id.details_fragment);
			Fragment oldFragment = null;
			IPCDetails newFragment = null;

			if (f instanceof IPCDetails) {
				newFragment = (IPCDetails) f;
			} else if (f != null) {
				oldFragment = f;
			}

			PortalEntity prev = null;
			if (newFragment != null) {
				prev = newFragment.getShown();
			}
			if (newFragment == null || prev == null || !prev.getId().equals(entity.getId())) {
				// Create a new IPCDetails
				newFragment = IPCDetails.newInstance(entity);
				IPCDetails.setActivityType(ActivityType.CONTACTS);

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				if (oldFragment != null) {
					transaction.remove(oldFragment);
				}
				transaction.replace(R.id.details_fragment, newFragment,
						DETAILS_FRAGMENT_MEMBERDETAILS);
				transaction.commit();
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(this, IPCDetailsActivity.class);
			intent.putExtra("entity", entity);
			startActivity(intent);
			overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
		}
	}

	/**
	 * Entering search detaches the contacts and rooms handlers and stops portal updates before
	 * clearing old results and attaching the search handler, so the list stops receiving portal
	 * updates. Leaving search does the reverse and reloads rooms and contacts directly from the
	 * application instead of waiting for the next update message.
	 */
	@Override
	public void searchStateChange(boolean stateSearching) {
		if (stateSearching) { // true if user clicked magnifier to start
								// searching
			// need to leave search field blank and ensure focus at the search
			// field
			// and erase everything in MyRooms Contacts area

			// set conditions so user will see all items before next update
			adapter.setSearchMode(true);

			clearDetailsView();
			app.setContactsHandler(null);
			app.setRoomsHandler(null);
			app.StopPortalUpdates();
			app.ClearSearch();
			app.setSearchHandler(search_message_handler);

		} else {
			// user clicked X to stop searching
			// just release the search field and stop search
			app.setSearchHandler(null);
			app.StopSearch();

			app.StartPortalUpdates();
			rooms = app.GetRooms();
			adapter.setMyRoomsRecs(rooms);
			app.setRoomsHandler(rooms_message_handler);

			entities = app.GetContacts();
			// set conditions so user will see all items before next update
			adapter.setEndOfListAction(false);
			// The whole array is passed as the inclusive range 0 to length-1; an empty list gives
			// 0 to -1.
			adapter.setPortalRecCount(entities.length);
			adapter.setPortalEntityList(entities, 0, entities.length - 1);
			adapter.setSearchMode(false);

			if (detailsFragment != null) {
				// Update the details fragment with the user's previous
				// selection (if any).
				updateDetails(adapter.getSelectedPosition());
			} // if

			app.setContactsHandler(contacts_message_handler);
			// Leaving search hides the spinner and clears the empty state until the next contacts
			// or rooms update sets them again.
			searchingDialog.setVisibility(View.INVISIBLE);
			if (notFound != null)
				notFound.setVisibility(View.INVISIBLE);
			notFoundFlag = false;
		}
	}

	/**
	 * Acts only on non-empty text. When no results exist yet, the search handler is detached, the
	 * first visible row remembered and the current results pulled into entities. The adapter is
	 * then copied and reattached so the list rebinds with the query as end-of-list text. Finally
	 * the search handler is reattached and the spinner shown until the next search update.
	 */
	@Override
	public void searchTextChanged(boolean haveResults) {
		if ((searchContext.getSearchText().length()) > 0) {
			if (notFound != null)
				notFound.setVisibility(View.INVISIBLE);
			notFoundFlag = false;
			int pos = -1;
			if (haveResults == false) {
				app.setSearchHandler(null);
				pos = lv.getFirstVisiblePosition();
				entities = app.GetSearch();
			}

			adapter = adapter.copy(this, false, ActivityType.SEARCH, app);
			lv.setAdapter(adapter);

			adapter.notifyDataSetInvalidated();

			// set conditions so user will see all items before next update
			adapter.setEndOfListText(searchContext.getSearchText());
			adapter.setEndOfListAction(false);
			adapter.setSearchMode(true);

			clearDetailsView();
			app.setSearchHandler(search_message_handler);
			searchingDialog.setVisibility(View.VISIBLE);

			// Update the ListView and try to get the rotate to update the
			// correct way.
			lv.invalidate();
			lv.requestLayout();
			lv.forceLayout();
			// pos stays -1 when results already existed, and then the scroll position is not
			// restored.
			if (pos != -1)
				lv.setSelection(pos);
		}
	}

	@Override
	public void handleSearchActionsDialog() {
		// Only while searching with non-empty text. The query becomes a LEGACY entity whose id and
		// both name fields hold the query text, shown as IPC details. For a query of abc that is
		// PortalEntity("abc", LEGACY, "abc", "abc", "", "", "").
		if ((searchContext.stateSearching) && ((searchContext.getSearchText().length()) > 0)) {
			String searchStr = searchContext.getSearchText();
			PortalEntity e = new PortalEntity(searchStr, Type.LEGACY, searchStr, searchStr, "", "", "");
			callIPCDetails(e);
		}
	}

	@Override
	public void searchFailed(int messageID) {
		// messageID is a string resource id; a null lookup result is only logged.
		String messageStr = getString(messageID);

		if (messageStr != null) {
			showMessage(messageStr);
		}
		else {
			Log.e(TAG, "searchFailed: message string not found for messageID=" + messageID);
		}
	}

	// Handles receiving portal contacts records
	final Handler contacts_message_handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (isPaused) {
				// Ignore messages while paused.
				return;
			}
			// On each UPDATE outside search it remembers the scroll position and, in two-pane
			// layout, the selected contact record. It then reloads contacts, sets the empty flag
			// and feeds the full list to the adapter. Afterwards it refreshes the status line,
			// restores scroll and refreshes details only if the row now selected is a contact or
			// my room whose display name changed: if row 3 showed A before and holds B after,
			// updateDetails(3) runs.
			if (m.what == MessageIDs.UPDATE) {
				if (searchContext.stateSearching == true)
					return;
				PortalEntity prevdetail = null;
				// Taken before notifyDataSetInvalidated, while the old rows are still laid out.
				ListPosition listPos = new ListPosition(lv);
				if (detailsFragment != null) {
					int selectedPos = adapter.getSelectedPosition();
					if (selectedPos != MyRoomsContactsEntityAdapter.SELECTED_INVALID) {
						// Only contact rows are remembered, so a selected room or end-of-list row
						// never triggers the comparison below.
						if (adapter.getEntityType(selectedPos) == MyRoomsContactsEntityAdapter.ENTITYTYPE_CONTACT) {
							prevdetail = adapter.getEntity(selectedPos);
						}
					}
				}

				adapter.notifyDataSetInvalidated();
				entities = app.GetContacts();
				Log.d(TAG, "contacts_message_handler: rec count = " + entities.length);
				searchingDialog.setVisibility(View.INVISIBLE);

				if (entities.length == 0) {
					notFoundFlag = true;
				}
				else {
					notFoundFlag = false;
				}

				// set conditions so user will see all items before next update
				adapter.setPortalRecCount(entities.length);
				adapter.setPortalEntityList(entities, 0, entities.length-1);

				// Call this at the end after all the processing.
				setScreenStatus();

				listPos.restore(adapter);
				if (prevdetail != null) {
					int newSelectedPos = adapter.getSelectedPosition();
					if (newSelectedPos != MyRoomsContactsEntityAdapter.SELECTED_INVALID) {
						int type = adapter.getEntityType(newSelectedPos);
						if (type == MyRoomsContactsEntityAdapter.ENTITYTYPE_CONTACT || type == MyRoomsContactsEntityAdapter.ENTITYTYPE_MYROOM) {
							PortalEntity e = adapter.getEntity(newSelectedPos);
							if (e != null) {
								if (!e.getDisplayName().equals(prevdetail.getDisplayName())) {
									// The updated record data no longer matches the
									// details' display name, update the details.
									updateDetails(newSelectedPos);
								} // if
							} // if
						} // if
					} // if
				} // if
			}
		}
	};

	final Handler search_message_handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// Ignores updates unless a search is active; there is no paused check because onPause
			// detaches this handler. It applies one page of results: the cache size, the number of
			// my-room records removed, the total count and the start and end indices of the loaded
			// window all come from the application.
			if (m.what == MessageIDs.UPDATE) {
				if (searchContext.stateSearching == false)
					return;
				ListPosition listPos = new ListPosition(lv);
				int selectedPos = adapter.getSelectedPosition();
				// selectedPos may be SELECTED_INVALID; whatever getEntity returns for it becomes
				// the comparison base in updateSelected.
				PortalEntity prevdetail = adapter.getEntity(selectedPos);
				adapter.notifyDataSetInvalidated();
				entities = app.GetSearch();
				Log.d(TAG, "search_message_handler: rec count = " + entities.length);
				searchingDialog.setVisibility(View.INVISIBLE);
				boolean schedRoomExtFound = false;

				if (entities.length == 0) {
					notFoundFlag = true;
				} else {
					notFoundFlag = false;
					// When the first result is a scheduled room extension, the end-of-list search
					// action row is turned off.
					if (entities[0].getType() == Type.SCHEDROOMEXT)
						schedRoomExtFound = true;
				}

				adapter.setEndOfListAction(!schedRoomExtFound);

				adapter.setPortalMaxCacheRecs(app.getSearchMaxCacheRecs());
				adapter.setSearchNumMyRoomsRemoved(app.getSearchNumMyRoomsRemoved());
				adapter.setPortalRecCount(app.getSearchNumPortalRecords());
				adapter.setPortalEntityList(entities, app.getSearchStartIndex(), app.getSearchEndIndex());

				// Call this at the end after all the processing.
				setScreenStatus();

				listPos.restore(adapter);
				updateSelected(prevdetail);
			}
		}
	};

	final Handler rooms_message_handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (isPaused) {
				// Ignore messages while paused.
				return;
			}
			// Reloads only the my-room records and redraws with notifyDataSetChanged. The empty
			// flag is set from the room count alone, and updateSelected may then auto-select the
			// first available row in the two-pane layout.
			if (m.what == MessageIDs.UPDATE) {
				if (searchContext.stateSearching == true)
					return;

				ListPosition listPos = new ListPosition(lv);
				int selectedPos = adapter.getSelectedPosition();
				PortalEntity prevEntity = adapter.getEntity(selectedPos);
				rooms = app.GetRooms();
				Log.d(TAG, "rooms_message_handler: rec count = " + rooms.length);
				if (rooms.length == 0) {
					notFoundFlag = true;
				} else {
					notFoundFlag = false;
				}
				adapter.setMyRoomsRecs(rooms);
				adapter.notifyDataSetChanged();

				// Call this at the end after all the processing.
				setScreenStatus();

				listPos.restore(adapter);
				updateSelected(prevEntity);
			}
		}
	};

	final Handler joinfailed_message_handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// arg1 carries the call end reason, turned into text and shown in a dialog. Attached
			// in onResume and removed in onDestroy.
			if (m.what == MessageIDs.JOIN_FAILED) {
				int callEndReason = m.arg1;
				String msg = errorMessages.convertMessageIDToString(callEndReason);

				PortalDialogInterface.showMessageBox(MainPage.this, msg, false);

			}
		}
	};

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy Begin");

		// Search is torn down unless a configuration change is in progress. Both handler
		// registrations made by this activity are then removed before the superclass runs.
		if ((configChangeInProcess == false) && (searchContext != null)) {
			searchContext.stopSearching();
			searchContext.destroy();
			searchContext = null;
		}

		app.unsetJoinFailedHandler(joinfailed_message_handler);
		app.removeApplicationWideMessageHandler(TAG);

		super.onDestroy();
		Log.d(TAG, "onDestroy End");
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause Begin");
		super.onPause();
		// Set after super.onPause; from here on the contacts and rooms handlers drop messages.
		isPaused = true;

		// Dismiss the keyboard unless a configuration change is in progress.
		if (! configChangeInProcess) {
			searchContext.dismissKeyboard();
		}

		// Releases whichever feed is active, search or portal, mirroring onResume, which
		// reattaches them. Portal updates stop in both branches.
		if (searchContext.stateSearching == true) {
			app.setSearchHandler(null);
			app.StopSearch();
			app.StopPortalUpdates();
		} else {
			app.setContactsHandler(null);
			app.setRoomsHandler(null);
			app.StopPortalUpdates();
		}
		// Paired with the add at the end of onResume.
		app.removeNetworkUpdateMessageHandler(TAG);
		Log.d(TAG, "onPause End");
	}

	@Override
	protected void onPostResume() {
		// Runs after onResume has reattached the handlers, so the deferred details update sees the
		// freshly loaded records.
		super.onPostResume();

		// Finish a details update deferred by a configuration change while paused.
		if (rotatedPleaseUpdateDetails == true) {
			rotatedPleaseUpdateDetails = false;
			// Set the details fragment to the newly rotated/sized size.
			updateDetails(lastUpdatedPosition);
		}

	}

	/**
	 * When the static guest-link flag is on, the activity finishes and reports true; if a call is
	 * ongoing the conference screen is opened first. Otherwise it returns false and does nothing.
	 */
	private boolean checkIfGuestLink() {
		if (ApplicationJni.guestLinkActive) {
			if (app.CallInProgress() == true) {
				Log.d(TAG, "GuestLink Call is in progress");
	            Intent intent = new Intent(this, Conference.class);
	            String toast = getResources().getString(R.string.APP_STRINGS_LAL_CALL_ONGOING);
	            startActivity(intent);
			} // if

			Log.d(TAG, "Is in guest link login, exiting");
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Cleared first so the rooms UPDATE queued near the end of this method is handled rather
		// than dropped.
		isPaused = false;
		Log.d(TAG, "onResume Begin");
		super.onResume();

		if (killActivity) {
			Log.d(TAG, "killActivity is true, leaving!");
			return;
		}

		// With a call running the conference screen takes over, or the activity exits if this is a
		// guest link.
		if (app.CallInProgress() == true) {
			if (checkIfGuestLink())
				return;
			Log.d(TAG, "Call is in progress, onResume Begin");
			Conference.start(this);
			return;

		}

		if (!app.checkLoginStatus()) {
			finish();
			return;
		}
		// Get the records and set a message handler
		PortalEntity[] ents = null;

		// In search mode the adapter is not refilled here; results arrive through the search
		// handler.
		if (searchContext.stateSearching == true) {
			app.setSearchHandler(search_message_handler);
			app.setContactsHandler(null);
			app.setRoomsHandler(null);
			if (searchContext.getSearchText().length() > 0)
				// wait for the search results
				searchContext.setSearchThreadStatus(3);
			ents = app.GetSearch();
		} else {
			app.setSearchHandler(null);
			app.setContactsHandler(contacts_message_handler);
			app.setRoomsHandler(rooms_message_handler);

			app.StartPortalUpdates();
			ents = app.GetContacts();
		}

		app.setJoinFailedHandler(joinfailed_message_handler);
		if (notFound != null) {
			notFound.setVisibility(View.INVISIBLE);
		}
		notFoundFlag = false;

		if (ents != null) {
			entities = ents;
			// The spinner is hidden only when records came back; an empty load leaves it for the
			// next update.
			if (ents.length > 0) {
				searchingDialog.setVisibility(View.INVISIBLE);
			}
			if (ents.length == 0 ) {
				notFoundFlag = true;
			} else {
				notFoundFlag = false;
			}

			if (searchContext.stateSearching == false) {
				adapter.setPortalRecCount(entities.length);
				adapter.setPortalEntityList(entities, 0, entities.length-1);
				// Rooms are not loaded inline; the queued message runs them through the same rooms
				// handler path as a real update.
				updateRooms();
			}
		}

		lv.requestFocus();

		app.addNetworkUpdateMessageHandler(TAG, message_handler);
		Log.d(TAG, "onResume End");
	}

	/**
	 * Posts an UPDATE to the rooms handler instead of calling it, so it runs on a later pass of
	 * the main loop with the same paused and search checks as any rooms update.
	 */
	private void updateRooms() {
		Message msg = Message.obtain();
		msg.setTarget(rooms_message_handler);

		msg.what = MessageIDs.UPDATE;
		msg.sendToTarget();
	}

	/**
	 * Two-pane only. With no selection it picks the first available row and shows it; -1 means
	 * there is none. With a selection it refreshes the pane when the entity there differs from
	 * prevEntity by Equals, or when there was no previous entity but there is one now. If row 2
	 * held room R before a rooms update and holds room S after, details are refreshed for row 2.
	 */
	private void updateSelected(PortalEntity prevEntity) {
		if (detailsFragment == null) {
			return;
		}

		// Check to see if the first item should be auto-selected.
		int pos = adapter.getSelectedPosition();
		if (pos == MyRoomsContactsEntityAdapter.SELECTED_INVALID) {
			pos = adapter.selectFirstAvailable();
			if (pos != -1) {
				updateDetails(pos);
			}
			else {
				Log.d(TAG, "updateSelected: Selected position was INVALID, can't find available position");
			}
			return;
		}

		// Refresh the details when the selected entity has changed.
		if (prevEntity != null) {
			PortalEntity currEntity = adapter.getEntity(pos);
			if (currEntity == null) {
				Log.d(TAG, "updateSelected: new selected entry null!");
				return;
			}
			if (! currEntity.Equals(prevEntity)) {
				Log.d(TAG, "updateSelected: entities are different, updating details.");
				updateDetails(pos);
			}
		}
		else {
			PortalEntity currEntity = adapter.getEntity(pos);
			if (currEntity != null) {
				Log.d(TAG, "updateSelected: previous entity NULL, updating details.");
				updateDetails(pos);
			}
		}
	}

	/**
	 * The count comes from the adapter's getMaxCount. Zero hides the status line; otherwise a
	 * header is picked by search mode and the count is put into it with String.format, so a count
	 * of 12 appears in the header as 12.
	 */
	private void setScreenStatus() {

		if (lv == null || statusText == null) {
			//This means that UI components are yet to load, Ex: onCreate. So
			//don't do anything
			return;
		}

		MyRoomsContactsEntityAdapter a = (MyRoomsContactsEntityAdapter) lv.getAdapter();
		int count = 0;
		// Set the status visibility to gone when no entities have been found.
		if (a != null) {
			count = a.getMaxCount();
		}
		// The empty panel shows only under a list with nothing in it.
		if (notFound != null) {
			notFound.setVisibility(notFoundFlag && count == 0 ? View.VISIBLE : View.INVISIBLE);
		}

		if (count == 0) {
			statusLayout.setVisibility(View.GONE);
		}
		else {
			statusLayout.setVisibility(View.VISIBLE);

			String msg;
			if (searchContext != null && searchContext.stateSearching == true) {
				msg = getString(R.string.contactlist_searchcontacts_header);
			}
			else {
				msg = getString(R.string.contactlist_mycontacts_header);
			}
			String lines = String.format(msg, count);
			statusText.setText(lines);
		}
	}

	/**
	 * Never finishes the activity. When the action bar does not handle back, the application is
	 * marked as going to background; either way the task moves behind others with this activity
	 * kept.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		if (actionBar.onBackHandler() == false) {
			app.setAppGoingToBackground(true);
		}
		moveTaskToBack(true);
	}

	/**
	 * Snapshot of the selected row and its pixel offset from the list top, taken before an adapter
	 * change and reapplied after it.
	 */
	private class ListPosition {
		int selectedRec;
		int topView;
		boolean saved;
		ListView lv;

		private ListPosition(ListView listView) {
			saved = false;
			if (listView != null) {
				selectedRec = listView.getSelectedItemPosition();
				if (selectedRec != ListView.INVALID_POSITION) {
					View view = listView.getSelectedView();
					// topView stays 0 when nothing is selected or no view exists for the selected
					// row.
					topView = (view != null) ? view.getTop() : 0;
				}
				lv = listView;
				saved = true;
			}
		}

		public boolean isValidPosition() {
			return (selectedRec != ListView.INVALID_POSITION);
		}

		/**
		 * Skips when nothing was selected or the row no longer exists: a saved row 7 at 40px is
		 * left alone when the list now has 5 rows.
		 */
		private void restore(Adapter adapter) {
			if ((adapter != null) && (saved == true)) {
				if (selectedRec != ListView.INVALID_POSITION) {
					if (selectedRec < adapter.getCount()) {
						lv.setSelectionFromTop(selectedRec, topView);
					} // if
				}
			} // if
		}
	};

	// / Details Activity ///////////////////////////////////////
	public static class RoomDetailsActivity extends DetailsActivity {
		/**
		 * Kept so getShown and state saving can reach the hosted RoomDetails fragment.
		 */
		RoomDetails details;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Set before super.onCreate because DetailsActivity.onCreate registers its kill
			// handler under this name.
			TAG = "RoomDetailsActivity";
			super.onCreate(savedInstanceState);
			setContentView(R.layout.details_activity_wrapper);

			super.setBackActivity(true);

			doSuperOnSaveInstance = false;
			// The flag is cleared just above, so this branch runs on every creation whether or not
			// saved state exists.
			if ((doSuperOnSaveInstance == false) || (savedInstanceState == null)) {
				LinearLayout detailsComp = (LinearLayout) findViewById(R.id.details_fragment_layout);

				if (detailsComp != null) {
					details = new RoomDetails();
					// Saved state is handed to the fragment directly, and intent extras, including
					// "entity", become its arguments.
					details.setSavedInstanceState(savedInstanceState);
					details.setArguments(getIntent().getExtras());

					getSupportFragmentManager().beginTransaction().add(R.id.details_fragment_layout, details).commit();
				}
			}

			if (details != null) {
				PortalEntity shown = details.getShown();
				// Whether the shown record is one of the user's rooms toggles both the invite and
				// scheduled-room buttons.
				boolean isRoom = app.IsMyRoom(shown);
				actionBar.setInviteActive(isRoom);
				actionBar.setSchedRoomActive(isRoom);
			}

			actionBar.setTitle(R.string.roomdetails_title);
			super.onCreatePost();

		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			if (details != null) {
				// Saving is delegated to the fragment through its noSuperOnSaveInstanceState.
				details.noSuperOnSaveInstanceState(outState);
			}
		}

	}

	public static class MemberDetailsActivity extends DetailsActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			TAG = "MemberDetailsActivity";
			super.onCreate(savedInstanceState);
			setContentView(R.layout.details_activity_wrapper);

			super.setBackActivity(true);

			doSuperOnSaveInstance = false;
			if ((doSuperOnSaveInstance == false) || (savedInstanceState == null)) {
				LinearLayout detailsComp = (LinearLayout) findViewById(R.id.details_fragment_layout);

				// If there is no fragment created we need to create it
				if (detailsComp != null) {
					MemberDetails details = new MemberDetails();
					details.setArguments(getIntent().getExtras());

					getSupportFragmentManager().beginTransaction().add(R.id.details_fragment_layout, details).commit();
				}
			}

			actionBar.setSchedRoomActive(false);
			actionBar.setTitle(R.string.memberdetails_title);
			super.onCreatePost();

		}
	}

	public static class IPCDetailsActivity extends DetailsActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			TAG = "IPCDetailsActivity";
			super.onCreate(savedInstanceState);
			setContentView(R.layout.details_activity_wrapper);

			super.setBackActivity(true);

			doSuperOnSaveInstance = false;
			if ((doSuperOnSaveInstance == false) || (savedInstanceState == null)) {
				LinearLayout detailsComp = (LinearLayout) findViewById(R.id.details_fragment_layout);

				// If there is no fragment created we need to create it
				if (detailsComp != null) {
					IPCDetails details = new IPCDetails();
					details.setArguments(getIntent().getExtras());

					getSupportFragmentManager().beginTransaction().add(R.id.details_fragment_layout, details).commit();
				}
			}

			actionBar.setSchedRoomActive(false);
			actionBar.setTitle(R.string.ipcdetails_title);
			super.onCreatePost();

		}
	}

	public static class SchedRoomExtensionDetailsActivity extends DetailsActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			TAG = "SchedRoomExtensionDetailsActivity";
			super.onCreate(savedInstanceState);
			setContentView(R.layout.details_activity_wrapper);

			super.setBackActivity(true);

			doSuperOnSaveInstance = false;
			if ((doSuperOnSaveInstance == false) || (savedInstanceState == null)) {
				LinearLayout detailsComp = (LinearLayout) findViewById(R.id.details_fragment_layout);

				// If there is no fragment created we need to create it
				if (detailsComp != null) {
					SchedRoomExtensionDetails details = new SchedRoomExtensionDetails();
					details.setArguments(getIntent().getExtras());

					getSupportFragmentManager().beginTransaction().add(R.id.details_fragment_layout, details).commit();
				}
			}

			actionBar.setSchedRoomActive(false);
			actionBar.setTitle(R.string.ipcdetails_title);
			super.onCreatePost();
		}
	}

	/**
	 * Common base for the details hosts. It registers a kill handler under the subclass's TAG and
	 * returns to the conference screen when a call is running. awmSet makes sure the handler is
	 * removed once, in onPause when finishing or else in onDestroy.
	 */
	public static class DetailsActivity extends ActivityWithOptions {
		private boolean awmSet = false;
		protected String TAG = "";
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			app.addApplicationWideMessageHandler(TAG, message_handler);

			awmSet = true;

			actionBar.setAnimations(R.anim.pull_in_from_left, R.anim.pull_out_to_right);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// A lost login finishes the activity before the call check runs.
			if (!app.checkLoginStatus()) {
				// finish and don't do anything else, will end up at login
				// screen
				finish();
				return;
			} // if

			if (app.CallInProgress() == true) {
				Conference.start(this);
				Log.d(TAG, "Call is in progress, onResume Begin");
				return;
			}
		}

		final Handler message_handler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				// Only the kill message is handled; it just finishes this activity.
				if (m.what == MessageIDs.KILL_APPLICATION)
				{
					Log.d(TAG, "got kill application message");
					finish();
				}
			}
		};

		@Override
		protected void onPause() {
			Log.d(TAG, "onPause Begin");
			super.onPause();
			// Removing early when finishing clears awmSet, so onDestroy skips a second removal.
			if (isFinishing() == true) {
				app.removeApplicationWideMessageHandler(TAG);
				awmSet = false;
			}
		}

		/**
		 * Cleanup when this activity is destroyed.
		 */
		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (awmSet == true) {
				app.removeApplicationWideMessageHandler(TAG);
				awmSet = false;
			}
		}
	}
}
