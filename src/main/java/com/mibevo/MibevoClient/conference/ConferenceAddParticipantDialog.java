/*
 * A panel inside the hosting activity's layout for choosing conference invitees, either from the
 * contact list or from a directory search. show() wires the views, list listeners, invite and
 * close buttons and the Search helper. resume() then attaches the handler for the current mode and
 * loads the first result set. The two Handlers reload the shared entities array and adapter
 * whenever an UPDATE message arrives, and searchListener switches between contacts mode and search
 * mode. Pressing invite sends invitations, hands the selection back through InvitedListInterface,
 * then calls pause() and destroy(). destroy() nulls activity and searchContext, so later handler
 * messages are dropped.
 */
package com.mibevo.MibevoClient.conference;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.ApplicationJni.ActivityType;
import com.mibevo.MibevoClient.LongClickDialog;
import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.Search;
import com.mibevo.MibevoClient.Search.SearchActionListener;
import com.mibevo.MibevoClient.entities.EndlessPortalEntityAdapter;
import com.mibevo.MibevoClient.entities.EndlessPortalEntityAdapter.EntityInterface;
import com.mibevo.MibevoClient.entities.PortalEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Not a Dialog subclass. activity.showDialog reaches onCreateDialog and onPrepareDialog here only
 * if the hosting activity forwards those calls to this object.
 */
public class ConferenceAddParticipantDialog {

	private static String TAG = "ConferenceAddParticipantDialog";
	
	private Activity activity = null;
	private ApplicationJni app = null;
	
	EndlessPortalEntityAdapter adapter = null;
	Search searchContext = null;
	TextView statusText = null;
	ListView lv = null;
	
	PortalEntity roomEntity = null;
	/**
	 * Latest result array, indexed by list position through userSelected. It starts empty rather
	 * than null so that indexing and length reads never see null before the first load.
	 */
	PortalEntity[] entities = new PortalEntity[0];
	/**
	 * Position of the last clicked or long-clicked row. Both list listeners set it before the
	 * dialog callbacks read it.
	 */
	int userSelected = 0;		
	/**
	 * Set to true when the latest loaded result set has no entries, and cleared whenever a reload
	 * or new search begins.
	 */
	private boolean notFoundFlag = true;	

	InvitedListInterface returnInterface = null;
	
	//dialogs
	final int LONG_CLICK_DIALOG = 1;	
    private LongClickDialog lcDialog = null;

	private LinearLayout layout = null;
	private LinearLayout searchingDialog = null;
	private LinearLayout notFound = null;
	private Button inviteButton = null;
	private ImageView closeButton = null;

    //animations
    Animation fadeInAnim = null;
    Animation fadeOutAnim = null;	
    
