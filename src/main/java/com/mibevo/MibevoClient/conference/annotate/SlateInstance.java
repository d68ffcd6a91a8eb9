/*
 * Runs the annotation slate of a conference screen: it builds the message handler, progress
 * dialog, toolbar and watch fragments and the shares list, then moves the application's slate
 * state between watch requested, watch, sharing and application start. Watching goes
 * confStopWatch, then confStartWatch, which shows a progress dialog and arms a timeout task, and
 * the first accepted frame in confFrameReceived cancels both. Share events from the handler feed
 * confShareAdded and confShareRemoved, which pick the latest foreign share from the LIFO. The
 * constructor must be followed by onCreate before any other call, and doDestroy ends use of the
 * instance.
 */
package com.mibevo.MibevoClient.conference.annotate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.services.drive.Drive;
import com.mibevo.MibevoClient.ApplicationJni;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.conference.annotate.tools.FilesManager;
import com.mibevo.MibevoClient.conference.annotate.tools.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SlateInstance {
    Conference _conferenceActivity;
	
	public MibevoHandler _msgHandler;
	ApplicationJni _vshareApp;
	String _myParticipantId;
	ToolbarFragment _fragmentTbar;
	WatchFragment _fragmentWatch;	
	SharesList _sharesList;
	RelativeLayout _thisLayout;
	RelativeLayout _toolbarButtonLayout;		
	ImageButton _btnPullbarButton;			
	ProgressDialog _progressDialog;

	public Drive client;
	int _pincodeRetries = 0;
		
    boolean _logoVisible = true;
	final static int PROGRESS_DIALOG_LOAD_SHARE = 1;
	/**
	 * Passed to timerStopProgressDialog as the sleep in milliseconds, so 40 * 1000 = 40000 ms
	 * elapse before a stalled watch is abandoned.
	 */
	private static final int PROGRESS_LOAD_WATCH_TIMEOUT = 40*1000; // 40 seconds 
	boolean _isInitializeClient = true;
	/**
	 * Set only after StartWatch returns, and cleared by confStopWatch; any frame whose pID differs
	 * from it is dropped, so while it is null every frame is dropped.
	 */
	String _currentWatchParticipantId = null;

	/**
	 * At most one timeout task is kept; each timerStopProgressDialog call cancels the previous one
	 * before replacing it.
	 */
	AsyncTask<Void, Void, Void> _timer;
	
    /**
     * Size of the last displayed frame; a new bitmap is allocated only when an incoming frame
     * differs from it.
     */
    int _lastBitmapWidth;
    int _lastBitmapHeight;
    Bitmap _watchBitmap;
    
    private static final String TAG = "SlateInstance";  
	boolean logoVisible = true;   
	
    boolean isFirstCheckKeyDown = false;
    
    boolean isPinForm = false;
	LinearLayout _listLayout;
	
	NotifyUser _notifyUser;
	
	public SlateInstance(Conference screenActivity) {
		_conferenceActivity = screenActivity;
	}	
	
	View activityRootView;
	ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	StringBuffer message;
	
	/** Initializes logging, the slate UI and the shares list. */
	public void onCreate() {
		
		// Init logging
    	logInit();	
    	// Order matters: setConferenceAppUI reads _progressDialog, so the dialog is built first,
    	// and the handler is registered and share events enabled last, after _sharesList and the
    	// fragments exist, since the share event methods dereference both.
    	logHeap();	    	
    	
   		FilesManager.createSharesFolder();	/** Create folder for the shares  */
    		
   		_notifyUser = new NotifyUser();
    	
		_vshareApp = (ApplicationJni)_conferenceActivity.getApplication();
		_msgHandler = new MibevoHandler(_conferenceActivity, _vshareApp);
				
        _progressDialog = new ProgressDialog(_conferenceActivity);
        // The dialog cannot be dismissed by the user; onBackPressed cancels it explicitly instead.
        _progressDialog.setCancelable(false); 
        _progressDialog.setIndeterminate(true);
        
        setConferenceAppUI();
        
        _myParticipantId = _vshareApp.GetMyPID();
		_sharesList = new SharesList(_vshareApp, _msgHandler);
		_vshareApp.setSlateHandler(_msgHandler);
		_vshareApp.EnableShareEvents();
	}
	
	/**
	 * Makes showShare act only on its first call for this instance.
	 */
	private boolean firstRun = true;
	
	public void showShare() {		
		if (firstRun == false) {
			return;
		}
		firstRun  = false;
		// Start watching the latest share from the LIFO unless we are sharing ourselves
		String uri = _sharesList.getLIFO();
		// The latest foreign share is watched only when this client is not sharing, because
		// confStartWatch refuses to show a watch in sharing mode.
		if ((uri != null) && (_vshareApp.getConfSlateState() != ApplicationJni.CONF_STATE_SHARING)) { 
			// Stopping first ends any watch in progress; confStopWatch does nothing unless a watch
			// is active or requested.
			confStopWatch(); 
			confStartWatch(uri);
		}
	}
	
	public void showGooglePlayServicesAvailabilityErrorDialog(
			final int connectionStatusCode) {
		Log.i("@@@@", "showGooglePlayServicesAvailabilityErrorDialog");
		// Posted to the UI thread so callers on other threads can request the dialog.
		_conferenceActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						connectionStatusCode, _conferenceActivity, REQUEST_GOOGLE_PLAY_SERVICES);
				dialog.show();
			}
		});
	}
	
    /**
     * Request code handed to the Play Services error dialog; REQUEST_AUTHORIZATION below is a
     * separate code.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 2;	
	
    public static final int REQUEST_AUTHORIZATION = 3;   	
    
	/**
	 *  Replace the annotation placeholder view with the slate layout
	 */

	public void addAnnotateView() {
		View oldRemoteViews = _conferenceActivity.findViewById(R.id.annotation_layout);
		ViewGroup parent = (ViewGroup) oldRemoteViews.getParent();
	    // The slate layout is inserted at the removed view's index so it keeps the same position
	    // among its siblings.
	    int index = parent.indexOfChild(oldRemoteViews);
	    parent.removeView(oldRemoteViews);
	    View newRemoteViews = _conferenceActivity.getLayoutInflater().inflate(R.layout.conference_slate, null);
	    parent.addView(newRemoteViews, index);				
	}
		
    /**
     * Wires the toolbar fragment to the watch fragment, the popup list, the tooltip views and the
     * pull bar; the pull toolbar starts hidden.
     */
    public void setConferenceAppUI() {
        if ((_progressDialog != null) && (_progressDialog.isShowing())) {
        	_progressDialog.dismiss();
        }
        _fragmentWatch = (WatchFragment)_conferenceActivity.getFragmentManager().findFragmentById(R.id.watchFragment);
		_fragmentTbar = (ToolbarFragment)_conferenceActivity.getFragmentManager().findFragmentById(R.id.toolbarFragment);
		_fragmentTbar.setFragmentWatch(_fragmentWatch);					
    
		RelativeLayout tooltipLayout = (RelativeLayout)_conferenceActivity.findViewById(R.id.toastBottomTooltip);
		TextView messageText = (TextView)_conferenceActivity.findViewById(R.id.toastMessage);	

		_listLayout = (LinearLayout) _conferenceActivity.findViewById(R.id.annotate_list_layout);

		_fragmentTbar.getPopupList().init(_fragmentTbar, _listLayout);
		
		_fragmentTbar.setTooltip(tooltipLayout, messageText);
		
        // Init pullbar up down items
    	_toolbarButtonLayout = (RelativeLayout)_conferenceActivity.findViewById(R.id.pullToolbar);
    	_btnPullbarButton = (ImageButton)_conferenceActivity.findViewById(R.id.pullToolbarButton);        	
    	_fragmentTbar.setPullBarUpDownItems(_toolbarButtonLayout, _btnPullbarButton);	
    	_toolbarButtonLayout.setVisibility(View.GONE);           
	}
 
	public void onBackPressed() {
        // If progressDialog is active dismiss it
        if ((_progressDialog != null) && (_progressDialog.isShowing())) {
        	// Cancel rather than dismiss, so any cancel listener on the dialog also fires.
        	_progressDialog.cancel();
        }
	}
	
	private boolean destroyCalled = false;
	
	/**
	 * Runs its body at most once per instance, guarded by destroyCalled.
	 */
	public void doDestroy() {
		if (destroyCalled) {
			return;
		}
		
		_vshareApp.setSlateHandler(null);
		
		if (_fragmentWatch != null) {
			_fragmentWatch.destroyAnnotation();
		}
		
		if (_timer != null) {
			// cancel(true) interrupts the sleeping task, and a cancelled AsyncTask does not run
			// onPostExecute, so no late toast or state change follows destruction.
			_timer.cancel(true);
			_timer = null;
		}
		
		if (_progressDialog != null) {			
        	// If progressDialog is active dismiss it
            if (_progressDialog.isShowing()) {
            	_progressDialog.dismiss();            	
            }
            _progressDialog = null;
		}
		
		destroyCalled = true;
	}

	
	/**
	 * frame is expected to be a byte array of ARGB_8888 pixels, four bytes each; a 640 x 480 frame
	 * needs 640 * 480 * 4 = 1228800 bytes, and a shorter buffer makes copyPixelsFromBuffer throw,
	 * which the outer catch swallows.
	 */
	@SuppressWarnings("deprecation")
	public void confFrameReceived(int width, int height, String pID, Object frame) {
      if (!pID.equals(_currentWatchParticipantId)) {
    	  return;
      }
      int slateState = _vshareApp.getConfSlateState();
      if ((slateState != ApplicationJni.CONF_STATE_WATCH) && (slateState != ApplicationJni.CONF_STATE_WATCH_REQUESTED)) {
    	  return;
      }
      // A frame arriving in WATCH_REQUESTED is the first of this watch: the timeout task and the
      // loading dialog are no longer needed.
      if (slateState != ApplicationJni.CONF_STATE_WATCH) { // First interaction  
    	  if (_timer != null) {
          	_timer.cancel(true);
          }
          if (_progressDialog.isShowing()) { 
          	_progressDialog.dismiss();
          }
      }
      // From here on the timeout task sees WATCH, not WATCH_REQUESTED, so it leaves the dialog and
      // state alone.
      _vshareApp.setConfSlateState(ApplicationJni.CONF_STATE_WATCH); 
      if (_fragmentTbar.getToolbarControl() != 0) {
    	  _fragmentTbar.setToolbarControl(0);
      }
      		  		  				     
	  try {
		  
		  byte[] bitmap = (byte[])frame;		  
		  // After confStartWatch sets _lastBitmapWidth to -1, the first frame never matches and
		  // always allocates a bitmap.
		  if ((width != _lastBitmapWidth) || (height != _lastBitmapHeight)) {
			  // If allocation throws an Exception, _watchBitmap keeps its previous value;
			  // OutOfMemoryError is not an Exception and reaches the outer catch instead.
			  try { // Protection: the bitmap allocation may fail
				  _watchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);															
				  Logger.logToFile("watch frame size: " + width + " x " + height);
			  } catch (Exception ex) {				  
			  }			  			  	
		  }
		 		  
		  _watchBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bitmap));		
		  _fragmentWatch.setWatchImageView(_watchBitmap);	
		  		  
		  // Stored only after the frame is shown, so a failed frame leaves the old size and the
		  // next frame tries allocation again.
		  _lastBitmapWidth = width;
		  _lastBitmapHeight = height;		  
	  } catch (OutOfMemoryError oom) {
	  } catch (Exception excption) {
 	  }
	}
	
	/**
	 * Same gating as confFrameReceived, but the caller supplies a ready Bitmap, which is shown as
	 * is with no pixel copy or size check.
	 */
	public void NEWconfFrameReceived(int width, int height, String pID, Bitmap watchBitmap) {
	      Log.d(TAG, "confFrameReceived: got frame");		
	      if (!pID.equals(_currentWatchParticipantId)) {
	    	  Log.d(TAG, "confFrameReceived: pID does not equal current watch");
	    	  return;
	      }
	      int slateState = _vshareApp.getConfSlateState();
	      if ((slateState != ApplicationJni.CONF_STATE_WATCH) && (slateState != ApplicationJni.CONF_STATE_WATCH_REQUESTED)) {
	    	  Log.d(TAG, "confFrameReceived: confstate not correct");
	    	  return;
	      }
	      if (slateState != ApplicationJni.CONF_STATE_WATCH) { // First interaction 
	    	  if (_timer != null) {
	          	_timer.cancel(true);
	          }
	          if (_progressDialog.isShowing()) { 
	          	_progressDialog.dismiss();
	          }
	      }
	      _vshareApp.setConfSlateState(ApplicationJni.CONF_STATE_WATCH); 
	      if (_fragmentTbar.getToolbarControl() != 0) {
	    	  _fragmentTbar.setToolbarControl(0);
	      }

		  _watchBitmap = watchBitmap;		  
		  
		  _fragmentWatch.setWatchImageView(_watchBitmap);	
		  
		  _lastBitmapWidth = width;
		  _lastBitmapHeight = height;		  
}
	
	/**
	 * Same as confFrameReceived, with debug logging on each exit and without the separate
	 * OutOfMemoryError catch.
	 */
	public void OLDconfFrameReceived(int width, int height, String pID, Object frame) {
      Log.d(TAG, "confFrameReceived: got frame");		
      if (!pID.equals(_currentWatchParticipantId)) {
    	  Log.d(TAG, "confFrameReceived: pID does not equal current watch");
    	  return;
      }
      int slateState = _vshareApp.getConfSlateState();
      if ((slateState != ApplicationJni.CONF_STATE_WATCH) && (slateState != ApplicationJni.CONF_STATE_WATCH_REQUESTED)) {
    	  Log.d(TAG, "confFrameReceived: confstate not correct");
    	  return;
      }
      if (slateState != ApplicationJni.CONF_STATE_WATCH) { // First interaction 
    	  if (_timer != null) {
          	_timer.cancel(true);
          }
          if (_progressDialog.isShowing()) { 
          	_progressDialog.dismiss();
          }
      }
      _vshareApp.setConfSlateState(ApplicationJni.CONF_STATE_WATCH); 
      if (_fragmentTbar.getToolbarControl() != 0) {
    	  _fragmentTbar.setToolbarControl(0);
      }
      		  		  				     
	  try {
		  
		  byte[] bitmap = (byte[])frame;		  
		  if ((width != _lastBitmapWidth) || (height != _lastBitmapHeight)) {
			  try { // Protection: the bitmap allocation may fail
				  _watchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);															
				  Logger.logToFile("watch frame size: " + width + " x " + height);
			  } catch (Exception ex) {
				  Log.d(TAG, "confFrameReceived: exception 1");
			  }			  			  	
		  }
		 		  
		  _watchBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bitmap));		
		  _fragmentWatch.setWatchImageView(_watchBitmap);	
		  		  
		  _lastBitmapWidth = width;
		  _lastBitmapHeight = height;		  
	  } catch (Exception excption) {
		  Log.d(TAG, "confFrameReceived: exception 2");
 	  }
	}	
	/**
	 *  Handler for watch returned form pull down list
	 */ 
	public void confStartWatchByPosition(int position) {		
		// position indexes _sharesList as last refreshed and must be below size(); an empty list
		// returns early.
		if (_sharesList.size() == 0) {
			return;
		}
		
        String id = this._sharesList.getUriByPosition(position);
        confStopWatch();
        confStartWatch(id);
        
        _fragmentTbar.getPopupList().setActiveWatchPosition(position);
	}
    
	/**
	 * A null id or sharing mode leaves everything unchanged, including the dialog and the timer.
	 */
	public void confStartWatch(String id) {
		if (id == null) {
			return;
		}
		
        if (this._vshareApp.getConfSlateState() == ApplicationJni.CONF_STATE_SHARING) {
        	return; // we don't display watch in the share mode
        }
        
        // Set before anything else so the first frame is recognised and the timeout task knows
        // loading is still pending.
        this._vshareApp.setConfSlateState(ApplicationJni.CONF_STATE_WATCH_REQUESTED); // Before watch starting
        if (_fragmentWatch != null) {
        	_fragmentWatch.clearWatchBitmap();
        }
    	_progressDialog.show();
    	// The dialog is shown before its content view is set, and txtSharename is looked up in
    	// that content view below.
    	_progressDialog.setContentView(R.layout.conference_annotate_progress_load);
    	
    	timerStopProgressDialog(PROGRESS_DIALOG_LOAD_SHARE, PROGRESS_LOAD_WATCH_TIMEOUT); 
    	
        TextView txtSharename = (TextView) _progressDialog.findViewById(R.id.txtSharename);
        // getShareName refreshes the list from the server, so getSharePosition below searches the
        // fresh list.
        String shareName = _sharesList.getShareName(id);

        int position = _sharesList.getSharePosition(id);
		if (position != -1) {
			_fragmentTbar.getPopupList().setActiveWatchPosition(position);
		}
		
        txtSharename.setText(shareName);   
        
        // Any negative width forces a fresh bitmap for the new watch's first frame.
        _lastBitmapWidth = -1;
        _lastBitmapWidth = -1;

        try {
        	Logger.logToFile("----------> Start Watch");
        	// If StartWatch throws, the id is not recorded and the state stays WATCH_REQUESTED, so
        	// the timeout task closes the dialog and shows the load error.
        	this._vshareApp.StartWatch(id);
    		_currentWatchParticipantId = id;
    		_fragmentWatch.setShareView(true);
    	} catch (Exception e) {
    	}
	}
	public void confStopWatch() {
		// An active watch (state 2) or one waiting for its first frame (state 3) is stopped; in any
		// other state nothing changes, including the watched id.
		int slateState = this._vshareApp.getConfSlateState();
		if ((slateState != ApplicationJni.CONF_STATE_WATCH) && (slateState != ApplicationJni.CONF_STATE_WATCH_REQUESTED)) {
			return;
		}
        try {
        	Logger.logToFile("----------> Stop Watch");
		if (_currentWatchParticipantId != null) {
			this._vshareApp.StopWatch(_currentWatchParticipantId);
		}
		// Toolbar control 2 here, while an accepted frame resets it to 0.
		_fragmentTbar.setToolbarControl(2);
		this._vshareApp.setConfSlateState(ApplicationJni.CONF_STATE_APPLICATION_START);
		// The timer closes the dialog only in state 3, so a watch stopped while loading closes it here.
		if ((_progressDialog != null) && (_progressDialog.isShowing())) {
			_progressDialog.dismiss();
		}
		// Cleared on both paths so late frames from the stopped participant are dropped.
		_currentWatchParticipantId = null;
        } catch(Exception e) {
        	_currentWatchParticipantId = null;
        }
	}
	
	/**
	 * Popup list 1 is the files list, 2 the shares list and 4 the directories list.
	 */
	public void hideFilesList() {
        if (_fragmentTbar.getPopupList().getActiveList() == 1) {
        	_fragmentTbar.getPopupList().deactivate();	
        }	
	}
	
	/**
	 * Works as a toggle: a second call while the files list is open only closes it.
	 */
	public void showFilesList() {
		_notifyUser.cancelToast();
        if (_fragmentTbar.getPopupList().getActiveList() == 2) { // Hide shares list
        	_fragmentTbar.getPopupList().deactivate();	
        }	
        if (_fragmentTbar.getPopupList().getActiveList() == 1) { // Hide files list
        	_fragmentTbar.getPopupList().deactivate();
        	return;
        }
        _fragmentTbar.getPopupList().openFirstPopupList();	        
	}
	
	public void hideDirectoriesList() {
		if (_fragmentTbar.getPopupList().getActiveList() == 4) {				
    		_fragmentTbar.getPopupList().deactivate(); 
    	}	 
	}
	/**
	 * Toggle like showFilesList; an open shares or files list is closed first so only the
	 * directories list can be active.
	 */
	public void showDirectoriesList() {	
		_notifyUser.cancelToast();
    	if (_fragmentTbar.getPopupList().getActiveList() == 2) { // Hide shares list
    		_fragmentTbar.getPopupList().deactivate();	
    	} else if (_fragmentTbar.getPopupList().getActiveList() == 1) {
    		_fragmentTbar.getPopupList().deactivate(); 
		}        
    	if (_fragmentTbar.getPopupList().getActiveList() == 4) {				
    		_fragmentTbar.getPopupList().deactivate(); // Hide folders list
    		return;    		
    	}	 

		_fragmentTbar.getPopupList().openGetSaveLocationPopupList();
	}
	public void hideSharesList() {
        if (_fragmentTbar.getPopupList().getActiveList() == 2) {
        	_fragmentTbar.getPopupList().deactivate();	
        }	
	}

	/**
	 * Toggle for the shares list. Clearing the active position when not watching keeps any row
	 * from being highlighted, and the new action stops sharing or watching, then switches the
	 * watch fragment to the whiteboard.
	 */
	public void showSharesList() {	
		_notifyUser.cancelToast();
		_conferenceActivity.setAnnotateEmailVisibility(false);
		_conferenceActivity.setActionIcons();
		
        if (_fragmentTbar.getPopupList().getActiveList() == 1) {
        	_fragmentTbar.getPopupList().deactivate();
		}                		                    	                 	 
		if (_fragmentTbar.getPopupList().getActiveList() == 2) { // Hide shares list
			_fragmentTbar.getPopupList().deactivate();	
			return;
		}
		if (this._vshareApp.getConfSlateState() != ApplicationJni.CONF_STATE_WATCH) {
			this._fragmentTbar.getPopupList().setActiveWatchPosition(-1);
		}
		_fragmentTbar.getPopupList().activate(2, this._conferenceActivity.confGetShareNamesList());		
		View.OnClickListener onClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if (_vshareApp.getConfSlateState() == ApplicationJni.CONF_STATE_SHARING) {
	            	_fragmentTbar.stopSharing(false, -1);
	            }
	            if (_vshareApp.getConfSlateState() == ApplicationJni.CONF_STATE_WATCH) {
	            	_conferenceActivity.confStopWatch();
	            }
	            _fragmentWatch.setWhiteBoard();
	            _fragmentTbar._whiteboardMode = true;
	            _fragmentTbar.setToolbarControl(0);
	            _fragmentTbar.getPopupList().deactivate();
	        }
	    };
	    _fragmentTbar.getPopupList().setActionConfNewCallback(onClickListener);
		
	}
		
	/**
	 * Waits for the timeout, then closes the progress dialog and notifies the user
	 * if the watch has not started yet
	 */
	public void timerStopProgressDialog(final int mode, final long timeout) {
		if (_timer != null) {
			_timer.cancel(true);
		}
		
		_timer = new AsyncTask<Void, Void, Void>() {				
	        @Override
	        protected Void doInBackground(Void... none) {
	        	try {
	                // An interrupt from cancel(true) ends the sleep early; the task is then
	                // cancelled, so onPostExecute is skipped.
	                Thread.sleep(timeout);
	            } catch(InterruptedException e) {
	            }
	            return null;
	        }
	 
	        @Override
	        protected void onPostExecute(Void none) {
	    		if (mode == PROGRESS_DIALOG_LOAD_SHARE) {				
	    			if (_vshareApp.getConfSlateState() == ApplicationJni.CONF_STATE_WATCH_REQUESTED) {
	    	            if ((_progressDialog != null) && (_progressDialog.isShowing())) {
	    	                _progressDialog.dismiss();	
	    	            }
	    	          _vshareApp.setConfSlateState(ApplicationJni.CONF_STATE_APPLICATION_START);
	    	              	          
	    	          NotifyUser.toast(NotifyUser.TOAST_TOP_RECT, _conferenceActivity, _conferenceActivity.getResources().getString(R.string.progress_err_load_share));	     	          
	    	        }
	    		}		    		
	        }
	    };
	     
	    _timer.execute();
	}


	public ArrayList<String> confGetShareNamesList() {
		if (_vshareApp.getConfSlateState() == ApplicationJni.CONF_STATE_SHARING) {
			// The position comes from the list as last refreshed, before getNamesList refreshes it
			// below.
			int position = _sharesList.getSharePosition(_myParticipantId);
			if (position != -1) {
				_fragmentTbar.getPopupList().setActiveWatchPosition(position);
			}
		}
        // getNamesList refreshes from the server, so size() logged next matches the returned
        // names.
        ArrayList<String> listSharesNames = _sharesList.getNamesList();

        	Logger.logToFile("Shares List items number: " + _sharesList.size());
        	return listSharesNames;
	}

	public String confGetMyPID() {
		return _myParticipantId;
	}
			
	public void confStartShare() {
		Logger.logToFile("----------> Start Share");
		// The state is set before StartShare, so confStartWatch already refuses watches while
		// sharing starts.
		this._vshareApp.setConfSlateState(ApplicationJni.CONF_STATE_SHARING);
		this._vshareApp.StartShare();
		NotifyUser.toast(NotifyUser.TOAST_TOP_RECT, _conferenceActivity,  
				_conferenceActivity.getResources().getString(R.string.start_sharing_notice));
	}
	
	@SuppressLint("NewApi") 
	public void confSendFrame(Bitmap bitmap) {
      try {
	      byte[] _frame = null;
          if (bitmap != null){
			 // getByteCount is width times height times bytes per pixel, e.g. 1280 x 720 ARGB_8888
			 // gives 3686400 bytes; a null bitmap sends nothing.
			 _frame = new byte[bitmap.getByteCount()];
			 bitmap.copyPixelsToBuffer(ByteBuffer.wrap(_frame));
		     this._vshareApp.SendShareFrame(_frame, bitmap.getWidth(), bitmap.getHeight());
		 }
      } catch(Exception ex) {
    	  
      }
	}

	public void confStopShare() {
		Logger.logToFile("----------> Stop Share");
		this._vshareApp.setConfSlateState(ApplicationJni.CONF_STATE_APPLICATION_START);
		this._vshareApp.StopShare();
	}
	
	public int confGetSharesNum() {
		return _sharesList.size();
	}	
	
	// Event methods (How to react to "conf_event" from _msgHandler) 
	
	public void confShareAdded(String id) {

		_sharesList.addLIFO(id);
		_sharesList.refreshListFromServer();
		
		if (!_conferenceActivity.getAnnotateMode()) {
			return;				
		}
        if ((_sharesList.getLIFO() != null) && (this._vshareApp.getConfSlateState() != ApplicationJni.CONF_STATE_SHARING)) {
      		confStopWatch();
    		confStartWatch(id);	
      	}
	}
	
	public void confShareRemoved(String id) {

		// The list is refreshed before the id check, so it is current even for a null id.
		_sharesList.refreshListFromServer();
		
		if (id != null) {
			if (_sharesList != null) {
				// removeLIFO matches on the part before the first ';', so every LIFO entry of that
				// participant goes; the watched id below must match exactly.
				_sharesList.removeLIFO(id);
			}
			if ((_currentWatchParticipantId != null)  
				&& (_currentWatchParticipantId.equals(id))) {
				confStopWatch(); 
				// After the removed share's watch stops, annotate mode falls back to the most
				// recent remaining foreign share.
				_fragmentWatch.setShareView(false);
				if (_conferenceActivity.getAnnotateMode()) {
					confStartWatchLIFO();	          
		      	}
			}
		}
	}
		
	/**
	 * Watches the most recent share in the LIFO that is not this client's; with none left, nothing
	 * changes.
	 */
	public void confStartWatchLIFO() {
		String id = _sharesList.getLIFO();
    	if (id != null) {	   
    		confStopWatch();
    		confStartWatch(id);	
    	}   
	}		
	
	/**
	 *  Get viewer XML layout    
	 */
	public RelativeLayout getLayout() {
		return _thisLayout;
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
	public static boolean supportsSlate(Activity act) {	
		// HONEYCOMB_MR2 is API level 13, so only that level and above report slate support.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2;
	}
	
	private void logInit() {			
	    	try {
	    		// A failed log file creation is ignored, and the memory lines below are still
	    		// passed to the logger.
	    		Logger.createLogFile();
	    	} catch (IOException e) {
	    	}
	    	Logger.logToFile("maxMemory: " + Long.toString(Runtime.getRuntime().maxMemory()));            	
	    	Logger.logToFile("memoryClass: " + Integer.toString(((ActivityManager)_conferenceActivity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()));	    	
	}
	
	public void logHeap() {
		Logger.logToFile("Heap: getLargeMemoryClass: " + ((ActivityManager)_conferenceActivity.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass());
	}

	public NotifyUser getNotifyUser() {
		return _notifyUser;
	}
	
	public LinearLayout getPopupLayout() {
		return _listLayout;
	}
	
	public ToolbarFragment getToolbarFragment() {
		return _fragmentTbar;
	}	

	public void sendMsgToAnnotate(int msgId) {
		if (_msgHandler != null) { 
			// Message.obtain reuses a pooled message; sendToTarget queues it on _msgHandler, which
			// handles it on its own looper's thread.
			Message msg = Message.obtain();    		
			msg.setTarget(_msgHandler);
			msg.what = msgId;
			msg.sendToTarget();    		
    	}
	}

	public void sendGuiUpdateToAnnotate() {
		_fragmentWatch.sendGuiUpdateToAnnotate();				
	}
}
