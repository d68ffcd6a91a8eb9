/*
 * Shows a shared image in an ImageView and lets the user pan, pinch-zoom between 1x and 3x, and
 * draw or erase freehand strokes over it. Each stroke is built twice while the finger moves: once
 * in unzoomed view coordinates for the live preview that dispatchDraw paints, and once in
 * background-bitmap pixels, which onTouchUp burns into a transparent foreground layer and which is
 * kept in a list so undo can replay the remaining strokes. The background, foreground and merged
 * bitmaps are shared with a low-priority thread, started by init(), that every 500 ms draws
 * background plus foreground and hands the frame to the watch fragment. Touches do nothing until
 * setBitmap or setWatchBitmap has supplied a background after the view has a size, and terminate
 * or destroy stop the frame thread.
 */
package com.mibevo.MibevoClient.conference.annotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mibevo.MibevoClient.MessageIDs;
import com.mibevo.MibevoClient.R;
import com.mibevo.MibevoClient.conference.Conference;

import java.util.Date;
import java.util.LinkedList;

/// <summary>
/// Implementation of a paintable canvas. This class implements painting on bitmaps, undo of a single segment,
/// and gathering all the segments for the final drawing.
///
/// It is assumed that the annotation drawing is in "screen coordinates". Any mapping to the bitmap
/// coordinate system is done in this class.
/// </summary>
public class AnnotationLayout extends RelativeLayout {
      
	static final String TAG = "LmiAnnotationLayout";
    /**
     * Passed to Thread.setPriority; 1 equals Thread.MIN_PRIORITY, so composing frames for the
     * watch fragment yields to the UI thread.
     */
    static final int BITMAP_CREATION_THREAD_PRIORITY = 1;
    // sleep time between creating Bitmap images. Maximum of 1 bitmap per half-second
    static final int SLEEPTIME_BETWEEN_CREATING_BITMAPS = 500; 
    static final int MAX_PATHS_BEFORE_IMAGE_FLATTERING = 1;
    // number of single undo presses after which the user is told about undo-all
    static final int NUMBER_OF_SINGLE_PATH_DELETION = 3;
    static final int IGNORE_WHITEBOARD_IMAGE = -1;
    
    // provides information about the draw wheel and is a "container" for the paint used to draw
    DrawWheel _drawWheel;
    // background image the annotations are drawn on
    Bitmap _originalBitmap;
    // merged image of the background and the annotation layer
    Bitmap _clearBitmap;
    // foreground layer (annotations)
    Bitmap _foreground;
    // last bitmap that was sent to the watch fragment
    Bitmap _lastShareBitmap;
    // the ImageView is THE single control that updating can happen
    ImageView _imageView;
      
    /**
     * translatePoint multiplies a touch's offset from the image's left or top edge by this factor;
     * touches on or beyond that edge are not multiplied.
     */
    float _bitmapScaleFactor = 1;
    /**
     * Zoom level, kept between 1 and 3 by ScaleListener. dispatchDraw scales the canvas by it and
     * onTouchEvent divides touch points by it; setBitmap and deleteAllSegments put it back to 1.
     */
    float _scaleFactor = 1;
    float _lastScaleFactor = 1;
    // used to differentiate taps from drawing
    long _scaleTimeStart = 0;
    /**
     * Time from ACTION_DOWN to the up event; under 250 ms the up is turned into a screen tap and
     * the stroke is neither merged nor stored.
     */
    long _scaleTimeDelta =0;
    
    // when viewer chooses to annotate the image (view) annotationMode needs to be switched on
    boolean _annotationMode = false;
    /**
     * While true, onTouchEvent returns false for every event and changes no state.
     */
    boolean _annotationResize = false;
    
  
	// to store last x, y when user starting creating a path. 
    PointF _last = new PointF();
	/**
	 * Pan offset in view pixels that dispatchDraw adds to its translation; ACTION_MOVE keeps it
	 * within half the extra size the zoom adds on each side.
	 */
	PointF _pos = new PointF();
    PointF _imageTop = new PointF();
	/**
	 * Background width and height times _scaleFactor, truncated to whole pixels; recomputed on
	 * ACTION_DOWN, ACTION_MOVE and in updateLayoutParams, and zeroed by setBitmap and
	 * deleteAllSegments.
	 */
	float lsw, lsh;
	/**
	 * Background bitmap height and width as last read. (lsw - lw)/2 is how far the zoomed image
	 * reaches past each side: lw 800 at zoom 1.5 gives lsw 1200, so 200 pixels per side.
	 */
	int lh, lw;
	// used to determine when user is drawing and when zooming
    boolean _enableAnnotation = false;
    
    boolean _whiteBoardMode = false;

    /**
     * ACTION_DOWN starts a stroke only for a single pointer and only when this is not TOOL_NONE.
     */
    int _currentTool = DrawWheel.TOOL_PEN;
    /**
     * Copied from _currentTool at the start of every ACTION_DOWN, before the eraser check reads
     * it.
     */
    int _previousTool = DrawWheel.TOOL_NONE;
    
    // counts consecutive single undo presses; after three quick ones the user is told about undo-all
    int _singlePathDeleteCount = 0;
   
    // to store current and changed paths
    AnnPath currentPath, changingCurrentPath;
    /**
     * Finished strokes in background-bitmap coordinates, oldest first. Created only by init and
     * deleteAllSegments, so one of them must run before an undo or a touch-up adds to it.
     */
    LinkedList<AnnPath> paths;

   /// <summary>
   /// Helper class to extend android drawing Path
   /// </summary>
    private class AnnPath extends Path {
        /**
         * Holds its own copy of the paint's attributes, so later changes to the paint passed in do
         * not alter a stored stroke.
         */
        private Paint _paint = new Paint();    
        /**
         * Stays false until an ACTION_MOVE adds a segment; drawCurrentPath skips invalid paths, so
         * a touch-down alone draws nothing.
         */
        private boolean _valid = false;
        /**
         * Taken from the draw wheel's erase mode at ACTION_DOWN; erase paths are drawn with the
         * CLEAR transfer mode so they cut holes in the foreground.
         */
        private boolean  _isEraseSegment;

        /**
         * Copies stroke width, join, style, alpha, color and transfer mode from the given paint,
         * and turns anti-aliasing on whatever the source paint says.
         */
        AnnPath(Paint paint) {
            _paint.setStrokeWidth(paint.getStrokeWidth());
            _paint.setStrokeJoin(paint.getStrokeJoin());
            _paint.setStyle(paint.getStyle());
            _paint.setAlpha(paint.getAlpha());
            _paint.setColor(paint.getColor());
            _paint.setXfermode(paint.getXfermode());
            _paint.setAntiAlias(true);
        }
        public boolean isValid() { return _valid; }
        