    /**
     * The fade animations are loaded once here and reused by show() for the fade-in and by
     * destroy() for the fade-out.
     */
    public ConferenceAddParticipantDialog(Activity _activity, ApplicationJni _app, InvitedListInterface _returnInterface) {
    	this.activity = _activity;
    	this.app = _app;
    	this.returnInterface = _returnInterface;
        //incall view animations 
        fadeInAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadein);
        fadeOutAnim = AnimationUtils.loadAnimation(activity, R.anim.incall_gui_fadeout);
    }

    /*
     * Dialog management code
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Only LONG_CLICK_DIALOG gets a title, which is the display name of the entity at
        // userSelected.
        switch (id) {
            case LONG_CLICK_DIALOG:
                dialog.setTitle(entities[userSelected].getDisplayName());
                break;
    	}
    }
  
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case LONG_CLICK_DIALOG:
        	// The long-click listener calls removeDialog before showDialog, so this runs on every
        	// long click and builds the dialog around the row just pressed.
        	lcDialog = new LongClickDialog( activity, app, ActivityType.CONTACTS, entities[userSelected]); 
            return lcDialog.create();
        }
        return null;
    }

    
	/**
	 * create new adapter for the inflated view
	 */
	private void resetAdapter() {
		// Builds a fresh adapter with the same settings as show() and attaches it. This needs lv,
		// which show() assigns first.
		if (activity == null) return;
		adapter = new EndlessPortalEntityAdapter(activity, false, ActivityType.SEARCH, app );
		adapter.setDetailVisibility(false);
		adapter.setDividerVisibility(false);	
		adapter.setSelectedColor(activity.getResources().getColor( R.color.incall_addparticipant_list_background_selected));
		adapter.setEntityInterface(entityInterface);
		lv.setAdapter(adapter);   		
	} 	
		
	public void show() {		
	    Log.d(TAG, "show Begin");
	    
	    
	    // If the panel layout is missing, show() returns before any listener, adapter or Search is
	    // created, and those fields stay null.
	    layout = (LinearLayout) activity.findViewById(R.id.conference_addparticipant);
	    if (layout == null) {
	    	Log.e(TAG, "conference_addparticipant failed");
	    	return;
	    }
	    
	    LinearLayout backButton = (LinearLayout) activity.findViewById(R.id.addattendee_back_button);
	    if (backButton != null) {
	    	backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (returnInterface != null) {
						returnInterface.closeAddParticipantDialog(true);
					}
				}
	    	});
	    }
	    
		// The searching indicator stays visible until a non-null result set arrives through
		// resume() or one of the handlers.
		searchingDialog = (LinearLayout) activity.findViewById(R.id.addattendee_layout_searching);
		searchingDialog.setVisibility(View.VISIBLE);
		notFoundFlag = false;	 		
		statusText = (TextView) activity.findViewById(R.id.statusLine);
				
		adapter = new EndlessPortalEntityAdapter(activity, false, ActivityType.SEARCH, app );
		adapter.setDetailVisibility(false);
		adapter.setSelectedColor(activity.getResources().getColor( R.color.incall_addparticipant_list_background_selected));
		adapter.setDividerVisibility(false);	
		adapter.setEntityInterface(entityInterface);
		
		roomEntity = app.getConferenceEntity();
		lv = (ListView) activity.findViewById(R.id.List);
        // The overscroll methods are looked up by name at runtime. Passing null for both clears
        // the header and footer drawables. They are invoked only when both methods exist and the
        // overscroll_glow drawable resolves. Every reflection failure is ignored, leaving the
        // list's default look.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {        
            //clear the overscroll header and footer drawables when the methods exist
            Method m = null;
        	Method m2 = null;
        	try {
            	m = lv.getClass().getMethod("setOverscrollFooter", new Class[]{android.graphics.drawable.Drawable.class});
    			m2 = lv.getClass().getMethod("setOverscrollHeader", new Class[]{android.graphics.drawable.Drawable.class});
			} catch (NoSuchMethodException e) {
			}
        	if (m != null && m2 != null) {
        		if (activity.getResources().getDrawable(R.drawable.overscroll_glow) !=  null) {
	        	    try {
	        	    	m.invoke(lv, new Object[]{null});
	        	    	m2.invoke(lv, new Object[]{null});
	    			} catch (IllegalArgumentException e) {
	    			} catch (IllegalAccessException e) {
	    			} catch (InvocationTargetException e) {
	    			}
        		}
        	}
        }				
		lv.setAdapter(adapter);

		// Long click drops search focus and records the row. It removes the old dialog before
		// showing it, so onCreateDialog builds a new one for this entity.
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                searchContext.setSearchTextFocus(false);
				userSelected = position;
				activity.removeDialog(LONG_CLICK_DIALOG);
				activity.showDialog(LONG_CLICK_DIALOG);
				return true;
			}        	
        });
        
        // A click passes the row to adapter.setSelected only for an online member or a legacy
        // entry, the same rule as entityEnabled. Any other row only loses search focus.
        lv.setOnItemClickListener(new OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
                searchContext.setSearchTextFocus(false);
				userSelected = position;
        		PortalEntity portalEntity = entities[userSelected];
				if ((((portalEntity.getType() == PortalEntity.Type.MEMBER)
            					&& (portalEntity.getMemberStatus() == PortalEntity.MemberStatus.ONLINE))
            			|| ((portalEntity.getType() == PortalEntity.Type.LEGACY))
            				)){
            		if (adapter != null) {
            			adapter.setSelected(position);
    					updateInviteButton();
            		}

            	}
				if (portalEntity != null && roomEntity != null) {
            	}
            }
        });
        
        // A touch scroll or fling takes focus from the search field. Every scroll callback
        // rewrites the status line from the adapter's count.
        lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if ((scrollState == OnScrollListener.SCROLL_STATE_FLING) || (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) ) {
	                searchContext.setSearchTextFocus(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				setScreenStatus();				
			}

        	
        });
        
        inviteButton = (Button)activity.findViewById(R.id.invite_button);        
        if (inviteButton != null) {
	        inviteButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
	        		if (adapter != null) {
		        		PortalEntity[] splist = adapter.getSelected();
		        		if (splist != null &&  splist.length > 0) {
		        			
		        			// For two eligible selections named A and B, the toast reads "Sending
		        			// invitations to:\nA\nB\n".
		        			String selectedNames = "Sending invitations to:\n";
		                	for (int i=0; i < splist.length; i++ ) {
		                		PortalEntity spe = splist[i];
		                		// Only entries whose status is ONLINE and legacy entries are invited and
		                		// named in the toast. The full selection is still handed to setInvitedList.
		                		if (spe.getMemberStatus() == PortalEntity.MemberStatus.ONLINE
		                				|| spe.getType() == PortalEntity.Type.LEGACY) {
			                		app.InviteEntity(spe);
		                			selectedNames += spe.getDisplayName() + "\n";
		                		}
		                	}
		                	Toast.makeText( activity, selectedNames, Toast.LENGTH_LONG).show();
		                	if (returnInterface != null) {
		                		returnInterface.setInvitedList(splist);
		                	}
		        		}
		        		
	                }
	        		// The panel detaches its handler and tears itself down after every invite
	        		// press, even when nothing was selected.
	        		pause();
	        		destroy();
				}
	        	
	        });
	        // The button stays disabled until updateInviteButton sees at least one selection.
	        inviteButton.setEnabled(false);
        }
        
        closeButton = (ImageView)activity.findViewById(R.id.addattendee_cancel_button);        
        if (closeButton != null) {
        	closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (returnInterface != null) {
						// The back button passes true and this close button passes false, so the
						// receiver can tell which control closed the panel.
						returnInterface.closeAddParticipantDialog(false);
					}
				}
        		
        	});
        }
        EditText searchText = (EditText)activity.findViewById(R.id.searchField);
        if (searchText != null) {
        	// The field is cleared before the Search helper is attached, so each session starts
        	// with empty text.
        	searchText.setText("");
        }
		// Search is created last, after lv, adapter and statusText exist, because searchListener
		// uses all of them.
		searchContext = new Search(activity, searchListener, R.id.searchField, R.id.searchMagnifyIcon,
								   R.id.searchClearIcon, false, false);	                  
        
        layout.startAnimation(fadeInAnim);
        layout.setVisibility(View.VISIBLE);
        Log.d(TAG, "show End");
    }
	
	/**
	 * The caption comes from the adapter's selected count. For example, a count of 3 is formatted
	 * into the incall_addinvitee_button string, while 0 restores the empty caption and disables
	 * the button. It needs show() to have found inviteButton.
	 */
	private void updateInviteButton() {
		int selectCount = adapter.getSelectedCount();
		if (selectCount > 0) {
			String buttonCaption = String.format(activity.getString(R.string.incall_addinvitee_button), selectCount);
			inviteButton.setText(buttonCaption);
			inviteButton.setEnabled(true);
		} else {
			inviteButton.setText(R.string.incall_addinvitee_empty_button);
			inviteButton.setEnabled(false);
		}
	}
		
	/**
	 * With no list or status line, it hides what it can and returns.
	 */
	private void setScreenStatus() {
		
		if (lv == null || statusText == null) {
			if (statusText != null) {
				statusText.setVisibility(View.INVISIBLE);
			}
			return;
		}
		
		// It reads the adapter attached to the list rather than the field, so it reports on
		// whichever adapter resetAdapter last installed.
		final EndlessPortalEntityAdapter adapter = (EndlessPortalEntityAdapter)lv.getAdapter();
		if (adapter == null) return;
		final int maxRecCount = adapter.getMaxCount();
		
		String statusTemplate;
		// The header template follows the search state, and the adapter's getMaxCount value is
		// substituted into it.
		if (searchContext != null) {
			if (searchContext.stateSearching) {
				statusTemplate = activity.getString(R.string.contactlist_searchcontacts_header);
			} else {
				statusTemplate = activity.getString(R.string.contactlist_mycontacts_header);
			}
		} else
		{
			statusTemplate = activity.getString(R.string.contactlist_mycontacts_header);
		}
		String downloadTxt = String.format(statusTemplate, maxRecCount);
		statusText.setText(downloadTxt);
		statusText.setVisibility(View.VISIBLE);
	}
	 
	/**
	 * Hides the dialog, stops searching and releases the activity
	 */
	public void destroy() {
		Log.d(TAG, "destroy Begin");
		if (layout != null) {
			layout.startAnimation(fadeOutAnim);
			layout.setVisibility(View.GONE);		
		}
		// Stops the app-side search whatever the current mode, before the Search helper is
		// destroyed and released.
		app.StopSearch();
		if (searchContext != null) {
			searchContext.destroy();
			searchContext.stopSearching();
			searchContext = null;
		}
	    app.setJoinFailedHandler(null);
		// With activity null, both handlers drop any UPDATE that is still queued.
		activity = null;
		Log.d(TAG, "destroy End");
	}
	
	/**
	 * Detaches the active search or contacts handler
	 */
	protected void pause() {
		Log.d(TAG, "pause Begin");	
		// Only the handler for the current mode is cleared. In contacts mode, portal updates are
		// not stopped here.
		if (searchContext != null && searchContext.stateSearching) {
			app.setSearchHandler(null);
		} else {
			app.setContactsHandler(null);
		}
		Log.d(TAG, "pause End");
	} 
	
	/**
	 * Reattaches the handlers and reloads the current result list
	 */
	protected void resume() {
		Log.d(TAG, "resume Begin");	
		PortalEntity[] resultset = null;		
		// Search mode reattaches the search handler and detaches the contacts handler. With
		// non-empty text it passes 3 to setSearchThreadStatus before reading the current search
		// results.
		if (searchContext != null && searchContext.stateSearching) {
			 app.setSearchHandler(search_message_handler);
			 app.setContactsHandler(null);
			 if (searchContext.getSearchText().length() > 0) {
				 searchContext.setSearchThreadStatus(3);
			 }
			 resultset = app.GetSearch();
		} else {
			 // start the contact list refresh
			app.setSearchHandler(null);
			// Contacts mode attaches its handler, starts portal updates and reads the contacts
			// already held by the app.
			app.setContactsHandler(contacts_message_handler);
			app.StartPortalUpdates();
			resultset = app.GetContacts();
		}

		if (notFound != null) notFound.setVisibility(View.INVISIBLE);
		notFoundFlag = false;
		// A null result leaves the previous list, flags and searching indicator as they were.
		if (resultset != null) {
			entities = resultset;
			searchingDialog.setVisibility(View.INVISIBLE);	
			if (entities.length == 0) {
				notFoundFlag = true;
			} else {
				notFoundFlag = false;
			}
			// Every list replacement in this class sits between saveSelected and mergeSelected.
			adapter.saveSelected();
			
			if (searchContext != null && searchContext.stateSearching) {
				adapter.setPortalMaxCacheRecs(app.getSearchMaxCacheRecs());
				adapter.setPortalRecCount( app.getSearchNumPortalRecords());
				// Search results are a window of the portal records. The app supplies the start
				// and end indices, the total record count and the cache size.
				adapter.setPortalEntityList(entities, app.getSearchStartIndex(), app.getSearchEndIndex());
			} else {
				adapter.setPortalRecCount(entities.length);
				// Contacts cover the whole array. For example, 5 entries give the range 0 to 4,
				// and an empty list gives 0 to -1.
				adapter.setPortalEntityList(entities, 0, entities.length-1);
			}
			adapter.mergeSelected();
			updateInviteButton();
		}
		
		lv.requestFocus();
		Log.d(TAG, "resume End");
	} 
	
	
	/**
	 * Reloads contacts when a message with what == UPDATE arrives. It ignores messages after
	 * destroy() and while searching, so a message still queued from contacts mode cannot overwrite
	 * search results.
	 */
	final Handler contacts_message_handler = new Handler() {
        // Dropping a message when searchContext or activity is null covers updates that arrive
        // after destroy().
        public void handleMessage(Message message) {
        	
    		if (message.what == MessageIDs.UPDATE) {
				if (searchContext == null) {
					Log.e(TAG, "contacts_message_handler: searchContext == NULL!");
					return;
				}
				
				if (activity == null) {
					Log.e(TAG, "contacts_message_handler: activity == NULL!");
					return;
				}
    			
	            if (searchContext != null && searchContext.stateSearching) return;
	            
	    		adapter.saveSelected();
	    		// The adapter is invalidated before the new array is read, so the list stops
	    		// drawing the old entries during the swap.
	    		adapter.notifyDataSetInvalidated();
	    		
				entities = app.GetContacts();
	            Log.d(TAG, "contacts_message_handler: rec count = " + entities.length);
        		searchingDialog.setVisibility(View.INVISIBLE);	
        		if (entities.length == 0) {
        			notFoundFlag = true;
        		} else {
        			notFoundFlag = false;
        		}
				
        		adapter.setPortalRecCount(entities.length);
        		adapter.setPortalEntityList(entities, 0, entities.length-1);
				adapter.mergeSelected();				
				// The status line is refreshed here because no scroll event follows a background
				// update.
				setScreenStatus();
    		}
    	}
    };	
    	
	/**
	 * Reloads search results when a message with what == UPDATE arrives. It ignores messages after
	 * destroy() and when not searching.
	 */
	final Handler search_message_handler = new Handler() {
        public void handleMessage(Message message) {
    		if (message.what == MessageIDs.UPDATE) {
				if (searchContext == null) {
					Log.e(TAG, "search_message_handler: searchContext == NULL!");
					return;
				}
				
				if (activity == null) {
					Log.e(TAG, "search_message_handler: activity == NULL!");
					return;
				}
        		    		
	            // A search update that arrives after the user has returned to contacts mode is
	            // ignored, so it cannot replace the contact list.
	            if (searchContext != null && !searchContext.stateSearching) return;
	            
	    		adapter.saveSelected();
	    		adapter.notifyDataSetInvalidated();
	    		
				entities = app.GetSearch();
				Log.d(TAG, "search_message_handler: rec count = " + entities.length);		
            	
        		searchingDialog.setVisibility(View.INVISIBLE);	
        		if (entities.length == 0) {
        			notFoundFlag = true;
        		} else {
        			notFoundFlag = false;
        		}
        		
				// The end-of-list action is switched off again on each fresh page of results.
				adapter.setEndOfListAction(false);
        		adapter.setPortalMaxCacheRecs(app.getSearchMaxCacheRecs());
        		adapter.setPortalRecCount(app.getSearchNumPortalRecords());
				adapter.setPortalEntityList(entities, app.getSearchStartIndex(), app.getSearchEndIndex());
				adapter.mergeSelected();		
				setScreenStatus();				
    		}
    	}
    };	
    
    EntityInterface entityInterface = new EntityInterface() {

		@Override
		public boolean entityEnabled(PortalEntity entity) {
			// This rule, an online member or a legacy entry, matches the click listener. Any other
			// entity is reported as not enabled.
			boolean bEnabled = (
					((entity.getType() == PortalEntity.Type.MEMBER) && (entity.getMemberStatus() == PortalEntity.MemberStatus.ONLINE))
					|| (entity.getType() == PortalEntity.Type.LEGACY)  
					);
        	return bEnabled;
		}
    	
    };
    
    Search.SearchActionListener searchListener = new SearchActionListener() {

		@Override
		public void searchTextChanged( boolean textContentChanged) {

		    	// Only non-empty search text rebuilds the list. Clearing the text just shows the
		    	// status line again.
		    	if (searchContext != null && searchContext.getSearchText().length() > 0) {
		    						    		
			    	statusText.setVisibility(View.INVISIBLE);
			    	if (notFound != null) notFound.setVisibility(View.INVISIBLE);
					notFoundFlag = false;
		    	    int index = -1;
		    	    
					// When textContentChanged is false, the same query is being refreshed. The
					// search handler is detached during the rebuild and the first visible row is
					// saved, then restored with setSelection. New text starts the list at the top.
					if (!textContentChanged) {		    		
						//stop search result updates while the list is rebuilt
						app.setSearchHandler(null);
						index = lv.getFirstVisiblePosition();
					}
					entities = app.GetSearch(); 			
					// A new adapter is built for each query. saveSelected runs on that new
					// adapter, not on the one it replaces.
					resetAdapter();
					adapter.saveSelected();
					adapter.notifyDataSetInvalidated();
		    		adapter.setEndOfListText( searchContext.getSearchText() );
		    		adapter.setEndOfListAction(false);

		    		adapter.setPortalMaxCacheRecs(app.getSearchMaxCacheRecs());
		    		adapter.setPortalRecCount(app.getSearchNumPortalRecords());
					adapter.setPortalEntityList(entities, app.getSearchStartIndex(), app.getSearchEndIndex());
					adapter.mergeSelected();	
					updateInviteButton();

	            	// The search handler is reattached only after the list has been rebuilt. The
	            	// indicator shown next is hidden by the following search update.
	            	app.setSearchHandler(search_message_handler);
	    			searchingDialog.setVisibility(View.VISIBLE);
					lv.invalidate();
					lv.requestLayout();
					lv.forceLayout();
					if (index != -1) {
						lv.setSelection(index);
					}

		    	} else {
		    		statusText.setVisibility(View.VISIBLE);
		    	}				
						
		}

		@Override
		public void searchStateChange( boolean searching) {
			// Entering search detaches the contacts handler and stops portal updates before
			// clearing the search, so contact updates cannot land in search mode.
			if (searching) {
				//turn off updates from portal service
				app.setContactsHandler(null);
				app.StopPortalUpdates();
				app.ClearSearch();
				app.setSearchHandler(search_message_handler);
	
			} else {
				// Leaving search reverses that order. It stops the search, restarts portal updates
				// and loads contacts, and attaches the contacts handler only after the list has
				// been rebuilt.
				app.setSearchHandler(null);
				app.StopSearch();
				app.StartPortalUpdates();
				entities = app.GetContacts(); 			
				adapter.saveSelected();
	    		adapter.setEndOfListAction(false);
				adapter.setPortalRecCount(entities.length);
				adapter.setPortalEntityList(entities, 0, entities.length-1);
				adapter.mergeSelected();				
				updateInviteButton();
				app.setContactsHandler(contacts_message_handler);
	    		searchingDialog.setVisibility(View.INVISIBLE);		
	    		if (notFound != null) notFound.setVisibility(View.INVISIBLE);
				notFoundFlag = false;

			    statusText.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void searchFailed(int errorType) {
		}

		@Override
		public void handleSearchActionsDialog() {
		}
		 
    };
    
	/**
	 * setInvitedList receives the full selection, including entries the invite loop skipped.
	 * closeAddParticipantDialog gets true from the back button and false from the close icon.
	 */
	interface InvitedListInterface {
		void setInvitedList(PortalEntity [] invitedList);
		void closeAddParticipantDialog(boolean fromBackButton) ;		
	}
		
}
