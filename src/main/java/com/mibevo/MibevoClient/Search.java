package com.mibevo.MibevoClient;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The search field of a contact list, with its magnifier and clear icons. Tapping the magnifier
 * or typing enters search mode; the clear icon leaves it. The portal search starts once typing
 * pauses for SEARCH_DELAY ms; its results reach the screen through the app's search handler.
 */
public class Search {

	public interface SearchActionListener {
		/**
		 * True when the user enters search mode, false when the clear icon ends it.
		 */
		void searchStateChange(boolean searching);

		/**
		 * True when a search for new text has started (or the text was emptied); false when text
		 * restored with the activity is shown again, whose results the app already holds.
		 */
		void searchTextChanged(boolean textContentChanged);

		/**
		 * messageID is the string resource that tells why.
		 */
		void searchFailed(int messageID);

		/**
		 * The keyboard's action key was pressed on a search.
		 */
		void handleSearchActionsDialog();
	}

	// Search thread states, saved by the screens with their instance state
	private static final int SEARCH_NONE = 0;
	private static final int SEARCH_TYPING = 1;
	private static final int SEARCH_STARTED = 2;
	/** Set by a screen on resume: the search for the current text starts again. */
	private static final int SEARCH_WAITING = 3;
	private static final int SEARCH_DELAY = 500;

	public boolean stateSearching = false;

	private Activity activity;
	private ApplicationJni app;
	private SearchActionListener listener;
	private EditText searchField;
	private View magnifyIcon;
	private View clearIcon;
	private boolean mayBeSchedRoomInvite;
	private int searchThreadStatus = SEARCH_NONE;
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * restoring is true when the activity is recreated: its field gets the old text back after
	 * onCreate, so the field is watched only from then on. mayBeSchedRoomInvite lets a number
	 * starting with the portal prefix be taken as a scheduled room extension.
	 */
	public Search(Activity activity, SearchActionListener listener, int searchFieldId, int magnifyIconId,
			int clearIconId, boolean restoring, boolean mayBeSchedRoomInvite) {
		this.activity = activity;
		this.listener = listener;
		this.mayBeSchedRoomInvite = mayBeSchedRoomInvite;
		app = (ApplicationJni) activity.getApplication();
		searchField = (EditText) activity.findViewById(searchFieldId);
		magnifyIcon = activity.findViewById(magnifyIconId);
		clearIcon = activity.findViewById(clearIconId);

		if (magnifyIcon != null) {
			magnifyIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enterSearchMode();
					setSearchTextFocus(true);
				}
			});
		}
		if (clearIcon != null) {
			clearIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (searchField != null) {
						searchField.setText("");
					}
					if (stateSearching) {
						stateSearching = false;
						Search.this.listener.searchStateChange(false);
					}
					setSearchTextFocus(false);
				}
			});
		}
		if (searchField != null) {
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (stateSearching && getSearchText().length() > 0) {
						Search.this.listener.handleSearchActionsDialog();
					}
					dismissKeyboard();
					return true;
				}
			});
			if (restoring) {
				handler.post(attachRestored);
			} else {
				searchField.addTextChangedListener(watcher);
			}
		}
	}

	private Runnable attachRestored = new Runnable() {
		@Override
		public void run() {
			if (listener == null) {
				return;
			}
			searchField.addTextChangedListener(watcher);
			if (getSearchText().length() > 0) {
				listener.searchTextChanged(false);
			}
		}
	};

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			handler.removeCallbacks(startSearch);
			if (s.length() == 0) {
				searchThreadStatus = SEARCH_NONE;
				app.StopSearch();
				listener.searchTextChanged(true);
				return;
			}
			enterSearchMode();
			searchThreadStatus = SEARCH_TYPING;
			handler.postDelayed(startSearch, SEARCH_DELAY);
		}
	};

	/**
	 * Only a search started by typing tells the listener; a restarted one just brings results.
	 */
	private Runnable startSearch = new Runnable() {
		@Override
		public void run() {
			String text = getSearchText();
			if (text.length() == 0) {
				return;
			}
			boolean typed = (searchThreadStatus == SEARCH_TYPING);
			searchThreadStatus = SEARCH_STARTED;
			if (app.startSearch(text, mayBeSchedRoomInvite) == false) {
				// Only the scheduled room prefix was typed: there is nothing to look for.
				searchThreadStatus = SEARCH_NONE;
				listener.searchFailed(R.string.message_error_endpointnotfound);
			} else if (typed) {
				listener.searchTextChanged(true);
			}
		}
	};

	private void enterSearchMode() {
		if (!stateSearching) {
			stateSearching = true;
			listener.searchStateChange(true);
		}
	}

	public String getSearchText() {
		return (searchField == null) ? "" : searchField.getText().toString();
	}

	public int getSearchThreadStatus() {
		return searchThreadStatus;
	}

	/**
	 * 3 starts the search for the current text again, as after a pause stopped it.
	 */
	public void setSearchThreadStatus(int status) {
		searchThreadStatus = status;
		if (status == SEARCH_WAITING) {
			handler.removeCallbacks(startSearch);
			handler.post(startSearch);
		}
	}

	public void setSearchTextFocus(boolean focus) {
		if (searchField == null) {
			return;
		}
		if (focus) {
			searchField.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
		} else {
			searchField.clearFocus();
			dismissKeyboard();
		}
	}

	public void dismissKeyboard() {
		if (searchField != null && activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		}
	}

	/**
	 * Drops a search that is waiting for typing to pause.
	 */
	public void stopSearching() {
		handler.removeCallbacks(startSearch);
		handler.removeCallbacks(attachRestored);
		searchThreadStatus = SEARCH_NONE;
	}

	/**
	 * Lets go of the field, its icons, the listener and the activity.
	 */
	public void destroy() {
		stopSearching();
		if (searchField != null) {
			searchField.removeTextChangedListener(watcher);
			searchField.setOnEditorActionListener(null);
		}
		if (magnifyIcon != null) {
			magnifyIcon.setOnClickListener(null);
		}
		if (clearIcon != null) {
			clearIcon.setOnClickListener(null);
		}
		listener = null;
		activity = null;
	}
}