        public void setValid(boolean flag) { _valid = flag;}
        public boolean isEraseSegment() { return _isEraseSegment; }
        
        public void setEraseSegment(boolean isEraseSegment) { _isEraseSegment = isEraseSegment; }

        public Paint getPaint() { return _paint; }
    }

    Thread _bitmapCreationThread;
    /**
     * waitToFinish joins this thread and then clears it; startBitmapCreationThread points it at
     * the newest thread.
     */
    Thread _currentCreationThread;
    WatchFragment _fragmentWatch;
    ScaleGestureDetector _scaleDetector;
    /**
     * Loop condition of the frame thread. Volatile so that a false written on the UI thread by
     * terminate or destroy is seen by the worker at its next check.
     */
    volatile boolean _continueThread;
    // reusable canvas for erasing on the foreground layer
    Canvas _cacheCanvas;
    /**
     * drawCurrentPath and drawAllPathSegments repoint this at the paint of the path they are
     * drawing.
     */
    private Paint _paint = new Paint();    
    /**
     * Set by updateImageViewLayout; translatePoint returns null until it exists.
     */
    RelativeLayout.LayoutParams _imageLayoutParams;
    private Conference _activity = null;
    int _pointerCount, _pointerIndex, _activePointerId;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Half the draw wheel's stroke width times the zoom, set when a stroke starts.
     */
    private float _borderTollerance;
    /**
     * True, so ACTION_UP stores changingCurrentPath, the bitmap-space copy of the stroke, rather
     * than the view-space preview.
     */
    private static boolean useChangingPath=true;
    
    // notification
    NotifyUser _notifyUser;
    Context _context;
    Date currentTimeClicking;
    Date lastClickTime;
    /**
     * Gaps in milliseconds between the first and second, and the second and third, undo presses.
     * Being static, they are shared by every instance of this class.
     */
    static long delta1, delta2;
    
    // a few items for providing the remote image
    private Canvas _watchCanvas = null;
    /**
     * Kept between setWatchBitmap calls and reset or re-pointed each time, so incoming frames do
     * not allocate a new canvas, matrix or rectangles.
     */
    private Matrix _watchMatrix = null;
    private RectF _watchBitmapRect = null;
    private RectF _watchOrigRect = null;
    
    /**
     * View size from onSizeChanged; zero until the first layout, and fitting, layer scaling and
     * size-dependent point mapping skip their work while it is zero.
     */
    int _deviceWidth = 0, _deviceHeight = 0;
    /**
     * Size the background takes on screen once fitted into the view with its aspect ratio kept;
     * computed by updateOriginalBitmapDimensions.
     */
    int _virtualImageWidth = 0, _virtualImageHeight = 0;
    /**
     * When true, the next ACTION_MOVE restarts both paths at the current point instead of
     * smoothing from the previous one.
     */
    boolean _firstPointInLine = false;

    /**
     * Constructor used when inflating from XML. The ImageView lookup here can come back empty,
     * which is why onFinishInflate and onAttachedToWindow repeat it.
     */
    public AnnotationLayout(Context context, AttributeSet attrs) {
       super(context, attrs);
       _scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
      setupImageView();
      getLayoutParams();
      _context = context;
    }
    
    public AnnotationLayout(Context context) {
    super(context);
    }
    

