/*
 * Fragment that shows the shared image, whiteboard or incoming frames with an annotation layer on
 * top, switching between that AnnotationLayout and a no-shares layout. Conference drives it: most
 * public methods forward directly to the AnnotationLayout, while frames to send go back out
 * through Conference. The activity reference is only filled in onActivityCreated, which the
 * fragment lifecycle runs after onCreateView, so the layout receives the activity from whichever
 * of the two sees both. After destroyAnnotation clears the references, methods that use _annView
 * without a null check would throw until the view is created again.
 */
package com.mibevo.MibevoClient.conference.annotate;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;
import com.mibevo.MibevoClient.conference.annotate.tools.FilesManager;

public class WatchFragment extends Fragment {
	static final String TAG = "LmiWatchFragment";
	View _mainView;
	AnnotationLayout _annView;
	Conference _activity;
	Context _context;
    NotifyUser _notifyUser;
    RelativeLayout _noSharesLayout;
    int _watch_index = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_mainView = inflater.inflate(R.layout.conference_slate_fragment_watch,
				container, false);
		_annView = (AnnotationLayout) _mainView.findViewById(R.id.drawViewScreen);
		// On the first view creation _notifyUser is still null here, because it is only set in
		// onActivityCreated.
		_annView.setFragmentWatch(this, _notifyUser);
		if (_activity != null) {
			_annView.setActivity(_activity);
		}
		_noSharesLayout = (RelativeLayout) _mainView.findViewById(R.id.nosharesLayout);
		setNoSharesMode();

		_noSharesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick: noSharesLayout received click");
				// A tap first tries to close an open popup list, and a screen tap is simulated
				// only when that call returns false.
				if (!_activity.deactivatePoupListIfOpen())
					_activity.simulateScreenTap(false);
			}
		});


		_mainView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "onTouchEvent: _mainView received event");
				// Returning false leaves the event unconsumed, so it still reaches other handlers.
				return false;
			}
		});


		RelativeLayout stubLayout = (RelativeLayout) _mainView.findViewById(R.id.stubLayout);
		stubLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "onTouchEvent: stubLayout received event");
				if (!_activity.deactivatePoupListIfOpen())
					_activity.simulateScreenTap(false);
				return false;
			}
		});
		
		return _mainView;
	}

	public void setShareView(boolean isOnShareView) {
		// Does nothing before onCreateView has found both layouts or after destroyAnnotation.
		if ((_noSharesLayout != null) && (_annView != null)) {
			if (isOnShareView) {
				_noSharesLayout.setVisibility(View.INVISIBLE);
				_annView.setVisibility(View.VISIBLE);
			} else {
				_noSharesLayout.setVisibility(View.VISIBLE);
				_annView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_activity = (Conference) getActivity();
		_context = _activity.getApplicationContext();
		_notifyUser = _activity.getNotifyUser();
		if (_annView != null) {
			_annView.setActivity(_activity);
		}
	}

	public void startAnnotation() {
		_annView.setVisibility(View.VISIBLE);
		_annView.setAnnotationMode(true);
	}

	public void stopAnnotation() {
        _annView.terminate();
        DrawWheel drawWheel = _annView.getDrawWheel();
        if (drawWheel != null)
        	drawWheel.showTools(false);
        else
        	Log.e(TAG, "stopAnnotation: drawWheel is null!");
	}
	
	public void destroyAnnotation() {
        _annView.destroy();
        _annView = null;
        _activity = null;
        _context = null;
        _mainView = null;
        _noSharesLayout = null;
        _notifyUser = null;
	}
	
	public void clearAnnotation() {
		_annView.setVisibility(View.INVISIBLE);
		_annView.deleteAllSegments();
		_annView.setAnnotationMode(false);
	}
	
	public void clearWatchBitmap() {
		if (_annView != null)
			_annView.clearWatchBitmap();
	}

	
	public void deleteLastAnnotation() {
		_annView.deleteLastSegment();
	}

	public void setWhiteBoard() {
        // get root content
        View rootContent = getActivity().getWindow().findViewById(android.R.id.content);
        // create bitmap white board from content size
        Bitmap whiteBoard = Bitmap.createBitmap(rootContent.getWidth(), rootContent.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(whiteBoard);
        canvas.drawColor(Color.WHITE);
        setImageView(whiteBoard);
		setShareView(true);
        _annView.setWhiteBoardMode();
	}
	
	public void annViewUpdateLayoutParams() {
		_annView.updateLayoutParams();
	}
	
	public void setAnnotationResize(boolean isResize) {
		_annView.setAnnotationResize(isResize);
	}

	public void setShareFile(String shareName) {
		setShareView(true);
		// The file path is the shares folder joined with the name derived from the description. A
		// null bitmap ends in the error toast from setImageView.
		setImageView(FilesManager.getBitmap(FilesManager.getSharesFolderPath() + FilesManager.getShareNameFromDescription(shareName)));
	}

	public void setBitmap(final Bitmap bitmap) {
		// Null bitmaps are ignored silently here, unlike setImageView, which shows an error toast.
		if (bitmap != null) {
			setShareView(true);
			setImageView(bitmap);
		}
	}

	public void setImageView(Bitmap bitmap) {
		if (bitmap != null) {
			// get root content
			View rootContent = getActivity().getWindow().findViewById(android.R.id.content);
			// get screen config
			_annView.setDeviceWidthHeight(rootContent.getWidth(), rootContent.getHeight());
			_annView.setBitmap(bitmap);
		} else {
			NotifyUser.toast(NotifyUser.TOAST_TOP_RECT, getActivity(), getResources().getString(R.string.err_open_image));
		}
	}

	public void setWatchImageView(Bitmap bitmap) {
		if (_annView != null) {
			// get root content
			View rootContent = getActivity().getWindow().findViewById(android.R.id.content);
			// get screen config
			_annView.setDeviceWidthHeight(rootContent.getWidth(), rootContent.getHeight());
			// Unlike setImageView, a null bitmap is passed through unchecked.
			_annView.setWatchBitmap(bitmap);
		} else
			Log.d(TAG, "confFrameReceived: setWatchImageView: _annView == null");
	}

	public void sendGuiUpdateToAnnotate() {
		_annView.updateDisplay();
	}

	public Bitmap getLastShareBitmap() {
		return _annView.getLastShareBitmap();
	}

	public void setNoSharesMode() {
		setShareView(false);
	}

	public void initAnnotation(DrawWheel drawWheel) {
		// The wheel is attached and its pen set up before the layout is initialised.
		_annView.setDrawWheel(drawWheel);
		drawWheel.showTools(true);
		drawWheel.initPen();
		_annView.init();
	}

	public void deleteAllAnnotations() {
		_annView.deleteAllSegments();
	}

	public void sendFrame(Bitmap bitmap) {
		// Requires onActivityCreated to have run and destroyAnnotation not to have cleared the
		// activity.
		_activity.confSendFrame(bitmap);
	}

	public void waitForBitmapsThreadToFinish() {
		_annView.waitToFinish();
	}

}