    /**
     * Looks the ImageView up only while the field is null, so repeated calls keep the first one
     * found.
     */
    private void setupImageView() {
        if (_imageView == null) {
            _imageView = (ImageView)findViewById(R.id.annotationImageView);
          }
    }
    
    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        setupImageView();
    }

    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupImageView();
    }
    
    /**
     * Stores the view size that fitting in updateOriginalBitmapDimensions and mapping in
     * translatePoint rely on.
     */
    public void setDeviceWidthHeight(int w, int h) {
        _deviceHeight = h;
        _deviceWidth = w;
        Log.d(TAG, "confFrameReceived: deviceSize.width = "+w + ", deviceSize.height= " +h);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "onSizeChanged: w="+w + ", h=" + h + ", oldw=" +oldw+ ", oldh=" +oldh);
        
        setDeviceWidthHeight(w,h);
        
        // Only with a background is there anything to refit: it is resized for the new view size,
        // the layers follow in updateLayoutParams, and the ImageView is pointed at the right
        // bitmap.
        if (_originalBitmap != null) {
              // Detaches the background from the ImageView first, because
              // updateOriginalBitmapDimensions may recycle it and a view cannot draw a recycled
              // bitmap.
              _imageView.setImageBitmap(null);
              updateOriginalBitmapDimensions(_originalBitmap);
              updateLayoutParams();
              if (_annotationMode) {
                
                  _imageView.setImageBitmap(_clearBitmap);
                  updateImageViewLayout(_clearBitmap);
                  // Dropping both in-progress paths before onTouchUp means that call only rebuilds
                  // the merged image from the two layers, without burning a half-drawn stroke in.
                  // onTouchUp needs _foreground and _clearBitmap, which setBitmap creates.
                  changingCurrentPath = null;
                  currentPath = null;
                  onTouchUp();

              }
              else {
                  _imageView.setImageBitmap(_originalBitmap);
                  updateImageViewLayout(_originalBitmap);
              }

          if (this._activity!=null) {
                // tell the conference that the annotation view changed size
                this._activity.sendMsgToAnnotate(MessageIDs.ANNOTATE_UPDATE_GUI);
          }
        }
    }  
    
    /**
     * Requests both a redraw and a new layout pass.
     */
    public void updateDisplay() {
        invalidate();
        requestLayout();
    }
    
    /**
     * Resets the stroke list, the in-progress paths and both layers, then starts a new frame
     * thread; each call starts another thread.
     */
    public void init() {
        Log.d(TAG, "confFrameReceived: in init()");
         paths = new LinkedList<AnnPath>();
         currentPath = null;
         changingCurrentPath = null;
         _foreground = null;
         _clearBitmap = null;
         startBitmapCreationThread();
        updateLayoutParams();
    }
    
    public void setActivity(Conference activity) {
        this._activity = activity; 
    }
    
    /**
     * Stops the frame thread and blocks until it ends; the thread is not interrupted, so this can
     * take up to one 500 ms sleep.
     */
    public void terminate() {
        waitToFinish();
          
    }
    
    /**
     * Tells the frame thread to stop without waiting for it, then drops the references to the
     * bitmaps, canvases, ImageView, activity and watch fragment.
     */
    public void destroy() {
        _continueThread = false;
        _lastShareBitmap = null;
        _originalBitmap = null;
        _foreground = null;
        _clearBitmap = null;
        _activity = null;
        if (_cacheCanvas != null) { 
            // Unbinds the foreground bitmap from the reused eraser canvas.
            _cacheCanvas.setBitmap(null);
            _cacheCanvas = null;
        }
        if (_imageView!= null) {
            _imageView.setImageBitmap(null);
            _imageView = null;
        }
        _fragmentWatch = null; 
        _watchCanvas = null;
        _watchMatrix = null;
        _watchBitmapRect = null;
        _watchOrigRect = null;
        
    }
    
    public void setGlobalColor(int color) {
        _paint.setColor(color);
    }
    
    public void setAnnotationResize(boolean annotationResize) {
        _annotationResize = annotationResize;
    }

    /**
     * Removes the newest stroke and rebuilds the layers from the remaining ones; when none are
     * left, deleteAllSegments also resets zoom and pan. Presses that removed a stroke are counted
     * and timed to detect three undos in quick succession.
     */
    public void deleteLastSegment() {
        if (paths.size() > 0) {
            paths.remove(paths.size()-1);
            // The last stroke's preview, which dispatchDraw draws over the image, goes with it.
            currentPath = null;
            
            if (paths.size()>0) {
                updateAfterDelete();
            }
            else {
                deleteAllSegments();
            }
            
            // Only presses that removed a stroke are counted. The first stores its time; the
            // second and third store the gap since the previous press in delta1 and delta2.
            _singlePathDeleteCount++;
            
                switch (_singlePathDeleteCount) {
                case 1:
                    currentTimeClicking = new Date();  
                    break;
                case 2:
                    currentTimeClicking = new Date();
                    delta1 = currentTimeClicking.getTime() - lastClickTime.getTime();
                    break;
                case 3:
                    currentTimeClicking = new Date();
                    delta2 = currentTimeClicking.getTime() - lastClickTime.getTime();
                    break;
                default:
                    break;
                }  
                
                lastClickTime = currentTimeClicking;


        }
             
        // Worked example: gaps of 2000 and 2500 ms give 4500/1000 = 4, not over 5, so the undo-all
        // hint is shown and counting restarts. Gaps of 4000 and 3000 ms give 7, so the older gap
        // is dropped and the count falls to 2, making the next press a new third one. The division
        // is in whole seconds, so a total of up to 5999 ms still shows the hint.
        if (_singlePathDeleteCount == NUMBER_OF_SINGLE_PATH_DELETION) {
                if (((delta1 +delta2)/1000) > 5) {
                    delta1 = delta2;
                    _singlePathDeleteCount--;
                }
                else {
                    _singlePathDeleteCount = 0;
                    NotifyUser.toastWithPicture(NotifyUser.TOAST_TOP_RECT, _context,
                            getResources().getString(R.string.first_undo_all_press_hold),
                            getResources().getString(R.string.second_undo_all_press_hold), R.drawable.undo);
                }
        }
        
        invalidate();
    }

    /**
     * Rescales screenA by bitmapB/bitmapA, multiplying in double so the product cannot overflow an
     * int, then truncates: 400, 800 and 600 give 300.
     */
    private int scaleValue(int screenA, int bitmapA, int bitmapB) {
        double target = ((double)screenA * (double)bitmapB) / (double)bitmapA;
        Log.d(TAG, "scaleValue: screenA=" + screenA + ", bitmapA=" +bitmapA + ", bitmapB=" +bitmapB + ", target=" +target );
        return (int)target;
    }
    

    /**
     * Maps a point in view coordinates to background-bitmap pixels. It subtracts the margin that
     * centers the fitted image, multiplies by _bitmapScaleFactor, and when the background's pixel
     * size differs from its fitted size, scales by their width ratio. Returns null while there is
     * no background or no image layout.
     */
    private PointF translatePoint(PointF point) {
        if (_originalBitmap == null) {
            return null;
        }
        if (_imageLayoutParams == null) {
            return null;
        }
        PointF touchPoint = new PointF();
        
        // Margins that center the fitted image in the view. Example: a 1080x1920 view with a
        // 1080x810 fitted image gives top 555 and left 0, so a touch at (540, 955) maps to (540,
        // 400).
        int top = ((_deviceHeight - _virtualImageHeight) / 2) ; 
        int left = ((_deviceWidth - _virtualImageWidth) / 2);
        
        // in the case where the x or y is within the border of the gray background area (where _originalBitmap is not)
        // the _originalBitmap starts at zero and no scaling is neccessary on touch point
        if (point.x <= left) {
            // Points left of or above the image come out negative and are not multiplied by
            // _bitmapScaleFactor.
            touchPoint.x = point.x - left;
        }
        else {
            touchPoint.x = (point.x - left) * _bitmapScaleFactor;
        }
        
        if (point.y <= top) {
            touchPoint.y = point.y - top;
        }
        else {
            touchPoint.y = (point.y - top) * _bitmapScaleFactor;
        }
        Log.d(TAG, "translatePoint: _deviceWidth="+_deviceWidth + ", _deviceHeight="+_deviceHeight);
        Log.d(TAG, "translatePoint: _virtualImageWidth="+_virtualImageWidth + ", _virtualImageHeight="+_virtualImageHeight);
        Log.d(TAG, "translatePoint: bitmap:width="+_originalBitmap.getWidth() + ", height="+_originalBitmap.getHeight());
        Log.d(TAG, "translatePoint: top="+top + ", left="+left);
        
        
        // One ratio serves both axes because fitting keeps the aspect ratio. A 400x300 background
        // fitted to 1080x810 gives 400/1080, about 0.37, so a touch 540 pixels in lands at 200.
        if (_virtualImageWidth != _originalBitmap.getWidth() || _virtualImageHeight != _originalBitmap.getHeight()) {
            float smallestRatio = (float)_originalBitmap.getWidth() / (float)_virtualImageWidth;
            touchPoint.x *= smallestRatio;
            touchPoint.y *= smallestRatio; 
        }
        
       
        Log.d(TAG, "translatePoint: in=" + point.x +"," + point.y +  ", out=" + touchPoint.x +"," + touchPoint.y);
        return touchPoint;
    }
    
    /**
     * Fits the source size into the view, storing the result in _virtualImageWidth and
     * _virtualImageHeight, and gives _originalBitmap the matching pixel size. Does nothing until
     * the view has a size.
     */
    private void updateOriginalBitmapDimensions(Bitmap sourceBitmap) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        if (_deviceWidth == 0 || _deviceHeight == 0) {
            return;
        }
        float bitmapScreenRatio = (float)width / (float)height;
        float screenRatio = (float)_deviceWidth / (float)_deviceHeight;
        // A source smaller than the view in both directions is only enlarged on screen: the fitted
        // size grows, but width and height, and so the background's pixel size, stay the source's.
        // Example: 400x300 in a 1080x1920 view has ratio 1.33 against 0.56, so it fits to 1080x810
        // while the background stays 400x300.
        if (width < _deviceWidth && height < _deviceHeight) {
              //  increase in size to use as much of screen as possible
             if (screenRatio > bitmapScreenRatio) {
                _virtualImageHeight = _deviceHeight;
                 _virtualImageWidth = (int)(_deviceHeight * bitmapScreenRatio);
             }
             else {
                 _virtualImageHeight = (int)(_deviceWidth * ((float)height/ (float)width));
                 _virtualImageWidth = _deviceWidth;
             }
        }
        else {
            // Otherwise the background's pixel size becomes the fitted size itself. Example:
            // 1920x1080 in a 1080x1920 view gives width 1080 and height 1080 * 1080/1920 = 607.
            if (screenRatio > bitmapScreenRatio) {
                height = _deviceHeight;
                width = (int)(_deviceHeight * bitmapScreenRatio);
            }
            else {
                height = (int)(_deviceWidth * ((float)height/ (float)width));
                width = _deviceWidth;
            }
            
            _virtualImageWidth = width;
            _virtualImageHeight = height;
        }
          //  no previous background exists. Create a new background
    
        if (_originalBitmap == null) {
            // A new background starts blank; the callers draw the image into it afterwards.
            _originalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            updateLayoutParams();
        }
        // check to see if background needs refreshing because the size changed
        else if (_originalBitmap.getWidth() != width || _originalBitmap.getHeight() != height) {
        
            // When the source is the background itself, as from onSizeChanged, it is rescaled so
            // its content survives. Otherwise the old one is recycled and a blank one made, under
            // the same lock the frame thread holds while drawing it.
            if (sourceBitmap.equals(_originalBitmap)) {
                _originalBitmap = Bitmap.createScaledBitmap(_originalBitmap, width, height, true);
            }
            else {
                synchronized (this) {
                    _originalBitmap.recycle();
                    _originalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
            }
            updateLayoutParams();
        }
    }
    
    
    /**
     * Gives the ImageView the full view size, centered; the bitmap argument is read only for the
     * log line.
     */
    private void updateImageViewLayout(Bitmap bm) {
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        int width = _deviceWidth;
        int height = _deviceHeight;
        
        _imageLayoutParams = new RelativeLayout.LayoutParams(_deviceWidth, _deviceHeight);
        _imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        _imageView.setLayoutParams(_imageLayoutParams);
        
 
        
        Log.d(TAG, "imageViewLayoutParams: _deviceWidth=" + _deviceWidth +", _deviceHeight=" + _deviceHeight +
                ", bm.width=" + bmWidth +", bm.height=" + bmHeight +
                ", width=" + _imageLayoutParams.width + ", height=" + _imageLayoutParams.height + ", scaleFactor=" + _scaleFactor);
    }
 
    /**
     * Rebuilds the foreground by clearing it and replaying every stored stroke in order; the
     * foreground is a flat bitmap, so removing a path from the list does not remove its pixels.
     * Then merges background and foreground again and shows the result. Does nothing unless all
     * three bitmaps exist.
     */
    public void updateAfterDelete() {
        if (_foreground != null && _clearBitmap != null && _originalBitmap != null) {
            Canvas foreGroundCanvas = new Canvas(_foreground);
            // clear the entire canvas with transparent
            clearCanvas(foreGroundCanvas);
            drawAllPathSegments(foreGroundCanvas);
         
            Canvas mergeCanvas = new Canvas (_clearBitmap);
            clearCanvas(mergeCanvas);
            mergeCanvas.drawBitmap(_originalBitmap, 0, 0, null);
            mergeCanvas.drawBitmap(_foreground, 0, 0, null);
            
            Log.d(TAG, "updateAfterDelete() calling clearBitmap");
            _imageView.setImageBitmap(_clearBitmap);
            updateImageViewLayout(_clearBitmap);
            invalidate();
        }
    }
    
    /**
     * Burns the finished stroke into the foreground and refreshes the merged image the ImageView
     * shows. Needs _foreground, _clearBitmap and _originalBitmap to exist.
     */
    public void onTouchUp() {
            _imageView.setImageDrawable(null);
            // this is a paint that does not use local scale
            drawCurrentPath(true, (new Canvas(_foreground)));
            Canvas mergeCanvas = new Canvas (_clearBitmap);
            // Clearing first makes the merged image depend only on the two layers, not on what it
            // held before.
            clearCanvas(mergeCanvas);
            mergeCanvas.drawBitmap(_originalBitmap, 0, 0, null);
            mergeCanvas.drawBitmap(_foreground, 0, 0, null);
            Log.d(TAG, "onTouchUp() calling clearBitmap");

            _imageView.setImageBitmap(_clearBitmap); 
            updateImageViewLayout(_clearBitmap);
    }
    
    public void clearCanvas(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
    
    /**
     * After the children draw normally, draws the ImageView again, shifted by the pan and scaled
     * by the zoom, then the live preview stroke. Shifting by _pos minus the overhang keeps the
     * zoom centered: lw 800 at zoom 1.5 overhangs 200, so with no pan the 1200-pixel content is
     * moved 200 left and its middle stays at 400.
     */
    @Override 
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this._imageView == null) {
            return;
        }        
        float translateX1 = (lsw - lw)/2.0f;
        float translateY1 = (lsh - lh)/2.0f;
        float translateX = (_pos.x - translateX1);
        float translateY = (_pos.y - translateY1);

        canvas.translate(translateX, translateY);
        canvas.scale(_scaleFactor, _scaleFactor);
        
        Log.d(TAG, "dispatchDraw(): lsw=" + lsw + ", lw=" +lw + ", lsh=" + lsh + ",lh=" +lh + ", _pos.x=" +_pos.x + ", _pos.y=" +_pos.y + ",scaleFactor=" +_scaleFactor);
        Log.d(TAG, "dispatchDraw(): translateX1=" + translateX + ", translateY1=" + translateY);
        Log.d(TAG, "dispatchDraw(): canvas.width=" + canvas.getWidth() + ",canvas.height=" +canvas.getHeight());
   
        Log.d(TAG, "dispatchDraw() calling draw()");
        _imageView.draw(canvas);
        
        // The preview draws currentPath, in view coordinates, on this canvas only, so the bitmaps
        // are not touched.
        if (_annotationMode) {
            drawCurrentPath(false, canvas);
        }
    }
    
    /**
     * Draws the stroke chosen by useChanged. Normal strokes go onto the given canvas. Erase
     * strokes instead clear the bitmap-space path out of _foreground directly and merge again, so
     * erasing shows while the finger moves, since dispatchDraw calls this on every redraw.
     */
    private void drawCurrentPath(boolean useChanged, Canvas touchCanvas) {
        AnnPath useCurrentPath = useChanged ? changingCurrentPath : currentPath;
        if (useCurrentPath != null) {
            _paint = useCurrentPath.getPaint();
            if (useCurrentPath.isValid()) {
                if (useCurrentPath.isEraseSegment()) {
                    
                    Log.d(TAG, "drawCurrentPath(): isEraseSegment: useChanged="+useChanged);
                    // erasing is always applied to the foreground layer with the bitmap-space path
                    AnnPath temp = changingCurrentPath;              
                    // Without a bitmap-space path there is nothing to erase, as after a touch-up
                    // has stored and cleared it.
                    if (temp == null) {
                        return;
                    }
                    _paint = temp.getPaint();
                    _paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    // The canvas is created once and pointed at the current foreground each time.
                    if (_cacheCanvas == null) {
                        _cacheCanvas = new Canvas();
                    }
                    _cacheCanvas.setBitmap(_foreground);
                    _cacheCanvas.drawPath(temp, _paint);
                    Canvas mergeCanvas = new Canvas (_clearBitmap);
                    mergeCanvas.drawBitmap(_originalBitmap, 0, 0, null);
                    mergeCanvas.drawBitmap(_foreground, 0, 0, null);
                    _imageView.setImageBitmap(_clearBitmap);
                    updateImageViewLayout(_clearBitmap);
                }
                else {
                    touchCanvas.drawPath(useCurrentPath, _paint);
                }
            }
        }
    }

       /**
     * Draws all the segments included in the paths list 
     */
    private void drawAllPathSegments(Canvas canvas) {
          // Order matters: an erase stroke clears only what earlier strokes drew, and later
          // strokes paint over the gap. Erase paths get the CLEAR mode applied again before they
          // are drawn.
          for (AnnPath currentSegment : paths) {
              _paint = currentSegment.getPaint();
              if (currentSegment.isEraseSegment()) {
                  _paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
              }

              canvas.drawPath(currentSegment, _paint);
          }

    }
    
    /**
     * Sets the watch fragment that receives the generated frames, and the user notifier.
     * @param watchFragment
     * @param notifyUser
     */
    public void setFragmentWatch(WatchFragment watchFragment, NotifyUser notifyUser) {
    	// The frame thread calls sendFrame on this without a null check once a background exists,
    	// so it has to be set before then.
    	this._fragmentWatch = watchFragment;
    	_notifyUser = notifyUser;
    }
    
    /**
     * @return the share as it shows now: the picture with the annotations drawn on it
     */
    public Bitmap getLastShareBitmap() {
        // Builds a new mutable copy on each call, with the foreground drawn on top, and needs a
        // background to exist. The result is separate from _lastShareBitmap, which the frame
        // thread keeps redrawing.
        Bitmap share = _originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (_foreground != null) {
            new Canvas(share).drawBitmap(_foreground, 0, 0, null);
        }
        return share;
    }

    // pt * ratio between original bitmap and _deviceWidth which determines the bitmap screen size
    private float getPointChanged(float pt) {
        // Example: a 400-pixel-wide background in a 1080-pixel-wide view gives a ratio of about
        // 0.37, so 540 becomes 200. Returns pt unchanged while the view width is unknown.
        if (_deviceWidth != 0) {
            float ratio = (float)_originalBitmap.getWidth() / (float)_deviceWidth;
            return pt * ratio;
            
        }
        else {
            return pt;
        }
    }
    
    /**
     * Multiplies the width by fitted height over bitmap height, so the view-space preview looks as
     * thick as a stroke of the original width in bitmap pixels once the background is shown at its
     * fitted size: 300 pixels fitted to 810 gives 2.7, so width 10 becomes 27.
     */
    private void changeStrokeWidth(Paint paint) {
        if (_deviceHeight != 0) {
            float ratio = (float)_virtualImageHeight / (float)_originalBitmap.getHeight();
            paint.setStrokeWidth(paint.getStrokeWidth() * ratio);
        }
    }
    
    /**
     * Ignores input until a background exists, and while annotationResize is set. Otherwise feeds
     * the scale detector, maps the touch back through pan and zoom, and then extends or finishes
     * the current stroke, pans, or hands a short touch to the activity as a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this._originalBitmap != null && _annotationResize == false) {
             // Fed first, so a pinch updates _scaleFactor before this event's points are mapped
             // with it.
             _scaleDetector.onTouchEvent(ev);
    
            _pointerCount = ev.getPointerCount();

            boolean zoomingMode = false;
            // Two pointers mean a pinch: drawing stops, and events not otherwise handled count as
            // consumed.
            if (_pointerCount == 2) {
                zoomingMode = true;
                _enableAnnotation = false;
            }            

            
            // Get the pointer ID
            _activePointerId = ev.getPointerId(0);
            // Events whose first pointer id is not 0 are left unhandled.
            if (_activePointerId != 0) {
                return false;
            }
            
            _pointerIndex = ev.findPointerIndex(_activePointerId);
     
            PointF f = new PointF();
            f.set(ev.getX(_pointerIndex), ev.getY(_pointerIndex));
            boolean consumed = true;
                      
            // Inverse of the dispatchDraw transform: content = (touch + overhang - _pos) / zoom.
            // Example: lw 800 at zoom 2 overhangs 400; with _pos.x at 100, translateX is 300, so a
            // touch at 500 maps to 400 in content, and 400 * 2 + 100 - 400 gives 500 back.
            float translateX = ((lsw - lw)/2.0f) - _pos.x;
            float translateY = ((lsh - lh)/2.0f) - _pos.y;
            
            Log.d(TAG, "onTouchEvent: x=" + f.x +", y=" +f.y + ", translateX=" + translateX + ", translateY=" + translateY );
            PointF touchPos = translatePoint(f);
            if (touchPos != null)
              Log.d(TAG, "onTouchEvent: translated: x=" + touchPos.x +", y=" +touchPos.y );
            
            
            // pt is in unzoomed view space for the preview path; pt1 is the same point in
            // background pixels for the stored path. last and last1 do the same for the previous
            // touch.
            PointF pt = new PointF((f.x+translateX)/_scaleFactor, (f.y+translateY)/_scaleFactor);
            PointF pt1 = translatePoint(pt);
            
            PointF last = new PointF((_last.x+translateX)/_scaleFactor, (_last.y+translateY)/_scaleFactor);
            PointF last1 = translatePoint(last);
            
      
            switch (ev.getAction()) {             
            
            // Records the start time for tap detection, closes any open popup list, and snapshots
            // the background size and its zoomed size.
            case MotionEvent.ACTION_DOWN:
                {
                _scaleTimeStart = System.currentTimeMillis();
                
                _activity.deactivatePoupListIfOpen();
                
                lw = _originalBitmap.getWidth();
                lh = _originalBitmap.getHeight();
                lsw = (int)(lw * _scaleFactor);
                lsh = (int)(lh * _scaleFactor);
                                
                    _previousTool = _currentTool;
                    if (_pointerCount == 1 && _currentTool != DrawWheel.TOOL_NONE) {
  
                        _enableAnnotation = true;
                     } else {
                        _enableAnnotation = false;
                    }  
                    
                    // in annotation mode drawing wins; dragging etc. does not have to be determined.
                    if (_annotationMode && _enableAnnotation) {
                        _borderTollerance = _drawWheel.getStrokeWidth()/ 2.0f * _scaleFactor;
                        // _previousTool was just copied from _currentTool, so this runs when the
                        // tool is the eraser but the draw wheel is not in erase mode; onTouchUp
                        // then rebuilds the merged image before the new stroke starts.
                        if (_previousTool == DrawWheel.TOOL_ERASER && !_drawWheel.isEraseMode()) {
                            onTouchUp();
                        }
                        // Both paths copy the draw wheel's paint. Only the preview's width is
                        // scaled to screen size; the bitmap-space copy keeps the original width.
                        currentPath = new AnnPath(_drawWheel.getPaint());
                        changeStrokeWidth(currentPath.getPaint());
                        changingCurrentPath = new AnnPath(_drawWheel.getPaint());
                        currentPath.setEraseSegment(_drawWheel.isEraseMode());
                        changingCurrentPath.setEraseSegment(_drawWheel.isEraseMode());
                        // the scaled point is the contracted point
                        currentPath.moveTo(pt.x, pt.y);
                        // the point translated into bitmap coordinates
                        changingCurrentPath.moveTo(pt1.x, pt1.y);
                        
                    }
                    else {
                        // When not drawing, a single-finger down is left unconsumed so it can pass
                        // on, while a pinch is consumed.
                        consumed = zoomingMode;
                    }

                    // _last is kept in raw view coordinates and serves both the smoothing and the
                    // pan delta.
                    _last.set(f.x, f.y);
                    
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture neither merges nor stores the stroke.
                _activePointerId = INVALID_POINTER_ID;
                consumed = zoomingMode;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                {
                    // The time since ACTION_DOWN decides below whether this was a tap or a stroke.
                    _scaleTimeDelta = System.currentTimeMillis() - _scaleTimeStart;
                    if (_pointerCount == 1) {
                        _enableAnnotation = true;
                    }
                    else {
                        _enableAnnotation = false;
                    }
                    
                   // Outside annotation mode, or without a draw wheel, the up event finishes no
                   // stroke.
                   if (!_annotationMode || _drawWheel == null) {
                        consumed = zoomingMode;
                        break;
                    }
                    
                    // a short touch is treated as a screen tap instead of a drawing
                    if (_scaleTimeDelta < 250) {
                        _activity.simulateScreenTap(false);
                        
                        return false;
                    }

                    // Burns the stroke into the foreground before storing it; the stored path is
                    // then dropped from changingCurrentPath so it cannot be burned in a second
                    // time. currentPath stays set, so dispatchDraw keeps drawing it until the next
                    // stroke replaces it or an undo clears it.
                    onTouchUp();
   
                    // add one path up, to path list
                    if (useChangingPath) {
                        if (changingCurrentPath != null) {                    
                            paths.add(changingCurrentPath);
                            // force clear 
                            changingCurrentPath = null;
                        }
                    }
                    else if (currentPath != null) {
                        paths.add(currentPath);
                        // force clear 
                        currentPath = null;
                    }
                    
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                {
                                                                
                    lsw = (int)(lw * _scaleFactor);
                    lsh = (int)(lh * _scaleFactor);                    
                    
                    // While drawing, each move extends both paths and marks them valid so
                    // drawCurrentPath shows them.
                    if (_annotationMode && _enableAnnotation) {

                        if (_firstPointInLine) {
                            _firstPointInLine = false;
                            currentPath.moveTo(pt.x, pt.y);
                            changingCurrentPath.moveTo(pt1.x, pt1.y);
                            currentPath.quadTo(pt.x, pt.y, pt.x, pt.y);
                          
                            changingCurrentPath.quadTo(pt1.x, pt1.y, pt1.x, pt1.y);

                        } else {
                            // This is the smoothing code
                            currentPath.quadTo(last.x, last.y, last.x+((pt.x-last.x)/2),  last.y+((pt.y-last.y)/2));
                            // The previous touch is the control point and the midpoint to the new
                            // touch is the end, so the line bends through midpoints: last (10,10)
                            // and pt (20,30) give quadTo(10,10, 15,20).
                            changingCurrentPath.quadTo(last1.x, last1.y, last1.x+((pt1.x-last1.x)/2),  last1.y+((pt1.y-last1.y)/2));
                        }
                        
                        currentPath.setValid(true);
                        changingCurrentPath.setValid(true);

                        _last.set(f.x, f.y);                     
                    }
                    else {
                        // When zoomed in and not in annotation mode, a single finger does not pan,
                        // so panning there needs two fingers.
                        if (_scaleFactor > 1) {
                            if (_pointerCount == 1 && !_annotationMode) {
                                break;
                            }
                        }
                        // f contains X,Y screen location of the touch
                        float dx = f.x - _last.x,
                              dy = f.y - _last.y;
                        
                        float tptx = _pos.x + dx;                   
                        float tpty = _pos.y + dy;
                        
                        
                        boolean clampW = false, clampH = false;
                        // The largest pan either way is half the overhang, or 0 when not zoomed:
                        // lsw 1200 and lw 800 allow _pos.x strictly between -200 and 200.
                        float max_x = Math.max(0, (lsw - lw) / 2);
                        float max_y = Math.max(0, (lsh - lh) / 2);
                        
                        clampW = ((tptx < max_x) && (tptx > -max_x)); 

                        clampH = (tpty < max_y) && (tpty > -max_y);
  

                        if (clampW) {
                            _pos.x = _pos.x + dx; 
                        }
                        else {
                            // Otherwise _pos.x is snapped to +max_x or -max_x, depending on which
                            // side gy lies; if gy is within range, _pos.x keeps its value.
                            float gy = tptx - translateX;
                            if (gy > max_x) {
                                _pos.x = (max_x);
                            }
                            if (gy < -max_x) {
                                _pos.x = (-max_x);
                            }
                        } 
                        if (clampH) {
                            _pos.y = _pos.y + dy;
                        }
                        else {
                            float gy = tpty - translateY;
                            if (gy > max_y) {
                                _pos.y = (max_y);
                            }
                             
                            if (gy < -max_y) {
                                _pos.y = (-max_y);
                            }
                        }
                        _last.set(f.x, f.y);
                    }
                    break;
               }
            default:
                consumed = zoomingMode;
                break;
            } 
            // Every handled event redraws, so the preview or the new pan shows.
            invalidate();
            return consumed;
       }
       return false;       
    }
    
    
    /**
     * Resets the foreground to clear bitmap
     */
    public void deleteAllSegments() {
        // Clears the stored strokes and the in-progress paths and resets zoom and pan;
        // updateAfterDelete then leaves a blank foreground and shows the background alone.
        paths = new LinkedList<AnnPath>();
        currentPath = null;
        changingCurrentPath = null;
        _scaleFactor = 1.0f;
        _pos = new PointF();
        _last = new PointF();
        lsw = 0;
        lw = 0;
        lsh = 0;
        lh = 0;
        updateAfterDelete();
    }

    /**
     * Draws the incoming remote bitmap, fitted and centered, on a white background bitmap
     * @param bitmap incoming remote bitmap
     */
    public void setWatchBitmap(Bitmap bitmap) {
        // Clears the ImageView first because updateOriginalBitmapDimensions may recycle the
        // background it shows. Then refits the background to the incoming frame and paints the
        // frame over white.
        _imageView.setImageDrawable(null);
        Log.d(TAG, "setWatchBitmap: incoming: bitmap.width=" + bitmap.getWidth() + ", bitmap.height=" + bitmap.getHeight());
        updateOriginalBitmapDimensions(bitmap);
        Log.d(TAG, "setWatchBitmap: setWatchBitmap: _originalBitmap.width=" + _originalBitmap.getWidth()
                + ", _originalBitmap.height=" + _originalBitmap.getHeight());
        if (_watchCanvas == null) {
            _watchCanvas = new Canvas(_originalBitmap);
        }
        else {
            _watchCanvas.setBitmap(_originalBitmap);
        }
        // Marks the background opaque; it is then cleared and filled white so nothing of the
        // previous frame remains.
        _originalBitmap.setHasAlpha(false);
        clearCanvas(_watchCanvas);
        _watchCanvas.drawColor(Color.WHITE);
        if (_watchMatrix == null) {
            _watchMatrix = new Matrix();
        }
        else {
            _watchMatrix.reset();
        }
        if (_watchBitmapRect == null) {
            _watchBitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        else {
            _watchBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        if (_watchOrigRect == null) {
            _watchOrigRect = new RectF(0, 0, _originalBitmap.getWidth(), _originalBitmap.getHeight());
        }
        else {
            _watchOrigRect.set(0, 0, _originalBitmap.getWidth(), _originalBitmap.getHeight());
        }
        if (!_watchMatrix.setRectToRect(_watchBitmapRect, _watchOrigRect, Matrix.ScaleToFit.CENTER)) {
            Log.d(TAG, "setWatchBitmap: setRectToRect() failed");
        }
        // Draws the whole frame stretched over the whole background. The background was sized to
        // the frame's aspect ratio, so apart from rounding the frame is not distorted.
        _watchCanvas.drawBitmap(bitmap, null, _watchOrigRect, null);
        _imageView.setImageBitmap(_originalBitmap);
        updateImageViewLayout(_originalBitmap);
    }

    /**
     * Same steps as setWatchBitmap, except that the background takes the incoming frame's exact
     * pixel size rather than a size fitted to the view, so the frame is drawn 1:1.
     */
    public void setWatchBitmapOLD(Bitmap bitmap) {
        _imageView.setImageDrawable(null);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (_originalBitmap == null) {
            _originalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            updateLayoutParams();
        }
        else if (_originalBitmap.getWidth() != width || _originalBitmap.getHeight() != height) {
            _originalBitmap.recycle();
            _originalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            updateLayoutParams();
        }
        Log.d(TAG, "setWatchBitmap: setWatchBitmap: _originalBitmap.width=" + _originalBitmap.getWidth()
                + ", _originalBitmap.height=" + _originalBitmap.getHeight());
        if (_watchCanvas == null) {
            _watchCanvas = new Canvas(_originalBitmap);
        }
        else {
            _watchCanvas.setBitmap(_originalBitmap);
        }
        _originalBitmap.setHasAlpha(false);
        clearCanvas(_watchCanvas);
        _watchCanvas.drawColor(Color.WHITE);
        if (_watchMatrix == null) {
            _watchMatrix = new Matrix();
        }
        else {
            _watchMatrix.reset();
        }
        if (_watchBitmapRect == null) {
            _watchBitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        else {
            _watchBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        if (_watchOrigRect == null) {
            _watchOrigRect = new RectF(0, 0, _originalBitmap.getWidth(), _originalBitmap.getHeight());
        }
        else {
            _watchOrigRect.set(0, 0, _originalBitmap.getWidth(), _originalBitmap.getHeight());
        }
        if (!_watchMatrix.setRectToRect(_watchBitmapRect, _watchOrigRect, Matrix.ScaleToFit.CENTER)) {
            Log.d(TAG, "setWatchBitmap: setRectToRect() failed");
        }
        _watchCanvas.drawBitmap(bitmap, null, _watchOrigRect, null);
        _imageView.setImageBitmap(_originalBitmap);
        updateImageViewLayout(_originalBitmap);
    }

    public void clearWatchBitmap() {
        // Paints the background white in place and removes the ImageView's drawable; the
        // foreground and the stored strokes are kept.
        Log.d(TAG, "confFrameReceived: inclearWatchBitmap()");
        if (_originalBitmap != null) {
            Canvas canvas = new Canvas(_originalBitmap);
            clearCanvas(canvas);
            canvas.drawColor(Color.WHITE);
        }
        Log.d(TAG, "clearWatchBitmap() calling setImageDrawable(null)");
        _imageView.setImageDrawable(null);
    }

    /**
     * Sets the image as the background and resets zoom and pan
     * @param bitmap Bitmap to become background
     */
    public void setBitmap(Bitmap bitmap) {
        // Resets zoom and pan, refits the background to the new image, creates blank foreground
        // and merged layers, and draws the image letterboxed onto white. The stored stroke list is
        // left as it is. Needs the view to have a size or a background to exist, because
        // _originalBitmap is read right after fitting.
        Log.d(TAG, "confFrameReceived: in setBitmap()");
        _scaleFactor = 1.0f;
        _pos = new PointF();
        _last = new PointF();
        lsw = 0;
        lw = 0;
        lsh = 0;
        lh = 0;
        updateOriginalBitmapDimensions(bitmap);
        int width = _originalBitmap.getWidth();
        int height = _originalBitmap.getHeight();
        Log.d(TAG, "setWatchBitmap: setWatchBitmap: _originalBitmap.width=" + _originalBitmap.getWidth()
                + ", _originalBitmap.height=" + _originalBitmap.getHeight());
        // The layers are created at the background's size before updateLayoutParams runs, so it
        // finds nothing to rescale.
        _foreground = createClearBitmap(width, height);
        _clearBitmap = createClearBitmap(width, height);
        drawScaleBitmap(bitmap, _originalBitmap);
        _imageView.setImageBitmap(_originalBitmap);
        updateImageViewLayout(_originalBitmap);
        updateLayoutParams();
    }

    // draws source fitted and centered into target on a white background
    private void drawScaleBitmap(Bitmap source, Bitmap target) {
        // ScaleToFit.CENTER keeps the aspect ratio and centers the image, leaving white bands
        // where the shapes differ.
        Canvas canvas = new Canvas(target);
        canvas.drawColor(Color.WHITE);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
                new RectF(0, 0, target.getWidth(), target.getHeight()), Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(source, matrix, null);
    }

    private Bitmap createClearBitmap(int width, int height) {
        // A new ARGB_8888 bitmap starts fully transparent, which lets the foreground layer show
        // the background wherever nothing is drawn.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public void setAnnotationMode(boolean annotationMode) {
        _annotationMode = annotationMode;
    }

    /**
     * Starts the thread that periodically merges background and annotations and sends the result
     * to the watch fragment.
     */
    public void startBitmapCreationThread() {
        // On each pass where a background exists, the thread reallocates the frame bitmap if the
        // size changed, creates missing layers, draws background then foreground into it and sends
        // it. It then sleeps 500 ms, so at most about two frames a second go out. An interrupt is
        // ignored; only _continueThread ends the loop.
        _bitmapCreationThread = new Thread() {
            Matrix matrix = new Matrix();
            Bitmap bitmap = null;
            Canvas canvas = null;

            @Override
            public void run() {
                while (_continueThread) {
                    if (_originalBitmap != null) {
                        int width = _originalBitmap.getWidth();
                        int height = _originalBitmap.getHeight();
                        // The bitmap sent to the watch fragment is created again only when the
                        // background's size changes and is otherwise redrawn in place on every
                        // pass. _lastShareBitmap refers to that same instance, so its pixels
                        // change every 500 ms.
                        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                            bitmap = createClearBitmap(width, height);
                            canvas = new Canvas(bitmap);
                            // Annotation layers that do not exist yet are created blank from
                            // this thread.
                            if (_foreground == null) {
                                _foreground = createClearBitmap(width, height);
                            }
                            if (_clearBitmap == null) {
                                _clearBitmap = createClearBitmap(width, height);
                            }
                        }
                        clearCanvas(canvas);
                        // Same lock as the recycle in updateOriginalBitmapDimensions, with the
                        // null check repeated inside it, so a background is not drawn while it is
                        // being replaced.
                        synchronized (AnnotationLayout.this) {
                            if (_originalBitmap != null) {
                                canvas.drawBitmap(_originalBitmap, 0, 0, null);
                                canvas.drawBitmap(_foreground, 0, 0, null);
                            }
                        }
                        _fragmentWatch.sendFrame(bitmap);
                        _lastShareBitmap = bitmap;
                    }
                    try {
                        sleep(SLEEPTIME_BETWEEN_CREATING_BITMAPS);
                    } catch (InterruptedException e) {
                    }
                }
                matrix = null;
                bitmap = null;
                canvas = null;
            }
        };
        _bitmapCreationThread.setPriority(BITMAP_CREATION_THREAD_PRIORITY);
        // Set before start so the new thread's loop does not exit at once.
        _continueThread = true;
        _bitmapCreationThread.start();
        _currentCreationThread = _bitmapCreationThread;
    }

    public void waitToFinish() {
        if (_currentCreationThread == null) {
            return;
        }
        try {
            // The flag is cleared before joining so the loop ends at its next check; if the wait
            // is interrupted, the thread reference is kept.
            _continueThread = false;
            _currentCreationThread.join();
            _currentCreationThread = null;
        } catch (InterruptedException e) {
        }
    }

    public DrawWheel getDrawWheel() {
        return _drawWheel;
    }

    public void setDrawWheel(DrawWheel drawWheel) {
        _drawWheel = drawWheel;
    }

    /**
     * When the view size and the background are known, brings the foreground and merged layer to
     * the background's pixel size and refreshes the sizes used for pan and zoom. Stored strokes
     * are scaled with the foreground so undo replays them in place: a 400x300 foreground stretched
     * to 800x600 scales paths and stroke widths by 2.
     */
    public void updateLayoutParams() {
        if (_deviceHeight != 0 && _deviceWidth != 0) {
            if (_originalBitmap == null) {
                return;
            }
            int bmWidth = _originalBitmap.getWidth();
            int bmHeight = _originalBitmap.getHeight();
            if (_foreground != null && (bmWidth != _foreground.getWidth() || bmHeight != _foreground.getHeight())) {
                scalePaths((float)bmWidth / (float)_foreground.getWidth(), (float)bmHeight / (float)_foreground.getHeight());
                _foreground = Bitmap.createScaledBitmap(_foreground, bmWidth, bmHeight, true);
            }
            if (_clearBitmap != null && (bmWidth != _clearBitmap.getWidth() || bmHeight != _clearBitmap.getHeight())) {
                _clearBitmap = Bitmap.createScaledBitmap(_clearBitmap, bmWidth, bmHeight, true);
            }
            lw = bmWidth;
            lh = bmHeight;
            lsw = (int)(lw * _scaleFactor);
            lsh = (int)(lh * _scaleFactor);
            Log.d(TAG, "updateLayoutParams: _pos.x=" + _pos.x + ", _pos.y=" + _pos.y + ", lw=" + lw + ", lsw=" + lsw
                    + ", lh=" + lh + ", lsh=" + lsh + ", bmWidth=" + bmWidth + ", bmHeight=" + bmHeight);
        }
    }

    // scales the stored segments to match a rescaled foreground layer
    private void scalePaths(float sx, float sy) {
        if (paths == null) {
            return;
        }
        // Stroke widths use the horizontal factor only; sizes are fitted with the aspect ratio
        // kept, so sx and sy are close.
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        for (AnnPath path : paths) {
            path.transform(matrix);
            path.getPaint().setStrokeWidth(path.getPaint().getStrokeWidth() * sx);
        }
    }

    public void setWhiteBoardMode() {
    }
          
    ////////////////
    //SCALE METHODS
    ////////////////
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies in the change since the last event and clamps the result to 1..3: 2.8
            // times 1.2 gives 3.36, which is kept at 3.
            _scaleFactor *= detector.getScaleFactor();

             // Don't let the object get too small or too large.
             _scaleFactor = Math.max(1f, Math.min(_scaleFactor, 3.0f));
             Log.d(TAG, "onScale: _scaleFactor=" + _scaleFactor);
             return true;
        }

        @Override
        public boolean onScaleBegin (ScaleGestureDetector detector)
        {
            // Returning true accepts the pinch, so onScale events follow.
            return true;  
        }
       
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            long _scaleTimeEnd = detector.getEventTime();
            
            super.onScaleEnd(detector);
        }
    }
  }
